/*
 * Loads every shopping cart row into a list of maps and derives a flat list of print sizes from
 * it. getItem must run first, because it fills the list that getSelectPhotoSize reads. Each
 * getItem call opens and closes its own adapter.
 */
package com.evreza.sql.shoppingcart;

import android.content.Context;
import android.database.Cursor;

import com.evreza.utility.UtilityValueConvert;

import java.util.ArrayList;
import java.util.HashMap;

public class ShoppingCartItem 
{
	private Context m_Context = null;
	
	private ShoppingCartDbAdapter m_ShoppingCartDbAdapter = null;
	/**
	 * Set only by getItem; until then getSelectPhotoSize returns null.
	 */
	private ArrayList<HashMap<String, Object>> m_DbItemArrayList = null;
	private HashMap<String, Object> m_HashMap = null;
	private ArrayList<String> m_SelectPhotoSizeArrayList = null;
	
	private UtilityValueConvert m_UtilityValueConvert = null;
	
	public ShoppingCartItem(Context context)
	{
		m_Context = context;
		m_UtilityValueConvert = new UtilityValueConvert(m_Context);
	}
	
	
	/**
	 * Builds a new adapter and a new list on each call, so every call reflects the table as it is
	 * now.
	 */
	public ArrayList<HashMap<String, Object>> getItem()
	{
		//New m_ShoppingCartDbAdapter and m_DbItemArrayList
		m_ShoppingCartDbAdapter = new ShoppingCartDbAdapter(m_Context);
		m_DbItemArrayList = new ArrayList<HashMap<String, Object>>();
		
		//Query myDb
		Cursor cursor = m_ShoppingCartDbAdapter.queryMyDb();
		
		// A null cursor from a failed query or an empty table skips the loop, and an empty list is
		// returned.
		if(cursor != null && cursor.moveToFirst())
        {
        	int numRows = cursor.getCount();          
            
            //get each column index
            int rowId = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_ROWID);
            int type = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_TYPE);
            int size = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_SIZE);
            int source = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_SOURCE);
            int displayMode = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_DISPLAY_MODE);
            int texture = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_TEXTURE);
            int isWhiteBorder = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_IS_WHITE_BORDER);
            int number = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_NUMBER);
            int total = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_TOTAL);
            int createdDate = cursor.getColumnIndex(ShoppingCartDbAdapter.KEY_CREATED_DATE);
            
        	//Return values for each row
        	long rowId_value = 0;
        	String type_value = null;
        	String size_value = null;
        	String source_value = null;
        	String displayMode_value = null;
        	String texture_value = null;
        	int isWhiteBorder_value = 0;
        	int number_value = 0;	
        	int total_value = 0;
        	String createdDate_value = null;
        	
        	// Walks getCount rows from the first, advancing with moveToNext at the end of each
        	// pass; rows arrive in ORDER_BY order, newest first.
        	for (int i = 0; i < numRows; ++i) 
            {
        		//從游标中取出各种相对应属性的值
        		rowId_value = cursor.getLong(rowId);
        		type_value = cursor.getString(type);
        		size_value = cursor.getString(size);
        		source_value = cursor.getString(source);
        		displayMode_value = cursor.getString(displayMode);
        		texture_value = cursor.getString(texture);
         		isWhiteBorder_value = cursor.getInt(isWhiteBorder);
        		number_value = cursor.getInt(number);	
        		total_value = cursor.getInt(total);	
        		createdDate_value = cursor.getString(createdDate);
        		
	    		//New m_HashMap, put values and add to m_DbItemArrayList
	    		m_HashMap = new HashMap<String, Object>();
	    		// Map keys equal the column names; _id is stored as a Long and number as an
	    		// Integer, which the casts in ShoppingCartCheckDeadline and getSelectPhotoSize
	    		// depend on.
	    		m_HashMap.put("_id", rowId_value);
	    		m_HashMap.put("type", type_value);
	    		m_HashMap.put("size", size_value);
	    		m_HashMap.put("source", source_value);
	    		m_HashMap.put("displayMode", displayMode_value);
	    		m_HashMap.put("texture", texture_value);
	    		m_HashMap.put("isWhiteBorder", isWhiteBorder_value);
	    		m_HashMap.put("number", number_value);
	    		m_HashMap.put("total", total_value);
	    		m_HashMap.put("createdDate", createdDate_value);
	            m_DbItemArrayList.add(m_HashMap);
	            
    			cursor.moveToNext();
            }
        }
		
		//關閉數據庫
		if(cursor != null)
			cursor.close();
		// Closes the database that queryMyDb opened; the maps already hold the values, so the list
		// stays usable after closing.
		m_ShoppingCartDbAdapter.close();
		
		//Return m_DbItemArrayList
        return m_DbItemArrayList;
	}
	
	/*******************************************************************************/
	/*                                                      							 */
	/*                                        Get Select Photo Size   	             */
	/*                                                      							 */
	/*******************************************************************************/
	public ArrayList<String> getSelectPhotoSize()
	{
		if( m_DbItemArrayList == null )
			return null;

		
		m_SelectPhotoSizeArrayList = new ArrayList<String>();
		
		int size = m_DbItemArrayList.size();
		int number = 0;
		String gSize = null;
		String pSize = null;
		
		for( int i=0; i<size; i++ )
		{
			// The Integer cast matches the boxed int that getItem stored.
			number = (Integer) m_DbItemArrayList.get(i).get("number");
			gSize = (String) m_DbItemArrayList.get(i).get("size");
			pSize = m_UtilityValueConvert.ConvertSizeGlobalValueToPrintSizeString(gSize);
			
			// Adds one entry per ordered copy: items with number 2 and 1 give three entries, two
			// of the first item's print size and then one of the second; a number of 0 adds
			// nothing.
			for( int j=0; j<number; j++ )
			{			
				m_SelectPhotoSizeArrayList.add( pSize ); 
			}
		}
		
		
		return m_SelectPhotoSizeArrayList;
	}
		
}
