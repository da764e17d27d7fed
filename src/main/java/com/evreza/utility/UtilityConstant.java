package com.evreza.utility;

/**
 * Shared constants. The SERVER_RESPONSE values are matched against the number that
 * UtilityWebChromeClient parses from a page's alert message, so each value must stay distinct.
 * Only STORE_ORDER_SUCCESS and HOME_ORDER_SUCCESS are acted on there; any other code is logged as
 * unknown.
 */
public class UtilityConstant
{
    /**
     * Get upload status from server
     */
    //url content received count
    public static final int SERVER_RESPONSE_RECEIVE_COUNT = 2;
    //show alert dialog
    public static final int SERVER_RESPONSE_SHOW_DIALOG = 1;
    //clear all web cookie
    public static final int SERVER_RESPONSE_CLEAR_ALL_COOKIE = 3;
    //disable javascript
    public static final int SERVER_RESPONSE_DISABLE_JAVA_SCRIPT = 4;
    //start download url
    public static final int SERVER_RESPONSE_DOWNLOAD_URL = 5;
    //get order via server
    public static final int SERVER_RESPONSE_GET_ORDER = 6;
    //pay finish
    public static final int SERVER_RESPONSE_PAY_FINISH = 7;
    //pay cancel
    public static final int SERVER_RESPONSE_PAY_CANCEL = 8;
    //browse account verify
    public static final int SERVER_RESPONSE_ACCOUNT_VERIFY = 9;
    //browse user logout
    public static final int SERVER_RESPONSE_USER_LOGOUT = 10;
    //user click start upload flow button
    public static final int SERVER_RESPONSE_START_UPLOAD_FLOW = 11;
    //user click web browse back button
    public static final int SERVER_RESPONSE_BACK_BUTTON_PRESS = 12;
    //user start upload photo
    public static final int SERVER_RESPONSE_START_UPLOAD_IMAGE = 13;
    //user account have something wrong and have popup dialog
    public static final int SERVER_RESPONSE_USER_INFO_ERROR = 20;

    //user favorites show take way order page
    public static final int SERVER_RESPONSE_SHOW_TAKEWAY_WEB = 21;
    //store/take way hide
    public static final int SERVER_RESPONSE_STORE_HIDE = 22;
    public static final int SERVER_RESPONSE_HOME_HIDE = 23;
    //store/take way visible
    public static final int SERVER_RESPONSE_STORE_NOHIDE = 24;
    public static final int SERVER_RESPONSE_HOME_NOHIDE = 25;
    //home edit reupload success
    public static final int SERVER_RESPONSE_REUPLOAD_SUCCESS = 26;
    //home edit reupload fail
    public static final int SERVER_RESPONSE_REUPLOAD_FAIL = 27;
    //shop order success
    public static final int SERVER_RESPONSE_STORE_ORDER_SUCCESS = 28;
    //home order success
    public static final int SERVER_RESPONSE_HOME_ORDER_SUCCESS = 29;

    public static final int THUMBNAIL_DIMENSION = 96;

    /**
     * UtilityWebViewClient keeps its own private copy of this path rather than reading this
     * constant, so change both together.
     */
    public static final String NO_CONNECTION_PATH = "file:///android_asset/LIKODA_NO_CONNECTION/interneterror.html";

    public static final String ONLINE_LIKODA_WEB_PATH = "https://www.printweb.example";
    public static final String ONLINE_LIKODA_API_PATH = "http://api.printapi.example";
    /**
     * onJsAlert builds order-check URLs as this value plus "/mlikoda/...". Keep it without a
     * trailing slash, or the URL gets a double slash.
     */
    public static final String ONLINE_PRINFAN_WEB_PATH = "https://www.printweb.example";

    /**
     * Folder name
     */
    public static final String FOLDER_TEMP = "temp";
    /**
     * This and FOLDER_TEMP equal the "/temp" and "/Likoda" literals that UtilityFolderFunction
     * deletes. Those literals do not read these constants, so a rename here does not change what
     * gets deleted.
     */
    public static final String FOLDER_LIKODA = "Likoda";
    public static final String FOLDER_H_ID_PHOTO = "hidphoto";
    public static final String FOLDER_EDIT_IMG = "EDIT_IMG";

    public static final String FOLDER_4x6 = "4x6";
    public static final String FOLDER_6x8 = "6x8";
    public static final String FOLDER_25x35mm_2x5 = "25x35mm(2x5)";
    public static final String FOLDER_35x45mm_2x4 = "35x45mm(2x4)";
    public static final String FOLDER_51x51mm_1x2 = "51x51mm(1x2)";

    /**
     * LIKODA id is flow id, it is the parent folder of these files below
     */
    public static final String HITI_EDIT = "HITI_EDIT";

    /**
     * Name of the per-flow folder that holds the collage and thumbnail files below.
     */
    public static final String LIKODA_ID = "LIKODA_ID";
    public static final String LIKODA_COLLAGE_FILE = "LIKODA_COLLAGE_FILE.png";
    public static final String LIKODA_COLLAGE_PREVIEW_FILE = "LIKODA_COLLAGE_PREVIEW_FILE.png";

    public static final String LIKODA_GENERAL_THUMBNAIL_FILE = "LIKODA_GENERAL_THUMBNAIL.jpeg";
    public static final String LIKODA_ID_THUMBNAIL_FILE = "LIKODA_ID_THUMBNAIL.jpeg";



    //BORDER FOLDER
    public static final String BORDER_ROOT_PATH = "LIKODA_BORDER";
    public static final String H_BORDER_PATH = "hborder";
    public static final String V_BORDER_PATH = "vborder";

    //CONFIG FOLDER
    public static final String CONFIG = "config";
    public static final String THUMB = "thumb";
    public static final String CATTHUMB = "catthumb";

    //NetworkStatus
    public static final String CHANNEL_1 = "Channel=1";

}
