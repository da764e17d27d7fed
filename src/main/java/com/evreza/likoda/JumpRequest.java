/*
 * Gathers integer codes and string keys as public compile-time constants, so other classes can
 * share one value by name instead of repeating literals. The integers fall into loose numbered
 * groups, and every value listed is distinct, so a handler that switches on a code can tell each
 * one apart. Each string constant's value is the same as its own name. Because these are static
 * final primitives and strings, Java inlines them into the classes that use them, so a changed
 * value only takes effect where that code is compiled again.
 */
package com.evreza.likoda;

/**
 * Jump Request Code
 */

public class JumpRequest {

    /**
     * Codes 11 to 20 form one consecutive block. When adding a code, check the whole class,
     * because later blocks are not in numeric order.
     */
    public static final int SELECT_ALBUMS_JUMP_REQUEST = 11;
    public static final int SELECT_ALBUM_JUMP_REQUEST = 12;
    public static final int POOL_JUMP_REQUEST = 13;
    public static final int VIEW_IMAGE_JUMP_REQUEST = 14;
    public static final int OPEN_WIFI_JUMP_REQUEST = 15;
    public static final int SELECT_PRINTER_JUMP_REQUEST = 16;
    public static final int PRINT_PHOTO_JUMP_REQUEST = 17;
    public static final int OPEN_CAMARA_JUMP_REQUEST = 18;
    public static final int SELECT_SOURCE_ALBUM_JUMP_REQUEST = 19;
    public static final int SELECT_SOURCE_CLOUD_ALBUM_JUMP_REQUEST = 20;

    /**
     * These codes are named after screens rather than actions. The block runs from 21 to 35, and
     * 27 is left unused.
     */
    public static final int IllustrateActivity = 21;
    public static final int OnlinePrintActivity = 22;
    public static final int AlbumActivity = 23;
    public static final int GalleryActivity = 24;
    public static final int PrintOptionSettingActivity = 25;
    public static final int PhotoEditorActivity = 26;
    public static final int PhotoInformationActivity = 28;
    public static final int CardStickerOptionSettingActivity = 29;
    public static final int HandMadeAlbumOptionSettingActivity = 30;
    public static final int IllustrateHandmadeAlbumActivity = 31;
    public static final int IllustrateCardStickerActivity = 32;
    public static final int ONLINE_PRINT_SELECT_SOURCE_ALBUM_JUMP_REQUEST = 33;
    public static final int HANDMADE_ALBUM_COVER_SELECTION_REQUEST = 34;
    public static final int SettingActivity = 35;
    public static final int	OPEN_LOGIN_INFO_JUMP_REQUEST =	40;		// 開啟登入資訊頁面
    public static final int	OPEN_REGISTER_PAGE_REQUEST =	41;		// 開啟註冊頁面
    public static final int	OPEN_LOGIN_PAGE_REQUEST =	42;		    // 開啟登入頁面
    public static final int	OPEN_NAVIGATION_DRAWER_JUMP_REQUEST =	43;		// 開啟左方列表功能

    /**
     * 46, 47 and 48 follow the 40 to 43 block. Values 44 and 45 are unused.
     */
    public static final int USE_NOW = 46;

    public static final int MAIN_ACTIVITY = 47;
    public static final int ABOUT_ACTIVITY = 48;

    /**
     * 50 and 51 give the two photo kinds distinct codes, which a switch can use to branch between
     * them.
     */
    public static final int GENERAL_PHOTO = 50;
    public static final int ID_PHOTO = 51;


    public static final int ADD_TO_SHOPPING_CART =	60;

    public static final int CANCEL_PRINT = 	61;		// 離開 線上列印 頁面

    public static final int CLICK_BACK = 62;

	public static final int ABOUT_FAQ = 65;

    /**
     * 55 and 56 are declared after 65 although they are numerically lower. Scan all entries, not
     * just nearby lines, before picking a new number.
     */
    public static final int CLOUD_PRINT = 	55;		// 列印選擇 cloud print
	public static final int KIOSK_PRINT = 	56;		// 列印選擇 kiosk

    public static final int	ORDER_TRACKING_REQUEST_STORE =	132;	// 訂單追蹤-商品選擇
    public static final int	ORDER_TRACKING_REQUEST_HOME =	133;	// 訂單追蹤-回 home 頁

	/**
	 * Codes 103 to 108 run consecutively, and 111 is set apart from them.
	 */
	public static final int	SIZE_SOURCE_REQUEST = 103;		//   photo size
	public static final int	ALBUM_REQUEST = 104;			//   phone album
	public static final int	GALLERY_REQUEST = 105;			//   phone gallery

	public static final int	PHOTO_GENERAL_PREVIEW_REQUEST = 106;
	public static final int	PHOTO_ID_PREVIEW_REQUEST = 107;
	public static final int	PHOTO_PRINT_CHECK_REQUEST = 108;

    public static final int POOL_REQUEST = 111;

    public static final int HOME_REQUEST = 131;		// orderTracking 回上一頁處理用

    /**
     * The shopping-cart variants take 121 to 126, which keeps them apart from the 103 to 108 codes
     * with similar names.
     */
    public static final int	SHOPPINGCART_SIZE_SOURCE_REQUEST = 121;		//   shoppingCart photo size
    public static final int	SHOPPINGCART_ALBUM_REQUEST = 122;			//   shoppingCart phone album

    public static final int	SHOPPINGCART_PHOTO_PRINT_CHECK_REQUEST = 123;
    public static final int	SHOPPINGCART_PHOTO_GENERAL_PREVIEW_REQUEST = 124;
    public static final int	SHOPPINGCART_PHOTO_ID_PREVIEW_REQUEST = 125;
    public static final int	SHOPPINGCART_PAY = 126;

    /**
     * 150 to 152 are settings-related codes, and 141 and 142 below sit numerically between the 131
     * to 133 group and this one.
     */
    public static final int	WRITE_SETTING_REQUEST = 150;
    public static final int	LOCATION_SETTING_REQUEST = 151;
    public static final int ENABLE_WIFI_REQUEST = 152;

    public static final int ABOUT_SEND_MAIL_REQUEST = 141;
    public static final int ABOUT_SEND_MAIL_SUCCESS_REQUEST = 142;

    /**
     * From here on the constants are strings. Each value equals its constant's name, so renaming a
     * constant does not change the stored or passed key unless the string value is edited too.
     */
    public static final String GCM_URL_PARAM = "GCM_URL_PARAM";

    public static final String NAVIGATION_DRAWER_SELECTITEM = "NAVIGATION_DRAWER_SELECTITEM";
    public static final String KEY_IS_JUMP_GENERAL_PHOTO = "KEY_IS_JUMP_GENERAL_PHOTO";

    public static final String BUNDLE_M_FROM_WHERE = "BUNDLE_M_FROM_WHERE";

    public static final String KEY_ISCHECK = "KEY_ISCHECK";
    public static final String KEY_ISINITIAL = "KEY_ISINITIAL";

    public static final String PHOTO_TYPE = "PHOTO_TYPE";

    public static final String KEY_IS_BY_CHANNEL_1 = "KEY_IS_BY_CHANNEL_1";
    public static final String PRINT_WAY = "PRINT_WAY";

    public static final String SHARE_IMSGE_ID = "SHARE_IMSGE_ID";
    public static final String SHARE_IMSGE_PATH = "SHARE_IMSGE_PATH";

    /**
     * If a PREF_ key is edited, data already stored under the old string can no longer be found
     * under the new one.
     */
    public static final String PREF_INITIAL_DIALOG = "PREF_INITIAL_DIALOG";
    public static final String PREF_CHANNEL = "PREF_CHANNEL";
    public static final String PREF_CHECK_NETWORK_DIALOG = "PREF_CHECK_NETWORK_DIALOG";

    public static final String SELECT_PRINT_CHECK = "SELECT_PRINT_CHECK";

    public static final String START_BY_SHARE = "START_BY_SHARE";


    //LOGIN_PREVIEW_PAGE
    public static final String LOGIN_PREVIEW_PAGE = "LOGIN_PREVIEW_PAGE";
    public static final String PREF_LOGIN_PREVIEW_ACTIVITY = "PREF_LOGIN_PREVIEW_ACTIVITY";

    public static final String WHERE_COME_LOGIN_PREVIEW_PAGE = "WHERE_COME_LOGIN_PREVIEW_PAGE";

    //WEBVIEW_CONTENT
    public static final String WEBVIEW_CONTENT = "WEBVIEW_CONTENT";

    /**
     * As with the other string keys, any sender and receiver must use the same constant for a
     * value to arrive.
     */
    public static final String SHOPPINGCART_EDIT_BACK = "SHOPPINGCART_EDIT_BACK";

    public static final String SHOPPINGCART_IS_GET_BUNDLE = "SHOPPINGCART_IS_GET_BUNDLE";
}
