/*
 * Checks the drawer's member pages and MemberActivity by reading the URL each WebView last loaded
 * and by passing page alerts to the view's WebChromeClient, because Robolectric loads no page.
 * Alert messages of the form SERVER_RESPONSE_Attr:n, with an optional _Content: part, drive the
 * app; the tests expect sign-in, sign-out, ad video, store prompt, album opening and closing from
 * them. drawer() builds the navigation drawer with its start-up permissions and selects a row.
 * signIn() stores a member and returns the auto-login string that member URLs must end with after
 * /data/.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.evreza.jni.hello.Hello;
import com.evreza.ui.hitiwebview.HitiWebView;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;
import com.evreza.utility.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class MemberPagesTest
{
	/**
	 * Every expected URL is built on this base.
	 */
	private static final String SERVICE = "https://www.photo-service.example";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// Granted for every test before any page is built.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void needLoginDialogOpensRegisterAndLoginPagesThatSignTheMemberInAndOut()
	{
		NavigationDrawerActivity drawer = drawer(0);
		// With nobody signed in, rows 1 and 3 each bring up the need-login dialog; the register
		// and login pages it starts must use request codes 41 and 42.
		HitiWebView register = verifyPage(drawer, 1, R.id.m_Register_Button, 41, "register");
		HitiWebView login = verifyPage(drawer, 3, R.id.m_Login_Button, 42, "login");

		// A login alert whose content carries user and verify signs the member in and closes the
		// login page.
		alert(login, SERVICE + "/mobile/member/login", "SERVER_RESPONSE_Attr:9_Content:user=amy&verify=77");
		assertEquals("amy", UserInfo.GetUser(app));
		assertTrue(((Activity) login.getContext()).isFinishing());

		// Attr:10 on the register page signs the member out again and closes that page too.
		alert(register, SERVICE + "/mobile/member/register", "SERVER_RESPONSE_Attr:10");
		assertNull(UserInfo.GetUser(app));
		assertTrue(((Activity) register.getContext()).isFinishing());
	}

	// Picks a drawer row that needs a member, presses a button of the need-login dialog and opens
	// the page that it starts.
	private HitiWebView verifyPage(NavigationDrawerActivity drawer, int row, int button, int request, String page)
	{
		// Clicking the row without idling the looper is enough for the dialog to be the latest
		// one.
		shadowOf((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(row);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The button starts MemberActivity for a result; its request code tells register from
		// login.
		ShadowActivity.IntentForResult started = shadowOf(drawer).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		// The started intent is run in a new MemberActivity, whose HitiWebView must be visible and
		// loaded with the page's address.
		HitiWebView view = Robolectric.buildActivity(MemberActivity.class, started.intent).setup().get().findViewById(R.id.m_HitiWebView);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(SERVICE + "/mobile/member/" + page + "/browser/app/app_mode/1", shadowOf(view).getLastLoadedUrl());
		return view;
	}

	@Test
	public void memberCentreShowsInfoAndPointsPlaysAdsOffersTheStoreAndSignsOut()
	{
		// signIn returns the auto-login data that member URLs carry after /data/.
		String data = signIn();
		NavigationDrawerActivity drawer = drawer(1);
		HitiWebView page = drawer.findViewById(R.id.m_HitiWebView);
		String info = SERVICE + "/mobile/member/info/browser/app/app_mode/1/data/" + data;
		assertEquals(info, shadowOf(page).getLastLoadedUrl());
		// The points query loads the same URL with info replaced by rewardpoints.
		drawer.findViewById(R.id.m_RewardPointsQureyButton).performClick();
		assertEquals(info.replace("info", "rewardpoints"), shadowOf(page).getLastLoadedUrl());

		// The Attr:14 content carries the ad's path, id, country and point, and the drawer passes
		// each one to VideoViewActivity as its own extra.
		alert(page, info, "SERVER_RESPONSE_Attr:14_Content:path=https://ads.example/v.mp4&id=v7&country=TW&point=5");
		ShadowActivity.IntentForResult video = shadowOf(drawer).getNextStartedActivityForResult();
		// Only the low 16 bits are compared, because a request started from a fragment keeps the
		// fragment's index in the upper bits.
		assertEquals(39, video.requestCode & 0xffff);
		assertEquals(VideoViewActivity.class.getName(), video.intent.getComponent().getClassName());
		assertEquals("https://ads.example/v.mp4", video.intent.getStringExtra("BUNDLE_MSG_AD_VIDEO_PATH"));
		assertEquals("v7", video.intent.getStringExtra("BUNDLE_MSG_AD_VIDEO_ID"));
		assertEquals("TW", video.intent.getStringExtra("BUNDLE_MSG_AD_VIDEO_COUNTRY"));
		assertEquals("5", video.intent.getStringExtra("BUNDLE_MSG_AD_VIDEO_WATCH_POINT"));

		alert(page, info, "SERVER_RESPONSE_Attr:15");
		// Attr:15 brings up an alert dialog; its positive button starts a view intent for the
		// store listing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://play.google.com/store/apps/details?id=com.evreza.pringo", shadowOf(drawer).getNextStartedActivity().getDataString());

		// Attr:10 here signs the member out, and the drawer finishes with RESULT_OK for the
		// activity that started it.
		alert(page, info, "SERVER_RESPONSE_Attr:10");
		assertNull(UserInfo.GetUser(app));
		assertTrue(drawer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(drawer).getResultCode());
	}

	@Test
	public void findKioskLoadsTheStorePageAtTheDevicesPosition()
	{
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.5);
		here.setLongitude(120.25);
		// A simulated GPS fix of 24.5, 120.25, which the store page URL must carry.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

		NavigationDrawerActivity drawer = drawer(5);
		drawer.findViewById(R.id.m_FindKiosk_Button).performClick();
		// Find kiosk uses a plain start, not one for a result, so getNextStartedActivity is read.
		MemberActivity activity = Robolectric.buildActivity(MemberActivity.class, shadowOf(drawer).getNextStartedActivity()).setup().get();
		assertEquals(SERVICE + "/mobile/info/store/browser/app/latitude/24.5/longitude/120.25", loaded(activity));
	}

	@Test
	public void storePageWithoutAPositionTakesTheDefaultOneAndADenialLoadsNothing()
	{
		// The location is asked for twice at the start; the second ask is answered at once, empty.
		Intent intent = new Intent().putExtra(MemberActivity.BUNDLE_M_FROM_WHERE, "GO_TO_WHERE_TO_USE");
		MemberActivity denied = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
		// The denials for request codes 3 and then 2 are delivered by hand; with both refused, no
		// URL is loaded at all.
		for (int request : new int[] { 3, 2 })
			denied.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(loaded(denied));

		// Permission is held but no fix has been simulated, so the URL carries the fallback
		// position 25.047924, 121.517081.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MemberActivity activity = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
		assertEquals(SERVICE + "/mobile/info/store/browser/app/latitude/25.047924/longitude/121.517081", loaded(activity));
	}

	@Test
	public void shopPagesCarryTheAutoLoginDataAndAnswerTheServicesAlerts()
	{
		String data = "/data/" + signIn();
		// Shared prefix of the shop URLs; the is_border value follows it.
		String shop = SERVICE + "/mobile/onlineshop/initonlineshop/is_mask/N/is_border/";
		// Each row pairs a BUNDLE_M_FROM_WHERE value with the URL it must load; every row gets the
		// same extras, so each page uses only its own: the white-border flag "1" gives card
		// stickers is_border Y, and the amount 2 gives album_count=2.
		String[][] pages = {
				{ "GO_TO_CLOUD_ALBUM", SERVICE + "/mobile/album/useralbumpersonal/browser/app" + data },
				{ "GO_TO_SELECT_ALBUM", shop + "N/is_addDate/N/item_type/2/?browser_type=app" + data },
				{ "GO_TO_CARD_STICKER", shop + "Y/is_addDate/N/item_type/3/?browser_type=app" + data },
				{ "GO_TO_HAND_MADE_ALBUM", shop + "N/is_addDate/N/item_type/4/?browser_type=app&album_info[3][album_type]=5&album_info[3][album_count]=2" + data },
				{ "GO_TO_ORDER_TRACKING", SERVICE + "/mobile/pay/orderlist/browser_type/app" + data } };
		MemberActivity activity = null;
		for (String[] page : pages)
		{
			Intent intent = new Intent().putExtra(MemberActivity.BUNDLE_M_FROM_WHERE, page[0]).putExtra(MemberActivity.BUNDLE_SELECT_ALBUM_PHOTO_TYPE, 2)
					.putExtra(MemberActivity.BUNDLE_CARD_STICKER_IS_WHITE_BORDER, "1").putExtra(MemberActivity.BUNDLE_HANDMADE_ALBUM_4_AMOUNT, 2);
			activity = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
			assertEquals(page[1], loaded(activity));
		}

		// The last activity built, for order tracking, answers the alerts below.
		WebView view = activity.findViewById(R.id.m_webView);
		String url = loaded(activity);
		// Attr:11 starts AlbumActivity for a result.
		alert(view, url, "SERVER_RESPONSE_Attr:11");
		assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Attr:1 shows its content part as a dialog message, and a message with no prefix is shown
		// as it is.
		alert(view, url, "SERVER_RESPONSE_Attr:1_Content:Try again");
		assertEquals("Try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		alert(view, url, "Saved");
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// From a URL other than the loaded one, even Attr:12 is only shown as text and the
		// activity stays.
		alert(view, "https://elsewhere.example/page", "SERVER_RESPONSE_Attr:12");
		assertEquals("SERVER_RESPONSE_Attr:12", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(activity.isFinishing());
		// From the loaded URL, Attr:12 finishes the activity.
		alert(view, url, "SERVER_RESPONSE_Attr:12");
		assertTrue(activity.isFinishing());

		// Photos to print with a border ask the shop for a border, not a mask.
		MemberActivity bordered = Robolectric.buildActivity(MemberActivity.class, new Intent().putExtra(MemberActivity.BUNDLE_M_FROM_WHERE, "GO_TO_SELECT_ALBUM")
				.putExtra(MemberActivity.BUNDLE_SELECT_ALBUM_PHOTO_TYPE, 2).putExtra(MemberActivity.BUNDLE_SELECT_ALBUM_IS_BORDER, true)).setup().get();
		// BUNDLE_SELECT_ALBUM_IS_BORDER set to true turns is_border to Y for item type 2.
		assertEquals(shop + "Y/is_addDate/N/item_type/2/?browser_type=app" + data, loaded(bordered));
	}

	// The drawer, with the permissions that it asks for at its start, on the given row.
	private NavigationDrawerActivity drawer(int row)
	{
		// The location, network and storage permissions are granted before setup.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
		shadowOf((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(row);
		// Idling lets the selected row's fragment attach before the caller looks up its views.
		shadowOf(Looper.getMainLooper()).idle();
		return drawer;
	}

	/**
	 * Signs a member in with the pair that Hello gives for slot 116 and returns the auto-login
	 * string made from the same pair.
	 */
	private String signIn()
	{
		UserInfo.UserLogin(app, "user=amy&verify=77", Hello.SayGoodBye(app, 116), Hello.SayHello(app, 116));
		return UserInfo.MakeAutoLoginString(app, Hello.SayGoodBye(app, 116), Hello.SayHello(app, 116));
	}

	/**
	 * The URL last loaded into m_webView, or null when none was loaded, as after the location
	 * denial.
	 */
	private static String loaded(MemberActivity activity)
	{
		return shadowOf((WebView) activity.findViewById(R.id.m_webView)).getLastLoadedUrl();
	}

	// What a page's alert() hands to the view's chrome client.
	private static void alert(WebView view, String url, String message)
	{
		// The JsResult callback does nothing, and the looper is idled so dialogs and starts posted
		// by the client have happened before the caller asserts.
		shadowOf(view).getWebChromeClient().onJsAlert(view, url, message, new JsResult(r -> {}));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
