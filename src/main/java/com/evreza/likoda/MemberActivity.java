/*
 * Hosts one WebView, plus a HitiWebView used for login and registration, and drives the ordering,
 * photo-upload and store-finder flows by reacting to page events. onCreate restores the print
 * options, reads the BUNDLE_M_FROM_WHERE extra into m_iFromWhere and builds the UI. setupWebView
 * then waits for the phone-state permission before loadUrl_dispatcher picks one loadUrl_* loader
 * for the current path. Pages send commands back through JavaScript alert() messages carrying a
 * numeric attribute; onJsAlert parses it and starts uploads, payment completion, login, logout or
 * navigation. m_iFromWhere, m_bEnableBack and m_bEnableBackPage are state shared by the loaders,
 * the page callbacks and back handling.
 */
package com.evreza.likoda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evreza.AppInfo.AppInfo;
import com.evreza.debug.LogManager;
import com.evreza.io.OnlinePrintUploadShoppingCart;
import com.evreza.io.OnlinePrintUploader;
import com.evreza.jni.hello.Hello;
import com.evreza.jumpinfo.JumpInfoUtility;
import com.evreza.location.LocationTracker;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.ui.hitiwebview.HitiWebView;
import com.evreza.ui.hitiwebview.HitiWebViewListener;
import com.evreza.utility.Install.ZIP_AND_COPY_INSTALLER_ERROR;
import com.evreza.utility.UserInfo;
import com.evreza.utility.UtilityConstant;
import com.evreza.web.download.WEB_DOWNLOAD_ERROR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "DefaultLocale", "JavascriptInterface" })
public class MemberActivity extends Activity {

	// Number of handmade-album slots that loadUrl_HandMadeAlbum scans.
	// getAmountFromHandMadeAlbumIndex maps indexes 0 to 3 onto the four
	// BUNDLE_HANDMADE_ALBUM_n_AMOUNT extras, so this count and that switch must change together.
	private final int HANDMADE_ALBUM_AMOUNT = 4;

	// Base of the server URLs, taken from the system property "likoda.orderserver" when it is set.
	// The order-tracking, select-album, card-sticker and handmade-album URLs are built on it.
	// isServicePage compares an alert's page against its scheme and host. The store-finder loaders
	// and the upload timeout check use literal URLs, so changing the property does not move those.
	private final String HITI_WEB_PATH = System.getProperty("likoda.orderserver", "https://www.photo-service.example");
	// Marker text for outside links. shouldOverrideUrlLoading sends any URL containing it to
	// ADBrowserInternet, which opens everything after the marker in an external app.
	private final String LIKODA_AD_URL = "LIKODA_AD_URL_";

	private final String CLOUD_ALBUM_PATH = "https://www.photo-service.example/mobile/album/useralbumpersonal/browser/app";
	private final String WHERE_TO_USE_PATH = "https://www.photo-service.example/mobile/info/store/browser/app";
	// Local asset page loaded by loadUrl_About, so that page needs no network.
	private final String ABOUT_PATH = "file:///android_asset/LIKODA_ABOUT/index.html";

	// URL pieces joined by the get*Url builders in this order: base, SELECT_ALBUM_PATH, "is_mask/"
	// plus Y or N, "/is_border/" plus a flag, "/is_addDate/" plus a flag, "/item_type/" plus a
	// number, then "/?browser_type=app".
	private final String SELECT_ALBUM_PATH = "/mobile/onlineshop/selectalbum/";

	private final String IS_MASK_PATH = "is_mask/";
	private final String IS_BORDER_PATH = "/is_border/";
	private final String IS_ADD_DATE_PATH = "/is_addDate/";
	private final String ITEM_TYPE_PATH = "/item_type/";
	private final String BROWSER_TYPE_APP_PATH = "/?browser_type=app";
	// The saved URL keeps "selectalbum". The loaded URL has its first "selectalbum" replaced by
	// "initonlineshop" through replaceFirst. The preference therefore holds the select page, while
	// the first request goes to the init page.
	private final String SELECT_ALBUM = "selectalbum";
	private final String INIT_PATH = "initonlineshop";
	// Built from the base at construction; loadUrl_OrderTracking appends "/data/<login string>"
	// when a login string exists.
	private final String ORDER_TRACKING_PATH = HITI_WEB_PATH + "/mobile/pay/orderlist/browser_type/app";

	// Intent extra holding the name of a MEMBER_ACTIVITY_LOAD_PATH constant. onCreate turns it
	// into the enum with valueOf, so a name that is not a constant throws
	// IllegalArgumentException. Without the extra the flow stays GO_TO_MEMBER.
	public static final String BUNDLE_M_FROM_WHERE = "BUNDLE_M_FROM_WHERE";
	public static final String BUNDLE_SELECT_ALBUM_IS_MASK = "BUNDLE_SELECT_ALBUM_IS_MASK";
	public static final String BUNDLE_SELECT_ALBUM_IS_BORDER = "BUNDLE_SELECT_ALBUM_IS_BORDER";
	public static final String BUNDLE_SELECT_ALBUM_IS_ADDDATE = "BUNDLE_SELECT_ALBUM_IS_ADDDATE";
	public static final String BUNDLE_SELECT_ALBUM_PHOTO_TYPE = "BUNDLE_SELECT_ALBUM_PHOTO_TYPE";
	// Int extras giving the count for each handmade-album slot; 0 or absent means the slot adds
	// nothing to the URL.
	public static final String BUNDLE_HANDMADE_ALBUM_1_AMOUNT = "BUNDLE_HANDMADE_ALBUM_1_AMOUNT";
	public static final String BUNDLE_HANDMADE_ALBUM_2_AMOUNT = "BUNDLE_HANDMADE_ALBUM_2_AMOUNT";
	public static final String BUNDLE_HANDMADE_ALBUM_3_AMOUNT = "BUNDLE_HANDMADE_ALBUM_3_AMOUNT";
	public static final String BUNDLE_HANDMADE_ALBUM_4_AMOUNT = "BUNDLE_HANDMADE_ALBUM_4_AMOUNT";
	// String extra, not a boolean: isCardStickerWhiteBorder treats only "1" as a white border.
	public static final String BUNDLE_CARD_STICKER_IS_WHITE_BORDER = "BUNDLE_CARD_STICKER_IS_WHITE_BORDER";
	public static final String BUNDLE_PRINT_OPTION_FROM_WHERE = "BUNDLE_PRINT_OPTION_FROM_WHERE";
	public static final String BUNDLE_COVER_PATH = "BUNDLE_COVER_PATH";
	public static final String BUNDLE_COVER_ID = "BUNDLE_COVER_ID";

	/***** Preference *****/
	public static final String PREFERENCE_PRINT_OPTION = "PREFERENCE_PRINT_OPTION";
	// Only key kept in PREFERENCE_PRINT_OPTION, because saveUrl2Preference clears the whole file
	// before writing it. It is read back by loadUrl_LastPage and by onPageFinished.
	public static final String KEY_LAST_PAGE_URL = "KEY_LAST_PAGE_URL";

	/***** Source of Album *****/
	public static final String KEY_SOURCE_ALBUM = "KEY_SOURCE_ALBUM";
	public static final int VALUE_SOURCE_ALBUM_SMARTPHONE = 0;
	public static final int VALUE_SOURCE_ALBUM_CLOUD = 1;

	/***** Current Flow *****/
	public static final String KEY_CURRENT_FLOW = "KEY_CURRENT_FLOW";
	public static final int VALUE_CURRENT_FLOW_ONLINE_PRINT = 0;
	public static final int VALUE_CURRENT_FLOW_CARD_STICKER = 1;
	public static final int VALUE_CURRENT_FLOW_HANDMADE_ALBUM = 2;

	/***** Rate Dialog *****/
	public static final String PREFERENCE_RATE_OPTION = "PREFERENCE_RATE_OPTION";
	// Defaults to true when unset. The rate and no-thanks buttons write false, after which
	// showRateDlg returns at once.
	public static final String KEY_SHOW_RATE_DAILOG = "KEY_SHOW_RATE_DAILOG";

	/***** Border of Card Sticker *****/
	public static final String PREFERENCE_CARD_STICKER_OPTION = "PREFERENCE_CARD_STICKER_OPTION";
	public static final String KEY_IS_WHITE_BORDER = "KEY_IS_WHITE_BORDER";

	/***** For onlineprint upload *****/
	public static final String PREFERENCE_ONLINE_PRINT_OPTION = "PREFERENCE_ONLINE_PRINT_OPTION";
	// Server alerts use the form "SERVER_RESPONSE_Attr:<n>_Content:<text>". For example,
	// "SERVER_RESPONSE_Attr:5_Content:hello" yields attribute 5 from getServerResponseAttr and
	// "hello" from getServerResponseContent.
	public static final String SERVER_RESPONSE_ATTR = "SERVER_RESPONSE_Attr:";
	public static final String SERVER_RESPONSE_CONTENT = "_Content:";

	public static final int TAG_WHERE_TO_USE = 1;
	public static final int TAG_LOAD_URL = 2;
	public static final int TAG_LOCATION_TRACKER = 3;
	public static final int TAG_LOAD_ONLINE = 4;
	public static final int TAG_PERMISSION = 5;

	/***** For Handler *****/
	private static final int MSG_WEBVIEW_TIMEOUT = 1;
	// Local error page that ClearWebView loads after connect, host-lookup, timeout or unknown
	// errors.
	private static final String NO_CONNECTION_PATH = "file:///android_asset/LIKODA_NO_CONNECTION/interneterror.html";
	// Milliseconds, here 20 s, from the start of the watched upload page until TimeoutHandler
	// checks whether that page has finished.
	private static final long TIMEOUT_VALUE = 20000;

	// Current flow. loadUrl_dispatcher picks the start page from it, and onPageFinished and
	// onJsAlert read it to choose their behaviour. GO_TO_MEMBER and the ORDER_SHOW_TAKEWAY and
	// SHOW_*_UPLOAD_SUCCESS values fall to the dispatcher's default and load nothing there; the
	// latter three are set by showTakeway and the show*UploadSuccess methods, which load their own
	// page.
	public enum MEMBER_ACTIVITY_LOAD_PATH {
		GO_TO_MEMBER, GO_TO_CLOUD_ALBUM, GO_TO_WHERE_TO_USE, GO_TO_ABOUT, GO_TO_ONLINE_PRINT_UPLOAD, GO_TO_ORDER_TRACKING, GO_TO_SELECT_ALBUM, GO_TO_CARD_STICKER, GO_TO_HAND_MADE_ALBUM, GO_TO_LOGIN_PAGE, GO_TO_REGISTER_PAGE, GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD, GO_TO_ORDER_SHOW_TAKEWAY, GO_TO_SHOW_HOME_UPLOAD_SUCCESS, GO_TO_SHOW_STORE_UPLOAD_SUCCESS,
	}

	// Number of upload-page reloads when an alert carries an empty album pid. loadUrl_OnlinePrint
	// resets the counter. After attempts 1, 2 and 3, the next empty pid shows the error dialog
	// instead.
	private static final int m_reGetAlbumidTimesLimit = 3;

	private LogManager LOG = null;

	// Created in onCreate only for the two online-print upload paths, and left null on all other
	// paths. Callers such as clearOnlinePrintUploadInfo, getIsUploadPhotoFinish and
	// showOrderTracking check for null before using it.
	private GlobalPrintOption m_GlobalPrintOption = null;
	private GlobalImageEditInfo m_GlobalImageEditInfo = null;
	private OnlinePrintUploader m_onlinePrintUploader = null;

	private ErrMsgHandler errMsgHandler = new ErrMsgHandler();
	private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;

	private LocationTracker m_UserLocationListener = null;

	private LinearLayout m_MemberButtonGrouplinearLayout = null;

	// Changed after start by showTakeway, showHomeUploadSuccess, showStoreUploadSuccess and the
	// two uploadPhotoFor* methods, so later page events follow the new flow.
	private MEMBER_ACTIVITY_LOAD_PATH m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.GO_TO_MEMBER;

	private WebView m_WebView = null;
	private ProgressBar m_WebViewLoadProgressBar = null;

	private TextView m_TextView_title = null;

	private ImageButton m_Back_Button = null;
	private ImageButton m_LocationButton = null;

	private HitiWebView m_HitiWebView = null;
	private OnHitiWebViewListener m_OnHitiWebViewListener = null;

	// When false, onBackPressed ignores the press. onPageFinished clears it on intermediate
	// select-album pages, and it is set again before server-driven back or cancel.
	private boolean m_bEnableBack = true;
	// When true, back first walks the WebView history before leaving. It is reset to false
	// wherever back is re-enabled, so the history walk only happens after setEnableBackPage(true).
	private boolean m_bEnableBackPage = false;

	// Created with the activity, so posted Runnables run on the main thread; WebViewGo posts to it
	// so its WebView calls leave the calling thread.
	final Handler myHandler = new Handler();

	Context m_Context = null;

	private OnlinePrintUploadShoppingCart m_OnlinePrintUploadShoppingCart = null;

	private String m_Prepare_Upload_Url = null;

	// Shopping-cart rows loaded in onCreate for the upload paths; only the size is kept, and
	// createLoadingDialog shows it as the N in "(0/N)".
	private ArrayList<HashMap<String, Object>> m_DbItemArrayList = null;
	private ShoppingCartItem m_ShoppingCartItem = null;
	private int m_DbItemArrayListSize = 0;

	private Dialog m_openGPS_Dialog = null;
	private Dialog m_Alert_Dialog = null;
	private View m_Dialog_View = null;
	private TextView m_DialogTitle_TextView = null;
	private TextView m_DialogMessage_TextView = null;
	private Button m_DialogNegative_Button = null;
	private Button m_DialogPositive_Button = null;

	// While true, dismissLoadingDialog leaves the dialog open. showLoadingDialog sets it;
	// loadUrl_OnlinePrint_Upload, loadUrl_ShowTakeway and loadUrl_ShowHomeUploadSuccess clear it
	// so the next finished page can close the dialog.
	public boolean m_isShowLoadingDialog = false;
	public AlertDialog m_LoadingDialog = null;

	private View m_View_photoUploading = null;
	private ProgressBar m_ProgressBar_photoUploading = null;
	private TextView m_TextView_photoUploadingHint = null;
	private Button m_Button_cancelUpload = null;

	// ─── Cancel Upload start ───────────────────────────────────────────────
	private boolean m_isDoingCancel = false;

	// ─── Cancel Upload end ─────────────────────────────────────────────────

	private boolean m_isInitialLocaltion = true;

	// Reload attempts made for the current upload page after an empty album pid; compared against
	// m_reGetAlbumidTimesLimit in onJsAlert.
	private int m_reGetAlbumidTimes = 0;

	// At most one pending delayed store-page reload; updateLocationLater replaces it and
	// cancelLocationUpdater drops it.
	private LocationUpdater m_LocationUpdater = null;
	// Set in onStop after the tracker stops GPS, so that the next onStart builds a fresh tracker
	// through initLocationTracker.
	private boolean m_bLocationTrackerStopped = false;

	// ─── Timeout start ──────────────────────────────────────────────────────
	private TimeoutHandler m_TimeoutHandler = null;
	// m_Timer and m_TimerTask run on a timer thread; their task only posts a message, and
	// TimeoutHandler does the WebView work on the main thread.
	private Timer m_Timer = null;
	private TimerTask m_TimerTask = null;

	// ─── Timeout end ────────────────────────────────────────────────────────

	// App Indexing API client
	private GoogleApiClient client;

	// Builds the view action passed to both AppIndexApi.start in onStart and AppIndexApi.end in
	// onStop; a new but equal action is built for each call.
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("Member Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initLogManager();

		LOG.d("onCreate() ~~");

		m_Context = getApplicationContext();

		// The window feature must be requested before setContentView, which Android enforces by
		// throwing. Keep-screen-on stops the display from sleeping during long uploads and page
		// loads.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_member);

        // Edit info is restored again in every onStart; the print options are restored here once,
        // then each missing option is filled with its default.
        this.m_GlobalImageEditInfo = new GlobalImageEditInfo(this);
		m_GlobalPrintOption = new GlobalPrintOption(MemberActivity.this);
		m_GlobalPrintOption.restore();

        /* start:initial print option once(this is fail-safe, too) */
        if(!this.m_GlobalPrintOption.available_SelectPhotoSize())
        {
            this.m_GlobalPrintOption.initSelectPhotoSize();
        }

        if(!this.m_GlobalPrintOption.available_IsAddDate())
        {
            this.m_GlobalPrintOption.initIsAddDate();
        }

        if(!this.m_GlobalPrintOption.available_IsAddWhiteBorder())
        {
            this.m_GlobalPrintOption.initIsAddWhiteBorder();
        }

        if(!this.m_GlobalPrintOption.available_SurfaceTexture())
        {
            this.m_GlobalPrintOption.initSurfaceTexture();
        }

        if(!this.m_GlobalPrintOption.available_PhotoQuality())
        {
            this.m_GlobalPrintOption.initPhotoQuality();
        }

		// Saves the options so that defaults filled in above persist even when nothing else
		// changes them.
		m_GlobalPrintOption.save();

		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(this);
		m_ActivityActionBroadcastReceiver.register();

		String strIsFromWhere = getIntent().getStringExtra(BUNDLE_M_FROM_WHERE);

		if (strIsFromWhere != null) {
			// valueOf accepts exact constant names only; for example "GO_TO_ABOUT" works, and
			// "go_to_about" throws.
			m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.valueOf(strIsFromWhere);
		}

		// The store finder needs a tracker before its first page load. On API 23 and above without
		// the permission, request code 3 is used, and onRequestPermissionsResult creates the
		// tracker once it is granted.
		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_WHERE_TO_USE) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 3);
				} else {
					m_UserLocationListener = new LocationTracker(getApplicationContext());

				}
			} else {
				m_UserLocationListener = new LocationTracker(getApplicationContext());

			}

			
		}

		// The uploader must exist before initUIComponent, because setupWebView can call
		// loadUrl_dispatcher at once, and loadUrl_OnlinePrint dereferences m_onlinePrintUploader.
		if ((m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD)) {
			m_onlinePrintUploader = new OnlinePrintUploader(MemberActivity.this);
			m_ShoppingCartItem = new ShoppingCartItem(MemberActivity.this);
			// Reads the cart rows once; the count shown in the loading dialog does not follow
			// later cart changes.
			m_DbItemArrayList = m_ShoppingCartItem.getItem();
			m_DbItemArrayListSize = m_DbItemArrayList.size();

		}

		initUIComponent();

		// Built here, connected in onStart and disconnected in onStop.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	protected void onStart() {

		LOG.d("onStart()~~");

		super.onStart();
		// The analytics and indexing sessions opened here are closed in onStop, so they pair up
		// per start/stop cycle.
		client.connect();
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		m_GlobalImageEditInfo.restore();

		// Only rebuilds the tracker when onStop stopped one, so flows that never had a tracker
		// keep none.
		if (m_bLocationTrackerStopped) {
			m_bLocationTrackerStopped = false;
			initLocationTracker();
		}

		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	protected void onResume() {

		LOG.d("onResume()~~");

		super.onResume();

		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_WHERE_TO_USE) {
			// Each resume schedules one more store-page reload 10 s later and marks the location
			// as no longer initial. onPause cancels a pending reload.
			updateLocationLater();
		}

		// These three flows reload on every resume, including the first resume right after the
		// load started by onCreate, so the page is fetched again whenever the activity returns to
		// the foreground.
		if ((m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_CARD_STICKER) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_HAND_MADE_ALBUM) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SELECT_ALBUM)) {
			m_WebView.reload();
		}
		
	}

	@Override
	protected void onPause() {

        LOG.d("onPause()~~");
			
		super.onPause();

		cancelLocationUpdater();

		
	}

	@Override
	protected void onStop() {

        LOG.d("onStop()~~");
			
		super.onStop();

		// Closes the indexing action and analytics session opened in onStart before the client
		// disconnects.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		FlurryAgent.onEndSession(this);
		// The tracker is stopped here on every version, and onStart creates a new one.
		if ((m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_WHERE_TO_USE) || (m_UserLocationListener != null)) {
			if(m_UserLocationListener != null)
			{
				m_UserLocationListener.stopUsingGPS();
				m_bLocationTrackerStopped = true;
			}
			
		}
		
		client.disconnect();
		
	}

	@Override
	public void onDestroy() {

		LOG.d("onDestroy()");

		// Unregisters the receiver registered in onCreate. It then ends the timer and drops queued
		// timeout messages, so TimeoutHandler does not touch a WebView after the activity is gone.
		m_ActivityActionBroadcastReceiver.unregister();

		timerEnd();
		if (m_TimeoutHandler != null) {
			m_TimeoutHandler.removeMessages(MSG_WEBVIEW_TIMEOUT);
		}

		super.onDestroy();
	}

	// Callback handed over by openFileChooser; it stays set until onActivityResult delivers the
	// picked Uri.
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// The result is null when the chooser was cancelled or returned no intent. The callback is
		// called once and then cleared, so a later chooser stores its own callback.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		LOG.d("*******onRequestPermissionsResult()");
		
		// Request codes used in this file: 2 from loadUrl_WhereToUse, 3 from onCreate, 4 from the
		// thumbnail branch of loadUrl_OnlinePrint, and 5 from setupWebView.
		switch (requestCode) {
		case 1:
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				if( m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_WHERE_TO_USE ) {
					m_UserLocationListener = new LocationTracker(getApplicationContext());

				}

			}

			break;
		}
		case 2:
		{
			// A denial, or an empty answer (the request came while another was open), loads
			// nothing here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// Stops any older tracker before replacing it, so only one tracker keeps
                	// listening.
                	stopGPS();
                	m_UserLocationListener = new LocationTracker(getApplicationContext());
                	Location location =getLocation();
                	// Fixed fallback coordinates, used when the tracker has no fix yet.
                	Double latitude = 25.047924;
                	Double longitude = 121.517081;
                	if(location!=null){
                		latitude = location.getLatitude();
                    	longitude = location.getLongitude();
                	}else{
                		LOG.e("locatoin is null, use default!");
                	}
                	
                	String Url = "https://www.photo-service.example/mobile/info/store/browser/app";
                	Url += "/latitude/%s/longitude/%s";
                	// Double.toString fills the two %s slots; for example, with no fix the path
                	// ends "/latitude/25.047924/longitude/121.517081".
                	Url = String.format(Url, latitude.toString(), longitude.toString());
                	m_WebView.loadUrl(Url);
                    
            }
            break;
            
		}
		case 3:
		{
            // Only creates the tracker. The store page itself goes through loadUrl_WhereToUse,
            // which asks again with code 2 if the permission is still missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    stopGPS();
                    m_UserLocationListener = new LocationTracker(getApplicationContext());

            }
            break;
            
		}
		case 4:
		{
			// Starts location reading for the thumbnail upload; the upload page itself was already
			// loaded by loadUrl_OnlinePrint without waiting for this answer.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                
                initLocationTracker();
                getUserLocation();
        }
        break;
        
		}
		case 5:
		{

            // The first page load waits on this permission: when it is granted, the dispatcher
            // runs now; when it is denied, no page loads and the WebView stays empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadUrl_dispatcher();
            }
            break;
            
		}
		default: {
			break;
		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LOG.d("onRestoreInstanceState(...)");
		super.onRestoreInstanceState(savedInstanceState);

		// When the upload flow is restored without upload info, the upload is restarted from the
		// prepare page.
		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD) {
			if (m_onlinePrintUploader.m_onlinePrintUploadInfo == null) {
				loadUrl_OnlinePrint();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LOG.d("onSaveInstanceState(...)");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {

		LOG.d("onBackPressed()");

		LOG.d("m_bEnableBack =" + m_bEnableBack);
		LOG.d("m_bEnableBackPage =" + m_bEnableBackPage);

		// Back runs in this order: ignored while m_bEnableBack is false; a history step when
		// m_bEnableBackPage is true and history exists; otherwise the activity is cancelled, the
		// WebView destroyed, leftover server albums deleted and the activity finished.
		if (m_bEnableBack) {

				if (m_bEnableBackPage && m_WebView.canGoBack()) {
					m_WebView.goBack();
				} else {

					// The result is set before finish, so the caller sees RESULT_CANCELED.
					// showOrderTracking is the path that sets RESULT_OK instead.
					setResult(Activity.RESULT_CANCELED, new Intent());

					// ─── Stop WebView ──────────────────────────────────
					stopWebView();
					
					// ─── Delete Album ──────────────────────────
					if (getIsUploadPhotoFinish() == false) {
						// The album is only deleted while the upload procedure is unfinished; a
						// finished upload keeps its server album.
						if (isAlbumPid() != null) {
							deleteAlbum();
						}
					}

					// ─── Delete Thumbnail Album ────────────────
					if (isThumbnailAlbumPid() != null) {
						// A temporary thumbnail album is deleted whenever it has a pid, whatever
						// the state of the main upload.
						deleteThumbnailAlbum();
					}

					finish();

					LOG.d("onBackPressed() = true");
					super.onBackPressed();
				}
		} else {
			LOG.d("m_bEnableBack = false");

		}
	}

	// Stops, detaches and destroys the WebView. Any exception, such as a missing parent when the
	// view was already removed, is caught and logged, so a second call does not crash the
	// activity.
	private void stopWebView() {
		LOG.d("stopWebView()");

        try {

        	m_WebView.stopLoading();
        	
        	((ViewGroup) m_WebView.getParent()).removeView(m_WebView);
        	
        	m_WebView.destroy();

            LOG.i("[onBackPressed]onBackButtonClicked");

        } catch (Exception e) {
            e.printStackTrace();

            LOG.i("[onBackPressed]Exception:" + e);
        }
        
	}

	private void initLogManager() {

		// The debug level comes from a string resource parsed as an int; non-numeric text there
		// throws NumberFormatException during onCreate.
		int iIsActivitynDebug = Integer.parseInt(getString(R.string.MemberActivity_DEBUG_LOG));
		String strTAG = "MyLog: " + getClass().getSimpleName();
		LOG = new LogManager(iIsActivitynDebug, strTAG);
	}

	private void initUIComponent() {
		m_TextView_title = (TextView) findViewById(R.id.m_Title_TextView);
		String strTitle = (String) getResources().getText(R.string.MemberActivity_m_TitleTextView);
		m_TextView_title.setText(strTitle);

		m_Back_Button = (ImageButton) findViewById(R.id.m_Back_Button);

		m_Back_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MemberActivity.this.onBackPressed();

			}
		});

		m_LocationButton = (ImageButton) findViewById(R.id.m_LocationButton);

		m_LocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLocationButtonClick(v);

			}
		});

		// The location button exists only for the store finder; every other flow hides it.
		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_WHERE_TO_USE) {

			m_TextView_title.setText(getString(R.string.kiosk_print));
			m_LocationButton.setVisibility(View.VISIBLE);

		} else {

			m_LocationButton.setVisibility(View.GONE);

		}

		m_MemberButtonGrouplinearLayout = (LinearLayout) findViewById(R.id.m_MemberButtonGrouplinearLayout);

		setupWebView();
	}

	public void onBackToHomeButtonClick(View view) {

		LOG.d("onBackToHomeButtonClicked(...)");
		// Same teardown as stopWebView. Upload info is then cleared and MainActivity is started,
		// but this activity is not finished here.
		try {

			m_WebView.stopLoading();

			((ViewGroup) m_WebView.getParent()).removeView(m_WebView);

			m_WebView.destroy();

		} catch (Exception e) {

			LOG.e(e);

		}


		clearOnlinePrintUploadInfo();

		goToHomeActivity();

	}

	public void onLocationButtonClick(View view) {
		FlurryAgent.onEvent("UI_PAGE_main_TARGET_go_to_store_query");

		// Reloads the store page with a fresh location read through getLocation.
		loadUrl_WhereToUse();
	}

	// Switching m_iFromWhere first makes onPageFinished apply the take-away back-button rules to
	// the page loaded next.
	public void showTakeway(String path) {

		LOG.d("showTakeway()");

		m_Back_Button.setVisibility(View.VISIBLE);

		m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ORDER_SHOW_TAKEWAY;
		m_bEnableBack = true;
		m_bEnableBackPage = false;

		loadUrl_ShowTakeway(path);
	}

	public void showHomeUploadSuccess(String path) {

		LOG.d("showHomeUploadSuccess()");

		// The on-screen back button is hidden on success pages, while the hardware back key stays
		// enabled.
		m_Back_Button.setVisibility(View.INVISIBLE);

		m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SHOW_HOME_UPLOAD_SUCCESS;
		m_bEnableBack = true;
		m_bEnableBackPage = false;

		loadUrl_ShowHomeUploadSuccess(path);
	}

	public void showStoreUploadSuccess(String path) {

		LOG.d("showStoreUploadSuccess()");

		m_Back_Button.setVisibility(View.INVISIBLE);

		m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SHOW_STORE_UPLOAD_SUCCESS;
		m_bEnableBack = true;
		m_bEnableBackPage = false;

		loadUrl_ShowStoreUploadSuccess(path);
	}

	// b selects the hide or no-hide prepare URL. It is stored before loadUrl_OnlinePrint, because
	// loadUrl_OnlinePrint_Upload reads it back through getPrepareUploadURL.
	public void uploadPhotoForStore(Boolean b) {

		LOG.d("uploadPhotoForStore():isHideAlbum:" + b);

		m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD;

		setPrepareUploadURL(b);

		// With the flow already set to GO_TO_ONLINE_PRINT_UPLOAD, this clears the upload info with
		// clear(false).
		clearOnlinePrintUploadInfo();

		loadUrl_OnlinePrint();

	}

	public void uploadPhotoForHome() {

		LOG.d("uploadPhotoForHome()");

		m_iFromWhere = MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD;

		clearOnlinePrintUploadInfo();
		m_onlinePrintUploader.m_onlinePrintUploadInfo.clearUploadInfoArrayMap();

		// Home delivery loads no prepare page; the uploader parses and uploads directly.
		parseGetOrderNUploadPhotoForPayHome();

	}

	private void setPrepareUploadURL(Boolean b) {

		if (b) {
			m_Prepare_Upload_Url = m_onlinePrintUploader.getPrepareUploadHideURL();
		} else {
			m_Prepare_Upload_Url = m_onlinePrintUploader.getPrepareUploadNoHideURL();
		}

		LOG.d("setPrepareUploadURL():" + m_Prepare_Upload_Url);

	}

	private String getPrepareUploadURL() {

		return m_Prepare_Upload_Url;

	}

	// Enables zoom and JavaScript, installs the page and chrome clients, and clears the cache. It
	// then gates the first page load on READ_PHONE_STATE, using request code 5 on API 23 and
	// above.
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	// API level 11
	private void setupWebView() {

		LOG.d("setupWebView()");

		m_WebView = (WebView) findViewById(R.id.m_webView);
		m_WebViewLoadProgressBar = (ProgressBar) findViewById(R.id.m_WebViewLoadProgressBar);
		WebSettings m_webSettings = m_WebView.getSettings();

		m_webSettings.setSupportZoom(true);
		m_webSettings.setBuiltInZoomControls(true);
		m_webSettings.setJavaScriptEnabled(true);

		m_HitiWebView = (HitiWebView) findViewById(R.id.m_HitiWebView);
		m_HitiWebView.SetAppMode(AppInfo.APP_MODE.LIKODA);
		LOG.i("[setupWebView] m_HitiWebView.SetAppMode = LIKODA");

		m_OnHitiWebViewListener = new OnHitiWebViewListener();
		m_HitiWebView.SetHitiWebViewListener(m_OnHitiWebViewListener);

		m_WebView.setWebViewClient(new WatchWebViewClient());
		m_WebView.setWebChromeClient(new WatchWebChromeClient());
		m_WebView.clearCache(true);

		if (Build.VERSION.SDK_INT >= 23) {

			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE
					) != PackageManager.PERMISSION_GRANTED) {
				
				requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE
				}, 5);

			} else {
				
				loadUrl_dispatcher();
				
			}

		} else {
			
			loadUrl_dispatcher();
			
		}

	}

	private void loadUrl_dispatcher() {
		
		LOG.d("loadUrl_dispatcher()");
		
		m_WebView.setVisibility(View.VISIBLE);
		
		m_HitiWebView.setVisibility(View.GONE);

		// The main WebView is shown by default. The login and register cases swap in the
		// HitiWebView before calling their loaders.
		switch (m_iFromWhere) {

			case GO_TO_CLOUD_ALBUM:

				// GO_TO_CLOUD_ALBUM
				loadUrl_CloudAlbum();
				break;
	
			case GO_TO_WHERE_TO_USE:
	
				// GO_TO_WHERE_TO_USE
				m_isInitialLocaltion = true;
				// m_isInitialLocaltion was just set to true, so this first store-page load reads
				// its location through getLocation2.
				loadUrl_WhereToUse();
	
				break;
	
			case GO_TO_ABOUT:
	
				// GO_TO_ABOUT
				loadUrl_About();
				break;
	
			// Both upload paths share loadUrl_OnlinePrint, which branches on m_iFromWhere again.
			case GO_TO_ONLINE_PRINT_UPLOAD:
	
			case GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD:
	
				loadUrl_OnlinePrint();
				break;
	
			case GO_TO_ORDER_TRACKING:
	
				// GO_TO_ORDER_TRACKING
				loadUrl_OrderTracking();
				break;
	
			case GO_TO_SELECT_ALBUM:
	
				loadUrl_SelectAlbum();
				break;
	
			case GO_TO_CARD_STICKER:
	
				loadUrl_CardSticker();
				break;
	
			case GO_TO_HAND_MADE_ALBUM:
	
				loadUrl_HandMadeAlbum();
				break;
	
			case GO_TO_LOGIN_PAGE:
				
				// GO_TO_LOGIN_PAGE
				m_WebView.setVisibility(View.GONE);
				m_HitiWebView.setVisibility(View.VISIBLE);
				loadUrl_LoginPage();
				break;
	
			case GO_TO_REGISTER_PAGE:
	
				// GO_TO_REGISTER_PAGE
				m_WebView.setVisibility(View.GONE);
				m_HitiWebView.setVisibility(View.VISIBLE);
				loadUrl_RegisterPage();
				break;
	
			// GO_TO_MEMBER and the take-away or success paths land here and load nothing.
			default:
	
				break;
				
		}
		
	}

	private void loadUrl_CloudAlbum() {

		LOG.d("loadUrl_CloudAlbum()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		String strTitle = (String) getResources().getText(R.string.MemberActivity_m_TitleTextView_For_Cloud_Album);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		// Builds the auto-login string from two Hello values; every loader in this file except
		// loadUrl_OnlinePrint_Upload passes the same argument to both calls.
		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		// A non-empty login string is appended as "/data/<string>". A null or empty one loads the
		// bare URL. The same three-way branch repeats in each auto-login loader.
		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_CloudAlbum]strData != null");
				// The logged URL deliberately stops at "/data/", so the login string does not
				// reach the log.
				m_WebView.loadUrl(HITI_WEB_PATH + "/mobile/album/useralbumpersonal/browser/app" + "/data/" + strData);
				LOG.i("[loadUrl_CloudAlbum]URL = " + HITI_WEB_PATH + "/mobile/album/useralbumpersonal/browser/app" + "/data/");

			} else {

				LOG.i("[loadUrl_CloudAlbum]strData = null ");
				m_WebView.loadUrl(HITI_WEB_PATH + "/mobile/album/useralbumpersonal/browser/app");

			}

		} else {

			LOG.i("[loadUrl_CloudAlbum]strData = null ");
			m_WebView.loadUrl(HITI_WEB_PATH + "/mobile/album/useralbumpersonal/browser/app");

		}

	}

	// On API 23 and above without permission it requests code 2, and the page load happens in
	// onRequestPermissionsResult. With permission it reuses or creates the tracker before reading.
	// Below API 23 it relies on the tracker made in onCreate.
	private void loadUrl_WhereToUse() {

		LOG.d("loadUrl_WhereToUse()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		String strTitle = (String) getResources().getText(R.string.MemberActivity_m_TitleTextView_For_WhereToUse);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		
		if( Build.VERSION.SDK_INT >= 23 ) {
			
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 2);
			}else {
				// One tracker serves the first load and the delayed reloads started by onResume.
				if (m_UserLocationListener == null)
					m_UserLocationListener = new LocationTracker(getApplicationContext());
				Location location =getLocation();
	        	Double latitude = 25.047924;
	        	Double longitude = 121.517081;
	        	if(location!=null){
	        		latitude = location.getLatitude();
	            	longitude = location.getLongitude();
	        	}else{
	        		LOG.e("locatoin is null, use default!");
	        	}
	        	
	        	String Url = "https://www.photo-service.example/mobile/info/store/browser/app";
	        	Url += "/latitude/%s/longitude/%s";
	        	// For example, a fix at latitude 25.1 and longitude 121.5 gives a path ending
	        	// "/latitude/25.1/longitude/121.5".
	        	Url = String.format(Url, latitude.toString(), longitude.toString());
	        	m_WebView.loadUrl(Url);
			}
			
			
		}
		else {
			
			Location location =getLocation();
        	Double latitude = 25.047924;
        	Double longitude = 121.517081;
        	if(location!=null){
        		latitude = location.getLatitude();
            	longitude = location.getLongitude();
        	}else{
        		LOG.e("locatoin is null, use default!");
        	}
        	
        	String Url = "https://www.photo-service.example/mobile/info/store/browser/app";
        	Url += "/latitude/%s/longitude/%s";
        	Url = String.format(Url, latitude.toString(), longitude.toString());
        	m_WebView.loadUrl(Url);
		}

	}

	private void loadUrl_About() {

		LOG.d("loadUrl_About(...)");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		String strTitle = (String) getResources().getText(R.string.MemberActivity_m_TitleTextView_For_About);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		m_WebView.loadUrl(ABOUT_PATH);
	}

	private void loadUrl_OnlinePrint() {

		LOG.d("loadUrl_OnlinePrint()");

			m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

			// Starts the empty-pid retry budget afresh for each new upload attempt.
			m_reGetAlbumidTimes = 0;
			
			if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD) {

				LOG.d("GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD : isStartUploadPhotoProcedure");
				
				// The thumbnail upload reads the user location. Without the permission, it asks
				// with code 4 and goes on loading the upload page without waiting.
				if( Build.VERSION.SDK_INT >= 23 ) {
					
					if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 4);
					}else {
						
						initLocationTracker();
						getUserLocation();
					}
					
				}
				else {
					
					initLocationTracker();
					getUserLocation();

				}
				
				// Clears the thumbnail info, upload info and temporary thumbnail id before
				// loading, so the alert from the new page is parsed into empty state.
				clearOnlinePrintUploadInfoForThumbnail();
				
				clearOnlinePrintUploadInfo();

				m_onlinePrintUploader.m_onlinePrintUploadInfoForThumbnail.clearTempThumbnailId();

				loadUrl_OnlinePrint_Upload();

			} else if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD) {

				LOG.d("GO_TO_ONLINE_PRINT_UPLOAD : isStartUploadPhotoProcedure");
				
				// The regular upload keeps its other info and only clears the per-photo map before
				// reloading the prepare page.
				m_onlinePrintUploader.m_onlinePrintUploadInfo.clearUploadInfoArrayMap();

				loadUrl_OnlinePrint_Upload();

			}
		
	}

	public void loadUrl_OnlinePrint_Upload() {

		LOG.d("loadUrl_OnlinePrint_Upload()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		
		String strTitle = (String) getResources().getText(R.string.title_checkout);
		m_TextView_title.setText(strTitle);

		String strUrl = null;

		// The thumbnail path always uses the hide URL and opens the loading dialog. The regular
		// path uses the URL that uploadPhotoForStore stored.
		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD) {

			strUrl = m_onlinePrintUploader.getPrepareUploadHideURL();

			showLoadingDialog();
			// Clearing the flag right after showing lets the next setWebViewProgress(true) from
			// onPageFinished dismiss the dialog.
			m_isShowLoadingDialog = false;

		} else if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD) {

			strUrl = getPrepareUploadURL();
		}
		
		

		LOG.e("[loadUrl_OnlinePrint_Upload] url = " + strUrl);

		// Clears the cache so the prepare page is fetched from the server, not served from an
		// earlier copy.
		m_WebView.clearCache(true);

		// This upload page uses a different argument for the Hello values than the other loaders.
		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 9998), Hello.SayHello(this, 9998));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_OnlinePrint_Upload]strData != null");
				m_WebView.loadUrl(strUrl + "/data/" + strData);
				LOG.i("[loadUrl_OnlinePrint_Upload]URL = " + strUrl + "/data/");

			} else {

				LOG.i("[loadUrl_CloudAlbum]strData = null ");
				m_WebView.loadUrl(strUrl);

			}

		} else {

			LOG.i("[loadUrl_CloudAlbum]strData = null ");
			m_WebView.loadUrl(strUrl);

		}

	}

	public void loadUrl_OnlinePrint_PayContent() {

		LOG.d("loadUrl_OnlinePrint_PayContent()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		

		String strTitle = (String) getResources().getText(R.string.online_print);
		m_TextView_title.setText(strTitle);

		// Pay-content URL from the uploader; the title, progress and auto-login handling match the
		// other loaders.
		String strUrl = m_onlinePrintUploader.getPayContentURL();

		LOG.i("URL=" + strUrl);

		PrepareChangeURL();

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_OnlinePrint_PayContent]strData != null");
				m_WebView.loadUrl(strUrl + "/data/" + strData);
				LOG.i("[loadUrl_OnlinePrint_PayContent]URL = " + strUrl + "/data/");

			} else {

				LOG.i("[loadUrl_OnlinePrint_PayContent]strData = null ");
				m_WebView.loadUrl(strUrl);

			}

		} else {

			LOG.i("[loadUrl_OnlinePrint_PayContent]strData = null ");
			m_WebView.loadUrl(strUrl);

		}

	}

	public void loadUrl_HandmadeAlbum_PayContent() {

		LOG.d("loadUrl_HandmadeAlbum_PayContent()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		

		String strTitle = (String) getResources().getText(R.string.online_print);
		m_TextView_title.setText(strTitle);

		// Same as loadUrl_OnlinePrint_PayContent, but with the handmade-album pay-content URL.
		String strUrl = m_onlinePrintUploader.getHandMadeAlbumPayContentURL();

		LOG.i("URL=" + strUrl);

		PrepareChangeURL();

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_HandmadeAlbum_PayContent]strData != null");
				m_WebView.loadUrl(strUrl + "/data/" + strData);
				LOG.i("[loadUrl_HandmadeAlbum_PayContent]URL = " + strUrl + "/data/");

			} else {

				LOG.i("[loadUrl_HandmadeAlbum_PayContent]strData = null ");
				m_WebView.loadUrl(strUrl);

			}

		} else {

			LOG.i("[loadUrl_HandmadeAlbum_PayContent]strData = null ");
			m_WebView.loadUrl(strUrl);

		}

	}

	public void loadUrl_CardSticker_PayContent() {

		LOG.d("loadUrl_OnlinePrint_PayContent()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		

		String strTitle = (String) getResources().getText(R.string.online_print);
		m_TextView_title.setText(strTitle);

		// Same pattern as the other pay-content loaders, with the card-sticker pay-content URL.
		String strUrl = m_onlinePrintUploader.getCardStickerPayContentURL();

		LOG.i("URL=" + strUrl);

		PrepareChangeURL();

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_CardSticker_PayContent]strData != null");
				m_WebView.loadUrl(strUrl + "/data/" + strData);
				LOG.i("[loadUrl_CardSticker_PayContent]URL = " + strUrl + "/data/");

			} else {

				LOG.i("[loadUrl_CardSticker_PayContent]strData = null ");
				m_WebView.loadUrl(strUrl);

			}

		} else {

			LOG.i("[loadUrl_CardSticker_PayContent]strData = null ");
			m_WebView.loadUrl(strUrl);

		}

	}

	private void loadUrl_OrderTracking() {

		LOG.d("loadUrl_OrderTracking()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		String strTitle = (String) getResources().getText(R.string.order_tracking);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_OrderTracking]strData != null");
				// The login data follows ORDER_TRACKING_PATH as "/data/<string>", after the
				// "browser_type/app" segment.
				m_WebView.loadUrl(ORDER_TRACKING_PATH + "/data/" + strData);
				LOG.i("[loadUrl_OrderTracking]URL = " + ORDER_TRACKING_PATH + "/data/");

			} else {

				LOG.i("[loadUrl_OrderTracking]strData = null ");
				m_WebView.loadUrl(ORDER_TRACKING_PATH);

			}

		} else {

			LOG.i("[loadUrl_OrderTracking]strData = null ");
			m_WebView.loadUrl(ORDER_TRACKING_PATH);

		}
	}

	private void loadUrl_SelectAlbum() {

		LOG.d("loadUrl_SelectAlbum()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		

		String strTitle = (String) getResources().getText(R.string.online_print);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		// All four settings come from the launching intent, with false and 0 as defaults.
		String strSelectAlbumURL = getSelectAlbumUrl(isSelectAlbumIsMask(), isSelectAlbumAddWhiteBorder(), isSelectAlbumIsAddDate(), getSelectAlbumPhotoSize());
		LOG.d("[loadUrl_SelectAlbum] strSelectAlbumURL before modify = " + strSelectAlbumURL);
		// The select URL is saved before the rewrite. onPageFinished later compares loaded URLs
		// against it to decide when back is allowed again.
		saveUrl2Preference(strSelectAlbumURL);
		// The first load goes to the init page. Back stays disabled until the server lands on the
		// saved select URL.
		strSelectAlbumURL = strSelectAlbumURL.replaceFirst(SELECT_ALBUM, INIT_PATH);
		LOG.d("[loadUrl_SelectAlbum] strSelectAlbumURL after modify = " + strSelectAlbumURL);

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_SelectAlbum]strData != null");
				m_WebView.loadUrl(strSelectAlbumURL + "/data/" + strData);
				LOG.i("[loadUrl_SelectAlbum]URL = " + strSelectAlbumURL + "/data/");

			} else {

				LOG.i("[loadUrl_SelectAlbum]strData = null ");
				m_WebView.loadUrl(strSelectAlbumURL);

			}

		} else {

			LOG.i("[loadUrl_SelectAlbum]strData = null ");
			m_WebView.loadUrl(strSelectAlbumURL);

		}

	}

	private void loadUrl_CardSticker() {

		LOG.d("loadUrl_CardSticker()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		

		String strTitle = (String) getResources().getText(R.string.CHOOSE_PICTURE);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		// Card stickers always use mask N, date N and item type 3; only the border flag varies.
		String StrCardStickerURL = getCardStickerUrl(isCardStickerWhiteBorder());
		LOG.d("[loadUrl_CardSticker] StrCardStickerURL before modify = " + StrCardStickerURL);
		saveUrl2Preference(StrCardStickerURL);
		StrCardStickerURL = StrCardStickerURL.replaceFirst(SELECT_ALBUM, INIT_PATH);
		LOG.d("[loadUrl_CardSticker] StrCardStickerURL after modify = " + StrCardStickerURL);

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_CardSticker]strData != null");
				m_WebView.loadUrl(StrCardStickerURL + "/data/" + strData);
				LOG.i("[loadUrl_CardSticker]URL = " + StrCardStickerURL + "/data/");

			} else {

				LOG.i("[loadUrl_CardSticker]strData = null ");
				m_WebView.loadUrl(StrCardStickerURL);

			}

		} else {

			LOG.i("[loadUrl_CardSticker]strData = null ");
			m_WebView.loadUrl(StrCardStickerURL);

		}

	}

	private void loadUrl_HandMadeAlbum() {

		LOG.d("loadUrl_HandMadeAlbum()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		

		String strTitle = (String) getResources().getText(R.string.CHOOSE_PICTURE);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL();

		int iAmount = 0;

		String StrHandMadeAlbumURL = getHandMadeAlbumUrl();

		// Appends one album_info pair for each slot with a non-zero amount. Example: slot 0 with 2
		// and slot 3 with 1 append
		// "&album_info[0][album_type]=1&album_info[0][album_count]=2&album_info[3][album_type]=5&album_info[3][album_count]=1".
		for (int i = 0; i < HANDMADE_ALBUM_AMOUNT; i++) {

			iAmount = getAmountFromHandMadeAlbumIndex(i);

			if (iAmount != 0) {

				// Slots 0 to 2 use album type index plus 1, giving 1, 2 and 3; the last slot uses
				// index plus 2, giving 5 rather than 4.
				if (i != (HANDMADE_ALBUM_AMOUNT - 1)) {

					StrHandMadeAlbumURL += getHandMadeAlbumSettingUrl(i, i + 1, iAmount);

				} else {

					StrHandMadeAlbumURL += getHandMadeAlbumSettingUrl(i, i + 2, iAmount);

				}

			}

		}

		LOG.d("[loadUrl_HandMadeAlbum] StrHandMadeAlbumURL before modify = " + StrHandMadeAlbumURL);
		// The saved URL includes the album_info parameters. replaceFirst changes only the path
		// segment, so the loaded URL carries them too.
		saveUrl2Preference(StrHandMadeAlbumURL);
		StrHandMadeAlbumURL = StrHandMadeAlbumURL.replaceFirst(SELECT_ALBUM, INIT_PATH);
		LOG.d("[loadUrl_HandMadeAlbum] StrHandMadeAlbumURL after modify = " + StrHandMadeAlbumURL);

		String strData = UserInfo.MakeAutoLoginString(getApplicationContext(), Hello.SayGoodBye(this, 116), Hello.SayHello(this, 116));

		if (strData != null) {

			if (strData.length() > 0) {

				LOG.i("[loadUrl_HandMadeAlbum]strData != null");
				m_WebView.loadUrl(StrHandMadeAlbumURL + "/data/" + strData);
				LOG.i("[loadUrl_HandMadeAlbum]URL = " + StrHandMadeAlbumURL + "/data/");

			} else {

				LOG.i("[loadUrl_HandMadeAlbum]strData = null ");
				m_WebView.loadUrl(StrHandMadeAlbumURL);

			}

		} else {

			LOG.i("[loadUrl_HandMadeAlbum]strData = null ");
			m_WebView.loadUrl(StrHandMadeAlbumURL);

		}

	}

	private void loadUrl_ShowTakeway(String path) {

		LOG.d("loadUrl_ShowTakeway(...)");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		
		String strTitle = (String) getResources().getText(R.string.title_checkout);
		m_TextView_title.setText(strTitle);

		// false keeps the progress bar hidden for this page.
		PrepareChangeURL(false);
		m_WebView.loadUrl(path);

		// Lets the next finished page close a loading dialog opened earlier in the upload.
		m_isShowLoadingDialog = false;
	}

	private void loadUrl_ShowHomeUploadSuccess(String path) {
		LOG.d("loadUrl_ShowHomeUploadSuccess(...)");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_LocationButton.setVisibility(View.GONE);

		
		String strTitle = (String) getResources().getText(R.string.title_checkout);
		m_TextView_title.setText(strTitle);

		PrepareChangeURL(false);
		m_WebView.loadUrl(path);

		m_isShowLoadingDialog = false;
	}

	private void loadUrl_ShowStoreUploadSuccess(String path) {

		LOG.d("loadUrl_ShowStoreUploadSuccess(...)");

		// Unlike the take-away and home-success loaders, this one leaves the title and buttons
		// unchanged and shows the progress bar.
		PrepareChangeURL();
		m_WebView.loadUrl(path);
	}

	private void loadUrl_LoginPage() {

		LOG.i("[loadUrl_LoginPage]");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_HitiWebView.setVisibility(View.VISIBLE);

		// Blanks the main WebView so an old page does not show through before the HitiWebView
		// verify page takes over.
		m_WebView.loadUrl("about:blank");
		m_WebView.setVisibility(View.GONE);
		m_WebView.setVisibility(View.INVISIBLE);

		PrepareChangeURL();

		m_HitiWebView.SetViewMode(HitiWebView.VIEW_MODE.VERIFY);
		m_HitiWebView.SetAppMode(AppInfo.APP_MODE.LIKODA);

		// false loads the verify page for login; loadUrl_RegisterPage passes true for
		// registration.
		m_HitiWebView.LoadVerify(false);

	}

	private void loadUrl_RegisterPage() {

		LOG.i("[loadUrl_RegisterPage]");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		m_HitiWebView.setVisibility(View.VISIBLE);

		m_WebView.loadUrl("about:blank");
		m_WebView.setVisibility(View.GONE);   
		m_WebView.setVisibility(View.INVISIBLE);

		PrepareChangeURL();

		m_HitiWebView.SetViewMode(HitiWebView.VIEW_MODE.VERIFY);
		m_HitiWebView.SetAppMode(AppInfo.APP_MODE.LIKODA);

		m_HitiWebView.LoadVerify(true);

	}

	public void loadUrl_LastPage() {
		LOG.d("loadUrl_LastPage()");

		m_MemberButtonGrouplinearLayout.setVisibility(View.GONE);

		PrepareChangeURL();

		String strLastURL = getLastUrlFromPreference();
		LOG.d("[loadUrl_LastPage] strLastURL = " + strLastURL);
		// For example, a saved ".../item_type/2/?browser_type=app" with album pid 123 becomes
		// ".../item_type/2/album_pid/123?browser_type=app".
		String strLastURLWithAlbumPid = insertAlbumPid(strLastURL);
		LOG.d("[loadUrl_LastPage] strLastURLWithAlbumPid = " + strLastURLWithAlbumPid);

		m_WebView.loadUrl(strLastURLWithAlbumPid);

	}

	// Stops a page load that is still unfinished when the timeout fires
	class TimeoutHandler extends Handler {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

				case MSG_WEBVIEW_TIMEOUT:
	
					if( msg.obj instanceof WebView ){
	
						LOG.d("webview timeout");
						
						WebView webview = (WebView) msg.obj;
	
						if (webview != null) {
							LOG.i("webview url: " + webview.getUrl());
							LOG.i("webview progress: " + webview.getProgress());
	
							// A page that reached 100 in time is left alone. Otherwise the
							// host-busy dialog appears, loading stops and the timer ends; the
							// dialog's button then runs onBackPressed.
							if ((webview.getProgress() < 100)) {
	
								showAlertDialog_SomeErrorHappen(getString(R.string.host_busy));
	
								webview.stopLoading();
	
								timerEnd();
								
							}
						}
					}
					break;
	
				default:
					break;
	
			}
		}
	}

	// Cancels and purges the timer and its task and nulls both fields, so it can be called when
	// nothing is scheduled.
	private void timerEnd() {

		LOG.d("timerEnd()");
		
		if( m_Timer != null ) {
			
			m_Timer.cancel();
			m_Timer.purge();
			m_Timer = null;
			
		}
		
		if( m_TimerTask != null ) {
			
			m_TimerTask.cancel();
			m_TimerTask = null;
			
		}
		
	}

	private class WatchWebViewClient extends WebViewClient {

		public WatchWebViewClient() {

		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, String url) {

			LOG.d("WatchWebViewClient -> shouldOverrideUrlLoading(...)");
			LOG.i("[url] " + url.toString());

			// Marked links are opened outside, and returning true keeps them out of this WebView.
			if (url.toString().contains(LIKODA_AD_URL)) {

				ADBrowserInternet(url.toString());

				return true;

			} 
			else {

				// 正常打開連結
				setWebViewProgress( false );

				// Other links show the progress bar, and the default return lets the WebView load
				// them itself.
				return super.shouldOverrideUrlLoading(webView, url);
			}
		}

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap icon) {

			LOG.e("WatchWebViewClient -> onPageStarted(...)");
			LOG.i("url: " + url.toString());

			setWebViewProgress( false );

			// ─── Timeout start ─────────────────────────────────
			if (url.contains("https://www.photo-service.example/mlikoda/pay/upload/kiosk_id/8888/browser_type/app/version/2")) {

				// Only the one watched upload URL gets a timeout. Each start of that page replaces
				// any running timer, and onPageFinished for the same URL ends it.
				timerEnd();

				// The handler is created here on the main thread, so the timer thread's message is
				// handled there.
				m_TimeoutHandler = new TimeoutHandler();
				m_Timer = new Timer();
				m_TimerTask = new TimerTask() {
					@Override
					public void run() {

						// Runs on the timer thread; it only passes the captured WebView to the
						// handler, which does all the work.
						Message msg = new Message();
						msg.what = MSG_WEBVIEW_TIMEOUT;
						msg.obj = view;
						m_TimeoutHandler.sendMessage(msg);

					}
				};

				m_Timer.schedule(m_TimerTask, TIMEOUT_VALUE);

			}
			// ─── Timeout end ───────────────────────────────────

			super.onPageStarted(view, url, icon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			LOG.e("WatchWebViewClient -> onPageFinished(...)");
			LOG.i("[onPageFinished] m_iFromWhere = " + String.valueOf(m_iFromWhere));
			LOG.i("[onPageFinished] url = " + url.toString());
			
			// Hides the progress bar and, unless m_isShowLoadingDialog is set, closes the loading
			// dialog.
			setWebViewProgress(true);
			
			// ─── Timeout start ─────────────────────────────────
			if (url.contains("https://www.photo-service.example/mlikoda/pay/upload/kiosk_id/8888/browser_type/app/version/2")) {
				timerEnd();
			}
			// ─── Timeout end ───────────────────────────────────

			if ((m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_CARD_STICKER) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_HAND_MADE_ALBUM) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SELECT_ALBUM)) {

				// In select-album flows back is enabled only on the saved select URL, on login,
				// no-connection or paycontent pages; every other page, including the first init
				// page, hides back and disables the hardware key.
				if (((url.compareTo(getLastUrlFromPreference()) == 0) || (url.indexOf("login") != -1) || (url.indexOf("LIKODA_NO_CONNECTION") != -1) || (url.indexOf("paycontent") != -1))) {

					m_bEnableBack = true;
					m_bEnableBackPage = false;

					m_Back_Button.setVisibility(View.VISIBLE);

				} else {

					m_bEnableBack = false;
					m_Back_Button.setVisibility(View.GONE);

				}

			} else if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ORDER_SHOW_TAKEWAY) {
				// INVISIBLE hides the button on route-selection pages while keeping its layout
				// space.
				if (url.indexOf("/mlikoda/onlineshop/selectroute4/") > -1) {
					m_Back_Button.setVisibility(View.INVISIBLE);
				}else{
					m_Back_Button.setVisibility(View.VISIBLE);
				}

			} else if ((m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SHOW_STORE_UPLOAD_SUCCESS) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SHOW_HOME_UPLOAD_SUCCESS) || (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD)) {

				// Reaching the home take-away order-detail page deletes the cart upload info. The
				// back button is hidden but m_bEnableBack is left as it was.
				if (url.contains(OnlinePrintUploader.ORDER_DETAIL_TAKEWAY_HOME_URL)) {

					m_OnlinePrintUploadShoppingCart = new OnlinePrintUploadShoppingCart(MemberActivity.this);
					m_OnlinePrintUploadShoppingCart.deleteUploadInfo();

				}

				m_Back_Button.setVisibility(View.INVISIBLE);
			

			} else {

				// Every other flow re-enables back without history walking on each finished page.
				m_bEnableBack = true;
				m_bEnableBackPage = false;

				m_Back_Button.setVisibility(View.VISIBLE);

			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			LOG.d("onReceivedError(...)");
			LOG.e("errorCode:" + errorCode + ", description:" + description + ", failingUrl:" + failingUrl);

			setWebViewProgress(true);

			String strErrorMsg = "";

			// Only the connect, host-lookup, timeout and unknown errors replace the page with the
			// local error page; the other codes are logged only.
			switch (errorCode) {

				case WebViewClient.ERROR_AUTHENTICATION: // 身份驗證有問題（Server failed to authenticate the request）
					strErrorMsg = "ERROR_AUTHENTICATION";
					break;
	
				case WebViewClient.ERROR_BAD_URL: // URL無法有效的解析（failed to parse the URL）
					strErrorMsg = "ERROR_BAD_URL";
					break;
	
				case WebViewClient.ERROR_CONNECT:// failed to connect to the server
					strErrorMsg = "ERROR_CONNECT";
	
					ClearWebView();
					break;
	
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:// SSL handshake failed
					strErrorMsg = "ERROR_FAILED_SSL_HANDSHAKE";
					break;
	
				case WebViewClient.ERROR_FILE:// generic file error
					strErrorMsg = "ERROR_FILE";
					break;
	
				case WebViewClient.ERROR_FILE_NOT_FOUND:// resource was not found
					strErrorMsg = "ERROR_FILE_NOT_FOUND";
					break;
	
				case WebViewClient.ERROR_HOST_LOOKUP:// server or proxy hostname lookup failed
					strErrorMsg = "ERROR_HOST_LOOKUP";
	
					ClearWebView();
					break;
	
				case WebViewClient.ERROR_IO:// failed to read or write to the server
					strErrorMsg = "ERROR_IO";
					break;
	
				case WebViewClient.ERROR_PROXY_AUTHENTICATION:// User authentication failed on proxy
					strErrorMsg = "ERROR_PROXY_AUTHENTICATION";
					break;
	
				case WebViewClient.ERROR_REDIRECT_LOOP:// too many redirects
					strErrorMsg = "ERROR_REDIRECT_LOOP";
					break;
	
				case WebViewClient.ERROR_TIMEOUT:// connection timed out
					strErrorMsg = "ERROR_TIMEOUT";
	
					ClearWebView();
					break;
	
				case WebViewClient.ERROR_TOO_MANY_REQUESTS: // 在去抓資源時間裡產生太多的要求（too many requests during this load）
					strErrorMsg = "ERROR_TOO_MANY_REQUESTS";
					break;
	
				case WebViewClient.ERROR_UNKNOWN: // 不辨識的錯誤
					strErrorMsg = "ERROR_UNKNOWN";
	
					ClearWebView();
					break;
	
				case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME: // 不支援此網站認證機制（unsupported authentication scheme ( not basic or digest））
					strErrorMsg = "ERROR_UNSUPPORTED_AUTH_SCHEME";
					break;
	
				case WebViewClient.ERROR_UNSUPPORTED_SCHEME: // 不支援此網站Prefix(e.g tel:)（unsupported URI scheme）
					strErrorMsg = "ERROR_UNSUPPORTED_SCHEME";
					break;
	
				default:
					strErrorMsg = "UNKNOWN";
	
					break;
			}

			LOG.e("onReceivedError " + strErrorMsg + String.valueOf(errorCode));
			LOG.i("onReceivedError " + String.valueOf(errorCode));

		}
	}

	private class WatchWebChromeClient extends WebChromeClient {

		// The page reports server responses through alert() messages
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

			LOG.d("onJsAlert(...)");
			LOG.e("url = " + url);
			LOG.e("message = " + message);

			try {
				
				// Only alerts from pages on the base scheme and host are parsed as commands. All
				// others get -1 and show as a plain message dialog.
				int iAttr = isServicePage(url) ? getServerResponseAttr(message) : -1;
				
				
				LOG.e("iAttr = " + iAttr);
				
				// Confirming first lets the page's alert() return at once; the dialogs shown below
				// do not hold the script.
				result.confirm();

				// Stores are take-away 1 and homes 2. For homes, the hide and no-hide answers both
				// call uploadPhotoForHome.
				switch (iAttr) {
					case -1:
						LOG.e("ShowJSAlertDialog:", message);
						ShowJSAlertDialog(message, result);
						break;
					case UtilityConstant.SERVER_RESPONSE_SHOW_DIALOG:
						ShowJSAlertDialog(getServerResponseContent(message), result);
						break;
					case UtilityConstant.SERVER_RESPONSE_RECEIVE_COUNT:
					case UtilityConstant.SERVER_RESPONSE_CLEAR_ALL_COOKIE:
					case UtilityConstant.SERVER_RESPONSE_DISABLE_JAVA_SCRIPT:
						break;
					case UtilityConstant.SERVER_RESPONSE_GET_ORDER:
					case UtilityConstant.SERVER_RESPONSE_START_UPLOAD_IMAGE:
						
						LOG.d("iFromWhere:" + String.valueOf(m_iFromWhere));

						String strAlbumid = m_onlinePrintUploader.parseAlbumPid(message);
						
						if (strAlbumid.equals("")){
							// Example: three empty pids in a row take the counter from 0 to 3 with
							// a reload each; the fourth shows the error dialog.
							if( m_reGetAlbumidTimes < m_reGetAlbumidTimesLimit ) {
								LOG.e("no albumPid, and retry");
								m_reGetAlbumidTimes++;
								// Waits 2 s on the thread delivering the alert before reloading
								// the upload page.
								sleepForAWhile(2);
								loadUrl_OnlinePrint_Upload();
							}
							else {
								String strErrMsg = getResources().getString(R.string.someInternetErrorHappen);
								showAlertDialog_SomeErrorHappen(strErrMsg);
							}
							break;
						}
						
						
						

						// The thumbnail flow opens the loading dialog before the uploader parses
						// the order; the regular flow parses without it.
						if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD) {

							showLoadingDialog();
							parseGetOrderTempThumbnailUploadPhoto(message);

						} else if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD) {

							parseGetOrderNUploadPhoto(message);

						}

						break;
					// Hides back, tells the album and gallery screens to finish, clears edit info,
					// then offers the rating dialog.
					case UtilityConstant.SERVER_RESPONSE_PAY_FINISH:
						
						payFinish(message);
						showRateDlg();
					
						break;
					case UtilityConstant.SERVER_RESPONSE_PAY_CANCEL:
						m_bEnableBack = true;
						m_bEnableBackPage = false;
						payCancel(message);
						break;
					case UtilityConstant.SERVER_RESPONSE_ACCOUNT_VERIFY:
						LOG.i("[onJsAlert] iAttr = SERVER_RESPONSE_ACCOUNT_VERIFY");
						LOG.i("[onJsAlert] Content(message) = " + getServerResponseContent(message));
						// The alert content is handed to UserLogin as the login data.
						UserInfo.UserLogin(getApplicationContext(), getServerResponseContent(message), Hello.SayGoodBye(m_Context, 116), Hello.SayHello(m_Context, 116));

						break;
					case UtilityConstant.SERVER_RESPONSE_USER_LOGOUT:
						
						UserInfo.UserLogout(getApplicationContext());
						LOG.i("[onJsAlert] iAttr = SERVER_RESPONSE_USER_LOGOUT");

						break;
					case UtilityConstant.SERVER_RESPONSE_START_UPLOAD_FLOW:
						ShowUploadActivity();
						break;
					case UtilityConstant.SERVER_RESPONSE_BACK_BUTTON_PRESS:
						m_bEnableBack = true;
						m_bEnableBackPage = false;
						onBackPressed();
						break;
					case UtilityConstant.SERVER_RESPONSE_STORE_HIDE:
						m_onlinePrintUploader.setTakeWay(1);
						uploadPhotoForStore(true);
						break;
					case UtilityConstant.SERVER_RESPONSE_HOME_HIDE:
						m_onlinePrintUploader.setTakeWay(2);
						uploadPhotoForHome();
						break;
					case UtilityConstant.SERVER_RESPONSE_STORE_NOHIDE:
						m_onlinePrintUploader.setTakeWay(1);
						uploadPhotoForStore(false);
						break;
					case UtilityConstant.SERVER_RESPONSE_HOME_NOHIDE:
						m_onlinePrintUploader.setTakeWay(2);
						uploadPhotoForHome();
						break;
					case UtilityConstant.SERVER_RESPONSE_STORE_ORDER_SUCCESS:
						showOrderTracking(UtilityConstant.SERVER_RESPONSE_STORE_ORDER_SUCCESS);
						break;
					case UtilityConstant.SERVER_RESPONSE_HOME_ORDER_SUCCESS:
					{
						
						/**
						 * handle the shopingCart upload condition
						 */
						if(m_OnlinePrintUploadShoppingCart ==null)
						{
							// A newly created cart object deletes nothing. An existing one deletes
							// its upload info only while it holds rows. showOrderTracking then
							// finishes the activity.
							m_OnlinePrintUploadShoppingCart = new OnlinePrintUploadShoppingCart(MemberActivity.this);
						}else{
							if(m_OnlinePrintUploadShoppingCart.getShoppingCartCount()>0)
							{
								m_OnlinePrintUploadShoppingCart.deleteUploadInfo();
								
							}
						}
						
						showOrderTracking(UtilityConstant.SERVER_RESPONSE_HOME_ORDER_SUCCESS);
					}
						break;
					default:
						LOG.e("iAttr = " + iAttr + " not exist!");
						break;
					
				}
				
				return true;
			
			} catch (NullPointerException e) {
				// Any null pointer while handling a command is logged, and the alert still counts
				// as handled.
				LOG.e(e);
			}

			return true;
		}

		/**
		 * The confirm dialog holds the JsResult until OK, cancel or dismissal, so the page's
		 * confirm() gets the user's answer.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

			ShowJSConfirmDialog(message, result);
			return true;
		}

		/**
		 * The OK button does nothing because onJsAlert has already confirmed the result. The outer
		 * ShowJSAlertDialog, used by the HitiWebView listener, behaves differently.
		 */
		private void ShowJSAlertDialog(String strMessage, JsResult result) {
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(
					MemberActivity.this);
			dlg.setMessage(strMessage);
			dlg.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dlg.show();
		}

		private void ShowJSConfirmDialog(String strMessage,
				final JsResult result) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(
					MemberActivity.this);
			dlg.setMessage(strMessage);
			dlg.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Log.e("ShowJSConfirmDialog", "setPositiveButton");
							result.confirm();
						}
					});
			dlg.setNeutralButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.e("ShowJSConfirmDialog", "setNeutralButton");
							result.cancel();
						}
					});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.e("ShowJSConfirmDialog", "OnCancelListener");
					result.cancel();
				}
			});
			dlg.show();
		}

		// file upload callbacks
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// WebView versions that look this method up by signature call it. Each variant stores
			// the callback and opens a system chooser, and onActivityResult returns the choice.
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			MemberActivity.this.startActivityForResult(Intent.createChooser(i,
					"File Chooser"), FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback callback, String acceptType) {
			mUploadMessage = callback;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			// This two-argument variant accepts any type; the other two restrict the chooser to
			// images.
			i.setType("*/*");
			MemberActivity.this.startActivityForResult(
					Intent.createChooser(i, "File Browser"),
					FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");

			MemberActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
			
		}
		
	}

	public class WebAppInterface {
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		public void WebViewGo(final int iFinalStep) {
			LOG.i("============WebViewGo was launched!===========");

			// WebView calls are posted to myHandler, which belongs to the main thread. post
			// returns false only when the handler's queue cannot take the Runnable.
			if (myHandler.post(new Runnable() {
				@Override
				public void run() {

					LOG.i("before m_WebView.goBack()");

					// The net move is one step back plus iFinalStep; for example, iFinalStep -2
					// moves three entries back in total.
					m_WebView.goBack();
					m_WebView.goBackOrForward(iFinalStep);

					LOG.i("after m_WebView.goBack()");
				}
			})) {
				LOG.i("m_WebView.post = true");
			} else {
				LOG.i("m_WebView.post = false");
			}
		}
	}

	protected void ClearCookie() {

		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		// Removes session cookies only; persistent cookies stay.
		CookieManager.getInstance().removeSessionCookie();

		LOG.d("ClearCookie()");

	}

	protected void DisableJavaScript() {

		WebSettings webSettings = m_WebView.getSettings();
		webSettings.setJavaScriptEnabled(false);

		LOG.d("DisableJavaScript()");

	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void EnableJavaScript() {

		WebSettings webSettings = m_WebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		LOG.d("EnableJavaScript()");

	}

	// Whether the page is served by the same scheme and host as HITI_WEB_PATH
	private boolean isServicePage(String strUrl) {

		if (strUrl == null) {
			return false;
		}

		Uri page = Uri.parse(strUrl);
		Uri service = Uri.parse(HITI_WEB_PATH);

		// Scheme and host must both match without regard to case; a relative or scheme-less URL
		// has a null scheme and fails the check.
		return service.getScheme().equalsIgnoreCase(page.getScheme()) && service.getHost().equalsIgnoreCase(page.getHost());
	}

	// Parses the number after "SERVER_RESPONSE_Attr:" (up to "_Content:" if present); -1 if absent
	private int getServerResponseAttr(String strMessage) {

		LOG.d("[getServerResponseAttr] message = " + strMessage);

		String strAttr = SERVER_RESPONSE_ATTR;

		LOG.d("[getServerResponseAttr] message.indexOf(strAttr) = " + strMessage.indexOf(strAttr));
		LOG.d("[getServerResponseAttr] strAttr.length() = " + strAttr.length());
		
		int iPos = -1;
		int iAttrValue = -1;
		String strAttrValue = null;

		
		
		
		
		// The local variable holds the same text as the SERVER_RESPONSE_CONTENT field.
		String SERVER_RESPONSE_CONTENT = "_Content:";
		LOG.d("[getServerResponseAttr] message.indexOf(SERVER_RESPONSE_CONTENT) = " + strMessage.indexOf(SERVER_RESPONSE_CONTENT));
		if (strMessage.contains(strAttr)) {

			if( strMessage.indexOf(SERVER_RESPONSE_CONTENT) != -1 ) {
				
				// The number runs from just after the marker up to "_Content:"; for example,
				// "SERVER_RESPONSE_Attr:12_Content:x" parses 12.
				iPos = strMessage.indexOf(strAttr) + strAttr.length();
				strAttrValue = strMessage.substring(iPos, strMessage.indexOf(SERVER_RESPONSE_CONTENT));
				iAttrValue = Integer.parseInt(strAttrValue);
			}
			else {
				
				iPos = strMessage.indexOf(strAttr) + strAttr.length();
				// Without content the rest of the message is the number, so
				// "SERVER_RESPONSE_Attr:7" parses 7.
				strAttrValue = strMessage.substring(iPos, strMessage.length());
				iAttrValue = Integer.parseInt(strAttrValue);
			}
			
			LOG.i("iRet", String.valueOf(iAttrValue));

		}

		return iAttrValue;
	}	
	
	
	private String getServerResponseContent(String strMessage) {

		
		String strAttr = SERVER_RESPONSE_CONTENT;

		int iPos = -1;
		String strRet = null;

		if (strMessage.contains(strAttr)) {

			iPos = strMessage.indexOf(strAttr) + strAttr.length();
			// Takes everything after the first "_Content:"; for example, "…_Content:a_b" gives
			// "a_b". It returns null when the marker is absent.
			strRet = strMessage.substring(iPos, strMessage.length());

			LOG.i("strRet", strRet);

		}

		return strRet;
		
	}
	
	/******** WebView Progress Dialog Start ********/
	public void webViewProgress(boolean isShow) {

		// Shown as indeterminate, so the bar does not track the load percentage.
		if (isShow) {

			m_WebViewLoadProgressBar.setVisibility(View.VISIBLE);
			m_WebViewLoadProgressBar.setIndeterminate(true);

		} else {

			m_WebViewLoadProgressBar.setVisibility(View.GONE);

		}
	}

	/******** WebView Progress Dialog End ********/

	private void ClearWebView() {
		// Show the local error page when the connection fails
		m_WebView.loadUrl(NO_CONNECTION_PATH);
	}

	// Shows the progress bar and makes the main WebView visible before a loader starts its
	// request.
	private void PrepareChangeURL() {

		webViewProgress(true);

		m_WebView.setVisibility(View.VISIBLE);
	}

	private void PrepareChangeURL(boolean isShow) {
		webViewProgress(isShow);
		m_WebView.setVisibility(View.VISIBLE);
	}

	private void ADBrowserInternet(String url) {

		// Everything after the first marker is the target; "abc" + marker + "https-target" opens
		// "https-target".
		String strPath = url.substring(url.indexOf(LIKODA_AD_URL) + LIKODA_AD_URL.length(), url.length());

		Log.e("strPath", strPath);

		BrowserInternet(strPath);

	}

	private void BrowserInternet(String url) {

		LOG.d("BrowserInternet(...)");

		try {

			Intent intentStartDefaultBrowser = new Intent();
			// Opens the URL in whatever app handles ACTION_VIEW. A missing handler or bad URL is
			// caught and printed.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	private void updateLocationLater() {

		LOG.d("updateLocationLater()");
		m_isInitialLocaltion = false;
		// Cancels any earlier updater, so repeated resumes keep at most one reload pending.
		cancelLocationUpdater();
		m_LocationUpdater = new LocationUpdater();
		m_LocationUpdater.execute();

	}

	private void cancelLocationUpdater() {
		if (m_LocationUpdater != null) {
			m_LocationUpdater.cancel(true);
			m_LocationUpdater = null;
		}
	}

	// Waits for a store-page reload off the main thread; a cancelled task is not followed by
	// onPostExecute.
	private class LocationUpdater extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits 10 s off the UI thread; onPostExecute then reloads on the UI thread. A
				// cancel interrupts the wait and skips the reload.
				Thread.sleep(10000);
			} catch( InterruptedException e ) {
				LOG.w(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Clears the field first, so cancelLocationUpdater has nothing left to cancel.
			m_LocationUpdater = null;
			// Skips the reload if the location permission was revoked while waiting. It schedules
			// no further reload; only onResume does that.
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			loadUrl_WhereToUse();
		}
	}

	private void initLocationTracker() {

		// Stops the previous tracker before building a new one, so two trackers never run at once.
		stopGPS();
		m_UserLocationListener = new LocationTracker(getApplicationContext());

	}

	private Location getLocation() {

		LOG.d("getLocation()");

		// getLocation2 and getUserLocation both end in getUserLocation, so the flag only changes
		// which path is logged.
		if (m_isInitialLocaltion) {

			return getLocation2();

		} else {

			return getUserLocation();

		}

	}

	@Deprecated
	private Location getLocation1() {

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Location location = null;

		// Tries the best enabled provider, then each provider in turn until one has a last known
		// fix; with GPS off it shows the open-GPS dialog and returns null.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			String bestProvider = manager.getBestProvider(new Criteria(), true);

			List<String> list = manager.getAllProviders();

			

			LOG.i("bestProvider=" + bestProvider);

			if (bestProvider != null) {

				location = manager.getLastKnownLocation(bestProvider);

			}

			for (String provider : list) {

				LOG.i("provider=" + provider);

				if (location != null) {

					break;
				}

				location = manager.getLastKnownLocation(provider);
			}

			String str = "No signal";

			if (location != null) {

				str = location.getLatitude() + " " + location.getLongitude();

			}

			LOG.i("getLocation --- " + str);

		} else {

			showNoGPSDialog();

		}

		return location;

	}

	public Location getLocation2() {

		LOG.d("getLocation2()");

		return getUserLocation();
	}

	public Location getUserLocation() {

		LOG.d("getUserLocation()");

		// Returns null when no tracker exists, for example before permission is granted; callers
		// then use the fallback coordinates.
		return m_UserLocationListener == null ? null : m_UserLocationListener.getLocation();
	}

	private void showNoGPSDialog() {

		LOG.d("showNoGPSDialog()");

		// Builds the dialog once on first use, then shows it only if it is not already showing.
		showOpenGPSAlertDialog();

		if (m_openGPS_Dialog != null) {

			if (!m_openGPS_Dialog.isShowing()) {

				m_openGPS_Dialog.show();

			}

		}

	}

	public void stopGPS() {

		if (m_UserLocationListener != null) {

			m_UserLocationListener.stopUsingGPS();

		}
	}

	/************************* UPLOAD ************************************/

	private void parseGetOrderNUploadPhoto(String strMessage) {

		// Hands the alert text to the uploader, which parses the order and runs the upload.
		LOG.d("parseGetOrderNUploadPhoto(...)");
		m_onlinePrintUploader.parseGetOrderNUploadPhoto(strMessage);

	}

	private void parseGetOrderNUploadPhotoForPayHome() {

		LOG.d("parseGetOrderNUploadPhotoForPayHome()");
		m_onlinePrintUploader.parseGetOrderNUploadPhotoForPayHome();

	}

	private void parseGetOrderTempThumbnailUploadPhoto(String strMessage) {

		LOG.d("parseGetOrderTempThumbnailUploadPhoto()");
		m_onlinePrintUploader.parseGetOrderTempThumbnailUploadPhoto(strMessage);

	}

	private void payCancel(String strMessage) {

		// The message is ignored; the caller has already re-enabled back, so this leaves the
		// payment page or the activity.
		onBackPressed();

	}

	private void payFinish(String strMessage) {

		m_Back_Button.setVisibility(View.GONE);

		// Sends the finish broadcast before clearing edit info.
		broadcastFinish_payFinish();

		m_GlobalImageEditInfo.clearAll();
		
	}

	/************************* UPLOAD END ********************************/

	private void goToHomeActivity() {

		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		Bundle bundle = new Bundle();
		// MainActivity receives "GO_TO_ACTIVITY_STATE" set to "GO_HOME" in its extras.
		bundle.putString("GO_TO_ACTIVITY_STATE", "GO_HOME");
		intent.putExtras(bundle);

		startActivity(intent);

	}

	private void broadcastFinish_payFinish() {

		Intent intent = new Intent();
		intent.setAction("ACTIVITY_STATE");

		Bundle bundle = new Bundle();
		// Keys are "isFinish" plus the simple class name, for example "isFinishAlbumActivity",
		// both set to true.
		bundle.putBoolean("isFinish" + AlbumActivity.class.getSimpleName(), true);
		bundle.putBoolean("isFinish" + GalleryActivity.class.getSimpleName(), true);
		intent.putExtras(bundle);

		// A local broadcast reaches receivers in this app process only.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	public void sendMessageToErrMsgHandler(String strErrMsg) {

		Message msg = new Message();
		msg.what = ErrMsgHandler.MSG_WHAT_SHOW_ERROR_MSG;

		Bundle bundle = new Bundle();
		bundle.putString(ErrMsgHandler.ERR_MSG_KEY, strErrMsg);
		msg.setData(bundle);

		// Can be called from any thread; the handler, created with the activity, shows the dialog
		// on the main thread.
		errMsgHandler.sendMessage(msg);

	}

	@SuppressLint("HandlerLeak")
	public class ErrMsgHandler extends Handler {

		public final static int MSG_WHAT_SHOW_ERROR_MSG = 1;

		public final static String ERR_MSG_KEY = "errMsg";

		@Override
		public void handleMessage(Message msg) {

			LOG.d("handleMessage(...)");

			switch (msg.what) {

				case MSG_WHAT_SHOW_ERROR_MSG:
	
					// Message data holds the text under ERR_MSG_KEY; the dialog itself is reused
					// between messages.
					String strErrMessage = msg.getData().getString(ERR_MSG_KEY);
					showAlertDialog_SomeErrorHappen(strErrMessage);
	
					break;
				default:
					break;
	
			}

		}
	}

	private void showAlertDialog_SomeErrorHappen(String strErrMessage) {

		LOG.d("showAlertDialog()");

		// The dialog is built once and reused for later errors.
		if (m_Alert_Dialog == null) {

			m_Alert_Dialog = new Dialog(MemberActivity.this);
			m_Alert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Alert_Dialog.setCanceledOnTouchOutside(false);
			m_Alert_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive, null);

			m_DialogTitle_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));

			m_DialogMessage_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);

			m_DialogPositive_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.CONFIRM));
			m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					m_Alert_Dialog.dismiss();

					// Confirming also runs back, which can close the activity when back is
					// enabled.
					onBackPressed();

				}
			});

			m_Alert_Dialog.setContentView(m_Dialog_View);

		}

		// A null message keeps the text from the previous error.
		if (strErrMessage != null) {

			m_DialogMessage_TextView.setText(strErrMessage);

		}

		if (m_Alert_Dialog != null) {

			try {

				// Skips showing while finishing; a failure such as a dead window is logged.
				if (!isFinishing()) {

					m_Alert_Dialog.show();

				}

			} catch (Exception e) {

				LOG.w(e);
			}

		}

	}

	private void clearOnlinePrintUploadInfo() {

		LOG.d("clearOnlinePrintUploadInfo()");

		// The upload flow clears with false, and every other flow with true.
		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_UPLOAD) {

			LOG.d("[clearOnlinePrintUploadInfo]try to clear ...");

			if (m_onlinePrintUploader != null) {

				if (m_onlinePrintUploader.m_onlinePrintUploadInfo != null) {

					m_onlinePrintUploader.m_onlinePrintUploadInfo.clear(false);

				}

			}

		} else {

			if (m_onlinePrintUploader != null) {

				if (m_onlinePrintUploader.m_onlinePrintUploadInfo != null) {

					m_onlinePrintUploader.m_onlinePrintUploadInfo.clear(true);

				}

			}
		}
	}

	public void clearOnlinePrintUploadInfoForThumbnail() {

		LOG.d("clearOnlinePrintUploadInfoForThumbnail()");

		// Only the thumbnail flow clears thumbnail info here; other flows leave it intact.
		if (m_iFromWhere == MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD) {

			LOG.d("[clearOnlinePrintUploadInfoForThumbnail]try to clear ...");

			if (m_onlinePrintUploader != null) {

				if (m_onlinePrintUploader.m_onlinePrintUploadInfoForThumbnail != null) {

					LOG.d("[clearOnlinePrintUploadInfoForThumbnail]clear ...");
					m_onlinePrintUploader.m_onlinePrintUploadInfoForThumbnail.clear();

				}

			}

		}
	}

	private void ShowUploadActivity() {

		// Saves the print options before the album picker starts.
		m_GlobalPrintOption.save();

		Intent goUploadActivity = new Intent(getApplicationContext(), AlbumActivity.class);

		startActivityForResult(goUploadActivity, JumpRequest.SELECT_ALBUMS_JUMP_REQUEST);
	}

	// Each of these helpers reads the launching intent fresh on each call, with false or 0 as the
	// default.
	private boolean isSelectAlbumAddWhiteBorder() {

		Intent intent = getIntent();
		boolean bAddWhiteBorder = intent.getBooleanExtra(BUNDLE_SELECT_ALBUM_IS_BORDER, false);

		LOG.d("[isSelectAlbumAddWhiteBorder] bAddWhiteBorder = " + bAddWhiteBorder);

		return bAddWhiteBorder;

	}

	private boolean isSelectAlbumIsMask() {

		Intent intent = getIntent();
		boolean bIsMask = intent.getBooleanExtra(BUNDLE_SELECT_ALBUM_IS_MASK, false);

		LOG.d("[isSelectAlbumIsMask] bIsMask = " + bIsMask);

		return bIsMask;

	}

	private boolean isSelectAlbumIsAddDate() {

		Intent intent = getIntent();
		boolean bIsAddDate = intent.getBooleanExtra(BUNDLE_SELECT_ALBUM_IS_ADDDATE, false);

		LOG.d("[isSelectAlbumIsAddDate] bIsAddDate = " + bIsAddDate);

		return bIsAddDate;

	}

	private int getSelectAlbumPhotoSize() {

		Intent intent = getIntent();
		int iPhotoSize = intent.getIntExtra(BUNDLE_SELECT_ALBUM_PHOTO_TYPE, 0);

		LOG.d("[getSelectAlbumPhotoSize] iPhotoSize = " + iPhotoSize);

		return iPhotoSize;

	}

	private boolean isCardStickerWhiteBorder() {

		boolean bIsWhiteBorder = false;

		Intent intent = getIntent();
		String strCardStickerWhiteBorder = intent.getStringExtra(BUNDLE_CARD_STICKER_IS_WHITE_BORDER);

		LOG.d("[isCardStickerWhiteBorder] strCardStickerWhiteBorder = " + strCardStickerWhiteBorder);

		if (strCardStickerWhiteBorder == null) {

			LOG.d("[isCardStickerWhiteBorder] strCardStickerWhiteBorder == null, rtn");

			return bIsWhiteBorder;

		}

		// Exactly "1" means white; any other text means no white border.
		bIsWhiteBorder = strCardStickerWhiteBorder.compareTo("1") == 0 ? true : false;

		return bIsWhiteBorder;

	}

	private int getAmountFromHandMadeAlbumIndex(int i) {

		String strIntentName = null;

		switch (i) {

			case 0:
	
				strIntentName = BUNDLE_HANDMADE_ALBUM_1_AMOUNT;
	
				break;
	
			case 1:
	
				strIntentName = BUNDLE_HANDMADE_ALBUM_2_AMOUNT;
	
				break;
	
			case 2:
	
				strIntentName = BUNDLE_HANDMADE_ALBUM_3_AMOUNT;
	
				break;
	
			case 3:
	
				strIntentName = BUNDLE_HANDMADE_ALBUM_4_AMOUNT;
	
				break;

		}

		Intent intent = getIntent();
		// Both 0 and an absent extra return 0, which loadUrl_HandMadeAlbum treats as an unused
		// slot.
		int iIsHandMadeAlbumSelected = intent.getIntExtra(strIntentName, 0);

		LOG.d("[getAmountFromHandMadeAlbumIndex] index = " + i + " iIsHandMadeAlbumSelected = " + iIsHandMadeAlbumSelected);

		if (iIsHandMadeAlbumSelected == 0) {

			LOG.d("[getAmountFromHandMadeAlbumIndex] iIsHandMadeAlbumSelected = 0");

			return 0;

		}

		return iIsHandMadeAlbumSelected;

	}

	private String getSelectAlbumUrl(boolean bIsMask, boolean bIsAddWhiteBorder, boolean bIsAddDate, int iPhotoSize) {

		String strIsBorder = bIsAddWhiteBorder ? "Y" : "N";
		String strIsAddDate = bIsAddDate ? "Y" : "N";
		String strIsMask = bIsMask ? "Y" : "N";

		// Example: mask N, border Y, date N and type 2 give base +
		// "/mobile/onlineshop/selectalbum/is_mask/N/is_border/Y/is_addDate/N/item_type/2/?browser_type=app".
		String strSelectAlbumURL = HITI_WEB_PATH + SELECT_ALBUM_PATH + IS_MASK_PATH + strIsMask + IS_BORDER_PATH + strIsBorder + IS_ADD_DATE_PATH + strIsAddDate + ITEM_TYPE_PATH + iPhotoSize + BROWSER_TYPE_APP_PATH;

		return strSelectAlbumURL;

	}

	private String getCardStickerUrl(boolean bIsWhiteBorder) {

		String strIsMask = "N";
		// Without a white border the flag is "W", not "N".
		String strIsBorder = bIsWhiteBorder ? "Y" : "W";
		String strIsAddDate = "N";
		int strPhotoSize = 3;

		String strSelectAlbumURL = HITI_WEB_PATH + SELECT_ALBUM_PATH + IS_MASK_PATH + strIsMask + IS_BORDER_PATH + strIsBorder + IS_ADD_DATE_PATH + strIsAddDate + ITEM_TYPE_PATH + strPhotoSize + BROWSER_TYPE_APP_PATH;

		return strSelectAlbumURL;

	}

	// Handmade albums use fixed flags N, N, N and type 4; the slot counts are appended by the
	// caller.
	private String getHandMadeAlbumUrl() {

		String strIsMask = "N";
		String strIsBorder = "N";
		String strIsAddDate = "N";
		String strPhotoSize = "4";

		String strSelectAlbumURL = HITI_WEB_PATH + SELECT_ALBUM_PATH + IS_MASK_PATH + strIsMask + IS_BORDER_PATH + strIsBorder + IS_ADD_DATE_PATH + strIsAddDate + ITEM_TYPE_PATH + strPhotoSize + BROWSER_TYPE_APP_PATH;

		return strSelectAlbumURL;

	}

	private String getHandMadeAlbumSettingUrl(int iIndex, int iPhotoSize, int iAmount) {

		// Example: index 1, type 2 and amount 3 give
		// "&album_info[1][album_type]=2&album_info[1][album_count]=3".
		String strUrl = "&album_info[" + iIndex + "][album_type]=" + iPhotoSize + "&album_info[" + iIndex + "][album_count]=" + iAmount;

		return strUrl;

	}

	private void saveUrl2Preference(String strURL) {

		SharedPreferences settings = getSharedPreferences(PREFERENCE_PRINT_OPTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing drops any other key in this preference file before the URL is stored; commit
		// writes synchronously.
		editor.clear();
		editor.putString(KEY_LAST_PAGE_URL, strURL);
		editor.commit();

		LOG.d("[saveUrl2Preference] strURL = " + strURL);

	}

	// Returns null if no loader has saved a URL yet.
	private String getLastUrlFromPreference() {

		SharedPreferences mSharePrefernece = getSharedPreferences(PREFERENCE_PRINT_OPTION, Context.MODE_PRIVATE);

		String strURL = mSharePrefernece.getString(KEY_LAST_PAGE_URL, null);

		LOG.d("[getLastUrlFromPreference] strURL = " + strURL);

		return strURL;

	}

	private String insertAlbumPid(String strURL) {

		String tailUrl = "?browser_type=app";

		int iEnd = strURL.indexOf(tailUrl);

		String strBefore = strURL.substring(0, iEnd);
		String strAfter = strURL.substring(iEnd, strURL.length());

		// Inserts "album_pid/<pid>" just before "?browser_type=app", keeping every parameter that
		// follows.
		return strBefore + "album_pid" + "/" + m_onlinePrintUploader.m_onlinePrintUploadInfo.getAlbumPid() + strAfter;
	}

	private void showRateDlg() {

		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_RATE_OPTION, Context.MODE_PRIVATE);
		// Shown after each finished payment until the user picks rate or no-thanks.
		boolean bShow = sharedPreferences.getBoolean(KEY_SHOW_RATE_DAILOG, true);

		LOG.d("[showRateDlg] bShow = " + bShow);

		if (bShow == false) {

			return;

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.DoYouWant2Rate);

		builder.setPositiveButton(R.string.RateLikoda, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int arg1) {

				SharedPreferences settings = getSharedPreferences(PREFERENCE_RATE_OPTION, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.putBoolean(KEY_SHOW_RATE_DAILOG, false);
				editor.commit();

				d.dismiss();

				// Opens this app's own store listing through the package name.
				String url = "market://details?id=" + getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);

			}
		});
		builder.setNeutralButton(R.string.NoThanks, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int arg1) {

				SharedPreferences settings = getSharedPreferences(PREFERENCE_RATE_OPTION, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.putBoolean(KEY_SHOW_RATE_DAILOG, false);
				editor.commit();

				d.dismiss();

			}
		});
		// Remind-me-later stores nothing, so the dialog returns after the next payment.
		builder.setNegativeButton(R.string.RemindMeLater, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int arg1) {

				d.dismiss();

			}
		});
		builder.show();
	}

	public void ShowJumpDialog(String strMessage, String strTitle, int iRes) {

		AlertDialog alert = new AlertDialog.Builder(MemberActivity.this).create();
		alert.setIcon(iRes);
		alert.setTitle(strTitle);

		alert.setMessage(strMessage);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				int iJumpResult = JumpInfoUtility.JumpPringoDownloadCenter(getApplicationContext());

				LOG.i("StartDownloadCenter", "m_bGoToPringoDownloadCenter = true");
				LOG.i("StartDownloadCenter", "iJumpResult = " + iJumpResult);

				// Only a helper result of 1 opens the store listing; other results do nothing
				// more.
				if (iJumpResult == 1) {

					String STR_JUMP_URL = "http://play.google.com/store/apps/details?id=com.evreza.pringo";

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STR_JUMP_URL));
					startActivity(intent);

				}
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	// Same visibility rule as webViewProgress, but for any bar passed in; the HitiWebView listener
	// uses it.
	void WebViewProgress(boolean isShow, ProgressBar progressBar) {

		if (isShow) {

			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);

		} else {

			progressBar.setVisibility(View.GONE);

		}
	}

	public void ShowJSAlertDialog(final String strMessage, final JsResult result) {

		AlertDialog.Builder dlg = new AlertDialog.Builder(MemberActivity.this);
		dlg.setMessage(strMessage);
		dlg.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Goes back only when the message equals the error_account string.
				if (strMessage.equals(getString(R.string.error_account))) {

					onBackPressed();

				}
			}
		});
		dlg.show();
	}

	// OK confirms, while the neutral button and dismissal both cancel, so the page receives
	// exactly one answer.
	public void ShowJSConfirmDialog(String strMessage, final JsResult result) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(MemberActivity.this);
		dlg.setMessage(strMessage);
		dlg.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Log.e("ShowJSConfirmDialog", "setPositiveButton");
				result.confirm();

			}
		});
		dlg.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Log.e("ShowJSConfirmDialog", "setNeutralButton");
				result.cancel();

			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				Log.e("ShowJSConfirmDialog", "OnCancelListener");
				result.cancel();

			}
		});
		dlg.show();
	}

	public void ShowExternalVideoView(String strVideo_path, String strVideo_ID, String strVideo_Country, String strWatch_Point) {

		Intent intent_VideoViewActivity = new Intent(getApplicationContext(), VideoViewActivity.class);

		Bundle mBundle_VideoViewActivity = new Bundle();

		mBundle_VideoViewActivity.putString("BUNDLE_MSG_AD_VIDEO_PATH", strVideo_path);
		mBundle_VideoViewActivity.putString("BUNDLE_MSG_AD_VIDEO_ID", strVideo_ID);
		mBundle_VideoViewActivity.putString("BUNDLE_MSG_AD_VIDEO_COUNTRY", strVideo_Country);
		mBundle_VideoViewActivity.putString("BUNDLE_MSG_AD_VIDEO_WATCH_POINT", strWatch_Point);
		intent_VideoViewActivity.putExtras(mBundle_VideoViewActivity);

		// Passes the four video fields as string extras under request code 39.
		startActivityForResult(intent_VideoViewActivity, 39);

	}

	void MailInternet(String url) {

		try {

			// Drops the first "mailto:", so "mailto:a@b" gives "a@b".
			String addressTo = url.replaceFirst("mailto:", "");

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, addressTo);

			// The array form, written second, replaces the string put above under the same key.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { addressTo });
			startActivity(Intent.createChooser(emailIntent, "Send Email"));

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	// Lets collaborators such as the uploader enable or disable back from outside.
	public void setEnableBack(boolean b) {

		m_bEnableBack = b;

	}

	public void setEnableBackPage(boolean b) {

		m_bEnableBackPage = b;

	}

	// Each call builds a new cart uploader, replacing the one onPageFinished or onJsAlert may
	// hold.
	public void uploadShoppingCartItemInfo() {

		LOG.d("uploadShoppingCartItemInfo()");

		m_OnlinePrintUploadShoppingCart = new OnlinePrintUploadShoppingCart(this);
		m_OnlinePrintUploadShoppingCart.startUploadShoppingCartItemInfo();

	}

	public void uploadShoppingCartItemDetail() {

		LOG.d("uploadShoppingCartItemDetail()");

		m_OnlinePrintUploadShoppingCart = new OnlinePrintUploadShoppingCart(this);
		m_OnlinePrintUploadShoppingCart.startUploadShoppingCartItemDetail();

	}

	// False when the uploader or its info is missing, which lets onBackPressed go on to the album
	// check.
	private boolean getIsUploadPhotoFinish() {

		LOG.d("getIsUploadPhotoFinish()");

		boolean bIsUploadPhotoFinish = false;

		if (m_onlinePrintUploader != null && m_onlinePrintUploader.m_onlinePrintUploadInfo != null) {

			bIsUploadPhotoFinish = m_onlinePrintUploader.m_onlinePrintUploadInfo.isUploadPhotoProcedureFinish();

		}

		LOG.e("isUploadPhotoFinish:" + bIsUploadPhotoFinish);

		return bIsUploadPhotoFinish;

	}

	private void deleteAlbum() {

		LOG.d("deleteAlbum()");

		// Both delete methods call the same deleteAlbum; the state set first, 2 here and 1 for
		// thumbnails, is what tells them apart.
		m_onlinePrintUploader.setUploadFlowState(2);
		m_onlinePrintUploader.deleteAlbum();

	}

	private void deleteThumbnailAlbum() {

		LOG.d("deleteThumbnailAlbum()");

		m_onlinePrintUploader.setUploadFlowState(1);
		m_onlinePrintUploader.deleteAlbum();

	}

	// Returns the album pid, or null when no uploader exists.
	private String isAlbumPid() {

		LOG.d("isAlbumPid()");

		String strAlbumPid = null;

		if (m_onlinePrintUploader != null) {

			strAlbumPid = m_onlinePrintUploader.m_onlinePrintUploadInfo.getAlbumPid();

		}

		LOG.i("isAlbumPid():" + strAlbumPid);

		return strAlbumPid;

	}

	private String isThumbnailAlbumPid() {

		LOG.d("isThumbnailAlbumPid()");

		String strThumbnailAlbumPid = null;

		if (m_onlinePrintUploader != null) {

			strThumbnailAlbumPid = m_onlinePrintUploader.m_onlinePrintUploadInfoForThumbnail.getTempThumbnailAlbumPid();

		}

		LOG.i("isThumbnailAlbumPid():" + strThumbnailAlbumPid);

		return strThumbnailAlbumPid;

	}

	// Deletes the temporary thumbnail album only if it has a pid.
	public void deleteThumbnailAlbumByUploadPhotoSuccess() {

		if (isThumbnailAlbumPid() != null) {

			deleteThumbnailAlbum();

		}

	}

	private void showOrderTracking(int responseType) {

		LOG.d("showOrderTracking()");
		LOG.e("responseType:" + responseType);

		if (m_onlinePrintUploader != null) {

			if (m_onlinePrintUploader.m_onlinePrintUploadInfo != null) {

				m_onlinePrintUploader.m_onlinePrintUploadInfo.clear(true);

			}

			if (m_onlinePrintUploader.m_onlinePrintUploadInfoForThumbnail != null) {

				m_onlinePrintUploader.m_onlinePrintUploadInfoForThumbnail.clear();

			}

		}

		Intent intent = new Intent();
		// The result extra selects store tracking for the store response and home tracking for any
		// other response.
		intent.putExtra("NAVIGATION_DRAWER_SELECTITEM", responseType == UtilityConstant.SERVER_RESPONSE_STORE_ORDER_SUCCESS ? JumpRequest.ORDER_TRACKING_REQUEST_STORE : JumpRequest.ORDER_TRACKING_REQUEST_HOME);

		setResult(RESULT_OK, intent);

		// The WebView is destroyed before finish, since this path skips onBackPressed.
		stopWebView();

		finish();

	}

	private void showLoadingDialog() {

		LOG.d("showLoadingDialog()");

		createLoadingDialog();

		try {

			if (m_LoadingDialog != null) {

				LOG.d("LoadingDialog.show()");
				// The flag is set before show, so a page finishing meanwhile cannot dismiss the
				// dialog.
				m_isShowLoadingDialog = true;
				m_LoadingDialog.show();

			}

		} catch (Exception e) {

			LOG.e("Exception:" + e);
			// If showing fails, the dialog is dismissed so it does not stay half-open.
			m_LoadingDialog.dismiss();

		}

	}

	// Dismisses only when the flag is false; otherwise the dialog stays until a loader clears the
	// flag.
	private void dismissLoadingDialog() {

		if (!m_isShowLoadingDialog) {

			if (m_LoadingDialog != null) {

				m_LoadingDialog.dismiss();

			}

		}

	}

	private void setWebViewProgress(boolean isFinish) {

		LOG.d("setWebViewProgress()");

		if (isFinish) {

			LOG.i("webViewProgress():isFinish");
			webViewProgress(false);
			dismissLoadingDialog();

		} else {

			// A finished page hides the bar and may close the dialog. A starting page shows the
			// bar only when no loading dialog is visible, so the two indicators do not stack.
			if (m_LoadingDialog != null && m_LoadingDialog.isShowing()) {

				LOG.i("webViewProgress():false");
				webViewProgress(false);

			} else {

				LOG.i("webViewProgress():true");
				webViewProgress(true);

			}

		}

	}

	private void showOpenGPSAlertDialog() {

		LOG.d("showOpenGPSAlertDialog()");

		if (m_openGPS_Dialog == null) {

			m_openGPS_Dialog = new Dialog(MemberActivity.this);
			m_openGPS_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_openGPS_Dialog.setCanceledOnTouchOutside(false);
			m_openGPS_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive_negative, null);

			m_DialogTitle_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));

			m_DialogMessage_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
			m_DialogMessage_TextView.setText(getResources().getString(R.string.open_gps));

			m_DialogNegative_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
			m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
			m_DialogNegative_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					m_openGPS_Dialog.dismiss();

				}
			});

			m_DialogPositive_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.OK));
			m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					m_openGPS_Dialog.dismiss();

					// Opens the system location settings so the user can turn location on.
					startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));

				}
			});

			m_openGPS_Dialog.setContentView(m_Dialog_View);

		}

	}

	public void createLoadingDialog() {

		// Each call resets the cancel flag, even when the dialog already exists.
		m_isDoingCancel = false;

		if (m_LoadingDialog == null) {

			m_LoadingDialog = new AlertDialog.Builder(MemberActivity.this).create();
			m_LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_LoadingDialog.setCanceledOnTouchOutside(false);
			m_LoadingDialog.setCancelable(false);

			m_View_photoUploading = getLayoutInflater().inflate(R.layout.dialog_upload_photo, null);

			m_ProgressBar_photoUploading = (ProgressBar) m_View_photoUploading.findViewById(R.id.m_ProgressBar_photoUploading);
			m_ProgressBar_photoUploading.setVisibility(View.VISIBLE);
			m_ProgressBar_photoUploading.setIndeterminate(true);

			m_TextView_photoUploadingHint = (TextView) m_View_photoUploading.findViewById(R.id.m_TextView_photoUploadingHint);
			// Built once, so "(0/N)" uses the count loaded in onCreate;
			// setPhotoUploadingHintTextView updates it later.
			m_TextView_photoUploadingHint.setText(getString(R.string.doing) + "(0/" + m_DbItemArrayListSize + ")");

			m_Button_cancelUpload = (Button) m_View_photoUploading.findViewById(R.id.m_Button_cancelUpload);
			m_Button_cancelUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Cancelling sets the flag that getIsDoingCancel reports, closes the dialog
					// and runs back, which deletes unfinished albums.
					m_isDoingCancel = true;
					m_TextView_photoUploadingHint.setText(R.string.CANCELING);
					m_Button_cancelUpload.setVisibility(View.GONE);
					m_LoadingDialog.dismiss();

					onBackPressed();

				}
			});

			m_LoadingDialog.setView(m_View_photoUploading);

		}

	}

	// The hint is appended after the "doing" text; for example, "(3/10)" reads as that text
	// followed by "(3/10)".
	public void setPhotoUploadingHintTextView(String strHint) {

		m_TextView_photoUploadingHint.setText(getString(R.string.doing) + strHint);

	}

	// Reports whether the cancel button was pressed since the last createLoadingDialog.
	public boolean getIsDoingCancel() {

		return m_isDoingCancel;

	}

	private void sleepForAWhile(double dSeconds) {

		try {

			// Converts seconds to milliseconds, so 2 sleeps 2000 ms; an interruption ends the wait
			// early without notice.
			Thread.sleep((long) (dSeconds * 1000.0));

		} catch (InterruptedException e) {
		}

	}

	/********************* HITI WEB VIEW Start *******************************************/
	class OnHitiWebViewListener extends HitiWebViewListener {

		/**
		 * HitiWebView events show the progress bar when a URL changes or a page starts, and hide
		 * it when a page finishes or fails.
		 */
		@Override
		public void OnUrlChange(String strUrl) {

			WebViewProgress(true, m_WebViewLoadProgressBar);

		}

		@Override
		public void OnPageStarted(String strUrl) {

			WebViewProgress(true, m_WebViewLoadProgressBar);

		}

		@Override
		public void OnPageFinished(String strUrl) {

			WebViewProgress(false, m_WebViewLoadProgressBar);

		}

		@Override
		public void OnReceivedError(int errorCode, String description, String failingUrl) {

			WebViewProgress(false, m_WebViewLoadProgressBar);

			// These errors load the local error page into the main WebView, not into the
			// HitiWebView.
			switch (errorCode) {

				case WebViewClient.ERROR_TIMEOUT:
				case WebViewClient.ERROR_CONNECT:
				case WebViewClient.ERROR_HOST_LOOKUP:
				case WebViewClient.ERROR_UNKNOWN:

					ClearWebView();
					break;

				default:
					break;

			}

			LOG.e("onReceivedError:" + String.valueOf(errorCode));

		}

		@Override
		public void StartDownloadCenter() {

			LOG.i("StartDownloadCenter", "StartDownloadCenter");

			String strUser = UserInfo.GetUser(getApplicationContext());

			// Without a logged-in user no dialog is shown.
			if (strUser == null) {

				LOG.i("StartDownloadCenter", "strUser == null, return");

				return;

			}

			// The message places the user name between two resource strings.
			ShowJumpDialog(getString(R.string.DownloadCenterContext1) + strUser + getString(R.string.DownloadCenterContext2), getString(R.string.DownloadCneterTitle), android.R.drawable.ic_menu_info_details);

		}

		@Override
		public void DownloadCancel(String strUrl) {

			LOG.e("DownloadCancel", "DownloadCancel");

		}

		@Override
		public void StartDownloadStamp(String strType, String strPath, int iSize) {
		}

		@Override
		public void StartDefaultBrowser(String strPath) {

			BrowserInternet(strPath);

		}

		@Override
		public void StartVideoView(String strAd_Video_Path, String strAd_Video_ID, String strAd_Video_Country, String strAd_Video_Watch_Point) {

			ShowExternalVideoView(strAd_Video_Path, strAd_Video_ID, strAd_Video_Country, strAd_Video_Watch_Point);

		}

		@Override
		public void StartMailto(String strUrl) {

			MailInternet(strUrl);

		}

		@Override
		public void UserLogin() {

			LOG.e( "UserLogin() was trigged");

			// A login or logout reported by the HitiWebView ends this activity.
			finish();
		
		}

		@Override
		public void UserLogout() {

			LOG.e( "UserLogout() was trigged");

			finish();
			
		}

		@Override
		public void StartDownloadCloudPhoto(String url, String user, int index) {

		}

		@Override
		public void UploadPhotoToCloudAlbum(String strRequest) {

		}

		@Override
		public void StartInstall() {

		}

		@Override
		public void DownloadProgress(String url, int iPercent) {

		}

		@Override
		public void DownloadSuccess(String url, long threadID) {

		}

		@Override
		public void DownloadFail(String url, WEB_DOWNLOAD_ERROR error) {

		}

		@Override
		public void InstallSuccess(String strPath) {

		}

		@Override
		public void InstallFail(ZIP_AND_COPY_INSTALLER_ERROR error) {

		}

		@Override
		public void StartLoadPreferential() {

		}

		@Override
		public void StartLoadEDM() {

		}

		@Override
		public void StartLoadVerify() {
			
		}

		@Override
		public void StartLoadMemberInfo() {
			
		}

		@Override
		public void StartLoadCloudAlbum() {

		}

		@Override
		public void StartLoadDownloadCenter() {

		}

		@Override
		public void StartMember() {

		}

		@Override
		public void StartLoadRewardPointsQurey() {

		}

		@Override
		public void StartInAppBillingList() {

		}

		
		/**
		 * Routes HitiWebView alerts to the outer dialog, which goes back on the account-error
		 * message.
		 */
		@Override
		public void onJsAlert(String url, String message, JsResult result) {

			ShowJSAlertDialog(message, result);

		}
		@Override
		public void onJsConfirm(String url, String message, JsResult result) {

			ShowJSConfirmDialog(message, result);

		}
	}

}
