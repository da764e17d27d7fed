/*
 * Keeps the state of one online print upload and persists it in a private SharedPreferences file.
 * The state covers order and album identifiers, two tokens, start and finish flags, photo and
 * cover counts, two progress indices, and one map per file holding its path, album id, photo id,
 * cover flag and sample size. addSavePath creates entries in call order, and the set methods later
 * fill in fields by matching the stored path. save clears the file and writes every field, storing
 * per-entry values under keys suffixed with the entry index; restore reads them back, using
 * photoNum plus coverNum as the entry count. The constructor starts empty and loads nothing, so
 * callers must call restore to resume; clear empties storage and memory, and clear(false) keeps
 * only cover paths and album ids.
 */
package com.evreza.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class OnlinePrintUploadInfo
{
	/**
	 * Prefixes for per-entry preference keys; the entry index is appended, so entry 2's path is
	 * stored under KEY_savePaths2 and its album id under KEY_albumIds2.
	 */
	private static final String 	KEY_albumIds							= "KEY_albumIds";
	private static final String 	KEY_savePaths							= "KEY_savePaths";
	private static final String 	KEY_photoIds 							= "KEY_photoIds";
	private static final String 	KEY_inSampleSize 						= "KEY_inSampleSize";
	
	private static final String 	KEY_isStartUploadPhotoProcedure 		= "KEY_isStartUploadPhotoProcedure";
	private static final String 	KEY_isUploadPhotoRrocedureFinish 		= "KEY_isUploadPhotoRrocedureFinish";
	/**
	 * Some stored key strings differ from their constant names; renaming a constant changes
	 * nothing on disk, but changing its string leaves previously saved data unreadable.
	 */
	private static final String 	KEY_orderID 							= "KEY_order_id";
	private static final String 	KEY_photoNum 							= "KEY_photoNum";
	private static final String 	KEY_coverNum 							= "KEY_coverNum";
	private static final String 	KEY_album_pid 							= "KEY_album_pid";
	private static final String 	KEY_token 								= "KEY_token";
	private static final String 	KEY_userToken 							= "KEY_user_token";
	private static final String 	KEY_createUploadPhotoIndex 				= "KEY_createUploadPhotoIndex";
	private static final String 	KEY_uploadPhotoIndex 					= "KEY_uploadPhotoIndex";
	
	/**
	 * Name of the preference file that save, restore, both clear methods and keepCoverAndClear
	 * read and write.
	 */
	private static final String 	PREF_OnlinePrintUploadInfo 				= "PREF_OnlinePrintUploadInfo";
	
	/**
	 * Keys inside each entry map; save writes only the path, album id, photo id and sample size,
	 * so the cover flag lives in memory only.
	 */
	private static final String 	KEY_HASH_FILE_PATH 						= "KEY_HASH_FILE_PATH";
	private static final String 	KEY_HASH_ALBUM_ID 						= "KEY_HASH_ALBUM_ID";
	private static final String 	KEY_HASH_PHOTO_ID 						= "KEY_HASH_PHOTO_ID";
	private static final String 	KEY_HASH_IS_COVER 						= "KEY_HASH_IS_COVER";
	private static final String 	KEY_HASH_INSAMPLESIZE					= "KEY_HASH_INSAMPLESIZE";

	private String 			m_orderID 									= null;
	private String 			m_albumPid 									= null;
	private String 			m_token 									= null;
	private String 			m_userToken 								= null;
	
	private boolean 		m_isStartUploadPhotoProcedure 				= false;
	private boolean 		m_isUploadFinish 							= false;
	
	private int 			m_photoNum 									= 0;
	private int 			m_coverNum 									= 0;
	
	private ArrayList<String> 	m_savePaths_list 						= new ArrayList<String>();
	
	/**
	 * One map per added file in addSavePath order; a map's position in the list is also the suffix
	 * of its preference keys.
	 */
	private ArrayList<HashMap<String, String>> m_uploadInfoArrayMap 	= new ArrayList<HashMap<String, String>>();
	
	/**
	 * Progress counters held and persisted for callers; nothing in this class reads them to make a
	 * decision.
	 */
	private int m_createUploadPhotoIndex 								= 0;
	private int m_uploadPhotoIndex 										= 0;
	
	private Context 			context 								= null;
	private LogManager			LOG										= null;
	private SharedPreferences 	sharedPreference 						= null;
	
	/**
	 * Order matters: LOG must exist before init logs through it, and context must be non-null for
	 * initSharedPreference, although initLogManager tolerates null. Nothing is loaded here, so
	 * call restore to pick up a saved upload.
	 */
	public OnlinePrintUploadInfo(Context context)
	{
		this.context = context;
		
		initLogManager();
		initSharedPreference ();
		
		init ();
	}
	
	/**
	 * The debug level comes from a string resource parsed as an int; with a null context it stays
	 * 0, and a non-numeric resource throws NumberFormatException.
	 */
	private void initLogManager ()
	{
		int debug_log = 0;
		
		if ( context != null ){
			debug_log = Integer.parseInt( context.getString( R.string.OnlinePrintUploadInfo_DEBUG_LOG ) );
		}
	
	    String ClassName = this.getClass().getSimpleName();
	    LOG = new LogManager( debug_log, "MyLog: " + ClassName );
	}
	
	private void initSharedPreference ()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		sharedPreference = context.getSharedPreferences( PREF_OnlinePrintUploadInfo, 0 );
	}
	
	/**
	 * Resets every in-memory field to its empty default without touching storage; both the
	 * constructor and reset call it.
	 */
	private void init ()
	{
		LOG.d ("clearAll()");
		
		m_orderID 									= null;
		m_albumPid 									= null;
		m_token 									= null;
		m_userToken 								= null;
		
		m_isStartUploadPhotoProcedure 				= false;
		m_isUploadFinish 							= false;
		
		m_photoNum 									= 0;
		m_coverNum 									= 0;
		
		m_savePaths_list 							= new ArrayList<String>();
		m_uploadInfoArrayMap 						= new ArrayList<HashMap<String, String>>();
		
		m_createUploadPhotoIndex 					= 0;
		m_uploadPhotoIndex 							= 0;
	}
	
	/**
	 * The call order is required. photoNum and coverNum must be loaded before the per-entry loops,
	 * which use their sum as the entry count. restore_savePaths must run before the photo id,
	 * album id and sample size steps, because it creates the maps they fetch with get(i). With an
	 * empty file the sum is 0, so the list ends up empty.
	 */
	public void restore ()
	{
		LOG.d ("restore()");
		
		restore_orderID ();
		restore_albumPid ();
		restore_token ();
		restore_userToken ();
		restore_isStartUploadPhotoPrecedure ();
		restore_isUploadPhotoPrecedureFinish ();
		restore_photoNum ();
		restore_coverNum ();
		restore_savePaths ();
		restore_photoIds ();
		restore_albumIds ();
		restore_createUploadPhotoIndex ();
		restore_uploadPhotoIndex ();
		restore_inSampleSize ();
	}
	
	private void restore_orderID ()
	{
		m_orderID = sharedPreference.getString( KEY_orderID, null );

		LOG.i ("restore orderID = " + m_orderID);
	}
	
	private void restore_albumPid ()
	{
		m_albumPid = sharedPreference.getString( KEY_album_pid, null );

		LOG.i ("restore albumPid = " + m_albumPid);
	}
	
	private void restore_token ()
	{
		m_token = sharedPreference.getString( KEY_token, null );

		// Tokens are logged only as a mask, so their values do not reach the log.
		LOG.i ("restore token = " + (m_token != null ? "****" : null));
	}
	
	private void restore_userToken ()
	{
		m_userToken = sharedPreference.getString( KEY_userToken, null );

		LOG.i ("restore userToken = " + (m_userToken != null ? "****" : null));
	}
	
	private void restore_isStartUploadPhotoPrecedure ()
	{
		m_isStartUploadPhotoProcedure = sharedPreference.getBoolean( KEY_isStartUploadPhotoProcedure, false );

		LOG.i ("restore isStartUpload = " + m_isStartUploadPhotoProcedure);
	}
	
	private void restore_isUploadPhotoPrecedureFinish ()
	{
		m_isUploadFinish = sharedPreference.getBoolean( KEY_isUploadPhotoRrocedureFinish, false );
	
		LOG.i ("restore isUploadFinish = " + m_isUploadFinish);
	}
	
	private void restore_photoNum ()
	{
		m_photoNum = sharedPreference.getInt( KEY_photoNum, 0 );

		LOG.i ("restore photoNum = " + m_photoNum);
	}
	
	private void restore_coverNum ()
	{
		m_coverNum = sharedPreference.getInt( KEY_coverNum, 0 );

		LOG.i ("restore coverNum = " + m_coverNum);
	}
	
	/**
	 * Rebuilds the entry list from KEY_savePaths0 upward, one map per stored path; with photoNum 3
	 * and coverNum 1 it reads indices 0 to 3.
	 */
	private void restore_savePaths ()
	{
		String strSavePath;
		HashMap<String, String> hm;
		// Clearing first stops repeated restores from appending duplicate entries.
		m_uploadInfoArrayMap.clear();
		
		for ( int i=0 ; i<(m_photoNum+m_coverNum) ; i++ )
		{
			strSavePath = sharedPreference.getString( KEY_savePaths + i, null );
			
			if ( strSavePath != null ){
				hm = new HashMap<String, String>();
				
				hm.put( KEY_HASH_FILE_PATH, strSavePath );
				
				m_uploadInfoArrayMap.add( i, hm );
				
				strSavePath = null;
			}
			
			LOG.i ("restore_savePaths" + i + " = " + strSavePath);
		}
	}
	
	/**
	 * Adds each stored photo id to the map already created at the same index; an index with no
	 * stored id keeps no photo id.
	 */
	private void restore_photoIds ()
	{
		String strPhotoId;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<(m_photoNum+m_coverNum) ; i++ )
		{
			strPhotoId = sharedPreference.getString( KEY_photoIds + i, null );
			
			if ( strPhotoId != null){
				hm = this.m_uploadInfoArrayMap.get(i);
				
				hm.put(KEY_HASH_PHOTO_ID, strPhotoId);
				
				this.m_uploadInfoArrayMap.set( i , hm );
				
				strPhotoId = null;
			}
			
			LOG.i ("restore_photoIds" + i + " = " + strPhotoId);
		}
	}
	
	/**
	 * Same pattern as restore_photoIds, for album ids.
	 */
	private void restore_albumIds ()
	{
		String strAlbumId;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<(this.m_photoNum+this.m_coverNum) ; i++ )
		{
			strAlbumId = sharedPreference.getString( KEY_albumIds + i, null );
			
			if ( strAlbumId != null){
				hm = this.m_uploadInfoArrayMap.get(i);
				
				hm.put(KEY_HASH_ALBUM_ID, strAlbumId);
				
				this.m_uploadInfoArrayMap.set( i , hm );
				
				strAlbumId = null;
			}

			LOG.i ("restore_photoIds" + i + " = " + strAlbumId);
		}
	}
	
	/**
	 * Same pattern as restore_photoIds, for sample size strings.
	 */
	private void restore_inSampleSize ()
	{
		String strInSampleSize;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<(this.m_photoNum+this.m_coverNum) ; i++ )
		{
			strInSampleSize = sharedPreference.getString( KEY_inSampleSize + i, null );
		
			if ( strInSampleSize != null){
				hm = this.m_uploadInfoArrayMap.get(i);
				
				hm.put(KEY_HASH_INSAMPLESIZE, strInSampleSize);
				
				this.m_uploadInfoArrayMap.set( i , hm );

				strInSampleSize = null;
			}

			LOG.i ("restore_inSampleSize" + i + " = " + strInSampleSize);
		}
	}
	
	private void restore_createUploadPhotoIndex ()
	{
		m_createUploadPhotoIndex = sharedPreference.getInt( KEY_createUploadPhotoIndex, 0 );

		LOG.i ("restore createUploadPhotoIndex = " + m_createUploadPhotoIndex);
	}
	
	private void restore_uploadPhotoIndex ()
	{
		m_uploadPhotoIndex = sharedPreference.getInt( KEY_uploadPhotoIndex, 0 );

		LOG.i ("restore uploadPhotoIndex = " + m_uploadPhotoIndex);
	}
	
	/**
	 * Writes the whole state through one editor and one commit. editor.clear() runs first, so keys
	 * for entries beyond the current list size, left by an earlier larger save, are removed rather
	 * than kept.
	 */
	public void save ()
	{
		LOG.d ("save()");
		
		SharedPreferences.Editor editor = sharedPreference.edit();
		
		editor.clear();
		
		LOG.d ("[save] m_uploadInfoArrayMap.size() = " + m_uploadInfoArrayMap.size());
		
		// A null string field goes through putString(key, null), which the Editor treats as
		// removing the key, so restore reads back its null default.
		save_orderID(editor);
		save_albumPid (editor);
		save_token (editor);
		save_userToken (editor);
		save_isStartUploadPhotoProcedure (editor);
		save_isUploadPhotoProcedureFinish (editor);
		save_photoNum (editor);
		save_coverNum (editor);
		// Entries are written for every list index, but restore reads only photoNum plus coverNum
		// of them, so those counts must match the list size for all entries to come back.
		save_savePaths (editor);
		save_photoIds (editor);
		save_albumIds (editor);
		save_createUploadPhotoIndex (editor);
		save_uploadPhotoIndex (editor);
		save_inSampleSize (editor);
		
		if ( !editor.commit() ){
			LOG.e ("save() -> commit fail!");
		}
	}
	
	private void save_orderID (Editor editor)
	{
		editor.putString( KEY_orderID, m_orderID );

		LOG.i ("save orderID = " + m_orderID);
	}
	
	private void save_albumPid (Editor editor)
	{
		editor.putString( KEY_album_pid, m_albumPid );

		LOG.i ("save albumPid = " + m_albumPid);
	}
	
	private void save_token (Editor editor)
	{
		editor.putString( KEY_token, m_token );

		LOG.i ("save token = " + (m_token != null ? "****" : null));
	}
	
	private void save_userToken (Editor editor)
	{
		editor.putString( KEY_userToken, m_userToken );

		LOG.i ("save userToken = " + (m_userToken != null ? "****" : null));
	}
	
	private void save_isStartUploadPhotoProcedure (Editor editor)
	{
		editor.putBoolean( KEY_isStartUploadPhotoProcedure, m_isStartUploadPhotoProcedure );

		LOG.i ("save isStartUploadPhotoProcedure = " + m_isStartUploadPhotoProcedure);
	}
	
	private void save_isUploadPhotoProcedureFinish (Editor editor)
	{
		// Reads the flag through the public getter, which returns m_isUploadFinish.
		editor.putBoolean( KEY_isUploadPhotoRrocedureFinish, isUploadPhotoProcedureFinish() );

		LOG.i ("save isUploadPhotoProcedureFinish = " + m_isUploadFinish);
	}
	
	private void save_photoNum (Editor editor)
	{
		editor.putInt( KEY_photoNum, m_photoNum );

		LOG.i ("save photoNum = " + m_photoNum);
	}
	
	private void save_coverNum (Editor editor)
	{
		editor.putInt( KEY_coverNum, m_coverNum );

		LOG.i ("save coverNum = " + m_coverNum);
	}
	
	/**
	 * Only non-null paths are written, so an index whose map lacks a path gets no KEY_savePaths
	 * key.
	 */
	private void save_savePaths (Editor editor)
	{
		String strSavePath;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<this.m_uploadInfoArrayMap.size() ; i++ )
		{
			hm = this.m_uploadInfoArrayMap.get(i);
			strSavePath = hm.get(KEY_HASH_FILE_PATH);
			
			if ( strSavePath != null ){
				editor.putString( KEY_savePaths + i, strSavePath );
			}
			
			LOG.i ("save savePaths" + i + " = " + strSavePath);
		}
	}
	
	private void save_photoIds (Editor editor)
	{
		String strPhotoId;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<this.m_uploadInfoArrayMap.size() ; i++ )
		{
			hm = this.m_uploadInfoArrayMap.get(i);
			strPhotoId = hm.get(KEY_HASH_PHOTO_ID);
			
			if ( strPhotoId != null ){
				editor.putString( KEY_photoIds + i, strPhotoId );
			}
			
			LOG.i ("save photoId" + i + " = " + strPhotoId);
		}
	}
	
	private void save_albumIds (Editor editor)
	{
		String strAlbumId;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<this.m_uploadInfoArrayMap.size() ; i++ )
		{
			hm = this.m_uploadInfoArrayMap.get(i);
			strAlbumId = hm.get(KEY_HASH_ALBUM_ID);
			
			if ( strAlbumId != null ){
				editor.putString( KEY_albumIds + i, strAlbumId );
			}
			
			LOG.i ("save albumId" + i + " = " + strAlbumId);
		}
	}
	
	private void save_inSampleSize (Editor editor)
	{
		String strInSampleSize;
		HashMap<String, String> hm;
		
		for ( int i=0 ; i<this.m_uploadInfoArrayMap.size() ; i++ )
		{
			hm = this.m_uploadInfoArrayMap.get(i);
			strInSampleSize = hm.get(KEY_HASH_INSAMPLESIZE);
			
			if ( strInSampleSize != null ){
				editor.putString( KEY_inSampleSize + i, strInSampleSize );
			}
			
			LOG.i ("save strInSampleSize" + i + " = " + strInSampleSize);
		}
	}
	
	private void save_createUploadPhotoIndex (Editor editor)
	{
		editor.putInt( KEY_createUploadPhotoIndex, m_createUploadPhotoIndex );

		LOG.i ("save createUploadPhotoIndex = " + m_createUploadPhotoIndex);
	}
	
	private void save_uploadPhotoIndex (Editor editor)
	{
		editor.putInt( KEY_uploadPhotoIndex, m_uploadPhotoIndex );

		LOG.i ("save uploadPhotoIndex = " + m_uploadPhotoIndex);
	}
	
	/**
	 * Empties the file and then calls restore, which reads defaults back from the empty file and
	 * so also resets the in-memory fields and entry list; unlike reset, both storage and memory
	 * end up empty.
	 */
	public void clear ()
	{
		LOG.d ("clear()");
		
		SharedPreferences.Editor editor = sharedPreference.edit();
		
		editor.clear();
		
		if ( !editor.commit() ){
			LOG.e ("clear() -> commit fail");
		}
		
		restore ();
	}
	
	/**
	 * @param isClearAll true : clear all; false : clear other KEY except cover
	 */
	public void clear (boolean isClearAll)
	{
		LOG.d ("clear()");
		
		SharedPreferences.Editor editor = sharedPreference.edit();
		
		// With false, keepCoverAndClear rewrites the file through its own editor and commits it
		// itself, so this editor then commits no changes.
		if ( isClearAll ){
			editor.clear();
		}
		else{
			keepCoverAndClear();
		}
		
		if ( !editor.commit() ){
			LOG.e ("clear() -> commit fail");
		}
		
		// After keepCoverAndClear the file holds coverNum and no photoNum (read as 0), so restore
		// rebuilds one entry per kept cover, each with its path and album id.
		restore ();
	}
	
	/**
	 * Empties only the entry list; counts, flags and stored keys stay, so a later save writes the
	 * counts with no per-entry keys.
	 */
	public void clearUploadInfoArrayMap ()
	{
		m_uploadInfoArrayMap.clear();
	}
	
	/**
	 * Reads the path and album id for indices 0, 1, 2 and so on, stopping at the first index with
	 * no stored album id. It then clears the file and writes back only those pairs plus coverNum.
	 * For example, album ids at 0 and 1 but not at 2 keep two entries and store coverNum 2, while
	 * the order id, tokens, flags, photoNum and indices are dropped.
	 */
	private void keepCoverAndClear()
	{
		LOG.d ("[keepCoverAndClear] start");
		
		ArrayList<String> strSavePathList = new ArrayList<String>();
		
		ArrayList<String> strAlbumIdList = new ArrayList<String>();
		
		int iPhotoNum = 0;
		
		Editor editor = sharedPreference.edit();
		
		while ( true )
		{
			String strAlbumId = sharedPreference.getString( KEY_albumIds + iPhotoNum, null );
			
			if ( strAlbumId == null ){
				break;
			}
			
			strSavePathList.add( iPhotoNum, sharedPreference.getString( KEY_savePaths + iPhotoNum, null ) );
			
			strAlbumIdList.add( iPhotoNum, strAlbumId );
			
			iPhotoNum++;
		}
		
		// The clear must come after the loop, because the loop reads the values it is about to
		// wipe.
		editor.clear();
		
		// save cover data
		for ( int i=0 ; i<iPhotoNum ; i++ )
		{
			editor.putString( KEY_savePaths + i, strSavePathList.get(i) );
			
			editor.putString( KEY_albumIds + i, strAlbumIdList.get(i) );
			
			LOG.i ("[keepCoverAndClear] " + KEY_savePaths + i + " = " + strSavePathList.get(i));
			
			LOG.i ("[keepCoverAndClear] " + KEY_albumIds + i + " = " + strAlbumIdList.get(i));
		}
		
		editor.putInt( KEY_coverNum, iPhotoNum );
		
		editor.commit();
	}
	
	public boolean isStartUploadPhotoProcedure ()
	{
		return m_isStartUploadPhotoProcedure;
	}
	
	public void setIsStartUploadPhotoProcedure (boolean isStartUploadPhotoProcedure)
	{
		this.m_isStartUploadPhotoProcedure = isStartUploadPhotoProcedure;
	}
	
	public boolean isUploadPhotoProcedureFinish ()
	{
		return m_isUploadFinish;
	}
	
	public void setIsUploadPhotoProcedureFinish (boolean isFish)
	{
		this.m_isUploadFinish = isFish;
	}
	
	public String getOrderId ()
	{
		if (m_orderID == null) return null;
		
		return new String (m_orderID);
	}
	
	/**
	 * Copies with new String, so a null argument throws NullPointerException; the getter also
	 * returns a fresh copy, or null when unset.
	 */
	public void setOrderId (String orderId)
	{
		m_orderID = new String (orderId);
	}
	
	public String getAlbumPid ()
	{
		if (m_albumPid == null) return null;
		
		return new String (m_albumPid);
	}
	
	public void setAlbumPid (String albumPid)
	{
		m_albumPid = new String (albumPid);
	}
	
	/**
	 * The only way to set the album pid back to null, since setAlbumPid cannot take null.
	 */
	public void initAlbumPid ()
	{
		m_albumPid = null;
	}
	
	public String getToken ()
	{
		if (m_token == null) return null;
		
		return new String (m_token);
	}
	
	public void setToken (String token)
	{
		m_token = new String (token);
	}
	
	public String getUserToken ()
	{
		if (m_userToken == null) return null;
		
		return new String (m_userToken);
	}
	
	public void setUserToken (String userToken)
	{
		m_userToken = new String (userToken);
	}
	
	public int getPhotoNum ()
	{
		return m_photoNum;
	}
	
	public void setPhotoNum (int photoNum)
	{
		m_photoNum = photoNum;
	}
	
	public void setCoverNum (int coverNum)
	{
		m_coverNum = coverNum;
	}
	
	public int getCoverNum ()
	{
		return m_coverNum;
	}
	
	/**
	 * Appends a new entry holding only the path, so the order of calls fixes each file's index. A
	 * path that does not exist on disk throws FileNotFoundException and adds nothing; otherwise
	 * the result is always true.
	 */
	public boolean addSavePath (String path) throws FileNotFoundException
	{
		HashMap<String, String> hm = new HashMap<String, String>();
		
		LOG.d ("addSavePath()");
		
		if ( isFileExist (path) ){
			hm.put( KEY_HASH_FILE_PATH, path );
			
			this.m_uploadInfoArrayMap.add( hm );
			
			LOG.i ("[addSavePath]this.m_uploadInfoArrayMap.add(hm) = " + path);
			
			LOG.i ("[addSavePath]this.m_uploadInfoArrayMap.size  = "+ m_uploadInfoArrayMap.size());
		}
		else{
			throw new FileNotFoundException();
		}
		
		return true;
	}
	
	/**
	 * Fills the first entry whose path equals fileName and whose photo id is null or empty, so a
	 * path added twice takes ids in turn: the first call fills index 0, the second index 1.
	 * Returns false when no matching entry lacks an id.
	 */
	public boolean setPhotoId (String fileName, String id)
	{
		HashMap<String, String> hm;
		boolean isMatch = false;
		
		LOG.i ("addPhotoId(" + id + ")");
		LOG.i ("[setPhotoId] fileName = " + fileName);
		LOG.i ("[setPhotoId] id = " + id);
		
		for ( int i=0 ; i<m_uploadInfoArrayMap.size() ; i++ )
		{
			try {
				if ( getSavePath(i).equals( fileName ) ){
					LOG.i ("[setPhotoId] filename match, i = " + i);
					
					hm = m_uploadInfoArrayMap.get(i);
					
					if ( hm.get(KEY_HASH_PHOTO_ID) == null || "".equals( hm.get(KEY_HASH_PHOTO_ID) ) ){
						hm.put( KEY_HASH_PHOTO_ID, id );
						this.m_uploadInfoArrayMap.set( i, hm );
						isMatch = true;
						break;
					}
					else{
						LOG.d ("[setPhotoId] current PhotoId is already exist, the value is " + hm.get(KEY_HASH_PHOTO_ID));
					}
				}
			} catch (IllegalAccessException e) {
				LOG.e (e);
			}
		}
		
		if ( !isMatch ){
			LOG.d ("[setPhotoId] filename not found! ");
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Unlike the other setters, sets the flag on every entry with that path and overwrites any
	 * earlier value; returns true if at least one entry matched.
	 */
	public boolean setIsCover (String fileName, String isCover)
	{
		HashMap<String, String> hm;
		boolean isMatch = false;
		
		LOG.d ("setIsCover(" + isCover + ")");
		
		for ( int i=0 ; i<m_uploadInfoArrayMap.size() ; i++ )
		{
			try {
				if ( getSavePath(i).equals( fileName ) ){
					hm = m_uploadInfoArrayMap.get(i);
				
					hm.put(KEY_HASH_IS_COVER, isCover);
				
					this.m_uploadInfoArrayMap.set( i , hm );
					isMatch = true;
				}
			} catch (IllegalAccessException e) {
				LOG.e (e);
			}
		}
		
		if ( !isMatch ){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Like setPhotoId, fills the first matching entry that has no album id, but only null counts
	 * as missing here, so an empty string blocks a later set.
	 */
	public boolean setAlbumId (String path, String albumId)
	{
		String strPath;
		HashMap<String, String> hm;
		boolean isMatch = false;
		
		LOG.i ("[setAlbumId] fileName = " + path);
		LOG.i ("[setAlbumId] albumId = " + albumId);
		LOG.i ("[setAlbumId] m_uploadInfoArrayMap.size() = " + m_uploadInfoArrayMap.size());
		
		for ( int i=0 ; i<m_uploadInfoArrayMap.size() ; i++ )
		{
			try {
				strPath = getSavePath(i);
				
				LOG.i ("[setAlbumId] getSavePath("+i+") =" + strPath);
				
				if ( strPath.equals( path ) ){
					hm = m_uploadInfoArrayMap.get(i);
					
					if ( hm != null )
					{
						String strAlbumIdChk = hm.get(KEY_HASH_ALBUM_ID);
						
						LOG.i ("[setAlbumId] getSavePath("+i+").hmAlbumId =" + strAlbumIdChk);
						
						if ( strAlbumIdChk == null )
						{
							hm.put( KEY_HASH_ALBUM_ID, albumId );
							this.m_uploadInfoArrayMap.set( i , hm );
							isMatch = true;
							LOG.i ("[setAlbumId] fileName == getSavePath(i), this.m_uploadInfoArrayMap.add(i, hm)");
							break;
						}
						else{
							LOG.d ("[setAlbumId] current AlbumId is already exist, the value is " + hm.get(KEY_HASH_ALBUM_ID));
						}
					}
				}
			} catch (IllegalAccessException e) {
				LOG.e (e);
			}
		}
		
		if ( !isMatch ){
			LOG.i ("[setAlbumId] fileName != getSavePath(i), path no found!!");
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Applies the same first-free-entry rule as setAlbumId to the sample size string.
	 */
	public boolean setInSampleSize (String path, String inSampleSize)
	{
		String strPath;
		HashMap<String, String> hm;
		boolean isMatch = false;
		
		LOG.i ("[setInSampleSize] fileName = " + path);
		LOG.e ("[setInSampleSize] inSampleSize = " + inSampleSize);
		LOG.i ("[setInSampleSize] m_uploadInfoArrayMap.size() = " + m_uploadInfoArrayMap.size());
		
		for ( int i=0 ; i<m_uploadInfoArrayMap.size() ; i++ )
		{
			try {
				strPath = getSavePath(i);
				
				LOG.i ("[setInSampleSize] getSavePath("+i+") =" + strPath);
				
				if ( strPath.equals( path ) ){
					hm = m_uploadInfoArrayMap.get(i);
					
					if ( hm != null )
					{
						String strInSamplesizeChk = hm.get(KEY_HASH_INSAMPLESIZE);
						
						LOG.i ("[setInSampleSize] getSavePath("+i+").hmInSampleSize =" + strInSamplesizeChk);
						
						if ( strInSamplesizeChk == null )
						{
							hm.put( KEY_HASH_INSAMPLESIZE, inSampleSize );
							this.m_uploadInfoArrayMap.set( i , hm );
							isMatch = true;
							LOG.i ("[setInSampleSize] fileName == getSavePath(i), this.m_uploadInfoArrayMap.add(i, hm)");
							break;
						}
						else{
							LOG.d ("[setInSampleSize] current inSampleSize is already exist, the value is " + hm.get(KEY_HASH_INSAMPLESIZE));
						}
					}
				}
			} catch (IllegalAccessException e) {
				LOG.e (e);
			}
		}
		
		if ( !isMatch )
		{
			LOG.i ("[setInSampleSize] fileName != getSavePath(i), path no found!!");
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * The bound check uses >, so an index equal to the size reaches get, throws
	 * IndexOutOfBoundsException and returns null. With three entries, getSavePath(3) returns null
	 * and getSavePath(4) throws IllegalAccessException; a negative index also returns null.
	 */
	public String getSavePath (int index) throws IllegalAccessException
	{
		LOG.d ("[getSavePath] index = " + index);
			
		if ( index > this.m_uploadInfoArrayMap.size() )
		{
			throw new IllegalAccessException ("Not create yet!");
		}
		else{
			try {
				LOG.d ("[getSavePath] return path = " + m_uploadInfoArrayMap.get(index).get( KEY_HASH_FILE_PATH ));
				return new String( m_uploadInfoArrayMap.get(index).get( KEY_HASH_FILE_PATH ) );
			}
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		}
	}
	
	/**
	 * Indexes at or past the size throw IllegalAccessException and negative ones return null; the
	 * final copy needs a photo id to have been set for that entry.
	 */
	public String getPhotoId (int index) throws IllegalAccessException
	{
		LOG.d ("[getPhotoId] index = " + index);
		LOG.d ("this.m_uploadInfoArrayMap.size() = " + this.m_uploadInfoArrayMap.size());
		
		if ( index >= m_uploadInfoArrayMap.size() ){
			throw new IllegalAccessException ("Not create yet!");
		}
		else{
			String strPhotoId = null;
			
			try {
				strPhotoId = m_uploadInfoArrayMap.get(index).get( KEY_HASH_PHOTO_ID );
			} 
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
			
			return new String(strPhotoId);
		}
	}
	
	/**
	 * Returns a copy, so the entry must already hold a cover flag from setIsCover; save and
	 * restore do not carry that flag across sessions.
	 */
	public String getIsCover (int index) throws IllegalAccessException
	{
		LOG.d ("getIsCover(" + index + ")");
		LOG.d ("this.m_uploadInfoArrayMap.size() = " + this.m_uploadInfoArrayMap.size());
		
		if ( index >= m_uploadInfoArrayMap.size() )
		{
			LOG.e ("[getIsCover] Out of m_uploadInfoArrayMap's index!");
			throw new IllegalAccessException ("Out of m_uploadInfoArrayMap's index!");
		}
		else{
			String strIsCover = null;
			
			try {
				strIsCover = m_uploadInfoArrayMap.get(index).get( KEY_HASH_IS_COVER );
			} 
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		
			return new String(strIsCover);
		}
	}
	
	/**
	 * Returns the stored value itself, which may be null, rather than a copy.
	 */
	public String getAlbumId (int index) throws IllegalAccessException
	{
		String strAlbumId;
		
		LOG.d ("[getAlbumId] index = " + index);
		LOG.d ("this.m_uploadInfoArrayMap.size() = " + this.m_uploadInfoArrayMap.size());
		
		if ( index >= this.m_uploadInfoArrayMap.size() ){
			LOG.e ("Not create yet!");
			throw new IllegalAccessException ("Not create yet!");
		}
		else{
			try {
				strAlbumId = m_uploadInfoArrayMap.get(index).get( KEY_HASH_ALBUM_ID );
				LOG.d ("strAlbumId = " + strAlbumId);
			} 
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		
			return strAlbumId;
		}
	}

	/**
	 * Returns the stored sample size string uncopied, or null if none was set or restored for that
	 * entry.
	 */
	public String getInSampleSize (int index) throws IllegalAccessException
	{
		String strInSampleSize;
		
		LOG.d ("[getInSampleSize] index = " + index);
		LOG.d ("this.m_uploadInfoArrayMap.size() = " + this.m_uploadInfoArrayMap.size());
		
		if ( index >= this.m_uploadInfoArrayMap.size() ){
			LOG.e ("Not create yet!");
			throw new IllegalAccessException ("Not create yet!");
		}
		else{
			try {
				strInSampleSize = m_uploadInfoArrayMap.get(index).get( KEY_HASH_INSAMPLESIZE );
				LOG.d ("strInSampleSize = " + strInSampleSize);
			} 
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		
			return strInSampleSize;
		}
	}
	
	/**
	 * Returns the cover count, the same value as getCoverNum; after clear(false) it equals the
	 * number of kept album entries.
	 */
	public int getAlbumAmount ()
	{
		return m_coverNum;
	}
	
	public int getInfoArraySize ()
	{
		return this.m_uploadInfoArrayMap.size();
	}
	
	/**
	 * True for 0 up to size minus 1, the indexes that currently hold an entry.
	 */
	public boolean isCreate (int index)
	{
		return index >= 0 && index < this.m_uploadInfoArrayMap.size();
	}
	
	public int getCreateUploadPhotoIndex ()
	{
		return m_createUploadPhotoIndex;
	}
	
	/**
	 * Stored as given, with no range check against the entry count.
	 */
	public void setCreateUploadPhotoIndex (int createUploadPhotoIndex)
	{
		LOG.d ("setCreateUploadPhotoIndex(" + createUploadPhotoIndex + ")");
		
		m_createUploadPhotoIndex = createUploadPhotoIndex;
	}
	
	public int getUploadPhotoIndex ()
	{
		return m_uploadPhotoIndex;
	}
	
	public void setUploadPhotoIndex (int ulpoadPhotoIndex)
	{
		LOG.d ("setUploadPhotoIndex(" + ulpoadPhotoIndex + ")");
		
		m_uploadPhotoIndex = ulpoadPhotoIndex;
	}
	
	private static boolean isFileExist (String path)
	{
		return new File (path).exists();
	}
	
	/**
	 * Resets memory only; storage keeps the last saved state until save or clear, so a restore
	 * after reset brings that state back.
	 */
	public void reset ()
	{
		init ();
	}
	
	/**
	 * Writes an empty string rather than removing the key. save therefore still stores
	 * KEY_photoIds for each index, and setPhotoId treats the empty string as no ID yet.
	 */
	public void resetPhotoId ()
	{
		for ( int i=0 ; i<this.m_uploadInfoArrayMap.size() ; i++ )
		{
			HashMap<String, String> mHashMap = this.m_uploadInfoArrayMap.get(i);
			mHashMap.put( KEY_HASH_PHOTO_ID, "");
			this.m_uploadInfoArrayMap.set( i, mHashMap );
		}
	}
}
