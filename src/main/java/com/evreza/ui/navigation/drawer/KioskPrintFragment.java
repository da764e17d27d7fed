/*
 * Shows the kiosk print page: one button opens the member screen, and the other opens the size and
 * source screen in kiosk print mode. onCreate builds the logger before its first log call, reads
 * an optional shared photo path and ID from the arguments, and records kiosk print as the service
 * in the shared print options. The shared photo goes to the selection screen only while the path
 * is not empty, and a successful return from that screen clears the path.
 */
package com.evreza.ui.navigation.drawer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.evreza.debug.LogManager;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.MemberActivity;
import com.evreza.likoda.PhotoSizeSourceActivity;
import com.evreza.likoda.R;

public class KioskPrintFragment extends Fragment 
{
	
	private LogManager LOG = null;
	
	private GlobalPrintOption m_GlobalPrintOption = null;
	
    private Button m_FindKiosk_Button = null;
    private Button m_StartKioskPrint_Button = null;
    private String m_strSharePhotoPath = "" ;
	private String m_strSharePhotoID = "" ;
    	/**
    	 * Used as the extra key for the member screen; the key text equals the constant's name.
    	 */
    	private final String BUNDLE_M_FROM_WHERE =  "BUNDLE_M_FROM_WHERE";
    
    public KioskPrintFragment()
    {
    	
    }
    
    // 接收分享相片進來時使用. Kept in the arguments, which onCreate reads, so an instance that
    // the system re-creates still forwards the shared photo.
    public KioskPrintFragment( String strPath ,  String strPhotoId ) 
    {
    	Bundle args = new Bundle();
    	args.putString( "SHARE_IMSGE_PATH", strPath );
    	args.putString( "SHARE_IMSGE_ID", strPhotoId );
    	setArguments( args );
    }
    
    private void initLogManager()
	{
		int DEBUG_LOG = Integer.parseInt( getString( R.string.KioskPrintFragment_DEBUG_LOG ) );
		String TAG = this.getClass().getSimpleName();	
		
		LOG = new LogManager( DEBUG_LOG, "MyLog: " + TAG );
	}
    
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// There is no onAttach override here, so the logger is built in onCreate before its first
		// use.
		initLogManager();
		
		LOG.d( "onCreate()" );
		if ( getArguments() != null )
		{
			// A missing or null value reads as an empty string, which turns forwarding off.
			m_strSharePhotoPath = getArguments().getString( "SHARE_IMSGE_PATH", "" );
			m_strSharePhotoID = getArguments().getString( "SHARE_IMSGE_ID", "" );
		}
		
		m_GlobalPrintOption = new GlobalPrintOption( getActivity() );
		// Set on every onCreate, while HomeFragment's onCreate sets online print, so creating
		// either page overwrites the other's value.
		m_GlobalPrintOption.setPrintServiceStatus( "printService_KioskPrint" );
		m_GlobalPrintOption.save();
	}
    
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		LOG.d( "onCreateView()" );
		
		View rootView = inflater.inflate( R.layout.fragment_kiosk_print, null );
		
		m_FindKiosk_Button = (Button) rootView.findViewById( R.id.m_FindKiosk_Button );
		m_FindKiosk_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				onFindKioskClick();
			}
		} );
		
		m_StartKioskPrint_Button = (Button) rootView.findViewById( R.id.m_StartKioskPrint_Button );
		m_StartKioskPrint_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				onStartKioskPrintClick();
			}
		} );
		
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
	}
	
	@Override
	public void onPause() 
	{
		LOG.d( "onPause()" );
		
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
		
		// Only a successful return clears the path; after a cancel, the same photo is forwarded
		// again on the next start.
		if ( resultCode == Activity.RESULT_OK )
		{
			switch ( requestCode )
			{    
	            
	            case JumpRequest.SIZE_SOURCE_REQUEST:
	            {	
	            	// After a successful selection the path is cleared, in the arguments too, so a
	            	// later start does not resend the photo. The ID stays, but it is only sent along
	            	// with a non-empty path.
	            	m_strSharePhotoPath = "";
	            	if ( getArguments() != null )
	            		getArguments().putString( "SHARE_IMSGE_PATH", "" );
                	break;
                } 
	        }
		}
		
		super.onActivityResult( requestCode, resultCode, data );         
    }
	    
	private void onFindKioskClick()
	{
		LOG.d( "onFindKiosksClick()" );
		
		FlurryAgent.onEvent( "UI_PAGE_main_TARGET_go_to_store_query" );
		
		Intent intent = new Intent( getActivity(), MemberActivity.class );	    
		intent.putExtra( BUNDLE_M_FROM_WHERE, MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_WHERE_TO_USE.toString() );
	    // The member screen is started without a result, so nothing from it reaches
	    // onActivityResult.
	    startActivity( intent );
	}
	
	private void onStartKioskPrintClick()
	{
		LOG.d( "onStartKiosksPrintClick()" );
		
		selectPhotos();
	}
	
	private void selectPhotos()
	{
		Intent intent = new Intent( getActivity(), PhotoSizeSourceActivity.class  );
		
		// The kiosk flow marks the screen with PRINT_WAY, while HomeFragment's buttons send
		// PHOTO_TYPE instead.
		intent.putExtra( "PRINT_WAY", JumpRequest.KIOSK_PRINT );
		
		if( !m_strSharePhotoPath.isEmpty() )
		{
			intent.putExtra( "SHARE_IMSGE_PATH" , m_strSharePhotoPath );
			intent.putExtra( "SHARE_IMSGE_ID" , m_strSharePhotoID );
		}		
						
		// The result returns under SIZE_SOURCE_REQUEST, which onActivityResult uses to clear the
		// shared path.
		startActivityForResult( intent , JumpRequest.SIZE_SOURCE_REQUEST );
	}

}
