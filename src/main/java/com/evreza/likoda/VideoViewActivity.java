/*
 * Full-screen ad video player. It reads the video path, id, country and point amount from the
 * intent extras, shows how many points watching earns, and hands the first three plus the point
 * amount to ADVideoView. A listener rewrites the text line as the view reports loading and its
 * server notification result. On a playback error a dialog appears whose OK stops the video and
 * closes the screen. Every exit here returns RESULT_CANCELED with an empty intent.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evreza.ui.advideoview.ADVideoView;
import com.evreza.ui.advideoview.ADVideoViewListener;

public class VideoViewActivity extends Activity 
{
	private ADVideoView				m_ADVideoView 						= null;	
	private TextView				m_VideoTextView						= null;
	
	private ImageButton    			m_ExternalVideoViewBackImageButton 	= null;
	
	/**
	 * These "" defaults stay only when there are no extras at all. A missing key in an existing
	 * bundle gives null, which string concatenation shows as "null".
	 */
	private String					m_strPath							= "";
	private String					m_strID								= "";
	private String					m_strCountry						= "";
	private String					m_strPoint							= "";
	
	int								m_LastPos							= 0;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		// Window features must be requested before setContentView; called later, it throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView( R.layout.activity_video_view );
		
		//----------------------------------------------------------------------------------------
		GetBundle( getIntent().getExtras() );
		
		//----------------------------------------------------------------------------------------
		m_VideoTextView 				     = ( TextView ) findViewById( R.id.m_VideoTextView );		
		m_VideoTextView.setVisibility( View.VISIBLE );    // Show VideoTextView object		
		// With m_strPoint "5" the text reads: the WATCH_VIDEO_CAN_GET_AD_POINT string, " 5 ", then
		// the AD_POINT string.
		String strText  				 = getString( R.string.WATCH_VIDEO_CAN_GET_AD_POINT ) + " " + m_strPoint + " " + getString( R.string.AD_POINT );
		m_VideoTextView.setText( strText );
		
		//-------------------------------------------------------------------------------------------------------
		m_ExternalVideoViewBackImageButton  = ( ImageButton ) findViewById( R.id.m_ExternalVideoViewBackImageButton );
		m_ExternalVideoViewBackImageButton.setOnClickListener( new View.OnClickListener()
		{
			@Override   
			public void onClick( View view ) 
			{
				onExternalVideoViewBackImageButtonClicked( view );
			}
		});
		
		//----------------------------------------------------------------------------------------		
		m_ADVideoView = ( ADVideoView ) findViewById( R.id.m_ADVideoView );
		
		// The listener is set before playback starts so the first callbacks, such as StartLoading,
		// are not missed.
		m_ADVideoView.SetADVideoViewListener( new OnADVideoViewListener() );		
		
		m_ADVideoView.ShowExternalVideoView( m_strPath,
                                             m_strID, 
                                             m_strCountry,
                                             m_strPoint,
                                             null );
		
		//----------------------------------------------------------------------------------------
	}	
	
	//------------------------------------------------------------------------------------------
	void GetBundle( Bundle bundle )
	{
		// With no extras all four fields keep "", and playback is still attempted with an empty
		// path.
		if( bundle == null )
			return;
		
		//------------------------------------------
		m_strPath    = bundle.getString ( "BUNDLE_MSG_AD_VIDEO_PATH"    );
		m_strID      = bundle.getString ( "BUNDLE_MSG_AD_VIDEO_ID"      );
		m_strCountry = bundle.getString ( "BUNDLE_MSG_AD_VIDEO_COUNTRY" );
		m_strPoint   = bundle.getString ( "BUNDLE_MSG_AD_VIDEO_WATCH_POINT" );   // AD Video Point
	}
	
	//------------------------------------------------------------------------------------------
	public void onBackButtonClicked( View view ) 
	{
		// Unlike the on-screen back button, this path does not call Stop before finishing.
		Exit( RESULT_CANCELED, null );
	}
	
	@Override
	public void onBackPressed() 
	{
		onBackButtonClicked( null );
	}
	
	//------------------------------------------------------------------------------------------
    void Exit( int iState, Intent intentResult )
    {
    	// A null result is replaced with an empty Intent, so the caller never receives null data.
    	setResult( iState, intentResult == null ? new Intent() : intentResult );

		finish();          
    }

	//-----------------------------------------------
	public void onExternalVideoViewBackImageButtonClicked( View view ) 
	{
		
		// Playback is stopped before finishing so the video does not keep running while the
		// activity closes.
		m_ADVideoView.Stop();
		
		Exit( RESULT_CANCELED, null );
	}
	//==========================================================================		
	public void ShowAlertDialog( String strMsg, String strTitle, int iIcon )
	{
		// The OK button goes through onExternalVideoViewBackImageButtonClicked, so acknowledging
		// an error also stops playback and closes the screen.
		AlertDialog alertDialog = new AlertDialog.Builder( VideoViewActivity.this ).create();
		
		alertDialog.setIcon ( iIcon );
		alertDialog.setTitle( strTitle );
		alertDialog.setMessage( strMsg );
		
		alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, getString( R.string.OK ), new DialogInterface.OnClickListener() 
		{
			public void onClick( DialogInterface pDialog, int arg1 ) 
			{
				onExternalVideoViewBackImageButtonClicked( null );
			}
		});
		
		alertDialog.show();
	}
	//-----------------------------------------------
	class OnADVideoViewListener extends ADVideoViewListener
	{
		@Override 
        public void StartLoading()
        {
			// Hides the points prompt once loading begins; the server callbacks below show the
			// line again with new text.
			m_VideoTextView.setVisibility( View.GONE );    // Hide VideoTextView object
        }
		
		@Override 
        public void Error( int iState )
        {
			//---------------------------------------- 
			String strTitle  = getString( R.string.WARNNING    );
			// iState is not used: every error code gets the same warning and message.
			String strNotify = getString( R.string.CAN_NOT_PLAY_AD );
			//---------------------------------------- 
			ShowAlertDialog( strNotify, strTitle, android.R.drawable.ic_menu_info_details );			
        }
		
		@Override 
        public void StopLoading()
        {
        }
		
		@Override 
        public void StartNotifyServer()
        {
			m_VideoTextView.setVisibility( View.VISIBLE );    // Show VideoTextView object			
			
			String strText  = getString( R.string.SENDDINF_AD_POINT );
			m_VideoTextView.setText( strText );
        }
		
		@Override 
        public void NotifyServerSuccess( String strData )
        {
			m_VideoTextView.setVisibility( View.VISIBLE );    // Show VideoTextView object			
			
			// The amount shown comes from the intent's m_strPoint, not from strData returned by
			// the server.
			String strText  = getString( R.string.GET_AD_POINT ) + ": " + m_strPoint + " " + getString( R.string.AD_POINT );
			m_VideoTextView.setText( strText );
        }
		
		@Override 
        public void NotifyServerFail()
        {
			m_VideoTextView.setVisibility( View.VISIBLE );    // Show VideoTextView object
			
			String strText  = getString( R.string.SEND_AD_POINT_FAIL );
			m_VideoTextView.setText( strText );
        }
		
		@Override 
        public void Loading()
        {
        }
	}
}
