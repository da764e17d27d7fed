/*
 * Tests PoolActivity's kiosk print path against a KioskPrinter running on a local port, which the
 * app is pointed at through the "likoda.printer.host" and "likoda.printer.port" system properties.
 * Each test stores the chosen photos in GlobalVariable and opens PoolActivity. It then fakes a
 * Wi-Fi scan, returns from SelectPrinterActivity with the printer's SSID and answers the code
 * dialog. Results are read from the dialog's message, the start button's enabled state and the
 * files the printer writes into "printed". Background work is waited on with IdleUntil, and setUp
 * and tearDown start and stop the printer and set and clear the properties around every test.
 */
package com.evreza.likoda;

import static com.evreza.likoda.PhoneAlbums.IdleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import printer.KioskPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskPrintTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The directory KioskPrinter writes received photos into, compared byte for byte with the
	 * originals.
	 */
	private final File printed = new File(app.getCacheDir(), "printed");
	private KioskPrinter printer;
	/**
	 * Kept so the tests can move PoolActivity through pause, stop and restart around the printer
	 * picker.
	 */
	private ActivityController<PoolActivity> pool;

	@Before
	public void setUp() throws Exception
	{
		// Android returns Wi-Fi scan results only to apps holding fine location, so the fake scan
		// needs this permission.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The printer accepts the code "1234"; the tests enter other codes to see it refused.
		printer = new KioskPrinter("1234", printed);
		System.setProperty("likoda.printer.host", "127.0.0.1");
		// Start(0) returns the port it listens on, and that port goes into the property the app
		// reads.
		System.setProperty("likoda.printer.port", String.valueOf(printer.Start(0)));
	}

	@After
	public void tearDown()
	{
		printer.Stop();
		System.clearProperty("likoda.printer.host");
		System.clearProperty("likoda.printer.port");
	}

	@Test
	public void listShowsThumbnailsAndImageActivityDeletesAPhoto() throws Exception
	{
		File red = new File(ShoppingCartFragmentTest.photo(app, "red", 200, 120, Color.RED));
		File blue = new File(ShoppingCartFragmentTest.photo(app, "blue", 200, 120, Color.BLUE));
		PoolActivity activity = open(red, blue);
		ListView list = activity.findViewById(R.id.m_PictureListView);
		assertEquals(2, list.getAdapter().getCount());
		ImageView thumbnail = list.getChildAt(1).findViewById(R.id.m_PictureImageView);
		// The second row's thumbnail is blue, so rows follow the order in which the photos were
		// stored.
		assertEquals(Color.BLUE, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(48, 48));

		shadowOf(list).performItemClick(1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(blue.getPath(), view.getStringExtra("filePath"));
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, view).setup().get();
		assertTrue(((ImageView) image.findViewById(R.id.m_ImageView)).getDrawable() != null);
		image.findViewById(R.id.m_Delete_ImageButton).performClick();
		// Deleting finishes ImageActivity with result code 14.
		assertEquals(14, shadowOf(image).getResultCode());

		// Feeding that result back to the pool removes the photo from the list and from the saved
		// GlobalVariable.
		shadowOf(activity).receiveResult(view, 14, shadowOf(image).getResultIntent());
		assertEquals(1, list.getAdapter().getCount());
		GlobalVariable saved = new GlobalVariable(app);
		saved.RestoreGlobalVariable();
		assertEquals(Arrays.asList(red.getPath()), saved.m_imagePath);
	}

	@Test
	public void printerInTheScanIsListedAndJoined() throws Exception
	{
		PoolActivity activity = open(photo("a.jpg", 10));
		scan("Office", "HiTi-P525");
		activity.findViewById(R.id.m_StartPrintButton).performClick();
		IdleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent select = shadowOf(activity).getNextStartedActivity();
		// Only "HiTi-P525" is passed on, so the non-printer SSID "Office" is filtered out of the
		// scan.
		assertEquals(Arrays.asList("HiTi-P525"), select.getStringArrayListExtra(PoolActivity.PRINTER_FIND_SSID));

		SelectPrinterActivity picker = Robolectric.buildActivity(SelectPrinterActivity.class, select).setup().get();
		ListView printers = picker.findViewById(R.id.m_PrinterListView);
		assertEquals("HiTi-P525", ((TextView) printers.getChildAt(0).findViewById(R.id.m_PrinterTextView)).getText());
		shadowOf(printers).performItemClick(0);
		// Choosing a printer registers network callbacks; calling onAvailable on each one stands
		// in for joining its Wi-Fi.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
			callback.onAvailable(ShadowNetwork.newInstance(1));
		// Joining finishes the picker with result code 16 and the chosen SSID.
		assertEquals(16, shadowOf(picker).getResultCode());
		assertEquals("HiTi-P525", shadowOf(picker).getResultIntent().getStringExtra(PoolActivity.PRINTER_SELECT_SSID));
	}

	@Test
	public void noPrinterOrNoPhotoShowsItsNotice() throws Exception
	{
		PoolActivity activity = open(photo("a.jpg", 10));
		scan("Office");
		activity.findViewById(R.id.m_StartPrintButton).performClick();
		// A scan with no printer in it ends in the CAN_NOT_FIND_PRINTER notice.
		IdleUntil(() -> app.getString(R.string.CAN_NOT_FIND_PRINTER).equals(dialogMessage()));

		activity = open();
		activity.findViewById(R.id.m_StartPrintButton).performClick();
		// With no photos stored, the notice is shown at once, without a scan or a wait.
		assertEquals(app.getString(R.string.SELECT_TRY_AGAIN), dialogMessage());
	}

	@Test
	public void rightCodeSendsEveryPhotoWholeAndInOrder() throws Exception
	{
		// The first photo is larger than one 4 MiB data request.
		File big = photo("big.jpg", 4194304 + 1000), small = photo("small.png", 3000);
		PoolActivity activity = open(big, small);
		enterCode(pickPrinter(activity), "1234");
		IdleUntil(() -> app.getString(R.string.send_success).equals(dialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.m_DialogPositive_Button).performClick();
		// Confirming the success dialog finishes the pool with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		String[] names = printed.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "001.jpg", "002.png" }, names);
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(printed, "001.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(printed, "002.png").toPath()));
	}

	@Test
	public void wrongCodeReopensTheCodeDialog() throws Exception
	{
		PoolActivity activity = open(photo("a.jpg", 10));
		Dialog code = pickPrinter(activity);
		enterCode(code, "4321");
		// A refused code brings the dialog back, and nothing is written.
		IdleUntil(code::isShowing);
		assertEquals(0, printed.list().length);
		// A code too short keeps the dialog open and the UI blocked.
		enterCode(code, "12");
		assertTrue(code.isShowing());
		assertFalse(activity.findViewById(R.id.m_StartPrintButton).isEnabled());
	}

	@Test
	public void printerThatStopsAnsweringShowsSendFail() throws Exception
	{
		PoolActivity activity = open(photo("a.jpg", 1000), photo("b.jpg", 1000));
		enterCode(pickPrinter(activity), "1234");
		// Stopping the printer after the first of two photos is written breaks the send partway
		// through.
		IdleUntil(() -> printed.list().length == 1);
		printer.Stop();
		IdleUntil(() -> app.getString(R.string.SEND_FAIL).equals(dialogMessage()));
		assertTrue(activity.findViewById(R.id.m_StartPrintButton).isEnabled());
		// Printing again: the ended send leaves the UI blocked while the printer is picked.
		activity.findViewById(R.id.m_StartPrintButton).performClick();
		IdleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The pause stands for leaving for the picker; the button stays disabled across it.
		pool.pause();
		assertFalse(activity.findViewById(R.id.m_StartPrintButton).isEnabled());
	}

	@Test
	public void backCancelsASendThatThePrinterStopsAnswering() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0))
		{
			// On a ServerSocket this timeout bounds each accept, so a connection that never comes
			// fails the test instead of hanging it.
			silent.setSoTimeout(30000);
			// Replaces the port set in setUp, so the app connects to this socket instead of the
			// printer.
			System.setProperty("likoda.printer.port", String.valueOf(silent.getLocalPort()));
			PoolActivity activity = open(photo("a.jpg", 1000));
			enterCode(pickPrinter(activity), "1234");
			// The code check is answered; the send's connection then hears nothing back.
			try (Socket check = silent.accept())
			{
				// Reads the 11-byte request and writes back the 9 bytes this test uses as the
				// printer's answer to the code check.
				check.getInputStream().readNBytes(11);
				check.getOutputStream().write(new byte[] { 'H', 'i', 'T', 'i', 0, 9, 0, 0, (byte) 0xFF });
			}
			// accept runs on its own thread, because the test thread has to keep idling the looper
			// while the app connects.
			FutureTask<Socket> next = new FutureTask<>(silent::accept);
			new Thread(next).start();
			IdleUntil(next::isDone);
			Socket send = next.get();
			send.setSoTimeout(30000);
			// The send's first 11-byte request arrives and is left unanswered.
			assertEquals(11, send.getInputStream().readNBytes(11).length);
			// Past the step's 500 ms pause the send waits on the printer's reply.
			Thread.sleep(1000);

			// Back drops the connection and ends the send without a send-fail notice.
			activity.findViewById(R.id.m_Back_Button).performClick();
			assertTrue(activity.isFinishing());
			// read returning -1 means the app closed the connection when Back was pressed.
			assertEquals(-1, send.getInputStream().read());
			Thread.sleep(500);
			// After a pause the looper is idled, so any notice the ended send would post has had
			// time to appear.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(dialogMessage());
		}
	}

	@Test
	public void unreadablePhotoShowsSendFail() throws Exception
	{
		// The file was never written, so reading it fails once the send starts.
		PoolActivity activity = open(new File(app.getFilesDir(), "gone.jpg"));
		enterCode(pickPrinter(activity), "1234");
		IdleUntil(() -> app.getString(R.string.SEND_FAIL).equals(dialogMessage()));
		assertTrue(activity.findViewById(R.id.m_StartPrintButton).isEnabled());
	}

	/** Opens PoolActivity with the photos chosen, as GalleryActivity and PhotoSizeSourceActivity leave them. */
	private PoolActivity open(File... photos) throws Exception
	{
		GlobalVariable chosen = new GlobalVariable(app);
		for (File photo : photos)
			chosen.add(photo.getName(), photo.getPath(), 1);
		// Saving before the build puts the photos where PoolActivity reads them on create.
		chosen.SaveGlobalVariable();
		// Print way 56 is the value GalleryActivityTest sees passed to the pool for a kiosk print.
		pool = Robolectric.buildActivity(PoolActivity.class, new Intent(app, PoolActivity.class).putExtra("PRINT_WAY", 56)).setup();
		ListView list = pool.get().findViewById(R.id.m_PictureListView);
		// Waits until the list has one row per photo; with no photos that happens once the adapter
		// is set.
		IdleUntil(() -> list.getAdapter() != null && list.getChildCount() == photos.length);
		return pool.get();
	}

	/** Finds the printer, returns from SelectPrinterActivity with it chosen, and gives the code dialog. */
	private Dialog pickPrinter(PoolActivity activity) throws Exception
	{
		scan("HiTi-P525");
		activity.findViewById(R.id.m_StartPrintButton).performClick();
		IdleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent select = shadowOf(activity).getNextStartedActivity();
		// Pausing and stopping before the result and restarting after it follow the lifecycle
		// around a child activity that finishes; the code dialog shows after resume.
		pool.pause().stop();
		shadowOf(activity).receiveResult(select, 16, new Intent().putExtra(PoolActivity.PRINTER_SELECT_SSID, "HiTi-P525"));
		pool.restart().resume();
		IdleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void enterCode(Dialog code, String digits)
	{
		((EditText) code.findViewById(R.id.m_DialogInput_EditText)).setText(digits);
		code.findViewById(R.id.m_DialogPositive_Button).performClick();
	}

	private void scan(String... ssids)
	{
		WifiManager wifi = app.getSystemService(WifiManager.class);
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids)
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -50, 2412));
		shadowOf(wifi).setScanResults(results);
	}

	private String dialogMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when no dialog has been shown or the latest one is closed.
		if (dialog == null || !dialog.isShowing())
			return null;
		return ((TextView) dialog.findViewById(R.id.m_DialogMessage_TextView)).getText().toString();
	}

	private File photo(String name, int size)
	{
		byte[] data = new byte[size];
		// Seeding with the size makes the contents repeatable, and photos of different sizes get
		// different bytes.
		new Random(size).nextBytes(data);
		File file = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
		catch (Exception e)
		{
			// Turns a write failure into a test failure, since the callers declare no exceptions.
			throw new AssertionError(e);
		}
		return file;
	}
}
