/*
 * Runs the print-options screen, where the user picks photo size, photo source, white border and
 * display mode before going on to choose or preview photos. onCreate restores a GlobalPrintOption,
 * reads the launch extras and wires the selector buttons. Each onResume replays the stored choices
 * through the same click handlers the buttons use, so the option object and the button labels stay
 * in step. Confirm checks the storage permission and then opens the album, pool, preview or member
 * screen, and onActivityResult passes the child's SELECT_PRINT_CHECK back to the caller. When a
 * preference flag is set, a background thread fetches the store version and posts either a
 * force-update dialog or an informational dialog to the UI thread.
 */
package com.evreza.likoda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evreza.debug.LogManager;
import com.evreza.io.OnlinePrintUploader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class PhotoSizeSourceActivity extends Activity {
	// For debug
	private LogManager LOG = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
	 * activity instance.
	 */
	private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;
	// Photo Print Option
	private GlobalPrintOption m_GlobalPrintOption = null;
	/**
	 * Used here only to read getCurrentFlowFromPref, which decides whether the cloud-print path
	 * starts the member screen at all.
	 */
	private OnlinePrintUploader m_onlinePrintUploader = null;
	// UI component
	private ImageButton m_Back_Button = null;
	private Button m_Confirm_Button = null;
	private TextView m_Title_TextView = null;
	/**
	 * Row that holds the selector buttons. It is set INVISIBLE rather than GONE while a choice
	 * panel is open, so it keeps its space, and it becomes VISIBLE again once a choice is made.
	 */
	private LinearLayout m_SelectButton_LinearLayou = null;
	private Button m_SelectPhotoSize_Button = null;
	/**
	 * At most one of the four choice panels is visible at a time, because each selector listener
	 * shows its own panel and sets the other three to GONE.
	 */
	private RelativeLayout m_SelectPhotoSize_RelativeLayout = null;
	private LinearLayout m_General_Photo_LinearLayout = null;
	private Button m_4x6_Button = null;
	private Button m_6x8_Button = null;
	private LinearLayout m_Id_Photo_LinearLayout = null;
	private Button m_OneInch_Button = null;
	private Button m_TwoInches_Button = null;
	private Button m_UsaVisa_Button = null;
	private Button m_SelectPhotoSource_Button = null;
	private RelativeLayout m_SelectPhotoSource_RelativeLayout = null;
	private Button m_MobileAlbum_Button = null;
	private Button m_CloudAlbum_Button = null;
	private Button m_SelectWhiteBorder_Button = null;
	private RelativeLayout m_SelectWhiteBorder_RelativeLayout = null;
	private Button m_WhiteBorder_Button = null;
	private Button m_NoWhiteBorder_Button = null;
	private Button m_SelectDisplayMode_Button = null;
	private RelativeLayout m_SelectDisplayMode_RelativeLayout = null;
	private Button m_Origin_Button = null;
	private Button m_Fill_Button = null;
	// Photo type: General Photo (50) & ID Photo (51)
	private int m_PhotoType = JumpRequest.GENERAL_PHOTO;
	// Print way: online (55) & pool (56)
	private int m_PrintWay = JumpRequest.CLOUD_PRINT;
	// Intent extras
	private boolean m_isGetShoppingcartEditBundle = false;
	/**
	 * Becomes true when the cart-edit album returns CLICK_BACK. It stops onResume from reopening
	 * the album, and it makes back and the album launch report the edit-back state.
	 */
	private boolean m_isShoppingcartEditBack = false;
	/**
	 * -1 means no shopping-cart row is being edited. Any value above -1 sends album launches
	 * through SHOPPINGCART_ALBUM_REQUEST and carries the id as "_id".
	 */
	private long m_RowId = -1;
	private String m_Type = null;
	private String m_Size = null;
	/**
	 * Null until setButtonStatus or getShoppingCartEditBundle assigns it. onNextClick compares it
	 * with equals, so it relies on setButtonStatus having run in onResume before any click can
	 * arrive.
	 */
	private String m_Source = null;
	private String m_DisplayMode = null;
	/**
	 * Only copied from the cart bundle into the option object; the screen never shows it.
	 */
	private int m_Texture = 1;
	private boolean m_isWhiteBorder = false;
	//Dialog
	private Dialog m_DisplayMode_Dialog = null;
	//Family App alert
	private Dialog m_FamilyAlert_Dialog = null;
	//Update Version
	private Dialog m_UpdateVersion_Dialog = null;
	//Dialog View
	private View m_Dialog_View = null;
	//Dialog Title
	private TextView m_DialogTitle_TextView = null;
	//Info Dialog message
	private TextView m_DialogMessage_TextView1 = null;
	private TextView m_DialogMessage_TextView2 = null;
	private TextView m_DialogMessage_TextView3 = null;
	//Family App Alert message
	private TextView m_FamilyMessage_TextView1 = null;
	private TextView m_FamilyMessage_TextView2 = null;
	private TextView m_FamilyMessage_TextView3 = null;
	private TextView m_FamilyMessage_TextView4 = null;
	private TextView m_FamilyMessage_TextView5 = null;
	private TextView m_FamilyMessage_TextView6 = null;
	private TextView m_FamilyMessage_TextView7 = null;
	private TextView m_FamilyMessage_TextView8 = null;
	//Dialog YES button
	private Button m_DialogPositive_Button = null;
	//Update Version
	private String currentVersion = null;
	private String oldVersion = null;
	/**
	 * Opened with ACTION_VIEW when the force-update dialog's OK button is pressed.
	 */
	private String update_url = "https://play.google.com/store/apps/details?id=com.evreza.likoda&hl=zh_TW";
	
	/**
	 * Filled from the launch extras in onCreate. When the path is not null, setButtonStatus locks
	 * the source to the shared photo, and onNextClick registers this id and path as the only
	 * selected photo.
	 */
	private String m_strSharePhotoPath = "";
	private String m_strSharePhotoID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLogManager();
		LOG.d("onCreate()");
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_size_source);
		// The options must be restored before the UI is built, because setButtonStatus later reads
		// every value from this object.
		initGlobalPhotoPrintInfo();
		m_onlinePrintUploader = new OnlinePrintUploader(PhotoSizeSourceActivity.this);
		m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(this);
		m_ActivityActionBroadcastReceiver.register();
		// getString returns null for a key that is absent, so a launch without a shared photo
		// leaves the path null whenever an extras bundle exists.
		Bundle bExtra = getIntent().getExtras();
		if (bExtra != null) {
			m_strSharePhotoPath = bExtra.getString("SHARE_IMSGE_PATH");// 被分享的表照片路徑
			m_strSharePhotoID = bExtra.getString("SHARE_IMSGE_ID");
		}
		// This must come before initUIComponent, which reads m_PhotoType and m_PrintWay to pick
		// the title and the visible selectors.
		getTriggerIntentExtras();
		initUIComponent();
		
		// The client is built here, connected in onStart and disconnected in onStop, so each
		// connect is paired with one disconnect.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API)
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The app-indexing action starts after the connect and ends in onStop before the
		// disconnect, using a fresh Action each time.
		client.connect();
		
		LOG.d("test-onStart()");
		FlurryAgent.setLogEnabled(true);
		// A Flurry session opens on every start and closes in onStop, so the onEvent calls made
		// from Confirm fall inside an open session.
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(PhotoSizeSourceActivity.this, "YOUR_FLURRY_API_KEY");
		
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.d("onResume()");
		LOG.i("m_isGetShoppingcartEditBundle:" + m_isGetShoppingcartEditBundle);
		LOG.i("m_isShoppingcartEditBack:" + m_isShoppingcartEditBack);
		// On first launch both flags are false, so !false lets getShoppingCartEditBundle run; it
		// reopens the album only when the intent carries an "_id" above -1. After a CLICK_BACK
		// from that album, the edit-back flag is true and the bundle flag comes from the result,
		// so the album is reopened only if the album asked for it.
		if (m_isGetShoppingcartEditBundle || !m_isShoppingcartEditBack)
			getShoppingCartEditBundle();

		// Runs on every resume, so choices that another screen wrote into the shared options are
		// re-applied and relabelled here.
		setButtonStatus();
		
		//FamilyApp Alert
		SharedPreferences sharedPreferences = this.getSharedPreferences("PREF_CHANNEL", Context.MODE_PRIVATE);
		if(sharedPreferences.getBoolean("KEY_IS_BY_CHANNEL_1", false)){
			checkNeedUpdate();
			LOG.d("get Family APP start before alert");
			LOG.d("get Family APP start");
		}
	}

	@Override
	protected void onPause() {
		LOG.d("onPause()");
		// Persisting here means the next screen, and the next launch, read the choices made on
		// this screen.
		m_GlobalPrintOption.save();
		super.onPause();
	}

	@Override
	protected void onStop() {
		LOG.d("onStop()");
		FlurryAgent.onEndSession(PhotoSizeSourceActivity.this);
		super.onStop();
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

	@Override
	protected void onDestroy() {
		LOG.d("onDestroy()");
		// Dismissing avoids leaking a window that is still attached to a destroyed activity. Only
		// the family dialog is dismissed here.
		if(m_FamilyAlert_Dialog != null){
			m_FamilyAlert_Dialog.dismiss();
		}
		// Paired with the register call in onCreate.
		m_ActivityActionBroadcastReceiver.unregister();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		LOG.d("onBackPressed()");
		// When a cart row is being edited, the caller receives RESULT_OK with CLICK_BACK.
		// Otherwise no result is set, and the caller sees the platform default RESULT_CANCELED.
		if (m_RowId > -1 || m_isShoppingcartEditBack) {
			Intent intent = new Intent();
			intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CLICK_BACK);
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.d("onActivityResult()");
		// Any result other than RESULT_OK is ignored, and this screen stays open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// album / pool
			case JumpRequest.ALBUM_REQUEST:
			case JumpRequest.POOL_REQUEST:
				// Forwards the child's SELECT_PRINT_CHECK to this activity's caller, with
				// CANCEL_PRINT when the extra is absent, and then finishes, so the final choice
				// travels up the stack.
				int iGetCheck = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
				Intent intent = new Intent();
				intent.putExtra("SELECT_PRINT_CHECK", iGetCheck);
				setResult(RESULT_OK, intent);
				finish();
				break;
			// album opened for shopping cart editing
			case JumpRequest.SHOPPINGCART_ALBUM_REQUEST:
				int select = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
				// Cancel and add-to-cart both end this screen and pass the value up. CLICK_BACK
				// keeps the screen open, and because onResume runs after this callback, the two
				// flags set here decide whether the album is reopened.
				if( select == JumpRequest.CANCEL_PRINT || select == JumpRequest.ADD_TO_SHOPPING_CART){
					Intent intent_check = new Intent();
					intent_check.putExtra("SELECT_PRINT_CHECK", select);
					setResult(RESULT_OK, intent_check);
					finish();
				}else if (select == JumpRequest.CLICK_BACK) {
					m_isGetShoppingcartEditBundle = data.getBooleanExtra("SHOPPINGCART_IS_GET_BUNDLE", false);
					m_isShoppingcartEditBack = true;
				}
				break;
			// general / ID preview
			case JumpRequest.PHOTO_GENERAL_PREVIEW_REQUEST:
			case JumpRequest.PHOTO_ID_PREVIEW_REQUEST:
				// Preview results are forwarded and the screen finishes, exactly as for the album
				// and pool cases.
				int iGetCheck2 = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
				Intent intent2 = new Intent();
				intent2.putExtra("SELECT_PRINT_CHECK", iGetCheck2);
				setResult(RESULT_OK, intent2);
				finish();
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initLogManager() {
		// parseInt needs the resource to hold an integer string; any other text throws
		// NumberFormatException during onCreate.
		int iSwitchStatus = Integer
				.parseInt(this.getString(R.string.PhotoSizeSourceActivity_DEBUG_LOG));
		String TAG = this.getClass().getSimpleName();
		LOG = new LogManager(iSwitchStatus, "MyLog: " + TAG);
	}
	
	private void initGlobalPhotoPrintInfo() {
		// Restores the stored options, gives a default to any option that has no stored value, and
		// saves once so those defaults persist. Options that already have values are left
		// unchanged.
		m_GlobalPrintOption = new GlobalPrintOption(this);
		m_GlobalPrintOption.restore();
		// Initial set photo type
		if (!m_GlobalPrintOption.available_SelectPhotoType())
			m_GlobalPrintOption.initSelectPhotoType();

		// Initial set photo size
		if (!m_GlobalPrintOption.available_SelectPhotoSize())
			m_GlobalPrintOption.initSelectPhotoSize();

		// Initial set photo source
		if (!m_GlobalPrintOption.available_SelectPhotoSource())
			m_GlobalPrintOption.initSelectPhotoSource();

		// Initial set white border
		if (!m_GlobalPrintOption.available_IsAddWhiteBorder())
			m_GlobalPrintOption.initIsAddWhiteBorder();

		// Initial set surface texture
		if (!m_GlobalPrintOption.available_SurfaceTexture())
			m_GlobalPrintOption.initSurfaceTexture();

		// Initial set display mode
		if (!m_GlobalPrintOption.available_DisplayMode())
			m_GlobalPrintOption.initDisplayMode();

		m_GlobalPrintOption.save();
	}

	/**
	 * 取得Intent傳來的值(PhotoType、PrintWay)
	 */
	private void getTriggerIntentExtras() {
		LOG.d("getTriggerIntentExtras()");
		Intent intent = this.getIntent();
		// When the extras are absent, the type falls back to GENERAL_PHOTO and the print way to
		// CLOUD_PRINT. The cart flag read here is later forwarded to the album by
		// getShoppingCartEditBundle.
		m_PhotoType = intent.getIntExtra("PHOTO_TYPE", JumpRequest.GENERAL_PHOTO);
		m_PrintWay = intent.getIntExtra("PRINT_WAY", JumpRequest.CLOUD_PRINT);
		m_isGetShoppingcartEditBundle = intent.getBooleanExtra("SHOPPINGCART_IS_GET_BUNDLE", false);
		LOG.i("PhotoType:" + m_PhotoType);
		LOG.i("PrintWay:" + m_PrintWay);
	}

	/**
	 * UI component
	 */
	private void initUIComponent() {
		m_Title_TextView = (TextView) findViewById(R.id.m_Title_TextView);
		m_SelectButton_LinearLayou = (LinearLayout) findViewById(R.id.m_SelectButton_LinearLayou);
		m_SelectPhotoSize_RelativeLayout = (RelativeLayout) findViewById(R.id.m_SelectPhotoSize_RelativeLayout);
		m_SelectPhotoSource_RelativeLayout = (RelativeLayout) findViewById(R.id.m_SelectPhotoSource_RelativeLayout);
		m_SelectWhiteBorder_RelativeLayout = (RelativeLayout) findViewById(R.id.m_SelectWhiteBorder_RelativeLayout);
		m_SelectDisplayMode_RelativeLayout = (RelativeLayout) findViewById(R.id.m_SelectDisplayMode_RelativeLayout);
		// General Photo
		m_General_Photo_LinearLayout = (LinearLayout) findViewById(R.id.m_General_Photo_LinearLayout);
		// Id Photo
		m_Id_Photo_LinearLayout = (LinearLayout) findViewById(R.id.m_Id_Photo_LinearLayout);
		m_Back_Button = (ImageButton) findViewById(R.id.m_Back_Button);
		m_Back_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick(v);
			}
		});
		m_Confirm_Button = (Button) findViewById(R.id.m_Confirm_Button);
		m_Confirm_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextClick(v);
			}
		});
		// select photo size
		m_SelectPhotoSize_Button = (Button) findViewById(R.id.m_SelectPhotoSize_Button);
		m_SelectPhotoSize_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the size panel and hides the size list of the other photo type. Since the
				// photo type is fixed for this activity's life, the GONE setting never needs
				// undoing.
				m_SelectButton_LinearLayou.setVisibility(View.INVISIBLE);
				m_SelectPhotoSize_RelativeLayout.setVisibility(View.VISIBLE);
				m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
				m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
				m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
				if (m_PhotoType == JumpRequest.GENERAL_PHOTO) { // General
																		// Photo
					m_Id_Photo_LinearLayout.setVisibility(View.GONE);
				} else if (m_PhotoType == JumpRequest.ID_PHOTO) { // ID
																			// Photo
					m_General_Photo_LinearLayout.setVisibility(View.GONE);
				}
			}
		});
		// pool print
		if(m_PrintWay == JumpRequest.KIOSK_PRINT)
			m_SelectPhotoSize_Button.setVisibility(View.GONE);
		// General Photo
		m_4x6_Button = (Button) findViewById(R.id.m_4x6_Button);
		m_4x6_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				on4x6Click(v);
			}
		});
		m_6x8_Button = (Button) findViewById(R.id.m_6x8_Button);
		m_6x8_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				on6x8Click(v);
			}
		});
		// ID Photo
		m_OneInch_Button = (Button) findViewById(R.id.m_OneInch_Button);
		m_OneInch_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOneInchClick(v);
			}
		});
		m_TwoInches_Button = (Button) findViewById(R.id.m_TwoInches_Button);
		m_TwoInches_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTwoInchesClick(v);
			}
		});
		m_UsaVisa_Button = (Button) findViewById(R.id.m_UsaVisa_Button);
		m_UsaVisa_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onUsaVisaClick(v);
			}
		});
		// select photo source
		m_SelectPhotoSource_Button = (Button) findViewById(R.id.m_SelectPhotoSource_Button);
		m_SelectPhotoSource_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_SelectButton_LinearLayou.setVisibility(View.INVISIBLE);
				m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
				m_SelectPhotoSource_RelativeLayout.setVisibility(View.VISIBLE);
				m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
				m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
			}
		});
		// Mobile Album
		m_MobileAlbum_Button = (Button) findViewById(R.id.m_MobileAlbum_Button);
		m_MobileAlbum_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMobileAlbumClick(v);
			}
		});
		// Cloud Album
		m_CloudAlbum_Button = (Button) findViewById(R.id.m_CloudAlbum_Button);
		m_CloudAlbum_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloudAlbumClick(v);
			}
		});
		// select white border
		m_SelectWhiteBorder_Button = (Button) findViewById(R.id.m_SelectWhiteBorder_Button);
		m_SelectWhiteBorder_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_SelectButton_LinearLayou.setVisibility(View.INVISIBLE);
				m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
				m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
				m_SelectWhiteBorder_RelativeLayout.setVisibility(View.VISIBLE);
				m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
			}
		});
		// with white border
		m_WhiteBorder_Button = (Button) findViewById(R.id.m_WhiteBorder_Button);
		m_WhiteBorder_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onWhiteBorderClick(v);
			}
		});
		// without white border
		m_NoWhiteBorder_Button = (Button) findViewById(R.id.m_NoWhiteBorder_Button);
		m_NoWhiteBorder_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNoWhiteBorderClick(v);
			}
		});
		// display mode
		m_SelectDisplayMode_Button = (Button) findViewById(R.id.m_SelectDisplayMode_Button);
		m_SelectDisplayMode_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the explanation dialog on first use and shows it. Pressing its OK button
				// is the only way the display-mode panel is opened.
				showDisplayModeAlertDialog();
				if(m_DisplayMode_Dialog != null){
					m_DisplayMode_Dialog.show();
				}
			}
		});
		// display origin
		m_Origin_Button = (Button) findViewById(R.id.m_Origin_Button);
		m_Origin_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDisplayOriginClick(v);
			}
		});
		// display fill
		m_Fill_Button = (Button) findViewById(R.id.m_Fill_Button);
		m_Fill_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDisplayFillClick(v);
			}
		});
		// Display UI component according to photo type
		if (m_PhotoType == JumpRequest.GENERAL_PHOTO) {
			// The white-border and display-mode selectors are made visible only for general photos
			// printed by cloud. In every other case they keep the visibility set by the layout.
			m_Title_TextView.setText(getResources().getString(
					R.string.general_photo_print));
			if(m_PrintWay == JumpRequest.CLOUD_PRINT){
				m_SelectWhiteBorder_Button.setVisibility(View.VISIBLE);
				m_SelectDisplayMode_Button.setVisibility(View.VISIBLE);
			}
		} else {
			m_Title_TextView.setText(getResources().getString(
					R.string.id_photo_print));
		}
	}

	private void onBackClick(View v) {
		LOG.d("onBackClick()");
		// Routes the on-screen back button through onBackPressed, so it sets the same result as
		// the hardware back key.
		onBackPressed();
	}

	@SuppressLint("NewApi")
	private void onNextClick(View v) {
		LOG.d("onNextClick()");
		// Runtime permission checks exist only from API 23 on; below that level the permission is
		// granted at install time, so the else branch continues directly. When the permission is
		// missing, the request is sent and this call ends, and the flow resumes in
		// onRequestPermissionsResult under TAG_USE_EXTERN_STORAGE.
		if(Build.VERSION.SDK_INT >= 23){
			int hasWriteExternalPermission = checkSelfPermission(
					Manifest.permission.READ_EXTERNAL_STORAGE);
			if(hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED){
				requestPermissions(
						new String[] {
								Manifest.permission.READ_EXTERNAL_STORAGE },
						TAG_USE_EXTERN_STORAGE);
			}else{
				// Permission is already granted, so the flow continues just as on older API
				// levels.
				if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
					//Flurry
					FlurryAgent.onEvent("UI_PAGE_online_print_TARGET_click_print_photo");
				}
				// Dispatches on the chosen source: mobile album, shared photo or cloud album. Any
				// other value starts nothing.
				if (m_Source.equals(GlobalPrintOption.SOURCE_MOBLIE_ALBUM)) {
					saveCurrentImageSource(0);
					//Flurry
					FlurryAgent.onEvent("UI_PAGE_select_album_TARGET_click_phone_album");
					Intent intent_album = new Intent(getApplication(),AlbumActivity.class);
					intent_album.putExtra("PHOTO_TYPE", m_PhotoType);
					intent_album.putExtra("PRINT_WAY", m_PrintWay);
					// A cart-row edit uses SHOPPINGCART_ALBUM_REQUEST and passes the row id and
					// edit-back flag, so onActivityResult can tell the two album flows apart.
					if (m_RowId > -1) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("SHOPPINGCART_EDIT_BACK",
								m_isShoppingcartEditBack);
						bundle.putLong("_id", m_RowId);
						intent_album.putExtras(bundle);
						startActivityForResult(intent_album, JumpRequest.SHOPPINGCART_ALBUM_REQUEST);
					} else {
						// 前往Album選張頁面;
						startActivityForResult(intent_album, JumpRequest.ALBUM_REQUEST);
					}
				} else if (m_Source.equals(GlobalPrintOption.SOURCE_SHARE_PHOTO)) {
					// Registers the shared photo as one entry with a count of 1 and saves it
					// before the next screen opens. General kiosk prints go to the pool, other
					// general prints go to the general preview, and ID photos go to the ID
					// preview.
					GlobalVariable globalVariable = new GlobalVariable(PhotoSizeSourceActivity.this);
					globalVariable.add(m_strSharePhotoID,m_strSharePhotoPath,1);
					globalVariable.SaveGlobalVariable();

					if (m_PhotoType == JumpRequest.GENERAL_PHOTO) {
						// general（可分享的只有一張）
						if (m_PrintWay == JumpRequest.KIOSK_PRINT)
							startActivityForResult(new Intent(getApplication(),PoolActivity.class),JumpRequest.POOL_REQUEST);
						else
							startActivityForResult(new Intent(getApplication(),PhotoGeneralPreviewEditActivity.class),JumpRequest.PHOTO_GENERAL_PREVIEW_REQUEST);
					} else {
						// ID（可分享只有一張）
						startActivityForResult(new Intent(getApplication(),PhotoIdPreviewActivity.class),JumpRequest.PHOTO_ID_PREVIEW_REQUEST);
					}
				} else if (m_Source.equals(GlobalPrintOption.SOURCE_CLOUD_ALBUM)) {
					saveCurrentImageSource(1);
					// Flurry
					FlurryAgent.onEvent("UI_PAGE_select_album_TARGET_click_cloud_album");
					// Kiosk prints open the member screen on the cloud-album path and wait for a
					// result. Cloud prints open it on the select-album path without a result, and
					// only when getCurrentFlowFromPref returns 0; any other value starts nothing.
					if (m_PrintWay == JumpRequest.KIOSK_PRINT) {
						Intent intent_member = new Intent(getApplicationContext(),
								MemberActivity.class);
						intent_member
								.putExtra(
										"BUNDLE_M_FROM_WHERE",
										MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_CLOUD_ALBUM
												.toString());
						startActivityForResult(intent_member, JumpRequest.SELECT_SOURCE_CLOUD_ALBUM_JUMP_REQUEST);
					} else if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
						Intent intent_member = new Intent(getApplicationContext(),
								MemberActivity.class);
						Bundle bundle = new Bundle();
						if (m_onlinePrintUploader
								.getCurrentFlowFromPref() == 0) {
							bundle.putBoolean(
									"BUNDLE_SELECT_ALBUM_IS_MASK",
									false);
							bundle.putBoolean(
									"BUNDLE_SELECT_ALBUM_IS_BORDER",
									false);
							bundle.putBoolean(
									"BUNDLE_SELECT_ALBUM_IS_ADDDATE",
									false);
							bundle.putInt(
									"BUNDLE_SELECT_ALBUM_PHOTO_TYPE",
									getSelectAlbumPhotoType());
							bundle.putString(
									"BUNDLE_M_FROM_WHERE",
									MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SELECT_ALBUM
											.toString());
							intent_member.putExtras(bundle);
							startActivity(intent_member);
						}
					}
				}
			}
		}else{
			// The same dispatch as the granted branch above, for API levels below 23.
			if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
				//Flurry
				FlurryAgent.onEvent("UI_PAGE_online_print_TARGET_click_print_photo");
			}
			// The mobile-album launch, with the same cart-row split as the granted branch.
			if (m_Source.equals(GlobalPrintOption.SOURCE_MOBLIE_ALBUM)) {
				saveCurrentImageSource(0);
				//Flurry
				FlurryAgent.onEvent("UI_PAGE_select_album_TARGET_click_phone_album");
				Intent intent_album = new Intent(getApplication(),AlbumActivity.class);
				intent_album.putExtra("PHOTO_TYPE", m_PhotoType);
				intent_album.putExtra("PRINT_WAY", m_PrintWay);
				if (m_RowId > -1) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("SHOPPINGCART_EDIT_BACK",m_isShoppingcartEditBack);
					bundle.putLong("_id", m_RowId);
					intent_album.putExtras(bundle);
					startActivityForResult(intent_album,JumpRequest.SHOPPINGCART_ALBUM_REQUEST);
				} else {
					// 前往Album選張頁面;
					startActivityForResult(intent_album,JumpRequest.ALBUM_REQUEST);
				}
			} else if (m_Source.equals(GlobalPrintOption.SOURCE_SHARE_PHOTO)) {
				// The shared-photo registration and screen choice, exactly as in the granted
				// branch.
				GlobalVariable globalVariable = new GlobalVariable(PhotoSizeSourceActivity.this);
				globalVariable.add(m_strSharePhotoID,m_strSharePhotoPath,1);
				globalVariable.SaveGlobalVariable();

				if (m_PhotoType == JumpRequest.GENERAL_PHOTO) {
					// general（可分享的只有一張）
					if (m_PrintWay == JumpRequest.KIOSK_PRINT)
						startActivityForResult(new Intent(getApplication(),PoolActivity.class),JumpRequest.POOL_REQUEST);
					else
						startActivityForResult(new Intent(getApplication(),PhotoGeneralPreviewEditActivity.class),JumpRequest.PHOTO_GENERAL_PREVIEW_REQUEST);
				} else {
					// ID（可分享只有一張）
					startActivityForResult(new Intent(getApplication(),PhotoIdPreviewActivity.class),JumpRequest.PHOTO_ID_PREVIEW_REQUEST);
				}
			} else if (m_Source.equals(GlobalPrintOption.SOURCE_CLOUD_ALBUM)) {
				// The cloud-album launch, with the same kiosk and cloud-print split and the same
				// getCurrentFlowFromPref gate.
				saveCurrentImageSource(1);
				// Flurry
				FlurryAgent.onEvent("UI_PAGE_select_album_TARGET_click_cloud_album");
				if (m_PrintWay == JumpRequest.KIOSK_PRINT) {
					Intent intent_member = new Intent(getApplicationContext(),
							MemberActivity.class);
					intent_member
							.putExtra(
									"BUNDLE_M_FROM_WHERE",
									MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_CLOUD_ALBUM
											.toString());
					startActivityForResult(intent_member, JumpRequest.SELECT_SOURCE_CLOUD_ALBUM_JUMP_REQUEST);
				} else if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
					Intent intent_member = new Intent(getApplicationContext(),
							MemberActivity.class);
					Bundle bundle = new Bundle();
					if (m_onlinePrintUploader
							.getCurrentFlowFromPref() == 0) {
						bundle.putBoolean(
								"BUNDLE_SELECT_ALBUM_IS_MASK",
								false);
						bundle.putBoolean(
								"BUNDLE_SELECT_ALBUM_IS_BORDER",
								false);
						bundle.putBoolean(
								"BUNDLE_SELECT_ALBUM_IS_ADDDATE",
								false);
						bundle.putInt(
								"BUNDLE_SELECT_ALBUM_PHOTO_TYPE",
								getSelectAlbumPhotoType());
						bundle.putString(
								"BUNDLE_M_FROM_WHERE",
								MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SELECT_ALBUM
										.toString());
						intent_member.putExtras(bundle);
						startActivity(intent_member);
					}
				}
			}
		}
	}

	/**
	 * Compares the stored size with SIZE_6X8. For example, 6x8 returns 2, while 4x6 or any ID size
	 * such as one inch returns 1.
	 */
	private int getSelectAlbumPhotoType() {
		String strSelectPhotoSize = m_GlobalPrintOption.getSelectPhotoSize();
		// 6x8
		if (strSelectPhotoSize.equals(GlobalPrintOption.SIZE_6X8))
			return 2;
		// 4x6、ID covert 4x6
		else
			return 1;
	}

	private void on4x6Click(View v) {
		LOG.d("on4x6Click()");
		// Each size handler writes the size into the option object, sets the button label from the
		// selected_photo_size format string, and closes the panel. The view argument is never
		// read, so setButtonStatus can call these handlers with null.
		String strPhotoSize = GlobalPrintOption.SIZE_4X6;
		m_GlobalPrintOption.setSelectPhotoSize(strPhotoSize);

		String strDis = getResources().getString(R.string.selected_photo_size,
				strPhotoSize);
		m_SelectPhotoSize_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSize = " + strPhotoSize);
	}

	private void on6x8Click(View v) {
		LOG.d("on6x8Click()");
		String strPhotoSize = GlobalPrintOption.SIZE_6X8;
		m_GlobalPrintOption.setSelectPhotoSize(strPhotoSize);

		String strDis = getResources().getString(R.string.selected_photo_size,
				strPhotoSize);
		m_SelectPhotoSize_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSize = " + strPhotoSize);
	}

	private void onOneInchClick(View v) {
		LOG.d("onOneInchClick()");
		String strPhotoSize = GlobalPrintOption.SIZE_OneInch;
		m_GlobalPrintOption.setSelectPhotoSize(strPhotoSize);

		// ID sizes are labelled with a localised string resource rather than the size constant
		// that 4x6 and 6x8 use.
		String str = getResources().getString(R.string.one_inch);

		String strDis = getResources().getString(R.string.selected_photo_size,
				str);
		m_SelectPhotoSize_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSize = " + strPhotoSize);
	}

	private void onTwoInchesClick(View v) {
		LOG.d("onTwoInchesClick()");
		String strPhotoSize = GlobalPrintOption.SIZE_TwoInches;
		m_GlobalPrintOption.setSelectPhotoSize(strPhotoSize);

		String str = getResources().getString(R.string.two_inches);

		String strDis = getResources().getString(R.string.selected_photo_size,
				str);
		m_SelectPhotoSize_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSize = " + strPhotoSize);
	}

	private void onUsaVisaClick(View v) {
		LOG.d("onUsaVisaClick()");
		String strPhotoSize = GlobalPrintOption.SIZE_USAVisa;
		m_GlobalPrintOption.setSelectPhotoSize(strPhotoSize);

		String str = getResources().getString(R.string.usa_visa);

		String strDis = getResources().getString(R.string.selected_photo_size,
				str);
		m_SelectPhotoSize_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSize = " + strPhotoSize);
	}

	private void onShare() {
		LOG.d("onShare()");
		// Also sets m_Source, the field that onNextClick and onRequestPermissionsResult compare.
		m_Source = GlobalPrintOption.SOURCE_SHARE_PHOTO;
		m_GlobalPrintOption.setSelectPhotoSource(m_Source);

		String str = getResources().getString(R.string.share_photo);

		String strDis = getResources().getString(
				R.string.selected_photo_source, str);
		m_SelectPhotoSource_Button.setText(strDis);
		// Disabling the button fixes the source to the shared photo. setEnabled appears only here
		// in this class, so the button is never enabled again on this screen.
		m_SelectPhotoSource_Button.setEnabled(false);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSource = " + m_Source);
	}

	private void onMobileAlbumClick(View v) {
		LOG.d("onMobileAlbumClick()");
		// m_Source is updated alongside the stored option, because onNextClick reads the field and
		// not the option.
		m_Source = GlobalPrintOption.SOURCE_MOBLIE_ALBUM;
		m_GlobalPrintOption.setSelectPhotoSource(m_Source);

		String str = getResources().getString(R.string.mobile_album);

		String strDis = getResources().getString(
				R.string.selected_photo_source, str);
		m_SelectPhotoSource_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSource = " + m_Source);
	}

	private void onCloudAlbumClick(View v) {
		LOG.d("onCloudAlbumClick()");
		// As with the mobile album, m_Source and the stored option are set together.
		m_Source = GlobalPrintOption.SOURCE_CLOUD_ALBUM;
		m_GlobalPrintOption.setSelectPhotoSource(m_Source);

		String str = getResources().getString(R.string.cloud_album);

		String strDis = getResources().getString(
				R.string.selected_photo_source, str);
		m_SelectPhotoSource_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectPhotoSource = " + m_Source);
	}

	private void onWhiteBorderClick(View v) {
		LOG.d("onWhiteBorderClick()");
		// The field and the stored option are kept equal, so the label, the saved value and later
		// reads all agree.
		m_isWhiteBorder = true;
		m_GlobalPrintOption.setIsAddWhiteBorder(m_isWhiteBorder);

		String str = getResources().getString(R.string.white_border);

		String strDis = getResources().getString(
				R.string.selected_white_border, str);
		m_SelectWhiteBorder_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectWhiteBorder = " + m_isWhiteBorder);
	}

	private void onNoWhiteBorderClick(View v) {
		LOG.d("onNoWhiteBorderClick()");
		m_isWhiteBorder = false;
		m_GlobalPrintOption.setIsAddWhiteBorder(m_isWhiteBorder);

		String str = getResources().getString(R.string.no_white_border);

		String strDis = getResources().getString(
				R.string.selected_white_border, str);
		m_SelectWhiteBorder_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectWhiteBorder = " + m_isWhiteBorder);
	}

	private void onDisplayOriginClick(View v) {
		LOG.d("onDisplayOriginClick()");
		// Writes the display mode into both the field and the option object, then relabels the
		// button and closes the panel.
		m_DisplayMode = GlobalPrintOption.DISPLAY_MODE_ORIGIN;
		m_GlobalPrintOption.setDisplayMode(m_DisplayMode);

		String str = getResources().getString(R.string.display_origin);

		String strDis = getResources().getString(
				R.string.selected_display_mode, str);
		m_SelectDisplayMode_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectDisplayMode = " + m_DisplayMode);
	}

	private void onDisplayFillClick(View v) {
		LOG.d("onDisplayFillClick()");
		m_DisplayMode = GlobalPrintOption.DISPLAY_MODE_FILL;
		m_GlobalPrintOption.setDisplayMode(m_DisplayMode);

		String str = getResources().getString(R.string.display_fill);

		String strDis = getResources().getString(
				R.string.selected_display_mode, str);
		m_SelectDisplayMode_Button.setText(strDis);
		m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
		m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
		LOG.i("selectDisplayMode = " + m_DisplayMode);
	}

	/**
	 * 記錄或還原上一次紀錄(PhotoSize、PhotoSource、isAddWhiteBorder、DisplayMode)
	 */
	private void setButtonStatus() {
		LOG.d("setButtonStatus()");
		// Replays the stored choices through the click handlers, so that one path sets the option
		// and the label. Unknown sizes fall back: a general photo gets 4x6 unless 6x8 is stored,
		// and an ID photo gets two inches unless one inch or USA visa is stored.
		String strPhotoSize = m_GlobalPrintOption.getSelectPhotoSize();
		/**
		 * 取得user記錄PhotoSize，若沒有則預設(4X6、6x8、One inch、Two inches、USA
		 * Visa)
		 */
		if (m_PhotoType == JumpRequest.GENERAL_PHOTO) { // General photo
			if (strPhotoSize.equals(GlobalPrintOption.SIZE_6X8))
				on6x8Click(null);
			else
				on4x6Click(null);
		} else if (m_PhotoType == JumpRequest.ID_PHOTO) { // ID photo
			if (strPhotoSize.equals(GlobalPrintOption.SIZE_OneInch))
				onOneInchClick(null);
			else if (strPhotoSize.equals(GlobalPrintOption.SIZE_USAVisa))
				onUsaVisaClick(null);
			else
				onTwoInchesClick(null);
		}
		String strPhotoSource = m_GlobalPrintOption.getSelectPhotoSource();
		/**
		 * 取得user記錄PhotoSource，若沒有則預設(MOBILE ALBUM)
		 */
		
		if(m_strSharePhotoPath != null){
			onShare();
		}else{
			//若使用者已設定CloudAlbum，則直接以Cloud Album顯示，未設定則Mobile Album
			if (strPhotoSource.equals(GlobalPrintOption.SOURCE_CLOUD_ALBUM))
				onCloudAlbumClick(null);
			else
				onMobileAlbumClick(null);
		}


		// Outside general cloud printing, border and mode are forced to false and fill. Because
		// the handlers write them, those values also replace the stored options.
		boolean isAddWhiteBorder = false;
		String strDisplayMode = GlobalPrintOption.DISPLAY_MODE_FILL;
		// just only general photo can setting white border and display mode
		if (m_PhotoType == JumpRequest.GENERAL_PHOTO && m_PrintWay == JumpRequest.CLOUD_PRINT) {
			isAddWhiteBorder = m_GlobalPrintOption.getIsAddWhiteBorder();
			strDisplayMode = m_GlobalPrintOption.getDisplayMode();
		}
		/**
		 * 取得user記錄isAddWhiteBorder，若沒有則預設(false)
		 */
		if (isAddWhiteBorder)
			onWhiteBorderClick(null);
		else
			onNoWhiteBorderClick(null);

		/**
		 * 取得user記錄DisplayView，若沒有則預設(Fill)
		 */
		if (strDisplayMode.equals(GlobalPrintOption.DISPLAY_MODE_FILL))
			onDisplayFillClick(null);
		else
			onDisplayOriginClick(null);

		LOG.i("isAddWhiteBorder:" + isAddWhiteBorder);
		LOG.i("displayMode:" + strDisplayMode);
	}
	//目前的選單狀態
	private void saveCurrentImageSource(int isSource){
		// Stores 0 for the mobile album and 1 for the cloud album under KEY_SOURCE_ALBUM. commit
		// writes synchronously, so the value is on disk before the next screen is started.
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"PREFERENCE_ONLINE_PRINT_OPTION", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("KEY_SOURCE_ALBUM", isSource);
		editor.commit();
		LOG.d("[saveCurrentImageSource] iSourceType = "+isSource);
	}

	private void getShoppingCartEditBundle() {
		LOG.d("getShoppingCartEditBundle()");
		// Reads the launch intent's extras, which never change, so every call that passes the
		// onResume check sees the same row id again.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			m_RowId = bundle.getLong("_id", -1);

			// go to album 編輯圖片
			if (m_RowId > -1) {
				// Keys missing from the cart bundle become null, a texture of 1, or no white
				// border, and these values then overwrite the stored options.
				m_Type = bundle.getString("type", null);
				m_Size = bundle.getString("size", null);
				m_Source = bundle.getString("source", null);
				m_DisplayMode = bundle.getString("displayMode", null);
				m_Texture = bundle
						.getInt("texture", 1);
				m_isWhiteBorder = bundle.getBoolean("isWhiteBorder", false);
				// Save
				m_GlobalPrintOption
						.setSelectPhotoType(m_Type);
				m_GlobalPrintOption.setSelectPhotoSize(m_Size);
				m_GlobalPrintOption.setSelectPhotoSource(m_Source);
				m_GlobalPrintOption.setDisplayMode(m_DisplayMode);
				m_GlobalPrintOption.setSurfaceTexture(m_Texture);
				m_GlobalPrintOption.setIsAddWhiteBorder(m_isWhiteBorder);
				
				// Saved before the album starts, so the stored options already hold the row's
				// values when the next screen opens.
				m_GlobalPrintOption.save();
				Bundle bundle2 = new Bundle();
				bundle2.putLong("_id", m_RowId);
				Intent intent2 = new Intent(getApplication(), AlbumActivity.class);
				intent2.putExtra("PHOTO_TYPE", m_PhotoType);
				intent2.putExtra("PRINT_WAY", m_PrintWay);
				// Forwards the cart flag from the launch intent, and the album can send it back
				// through SHOPPINGCART_IS_GET_BUNDLE on CLICK_BACK.
				intent2.putExtra("SHOPPINGCART_IS_GET_BUNDLE", m_isGetShoppingcartEditBundle);
				intent2.putExtras(bundle2);
				startActivityForResult(intent2, JumpRequest.SHOPPINGCART_ALBUM_REQUEST);
			}
		}
	}
	
	
	private void showFamilyAlertDialog(){
		LOG.d("showFamilyAlertDialog()");
		// Built only on the first call and reused afterwards. It cannot be closed by touching
		// outside it, and its window background is transparent so the inflated layout supplies the
		// whole visible shape.
		if (m_FamilyAlert_Dialog == null) {
			m_FamilyAlert_Dialog = new Dialog(PhotoSizeSourceActivity.this);
			m_FamilyAlert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_FamilyAlert_Dialog.setCanceledOnTouchOutside(false);
			// 讓AlertDialog背景為透明
			m_FamilyAlert_Dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			LayoutInflater factory = getLayoutInflater();
			m_Dialog_View = factory.inflate(
					R.layout.dialog_family_alert_message, null);

			m_DialogTitle_TextView = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getText(
					R.string.title_family));
			// The dialog shows four step titles, each followed by its text. The first four fields
			// are assigned again for views five to eight, so afterwards they refer to the later
			// views.
			m_FamilyMessage_TextView1 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView1);
			m_FamilyMessage_TextView1.setText(getResources().getText(R.string.step1));
			m_FamilyMessage_TextView2 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView2);
			m_FamilyMessage_TextView2.setText(getResources().getText(R.string.step1_text));
			m_FamilyMessage_TextView3 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView3);
			m_FamilyMessage_TextView3.setText(getResources().getText(R.string.step2));
			m_FamilyMessage_TextView4 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView4);
			m_FamilyMessage_TextView4.setText(getResources().getText(R.string.step2_text));
			m_FamilyMessage_TextView1 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView5);
			m_FamilyMessage_TextView1.setText(getResources().getText(R.string.step3));
			m_FamilyMessage_TextView2 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView6);
			m_FamilyMessage_TextView2.setText(getResources().getText(R.string.step3_text));
			m_FamilyMessage_TextView3 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView7);
			m_FamilyMessage_TextView3.setText(getResources().getText(R.string.step4));
			m_FamilyMessage_TextView4 = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView8);
			m_FamilyMessage_TextView4.setText(getResources().getText(R.string.step4_text));
				
			m_DialogPositive_Button = (Button) m_Dialog_View
					.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(
					R.string.OK));
			m_DialogPositive_Button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dialog Dismiss
					m_FamilyAlert_Dialog.dismiss();
					m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
					m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
					m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
					m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
					m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
				}
			});
			m_FamilyAlert_Dialog.setContentView(m_Dialog_View);
		}
	}
	//DisplayMode說明Alert DIalog
	private void showDisplayModeAlertDialog(){
		LOG.d("showDisplayModeAlertDialog()");
		if (m_DisplayMode_Dialog == null) {
			m_DisplayMode_Dialog = new Dialog(PhotoSizeSourceActivity.this);
			m_DisplayMode_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_DisplayMode_Dialog.setCanceledOnTouchOutside(false);
			// 讓AlertDialog背景為透明
			m_DisplayMode_Dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			LayoutInflater factory = getLayoutInflater();
			m_Dialog_View = factory.inflate(
					R.layout.dialog_positive_multi_message, null);

			m_DialogTitle_TextView = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(
					R.string.reminder));
			m_DialogMessage_TextView1 = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogMessage_TextView1);
			m_DialogMessage_TextView1.setText(getResources().getString(
					R.string.display_mode_dialog_msg1));
			m_DialogMessage_TextView2 = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogMessage_TextView2);
			m_DialogMessage_TextView2.setText(getResources().getString(
					R.string.display_mode_dialog_msg2));
			m_DialogMessage_TextView3 = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogMessage_TextView3);
			// The display-mode explanation uses only two of the layout's three message lines.
			m_DialogMessage_TextView3.setVisibility(View.GONE);

			m_DialogPositive_Button = (Button) m_Dialog_View
					.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(
					R.string.OK));
			m_DialogPositive_Button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dialog Dismiss
					m_DisplayMode_Dialog.dismiss();
					m_SelectButton_LinearLayou.setVisibility(View.INVISIBLE);
					m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
					m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
					m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
					m_SelectDisplayMode_RelativeLayout.setVisibility(View.VISIBLE);
				}
			});
			
			m_DisplayMode_Dialog.setContentView(m_Dialog_View);
		}
	}
	//Update Version
	private void showForceUpdateVersionAlertDialog(){
		LOG.d("showForceUpdateVersionAlertDialog()");
		if (m_UpdateVersion_Dialog == null) {
			m_UpdateVersion_Dialog = new Dialog(PhotoSizeSourceActivity.this);
			m_UpdateVersion_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_UpdateVersion_Dialog.setCanceledOnTouchOutside(false);
			// 讓AlertDialog背景為透明
			m_UpdateVersion_Dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			LayoutInflater factory = getLayoutInflater();
			m_Dialog_View = factory.inflate(
					R.layout.dialog_positive_multi_message, null);

			m_DialogTitle_TextView = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(
					R.string.title_forceUpdate));
			m_DialogMessage_TextView1 = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogMessage_TextView1);
			m_DialogMessage_TextView1.setText(getResources().getString(
					R.string.content_forceUpdate));
			m_DialogMessage_TextView2 = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogMessage_TextView2);
			// The force-update dialog uses only the first message line of the shared layout.
			m_DialogMessage_TextView2.setVisibility(View.GONE);
			m_DialogMessage_TextView3 = (TextView) m_Dialog_View
					.findViewById(R.id.m_DialogMessage_TextView3);
			m_DialogMessage_TextView3.setVisibility(View.GONE);

			m_DialogPositive_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.OK));
			m_DialogPositive_Button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dialog Dismiss
					m_UpdateVersion_Dialog.dismiss();
					// The dialog is dismissed before the store page opens, and the button row is
					// then restored for when the user returns.
					NewVersionUpdate();
					m_SelectButton_LinearLayou.setVisibility(View.VISIBLE);
					m_SelectPhotoSize_RelativeLayout.setVisibility(View.GONE);
					m_SelectPhotoSource_RelativeLayout.setVisibility(View.GONE);
					m_SelectWhiteBorder_RelativeLayout.setVisibility(View.GONE);
					m_SelectDisplayMode_RelativeLayout.setVisibility(View.GONE);
				}
			});
			
			m_UpdateVersion_Dialog.setContentView(m_Dialog_View);
		}
	}
	
	private void checkNeedUpdate(){
		

	        // Each call starts a new thread. Since onResume calls this method, every resume with
	        // the channel flag set starts another check.
	        Thread checkUpdate = new Thread(mutiThread);
	        checkUpdate.start();   
	}
	// Compares the store version with 2.7.6: shows the force-update dialog if newer, otherwise the family alert
	private Runnable mutiThread = new Runnable() {
		@Override
		public void run() {
			// A network, JSON or number failure, or a version with fewer than three dot-separated
			// parts, throws into the empty catch at the end, and in that case no dialog appears.
			try {
				// The server base comes from a JVM system property and falls back to a fixed
				// default; the package name goes in the query string.
				URL updateURL = new URL(System.getProperty("likoda.versionserver", "http://version-check.example") + "/tools/android-store-version/?package=com.evreza.likoda");//包名
				URLConnection conn = updateURL.openConnection();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// The stream is read one byte at a time until -1, and the buffer grows beyond its
				// starting capacity of 50 as needed.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int read = 0 ;
				while ((read = bis.read()) != -1) {
					baf.append((byte)read);
				}
				// The bytes are decoded with the platform's default charset before the JSON is
				// parsed, and the store version is read from the "version" field.
				String jsonSt = new String(baf.toByteArray());    
				JSONObject jsonrootObject = new JSONObject(jsonSt);
				String nVersion = jsonrootObject.optString("version");

				String[] sNewVersion = nVersion.split("\\.");
				String[] sOldVersion = "2.7.6".split("\\.");
				
				// Parts are checked left to right: a part counts only while the parts before it are
				// equal, and the first greater part forces the update.
				// Example: a store version of 3.0.0 passes on 3 > 2, 2.8.0 passes on 8 > 7, and
				// 2.6.9 does not pass.
				// 2.7.6 itself matches none of the checks and shows the family alert.
				if( Integer.valueOf(sNewVersion[0]) > Integer.valueOf(sOldVersion[0]))
				{
					// Dialogs must be created and shown on the UI thread, so every result is
					// posted back through runOnUiThread. A screen left meanwhile shows none.
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() {
							if (isFinishing())
								return;
							showForceUpdateVersionAlertDialog();
							if(m_UpdateVersion_Dialog != null){
								m_UpdateVersion_Dialog.show();
								// setCancelable(false) also blocks the back key, so the dialog can
								// be closed only with its OK button.
								m_UpdateVersion_Dialog.setCanceledOnTouchOutside(false);
								m_UpdateVersion_Dialog.setCancelable(false);
							}
						}
     			    });
					return;
				}else if (Integer.valueOf(sNewVersion[0]).equals(Integer.valueOf(sOldVersion[0])) && Integer.valueOf(sNewVersion[1]) > Integer.valueOf(sOldVersion[1]))
				{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() {
							if (isFinishing())
								return;
							showForceUpdateVersionAlertDialog();
							if(m_UpdateVersion_Dialog != null){
								m_UpdateVersion_Dialog.show();
								m_UpdateVersion_Dialog.setCanceledOnTouchOutside(false);
								m_UpdateVersion_Dialog.setCancelable(false);
							}
						}
     			    });
					return;
				}else if (Integer.valueOf(sNewVersion[0]).equals(Integer.valueOf(sOldVersion[0])) && Integer.valueOf(sNewVersion[1]).equals(Integer.valueOf(sOldVersion[1]))
						&& Integer.valueOf(sNewVersion[2]) > Integer.valueOf(sOldVersion[2]))
				{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() {
							if (isFinishing())
								return;
							showForceUpdateVersionAlertDialog();
							if(m_UpdateVersion_Dialog != null){
								m_UpdateVersion_Dialog.show();
								m_UpdateVersion_Dialog.setCanceledOnTouchOutside(false);
								m_UpdateVersion_Dialog.setCancelable(false);
							}
						}
     			    });
					return;
				}
				else{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() {
							if (isFinishing())
								return;
							// Reached when the store version is not higher than the fixed version,
							// for example 2.7.6 or 2.6.9.
							showFamilyAlertDialog();
							if(m_FamilyAlert_Dialog != null){
								m_FamilyAlert_Dialog.show();
							}
						}
     			    });
				}
				
			} catch (Exception e) {
			
			}
		}
	};
	
	/**
	 * Opens update_url with an ACTION_VIEW intent. An exception, such as no installed app being
	 * able to handle the intent, is printed, and the user stays on this screen.
	 */
	private void NewVersionUpdate () {
		try {
			Intent goMarket = new Intent();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url))); //String url

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private GoogleApiClient client;
	/**
	 * The request code sent with the storage permission request in onNextClick, and checked again
	 * when the result comes back.
	 */
	public static final int TAG_USE_EXTERN_STORAGE = 1;
	
	/**
	 * Builds a completed VIEW action for app indexing. onStart and onStop each build a new one,
	 * for start and for end.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder()
				.setName("PhotoSizeSource Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        LOG.d("onRequestPermissionsResult()");
        // Only this request code is handled. If the permission is denied or grantResults is empty,
        // nothing happens, and pressing Confirm again repeats the request.
        if (requestCode == TAG_USE_EXTERN_STORAGE) {
            // Check for the external storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A shared photo goes on the way Confirm takes it, now that the grant is there.
				if (m_Source.equals(GlobalPrintOption.SOURCE_SHARE_PHOTO))
					onNextClick(null);
    			else if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
    				//Flurry
    				FlurryAgent.onEvent("UI_PAGE_online_print_TARGET_click_print_photo");
    			}
				// For the shared-photo source neither this branch nor the cloud branch matches, so
				// only the onNextClick call above acts. For the other sources the launches match
				// onNextClick's.
				if (m_Source.equals(GlobalPrintOption.SOURCE_MOBLIE_ALBUM)) {
					saveCurrentImageSource(0);
					//Flurry
					FlurryAgent.onEvent("UI_PAGE_select_album_TARGET_click_phone_album");
					Intent intent_album = new Intent(getApplication(),AlbumActivity.class);
					intent_album.putExtra("PHOTO_TYPE", m_PhotoType);
					intent_album.putExtra("PRINT_WAY", m_PrintWay);
					if (m_RowId > -1) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("SHOPPINGCART_EDIT_BACK",m_isShoppingcartEditBack);
						bundle.putLong("_id", m_RowId);
						intent_album.putExtras(bundle);
						startActivityForResult(intent_album,JumpRequest.SHOPPINGCART_ALBUM_REQUEST);
					} else {
						// 前往Album選張頁面;
						startActivityForResult(intent_album,JumpRequest.ALBUM_REQUEST);
					}
				} else if (m_Source.equals(GlobalPrintOption.SOURCE_CLOUD_ALBUM)) {
					saveCurrentImageSource(1);
					// Flurry
					FlurryAgent.onEvent("UI_PAGE_select_album_TARGET_click_cloud_album");
					if (m_PrintWay == JumpRequest.KIOSK_PRINT) {
						Intent intent_member = new Intent(getApplicationContext(),MemberActivity.class);
						intent_member.putExtra("BUNDLE_M_FROM_WHERE",
										MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_CLOUD_ALBUM.toString());
						startActivityForResult(intent_member,JumpRequest.SELECT_SOURCE_CLOUD_ALBUM_JUMP_REQUEST);
					} else if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
						Intent intent_member = new Intent(getApplicationContext(),MemberActivity.class);
						Bundle bundle = new Bundle();
						// As in onNextClick, cloud printing opens the member screen only when
						// getCurrentFlowFromPref returns 0.
						if (m_onlinePrintUploader.getCurrentFlowFromPref() == 0) {
							bundle.putBoolean("BUNDLE_SELECT_ALBUM_IS_MASK",false);
							bundle.putBoolean("BUNDLE_SELECT_ALBUM_IS_BORDER",false);
							bundle.putBoolean("BUNDLE_SELECT_ALBUM_IS_ADDDATE",false);
							bundle.putInt("BUNDLE_SELECT_ALBUM_PHOTO_TYPE",getSelectAlbumPhotoType());
							bundle.putString("BUNDLE_M_FROM_WHERE",MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_SELECT_ALBUM.toString());
							intent_member.putExtras(bundle);
							startActivity(intent_member);
						}
					}
				}
            }
        }
    }
}
