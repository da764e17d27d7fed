/*
 * Launch activity that reads an image shared into the app, records whether the launch came through
 * channel 1, and starts a country-code lookup whose callbacks store the code and then start
 * FCMUtility. Unless the intent asks to go home, a background task shows the launch layout for 1.5
 * s and then opens either the login preview or the navigation drawer for a result.
 * onActivityResult handles returns from those screens: it purges overdue shopping-cart items and
 * reopens the drawer, or it finishes. The global variable, image-edit and print-option holders are
 * created once in onCreate and cleared on every resume. A separate update checker fetches an XML
 * feed on its own thread and posts message 999, which shows an update dialog when the online
 * version sorts after the installed versionName.
 */
package com.evreza.likoda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evreza.AppInfo.AppInfo;
import com.evreza.debug.LogManager;
import com.evreza.fcm.FCMUtility;
import com.evreza.jni.hello.Hello;
import com.evreza.patch.HitiPatch;
import com.evreza.webhiti.GetCountryCode;
import com.evreza.sql.shoppingcart.ShoppingCartCheckDeadline;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;
import com.evreza.utility.EncryptAndDecryptAES;
import com.evreza.utility.MobileInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
public class MainActivity extends Activity
{
    /************************************************************
     * 
     * Members
     * 
     ************************************************************/
    public final static String LIKODA_FLURRY_APIKEY	= "YOUR_FLURRY_API_KEY";
    // Request code for the READ_PHONE_STATE request made in GCMRegister;
    // onRequestPermissionsResult acts only on this code.
    public static final int TAG_PERMISSION		= 2;
    
    // Passed to every StartGCM call, whether GCMRegister or the permission callback makes it.
    private static final String SENDER_ID		= "YOUR_GCM_SENDER_ID";
    
	// The three holders below are created in onCreate before initUIComponent, and onResume and the
	// GO_HOME path clear them, so they must exist before the first resume.
	private GlobalVariable              m_MyGlobal 						= null;
	private GlobalPrintOption           m_GlobalPrintOption 			= null;
	private GlobalImageEditInfo			m_GlobalImageEditInfo			= null;
	// Replaced by a new instance on every checkShoppingCartDeadline call.
	private ShoppingCartCheckDeadline 	m_ShoppingCartCheckDeadline		= null;
	
    // Assigned by initLogManager, which onCreate calls first so every later log call has a logger.
    private LogManager            			LOG                             = null;
	// Registered in onCreate and unregistered in onDestroy.
	private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver		= null;
	private BeginningOfAnimation            m_ShowBeginningOfAnimation              = null;
	
	// Hidden by initUIComponent and visible only while BeginningOfAnimation runs.
	private RelativeLayout					m_relativeLayout_launch					= null;
	
	// Read only by IsNeedUpdate; while it is null, IsNeedUpdate reports that no update is needed.
	private updateChecker					m_checker								= null;
	
	// Stays null until FCM startup runs, which is why onStop checks it before calling StopGCM.
	private FCMUtility						m_GCMUtility							= null;
	
	private Toast							m_Toast									= null;
	private long							m_lExitTime								= 0;
	
    private GetCountryCode                 m_GetAppVersion                         = null;
    // Created by PrepareGetCoutryCode, started in onCreate and stopped in onDestroy or on the
    // GO_HOME path.
    private com.evreza.webhiti.GetCountryCode	m_GetCountryCode						= null;

    // GCMRegister starts FCM only while this flag is false.
    private boolean 						m_bGCMchecked							= false;
    
    // An empty path means nothing was shared; BeginningOfAnimation forwards the path and id only
    // when the path is non-empty.
    private String m_strSharePhotoPath = "";
    // The media id as text, or empty when the id column is missing or the URI's last segment is
    // not numeric.
    private String m_strSharePhotoID = "";
    
    private GetCountryCode mGetCountryCode	= null;
    
    /**
     * Init LogManager
     */
    private void initLogManager()
    {
    	// The debug level is a string resource parsed as an int, so a non-numeric value throws
    	// NumberFormatException during onCreate.
    	int iDebugLevel	= Integer.parseInt(getString(R.string.MainActivity_DEBUG_LOG));    	     
    	 
		String strTag	= this.getClass().getSimpleName();
		 
		// Each log line is tagged with "MyLog: " plus the simple class name, for example "MyLog:
		// MainActivity".
		LOG	= new LogManager(iDebugLevel, "MyLog: " + strTag);
    }
    
    /**
     * Init UIComponent
     */
    private void initUIComponent()
    {
    	m_relativeLayout_launch	= (RelativeLayout) findViewById(R.id.m_relativeLayout_launch);
    	m_relativeLayout_launch.setVisibility(View.INVISIBLE);    	
    }    
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        /**
         * Init LogManager
         */
        initLogManager();
        LOG.d("onCreate():");

        /**
         * Hide the title bar
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
               
        // requestWindowFeature has to run before setContentView; the framework throws if a window
        // feature is requested after content is set.
        setContentView(R.layout.activity_main);      

        
       Bundle bundle = getIntent().getExtras();        
       // Runs only for a share intent that carries a stream; the key string is the value of
       // Intent.EXTRA_STREAM.
       if(bundle != null && bundle.get("android.intent.extra.STREAM") != null)
       {
    	   for(String key : bundle.keySet())
    	   {
    		   LOG.i("key", key);
    	   }
    	   // The content resolver is asked for the file path (DATA) and the media id of the shared
    	   // URI.
    	   Uri currentImageUri =  (Uri)bundle.get("android.intent.extra.STREAM");
    	   String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
    	   Cursor cursor = getContentResolver().query(currentImageUri, proj, null, null, null);
    		     
    	   if(cursor != null)
    	   {
    	       // When the cursor has zero rows the two fields keep their initial empty strings, so
    	       // the null-path fallback below does not run.
    	       cursor.moveToFirst();
    			          
    	       if (cursor.getCount() > 0)
    	       {  
    	    	   // getColumnIndex returns -1 for a column the provider lacks; a missing DATA
    	    	   // column gives a null path and a missing id column gives "".
    	    	   int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
    	    	   int idxId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
	           
    	           m_strSharePhotoPath = idx >= 0 ? cursor.getString(idx) : null;
    	           m_strSharePhotoID = idxId >= 0 ? cursor.getString(idxId) : "";
    	       }    
    	       cursor.close();
    	       
    	       // A null or missing DATA column falls back to the URI string. parseId reads the last
    	       // path segment as a number; if it is not numeric the id is left empty.
    	       if(m_strSharePhotoPath == null)
    	       {
    	    	   // The same EXTRA_STREAM value is read again through the parcelable accessor.
    	    	   Uri shareUri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    	    	   m_strSharePhotoPath = shareUri.toString();
    	    	   try
    	    	   {
    	    		   // parseId returns a long, and the cast keeps only its low 32 bits before it
    	    		   // is turned into text.
    	    		   m_strSharePhotoID = Integer.toString((int)ContentUris.parseId(shareUri));
    	    	   }
    	    	   catch(NumberFormatException e)
    	    	   {
    	    		   m_strSharePhotoID = "";
    	    	   }
    	       }
    	   }    	 
    	   else
    	   {

				// When the query returned no cursor, the intent's data URI is used instead, and
				// only its path (not the whole URI string) becomes the share path.
				if(getIntent().getData() != null) {
					Uri shareUri = getIntent().getData();
					m_strSharePhotoPath = shareUri.getPath();
					try
					{
						m_strSharePhotoID = Integer.toString((int)ContentUris.parseId(shareUri));
					}
					catch(NumberFormatException e)
					{
						m_strSharePhotoID = "";
					}
				}
    	   }
    	
       }      
    	
        // Registered before any step below that can finish the activity, and unregistered in
        // onDestroy.
        m_ActivityActionBroadcastReceiver	= new ActivityActionBroadcastReceiver(this);
        m_ActivityActionBroadcastReceiver.register();
        
    	// These must exist before getGoHomeIntent runs, because that method clears them on the
    	// GO_HOME path.
    	m_MyGlobal = new GlobalVariable(this);
    	m_GlobalImageEditInfo = new GlobalImageEditInfo(this);
    	m_GlobalPrintOption = new GlobalPrintOption(this); 
        
        /**
         * Init UIComponent
         */
        initUIComponent();
        
        LOG.d("Start PrepareGetCoutryCode()");
        
        /**
         * Get shared Coutry Code 
         */
        PrepareGetCoutryCode();

        // The lookup is started only here, while onDestroy stops it. Its callbacks store the country
        // code and then register GCM.
        if(m_GetCountryCode != null)
        	m_GetCountryCode.Start();
        
        /**
         * Remember whether the app was launched through channel 1
         */
        getDataIntentByChannel();  
        
        /**
         * Get GoHome
         */
        boolean bGoHome = getGoHomeIntent();
               
          
        /**
         * Show Beginning of Animation
         */
        m_ShowBeginningOfAnimation	= new BeginningOfAnimation();
        // Without GO_HOME the launch layout is shown and routing waits for the task to finish;
        // with GO_HOME the activity finishes instead.
        if(m_ShowBeginningOfAnimation != null && bGoHome == false)
        {
        	// The string argument is ignored by doInBackground.
        	m_ShowBeginningOfAnimation.execute("");
        }
        else if(bGoHome == true)
        {
        	// The drawer that the flow began from is home: this instance only closed the flow
        	// screens, so it leaves without the lookup that it started.
        	m_GetCountryCode.Stop();
        	finish();
        }
        
        // Runs on both paths, because finish() only schedules the activity's end and does not
        // return from onCreate.
        HitiPatch.Patch001(this);            	
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
             
        LOG.d("onStart()");
        
    	/**
    	 * Start Flurry
    	 */
    	FlurryAgent.setLogEnabled(true);
    	// init comes before onStartSession, and both use the same key; onStop ends the session.
    	FlurryAgent.init(this, LIKODA_FLURRY_APIKEY);
    	FlurryAgent.onStartSession(this, LIKODA_FLURRY_APIKEY);
    }
        
    @Override
    protected void onResume()
    {
        super.onResume();
        
        LOG.d("onResume()");
        
        // Each return to this screen resets the shared global, edit and print state, so a flow
        // started from here begins empty.
        m_MyGlobal.ClearGlobalVariable(); 
       	m_GlobalImageEditInfo.clearAll();
        m_GlobalPrintOption.clear();        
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
        LOG.d("onStop");
        
        /**
         * Stop Flurry
         */
        FlurryAgent.onEndSession(this);
        
        if(m_GCMUtility != null)
        {
        	// Pairs with the start in GCMRegister or in onRequestPermissionsResult.
        	m_GCMUtility.StopGCM();
        }
        
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        LOG.d("onDestroy");  
        
    	// Pairs with register() in onCreate.
    	m_ActivityActionBroadcastReceiver.unregister();

        // Stops the lookup if it is still running when the activity goes away.
        if(m_GetCountryCode != null)
        	m_GetCountryCode.Stop();
        
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // menu_settings is the menu's only item.
        startActivityForResult(new Intent(this, SettingActivity.class), JumpRequest.SettingActivity);
        return true;
    }
            
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   
        // Only the login preview and drawer request codes are handled; any other code just reaches
        // super.
        switch (requestCode)
        {
        	// RESULT_CANCELED finishes this screen. RESULT_OK whose LOGIN_PREVIEW_PAGE equals
        	// USE_NOW purges the cart and opens the drawer. Any other value, including the default
        	// -1 when the extra is missing, leaves this screen as it is.
        	case JumpRequest.OPEN_LOGIN_INFO_JUMP_REQUEST:
        		/************************** LoginPreviewActivity Return *****************************/
	            if (resultCode == RESULT_CANCELED)
	            	finish();
	            else if (resultCode == RESULT_OK)
				{
	                if(data != null)
	                {
	                	int iWhereComeFromLoginPreviewActivity = data.getIntExtra("LOGIN_PREVIEW_PAGE", -1);
	                	
	                	if(iWhereComeFromLoginPreviewActivity == JumpRequest.USE_NOW)
	                	{                   		
	                		// Overdue cart entries are removed before the drawer opens, so the
	                		// drawer never sees them.
	                		checkShoppingCartDeadline();
	                		
	    	                Intent intentNavigationDrawerActivity = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
	    	                startActivityForResult(intentNavigationDrawerActivity, JumpRequest.OPEN_NAVIGATION_DRAWER_JUMP_REQUEST); 	                    
	                	}
	                }
				}   
        		break;
        	case JumpRequest.OPEN_NAVIGATION_DRAWER_JUMP_REQUEST:
   	            // Cancelling out of the drawer also ends this launch screen.
   	            if (resultCode == RESULT_CANCELED)
   	            	finish();
   	            else
   	            {
   	            	// The drawer closed itself (the member signed out): open it afresh.
   	            	checkShoppingCartDeadline();
   	            	startActivityForResult(new Intent(getApplicationContext(), NavigationDrawerActivity.class), JumpRequest.OPEN_NAVIGATION_DRAWER_JUMP_REQUEST);
   	            }
        		break;
         }
        
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onBackPressed()
    {
        // super is not called, so Back does not finish this activity directly; it only sends the
        // finish-all broadcast to ACTIVITY_STATE listeners.
        broadcastFinshToAllActivity();
    }

    /************************************************************
     * 
     * Private Method
     * 
     ************************************************************/      
    private void checkShoppingCartDeadline()
    {
		// One query supplies the overdue ids, and the three deletions below run on that same list,
		// so items, their edit info and their temp folders are removed for the same set.
		m_ShoppingCartCheckDeadline	= new ShoppingCartCheckDeadline(this);

		ArrayList<Long> lstShoppingCartListItemId =	m_ShoppingCartCheckDeadline.queryOverdueItems();			
		
		m_ShoppingCartCheckDeadline.deleteOverdueItems(lstShoppingCartListItemId);
		m_ShoppingCartCheckDeadline.deleteOverdueEditInfo(lstShoppingCartListItemId);
		m_ShoppingCartCheckDeadline.deleteOverdueIdTempFolder(lstShoppingCartListItemId);    
    }
    
    private void getDataIntentByChannel()
    {
    	LOG.d("getDataIntentByChannel()");
        
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences spfChannelInfo = getSharedPreferences("PREF_CHANNEL", 0);
                
        boolean bSpfIsByChannel1 = spfChannelInfo.getBoolean("KEY_IS_BY_CHANNEL_1", false);
        
        Intent intent = getIntent();
        int iIsByChannel = 0;
        
        if(intent != null)
        {
        	String strData =  intent.getStringExtra("data");
        	if(strData != null)
        	{
        		// The "data" extra is an encrypted channel marker
        		String strDataDecoded = EncryptAndDecryptAES.DecryptStr(strData, Hello.SayHello(this, 336));
        		// Only the exact text "Channel=1" counts; a null result or any other decrypted
        		// text leaves iIsByChannel at 0.
        		if(strDataDecoded != null && strDataDecoded.equals("Channel=1"))
            		iIsByChannel = 1;

        		// Removing the extra means a later read of this same intent does not see the
        		// marker again.
        		getIntent().removeExtra("data");
        	}        	        	
        }
        
        // Both branches clear the whole PREF_CHANNEL file before writing, so any other key in it
        // is dropped, and KEY_IS_JUMP_GENERAL_PHOTO is reset to false. Example: stored true and a
        // launch without the marker takes the second branch and writes false.
        if(iIsByChannel == 1)
        {
        	Editor spfEditor = spfChannelInfo.edit();
        	
        	spfEditor.clear();
        	spfEditor.putBoolean("KEY_IS_BY_CHANNEL_1", true);
        	spfEditor.putBoolean("KEY_IS_JUMP_GENERAL_PHOTO", false);        		        	
        	
        	// commit writes synchronously before the routing below reads preferences.
        	spfEditor.commit();
        }
        else if(bSpfIsByChannel1 == true && iIsByChannel == 0)
        {
        	Editor spfEditor = spfChannelInfo.edit();
        	
        	spfEditor.clear();
        	spfEditor.putBoolean("KEY_IS_BY_CHANNEL_1", false);
        	spfEditor.putBoolean("KEY_IS_JUMP_GENERAL_PHOTO", false);
        	
        	spfEditor.commit();
        }
    }    
      
    // With no extras, or no GO_TO_ACTIVITY_STATE key, a null is dereferenced; the
    // NullPointerException is caught, logged, and treated as "not GO_HOME".
    private boolean getGoHomeIntent()
    {
        try
        {
            Bundle bundleExtras			= getIntent().getExtras();
            String strGoToActivityState	= bundleExtras.getString("GO_TO_ACTIVITY_STATE");
            
            LOG.i("goToActivityState=" + strGoToActivityState);
            
            // Only the exact value "GO_HOME" closes the flow screens and clears the shared state.
            if(strGoToActivityState.equals("GO_HOME"))
            {
            	broadcastFinishToAllOtherActivity();
            	
            	m_MyGlobal.ClearGlobalVariable();        	
            	m_GlobalImageEditInfo.clearAll();
            	m_GlobalPrintOption.clear();
            	
            	return true;
            }
        }
        catch(NullPointerException e)
        {
        	LOG.w("GO_HOME intent not exist! ");
        }		
		
		return false;
    }
    
	// Sends one boolean per screen, keyed "isFinish" plus the simple class name, for example
	// "isFinishAlbumActivity"; screens not listed here, such as the navigation drawer, get no key.
	private void broadcastFinishToAllOtherActivity()
	{
		LOG.d("broadcastFinishToAllOtherActivity()");
		
		Intent i	= new Intent();
		i.setAction("ACTIVITY_STATE");
		
		Bundle b	= new Bundle();
		
		b.putBoolean("isFinish" + AlbumActivity.class.getSimpleName(), true);
		b.putBoolean("isFinish" + GalleryActivity.class.getSimpleName(), true);
		b.putBoolean("isFinish" + MemberActivity.class.getSimpleName(), true);
		b.putBoolean("isFinish" + PhotoSizeSourceActivity.class.getSimpleName(), true);		        
		b.putBoolean("isFinish" + PhotoGeneralPreviewEditActivity.class.getSimpleName(), true);
		b.putBoolean("isFinish" + PhotoIdPreviewActivity.class.getSimpleName(), true);
		b.putBoolean("isFinish" + PhotoIdEditActivity.class.getSimpleName(), true);
		b.putBoolean("isFinish" + PhotoPrintCheckActivity.class.getSimpleName(), true);
		
		i.putExtras(b);
		
		// A local broadcast reaches only receivers registered inside this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}        
	
	private void broadcastFinshToAllActivity()
	{
		LOG.d("broadcastFinshToAllActivity()");
		
		Intent i	= new Intent();
		i.setAction("ACTIVITY_STATE");
		
		Bundle b	= new Bundle();
		// A single flag, unlike the per-screen keys sent by broadcastFinishToAllOtherActivity.
		b.putBoolean("isFinishAll", true);
		
		i.putExtras(b);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}       
                        

	private void PrepareGetCoutryCode()
	{
		LOG.d("PrepareGetCoutryCode()");
		
		// Only creates the lookup and sets its listener; onCreate calls Start after this returns.
		m_GetCountryCode = new com.evreza.webhiti.GetCountryCode(this, AppInfo.APP_MODE.LIKODA);
		
		m_GetCountryCode.SetListener(new com.evreza.webhiti.GetCountryCode.IGetCountryCodeListener() 
		{			
			@Override
			public void Timeout() 
			{
				// On timeout the stored country code becomes empty, and FCM startup still
				// proceeds.
				LOG.d("Timeout()");			
				MobileInfo.SetAppCountryCode(MainActivity.this,"");
				
				GCMRegister();
			}
			
			@Override
			public void GetCountryCodeFinish(String strCountryCode) 
			{
				LOG.d("GetCountryCodeFinish()");
				LOG.i("strCountryCode: "+strCountryCode);
				// The received code is stored before FCM startup, so startup runs after the store
				// in both callbacks.
				MobileInfo.SetAppCountryCode(MainActivity.this,strCountryCode);
				
				GCMRegister();
			}
		});
	}
	
	
	private void GCMRegister()
	{
		/**
		 * GCM
		 */
		LOG.d("GCMRegister():");
		// On API 23 and later READ_PHONE_STATE has to be granted at run time: if it is not yet
		// granted, only a request is made and onRequestPermissionsResult starts FCM once the user
		// grants it. Earlier versions start FCM at once.
		if(m_bGCMchecked == false) 
		{
			LOG.i("before StartGCM");
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, TAG_PERMISSION);
				} else {
					m_GCMUtility = new FCMUtility(this, AppInfo.APP_MODE.LIKODA);
					m_GCMUtility.StartGCM(SENDER_ID);
				}
			} else {
				m_GCMUtility = new FCMUtility(this, AppInfo.APP_MODE.LIKODA);
				m_GCMUtility.StartGCM(SENDER_ID);
			}
		}
    }	

	// Shows the launch layout for 1.5 s, then routes to login preview or home, and also forwards
	// any shared image.
	class BeginningOfAnimation extends AsyncTask<String, String, Object>
	{
  	   @Override
       protected void onPreExecute()
  	   {    		  		    		     	    	
           m_relativeLayout_launch.setVisibility(View.VISIBLE);
       }
  	   
       @Override
       protected Object doInBackground(String... params)
       {                      	   	
    	   // The 1.5 s wait runs off the UI thread, so the launch layout stays drawn while it
    	   // runs.
    	   SystemClock.sleep(1500);

    	   return null;
       }
       
	   @Override
	   protected void onPostExecute(Object result)
	   {		   
	       LOG.d("BeginningOfAnimation -> onPostExecute(...)");  
           m_relativeLayout_launch.setVisibility(View.INVISIBLE);
                      
           /**
            * Show LoginPreviewActivity OR NavigationDrawerActivity
            */
           SharedPreferences spfPreviewInfo = getSharedPreferences("PREF_LOGIN_PREVIEW_ACTIVITY", 0);            	 
	       // The default true sends a launch with no stored KEY_ISINITIAL to the login preview.
	       boolean bIsInitial = spfPreviewInfo.getBoolean("KEY_ISINITIAL", true);

           if(bIsInitial == true)
           {
        	   FlurryAgent.onEvent("UI_PAGE_app_TARGET_landing_page");       
        	   
               Intent intentLoginPreviewActivity	= new Intent(getApplicationContext(), LoginPreviewActivity.class);
               // Tells the login preview that this screen opened it.
               intentLoginPreviewActivity.putExtra("WHERE_COME_LOGIN_PREVIEW_PAGE", JumpRequest.MAIN_ACTIVITY);                                         
               startActivityForResult(intentLoginPreviewActivity, JumpRequest.OPEN_LOGIN_INFO_JUMP_REQUEST);
           }       
           else
           {            	
        	   FlurryAgent.onEvent("UI_PAGE_app_TARGET_home_page");
        	   
        	   // shopping cart dead line
        	   checkShoppingCartDeadline();    	   
        	   
               Intent intentNavigationDrawerActivity	= new Intent(getApplicationContext(), NavigationDrawerActivity.class);
               // The shared image extras are added only here; the routes in onActivityResult do
               // not add them.
               if(m_strSharePhotoPath.isEmpty() == false)
               {
            	   // The extra keys are spelled "SHARE_IMSGE_PATH" and "SHARE_IMSGE_ID", and the
            	   // receiver must read them with that exact spelling.
            	   intentNavigationDrawerActivity.putExtra("SHARE_IMSGE_PATH", m_strSharePhotoPath);
            	   intentNavigationDrawerActivity.putExtra("SHARE_IMSGE_ID", m_strSharePhotoID);
               } 
               startActivityForResult(intentNavigationDrawerActivity, JumpRequest.OPEN_NAVIGATION_DRAWER_JUMP_REQUEST);
           }      	   
	   }
		   
	   @Override
	   public void onProgressUpdate(String... values)
	   {	 


	   }
	}

	// Created as a field on the UI thread, so messages from CustomThread are handled there and the
	// dialog can be shown; 999 is the only code handled.
	Handler m_handler = new Handler(){
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 999:
					if(IsNeedUpdate() == true)
					{
						ShowUpdateDailog();
					}
					break;
			}
		}
	};
	
	// The constructor starts a thread that downloads and parses the XML at strUrl; the other
	// methods report nothing until that thread has finished.
	class updateChecker 
	{
		private CustomThread	m_thread	= null;
		
		public updateChecker(String strUrl)
		{
			m_thread	= new CustomThread(strUrl);
			m_thread.start();
		}
		
		/**
		 * Returns the installed versionName, or null when the package lookup fails.
		 */
		private String lookUpVersionCode()
		{	
			String strVersion	= null;
			
			try 
			{
			    PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
    	   		strVersion = p.versionName;
		    } 
			catch (NameNotFoundException e) 
			{
    	   		e.printStackTrace();
    	   		strVersion	= null;
		    }
			
			return strVersion;
		}
		
		/**
		 * False until the thread has parsed the feed; it stays false if the download or the parse
		 * threw.
		 */
		public boolean isThreadDone()
		{
			if(m_thread != null)
				return m_thread.bIsReady;
			else
				return false;
		}
		
		/**
		 * Compares versionName strings with String.compareTo, so the result follows string order:
		 * online "2.1" against local "2.0" gives a positive value and true, while equal strings
		 * give false.
		 */
		public boolean isNeedUpdate() 
		{
			boolean bNewVersionCodeFound	= false;

			if(m_thread != null && m_thread.bIsReady == false)
			{
				LOG.d("[AutoUpdaterTest] !m_thread.bIsReady");
					
				return false;
			}
			
			if(m_thread.getUpdataInfoFromThread() == null)
			{
				LOG.d("[AutoUpdaterTest] m_thread.getUpdataInfoFromThread() == null");
				return false;
			}
			
			LOG.d("[AutoUpdaterTest] Oline version = " + m_thread.getUpdataInfoFromThread().getVersion());
			LOG.d("[AutoUpdaterTest] local version = " + lookUpVersionCode());
							
			if(m_thread.getUpdataInfoFromThread().getVersion().compareTo(lookUpVersionCode()) <= 0)
			{
				LOG.d("[AutoUpdaterTest] no need to update");
				
				bNewVersionCodeFound	= false;
			}
			else
			{
				LOG.d("[AutoUpdaterTest] online is newer , need update");
			
				bNewVersionCodeFound	= true;
			}		

			return bNewVersionCodeFound;
		}
		
		/**
		 * Walks the pull-parser events and keeps the text of version, url and description start
		 * tags; other tags are skipped, a missing tag leaves its field null, and a repeated tag
		 * keeps its last value.
		 */
		public UpdataInfo getUpdataInfo(InputStream is) throws Exception 
		{
				XmlPullParser  parser = Xml.newPullParser();
				parser.setInput(is, "utf-8");
				int type = parser.getEventType();
				UpdataInfo info = new UpdataInfo();
				
				while(type != XmlPullParser.END_DOCUMENT )
				{
					switch (type) 
					{
						case XmlPullParser.START_TAG:
							if("version".equals(parser.getName()))
							{
								info.setVersion(parser.nextText());
							}
							else if ("url".equals(parser.getName()))
							{
								info.setUrl(parser.nextText());
							}
							else if ("description".equals(parser.getName()))
							{
								info.setDescription(parser.nextText());
							}
							break;
					} 
					
					type = parser.next();
				}
				
				return info;
		}
		
		/**
		 * Holds the three values read from the feed.
		 */
		public class UpdataInfo 
		{
			private String version;
			private String url;
			private String description;

			public String getVersion() {
				return version;
			}

			public void setVersion(String version) 
			{
				this.version = version;
			}
			
			public String getUrl() {
				return url;
			}
			
			public void setUrl(String url)
			{
				this.url = url;
			}
			
			public String getDescription() {
				return description;
			}
			
			public void setDescription(String description)
			{
				this.description = description;
			}
		}
		
		/**
		 * Holds the parsed result and a ready flag that the update check reads from the UI thread.
		 */
		public class CustomThread extends Thread {
			
			updateChecker.UpdataInfo info = null;
			
			boolean bIsReady	= false;
			
			String strXml		= null;
			
			public CustomThread(String strUrl)
			{
				strXml	= strUrl;
			}
			
		    public void run() 
		    {
		    	try
		    	{
		    		LOG.d("[CustomThread] before run");
		    		
		    		URL url		= new URL(strXml);
		    		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		    		// Only the connect timeout is set, at 5 s; any exception is caught and
		    		// printed, which leaves bIsReady false and sends no message.
		    		conn.setConnectTimeout(5000);
		    		
		    		InputStream is = conn.getInputStream();
		    		
		    		info	= getUpdataInfo(is);

		    		// The flag is set before the message is posted, so the handler's check finds
		    		// the thread done.
		    		bIsReady	= true;
			        m_handler.sendEmptyMessage(999); 
			        	    		
		    		LOG.d("[CustomThread] after run");
		    	} 
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }

		    public updateChecker.UpdataInfo getUpdataInfoFromThread()
		    {
		    	return info;
		    }
		}
	}	
	
	// True only when a checker exists, its thread has finished, and the online version sorts after
	// the installed one.
	boolean IsNeedUpdate()
	{
		if(m_checker == null)
		{
			LOG.d("[IsNeedUpdate] m_checker is null");
			return false;
		}
		
		if(m_checker.isThreadDone() == false)
		{
			LOG.d("[IsNeedUpdate] !m_checker.isThreadDone()");
			return false;
		}
		
		if(m_checker.isNeedUpdate() == true)
		{
			LOG.d("[IsNeedUpdate] isNeedUpdate = true");
			return true;
		}
		else
		{
			LOG.d("[IsNeedUpdate] isNeedUpdate = false");		
			return false;
		}
	}
	
	// OK opens this package's store page with ACTION_VIEW; Cancel only dismisses the dialog.
	void ShowUpdateDailog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
    	builder.setMessage(R.string.IsUpdateAppNow); 
        
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));  
                startActivity(intent);  
			}
		});
        
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
    }
	
	// Returns the hashCode of the first signing certificate as a decimal string.
	String GetHashCode()
    {
    	PackageInfo packageInfo = null;
    	
    	try
    	{
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		}
    	catch (NameNotFoundException e)
    	{
			e.printStackTrace();
		}
    	
    	return String.valueOf(packageInfo.signatures[0].hashCode());
    }
	
	// Logs the first signature's hash and the strings that Hello returns for the listed codes at
	// error level, one per line.
	void Test()
	{
		PackageInfo packageInfo = null;
    	
    	try 
    	{
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		} 
    	catch (NameNotFoundException e) 
    	{
			e.printStackTrace();
			
			LOG.e("Hello", "NameNotFoundException");
		}
    	
		String strTemp	= packageInfo.signatures[0].hashCode() + "\n" +
						  Hello.SayHello(this, 314) + "\n" +
				  		  Hello.SayHello(this, 1013) + "\n" +
				  		  Hello.SayHello(this, 1221) + "\n" +
				  		  Hello.SayHello(this, 604) + "\n" +
				  		  Hello.SayHello(this, 921) + "\n" +
				  		  Hello.SayHello(this, 831) + "\n" +
				  		  
			  	  		  Hello.SayGoodBye(this, 314) + "\n" +
			  	  		  Hello.SayGoodBye(this, 1013) + "\n" +
			  	  		  Hello.SayGoodBye(this, 1221) + "\n" +
			  	  		  Hello.SayGoodBye(this, 604) + "\n" +
			  	  		  Hello.SayGoodBye(this, 921) + "\n";
		LOG.e("Hello", strTemp);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		LOG.d("*******onRequestPermissionsResult()");
		if(requestCode == TAG_PERMISSION){
			// An empty grantResults array, which the platform sends when the request is
			// interrupted, starts nothing.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				m_GCMUtility = new FCMUtility(this, AppInfo.APP_MODE.LIKODA);
				m_GCMUtility.StartGCM(SENDER_ID);
			}
		}
	}
	
}
