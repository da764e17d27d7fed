/*
 * Finds shopping cart rows older than ten days and removes the data tied to them.
 * queryOverdueItems reads every row through ShoppingCartItem and compares each row's created date
 * with today's date text from ShoppingCartDbAdapter.getDate. It returns the overdue row ids, and
 * callers pass that list to deleteOverdueItems, deleteOverdueEditInfo and
 * deleteOverdueIdTempFolder, each of which cleans up one kind of data per id. The three delete
 * methods share nothing but the list they are given, so they can run in any order, and each does
 * nothing when the list is null.
 */
package com.evreza.sql.shoppingcart;

import android.content.Context;

import com.evreza.debug.LogManager;
import com.evreza.likoda.GlobalImageEditInfo;
import com.evreza.likoda.R;
import com.evreza.utility.UtilityFolderFunction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ShoppingCartCheckDeadline {
	private Context m_Context = null;
	private LogManager LOG = null;
	
	private GlobalImageEditInfo m_GlobalImageEditInfo = null;
	private ShoppingCartDbAdapter m_ShoppingCartDbAdapter = null;
	private ShoppingCartItem m_ShoppingCartItem = null;
	/**
	 * Refilled by queryOverdueItems from ShoppingCartItem.getItem; each map is one table row keyed
	 * by column name.
	 */
	private ArrayList<HashMap<String, Object>> m_DbItemArrayList = null;
	/**
	 * Replaced with a new list on every queryOverdueItems call; the delete methods take their list
	 * as a parameter that hides this field.
	 */
	private ArrayList<Long> overdueRowidArrayList = null;
	private UtilityFolderFunction m_UtilityFolderFunction = null;

	public ShoppingCartCheckDeadline(Context context)
	{ 		
		m_Context = context;
		
		m_GlobalImageEditInfo = new GlobalImageEditInfo(m_Context);
		m_ShoppingCartDbAdapter = new ShoppingCartDbAdapter(m_Context);
		m_ShoppingCartItem = new ShoppingCartItem(m_Context);
		m_DbItemArrayList = new ArrayList<HashMap<String, Object>>();
		m_UtilityFolderFunction = new UtilityFolderFunction(m_Context); 
		
		initLogManager();
	}
	
	/**
	 * Reads the log level from a string resource, so a resource value that is not an integer makes
	 * Integer.parseInt throw and the constructor fail; the tag uses the runtime class name.
	 */
	protected void initLogManager()
	{
		int logLevel = Integer.parseInt( m_Context.getString(R.string.ShoppingCartCheckDeadline_DEBUG_LOG) );
		String tag = this.getClass().getSimpleName();
		LOG = new LogManager(logLevel, "MyLog: " + tag);		
	}
	
	/*********************************************************************************************************************************************/
	/*																																				 */
	/*																																				 */
	/*************************************************************** Query Overdue ***************************************************************/
	/*																																				 */
	/*																																				 */
	/*********************************************************************************************************************************************/
	public ArrayList<Long> queryOverdueItems()
	{
		LOG.d("queryOverdueItems()");
		
		long rowid = 0;
		String itemCreatDate = null;
		HashMap<String, Object> item = null;
		
		// Today's date in the same yyyy/MM/dd text that createMyDb and updateMyDb store, so both
		// strings go through the same parsing in isOverdue.
		String today = m_ShoppingCartDbAdapter.getDate();		
		overdueRowidArrayList = new ArrayList<Long>();
		
		// getItem opens and closes its own adapter, so no database stays open here; an empty table
		// gives an empty list, and this method then returns an empty result.
		m_DbItemArrayList = m_ShoppingCartItem.getItem();
		
		int size = m_DbItemArrayList.size();
		for(int i=0; i<size; i++)
		{
			item = m_DbItemArrayList.get(i);
			// getItem boxes _id as a Long, which this cast relies on.
			rowid = (Long) item.get("_id");
			itemCreatDate = (String) item.get("createdDate");
			
			if( isOverdue(itemCreatDate, today) )		
				overdueRowidArrayList.add(rowid);
			
			LOG.i( "deleteOverdueItems(): rowid:" + rowid );
		}
		
		return overdueRowidArrayList;
	}
	
	/*********************************************************************************************************************************************/
	/*																																				 */
	/*																																				 */
	/************************************************************** Delete Overdue ****************************************************************/
	/*																																				 */
	/*																																				 */
	/*********************************************************************************************************************************************/
	public void deleteOverdueItems( ArrayList<Long> overdueRowidArrayList )
	{
		LOG.d("deleteOverdueItems()");
		
		// A null list skips everything, including the close at the end.
		if( overdueRowidArrayList != null )
		{			
			long rowid = 0;
			boolean mereturn = false;
			int size = overdueRowidArrayList.size();
			
			for( int i=0; i<size; i++ )
			{
				rowid = overdueRowidArrayList.get(i);
				// deleteMyDb opens the database only on the first pass and reuses that handle for
				// the rest of the loop; it returns false when no row matched the id, for example
				// one already deleted.
				mereturn = m_ShoppingCartDbAdapter.deleteMyDb(rowid);
				
				LOG.i( "deleteOverdueItems(): rowid:" + rowid );
				
				if( mereturn )
				{
					LOG.d( "deleteOverdueItems(): true" );
				}
				else
				{
					LOG.d( "deleteOverdueItems(): false" );
				}
			}
			
			// Closed once after the loop rather than per row; an empty list still reaches this
			// close, which then has nothing open to close.
			m_ShoppingCartDbAdapter.close();
		}
	}
	
	/*********************************************************************************************************************************************/
	/*																																				 */
	/*																																				 */
	/********************************************************** Delete Overdue Edit Info ***********************************************************/
	/*																																				 */
	/*																																				 */
	/*********************************************************************************************************************************************/
	public void deleteOverdueEditInfo( ArrayList<Long> overdueRowidArrayList )
	{
		LOG.d("deleteOverdueItems()");
		
		if( overdueRowidArrayList != null )
		{			
			long rowid = 0;

			int size = overdueRowidArrayList.size();
			
			for( int i=0; i<size; i++ )
			{
				rowid = overdueRowidArrayList.get(i);
				// Clears the stored image edit info for this row id without touching the database
				// row, so it does not depend on deleteOverdueItems having run.
				m_GlobalImageEditInfo.clearEditInfoForShoppingCart(rowid);
				
				LOG.i( "deleteOverdueItems(): rowid:" + rowid );
			}
		}
	}
	
	/*********************************************************************************************************************************************/
	/*																																				 */
	/*																																				 */
	/******************************************************* Delete Overdue Id Temp Folder *********************************************************/
	/*																																				 */
	/*																																				 */
	/*********************************************************************************************************************************************/
	public void deleteOverdueIdTempFolder( ArrayList<Long> overdueRowidArrayList )
	{
		LOG.d("deleteOverdueIdTempFolder()");
		
		if( overdueRowidArrayList != null )
		{
			long rowid = 0;
			int size = overdueRowidArrayList.size();
			
			for( int i=0; i<size; i++ )
			{
				rowid = overdueRowidArrayList.get(i);
				// Removes the temporary folder kept for this row id.
				m_UtilityFolderFunction.deleteIdTempFolder(rowid);
				
				LOG.i( "deleteOverdueIdTempFolder(): rowid:" + rowid );
			}
		}
	}	
	
	/*********************************************************************************************************************************************/
	/*																																				 */
	/*																																				 */
	/***************************************************************** Is OverDue ********************************************************************/
	/*																																				 */
	/*																																				 */
	/*********************************************************************************************************************************************/	
	private boolean isOverdue(String DateInCart, String today) {

		LOG.d("isOverdue()");

		// Both strings carry only a day, so the comparison works in whole days; the deprecated
		// Date(String) parser reads text without a zone in the local time zone.
		Date InCart = new Date(DateInCart);
		Calendar InCartDaysAdd = Calendar.getInstance();
		InCartDaysAdd.setTime(InCart);
		// Ten days past the created date: for a row created on day D, the check is false on D+10
		// because the two times are equal, and true from D+11 onward.
		InCartDaysAdd.add(Calendar.DATE, 10);

		Date cToday = new Date(today);
		Calendar Day = Calendar.getInstance();
		Day.setTime(cToday);

		if( InCartDaysAdd.getTimeInMillis() < Day.getTimeInMillis() )
		{
			LOG.d("isOverdue(): true");
			return true;
		}
		else
		{
			LOG.d("isOverdue(): false");
			return false;
		}
	}
}
