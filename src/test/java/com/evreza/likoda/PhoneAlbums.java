package com.evreza.likoda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * The phone's pictures for the tests: MediaStore image rows in an in-memory table, and the image
 * files that the rows name.
 */
public class PhoneAlbums extends ContentProvider
{
	private SQLiteDatabase m_Db;

	public static void Install()
	{
		Robolectric.setupContentProvider(PhoneAlbums.class, MediaStore.AUTHORITY);
		// A load that a test leaves waiting must not hold up the next test's loads.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
	}

	/** Writes a W x H picture of one colour and adds its row; returns the row id. */
	public static String AddPhoto(Context context, String strAlbum, String strName, int w, int h, int rgb, long lDateAdded)
			throws Exception
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		File file = new File(context.getExternalFilesDir(strAlbum), strName + ".png");
		ImageIO.write(image, "png", file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, strAlbum);
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DATE_ADDED, lDateAdded);
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return Long.toString(ContentUris.parseId(uri));
	}

	/** Runs the main looper until the background loads have brought about what the test waits for. */
	public static void IdleUntil(BooleanSupplier done) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Override
	public boolean onCreate()
	{
		m_Db = SQLiteDatabase.create(null);
		m_Db.execSQL("create table images (_id integer primary key, bucket_display_name text, _data text, date_added integer)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return m_Db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, m_Db.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
