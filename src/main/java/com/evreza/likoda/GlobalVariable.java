/*
 * Keeps the user's current photo selection in memory as three parallel lists (image ID, file path,
 * copy count) plus a separate count, and saves, restores or clears that selection in
 * SharedPreferences. The save and restore methods store each list entry under its own key: the
 * base key followed by the list index. The shared default file holds the current selection, and
 * the "ForShoppingCart" variants do the same work on a separate file for each row id. A second set
 * of "allRow" lists and a counter collect several selections by appending the current one on
 * demand.
 */
package com.evreza.likoda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.evreza.debug.LogManager;

import java.util.ArrayList;

public class GlobalVariable
{
	//For Share
	private SharedPreferences m_sp ;
	/**
	 * Name of the default preferences file; the per-row methods append the row id to it, so row 7
	 * uses "pref_global_variable7".
	 */
	private static final String PREF_GLOBAL_VARIABLE = "pref_global_variable";
	/**
	 * Keys are suffixed with the list index, e.g. "M_IMAGE_IDS0", "M_IMAGE_IDS1", so each entry is
	 * a separate preference.
	 */
	private static final String M_IMAGE_IDS = "M_IMAGE_IDS";
	private static final String M_IMAGE_PATH = "M_IMAGE_PATH";
	private static final String M_COPIES = "M_COPIES";
	private static final String M_ICOUNT = "M_ICOUNT";			//m_iCount
	
	/**
	 * Counted separately from the lists. add and remove keep it equal to each list's size, and
	 * print indexes the lists by it.
	 */
	public int m_iCount = 0;
	public ArrayList<String> m_imageIds = null;
	public ArrayList<String> m_imagePath = null;
	public ArrayList<Integer> m_copies = null;
	
	/////////////////////////////////////////////////////////
	
	public int m_allRow_iCount = 0;
	/**
	 * Accumulation lists filled only by the addAll* methods; only the matching clearAll* methods
	 * empty them.
	 */
	public ArrayList<String> m_allRow_imageIds = null;
	public ArrayList<String> m_allRow_imagePath = null;
	public ArrayList<Integer> m_allRow_copies = null;
	
	
	
	/////////////////////////////////////////////////////////
	
	
	//For Log
	protected LogManager LOG = null;
	protected void initLogManager(){
		// The debug level is stored as a string resource and parsed here, so a non-numeric value
		// throws NumberFormatException from the constructor.
		int DEBUG_LOG = Integer.parseInt(m_Context.getString(R.string.GlobalVariable_DEBUG_LOG) );
		String subTAG = this.getClass().getSimpleName();
		LOG = new LogManager(DEBUG_LOG, "MyLog: " + subTAG);
	}
	
	protected Context m_Context;
	
	@SuppressLint("WorldWriteableFiles")
	public GlobalVariable(Context context)
	{
		m_imageIds = new ArrayList<String>();
		m_imagePath = new ArrayList<String>();
		m_copies = new ArrayList<Integer>();
		m_iCount = 0;
		//////////////////
		m_allRow_imageIds = new ArrayList<String>();
		m_allRow_imagePath = new ArrayList<String>();
		m_allRow_copies = new ArrayList<Integer>();
		m_allRow_iCount=0;
		// The context must be set before initLogManager, which reads its resource through
		// m_Context. LOG is then used on the next line.
		m_Context = context;
		initLogManager();
		LOG.i("GlobalVariable", "Create");
		m_sp = context.getSharedPreferences (PREF_GLOBAL_VARIABLE, Context.MODE_PRIVATE);
	}
	
	public void RestoreGlobalVariable()
	{
		try
		{
			int i=0;
			// Memory is emptied first so the restore replaces the selection rather than appending
			// to it. An exception part-way leaves the lists partly filled.
			m_imageIds.clear();
			m_imagePath.clear();
			m_copies.clear();
			m_iCount = 0;
			// The count is overwritten only when the key exists; with nothing saved it stays 0.
			if( m_sp.getInt(M_ICOUNT, -1) != -1 )
				m_iCount = m_sp.getInt(M_ICOUNT, -1);
			
			String tmpStr = "";
			// Scans indexes upward from 0 and stops at the first index with no stored entry, so a
			// gap hides every later entry.
			for (i=0; m_sp.getString (M_IMAGE_IDS + i, "")!=""; i++) 
			{
				tmpStr = m_sp.getString (M_IMAGE_IDS + i, "");
				m_imageIds.add(tmpStr);
			}
			for (i = 0; m_sp.getString (M_IMAGE_PATH + i, "")!=""; i++) 
			{
				tmpStr = m_sp.getString(M_IMAGE_PATH + i, "");
				m_imagePath.add(tmpStr);
			}
			
			// -1 is the default that marks the end, so a stored copy count of -1 would also end
			// the scan.
			for (i = 0; m_sp.getInt (M_COPIES + i, -1)!=-1; i++) 
			{
				int tmpInt = m_sp.getInt(M_COPIES + i, -1);
				m_copies.add(tmpInt);
			}
		}
		catch( Exception e )
		{ 
			LOG.i("RestoreGlobalVariable", "Error");
			e.printStackTrace();  
		}
	}
	
	public void SaveGlobalVariable()
	{
		try
		{
			SharedPreferences.Editor editor = m_sp.edit();
			// Clearing first drops keys beyond the current list sizes. Suppose the earlier save
			// held 3 IDs and the current one holds 2: without the clear, "M_IMAGE_IDS2" would
			// survive and be restored as a third entry.
			editor.clear();
			
			for( int i=0; i<m_imageIds.size(); i++ )
			{
				LOG.i("Save ID(Put)", "m_imageIds["+String.valueOf(i)+"] " + String.valueOf(m_imageIds.get(i)) );
				editor.putString(M_IMAGE_IDS + i, m_imageIds.get(i)); 
			}
			
			for( int i=0; i<m_imagePath.size(); i++ )
			{
				editor.putString(M_IMAGE_PATH + i, m_imagePath.get(i)); 
			}
			
			for( int i=0; i<m_copies.size(); i++ )
			{
				editor.putInt(M_COPIES + i, m_copies.get(i)); 
			}
			
			editor.putInt(M_ICOUNT, m_iCount); 
			// commit writes synchronously and returns false on failure; failure is only logged and
			// memory is left as it was.
			if( !editor.commit() )
			{
				LOG.i("SaveGlobalVariable", "commit fail");
			}
		}
		catch( Exception e )
		{ 
			LOG.i("SaveGlobalVariable", "Error");
			e.printStackTrace();  
		}
		
	}
	
	public void ClearGlobalVariable()
	{
		try
		{
			LOG.i("ClearGlobalVariable", "Entry");
			SharedPreferences.Editor editor = m_sp.edit();
			// Only the stored copy is wiped; the in-memory lists and count keep their values.
			editor.clear();
			if( !editor.commit() )
			{
				LOG.i("ClearGlobalVariable", "commit fail");
			}
		}
		catch( Exception e )
		{ 
			LOG.i("ClearGlobalVariable", "Error");
			e.printStackTrace();  
		}
	}
	
	/////////////////////////////////////////////Functions to deal with data///////////////////////////////////////////
	public void add(String ImageId, String ImagePath, int copy)
	{
		// The same index in all three lists describes one photo, so every add and remove touches
		// all three.
		m_imageIds.add(ImageId);
		m_imagePath.add(ImagePath);
		m_copies.add(copy);
		m_iCount++;
	}
	
	public void remove(int i)
	{
		LOG.e("m_copies:"+m_copies);
		// On ArrayList<Integer>, remove(int) removes by position, not by value. An out-of-range
		// index throws here, before any list or the count changes.
		m_copies.remove(i);
		m_imagePath.remove(i);
		m_imageIds.remove(i);
		m_iCount--;
	}
	public int getSelectPhotoNum()
	{
		return m_iCount;
	}
	public int getTotalNumber()
	{
		int total=0;
		// Sum of the copy counts, e.g. copies [2, 1, 3] give 6; an empty selection gives 0.
		for (Integer tmp : m_copies)
		{
			total = total + tmp;
		}
		return total;
	}
	public ArrayList<String> getImageIds()
	{
		// Returns the live list itself, so a caller's edits change this selection and what the
		// next save writes.
		return m_imageIds;
	}
	public ArrayList<String> getImagePath()
	{
		return m_imagePath;
	}
	
	public void print()
	{
		LOG.i("print() START ------------");
		LOG.i("m_iCount = " + m_iCount);
		LOG.i("m_imageIds.size() = " + m_imageIds.size());
		LOG.i("m_imagePath.size() = " + m_imagePath.size());
		LOG.i("m_copies.size() = " + m_copies.size());
		
		// Loops to m_iCount rather than to the list sizes, so a count larger than a list makes get
		// throw.
		for(int i=0; i<m_iCount; i++)
		{
			LOG.i(" ");
			LOG.i("i = " + i);
			LOG.i("Id = " + m_imageIds.get(i) + ", copy = " + String.valueOf(m_copies.get(i)));
			LOG.i("Path = " + m_imagePath.get(i));
		}
		LOG.i("print() END ------------");
	}
	
	////////////////////////////////////////////All row selected photos////////////////////////
	public int getSelectAllPhotoNum()
	{
		return m_allRow_iCount;
	}
	
	public void addAllPhotoNum()
	{
		// Adds rather than sets: calling it twice with a count of 3 leaves 6 unless
		// clearAllPhotoNum runs in between.
		m_allRow_iCount+=m_iCount;
	}
	
	public void clearAllPhotoNum()
	{
		m_allRow_iCount=0;
	}
	
	public ArrayList<String> getAllImageIds()
	{
		return m_allRow_imageIds;
	}
	
	public void addAllImageIds()
	{
		// Appends the current IDs; repeated calls without clearAllImageIds add them again.
		for( String ImageId_tmp : m_imageIds )
		{
			m_allRow_imageIds.add(ImageId_tmp);
		}
	}
	
	public void clearAllImageIds()
	{
		m_allRow_imageIds.clear();
	}
	
	public ArrayList<String> getAllImagePath()
	{
		return m_allRow_imagePath;
	}
	
	public void addAllImagePath()
	{
		for( String ImagePath_tmp : m_imagePath )
		{
			m_allRow_imagePath.add(ImagePath_tmp);
		}
	}
	
	public void clearAllImagePath()
	{
		m_allRow_imagePath.clear();
	}
	
	public ArrayList<Integer> getAllCopies()
	{
		return m_allRow_copies;
	}
	
	public void addAllCopies()
	{
		for( int copy : m_copies )
		{
			m_allRow_copies.add(copy);
		}
	}
	
	public void clearAllCopies()
	{
		m_allRow_copies.clear();
	}
	
	
	private SharedPreferences m_row_sp;
	/**
	 * Same logic as RestoreGlobalVariable, but it reads the file named by the prefix plus rowid
	 * and leaves the default file untouched.
	 */
	public void RestoreGlobalVariableForShoppingCart(long rowid)
	{
		try
		{
			int i=0;
			m_imageIds.clear();
			m_imagePath.clear();
			m_copies.clear();
			m_iCount = 0;
			
			// Reassigned on each per-row call, so it holds whichever row file was used last.
			m_row_sp = m_Context.getSharedPreferences (PREF_GLOBAL_VARIABLE+rowid, Context.MODE_PRIVATE);
			
			if( m_row_sp.getInt(M_ICOUNT, -1) != -1 )
				m_iCount = m_row_sp.getInt(M_ICOUNT, -1);
			
			String tmpStr = "";
			for (i=0; m_row_sp.getString (M_IMAGE_IDS + i, "")!=""; i++) 
			{
				tmpStr = m_row_sp.getString (M_IMAGE_IDS + i, "");
				m_imageIds.add(tmpStr);
			}
			for (i = 0; m_row_sp.getString (M_IMAGE_PATH + i, "")!=""; i++) 
			{
				tmpStr = m_row_sp.getString(M_IMAGE_PATH + i, "");
				m_imagePath.add(tmpStr);
			}
			
			for (i = 0; m_row_sp.getInt (M_COPIES + i, -1)!=-1; i++) 
			{
				int tmpInt = m_row_sp.getInt(M_COPIES + i, -1);
				m_copies.add(tmpInt);
			}
		}
		catch( Exception e )
		{ 
			LOG.i("RestoreGlobalVariable", "Error");
			e.printStackTrace();  
		}
	}
	
	public void SaveGlobalVariableForShoppingCart(long rowid)
	{
		try
		{
			// The earlier contents of this row's file are cleared before the write, for the same
			// reason as in SaveGlobalVariable.
			m_row_sp = m_Context.getSharedPreferences (PREF_GLOBAL_VARIABLE+rowid, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = m_row_sp.edit();
			editor.clear();
			
			for( int i=0; i<m_imageIds.size(); i++ )
			{
				LOG.i("Save ID(Put)", "m_imageIds["+String.valueOf(i)+"] " + String.valueOf(m_imageIds.get(i)) );
				editor.putString(M_IMAGE_IDS + i, m_imageIds.get(i)); 
			}
			
			for( int i=0; i<m_imagePath.size(); i++ )
			{
				editor.putString(M_IMAGE_PATH + i, m_imagePath.get(i)); 
			}
			
			for( int i=0; i<m_copies.size(); i++ )
			{
				editor.putInt(M_COPIES + i, m_copies.get(i)); 
			}
			
			editor.putInt(M_ICOUNT, m_iCount); 
			if( !editor.commit() )
			{
				LOG.i("SaveGlobalVariable", "commit fail");
			}
		}
		catch( Exception e )
		{ 
			LOG.i("SaveGlobalVariable", "Error");
			e.printStackTrace();  
		}
		
	}
	
	public void ClearGlobalVariableForShoppingCart(long rowid)
	{
		try
		{
			LOG.i("ClearGlobalVariable", "Entry");
			
			// Wipes only this row's file; memory and the default file are not changed.
			m_row_sp = m_Context.getSharedPreferences (PREF_GLOBAL_VARIABLE+rowid, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = m_row_sp.edit();
			editor.clear();
			if( !editor.commit() )
			{
				LOG.i("ClearGlobalVariable", "commit fail");
			}
		}
		catch( Exception e )
		{ 
			LOG.i("ClearGlobalVariable", "Error");
			e.printStackTrace();  
		}
	}
	
}
