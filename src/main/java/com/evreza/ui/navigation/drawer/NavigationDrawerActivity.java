/*
 * Hosts the app's main screen: a side drawer lists sections indexed by the POSITION_*_FRAGMENT
 * constants, and choosing one swaps a fragment into the content frame and updates the drawer check
 * mark, the action-bar title and the remembered position. Control reaches selectItem from drawer
 * taps, the two action-bar buttons, the launch intent and the public setters that hosted fragments
 * call. The shopping-cart item count is read from the local database at creation and pushed in
 * later through updateUIShoppintCartItemsCount. That count feeds both the drawer-row badge and the
 * action-bar badge, which are refreshed by rebuilding the adapter and invalidating the options
 * menu. Sections that need a login show a shared login/register dialog instead, and the kiosk
 * section first sends the user to system settings when write-settings permission or location is
 * off.
 */
package com.evreza.ui.navigation.drawer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evreza.debug.LogManager;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.MemberActivity;
import com.evreza.likoda.R;
import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.utility.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class NavigationDrawerActivity extends FragmentActivity
{
	/**
	 * Built in initLogManager, which onCreate calls before anything else logs; any LOG call made
	 * before that would throw a NullPointerException.
	 */
	private LogManager LOG = null;
	
	/**
	 * Drawer row indexes. selectItem uses one number as the list position, the index into
	 * m_PlanetTitles and the setItemChecked argument, so the order must match
	 * R.array.drawer_titles_array and R.array.drawer_images_array.
	 */
	protected static final int POSITION_ABOUT_FRAGMENT = 6;
	protected static final int POSITION_PRINT_PRICE_FRAGMENT = 4;
	protected static final int POSITION_HOME_FRAGMENT = 0;
	protected static final int POSITION_MEMBER_CENTER_FRAGMENT = 1;
	protected static final int POSITION_SHOPPING_CART_FRAGMENT = 2;
	protected static final int POSITION_KIOSKS_PRINT_FRAGMENT = 5;
	public static final int POSITION_ORDER_TRACKING_FRAGMENT = 3; 
	
	/**
	 * Indexes for menu.getItem, so they depend on the item order in
	 * R.menu.activity_navigation_drawer.
	 */
	protected static final int POSITION_MEMBERCENTER_MENU = 0;
	protected static final int POSITION_SHOPPINGCART_MENU = 1;
	
	/**
	 * Badge text used for both badges once the cart count exceeds 99.
	 */
	private static final String m_overHundred = "99+";
	/**
	 * Left padding in dp for one-digit and two-digit counts; setNumberTextViewPadding scales it by
	 * screen density.
	 */
	private static final int m_paddingPixelOne = 7;
	private static final int m_paddingPixelTwo = 3;
	
	/**
	 * Drawer titles, indexed by fragment position; non-home sections also use them as the
	 * action-bar title.
	 */
	private String[] m_PlanetTitles;
	private DrawerLayout m_DrawerLayout;
	private ListView m_DrawerList;
	private CharSequence m_Title;
	private ActionBarDrawerToggle m_DrawerToggle;
	/**
	 * Held only while initSimpleAdapter copies the image resource ids out, then recycled there.
	 */
	private TypedArray m_TypedArray = null;
	private int[] m_PlanetImages = null;
	private SimpleAdapter m_simadapt = null;
	private MemberCenterFragment m_memberCenterFragment = null;
	private ShoppingCartDbAdapter m_ShoppingCartDbAdapter = null;
	
	/**
	 * Section currently shown; onKeyDown uses it to decide which fragment's static key handler
	 * gets first chance at a key event.
	 */
	private int m_position = POSITION_HOME_FRAGMENT;
	/**
	 * Cart item count: 0 hides the badges, 1 to 99 shows the number, and anything above 99 shows
	 * "99+".
	 */
	private int m_ItemsCount = 0;
	/**
	 * Filled from the NAVIGATION_DRAWER_SELECTITEM intent extra, with -1 meaning no such extra.
	 */
	private int m_goToSelectItem = -1;
	/**
	 * Passed to OrderTrackingFragment when that section is created; stays -1 until setOrderType is
	 * called.
	 */
	private int m_orderType = -1;
	private String m_gcmUrlParam = null;
	
	private DisplayMetrics m_displayMetrics = null;
	/**
	 * Screen width in dp; the 600 and 720 thresholds pick the title text size and the badge
	 * background. Example: 1440 px at density 2.0 gives 720 dp, the largest bucket.
	 */
	private float m_dpWidth = -1;
	
	/**
	 * The login dialog and its views are created once by createAlertDialog_needlogin and reused on
	 * later calls.
	 */
	private View m_NeedLogin_View = null;
	private Dialog m_NeedLogin_Dialog = null;
	private Button m_Register_Button = null;
	private Button m_Login_Button = null;
	private Button m_Cancel_Button = null;
	
	/**
	 * While true, selectItem copies the shared image path and id from the launch intent into the
	 * Home or Kiosk fragment; after setCheckShare(false), later selections pass empty strings
	 * instead.
	 */
	private boolean m_boCheckShare = true;  //控制share主流程只判斷一次!
	
	public  void setCheckShare(boolean checkShare){
		m_boCheckShare = checkShare;
	}
	/**
	 * App-indexing client, connected in onStart and disconnected in onStop.
	 */
	private GoogleApiClient client;

    /**
     * 畫面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: logging first, the window feature before the layout, display metrics
        // before any setTitle call (it reads m_dpWidth), and titles plus cart count before
        // initUIComponent builds the drawer adapter from them.
        super.onCreate(savedInstanceState);

        initLogManager();
        LOG.d("onCreate()");
        /**< Flurry - Debug Test */
        FlurryAgent.setLogEnabled (true);
        FlurryAgent.init (this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession (this, "YOUR_FLURRY_API_KEY");

         // requestFeature must run before setContentView, otherwise Android throws an
         // AndroidRuntimeException.
         getWindow (). requestFeature (Window.FEATURE_ACTION_BAR);

        setContentView (R.layout.activity_navigation_drawer);

        initDisplayMetrics ();

        m_Title = getTitle ();
        m_PlanetTitles = getResources ().getStringArray (R.array.drawer_titles_array);
        m_ShoppingCartDbAdapter = new ShoppingCartDbAdapter (NavigationDrawerActivity.this);

        // The count must be known before initUIComponent, because the drawer adapter copies it
        // into the cart row's data.
        queryShoppingCartItemsCount ();

        initUIComponent ();

        getActionBar ().setHomeButtonEnabled (true);
        getActionBar ().setLogo (R.drawable.btn_menu_button);

        //set action bar backgroud color
        String strColor = getString (R.color.Title_Color);
        ColorDrawable  colorDrawable = new ColorDrawable (Color.parseColor (strColor));
        getActionBar ().setBackgroundDrawable (colorDrawable);

        // Fills m_goToSelectItem before the branch below. The order-tracking code opens order
        // tracking even on a restore; any other code, or no code, opens home only on a fresh
        // start, because a restored activity gets its last fragment back from the fragment
        // manager.
        getTriggerIntentExtras ();

        //判斷從Notification啟動的code和URL參數 做相關的動作
        if (m_goToSelectItem > -1)
        {
            // notification code for order tracking
            if (m_goToSelectItem == JumpRequest.ORDER_TRACKING_REQUEST_STORE)
                selectItem (POSITION_ORDER_TRACKING_FRAGMENT);
            else if (savedInstanceState == null)
                selectItem (POSITION_HOME_FRAGMENT);
        }
        else
        {
            if (savedInstanceState == null)
            {
                selectItem (POSITION_HOME_FRAGMENT);
            }
        }

        client = new GoogleApiClient.Builder (this).addApi (AppIndex.API).build ();
            // Runs after the UI is set up, so the permission prompt appears over the first screen.
            CheckPermission();
    }

    @Override
    protected void onStart ()
    {
        // Pairs with client.disconnect in onStop, so the client is connected only while the
        // activity is visible.
        super.onStart ();

        client.connect ();

        LOG.d("onStart()");
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        LOG.d ("onResume()");
    }

    @Override
    protected void onPause()
    {
    	LOG.d("onPause()");
    	
    	super.onPause();
    }
    
    @Override
    protected void onStop ()
    {
    	// Ends the analytics session started in onCreate and disconnects the client connected in
    	// onStart.
    	LOG.d ("onStop()");

      	/**< Flurry - Debug Test */
        FlurryAgent.onEndSession(this);
        super.onStop ();

        client.disconnect ();
    }

    @Override
    public void onBackPressed()
    {
    	LOG.d("onBackPressed()");
    	
        // m_memberCenterFragment becomes non-null only through setMemberLogout; back then finishes
        // this activity with RESULT_OK.
        if (m_memberCenterFragment != null)
        {
            setResult (Activity.RESULT_OK);
            super.onBackPressed ();
            return;
        }

        // Any title other than the app name means a non-home section, so back returns home.
        // Example: from the cart the first back shows home, and a second back reaches the default
        // handling.
        if (!getActionBar().getTitle().toString().equals(getResources().getString(R.string.app_name)))
        {
            selectItem (POSITION_HOME_FRAGMENT);
            return;
        }

        super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	LOG.d("onKeyDown()");
    	
		// Each listed fragment gets the key first through its static onKeyDown; a true result
		// means the key was consumed, and anything else falls through to the default handling.
		if (m_position == NavigationDrawerActivity.POSITION_MEMBER_CENTER_FRAGMENT)
		{
			if (MemberCenterFragment.onKeyDown(keyCode, event))
				return true;
		}
		else if (m_position == NavigationDrawerActivity.POSITION_ORDER_TRACKING_FRAGMENT)
		{
			if (OrderTrackingFragment.onKeyDown(keyCode, event))
				return true;
		}
		else if (m_position == NavigationDrawerActivity.POSITION_PRINT_PRICE_FRAGMENT)
		{
			if (PrintPriceFragment.onKeyDown(keyCode, event))
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
    
    private void initLogManager()
    {
    	// The level comes from a string resource parsed as an int, so a non-numeric value throws
    	// NumberFormatException here.
    	int LOG_LEVEL = Integer.parseInt(getString(R.string.NavigationDrawerActivity_DEBUG_LOG));
    	String className = getClass().getSimpleName();
    	LOG = new LogManager(LOG_LEVEL, "MyLog: " + className);
    }
    
	private void centerActionBarTitle()
    {
        	// getIdentifier returns 0 when the platform has no view with that name, which is why
        	// the lookup is guarded by titleId > 0.
        	int titleId = getResources().getIdentifier("action_bar_title", "id", "android");  
	        
        	if (titleId > 0)  
	        {  
	            TextView titleTextView = (TextView) findViewById(titleId);  
	            
	            DisplayMetrics metrics = getResources().getDisplayMetrics(); 
	            
	            // The cast assumes the title sits inside a LinearLayout. The width is set to the
	            // full screen so that CENTER gravity centres the text across the whole bar.
	            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) (titleTextView.getLayoutParams());
	            params.gravity = Gravity.CENTER_HORIZONTAL;
	            params.width = metrics.widthPixels;
	            titleTextView.setLayoutParams(params);
	            titleTextView.setGravity(Gravity.CENTER);
	                          
	            // shift the title right to make room for the home icon
	            int padding = (int) (50 * metrics.density);
	            // 50 dp of left padding, for example 100 px at density 2.0.
	            titleTextView.setPadding(padding, 0, 0, 0);
	        }  
    }
    
    private void getTriggerIntentExtras()
    {
    	LOG.d("getTriggerIntentExtras()");
    	
    	Intent intent = getIntent();
    	// -1 is the default when the activity was not started with this extra, and onCreate treats
    	// it as "no forced section".
    	m_goToSelectItem = intent.getIntExtra("NAVIGATION_DRAWER_SELECTITEM", -1);
    	m_gcmUrlParam = intent.getStringExtra("GCM_URL_PARAM");
    }
    
    private void initDisplayMetrics()
    {
    	LOG.d("initUIComponent()");
    	  
    	m_displayMetrics  = getResources().getDisplayMetrics();
        // Converts pixels to dp, for example 1080 px at density 3.0 gives 360 dp, below both size
        // thresholds.
        m_dpWidth = m_displayMetrics.widthPixels / m_displayMetrics.density;
        
        LOG.i("displayMetrics:" + m_displayMetrics);
        LOG.i("dpWidth:" + m_dpWidth);
    }
    
    private void initUIComponent()
    {
    	LOG.d("initUIComponent()");
    	  
    	m_DrawerLayout = (DrawerLayout) findViewById (R.id.drawer_layout);
        m_DrawerList = (ListView) findViewById(R.id.left_drawer);
        
        // Set the list's click listener
        m_DrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // The adapter reads m_PlanetTitles and m_ItemsCount, so both must be set before this call.
        m_simadapt = initSimpleAdapter();
        m_DrawerList.setAdapter(m_simadapt);
        m_DrawerList.setOnItemClickListener(new DrawerItemClickListener());

        m_DrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                m_DrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
                )
        {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // Invalidating makes the framework call onPrepareOptionsMenu again, so the cart
                // badge is redrawn whenever the drawer settles.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        m_DrawerLayout.setDrawerListener(m_DrawerToggle);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	LOG.d("onCreateOptionsMenu()");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_navigation_drawer, menu);

        //設定右上角會員中心Action Bar按鈕事件
        menu.getItem(POSITION_MEMBERCENTER_MENU).getActionView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener sits on the action view itself, so this id check runs against that
                // view's id. A user who is not logged in gets the login dialog and the current
                // fragment stays in place.
                if (view.getId() == R.id.action_member_center)
                {
                    if (!UserInfo.HaveLogin(getApplicationContext())) {
                        createAlertDialog_needlogin();
                        if (m_NeedLogin_Dialog != null)
                            m_NeedLogin_Dialog.show();
                    }
                    else
                    {
                        FlurryAgent.onEvent ("UI_PAGE_home_TARGET_click_memeber");

                        selectItem (POSITION_MEMBER_CENTER_FRAGMENT);
                    }
                }
            }
        });

        //設定右上角購物車Action Bar按鈕事件
        menu.getItem(POSITION_SHOPPINGCART_MENU).getActionView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the cart section; unlike the member button, this needs no login check.
                if (view.getId() == R.id.action_shopping_cart)
                {
                    FlurryAgent.onEvent ("UI_PAGE_home_TARGET_click_shoppingcart");
                    selectItem(POSITION_SHOPPING_CART_FRAGMENT);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	LOG.d("onPrepareOptionsMenu()");
    	
    	//計算購物車內數量
    	RelativeLayout cartLayout = (RelativeLayout)menu.findItem(R.id.action_shopping_cart).
    						  getActionView();
    	// The badge TextView lives inside the cart item's custom action layout, so it is reached
    	// through getActionView.
    	TextView textView = (TextView)cartLayout.findViewById
    						(R.id.actionbar_notifcation_textview);
    	
    	// Examples: 5 shows "5" with 7 dp padding, 42 shows "42" with 3 dp padding, 150 shows
    	// "99+" with 1 dp padding, and 0 hides the badge.
    	if (m_ItemsCount > 0 && m_ItemsCount < 100)
    	{
	    	textView.setText(String.valueOf(m_ItemsCount)); 
	    	setNumberTextViewPadding(textView);
    	}
    	else if (m_ItemsCount > 99)
    	{    		
    		textView.setText(m_overHundred);
    		setNumberTextViewPadding(textView);
    	}
    	else
    		textView.setVisibility(TextView.INVISIBLE);
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // The analytics event is logged for every menu item, before the toggle check decides what
        // the item was.
        LOG.d("onOptionsItemSelected()");

        /**< Flurry - */
        FlurryAgent.onEvent ("UI_PAGE_home_TARGET_click_slide_menu");
    	
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (m_DrawerToggle.onOptionsItemSelected(item))
            return true;
        
        // Reached only when the toggle did not handle the item, that is, for anything other than
        // the home button.
        switch(item.getItemId())
        {
        case R.id.action_member_center:
        	selectItem(POSITION_MEMBER_CENTER_FRAGMENT);
            return true;
        case R.id.action_shopping_cart:
        	selectItem(POSITION_SHOPPING_CART_FRAGMENT);
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    public static Boolean isLocationEnabled(Context context)
    {
		// From API 28 the LocationManager answers directly. Older versions read the secure
		// LOCATION_MODE setting, where a missing value defaults to OFF and so counts as disabled.
		if (Build.VERSION.SDK_INT >= 28)
		{
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		    return lm.isLocationEnabled();
		}
		else
		{
			int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE
			        ,Settings.Secure.LOCATION_MODE_OFF);

		    return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
    }

    private void selectItem(int fragPosId)
    {
    	LOG.d("selectItem()");

    	// fragment is set in every switch branch except the kiosk early exits; in those exits
    	// fragTra is also left null, so nothing is replaced.
    	Fragment fragment = null;
    	// the kiosk page opens its own transaction once the settings checks pass
    	FragmentTransaction fragTra = (fragPosId != POSITION_KIOSKS_PRINT_FRAGMENT)?
    								   getSupportFragmentManager ().beginTransaction():null;
    	// Empty strings are what the Home and Kiosk fragments receive when there is no share data
    	// or m_boCheckShare is false.
    	String shareImagePath = "";
        String shareImageID = "";

    	switch (fragPosId)
        {
        case POSITION_HOME_FRAGMENT:
            FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_home");  //"SlideMenu_HOME"

            // The share extras come from the intent that launched this activity, so they remain
            // readable on every later home or kiosk selection.
            Bundle bundle = getIntent ().getExtras ();
            if (bundle != null)
            {
                bundle.getInt ("START_BY_SHARE");  //0為沒有分享們資料
                //有了image資料 進入 home fagment
                if (m_boCheckShare) {
                    shareImagePath = bundle.getString("SHARE_IMSGE_PATH", "");
                    shareImageID = bundle.getString("SHARE_IMSGE_ID", "");
                }
            }
            fragment = new HomeFragment (shareImagePath, shareImageID);
            break;
        case POSITION_MEMBER_CENTER_FRAGMENT:
            // Without a login, home is placed under the login dialog, and fragPosId is rewritten
            // so that the check mark, title and m_position all follow home.
            if (!UserInfo.HaveLogin(getApplicationContext()))
            {
                //需要輸入帳號密碼
                fragment = new HomeFragment();
                fragPosId = POSITION_HOME_FRAGMENT;
                createAlertDialog_needlogin();
                if (m_NeedLogin_Dialog != null)
                    m_NeedLogin_Dialog.show();
            }
            else
            {
                FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_member");

                fragment = new MemberCenterFragment();
            }
            break;
        case POSITION_SHOPPING_CART_FRAGMENT:
            FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_shoppingcart");

            fragment = new ShoppingCartFragment ();
            break;
        // Same login fallback as the member center; with a login, the fragment gets the order type
        // last set through setOrderType.
        case POSITION_ORDER_TRACKING_FRAGMENT:
            if (!UserInfo.HaveLogin(getApplicationContext()))
            {
                //需要輸入帳號密碼
                fragment = new HomeFragment();
                fragPosId = POSITION_HOME_FRAGMENT;
                createAlertDialog_needlogin();
                if (m_NeedLogin_Dialog != null)
                    m_NeedLogin_Dialog.show();
            }
            else
            {
                FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_order");

                fragment = new OrderTrackingFragment(m_orderType);
            }
            break;
        case POSITION_PRINT_PRICE_FRAGMENT:
            FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_price");

            fragment = new PrintPriceFragment();
            break;
        case POSITION_KIOSKS_PRINT_FRAGMENT:
            // Q and later: the write-settings permission is needed first;
            // 8.1 to 9: location must be switched on first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                    if (!Settings.System.canWrite (this))
                    {
                        Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData (Uri.parse ("package:" + this.getPackageName ()));
                        startActivityForResult (intent, JumpRequest.WRITE_SETTING_REQUEST);
                        // Breaking here leaves fragTra null, so only the drawer closes.
                        // onActivityResult then only reports a setting that is still off, and the
                        // kiosk page opens on a later selection once the check passes.
                        break;
                    }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                if (!isLocationEnabled(this))
                {
                    Intent intent = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivityForResult (intent, JumpRequest.LOCATION_SETTING_REQUEST);
                    break;
                }
            }

            // The transaction starts only after the checks above have passed.
            fragTra = getSupportFragmentManager ().beginTransaction ();

            FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_kiosk");

            bundle = getIntent().getExtras ();
            if (bundle != null) 
    		{
    			bundle.getInt ("START_BY_SHARE"); // 0為沒有分享們資料
    			if (m_boCheckShare) {
                    shareImagePath = bundle.getString("SHARE_IMSGE_PATH", "");
                    shareImageID = bundle.getString("SHARE_IMSGE_ID", "");
                }
    		}
            
    		fragment = new KioskPrintFragment (shareImagePath, shareImageID);
            break;
        case POSITION_ABOUT_FRAGMENT:
            FlurryAgent.onEvent ("UI_PAGE_slide_menu_TARGET_click_about");

            fragment = new AboutFragment ();
            break;
        default:
            fragment = new HomeFragment();
            break;
        }

        // fragTra is null only when the kiosk branch stopped at a settings redirect.
        if (fragTra != null)
        {
            fragTra.replace (R.id.content_frame, fragment);
            fragTra.commit ();

            // Highlight the selected item and update the title
            m_DrawerList.setItemChecked(fragPosId, true);

            // Home shows the app name instead of its drawer title, and onBackPressed relies on
            // that to tell whether home is showing.
            if (fragPosId == POSITION_HOME_FRAGMENT)
                setTitle(getResources().getString(R.string.app_name));
            else
                setTitle(m_PlanetTitles[fragPosId]);

            m_position = fragPosId;
        }

        // The drawer closes on every path, including a settings redirect.
        m_DrawerLayout.closeDrawer(m_DrawerList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /**< 從別的activity回來時呼叫 */
        switch(requestCode)
        {
            // The write-settings screen reports no result of its own, so the permission is checked
            // again and a toast is shown if it is still missing.
            case JumpRequest.WRITE_SETTING_REQUEST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!Settings.System.canWrite (this))
                    {
                        Toast.makeText (this, R.string.allow_setting, Toast.LENGTH_LONG).show ();
                    }
                }

                break;
            // As above, location is checked again on return and a toast asks the user to switch it
            // on if it is still off.
            case JumpRequest.LOCATION_SETTING_REQUEST: // back from the location settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                {
                    if (!isLocationEnabled(this))
                    {
                        Toast.makeText (this, R.string.open_gps, Toast.LENGTH_LONG).show ();
                    }
                }
                break;


            default:
                break;
        }
        // FragmentActivity forwards results to fragments from here, so requests started by
        // fragments still reach them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setTitle(CharSequence title)
    {
    	LOG.d("setTitle()");
    	
        this.m_Title = title;
        getActionBar().setTitle(this.m_Title);     
        
	            // The platform title view is found by name to resize it. Example: 800 px at
	            // density 2.0 is 400 dp, so the size stays unchanged; 720 dp and up gets 34 sp,
	            // and 600 to 719 dp gets 26 sp.
	            TextView titleTextView = (TextView) findViewById(Resources.getSystem().getIdentifier 
				      ("action_bar_title", "id", "android"));  

	            if (m_dpWidth >= 720)
	            {
	            	titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
	            }
	            else if (m_dpWidth >= 600)
	            {
	            	titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
	            }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // syncState matches the toggle icon to the drawer's restored open or closed state.
        super.onPostCreate(savedInstanceState);

        LOG.d("onPostCreate()");
        
        // Sync the toggle state after onRestoreInstanceState has occurred.
        m_DrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        LOG.d("onConfigurationChanged()");
        
        // Pass any configuration change to the drawer toggle
        m_DrawerToggle.onConfigurationChanged(newConfig);
    }
    
    //the listener for clicking the Navigation Drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            LOG.d("onItemClick()");

            // The list position is used directly as the fragment position, relying on the drawer
            // order matching the POSITION constants.
            selectItem(position);
            
        }
    }
    
    private class NavigateSimpleAdapter extends SimpleAdapter
    {
    	
    	public NavigateSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to)
    	{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {

			// The base class binds the image, title and number; only the cart row with a positive
			// count gets an oval background sized to the width bucket and digit-based padding.
			View view = super.getView(position, convertView, parent);
	        TextView textView = (TextView)view.findViewById(R.id.drawer_list_item_number);
			
			// the shopping cart row shows its item count on an oval background
			if(position == POSITION_SHOPPING_CART_FRAGMENT && m_ItemsCount > 0)
		    {  
		        if (m_dpWidth >= 720)
		        {
		        	textView.setBackgroundResource(R.drawable.shape_oval_amount_bg_sw720dp);
		        }
		        else if (m_dpWidth >= 600)
		        {
		        	textView.setBackgroundResource(R.drawable.shape_oval_amount_bg_sw600dp);
		        }
		        else
		        {
		        	textView.setBackgroundResource(R.drawable.shape_oval_amount_bg);
		        }
		        
		        setNumberTextViewPadding(textView);
		    }
				
  			return view;
		}
    	
    }
    
    public SimpleAdapter initSimpleAdapter()
    {
    	LOG.d("initSimpleAdapter()");
    	  
    	// from and to pair up by index, so each map key is bound to the view id at the same
    	// position.
    	String[] from = new String[]{"image","title","number"};
        int[] to = new int[]{R.id.drawer_list_item_image,
                             R.id.drawer_list_item_title,
                             R.id.drawer_list_item_number};

        List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
        Map<String, Object> map = null;

        m_TypedArray = getResources().obtainTypedArray(R.array.drawer_images_array);
        // 获取索引数
        int len = m_TypedArray.length();
        m_PlanetImages = new int[len];
        for (int i = 0; i < len; i++)
        {
            // 0 is stored for any entry that is not a resource reference.
            m_PlanetImages[i] = m_TypedArray.getResourceId(i, 0);
        }
        
        m_TypedArray.recycle();
        
        // The loop runs over the titles, so the images array needs at least as many entries, or
        // m_PlanetImages[i] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < m_PlanetTitles.length; i++)
        {
            map = new HashMap<String, Object>();

            // SimpleAdapter binds a String to an ImageView by parsing it as a resource id first,
            // so the id works when stored as text.
            map.put("image", Integer.toString(m_PlanetImages[i]));
            map.put("title", m_PlanetTitles[i]);

            // Only the cart row gets a "number" entry, and only for a positive count; rows without
            // one are bound to empty text.
            if (i == POSITION_SHOPPING_CART_FRAGMENT)
            {
            	if (m_ItemsCount > 0 && m_ItemsCount < 100)
            		map.put("number", m_ItemsCount);
            	else if (m_ItemsCount > 99)
                    map.put("number", m_overHundred);
            }
            
           data.add(map);
        }
        
		return new NavigateSimpleAdapter
				   (this, data, R.layout.drawer_list_item, from, to);
    }
    
    private void queryShoppingCartItemsCount()
    {
    	LOG.d("queryShoppingCartItemsCount()");
    	
    	//計算購物車內項目數量
		Cursor shoppingCartCursor = 
				 m_ShoppingCartDbAdapter.queryMyDb();
		// A null cursor leaves the count at its previous value, which is 0 on first creation.
		if(shoppingCartCursor != null)
		{
			m_ItemsCount = shoppingCartCursor.getCount();
			shoppingCartCursor.close();
		}
		// The database adapter is closed right after this single query; later updates arrive
		// through updateUIShoppintCartItemsCount instead.
		m_ShoppingCartDbAdapter.close();
    }
    
    
    // left padding of the count text, depending on its number of digits
    private void setNumberTextViewPadding(TextView textView)
    {
        // dp values are scaled to pixels, for example 7 dp at density 3.0 gives 21 px. A count of
        // 0 leaves the padding unchanged.
        float density = m_displayMetrics.density;

        if (m_ItemsCount > 0 && m_ItemsCount < 10)
        {
            textView.setPadding((int)(m_paddingPixelOne * density), 0, 0, 0);
        }
        else if (m_ItemsCount > 9 && m_ItemsCount < 100)
		{
			textView.setPadding((int)(m_paddingPixelTwo * density), 0, 0, 0);			
		}
		else if (m_ItemsCount > 99)
		{			
			textView.setPadding((int)(1 * density), 0, 0, 0);
		}
    }
    
    /**
	 * Builds the dialog that asks the user to log in or register.
	 * **/
	private void createAlertDialog_needlogin()
	{
		LOG.d("createAlertDialog_needlogin()");
		
		// The dialog is built only on the first call; later calls return at once and the caller
		// shows the existing instance.
		if (m_NeedLogin_Dialog == null)
		{
			m_NeedLogin_Dialog = new Dialog(NavigationDrawerActivity.this);
			m_NeedLogin_Dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
			// Touches outside the dialog do not dismiss it; the three buttons do.
			m_NeedLogin_Dialog.setCanceledOnTouchOutside (false);
			m_NeedLogin_View = getLayoutInflater().inflate(R.layout.dialog_need_login, null);
			
			m_Register_Button = (Button) m_NeedLogin_View.findViewById(R.id.m_Register_Button);
			m_Register_Button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FlurryAgent.onEvent ("UI_PAGE_preview_TARGET_click_register");
					// The extra tells MemberActivity which page to open; its result comes back to
					// onActivityResult under the register or login request code.
					Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
					// go to the register page
					intent.putExtra("BUNDLE_M_FROM_WHERE", MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_REGISTER_PAGE.toString());

					
					startActivityForResult(intent, JumpRequest.OPEN_REGISTER_PAGE_REQUEST);
					m_NeedLogin_Dialog.dismiss();
				}
			});
			
			m_Login_Button = (Button) m_NeedLogin_View.findViewById(R.id.m_Login_Button);
			m_Login_Button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
					// go to the login page
					intent.putExtra("BUNDLE_M_FROM_WHERE", MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_LOGIN_PAGE.toString());
					
					startActivityForResult(intent, JumpRequest.OPEN_LOGIN_PAGE_REQUEST);
					m_NeedLogin_Dialog.dismiss();
					
				}
			});
			
			m_Cancel_Button = (Button) m_NeedLogin_View.findViewById(R.id.m_Cancel_Button);
			m_Cancel_Button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_NeedLogin_Dialog.dismiss();
				}
			});

			m_NeedLogin_Dialog.setContentView(m_NeedLogin_View);
			
		}
		
		
	}
	
	
	//外部切換首頁
	public void setSelectItem(int pos)
	{
		LOG.d("setSelectItem()");
		
		// Lets fragments switch sections through the same path as a drawer tap, including its
		// login and settings checks.
		selectItem(pos);
	}
	
	//訂單已用
	public void setOrderType(int type)
	{
		LOG.d("setOrderType()");
		  
		// Takes effect the next time order tracking is created by selectItem.
		m_orderType = type;
	}
	
	public void setMemberLogout(Fragment fragment)
	{
		LOG.d("setMemberLogout()");
		  
		// The cast throws ClassCastException for any other fragment type. Once the field is
		// non-null, every back press takes the RESULT_OK branch of onBackPressed.
		m_memberCenterFragment = (MemberCenterFragment)fragment;
		
	    onBackPressed();
	}
		
	public void setOnBackPressed()
	{
	   	LOG.d("setOnBackPressed()");
	  
		onBackPressed();
	}
		
	public void setSelectPrintCheck(int returnResult)
	{
		LOG.d("setSelectPrintCheck()");
		LOG.i("result:"+returnResult);
		  
		// Any other result value leaves the current section unchanged.
		if (returnResult == JumpRequest.ADD_TO_SHOPPING_CART)
		{
			selectItem(POSITION_SHOPPING_CART_FRAGMENT);
		}
		else if (returnResult == JumpRequest.CANCEL_PRINT)
		{
			selectItem(POSITION_HOME_FRAGMENT);
		}
	}
	
	/***
	 * to refresh shopping cart shape, when we abort some item. then count down.
	 * @param num the number of items in the shopping cart
	 */
	public void updateUIShoppintCartItemsCount(int num)
	{
		LOG.d("updateUIShoppintCartItemsCount()");
		  
		//update the number of items in shopping cart.
		m_ItemsCount = num;
    	// The adapter's data maps hold a snapshot of the count, so the adapter is rebuilt for the
    	// drawer badge, and the menu is invalidated for the action-bar badge.
    	m_simadapt = initSimpleAdapter();
    	m_DrawerList.setAdapter(m_simadapt);
    	// make action bar onPrepareOptionsMenu can be called!
    	invalidateOptionsMenu();
	}
	
	public String getGcmUrlParam() {
		// Holds the GCM_URL_PARAM extra read at creation, or whatever setGcmUrlParam stored later.
		return m_gcmUrlParam;
	}

	public void setGcmUrlParam(String m_gcmUrlParam) {
		this.m_gcmUrlParam = m_gcmUrlParam;
	}


    private ActionBarDrawerToggle setupDrawerToggle() {
        return null;
    }

    @SuppressLint ("NewApi")
    void CheckPermission()
    {
    	// Runtime permission checks exist only from API 23. All missing permissions are requested
    	// together in one call, with code 2 when location or network state is among them and 1
    	// otherwise.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
	    	List<String> missingPermissions = new ArrayList<String>();
	    	int requestCode = 1;
	    	int permissionCheck = checkSelfPermission ( Manifest.permission.ACCESS_FINE_LOCATION );
	        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	        {
	            //request the permission.
	            missingPermissions.add (Manifest.permission.ACCESS_FINE_LOCATION);
	            requestCode = 2;
	        }

	        permissionCheck = checkSelfPermission ( Manifest.permission.ACCESS_NETWORK_STATE );
	        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	        {
	            //request the permission.
	            missingPermissions.add (Manifest.permission.ACCESS_NETWORK_STATE);
	            requestCode = 2;
	        }

	        // Storage does not change the request code. Examples: only storage missing gives code
	        // 1, and location plus storage missing gives code 2.
	        permissionCheck = this.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );
	        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	        {
	            //request the permission.
	            missingPermissions.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }

	        if (!missingPermissions.isEmpty ())
	        {
	            // Every missing permission is requested together in one prompt; nothing is
	            // requested when all three are already granted.
	            requestPermissions (missingPermissions.toArray (new String[missingPermissions.size ()]), requestCode);
	        }
        }
    }
}
