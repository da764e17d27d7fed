/*
 * Lists the printer SSIDs passed in the launching intent and, when one is tapped, joins the
 * device's Wi-Fi to that network and returns the chosen SSID to the caller with result code 16. On
 * API 29 and later it asks ConnectivityManager for a Wi-Fi network matching the SSID exactly, with
 * the internet requirement removed. When that network comes up, it binds the whole process to it
 * and finishes. On older versions a WifiAutoConnect task joins through WifiConnect, then polls the
 * Wi-Fi state every 3 s until the connected SSID matches or the retries run out. m_strSelectSSID,
 * set on each tap, is shared by the click handler, the network callback and the task.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evreza.debug.LogManager;
import com.evreza.image.BitmapMonitor;
import com.evreza.io.net.wifi.WifiCipherType;
import com.evreza.io.net.wifi.WifiConnect;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPrinterActivity extends Activity 
{
	//Key for bundle to details main page----------------------------
	public static final String 	PRINTER_FIND_SSID 					= "PRINTER_FIND_SSID";
	/**
	 * PRINTER_FIND_SSID is the intent extra read in onCreate as the SSID list; this key carries
	 * the picked SSID back to the caller in the result bundle.
	 */
	public static final String 	PRINTER_SELECT_SSID 				= "PRINTER_SELECT_SSID";
	
	//--------------------------------------------------------------
	ArrayList<HashMap<String, Object>> 	
								m_ArrayListItem 					= null;
	/**
	 * Row positions in the adapter match indexes in this list, which is how a tapped position is
	 * mapped back to its SSID.
	 */
	ArrayList<String> 			m_GetHitiPrinter 					= null;	
	SimpleAdapter 				m_PrinterSimpleAdapter 				= null;
	ListView          			m_PrinterListView 					= null;
	Bitmap                		m_bpDefaultPrinter 					= null;
	TextView            		m_TitleTextView        				= null;
	ProgressBar               	m_ProgressBar          				= null;
	ImageButton         		m_BackButton           				= null;
	
	int 						m_iScreenWidth       				= 0;
	int 						m_iScreenHeight       				= 0;
	/**
	 * Side of each printer icon, one sixth of the screen width: a 1080 px wide screen gives 180
	 * px. MyViewBinder applies it as both width and height.
	 */
	int                         m_iItemSize                         = 0;
	
	WifiConnect 				m_WifiConnect 						= null;
	WifiAutoConnect 			m_WifiAutoConnect 					= null;
	/**
	 * Written on each tap and read later by the network callback, the background task and
	 * onPostExecute, so it always holds the most recently tapped SSID.
	 */
	String						m_strSelectSSID						= null;
	
    LogManager 					LOG									= null;
	
	ConnectivityManager 		m_ConnectivityManager 				= null;
	/**
	 * Built once and reused on later taps; the same object must be unregistered before it is
	 * passed to requestNetwork again.
	 */
	ConnectivityManager.NetworkCallback 
								m_NetworkCallback 					= null;
	//==========================================================
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		//---------------------------------------
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.activity_select_printer );
		
		//---------------------------------------
		LOG                 = new LogManager( Integer.parseInt( getString( R.string.SelectPrinterActivity_DEBUG_LOG ) ) );
		LOG.i( "SelectPrinterActivity", "onCreate" );
		
		//---------------------------------------
		DisplayMetrics displayMetrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		m_iScreenWidth  				= displayMetrics.widthPixels;
		m_iScreenHeight 				= displayMetrics.heightPixels;
		
		//---------------------------------------
		m_iItemSize  					= m_iScreenWidth / 6;
		
		//---------------------------------------
		m_TitleTextView 				= ( TextView ) findViewById( R.id.m_TitleTextView );
		m_TitleTextView.setText(  getString( R.string.SelectPrinterActivity_m_TitleTextView ) );

		// Without the SSID list, onCreate returns here, leaving only the title set up: no rows, no
		// back-button listener and no WifiConnect.
		m_GetHitiPrinter = getIntent().getExtras().getStringArrayList( PRINTER_FIND_SSID );
		
		if( m_GetHitiPrinter == null )
			return;
		
		//---------------------------------------
		m_ProgressBar 				= ( ProgressBar ) findViewById( R.id.m_ProgressBar );
		// Shown while rows and the adapter are built, and hidden again at the end of onCreate.
		m_ProgressBar.setVisibility( View.VISIBLE );
		
		m_BackButton 				= ( ImageButton ) findViewById( R.id.m_BackButton );
		m_BackButton.setOnClickListener( new View.OnClickListener() 
		{			
			@Override 
			public void onClick( View view ) 
			{
				onBackButtonClicked( view );
			}
		});
		
		//---------------------------------------
		m_ArrayListItem = new ArrayList<HashMap<String, Object>>();
		
		//---------------------------------------
		m_bpDefaultPrinter = BitmapMonitor.decodeRawResource( getResources(), R.drawable.printer );
		
		// Adds one row per SSID, and every row shares the one decoded bitmap. The map keys must
		// match strArrayMapping below.
		for( int i = 0 ; i < m_GetHitiPrinter.size() ; i++ )
		{
			HashMap<String,Object> HashMapItem = new HashMap<String, Object>();               
			//-----------------------------------------------------------------------------------------------------
			HashMapItem.put( "ItemImage"       , m_bpDefaultPrinter       );
			HashMapItem.put( "ItemText"        , m_GetHitiPrinter.get( i ) );
			
			m_ArrayListItem.add( HashMapItem );
		}
		
		//-------------------------------------------------------------------
		m_PrinterListView = ( ListView    ) findViewById( R.id.m_PrinterListView );
		
		m_PrinterListView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{			
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
			{
				onPrinterListViewItemClicked( parent, view, position, id );
			}
		});
		
		m_PrinterListView.setCacheColorHint( Color.TRANSPARENT ); 	
		
		// Binds the "ItemImage" value to the row's image view and "ItemText" to its text view in
		// item_printer.
		if( m_PrinterSimpleAdapter == null )
		{
			String[] strArrayMapping = { "ItemImage" , "ItemText" }; 
			int[]    iArrayIds        = { R.id.m_PrinterImageView, R.id.m_PrinterTextView };   
			
			m_PrinterSimpleAdapter = new SimpleAdapter( this, 
			                                            m_ArrayListItem,
			                                            R.layout.item_printer,
			                                            strArrayMapping,
			                                            iArrayIds );
			
			// SimpleAdapter on its own fills image views only from resource ids or URI strings, so
			// the Bitmap values are handled by MyViewBinder.
			m_PrinterSimpleAdapter.setViewBinder( new MyViewBinder() );
			
        	//---------------------------------------           
            //---------------------------------------
            m_PrinterListView.setAdapter( m_PrinterSimpleAdapter );
		}
		
		//---------------------------------------
		WifiManager mWifi = ( WifiManager ) getSystemService( Context.WIFI_SERVICE );
		
		// Used only on the pre-API-29 path, by WifiAutoConnect.
		m_WifiConnect = new WifiConnect( this, mWifi );			
		
		//==========================================================
		m_ProgressBar.setVisibility( View.GONE );
		
		//==========================================================
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
	}
	
	//======================================================================
	public void onBackButtonClicked( View view ) 
	{	
		LOG.i( "SelectPrinterActivity", "onBackButtonClicked" );
		
		//-----------------------------------------
		Intent intent = new Intent();

		// Back uses the same result code 16 as a successful pick, but the intent carries no
		// PRINTER_SELECT_SSID extra.
		setResult( 16, intent );
		
		// cancel(true) interrupts the worker thread, so a pending 3 s sleep ends early and the
		// loop then sees isCancelled().
		if( m_WifiAutoConnect != null )
			m_WifiAutoConnect.cancel( true );
		
		// Dropping the callback also releases the network request, so leaving this way abandons
		// any pending or active printer connection.
		unregisterPrinterNetworkCallback();
		
		finish();
	}
	
	/**
	 * Can be called at any time. It does nothing before the first API 29+ tap, and an unregister
	 * of a callback that is not registered throws IllegalArgumentException, which is swallowed
	 * here.
	 */
	private void unregisterPrinterNetworkCallback()
	{
		if( m_ConnectivityManager == null || m_NetworkCallback == null )
			return;
		try
		{
			m_ConnectivityManager.unregisterNetworkCallback( m_NetworkCallback );
		}
		catch( IllegalArgumentException e )
		{
			// The callback is not registered at this point.
		}
	}
	
	/**
	 * The system back key takes the same path as the on-screen back button, so the task is
	 * cancelled and the callback is released either way.
	 */
	@Override
	public void onBackPressed() 
	{
		LOG.i( "SelectPrinterActivity", "onBackPressed" );
		//---------------------------------------
		onBackButtonClicked( null );
	}
	
	//=======================================================
	public void onPrinterListViewItemClicked( AdapterView < ? > parent, 
                                              View            view, 
                                              int             position,
                                              long            id ) 
	{
		// Stays visible until the task's onPostExecute or onCancelled hides it. On the API 29+
		// path the activity finishes instead.
		m_ProgressBar.setVisibility( View.VISIBLE );
		
		//---------------------------------------
        m_strSelectSSID = m_GetHitiPrinter.get( position ); 
        
        // From API 29 apps join a chosen network through a NetworkRequest with a
        // WifiNetworkSpecifier rather than through WifiManager configuration.
        if( Build.VERSION.SDK_INT >= 29 )
        {
			// PATTERN_LITERAL means the SSID must match exactly, with no wildcard handling.
			WifiNetworkSpecifier specifier = 
					new WifiNetworkSpecifier.Builder()
					.setSsidPattern( new PatternMatcher( m_strSelectSSID , PatternMatcher.PATTERN_LITERAL ) )
					.build();
			
			// A default NetworkRequest asks for INTERNET capability; removing it lets a printer
			// network without internet access satisfy the request.
			NetworkRequest request =
					new NetworkRequest.Builder()
					.addTransportType( NetworkCapabilities.TRANSPORT_WIFI )
					.removeCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET )
					.setNetworkSpecifier( specifier )
					.build();
			
			// Kept in a field so the callback and unregisterPrinterNetworkCallback use the same
			// manager.
			m_ConnectivityManager = ( ConnectivityManager ) getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
			
			// On a second tap the existing callback is unregistered first, because registering a
			// callback that is already registered throws.
			if( m_NetworkCallback == null )
			{
				m_NetworkCallback = new ConnectivityManager.NetworkCallback()
				{
					@Override 
					public void onAvailable( Network network )
					{
						// Binding sends this process's traffic over the printer network; otherwise
						// sockets would use the default network, which may be mobile data.
						m_ConnectivityManager.bindProcessToNetwork( network );
						//------------------------------------------------------------------------------------------------------------
						Intent 	intentBack = new Intent( getApplicationContext(), PoolActivity.class );
						Bundle	bundle     = new Bundle();
						
						//---------------------------------------
						bundle.putString(PRINTER_SELECT_SSID,m_strSelectSSID);
						
						//---------------------------------------
						intentBack.putExtras(bundle);
						
						Log.e("onPostExecute SSID",m_strSelectSSID);
						
						// Same code 16 as back, but this intent carries the SSID under
						// PRINTER_SELECT_SSID.
						setResult( 16,
					               intentBack );
						
						finish();
					}
					@Override 
					public void onUnavailable()
					{
						// Called when the system cannot provide the network, for example when the
						// user declines the connection prompt; the activity closes without setting
						// a new result.
						finish();
					}
				};
			}
			else
				unregisterPrinterNetworkCallback();
			
			// The request stays active until the callback is unregistered, so the connection lasts
			// only while it is registered.
			m_ConnectivityManager.requestNetwork( request, m_NetworkCallback );
        }
        else
        {
        	// A new task is made for each tap; it receives the position and looks the SSID up
        	// itself.
        	m_WifiAutoConnect = new WifiAutoConnect();
			m_WifiAutoConnect.execute( position );
        }
	}
	
	//----------------------------------------------------------------------------------------
	public  class WifiAutoConnect extends AsyncTask< Integer, Integer, Boolean >
	{
		/**
		 * Runs off the UI thread. It joins the SSID as an open network, then polls the Wi-Fi state
		 * until the SSID matches, the retries run out or the task is cancelled.
		 */
		@Override
		protected Boolean doInBackground( Integer... iPosition )  
		{
			String strSSID  = m_GetHitiPrinter.get( iPosition[ 0 ] );
			
			boolean boRet = m_WifiConnect.Connect( strSSID, null, WifiCipherType.WIFICIPHER_NOPASS );
			
			LOG.i( "WifiAutoConnect", "WifiAutoConnect" );
			
			// If Connect fails, polling is skipped and false goes straight to onPostExecute, which
			// only finishes.
			if( boRet )
			{
				LOG.i( "WifiAutoConnect", "boRet" );
				
				// DISCONNECTED readings, and readings connected to another network, use up a retry.
				// Failure comes on the 11th such reading, about 33 s with the 3 s sleep. Other
				// states, such as connecting, never count.
				int iRetry = 10;
				
				// On cancellation boRet keeps its value, but onCancelled runs instead of
				// onPostExecute, so it is never used.
				while( !this.isCancelled() )
				{
					// The state is re-read on every pass, because it changes while the join is in
					// progress.
					ConnectivityManager connectionManager = 
							( ConnectivityManager ) ( ( Activity ) SelectPrinterActivity.this ).getSystemService( Context.CONNECTIVITY_SERVICE );

					NetworkInfo mWifi = connectionManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
					
					if( mWifi != null )
					{
						LOG.i( "mWifi.getState()", mWifi.getState().toString() );
						
						if( mWifi.getState() == NetworkInfo.State.DISCONNECTED )
						{
							iRetry--;
							
							if( iRetry < 0 )
							{
								LOG.i( "No network", "WifiAutoConnect" );
								
								boRet = false;
								
								break;
							}
						}
						else if( mWifi.getState() == NetworkInfo.State.CONNECTED )
						{
							// The state says connected, but not to which network, so the current
							// SSID is checked against the one selected.
							WifiManager wifiMgr = 
							( WifiManager ) ( ( Activity ) SelectPrinterActivity.this ).getSystemService( Context.WIFI_SERVICE );
							
							WifiInfo ConnectedInfo = wifiMgr.getConnectionInfo();
							
							// Both the quoted and the bare name are compared because getSSID()
							// wraps a UTF-8 name in double quotes, e.g. "\"ABC\"".
							if( ConnectedInfo.getSSID() != null &&
								m_strSelectSSID != null )
							{
								LOG.i( "Find network"   ,    ConnectedInfo.getSSID() );
								LOG.i( "Compare network", m_strSelectSSID );
								
								if( ConnectedInfo.getSSID().equals( "\"" + m_strSelectSSID + "\"" ) ||
									ConnectedInfo.getSSID().equals( m_strSelectSSID ) )
								{
									LOG.i( "Get network", "WifiAutoConnect" );
									
									boRet = true;
									
									break;
								}
								else if( --iRetry < 0 )
								{
									boRet = false;
									
									break;
								}
							}
						}

						// Waits 3 s between readings. An interrupt from cancel(true) lands in the
						// catch, and the loop then exits on isCancelled().
						try 
						{
							Thread.sleep( 3000 );
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}				
			}
			
			// Reached on every return path, whatever boRet holds.
			LOG.i( "WifiAutoConnect", "boRet=false" );

			return boRet;
		}

		@Override
		public void onProgressUpdate( Integer... progress ) 
		{

		}

		/**
		 * Runs on the UI thread after doInBackground. On false it finishes without calling
		 * setResult, so the caller gets RESULT_CANCELED unless a result was set earlier.
		 */
		@Override
		protected void onPostExecute( Boolean boRet ) 
		{
			//------------------------------------------------------------------------------------------------------------
			m_ProgressBar.setVisibility( View.GONE );
			
			//------------------------------------------------------------------------------------------------------------
			if( boRet )
			{
				Intent 	intentBack = new Intent( getApplicationContext(), PoolActivity.class );
				Bundle	bundle     = new Bundle();
				
				//---------------------------------------
				bundle.putString(PRINTER_SELECT_SSID,m_strSelectSSID);
				
				//---------------------------------------
				intentBack.putExtras(bundle);
				
				Log.e("onPostExecute SSID",m_strSelectSSID);
				
				setResult( 16,
			               intentBack );
			}
			
			finish();
		}
		
		/**
		 * Runs instead of onPostExecute after cancel, so it only hides the spinner. finish() comes
		 * from the back handler that cancelled the task.
		 */
		@Override
		protected void onCancelled( ) 
		{
			//------------------------------------------------------------------------------------------------------------
			m_ProgressBar.setVisibility( View.GONE );
			
			//------------------------------------------------------------------------------------------------------------
		}
	}
	
	//======================================================================
	class MyViewBinder implements SimpleAdapter.ViewBinder
	{	
        /**
         * Returning true tells SimpleAdapter the view is handled; false lets it do its own
         * binding, which covers the TextView and its SSID string.
         */
        @SuppressWarnings("unused")
		@Override
        public boolean setViewValue( View            view, 
                                     Object          data,
                                     String          textRepresentation )
        {
        	// Both checks use instanceof, so the non-short-circuit & evaluates both sides without
        	// risk.
        	if( ( ( view instanceof ImageView ) & ( data instanceof Bitmap ) ) ) 
            {
                ImageView iv = (ImageView) view;
                
                Bitmap bm = ( Bitmap ) data;
                
                iv.setImageBitmap( bm );
                
                // The icon is resized to an m_iItemSize square on every bind, because recycled
                // rows may be rebound.
                iv.getLayoutParams().height = m_iItemSize;
                iv.getLayoutParams().width  = m_iItemSize;
                
                return true;
            }
        	
        	return false;
        }
	}
	
	//--------------------------------------------------------------------------------------
}
