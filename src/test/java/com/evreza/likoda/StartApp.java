/*
 * Walks the app as a user would inside one test, keeping its own back stack: stack holds a
 * controller for each open screen and requests holds, at the same index, the request code that
 * screen was started with, -1 for the launcher. Every action ends in settle, which alternates
 * idle, draining the paused AsyncTask executor and the main looper, with opening the top's next
 * started intent or closing a finishing top, until neither is pending. screen numbers its files
 * through shots, so the file prefixes follow call order.
 */
package com.evreza.likoda;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

/**
 * The app's start under Robolectric (README: "Start the app"). It does what Android does for a
 * user who opens the app and looks around: it starts the manifest's launcher activity, runs the
 * main looper past the splash, builds each activity that the app starts from the app's own intent
 * (a screen outside the app, such as the mail app, is left at once), hands results back in the
 * order that Android 15 keeps for this target (onRestart, onStart, onActivityResult, onResume), and
 * taps what a user taps. Each screen is printed and drawn to target/screens/NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last entry is the screen in front; open appends and close removes from the end.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Kept in step with stack, so close can tell whether the closing screen was started for a
	 * result.
	 */
	private final List<Integer> requests = new ArrayList<>();
	private final File screens = new File("target/screens");
	/**
	 * Holds AsyncTask work until runAll, so background work runs only inside idle, between looper
	 * passes.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private int shots = 0;

	@Test
	public void start() throws Exception
	{
		// Screens are written under the working directory; mkdirs leaves an existing folder as it
		// is.
		screens.mkdirs();
		// Must precede the launch so the splash's tasks land in the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Request code -1 marks the launcher as started without a result, so close delivers none
		// to it.
		open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1));
		screen("splash");
		settle();
		screen("intro, first page");
		((ViewPager) top().findViewById(R.id.m_ViewPager)).setCurrentItem(3);
		// Moves the looper clock one second ahead so delayed posts, such as the page scroll, run
		// before the shot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen("intro, last page");
		tap(R.id.m_Start_Button);
		screen("Home with the first-run notice");
		// Dismisses the first-run notice so Home can be tapped.
		tapDialog(R.id.m_DialogPositive_Button);

		String[] rows = app.getResources().getStringArray(R.array.drawer_titles_array);
		DrawerLayout drawer = (DrawerLayout) top().findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen("the drawer");
		// Starts at row 1, leaving out row 0.
		for (int row = 1; row < rows.length; row++)
		{
			ListView list = (ListView) top().findViewById(R.id.left_drawer);
			// Passes the row's own view, as a real tap does.
			list.performItemClick(list.getChildAt(row), row, row);
			settle();
			screen(rows[row]);
			// A dialog left showing by a row is cancelled so it does not cover the next row.
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
				tapDialog(R.id.m_Cancel_Button);
		}
		tap(R.id.m_Faq_Button);
		screen("FAQ");
		back();
		tap(R.id.m_ContactUs_Button);
		screen("Contact us");
		back();
		tap(R.id.m_AboutLikoda_Button);
		screen("About Likoda");
		back();
		back();
		tap(R.id.m_GeneralPhotoPrint_Button);
		screen("general photo print");
		tap(R.id.m_SelectPhotoSource_Button);
		tap(R.id.m_CloudAlbum_Button);
		tap(R.id.m_Confirm_Button);
		screen("cloud album");
		tap(R.id.m_Home_Button);
		screen("after HOME");
		back();
		System.out.println(stack.isEmpty() ? "The app has closed." : "Still open: " + top().getClass().getSimpleName());
	}

	private Activity top()
	{
		// Throws if the stack is empty, as it is once the app has closed.
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the app's background tasks (the splash's wait among them) and then its main looper.
	 */
	private void idle()
	{
		// Repeats because looper work can queue new background tasks, and those can post to the
		// looper again.
		do
		{
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (background.hasQueuedTasks());
	}

	private void tap(int id)
	{
		top().findViewById(id).performClick();
		settle();
	}

	private void tapDialog(int id)
	{
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		settle();
	}

	private void back()
	{
		// A full press, down then up, reaches the activity's back handling.
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Follows what the app did: opens the activities it started, closes the ones that finished.
	 */
	private void settle()
	{
		idle();
		// A finishing top is closed before a started intent is opened; the loop ends when the top
		// neither finishes nor started anything.
		while (!stack.isEmpty())
		{
			IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			if (top().isFinishing())
				close();
			else if (next != null)
				open(next);
			else
				break;
			// Lifecycle calls of the opened or closed screen may post or queue work, so each step
			// idles before looking again.
			idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(IntentForResult next)
	{
		// Robolectric records a permission request as a started intent with this action; it is
		// answered here, never opened as a screen.
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()))
		{
			allow(next);
			return;
		}
		// An intent that resolves to nothing or to another package is not built; a caller that
		// expects a result gets RESULT_CANCELED with no data.
		ActivityInfo info = next.intent.resolveActivityInfo(app.getPackageManager(), 0);
		if (info == null || !info.packageName.equals(app.getPackageName()))
		{
			System.out.println("Leaves the app for " + next.intent.getAction() + " and comes back");
			if (next.requestCode >= 0)
				shadowOf(top()).callOnActivityResult(next.requestCode, Activity.RESULT_CANCELED, null);
			return;
		}
		// The parent is paused before the new screen is set up and stopped after, the order
		// Android uses when one activity starts another.
		ActivityController<? extends Activity> parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (parent != null)
			parent.pause();
		try
		{
			// The class comes from the resolved activity info, so implicit intents within the app
			// also work.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
			stack.add(Robolectric.buildActivity(type, next.intent).setup());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		// Recorded only for screens actually pushed, keeping requests the same length as stack.
		requests.add(next.requestCode);
		if (parent != null)
			parent.stop();
	}

	/**
	 * The user allows what the app asks for; Android hands the answer to the activity that asked.
	 */
	private void allow(IntentForResult request)
	{
		// The names come from the recorded request's extras and are all granted.
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		System.out.println("Allows " + String.join(", ", names));
		shadowOf(app).grantPermissions(names);
		Activity asking = top();
		// The default is the top screen; a later match on the stack replaces an earlier one, so
		// the highest screen whose last request asked for exactly these names receives the answer.
		for (ActivityController<? extends Activity> each : stack)
		{
			PermissionsRequest last = shadowOf(each.get()).getLastRequestedPermission();
			if (last != null && Arrays.equals(last.requestedPermissions, names))
				asking = each.get();
		}
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
		// Dispatching under the requestPermissions prefix routes the answer to
		// onRequestPermissionsResult, as the system does.
		shadowOf(asking).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	private void close()
	{
		// Both lists pop together, keeping each request code with its screen.
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		int request = requests.remove(requests.size() - 1);
		// The closing screen is paused before the parent comes back.
		done.pause();
		if (!stack.isEmpty())
		{
			ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
			parent.restart();
			// Only a screen started for a result, with a code of 0 or more, hands its result code
			// and intent back.
			if (request >= 0)
				shadowOf(parent.get()).callOnActivityResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			// A parent that finished in onActivityResult is not resumed; the next settle step
			// closes it.
			if (!parent.get().isFinishing())
				parent.resume();
		}
		// The closed screen is stopped and destroyed only after the parent is back.
		done.stop().destroy();
	}

	/**
	 * Prints the screen's name and draws its window, with a dialog that shows over it.
	 */
	private void screen(String what) throws Exception
	{
		// At xhdpi's 2x scale, the 360 by 640 dp qualifiers give a 720 by 1280 px window.
		View decor = top().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			View window = dialog.getWindow().getDecorView();
			// A half-opaque black wash, alpha 128 of 255, darkens the screen behind a showing
			// dialog.
			canvas.drawColor(Color.argb(128, 0, 0, 0));
			// Centres the dialog: a 600 px wide dialog on a 720 px screen is moved 60 px right.
			canvas.translate((picture.getWidth() - window.getWidth()) / 2f, (picture.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		// The counter grows before use, so the third shot of MainActivity is 03-MainActivity.png.
		String name = String.format("%02d-%s.png", ++shots, top().getClass().getSimpleName());
		FileOutputStream out = new FileOutputStream(new File(screens, name));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		View web = top().findViewById(R.id.m_WebView);
		// A visible WebView adds the URL it last loaded to the printed line.
		if (web instanceof WebView && web.isShown())
			what += ", page " + shadowOf((WebView) web).getLastLoadedUrl();
		System.out.println(top().getClass().getSimpleName() + " (" + what + "): target/screens/" + name);
	}
}
