/*
 * Checks the ID photo editor. The tests cover a pan that is held so the photo still covers its
 * slot, and a confirm that writes a slot-sized picture and an XML. The preview carries these into
 * every slot of its sheet and into the next edit. Other tests check that a pinch, a rotation and a
 * reset change the rendered picture, and that a mask carried in the collage file is drawn over the
 * photo. Photos come from IdPhotoTesting's chooseIdPhoto, pixels are judged by its colour checks,
 * and renders come from the DrawView's GetEditPhotoWithLimit at the one-inch slot size of 295 x
 * 413.
 */
package com.evreza.likoda;

import static com.evreza.likoda.IdPhotoTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.evreza.ui.drawview.DrawView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoIdEditActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aPanKeepsTheSlotCoveredAndConfirmPutsTheEditInEverySlotAndItsXMLBack() throws Exception
	{
		// This test goes through the real preview so that the editor gets the intent the preview
		// builds, and not the one editIntent writes by hand.
		chooseIdPhoto(context, GlobalPrintOption.SIZE_OneInch);
		ActivityController<PhotoIdPreviewActivity> preview = Robolectric.buildActivity(PhotoIdPreviewActivity.class).setup();
		final ViewGroup pool = preview.get().findViewById(R.id.m_ImageRelativeLayout);
		// The pool holds one child once the preview has loaded its photo, which is needed before
		// Edit can start the editor.
		waitFor(() -> pool.getChildCount() == 1);
		preview.get().findViewById(R.id.m_Edit_Button).performClick();
		Intent editIntent = shadowOf(preview.get()).getNextStartedActivity();
		assertEquals(PhotoIdEditActivity.class.getName(), editIntent.getComponent().getClassName());
		// The slot width for one inch, the same as the 295 that editIntent and the renders use.
		assertEquals(295, editIntent.getIntExtra("iSelCollageInfoWidth", 0));
		preview.pause().stop();

		ActivityController<PhotoIdEditActivity> editor = Robolectric.buildActivity(PhotoIdEditActivity.class, editIntent).setup();
		final PhotoIdEditActivity edit = editor.get();
		// Far to the right: the photo's left edge stops at the slot's
		drag(drawView(edit), 300);
		edit.findViewById(R.id.m_Confirm_Button).performClick();
		waitFor(edit::isFinishing);
		Intent result = shadowOf(edit).getResultIntent();
		Bitmap picture = decode(new File(result.getStringExtra("editPhotoSavePath")));
		assertEquals(295, picture.getWidth());
		assertEquals(413, picture.getHeight());
		// Red at x 1 and x 250 and blue at x 290 are the same pixels that the re-edit at the end
		// of this test checks, so the saved picture and the saved XML agree.
		assertTrue(isRed(picture.getPixel(1, 100)));
		assertTrue(isRed(picture.getPixel(250, 100)));
		assertTrue(isBlue(picture.getPixel(290, 100)));
		editor.pause().stop().destroy();
		// Android starts the preview again before it hands it the result
		preview.restart();
		shadowOf(preview.get()).receiveResult(editIntent, Activity.RESULT_OK, result);
		preview.resume();
		preview.get().findViewById(R.id.m_Next_Button).performClick();
		clickDialog(R.id.m_DialogPositive_Button);
		// Each slot's left and top edges are the one-inch values that PhotoIdPreviewActivityTest
		// uses; the +250/+100 offset lands inside each 295x413 slot, so the first slot at (54,
		// 125) is read at (304, 225), and all 5 x 2 = 10 slots are checked.
		Bitmap sheet = waitForPicture(new File(context.getExternalFilesDir(null), "temp/LIKODA_COLLAGE_PREVIEW_FILE.png"));
		for (int x : new int[] { 54, 403, 752, 1101, 1450 })
			for (int y : new int[] { 125, 663 })
				assertTrue(isRed(sheet.getPixel(x + 250, y + 100)));

		// A second edit starts from the saved XML, showing the last edit
		preview.get().findViewById(R.id.m_Edit_Button).performClick();
		editIntent = shadowOf(preview.get()).getNextStartedActivity();
		// The preview passes the XML path the editor returned into its next edit, so that edit
		// starts from the saved state.
		assertEquals(result.getStringExtra("selEditPhotoXMLPath"), editIntent.getStringExtra("selEditPhotoXMLPath"));
		DrawView again = drawView(Robolectric.buildActivity(PhotoIdEditActivity.class, editIntent).setup().get());
		picture = again.GetEditPhotoWithLimit(295, 413).GetBitmap();
		assertTrue(isRed(picture.getPixel(1, 100)));
		assertTrue(isRed(picture.getPixel(250, 100)));
		assertTrue(isBlue(picture.getPixel(290, 100)));
	}

	@Test
	public void zoomRotateAndResetChangeThePicture() throws Exception
	{
		PhotoIdEditActivity edit = Robolectric.buildActivity(PhotoIdEditActivity.class, editIntent(
				chooseIdPhoto(context, GlobalPrintOption.SIZE_OneInch))).setup().get();
		DrawView drawView = drawView(edit);
		// Before any gesture, the pixel at (187, 206) is blue.
		assertTrue(isBlue(drawView.GetEditPhotoWithLimit(295, 413).GetBitmap().getPixel(187, 206)));

		// The fingers start 90 and end 170 to each side of (114, 160), a spread that grows from
		// 180 to 340 pixels, and this zooms in far enough to turn that pixel green.
		pinch(drawView, 114, 160, 90, 170);
		Bitmap picture = drawView.GetEditPhotoWithLimit(295, 413).GetBitmap();
		assertTrue(isGreen(picture.getPixel(187, 206)));

		edit.findViewById(R.id.m_RotatePhoto_Button).performClick();
		picture = drawView.GetEditPhotoWithLimit(295, 413).GetBitmap();
		// After a rotation, blue is at the top and red at the bottom along x 147.
		assertTrue(isBlue(picture.getPixel(147, 5)));
		assertTrue(isRed(picture.getPixel(147, 408)));

		// The reset brings back the starting picture: red top left, blue top right and blue in the
		// centre.
		edit.findViewById(R.id.m_RecoveryEditPhoto_Button).performClick();
		picture = drawView(edit).GetEditPhotoWithLimit(295, 413).GetBitmap();
		assertTrue(isRed(picture.getPixel(60, 5)));
		assertTrue(isBlue(picture.getPixel(240, 5)));
		assertTrue(isBlue(picture.getPixel(187, 206)));
	}

	@Test
	public void aMaskThatTheCollagePictureCarriesIsShownOverThePhoto() throws Exception
	{
		File collage = new File(context.getExternalFilesDir(null), "LIKODA_COLLAGE_FILE.png");
		// Without mask bytes the top-left pixel shows the photo's own red.
		chooseIdPhoto(context, GlobalPrintOption.SIZE_OneInch, collage, null);
		Bitmap picture = drawView(Robolectric.buildActivity(PhotoIdEditActivity.class, editIntent(collage.getPath())).setup().get())
				.GetEditPhotoWithLimit(295, 413).GetBitmap();
		assertTrue(isRed(picture.getPixel(60, 5)));

		// A 2x2 mask over the top half
		ByteArrayOutputStream mask = new ByteArrayOutputStream();
		// The bytes are laid out as a PNG chunk: the type, a 2 x 2 size and deflated rows 1,1 /
		// 0,0, which mark the top row only.
		DataOutputStream data = new DataOutputStream(mask);
		data.writeBytes("hiTi");
		data.writeInt(2);
		data.writeInt(2);
		DeflaterOutputStream rows = new DeflaterOutputStream(data);
		rows.write(new byte[] { 1, 1, 0, 0 });
		rows.finish();
		byte[] body = mask.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(body);
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		data = new DataOutputStream(chunk);
		// The length leaves out the four type bytes, while the CRC-32 is computed over the type
		// and the data together.
		data.writeInt(body.length - 4);
		data.write(body);
		data.writeInt((int) crc.getValue());
		chooseIdPhoto(context, GlobalPrintOption.SIZE_OneInch, collage, chunk.toByteArray());

		picture = drawView(Robolectric.buildActivity(PhotoIdEditActivity.class, editIntent(collage.getPath())).setup().get())
				.GetEditPhotoWithLimit(295, 413).GetBitmap();
		// With the mask's top half scaled to the 413-pixel-high slot, y 5 and y 200 are covered
		// (green), y 408 is not (red), and y 220 has left the green.
		assertTrue(isGreen(picture.getPixel(60, 5)));
		assertTrue(isGreen(picture.getPixel(240, 200)));
		assertTrue(isRed(picture.getPixel(60, 408)));
		assertFalse(isGreen(picture.getPixel(240, 220)));
	}

	// The editor's start for slot 0 of a one-inch sheet, as the preview asks for it
	private Intent editIntent(String strPhotoPath)
	{
		// An _id of -1 and an empty XML path and save path make the editor start from the photo
		// itself, with no earlier edit.
		return new Intent(context, PhotoIdEditActivity.class).putExtra("_id", -1L).putExtra("selCollageGroupIndex", 1)
				.putExtra("selCollageIndex", 0).putExtra("selEditPhotoPath", strPhotoPath).putExtra("selEditPhotoXMLPath", "")
				.putExtra("editPhotoSavePath", "").putExtra("iSelCollageInfoWidth", 295).putExtra("iSelCollageInfoHeight", 413);
	}

	private static DrawView drawView(PhotoIdEditActivity edit)
	{
		// The DrawView is the first child of the image layout.
		return (DrawView) ((ViewGroup) edit.findViewById(R.id.m_Image_RelativeLayout)).getChildAt(0);
	}

	// Two fingers on a line through (x, y), moving apart from fFrom to fTo away from it
	private static void pinch(DrawView view, float x, float y, float fFrom, float fTo)
	{
		// Every event shares the same down time t; the event times step on by 10 ms each.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[0].id = 0;
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// There are eleven steps, i = 0..10, with d going linearly from fFrom to fTo; for 90 →
		// 170, i = 5 gives d = 130, so the fingers are at x − 130 and x + 130.
		for (int i = 0; i <= 10; i++)
		{
			float d = fFrom + (fTo - fFrom) * i / 10;
			coords[0].x = x - d;
			coords[1].x = x + d;
			coords[0].y = coords[1].y = y;
			// The first step is an ACTION_DOWN for pointer 0 alone, followed by a POINTER_DOWN for
			// pointer index 1; the later steps are two-pointer moves.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			if (i == 0)
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Pointer 1 lifts first and then the last pointer, so the gesture ends the same way it
		// began.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
