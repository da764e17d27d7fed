/*
 * Checks PhotoPrintCheckActivity on each way out: putting an edited ID photo in the cart, putting
 * a general-photo order in the cart and reopening its row, and cancelling. The ID-photo tests
 * reach the print check through the preview, and the first also through the editor, and then build
 * it from the intent the preview started. The general-photo test saves its options and edit info
 * itself. Each test waits until the cart button is enabled before acting, and reads the results
 * back through ShoppingCartItem and the files under the external files dir.
 */
package com.evreza.likoda;

import static com.evreza.likoda.IdPhotoTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evreza.sql.shoppingcart.ShoppingCartItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPrintCheckActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Root of the temp folders that the sheets, thumbnails and cart copies are written to.
	 */
	private final File root = context.getExternalFilesDir(null);

	@Test
	public void anEditedIdPhotoGoesIntoTheCartWithItsSheetAndThumbnailInItsOwnFolder() throws Exception
	{
		chooseIdPhoto(context, GlobalPrintOption.SIZE_USAVisa);
		ActivityController<PhotoIdPreviewActivity> preview = Robolectric.buildActivity(PhotoIdPreviewActivity.class).setup();
		final ViewGroup pool = preview.get().findViewById(R.id.m_ImageRelativeLayout);
		waitFor(() -> pool.getChildCount() == 1);
		preview.get().findViewById(R.id.m_Edit_Button).performClick();
		Intent editIntent = shadowOf(preview.get()).getNextStartedActivity();
		preview.pause().stop();
		ActivityController<PhotoIdEditActivity> editor = Robolectric.buildActivity(PhotoIdEditActivity.class, editIntent).setup();
		final PhotoIdEditActivity edit = editor.get();
		edit.findViewById(R.id.m_Confirm_Button).performClick();
		// Confirm finishes the editor only once its picture is saved, so the result intent is read
		// after that.
		waitFor(edit::isFinishing);
		editor.pause();
		// Android starts the preview again before it hands it the result
		preview.restart();
		shadowOf(preview.get()).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		preview.resume();
		preview.get().findViewById(R.id.m_Next_Button).performClick();
		clickDialog(R.id.m_DialogPositive_Button);
		waitForPicture(new File(root, "temp/LIKODA_COLLAGE_PREVIEW_FILE.png"));
		preview.pause();

		final PhotoPrintCheckActivity check = Robolectric.buildActivity(PhotoPrintCheckActivity.class,
				shadowOf(preview.get()).getNextStartedActivity()).setup().get();
		assertEquals("ID photo", text(check, R.id.m_PrintType_TextView));
		assertEquals("US visa", text(check, R.id.m_PrintSize_TextView));
		assertEquals("1", text(check, R.id.m_PrintPhotosTotalNumber_TextView));
		// The per-photo count row is hidden for an ID photo; only the total is shown.
		assertEquals(View.GONE, check.findViewById(R.id.m_PrintPhotosNumber_LinearLayout).getVisibility());
		final View cart = check.findViewById(R.id.m_ShoppingCart_Button);
		waitFor(cart::isEnabled);
		// Pressing the cart button is held off until it is enabled, which happens once the sheet
		// shown here has been loaded.
		assertEquals(1, ((ViewGroup) check.findViewById(R.id.m_PhotoId_RelativeLayout)).getChildCount());

		cart.performClick();
		waitFor(check::isFinishing);
		// SELECT_PRINT_CHECK is 60 when the order goes to the cart and 61 when it is cancelled.
		assertEquals(60, shadowOf(check).getResultIntent().getIntExtra("SELECT_PRINT_CHECK", 0));
		ArrayList<HashMap<String, Object>> rows = new ShoppingCartItem(context).getItem();
		assertEquals(1, rows.size());
		assertEquals("USAVisa", rows.get(0).get("size"));
		long rowId = (Long) rows.get(0).get("_id");
		// The shared temp folder is gone and the row's files sit in temp plus the row id, so a row
		// with id 7 keeps its sheet at temp7/LIKODA_COLLAGE_FILE.png.
		assertFalse(new File(root, "temp").exists());
		assertEquals(1800, decode(new File(root, "temp" + rowId + "/LIKODA_COLLAGE_FILE.png")).getWidth());
		byte[] jpeg = Files.readAllBytes(new File(root, "temp" + rowId + "/LIKODA_ID_THUMBNAIL.jpeg").toPath());
		assertEquals(96, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		GlobalImageEditInfo rowInfo = new GlobalImageEditInfo(context);
		// The row's own saved edit info points into its folder, and the edited picture and XML
		// both exist there.
		rowInfo.restoreForShoppingCart(rowId);
		assertTrue(rowInfo.getEditPhotoSavePath(0).contains("/temp" + rowId + "/"));
		assertTrue(new File(rowInfo.getEditPhotoSavePath(0)).exists());
		assertTrue(new File(rowInfo.getEditPhotoXMLPath(0)).exists());
	}

	@Test
	public void generalPhotosShowRenderedThumbnailsAndAddOrUpdateTheirCartRow() throws Exception
	{
		String photo = chooseIdPhoto(context, GlobalPrintOption.SIZE_4X6);
		GlobalPrintOption option = new GlobalPrintOption(context);
		option.restore();
		// Switching the saved type to general photo, with a white border, turns the ID-photo setup
		// into a general order.
		option.setSelectPhotoType(GlobalPrintOption.TYPE_GENERAL_PHOTO);
		option.setIsAddWhiteBorder(true);
		option.save();
		GlobalImageEditInfo editInfo = new GlobalImageEditInfo(context);
		editInfo.restore();
		// Adding a second entry with 2 copies gives two grid cells and a total of 3, with the
		// chosen photo's entry counting the remaining 1.
		editInfo.add("2", photo, 2);
		editInfo.save();

		final PhotoPrintCheckActivity check = Robolectric.buildActivity(PhotoPrintCheckActivity.class).setup().get();
		assertEquals("2", text(check, R.id.m_PrintPhotosNumber_TextView));
		assertEquals("3", text(check, R.id.m_PrintPhotosTotalNumber_TextView));
		final View cart = check.findViewById(R.id.m_ShoppingCart_Button);
		waitFor(cart::isEnabled);
		GridView grid = check.findViewById(R.id.m_PhotoGridView);
		assertEquals(2, grid.getChildCount());
		// The adapter gives each cell's picture its position as id
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(1)).getDrawable()).getBitmap();
		assertEquals(96, thumbnail.getWidth());
		// The thumbnail is 96 pixels wide, white at the top middle from the added border and red
		// just inside the left side.
		assertEquals(Color.WHITE, thumbnail.getPixel(48, 1));
		assertTrue(isRed(thumbnail.getPixel(20, 48)));

		cart.performClick();
		waitFor(check::isFinishing);
		assertEquals(60, shadowOf(check).getResultIntent().getIntExtra("SELECT_PRINT_CHECK", 0));
		long rowId = (Long) new ShoppingCartItem(context).getItem().get(0).get("_id");
		byte[] jpeg = Files.readAllBytes(new File(root, "temp" + rowId + "/LIKODA_GENERAL_THUMBNAIL.jpeg").toPath());
		assertEquals(96, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// The cart opens the row again, with one copy more
		GlobalImageEditInfo rowInfo = new GlobalImageEditInfo(context);
		rowInfo.restoreForShoppingCart(rowId);
		// The row's copies go from 2 to 2 + 2, and reopening with this _id updates the same row
		// instead of adding a new one: one row, total 4.
		rowInfo.m_copies.set(0, 2);
		rowInfo.saveForShoppingCart(rowId);
		final PhotoPrintCheckActivity again = Robolectric.buildActivity(PhotoPrintCheckActivity.class,
				new Intent().putExtra("_id", rowId)).setup().get();
		final View cartAgain = again.findViewById(R.id.m_ShoppingCart_Button);
		waitFor(cartAgain::isEnabled);
		cartAgain.performClick();
		waitFor(again::isFinishing);
		ArrayList<HashMap<String, Object>> rows = new ShoppingCartItem(context).getItem();
		assertEquals(1, rows.size());
		assertEquals(4, rows.get(0).get("total"));
	}

	@Test
	public void cancelPrintDeletesTheSheetAndTheEditInfo() throws Exception
	{
		chooseIdPhoto(context, GlobalPrintOption.SIZE_OneInch);
		ActivityController<PhotoIdPreviewActivity> preview = Robolectric.buildActivity(PhotoIdPreviewActivity.class).setup();
		final ViewGroup pool = preview.get().findViewById(R.id.m_ImageRelativeLayout);
		waitFor(() -> pool.getChildCount() == 1);
		preview.get().findViewById(R.id.m_Next_Button).performClick();
		clickDialog(R.id.m_DialogPositive_Button);
		waitForPicture(new File(root, "temp/LIKODA_COLLAGE_PREVIEW_FILE.png"));
		preview.pause();

		final PhotoPrintCheckActivity check = Robolectric.buildActivity(PhotoPrintCheckActivity.class,
				shadowOf(preview.get()).getNextStartedActivity()).setup().get();
		final View cart = check.findViewById(R.id.m_ShoppingCart_Button);
		waitFor(cart::isEnabled);
		check.findViewById(R.id.m_CancelPrint_Button).performClick();
		clickDialog(R.id.m_DialogPositive_Button);
		assertTrue(check.isFinishing());
		// Cancel, once confirmed, removes the temp sheet, empties the saved photo list and puts
		// nothing in the cart.
		assertEquals(61, shadowOf(check).getResultIntent().getIntExtra("SELECT_PRINT_CHECK", 0));
		assertFalse(new File(root, "temp").exists());
		GlobalImageEditInfo editInfo = new GlobalImageEditInfo(context);
		editInfo.restore();
		assertEquals(0, editInfo.getSelectPhotoNum());
		assertTrue(new ShoppingCartItem(context).getItem().isEmpty());
	}

	private static String text(Activity activity, int iId)
	{
		return ((TextView) activity.findViewById(iId)).getText().toString();
	}
}
