/*
 * Checks NavigationDrawerActivity with a signed-in test member. With two cart rows, the action-bar
 * badge and the cart row both show 2. Each of the seven rows must show its fragment class and
 * title, and the price and order rows must load their pages. The about page shows the version and
 * its buttons start the intro, FAQ and contact screens. A push message's notification opens the
 * drawer on an order page, and Home and Kiosk print start without a shared photo path.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evreza.jni.hello.Hello;
import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.ui.navigation.drawer.AboutFragment;
import com.evreza.ui.navigation.drawer.HomeFragment;
import com.evreza.ui.navigation.drawer.KioskPrintFragment;
import com.evreza.ui.navigation.drawer.MemberCenterFragment;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;
import com.evreza.ui.navigation.drawer.OrderTrackingFragment;
import com.evreza.ui.navigation.drawer.PrintPriceFragment;
import com.evreza.ui.navigation.drawer.ShoppingCartFragment;
import com.evreza.utility.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest
{
	private static final String ORDERS = "https://www.orders.example/mlikoda/onlineshop/";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// UserLogin keeps the user and verify parts of the data; the two Hello values fill only
		// the app id and password parameters, which it does not store. The user part later appears
		// as user= in the order page.
		UserInfo.UserLogin(app, "user=amy&verify=77", Hello.SayGoodBye(app, 116), Hello.SayHello(app, 116));
	}

	@Test
	public void eachRowShowsItsPageWithItsTitleAndTheBadgesCountTheCart()
	{
		// Two cart rows, closed before the drawer opens, give the count 2 that the badge and the
		// cart row must show.
		ShoppingCartDbAdapter cart = new ShoppingCartDbAdapter(app);
		cart.createMyDb("general_photo", "4X6", "mobile_album", "fill", "glossy", 0, 1, 1);
		cart.createMyDb("id_photo", "OneInch", "mobile_album", "fill", "glossy", 0, 1, 1);
		cart.close();
		ActivityController<NavigationDrawerActivity> drawn = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
		NavigationDrawerActivity drawer = drawn.get();
		assertEquals("2", ((TextView) drawer.findViewById(R.id.actionbar_notifcation_textview)).getText().toString());
		ListView rows = drawer.findViewById(R.id.left_drawer);
		// Child 2 is the cart row, matching ShoppingCartFragment at index 2 of the page list
		// below.
		assertEquals("2", ((TextView) rows.getChildAt(2).findViewById(R.id.drawer_list_item_number)).getText().toString());

		Class<?>[] pages = { HomeFragment.class, MemberCenterFragment.class, ShoppingCartFragment.class, OrderTrackingFragment.class,
				PrintPriceFragment.class, KioskPrintFragment.class, AboutFragment.class };
		String[] titles = app.getResources().getStringArray(R.array.drawer_titles_array);
		// Row 0 shows the app name instead of its entry in the titles array.
		titles[0] = app.getString(R.string.app_name);
		for (int row = 0; row < pages.length; row++)
		{
			select(drawer, row);
			assertEquals(pages[row], drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
			assertEquals(titles[row], drawer.getActionBar().getTitle());
			// Row 4 is the price page; row 3 is order tracking, whose URL carries the signed-in
			// account.
			if (row == 4)
				assertEquals(ORDERS + "priceshow", loaded(drawer));
			if (row == 3)
				assertEquals(ORDERS + "ordercheck?user=amy", loaded(drawer));
		}
		// The home orders' page stays itself when the system re-creates the drawer.
		drawer.setOrderType(JumpRequest.ORDER_TRACKING_REQUEST_HOME);
		select(drawer, 3);
		assertEquals(ORDERS + "ordercheck2?user=amy", loaded(drawer));
		// recreate builds a new activity instance; its WebView must still load the home order
		// page.
		assertEquals(ORDERS + "ordercheck2?user=amy", loaded(drawn.recreate().get()));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheIntroWithoutStartTheFaqAndContactUs()
	{
		NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
		select(drawer, 6);
		assertEquals("Version : 2.7.6", ((TextView) drawer.findViewById(R.id.m_Version_TextView)).getText().toString());

		// tap reads getNextStartedActivityForResult, because these buttons start activities for a
		// result.
		IntentForResult intro = tap(drawer, R.id.m_AboutLikoda_Button);
		assertEquals(LoginPreviewActivity.class.getName(), intro.intent.getComponent().getClassName());
		assertEquals(48, intro.intent.getIntExtra("WHERE_COME_LOGIN_PREVIEW_PAGE", 0));
		IntentForResult faq = tap(drawer, R.id.m_Faq_Button);
		assertEquals(AboutFaqActivity.class.getName(), faq.intent.getComponent().getClassName());
		assertEquals(65, faq.intent.getIntExtra("WEBVIEW_CONTENT", 0));
		IntentForResult contact = tap(drawer, R.id.m_ContactUs_Button);
		assertEquals(AboutEmailActivity.class.getName(), contact.intent.getComponent().getClassName());
		// A fragment's startActivityForResult puts its own code in the low 16 bits of the
		// activity's request code, so the mask recovers 141.
		assertEquals(141, contact.requestCode & 0xffff);
	}

	// A push whose title names a page opens the drawer on order tracking; Home and Kiosk print
	// then start printing with no shared photo.
	@Test
	public void pushOpensOrderTrackingAndHomeAndKioskPrintThenStartWithoutASharedPhoto()
	{
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// The title carries "#order=7" after the visible text; the drawer must turn that into
		// order=7 in the URL it loads.
		service.onMessage(app, new Intent().putExtra("title", "Your order#order=7").putExtra("message", "Shipped"));
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		// The notification's content intent is a PendingIntent; the shadow returns the Intent
		// inside it, used to start the drawer.
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();

		NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class, open).setup().get();
		assertEquals(ORDERS + "store2?order=7", loaded(drawer));
		select(drawer, 0);
		Intent general = tap(drawer, R.id.m_GeneralPhotoPrint_Button).intent;
		assertEquals(50, general.getIntExtra("PHOTO_TYPE", 0));
		select(drawer, 5);
		Intent kiosk = tap(drawer, R.id.m_StartKioskPrint_Button).intent;
		assertEquals(56, kiosk.getIntExtra("PRINT_WAY", 0));
		// The extra key is checked exactly as spelled; neither start may carry it.
		assertFalse(general.hasExtra("SHARE_IMSGE_PATH") || kiosk.hasExtra("SHARE_IMSGE_PATH"));
	}

	private static void select(NavigationDrawerActivity drawer, int row)
	{
		shadowOf((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(row);
		// Idling commits the fragment switch that the row click posts, so the following checks see
		// the new page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static IntentForResult tap(NavigationDrawerActivity drawer, int button)
	{
		drawer.findViewById(button).performClick();
		return shadowOf(drawer).getNextStartedActivityForResult();
	}

	private static String loaded(NavigationDrawerActivity drawer)
	{
		return shadowOf((WebView) drawer.findViewById(R.id.m_WebView)).getLastLoadedUrl();
	}
}
