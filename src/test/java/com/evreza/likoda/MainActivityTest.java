/*
 * Drives MainActivity under Robolectric from launch to the first app screen it starts, then feeds
 * each child's result back by hand so the launcher's reaction can be asserted. start() sends
 * AsyncTask work to a paused executor, runs it, idles the main looper and takes the first started
 * intent that has a component. giveBack() replays restart, onActivityResult and resume on the
 * shared main controller, so each test must call start() before giveBack(). The tests cover the
 * first-run intro, dropping old cart rows, shared-photo extras, a channel launch read with an AES
 * key, going home from a deeper flow, and back.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.evreza.jni.hello.Hello;
import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.sql.shoppingcart.ShoppingCartDbHelper;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;
import com.evreza.utility.EncryptAndDecryptAESTest;
import com.evreza.utility.UserInfo;

/**
 * The start-up jobs through MainActivity, the launcher. A child's result comes back as Android 15
 * hands it to this target: onRestart and onStart, then onActivityResult, then onResume.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the AsyncTasks that MainActivity submits until start() calls runAll, so the splash
	 * work runs at a point the test chooses rather than on a background thread.
	 */
	private final PausedExecutorService splash = new PausedExecutorService();
	/**
	 * Set by start() and reused by giveBack() and the assertions, so a test must call start()
	 * before it hands back any result.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp()
	{
		// The country lookup finds no server here and ends in its timeout.
		System.setProperty("likoda.countryserver", "http://localhost:1");
		// Granted before any activity is built, so the start-up path finds these permissions
		// already held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown()
	{
		// Both the system property and Hello's slots outlive a single test, so they are undone
		// here; the channel test writes slot 336.
		System.clearProperty("likoda.countryserver");
		Hello.SetHello(336, "");
	}

	@Test
	public void firstRunIntroStartOpensOneDrawerWhichSignOutReopensAndBackLeaves()
	{
		// The intro is not marked as seen yet, so the launcher's first screen is the login
		// preview, started for a result.
		IntentForResult intro = start(new Intent(app, MainActivity.class));
		assertEquals(LoginPreviewActivity.class.getName(), intro.intent.getComponent().getClassName());
		assertEquals(47, intro.intent.getIntExtra("WHERE_COME_LOGIN_PREVIEW_PAGE", 0));
		LoginPreviewActivity preview = Robolectric.buildActivity(LoginPreviewActivity.class, intro.intent).setup().get();
		preview.findViewById(R.id.m_Start_Button).performClick();
		// Pressing Start sets the preview's result, and giveBack delivers it to MainActivity after
		// onRestart and onStart, as the class comment describes.
		giveBack(intro.requestCode, preview);

		IntentForResult drawer = next(main.get());
		assertEquals(NavigationDrawerActivity.class.getName(), drawer.intent.getComponent().getClassName());
		// A second next() returning null shows that the drawer was started exactly once.
		assertNull(next(main.get()));

		// Signing out in the member centre closes the drawer with OK, and MainActivity opens it again.
		UserInfo.UserLogin(app, "user=amy&verify=77", Hello.SayGoodBye(app, 116), Hello.SayHello(app, 116));
		NavigationDrawerActivity member = Robolectric.buildActivity(NavigationDrawerActivity.class, drawer.intent).setup().get();
		// The launcher is stopped, as it would be behind the drawer, before the drawer's result
		// comes back.
		main.pause().stop();
		// Row 1 is selected and the looper idled so the member fragment sits in content_frame
		// before setMemberLogout looks it up.
		member.setSelectItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		member.setMemberLogout(member.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		giveBack(drawer.requestCode, member);
		// The OK result from sign-out makes the launcher start a new drawer instead of finishing.
		drawer = next(main.get());
		assertEquals(NavigationDrawerActivity.class.getName(), drawer.intent.getComponent().getClassName());

		NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class, drawer.intent).setup().get();
		main.pause().stop();
		// Back on the home drawer returns a result that makes MainActivity finish; giveBack then
		// skips resume, and nothing more is started.
		home.onBackPressed();
		giveBack(drawer.requestCode, home);
		assertTrue(main.get().isFinishing());
		assertNull(next(main.get()));
	}

	@Test
	public void laterRunDropsOldCartRowsAndTheSharedPhotoReachesHomeAndKioskPrint() throws Exception
	{
		introSeen();
		ShoppingCartDbAdapter cart = new ShoppingCartDbAdapter(app);
		// Two identical rows are added, and only the first is back-dated below, so the expected
		// count of 1 shows that rows are dropped by createdDate rather than all together.
		long old = cart.createMyDb("general_photo", "4X6", "mobile_album", "fill", "glossy", 0, 1, 1);
		cart.createMyDb("general_photo", "4X6", "mobile_album", "fill", "glossy", 0, 1, 1);
		cart.close();
		ShoppingCartDbHelper helper = new ShoppingCartDbHelper(app);
		// Back-dates only the first row, selected by the id that createdMyDb returned.
		helper.getWritableDatabase().execSQL("update " + ShoppingCartDbAdapter.DATABASE_TABLE
				+ " set createdDate='2000/01/01' where _id=?", new Object[] { old });
		helper.close();
		PhoneAlbums.Install();
		// The returned id is a numeric MediaStore id, used below to build the shared content URI.
		String id = PhoneAlbums.AddPhoto(app, "Trip", "p", 8, 8, 0xFF0000, 100);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)));

		// The intro is already seen, so the first screen is the drawer, and it carries the shared
		// photo's path and id.
		Intent drawer = start(share).intent;
		assertEquals(1, new ShoppingCartItem(app).getItem().size());
		String path = drawer.getStringExtra("SHARE_IMSGE_PATH");
		// The content URI must have been resolved to a file path that ends in the album and file
		// name.
		assertTrue(path.endsWith("Trip/p.png"));
		assertEquals(id, drawer.getStringExtra("SHARE_IMSGE_ID"));

		ActivityController<NavigationDrawerActivity> drawn = Robolectric.buildActivity(NavigationDrawerActivity.class, drawer).setup();
		// Pages that the system re-creates keep the shared photo.
		NavigationDrawerActivity home = drawn.recreate().get();
		// pick idles before each click, so views of the recreated page are ready.
		Intent general = pick(home, R.id.m_GeneralPhotoPrint_Button), idPhoto = pick(home, R.id.m_IdPhotoPrint_Button);
		assertEquals(50, general.getIntExtra("PHOTO_TYPE", 0));
		assertEquals(51, idPhoto.getIntExtra("PHOTO_TYPE", 0));
		// Switches to row 5, whose page holds the kiosk print button.
		home.setSelectItem(5);
		Intent kiosk = pick(home, R.id.m_StartKioskPrint_Button);
		assertEquals(56, kiosk.getIntExtra("PRINT_WAY", 0));
		// A second recreate checks that the extras also survive on the kiosk page.
		Intent recreated = pick(drawn.recreate().get(), R.id.m_StartKioskPrint_Button);
		// Every page must pass both extras on unchanged.
		for (Intent each : new Intent[] { general, idPhoto, kiosk, recreated })
		{
			assertEquals(path, each.getStringExtra("SHARE_IMSGE_PATH"));
			assertEquals(id, each.getStringExtra("SHARE_IMSGE_ID"));
		}
	}

	@Test
	public void aPhotoSharedWithOnlyItsNameAndSizeReachesHomeByItsAddress()
	{
		introSeen();
		// Registers NameAndSize under the authority of the shared URI, so the app's query for it
		// reaches the provider below.
		Robolectric.setupContentProvider(NameAndSize.class, "com.example.share");
		Uri shared = Uri.parse("content://com.example.share/photos/p.png");
		Intent drawer = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)).intent;
		// No file path can be found for this URI, so the URI string itself is passed on as the
		// path.
		assertEquals(shared.toString(), drawer.getStringExtra("SHARE_IMSGE_PATH"));
		assertEquals("", drawer.getStringExtra("SHARE_IMSGE_ID"));
	}

	/** A sharing app's provider that, as most do, answers only the name and size of what it shares. */
	public static class NameAndSize extends ContentProvider
	{
		/**
		 * Answers every query with one row holding the URI's last segment and a fixed size of
		 * 1024, whatever projection is asked for; no other column is ever present.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			cursor.addRow(new Object[] { uri.getLastPathSegment(), 1024 });
			return cursor;
		}

		/**
		 * onCreate returns true so the provider counts as loaded; the write methods change
		 * nothing.
		 */
		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return "image/png"; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void channelLaunchOpensGeneralPhotoPrintOnceAfterTheFirstVisitsNotice() throws Exception
	{
		introSeen();
		// The same key encrypts Channel=1 below, so the launcher can read the data extra; tearDown
		// clears the slot.
		Hello.SetHello(336, "0123456789abcdef");
		Intent launch = new Intent(app, MainActivity.class).putExtra("data", EncryptAndDecryptAESTest.encrypt("Channel=1", "0123456789abcdef"));
		Intent drawer = start(launch).intent;

		NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class, drawer).setup().get();
		// The drawer first shows a notice and starts nothing; only its positive button opens
		// general photo print with type 50.
		assertNull(next(home));
		ShadowDialog.getLatestDialog().findViewById(R.id.m_DialogPositive_Button).performClick();
		assertEquals(50, next(home).intent.getIntExtra("PHOTO_TYPE", 0));

		// After the dialog record is reset, a second drawer built from the same intent shows no
		// dialog and starts nothing, so the channel opens general photo print only once.
		ShadowDialog.reset();
		home = Robolectric.buildActivity(NavigationDrawerActivity.class, drawer).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(next(home));
	}

	@Test
	public void goHomeFromTheCloudAlbumLeavesTheUserOnHomeWhereBackLeaves()
	{
		introSeen();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		IntentForResult drawer = start(new Intent(app, MainActivity.class));
		NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class, drawer.intent).setup().get();
		PhotoSizeSourceActivity options = Robolectric.buildActivity(PhotoSizeSourceActivity.class, pick(home, R.id.m_GeneralPhotoPrint_Button)).setup().get();
		// The looper is idled after each click, so work posted by one button is done before the
		// next button is pressed.
		for (int button : new int[] { R.id.m_SelectPhotoSource_Button, R.id.m_CloudAlbum_Button, R.id.m_Confirm_Button })
		{
			options.findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Confirm starts MemberActivity for the cloud album.
		MemberActivity member = Robolectric.buildActivity(MemberActivity.class, next(options).intent).setup().get();
		member.findViewById(R.id.m_Home_Button).performClick();

		// The Home button starts MainActivity again; setup plus idle lets it close the screens
		// stacked above the first drawer.
		ActivityController<MainActivity> goHome = Robolectric.buildActivity(MainActivity.class, next(member).intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(member.isFinishing());
		assertTrue(options.isFinishing());
		assertTrue(goHome.get().isFinishing());
		assertNull(next(goHome.get()));
		// Only the original drawer stays, with the app name as its title again.
		assertFalse(home.isFinishing());
		assertEquals(app.getString(R.string.app_name), home.getActionBar().getTitle().toString());

		home.onBackPressed();
		// The first drawer's back result still reaches the first launcher, which finishes.
		giveBack(drawer.requestCode, home);
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void backClosesTheFlowScreens()
	{
		introSeen();
		start(new Intent(app, MainActivity.class));
		// Built directly from an intent, not through the drawer; only the fact that it is open
		// alongside main matters here.
		PhotoSizeSourceActivity options = Robolectric.buildActivity(PhotoSizeSourceActivity.class,
				new Intent(app, PhotoSizeSourceActivity.class).putExtra("PHOTO_TYPE", 50)).setup().get();
		// Back on the launcher finishes it and, once the looper runs, the open options screen too.
		main.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(options.isFinishing());
		assertTrue(main.get().isFinishing());
	}

	/**
	 * Marks the intro as seen so the launcher skips the login preview and opens the drawer.
	 */
	private void introSeen()
	{
		// Mode 0 is MODE_PRIVATE; commit writes at once, so the value is stored before the
		// activity reads it.
		app.getSharedPreferences("PREF_LOGIN_PREVIEW_ACTIVITY", 0).edit().putBoolean("KEY_ISINITIAL", false).commit();
	}

	// Starts MainActivity, runs it past the splash and returns the screen that it opens.
	private IntentForResult start(Intent intent)
	{
		// With the executor paused, setup returns before the splash task runs; runAll then runs
		// it, and idle delivers what it posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(splash);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		splash.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult opened = next(main.get());
		// Leaves main paused and stopped, as behind the opened screen; giveBack's restart depends
		// on this state.
		main.pause().stop();
		return opened;
	}

	// The next app screen that was started (Android's permission screen aside).
	private static IntentForResult next(Activity activity)
	{
		IntentForResult next;
		// Intents with no component, such as the permission request, are skipped; null means
		// nothing more was started.
		do
			next = shadowOf(activity).getNextStartedActivityForResult();
		while (next != null && next.intent.getComponent() == null);
		return next;
	}

	/**
	 * Replays the order in which Android returns a result: restart (onRestart, onStart), then
	 * onActivityResult with the child's result code and intent, then resume unless the result made
	 * MainActivity finish; needs main to be stopped by start().
	 */
	private void giveBack(int request, Activity child)
	{
		main.restart();
		shadowOf(main.get()).callOnActivityResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		if (!main.get().isFinishing())
			main.resume();
	}

	/**
	 * Idles so pending UI work on the drawer is done, clicks the button and returns the intent it
	 * started; it throws NullPointerException if nothing with a component was started.
	 */
	private static Intent pick(NavigationDrawerActivity drawer, int button)
	{
		shadowOf(Looper.getMainLooper()).idle();
		drawer.findViewById(button).performClick();
		return next(drawer).intent;
	}
}
