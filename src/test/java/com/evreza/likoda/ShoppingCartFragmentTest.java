/*
 * Tests the cart page that NavigationDrawerActivity shows from its third drawer row. Rows are
 * written straight to storage by addRow, which creates the database row, its saved edit info and
 * its temp folder, with a solid-colour PNG made by photo; openCart then builds a fresh drawer
 * activity and selects the cart. Assertions cover the listed fields, the thumbnail's pixels, the
 * drawer badge, the delete and texture dialogs, and the intents that Edit and Checkout start.
 * Native graphics mode is needed so the thumbnail decodes and draws real pixel colours.
 */
package com.evreza.likoda;

import static com.evreza.likoda.IdPhotoTesting.clickDialog;
import static com.evreza.likoda.PhoneAlbums.IdleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;
import com.evreza.utility.UserInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoppingCartFragmentTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each openCart call; badge and the page-level lookups read the latest one, so they are
	 * only valid after openCart.
	 */
	private NavigationDrawerActivity drawer;

	@Test
	public void listsEachRowWithTheCountAndThePayBeforeDate() throws Exception
	{
		addRow(app, "foggy", 1, photo(app, "red", 200, 120, Color.RED));
		// Rows are listed newest first, so this second row is expected at the top.
		long newest = addRow(app, "glossy", 3, photo(app, "blue", 200, 120, Color.BLUE));
		ListView list = openCart();
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals(String.valueOf(newest), text(row, R.id.m_RowId_TextView));
		assertEquals("General photo", text(row, R.id.m_Type_TextView));
		assertEquals("4X6", text(row, R.id.m_Size_TextView));
		assertEquals("mobile_album", text(row, R.id.m_Source_TextView));
		assertEquals("Glossy", text(row, R.id.m_Texture_TextView));
		// The texture button offers the other texture: a glossy row's button reads Matte.
		assertEquals("Matte", text(row, R.id.m_Texture_Button));
		// One photo was added to the row, while its total was given as 3.
		assertEquals("1", text(row, R.id.m_UpdateNumber_TextView));
		assertEquals("3", text(row, R.id.m_Total_TextView));
		// The row stored as foggy is shown as Matte.
		assertEquals("Matte", text(list.getChildAt(1), R.id.m_Texture_TextView));
		ImageView thumbnail = row.findViewById(R.id.m_ImageView);
		// The loader shows the thumbnail through a TransitionDrawable once it is ready; layer 1 is
		// the loaded picture.
		IdleUntil(() -> thumbnail.getDrawable() instanceof TransitionDrawable);
		Drawable loaded = ((TransitionDrawable) thumbnail.getDrawable()).getDrawable(1);
		// Draws that layer into a 96 by 96 bitmap and samples its centre pixel at 48, 48, which
		// must be the newest row's blue.
		Bitmap shown = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		loaded.setBounds(0, 0, 96, 96);
		loaded.draw(new Canvas(shown));
		assertEquals(Color.BLUE, shown.getPixel(48, 48));
		View page = drawer.getWindow().getDecorView();
		assertEquals("2 items", text(page, R.id.m_TopNumber_TextView));
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		Calendar date = Calendar.getInstance();
		// The created date is today, and the pay-before date is today plus 10 days, both in
		// yyyy/MM/dd with the default locale.
		assertEquals(day.format(date.getTime()), text(row, R.id.m_CreatedDate_TextView));
		date.add(Calendar.DATE, 10);
		assertEquals("Please pay before " + day.format(date.getTime()), text(page, R.id.m_TopDate_TextView));
		// The drawer's cart row carries the row count as its number.
		assertEquals(2, badge());
	}

	@Test
	public void deleteAfterConfirmationRemovesTheRowItsEditInfoAndFolder() throws Exception
	{
		long row = addRow(app, "glossy", 1, photo(app, "red", 200, 120, Color.RED));
		ListView list = openCart();
		// A declined delete dialog leaves the stored row in place.
		list.getChildAt(0).findViewById(R.id.m_DeletePrintData_Button).performClick();
		clickDialog(R.id.m_DialogNegative_Button);
		assertEquals(1, new ShoppingCartItem(app).getItem().size());

		list.getChildAt(0).findViewById(R.id.m_DeletePrintData_Button).performClick();
		// Confirming removes the database row, empties its saved edit info, deletes its temp
		// folder and clears the badge.
		clickDialog(R.id.m_DialogPositive_Button);
		assertEquals(0, new ShoppingCartItem(app).getItem().size());
		GlobalImageEditInfo info = new GlobalImageEditInfo(app);
		info.restoreForShoppingCart(row);
		assertEquals(0, info.getSelectPhotoNum());
		assertFalse(new File(app.getExternalFilesDir(null), "temp" + row).exists());
		assertNull(badge());
		// With no rows left, the empty view replaces the item view and Checkout is disabled.
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.m_NoItem_RelativeLayout).getVisibility());
		assertEquals(View.GONE, drawer.findViewById(R.id.m_MidItem_RelativeLayout).getVisibility());
		assertFalse(drawer.findViewById(R.id.m_Checkout_Button).isEnabled());
	}

	@Test
	public void textureSwitchChangesOnlyThatRowAlsoAfterTheDeleteDialog() throws Exception
	{
		addRow(app, "glossy", 1, photo(app, "red", 200, 120, Color.RED));
		addRow(app, "glossy", 1, photo(app, "blue", 200, 120, Color.BLUE));
		ListView list = openCart();
		// Switching the older row, listed second, to Matte must leave the first row glossy.
		list.getChildAt(1).findViewById(R.id.m_Texture_Button).performClick();
		clickDialog(R.id.m_DialogPositive_Button);
		assertEquals("Glossy", text(list.getChildAt(0), R.id.m_Texture_TextView));
		assertEquals("Matte", text(list.getChildAt(1), R.id.m_Texture_TextView));

		// Cancelling a delete dialog must not stop the texture dialog of the same row from working
		// afterwards.
		list.getChildAt(0).findViewById(R.id.m_DeletePrintData_Button).performClick();
		clickDialog(R.id.m_DialogNegative_Button);
		list.getChildAt(0).findViewById(R.id.m_Texture_Button).performClick();
		// The texture dialog names the texture it switches to.
		assertEquals("Change the texture to Matte?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.m_DialogMessage_TextView)).getText().toString());
		clickDialog(R.id.m_DialogPositive_Button);
		assertEquals(2, list.getChildCount());
		assertEquals("Matte", text(list.getChildAt(0), R.id.m_Texture_TextView));
		assertEquals("Matte", text(list.getChildAt(1), R.id.m_Texture_TextView));
		// Deleting still works after both dialogs, leaving one row.
		list.getChildAt(0).findViewById(R.id.m_DeletePrintData_Button).performClick();
		clickDialog(R.id.m_DialogPositive_Button);
		assertEquals(1, list.getChildCount());
	}

	@Test
	public void editOpensPhotoSizeSourceWithTheRowsOptions() throws Exception
	{
		long row = addRow(app, "foggy", 1, photo(app, "red", 200, 120, Color.RED));
		openCart().getChildAt(0).findViewById(R.id.m_EditPrintData_Button).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(drawer).getNextStartedActivityForResult();
		assertEquals(PhotoSizeSourceActivity.class.getName(), edit.intent.getComponent().getClassName());
		// Masking keeps the low 16 bits, where a request code sent from a fragment sits; the
		// support library adds the fragment's index above them.
		assertEquals(121, edit.requestCode & 0xffff);
		assertEquals(50, edit.intent.getIntExtra("PHOTO_TYPE", 0));
		assertTrue(edit.intent.getBooleanExtra("SHOPPINGCART_IS_GET_BUNDLE", false));
		assertEquals(row, edit.intent.getLongExtra("_id", 0));
		assertEquals("general_photo", edit.intent.getStringExtra("type"));
		assertEquals("4X6", edit.intent.getStringExtra("size"));
		assertEquals("mobile_album", edit.intent.getStringExtra("source"));
		assertEquals("fill", edit.intent.getStringExtra("displayMode"));
		// The row stored as foggy is passed on as texture 1.
		assertEquals(1, edit.intent.getIntExtra("texture", 0));
		// The default here is true, so a missing extra fails this check.
		assertFalse(edit.intent.getBooleanExtra("isWhiteBorder", true));
	}

	@Test
	public void checkoutAsksToSignInOrShowsTheNetworkNoticeThenUploadsAndOpensOrderTracking() throws Exception
	{
		addRow(app, "glossy", 1, photo(app, "red", 200, 120, Color.RED));
		openCart();
		View checkout = drawer.findViewById(R.id.m_Checkout_Button);
		// Signed out, Checkout shows a dialog with a Login button; cancelling it starts nothing.
		checkout.performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.m_Login_Button).isShown());
		clickDialog(R.id.m_Cancel_Button);
		assertNull(shadowOf(drawer).getNextStartedActivity());

		// After sign-in, Checkout shows the network notice, whose checkbox is ticked before
		// confirming.
		UserInfo.UserLogin(app, "user=amy&verify=1", "", "");
		checkout.performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.m_CheckBox)).setChecked(true);
		clickDialog(R.id.m_DialogPositive_Button);
		// The ticked box is stored as false under KEY_ISCHECK.
		assertFalse(app.getSharedPreferences("PREF_CHECK_NETWORK_DIALOG", 0).getBoolean("KEY_ISCHECK", true));
		// Confirming starts MemberActivity on the thumbnail-upload route with request code 126.
		ShadowActivity.IntentForResult upload = shadowOf(drawer).getNextStartedActivityForResult();
		assertEquals(MemberActivity.class.getName(), upload.intent.getComponent().getClassName());
		assertEquals(126, upload.requestCode & 0xffff);
		assertEquals("GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD", upload.intent.getStringExtra("BUNDLE_M_FROM_WHERE"));

		// MemberActivity empties the cart once the order is done
		new ShoppingCartDbAdapter(app).deleteMyDb((Long) new ShoppingCartItem(app).getItem().get(0).get("_id"));
		// The result asks the drawer to select item 132; idling lets the page switch finish before
		// the title and WebView are read.
		shadowOf(drawer).receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("NAVIGATION_DRAWER_SELECTITEM", 132));
		shadowOf(Looper.getMainLooper()).idle();
		// The cart was emptied above, so the badge is gone.
		assertNull(badge());
		assertEquals("Order tracking", drawer.getActionBar().getTitle());
		WebView page = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.m_WebView);
		// The order-tracking page loads with the signed-in user in its query.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/mlikoda/onlineshop/ordercheck?user=amy"));
	}

	/** A general 4X6 cart row of one photo, as PhotoPrintCheckActivity adds it, with its temp folder. */
	static long addRow(Context context, String texture, int total, String photo)
	{
		ShoppingCartDbAdapter db = new ShoppingCartDbAdapter(context);
		// The row id returned here names both the saved edit info and the temp folder below.
		long row = db.createMyDb("general_photo", "4X6", "mobile_album", "fill", texture, 0, 1, total);
		db.close();
		GlobalImageEditInfo info = new GlobalImageEditInfo(context);
		// One photo, saved as edit info under this row's id.
		info.add("1", photo, total);
		info.saveForShoppingCart(row);
		// The folder is named temp plus the row id inside the external files directory; the delete
		// test expects it removed.
		new File(context.getExternalFilesDir(null), "temp" + row).mkdirs();
		return row;
	}

	static String photo(Context context, String name, int w, int h, int color) throws IOException
	{
		// A solid-colour bitmap of the given size, so any pixel of the drawn thumbnail shows the
		// colour.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(context.getFilesDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returns the file path, which addRow stores as the photo's location.
		return file.getPath();
	}

	private ListView openCart()
	{
		// A fresh drawer activity each call, so stored rows written before are loaded anew.
		drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
		ListView rows = drawer.findViewById(R.id.left_drawer);
		// Drawer row index 2 is the cart.
		shadowOf(rows).performItemClick(2);
		// Runs the page switch; the empty loop after it drains every intent started on the way, so
		// later queue reads see only what the test's clicks start.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(drawer).getNextStartedActivity() != null);
		return drawer.findViewById(R.id.m_PrintItem_ListView);
	}

	private Object badge()
	{
		// Row 2 of the drawer adapter is a map; its number entry is the badge, null when none is
		// set.
		return ((Map<?, ?>) ((ListView) drawer.findViewById(R.id.left_drawer)).getAdapter().getItem(2)).get("number");
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
