/*
 * Drives PhotoSizeSourceActivity through its buttons under Robolectric, then checks which activity
 * it starts, with what request code and extras, and what it leaves in GlobalPrintOption and shared
 * preferences. Each test builds the activity with open, acts through click, and reads stored
 * options through saved, which pauses the activity first. The version-check test points the
 * activity at a local HTTP server through the likoda.versionserver system property; tearDown
 * clears that property and stops the server. The last test joins Home, this activity,
 * AlbumActivity and GalleryActivity by feeding each started intent into the next build.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoSizeSourceActivityTest
{
	/**
	 * The one application for the test; granted permissions and shared preferences written through
	 * it stay visible to every activity the test builds.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open; saved pauses the activity through it, so saved is only valid after open.
	 */
	private ActivityController<PhotoSizeSourceActivity> controller;
	private PhotoSizeSourceActivity activity;
	/**
	 * Only the version-check test assigns it; it stays null elsewhere, so tearDown skips the stop.
	 */
	private HttpServer server;

	@After
	public void tearDown()
	{
		// System properties are global to the JVM, so the server address set by one test would
		// otherwise reach later tests in the same run.
		System.clearProperty("likoda.versionserver");
		// A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
		if (server != null)
			server.stop(0);
	}

	private void open(Intent intent, boolean isGranted)
	{
		// Granting happens before setup so the activity already holds storage access while it is
		// created; with false, the activity has to ask, which the shared-photo test relies on.
		if (isGranted)
			shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// setup runs the activity up to resumed and visible, so views can be clicked right away.
		controller = Robolectric.buildActivity(PhotoSizeSourceActivity.class, intent).setup();
		activity = controller.get();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main looper, so visibility changes and started
		// activities can be asserted right after click returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int shown(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	private GlobalPrintOption saved()
	{
		// Pauses before reading because the assertions expect the options in storage by then; a
		// fresh GlobalPrintOption then restores them, so the values come from storage and not from
		// the activity's memory.
		controller.pause();
		GlobalPrintOption option = new GlobalPrintOption(app);
		option.restore();
		return option;
	}

	private Dialog dialogTitled(int title) throws InterruptedException
	{
		// The dialog can show only after later looper or background work, so this waits until the
		// latest dialog exists and is showing instead of reading it at once.
		PhoneAlbums.IdleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Matches on the title text, so a different dialog showing on top fails here rather than
		// in a later step.
		assertEquals(app.getString(title), ((TextView) dialog.findViewById(R.id.m_DialogTitle_TextView)).getText().toString());
		return dialog;
	}

	// Home's general photo button
	@Test
	public void generalOnlineOptionsAreSavedAndConfirmOpensThePhoneAlbum() throws Exception
	{
		// A PHOTO_TYPE of 50 gives the general layout checked below, with storage granted.
		open(new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 50), true);
		click(R.id.m_SelectPhotoSize_Button);
		// With this photo type the size picker hides the ID-photo sizes and shows the general
		// ones.
		assertEquals(View.GONE, shown(R.id.m_Id_Photo_LinearLayout));
		assertEquals(View.VISIBLE, shown(R.id.m_4x6_Button));
		click(R.id.m_6x8_Button);
		click(R.id.m_SelectWhiteBorder_Button);
		click(R.id.m_WhiteBorder_Button);
		// The display-mode help comes first, and its OK opens the modes.
		click(R.id.m_SelectDisplayMode_Button);
		assertEquals(View.GONE, shown(R.id.m_SelectDisplayMode_RelativeLayout));
		// The display modes stay hidden until the reminder dialog's positive button is pressed.
		dialogTitled(R.string.reminder).findViewById(R.id.m_DialogPositive_Button).performClick();
		assertEquals(View.VISIBLE, shown(R.id.m_SelectDisplayMode_RelativeLayout));
		click(R.id.m_Origin_Button);
		// Choosing a mode brings up the select-button row.
		assertEquals(View.VISIBLE, shown(R.id.m_SelectButton_LinearLayou));

		click(R.id.m_Confirm_Button);
		// Only the first started-for-result intent is taken off the queue; it must be the album.
		ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
		// Request code 104 and PRINT_WAY 55 are what the activity adds; PHOTO_TYPE 50 is passed
		// through unchanged.
		assertEquals(104, album.requestCode);
		assertEquals(50, album.intent.getIntExtra("PHOTO_TYPE", 0));
		assertEquals(55, album.intent.getIntExtra("PRINT_WAY", 0));
		// Read after the intent checks because saved pauses the activity.
		GlobalPrintOption option = saved();
		assertEquals(GlobalPrintOption.SIZE_6X8, option.getSelectPhotoSize());
		assertEquals(GlobalPrintOption.SOURCE_MOBLIE_ALBUM, option.getSelectPhotoSource());
		assertTrue(option.getIsAddWhiteBorder());
		assertEquals(GlobalPrintOption.DISPLAY_MODE_ORIGIN, option.getDisplayMode());
	}

	// Home's ID photo button
	@Test
	public void idPhotoOffersItsSizesAndTheCloudAlbumOpensTheMemberPage()
	{
		// PHOTO_TYPE 51 hides the white-border and display-mode choices from the start, before any
		// click.
		open(new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 51), true);
		assertEquals(View.GONE, shown(R.id.m_SelectWhiteBorder_Button));
		assertEquals(View.GONE, shown(R.id.m_SelectDisplayMode_Button));
		click(R.id.m_SelectPhotoSize_Button);
		// The size picker swaps groups for this type: general sizes hidden, the inch sizes shown.
		assertEquals(View.GONE, shown(R.id.m_General_Photo_LinearLayout));
		assertEquals(View.VISIBLE, shown(R.id.m_OneInch_Button));
		assertEquals(View.VISIBLE, shown(R.id.m_TwoInches_Button));
		click(R.id.m_UsaVisa_Button);
		click(R.id.m_SelectPhotoSource_Button);
		click(R.id.m_CloudAlbum_Button);

		click(R.id.m_Confirm_Button);
		// The cloud album route uses a plain start, not one for a result, so the plain
		// started-activity queue is read.
		Intent member = shadowOf(activity).getNextStartedActivity();
		assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
		assertEquals(MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SELECT_ALBUM.toString(),
				member.getStringExtra("BUNDLE_M_FROM_WHERE"));
		assertEquals(1, member.getIntExtra("BUNDLE_SELECT_ALBUM_PHOTO_TYPE", 0));
		// Besides GlobalPrintOption, the chosen source is stored as 1 under KEY_SOURCE_ALBUM in
		// its own preferences file.
		assertEquals(1, app.getSharedPreferences("PREFERENCE_ONLINE_PRINT_OPTION", 0).getInt("KEY_SOURCE_ALBUM", 0));
		GlobalPrintOption option = saved();
		assertEquals(GlobalPrintOption.SIZE_USAVisa, option.getSelectPhotoSize());
		assertEquals(GlobalPrintOption.SOURCE_CLOUD_ALBUM, option.getSelectPhotoSource());
	}

	// Kiosk print's start with a photo shared to the app, before storage is granted
	@Test
	public void sharedPhotoForTheKioskGoesToThePoolOnceStorageIsGranted()
	{
		// Opened with PRINT_WAY 56 and a shared photo's path and id, and without storage access.
		open(new Intent(app, PhotoSizeSourceActivity.class).putExtra("PRINT_WAY", 56)
				.putExtra("SHARE_IMSGE_PATH", "/sdcard/DCIM/shared.jpg").putExtra("SHARE_IMSGE_ID", "42"), false);
		// In this mode the size button is hidden and the source button disabled.
		assertEquals(View.GONE, shown(R.id.m_SelectPhotoSize_Button));
		assertFalse(activity.findViewById(R.id.m_SelectPhotoSource_Button).isEnabled());

		click(R.id.m_Confirm_Button);
		// Confirming without storage access asks for READ_EXTERNAL_STORAGE instead of opening the
		// next screen.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Robolectric also records the request as a started activity with
		// ACTION_REQUEST_PERMISSIONS; taking it off the queue here leaves the pool as the next
		// started intent.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// The grant goes into the shadow application first, so the activity's own permission check
		// also passes once the result arrives.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Delivers the answer with the request's own code and names, as the system would after the
		// user allows.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		ShadowActivity.IntentForResult pool = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PoolActivity.class.getName(), pool.intent.getComponent().getClassName());
		assertEquals(111, pool.requestCode);
		// A fresh GlobalVariable restored from storage shows the shared path as the first selected
		// image.
		GlobalVariable selection = new GlobalVariable(app);
		selection.RestoreGlobalVariable();
		assertEquals("/sdcard/DCIM/shared.jpg", selection.m_imagePath.get(0));
	}

	// The cart's Edit on an ID photo row
	@Test
	public void cartEditAppliesTheRowsOptionsAndOpensTheAlbumByItself()
	{
		// Extras as the cart's Edit sends them: row id 7, an ID photo at one inch from the phone
		// album, fill mode, texture 0 and no white border.
		Intent intent = new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 51)
				.putExtra("SHOPPINGCART_IS_GET_BUNDLE", true).putExtra("_id", 7L)
				.putExtra("type", GlobalPrintOption.TYPE_ID_PHOTO).putExtra("size", GlobalPrintOption.SIZE_OneInch)
				.putExtra("source", GlobalPrintOption.SOURCE_MOBLIE_ALBUM)
				.putExtra("displayMode", GlobalPrintOption.DISPLAY_MODE_FILL).putExtra("texture", 0)
				.putExtra("isWhiteBorder", false);
		open(intent, true);

		// With SHOPPINGCART_IS_GET_BUNDLE set, setup alone starts the album with request code 122,
		// passing on the row id and the flag.
		ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
		assertEquals(122, album.requestCode);
		assertEquals(7L, album.intent.getLongExtra("_id", -1));
		assertTrue(album.intent.getBooleanExtra("SHOPPINGCART_IS_GET_BUNDLE", false));
		GlobalPrintOption option = saved();
		assertEquals(GlobalPrintOption.SIZE_OneInch, option.getSelectPhotoSize());
		// The texture extra 0 is read back as glossy.
		assertEquals(GlobalPrintOption.SURFACE_TEXTURE_GLOSSY, option.getSurfaceTexture());

		// The row added to the cart again: 60 goes up to the cart.
		shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_PRINT_CHECK", 60));
		// On RESULT_OK the activity finishes and forwards the album's SELECT_PRINT_CHECK value, 60
		// here, in its own result.
		assertTrue(activity.isFinishing());
		assertEquals(60, shadowOf(activity).getResultIntent().getIntExtra("SELECT_PRINT_CHECK", 0));
	}

	// A channel user's store-version check
	@Test
	public void channelUserSeesTheForcedUpdateForANewerVersionAndTheFamilyDialogOtherwise() throws Exception
	{
		// The channel flag is written before the activity is created, since the version check is
		// expected while it starts.
		app.getSharedPreferences("PREF_CHANNEL", 0).edit().putBoolean("KEY_IS_BY_CHANNEL_1", true).commit();
		// The server's port is read back from its address, so the property carries whichever port
		// it bound.
		server = VersionServer.Start(0, "2.8.0");
		System.setProperty("likoda.versionserver", "http://localhost:" + server.getAddress().getPort());
		open(new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 50), true);
		// A reported version of 2.8.0 must bring the forced-update dialog, which cannot be
		// cancelled.
		Dialog update = dialogTitled(R.string.title_forceUpdate);
		assertFalse(shadowOf(update).isCancelable());
		update.findViewById(R.id.m_DialogPositive_Button).performClick();
		// Its positive button opens an ACTION_VIEW intent whose URI names the app's package id.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().contains("id=com.evreza.likoda"));

		// The same version, or an older one whose later part is higher, is no update.
		for (String older : new String[] { VersionServer.ManifestVersion(), "2.6.9" })
		{
			// Each round restarts the server with the next version and points the property at its
			// new port.
			server.stop(0);
			server = VersionServer.Start(0, older);
			System.setProperty("likoda.versionserver", "http://localhost:" + server.getAddress().getPort());
			// Clearing the recorded dialogs keeps dialogTitled from matching the dialog of the
			// round before.
			ShadowDialog.reset();
			open(new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 50), true);
			dialogTitled(R.string.title_family);
		}

		// A screen left before the answer comes shows no dialog.
		try (ServerSocket late = new ServerSocket(0))
		{
			System.setProperty("likoda.versionserver", "http://localhost:" + late.getLocalPort());
			ShadowDialog.reset();
			open(new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 50), true);
			// The activity finishes before any reply is written.
			activity.finish();
			// accept waits until the activity's request connects; the reply is a minimal HTTP/1.0
			// response with version 2.6.9, ended by closing the socket.
			try (Socket asked = late.accept())
			{
				asked.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"version\":\"2.6.9\"}".getBytes(StandardCharsets.UTF_8));
			}
			// Gives the background request time to read the reply and post its result; idling the
			// looper then runs whatever was posted.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			// A finished screen must not show the family dialog that 2.6.9 gives a live one.
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	// The whole pick, as the app joins it: Home, print options, album, gallery, preview.
	@Test
	public void homePicksAPhotoThroughTheAlbumAndTheGalleryUpToThePreview() throws Exception
	{
		// Sets up a phone album named Trip holding one photo for the album and gallery screens.
		PhoneAlbums.Install();
		PhoneAlbums.AddPhoto(app, "Trip", "p", 1844, 1240, 0x3366CC, 100);
		// Home is built for real and its button clicked, so the extras PhotoSizeSourceActivity
		// gets are the ones Home sends.
		NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
		home.findViewById(R.id.m_GeneralPhotoPrint_Button).performClick();
		open(shadowOf(home).getNextStartedActivityForResult().intent, true);
		// Confirming with the default options starts the album screen.
		click(R.id.m_Confirm_Button);

		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Each next screen is built from the intent the previous one started, the way Android
		// would launch it.
		final AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
		// The album list is read only after its progress bar is gone.
		PhoneAlbums.IdleUntil(() -> album.findViewById(R.id.loadThumbnailProgressBar).getVisibility() == View.GONE);
		((ListView) album.findViewById(R.id.listAlbum)).performItemClick(null, 0, 0);
		// Clicking the first album starts the gallery for a result.
		next = shadowOf(album).getNextStartedActivityForResult().intent;
		final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
		// The gallery grid is read only after its progress bar is gone, so its first cell exists.
		PhoneAlbums.IdleUntil(() -> gallery.findViewById(R.id.m_ProgressBar).getVisibility() == View.GONE);
		((GalleryActivity.ImageViewHolder) ((GridView) gallery.findViewById(R.id.m_ImageGridView)).getChildAt(0).getTag())
				.m_HolderImageView.performClick();
		// With one photo selected, Next starts the preview.
		gallery.findViewById(R.id.m_Next_Button).performClick();

		ShadowActivity.IntentForResult preview = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(PhotoGeneralPreviewEditActivity.class.getName(), preview.intent.getComponent().getClassName());
		// The preview is started for a result with request code 106.
		assertEquals(106, preview.requestCode);
	}
}
