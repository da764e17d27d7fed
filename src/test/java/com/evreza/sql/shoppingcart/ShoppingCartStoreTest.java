/*
 * Checks the shopping-cart SQLite store under Robolectric's application context. Rows are written
 * through ShoppingCartDbAdapter and read back through ShoppingCartItem, whose list must put the
 * newest row first. ShoppingCartCheckDeadline must remove rows older than ten days together with
 * their temp folders. Each adapter is closed before the rows are read.
 */
package com.evreza.sql.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartStoreTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void adapterAddsUpdatesDeletesAndListsNewestFirst()
	{
		ShoppingCartDbAdapter adapter = new ShoppingCartDbAdapter(context);
		// The row ids returned here are what the lists and deletes below are checked against.
		long first = adapter.createMyDb("general_photo", "4X6", "mobile_album", "fill", "glossy", 1, 2, 3);
		long second = adapter.createMyDb("id_photo", "OneInch", "mobile_album", "fill", "glossy", 0, 1, 1);
		// The update must not change the order: the second row created stays at the top of the
		// list.
		assertTrue(adapter.updateMyDb(first, "general_photo", "6X8", "mobile_album", "origin", "foggy", 0, 2, 5));
		adapter.close();

		ArrayList<HashMap<String, Object>> rows = new ShoppingCartItem(context).getItem();
		assertEquals(2, rows.size());
		// The _id must come back as a Long to equal the boxed long row id, and total must come
		// back as an Integer to equal the boxed 5.
		assertEquals(second, rows.get(0).get("_id"));
		assertEquals("6X8", rows.get(1).get("size"));
		assertEquals("foggy", rows.get(1).get("texture"));
		assertEquals(5, rows.get(1).get("total"));

		adapter = new ShoppingCartDbAdapter(context);
		assertTrue(adapter.deleteMyDb(second));
		// Deleting the same id again must report false, since no row matches.
		assertFalse(adapter.deleteMyDb(second));
		adapter.close();
		rows = new ShoppingCartItem(context).getItem();
		assertEquals(1, rows.size());
		assertEquals(first, rows.get(0).get("_id"));

		// A page that closed its adapter uses it again, as the cart update's retry does.
		assertTrue(adapter.deleteMyDb(first));
		adapter.close();
	}

	@Test
	public void deadlineDeletesRowsOlderThanTenDaysWithTheirTempFolder()
	{
		ShoppingCartDbAdapter adapter = new ShoppingCartDbAdapter(context);
		long old = adapter.createMyDb("id_photo", "OneInch", "mobile_album", "fill", "glossy", 0, 1, 1);
		long tenDays = adapter.createMyDb("general_photo", "4X6", "mobile_album", "fill", "glossy", 0, 1, 1);
		long today = adapter.createMyDb("general_photo", "4X6", "mobile_album", "fill", "glossy", 0, 1, 1);
		adapter.close();
		// Rows 11 and 10 days old fall on either side of the limit. Only the 11-day row may count
		// as overdue, so a row exactly ten days old is kept.
		setCreatedDate(old, 11);
		setCreatedDate(tenDays, 10);
		// The folder is named temp plus the row id inside the app's external files directory.
		File oldFolder = new File(context.getExternalFilesDir(null), "temp" + old);
		assertTrue(oldFolder.mkdirs());

		ShoppingCartCheckDeadline deadline = new ShoppingCartCheckDeadline(context);
		ArrayList<Long> overdue = deadline.queryOverdueItems();
		// All three deletes take the list from queryOverdueItems, so it must be built before any
		// row is removed.
		deadline.deleteOverdueItems(overdue);
		deadline.deleteOverdueEditInfo(overdue);
		deadline.deleteOverdueIdTempFolder(overdue);

		assertEquals(1, overdue.size());
		assertEquals(old, (long) overdue.get(0));
		assertFalse(oldFolder.exists());
		ArrayList<HashMap<String, Object>> rows = new ShoppingCartItem(context).getItem();
		assertEquals(2, rows.size());
		assertEquals(today, rows.get(0).get("_id"));
		assertEquals(tenDays, rows.get(1).get("_id"));
	}

	private void setCreatedDate(long rowId, int daysAgo)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysAgo);
		// Calendar.add rolls across month and year ends, and the US locale keeps the digits ASCII
		// in the yyyy/MM/dd text.
		String date = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(day.getTime());
		ShoppingCartDbHelper helper = new ShoppingCartDbHelper(context);
		helper.getWritableDatabase().execSQL("update " + ShoppingCartDbAdapter.DATABASE_TABLE
				+ " set createdDate=? where _id=?", new Object[] { date, rowId });
		helper.close();
	}
}
