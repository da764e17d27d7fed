/*
 * Wraps the shopping cart SQLite table: its column names, one shared database handle, and the
 * insert, update, delete and query calls. Every data method opens the database itself when no
 * handle is open, and the caller closes it with close() when done. The created date written on
 * insert and on update always comes from getDate.
 */
package com.evreza.sql.shoppingcart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShoppingCartDbAdapter 
{
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SIZE = "size";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_DISPLAY_MODE = "displayMode";
	public static final String KEY_TEXTURE = "texture";
	public static final String KEY_IS_WHITE_BORDER = "isWhiteBorder";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_TOTAL = "total";
	public static final String KEY_CREATED_DATE = "createdDate";

	public static final String DATABASE_TABLE = "shoppingcartTable";
	
	/**
	 * Newest created date first, and among rows from the same day the higher _id first; yyyy/MM/dd
	 * text sorts in date order.
	 */
	public static final String ORDER_BY = KEY_CREATED_DATE + " desc," + KEY_ROWID + " desc";

	private Context context = null; 
	private SQLiteDatabase db;
	private ShoppingCartDbHelper dbHelper;

	public ShoppingCartDbAdapter(Context context) {
		this.context = context;
	}
	
	//Open dbHelper and db for writing
	public ShoppingCartDbAdapter openWritable() throws SQLException {
		// A helper is built only when none exists, so whichever of openWritable or openReadable
		// runs first after a close decides the handle until close() runs; later calls return at
		// once.
		if( dbHelper == null )
		{
			dbHelper = new ShoppingCartDbHelper(context);
			db = dbHelper.getWritableDatabase();
		}	
		return this;
	}
	
	//Open dbHelper and db for reading
	public ShoppingCartDbAdapter openReadable() throws SQLException {
		if( dbHelper == null )
		{
			dbHelper = new ShoppingCartDbHelper(context);
			db = dbHelper.getReadableDatabase();
		}	
		return this;
	}	

	public void close() {
		if( db != null )
			db.close();
		
		if( dbHelper != null )
			dbHelper.close();
		
		// Clearing both fields lets the next open call build a fresh helper, and a second close
		// call finds nothing to close.
		db = null;
		dbHelper = null;
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails; createdDate is
	 * set to today, and the database stays open for the caller to close.
	 */
	public long createMyDb( String type, String size, String source, String displayMode, String texture, int isWhiteBorder, int number, int total )
	{		
		//Open db for access
		openWritable();
		
		//Get ContentValues
		ContentValues initialValues = getContentValues(type, size, source, displayMode, texture, isWhiteBorder, number, total);
		
		// 參數一代表的是表格名稱，參數二是nullColumnHack欄位名，參數三是一個包含要加入數據的ContentValues數據對象
		return db.insert(DATABASE_TABLE, null, initialValues);
	}	
	
	/**
	 * Rewrites every column of the row with this id, including createdDate, which becomes today
	 * and so restarts that row's ten-day overdue count; true when at least one row changed.
	 */
	public boolean updateMyDb( long rowId, String type, String size, String source, String displayMode, String texture, int isWhiteBorder, int number, int total )
	{		
		//Open db for access
		openWritable();
		
		//Get ContentValues
		ContentValues initialValues = getContentValues(type, size, source, displayMode, texture, isWhiteBorder, number, total);
		
		// 參數一代表的是表格名稱，參數二是一個包含要修改數據的ContentValues對象，參數三是where語句
		return db.update(DATABASE_TABLE, initialValues, KEY_ROWID + "=" + rowId, null) > 0;
    }
	
	/**
	 * True only when a row with this id existed and was removed.
	 */
	public boolean deleteMyDb( long rowId )
	{
		//Open db for access
		openWritable();
		
		// 參數一代表的是要刪除的表格名稱，參數二是一個where語句，參數三是一個可選的where語句where可以傳入的值
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public Cursor queryMyDb()
	{
		//Open db for access
		openReadable();
		
		Cursor cursor = null;
		
		//Column
		String[] column = new String[]{ KEY_ROWID, KEY_TYPE, KEY_SIZE, KEY_SOURCE, KEY_DISPLAY_MODE, KEY_TEXTURE, KEY_IS_WHITE_BORDER, KEY_NUMBER, KEY_TOTAL, KEY_CREATED_DATE };
				
		// Any query error is caught and gives a null cursor, so callers must check for null; a
		// returned cursor needs the database open until it is read.
		try{
			cursor = db.query(DATABASE_TABLE, column, null, null, null, null, ORDER_BY );
		}catch(Exception e){
			
		}
		
		return cursor;
	}
	
	public Cursor queryMyDb( long rowId )
	{
		//Open db for access
		openReadable();
		
		Cursor cursor = null;
		
		//Column
		String[] column = new String[]{ KEY_ROWID, KEY_TYPE, KEY_SIZE, KEY_SOURCE, KEY_DISPLAY_MODE, KEY_TEXTURE, KEY_IS_WHITE_BORDER, KEY_NUMBER, KEY_TOTAL, KEY_CREATED_DATE };
		
		try{		
			cursor = db.query(DATABASE_TABLE, column, KEY_ROWID + "=" + rowId, null, null, null, ORDER_BY );
		}catch(Exception e){
			
		}
		
		return cursor;
	}
	
	public Cursor queryMyDbNewest()
	{
		//Open db for access
		openReadable();
		
		Cursor cursor = null;
		
		try{		
			// Only the row with the highest _id, which with autoincrement is the most recently
			// inserted one, with all its columns.
			cursor = db.rawQuery( "select * from " + DATABASE_TABLE + " order by " + KEY_ROWID + " desc limit 1", null);
		}catch(Exception e){
			
		}
		
		return cursor;
	}
	
	private ContentValues getContentValues( String type, String size, String source, String displayMode, String texture, int isWhiteBorder, int number, int total )
	{
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_TYPE, type );
		initialValues.put(KEY_SIZE, size );
		initialValues.put(KEY_SOURCE, source );
		initialValues.put(KEY_DISPLAY_MODE, displayMode );
		initialValues.put(KEY_TEXTURE, texture );
		initialValues.put(KEY_IS_WHITE_BORDER, isWhiteBorder );
		initialValues.put(KEY_NUMBER, number );
		initialValues.put(KEY_TOTAL, total );
		initialValues.put(KEY_CREATED_DATE, getDate() );		
		
		return initialValues;
	}
	
	/**
	 * Today's date as yyyy/MM/dd in the default locale; ShoppingCartCheckDeadline parses this same
	 * format for its overdue check.
	 */
	protected String getDate()
	{
		String date;
		
		//Date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		date = sdf.format(new Date());
		
		return date;
	}
}
