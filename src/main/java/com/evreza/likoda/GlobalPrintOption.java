/*
 * Keeps the user's photo print options in memory and stores them in Android SharedPreferences,
 * either in one shared file or in a per-shopping-cart-group file named by appending the group id.
 * Each option has a value field and an availability flag: setters check their input, store it and
 * raise the flag, and getters throw IllegalArgumentException until the flag is raised by a setter,
 * an init* method or a restore. restore() and its cart variants first reset the values to their
 * init defaults, then read each value and its flag from the chosen file. save() and its cart
 * variant clear that file and write the options back in one commit. The password option depends on
 * the hide-photo option, which must be restored or set before it.
 */
package com.evreza.likoda;

import android.content.Context;
import android.content.SharedPreferences;

import com.evreza.debug.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All options live in instance fields and the statics are constants only, so separate instances
 * hold independent options even when they read and write the same files.
 */
public class GlobalPrintOption
{	
	/**
	 * Built by initLogManager from the constructor, so it is non-null before any restore, save or
	 * setter tries to log.
	 */
	protected LogManager LOG;	
	/**
	 * Set once in the constructor and used for every SharedPreferences lookup and for reading the
	 * log level resource.
	 */
	protected Context m_Context = null;
	
	/**
	 * Bounds for setPhotoQuality, which accepts values in (0, FULL_QUALITY], so STANDARD_QUALITY
	 * 0.8 passes while 0 or 1.2 is rejected.
	 */
	public static final float FULL_QUALITY = 1.0f;
	public static final float STANDARD_QUALITY = 0.8f;
	
	/**
	 * Stored as ints that index surfaceTextureList: 0 gives "glossy" and 1 gives "foggy".
	 * setSurfaceTexture rejects any other int.
	 */
	public static final int SURFACE_TEXTURE_GLOSSY = 0;
	public static final int SURFACE_TEXTURE_FOGGY = 1;
	
	/**
	 * Type names; photoTypeCodeList holds their codes at the same index, so index 2 pairs "border"
	 * with "7".
	 */
	public static final String[] photoTypeList = { "general_photo", "id_photo", "border" };	
	public static final String TYPE_GENERAL_PHOTO = photoTypeList[0];
	public static final String TYPE_ID_PHOTO = photoTypeList[1];
	public static final String TYPE_BORDER = photoTypeList[2];
	
	public static final String TYPE_GENERAL_PHOTO_CODE = "1";
	public static final String TYPE_ID_PHOTO_CODE = "4";
    public static final String TYPE_BORDER_CODE = "7";
	
    /**
     * Parallel to photoTypeList: indexes 0, 1 and 2 map the general, ID and border types to their
     * codes.
     */
    public static final String[] photoTypeCodeList = {TYPE_GENERAL_PHOTO_CODE, TYPE_ID_PHOTO_CODE, TYPE_BORDER_CODE};
    
	/**
	 * Size names. setSelectPhotoSize accepts only the first six, so the two MyFamiPort border
	 * sizes can be read as constants but never selected through the setter.
	 */
	public static final String[] photoSizeList = { "4X6", "6X8", "Card", "OneInch", "TwoInches", "USAVisa", "4X6_MyFamiPort_Border", "6X8_MyFamiPort_Border"};
	public static final String SIZE_4X6 = photoSizeList[0];
	public static final String SIZE_6X8 = photoSizeList[1];
	public static final String SIZE_Card = photoSizeList[2];
	public static final String SIZE_OneInch = photoSizeList[3];
	public static final String SIZE_TwoInches = photoSizeList[4];
	public static final String SIZE_USAVisa = photoSizeList[5];
	public static final String SIZE_4X6_MyFamiPort_Border = photoSizeList[6];
	public static final String SIZE_6X8_MyFamiPort_Border = photoSizeList[7];

	/**
	 * SIZE_Card has no code constant among these.
	 */
	public static final String SIZE_4X6_CODE = "1";
	public static final String SIZE_6X8_CODE = "3";
	public static final String SIZE_OneInch_CODE = "13";
	public static final String SIZE_TwoInches_CODE = "14";
	public static final String SIZE_USAVisa_CODE = "15";
	public static final String SIZE_4X6_MyFamiPort_Border_CODE = "29974";
	public static final String SIZE_6X8_MyFamiPort_Border_CODE = "29973";
	
	/**
	 * Seven codes in photoSizeList order with SIZE_Card skipped, so index i matches photoSizeList
	 * only for i below 2. From SIZE_OneInch on, each code sits one index lower; for example
	 * photoSizeList[3] OneInch pairs with photoSizeCodeList[2] "13".
	 */
	public static final String[] photoSizeCodeList = {SIZE_4X6_CODE, SIZE_6X8_CODE, SIZE_OneInch_CODE, SIZE_TwoInches_CODE,SIZE_USAVisa_CODE, SIZE_4X6_MyFamiPort_Border_CODE, SIZE_6X8_MyFamiPort_Border_CODE};

	/**
	 * setSelectPhotoSource accepts all three of these.
	 */
	public static final String[] photoSourceList = { "mobile_album", "cloud_album", "share_photo" };	
	public static final String SOURCE_MOBLIE_ALBUM = photoSourceList[0];
	public static final String SOURCE_CLOUD_ALBUM = photoSourceList[1];
	public static final String SOURCE_SHARE_PHOTO = photoSourceList[2];
	
	public static final String[] surfaceTextureList = { "glossy", "foggy" };	
	public static final String SURFACE_TEXTURE_GLOSSY_STR = surfaceTextureList[0];
	public static final String SURFACE_TEXTURE_FOGGY_STR = surfaceTextureList[1]; 
	
	/**
	 * setSelectPhotoSource accepts only these two modes, and fill also serves as both the fallback
	 * and the init value.
	 */
	public static final String[] displayModeList = { "fill", "origin" };
	public static final String DISPLAY_MODE_FILL = displayModeList[0];
	public static final String DISPLAY_MODE_ORIGIN= displayModeList[1];
	
    /**
     * These are the only two values setPrintServiceStatus accepts; online print is the init value.
     */
    public static final String PRINT_SERVICE_ONLINE_PRINT = "printService_onlinePrint";
    public static final String PRINT_SERVICE_KIOSK_PRINT = "printService_KioskPrint";
    
    //
    //	SharedPreference ============================================
    //
    private static final String PREF_PHOTO_PRINT_INFO = "PREF_PHOTO_PRINT_INFO";
    
    /**
     * Each option's value is stored under its key. Its availability flag is stored under the same
     * key with KEY_AVAILABLE appended, e.g. KEY_IS_ADD_DATE_AVAILABLE.
     */
    private static final String KEY_PRINT_SERVICE_STATUS = "KEY_PRINT_SERVICE_STATUS";
    private static final String KEY_SELECT_PHOTO_TYPE = "KEY_SELECT_PHOTO_TYPE";
    private static final String KEY_SELECT_PHOTO_SOURCE = "KEY_SELECT_PHOTO_SOURCE";
    private static final String KEY_SELECT_PHOTO_SIZE = "KEY_SELECT_PHOTO_SIZE";
    private static final String KEY_IS_ADD_DATE = "KEY_IS_ADD_DATE";
    private static final String KEY_IS_ADD_WHITE_BORDER = "KEY_IS_ADD_WHITE_BORDER";
    private static final String KEY_IS_CS_ADD_WHITE_BORDER = "KEY_IS_CS_ADD_WHITE_BORDER";
    private static final String KEY_SURFACE_TEXTURE = "KEY_SURFACE_TEXTURE";
    private static final String KEY_IS_HIDE_PHOTO = "KEY_IS_HIDE_PHOTO";
    /**
     * Written and read only while hide photo is true.
     */
    private static final String KEY_PHOTO_ALBUM_PASSWORD = "KEY_PHOTO_ALBUM_PASSWORD";
    private static final String KEY_PHOTO_QUALITY = "KEY_PHOTO_QUALITY";
    private static final String KEY_DISPLAY_MODE = "KEY_DISPLAY_MODE";
    
    /**
     * Suffix appended to an option key to form the name under which that option's availability
     * flag is stored.
     */
    private static final String KEY_AVAILABLE = "_AVAILABLE";
    
    //
    //	SharedPreference ============================================
    //
    private SharedPreferences m_SharedPreference = null;
	
    //
    //	Default Value ============================================
    //
    private final String defValue_printServiceStatus = null;
    /**
     * Fallbacks passed to the SharedPreferences getters when a key is absent. The String ones are
     * null, so restoring from an empty file leaves those fields null rather than at their init
     * values.
     */
    private final String defValue_selectPhotoType = null;
    private final String defValue_selectPhotoSize = null;
    private final String defValue_selectPhotoSource = null;
    private final boolean defValue_isAddDate = false;
    private final boolean defValue_isAddWhiteBorder = false;
    private final boolean defValue_isCSAddWhiteBorder = false;
    private final int defValue_surfaceTexture = SURFACE_TEXTURE_GLOSSY;
    private final boolean defValue_isHidePhoto = false;
    private final String defValue_photoAlbumPassword = "";
    private final float defValue_photoQuality = FULL_QUALITY;
    private final String defValue_displayMode = GlobalPrintOption.DISPLAY_MODE_FILL;
    
    //
    //	Init Value ============================================
    //
    private final String initValue_printServiceStatus = PRINT_SERVICE_ONLINE_PRINT;
    /**
     * Values that initPhotoPrintInfo writes into the fields and that the init* methods pass to the
     * setters; the non-String ones reuse the defValue fallbacks.
     */
    private final String initValue_selectPhotoType = TYPE_GENERAL_PHOTO;
    private final String initValue_selectPhotoSize = SIZE_4X6;
    private final String initValue_selectPhotoSource = SOURCE_MOBLIE_ALBUM;
    private final boolean initValue_isAddDate = defValue_isAddDate;
    private final boolean initValue_isAddWhiteBorder = defValue_isAddWhiteBorder;
    private final boolean initValue_isCSAddWhiteBorder =defValue_isCSAddWhiteBorder;
    private final int initValue_surfaceTexture = defValue_surfaceTexture;
    private final boolean initValue_isHidePhoto = defValue_isHidePhoto;
    private final String initValue_photoAlbumPassword = defValue_photoAlbumPassword;
    private final float initValue_photoQuality = defValue_photoQuality;
    private final String initValue_displayMode = defValue_displayMode;
    
    //
    //	Available ============================================
    //
    private boolean available_printServiceStatus = false;
    /**
     * Each flag records whether its option has been set, initialised or restored as available, and
     * the matching getter throws while it is false. All start false, so a freshly built instance
     * answers no getter until an option is set or restored.
     */
    private boolean available_selectPhotoType = false;
    private boolean available_selectPhotoSize = false;
    private boolean available_selectPhotoSource = false;
    private boolean available_isAddDate = false;
    private boolean available_isAddWhiteBorder = false;
    private boolean available_isCSAddWhiteBorder = false;
    private boolean available_surfaceTexture = false;
    private boolean available_isHidePhoto = false;
    private boolean available_photoAlbumPassword = false;
    private boolean available_photoQuality = false;
    private boolean available_displayMode = false;
    
    //
    //	Data ============================================
    //
    private String m_printServiceStatus;
    /**
     * Current option values. They hold the init values after construction, but callers can read
     * them only through getters that require the matching flag.
     */
    private String m_selectPhotoType;
    private String m_selectPhotoSize;
    private String m_selectPhotoSource;
    private boolean m_isAddDate;
    private boolean m_isAddWhiteBorder;
    private boolean m_isCSAddWhiteBorder;
    private int m_surfaceTexture;
    private boolean m_isHidePhoto;
    private String m_photoAlbumPassword;
    private float m_photoQuality;
    private String m_displayMode;
    
    /**
     * Leaves every flag false and does not read storage, so callers must call a restore method or
     * a setter before using a getter.
     */
    public GlobalPrintOption(Context cContext)
    {
    	m_Context = cContext;
    	// Must run first because every restore, save and several setters log through LOG.
    	initLogManager();    	
    	
    	initPhotoPrintInfo();
    	initAvailable();    	
    }
    
    protected void initLogManager()
    {
		// The resource string must parse as an int, or Integer.parseInt throws
		// NumberFormatException and construction fails.
		int iLogLevel = Integer.parseInt(m_Context.getString(R.string.GlobalPhotoPrintOption_DEBUG_LOG));
		// Uses the runtime class, so a subclass logs under its own name.
		String TAG_NAME = this.getClass().getSimpleName();
		LOG = new LogManager(iLogLevel, new String("MyLog: " + TAG_NAME));
    }
    
    /**
     * Writes only the value fields and leaves the flags alone, which is why clear also calls
     * initAvailable.
     */
    private void initPhotoPrintInfo()
    {
    	m_printServiceStatus = initValue_printServiceStatus;
    	m_selectPhotoType = initValue_selectPhotoType;
    	m_selectPhotoSize = initValue_selectPhotoSize;
    	m_selectPhotoSource = initValue_selectPhotoSource;
    	m_isAddDate = initValue_isAddDate;
    	m_isAddWhiteBorder = initValue_isAddWhiteBorder;
    	m_isCSAddWhiteBorder = initValue_isCSAddWhiteBorder;
    	m_surfaceTexture = initValue_surfaceTexture;
    	m_isHidePhoto = initValue_isHidePhoto;
    	m_photoAlbumPassword = initValue_photoAlbumPassword;
    	m_photoQuality = initValue_photoQuality;
    	m_displayMode = initValue_displayMode;
    }
    
    private void initAvailable()
    {
    	available_printServiceStatus = false;
    	available_selectPhotoType = false;
    	available_selectPhotoSize = false;
    	available_selectPhotoSource = false;
    	available_isAddDate = false;
    	available_isAddWhiteBorder = false;
    	available_isCSAddWhiteBorder = false;
    	available_surfaceTexture = false;
    	available_isHidePhoto = false;    	
    	available_photoAlbumPassword = false;
    	available_photoQuality = false;    	
    	available_displayMode = false;
    }
    
    /**
     * Opens the shared file, resets the values, then loads each option and its flag. The calls run
     * in this order because restore_photoAlbumPassword reads m_isHidePhoto, so restore_isHidePhoto
     * has to come before it.
     */
    public void restore()
    {
    	// Kept in m_SharedPreference because the private restore_* helpers read from this field
    	// rather than taking a parameter.
    	m_SharedPreference = m_Context.getSharedPreferences(PREF_PHOTO_PRINT_INFO, Context.MODE_PRIVATE);
    	
    	// Each restore_* call below then overwrites its field. As a result, for String options an
    	// absent key ends as null, and only the password keeps the init empty string when hide
    	// photo is false.
    	initPhotoPrintInfo();
    	
    	restore_printServiceStatus();
    	restore_selectPhotoType();
    	restore_selectPhotoSize();
    	restore_selectPhotoSource();
    	restore_isAddDate();
    	restore_isAddWhiteBorder();
    	restore_isCSAddWhiteBorder();
    	restore_surfaceTexture();
    	restore_isHidePhoto();
    	restore_photoAlbumPassword();
    	restore_photoQuality();
    	restore_displayMode();
    }
    
    /**
     * Same steps as restore but against the per-group file, e.g. group 42 uses the file
     * PREF_PHOTO_PRINT_INFO42, so each cart entry keeps its own options.
     */
    public void restoreForShoppingCart(long lGroupId)
    {
    	m_SharedPreference = m_Context.getSharedPreferences(PREF_PHOTO_PRINT_INFO + lGroupId, Context.MODE_PRIVATE);
    	
    	initPhotoPrintInfo();
    	
    	restore_printServiceStatus();
    	restore_selectPhotoType();
    	restore_selectPhotoSize();
    	restore_selectPhotoSource();
    	restore_isAddDate();
    	restore_isAddWhiteBorder();
    	restore_isCSAddWhiteBorder();
    	restore_surfaceTexture();
    	restore_isHidePhoto();
    	restore_photoAlbumPassword();
    	restore_photoQuality();
    	restore_displayMode();
    }
    
    /**
     * Restores each cart entry in turn into this one instance. Each call replaces all restored
     * fields and flags, so afterwards the object reflects only the last entry and
     * m_SharedPreference points at that entry's file. An empty list changes nothing.
     */
    public void restoreForShoppingCartAll(ArrayList<HashMap<String, Object>> aShoppingCart)
    {
    	for(int i=0; i<aShoppingCart.size(); i++)
    	{
    		// Each map must hold a Long under "_id". A missing entry fails with
    		// NullPointerException when unboxed, and any other type fails with ClassCastException.
    		restoreForShoppingCart((Long)aShoppingCart.get(i).get("_id"));
    	}
    }
    
    private void restore_printServiceStatus()
    {
    	// The flag falls back to false, so an option never saved reads as not available even
    	// though its value field still gets a fallback.
    	available_printServiceStatus = m_SharedPreference.getBoolean(KEY_PRINT_SERVICE_STATUS + KEY_AVAILABLE, false);
    	// An absent key yields the null fallback, replacing the init value set moments earlier.
    	m_printServiceStatus = m_SharedPreference.getString(KEY_PRINT_SERVICE_STATUS, defValue_printServiceStatus);
    	
    	String sTemp = new String(
    				"restore: printServiceStatus = " + m_printServiceStatus + " (available = " + available_printServiceStatus + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_selectPhotoType()
    {
    	available_selectPhotoType = m_SharedPreference.getBoolean(KEY_SELECT_PHOTO_TYPE + KEY_AVAILABLE, false);
    	m_selectPhotoType = m_SharedPreference.getString(KEY_SELECT_PHOTO_TYPE, defValue_selectPhotoType);
    	
    	String sTemp = new String(
    				"restore: selectPhotoType = " + m_selectPhotoType + " (available = " + available_selectPhotoType + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_selectPhotoSize()
    {
    	available_selectPhotoSize = m_SharedPreference.getBoolean(KEY_SELECT_PHOTO_SIZE + KEY_AVAILABLE, false);
    	m_selectPhotoSize = m_SharedPreference.getString(KEY_SELECT_PHOTO_SIZE, defValue_selectPhotoSize);
    	
    	String sTemp = new String(
    				"restore: selectPhotoSize = " + m_selectPhotoSize + " (available = " + available_selectPhotoSize + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_selectPhotoSource()
    {
    	available_selectPhotoSource = m_SharedPreference.getBoolean(KEY_SELECT_PHOTO_SOURCE + KEY_AVAILABLE, false);
    	m_selectPhotoSource = m_SharedPreference.getString(KEY_SELECT_PHOTO_SOURCE, defValue_selectPhotoSource);
    	
    	String sTemp = new String(
				"restore: selectPhotoSource = " + m_selectPhotoSource + " (available = " + available_selectPhotoSource + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_isAddDate()
    {    	
    	// Boolean options fall back to false for both the flag and the value when the file lacks
    	// them.
    	available_isAddDate = m_SharedPreference.getBoolean(KEY_IS_ADD_DATE + KEY_AVAILABLE, false);
    	m_isAddDate = m_SharedPreference.getBoolean(KEY_IS_ADD_DATE, defValue_isAddDate);
    	
    	String sTemp = new String(
				"restore: isAddDate = " + m_isAddDate + " (available = " + available_isAddDate + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_isAddWhiteBorder()
    {    	
    	available_isAddWhiteBorder = m_SharedPreference.getBoolean(KEY_IS_ADD_WHITE_BORDER + KEY_AVAILABLE, false);
    	m_isAddWhiteBorder = m_SharedPreference.getBoolean(KEY_IS_ADD_WHITE_BORDER, defValue_isAddWhiteBorder);
    	
    	String sTemp = new String(
				"restore: isWhiteBorder = " + m_isAddWhiteBorder + " (available = " + available_isAddWhiteBorder + ")" );
    	LOG.i(sTemp);
    }

    private void restore_isCSAddWhiteBorder()
    {    	
    	available_isCSAddWhiteBorder = m_SharedPreference.getBoolean(KEY_IS_CS_ADD_WHITE_BORDER + KEY_AVAILABLE, false);
    	m_isCSAddWhiteBorder = m_SharedPreference.getBoolean(KEY_IS_CS_ADD_WHITE_BORDER, defValue_isCSAddWhiteBorder);
    	
    	String sTemp = new String(
				"restore: isCSWhiteBorder = " + m_isCSAddWhiteBorder + " (available = " + available_isCSAddWhiteBorder + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_surfaceTexture()
    {
    	available_surfaceTexture = m_SharedPreference.getBoolean(KEY_SURFACE_TEXTURE + KEY_AVAILABLE, false);
    	// Read straight into the field without going through setSurfaceTexture, so the value is
    	// whatever int was last saved.
    	m_surfaceTexture = m_SharedPreference.getInt(KEY_SURFACE_TEXTURE, defValue_surfaceTexture);
    	
    	String sTemp = new String(
				"restore: surfaceTexture = " + m_surfaceTexture + " (available = " + available_surfaceTexture + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_isHidePhoto()
    {    	
    	available_isHidePhoto = m_SharedPreference.getBoolean(KEY_IS_HIDE_PHOTO + KEY_AVAILABLE, false);
    	m_isHidePhoto = m_SharedPreference.getBoolean(KEY_IS_HIDE_PHOTO, defValue_isHidePhoto);
    	
    	String sTemp = new String(
				"restore: isHidePhoto = " + m_isHidePhoto + " (available = " + available_isHidePhoto + ")" );
    	LOG.i(sTemp);
    }
    
    /**
     * Relies on m_isHidePhoto having just been restored. When it is false, neither the password
     * nor its flag is touched: the password stays at the empty init value and the flag keeps
     * whatever it held before this restore. getPhotoAlbumPassword still refuses in that case
     * because it also checks m_isHidePhoto.
     */
    private void restore_photoAlbumPassword()
    {
    	if(m_isHidePhoto)
    	{
    		available_photoAlbumPassword = m_SharedPreference.getBoolean(KEY_PHOTO_ALBUM_PASSWORD + KEY_AVAILABLE, false);
    		m_photoAlbumPassword = m_SharedPreference.getString(KEY_PHOTO_ALBUM_PASSWORD, defValue_photoAlbumPassword);
    		
    		String sTemp = new String(
    					"restore: photoAlbumPassword (available = " + available_photoAlbumPassword + ")" );
        	LOG.i(sTemp);
    	}
    }
    
    private void restore_photoQuality()
    {
    	available_photoQuality = m_SharedPreference.getBoolean(KEY_PHOTO_QUALITY + KEY_AVAILABLE, false);
    	// Read without the (0, 1] check that setPhotoQuality applies; an absent key gives
    	// FULL_QUALITY 1.0.
    	m_photoQuality = m_SharedPreference.getFloat(KEY_PHOTO_QUALITY, defValue_photoQuality);

    	String sTemp = new String(
				"restore: photoQuality = " + m_photoQuality + "(available = " + available_photoQuality + ")" );
    	LOG.i(sTemp);
    }
    
    private void restore_displayMode()
    {
    	available_displayMode = m_SharedPreference.getBoolean(KEY_DISPLAY_MODE + KEY_AVAILABLE, false);
    	// An absent key falls back to DISPLAY_MODE_FILL, unlike the other String options, which
    	// fall back to null.
    	m_displayMode = m_SharedPreference.getString(KEY_DISPLAY_MODE, defValue_displayMode);
    	
    	String sTemp = new String(
				"restore: m_displayMode = " + m_displayMode + "(available = " + available_displayMode + ")" );
    	LOG.i(sTemp);
    }
    
    /**
     * Overwrites the shared file with the current in-memory options and their flags in one
     * synchronous commit.
     */
    public void save()
    {
    	m_SharedPreference = m_Context.getSharedPreferences(PREF_PHOTO_PRINT_INFO, Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = m_SharedPreference.edit();
    	
    	// An editor's clear() is applied before its puts at commit, so any key not written below
    	// disappears from the file. One example is the password and its flag while hide photo is
    	// false.
    	editor.clear();
    	
    	// The order of these calls does not change what is stored, since they all go into one
    	// editor and reach the file together at commit.
    	save_printServiceStatus(editor);
    	save_selectPhotoType(editor);
    	save_selectPhotoSize(editor);
    	save_selectPhotoSource(editor);
    	save_isAddDate(editor);
    	save_isAddWhiteBorder(editor);
    	save_isCSAddWhiteBorder(editor);
    	save_surfaceTexture(editor);
    	save_isHidePhoto(editor);
    	save_photoAlbumPassword(editor);
    	save_photoQuality(editor);
    	save_displayMode(editor);
    	
    	// commit writes synchronously on the calling thread and returns false on failure. Failure
    	// is only logged, so callers cannot tell whether the options reached storage.
    	boolean bIsSuccess = editor.commit();
    	if(!bIsSuccess)
    	{
    		LOG.e("save() -> commit fail!");
    	}
    	
    }
    
    /**
     * Same steps as save but into the per-group file chosen by lGroupId, so restoreForShoppingCart
     * with the same id reads these options back.
     */
    public void saveForShoppingCart(long lGroupId)
    {
    	m_SharedPreference = m_Context.getSharedPreferences(PREF_PHOTO_PRINT_INFO + lGroupId, Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = m_SharedPreference.edit();
    	
    	editor.clear();
    	
    	save_printServiceStatus(editor);
    	save_selectPhotoType(editor);
    	save_selectPhotoSize(editor);
    	save_selectPhotoSource(editor);
    	save_isAddDate(editor);
    	save_isAddWhiteBorder(editor);
    	save_isCSAddWhiteBorder(editor);
    	save_surfaceTexture(editor);
    	save_isHidePhoto(editor);
    	save_photoAlbumPassword(editor);
    	save_photoQuality(editor);
    	save_displayMode(editor);
    	
    	boolean bIsSuccess = editor.commit();
    	if(!bIsSuccess)
    	{
    		LOG.e("save() -> commit fail!");
    	}
    	
    }
    
    /**
     * Each save_* helper writes a flag and a value. A null String value, possible after restoring
     * from an empty file, makes putString drop the key rather than store anything.
     */
    private void save_printServiceStatus(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_PRINT_SERVICE_STATUS + KEY_AVAILABLE, available_printServiceStatus);    	
    	editor.putString(KEY_PRINT_SERVICE_STATUS, m_printServiceStatus);
    	
    	String sTemp = new String(
    				"save: printServiceStatus = " + m_printServiceStatus + " (available = " + available_printServiceStatus + ")" );
    	LOG.i(sTemp);
    }
    
    private void save_selectPhotoType(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_SELECT_PHOTO_TYPE + KEY_AVAILABLE, available_selectPhotoType);
    	editor.putString(KEY_SELECT_PHOTO_TYPE, m_selectPhotoType);
    	
    	String sTemp = new String(
    				"save: selectPhotoType = " + m_selectPhotoType + " (available = " + available_selectPhotoType + ")" );
    	LOG.i(sTemp);
    }
    
    private void save_selectPhotoSize(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_SELECT_PHOTO_SIZE + KEY_AVAILABLE, available_selectPhotoSize);
    	editor.putString(KEY_SELECT_PHOTO_SIZE, m_selectPhotoSize);
    	
    	String sTemp = new String(
    				"save: selectPhotoSize = " + m_selectPhotoSize + " (available = " + available_selectPhotoSize + ")" );
    	LOG.i(sTemp);
    }
    
    private void save_selectPhotoSource(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_SELECT_PHOTO_SOURCE + KEY_AVAILABLE, available_selectPhotoSource);    	
    	editor.putString(KEY_SELECT_PHOTO_SOURCE, m_selectPhotoSource);
    	
    	String sTemp = new String(
				"save: selectPhotoSource = " + m_selectPhotoSource + " (available = " + available_selectPhotoSource + ")" );
    	LOG.i(sTemp);
    }
    
    private void save_isAddDate(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_IS_ADD_DATE + KEY_AVAILABLE, available_isAddDate);
    	editor.putBoolean(KEY_IS_ADD_DATE, m_isAddDate);
    	
    	String sTemp = new String(
    				"save: isAddDate = " + m_isAddDate + " (available = " + available_isAddDate + ")" );
    	LOG.i(sTemp);
    	
    }
    
    private void save_isAddWhiteBorder(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_IS_ADD_WHITE_BORDER + KEY_AVAILABLE, available_isAddWhiteBorder);
    	editor.putBoolean(KEY_IS_ADD_WHITE_BORDER, m_isAddWhiteBorder);
    	
    	String sTemp = new String(
				"save: isAddWhiteBorder = " + m_isAddWhiteBorder + " (available = " + available_isAddWhiteBorder + ")" );
    	LOG.i(sTemp);
    	
    }

    private void save_isCSAddWhiteBorder(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_IS_CS_ADD_WHITE_BORDER + KEY_AVAILABLE, available_isCSAddWhiteBorder);
    	editor.putBoolean(KEY_IS_CS_ADD_WHITE_BORDER, m_isCSAddWhiteBorder);
    	
    	String sTemp = new String(
				"save: isAddWhiteBorder = " + m_isCSAddWhiteBorder + " (available = " + available_isCSAddWhiteBorder + ")" );
    	LOG.i(sTemp);
    	
    }
    
    private void save_surfaceTexture(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_SURFACE_TEXTURE + KEY_AVAILABLE, available_surfaceTexture);
    	editor.putInt(KEY_SURFACE_TEXTURE, m_surfaceTexture);
    	
    	String sTemp = new String(
				"save: surfaceTexture = " + m_surfaceTexture+ " (available = " + available_surfaceTexture + ")" );
    	LOG.i(sTemp);
    }
    
    private void save_isHidePhoto(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_IS_HIDE_PHOTO + KEY_AVAILABLE, available_isHidePhoto);
    	editor.putBoolean(KEY_IS_HIDE_PHOTO, m_isHidePhoto);
    	
    	String sTemp = new String(
				"save: isHidePhoto = " + m_isHidePhoto + " (available = " + available_isHidePhoto + ")" );
    	LOG.i(sTemp);
    }
    
    private void save_photoAlbumPassword(SharedPreferences.Editor editor)
    {
    	// Writes only while hide photo is true; otherwise the earlier editor.clear() leaves the
    	// file without a password or password flag.
    	if(m_isHidePhoto)
    	{
    		editor.putBoolean(KEY_PHOTO_ALBUM_PASSWORD + KEY_AVAILABLE, available_photoAlbumPassword);
    		editor.putString(KEY_PHOTO_ALBUM_PASSWORD, m_photoAlbumPassword);
    		
    		String sTemp = new String(
    					"save: photoAlbumPassword (available = " + available_photoAlbumPassword + ")" );
        	LOG.i(sTemp);
    	}
    }
    
    private void save_photoQuality(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_PHOTO_QUALITY + KEY_AVAILABLE, available_photoQuality);
        editor.putFloat(KEY_PHOTO_QUALITY, m_photoQuality);

        String sTemp = new String(
				"save: photoQuality = " + m_photoQuality + " (available = " + available_photoQuality + ")" );
        LOG.i(sTemp);
    }
    
    private void save_displayMode(SharedPreferences.Editor editor)
    {
    	editor.putBoolean(KEY_DISPLAY_MODE + KEY_AVAILABLE, available_displayMode);
    	editor.putString(KEY_DISPLAY_MODE, m_displayMode);
    	
    	String sTemp = new String(
    				"save: displayMode = " + m_displayMode + "(available = " + available_displayMode + ")" );
    	LOG.i(sTemp);
    }
    
    /**
     * Resets values and flags, then empties the shared file. After this, every getter throws until
     * a setter or restore marks its option available again.
     */
    public void clear()
    {
    	initPhotoPrintInfo();
    	initAvailable();
    	
    	// Also repoints m_SharedPreference at the shared file, so it no longer refers to whatever
    	// file the last restore or save used.
    	m_SharedPreference = m_Context.getSharedPreferences(PREF_PHOTO_PRINT_INFO, Context.MODE_PRIVATE);
    	    	    	
    	SharedPreferences.Editor editor = m_SharedPreference.edit();    	
    	editor.clear();
    	
    	boolean bIsSuccess = editor.commit();
    	if(!bIsSuccess)
    	{
    		LOG.e("clear() -> commit fail");
    	}
    	
    }   
    
    /**
     * Per-group form of clear: only the file for lGroupId is emptied, while other groups' files
     * and the shared file are kept.
     */
    public void clearForShoppingCart(long lGroupId)
    {
    	initPhotoPrintInfo();
    	initAvailable();
    	
    	m_SharedPreference = m_Context.getSharedPreferences(PREF_PHOTO_PRINT_INFO + lGroupId, Context.MODE_PRIVATE);
    	    	    	
    	SharedPreferences.Editor editor = m_SharedPreference.edit();    	
    	editor.clear();
    	
    	boolean bIsSuccess = editor.commit();
    	if(!bIsSuccess)
    	{
    		LOG.e("clear() -> commit fail");
    	}
    	
    }
    
    /**
     * The available_* accessors let callers test a flag before calling a getter that would
     * otherwise throw.
     */
    public boolean available_PrintServiceStatus()
	{
		return available_printServiceStatus;
	}
	
	public boolean available_SelectPhotoType()
	{
		return available_selectPhotoType;
	}
	
	public boolean available_SelectPhotoSize()
	{
		return available_selectPhotoSize;
	}
	
	public boolean available_SelectPhotoSource()
	{
		return available_selectPhotoSource;
	}
	
	public boolean available_IsAddDate()
	{
		return available_isAddDate;
	}
	
	public boolean available_IsAddWhiteBorder()
	{
		return available_isAddWhiteBorder;
	}

	public boolean available_IsCSAddWhiteBorder()
	{
		return available_isCSAddWhiteBorder;
	}

	public boolean available_SurfaceTexture()
	{
		return available_surfaceTexture;
	}
	
	public boolean available_IsHidePhoto()
	{
		return available_isHidePhoto;
	}
	
	public boolean available_PhotoAlbumPassword()
	{
		return available_photoAlbumPassword;
	}
	
	public boolean available_PhotoQuality()
	{
		return available_photoQuality;
	}
	
	public boolean available_DisplayMode()
	{
		return available_displayMode;
	}
	
	/**
	 * Throws IllegalArgumentException while the flag is false; otherwise returns a new String copy
	 * of the value, so callers never hold the field itself.
	 */
	public String getPrintServiceStatus()
	{
		if(!available_printServiceStatus) throw new IllegalArgumentException("Not available!");
		return new String(m_printServiceStatus);
	}
	
	public String getSelectPhotoType()
	{
		if(!available_selectPhotoType) throw new IllegalArgumentException("Not available!");
		return new String(m_selectPhotoType);
	}
	
	public String getSelectPhotoSize()
	{
		if(!available_selectPhotoSize) throw new IllegalArgumentException("Not available!");
		return new String(m_selectPhotoSize);
	}
	
	public String getSelectPhotoSource()
	{
		if(!available_selectPhotoSource) throw new IllegalArgumentException("Not available!");
		return new String(m_selectPhotoSource);
	}
	
	public boolean getIsAddDate()
	{
		if(!available_isAddDate) throw new IllegalArgumentException("Not available!");
		return m_isAddDate;
	}
	
	public boolean getIsAddWhiteBorder()
	{
		if(!available_isAddWhiteBorder) throw new IllegalArgumentException("Not available!");
		return m_isAddWhiteBorder;
	}

	public boolean getIsCSAddWhiteBorder()
	{
		if(!available_isCSAddWhiteBorder) throw new IllegalArgumentException("Not available!");
		return m_isCSAddWhiteBorder;
	}

	public int getSurfaceTexture()
	{
		if(!available_surfaceTexture) throw new IllegalArgumentException("Not available!");
		return m_surfaceTexture;
	}
	
	public boolean getIsHidePhoto()
	{
		if(!available_isHidePhoto) throw new IllegalArgumentException("Not available!");
		return m_isHidePhoto;
	}
	
	/**
	 * Needs both its own flag and hide photo set to true, and either one missing throws. For
	 * example, a password set earlier becomes unreadable once setIsHidePhoto(false) is called.
	 */
	public String getPhotoAlbumPassword()
	{
		if(!available_photoAlbumPassword) throw new IllegalArgumentException("Not available!");
		if(!m_isHidePhoto) throw new IllegalArgumentException("Hide photo = false, no password!");
		return new String(m_photoAlbumPassword);
	}
	
	public float getPhotoQuality()
	{
		if(!available_photoQuality) throw new IllegalArgumentException("Not available!");
		return m_photoQuality;
	}
	
	public String getDisplayMode()
	{
		if(!available_displayMode) throw new IllegalArgumentException("Not available!");
		return new String(m_displayMode);
	}
	
	/**
	 * A null argument throws NullPointerException from equals. Any other unlisted string throws
	 * IllegalArgumentException and leaves the old value and flag as they were.
	 */
	public void setPrintServiceStatus(String sValue)
	{
		if(sValue.equals(PRINT_SERVICE_ONLINE_PRINT) || sValue.equals(PRINT_SERVICE_KIOSK_PRINT))
		{
			m_printServiceStatus = sValue;
			available_printServiceStatus = true;
		}
		else throw new IllegalArgumentException("No such print service status: " + sValue);
	}
	
	/**
	 * Accepts the general and ID photo types only; TYPE_BORDER, although listed in photoTypeList,
	 * is rejected with IllegalArgumentException.
	 */
	public void setSelectPhotoType(String sValue)
	{
		if(sValue.equals(TYPE_GENERAL_PHOTO) ||
			sValue.equals(TYPE_ID_PHOTO))
		{
			m_selectPhotoType = sValue;
			available_selectPhotoType = true;
			LOG.i("[setSelectPhotoType] m_selectPhotoType = " + m_selectPhotoType);
		}
		else throw new IllegalArgumentException("No such photo type: " + sValue);
		
	}
	
	/**
	 * The match uses equals, so case matters: "card" is rejected while "Card" is accepted.
	 */
	public void setSelectPhotoSize(String sValue)
	{
		if(sValue.equals(SIZE_4X6) ||
			sValue.equals(SIZE_6X8) ||
			sValue.equals(SIZE_Card) ||
			sValue.equals(SIZE_OneInch) ||
			sValue.equals(SIZE_TwoInches) ||
			sValue.equals(SIZE_USAVisa))
		{
			m_selectPhotoSize = sValue;
			available_selectPhotoSize = true;
			LOG.i("[setSelectPhotoSize] m_selectPhotoSize = " + m_selectPhotoSize);
		}
		else throw new IllegalArgumentException("No such photo size: " + sValue);
		
	}
	
	public void setSelectPhotoSource(String sValue)
	{
		if(sValue.equals(SOURCE_MOBLIE_ALBUM) ||
			sValue.equals(SOURCE_CLOUD_ALBUM) ||
			sValue.equals(SOURCE_SHARE_PHOTO))
		{
			m_selectPhotoSource = sValue;
			available_selectPhotoSource = true;
			LOG.i("[setSelectPhotoSource] m_selectPhotoSource = " + m_selectPhotoSource);
		}
		else throw new IllegalArgumentException("No such photo source: " + sValue);
	}
	
	/**
	 * Boolean options need no validation, so their setters always succeed and raise the flag.
	 */
	public void setIsAddDate(boolean bValue)
	{
		m_isAddDate = bValue;
		available_isAddDate = true;
	}
	
	public void setIsAddWhiteBorder(boolean bValue)
	{
		m_isAddWhiteBorder = bValue;
		available_isAddWhiteBorder = true;
	}

	public void setIsCSAddWhiteBorder(boolean bValue)
	{
		m_isCSAddWhiteBorder = bValue;
		available_isCSAddWhiteBorder = true;
	}

	/**
	 * Only 0 and 1 pass; for example, 2 throws and the previous texture and flag stay as they
	 * were.
	 */
	public void setSurfaceTexture(int iValue)
	{
		if(iValue == SURFACE_TEXTURE_GLOSSY || iValue == SURFACE_TEXTURE_FOGGY)
		{
			m_surfaceTexture = iValue;
			available_surfaceTexture = true;
		}
		else
		{
			throw new IllegalArgumentException("No such surface texture!");
		}
	}
	
	/**
	 * These shortcuts go through setSurfaceTexture, so they also raise the texture flag.
	 */
	public void setGlossy()
	{
		setSurfaceTexture(SURFACE_TEXTURE_GLOSSY);
	}

	public void setFoggy()
	{
		setSurfaceTexture(SURFACE_TEXTURE_FOGGY);
	}
	
	/**
	 * This value decides whether the password can be set, read, saved and restored. Setting it to
	 * false does not erase the in-memory password field.
	 */
	public void setIsHidePhoto(boolean bValue)
	{
		m_isHidePhoto = bValue;
		available_isHidePhoto = true;
	}
	
	/**
	 * Hide photo must already be true. The value itself is not checked, so an empty or null string
	 * is accepted as given.
	 */
	public void setPhotoAlbumPassword(String sValue)
	{
		if(!m_isHidePhoto) throw new IllegalArgumentException("Hide photo = false, no password!");
		m_photoAlbumPassword = sValue;
		available_photoAlbumPassword = true;
	}
	
	/**
	 * For example, 0.8 and 1.0 are accepted, while 0.0 and 1.5 throw and leave the previous
	 * quality in place.
	 */
	public void setPhotoQuality(float fQuality)
	{
		LOG.d("setPhotoQuality( " + fQuality + " )");
		if(fQuality <= 0.0f || fQuality > FULL_QUALITY)
		{
			throw new IllegalArgumentException("Illegal quality value!");
		}
		else
		{
			m_photoQuality = fQuality;
			available_photoQuality = true;
		}
	}
	
	public void setDisplayMode(String sDisplayMode)
	{
		if(sDisplayMode.equals(DISPLAY_MODE_FILL) ||
			sDisplayMode.equals(DISPLAY_MODE_ORIGIN))
		{
			m_displayMode = sDisplayMode;
			available_displayMode = true;
			LOG.i("[setDisplayMode] m_displayMode = " + m_displayMode);
		}
		else throw new IllegalArgumentException("No such display mode: " + sDisplayMode);
		
	}
	
	/**
	 * Unlike initPhotoPrintInfo, the init* methods go through the setters, so each one also marks
	 * its option available.
	 */
	public void initPrintServiceStatus()
	{
		setPrintServiceStatus(initValue_printServiceStatus);
	}
	
	public void initSelectPhotoType()
	{
		setSelectPhotoType(initValue_selectPhotoType);
	}
	
	public void initSelectPhotoSize()
	{
		setSelectPhotoSize(initValue_selectPhotoSize);
	}
	
	public void initSelectPhotoSource()
	{
		setSelectPhotoSource(initValue_selectPhotoSource);
	}
	
	public void initIsAddDate()
	{
		setIsAddDate(initValue_isAddDate);
	}
	
	public void initIsAddWhiteBorder()
	{
		setIsAddWhiteBorder(initValue_isAddWhiteBorder);
	}

	public void initIsCSAddWhiteBorder()
	{
		setIsCSAddWhiteBorder(initValue_isAddWhiteBorder);
	}

	public void initSurfaceTexture()
	{
		setSurfaceTexture(initValue_surfaceTexture);
	}
	
	public void initIsHidePhoto()
	{
		setIsHidePhoto(initValue_isHidePhoto);
	}
	
	/**
	 * Skips the call when hide photo is false, since setPhotoAlbumPassword would throw in that
	 * state.
	 */
	public void initPhotoAlbumPassword()
	{
		if(m_isHidePhoto) setPhotoAlbumPassword(initValue_photoAlbumPassword);
	}
	
	public void initPhotoQuality()
	{
		setPhotoQuality(initValue_photoQuality);
	}
	
	public void initDisplayMode()
	{
		setDisplayMode(initValue_displayMode);
	}
	
	/**
	 * Returns a new copy of the constant on each call.
	 */
	public static final String getSize4x6()
	{
		return new String(SIZE_4X6);
	}
	
	public static final String getSize6x8()
	{
		return new String(SIZE_6X8);
	}

	/**
	 * Reads a separate preferences file that this class never writes. A stored 0 and a missing key
	 * both count as online print, and any other int counts as not.
	 */
	public boolean isCurrentFlowOnlinePrint()
	{
		SharedPreferences spConfig = m_Context.getSharedPreferences("PREFERENCE_ONLINE_PRINT_OPTION", Context.MODE_PRIVATE);
		int iResult = spConfig.getInt("KEY_CURRENT_FLOW", 0);
		LOG.d("[isCurrentFlowOnlinePrint] iResult = " + iResult);
		
		return iResult==0;
	}
	
	/**
	 * Returns the stored int unchanged, or 0 when the key is missing; this class does not map it
	 * onto photoSourceList.
	 */
	public int getCurrentImageSource()
	{
		SharedPreferences spConfig = m_Context.getSharedPreferences("PREFERENCE_ONLINE_PRINT_OPTION", Context.MODE_PRIVATE);
		int iResult = spConfig.getInt("KEY_SOURCE_ALBUM", 0);
		LOG.d("[getCurrentImageSource] iResult = " + iResult);
		
		return iResult;
	}
}
