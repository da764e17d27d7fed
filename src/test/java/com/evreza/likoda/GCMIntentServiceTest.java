/*
 * Runs GCMIntentService under Robolectric on a push intent built by push, then reads the results
 * back from the shadow notification manager and from the app's shared preferences. One test checks
 * the posted notification's title, its large icon and the activity its content intent opens, for a
 * title with "#" and for one without. The other test switches pushes off through
 * GlobalVariable_OtherSetting first and expects no notification and no stored type.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evreza.trace.GlobalVariable_OtherSetting;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GCMIntentServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records the notifications posted through the app's NotificationManager, so the
	 * assertions can count and inspect them without a device.
	 */
	private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

	/** Hands a push to the service as GCMBaseIntentService does, through onHandleIntent. */
	private void push(String title) throws Exception
	{
		// The "image" extra is a path on disk, so a real PNG has to exist there; every push
		// rewrites the same cache file.
		File image = new File(context.getCacheDir(), "push.png");
		try (FileOutputStream out = new FileOutputStream(image))
		{
			// Only the presence of a large icon is checked, so a blank 300x200 bitmap is enough.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The type goes in as the string "2"; the first test expects it stored as the int 2 under
		// M_GCM_TYPE.
		Intent intent = new Intent(context, GCMIntentService.class).putExtra("title", title).putExtra("message", "Prints 20% off")
				.putExtra("ticker", "Likoda").putExtra("type", "2").putExtra("image", image.getPath());
		// handleIntent runs onHandleIntent on the test thread, so the notification is already
		// posted when push returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void pushPostsOneNotificationThatOpensOrderTrackingWithTheParam() throws Exception
	{
		// The assertions below show the split on "#": "Sale" becomes the title and "page=3" is
		// passed on as GCM_URL_PARAM.
		push("Sale#page=3");
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(notification.getLargeIcon());
		// getSavedIntent unwraps the Intent held by the content PendingIntent.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NavigationDrawerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(132, open.getIntExtra("NAVIGATION_DRAWER_SELECTITEM", -1));
		assertEquals("page=3", open.getStringExtra("GCM_URL_PARAM"));
		assertEquals(2, context.getSharedPreferences("pref_global_variable_other_setting", Context.MODE_PRIVATE).getInt("M_GCM_TYPE", -1));

		// A title without "#" opens the app's start.
		push("News");
		// The second push reads the first listed notification again and expects it to open
		// MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushSwitchedOffPostsNothing() throws Exception
	{
		GlobalVariable_OtherSetting setting = new GlobalVariable_OtherSetting(context);
		setting.SetApplyGCM(0);
		// Saving writes the switch to preferences before the push runs.
		setting.SaveGlobalVariable();
		push("Sale#page=3");
		assertEquals(0, notifications.size());
		// Reading -1, the default, means M_GCM_TYPE was never written, so a switched-off push also
		// stores no type.
		assertEquals(-1, context.getSharedPreferences("pref_global_variable_other_setting", Context.MODE_PRIVATE).getInt("M_GCM_TYPE", -1));
	}
}
