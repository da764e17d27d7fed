/*
 * Drives the home dashboard of the drawer activity it must be attached to. Two buttons store a
 * photo type and open the size and source screen, and a third switches the drawer to the kiosk
 * page. An optional shared photo path and ID, kept in the fragment arguments, are forwarded to
 * that screen whenever the path is not empty. onCreate marks online print as the service in the
 * shared print options, and onPause saves those options, which is how a photo type chosen by a
 * click gets stored. On resume, a first-run dialog is shown until its OK button is tapped, and
 * only after that can a one-time channel flag open general photo printing by itself.
 */
package com.evreza.ui.navigation.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evreza.debug.LogManager;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.PhotoSizeSourceActivity;
import com.evreza.likoda.R;

public class HomeFragment extends Fragment 
{  
	private LogManager LOG = null;
	
	private GlobalPrintOption m_GlobalPrintOption = null;
	
	private Button m_GeneralPhotoPrint_Button = null;	// Dash Board
	private Button m_IdPhotoPrint_Button = null;
	private Button m_KioskPrint_Button = null;
	
	private NavigationDrawerActivity m_NavigationDrawerActivity = null;
	
	// ~~~~~~~~~~~~~ for Dialog ~~~~~~~~~~~~~
	private Dialog m_Initial_Dialog = null;		
	private View m_Dialog_View = null;
	
	private TextView m_DialogTitle_TextView = null;
	private TextView m_DialogMessage_TextView1 = null;  
	private TextView m_DialogMessage_TextView2 = null;  
	private TextView m_DialogMessage_TextView3 = null;  
	
	private Button m_DialogPositive_Button = null;
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	private String m_strSharePhotoPath = "" ;
	private String m_strSharePhotoID = "" ;
    
    public HomeFragment() 
    {
      	
    }
    
    // 接收分享相片進來時使用. Kept in the arguments, which onCreate reads, so an instance that
    // the system re-creates still forwards the shared photo.
    public HomeFragment(String strPath , String strPhotoID ) 
    {
    	Bundle args = new Bundle();
    	args.putString( "SHARE_IMSGE_PATH", strPath );
    	args.putString( "SHARE_IMSGE_ID", strPhotoID );
    	setArguments( args );
    }
    
    @Override    
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// Must come before the first LOG call, and onAttach is the first of these callbacks to
		// run.
		initLogManager();		
		LOG.d( "onAttach()" );
		
		// The cast throws ClassCastException if the host is any other activity; the stored
		// reference is used to report the print choice and to switch drawer items.
		m_NavigationDrawerActivity = (NavigationDrawerActivity) activity;		
	}  
    
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );		
		LOG.d( "onCreate()" );
		if ( getArguments() != null )
		{
			// getString with a default also turns a path stored as null into an empty string, so
			// the isEmpty checks later never see null.
			m_strSharePhotoPath = getArguments().getString( "SHARE_IMSGE_PATH", "" );
			m_strSharePhotoID = getArguments().getString( "SHARE_IMSGE_ID", "" );
		}
		
		// Needs getActivity, which is available because onAttach has already run.
		initGlobalPhotoPrintInfo();
	}
    
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		LOG.d( "onCreateView()" );
		
		View rootView = inflater.inflate( R.layout.fragment_home, null );	
				
		initUIComponent( rootView );
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) 
	{
		super.onActivityCreated( savedInstanceState );
						
		LOG.d( "onActivityCreated()" );				
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		LOG.d( "onStart()" );

		FlurryAgent.setLogEnabled( true );
		FlurryAgent.init( getActivity(), "YOUR_FLURRY_API_KEY" );
		FlurryAgent.onStartSession( getActivity(), "YOUR_FLURRY_API_KEY" );
	}

	@Override
	public void onResume() 
	{
		super.onResume();	
		LOG.d( "onResume()" );
		
		// While the first-run flag is still set, the channel check waits; setNotShowInitialDialog
		// runs it after the user taps OK.
		if ( false == checkInitialAlertDialog() )
		{
			checkIsByChannel();
		}	
	}
	
	@Override
	public void onPause() 
	{
		LOG.d( "onPause()" );
		// Saving here writes out the photo type that the click handlers set only in memory,
		// including when a started screen pauses this fragment.
		m_GlobalPrintOption.save();
		
		super.onPause();
		
	}

	@Override
	public void onStop()
	{
		LOG.d( "onStop()" );
		
		FlurryAgent.onEndSession( getActivity() );	
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		LOG.d( "onDestroy()" );
		super.onDestroy();
	}
	
	@Override    
    public void onActivityResult( int requestCode, int resultCode, Intent data ) 
    { 
		LOG.d( "onActivityResult()" );
		
		// Only RESULT_OK results are examined; cancelled screens fall straight through to super.
		if ( resultCode == Activity.RESULT_OK )
		{
			switch ( requestCode )
			{    
	            case 122:
	            {	
	            	int selectPrintCheck = data.getIntExtra( "SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT );
	            
	            	if ( selectPrintCheck != JumpRequest.CANCEL_PRINT )
	            	{

	            	}
                	break;
                }  
	            case JumpRequest.SIZE_SOURCE_REQUEST:
	            {
	            	// A missing extra counts as CANCEL_PRINT, and that value is still passed on to
	            	// the activity.
	            	int selectFunctionCheck = data.getIntExtra( "SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT );

	            	// Unlike KioskPrintFragment, the shared path is not cleared here, so later
	            	// clicks forward the same photo again.
	            	m_NavigationDrawerActivity.setSelectPrintCheck( selectFunctionCheck );

                	break;
                }
	            
	        }
		}
		
		super.onActivityResult( requestCode, resultCode, data );         
    }
	    
	private void initLogManager()
	{
		int DEBUG_LOG = Integer.parseInt( getString( R.string.HomeFragment_DEBUG_LOG ) );
		String TAG = this.getClass().getSimpleName();	
		
		LOG = new LogManager( DEBUG_LOG, "MyLog: " + TAG );
	}
	
	private void initGlobalPhotoPrintInfo()
	{
		m_GlobalPrintOption = new GlobalPrintOption( getActivity() );
		
		// Saved options are loaded first, and only fields reported as unavailable get defaults, so
		// earlier choices survive.
		m_GlobalPrintOption.restore();
		
		if( false == m_GlobalPrintOption.available_PrintServiceStatus() )
		{
			m_GlobalPrintOption.initPrintServiceStatus();
		}
		
		if( false == m_GlobalPrintOption.available_SelectPhotoType() )
		{
			m_GlobalPrintOption.initSelectPhotoType();
		}
		
		// online print
		m_GlobalPrintOption.setPrintServiceStatus( "printService_onlinePrint" );
		
		m_GlobalPrintOption.save();
	}
	
	private void initUIComponent( View rootView )
	{
		// ~~~~~~ Dash Board ~~~~~~
		m_GeneralPhotoPrint_Button = (Button) rootView.findViewById( R.id.m_GeneralPhotoPrint_Button );
		m_GeneralPhotoPrint_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				FlurryAgent.onEvent( "UI_PAGE_home_TARGET_click_general_photo_print" );
							
				clickGeneralPhoto();
			}
		} );
		
		m_IdPhotoPrint_Button = (Button) rootView.findViewById( R.id.m_IdPhotoPrint_Button );
		m_IdPhotoPrint_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				FlurryAgent.onEvent( "UI_PAGE_home_TARGET_click_id_photo_print" );
	
				String type = GlobalPrintOption.TYPE_ID_PHOTO;
				// The type is only set in memory here; onPause writes it out.
				m_GlobalPrintOption.setSelectPhotoType( type );
				
				Intent intent = new Intent( getActivity(), PhotoSizeSourceActivity.class );
				intent.putExtra( "PHOTO_TYPE", JumpRequest.ID_PHOTO );
				
				if( !m_strSharePhotoPath.isEmpty() )
				{
					intent.putExtra( "SHARE_IMSGE_PATH", m_strSharePhotoPath );
					intent.putExtra( "SHARE_IMSGE_ID" , m_strSharePhotoID );
					
				}				
				// Same flow as clickGeneralPhoto but with the ID photo type; the result returns
				// under SIZE_SOURCE_REQUEST.
				startActivityForResult( intent , JumpRequest.SIZE_SOURCE_REQUEST );
			}
		} );
		
		m_KioskPrint_Button = (Button) rootView.findViewById( R.id.m_KioskPrint_Button );
		m_KioskPrint_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				clickKioskPrint();
			}
		} );
		// ~~~~~~~~~~~~~~~~~~~~~~~~
	}
	
	// ~~~~~~ Dash Board ~~~~~~
	private void clickGeneralPhoto()
	{
		LOG.d( "clickGeneralPhoto()" );
		
		String type = GlobalPrintOption.TYPE_GENERAL_PHOTO;
		m_GlobalPrintOption.setSelectPhotoType( type );
					
		Intent intent = new Intent( getActivity(), PhotoSizeSourceActivity.class  );
		intent.putExtra( "PHOTO_TYPE", JumpRequest.GENERAL_PHOTO );
		
		if( !m_strSharePhotoPath.isEmpty()  )
		{
			intent.putExtra( "SHARE_IMSGE_PATH" , m_strSharePhotoPath  );
			intent.putExtra( "SHARE_IMSGE_ID" , m_strSharePhotoID );			
		}
				
		startActivityForResult( intent , JumpRequest.SIZE_SOURCE_REQUEST );

	}
	
	private void clickKioskPrint()
	{
		LOG.d( "clickKioskPrint()" );		
		
		// No activity is started; the drawer activity switches to the kiosk print item instead.
		m_NavigationDrawerActivity.setSelectItem( NavigationDrawerActivity.POSITION_KIOSKS_PRINT_FRAGMENT );
	}
	// ~~~~~~~~~~~~~~~~~~~~~~~~
	
	// ~~~~~~~~~~~~~~~ for Dialog ~~~~~~~~~~~~~~~
	private boolean checkInitialAlertDialog()
	{	
		LOG.d( "checkInitialAlertDialog()" );
		
		SharedPreferences prefInitial = getActivity().getSharedPreferences( "PREF_INITIAL_DIALOG", Context.MODE_PRIVATE );
		// A missing key reads as true, so on first run, or after this preference file is emptied,
		// the dialog is shown.
		boolean isInitial = prefInitial.getBoolean( "KEY_ISINITIAL", true );
		
		if ( isInitial )
		{		
			showInitialAlertDialog();
			
			// showInitialAlertDialog builds the dialog only once, so later resumes show the same
			// instance again.
			if ( m_Initial_Dialog != null )
			{
				m_Initial_Dialog.show();
			}
		}
		
		return isInitial;
	}
	
	private void checkIsByChannel()
	{
		LOG.d( "checkIsByChannel()" );
		
		SharedPreferences prefChannel = getActivity().getSharedPreferences( "PREF_CHANNEL", Context.MODE_PRIVATE );
		boolean isByChannel = prefChannel.getBoolean( "KEY_IS_BY_CHANNEL_1", false );
		boolean isJumpGeneralPhotoActivity = prefChannel.getBoolean("KEY_IS_JUMP_GENERAL_PHOTO", false);
		
		// Example: with by-channel true and jump false, general photo opens once; the write below
		// sets jump to true, so the next resume skips it. A false by-channel flag never opens it.
		if ( isByChannel && ! isJumpGeneralPhotoActivity )
		{
			SharedPreferences.Editor editor = prefChannel.edit();
			// clear drops every other key in this preference file before the two flags are written
			// back.
			editor.clear();
			editor.putBoolean( "KEY_IS_BY_CHANNEL_1", true );
			editor.putBoolean("KEY_IS_JUMP_GENERAL_PHOTO", true);
			// commit writes synchronously, so the flag is stored before the screen change that
			// follows.
			editor.commit();			
	
			clickGeneralPhoto();
		}
	}
	
	private void setNotShowInitialDialog() 
	{
		LOG.d( "setNotShowInitialDialog()" );
		
		SharedPreferences pref = getActivity().getSharedPreferences( "PREF_INITIAL_DIALOG", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();
		// After clear, only the first-run flag remains in this file.
		editor.clear();
		editor.putBoolean( "KEY_ISINITIAL", false );
		editor.commit();
		
		// This is the deferred channel check that onResume skipped while the dialog was pending.
		checkIsByChannel();		
	}	
	
	private void showInitialAlertDialog() 
	{
		LOG.d( "showInitialAlertDialog()" );
		
		if (m_Initial_Dialog == null) 
		{
			m_Initial_Dialog = new Dialog( getActivity() );
			// The window feature must be requested before setContentView at the bottom.
			m_Initial_Dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
			// Touches outside do not close the dialog; if it is dismissed some other way without
			// OK, the flag stays set and the dialog appears again on the next resume.
			m_Initial_Dialog.setCanceledOnTouchOutside( false );
			// The transparent window background leaves the inflated layout's own background
			// visible.
			m_Initial_Dialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );

			m_Dialog_View = getActivity().getLayoutInflater().inflate( R.layout.dialog_positive_multi_message, null );

			m_DialogTitle_TextView = (TextView) m_Dialog_View.findViewById( R.id.m_DialogTitle_TextView );
			m_DialogTitle_TextView.setText( getResources().getString( R.string.initial_dialog_title ) );
			
			m_DialogMessage_TextView1 = (TextView) m_Dialog_View.findViewById( R.id.m_DialogMessage_TextView1 );
			m_DialogMessage_TextView1.setText( getResources().getString( R.string.initial_dialog_msg1 ) );
			
			m_DialogMessage_TextView2 = (TextView) m_Dialog_View.findViewById( R.id.m_DialogMessage_TextView2 );
			m_DialogMessage_TextView2.setText( getResources().getString( R.string.initial_dialog_msg2 ) );
			
			m_DialogPositive_Button = (Button) m_Dialog_View.findViewById( R.id.m_DialogPositive_Button );
			m_DialogPositive_Button.setText( getResources().getString( R.string.OK ) );
			m_DialogPositive_Button.setOnClickListener(new View.OnClickListener()
			{		
				@Override
				public void onClick( View v ) 
				{					
					// The flag is stored and the channel check run before the dialog closes.
					setNotShowInitialDialog();
					m_Initial_Dialog.dismiss();
				}
			} );

			m_Initial_Dialog.setContentView( m_Dialog_View );
		}
	}
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
}
