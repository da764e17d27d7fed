/*
 * Lets the user rotate or reset a photo inside a DrawView sized from the selected collage cell,
 * then saves it as a PNG and returns the result to the caller. onCreate reads the intent extras,
 * creates a temp folder, restores GlobalImageEditInfo and calls prepareDrawView. prepareDrawView
 * computes the view size and scale, then loads either a white background plus the cropped photo
 * (and any stored mask) or the items listed in an earlier XML. Confirm writes the garnish XML,
 * renders the canvas on the SaveImage AsyncTask, replaces the previous output file, merges the new
 * paths into the comma-separated per-group values of GlobalImageEditInfo and finishes with
 * RESULT_OK. onPause persists GlobalImageEditInfo, under the row id when one was passed in.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evreza.HitiChunk.HitiChunkUtility;
import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.debug.LogManager;
import com.evreza.ui.drawview.DrawView;
import com.evreza.ui.drawview.DrawViewListener;
import com.evreza.ui.drawview.garnishitem.GarnishItem;
import com.evreza.ui.drawview.garnishitem.parser.GarnishItemXMLCreator;
import com.evreza.utility.FileUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoIdEditActivity extends Activity
{
	/**
	 * Passed to prepareDrawView by the recovery button; modifyDrawView then rebuilds from the
	 * original photo even when an earlier XML path was supplied.
	 */
	private final static int 				RESET_DWRAW_VIEW = -1;
	//Data
	private GlobalImageEditInfo				m_GlobalImageEditInfo = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;
	private LogManager						LOG	= null;
	//UI
	private ProgressBar						m_ProgressBar				= null;
	private ImageButton						m_Confirm_Button			= null;
	private ImageButton						m_RotatePhoto_Button		= null;
	private ImageButton						m_RecoveryEditPhoto_Button	= null;
	private RelativeLayout					m_Image_RelativeLayout		= null;
	private DrawView						m_EditDrawView				= null;
	
	/**
	 * A new task is created for each confirm, because an AsyncTask instance can be executed only
	 * once.
	 */
	private SaveImage						m_SaveImage					= null;

	// member
	private int								m_iCollageInfoWidth			= 0;
	private int								m_iCollageInfoHeight		= 0;
	private int		 						m_selCollageGroupIndex		= 0;
	private int								m_selCollageIndex			= 0;
	
	/**
	 * Short and long sides of the collage cell; reset from the extras on every prepareDrawView,
	 * and swapped in calculateUIScale so that m_iOriShort ends up holding the smaller side.
	 */
	private int								m_iOriShort				= 0;
	private int								m_iOriLong				= 0;
	private int								m_iMaxW					= 0;
	private int								m_iMaxH					= 0;
	private int								m_iEditPhotoWidth		= 0;
	private int								m_iEditPhotoHeight		= 0;
	/**
	 * Holds the screen width in pixels, which is used as the on-screen length of the cell's longer
	 * side.
	 */
	private int								m_iEditDrawViewHeight	= 0;
	/**
	 * Collage pixels per screen pixel; dividing a collage size by it gives the view size in
	 * pixels.
	 */
	private float							m_ViewScale				= 0;
	private boolean							m_boFirstLoadPhotoVertical = true;  // 主要是給發給畫面 處理裁切範圍用,來判別擷取區域是橫或縱
	private boolean							m_bBackCollage				= false;
	/**
	 * When true, modifyDrawView loads from m_strXMLPath whatever the requested state.
	 */
	private boolean							m_bCallBack					= false;
	
	private String							m_selEditPhotoPath			= null;
	private String							m_strRoot					= null;
	private String							m_strXMLPath				= null;//Temp XML
	private String							m_selEditPhotoXMLPath		= null;//step XML
	private String							m_strSaveFolder				= null;
	private String							m_editPhotoSavePath			= null; //for delete and for passing to next page
	//for ShoppingCart
	private long							m_RowId						= -1L;
	
	//Dialog
	private Dialog							m_Dialog					= null;
	private View							m_Dialog_View				= null;
	private TextView						m_DialogTitle_TextView		= null;
	private TextView						m_DialogMessage_TextView	= null;
	private Button							m_DialogPositive_Button		= null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must run first, because every later step logs through LOG.
		initLogManager();
		LOG.d( "onCreate()" );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.activity_photo_id_edit );
		
		m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver( this );
		m_ActivityActionBroadcastReceiver.register();
		
		initUIComponent();
		// Extras are read before the folder is made, because the folder name depends on m_RowId.
		getBundle();
		makeTempEditImageFolder();

		//restore after getBundle, since it depends on m_RowId
		m_GlobalImageEditInfo = new GlobalImageEditInfo( this );
		if( m_RowId == -1L )
		{
			m_GlobalImageEditInfo.restore();
		}
		else
		{
			m_GlobalImageEditInfo.restoreForShoppingCart( m_RowId );
		}
		
		// State 0 loads the earlier edit XML when one was passed in, otherwise the original photo.
		prepareDrawView(0);
	}
	
	@Override
	protected void onStart( )
	{
		super.onStart( );
		LOG.d( "onStart()" );
	}
	
	@Override
	protected void onResume( )
	{
		super.onResume( );
		LOG.d( "onResume()" );
	}
	
	@Override
	protected void onPause( )
	{
		LOG.d( "onPause()" );
		
		//save global variable
		if( m_RowId == -1L )
		{
			// Saved before super.onPause so that the edit state survives if the process is killed;
			// the restore in onCreate mirrors the same choice of key.
			m_GlobalImageEditInfo.save();
		}
		else
		{
			m_GlobalImageEditInfo.saveForShoppingCart( m_RowId );
		}
		super.onPause();
	}

	@Override
	protected void onStop( )
	{
		LOG.d( "onStop()" );
		super.onStop( );
	}

	@Override
	protected void onDestroy( )
	{
		LOG.d( "onDestroy()" );
		// Matches the register call in onCreate.
		m_ActivityActionBroadcastReceiver.unregister();
		super.onDestroy( );
	}
	
	@Override
	public void onBackPressed( )
	{
		LOG.d( "onBackPressed()" );
		super.onBackPressed();
	}

	/* ========Private============================================================================== */
	private void initLogManager( )
	{
		// The resource must hold a decimal integer, or parseInt throws and onCreate fails.
		int iDebugLevel = Integer.parseInt( this.getString( R.string.PhotoIdEditActivity_DEBUG_LOG ) );
		String strClassName = this.getClass( ).getSimpleName( );
		LOG = new LogManager( iDebugLevel, "MyLog: " + strClassName );
	}
	
	// Basic
	private void initUIComponent( )
	{
		LOG.d( "initUIComponent()" );

		m_Image_RelativeLayout		= (RelativeLayout)  findViewById(R.id.m_Image_RelativeLayout);
		m_ProgressBar 				= (ProgressBar)		findViewById(R.id.m_ProgressBar);
		m_Confirm_Button				= (ImageButton)	findViewById(R.id.m_Confirm_Button);
		m_Confirm_Button.setOnClickListener(new OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				onSaveEditPhoto();
			}
		});
		
		m_RotatePhoto_Button			= (ImageButton)	findViewById(R.id.m_RotatePhoto_Button);
		m_RotatePhoto_Button.setOnClickListener(new OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				// The progress bar is shown before the synchronous rotation, and
				// onRotatePhotoButtonClick hides it again on both outcomes.
				m_ProgressBar.setVisibility(View.VISIBLE);
				onRotatePhotoButtonClick();
			}
		});
		
		m_RecoveryEditPhoto_Button	= (ImageButton)	findViewById(R.id.m_RecoveryEditPhoto_Button);
		m_RecoveryEditPhoto_Button.setOnClickListener(new OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				m_ProgressBar.setVisibility(View.VISIBLE);
				// Rebuilds the whole view on the UI thread; modifyDrawView hides the progress bar
				// when it finishes.
				prepareDrawView(RESET_DWRAW_VIEW);
			}
		});
	}
	
	// Basic
	private void makeTempEditImageFolder( )
	{
		if( getExternalFilesDir( null ) != null )
		{
			// -1L marks a plain edit and uses "/temp"; a shopping-cart row gets "/temp" plus its
			// id, so each cart item's temp files stay separate.
			if( m_RowId == -1L )
			{
				m_strRoot = getExternalFilesDir( null ).getAbsolutePath( ) + "/temp";
			}
			else
			{
				m_strRoot = getExternalFilesDir( null ).getAbsolutePath( ) + "/temp" + m_RowId;
			}
			
			FileUtility.CreateFolder( m_strRoot );
			m_strSaveFolder = m_strRoot;
			
		}
		else
		{
			// With no external files directory, this flag makes the dialog's confirm button close
			// the activity.
			m_bBackCollage = true;
			showAlertDialog( BitmapMonitorResult.GetError( PhotoIdEditActivity.this, 95 ) );
		}
	}
	
	// Basic
	private void getBundle( )
	{
		LOG.d( "getBundle()" );
		Bundle bundle = this.getIntent( ).getExtras( );
		if( bundle != null )
		{
			// Keys missing from the bundle read as 0 or null, so an absent "_id" gives 0 rather
			// than -1L.
			m_RowId = bundle.getLong( "_id" );
			m_selCollageGroupIndex = bundle.getInt("selCollageGroupIndex");
			m_selCollageIndex		= bundle.getInt("selCollageIndex");
			m_selEditPhotoPath		= bundle.getString("selEditPhotoPath");
			m_selEditPhotoXMLPath	= bundle.getString("selEditPhotoXMLPath");
			
			m_editPhotoSavePath		= bundle.getString("editPhotoSavePath");
			// Cell width and height in collage pixels; every size and scale on this screen is
			// derived from these two.
			m_iCollageInfoWidth		= bundle.getInt("iSelCollageInfoWidth");
			m_iCollageInfoHeight		= bundle.getInt("iSelCollageInfoHeight");
		}
	}
	// Button
	private void onRotatePhotoButtonClick( )
	{
		LOG.d( "onRotatePhotoButtonClick()" );
		// Rotate all draw view content by -90 degrees
		m_EditDrawView.SetRotateDegree( -90 );
		// Mask garnish adding is turned off before the rotation runs.
		m_EditDrawView.SetIsAddMaskGarnish(false);
				
		// Returns 0 on success; any other value is an error code that BitmapMonitorResult turns
		// into a message.
		int iResult = m_EditDrawView.Rotate90WithContent();
		
		if(iResult != 0)
		{
			showAlertDialog( BitmapMonitorResult.GetError( PhotoIdEditActivity.this, iResult ));
			m_ProgressBar.setVisibility(View.INVISIBLE);
			
		}
		else
		{
			m_ProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 
	 * @param iState 	0: normal load, RESET_DWRAW_VIEW: rebuild from the original photo instead of the last edit XML
	 */
	private void prepareDrawView( int iState )
	{
		LOG.d( "prepareDrawView()" );
		LOG.i( "iState:" + iState );
		// Order matters: the max size feeds the scale, the scale feeds the view size, and the view
		// must exist before modifyDrawView adds items to it.
		getMaxSizeConfig();
		calculateUISize();
		calculateUIScale(m_selEditPhotoPath);
		getEditFileAndXML();
		initEditDrawView();
		modifyDrawView(iState);		
	}
	
	private void getMaxSizeConfig( )
	{
		LOG.d("getMaxSizeConfig()");
		
		m_iOriShort		= m_iCollageInfoWidth;
		m_iOriLong		= m_iCollageInfoHeight;
		// The maximum output size equals the cell size, width and height unchanged.
		m_iMaxW			= m_iOriShort;
		m_iMaxH			= m_iOriLong;
		
		LOG.i("m_iMaxW:" + String.valueOf(m_iMaxW));
		LOG.i("m_iMaxH:" + String.valueOf(m_iMaxH));
	}
	
	/**
	 * caltulate ui size
	 */
	private void calculateUISize( )
	{
		LOG.d("calculateUISize()");
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_iEditDrawViewHeight	= dm.widthPixels;
		
		LOG.i("EditDrawViewHeight:" + String.valueOf(m_iEditDrawViewHeight));
	}
	
	/**
	 * caltulate ui scale
	 */
	private void calculateUIScale( String strEditPhotoPath )
	{
		LOG.d("calculateUIScale()");
		
		//main logic
		//edit view scale uses the long side, so the photo fills the edit view size
		m_ViewScale = (float)m_iMaxH / (float)m_iEditDrawViewHeight;
		if (m_iMaxW > m_iMaxH)
		{
			// A landscape cell such as 800x600 scales by its width instead: the view becomes 1080
			// wide and about 810 tall.
			m_ViewScale = (float)m_iMaxW / (float)m_iEditDrawViewHeight;
			
			int iSwapSize;
			// The swap is not cumulative across calls, because getMaxSizeConfig resets both sides
			// before each call.
			iSwapSize = m_iOriShort;
			m_iOriShort = m_iOriLong;
			m_iOriLong = iSwapSize;
		}
		
		// A photo that BitmapMonitor reports as not vertical is treated as landscape, which tells
		// DrawView which way to orient the crop area.
		boolean boAutoRotate = decideAutoRotate( Uri.fromFile( new File( strEditPhotoPath ) ) );
		
		//if need rotate then user fist take photo is landsape. For drawview.
		if( boAutoRotate )
		{
			m_boFirstLoadPhotoVertical = false;
		}
		else
		{
			m_boFirstLoadPhotoVertical = true;
		}
		
		LOG.i( "m_ViewScale:" + String.valueOf(m_ViewScale));
	}
	
	public boolean decideAutoRotate( Uri imageFileUri )
	{
		LOG.d( "decideAutoRotate()" );
		
		boolean boAutoRotate = !BitmapMonitor.IsVertical( this, imageFileUri );
		
		return boAutoRotate;
	}
	/**
	 * get current edit file and XML
	 */
	private void getEditFileAndXML( )
	{
		LOG.d("getEditFileAndXML()");
				
		// Gives a fresh XML path on each prepareDrawView; modifyDrawView replaces it with the
		// supplied XML path when there is one.
		m_strXMLPath = m_strRoot + File.separator + FileUtility.GetNewName(".xml", "");
	}	
	
	/**
	 * init edit DrawView
	 */
	private void initEditDrawView( )
	{
		LOG.d("initEditDrawView()");
		// 根據最大的view尺寸動態調整比例.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		
		if (m_EditDrawView == null )
		{
			// Created once and reused on later rebuilds, where Clear empties it instead.
			m_EditDrawView = new DrawView(this);
		}
		else
		{
			m_EditDrawView.Clear(); //防呆
		}
		
		// The same max size divided by the same scale is passed as both the view size and the
		// window size to InitDrawViewForIdPhoto.
		params1.height = (int) ( (float) m_iMaxH / m_ViewScale );
		params1.width =  (int) ((float) m_iMaxW / m_ViewScale);
		m_EditDrawView.setLayoutParams( params1 );
		
		LOG.i( "params1.height:" + String.valueOf((int) ( (float) m_iMaxH / m_ViewScale )));
		LOG.i( "params1.width:" + String.valueOf((int) ((float) m_iMaxW / m_ViewScale)));
		
		//塞值給drawview (*這裡width,height的單位是px*)
		int iResult = m_EditDrawView.InitDrawViewForIdPhoto( (float) m_iMaxW / m_ViewScale,
				(float) m_iMaxH / m_ViewScale,
															(float) m_iMaxW / m_ViewScale,
															(float) m_iMaxH / m_ViewScale,
															m_boFirstLoadPhotoVertical, //主要是給發給畫面 處理裁切範圍用,來判別擷取區域是橫或縱
															m_iOriShort,
															m_iOriLong);

		LOG.i("iResult:" + String.valueOf(iResult));
		// On failure the scale, listener and background are not set, but prepareDrawView still
		// goes on to modifyDrawView.
		if( iResult != 0 )
		{
			LOG.i("iResult:" + String.valueOf(iResult));
			showAlertDialog( String.valueOf( BitmapMonitorResult.GetError(  PhotoIdEditActivity.this, iResult ) ) );
			return;
		}
		// Set ViewScale pass to GarnishItem for doing OnDraw()
		m_EditDrawView.SetViewScale( m_ViewScale );
		m_EditDrawView.SetDrawViewListener( new OnDrawViewListener( ) );
		m_EditDrawView.setBackgroundColor( getResources( ).getColor( R.color.WHITE ) );
	}
	
	private void modifyDrawView( int iState )
	{
		LOG.d( "modifyDrawView()" );
		
		boolean boResult = true;
		
		// Branches: the callback flag or a supplied XML with state 0 load from that XML; the reset
		// state or no XML rebuild from the photo.
		if( m_bCallBack )
		{
			InitGarnishByLastEdit();
			boResult = true;
		}
		else
		{
			String strTempXMLPath = m_selEditPhotoXMLPath;
			if( strTempXMLPath != null && !strTempXMLPath.isEmpty( ) )
			{
				//reset: rebuild from the original photo instead of reading the last XML
				if(iState == RESET_DWRAW_VIEW)
				{
					strTempXMLPath = m_selEditPhotoXMLPath;
					if( strTempXMLPath != null || !strTempXMLPath.isEmpty())//防呆
						m_strXMLPath = m_selEditPhotoXMLPath;
					
					// In the reset branch, m_strXMLPath still points at the supplied XML, so the
					// next save overwrites that file.
					boResult = InitGarnish();
				}
				else
				{
					m_strXMLPath = m_selEditPhotoXMLPath;
					boResult = InitGarnishByLastEdit();
				}
			}
			else
			{
				boResult = InitGarnish();
			}
		}
		
		// The layout is replaced only after a successful load; on failure the previously shown
		// view stays and only the progress bar is hidden.
		if( boResult )
		{
			m_Image_RelativeLayout.removeAllViews( );
			m_Image_RelativeLayout.addView( m_EditDrawView );
		}
		else
		{
			m_ProgressBar.setVisibility( View.INVISIBLE );
			return;
		}
		
		m_ProgressBar.setVisibility( View.INVISIBLE );
	}
	
	/*===================Init Garnish==============================*/
	private boolean InitGarnish( )
	{
		LOG.d( "InitGarnish()" );
		// init Background
		if( !InitGarnish_Background() )
		{
			return false;
		}
		
		if( !InitGarnish_EditPhoto( m_selEditPhotoPath ) ) 
		{
			return false;
		}
		
		return true;
	}
	
	private boolean InitGarnish_Background( )
	{
		LOG.d( "InitGarnish_Background()" );
		
		// Basic
		BitmapMonitorResult result = BitmapMonitor.CreateBitmap( m_iMaxW, m_iMaxH,Bitmap.Config.ARGB_8888 );
		if( !result.IsSuccess( ) )
		{
			showAlertDialog( BitmapMonitorResult.GetError( PhotoIdEditActivity.this, result.GetResult( ) ).toString( ) );
			return false;
		}
		result.GetBitmap( ).eraseColor( getResources( ).getColor( R.color.WHITE ) );
		
		// Add to DrawView
		long lResult = m_EditDrawView.AddGarnish(result.GetBitmap(), new PointF( m_EditDrawView.GetViewWindowCenterX( ),m_EditDrawView.GetViewWindowCenterY( )), 0, null, 0 );
		
		// AddGarnish reports failure as a value of zero or less.
		if( lResult <= 0 )
		{
			showAlertDialog( getString( R.string.CREATE_BITMAP_OUT_OF_MEMORY) );
			return false;
		}
		
		// The bitmap is recycled only after AddGarnish has returned.
		result.GetBitmap( ).recycle( );
		return true;
	}
	
	boolean InitGarnish_EditPhoto( String strEditPhotoPath )
	{
		LOG.d( "InitGarnish_EditPhoto()" );
		// Basic
		if( !BitmapMonitor.BitmapExist( this, strEditPhotoPath ) )
		{
			showAlertDialog( getString( R.string.CREATE_BITMAP_SOURCE_NOT_FOUND) );
			return false;
		}
		
		// The photo is cropped to the cell size in collage pixels, not to the view size.
		BitmapMonitorResult result = BitmapMonitor.CreateCroppedBitmapNew(this, Uri.fromFile(new File(strEditPhotoPath)),m_iMaxW,m_iMaxH );
		
		if( !result.IsSuccess( ) )
		{
			LOG.i("CreateCroppedBitmapNew():" + result.GetResult());
			showAlertDialog( BitmapMonitorResult.GetError(PhotoIdEditActivity.this, result.GetResult()));
			return false;
		}
		
		// Create Garnish item
		Bitmap bitmap = result.GetBitmap( );
		GarnishItem item = new GarnishItem(this, 1 );
		
		int iResult = item.InitUIView( bitmap, new PointF( m_EditDrawView.GetViewWindowCenterX( ), m_EditDrawView.GetViewWindowCenterY( ) ), m_ViewScale, "file://" + strEditPhotoPath, 2 );
		if( iResult != 0 )
		{
			LOG.i("InitUIView1:" + iResult);
			showAlertDialog( BitmapMonitorResult.GetError( PhotoIdEditActivity.this, iResult ));
			return false;
		}
		
		m_EditDrawView.AddGarnish( item );
		
		// The cropped size is kept so that any mask bitmap created below matches it.
		m_iEditPhotoWidth	= bitmap.getWidth( );
		m_iEditPhotoHeight	= bitmap.getHeight( );
		
		bitmap.recycle( );
		
		// Find same name masks to apply
		if( !strEditPhotoPath.contains( "LIKODA_COLLAGE_FILE.png" ) )
		{
			if( !strEditPhotoPath.contains( "Likoda" ) )
			{
				return true;
			}
			
			String strTempFileName = FileUtility.GetFileName(strEditPhotoPath);
			if(!FileUtility.FileExist( m_strSaveFolder + "/"+strTempFileName ) )
			{
				return true;
			}
		}
		
		BitmapMonitorResult orgResult = BitmapMonitor.CreateBitmap( m_iEditPhotoWidth, m_iEditPhotoHeight, Config.ARGB_8888 );
		
		if( !orgResult.IsSuccess( ) )
		{
			LOG.i( "CreateBitmap:" + orgResult.GetResult( ) );
			showAlertDialog( BitmapMonitorResult.GetError( PhotoIdEditActivity.this, orgResult.GetResult( ) ) );
			return false;
		}
		
		bitmap = orgResult.GetBitmap( );

		// GetMaskFromFile fills the blank bitmap; only when it reports true is a type-7 mask item
		// added above the photo.
		if( HitiChunkUtility.GetMaskFromFile( strEditPhotoPath, bitmap,getResources().getColor(R.color.GS_COLOR_NO_ALPHA) ))
		{
			GarnishItem maskItem = new GarnishItem( this, 7 );
			
			iResult = maskItem.InitUIView( bitmap, new PointF( m_EditDrawView.GetViewWindowCenterX( ), m_EditDrawView.GetViewWindowCenterY( ) ), m_ViewScale, null, 0 );
			if( iResult != 0 )
			{
				LOG.i( "InitUIView2:" + iResult );
				showAlertDialog( BitmapMonitorResult.GetError( PhotoIdEditActivity.this, iResult ) );
				return false;
			}
			
			// The folder suffix follows the same -1L rule as makeTempEditImageFolder, so the mask
			// bitmap lands in this screen's temp folder.
			GarnishItem.SaveGarnishORGBitmap(PhotoIdEditActivity.this, "/temp" + (m_RowId == -1L ? "" : m_RowId), maskItem, bitmap);
			m_EditDrawView.AddGarnish( maskItem );
		}
		
		bitmap.recycle( );
		
		return true;
	}
	
	private boolean InitGarnishByLastEdit( )
	{
		LOG.d( "InitGarnishByLastEdit()" );
		
		// init Background
		InitGarnish_Background(); 
		
		BufferedInputStream inputStream = null;
		try
		{
			// Opened through the content resolver with a file URI; item positions are scaled
			// against the cell size given to ReadGarnishXML.
			Uri uriXMLPath = Uri.parse( "file://" + m_strXMLPath );
			inputStream = new BufferedInputStream( getContentResolver( ).openInputStream( uriXMLPath ) );
			ArrayList<GarnishItem> garnishItemArray = GarnishItemXMLCreator.ReadGarnishXML( inputStream,
																						   PhotoIdEditActivity.this,
																						   m_iMaxW, m_iMaxH );
			
			m_EditDrawView.AddGarnish( garnishItemArray );
			
		}
		catch( Exception e )
		{
			// Any exception, such as an unreadable file or malformed XML, is shown as
			// source-not-found and the load fails.
			showAlertDialog( getString( R.string.CREATE_BITMAP_SOURCE_NOT_FOUND) );
			e.printStackTrace( );
			return false;
		}
		finally
		{
			if( inputStream != null )
			{
				try
				{
					// Closed in finally so that the stream is released on both success and
					// failure.
					inputStream.close( );
				}
				catch( IOException e )
				{
					e.printStackTrace( );
				}
			}
		}
		
		// no need edit , so set edit and do not dispatch event
		m_EditDrawView.SetEdit( false ); 
		return true;
	}
	
	private void onSaveEditPhoto( )
	{
		LOG.d( "onSaveEditPhoto()" );
		
		//get last step save path
		if( !saveLastEditProgress(m_strXMLPath) )
		{
			showAlertDialog( getString( R.string.ERROR ) );
			return;
		}
		
		FileUtility.CreateFolder(m_strSaveFolder);
		
		//choice path want to save
		onSaveImageButtonClicked();
	}
	
	boolean saveLastEditProgress( String strXMLSavePath )
	{
		LOG.d( "saveLastEditProgress()" );
		
		// Save Editing Background and Editing photo
		if( m_EditDrawView.SaveNonORGPathGarnishItam( m_strRoot ) != 0 )
		{
			return false;
		}
		
		// Save XML
		if( !m_EditDrawView.SaveGarnish2XML( strXMLSavePath ) )
		{
			return false;
		}
		
		return true;
	}
	
	//給XML 最後一步存檔用.以","分割成一串字串, last index(current) add to last edit path
	private String getAllInfoWithComma(int iGroupSize, String strPreAllInfo, String strCurInfo)
	{
		String[] info = null;
		
		//把原有的資訊用","切割成group array
		if(strPreAllInfo != null)
			info = strPreAllInfo.split(",");
		
		//新的字串
		StringBuilder newInfo = new StringBuilder();
		
		// Example: size 3, previous "a,b", current "x", group index 2 gives "a,x,null"; with
		// previous null it gives "null,x,null"; a size of 0 gives "".
		for(int i = 0; i < iGroupSize; i++)
		{
			//m_selCollageGroupIndex is 1-based
			if(i == m_selCollageGroupIndex - 1)
			{
				newInfo.append(strCurInfo);
			}
			else
			{
				//原先集合有
				if(info != null)
				{
					if(info.length > i )
					{
						newInfo.append(info[i]);
					}
					else
					{
						newInfo.append( "null" );
					}
				}
				else//原先集合沒有
				{
					newInfo.append( "null" );
				}
			}
			
			//原有
			if(i < iGroupSize - 1 )
			{
				newInfo.append( "," );
			}
		}
	
		return newInfo.toString();
	}
	

	private void goToPhotoIdPreview( )
	{
		LOG.d( "goToPhotoIdPreview()" );
		
		// Only slot 0 of GlobalImageEditInfo is read and written here.
		int iCollageGroupSize = m_GlobalImageEditInfo.getCollageGroupSize(0);
		String strPreAllCollageViewIdx = m_GlobalImageEditInfo.getCollageViewIdx(0);	
		String strPreAllSelEditPhotoXMLPath = m_GlobalImageEditInfo.getEditPhotoXMLPath( 0 );
		String strPreAllEditPhotoSavePath = m_GlobalImageEditInfo.getEditPhotoSavePath(0);
		int iInSampleSize = m_GlobalImageEditInfo.getInSampleSize( 0 );
		
		LOG.i( "inSampleSize:" + iInSampleSize );
		LOG.i("goToPhotoIdPreview():preAllCollageViewIdx:", String.valueOf(strPreAllCollageViewIdx));
		LOG.i("goToPhotoIdPreview():preAllSelEditPhotoXMLPath:", String.valueOf(strPreAllSelEditPhotoXMLPath));
		LOG.i("goToPhotoIdPreview():preAllEditPhotoSavePath:", String.valueOf(strPreAllEditPhotoSavePath));
		
		//切割getAllInfoWithComma,並改變當前index的data
		String strAllCollageViewIdx 		= getAllInfoWithComma(iCollageGroupSize, strPreAllCollageViewIdx, String.valueOf(m_selCollageIndex));
		String strAllSelEditPhotoXMLPath	= getAllInfoWithComma(iCollageGroupSize, strPreAllSelEditPhotoXMLPath, m_strXMLPath);
		// By now m_editPhotoSavePath is the PNG just written by SaveImage.
		String strAllEditPhotoSavePath		= getAllInfoWithComma(iCollageGroupSize, strPreAllEditPhotoSavePath, m_editPhotoSavePath);
		
		LOG.i("goToPhotoIdPreview():allCollageViewIdx:", strAllCollageViewIdx);
		LOG.i("goToPhotoIdPreview():allXMLPath:", strAllSelEditPhotoXMLPath);
		LOG.i("goToPhotoIdPreview():allEditPhotoSavePath:", strAllEditPhotoSavePath);
						
		//set
		m_GlobalImageEditInfo.set(0, true, m_RowId, iCollageGroupSize
							  , strAllCollageViewIdx,strAllSelEditPhotoXMLPath,strAllEditPhotoSavePath, iInSampleSize);
		
		Intent intent = new Intent( );
		Bundle bundle = new Bundle();
		bundle.putInt( "selCollageGroupIndex", 	m_selCollageGroupIndex );
		bundle.putInt( "selCollageIndex", 	m_selCollageIndex );
		bundle.putString( "selEditPhotoXMLPath", m_strXMLPath);
		bundle.putString( "selEditPhotoPath", m_selEditPhotoPath );
		bundle.putString("editPhotoSavePath", m_editPhotoSavePath);
		
		intent.putExtras( bundle );
		setResult( RESULT_OK, intent );
		finish( );	
	}
	
	private void onSaveImageButtonClicked( )
	{
		LOG.d( "onSaveImageButtonClicked()" );
		m_ProgressBar.setVisibility( View.VISIBLE );
		
		// The zoom is reset first so that the render is not taken from a zoomed view.
		m_EditDrawView.ResetZoom();
		
		if( !FileUtility.SDCardState( ) )
		{
			m_ProgressBar.setVisibility( View.INVISIBLE );
			showAlertDialog( getString( R.string.SD_CARD_NOT_READYING) );
			return;
		}
		
		// The original photo path is passed only to derive the output file name.
		m_SaveImage = new SaveImage(m_selEditPhotoPath);
		m_SaveImage.execute( );
	}
	
	private boolean SaveBitmap2File( String strPath, Bitmap bitmap,Bitmap.CompressFormat format )
	{
		if( !FileUtility.SaveBitmap( strPath, bitmap, format ) )
		{
			return false;
		}
		
		return true;
	}
	
	// UI
	private void showAlertDialog( String strMsg )
	{
		LOG.d( "showAlertDialog()" );

		// Dialog Initial
		if( m_Dialog == null )
		{
			m_Dialog = new Dialog( this );
			m_Dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
			m_Dialog.setCanceledOnTouchOutside( false );
			m_Dialog.getWindow( ).setBackgroundDrawableResource( android.R.color.transparent );

			m_Dialog_View				= getLayoutInflater( ).inflate( R.layout.dialog_positive, null );
			m_DialogTitle_TextView		= (TextView) m_Dialog_View.findViewById( R.id.m_DialogTitle_TextView );
			m_DialogTitle_TextView.setText( getResources( ).getString( R.string.reminder ) );
			m_DialogMessage_TextView	= (TextView) m_Dialog_View.findViewById( R.id.m_DialogMessage_TextView );
			m_DialogPositive_Button		= (Button) m_Dialog_View.findViewById( R.id.m_DialogPositive_Button );
			m_DialogPositive_Button.setText( getResources( ).getString( R.string.CONFIRM ) );

			m_DialogPositive_Button.setOnClickListener( new OnClickListener( )
			{
				@Override
				public void onClick( View v )
				{
					// Closes the page with RESULT_OK and no extras before dismissing the dialog.
					if( m_bBackCollage  )//若存放temp目錄失敗,關閉此page
					{
						Intent intent = new Intent( );
						setResult( RESULT_OK, intent );
						finish( );
					}
					
					m_Dialog.dismiss( );
				}
			} );
			
			m_Dialog.setContentView( m_Dialog_View );
		}

		// Set Message
		if( strMsg != null )
			m_DialogMessage_TextView.setText( strMsg );

		if( m_Dialog != null )
		{
			m_Dialog.show( );
		}
	}
	
	// ==========================//	
	class SaveImage extends AsyncTask< Void, String, String>
	{
		private String m_strOriPath	= null;
		
		public SaveImage(String strOriPath)
		{
			m_strOriPath = strOriPath;
		}
		
		/**
		 * Rebuilds the activity's draw view in the given state through prepareDrawView.
		 */
		void ReWriteDrawView(int iState)
		{
			PhotoIdEditActivity.this.prepareDrawView(iState);
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			LOG.d( "doInBackground()" );
			
			//建立存檔的名字以及路徑
			String strChangeFileExt = FileUtility.ChangeFileExt( FileUtility.GetFileName(m_strOriPath), ".png");
			String strTag		= "HITI_EDIT";

			String strSaveName	= FileUtility.GetNewName(strChangeFileExt, strTag);
			// Keeps the name from four characters before the first "HITI"; the generated name must
			// contain "HITI" at index 4 or later, or substring throws.
			strSaveName			= strSaveName.substring(strSaveName.indexOf("HITI") - 4 );
			
			String strSavePath	= m_strSaveFolder + "/" + strSaveName;

			LOG.i( "strSaveName:" + strSaveName );
			LOG.i( "strSavePath:" + strSavePath );

			BitmapMonitor.TrySystemGC();
			
			// Renders the canvas limited to the cell size, so the output is at most m_iMaxW by
			// m_iMaxH.
			BitmapMonitorResult  result = m_EditDrawView.GetEditPhotoWithLimit(m_iMaxW, m_iMaxH);
			if( !result.IsSuccess( ) )
			{
				// A non-null return is an error message for onPostExecute, and null means success.
				return result.GetError( getBaseContext( ) );
			}
			
			Bitmap bitmap = result.GetBitmap( );

			if( !SaveBitmap2File( strSavePath, bitmap, CompressFormat.PNG ) )
			{
				return getString( R.string.ERROR );
			}
			
			bitmap.recycle( );
			
			BitmapMonitor.TrySystemGC();
			
			//replace the previous saved photo with the new one
			LOG.i( "editPhotoSavePath:" + m_editPhotoSavePath );
			File editPhotoSaveFile = new File(m_editPhotoSavePath);
			
			// The previous output is deleted before the path is replaced, so only the latest
			// render remains on disk.
			if(editPhotoSaveFile.exists())
				editPhotoSaveFile.delete();
			
			m_editPhotoSavePath = strSavePath;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String strResult)
		{
			LOG.d( "onPostExecute()" );	
			// Runs on the UI thread and hides the progress bar shown in onSaveImageButtonClicked,
			// whatever the outcome.
			m_ProgressBar.setVisibility( View.INVISIBLE );
			
			if(strResult != null)
			{
				showAlertDialog( strResult );
				return;
			}
			
			// Editing is locked before returning, so no further touch edits reach the view.
			m_EditDrawView.SetEdit( false );
			
			goToPhotoIdPreview( );	
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------------------
	class OnDrawViewListener extends DrawViewListener
	{
		@Override
		public void OnIDPhotoMode( Matrix matrix )
		{
			
		}
		
		@Override
		public void OnZoomStart( float iViewScale )
		{
			
		}

		@Override
		public void OnZoomEnd( float iViewScale )
		{
			
		}

		@Override
		public void OnGSGarnishMode( )
		{
			
		}

		@Override
		public void OnFilterMode( )
		{
			
		}

		@Override
		public void OnColorGarnishMode( )
		{
			
		}

		@Override
		public void OnFocusGarnish( )
		{
			
		}

		@Override
		public void OnMissFocusGarnish( )
		{
			
		}

		@Override
		public void OnBorderMode( )
		{
			
		}

		@Override
		public void OnBrushMode( )
		{
			
		}

		@Override
		public void OnRollerMode( )
		{
			
		}

		public void OnFoucsGarnish( )
		{
			
		}

		public void OnMissFoucsGarnish( )
		{
			
		}
	}
}
