/*
 * Checks that BitmapExporter prints what ImageEditorView shows. A 300 by 200 JPEG, red on its left
 * half and blue on its right, is framed on 4X6 and turned a quarter turn anticlockwise. The same
 * relative spots must have the same colours on screen and in the print, the print must have the
 * given pixel size, and a border image replaces the white border on 6X8. Other tests check that a
 * two-finger touch before any draw leaves the framing alone, and that the orange date stamp
 * appears unless the stored current flow is 1.
 */
package com.evreza.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.evreza.likoda.GlobalPrintOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapExporterTest
{
	private Activity activity;
	private String photo;

	@Before
	public void setUp() throws Exception
	{
		// Runs paused AsyncTasks inline on the calling thread, so any background work in the
		// editor or exporter has finished when the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		photo = writePhoto(activity, "photo.jpg", 300, 200);
	}

	// A photo that is red on its left half and blue on its right half, taken on 2024-05-06.
	public static String writePhoto(Context context, String name, int width, int height) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The whole bitmap turns blue first; the clip below limits the red fill to x from 0 to
		// width / 2, so 0 to 150 for a 300-wide photo.
		bitmap.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(Color.RED);
		// Under getExternalFilesDir, so FileUtility.IsFromSDCard treats the path as a card path,
		// not an asset path.
		File file = new File(context.getExternalFilesDir(null), name);
		FileOutputStream out = new FileOutputStream(file);
		// JPEG at quality 95 is lossy, which is why assertColour allows a margin.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The EXIF date-time tag is written after compress because Bitmap.compress writes no EXIF;
		// the date-stamp test needs it.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 10:20:30");
		exif.saveAttributes();
		return file.getPath();
	}

	@Test
	public void rendersTheEditorsCropAtPrintSizeWithWhiteOrCustomBorder()
	{
		// The photo framed in the editor as PhotoGeneralPreviewEditActivity does, then turned 90°.
		ImageEditorView editor = new ImageEditorView(activity);
		editor.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		editor.setMaxSize(600);
		editor.setSizeRatio("4X6");
		editor.setOrientation(true);
		editor.setAddWhiteBorder(true);
		editor.initPhotoWorkspace(photo, PhotoPaperResolution.parseSize("4X6", true));
		// Runs the work that initPhotoWorkspace posted to the main looper before the editor is
		// rotated or read.
		shadowOf(Looper.getMainLooper()).idle();
		editor.anticlockwiseRotate();
		// Draws what the editor shows at its own size, to compare with the print spot by spot.
		Bitmap shown = Bitmap.createBitmap(editor.getSize().x, editor.getSize().y, Bitmap.Config.ARGB_8888);
		editor.draw(new Canvas(shown));

		BitmapExporter exporter = new BitmapExporter(activity, false, true);
		// False and null here mean no custom border, as the 6X8 call shows by passing true and a
		// border path.
		Bitmap print = exporter.getBitmap(photo, PhotoPaperResolution.parseSize("4X6"),
				editor.getTransformationMatrix(), editor.getOutputFrame(), false, null);

		// The print is portrait although the photo is landscape, because the editor's frame was
		// set upright.
		assertEquals(new Point(1240, 1844), new Point(print.getWidth(), print.getHeight()));
		// Spots are fractions of width and height. The anticlockwise turn moves the blue right
		// half to the top and the red left half to the bottom, so (0.5, 0.2) is blue and (0.5,
		// 0.8) is red; (0.005, 0.5) lies in the white border on the left edge.
		float[][] spots = { { 0.5f, 0.2f }, { 0.5f, 0.8f }, { 0.005f, 0.5f } };
		int[] colours = { Color.BLUE, Color.RED, Color.WHITE };
		for (int i = 0; i < spots.length; i++)
		{
			assertColour(colours[i], pixel(shown, spots[i]));
			assertColour(colours[i], pixel(print, spots[i]));
		}

		// A custom border takes the white border's place, here on 6X8 paper.
		print = exporter.getBitmap(photo, PhotoPaperResolution.parseSize(GlobalPrintOption.SIZE_6X8),
				editor.getTransformationMatrix(), editor.getOutputFrame(), true,
				"LIKODA_BORDER/4x6/vborder/Classic/B01/B01.png");
		assertEquals(new Point(1844, 2434), new Point(print.getWidth(), print.getHeight()));
		// The left-edge spot now has the border image's colour instead of white, while the photo
		// still shows blue at the upper middle.
		assertColour(0xFFC62828, pixel(print, spots[2]));
		assertColour(Color.BLUE, pixel(print, spots[0]));
	}

	@Test
	public void twoFingersBeforeTheFirstDrawLeaveThePhotoAsFramed()
	{
		ImageEditorView editor = new ImageEditorView(activity);
		editor.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		editor.setMaxSize(600);
		editor.setSizeRatio("4X6");
		editor.setIsEnableGesture(true);
		// Only initPhotoWorkspace and an idle happen before the touch; the editor is never drawn
		// in this test.
		editor.initPhotoWorkspace(photo, PhotoPaperResolution.parseSize("4X6", true));
		shadowOf(Looper.getMainLooper()).idle();
		Matrix framed = editor.getTransformationMatrix();

		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] spots = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		fingers[1].id = 1;
		spots[0].x = spots[0].y = 100;
		spots[1].x = spots[1].y = 200;
		// The first finger, pointer id 0 at (100, 100), goes down alone.
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, fingers, spots, 0, 0, 1, 1, 0, 0, 0, 0));
		// The second finger's index 1 is shifted into the action's pointer-index bits, with the
		// pointer count now 2.
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, fingers, spots, 0, 0, 1, 1, 0, 0, 0, 0));
		// Matrix.equals compares the nine values, so any scale or move from the gesture would fail
		// here.
		assertEquals(framed, editor.getTransformationMatrix());
	}

	@Test
	public void datesThePrintOnlyInTheOnlineFlow()
	{
		BitmapExporter exporter = new BitmapExporter(activity, true, false);
		// With no flow stored, the export carries the stamp: more than 50 orange pixels in the
		// lower right quarter.
		assertTrue(orangePixels(exporter.getBitmap(photo, PhotoPaperResolution.parseSize("4X6", true))) > 50);

		// Mode 0 is MODE_PRIVATE. commit writes before returning, so the next export reads flow 1.
		activity.getSharedPreferences("PREFERENCE_ONLINE_PRINT_OPTION", 0).edit()
				.putInt("KEY_CURRENT_FLOW", 1).commit();
		assertEquals(0, orangePixels(exporter.getBitmap(photo, PhotoPaperResolution.parseSize("4X6", true))));
	}

	private static int pixel(Bitmap bitmap, float[] spot)
	{
		// Fractions are truncated to whole pixels: 0.2 of a height of 1844 gives row 368.
		return bitmap.getPixel((int) (bitmap.getWidth() * spot[0]), (int) (bitmap.getHeight() * spot[1]));
	}

	private static void assertColour(int expected, int actual)
	{
		int diff = Math.abs(Color.red(expected) - Color.red(actual))
				+ Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		// The sum of the three channel differences must stay under 60, with alpha ignored; this
		// allows for JPEG and scaling error. The message shows the actual colour, then the
		// expected one.
		assertTrue(String.format("%08X instead of %08X", actual, expected), diff < 60);
	}

	// The date stamp's orange in the lower right corner, where the photo is blue.
	private static int orangePixels(Bitmap bitmap)
	{
		int count = 0;
		for (int x = bitmap.getWidth() * 3 / 4; x < bitmap.getWidth(); x++)
			for (int y = bitmap.getHeight() * 3 / 4; y < bitmap.getHeight(); y++)
			{
				int c = bitmap.getPixel(x, y);
				// Blue photo pixels fail blue < 80, so only the stamp's orange is counted.
				count += Color.red(c) > 200 && Color.green(c) > 100 && Color.blue(c) < 80 ? 1 : 0;
			}
		return count;
	}
}
