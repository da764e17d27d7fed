/*
 * Shows a square preview of an ID-photo collage and lets the user set copies, open the editor, go
 * back or continue to print checking. onCreate sizes the view from the screen and 4x6 resources,
 * restores print options and edit info, then starts CollageInfoLoader to parse a template XML
 * chosen by print size. Its result is handed to InitCollage, which starts EditPhotoLoader to load
 * every slot's photo and swap the finished CollageView into the layout. m_RowId is shared by
 * nearly every step: -1 selects the global edit-info store and the "temp" folder, while any other
 * value selects the shopping-cart entry and the "temp<rowid>" folder. Edited photo and XML paths
 * are kept per collage group in lists indexed by group number minus one.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.debug.LogManager;
import com.evreza.debug.TimeRecoder;
import com.evreza.image.BitmapExporter;
import com.evreza.image.PhotoPaperResolution;
import com.evreza.ui.collageview.CollageInfoGroup;
import com.evreza.ui.collageview.CollageParser;
import com.evreza.ui.collageview.CollageView;
import com.evreza.ui.collageview.CollageViewTouchListener;
import com.evreza.utility.FileUtility;
import com.evreza.utility.UtilityFolderFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Edit info is saved on pause unless m_isBack is set, in which case it is cleared; most flags
 * below only steer which of those paths, results or file names are used.
 */
public class PhotoIdPreviewActivity extends Activity
{
	/**
	 * Built first in onCreate by initLogManager, because every other method logs through it.
	 */
	private LogManager LOG = null;
	
	private GlobalImageEditInfo m_GlobalImageEditInfo = null;
	private GlobalPrintOption m_GlobalPrintOption = null;
	private UtilityFolderFunction m_UtilityFolderFunction = null;
	
	// Action Bar and Action Bar Activity
	private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;
	
	private CollageInfoGroup m_CollageInfoGroup = null;
	private CollageView m_CollageView = null;
		
	private RelativeLayout m_ImageRelativeLayout = null;
	
	/**
	 * Ratio of the 4x6 height to the screen width, used to scale template sizes onto the screen;
	 * for example a height of 1800 on a 1080-pixel-wide screen gives about 1.667.
	 */
	private float m_ViewScale = 0;
	private int m_iScreenWidth = 0;
	
	private int m_iW4x6 = 0;
	private int m_iH4x6 = 0;
	
	/**
	 * Divisor for the white thumbnail bitmap in createCollage; for example 1200x1800 becomes
	 * 300x450.
	 */
	private int m_DefaultOrgThumbnailViewScale = 4;	// Thumbnail image scale : width / 4 
	
	private Bitmap m_DefaultCollageThumbnailBmp = null;
	private EditPhotoLoader m_EditPhotoLoader = null;
	private CollageInfoLoader m_CollageInfoLoader = null;
	
	private ProgressBar m_ProgressBar = null;
	
	private TextView m_Title_TextView = null;
	private TextView m_NumberTextView = null;
	
	private ImageButton m_Edit_Button = null;
	private ImageButton m_Back_Button = null;
	private ImageButton m_Next_Button = null;
	private ImageButton m_Reduce_Button = null;
	private ImageButton m_Add_Button = null;
	
	/**
	 * One photo path per collage slot, in slot order; InitCollage pads it so every slot has a
	 * path.
	 */
	private ArrayList<String> m_CollageEditPhotoPaths = null;
	/**
	 * Both lists hold one entry per collage group at index group-1, seeded with "" by
	 * CollageInfoLoader.onPostExecute and overwritten by changeCollageInfoPhotoAndSetXML.
	 */
	private ArrayList<String> m_editPhotoSavePathList = null;
	private ArrayList<String> m_strEditXMLPathList = null;	

	/**
	 * Set when the shopping-cart print check returns CLICK_BACK, so a later back press must still
	 * report a result.
	 */
	private boolean m_isShoppingcartEditBack = false;
	/**
	 * Set by onBackPressed; decides whether onPause clears or saves edit info and which PNG name
	 * SaveImageIdPhoto writes.
	 */
	private boolean m_isBack = false;
	/**
	 * Set after an edit result arrives, so onStart reloads edit info from storage.
	 */
	private boolean m_isIdEdit = false;
	
	/**
	 * Selection state filled by GetCollageInfoData and sent to PhotoIdEditActivity; the group
	 * index is a 1-based group number, starting at group 1.
	 */
	private String m_selEditPhotoPath = null;
	private int m_iSelCollageInfoWidth = 0;
	private int m_iSelCollageInfoHeight = 0;
	private int m_selCollageIndex = 0;
	private int m_selCollageGroupIndex = 1;
	
	/**
	 * -1 means the screen was not opened for a shopping-cart row; otherwise the "_id" extra.
	 */
	private long m_RowId = -1;
	private int m_Type = -1;
	/**
	 * Range accepted by updateNumberText for the copy count.
	 */
	private static int COPIES_MAX = Integer.MAX_VALUE, COPIES_MIN = 0x1;

	/**
	 * Types passed to showAlertDialog(int) to pick the message and the positive-button action.
	 */
	private int BACK_DIALOG = 0x1;
	private int NEXT_DIALOG = 0x2;
	
	// Dialog
	private Dialog m_Dialog = null;
	/**
	 * m_Alert_Dialog is the two-button confirmation reused for back and next, while m_Dialog shows
	 * single-button messages; both builders assign the view fields below, so those fields refer to
	 * whichever dialog was built last.
	 */
	private Dialog m_Alert_Dialog = null;
	private View m_Dialog_View = null;
	private TextView m_DialogTitle_TextView = null;
	private TextView m_DialogMessage_TextView = null;
	private Button m_DialogNegative_Button = null;
	private Button m_DialogPositive_Button = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initLogManager();
		LOG.d("onCreate()");
					
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_photo_id_preview);
	
		// Action Bar:
		m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(PhotoIdPreviewActivity.this);
		m_ActivityActionBroadcastReceiver.register();
		
		// Used to store collage edit photos:
		m_CollageEditPhotoPaths = new ArrayList<String>();
		
		// Used to store photos as xml file to save:
		m_editPhotoSavePathList = new ArrayList<String>();
		m_strEditXMLPathList = new ArrayList<String>();
		
		// Must run before initUIComponent, which sizes the image area to m_iScreenWidth, and
		// before the collage is built, which divides by m_ViewScale.
		getScreenSizeByWindowManager();
		// Sets m_RowId, which decides below whether edit info is restored globally or for a
		// shopping-cart row.
		getTriggerIntentExtras();
			
		initUIComponent();
		
		// Used to delete temp folder:
		m_UtilityFolderFunction = new UtilityFolderFunction(PhotoIdPreviewActivity.this);
		
		// Get the stored photo print info:
		initGlobalPhotoPrintInfo();
		
		// Get the stored collage edit info:
		m_GlobalImageEditInfo = new GlobalImageEditInfo(PhotoIdPreviewActivity.this);
		if (m_RowId == -1)
		{
			m_GlobalImageEditInfo.restore();
		}
		else
		{
			m_GlobalImageEditInfo.restoreForShoppingCart(m_RowId);
		}

		// Needs the restored edit info; only the first image path is taken, and InitCollage later
		// copies it into every remaining slot.
		getSelectedPhotoPath();
		
		// Only starts the background template load; the collage view appears later in
		// EditPhotoLoader.onPostExecute.
		createCollage();
		setTitleText();
		setNumberText();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LOG.d("onStart()");
		
		// After returning from the editor the stored edit info may have changed, so it is reloaded
		// from the same store chosen by m_RowId.
		if (m_isIdEdit == true)
		{
			// Get the stored collage edit info:
			m_GlobalImageEditInfo = new GlobalImageEditInfo(PhotoIdPreviewActivity.this);
			if (m_RowId == -1)
			{
				m_GlobalImageEditInfo.restore();
			}
			else
			{
				m_GlobalImageEditInfo.restoreForShoppingCart(m_RowId);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();	
		LOG.d("onResume()");
	}

	@Override
	public void onPause()
	{
		LOG.e("onPause()");
		LOG.i("isBack:" + m_isBack);	
		
		// Store the collage edit info:
		if (m_isBack == false)
		{
			if (m_RowId == -1)
			{
				m_GlobalImageEditInfo.save();
			}
			else
			{				
				m_GlobalImageEditInfo.saveForShoppingCart(m_RowId);
			}
		}
		else
		{
			if (m_RowId == -1)
			{
				m_GlobalImageEditInfo.clearEditInfo();
			}
			else
			{
				m_GlobalImageEditInfo.clearEditInfoForShoppingCart(m_RowId);
			}
		}

		// Print options are saved on every pause, whichever branch ran above.
		m_GlobalPrintOption.save();
		
		super.onPause();
	}

	@Override
	public void onStop()
	{
		LOG.d("onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		LOG.d("onDestroy()");

		// Action Bar:
		m_ActivityActionBroadcastReceiver.unregister();
					
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		LOG.d("onBackPressed()");
		// Set before super.onBackPressed finishes the activity, so the following onPause clears
		// instead of saves.
		m_isBack = true;
		
		// A result is set only for cart rows or after the cart print check came back with
		// CLICK_BACK, telling the caller the user went back.
		if (m_RowId > -1 || m_isShoppingcartEditBack == true)
		{
			Intent intent = new Intent();	
			intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CLICK_BACK);
			intent.putExtra("SHOPPINGCART_IS_GET_BUNDLE", false);
			setResult(RESULT_OK, intent);
		}			
		
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		LOG.d("onActivityResult()");
		
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				// Request code used by onEditClick when launching PhotoIdEditActivity.
				case 107:
				{
					m_isIdEdit = true;
					
					// onStart runs before this result arrives, so the edit info that
					// PhotoIdEditActivity stored is read here, before onPause saves over it.
					m_GlobalImageEditInfo = new GlobalImageEditInfo(PhotoIdPreviewActivity.this);
					if (m_RowId == -1)
					{
						m_GlobalImageEditInfo.restore();
					}
					else
					{
						m_GlobalImageEditInfo.restoreForShoppingCart(m_RowId);
					}
					
					Bundle bundle = intent.getExtras();
					if (bundle != null)
					{
						// Get intent extras from PhotoIdEditActivity:
						m_selCollageIndex = bundle.getInt("selCollageIndex", 0);
						
						String strXMLPath = bundle.getString("selEditPhotoXMLPath", null);
						String strEditPhotoSavePath = bundle.getString("editPhotoSavePath", null);

						// With no saved edit photo path the collage is left unchanged and only the
						// selection is refreshed.
						if (strEditPhotoSavePath != null)
						{
							changeCollageInfoPhotoAndSetXML(strEditPhotoSavePath, strXMLPath);
						}
						
						// Refreshes the selected slot's size, photo path and group so a second
						// edit starts from current values.
						GetCollageInfoData(m_selCollageIndex);
					}
					
					break;
			
				}
				case JumpRequest.PHOTO_PRINT_CHECK_REQUEST:
				{
					// Falls back to CANCEL_PRINT when the extra is absent; the choice is passed
					// straight back to the caller and this screen closes.
					int iPrintCheck = intent.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
					
					Intent intentTemp = new Intent();	
					intentTemp.putExtra("SELECT_PRINT_CHECK", iPrintCheck);				
					setResult(RESULT_OK, intentTemp);
					finish();
					
					break;
				}
				
				case JumpRequest.SHOPPINGCART_PHOTO_PRINT_CHECK_REQUEST:
				{
					// CANCEL_PRINT and ADD_TO_SHOPPING_CART close this screen with the choice;
					// CLICK_BACK keeps it open.
					int iPrintCheck = intent.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);			
					
					switch (iPrintCheck)
					{
						case JumpRequest.CANCEL_PRINT:
						case JumpRequest.ADD_TO_SHOPPING_CART:
						{
							Intent intentTemp = new Intent();	
							intentTemp.putExtra("SELECT_PRINT_CHECK", iPrintCheck);				
							setResult(RESULT_OK, intentTemp);
							finish();
							
							break;
						}
						
						case JumpRequest.CLICK_BACK:
						{
							m_isShoppingcartEditBack = true;
							
							break;
						}
					}
					
					break;
				}
			}
		} 
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    LOG.d("onKeyDown()");
	    
		// Go to the last Activity
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			LOG.i("KeyEvent.KEYCODE_BACK");
						
			// The same as pressing the back button
			if (isPhotoEdited() == true)
			{
				showAlertDialog(BACK_DIALOG);
				if (m_Alert_Dialog != null)
				{
					m_Alert_Dialog.show();
				}
			}
			else
			{
				onBackPressed();
				return true;
			}

			return true;		
		}
		
	    // Keys other than back are reported as unhandled.
	    return false;
	}
	
	private void initLogManager()
	{
		// The debug level is a string resource parsed as an int; a non-numeric value throws
		// NumberFormatException.
		int iDEBUG_LOG = Integer.parseInt(getString(R.string.PhotoIdPreviewActivity_DEBUG_LOG));
		String strActivityName = getClass().getSimpleName();
		LOG = new LogManager(iDEBUG_LOG, "MyLog: " + strActivityName);
	}
	
	private void initUIComponent()
	{
		m_ImageRelativeLayout = (RelativeLayout)findViewById(R.id.m_ImageRelativeLayout);
		RelativeLayout.LayoutParams imageRelativeLayoutParams = 
				(RelativeLayout.LayoutParams)m_ImageRelativeLayout.getLayoutParams();
		
	    // The image area is made a square as wide as the screen.
	    imageRelativeLayoutParams.width = imageRelativeLayoutParams.height = m_iScreenWidth;
	    m_ImageRelativeLayout.setLayoutParams(imageRelativeLayoutParams);
	    m_ImageRelativeLayout.setBackgroundColor(getResources().getColor(R.color.WHITE));
		
	    // Progress Bar:
		m_ProgressBar = (ProgressBar)findViewById(R.id.m_ProgressBar);
		
		// Title TextView:
		m_Title_TextView = (TextView)findViewById(R.id.m_Title_TextView);
		
		// Number TextView:
		m_NumberTextView = (TextView)findViewById(R.id.m_NumberTextView);
		
		// Same behaviour as the hardware back key in onKeyDown.
		m_Back_Button = (ImageButton)findViewById(R.id.m_Back_Button);
		m_Back_Button.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v)
			{
				if (isPhotoEdited() == true)
				{
					showAlertDialog(BACK_DIALOG);
					if (m_Alert_Dialog != null)
					{
						m_Alert_Dialog.show();
					}
				}
				else
				{
					onBackPressed();
				}
			}
		});
		
	    // Next always asks for confirmation; the real work is in onNextPositiveListener.
	    m_Next_Button = (ImageButton)findViewById(R.id.m_Next_Button);
	    m_Next_Button.setOnClickListener(new View.OnClickListener() 
	    {		
			@Override
			public void onClick(View v) 
			{
				showAlertDialog(NEXT_DIALOG);
				if (m_Alert_Dialog != null)
				{
					m_Alert_Dialog.show();
				}
			}
		});
	    
	    m_Edit_Button = (ImageButton)findViewById(R.id.m_Edit_Button);
	    m_Edit_Button.setOnClickListener(new View.OnClickListener() 
	    {		
			@Override
			public void onClick(View v) 
			{
				onEditClick();
			}
		});
	    
	    m_Add_Button = (ImageButton)findViewById(R.id.m_PreviewAdd_Button);
	    m_Add_Button.setOnClickListener(new View.OnClickListener() 
	    {		
			@Override
			public void onClick(View v) 
			{
				onAddClick();
			}
		});
	    
	    m_Reduce_Button = (ImageButton)findViewById(R.id.m_PreviewReduce_Button);
	    m_Reduce_Button.setOnClickListener(new View.OnClickListener() 
	    {		
			@Override
			public void onClick(View v) 
			{
				onReduceClick();
			}
		});
	}
	
	/**
	 * Fills every option that is not yet available with its default, then saves, so later reads of
	 * the photo size have a value.
	 */
	private void initGlobalPhotoPrintInfo()
	{
		m_GlobalPrintOption = new GlobalPrintOption(PhotoIdPreviewActivity.this);
		m_GlobalPrintOption.restore();
		
		if (m_GlobalPrintOption.available_PrintServiceStatus() == false)
		{
			m_GlobalPrintOption.initPrintServiceStatus();
		}
		if (m_GlobalPrintOption.available_SelectPhotoType() == false)
		{
			m_GlobalPrintOption.initSelectPhotoType();
		}		
		if (m_GlobalPrintOption.available_SelectPhotoSize() == false)
		{
			m_GlobalPrintOption.initSelectPhotoSize();
		}
		if (m_GlobalPrintOption.available_SelectPhotoSource() == false)
		{	
			m_GlobalPrintOption.initSelectPhotoSource();
		}

		m_GlobalPrintOption.save();
	}

	private void getScreenSizeByWindowManager()
	{		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// widthPixels is taken from the default display metrics.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					
		m_iScreenWidth = displayMetrics.widthPixels;
		m_iW4x6 = Integer.parseInt(getString(R.string.WIDTH_4x6));
		m_iH4x6 = Integer.parseInt(getString(R.string.HEIGHT_4x6));
		m_ViewScale = 1.0f * m_iH4x6 / m_iScreenWidth;	
	}

	private void getTriggerIntentExtras() 
	{	
		LOG.d("getTriggerIntentExtras()");
		
		// Get intent extras:
		Bundle bundle = getIntent().getExtras();	// bundle is used to recover the collage edit info
		if (bundle != null)
		{
			// Bundle.getLong returns 0 for a missing key, so m_RowId stays -1 only when the intent
			// carries no extras at all.
			m_RowId = bundle.getLong("_id");
		}
		
		LOG.i("RowId:" + m_RowId);
	}
	
	/**
	 * Called by onBackPositiveListener after the back confirmation.
	 */
	public void onBackClick(View v)
	{
		onBackPressed();
		return;
	}
	
	public void onNextClick(View v)
	{
		LOG.d("onNextClick()");
		
		Intent intent = new Intent();
		intent.setClass(getApplication(), PhotoPrintCheckActivity.class);
		
		// Cart rows pass their row id and use a separate request code so onActivityResult can
		// apply cart-specific handling.
		if (m_RowId != -1)
		{
			Bundle bundle = new Bundle();
			bundle.putLong("_id", m_RowId);
			intent.putExtras(bundle);
			startActivityForResult(intent, JumpRequest.SHOPPINGCART_PHOTO_PRINT_CHECK_REQUEST);
		}
		else
		{
			startActivityForResult(intent, JumpRequest.PHOTO_PRINT_CHECK_REQUEST);
		}	
	}

	private void setTitleText()
	{
		LOG.d("setTitleText()");
		
		// Title shows the number of selected photos from the restored edit info.
		final String strTitle = 
				getResources().getString(
						R.string.selected_photo_number, m_GlobalImageEditInfo.getSelectPhotoNum());
		
		m_Title_TextView.setText(strTitle);
	}
	
	private void setNumberText()
	{		
		LOG.d("setNumberText()");
		
		// Shows the copy count of edit-info entry 0, or 0 when no counts are stored.
		if (m_GlobalImageEditInfo.m_copies.size() > 0)
		{
			int iIndex = 0;
			final String strNumberText = 
					String.valueOf(m_GlobalImageEditInfo.m_copies.get(iIndex));
			m_NumberTextView.setText(strNumberText);
		}
		else
		{
			m_NumberTextView.setText(String.valueOf(0));
		}
	}
	
	private void updateNumberText(int iOffset)
	{
		LOG.d("setNumberText(updateNumber)");
		
		// Reads the current count back from the TextView and applies the offset; for example 1
		// with -1 gives 0, which is below COPIES_MIN, so nothing changes, while 1 with +1 stores
		// 2.
		int iNumber = Integer.valueOf((String)m_NumberTextView.getText()) + iOffset;
		if (iNumber <= COPIES_MAX && iNumber >= COPIES_MIN)
		{
			int iIndex = 0;
			// set(0, ...) needs m_copies to already hold at least one entry.
			m_GlobalImageEditInfo.m_copies.set(iIndex, iNumber);
			m_NumberTextView.setText(String.valueOf(iNumber));
		}
	}
	
	private void onAddClick()
	{
		LOG.d("onAddButton()");
		
		updateNumberText(1);
	}
	
	private void onReduceClick()
	{	
		LOG.d("onReduceButton()");
		
		updateNumberText(-1);
	}
	
	private void onEditClick()
	{	
		LOG.d("onEditButton()");
		
		// Get Edit Photo ImageView Number from userEdit List:
		GetCollageInfoData(0);
		
		// Edit info is saved first so PhotoIdEditActivity can read the current state from the same
		// store.
		if (m_selCollageIndex > -1)
		{
			if (m_RowId == -1)
			{
				m_GlobalImageEditInfo.save();
			}
			else
			{
				m_GlobalImageEditInfo.saveForShoppingCart(m_RowId);			
			}
				
			// Both return null until the group lists have been seeded by CollageInfoLoader.
			String strEditPhotoSavePath = getEditPhotoPath();
			String strEditXMLPath = getEditXMLPath();
				
			Intent intent = new Intent();			
			intent.setClass(getApplication(), PhotoIdEditActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putLong("_id", m_RowId);
			bundle.putInt("selCollageGroupIndex", m_selCollageGroupIndex);
			bundle.putInt("selCollageIndex", m_selCollageIndex);
			bundle.putString("selEditPhotoPath", m_selEditPhotoPath);
			bundle.putString("selEditPhotoXMLPath", strEditXMLPath);
			bundle.putString("editPhotoSavePath", strEditPhotoSavePath);
			
			bundle.putInt("iSelCollageInfoWidth", m_iSelCollageInfoWidth);
			bundle.putInt("iSelCollageInfoHeight", m_iSelCollageInfoHeight);
			intent.putExtras(bundle);
			startActivityForResult(intent, 107);
		}
	}
	
	/**
	 * Converts the 1-based group number to a list index; for example group 2 with two entries
	 * reads index 1, while group 1 with an empty list returns null.
	 */
	private String getEditPhotoPath()
	{	
		String strEditPhotoSavePath = null;
		if (m_selCollageGroupIndex <= m_editPhotoSavePathList.size())
		{
			strEditPhotoSavePath = m_editPhotoSavePathList.get(m_selCollageGroupIndex-1);
		}
		return strEditPhotoSavePath;
	}
	
	private String getEditXMLPath()
	{	
		String strEditXMLPath = null;
		if (m_selCollageGroupIndex <= m_strEditXMLPathList.size())
		{
			strEditXMLPath = m_strEditXMLPathList.get(m_selCollageGroupIndex-1);
		}
		return strEditXMLPath;
	}
	
	/**
	 * Only the first stored image path is used, and nothing is added when no paths are stored.
	 */
	private void getSelectedPhotoPath()
	{	
		LOG.d("getSelectedPhotoPath()");
		
		if (m_GlobalImageEditInfo.m_imagePath.size() > 0)
		{
			String strImagePath = m_GlobalImageEditInfo.m_imagePath.get(0);
			m_CollageEditPhotoPaths.add(strImagePath);
		}
	}
	
	private void changeCollageInfoPhotoAndSetXML(String strImagePath, String strXMLPath)
	{	
		// Uses the slot in m_selCollageIndex, so callers set that field first; needs the collage
		// view and template to be loaded.
		int iImageViewIndex = m_selCollageIndex;
		m_CollageView.ChangeEditPhoto(iImageViewIndex, strImagePath);
		
		// The path pair is stored under the slot's group at index group-1, and skipped when the
		// lists do not yet have that many entries.
		int iGroup = m_CollageInfoGroup.GetCollageInfo(iImageViewIndex).GetGroup();	
		if (iGroup <= m_strEditXMLPathList.size())
		{
			m_strEditXMLPathList.set(iGroup - 1, strXMLPath);
		}
		if (iGroup <= m_editPhotoSavePathList.size())
		{
			m_editPhotoSavePathList.set(iGroup - 1, strImagePath);
		}
	}

	private boolean createCollage()
	{	
		LOG.d("createCollage()");
							
		// Quarter-size dimensions from m_DefaultOrgThumbnailViewScale.
		int iW4x6 = m_iW4x6 / m_DefaultOrgThumbnailViewScale;
		int iH4x6 = m_iH4x6 / m_DefaultOrgThumbnailViewScale;
	
		BitmapMonitorResult BitmapResult = BitmapMonitor.CreateBitmap(iW4x6, iH4x6, Bitmap.Config.ARGB_8888);	
		// On allocation failure nothing is loaded and the progress bar is not shown.
		if (BitmapResult.IsSuccess() == false)
		{	
			return false;
		}
		
		m_ProgressBar.setVisibility(View.VISIBLE);
		m_ProgressBar.setIndeterminate(true);
		
		m_DefaultCollageThumbnailBmp = BitmapResult.GetBitmap();
		// The blank thumbnail is filled white and kept in m_DefaultCollageThumbnailBmp.
		m_DefaultCollageThumbnailBmp.eraseColor(Color.WHITE);
		
		// Init collage file name	
		getCollage();
		
		return true;
	}

	private void getCollage()
	{	
		LOG.d("getCollage()");
		String strCollageFilePath = getCollageFilePath();		
				
		// The template path is stored without its extension; ".xml" is added here.
		selectCollage(strCollageFilePath+".xml");
	}
	
	private String getCollageFilePath()
	{	
		LOG.d("getCollageFilePath()");
				
		String strPrintSize = m_GlobalPrintOption.getSelectPhotoSize();
		
		// Print sizes matching none of the three constants keep this base path, so the file
		// becomes "LIKODA_ID/4x6/hidphoto.xml".
		String strCollageFilePath = "LIKODA_ID/4x6/hidphoto";
	
		if (strPrintSize.equals(GlobalPrintOption.SIZE_OneInch) == true)
		{
			strCollageFilePath = strCollageFilePath + "/" + 
					"25x35mm(2x5)" + "/" + "25x35mm(2x5)";
		}
		else if (strPrintSize.equals(GlobalPrintOption.SIZE_TwoInches) == true)
		{
			strCollageFilePath = strCollageFilePath + "/" + 
					"35x45mm(2x4)" + "/" + "35x45mm(2x4)";
		}
		else if (strPrintSize.equals(GlobalPrintOption.SIZE_USAVisa) == true)
		{
			strCollageFilePath = strCollageFilePath + "/" + 
					"51x51mm(1x2)" + "/" + "51x51mm(1x2)";
		}
		
		return strCollageFilePath;
	}

	private boolean selectCollage(String strCollageFilePath)
	{	
		LOG.d("selectCollage()");
		
		// Stop only sets a flag, so a parse already in progress still finishes but its result is
		// ignored in onPostExecute.
		if (m_CollageInfoLoader != null)
		{
			m_CollageInfoLoader.Stop();
		}
		
		m_CollageInfoLoader = new CollageInfoLoader(PhotoIdPreviewActivity.this);
		m_CollageInfoLoader.execute(strCollageFilePath);
		
		return true;
	}
	
	private boolean InitCollage(CollageInfoGroup NewCollageInfoGroup)
	{	
		LOG.d("InitCollage()");
		
		// Stop load photo
		if (m_EditPhotoLoader != null)
		{
			// Stops a previous photo load so its result does not replace the new view.
			m_EditPhotoLoader.Stop();
		}
		
		CollageView NewCollageView = new CollageView(PhotoIdPreviewActivity.this);
		// Template sizes are divided by m_ViewScale; a template as wide as the 4x6 height maps
		// exactly onto the screen width.
		float fWidthMM = NewCollageInfoGroup.GetPhotoWidth() / m_ViewScale;
		float fHeightMM = NewCollageInfoGroup.GetPhotoHeight() / m_ViewScale;
		
		NewCollageView.InitCollageView(fWidthMM, fHeightMM, fWidthMM, fHeightMM);
		
		// Pads the slot list with slot 0's path; for example one path and six slots adds five
		// copies. get(0) needs at least one stored path.
		int iImageIndex = m_CollageEditPhotoPaths.size();
		int iCollageNumbers = NewCollageInfoGroup.GetCollageNumbers();
		
		// Fill the remaining collage slots with the first photo
		for (int iIndex = iImageIndex; iIndex < iCollageNumbers; iIndex++)
		{
			String strDefaultPath = m_CollageEditPhotoPaths.get(0);
			m_CollageEditPhotoPaths.add(strDefaultPath);
		}
		
		LOG.i("m_CollageEditPhotoPaths:" + m_CollageEditPhotoPaths.get(0));
		
		NewCollageView.SetPhotoActionConnection(true);
		NewCollageView.EnableDrawView(false);
		
		int iErrorCode = 
				NewCollageView.SetCollageTemplete(
						m_ViewScale, m_CollageEditPhotoPaths, NewCollageInfoGroup, 
							0, m_iW4x6, m_iH4x6);
		
		// On a template error a dialog is shown and no photo loader is started.
		if (iErrorCode != 0)
		{
			// Show error dialog
			showAlertDialog(BitmapMonitorResult.GetError(PhotoIdPreviewActivity.this, iErrorCode));
			return false;
		}
		
		SetFocusCollagePaint(NewCollageView);
		
		// Photo loading runs in the background; the new view only replaces the old one in the
		// loader's onPostExecute.
		m_EditPhotoLoader = new EditPhotoLoader(PhotoIdPreviewActivity.this);
		m_EditPhotoLoader.SetEditPhotoInfo(NewCollageView, m_CollageEditPhotoPaths);
		m_EditPhotoLoader.execute();
		
		return true;
	}
	
	private void SetFocusCollagePaint(CollageView NewCollageView)
	{	
		LOG.d("SetFocusCollagePaint()");
		
		Paint focusCollagePaint = new Paint();
		focusCollagePaint.reset();
		focusCollagePaint.setAntiAlias(true);
		focusCollagePaint.setStyle(Paint.Style.STROKE);
		focusCollagePaint.setColor(getResources().getColor(R.color.FRAME_COLOR));
		
		// Frame stroke of 4dp, converted to pixels for the current display density.
		float fFocusCollageStrokeWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());			
		focusCollagePaint.setStrokeWidth(fFocusCollageStrokeWidth);
		
		NewCollageView.SetFocusCollagePaint(focusCollagePaint);
	}

	private void GetCollageInfoData(int id)
	{   	
		LOG.d("GetCollageInfoData()");
		
		// Does nothing until a template has been loaded; for example slot 0 in group 1 sets
		// m_selCollageIndex 0 and m_selCollageGroupIndex 1.
		if (m_CollageInfoGroup != null)
		{
			m_iSelCollageInfoWidth = (int)m_CollageInfoGroup.GetCollageInfo(id).GetWidth();			
			m_iSelCollageInfoHeight = (int)m_CollageInfoGroup.GetCollageInfo(id).GetHeight();		
			m_selEditPhotoPath = m_CollageEditPhotoPaths.get(id);
			m_selCollageIndex = id;
			int iGroup = m_CollageInfoGroup.GetCollageInfo(id).GetGroup();
			
			SetCollageInfoGroup(iGroup);
			
			LOG.i("id:" + id);
			LOG.i("iGroup:" + iGroup);
		}
	}
	
	private void SetCollageInfoGroup(int iGroup)
	{	
		LOG.d("SetCollageInfoGroup()");
		
		m_selCollageGroupIndex = iGroup;
	}
	
	/**
	 * Parses the template XML on a worker thread, then on the UI thread builds the collage and
	 * seeds the per-group path lists.
	 */
	class CollageInfoLoader extends AsyncTask<String, String, Integer>
	{
		private Context m_Context;
		private CollageInfoGroup m_NewCollageInfoGroup = null;
		private boolean m_boStop = false;
		
		CollageInfoLoader(Context Context)
		{
			LOG.d("CollageInfoLoader()");
			m_Context = Context;
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			LOG.d("CollageInfoLoader : doInBackground()");
			
			int iErrorCode = 0;
			
			// A loader stopped before it runs skips parsing; onPostExecute then also returns
			// early.
			if (m_boStop == true)
			{
    			return iErrorCode;
			}
			
			String strCollageFilePath = params[0];
			m_NewCollageInfoGroup = CollageParser.GetCollageInfoGroup(m_Context, strCollageFilePath);
			
			return iErrorCode;
		}
		
		@Override
		protected void onPostExecute(Integer iErrorCode) 
		{
			LOG.d("CollageInfoLoader : onPostExecute()");	

			// A stopped loader or a failed parse leaves the current collage in place.
			if (m_boStop == true)
			{
				return;
			}
			else if (m_NewCollageInfoGroup == null)
			{
				return;
			}
			
	    	// InitCollage only starts EditPhotoLoader, whose onPostExecute runs on a later UI
	    	// message, so m_CollageInfoGroup is already assigned below when it reads it.
	    	InitCollage(m_NewCollageInfoGroup);	
						    	
	    	if (m_CollageInfoGroup != null)
	    	{
   				m_CollageInfoGroup.Clear();
	    	}
	    	
	    	m_CollageInfoGroup = m_NewCollageInfoGroup;
	    	// The last slot's group number is taken as the group count; for example a last slot in
	    	// group 3 appends three empty entries to each list.
	    	int iNum = m_CollageInfoGroup.GetCollageNumbers() - 1;	   
	    	int iCollageGroupSize = m_CollageInfoGroup.GetCollageInfo(iNum).GetGroup();	    	
	    	
	    	// Init editPhotoPathList without image
	    	for (int iIndex = 0; iIndex < iCollageGroupSize; iIndex++)
	    	{
	    		m_editPhotoSavePathList.add("");
	    		m_strEditXMLPathList.add("");
	    	}
	    	
	    	LOG.e("iNum:" + iNum);
	    	LOG.e("iCollageGroupSize:" + iCollageGroupSize);	    	
		}

		public void Stop()
		{	
			LOG.d("CollageInfoLoader : Stop()");
							
			m_boStop = true;
		}
	}

	/**
	 * Loads every slot's photo into a prepared CollageView on a worker thread, then swaps it into
	 * the layout and records edit info on the UI thread.
	 */
	class EditPhotoLoader extends AsyncTask<Void, String, Integer>
	{
		private Context m_Context;
		private CollageView m_NewCollageView = null;
		private ArrayList<String> m_strPhotoPathList = null;
		private boolean m_boStop = false;
		
		EditPhotoLoader(Context Context)
		{
			LOG.d("EditPhotoLoader()");
			m_Context = Context;
		}
		
    	void SetEditPhotoInfo(CollageView NewCollageView, ArrayList<String> strPhotoPathList)
    	{
			LOG.d("EditPhotoLoader : SetEditPhotoInfo()");
			
    		m_NewCollageView = NewCollageView;
    		m_strPhotoPathList = strPhotoPathList;
    	}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			LOG.d("EditPhotoLoader : doInBackground()");
			
			int iErrorCode = 0;
			
			if (m_boStop == true)
			{
    			return iErrorCode;
			}
			else if (m_NewCollageView == null || m_strPhotoPathList == null)
			{
    			return iErrorCode;
			}
			
   			// Loads photos from the shared m_CollageEditPhotoPaths list, which the loader holds
   			// rather than copies.
   			iErrorCode = m_NewCollageView.LoadAllEditPhoto(m_strPhotoPathList);

			return iErrorCode;
		}
		
		@Override
		protected void onPostExecute(Integer iErrorCode) 
		{
			LOG.d("EditPhotoLoader : onPostExecute()");	

			if (m_boStop == true)
			{
				// A stopped loader only hides the progress bar; a newer loader handles the view.
				m_ProgressBar.setVisibility(View.INVISIBLE);
				return;
			}
			else if (iErrorCode != 0)
			{
				// Show error dialog
				showAlertDialog(BitmapMonitorResult.GetError(m_Context, iErrorCode));
				return;
			}
			else if (m_CollageView != null)
			{
				// The old collage view is cleared and removed before the new one is added to the
				// same layout.
				m_CollageView.RemoveAllView();
				m_ImageRelativeLayout.removeView(m_CollageView);
			}
	    	
			m_CollageView = m_NewCollageView;
			m_ImageRelativeLayout.addView(m_CollageView);
			
			OnCollageViewTouchListener onCollageViewTouchListener = new OnCollageViewTouchListener();
			m_CollageView.SetCollageViewTouchListener(onCollageViewTouchListener);
	    	
			m_CollageView.setBackgroundColor(Color.WHITE);
			m_CollageView.invalidate(); 
			
			// Values below 1 are raised to 1, so at least 1 is recorded in edit info.
			int iSampleSize = m_CollageView.GetInSampleSize();
			if (iSampleSize < 1)
			{
				iSampleSize = 1;
			}
			LOG.e("inSampleSize:" + iSampleSize);
			
			// Set collage option info after collage created:			
			int iLast = m_CollageInfoGroup.GetCollageNumbers() - 1;
			int iGroup =  m_CollageInfoGroup.GetCollageInfo(iLast).GetGroup();	
			
			// New item:
			if (m_RowId == -1)
			{
				int iIndex = 0;
				m_GlobalImageEditInfo.set(
						iIndex,
						false,
						m_RowId,
						iGroup,
						null,
						null,
						null,
						iSampleSize);	
				
				m_GlobalImageEditInfo.save();
			}
			// Shopping cart item:
			else
			{
				// After a confirmed back on a cart row the collage was rebuilt by
				// deleteIdTempFolder; entry 0 is reset and the unedited render is saved with its
				// thumbnail.
				if (m_isBack == true)
				{
					int iIndex = 0;
					m_GlobalImageEditInfo.set(
							iIndex,
							false,
							m_RowId,
							iGroup,
							null,
							null,
							null,
							iSampleSize);	
					
					// Do save image for idphoto printing:
					doSaveImageIdPhoto(false, m_RowId);
				}
				else
				{
					// For an open cart row, stored edits are reapplied to the new view, otherwise
					// entry 0 is reset.
					if (isPhotoEdited() == false)
					{
						int iIndex = 0;
						m_GlobalImageEditInfo.set(
								iIndex,
								false,
								m_RowId,
								iGroup,
								null,
								null,
								null,
								iSampleSize);
					}
					else
					{
						changeEditPhoto();
					}
				}
				
				m_GlobalImageEditInfo.saveForShoppingCart(m_RowId);
			}
	
			m_ProgressBar.setVisibility(View.INVISIBLE);
		}

		public void Stop()
		{	
			LOG.d("EditPhotoLoader : Stop()");
							
			m_boStop = true;
		}
	}	
	
	/**
	 * Touches on the collage are only logged.
	 */
	class OnCollageViewTouchListener extends CollageViewTouchListener
	{
		@Override
		public void onCollageViewTouch(View v)
		{
			LOG.d("OnCollageViewTouchListener: onCollageViewTouch()");			
		}
	}
	
	/**
	 * Splits a comma-separated stored value; for example "0,2" gives ["0","2"], and null gives
	 * null.
	 */
	private String[] getInfoByAry(String str)
	{	
		String[] strAry = null;
		
		if (str != null)
		{
			strAry = str.split(",");
		}
		
		return strAry;
	}
	
	/**
	 * Reapplies stored edits from edit-info entry 0, whose slot indexes, photo paths and XML paths
	 * are comma-separated lists read position by position.
	 */
	private void changeEditPhoto()
	{	
		LOG.d("changeEditPhoto()");
		
		int iImageViewIdx = 0;
		String preAllCollageViewIdx = m_GlobalImageEditInfo.getCollageViewIdx(iImageViewIdx);
		String editPhotoSavePath = m_GlobalImageEditInfo.getEditPhotoSavePath(iImageViewIdx);
		String editPhotoXMLPath = m_GlobalImageEditInfo.getEditPhotoXMLPath(iImageViewIdx);
	
		LOG.i("changeEditPhoto():preAllCollageViewIdx:" + preAllCollageViewIdx);
		LOG.i("changeEditPhoto():editPhotoSavePath:" + editPhotoSavePath);
			
		// Change all edit collage photos:
		if (preAllCollageViewIdx != null && preAllCollageViewIdx != "" 
			&& editPhotoSavePath != null && editPhotoSavePath != "")
		{
			String[] strCollageViewIdxAry = getInfoByAry(preAllCollageViewIdx);
			String[] strEditPhotoSavePathAry = getInfoByAry(editPhotoSavePath);
			String[] strEditPhotoXMLPathAry = getInfoByAry(editPhotoXMLPath);
			
			for (int iIndex = 0; iIndex < strCollageViewIdxAry.length; iIndex++)
			{
				// Groups that were never edited are stored as "null", as deleteEditPhoto skips them
				if (strCollageViewIdxAry[iIndex].equals("null"))
				{
					continue;
				}
				int collageViewIdx = Integer.valueOf(strCollageViewIdxAry[iIndex]);
				String savePath = strEditPhotoSavePathAry[iIndex];
				String xmlPath = strEditPhotoXMLPathAry[iIndex];
				// changeCollageInfoPhotoAndSetXML reads the slot from this field, so it is set per
				// entry; after the loop it holds the last applied slot.
				m_selCollageIndex = collageViewIdx;
				changeCollageInfoPhotoAndSetXML(savePath, xmlPath);
				
				LOG.i("collageViewIdx:" + collageViewIdx);
				LOG.i("savePath:" + savePath);
			}
		}
	}
	
	/**
	 * Deletes the edited photo and XML file recorded for each edited entry, using the same
	 * comma-separated lists as changeEditPhoto.
	 */
	private void deleteEditPhoto()
	{	
		LOG.d("deleteEditPhoto()");
		
		int iImageViewIdx = 0;
		String preAllCollageViewIdx = m_GlobalImageEditInfo.getCollageViewIdx(iImageViewIdx);
		String editPhotoSavePath = m_GlobalImageEditInfo.getEditPhotoSavePath(iImageViewIdx);
		String editPhotoXMLPath = m_GlobalImageEditInfo.getEditPhotoXMLPath(iImageViewIdx);
		
		LOG.i("deleteEditPhoto():preAllCollageViewIdx:" + preAllCollageViewIdx);
		LOG.i("deleteEditPhoto():editPhotoSavePath:" + editPhotoSavePath);
			
		// Delete all edit collage photos:
		if (preAllCollageViewIdx != null && preAllCollageViewIdx != "" 
			&& editPhotoSavePath != null && editPhotoSavePath != "")
		{
			String[] strCollageViewIdxAry = getInfoByAry(preAllCollageViewIdx);
			String[] strEditPhotoSavePathAry = getInfoByAry(editPhotoSavePath);
			String[] strEditPhotoXMLPathAry = getInfoByAry(editPhotoXMLPath);
			
			for (int iIndex = 0; iIndex < strCollageViewIdxAry.length; iIndex++)
			{
				if (!strCollageViewIdxAry[iIndex].equals("null"))
				{
					int collageViewIdx = Integer.valueOf(strCollageViewIdxAry[iIndex]);
					String savePath = strEditPhotoSavePathAry[iIndex];
					String xmlPath = strEditPhotoXMLPathAry[iIndex];
										
					FileUtility.DeleteFile(savePath);
					FileUtility.DeleteFile(xmlPath);
					
					LOG.i("collageViewIdx:" + collageViewIdx);
					LOG.i("savePath:" + savePath);
				}
			}
		}
	}
	
	/**
	 * Only edit-info entry 0 is checked.
	 */
	private boolean isPhotoEdited()
	{	
		int iImageViewIdx = 0;
		boolean isEdited = m_GlobalImageEditInfo.getIsEdited(iImageViewIdx);
			
		LOG.i("isPhotoEdited():" + isEdited);
		
		return isEdited;
	}
	
	private void deleteIdTempFolder()
	{	
		LOG.d("deleteIdTempFolder()");
		LOG.i("RowId:" + m_RowId);
		
		// Collage create:
		if (m_RowId == -1)
		{
			m_UtilityFolderFunction.deleteIdTempFolder();
		}
		else
		{
			deleteEditPhoto();
			createCollage();
		}
	}

	private void doSaveImageIdPhoto(boolean isNewItem, long rowid)
	{	
		LOG.d("doSaveImageIdPhoto()");
		
		SaveImageIdPhoto saveImageIdPhoto = new SaveImageIdPhoto(isNewItem, rowid);		
		saveImageIdPhoto.execute();
	}

	/**
	 * Renders the current collage to a PNG in a temp folder on a worker thread; for cart rows
	 * after a back press it then makes a thumbnail.
	 */
	class SaveImageIdPhoto extends AsyncTask<Void, String, Integer>
	{
		String m_strSavePath = null;
		String m_strTempFolder = null; 
		String m_folderName = null;
		boolean m_isNewItem = true;
		long m_rowid = -1;
		
		public SaveImageIdPhoto(boolean isNewItem, long rowid)
		{	
			m_isNewItem = isNewItem;
			m_rowid = rowid;
			m_folderName = "temp" + rowid;
		}
		
		@Override
		protected Integer doInBackground(Void... Void)
		{
			int iErrorCode = 0;
			
	        // Without external storage the task fails with error code 95 before touching any file.
	        if (getExternalFilesDir(null) == null)
	        {
	        	iErrorCode = 95;      		
        		return iErrorCode;
			}
	        
            // A new item uses "temp"; a cart row uses "temp" plus its row id, for example
            // "temp12".
            if (m_isNewItem == true)
    		{
    			m_strTempFolder = getExternalFilesDir(null).getAbsolutePath() + "/" + "temp";
			}
            else
            {
            	m_strTempFolder = getExternalFilesDir(null).getAbsolutePath() + "/" + m_folderName;
            }
    		
    		FileUtility.CreateFolder(m_strTempFolder);
    		
    		// The back-press name is the file extractImageThumbnailForIdPhoto reads; otherwise a
    		// preview file is written.
    		if (m_isBack == true)
    		{
    			m_strSavePath = m_strTempFolder + "/" + "LIKODA_COLLAGE_FILE" + ".png";
    		}
    		else
    		{
    			m_strSavePath = m_strTempFolder + "/" + "LIKODA_COLLAGE_PREVIEW_FILE" + ".png";
    		}
    		
			BitmapMonitor.TrySystemGC();	
			
			int iWidth = m_iW4x6;
			int iHeight = m_iH4x6;
			
			// Swaps so the render is landscape; for example 1200x1800 becomes 1800x1200.
			if (iWidth < iHeight)
			{
				iWidth = m_iH4x6;
				iHeight = m_iW4x6;
			}
			
			BitmapMonitorResult BitmapResult = 
					m_CollageView.GetCollageBitmap(iWidth, iHeight);
	           
        	if (BitmapResult.IsSuccess() == false)
        	{
        		return BitmapResult.GetResult();
        	}
        	
            OutputStream outStream = null;
            try 
            {
                outStream = new FileOutputStream(new File(m_strSavePath));
                // The quality value is ignored by lossless PNG output.
                BitmapResult.GetBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.close();
                
                // Release resource:
				BitmapResult.GetBitmap().recycle();
            } 
            catch (FileNotFoundException e) 
            {
                e.printStackTrace();
                iErrorCode = 95;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                iErrorCode = 95;
            }
            finally
            {
                if (outStream != null)
                {
                    try
                    {
                        outStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
	            
			return iErrorCode;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Check save bitmap result:
			if (result != 0)
			{
				// Show error dialog
				showAlertDialog(
						BitmapMonitorResult.GetError(PhotoIdPreviewActivity.this, result));
			}
			else
			{
				// Only a cart row saved after a back press gets a thumbnail.
				if (m_isBack == true && m_rowid > -1)
        		{
					LOG.i("SaveImageIdPhoto():rowid:" + m_rowid);
					new SaveImageThumbnail(m_rowid).execute();
        		}
			}
		}
	}

	/**
	 * Runs on SaveImageThumbnail's worker thread; reads the back-press PNG from "temp<rowid>",
	 * fits it to a 4x6 paper size in fill mode and returns a 96x96 thumbnail or null.
	 */
	private Bitmap extractImageThumbnailForIdPhoto(long rowid)
	{
		LOG.d("processBitmapForIdPhoto()");
		LOG.i("extractImageThumbnailForIdPhoto():rowid:" + rowid);
		
		TimeRecoder TimeRecoder = new TimeRecoder();
		TimeRecoder.start();
		
		// The storage null check is done by the caller before this point.
		String strTempFolder = getExternalFilesDir(null).getAbsolutePath() + "/" + "temp" + rowid;
		String strSavePath = strTempFolder + "/" + "LIKODA_COLLAGE_FILE" + ".png";
		
		LOG.i("extractImageThumbnailForIdPhoto():strSavePath:" + strSavePath);
		
		Point paperResolution = PhotoPaperResolution.parseSize(
				GlobalPrintOption.SIZE_4X6, true);
		final BitmapExporter exporter = new BitmapExporter(this, false, false);
		exporter.setDisplayMode(GlobalPrintOption.DISPLAY_MODE_FILL);
		
		Bitmap ExportBitmap = exporter.getBitmap(strSavePath, paperResolution);
     
        if (ExportBitmap == null)
        {
			// Show error dialog on the UI thread, as this runs in SaveImageThumbnail's background task
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showAlertDialog(getString(R.string.outOfMemory_tryAgain));
				}
			});

            return ExportBitmap;
        }
        
        // Center-crop to a square thumbnail; the input bitmap is recycled:
		Bitmap ThumbnailBitmap = ThumbnailUtils.extractThumbnail(ExportBitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		// extractThumbnail has usually recycled the input already; the check avoids recycling
		// twice.
		if (ExportBitmap != null && !ExportBitmap.isRecycled())
		{
			ExportBitmap.recycle();
		}
	
		// Get Expend Time:
		TimeRecoder.stop();
		LOG.i("ExpendTime_processBitmap: " + TimeRecoder.getTotalTimeString());
		
		return ThumbnailBitmap;
    }

	/**
	 * Writes the thumbnail as JPEG to "temp<rowid>/LIKODA_ID_THUMBNAIL.jpeg", with error code 91
	 * when no thumbnail could be made.
	 */
	class SaveImageThumbnail extends AsyncTask<Void, String, Integer>
	{
		String m_strSavePath = null;
		String m_strTempFolder = null;
		String m_folderName = null;
		long m_rowid = -1;
		
		public SaveImageThumbnail(long rowid)
		{		
			m_rowid = rowid;			
			m_folderName = "temp" + rowid;
		}
		
		@Override
		protected Integer doInBackground(Void... Void)
		{
			int iErrorCode = 0;
			
	        if (getExternalFilesDir(null) == null)
	        {
	        	iErrorCode = 95;      		
        		return iErrorCode;
			}
	        
			m_strTempFolder = getExternalFilesDir(null).getAbsolutePath() + "/" + m_folderName;
    		FileUtility.CreateFolder(m_strTempFolder);
    		
			 m_strSavePath = m_strTempFolder + "/" + "LIKODA_ID_THUMBNAIL" + ".jpeg";
			 
			 Bitmap ThumbnailBitmap = extractImageThumbnailForIdPhoto(m_rowid);
         
	        if (ThumbnailBitmap == null)
	        {
	        	return 91;
	        }

	        OutputStream outStream = null;
	        File file = new File(m_strSavePath);
	        try 
	        {
	            outStream = new FileOutputStream(file);
	            ThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	            outStream.close();
	            
		        ThumbnailBitmap.recycle();
	        } 
	        catch (FileNotFoundException e) 
	        {
	            e.printStackTrace();
	            iErrorCode = 95;
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	            iErrorCode = 95;
	        }
	        finally
	        {
	            // Recycles the thumbnail when a write error skipped the recycle in the try block.
	            if (!ThumbnailBitmap.isRecycled())
	            {
	                ThumbnailBitmap.recycle();
	            }
	        }

			return iErrorCode;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Check save bitmap result:
			if (result != 0)
			{
				// Show error dialog
				showAlertDialog(
						BitmapMonitorResult.GetError(
								PhotoIdPreviewActivity.this, result));
			}
		}
	}
	
	/**
	 * Builds the confirmation dialog once, then on every call sets its message and positive action
	 * for the type; the caller must call show(). An unknown type leaves both null.
	 */
	private void showAlertDialog(int iType) 
	{	
		LOG.d("showAlertDialog()");

		View.OnClickListener listener = null;
		String strTitle = null;
		
		m_Type = iType;
		
		if (m_Type == BACK_DIALOG)
		{
			listener = onBackPositiveListener;
			strTitle = getResources().getString(R.string.reset_edit_photo);
		}
		else if (m_Type == NEXT_DIALOG)
		{
			listener = onNextPositiveListener; 
			strTitle = getResources().getString(R.string.is_edit_finish);
		}

        if (m_Alert_Dialog == null)
        {
        	m_Alert_Dialog = new Dialog(this);
        	m_Alert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	m_Alert_Dialog.setCanceledOnTouchOutside(false);
        	m_Alert_Dialog.getWindow().setBackgroundDrawableResource(
        			android.R.color.transparent);
        	
			m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive_negative, null);
	        
	        m_DialogTitle_TextView = 
	        		(TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
	        m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
	        
	        m_DialogMessage_TextView = 
	        		(TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
	        
	        m_DialogNegative_Button = 
	        		(Button)m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
	        m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
	        m_DialogNegative_Button.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					m_Alert_Dialog.dismiss();	
				}
			});
	        
	        m_DialogPositive_Button = 
	        		(Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
	        m_DialogPositive_Button.setText(getResources().getString(R.string.OK));
	        
	        m_Alert_Dialog.setContentView(m_Dialog_View);
        }
        
        ((TextView)m_Alert_Dialog.findViewById(R.id.m_DialogMessage_TextView)).setText(strTitle);
        ((Button)m_Alert_Dialog.findViewById(R.id.m_DialogPositive_Button)).setOnClickListener(listener);
	}
	
	/**
	 * Builds the single-button dialog once and shows it on every call; a null text keeps the
	 * previous message.
	 */
	private void showAlertDialog(String strText) 
	{	
		LOG.d("showAlertDialog()");

        if (m_Dialog == null)
        {
        	m_Dialog = new Dialog(this);
        	m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	m_Dialog.setCanceledOnTouchOutside(false);
            m_Dialog.getWindow().setBackgroundDrawableResource(
            		android.R.color.transparent);
            
	        m_Dialog_View = 
	        		getLayoutInflater().inflate(R.layout.dialog_positive, null);
	        
	        m_DialogTitle_TextView = 
	        		(TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
	        m_DialogTitle_TextView.setText(
	        		getResources().getString(R.string.reminder));
	        
	        m_DialogMessage_TextView = 
	        		(TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
	        
	        m_DialogPositive_Button = 
	        		(Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
	        m_DialogPositive_Button.setText(
	        		getResources().getString(R.string.CONFIRM));
	        m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() 
	        {		
				@Override
				public void onClick(View v) 
				{
					m_Dialog.dismiss();
				}
			});
	        
            m_Dialog.setContentView(m_Dialog_View);
        }
		
        if (strText != null)
        {
        	((TextView)m_Dialog.findViewById(R.id.m_DialogMessage_TextView)).setText(strText);
        }
		
        if (m_Dialog != null)
        {
        	m_Dialog.show();
        }
	}
	
	/**
	 * onBackClick runs first so m_isBack is already true when deleteIdTempFolder rebuilds a cart
	 * collage and EditPhotoLoader takes the save-and-thumbnail path.
	 */
	View.OnClickListener onBackPositiveListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			m_Alert_Dialog.dismiss();
			onBackClick(v);
			deleteIdTempFolder();
		}
	};
	
    /**
     * The render is saved in the background while PhotoPrintCheckActivity starts at once; cart
     * rows write into "temp<rowid>".
     */
    View.OnClickListener onNextPositiveListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			m_Alert_Dialog.dismiss();
			
			// Collage Edit Finish
			if (m_RowId == -1)
			{
				doSaveImageIdPhoto(true, m_RowId);
			}
			else
			{
				doSaveImageIdPhoto(false, m_RowId);
			}
			
			onNextClick(v);
		}
	};
	
}
