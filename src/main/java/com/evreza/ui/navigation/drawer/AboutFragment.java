/*
 * Shows the about page of the navigation drawer: a version label and three buttons that open a
 * login preview, an FAQ page and a contact screen. onAttach has to run first because it builds the
 * logger that every later callback uses, and the app-info helper that setVersion reads in onStart.
 * By onStart, onCreateView has already found the label. Each click logs a FlurryAgent event before
 * starting its activity. The analytics session opens in onStart and closes in onStop, so each
 * visible period forms one session.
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
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evreza.debug.LogManager;
import com.evreza.likoda.AboutEmailActivity;
import com.evreza.likoda.AboutFaqActivity;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.LoginPreviewActivity;
import com.evreza.likoda.R;
import com.evreza.utility.UtilityAppInfo;

public class AboutFragment extends Fragment
{
	/**
	 * Because this is static, each instance that attaches replaces the logger shared by all
	 * instances; it stays null until the first onAttach.
	 */
	private static LogManager LOG = null;
	
	private UtilityAppInfo m_UtilityAppInfo = null;
	
	private Button m_AboutLikoda_Button = null;
	private Button m_Faq_Button = null;
	private Button m_ContactUs_Button = null;
	private TextView m_Version_TextView = null;
	  
    public AboutFragment() 
    {
    }
    
    private void initLogManager()
    {
		// The debug level is kept as a string resource and parsed here; a value that is not a
		// whole number makes parseInt throw during onAttach.
		int DEBUG_LOG = Integer.parseInt( getString( R.string.AboutFragment_DEBUG_LOG ) );
		String TAG = this.getClass().getSimpleName();	
		
		LOG = new LogManager( DEBUG_LOG, "MyLog: " + TAG );
    }
    
    @Override    
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		initLogManager();
		
		LOG.d( "onAttach()" );
		
		// Built here because it needs the activity; setVersion reads it later, in onStart.
		m_UtilityAppInfo = new UtilityAppInfo( activity );
	}  
    
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		LOG.d( "onCreate()" );		
	}
    
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		LOG.d( "onCreateView()" );
		
		// With a null root, the layout parameters of the layout's own root are not applied against
		// the container.
		View rootView = inflater.inflate( R.layout.fragment_about, null );
		
		m_AboutLikoda_Button = (Button) rootView.findViewById( R.id.m_AboutLikoda_Button );
		m_AboutLikoda_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				onAboutLikodaClick();
			}
		} );
		
		m_Faq_Button = (Button) rootView.findViewById( R.id.m_Faq_Button );
		m_Faq_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				onFaqClick();
			}
		} );
		
		m_ContactUs_Button = (Button) rootView.findViewById( R.id.m_ContactUs_Button );
		m_ContactUs_Button.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick( View v ) 
			{
				onContactUsClick();
			}
		} );
		
		m_Version_TextView = (TextView) rootView.findViewById( R.id.m_Version_TextView );
		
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
		// These run on every start, and onStop ends the session again, so the two calls must stay
		// paired.
		FlurryAgent.init( getActivity(), "YOUR_FLURRY_API_KEY" );
		FlurryAgent.onStartSession( getActivity(), "YOUR_FLURRY_API_KEY" );
		
		// Runs on each start, so the label is rewritten each time the page becomes visible; the
		// view exists by then because onCreateView ran earlier.
		setVersion();
		
	}

	@Override
	public void onResume() 
	{
		super.onResume();	
		LOG.d( "onResume()" );
		
		// Sent on every resume, including returns from the screens opened below, not only the
		// first display.
		FlurryAgent.onEvent( "UI_PAGE_main_TARGET_go_to_about_likoda" );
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
		
        // No request code is handled here, so results from the login preview and mail screens are
        // dropped after logging.
        super.onActivityResult( requestCode, resultCode, data );         
    }
        
	private void onAboutLikodaClick()
	{
		LOG.d( "onAboutLikodaClick()" );
		
		FlurryAgent.onEvent( "UI_PAGE_about_TARGET_click_about" );
		
		Intent intent = new Intent( getActivity(), LoginPreviewActivity.class );	    
	    // Tells the login preview page that it was opened from the about page.
	    intent.putExtra( "WHERE_COME_LOGIN_PREVIEW_PAGE", JumpRequest.ABOUT_ACTIVITY );
	    startActivityForResult( intent, JumpRequest.OPEN_LOGIN_INFO_JUMP_REQUEST );
	}
	
	private void onFaqClick()
	{
		LOG.d( "onFaqClick()" );		
		FlurryAgent.onEvent( "UI_PAGE_about_TARGET_click_faq" );
		
		Intent intent = new Intent( getActivity(), AboutFaqActivity.class );	    
		intent.putExtra( "WEBVIEW_CONTENT", JumpRequest.ABOUT_FAQ );
		startActivity( intent );
	}
	
	private void onContactUsClick()
	{
		LOG.d( "onContactUsClick()" );		
		FlurryAgent.onEvent( "UI_PAGE_about_TARGET_click_contact" );
		
		Intent intent = new Intent( getActivity(), AboutEmailActivity.class );	    
		// The result comes back to onActivityResult under this request code and is only logged
		// there.
		startActivityForResult( intent, JumpRequest.ABOUT_SEND_MAIL_REQUEST );
	}
	
	private void setVersion()
	{	
		LOG.d( "setVersion()" );
		
		String testPrefix = "";
		
		// test server builds show a "t" before the version
		if ( "https://www.photoservice.example".indexOf( "testweb" ) > -1 )
		{
			testPrefix = "t";
		}
		
		String versionName = m_UtilityAppInfo.getVersionName();
		// The text is the version label, " : ", the prefix and the version name; for example,
		// prefix "t" with version name "2.0" ends in " : t2.0", while an empty prefix gives " :
		// 2.0".
		m_Version_TextView.setText( getString( R.string.version ) + " : " + testPrefix + versionName );
	}
    
}
