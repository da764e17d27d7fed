/*
 * Shows a final check screen for a print order and writes that order into the shopping cart
 * database. onCreate reads an optional cart row id, restores the print options and the image edit
 * state, then builds one of two previews: a grid of 96-pixel thumbnails for general photos, or a
 * collage for ID photos. Background tasks fill these previews and enable the cart button when they
 * finish. Adding to the cart inserts or updates the row and saves the edit info under its id.
 * Edited, white-bordered, origin-mode or ID photos also get a JPEG thumbnail in a temp<rowid>
 * folder before the screen finishes. Cancelling removes the temp data (and the row when an
 * existing one was opened) and finishes with a result.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.debug.LogManager;
import com.evreza.debug.TimeRecoder;
import com.evreza.image.BitmapExporter;
import com.evreza.image.BitmapMonitor;
import com.evreza.image.PhotoPaperResolution;
import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.ui.cacheadapter.viewholder.BaseViewHolder;
import com.evreza.ui.collageview.CollageInfoGroup;
import com.evreza.ui.collageview.CollageParser;
import com.evreza.ui.collageview.CollageView;
import com.evreza.ui.drawview.garnishitem.FilterColorValue;
import com.evreza.utility.FileUtility;
import com.evreza.utility.PictureInfo;
import com.evreza.utility.UtilityFolderFunction;
import com.evreza.utility.UtilityValueConvert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Fields below are shared between the UI thread and the AsyncTask subclasses. Tasks change widgets
 * and collage state only in onPostExecute. The thumbnail helpers they call from doInBackground
 * read the global print and edit state.
 */
public class PhotoPrintCheckActivity extends Activity
{
    // GlobalVariable
    private GlobalPrintOption   m_GlobalPrintOption           = null;
    /**
     * Per-image paths, edit flags, matrices and collage data. The grid reads every index, while
     * the cart, temp-folder and collage-edit code read only index 0.
     */
    private GlobalImageEditInfo m_GlobalImageEditInfo         = null;

    // UtilityClass
    private UtilityValueConvert m_UtilityValueConvert         = null;
    private UtilityFolderFunction m_UtilityFolderFunction     = null;

    // Database
    private ShoppingCartDbAdapter m_ShoppingCartDbAdapter     = null;

    // UIComponent
    private TextView            m_PrintType_TextView          = null;
    private TextView            m_PrintSize_TextView          = null;
    private TextView            m_PrintPhotosNumber_TextView  = null;
    private TextView            m_PrintPhotosTotalNumber_TextView = null;
    private ImageButton         m_Back_Button                 = null;
    private Button              m_ShoppingCart_Button         = null;
    private Button              m_Cancel_Button               = null;
    private GridView            m_PhotoGridView               = null;
    private ImageAdapter        m_ImageAdapter     			  = null;
    private RelativeLayout      m_PhotoId_RelativeLayout      = null;
    private LinearLayout		m_PrintPhotosNumber_LinearLayout = null;
    
    // Variable
    private int                 m_iTotalThumbnail             = 0;
    int                         m_iScreenWidth                = 0;
    int                         m_iScreenHeight               = 0;
    /**
     * Side length of each grid cell in pixels: a quarter of the screen width, so a 1080-pixel-wide
     * screen gives 270.
     */
    int                         m_iItemSize                   = 0;
    /**
     * Pixel sizes of the 4x6 paper, parsed from string resources. They size the collage template
     * and, divided by m_DefaultOrgThumbnailViewScale, the blank collage bitmap.
     */
    int                         m_iW4x6                       = 0;
    int                         m_iH4x6                       = 0;
    /**
     * Divisor for the blank collage bitmap made in createCollage; a 4x6 height of 1800 would give
     * a 450-pixel-tall bitmap.
     */
    int                         m_DefaultOrgThumbnailViewScale= 4;
    /**
     * Ratio of the 4x6 height to the screen width, passed to SetCollageTemplete; a height of 1800
     * on a 1080-pixel screen gives about 1.67.
     */
    float                       m_ViewScale                   = 0;
    /**
     * Read lazily by whichever of createPhotoRelativeLayout or loadPhoto runs first and reused by
     * the other, so both take the same branch.
     */
    String                      m_photoType                   = null;
    
    // Collage Variable
    private Bitmap              m_DefaultCollageThumbnailBmp  = null;
    /**
     * At most one loader of each kind is tracked. Starting a new one calls Stop on the previous
     * one, which only sets a flag, so the old result is dropped when it finishes.
     */
    private EditPhotoLoader     m_EditPhotoLoader             = null;
    private CollageInfoLoader   m_CollageInfoLoader           = null;
    private CollageInfoGroup    m_CollageInfoGroup            = null;
    private CollageView         m_CollageView                 = null;
    /**
     * Paths fed to the collage, one per slot. The list starts with the first selected image, and
     * InitCollage pads it by repeating that path up to the template's slot count.
     */
    private ArrayList<String>   m_CollageEditPhotoPaths       = null;
    /**
     * One entry per collage group, appended as empty strings and nulls by CollageInfoLoader as
     * placeholders for border XML paths and filter colors.
     */
    ArrayList<String>           m_strEditXMLPathList          = null;
    ArrayList<FilterColorValue> m_FilterColorValueList        = null;
    
    // Process Dialog(show loading)
    private ProgressBar			m_ProgressBar                 = null;
    
    // Dubug Mode
    private LogManager          LOG                           = null;

    // Passing variable
    long                        m_RowId                       = -1;
    
    // Dialog
    private Dialog              m_Cancel_Dialog               = null;
    private Dialog              m_Alert_Dialog                = null;
    /**
     * Shared by both dialogs and reassigned by whichever one is built. Each dialog keeps the view
     * it received in setContentView, so reassigning it later leaves a built dialog intact.
     */
    private View                m_Dialog_View                 = null;
    private TextView            m_DialogTitle_TextView        = null;
    private TextView            m_DialogMessage_TextView      = null;
    private Button              m_DialogNegative_Button       = null;
    private Button              m_DialogPositive_Button       = null;
    
    // BroadcastReceiver
    private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;
    
    /**************************************************/
    /* Life Cycle 										*/
    /**************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Init Debug mode
        initLogManager();
        LOG.d("onCreate()");

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_photo_print_check);
        
        // 初始化廣播接收器
        m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(this);
		// 註冊receiver
        m_ActivityActionBroadcastReceiver.register();

        // 初始化
        getTriggerIntentExtras();
        // m_RowId was read from the intent just above and decides the restore path below: -1 calls
        // restore(), and any other value is passed to restoreForShoppingCart.
        m_GlobalPrintOption = new GlobalPrintOption(this);
        m_GlobalPrintOption.restore();
        m_GlobalImageEditInfo = new GlobalImageEditInfo(this);
        // 判斷是否從購物車進來
        if(m_RowId == -1)
        {
        	m_GlobalImageEditInfo.restore();
        }
        else // 看是不是在購物車做重編相片的動作
        {
        	m_GlobalImageEditInfo.restoreForShoppingCart(m_RowId);
        }
        
        // 計算總張數
        m_iTotalThumbnail = m_GlobalImageEditInfo.m_imageIds.size();
        
        // One adapter serves the whole screen; addToShoppingCart and the cancel dialog each close
        // it right after their single database call.
        m_ShoppingCartDbAdapter = new ShoppingCartDbAdapter(this);
        m_UtilityValueConvert = new UtilityValueConvert(this);
        // The calls below depend on their order. Screen size comes first, because
        // createPhotoRelativeLayout sizes the ID pool from m_iScreenWidth. Views are looked up
        // before the layout and loading steps that use them. createPhotoRelativeLayout creates the
        // adapter that loadThumbnail then attaches.
        m_UtilityFolderFunction = new UtilityFolderFunction(this);
        
        // 取得螢幕
        getScreenSizeByWindowManager();
        
        // 初始化 UIComponent
        initUIComponent();
        
        // 創建相片Relative Layout
        createPhotoRelativeLayout();

        // 載入上物的相片
        loadPhoto();

        // 上物項目顯示
        setPhotoInfoTextView();
    }

	@Override  
    protected void onStart() 
	{  
        super.onStart();  
        
        LOG.d("onStart()");

    }

    @Override  
    protected void onResume() 
    {  
        super.onResume();  
        
        LOG.d("onResume()");
    }

    @Override  
    protected void onPause() 
    {  
    	LOG.d("onPause()");
        super.onPause();  
    }

    @Override  
    protected void onStop() 
    {  
    	LOG.d("onStop()");
        super.onStop();  
    }
    
    @Override
    protected void onDestroy()
    {
    	LOG.d("onDestroy()");
	    // 取消註冊receiver
    	m_ActivityActionBroadcastReceiver.unregister();
    	
    	// Detaching the adapter stops further getView calls. cancel(true) stops the current
    	// reflash task, whose doInBackground checks isCancelled before loading. Any exception here
    	// is only logged, so super.onDestroy still runs.
    	try
    	{
    		m_PhotoGridView.setAdapter(null);
    		if (m_ImageAdapter != null)
    		{
    			if (m_ImageAdapter.m_ReflashThread != null && m_ImageAdapter.m_ReflashThread.isCancelled() == false )
    			{
    				m_ImageAdapter.m_ReflashThread.cancel(true);
    			}
    			//清空記憶體
    			m_ImageAdapter = null;
    		}
    	}	
    	catch(Exception e)
    	{
    		LOG.i("onDestroy Error");
    		e.printStackTrace();
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() 
    {
    	LOG.d("onBackPressed()");
        super.onBackPressed();
    }
    
    /**************************************************/
    /* Debug Mode 										*/
    /**************************************************/
    private void initLogManager()
    {
		// The debug level must parse as an integer, otherwise Integer.parseInt throws and onCreate
		// fails before anything else is set up.
		int iDebugMode = Integer.parseInt(getString(R.string.PhotoPrintCheckActivity_DEBUG_LOG));
		String strTag = this.getClass().getSimpleName();
		LOG = new LogManager(iDebugMode, "MyLog: "+strTag);	
    }

    /**************************************************/
    /* UIComponent 										*/
    /**************************************************/
    private void initUIComponent()
    {
    	m_PrintPhotosNumber_LinearLayout = (LinearLayout) findViewById(R.id.m_PrintPhotosNumber_LinearLayout);
        m_PrintType_TextView = (TextView) findViewById(R.id.m_PrintType_TextView);
        m_PrintSize_TextView = (TextView) findViewById(R.id.m_PrintSize_TextView);
        m_PrintPhotosNumber_TextView = (TextView) findViewById(R.id.m_PrintPhotosNumber_TextView);
        m_PrintPhotosTotalNumber_TextView = (TextView) findViewById(R.id.m_PrintPhotosTotalNumber_TextView);
        
        m_ProgressBar = (ProgressBar)findViewById(R.id.m_ProgressBar);
        m_PhotoGridView = (GridView) findViewById(R.id.m_PhotoGridView);
        m_PhotoId_RelativeLayout = (RelativeLayout) findViewById(R.id.m_PhotoId_RelativeLayout);
        // Collage
        m_CollageEditPhotoPaths = new ArrayList<String>();
        m_strEditXMLPathList = new ArrayList<String>();
        m_FilterColorValueList = new ArrayList<FilterColorValue>();
        
        m_Back_Button = (ImageButton) findViewById(R.id.m_Back_Button);
        m_Back_Button.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onBackClick();
			}
        });
        
        m_ShoppingCart_Button = (Button) findViewById(R.id.m_ShoppingCart_Button);
        // Starts disabled. It is enabled once the last grid thumbnail finishes, once the collage
        // view is placed, or when a cart write ends or fails.
        m_ShoppingCart_Button.setEnabled(false);
        m_ShoppingCart_Button.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onAddToShoppingCartClick();

			}
        });

        m_Cancel_Button = (Button) findViewById(R.id.m_CancelPrint_Button);
        m_Cancel_Button.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// 跳出是否要取消此次編輯訊息
				onCancelClick();
			}
        });
    }
    
    /**************************************************/
    /* getTriggerIntentExtras 							*/
    /**************************************************/
    private void getTriggerIntentExtras()
    {
    	LOG.d("getTriggerIntentExtras()");

        Bundle mBundle = this.getIntent().getExtras();

		if(mBundle != null)
		{
			// Bundle.getLong returns 0 when the key is absent, so only an intent without any
			// extras leaves m_RowId at -1.
			m_RowId = mBundle.getLong("_id");
		}
		
		LOG.i("RowId:" + m_RowId);
    }
    
    /**************************************************/
    /* Pass goToNextPage								*/
    /**************************************************/
    public void onBackClick()
    {
    	LOG.d("onBackClick()");

		// Only a screen opened for an existing cart row reports CLICK_BACK. For a new item no
		// result is set, so the caller gets the default canceled result when onBackPressed
		// finishes the activity.
		if(m_RowId > -1)
		{
			Intent intent = new Intent();
			intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CLICK_BACK);
			
			setResult(RESULT_OK, intent);
			
		}
		
    	onBackPressed();
    }

    /**************************************************/
    /* Screen Size for WindowManager 					*/
    /**************************************************/
    private void getScreenSizeByWindowManager()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        m_iScreenWidth = metrics.widthPixels;
        m_iScreenHeight = metrics.heightPixels;
        // Integer division, so any remainder pixels are dropped.
        m_iItemSize = m_iScreenWidth / 4;
        m_iW4x6 = Integer.parseInt(getString(R.string.WIDTH_4x6));
        m_iH4x6 = Integer.parseInt(getString(R.string.HEIGHT_4x6));
        m_ViewScale = (float) m_iH4x6 / (float) m_iScreenWidth;
    }

    /**************************************************/
    /* onAddToShoppingCartClick							*/
    /**************************************************/
    private void onAddToShoppingCartClick()
    {
    	// 把照片資訊寫入資料庫
    	addToShoppingCart();
    }
    
    /**************************************************/
    /* onCancelClick									*/
    /**************************************************/
    private void onCancelClick()
    {
    	// showCancelAlertDialog builds the dialog only on the first call, so later clicks show the
    	// same instance.
    	showCancelAlertDialog();
    	if (m_Cancel_Dialog != null)
    	{
    		m_Cancel_Dialog.show();
    	}	
    }
    
    /**************************************************/
    /* createPhotoRelativeLayout						*/
    /**************************************************/
    private void createPhotoRelativeLayout()
    {
    	LOG.d("createPhotoRelativeLayout()");
    	
    	// Get photo type
        if (m_photoType == null)
        {
        	m_photoType = m_GlobalPrintOption.getSelectPhotoType();
    	}
        
        // Only the two known types are handled. For general photos the adapter is created here,
        // but it is attached to the grid only in loadThumbnail.
        if (m_photoType.equals(GlobalPrintOption.TYPE_GENERAL_PHOTO))
        {
        	m_PhotoId_RelativeLayout.setVisibility(View.INVISIBLE);
        	m_PrintPhotosNumber_LinearLayout.setVisibility(View.VISIBLE);
            m_ImageAdapter = new ImageAdapter();
        }
        else if (m_photoType.equals(GlobalPrintOption.TYPE_ID_PHOTO))
        {
        	m_PhotoGridView.setVisibility(View.INVISIBLE);
        	m_PrintPhotosNumber_LinearLayout.setVisibility(View.GONE);
        	// Set IdPhoto Pool Size
        	android.widget.RelativeLayout.LayoutParams pLayout = (android.widget.RelativeLayout.LayoutParams)m_PhotoId_RelativeLayout.getLayoutParams();
        	// The ID pool becomes a square as wide as the screen, matching the CollageView size
        	// set in InitCollage.
        	pLayout.width = pLayout.height = m_iScreenWidth;
        	
        	m_PhotoId_RelativeLayout.setLayoutParams(pLayout);
        	
        	m_PhotoId_RelativeLayout.setBackgroundColor(getResources().getColor(R.color.WHITE));
    	}
    }

    /**************************************************/
    /* loadPhoto										*/
    /**************************************************/
    private void loadPhoto()
    {
    	LOG.d("loadPhoto()");
    	
    	// Get photo type
    	if (m_photoType == null)
    	{
    		// General photos go through the grid adapter. ID photos take the first selected path
    		// and start the asynchronous collage load, which ends by placing the collage view.
    		m_photoType = m_GlobalPrintOption.getSelectPhotoType();
    	}
        
    	// Check photo type
        if (m_photoType.equals(GlobalPrintOption.TYPE_GENERAL_PHOTO))
        {
            loadThumbnail();
        }
        else if (m_photoType.equals(GlobalPrintOption.TYPE_ID_PHOTO))
        {
        	// 取得選取的照片
        	getSelectedPhotoPath();
        	
        	// Start load and create collage background.
            createCollage();
        }
    }
    
    /**************************************************/
    /* 照片資訊顯示 										*/
    /**************************************************/
    private void setPhotoInfoTextView()
    {
    	LOG.d("setPhotoInfoTextView()");
    	
    	String strType = m_GlobalPrintOption.getSelectPhotoType();
    	String strSize = m_GlobalPrintOption.getSelectPhotoSize();
    	int photoNum = m_GlobalImageEditInfo.getSelectPhotoNum();
    	int totalNumber = m_GlobalImageEditInfo.getTotalNumber();
    	
    	// Type and size are stored as global values and converted to display strings; the two
    	// counts are shown as plain numbers.
    	String strTypeValue = m_UtilityValueConvert.ConvertTypeGlobalValueToString(strType);
    	String strSizeValue = m_UtilityValueConvert.ConvertSizeGlobalValueToString(strSize);
    	
    	m_PrintType_TextView.setText(strTypeValue);
        m_PrintSize_TextView.setText(strSizeValue);
        m_PrintPhotosNumber_TextView.setText(String.valueOf(photoNum));
        m_PrintPhotosTotalNumber_TextView.setText(String.valueOf(totalNumber));
    }
    
    /**************************************************/
    /* loadThumbnail									*/
    /**************************************************/
    private void loadThumbnail()
    {
    	LOG.d("loadThumbnail()");

    	// The progress bar is hidden later by the last ReflashImage when the pending queue
    	// empties, or in the catch below if the reset throws.
    	m_ProgressBar.setVisibility(View.VISIBLE);
        m_ProgressBar.setIndeterminate(true);
        
        // Clear and reset to load photo again.
        try
        {
        	// Emptying the cache and the queue, then re-attaching the adapter, makes every visible
        	// cell miss the cache in getView and queue a fresh load. When the type is not general,
        	// no adapter exists and only the progress bar is shown.
        	if (m_ImageAdapter != null)
        	{
        		// Clear
        		m_ImageAdapter.m_IDGroup.clear();
        		m_ImageAdapter.m_BitmapGroup.clear();
        		m_ImageAdapter.m_PenddingGroup.clear();
        		
        		// Reset
                m_PhotoGridView.setAdapter(m_ImageAdapter);
                // Redraws the grid even when this adapter was already attached.
                m_ImageAdapter.notifyDataSetChanged();
        	}
        }
        catch (Exception e)
        {
        	m_ProgressBar.setVisibility(View.INVISIBLE);
        	
        	e.printStackTrace();
        }
    }
    
    /**************************************************/
    /* extractImageThumbnail							*/
    /**************************************************/
    private Bitmap extractImageThumbnail(int id, boolean isRunSaveBitmapTask, boolean isAddWhiteBorder, String displayMode)
    {
    	LOG.d("extractImageThumbnail()");

    	// Thumbnail size.
    	int thumbWidth = 96;
		int thumbHeight = 96;
    	
    	// id must be a valid index into m_imagePath. ReflashImage passes a grid position and
    	// SaveImageThumbnail passes 0; both run this method off the UI thread.
    	String strFilePath = m_GlobalImageEditInfo.m_imagePath.get(id);
    	
    	// Get image size.
    	Point ptImageSize = new Point();
    	
    	try
		{
			// Only the dimensions are read. A missing or unreadable file makes the method return
			// null without the out-of-memory dialog.
			ptImageSize = PictureInfo.GetImageSize(strFilePath);
		} catch (FileNotFoundException e)
		{
			LOG.e(e);
			return null;
		} catch (IOException e)
		{
			LOG.e(e);
			return null;
		}
    	// End get image size.
    	
    	// Check portrait mode or landscap mode.
		boolean isIsLandscape = false;
		// An image is landscape only when it is wider than tall: 4000x3000 is landscape, while a
		// square image counts as portrait. The flag sets the orientation of the paper size that
		// parseSize returns.
		if (ptImageSize.x > ptImageSize.y)
		{
			isIsLandscape = true;
		}
		
		// Get UI photo size
    	Point size = PhotoPaperResolution.parseSize(getSelectPhotoSize(), isIsLandscape);
    	Bitmap temp_Bm = null;
    	
    	// 把 bitmap取出是透過這個 class的 getBitmap。
        BitmapExporter export = new BitmapExporter(this,
                false, isAddWhiteBorder);
        // Exporter's value which is image's mode 
        export.setDisplayMode(displayMode);
        
        // 有編輯過的話，要帶入edit資訊。
        if(isRunSaveBitmapTask)
        {
			// Edited images are exported with their stored operating matrix and output frame, plus
			// the custom border image when one was chosen.
			Matrix temp_m = m_GlobalImageEditInfo.getOperatingMatrix(id);
			Rect temp_r = m_GlobalImageEditInfo.getOutputFrame(id);
			boolean isOtherBorder = m_GlobalImageEditInfo.getIsCustomBorder(id);
			// Stays empty unless a custom border is set; the export gets isOtherBorder alongside
			// it.
			String borderPath = "";
			// 如果有自己的border的話，要把圖拿出來。
			if(isOtherBorder)
			{
				borderPath = m_GlobalImageEditInfo.getCustomBorderPath(id);
			}
    		// 有經過編輯
        	temp_Bm = export.getBitmap(strFilePath, size, temp_m, temp_r, isOtherBorder, borderPath);
    	}
        else
        {
        	// 原圖
        	temp_Bm = export.getBitmap(strFilePath, size);
        }
        
        // A null export is reported as out of memory and passed up as null. Callers then fall back
        // or fail on their own. They run in background tasks, so the dialog goes to the UI thread.
        if( temp_Bm == null)
        {
        	runOnUiThread(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			showAlertDialog(getString(R.string.outOfMemory_tryAgain));
        		}
        	});
        	return temp_Bm;
        }
        
        // 取出thumbnail
        Bitmap extract_Bm = ThumbnailUtils.extractThumbnail(temp_Bm, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        
        // Recycle ture Bitmap.
        if(temp_Bm != null && !temp_Bm.isRecycled())
		{
			// OPTIONS_RECYCLE_INPUT may already have recycled temp_Bm, so the isRecycled check
			// avoids recycling it twice.
			temp_Bm.recycle();
		}
        
        LOG.e("extractImageThumbnail() extract_Bm: "+extract_Bm);
    	return extract_Bm;
    }

    /**************************************************/
    /* extractImageThumbnailForIdPhoto					*/
    /**************************************************/
    private Bitmap extractImageThumbnailForIdPhoto(long rowId)
    {
    	// Reads the saved collage image of a cart row, not an original photo, so renewCollageFile
    	// must run first for the file to hold the latest preview. For rowId 12 the file is
    	// LIKODA_COLLAGE_FILE.png inside temp12 under the app's external files folder.
    	LOG.d("extractImageThumbnailForIdPhoto()");
    	
    	// for timer.
    	TimeRecoder timeRecoder = new TimeRecoder();
		timeRecoder.start();
		
    	// Thumbnail size.
    	int thumbWidth = 96;
		int thumbHeight = 96;
		// 取得CollageSave Path
		String rootPath = this.getExternalFilesDir(null).getAbsolutePath();
		String strTemp = "/temp"+rowId;
		String strCollageFilePath = rootPath+strTemp+"/LIKODA_COLLAGE_FILE.png";
		
		// Get UI photo size
    	Point size = PhotoPaperResolution.parseSize(GlobalPrintOption.SIZE_4X6, true);
    	Bitmap temp_Bm = null;
    	
    	// 把 bitmap取出是透過這個 class的 getBitmap。
        BitmapExporter export = new BitmapExporter(this,
                false, false);
      
        // Exporter's value which must set to "display fill"
     	String displayMode = GlobalPrintOption.DISPLAY_MODE_FILL;
     	// The collage is always decoded at landscape 4x6 size in fill mode, whatever size the user
     	// chose, and then cut to 96x96 like the general thumbnails.
     	export.setDisplayMode(displayMode);
     	
     	// 取得collage的Bm。
        temp_Bm = export.getBitmap(strCollageFilePath, size);

        if( temp_Bm == null)
        {
        	runOnUiThread(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			showAlertDialog(getString(R.string.outOfMemory_tryAgain));
        		}
        	});
        	return temp_Bm;
        }
        
        LOG.w("upload_Bm size="+BitmapMonitor.getBitmapSize(temp_Bm));
        
     	// 取出thumbnail
        Bitmap extract_Bm = ThumbnailUtils.extractThumbnail(temp_Bm, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        
        // Recycle ture Bitmap.
        if(temp_Bm != null && !temp_Bm.isRecycled())
		{
			temp_Bm.recycle();
		}
        
        // Record running time info
        timeRecoder.stop();
        LOG.i("ExpendTime_processBitmap = "+timeRecoder.getTotalTimeString());
        
    	return extract_Bm;
    }
    
    /**************************************************/
    /* getSelectPhotoSize								*/
    /**************************************************/
    private String getSelectPhotoSize()
    {
    	// Folds every size into one of two paper sizes. SIZE_6X8 stays as it is, and anything
    	// else, including the ID photo sizes, becomes SIZE_4X6.
    	String strSize = GlobalPrintOption.SIZE_4X6;
    	String temp = m_GlobalPrintOption.getSelectPhotoSize();
    	
    	if (temp.equals(GlobalPrintOption.SIZE_6X8))
    	{
    		strSize = GlobalPrintOption.SIZE_6X8;
    	}
    	
    	return strSize;
    }
    
    /**************************************************/
    /* getSelectedPhotoPath								*/
    /**************************************************/
    private void getSelectedPhotoPath()
    {
    	LOG.d("getSelectedPhotoPath()");

        // Because only have one photo, so only check first.
        if (m_GlobalImageEditInfo.m_imagePath.size() > 0)
        {
        	// Appends only the first path. With no images the list stays empty, and every call
        	// appends once more.
        	m_CollageEditPhotoPaths.add(m_GlobalImageEditInfo.m_imagePath.get(0));
        }
    }

	/*****************/
	/** 創建Collage **/
	/*****************/
    private boolean createCollage()
    {
    	LOG.d("createCollage()");

        // Create start thumbnail foe Collage View.
        BitmapMonitorResult bmr = com.evreza.bitmapmanager.BitmapMonitor.CreateBitmap(m_iW4x6
                / m_DefaultOrgThumbnailViewScale, m_iH4x6
                / m_DefaultOrgThumbnailViewScale, Bitmap.Config.ARGB_8888);
        if (!bmr.IsSuccess())
        {
            return false;
        }

        m_ProgressBar.setVisibility(View.VISIBLE);
        m_ProgressBar.setIndeterminate(true);

        // Get Default Collage 's thumbnail.
        m_DefaultCollageThumbnailBmp = bmr.GetBitmap();
        m_DefaultCollageThumbnailBmp.eraseColor(Color.WHITE);

        // Start load and create collage background.
        getCollage();

        return true;
    }
    
	/**********************/
	/** 取得合成照片檔案路徑 **/
	/**********************/
	private void getCollage()
	{
		// Builds the template path and hands it to selectCollage, which parses it in a background
		// task.
		LOG.d("getCollage()");
		
		/**
		 * 這裡是取得預設的XML path
		 */
		String filePath = getCollageFilePath();
		
		// Append the xml extension.
		selectCollage(filePath+".xml");
	}
	
	/*********************/
	/** 取得合成照片格式路徑 **/
	/*********************/
	private String getCollageFilePath()
	{
		// For SIZE_OneInch the result is LIKODA_ID/4x6/hidphoto/25x35mm(2x5)/25x35mm(2x5), and
		// getCollage then adds .xml. Any other size leaves only the base folder path, and .xml is
		// appended to it directly.
		String strPath = "LIKODA_ID/4x6/hidphoto";
		String size = m_GlobalPrintOption.getSelectPhotoSize();
		
		if (size.equals(GlobalPrintOption.SIZE_OneInch))
		{
			strPath += "/"+"25x35mm(2x5)"+"/"+"25x35mm(2x5)";
		}
		else if (size.equals(GlobalPrintOption.SIZE_TwoInches))
		{
			strPath += "/"+"35x45mm(2x4)"+"/"+"35x45mm(2x4)";
		}
		else if (size.equals(GlobalPrintOption.SIZE_USAVisa))
		{
			strPath += "/"+"51x51mm(1x2)"+"/"+"51x51mm(1x2)";
		}
		
		return strPath;
	}
	
    private boolean selectCollage(String path)
    {
    	LOG.d("selectCollage()");

        // Stop only flags the old loader. It may still be running, but its onPostExecute returns
        // early, so only the newest template reaches InitCollage.
        if (m_CollageInfoLoader != null)
        {
            m_CollageInfoLoader.Stop();
        }

        m_CollageInfoLoader = new CollageInfoLoader(this);
        m_CollageInfoLoader.execute(path);

        return true;
    }
    
    private boolean InitCollage(CollageInfoGroup collageInfoGroup)
    {
    	LOG.d("InitCollage()");
    	
        // Same pattern for photo loading: an older loader that is still running will not replace
        // the collage view.
        if (m_EditPhotoLoader != null)
        {
            m_EditPhotoLoader.Stop();
        }

        // 設定裡面的資料。
        CollageView newCollageView = new CollageView(this);
        // The view is square, with the screen width on each side, to fill the pool sized in
        // createPhotoRelativeLayout.
        newCollageView.InitCollageView(m_iScreenWidth, m_iScreenWidth, m_iScreenWidth, m_iScreenWidth);
        
        // Pads the path list to one entry per template slot by copying the first path; a 10-slot
        // template with one photo gets 9 copies. At least one path must exist whenever the
        // template has more slots than paths.
        for(int i = m_CollageEditPhotoPaths.size(); i < collageInfoGroup.GetCollageNumbers(); i++)
        {
        	// Because only have one photo, so only get first image's attribute to substitute 
        	m_CollageEditPhotoPaths.add(m_CollageEditPhotoPaths.get(0));
        }
        newCollageView.SetPhotoActionConnection(true); 
        // Set Collage View can't do draw
        newCollageView.EnableDrawView(false);
        // m_ViewScale maps 4x6 paper pixels to view pixels. A non-zero code is shown as an error
        // message, and no photo loader is started.
        int iResult = newCollageView.SetCollageTemplete(m_ViewScale,
                m_CollageEditPhotoPaths, collageInfoGroup, 0, m_iW4x6, m_iH4x6);
        if (iResult != 0)
        {
            LOG.i("SetCollageTemplete:" + iResult);
            showAlertDialog(BitmapMonitorResult.GetError(this, iResult));
            return false;
        }

        // Photos load in the background, and EditPhotoLoader installs the new view only after
        // success, so the previous collage stays on screen meanwhile.
        m_EditPhotoLoader = new EditPhotoLoader(this);
        m_EditPhotoLoader.SetEditPhotoInfo(newCollageView, m_CollageEditPhotoPaths);
        m_EditPhotoLoader.execute();

        return true;
    }
    /**************************************************/
    /* 變更編輯照片										*/
    /**************************************************/
    private void changeEditPhoto()
    {
    	LOG.d("changeEditPhoto()");
    	
    	// 因為只會編輯一張照片，所以直接找index 0即可
    	
    	// Get parameter
		String preAllCollageViewIdx = m_GlobalImageEditInfo.getCollageViewIdx(0);
		String editPhotoSavePath = m_GlobalImageEditInfo.getEditPhotoSavePath(0);
		
		LOG.i("changeEditPhoto():preAllCollageViewIdx:"+preAllCollageViewIdx);
		LOG.i("changeEditPhoto():editPhotoSavePath:"+editPhotoSavePath);
		
		// if string is not null, process set edit photo sequence.
    	if(editPhotoSavePath != null && editPhotoSavePath != "")
    	{
    		// Both values are comma lists in step: the n-th collage index pairs with the n-th save
    		// path. For "2,null" and "a.png,b.png", slot 2 gets a.png and the second pair is
    		// skipped. The path list needs at least as many entries as the index list.
    		String[] cominePathIdx = getInfoByAry(preAllCollageViewIdx);
    		String[] comineSavePath = getInfoByAry(editPhotoSavePath);
    		// Run all collage
        	for (int i = 0; i < cominePathIdx.length; i++)
        	{
        		// Groups that were never edited are stored as "null"
        		if (cominePathIdx[i].equals("null"))
        		{
        			continue;
        		}
        		// Anything other than a number or the "null" marker skipped above makes
        		// Integer.valueOf throw NumberFormatException.
        		int index = Integer.valueOf(cominePathIdx[i]);
        		String strSrcFilePath = comineSavePath[i];
        		
        		// 修改圖片
        		m_CollageView.ChangeEditPhoto(index, strSrcFilePath);
        	}
        }
    }
    
    private String [] getInfoByAry (String strInfoAry)
    {
    	String [] ary;
    	// check null
    	if (strInfoAry != null)
    	{
    		// split drops trailing empty strings, so "1,2," gives two entries; a null input
    		// returns null.
    		ary = strInfoAry.split(",");
    		return ary;
    	}
    	
    	return null;
    }
    
    /**************************************************/
    /* 加入購物車							 			*/
    /**************************************************/
    private void addToShoppingCart()
    {
    	// A new item (m_RowId -1) inserts a row and gets a fresh id, while an existing item
    	// updates its row. Either way the edit info is saved under the row id. Then a thumbnail
    	// task finishes the screen later, or the screen finishes at once for unedited, unbordered,
    	// non-origin general photos.
    	LOG.d("addToShoppingCart()");
    	
    	// disablt button
    	m_ShoppingCart_Button.setEnabled(false);
    	
    	// init dialog
        m_ProgressBar.setVisibility(View.VISIBLE);
        m_ProgressBar.setIndeterminate(true);
    	
    	// 從GlobalVariable取出所有資訊
    	// GlobalPrintOption
        String photoType = m_GlobalPrintOption.getSelectPhotoType();
    	String photoSize = m_GlobalPrintOption.getSelectPhotoSize();
    	String photoPaperType = m_GlobalPrintOption.getSelectPhotoSource();
    	String imageDisplayMode = m_GlobalPrintOption.getDisplayMode();
    	int surfaceTexture = m_GlobalPrintOption.getSurfaceTexture();
    	boolean isAddWhiteBorder = m_GlobalPrintOption.getIsAddWhiteBorder();
    	// GlobalImageEditInfo
    	int photoNum = m_GlobalImageEditInfo.getSelectPhotoNum();
    	int totalNumber = m_GlobalImageEditInfo.getTotalNumber();
    	
    	// Value convert
    	String strSurfaceTexture = m_UtilityValueConvert.ConvertTextureGlobalValueToString(surfaceTexture);
    	// Texture and border are converted into the forms that the database calls take.
    	int intBorder = m_UtilityValueConvert.ConvertIsWhiteBorderGlobalValueToInt(isAddWhiteBorder);
    	
    	
    	// 寫入資料庫
    	// rowid為-1時無法更新，所以要新增一筆
    	if(m_RowId == -1)
    	{
    		// 增加到購物車資料庫
    		long rowid = m_ShoppingCartDbAdapter.createMyDb(photoType, photoSize, photoPaperType, imageDisplayMode, strSurfaceTexture, intBorder, photoNum, totalNumber);
    		
    		// 關閉資料庫連接
    		m_ShoppingCartDbAdapter.close();
    		
    		// 指定新的temp檔案夾名稱
    		String newTempFileStr = "temp"+rowid;
    		
    		// ID photos move the shared temp folder to temp<rowid>, deleting any folder already at
    		// that name first, so the saved collage files sit under this row.
    		if(photoType.equals(GlobalPrintOption.TYPE_ID_PHOTO))
    		{
            	LOG.d("ID_PHOTO");

            	// For rowid 7 this is the temp7 folder next to the temp folder.
            	String strOrgPath = getDefaultTempFile()+rowid;
    	    	boolean isExists = new File(strOrgPath).exists();
    	    	
    	    	LOG.i("exists: "+isExists);
    	    	if(isExists)
    	    	{
    	    		// 刪除已存在的舊檔案
    	    		FileUtility.DeleteALLFolder(strOrgPath);
    	    	}
            	// 修改temp成為new folder name
            	FileUtility.ReNameFile(getDefaultTempFile(), newTempFileStr);
            	
            	// Stored paths still point into /temp/. They are rewritten to /temp7/ for rowid 7
            	// before saveImageInfo stores them, so this call must stay first.
            	resetNewTempFilePath(rowid);

            	// 存，只有一個collageView index
        		saveImageInfo(rowid);
        		
            	// create thumbnail for gridview.
      			doSaveImageThumbnail(true, rowid, true);
    		}
    		// 有編輯過、加白邊或是放原圖的話，才要產生縮圖。
    		else if(m_GlobalImageEditInfo.getIsEdited(0)
					|| isAddWhiteBorder
					|| imageDisplayMode.equals(GlobalPrintOption.DISPLAY_MODE_ORIGIN))
    		{
            	// Non-ID items that need a rendered thumbnail: edited, given a white border, or
            	// shown in origin mode. The task renders image 0 only.
            	saveImageInfo(rowid);
            	
            	doSaveImageThumbnail(true, rowid, false);
    		}
    		else // 如果原圖整張都有放進去了，就不需要做cut bitmap的動作了。
    		{
    			// No thumbnail file is written in this branch; edit data is cleared and the screen
    			// finishes right away with ADD_TO_SHOPPING_CART.
    			LOG.d("GENERAL_PHOTO:origin");
    			
    			saveImageInfo(rowid);

    			// IF ADD to Car Clear all edit data.
    			m_GlobalImageEditInfo.clearAll();
    			
    			// 回到上一頁
    			goToNextPage(JumpRequest.ADD_TO_SHOPPING_CART);
    			
    			// enablt button
    			m_ShoppingCart_Button.setEnabled(true);
    	    	// disappear process dialog
    			m_ProgressBar.setVisibility(View.INVISIBLE);
    		}
    		
    		LOG.i("addToShoppingCart: createMyDb():"+rowid);
    	}
    	else
    	{
    		// Updates keep m_RowId, so files and edit info are saved under the existing row.
    		// doSaveImageThumbnail gets isNewItem false, so edit data is not cleared after saving.
    		boolean isSuccess = m_ShoppingCartDbAdapter.updateMyDb(m_RowId, photoType, photoSize, photoPaperType, imageDisplayMode, strSurfaceTexture, intBorder, photoNum, totalNumber);

    		// 關閉資料庫連接
    		m_ShoppingCartDbAdapter.close();
    		
    		if(isSuccess)
    		{
    			// 要看是不是ID_PHOTO模式，
    			//           如果不是的話，直接開始存檔。
    			//           反之如果是的話，要去開啟collage檔做儲存。
    			if(photoType.equals(GlobalPrintOption.TYPE_ID_PHOTO))
    			{
    				// Unlike the new-item branch, no folder rename or path rewrite happens for an
    				// existing row.
    				LOG.d("ID_PHOTO");
    				
    				// 存，只有一個collageView index
    	    		saveImageInfo(m_RowId);
    	    		
    				// create thumbnail for gridview.
    				doSaveImageThumbnail(false, m_RowId, true);
    			}
    			// 有編輯過、加白邊或是放原圖的話，才要產生縮圖。
    			else if(m_GlobalImageEditInfo.getIsEdited(0)
    					|| isAddWhiteBorder
    					|| imageDisplayMode.equals(GlobalPrintOption.DISPLAY_MODE_ORIGIN))
    			{
    				saveImageInfo(m_RowId);
    				
    				// create thumbnail for gridview.
    				doSaveImageThumbnail(false, m_RowId, false);
    			}
    			else // 如果原圖整張都有放進去了，就不需要做cut bitmap的動作了。
    			{
    				LOG.d("GENERAL_PHOTO:origin");
    				
    				saveImageInfo(m_RowId);
    				
    				// IF ADD to Car Clear all edit data.
    				m_GlobalImageEditInfo.clearAll();
    				
    				// 回到上一頁
    				goToNextPage(JumpRequest.ADD_TO_SHOPPING_CART);
    				
    				// enablt button
    				m_ShoppingCart_Button.setEnabled(true);
    				// disappear process dialog
    				m_ProgressBar.setVisibility(View.INVISIBLE);
    			}
    			
    			LOG.i("addToShoppingCart: updateMyDb() success:"+m_RowId);
    		}
    		else
    		{
    			// When the update fails nothing is saved, and the screen stays open with the
    			// button usable again.
    			LOG.i("addToShoppingCart: updateMyDb() fail:"+m_RowId);
    			// enablt button
    			m_ShoppingCart_Button.setEnabled(true);
    			// disappear process dialog
    			m_ProgressBar.setVisibility(View.INVISIBLE);
    		}
    		
    	}
    }
    
    /**************************************************/
    /* goToNextPage										*/
    /**************************************************/
    private void goToNextPage(int tag)
    {
    	// Both known tags store the tag under SELECT_PRINT_CHECK and finish with RESULT_OK; any
    	// other tag does nothing.
    	LOG.d("goToNextPage()");
    	
        Intent intent = new Intent();
        switch (tag)
        {
            case JumpRequest.ADD_TO_SHOPPING_CART:
            {
            	LOG.d("goToNextPage():ADD_TO_SHOPPING_CART");
            	// 加好購物車之後回到上一頁面
                intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.ADD_TO_SHOPPING_CART);
            	setResult(RESULT_OK, intent);
            	finish();
                break;
            }
            case JumpRequest.CANCEL_PRINT:
            {
            	LOG.d("goToNextPage():CANCEL_PRINT");
            	// 取消訂單
            	intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
            	setResult(RESULT_OK, intent);
            	finish();
                break;
            }
        }
    }
    
  /**************************************************/
  /* 購物車相關存檔程序									    */
  /**************************************************/
  private void saveImageInfo(long rowId)
  {
  	// Saves under rowId whatever paths the global edit info holds at that moment, so for new ID
  	// photos resetNewTempFilePath must run first.
  	LOG.d("saveImageInfo():rowId:"+rowId);
  	
  	// 存入儲存的檔案路徑至資料庫，以方便回收.
  	m_GlobalImageEditInfo.saveForShoppingCart(rowId);
  }
  
  private void resetNewTempFilePath(long rowId)
  {
	  	// Rewrites paths only when image 0 was edited. replaceAll takes a regex, but "/temp/" has
	  	// no special characters, so it acts as a plain replace: .../temp/b.xml becomes
	  	// .../temp7/b.xml for rowId 7. The other stored values are written back unchanged with the
	  	// new row id.
	  	LOG.d("setNewTempFilePath():rowId:"+rowId);
	  	
	  	// Get parameter
		int collageGroupSize = m_GlobalImageEditInfo.getCollageGroupSize(0);
		String preAllCollageViewIdx = m_GlobalImageEditInfo.getCollageViewIdx(0);
		String borderXMLPath = m_GlobalImageEditInfo.getEditPhotoXMLPath(0);
		String editPhotoSavePath = m_GlobalImageEditInfo.getEditPhotoSavePath(0);
		int inSampleSize = m_GlobalImageEditInfo.getInSampleSize(0);
	  	// 如果有編輯過，就要把edit資訊拿取來，修正路徑。
		if(m_GlobalImageEditInfo.getIsEdited(0))
		{
			// 修改暫存檔路徑
			String strNewGroupBorderPath = borderXMLPath.replaceAll("/temp/" , "/temp" + rowId+"/");
			// Parser string
			String strHandleBmPath = editPhotoSavePath.replaceAll("/temp/" , "/temp" + rowId+"/");
			// set edited photo info to get the operation matrix and so on.
			m_GlobalImageEditInfo.set(0, true, rowId, collageGroupSize, preAllCollageViewIdx, strNewGroupBorderPath, strHandleBmPath, inSampleSize);									
		}
  }
  
  /**
   * Returns the shared temp folder path only when that folder exists, otherwise null.
   */
  private String getDefaultTempFile()
  {
	  	String strPath = this.getExternalFilesDir(null).getAbsolutePath();
		String strTemp = "/temp";
		File file = new File(strPath+strTemp);
		
		if(file.exists())
		{
			return strPath+strTemp;
		}
		else
		{
			return null;
		}
  }
  
  /**************************************************/
  /* Async_save bitmap 								*/
  /**************************************************/
  private void doSaveImageThumbnail(boolean isNewItem, long rowid, boolean objPhoto)
  {
  	LOG.d("doSaveImageThumbnail()");
  	
      // The thumbnail is written in the background; the button and progress bar stay locked until
      // its onPostExecute.
      SaveImageThumbnail saveImageThumbnailTask = new SaveImageThumbnail(isNewItem, rowid, objPhoto);
      saveImageThumbnailTask.execute();
  }
  
  private void renewCollageFile(String strParentPath)
  {
  	// Promotes the preview collage to the real one. When a preview exists, the old real file is
  	// deleted and the preview is renamed to the real name; without a preview the real file is left
  	// as it is.
  	LOG.d("renewCollageFile()");
  	
      // 把preview的collage改名為real collage
      String strNewCollagePath = strParentPath+"/"+"LIKODA_COLLAGE_FILE.png";
      String strPreviewCollagePath = strParentPath+"/"+"LIKODA_COLLAGE_PREVIEW_FILE.png";
      
      boolean isExists = new File(strPreviewCollagePath).exists();
      LOG.i("exists:"+isExists);
      if (isExists)
      {
          // 刪除原始real collage file
          FileUtility.DeleteFile(strNewCollagePath);
          // 把preview rename為real
          FileUtility.ReNameFile(strPreviewCollagePath, "LIKODA_COLLAGE_FILE.png");
      }
      
  }
  
  /**************************************************/
  /* Dialog 											*/
  /**************************************************/
  private void showCancelAlertDialog()
  {
	  	LOG.d("showCancelAlertDialog()");
	  	
      // Built only once. The listeners read m_RowId when clicked, so its value at that time
      // decides the cleanup path.
      if (m_Cancel_Dialog == null  )
      {
      	m_Cancel_Dialog = new Dialog(this);
      	m_Cancel_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      	m_Cancel_Dialog.setCanceledOnTouchOutside(false);
      	m_Cancel_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

          LayoutInflater factory = getLayoutInflater();
          m_Dialog_View = factory.inflate( R.layout.dialog_positive_negative, null);
          //=====================================================
          m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
          m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
          
          m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
          m_DialogMessage_TextView.setText(getResources().getString(R.string.check_cancel_message));

          //=====================================================
          m_DialogNegative_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
          m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
          m_DialogNegative_Button.setOnClickListener( new View.OnClickListener()
          {
              public void onClick(View v)
              {
              	LOG.d("showCancelAlertDialog():NegativeButton");
              	
                  m_Cancel_Dialog.dismiss();
              }
          });

          //=====================================================
          m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
          m_DialogPositive_Button.setText(getResources().getString(R.string.OK));
          m_DialogPositive_Button.setOnClickListener( new View.OnClickListener()
          {
              public void onClick(View v)
              {
              	LOG.d("showCancelAlertDialog():PositiveButton");
              	
                  m_Cancel_Dialog.dismiss();

                  // 清空此筆編輯所有東西
                  // 從購物車資訊修改來的，就是去資料庫砍掉，
                  // 從新增來的，直接把暫存檔案夾刪掉就好
                  if(m_RowId == -1)
                  {
                  	// 刪除暫存夾，連同裡面的東西。
                  	m_UtilityFolderFunction.deleteIdTempFolder();
	                  // 如果取消，把所有存的資料都洗乾淨
	                  m_GlobalImageEditInfo.clearAll();
                  }
                  else
                  {
                  	// When an existing row was opened, this removes the cart row, its saved edit
                  	// info and global entries, and only the temp folder that carries its id.
                  	m_ShoppingCartDbAdapter.deleteMyDb(m_RowId);
                  	// 關閉資料庫連接
                  	m_ShoppingCartDbAdapter.close();
                  	
                  	// GlobalVariable 清空相關資訊
                  	m_GlobalImageEditInfo.clearEditInfoForShoppingCart(m_RowId);
                      m_GlobalImageEditInfo.ClearGlobalVariableForShoppingCart(m_RowId);
                      
                      // Only delete matched temp folder.
                      m_UtilityFolderFunction.deleteIdTempFolder(m_RowId);
                  }
                  
                  // Print options are cleared in both cases before the screen finishes with
                  // CANCEL_PRINT.
                  m_GlobalPrintOption.clear();
                  // Go to pass goToNextPage function
                  goToNextPage(JumpRequest.CANCEL_PRINT);
              }
          });

          //=====================================================
          
          m_Cancel_Dialog.setContentView(m_Dialog_View);    	
      }
  }
  
  private void showAlertDialog(String strMessage)
  {
  	// Dialog and view are created once; each later call only replaces the message, and a null
  	// message keeps the text set last.
  	LOG.d("showAlertDialog()");

      if (m_Alert_Dialog == null  )
      {
      	m_Alert_Dialog = new Dialog(this);
      	m_Alert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      	m_Alert_Dialog.setCanceledOnTouchOutside(false);
      	m_Alert_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

          LayoutInflater factory = getLayoutInflater();
          m_Dialog_View = factory.inflate( R.layout.dialog_positive, null);
          //=====================================================
          m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
          m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
          
          m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);

          //=====================================================
          m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
          m_DialogPositive_Button.setText(getResources().getString(R.string.CONFIRM));
          m_DialogPositive_Button.setOnClickListener( new View.OnClickListener()
          {
              public void onClick(View v)
              {
              	m_Alert_Dialog.dismiss();
              }
          });

          //=====================================================
          
          m_Alert_Dialog.setContentView(m_Dialog_View);    	
      }
      
      if(strMessage != null)
	  {
      	((TextView)m_Alert_Dialog.findViewById(R.id.m_DialogMessage_TextView)).setText(strMessage);
	  }
      
      if (m_Alert_Dialog != null)
      {
      	m_Alert_Dialog.show();
      }
  }
  
  /******************************/
  /** Async store edited image **/
  /******************************/
  class SaveImageThumbnail extends AsyncTask<Void, String, Integer>
  {
      /**
       * The folder name comes from the row id, so rowid 7 writes into temp7 under the app's
       * external files folder.
       */
      String  m_folderName = null;
      boolean m_isNewItem = true;
      long  m_rowid = -1;
      boolean m_isIdPhoto = false;
      // Var
      String  m_strSavePath = null;
      String  m_strTempFolder = null;
      
      public SaveImageThumbnail(boolean isNewItem, long rowid, boolean idPhoto)
      {
      	m_isNewItem = isNewItem;
      	m_rowid = rowid;
      	m_folderName = "temp" + rowid;
      	m_isIdPhoto = idPhoto;
      }
      
      @Override
      protected Integer doInBackground(Void... params)
      {
          // Any non-zero code means failure and is turned into a message by
          // BitmapMonitorResult.GetError in onPostExecute. 95 is returned when external storage is
          // unavailable.
          if(getExternalFilesDir(null) == null)
          {
              return 95;
          }
          // The target folder is created before any file is written. For new ID photos it is the
          // folder renamed in addToShoppingCart.
          m_strTempFolder = getExternalFilesDir(null).getAbsolutePath()+"/"+m_folderName;

          // Create folder   (action 可能是 new or replace)
          FileUtility.CreateFolder(m_strTempFolder);
          
          Bitmap tempBitmap = null;
          if(m_isIdPhoto)
          {
              // 存在temp資料夾略縮圖
              m_strSavePath = m_strTempFolder + "/"
                      + "LIKODA_ID_THUMBNAIL.jpeg";
              
              // 因為得到preview的collage了，要把他蓋掉real collage。
              renewCollageFile(m_strTempFolder);
              // renew完後的file path再做bitmap的抽取。
              tempBitmap = extractImageThumbnailForIdPhoto(m_rowid);
          }
          else
          {
          	  // 存在temp資料夾略縮圖
          	  m_strSavePath = m_strTempFolder + "/"
                      + "LIKODA_GENERAL_THUMBNAIL.jpeg";
          	  
              // General items always render index 0, with the same edit, border and display-mode
              // inputs that ReflashImage uses for its rendered thumbnails.
              Integer id = 0;
              boolean isRunSaveBitmapTask = m_GlobalImageEditInfo.getIsEdited(id);
              boolean isAddWhiteBorder = m_GlobalPrintOption.getIsAddWhiteBorder();
              
              // Display mode decides how the thumbnail is created.
              String imgDisplayMode = m_GlobalPrintOption.getDisplayMode();
              tempBitmap = extractImageThumbnail(id, isRunSaveBitmapTask, isAddWhiteBorder, imgDisplayMode);
          }
          
          // 91 is returned when no thumbnail could be produced, whether from a missing file or a
          // failed export.
          if (tempBitmap == null)
          {
              return 91;
          }

      	  try
        	{
              // JPEG at quality 100. The bitmap is recycled only after a successful write and
              // close.
              OutputStream outstream = new FileOutputStream(new File(m_strSavePath));
              
              // 存成JPEG
              tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
      		  outstream.close();
              tempBitmap.recycle();
          }
          catch (FileNotFoundException e)
      	  {
              e.printStackTrace();
          }
      	  catch (IOException e)
      	  {
              e.printStackTrace();
          }
              
          // Apart from the storage and thumbnail checks, the task reports success even if
          // writing the file failed.
          return 0;
      }
      
      @Override
      protected void onPostExecute(Integer result)
      {
      	// Failure leaves the screen open with the button re-enabled and an error shown. Success
      	// clears edit data only for new items and then finishes with ADD_TO_SHOPPING_CART.
      	LOG.d("SaveImageThumbnail, onPostExecute()");
      	
          // according to result. forward next step or final step.
          if (result != 0)
          {
          	// enablt button
          	m_ShoppingCart_Button.setEnabled(true);
          	// disappear process dialog
          	m_ProgressBar.setVisibility(View.INVISIBLE);
          	
              showAlertDialog(BitmapMonitorResult.GetError(PhotoPrintCheckActivity.this, result));
              return;
          }
          
          LOG.i("m_isNewItem: "+m_isNewItem);

          // IF ADD to Car Clear all edit data.
          if (m_isNewItem)
          {
              m_GlobalImageEditInfo.clearAll();
          }
          
          // 回到上一頁
	      goToNextPage(JumpRequest.ADD_TO_SHOPPING_CART);
	      
      	// enablt button
      	m_ShoppingCart_Button.setEnabled(true);
      	// disappear process dialog
      	m_ProgressBar.setVisibility(View.INVISIBLE);
      }
  }
  
    /**************************************************/
    /* Async store edited image							*/
    /**************************************************/
    class EditPhotoLoader extends AsyncTask<Void, String, Integer>
    {
        /**
         * Set on the UI thread by Stop and read in both callbacks.
         */
        private boolean           m_boStop           = false;
        private Context           m_Context;
        private CollageView       m_NewCollageView   = null;
        private ArrayList<String> m_strPhotoPathList = null;

        EditPhotoLoader(Context context)
        {
        	LOG.d("EditPhotoLoader()");
        	
            m_Context = context;
        }

        void SetEditPhotoInfo(CollageView newCollageView,
                ArrayList<String> strPhotoPathList)
        {
        	LOG.d("EditPhotoLoader: SetEditPhotoInfo()");
        	
            m_NewCollageView = newCollageView;
            m_strPhotoPathList = strPhotoPathList;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            LOG.d("EditPhotoLoader: doInBackground()");
            
            // A loader stopped before it runs skips loading and reports 0.
            if (m_boStop == true)
            {
                return 0;
            }

            if (m_NewCollageView != null && m_strPhotoPathList != null)
            {
                // Returns 0 on success or an error code that onPostExecute passes to GetError.
                return m_NewCollageView.LoadAllEditPhoto(m_strPhotoPathList);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
        	LOG.d("EditPhotoLoader: onPostExecute()");
        	
            // A stopped loader only hides the progress; its view is dropped, and the collage on
            // screen stays.
            if (m_boStop == true)
            {
            	m_ProgressBar.setVisibility(View.INVISIBLE);
                return;
            }

            if (result != 0)
            {
            	m_ProgressBar.setVisibility(View.INVISIBLE);
                showAlertDialog(BitmapMonitorResult.GetError(m_Context, result));

                return;
            }
            
            // The old view is emptied and removed before the new one is added, so the pool holds
            // one collage at a time.
            if (m_CollageView != null)
            {
                m_CollageView.RemoveAllView();
                m_PhotoId_RelativeLayout.removeView(m_CollageView);
            }
            m_CollageView = m_NewCollageView;
            m_PhotoId_RelativeLayout.addView(m_CollageView);
            m_CollageView.setBackgroundColor(Color.WHITE);
            // changeEditPhoto must run after the swap above, because it applies the saved edits to
            // m_CollageView.
            m_CollageView.invalidate();
            
            // Check post process setting.
            changeEditPhoto();
            
            // enablt button
        	m_ShoppingCart_Button.setEnabled(true);
        	// disappear process dialog
        	m_ProgressBar.setVisibility(View.INVISIBLE);
        }

        public void Stop()
        {
        	LOG.d("EditPhotoLoader: Stop()");
        	
            m_boStop = true;
        }
    }
    
    /*************************************************************/
    /* Async_load AssetsCollage***.xml's string then set to parse */
    /*************************************************************/
    class CollageInfoLoader extends AsyncTask<String, String, Integer>
    {
        private boolean        m_boStop             = false;
        private Context        m_Context;
        private CollageInfoGroup m_NewCollageInfoGroup = null;

        CollageInfoLoader(Context context)
        {
        	LOG.d("CollageInfoLoader()");
        	
            m_Context = context;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            LOG.d("CollageInfoLoader: doInBackground()");
            
            if (m_boStop == true)
            {
                return 0;
            }

            // params[0] is the template path built in getCollage; a null result is ignored in
            // onPostExecute.
            m_NewCollageInfoGroup = CollageParser.GetCollageInfoGroup(m_Context,
                    params[0]);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
        	LOG.d("CollageInfoLoader : onPostExecute()");
        	
            if (m_boStop == true)
            {
                return;
            }

            if (m_NewCollageInfoGroup == null)
            {
                return;
            }

            // InitCollage receives the new group before the old one is cleared and replaced below.
            InitCollage(m_NewCollageInfoGroup);

            // Clear the old data.
            if (m_CollageInfoGroup != null)
            {
                m_CollageInfoGroup.Clear();
            }
            // 現在動態生成出來的collageGroup
            m_CollageInfoGroup = m_NewCollageInfoGroup;
            int iCollageInfoCount = m_CollageInfoGroup
                    .GetCollageNumbers();
            // The last entry's group number sets how many placeholders are appended: a value of 3
            // adds three empty paths and three nulls. At least one collage entry is needed, and
            // the lists are appended to without being cleared first.
            int iTotalGroupIndex = m_CollageInfoGroup.GetCollageInfo(iCollageInfoCount-1).GetGroup();

            // 要依據group個數陣列來存取該group圖片的border xmlPath,若沒有border或border未被改動過就是"",
            // 取出的path可以parse他裡面的色碼給filterColorSeekBar用。
            for(int i = 0; i < iTotalGroupIndex; i++)
            {
            	m_strEditXMLPathList.add("");
            	m_FilterColorValueList.add(null);
            }
        }

        public void Stop()
        {
        	LOG.d("CollageInfoLoader: Stop()");
        	
            m_boStop = true;
        }
    }
    
    
    /**************************************************/
    /* ViewHolder										*/
    /**************************************************/
    public class ImageViewHolder extends BaseViewHolder
    {
        /**
         * Grid position this holder shows now. getView updates it on reuse, and ReflashImage
         * compares it to decide whether its result still applies.
         */
        public int       m_id;
        public ImageView m_HolderImageView;
    }    
    
    /**************************************************/
    /* Image Adapter (Load image by reflash)			*/
    /**************************************************/
    public class ImageAdapter extends BaseAdapter
    {
        /**
         * Cache limit: the oldest entry is dropped only when more than 32 are cached, so the cache
         * holds at most 33 bitmaps.
         */
        public int                    CATCH_BITMAP_SIZE = 32;
        /**
         * Queue limit: the oldest holder is dropped when more than 40 are waiting, so at most 41
         * stay queued.
         */
        public int                    PENDDING_SIZE     = 40;

        Bitmap                        m_bpDefaultPicture = null;
        Bitmap                        m_bpDefaultErrorPicture = null;
        ReflashImage                  m_ReflashThread = null;
        /**
         * Parallel lists: m_BitmapGroup.get(i) is the thumbnail for position m_IDGroup.get(i);
         * ReflashImage trims and appends both together.
         */
        ArrayList<Integer>            m_IDGroup = null;
        ArrayList<Bitmap>             m_BitmapGroup = null;
        ArrayList<ImageViewHolder>    m_PenddingGroup = null;
        private LayoutInflater        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ImageAdapter()
        {
            m_bpDefaultPicture = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);
            m_bpDefaultErrorPicture = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_error_picture);

            m_IDGroup = new ArrayList<Integer>();
            m_BitmapGroup = new ArrayList<Bitmap>();
            m_PenddingGroup = new ArrayList<ImageViewHolder>();
        }

        @Override
        public int getCount()
        {
            // The count comes from the activity field, not from the cache, so every selected image
            // gets a cell.
            return m_iTotalThumbnail;
        }

        @Override
        public Object getItem(int id)
        {
            return null;
        }

        @Override
        public long getItemId(int id)
        {
            return id;
        }

        @Override
        public View getView(int id, View convertView, ViewGroup parent)
        {
            ImageViewHolder holder = null;
            // 當convertView為null,為第一次進入, 不為null代表重複使用的view
            if (convertView == null)
            {
                holder = new ImageViewHolder();
                convertView = mInflater.inflate(
                        R.layout.item_photo_preview_general_pool, null);
                holder.m_HolderImageView = (ImageView) convertView
                        .findViewById(R.id.m_ContentImageView);
                // Cells are sized to m_iItemSize in both directions when first inflated; recycled
                // views keep that size.
                holder.m_HolderImageView.getLayoutParams().height = m_iItemSize;
                holder.m_HolderImageView.getLayoutParams().width = m_iItemSize;
                convertView.setTag(holder);
            }
            else
            {
                holder = (ImageViewHolder) convertView.getTag();
            }

            holder.m_id = id;
            holder.m_HolderImageView.setId(id);

            try
            {
                // A cache miss shows the error picture as a placeholder and queues the holder; a
                // hit shows the cached bitmap at once.
                if (!m_IDGroup.contains(holder.m_id))
                {
                	holder.m_HolderImageView.setImageBitmap(m_bpDefaultErrorPicture);
                	PenddingReflash(holder);
                }
                else
                {
                    holder.m_HolderImageView.setImageBitmap(m_BitmapGroup
                            .get(m_IDGroup.indexOf(holder.m_id)));
                }
            }
            catch (Exception e)
            {
                LOG.i("Error", "ReflashImage");
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Queues a holder at most once. A load starts only when no task exists or the last one has
         * finished, so one ReflashImage runs at a time and the rest start from onPostExecute.
         */
        void PenddingReflash(ImageViewHolder holder)
        {
            if (m_PenddingGroup.contains(holder))
            {
                return;
            }

            if (m_PenddingGroup.size() > PENDDING_SIZE)
            {
                m_PenddingGroup.remove(0);
            }

            m_PenddingGroup.add(holder);

            if (m_ReflashThread == null)
            {
                m_ReflashThread = new ReflashImage(m_PenddingGroup.get(0).m_id,
                        m_PenddingGroup.get(0));
                m_ReflashThread.execute();
            }
            else if (m_ReflashThread.getStatus() == AsyncTask.Status.FINISHED)
            {
                m_ReflashThread = new ReflashImage(m_PenddingGroup.get(0).m_id,
                        m_PenddingGroup.get(0));
                m_ReflashThread.execute();
            }
        }

        /**
         * Loads one thumbnail for m_ID and, when done, starts the next task for the holder at the
         * head of the queue.
         */
        class ReflashImage extends AsyncTask<Object, String, Bitmap>
        {
            public int            m_ID;
            private ImageViewHolder m_holder;

            public ReflashImage(int clickID, ImageViewHolder holder)
            {
                m_holder = holder;
                m_ID = clickID;
            }

            @Override
            protected Bitmap doInBackground(Object... params)
            {
                Bitmap bp = null;

                try
                {
                    if (!isCancelled())
                    {
                        // m_ID must still be a valid index into m_imagePath; any exception falls
                        // back to the default picture below.
                        String strFilePath = m_GlobalImageEditInfo.m_imagePath.get(m_ID);
                        final File file = new File(strFilePath);

                        if (file.exists())
                        {
                        	// 判斷有沒有被編輯過
                        	boolean isEdited = m_GlobalImageEditInfo.getIsEdited(m_ID);
                        	// 加白邊
                        	boolean isAddWhiteBorder = m_GlobalPrintOption.getIsAddWhiteBorder();
                            // Display mode decides how the thumbnail is created.
                            String imgDisplayMode = m_GlobalPrintOption.getDisplayMode();
                        	// Untouched images are loaded with Glide as a 96x96 center crop. get()
                        	// blocks, which is allowed because doInBackground runs off the UI
                        	// thread. Edited, bordered or origin-mode images go through
                        	// extractImageThumbnail instead.
                        	if(!isEdited
                        			&& !isAddWhiteBorder
                        			&& !imgDisplayMode.equals(GlobalPrintOption.DISPLAY_MODE_ORIGIN))
                        	{
                        		bp = Glide.with(getApplicationContext())
    							.load(strFilePath)
    							.asBitmap()
    							.centerCrop()	
    							.into(96, 96)
    							.get();
                        	}
                        	else
                        	{
                        		// 有編輯過的圖
                        		bp = extractImageThumbnail(m_ID, isEdited, isAddWhiteBorder, imgDisplayMode);
                        	}
                        }
                        else
                        {
                            // A missing file gets the default picture, not the error picture shown
                            // while loading.
                            bp = m_bpDefaultPicture;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    bp = null;
                }

                // A null from extraction or a caught exception also ends as the default picture,
                // so doInBackground never returns null.
                if (bp == null)
                {
                    bp = m_bpDefaultPicture;
                }

                return bp;
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                // Only update the holder that still shows this id.
                if (m_ID == m_holder.m_id && result != null)
                {
                    // The bitmap being replaced is recycled only if it is neither placeholder nor
                    // the new result, and m_ID is not cached yet.
                    Drawable drawable = m_holder.m_HolderImageView.getDrawable();
                    if (drawable instanceof BitmapDrawable)
                    {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        Bitmap bp = bitmapDrawable.getBitmap();
                        if (bp != null &&
                                bp != m_bpDefaultPicture &&
                                bp != m_bpDefaultErrorPicture && 
                                bp != result && 
                                !m_IDGroup.contains(m_ID))
                        {
                            bp.recycle();
                            LOG.i("RecycleBitmap", "RecycleBitmap");
                        }
                    }

                    m_holder.m_HolderImageView.setImageBitmap(result);

                    if (m_BitmapGroup.size() > CATCH_BITMAP_SIZE)
                    {
                        m_BitmapGroup.remove(0);
                        m_IDGroup.remove(0);
                    }

                    m_BitmapGroup.add(result);
                    m_IDGroup.add(m_ID);
                    // Only a matching holder leaves the queue. A holder reused for another
                    // position stays at the head, and the next task reloads it with its new m_id.
                    m_PenddingGroup.remove(m_holder);
                }

                // Each finished task starts the next one from the head of the queue. When the
                // queue is empty the grid is done, and the cart button is enabled.
                if (m_PenddingGroup.size() > 0)
                {
                    m_ReflashThread = new ReflashImage(m_PenddingGroup.get(0).m_id,
                            m_PenddingGroup.get(0));
                    m_ReflashThread.execute();
                }
                else
                {
                    // enablt button
                	m_ShoppingCart_Button.setEnabled(true);
                	// disappear process dialog
                	m_ProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
