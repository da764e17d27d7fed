package com.evreza.likoda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * What the ID-photo tests share: the state that the size and gallery screens leave for an ID
 * photo, waiting for the screens' background tasks, and answering their dialogs.
 */
class IdPhotoTesting
{
	/**
	 * With the phone's storage mounted, an 800x600 photo, red on the left half and blue on the right with a green square of 100
	 * in the middle, chosen as an ID photo of the given size.
	 */
	static String chooseIdPhoto(Context context, String strSize) throws IOException
	{
		return chooseIdPhoto(context, strSize, new File(context.getCacheDir(), "DCIM_photo.png"), null);
	}

	/**
	 * The same photo saved to the file, with the chunk put after its header when one is given.
	 */
	static String chooseIdPhoto(Context context, String strSize, File file, byte[] chunk) throws IOException
	{
		Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		canvas.drawColor(Color.BLUE);
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 400, 600, paint);
		paint.setColor(Color.GREEN);
		canvas.drawRect(350, 250, 450, 350, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] data = png.toByteArray();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data, 0, 33);
		if (chunk != null)
			out.write(chunk);
		out.write(data, 33, data.length - 33);
		out.close();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GlobalPrintOption option = new GlobalPrintOption(context);
		option.restore();
		option.initPrintServiceStatus();
		option.setSelectPhotoType(GlobalPrintOption.TYPE_ID_PHOTO);
		option.setSelectPhotoSize(strSize);
		option.initSelectPhotoSource();
		option.initIsAddWhiteBorder();
		option.initSurfaceTexture();
		option.initDisplayMode();
		option.save();
		GlobalImageEditInfo editInfo = new GlobalImageEditInfo(context);
		editInfo.clearAll();
		editInfo.add("1", file.getPath(), 1);
		editInfo.save();
		return file.getPath();
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * The PNG at the path, once a background task has written all of it.
	 */
	static Bitmap waitForPicture(final File file) throws Exception
	{
		final Bitmap[] picture = new Bitmap[1];
		waitFor(() -> (picture[0] = decode(file)) != null);
		return picture[0];
	}

	static Bitmap decode(File file) throws IOException
	{
		byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
		if (data.length < 12 || !new String(data, data.length - 8, 4, "US-ASCII").equals("IEND"))
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	static void clickDialog(int iButtonId)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(iButtonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drag(View view, float fDx)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50 + fDx * i / 10, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50 + fDx, 150, 0));
	}

	static boolean isGreen(int iColor)
	{
		return Color.green(iColor) > 200 && Color.red(iColor) < 60 && Color.blue(iColor) < 60;
	}

	static boolean isRed(int iColor)
	{
		return Color.red(iColor) > 200 && Color.blue(iColor) < 60;
	}

	static boolean isBlue(int iColor)
	{
		return Color.blue(iColor) > 200 && Color.red(iColor) < 60;
	}
}
