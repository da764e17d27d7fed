/*
 * Writes a real 30 by 40 PNG and a text file named .png into the cache folder, then checks that
 * BitmapMonitor decodes the first and that BitmapMonitorResult gives a message for each failure,
 * read through a result instance or through the static GetError with a result code.
 */
package com.evreza.bitmapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Native graphics mode runs Android's real image code, so compress and decode handle actual
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapMonitorTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void decodesAPictureAndNamesEachFailure() throws Exception
	{
		File dir = context.getCacheDir();
		File png = new File(dir, "portrait.png");
		FileOutputStream out = new FileOutputStream(png);
		// 30 wide and 40 tall, so the picture is portrait: the height of 40 and IsVertical both
		// depend on it.
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The .png name with text inside makes the failure come from the content, not the
		// extension.
		File text = new File(dir, "text.png");
		out = new FileOutputStream(text);
		out.write("not a picture".getBytes());
		out.close();

		BitmapMonitorResult result = BitmapMonitor.DecodeImage(png.getPath());
		assertTrue(result.IsSuccess());
		assertEquals(40, result.GetBitmap().getHeight());
		assertTrue(BitmapMonitor.IsVertical(context, Uri.fromFile(png)));

		result = BitmapMonitor.DecodeImage(text.getPath());
		assertFalse(result.IsSuccess());
		assertEquals("The picture\'s format is not supported.", result.GetError(context));
		result = BitmapMonitor.DecodeImage(new File(dir, "none.png").getPath());
		assertEquals("The picture was not found.", BitmapMonitorResult.GetError(context, result.GetResult()));
		assertEquals("The picture is empty.", BitmapMonitor.CreateBitmap(0, 5, Bitmap.Config.ARGB_8888).GetError(context));
		assertEquals("The storage is not available.", BitmapMonitorResult.GetError(context, 95));
	}
}
