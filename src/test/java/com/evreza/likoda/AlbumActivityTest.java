/*
 * Checks AlbumActivity over photos that PhoneAlbums adds. Each album shows its name, a count text
 * and a 96-pixel cover, and a tap opens GalleryActivity with request code 12, the album name and
 * the photo type. With no photos, the no-album panel shows and the list has no adapter. A cart
 * edit start opens the preview at once, and a preview result without a new bundle keeps the album
 * open and hands SELECT_PRINT_CHECK back on Back. Loading is asynchronous, so open waits for it.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		PhoneAlbums.Install();
	}

	private AlbumActivity open(Intent intent) throws InterruptedException
	{
		final AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		// The progress bar turning GONE marks the end of loading; earlier reads would see no
		// adapter.
		PhoneAlbums.IdleUntil(() -> activity.findViewById(R.id.loadThumbnailProgressBar).getVisibility() == View.GONE);
		return activity;
	}

	@Test
	public void albumsShowNewestCoverAndCountAndOpenTheGallery() throws Exception
	{
		// Two photos go to Trip and one to Home; the last argument decides the cover, and "new"
		// with 200 is expected to win over 100.
		PhoneAlbums.AddPhoto(context, "Trip", "old", 40, 30, 0x0000FF, 100);
		PhoneAlbums.AddPhoto(context, "Trip", "new", 40, 30, 0xFF0000, 200);
		PhoneAlbums.AddPhoto(context, "Home", "one", 40, 30, 0x00FF00, 150);
		Intent intent = new Intent(context, AlbumActivity.class).putExtra("PHOTO_TYPE", 51).putExtra("PRINT_WAY", 55);
		AlbumActivity activity = open(intent);

		ListView list = activity.findViewById(R.id.listAlbum);
		assertEquals(2, list.getAdapter().getCount());
		// Trip is at position 1, so Home comes first in the list.
		HashMap<?, ?> trip = (HashMap<?, ?>) list.getAdapter().getItem(1);
		assertEquals("Trip", trip.get("ItemName"));
		assertEquals("2 photos", trip.get("ItemPhotoNumber"));
		Bitmap cover = (Bitmap) trip.get("ItemImage");
		// The cover is 96 wide from a 40 by 30 photo, so it is scaled up. Its centre (48, 48) must
		// be opaque red, the colour of the photo "new".
		assertEquals(96, cover.getWidth());
		assertEquals(0xFFFF0000, cover.getPixel(48, 48));

		// Clicks position 1 with id 1 and no view, the Trip row.
		list.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GalleryActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(12, next.requestCode);
		assertEquals("Trip", next.intent.getStringExtra("AlbumName"));
		assertEquals(51, next.intent.getIntExtra("PHOTO_TYPE", 0));
	}

	@Test
	public void noAlbumShowsTheNoAlbumPanel() throws Exception
	{
		AlbumActivity activity = open(new Intent(context, AlbumActivity.class));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_NoAlbum_LinearLayout).getVisibility());
		assertNull(((ListView) activity.findViewById(R.id.listAlbum)).getAdapter());
	}

	@Test
	public void cartEditOpensThePreviewAndBackFromItStaysInTheAlbum() throws Exception
	{
		// Photo type 50 with the cart flag and row _id 7, as a long, asks the album to edit a cart
		// item.
		Intent intent = new Intent(context, AlbumActivity.class).putExtra("PHOTO_TYPE", 50)
				.putExtra("SHOPPINGCART_IS_GET_BUNDLE", true).putExtra("_id", 7L);
		ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
		AlbumActivity activity = controller.get();
		// The preview starts during setup with no tap, carrying the row's _id.
		ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PhotoGeneralPreviewEditActivity.class.getName(), preview.intent.getComponent().getClassName());
		assertEquals(124, preview.requestCode);
		assertEquals(7L, preview.intent.getLongExtra("_id", -1));

		// The preview's back returns 62 and no new bundle: the album stays, and does not reopen it.
		controller.pause();
		// The result arrives between pause and resume, in the order the system delivers it.
		shadowOf(activity).receiveResult(preview.intent, AlbumActivity.RESULT_OK,
				new Intent().putExtra("SELECT_PRINT_CHECK", 62).putExtra("SHOPPINGCART_IS_GET_BUNDLE", false));
		controller.resume();
		// Null means the preview was not started a second time.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		activity.onBackPressed();
		// Back hands the preview's 62 to the album's caller.
		assertEquals(62, shadowOf(activity).getResultIntent().getIntExtra("SELECT_PRINT_CHECK", 0));
	}
}
