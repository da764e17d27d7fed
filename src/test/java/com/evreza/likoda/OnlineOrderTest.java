/*
 * Runs MemberActivity's checkout against a local HTTP order server started for each test; the app
 * finds it through the likoda.orderserver property, and its credentials are set in Hello slot
 * 9998. The tests follow the flow by polling the WebView's last URL with IdleUntil. Checkout loads
 * the thumbnail upload page, browse() fetches that page from the server and passes its alert to
 * the app, selectroute2 and the Attr:22 alert lead on to the photo upload, and store2 marks the
 * end. Cart rows come from ShoppingCartFragmentTest's helpers, and gone() asks the server's upload
 * endpoint whether an album still exists. The cases are a full order, a framed photo, cancel, a
 * save failure, a wrong password and an unreachable shop.
 */
package com.evreza.likoda;

import static com.evreza.likoda.IdPhotoTesting.clickDialog;
import static com.evreza.likoda.PhoneAlbums.IdleUntil;
import static com.evreza.likoda.ShoppingCartFragmentTest.addRow;
import static com.evreza.likoda.ShoppingCartFragmentTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.evreza.jni.hello.Hello;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.utility.UserInfo;
import com.sun.net.httpserver.HttpServer;

import orderserver.OrderServer;

/**
 * Checkout's upload in MemberActivity against the order-server stand-in. Robolectric's WebView runs
 * no page, so the test plays the browser: it fetches the page that the app loaded from the shop
 * and hands the page's alert to the app's own WebChromeClient.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineOrderTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer shop;
	/**
	 * member and page are set by checkout() and read by url(), alert() and the assertions.
	 */
	private MemberActivity member;
	private WebView page;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// property.
		shop = OrderServer.start(0, "likoda", "secret");
		System.setProperty("likoda.orderserver", "http://localhost:" + shop.getAddress().getPort());
		// These match the name and password the server was started with; tearDown clears both
		// slots.
		Hello.SetGoodBye(9998, "likoda");
		Hello.SetHello(9998, "secret");
		UserInfo.UserLogin(app, "user=amy&verify=1", "", "");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		// Mounted storage, so the app can write its upload files under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown()
	{
		shop.stop(0);
		System.clearProperty("likoda.orderserver");
		Hello.SetGoodBye(9998, "");
		Hello.SetHello(9998, "");
	}

	@Test
	public void orderSendsThumbnailsAndPrintSizePhotosThenEmptiesTheCartAndOpensOrderTracking() throws Exception
	{
		// One landscape (200x120) and one portrait (120x200) photo, on different papers.
		addRow(app, "glossy", 2, photo(app, "wide", 200, 120, Color.RED));
		addRow(app, "foggy", 1, photo(app, "tall", 120, 200, Color.BLUE));
		uploadForStore();
		File likoda = new File(app.getExternalFilesDir(null), "Likoda");
		Map<String, String> made = new TreeMap<>();
		// reupload took the order's photos by the ids that uploading them gave
		IdleUntil(() -> {
			// Each poll records every decodable image in the folder in a TreeMap keyed by file
			// name, so the sizes come out in name order; polling stops once store2 is loaded.
			for (String name : likoda.exists() ? likoda.list() : new String[0])
			{
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(new File(likoda, name).getPath(), bounds);
				// With inJustDecodeBounds only the header is read; a file that is not a bitmap
				// leaves outWidth non-positive and is skipped.
				if (bounds.outWidth > 0)
					made.put(name, bounds.outWidth + "x" + bounds.outHeight);
			}
			return url().contains("/mlikoda/onlineshop/store2?timestamp=");
		});
		// One print-size file of 1240x1844 and one of 1844x1240, in file-name order.
		assertEquals(Arrays.asList("1240x1844", "1844x1240"), new ArrayList<>(made.values()));
		assertEquals(0, new ShoppingCartItem(app).getItem().size());
		// After the order the cart is empty and the upload folder is removed.
		assertFalse(likoda.exists());

		// Attr:28 finishes the page with OK and NAVIGATION_DRAWER_SELECTITEM set to 132.
		alert("SERVER_RESPONSE_Attr:28");
		assertTrue(member.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
		assertEquals(132, shadowOf(member).getResultIntent().getIntExtra("NAVIGATION_DRAWER_SELECTITEM", 0));
	}

	@Test
	public void aPhotoFramedWithOneOfTheAppsBordersIsOrdered() throws Exception
	{
		long row = addRow(app, "glossy", 1, photo(app, "wide", 200, 120, Color.RED));
		// Restores the edit info saved for this cart row, changes it to name one of the app's
		// border images with a 180x120 rectangle, and saves it back before checkout.
		GlobalImageEditInfo framed = new GlobalImageEditInfo(app);
		framed.restoreForShoppingCart(row);
		framed.set(0, true, row, new Matrix(), new Rect(0, 0, 180, 120), 1, true, "LIKODA_BORDER/4x6/hborder/Classic/B02/B02.png", 1, new Matrix());
		framed.saveForShoppingCart(row);
		uploadForStore();
		// Reaching store2 is the only check for the framed photo.
		IdleUntil(() -> url().contains("/mlikoda/onlineshop/store2?timestamp="));
	}

	@Test
	public void cancelDeletesTheUnfinishedAlbumsOnTheServer() throws Exception
	{
		addRow(app, "glossy", 1, photo(app, "wide", 200, 120, Color.RED));
		String[] albums = uploadForStore();
		ShadowDialog.getLatestDialog().findViewById(R.id.m_Button_cancelUpload).performClick();
		// Cancel must delete both albums on the server, the thumbnails' and the photos', and
		// finish the activity.
		IdleUntil(() -> member.isFinishing() && gone(albums[0]) && gone(albums[1]));
	}

	@Test
	public void aPhotoThatCannotBeSavedEndsTheUploadWithItsWarning() throws Exception
	{
		addRow(app, "glossy", 1, photo(app, "wide", 200, 120, Color.RED));
		// a file where the photos' folder goes
		new File(app.getExternalFilesDir(null), "Likoda").createNewFile();
		String[] albums = uploadForStore();
		Dialog uploading = ShadowDialog.getLatestDialog();
		// The latest dialog holds the warning only once the uploading dialog has closed.
		IdleUntil(() -> !uploading.isShowing());
		assertEquals(app.getString(R.string.warning_SaveUplodadImageFail),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.m_DialogMessage_TextView)).getText().toString());
		clickDialog(R.id.m_DialogPositive_Button);
		// After OK, the photo page's album must be gone and the activity finished.
		IdleUntil(() -> member.isFinishing() && gone(albums[1]));
	}

	@Test
	public void wrongAppPasswordIsRefusedAtSelectRouteAndLeavingDeletesTheThumbnails() throws Exception
	{
		addRow(app, "glossy", 1, photo(app, "wide", 200, 120, Color.RED));
		checkout();
		// The password is changed after checkout has loaded the thumbnail page, so the requests
		// that follow carry one the server refuses.
		Hello.SetHello(9998, "wrong");
		String thumbnails = browse();
		String refused = app.getString(R.string.error_account);
		IdleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK on the refusal finishes the activity and deletes the thumbnail album.
		IdleUntil(() -> member.isFinishing() && gone(thumbnails));
	}

	@Test
	public void aShopOutOfReachAtSelectRouteShowsTheNetworkError() throws Exception
	{
		addRow(app, "glossy", 1, photo(app, "wide", 200, 120, Color.RED));
		checkout();
		browse();
		// The thumbnails go to the shop; the order's route then finds it out of reach.
		System.setProperty("likoda.orderserver", "http://localhost:1");
		String failed = app.getString(R.string.someInternetErrorHappen);
		IdleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The loading dialog must be closed together with the network error.
		assertFalse(member.m_LoadingDialog.isShowing());
	}

	/** Checkout in ShoppingCartFragment starts MemberActivity so. */
	private void checkout()
	{
		member = Robolectric.buildActivity(MemberActivity.class, new Intent(app, MemberActivity.class)
				.putExtra("BUNDLE_M_FROM_WHERE", "GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD")).setup().get();
		page = member.findViewById(R.id.m_webView);
	}

	/** Checkout up to the store pickup's photo upload; returns the thumbnail and photo pages' alerts. */
	private String[] uploadForStore() throws Exception
	{
		checkout();
		String thumbnails = browse();
		// selectroute took the order: each row's thumbnail is in the member's album
		IdleUntil(() -> url().contains("/mlikoda/onlineshop/selectroute2/?idata="));
		// Attr:22 on the route page moves on to the photo upload, whose page browse() then plays.
		alert("SERVER_RESPONSE_Attr:22");
		return new String[] { thumbnails, browse() };
	}

	/**
	 * The last URL loaded into the checkout WebView; the tests poll it to follow the flow's pages.
	 */
	private String url()
	{
		return shadowOf(page).getLastLoadedUrl();
	}

	/** Fetches the page that the app loaded and hands its alert to the app; returns the alert. */
	private String browse() throws IOException
	{
		// Fetches the page with a plain GET from the server, outside the app.
		String html = new String(new URL(url()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Takes the text between the first alert(" and the first "); — the +7 skips the seven
		// characters of alert(".
		String message = html.substring(html.indexOf("alert(\"") + 7, html.indexOf("\");"));
		alert(message);
		return message;
	}

	/**
	 * Hands the message to the app's WebChromeClient as the current page's alert, with a JsResult
	 * that ignores the answer; the looper is not idled, so callers wait with IdleUntil.
	 */
	private void alert(String message)
	{
		shadowOf(page).getWebChromeClient().onJsAlert(page, url(), message, new JsResult(result -> {}));
	}

	/** Whether the shop has no album for the upload page's alert: a picture sent to it is refused so. */
	private boolean gone(String alert)
	{
		// The alert from token= on is parsed as a query string to give the token, user_token and
		// album_pid parameters.
		Uri tokens = Uri.parse("?" + alert.substring(alert.indexOf("token=")));
		try
		{
			// Posts to the server address that the property holds at the moment of the call.
			HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("likoda.orderserver") + "/mshop/api/uploadalbumphoto").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			StringBuilder body = new StringBuilder();
			// Builds the multipart body by hand with boundary b, one part per field; no picture
			// part is sent.
			for (String name : new String[] { "token", "user_token", "album_pid" })
				body.append("--b\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + tokens.getQueryParameter(name) + "\r\n");
			post.getOutputStream().write((body + "--b--\r\n").getBytes(StandardCharsets.UTF_8));
			// A 400 whose body mentions no such album means the album is gone; any other answer
			// means it still exists.
			return post.getResponseCode() == 400 && new String(post.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("no such album");
		}
		catch (IOException e)
		{
			// Rethrown unchecked so that gone can be called from the lambdas given to IdleUntil.
			throw new UncheckedIOException(e);
		}
	}
}
