/*
 * Registers this device's push token with an app server on a background thread. StartGCM checks
 * GCM support and the manifest, then stores the Firebase instance token in a field. It then starts
 * a thread that reads that field and the outer context while calling AppServerUtility.Register
 * with retries. If the thread ends without a successful registration, it unregisters from GCM.
 * StopGCM raises the thread's stop flag and then calls GCMRegistrar.onDestroy.
 */
package com.evreza.fcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evreza.AppInfo.AppInfo;
import com.evreza.gcm.AppServerUtility;

import java.io.IOException;
import java.util.Random;

public class FCMUtility 
{	
    Context m_Context = null;
    String m_token = "";	    
    
    /**
     * Overwritten on each StartGCM call, so StopGCM reaches only the latest thread. It stays null
     * until a start gets past the device and manifest checks.
     */
    GCMRegisterAppServer m_GCMRegisterAppServer = null;
    
    AppInfo.APP_MODE m_APPMode = AppInfo.APP_MODE.PRINGO;
	
	public FCMUtility( Context Context, AppInfo.APP_MODE APPinfo )
	{
		m_Context = Context;
		m_APPMode = APPinfo;
	}

	public void StopGCM()
	{
		if( m_GCMRegisterAppServer != null )
			m_GCMRegisterAppServer.Stop();
		
		GCMRegistrar.onDestroy( m_Context.getApplicationContext() );
	}	
	
    /**
     * Firebase
     */
	public void StartGCM()
	{
		try 
		{
			// checkDevice throws UnsupportedOperationException on devices without GCM support.
			// That is the only exception caught here, and in that case no token is fetched and no
			// thread starts.
			GCMRegistrar.checkDevice(m_Context);
			GCMRegistrar.checkManifest(m_Context);
		
			m_token = FirebaseInstanceId.getInstance().getToken();
			
			m_GCMRegisterAppServer = new GCMRegisterAppServer( false , m_APPMode );
			m_GCMRegisterAppServer.start();
		} 
		catch (UnsupportedOperationException e) 
		{
			e.printStackTrace();
		}		
	}
	

	public void StartGCM( String TrueID )
	{
		try 
		{
			GCMRegistrar.checkDevice(m_Context);
			GCMRegistrar.checkManifest(m_Context);
		
			m_token = FirebaseInstanceId.getInstance().getToken();
			
			m_GCMRegisterAppServer = new GCMRegisterAppServer( false , m_APPMode );
			m_GCMRegisterAppServer.start();
		} 
		catch (UnsupportedOperationException e) 
		{
			e.printStackTrace();
		}		
	}	
	
	class GCMRegisterAppServer extends Thread
    {
    	// Register parameters.
        private static final int MAX_ATTEMPTS = 5;
        private static final int BACKOFF_MILLI_SECONDS = 2000;
        
        
        private volatile boolean m_boStop = false;
        private boolean m_boOnlyAppServer = false;
        
        private AppInfo.APP_MODE m_APPMode = AppInfo.APP_MODE.PRINGO;
    	
        public GCMRegisterAppServer( boolean boOnlyAppServer , AppInfo.APP_MODE APPinfo )
        {
        	m_boOnlyAppServer = boOnlyAppServer;
        	m_APPMode = APPinfo;

        }
        
    	@Override
    	public void run()
		{
    		boolean boRegister = false;

    		// Register the token on the app server, retrying with
    		// exponential backoff on I/O errors.
    		long backoff = BACKOFF_MILLI_SECONDS + new Random().nextInt(1000);
    		// Backoff starts at 2000 ms plus up to 999 ms of jitter and doubles after each wait.
    		// For example, 2500 gives waits of 2500, 5000, 10000 and 20000 ms before attempts 2 to
    		// 5. A fifth failure breaks without waiting.
    		for (int i = 1; i <= MAX_ATTEMPTS; i++) 
    		{
    			// The stop flag is checked only here, between attempts, so a sleep already in
    			// progress runs to the end. Returning here also skips the unregister step below.
    			if( m_boStop ) return;
    			
    			Log.i("GCMInfo", "Attempt #" + i + " to register" );
    			
    			try 
    			{
    				Log.i("GCMInfo", String.format( "Trying (attempt %1$d/%2$d) to register device on Demo Server.", i, MAX_ATTEMPTS ));  				

    				boRegister = AppServerUtility.Register( m_Context, m_token,
    						m_boOnlyAppServer, AppInfo.GetAppModeNumber(m_APPMode) );
    					
    				if( boRegister )
    					Log.i("GCMInfo", "From Server: successfully added device!");
    				
    				// Any return from Register ends the loop, whether true or false; only an
    				// IOException leads to another attempt.
    				break;
    					
    				} catch (IOException e) 
    				{
    					// Retry on any I/O error.
    					Log.e("GCMInfo", "Failed to register on attempt " + i, e);
    					
    					if (i == MAX_ATTEMPTS) 
    					{
    						break;
    					}
    					try 
    					{
    						Log.d("GCMInfo", "Sleeping for " + backoff + " ms before retry");
    						Thread.sleep(backoff);
    					} 
    					catch (InterruptedException e1) 
    					{
    						// Interrupted - stop retrying.
    						Log.d("GCMInfo", "Thread interrupted: abort remaining retries!");
    						// Restores the interrupt flag that sleep cleared, then leaves the loop
    						// and still reaches the unregister check.
    						Thread.currentThread().interrupt();
    						break;
    					}
    					// increase backoff exponentially
    					backoff *= 2;
    				}
    			}
    		
    		if( !m_boOnlyAppServer )
    		{
    			if( !boRegister ) // Server registration failed, then unregister GCM. 
    			{
    				GCMRegistrar.unregister( m_Context );
    			}
    		}
    		
    	}
    	
    	public void Stop()
    	{
    		m_boStop = true;
    	}
    }	
	
}
