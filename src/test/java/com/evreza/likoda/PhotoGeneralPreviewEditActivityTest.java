/*
 * Drives PhotoGeneralPreviewEditActivity under Robolectric with native graphics. The tests check
 * the preview grid's copy counts and deletion, the editor's framing, rotation and reset for each
 * photo, and the border catalogues shown when a channel preference is set. setUp saves the photo
 * list and print options that the activity reads when it starts, so each test begins from three
 * photos at 4X6 in fill mode. Each interaction helper clicks or touches and then idles the main
 * looper, so the assertions run after the queued UI work. start must run before any helper,
 * because the helpers read the activity and editor fields that it sets.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evreza.image.BitmapExporterTest;
import com.evreza.image.ImageEditorView;
import com.evreza.ui.horizontallistview.HorizontalListView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoGeneralPreviewEditActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<PhotoGeneralPreviewEditActivity> controller;
	private PhotoGeneralPreviewEditActivity activity;
	private ImageEditorView editor;

	@Before
	public void setUp() throws Exception
	{
		// Running AsyncTask work on the calling thread makes each background load finish inside
		// the click or idle that starts it, so these tests never poll.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// What GalleryActivity leaves: a landscape, a portrait and a landscape photo.
		GlobalImageEditInfo info = new GlobalImageEditInfo(context);
		// The sizes 300x200, 200x300 and 300x200 give a landscape, a portrait and a landscape
		// photo, each with a count of 1, which the grid's amount labels start from.
		info.add("1", BitmapExporterTest.writePhoto(context, "a.jpg", 300, 200), 1);
		info.add("2", BitmapExporterTest.writePhoto(context, "b.jpg", 200, 300), 1);
		info.add("3", BitmapExporterTest.writePhoto(context, "c.jpg", 300, 200), 1);
		info.save();
		// and what PhotoSizeSourceActivity leaves: 4X6, no white border, filled.
		GlobalPrintOption option = new GlobalPrintOption(context);
		// Saved before the activity is built, because the activity reads these options when it is
		// created.
		option.setSelectPhotoSize(GlobalPrintOption.SIZE_4X6);
		option.setIsAddWhiteBorder(false);
		option.setDisplayMode(GlobalPrintOption.DISPLAY_MODE_FILL);
		option.save();
	}

	@Test
	public void previewChangesCopiesDeletesAfterConfirmingAndGoesOnToThePrintCheck()
	{
		start();
		// One grid child for each saved photo.
		assertEquals(3, ((GridView) activity.findViewById(R.id.m_PreviewPhoto_GridView)).getChildCount());
		// Only the selected cells change: cells 0 and 2 go 1 → 2 → 3 → 2 over add, add, reduce,
		// and cell 1 stays at 1.
		select(0);
		select(2);
		click(R.id.m_PreviewAdd_Button);
		click(R.id.m_PreviewAdd_Button);
		click(R.id.m_PreviewReduce_Button);
		assertEquals("2", cell(0).m_amountTextView.getText().toString());
		assertEquals("1", cell(1).m_amountTextView.getText().toString());
		assertEquals("2", cell(2).m_amountTextView.getText().toString());

		// Delete acts only after the dialog is confirmed; the info is read back from storage to
		// show that only the unselected b.jpg was kept and saved.
		click(R.id.m_DeletePreviewPhoto_Button);
		confirm();
		GlobalImageEditInfo saved = new GlobalImageEditInfo(context);
		saved.restore();
		assertEquals(1, saved.getSelectPhotoNum());
		assertTrue(saved.getImagePath().get(0).endsWith("b.jpg"));
		assertEquals("1 photos selected", text(R.id.m_Title_TextView));

		// Next also waits for a confirmation before it starts the print check with request code
		// 108.
		click(R.id.m_Next_Button);
		confirm();
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PhotoPrintCheckActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(108, next.requestCode);
		// A RESULT_OK that carries SELECT_PRINT_CHECK 60 makes the activity finish and hand the
		// same value on to its own caller.
		shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK,
				new Intent().putExtra("SELECT_PRINT_CHECK", 60));
		assertTrue(activity.isFinishing());
		assertEquals(60, shadowOf(activity).getResultIntent().getIntExtra("SELECT_PRINT_CHECK", 0));
	}

	@Test
	public void editFramesDragsRotatesResetsAndKeepsEachSelectedPhotosEdit()
	{
		// The third photo is selected before the second, and the editor opens on the third (shown
		// as 1/2), which is a landscape one, so orientation reads true.
		start();
		select(2);
		select(1);
		click(R.id.m_Edit_Button);
		assertEquals("1/2", text(R.id.m_InfoIndexNumber_TextView));
		assertTrue(editor.getOrientation());
		// The matrix is kept before the drag so that a later reset can be compared against it.
		Matrix framed = editor.getTransformationMatrix();
		// A horizontal drag from x 100 to 180 pans the photo and so changes its matrix.
		drag(100, 180);
		assertNotEquals(framed, editor.getTransformationMatrix());
		click(R.id.m_RotatePhoto_Button);
		assertFalse(editor.getOrientation());
		Matrix edited = editor.getTransformationMatrix();

		// Going to the portrait second photo and back shows that the rotation and the pan are kept
		// for each photo, not shared.
		click(R.id.m_ImageIndexNext_Button);
		assertEquals("2/2", text(R.id.m_InfoIndexNumber_TextView));
		assertFalse(editor.getOrientation());
		click(R.id.m_ImageIndexBack_Button);
		assertFalse(editor.getOrientation());
		assertEquals(edited, editor.getTransformationMatrix());

		// The reset is for the photo shown, the third one, not the first.
		click(R.id.m_RecoveryEditPhoto_Button);
		assertTrue(editor.getOrientation());
		assertEquals(framed, editor.getTransformationMatrix());

		// Rotating once more and then stopping saves the edit: photo index 2 is marked edited with
		// a frame taller than it is wide, and photo 0, never selected, is left unedited.
		click(R.id.m_RotatePhoto_Button);
		controller.pause().stop();
		GlobalImageEditInfo saved = new GlobalImageEditInfo(context);
		saved.restore();
		assertTrue(saved.getIsEdited(2));
		assertTrue(saved.getOutputFrame(2).height() > saved.getOutputFrame(2).width());
		assertFalse(saved.getIsEdited(0));
		// Restarting reloads the saved edit, so the rotated orientation comes back after idle.
		controller.restart().resume();
		idle();
		assertFalse(editor.getOrientation());
	}

	@Test
	public void channelUsersPickABorderFromACatalogueAndKeepItWhenRotating()
	{
		// The flag is committed before start because the activity reads it at creation; with it
		// set, the border button opens the catalogue lists.
		context.getSharedPreferences("PREF_CHANNEL", 0).edit().putBoolean("KEY_IS_BY_CHANNEL_1", true).commit();
		start();
		click(R.id.m_Edit_Button);
		click(R.id.m_ApplyBorderUI_Button);
		HorizontalListView catalogues = (HorizontalListView) activity.findViewById(R.id.m_BorderCatalogHorizontalListView);
		HorizontalListView borders = (HorizontalListView) activity.findViewById(R.id.m_BorderHorizontalListView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_BorderListRelativeLayout).getVisibility());
		assertEquals(2, catalogues.getAdapter().getCount());
		assertEquals(2, borders.getAdapter().getCount());

		// Tapping the same border a second time turns the custom border off again.
		tap(borders, 1);
		assertTrue(editor.getIsCustomBorder());
		assertEquals("LIKODA_BORDER/4x6/hborder/Classic/B02/B02.png", editor.getCustomBorderPath());
		tap(borders, 1);
		assertFalse(editor.getIsCustomBorder());

		// The second catalogue has a single border; after the rotation the chosen border stays on,
		// now taken from the vborder folder of the same catalogue.
		tap(catalogues, 1);
		assertEquals(1, borders.getAdapter().getCount());
		tap(borders, 0);
		click(R.id.m_RotatePhoto_Button);
		assertTrue(editor.getIsCustomBorder());
		assertEquals("LIKODA_BORDER/4x6/vborder/Modern/B01/B01.png", editor.getCustomBorderPath());
	}

	@Test
	public void cardCataloguesComeBeforeTheAssetsOnesAndThoseWithoutBordersAreLeftOut() throws Exception
	{
		// Catalogues on the card sit under the external files dir: Card has a cover and one
		// thumbnail, while Empty has only a cover and so gets no entry.
		File config = new File(context.getExternalFilesDir(null), "LIKODA_BORDER/4x6/hborder/config");
		assertTrue(new File(config, "Card/thumb").mkdirs());
		BitmapExporterTest.writePhoto(context, "LIKODA_BORDER/4x6/hborder/config/Card.png", 48, 48);
		BitmapExporterTest.writePhoto(context, "LIKODA_BORDER/4x6/hborder/config/Card/thumb/B01.png", 60, 40);
		BitmapExporterTest.writePhoto(context, "LIKODA_BORDER/4x6/hborder/config/Empty.png", 48, 48);
		context.getSharedPreferences("PREF_CHANNEL", 0).edit().putBoolean("KEY_IS_BY_CHANNEL_1", true).commit();
		start();
		click(R.id.m_Edit_Button);
		click(R.id.m_ApplyBorderUI_Button);
		HorizontalListView catalogues = (HorizontalListView) activity.findViewById(R.id.m_BorderCatalogHorizontalListView);
		HorizontalListView borders = (HorizontalListView) activity.findViewById(R.id.m_BorderHorizontalListView);
		// Card, Classic and Modern; the first one's single border is listed, from the card.
		assertEquals(3, catalogues.getAdapter().getCount());
		assertEquals(1, borders.getAdapter().getCount());
		assertTrue(((ImageView) borders.getChildAt(0).findViewById(R.id.BorderImageView)).getDrawable() != null);

		// The portrait catalogues replace the landscape ones.
		click(R.id.m_RotatePhoto_Button);
		// After the rotation only the two portrait catalogues from the assets are listed, because
		// the card holds only landscape ones.
		assertEquals(2, catalogues.getAdapter().getCount());
	}

	private void start()
	{
		// setup() takes the activity through create, start and resume with an empty intent, so it
		// works only from what setUp saved.
		controller = Robolectric.buildActivity(PhotoGeneralPreviewEditActivity.class, new Intent()).setup();
		activity = controller.get();
		editor = (ImageEditorView) activity.findViewById(R.id.m_ImageEditorView);
		idle();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	private void confirm()
	{
		ShadowDialog.getLatestDialog().findViewById(R.id.m_DialogPositive_Button).performClick();
		idle();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The grid child's tag is the holder that the activity's adapter attached; the position is
	 * used as a child index.
	 */
	private PhotoGeneralPreviewEditActivity.ImageViewHolder cell(int position)
	{
		GridView grid = (GridView) activity.findViewById(R.id.m_PreviewPhoto_GridView);
		return (PhotoGeneralPreviewEditActivity.ImageViewHolder) grid.getChildAt(position).getTag();
	}

	private void select(int position)
	{
		cell(position).m_HolderImageView.performClick();
		idle();
	}

	private void tap(HorizontalListView list, int position)
	{
		// The item id passed is the position itself.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/**
	 * Sends down, two moves through the midpoint (140 for 100 → 180) and up at y 100, 10 ms apart,
	 * straight to onTouchEvent and not through dispatch.
	 */
	private void drag(float fromX, float toX)
	{
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		editor.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		editor.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, 100, 0));
		editor.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
