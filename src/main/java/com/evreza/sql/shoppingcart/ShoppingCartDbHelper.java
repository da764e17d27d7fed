/*
 * Creates and versions the shopping cart SQLite database, using the table and column names defined
 * as constants on ShoppingCartDbAdapter so both classes stay in step.
 */
package com.evreza.sql.shoppingcart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShoppingCartDbHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "shoppingcartDataBase";
	/**
	 * Changing this number makes onUpgrade run on devices that already have the database.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * The CURRENT_DATE default applies only when an insert leaves createdDate out; createMyDb
	 * always supplies it as yyyy/MM/dd text.
	 */
	private static final String DATABASE_CREATE = 
            "create table " + ShoppingCartDbAdapter.DATABASE_TABLE + " (" 
        	+ ShoppingCartDbAdapter.KEY_ROWID + " integer primary key autoincrement, " 
        	+ ShoppingCartDbAdapter.KEY_TYPE + " text not null, " 
        	+ ShoppingCartDbAdapter.KEY_SIZE + " text not null, " 
        	+ ShoppingCartDbAdapter.KEY_SOURCE + " text not null, " 
        	+ ShoppingCartDbAdapter.KEY_DISPLAY_MODE + " text not null, " 
        	+ ShoppingCartDbAdapter.KEY_TEXTURE + " text not null, " 
        	+ ShoppingCartDbAdapter.KEY_IS_WHITE_BORDER + " integer not null, " 
        	+ ShoppingCartDbAdapter.KEY_NUMBER + " integer not null, " 
        	+ ShoppingCartDbAdapter.KEY_TOTAL + " integer not null, " 
        	+ ShoppingCartDbAdapter.KEY_CREATED_DATE + " date default CURRENT_DATE);";

	public ShoppingCartDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	//define db version
	public ShoppingCartDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and recreates it empty, so every stored cart row is lost on
		// any version change.
		db.execSQL("DROP TABLE IF EXISTS " + ShoppingCartDbAdapter.DATABASE_TABLE);
		onCreate(db);
	}
}
