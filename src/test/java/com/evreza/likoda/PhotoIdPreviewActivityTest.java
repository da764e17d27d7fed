/*
 * Checks the ID photo preview. Next, once confirmed, renders an 1800-pixel-wide sheet with the
 * photo in every slot for each of three sizes and starts the print check. The copy buttons stop at
 * one and keep their count when the activity pauses.
 */
package com.evreza.likoda;

import static com.evreza.likoda.IdPhotoTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoIdPreviewActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void nextRendersThePhotoIntoEverySlotOfEachSizeAndOpensThePrintCheck() throws Exception
	{
		// size, slot width and height, the slots' left edges and top edges
		Object[][] sizes = {
				{ GlobalPrintOption.SIZE_OneInch, 295, 413, new int[] { 54, 403, 752, 1101, 1450 }, new int[] { 125, 663 } },
				{ GlobalPrintOption.SIZE_TwoInches, 413, 531, new int[] { 30, 473, 916, 1359 }, new int[] { 46, 623 } },
				{ GlobalPrintOption.SIZE_USAVisa, 602, 602, new int[] { 199, 1000 }, new int[] { 299 } } };
		for (Object[] size : sizes)
		{
			chooseIdPhoto(context, (String) size[0]);
			ActivityController<PhotoIdPreviewActivity> controller = Robolectric.buildActivity(PhotoIdPreviewActivity.class).setup();
			final PhotoIdPreviewActivity activity = controller.get();
			final ViewGroup pool = activity.findViewById(R.id.m_ImageRelativeLayout);
			// Next is clicked only after the preview has put its photo into the pool.
			waitFor(() -> pool.getChildCount() == 1);

			activity.findViewById(R.id.m_Next_Button).performClick();
			clickDialog(R.id.m_DialogPositive_Button);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(PhotoPrintCheckActivity.class.getName(), next.getComponent().getClassName());

			Bitmap sheet = waitForPicture(new File(context.getExternalFilesDir(null), "temp/LIKODA_COLLAGE_PREVIEW_FILE.png"));
			assertEquals(1800, sheet.getWidth());
			int w = (Integer) size[1], h = (Integer) size[2];
			for (int x : (int[]) size[3])
			{
				for (int y : (int[]) size[4])
				{
					// Each slot is checked a quarter and three quarters of the way across its
					// middle row, and 5 pixels to its left for the white margin; for the first
					// visa slot that means red at (349, 600), blue at (650, 600) and white at
					// (194, 600).
					assertTrue(isRed(sheet.getPixel(x + w / 4, y + h / 2)));
					assertTrue(isBlue(sheet.getPixel(x + 3 * w / 4, y + h / 2)));
					assertEquals(Color.WHITE, sheet.getPixel(x - 5, y + h / 2));
				}
			}
			controller.pause().stop().destroy();
			// Deleting the sheet file means the next size's waitForPicture cannot pick up the
			// sheet left by this one.
			new File(context.getExternalFilesDir(null), "temp/LIKODA_COLLAGE_PREVIEW_FILE.png").delete();
		}
	}

	@Test
	public void copiesGoUpAndDownToOneAndAreKept() throws Exception
	{
		chooseIdPhoto(context, GlobalPrintOption.SIZE_TwoInches);
		ActivityController<PhotoIdPreviewActivity> controller = Robolectric.buildActivity(PhotoIdPreviewActivity.class).setup();
		PhotoIdPreviewActivity activity = controller.get();
		TextView number = activity.findViewById(R.id.m_NumberTextView);
		assertEquals("1", number.getText());
		// Reduce at 1 leaves the count at 1; after that, add, add, reduce gives 1 → 2 → 3 → 2.
		activity.findViewById(R.id.m_PreviewReduce_Button).performClick();
		assertEquals("1", number.getText());
		activity.findViewById(R.id.m_PreviewAdd_Button).performClick();
		activity.findViewById(R.id.m_PreviewAdd_Button).performClick();
		activity.findViewById(R.id.m_PreviewReduce_Button).performClick();
		assertEquals("2", number.getText());
		// Pausing saves the count, which is then read back from storage as one entry with 2
		// copies.
		controller.pause();

		GlobalImageEditInfo editInfo = new GlobalImageEditInfo(context);
		editInfo.restore();
		assertEquals(2, (int) editInfo.m_copies.get(0));
		assertEquals(2, editInfo.getTotalNumber());
	}
}
