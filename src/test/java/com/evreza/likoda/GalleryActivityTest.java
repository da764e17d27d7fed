/*
 * Tests GalleryActivity under Robolectric. Each test seeds fake albums through PhoneAlbums, stores
 * the print type, size and optional print service in GlobalPrintOption, and opens the activity on
 * album "Trip". It then waits until the loading spinner is gone. Taps on cells, the select-all and
 * cancel-all buttons and the strip's delete buttons are checked through the title's count and the
 * strip's child count. The Next button is checked through the activity it starts for a result. The
 * helpers reach views through their holders and idle the main looper after each click, so posted
 * work has run before any assertion.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evreza.ui.horizontallistview.HorizontalListView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can drive the lifecycle, as pause does before the saved selection is read.
	 */
	private ActivityController<GalleryActivity> controller;
	private GalleryActivity activity;

	@Before
	public void setUp()
	{
		// Runs before each test, ahead of every AddPhoto call and every activity build.
		PhoneAlbums.Install();
	}

	private void open(String strType, String strSize, String strService, int iPhotoType, int iPrintWay) throws Exception
	{
		GlobalPrintOption option = new GlobalPrintOption(context);
		option.setSelectPhotoType(strType);
		option.setSelectPhotoSize(strSize);
		// A null service leaves the stored print service unset, which the first test uses.
		if (strService != null)
			option.setPrintServiceStatus(strService);
		// The options are stored before the activity is built, so they are in place when it
		// starts.
		option.save();
		Intent intent = new Intent(context, GalleryActivity.class).putExtra("AlbumName", "Trip")
				.putExtra("PHOTO_TYPE", iPhotoType).putExtra("PRINT_WAY", iPrintWay);
		// setup takes the activity through create, start and resume, so the grid is attached and
		// can be measured.
		controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		activity = controller.get();
		// Photos load in the background; until the progress bar is GONE the grid may still be
		// empty.
		PhoneAlbums.IdleUntil(() -> activity.findViewById(R.id.m_ProgressBar).getVisibility() == View.GONE);
	}

	// The cells' views carry their position as id, so they are found through the holder.
	private GalleryActivity.ImageViewHolder cell(int position)
	{
		// getChildAt counts visible children, which matches adapter positions only while the grid
		// is scrolled to its top; these grids hold at most three photos.
		return (GalleryActivity.ImageViewHolder) ((GridView) activity.findViewById(R.id.m_ImageGridView)).getChildAt(position).getTag();
	}

	private GalleryActivity.BorderViewHolder stripItem(int position)
	{
		return (GalleryActivity.BorderViewHolder) ((ViewGroup) activity.findViewById(R.id.m_BorderHorizontalListView)).getChildAt(position).getTag();
	}

	private void tap(int position)
	{
		cell(position).m_HolderImageView.performClick();
		// Idling runs whatever the click posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSelected(int iCount)
	{
		// The title's number and the strip's child count must agree, so the selection and the
		// strip stay in step.
		assertEquals(context.getString(R.string.selected_photo_number, iCount),
				((TextView) activity.findViewById(R.id.m_Title_TextView)).getText().toString());
		assertEquals(iCount, ((HorizontalListView) activity.findViewById(R.id.m_BorderHorizontalListView)).getChildCount());
	}

	private ShadowActivity.IntentForResult next()
	{
		click(R.id.m_Next_Button);
		// Gives null when the click started nothing, as with an empty selection.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void tapsSelectAllCancelAllAndTheStripLeadToTheGeneralPreview() throws Exception
	{
		for (int i = 0; i < 3; i++)
			PhoneAlbums.AddPhoto(context, "Trip", "p" + i, 1844, 1240, 0x3366CC, 100 + i);
		// The "Home" photo is outside the opened album, so the grid shows only Trip's three.
		PhoneAlbums.AddPhoto(context, "Home", "h", 1844, 1240, 0x3366CC, 50);
		// The print service was never set: a tap still selects.
		open(GlobalPrintOption.TYPE_GENERAL_PHOTO, GlobalPrintOption.SIZE_4X6, null, 50, 55);
		assertEquals(3, ((GridView) activity.findViewById(R.id.m_ImageGridView)).getAdapter().getCount());

		tap(0);
		assertSelected(1);
		assertEquals(View.VISIBLE, cell(0).m_checkView.getVisibility());
		// Waits for the strip thumbnail to finish loading before the same cell is tapped again.
		PhoneAlbums.IdleUntil(() -> stripItem(0).m_ProgressBar.getVisibility() == View.GONE);
		tap(0);
		assertSelected(0);
		assertEquals(View.INVISIBLE, cell(0).m_checkView.getVisibility());

		click(R.id.m_SelectAll_Button);
		assertSelected(3);
		// Deleting the first strip item removes that photo from the selection and clears the check
		// on its grid cell.
		stripItem(0).m_DelButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSelected(2);
		assertEquals(View.INVISIBLE, cell(0).m_checkView.getVisibility());
		click(R.id.m_CancelAll_Button);
		assertSelected(0);
		// With nothing selected, Next starts no activity.
		assertNull(next());

		// The saved path below shows that grid position 2 holds p0, whose last AddPhoto argument,
		// 100, is the lowest of the three.
		tap(2);
		ShadowActivity.IntentForResult preview = next();
		assertEquals(PhotoGeneralPreviewEditActivity.class.getName(), preview.intent.getComponent().getClassName());
		// The general-photo preview is started with request code 106.
		assertEquals(106, preview.requestCode);
		// The selection is read back from GlobalVariable only after the activity has been paused.
		controller.pause();
		GlobalVariable selection = new GlobalVariable(context);
		selection.RestoreGlobalVariable();
		assertEquals(1, selection.getSelectPhotoNum());
		assertTrue(selection.m_imagePath.get(0).endsWith("p0.png"));
	}

	@Test
	public void aStripThumbnailReachesARowOnlyWhileItShowsThatPhoto() throws Exception
	{
		PhoneAlbums.AddPhoto(context, "Trip", "blue", 1844, 1240, 0x0000FF, 100);
		// With the larger last argument, "red" takes grid position 0, and tapping 0 then 1 makes
		// it the first strip item.
		PhoneAlbums.AddPhoto(context, "Trip", "red", 1844, 1240, 0xFF0000, 200);
		open(GlobalPrintOption.TYPE_GENERAL_PHOTO, GlobalPrintOption.SIZE_4X6, null, 50, 55);
		tap(0);
		tap(1);
		PhoneAlbums.IdleUntil(() -> stripItem(0).m_ProgressBar.getVisibility() == View.GONE
				&& stripItem(1).m_ProgressBar.getVisibility() == View.GONE);

		// A row asks for the red photo's thumbnail, then shows the blue one before it arrives.
		activity.m_BorderAdapter.ClearCache();
		ViewGroup strip = activity.findViewById(R.id.m_BorderHorizontalListView);
		View row = activity.m_BorderAdapter.getView(0, null, strip);
		// Passing row back as convertView rebinds that same row from position 0 (red) to position
		// 1 (blue) while red's load is still pending.
		activity.m_BorderAdapter.getView(1, row, strip);
		final GalleryActivity.BorderViewHolder holder = (GalleryActivity.BorderViewHolder) row.getTag();
		PhoneAlbums.IdleUntil(() -> holder.m_ProgressBar.getVisibility() == View.GONE);
		Bitmap shown = ((BitmapDrawable) holder.m_HolderImageView.getDrawable()).getBitmap();
		// Pixel (48,48) must be blue, so red's load, which finishes later, does not replace the
		// thumbnail of the photo now shown.
		assertEquals(0xFF0000FF, shown.getPixel(48, 48));
	}

	@Test
	public void idPhotoTakesOnePhotoAndOpensTheIdPreview() throws Exception
	{
		PhoneAlbums.AddPhoto(context, "Trip", "a", 1844, 1240, 0x3366CC, 100);
		PhoneAlbums.AddPhoto(context, "Trip", "b", 1844, 1240, 0x3366CC, 200);
		open(GlobalPrintOption.TYPE_ID_PHOTO, GlobalPrintOption.SIZE_OneInch, null, 51, 55);
		// An ID photo takes a single photo, so select-all is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.m_SelectAll_Button).getVisibility());

		tap(0);
		// The second tap is refused: the count stays at 1, a dialog shows, and cell 1 stays
		// unchecked.
		tap(1);
		assertSelected(1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, cell(1).m_checkView.getVisibility());

		ShadowActivity.IntentForResult preview = next();
		assertEquals(PhotoIdPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
		// The ID-photo preview is started with request code 107.
		assertEquals(107, preview.requestCode);
	}

	@Test
	public void poorQualityPhotoIsMarkedAndOnlinePrintAsksWhetherToKeepIt() throws Exception
	{
		PhoneAlbums.AddPhoto(context, "Trip", "small", 900, 620, 0x3366CC, 100);
		// As in the other tests, the larger last argument comes first: cell 0 is "half" (922x620)
		// and cell 1 is "small" (900x620), so the mark below falls on the 900-pixel-wide photo
		// only.
		PhoneAlbums.AddPhoto(context, "Trip", "half", 922, 620, 0x3366CC, 200);
		open(GlobalPrintOption.TYPE_GENERAL_PHOTO, GlobalPrintOption.SIZE_4X6,
				GlobalPrintOption.PRINT_SERVICE_ONLINE_PRINT, 50, 55);
		assertEquals(View.VISIBLE, cell(1).m_qtyView.getVisibility());
		assertNotEquals(View.VISIBLE, cell(0).m_qtyView.getVisibility());

		tap(0);
		assertSelected(1);
		tap(1);
		// A poor-quality photo is still counted as selected while the dialog asks about it.
		assertSelected(2);
		// Chosen and of low quality: the check at the cell's top right, the poor-quality mark at its bottom left.
		View cell = ((GridView) activity.findViewById(R.id.m_ImageGridView)).getChildAt(1);
		assertEquals(View.VISIBLE, cell(1).m_checkView.getVisibility());
		// The check's right edge equals the cell's width and its top is 0, which puts it in the
		// top-right corner.
		assertEquals(cell.getWidth(), cell(1).m_checkView.getRight());
		assertEquals(0, cell(1).m_checkView.getTop());
		assertEquals(0, cell(1).m_qtyView.getLeft());
		assertEquals(cell.getHeight(), cell(1).m_qtyView.getBottom());
		View notPrint = ShadowDialog.getLatestDialog().findViewById(R.id.m_DialogNegative_Button);
		// Choosing not to print drops the poor photo again and clears its check.
		notPrint.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSelected(1);
		assertEquals(View.INVISIBLE, cell(1).m_checkView.getVisibility());
	}

	@Test
	public void kioskPrintGoesToThePool() throws Exception
	{
		PhoneAlbums.AddPhoto(context, "Trip", "a", 1844, 1240, 0x3366CC, 100);
		open(GlobalPrintOption.TYPE_GENERAL_PHOTO, GlobalPrintOption.SIZE_4X6,
				GlobalPrintOption.PRINT_SERVICE_KIOSK_PRINT, 50, 56);
		tap(0);

		ShadowActivity.IntentForResult pool = next();
		assertEquals(PoolActivity.class.getName(), pool.intent.getComponent().getClassName());
		// The pool is started with request code 111.
		assertEquals(111, pool.requestCode);
		assertEquals(56, pool.intent.getIntExtra("PRINT_WAY", 0));
	}
}
