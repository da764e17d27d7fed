/*
 * Hosts the member center screen in two stacked web views: a plain WebView for outside pages and a
 * HitiWebView for member pages, with button handlers choosing which one shows and what it loads.
 * On creation, setupWebView configures both views. Once READ_PHONE_STATE is granted, or straight
 * away before Android M, loadUrl_dispatcher opens the member info page. Pages talk back through
 * JavaScript alerts carrying an attribute marker and a content marker; WatchWebChromeClient parses
 * these to go back, show dialogs or log the user in or out. HitiWebView events arrive through
 * OnHitiWebViewListener, which drives the shared progress bar and opens mail, browser, video or
 * download-center dialogs. Flurry sessions run from onStart to onStop, and onDestroy tears the
 * WebView down.
 */
package com.evreza.ui.navigation.drawer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.evreza.AppInfo.AppInfo;
import com.evreza.debug.LogManager;
import com.evreza.jni.hello.Hello;
import com.evreza.jumpinfo.JumpInfoUtility;
import com.evreza.likoda.MemberActivity;
import com.evreza.likoda.R;
import com.evreza.likoda.VideoViewActivity;
import com.evreza.ui.hitiwebview.HitiWebView;
import com.evreza.ui.hitiwebview.HitiWebViewListener;
import com.evreza.utility.Install.ZIP_AND_COPY_INSTALLER_ERROR;
import com.evreza.utility.UserInfo;
import com.evreza.utility.UtilityConstant;
import com.evreza.web.download.WEB_DOWNLOAD_ERROR;

public class MemberCenterFragment extends Fragment
{
    /**
     * Static logger created in onCreate by initLogManager; every logging path, including the
     * static onKeyDown, depends on onCreate having run first, or LOG is still null.
     */
    private static LogManager LOG = null;

    /**
     * Static so the static onKeyDown can reach it without an instance; set in setupWebView and
     * nulled in onDestroy after stopWebView, which makes onKeyDown's null check fail once the
     * fragment is gone.
     */
    private static WebView m_WebView = null;
    private ProgressBar m_WebViewLoadProgressBar = null;
    /**
     * Bundled asset page that ClearWebView and ClearHitiWebView load into the plain WebView in
     * place of a page that failed to load.
     */
    private static final String NO_CONNECTION_PATH = "file:///android_asset/LIKODA_NO_CONNECTION/interneterror.html";
    /**
     * Shows the member pages (preferential, reward points, member info); its page, error and
     * action events come back through m_OnHitiWebViewListener.
     */
    private HitiWebView m_HitiWebView = null;
    private OnHitiWebViewListener m_OnHitiWebViewListener = null;
    
    /**
     * initUIComponent hides this title bar and three of the five buttons; the reward-points and
     * member-info buttons keep whatever visibility the layout gives them.
     */
    private RelativeLayout m_RelativeLayout_title = null;
    private ImageButton m_PreferentialButton = null;
    private ImageButton m_RewardPointsQureyButton = null;
    private ImageButton m_FanpageButton = null;
    private ImageButton m_MemberInfoButton = null;
    private ImageButton m_RecommendedAPPButtom = null;    
    
    /**
     * Selects what loadUrl_dispatcher loads; it is only assigned here, so the dispatcher always
     * takes the GO_TO_MEMBER branch.
     */
    private MemberActivity.MEMBER_ACTIVITY_LOAD_PATH m_iFromWhere = MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_MEMBER;
    
    /**
     * Markers inside JavaScript alert text: for "SERVER_RESPONSE_Attr:5_Content:hello",
     * getServerResponseAttr yields 5 and getServerResponseContent yields "hello".
     */
    private final String SERVER_RESPONSE_ATTR = "SERVER_RESPONSE_Attr:";
    private final String SERVER_RESPONSE_CONTENT = "_Content:";
    
    /**
     * Any URL the plain WebView is about to follow that contains this marker is opened outside the
     * app, using only the text after the marker as the target address.
     */
    private final String LIKODA_AD_URL = "LIKODA_AD_URL_";
    /**
     * Loaded into the plain WebView by onFanpageButtonClick.
     */
    private final String FANPAGE_PATH = "http://www.facebook.com/ExampleFanpage";
    
    /**
     * Host activity, set in onAttach; receives back presses requested by page alerts and logout
     * requests from onUserLogout.
     */
    private NavigationDrawerActivity m_NavigationDrawerActivity = null;
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	
    	// The cast throws ClassCastException if the fragment is attached to any other activity
    	// type, so this fragment can only live inside NavigationDrawerActivity.
    	m_NavigationDrawerActivity = (NavigationDrawerActivity) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before any LOG call; onCreate precedes onCreateView, so the logging in
        // initUIComponent and setupWebView paths finds LOG ready.
        initLogManager();
        LOG.d("onCreate()");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        LOG.d("onCreateView()");
        
        // Inflated with a null parent, so the layout root's layout_* attributes have no parent to
        // resolve against and the container decides the final size.
        View rootView = inflater.inflate(R.layout.activity_member, null);
        
        // Init UI component.
        initUIComponent(rootView);
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LOG.d("onActivityCreated()");
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        LOG.d("onStart()");
        
        // Flurry is initialised and a session opened on every start; onStop ends the session, so a
        // session covers the time the fragment is visible.
        FlurryAgent.setLogEnabled(true);
        
        FlurryAgent.init(getActivity(), "FLURRY_API_KEY");
        FlurryAgent.onStartSession(getActivity(), "FLURRY_API_KEY");        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        LOG.d("onResume()");
        
        // Logged on every resume, so returning to the screen from another app counts again.
        FlurryAgent.onEvent("UI_PAGE_main_TARGET_go_to_member");
    }
    
    @Override
    public void onPause()
    {
        LOG.d("onPause()");
        super.onPause();
    }
    
    @Override
    public void onStop()
    {
        LOG.d("onStop()");
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        LOG.d("onDestroy()");
        // stopWebView needs the live m_WebView reference to stop, detach and destroy it, so it has
        // to run before the field is cleared.
        stopWebView();
        m_WebView = null;
        super.onDestroy();
    }

    /**
     * initLogManager
     */
    private void initLogManager()
    {
        // Log level is read from a string resource; a value that is not an integer makes parseInt
        // throw NumberFormatException and onCreate fail.
        int iLevel = Integer.parseInt(getString(R.string.MemberCenterFragment_DEBUG_LOG));
        
        String strTag = this.getClass().getSimpleName();
        
        // The tag becomes, for example, "MyLog: MemberCenterFragment".
        LOG = new LogManager(iLevel, "MyLog: " + strTag);
    }
    
    /*
     * HITI Private Methods.
     */
    /**
     * initUIComponent
     */
    private void initUIComponent(View rootView)
    {
        // Each listener passes its button as v to the public handler, so DecideEditButtonState can
        // switch on v.getId().
        m_PreferentialButton = (ImageButton) rootView.findViewById(R.id.m_PreferentialButton);
        m_PreferentialButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onPreferentialButtonClicked(v);
            }
        });
        
        m_RewardPointsQureyButton = (ImageButton) rootView.findViewById(R.id.m_RewardPointsQureyButton);
        m_RewardPointsQureyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onRewardPointsQureyButtonClicked(v);
            }
        });
        
        m_FanpageButton = (ImageButton) rootView.findViewById(R.id.m_FanpageButton);
        m_FanpageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onFanpageButtonClick(v);
            }
        });
        
        m_MemberInfoButton = (ImageButton) rootView.findViewById(R.id.m_MemberInfoButton);
        m_MemberInfoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onMemberInfoButtonClick(v);
            }
        });
        
        m_RecommendedAPPButtom = (ImageButton) rootView.findViewById(R.id.m_RecommendedAPPButtom);
        m_RecommendedAPPButtom.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onRecommendedAPPButtomClick(v);
            }
        });
        // Title bar hidden together with the preferential, fan page and recommended-app buttons;
        // their handlers still exist and are reachable only if the views are shown elsewhere.
        m_RelativeLayout_title = (RelativeLayout)rootView.findViewById(R.id.m_RelativeLayout_title);
        m_RelativeLayout_title.setVisibility(View.GONE);
        m_PreferentialButton.setVisibility(View.GONE);
        m_FanpageButton.setVisibility(View.GONE);
        m_RecommendedAPPButtom.setVisibility(View.GONE);
        // Runs last because it may call loadUrl_dispatcher, which calls onMemberInfoButtonClick
        // and then DecideEditButtonState on all five buttons; calling it before they are found
        // would throw NullPointerException.
        setupWebView(rootView);        
    }

    /*
     * HITI Public Methods.
     */
    
    /**
     * onPreferentialButtonClicked(...)
     */
    public void onPreferentialButtonClicked(View v)
    {
        // Logged before any view changes, so the event is recorded even if loading later fails.
        FlurryAgent.onEvent("UI_PAGE_member_TARGET_click_advertisement");
        
        LOG.i("[onPreferentialButtonClicked]");
        
        // Member page goes into the HitiWebView; the plain view is blanked with about:blank so its
        // old page cannot show through, and ends INVISIBLE after the GONE-then-INVISIBLE pair.
        m_HitiWebView.setVisibility(View.VISIBLE);
        m_WebView.loadUrl("about:blank");
        m_WebView.setVisibility(View.GONE);
        m_WebView.setVisibility(View.INVISIBLE);
        
        DecideEditButtonState(v.getId());
        
        // PrepareChangeURL shows the progress bar and sets the plain WebView VISIBLE again, so
        // after this call it is visible with the blank page loaded.
        PrepareChangeURL();
            
        // View mode is set before the load call so the HitiWebView treats the page as a member
        // page.
        m_HitiWebView.SetViewMode(HitiWebView.VIEW_MODE.MEMBER);
        
        m_HitiWebView.LoadPreferential();
    }
    
    /**
     * onRewardPointsQureyButtonClicked(...)
     */
    public void onRewardPointsQureyButtonClicked(View v)
    {
        FlurryAgent.onEvent("UI_PAGE_member_TARGET_click_point_exchange");
        
        LOG.i("[onRewardPointsQureyButtonClicked]");
        
        // Same sequence as the preferential handler: HitiWebView shown, plain view blanked, button
        // icons updated, then the reward points page loaded in MEMBER mode.
        m_HitiWebView.setVisibility(View.VISIBLE);
        m_WebView.loadUrl("about:blank");
        m_WebView.setVisibility(View.GONE);
        m_WebView.setVisibility(View.INVISIBLE);
        
        DecideEditButtonState(v.getId());
        
        PrepareChangeURL();
        
        m_HitiWebView.SetViewMode(HitiWebView.VIEW_MODE.MEMBER);
        
        m_HitiWebView.LoadRewardPointsQurey();
    }
    
    /**
     * onFanpageButtonClick(...)
     */
    public void onFanpageButtonClick(View v)
    {
        FlurryAgent.onEvent("UI_PAGE_member_TARGET_click_facebook");
        
        LOG.i("[onFanpageButtonClick]");
        
        // The reverse switch: the HitiWebView ends GONE and the plain WebView shows the fan page
        // URL.
        m_HitiWebView.setVisibility(View.INVISIBLE);
        m_HitiWebView.setVisibility(View.GONE);
        m_WebView.setVisibility(View.VISIBLE);
        
        DecideEditButtonState(v.getId());
        
        PrepareChangeURL();
        
        m_WebView.loadUrl(FANPAGE_PATH);
    }
    
    /**
     * onMemberInfoButtonClick(...)
     */
    public void onMemberInfoButtonClick(View v)
    {
        FlurryAgent.onEvent("UI_PAGE_member_TARGET_member_profile");
        
        LOG.i("[onMemberInfoButtonClick]");
        
        // Same sequence as the other member-page handlers; loadUrl_dispatcher also calls this
        // method directly at startup with m_MemberInfoButton as v.
        m_HitiWebView.setVisibility(View.VISIBLE);
        m_WebView.loadUrl("about:blank");
        m_WebView.setVisibility(View.GONE);
        m_WebView.setVisibility(View.INVISIBLE);
        
        DecideEditButtonState(v.getId());
        
        PrepareChangeURL();
        
        m_HitiWebView.SetViewMode(HitiWebView.VIEW_MODE.MEMBER);
        
        m_HitiWebView.LoadMemberInfo();
    }
    
    /**
     * onRecommendedAPPButtomClick(...)
     */
    public void onRecommendedAPPButtomClick(View v)
    {
        FlurryAgent.onEvent("UI_PAGE_member_TARGET_go_to_pringo");
        
        LOG.i("[onRecommendedAPPButtomClick]");
        
        // The plain view is made visible, but the target is opened in a separate activity, so the
        // progress bar shown by PrepareChangeURL stays on until the next page event hides it.
        m_HitiWebView.setVisibility(View.INVISIBLE);
        m_HitiWebView.setVisibility(View.GONE);
        m_WebView.setVisibility(View.VISIBLE);
        
        DecideEditButtonState(v.getId());
        
        PrepareChangeURL();
        
        try
        {
        	// The market: scheme is handled by an installed store app; with none present,
        	// startActivity throws ActivityNotFoundException and the web store page is opened
        	// instead.
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.evreza.pringo")));
        }
        catch (ActivityNotFoundException anfe)
        {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.evreza.pringo")));
        }
         
    }
    
    /**
     * Sets all five buttons to their _pressed drawable, then switches only the clicked one to
     * _normal. For iID = R.id.m_FanpageButton the fan page icon ends _normal and the other four
     * _pressed; an unknown id leaves all five _pressed.
     */
    private void DecideEditButtonState(int iID)
    {
        /*
         * Reset
         */
        
        m_PreferentialButton.setImageResource(R.drawable.btn_member_page_count_button_pressed);
        m_RewardPointsQureyButton.setImageResource(R.drawable.btn_member_page_look_up_button_pressed);
        m_FanpageButton.setImageResource(R.drawable.btn_member_page_fb_button_pressed);
        m_MemberInfoButton.setImageResource(R.drawable.btn_member_page_profile_button_pressed);
        m_RecommendedAPPButtom.setImageResource(R.drawable.btn_member_page_pringo_button_pressed);
        
        switch (iID)
        {
            case R.id.m_PreferentialButton:
                m_PreferentialButton.setImageResource(R.drawable.btn_member_page_count_button_normal);
                break;
            case R.id.m_RewardPointsQureyButton:
                m_RewardPointsQureyButton.setImageResource(R.drawable.btn_member_page_look_up_button_normal);
                break;
            case R.id.m_FanpageButton:
                m_FanpageButton.setImageResource(R.drawable.btn_member_page_fb_button_normal);
                break;
            case R.id.m_MemberInfoButton:
                m_MemberInfoButton.setImageResource(R.drawable.btn_member_page_profile_button_normal);
                break;
            case R.id.m_RecommendedAPPButtom:
                m_RecommendedAPPButtom.setImageResource(R.drawable.btn_member_page_pringo_button_normal);
                break;
        }
    }
    
    /**
     * Called by WatchWebViewClient.onReceivedError for connect, timeout, unknown and host-lookup
     * errors, replacing the failed page in the plain view with the asset page.
     */
    private void ClearWebView()
    {
        m_WebView.loadUrl(NO_CONNECTION_PATH);
    }
    
    /**
     * Used by OnHitiWebViewListener for the same four error codes: hides the HitiWebView and shows
     * the asset page in the plain view instead.
     */
    private void ClearHitiWebView()
    {
        m_HitiWebView.setVisibility(View.INVISIBLE);
        m_HitiWebView.setVisibility(View.GONE);
        m_WebView.setVisibility(View.VISIBLE);        
        m_WebView.loadUrl(NO_CONNECTION_PATH);
    }
    
    /**
     * Progress bar turned on here is turned off by onPageFinished or onReceivedError of either
     * view's callbacks.
     */
    private void PrepareChangeURL()
    {
        webViewProgress(true);
        m_WebView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Callers pass only URLs that contain the marker, so iIndex is never -1. For a URL of the form
     * prefix + "LIKODA_AD_URL_" + target, the substring starts 14 characters past iIndex and
     * yields target alone.
     */
    private void ADBrowserInternet(String strUrl)
    {
        // Get the path out.
        int iIndex = strUrl.indexOf(LIKODA_AD_URL);
        String strPath = strUrl.substring(iIndex + LIKODA_AD_URL.length(), strUrl.length());
        LOG.e("strPath:" + strPath);
        
        // Browser to external browser.
        BrowserInternet(strPath);
    }
    
    /**
     * BrowserInternet(...)
     */
    private void BrowserInternet(String strUrl)
    {
        // Any failure, including ActivityNotFoundException when no app handles the parsed URI, is
        // caught and only printed, so the user sees nothing happen.
        LOG.d("BrowserInternet(...)");
        
        try
        {
            @SuppressWarnings("unused")
            Intent oIntent = new Intent();
            
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * webViewProgress(...)
     */
    private void webViewProgress(boolean bIsShow)
    {
        // true shows an indeterminate spinner; false removes the bar from layout with GONE.
        if (bIsShow)
        {
            m_WebViewLoadProgressBar.setVisibility(ProgressBar.VISIBLE);
            m_WebViewLoadProgressBar.setIndeterminate(true);
        }
        else
        {
            m_WebViewLoadProgressBar.setVisibility(ProgressBar.GONE);
        }
    }
    
    /**
     * setupWebView(...)
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View rootView)
    {
        // Both views and the shared progress bar come from the same root view; only the plain
        // WebView gets the settings below.
        m_WebView = (WebView) rootView.findViewById(R.id.m_webView);
        
        m_HitiWebView = (HitiWebView) rootView.findViewById(R.id.m_HitiWebView);
        
        // Progress Bar
        m_WebViewLoadProgressBar = (ProgressBar) rootView.findViewById(R.id.m_WebViewLoadProgressBar);
        
        WebSettings webSettings = m_WebView.getSettings();
        
        webSettings.setSupportZoom(true);
        
        webSettings.setBuiltInZoomControls(true);
        
        // JavaScript must be on because pages send their commands through alert(), which
        // WatchWebChromeClient.onJsAlert parses.
        webSettings.setJavaScriptEnabled(true);
                
        m_HitiWebView.SetAppMode(AppInfo.APP_MODE.LIKODA);

        m_OnHitiWebViewListener = new OnHitiWebViewListener();
        // The listener is kept in a field as well as registered, so it lives as long as the
        // fragment.
        m_HitiWebView.SetHitiWebViewListener(m_OnHitiWebViewListener);        
        
        // WatchWebViewClient drives the progress bar and diverts ad URLs; WatchWebChromeClient
        // handles alert and confirm calls.
        m_WebView.setWebViewClient(new WatchWebViewClient());
        
        m_WebView.setWebChromeClient(new WatchWebChromeClient());
        
        // true clears disk files as well as memory, so each creation fetches pages afresh.
        m_WebView.clearCache(true);
        
        
	    // From Android M the permission is checked at runtime; when it is missing, loading waits
	    // for onRequestPermissionsResult. Before M it was granted at install, so loading starts at
	    // once.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
            int iPermissionResult = getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            
            if (iPermissionResult != PackageManager.PERMISSION_GRANTED)
            {
		        // Request code 2 must match the literal 2 checked in onRequestPermissionsResult;
		        // changing one without the other stops the first page from ever loading.
		        final int PERMISSION_READ_PHONE_STATE_REQUEST_CODE = 2;
		        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE_REQUEST_CODE);
	        }
            else
            {
            	loadUrl_dispatcher();
            }
	    }
	    else
	    {
	    	loadUrl_dispatcher();
	    }
    }
    
    /**
     * loadUrl_dispatcher
     */
    private void loadUrl_dispatcher()
    {
        // Called from setupWebView or from onRequestPermissionsResult after the grant.
        LOG.d("loadUrl_dispatcher()");
        
		switch (m_iFromWhere)
		{
			// Hides the plain view first, then reuses the button handler with m_MemberInfoButton
			// as v, so the icons end exactly as after a user tap on member info.
			case GO_TO_MEMBER:				
                m_WebView.setVisibility(View.GONE);
                m_HitiWebView.setVisibility(View.VISIBLE);            
                onMemberInfoButtonClick(m_MemberInfoButton);
				break;
				
			default:
				break;
		}    	
    }
    
    // Parses the numeric attribute that follows the attr marker, up to the content marker if present.
    private int getServerResponseAttr(String strMessage)
    {   
        // Returns -1 when the attr marker is absent. For "SERVER_RESPONSE_Attr:7_Content:abc" the
        // start is 0 + 21 (the marker length) and the end is the content marker's index, giving
        // "7" and so 7; text that is not an integer makes parseInt throw NumberFormatException.
        LOG.d("[getServerResponseAttr] message = " + strMessage);
        LOG.d("[getServerResponseAttr] message.indexOf(strAttr) = " + strMessage.indexOf(SERVER_RESPONSE_ATTR));
        LOG.d("[getServerResponseAttr] strAttr.length() = " + SERVER_RESPONSE_ATTR.length());
        LOG.d("[getServerResponseAttr] message.indexOf(SERVER_RESPONSE_CONTENT) = " + strMessage.indexOf(SERVER_RESPONSE_CONTENT));
        
        String iRet = null;
        if (strMessage.contains(SERVER_RESPONSE_ATTR))
        {
            if (strMessage.indexOf(SERVER_RESPONSE_CONTENT) != -1)
            {
                iRet = strMessage.substring(strMessage.indexOf(SERVER_RESPONSE_ATTR) + SERVER_RESPONSE_ATTR.length(),
                    strMessage.indexOf(SERVER_RESPONSE_CONTENT));
            }
            else
            {
                iRet = strMessage.substring(strMessage.indexOf(SERVER_RESPONSE_ATTR) + SERVER_RESPONSE_ATTR.length(),
                    strMessage.length());
            }
            
            // parseInt runs twice, once for the log and once for the return; spaces around the
            // number also make it throw.
            LOG.i("iRet", String.valueOf(Integer.parseInt(iRet)));
            return Integer.parseInt(iRet);
        }
        
        return -1;
    }
    
    /**
     * Returns everything after the first content marker, e.g. "abc" from "..._Content:abc", or
     * null when there is no marker; the null then becomes a dialog message.
     */
    private String getServerResponseContent(String strMessage)
    {
        String strRet = null;
        if (strMessage.contains(SERVER_RESPONSE_CONTENT))
        {
            strRet = strMessage.substring(strMessage.indexOf(SERVER_RESPONSE_CONTENT) + SERVER_RESPONSE_CONTENT.length(),
                strMessage.length());
            
            LOG.i("strRet", strRet);
        }
        
        return strRet;
    }
    
    /**
     * Passes this fragment to the host activity, which carries out the logout.
     */
    public void onUserLogout()
    {
    	m_NavigationDrawerActivity.setMemberLogout(this);
    }
    
    /**
     * OK asks JumpInfoUtility to jump to the download center; only a result of 1 opens the web
     * store page, and any other result ends there. Cancel just dismisses the dialog.
     */
    public void ShowJumpDialog(final String strMessage, final String strTitle, final int iIconID)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        
        // Setting Dialog Icon
        alertDialog.setIcon(iIconID);
        
        // Setting Dialog Title
        alertDialog.setTitle(strTitle);
        
        // Setting Dialog Message
        alertDialog.setMessage(strMessage);
        
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // getActivity() is read when the button is pressed, not when the dialog is
                    // built.
                    int iJumpResult = JumpInfoUtility.JumpPringoDownloadCenter(getActivity());

                    LOG.i("StartDownloadCenter", "m_bGoToPringoDownloadCenter = true");
                    LOG.i("StartDownloadCenter", "iJumpResult = " + iJumpResult);

                    if (iJumpResult == 1)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.evreza.pringo"));

                        startActivity(intent);
                    }
                }
            });
        
        // Setting Cancel Button
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        
        // Show Alert Message
        alertDialog.show();
    }
    
    /**
     * Same behaviour as webViewProgress, but the bar is passed in; OnHitiWebViewListener uses this
     * form.
     */
    void WebViewProgress(boolean bIsShow, ProgressBar oProgressbar)
    {
        if (bIsShow)
        {
            oProgressbar.setVisibility(ProgressBar.VISIBLE);
            oProgressbar.setIndeterminate(true);
        }
        else
        {
            oProgressbar.setVisibility(ProgressBar.GONE);
        }
    }
    
    /**
     * Used by OnHitiWebViewListener.onJsAlert; the OK button only closes the dialog, and oJsResult
     * is not touched here.
     */
    public void ShowJSAlertDialog(String strMessage, JsResult oJsResult)
    {
        AlertDialog.Builder oAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        oAlertDialogBuilder.setMessage(strMessage);
        oAlertDialogBuilder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {}
        });
        oAlertDialogBuilder.show();
    }

    /**
     * Settles the page's confirm() call: OK calls confirm(); the neutral Cancel button or backing
     * out of the dialog calls cancel(). A button click dismisses rather than cancels, so each path
     * resolves the JsResult once.
     */
    public void ShowJSConfirmDialog(String strMessage, final JsResult oJsResult)
    {
        AlertDialog.Builder oAlertDialogBuilder = new AlertDialog.Builder(getActivity());

        oAlertDialogBuilder.setMessage(strMessage);
        
        oAlertDialogBuilder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                LOG.e("ShowJSConfirmDialog: setPositiveButton");
                
                oJsResult.confirm();
            }
        });
        
        // Setting Neutral "Cancel" Button
        oAlertDialogBuilder.setNeutralButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                LOG.e("ShowJSConfirmDialog: setNeutralButton");
                
                // Cancel.
                oJsResult.cancel();
            }
        });
        
        // Cancel listener
        oAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                LOG.e("ShowJSConfirmDialog: OnCancelListener");
                
                oJsResult.cancel();
            }
        });
        
        oAlertDialogBuilder.show();
    }
    
    /**
     * Four strings are passed under fixed bundle keys to VideoViewActivity, which is started for a
     * result with request code 39.
     */
    public void ShowExternalVideoView(String strVideoUrl, String strVideoID, String strVideoCountry, String strVideoWatchPoint)
    {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_MSG_AD_VIDEO_PATH", strVideoUrl);
        bundle.putString("BUNDLE_MSG_AD_VIDEO_ID", strVideoID);
        bundle.putString("BUNDLE_MSG_AD_VIDEO_COUNTRY", strVideoCountry);
        bundle.putString("BUNDLE_MSG_AD_VIDEO_WATCH_POINT", strVideoWatchPoint);
        intent.putExtras(bundle);
        startActivityForResult(intent, 39);
    }

    /**
     * Removes the first "mailto:" and sends the rest as the recipient. The second EXTRA_EMAIL put
     * replaces the first under the same key, so the array form is what the mail app receives.
     */
    void MailInternet(String strUrl)
    {
        try
        {
            String strMailToAddress = strUrl.replaceFirst("mailto:", "");

            final Intent oSendIntent = new Intent(android.content.Intent.ACTION_SEND);
            oSendIntent.setType("text/plain");

            oSendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strMailToAddress);
            oSendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {strMailToAddress});
            startActivity(Intent.createChooser(oSendIntent, "Send Email"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * onKeyDown
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns true when the key was Back and the WebView could step back in its history,
        // meaning the key was used here; false lets the caller run its own back handling,
        // including after onDestroy has nulled m_WebView.
        LOG.d("onKeyDown()");
        
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_WebView != null && m_WebView.canGoBack())
        {
            LOG.d("WebViewGoBack");
            m_WebView.goBack(); // WebView

            return true;
        }

        return false;
    }
    
    /**
     * stopWebView
     */
    private void stopWebView()
    {
        // Stops loading, detaches the view from its parent, then destroys it. A null parent or a
        // null m_WebView throws inside the try and is only printed and logged.
        LOG.d("stopWebView()");
        
        try
        {
            // Stop WebView
            m_WebView.stopLoading();

            ViewGroup oViewGroup = (ViewGroup) m_WebView.getParent();
            oViewGroup.removeView(m_WebView);

            m_WebView.destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LOG.i("stopWebView Exception:" + e);
        }
    }    
    
    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] strPermissions, int[] iGrantResults)
    {
        // Only request code 2 with a first result of PERMISSION_GRANTED starts loading; a denial
        // or an empty result array leaves both views without a page.
        LOG.d("*******onRequestPermissionsResult()");
        
        if (iRequestCode == 2)
        {
        	if (iGrantResults.length > 0 && iGrantResults[0] == PackageManager.PERMISSION_GRANTED)
        	{
                loadUrl_dispatcher();
        	}   
        }
    }
    
    /**
     * WatchWebViewClient
     */
    private class WatchWebViewClient extends WebViewClient
    {
        /**
         * Ad URLs go to the external browser and return true so this WebView does not load them;
         * other URLs turn the spinner on and defer to the default, which loads them in place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            LOG.d("WatchWebViewClient -> shouldOverrideUrlLoading(...)");
            
            LOG.i("[url] " + url.toString());
            
            if (url.toString().contains(LIKODA_AD_URL))
            {
                // Open in external browser.
                ADBrowserInternet(url.toString());
                return true;
            }
            
            webViewProgress(true);
            
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The spinner is also shown here because not every load passes through
            // shouldOverrideUrlLoading, such as the first loadUrl call.
            LOG.d("WatchWebViewClient -> onPageStarted(...)");
            
            webViewProgress(true);
            
            LOG.i("[url] " + url.toString());
            
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            LOG.d("WatchWebViewClient -> onPageFinished(...)");
            
            // Hides the spinner shown by PrepareChangeURL, shouldOverrideUrlLoading or
            // onPageStarted.
            webViewProgress(false);
            
            LOG.i("[url] " + url.toString());
            
            super.onPageFinished(view, url);            
            
            LOG.i("[onPageFinished] m_iFromWhere = " + String.valueOf(m_iFromWhere));
            LOG.i("[onPageFinished] url = " + url.toString());
        }
        
        @Override
        public void onLoadResource(WebView view, String url)
        {
            LOG.d("onLoadResource()");
       
            super.onLoadResource(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl)
        {
            LOG.d("onReceivedError(...)");
            
            // Only ERROR_CONNECT, ERROR_TIMEOUT, ERROR_UNKNOWN and ERROR_HOST_LOOKUP replace the
            // page with the asset page; the other codes are only named and logged, and a code not
            // listed stays "UNKNOWN".
            String strErrorCode = "UNKNOWN";
            
            webViewProgress(false);
            
            // Deal with error.
            switch (errorCode)
            {
                case WebViewClient.ERROR_CONNECT:
                    strErrorCode = "ERROR_CONNECT";
                    ClearWebView();
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    strErrorCode = "ERROR_FILE_NOT_FOUND";
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    strErrorCode = "ERROR_TIMEOUT";
                    ClearWebView();
                    break;
                case WebViewClient.ERROR_AUTHENTICATION:
                    strErrorCode = "ERROR_AUTHENTICATION";
                    break;    
                case WebViewClient.ERROR_BAD_URL:
                    strErrorCode = "ERROR_BAD_URL";
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    strErrorCode = "ERROR_FAILED_SSL_HANDSHAKE";
                    break;
                case WebViewClient.ERROR_FILE:
                    strErrorCode = "ERROR_FILE";
                    break;
                case WebViewClient.ERROR_IO:
                    strErrorCode = "ERROR_IO";
                    break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    strErrorCode = "ERROR_PROXY_AUTHENTICATION";
                    break;
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    strErrorCode = "ERROR_REDIRECT_LOOP";
                    break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    strErrorCode = "ERROR_TOO_MANY_REQUESTS";
                    break;    
                case WebViewClient.ERROR_UNKNOWN:
                    strErrorCode = "ERROR_UNKNOWN";
                    ClearWebView();
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    strErrorCode = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    strErrorCode = "ERROR_UNSUPPORTED_SCHEME";
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    strErrorCode = "ERROR_HOST_LOOKUP";
                    ClearWebView();
                    break;
            }
            LOG.e("onReceivedError " + strErrorCode + String.valueOf(errorCode));
            LOG.i("onReceivedError " + String.valueOf(errorCode));
        }
    }
    
    /**
     * WatchWebChromeClient
     */
    private class WatchWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
            JsResult oJsResult)
        {
            // Returning true means the WebView shows no native alert; the text is treated as a
            // command from the page.
            LOG.d("onJsAlert(...)");
            
            LOG.i("url = " + url);
            LOG.i("message = " + message);
            
            try
            {
                int iAttr = getServerResponseAttr(message);
                LOG.i("iAttr = " + iAttr);
                
                // Confirmed before acting, so the page's alert() returns right away whichever
                // branch runs.
                oJsResult.confirm();
                
                // Check the Attr value
                switch (iAttr)
                {
                    // -1 means no attr marker, so the raw message is shown as an ordinary alert.
                    case -1:
                        Log.e("ShowJSAlertDialog", message);
                        ShowJSAlertDialog(message, oJsResult);
                        break;
                    case UtilityConstant.SERVER_RESPONSE_BACK_BUTTON_PRESS:
                        m_NavigationDrawerActivity.onBackPressed();
                        break;
                    case UtilityConstant.SERVER_RESPONSE_SHOW_DIALOG:
                        // Shows only the text after the content marker, e.g. "hello" from
                        // "SERVER_RESPONSE_Attr:<code>_Content:hello".
                        ShowJSAlertDialog(getServerResponseContent(message), oJsResult);
                        break;
                    // These three codes are accepted and deliberately ignored.
                    case UtilityConstant.SERVER_RESPONSE_RECEIVE_COUNT:
                    case UtilityConstant.SERVER_RESPONSE_CLEAR_ALL_COOKIE:
                    case UtilityConstant.SERVER_RESPONSE_DISABLE_JAVA_SCRIPT:
                        break;
                    // The content after the marker is stored as the login value through
                    // UserInfo.UserLogin, together with two values from Hello.
                    case UtilityConstant.SERVER_RESPONSE_ACCOUNT_VERIFY:
                        LOG.i("[onJsAlert] iAttr = " + "SERVER_RESPONSE_ACCOUNT_VERIFY");
                        LOG.i("[onJsAlert] Content(message) = " + getServerResponseContent(message));
                        
                        // Save the upload verify code.
                        UserInfo.UserLogin(getActivity(), getServerResponseContent(message),
                            Hello.SayGoodBye(getActivity(), 116),
                            Hello.SayHello(getActivity(), 116));
                        break;
                    case UtilityConstant.SERVER_RESPONSE_USER_LOGOUT:
                        // Deal with user logout.
                        UserInfo.UserLogout(getActivity());
                        LOG.i("[onJsAlert] iAttr = " + "SERVER_RESPONSE_USER_LOGOUT");
                        break;
                    default:
                        LOG.e("iAttr = " + iAttr + " not exist!");
                        break;
                }
            }
            catch (NullPointerException e)
            {
                LOG.e(e);
            }
            
            // Always true, so the WebView never shows its own alert box.
            return true;
        }
        
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
            JsResult result)
        {
            // Returning true tells the WebView the confirm is handled; the page waits until
            // ShowJSConfirmDialog calls confirm() or cancel().
            ShowJSConfirmDialog(message, result);
            return true;
        }
        
        /**
         * Inside this inner class, calls to ShowJSAlertDialog resolve to this copy rather than the
         * fragment's method of the same signature.
         */
        private void ShowJSAlertDialog(String strMessage, JsResult oJsResult)
        {
            AlertDialog.Builder oAlertDialogBuilder = new AlertDialog.Builder(getActivity());
            
            oAlertDialogBuilder.setMessage(strMessage);
            
            oAlertDialogBuilder.setPositiveButton(getString(R.string.OK),
                new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {}
                });
            oAlertDialogBuilder.show();
        }
        
        /**
         * Same behaviour as the fragment's ShowJSConfirmDialog, but logs through android.util.Log
         * instead of LOG.
         */
        private void ShowJSConfirmDialog(String strMessage, final JsResult oJsResult)
        {
            AlertDialog.Builder oAlertDialogBuilder = new AlertDialog.Builder(getActivity());
            
            oAlertDialogBuilder.setMessage(strMessage);
            
            oAlertDialogBuilder.setPositiveButton(getString(R.string.OK),
                new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.e("ShowJSConfirmDialog", "setPositiveButton");
                        
                        oJsResult.confirm();
                    }
                });
            
            // Setting Neutral "Cancel" Button
            oAlertDialogBuilder.setNeutralButton(android.R.string.cancel,
                new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.e("ShowJSConfirmDialog", "setNeutralButton");
                        
                        // Cancel.
                        oJsResult.cancel();
                    }
                });
            
            // Cancel listener
            oAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                
                public void onCancel(DialogInterface dialog)
                {
                    Log.e("ShowJSConfirmDialog", "OnCancelListener");
                    
                    oJsResult.cancel();
                }
            });
            
            oAlertDialogBuilder.show();
        }
    }
    
    /**
     * OnHitiWebViewListener
     */
    class OnHitiWebViewListener extends HitiWebViewListener
    {
        @Override
        public void OnUrlChange(String strUrl)
        {
            // The shared progress bar tracks HitiWebView loads as well as plain WebView loads.
            WebViewProgress(true, m_WebViewLoadProgressBar);
        }
        
        @Override
        public void OnPageStarted(String strUrl)
        {
            WebViewProgress(true, m_WebViewLoadProgressBar);
        }
        
        @Override
        public void OnPageFinished(String strUrl)
        {
            WebViewProgress(false, m_WebViewLoadProgressBar);
        }
        
        @Override
        public void OnReceivedError(int iErrorCode, String strDescription, String strFailingUrl)
        {
            // The same four error codes as WatchWebViewClient replace the page, but here the app
            // first switches from the HitiWebView to the plain view.
            WebViewProgress(false, m_WebViewLoadProgressBar);
            LOG.e("errorCod:" + iErrorCode);
            
            switch (iErrorCode)
            {
                case WebViewClient.ERROR_TIMEOUT:
                    ClearHitiWebView();
                    break;
                case WebViewClient.ERROR_CONNECT:
                    ClearHitiWebView();
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    ClearHitiWebView();
                    break;
                case WebViewClient.ERROR_UNKNOWN:
                    ClearHitiWebView();
                    break;
                default:
                    break;
            }
        }
        
        @Override
        public void onJsAlert(String strUrl, String strMessage, JsResult oJsResult)
        {
            // Resolves to the fragment's ShowJSAlertDialog, since this class has no method of that
            // name.
            ShowJSAlertDialog(strMessage, oJsResult);
        }
        
        @Override
        public void onJsConfirm(String strUrl, String strMessage, JsResult oJsResult)
        {
            ShowJSConfirmDialog(strMessage, oJsResult);
        }
        
        /**
         * Install and download callbacks are required by HitiWebViewListener but do nothing on
         * this screen.
         */
        @Override
        public void StartInstall()
        {
        }
        
        @Override
        public void InstallSuccess(String strLikodaRootPath)
        {
        }
        
        @Override
        public void InstallFail(ZIP_AND_COPY_INSTALLER_ERROR iErrorCode)
        {
        }
        
        @Override
        public void DownloadProgress(String strUrl, int iProgress)
        {
        }
        
        @Override
        public void StartMailto(String strUrl)
        {
            // mailto links from the HitiWebView open a chooser through MailInternet.
            MailInternet(strUrl);
        }
        
        @Override
        public void UserLogin()
        {
            LOG.e("UserLogin() was trigged");
        }

        @Override
        public void UserLogout()
        {
            LOG.e("UserLogout() was trigged");
            
            // A logout reported by the HitiWebView is passed on to the host activity through
            // onUserLogout.
            onUserLogout();
        }        
        
        /**
         * Page-load notifications from the HitiWebView need no reaction here.
         */
        @Override
        public void StartLoadPreferential()
        {
        }

        @Override
        public void StartLoadRewardPointsQurey()
        {
        }

        @Override
        public void StartLoadVerify()
        {
        }

        @Override
        public void StartLoadEDM()
        {
        }

        @Override
        public void StartLoadMemberInfo()
        {
        }
        
        @Override
        public void StartLoadCloudAlbum()
        {
        }
        
        @Override
        public void StartLoadDownloadCenter()
        {
        }
        
        @Override
        public void StartMember()
        {
        }

        @Override
        public void DownloadCancel(String strUrl)
        {
            // Only logged; a cancelled download changes no state.
            LOG.e("DownloadCancel", "DownloadCancel");
        }
        
        @Override
        public void StartDefaultBrowser(String strUrl)
        {
            // Failures to open the browser are swallowed inside BrowserInternet.
            BrowserInternet(strUrl);
        }
        
        @Override
        public void StartVideoView(String strVideoUrl, String strVideoID,
            String strVideoCountry, String strVideoWatchPoint)
        {
            // The four video values are forwarded unchanged as bundle extras.
            ShowExternalVideoView(strVideoUrl, strVideoID, strVideoCountry, strVideoWatchPoint);
        }
        
        @Override
        public void StartDownloadCenter()
        {
            LOG.i("StartDownloadCenter", "StartDownloadCenter");

            String strUser = UserInfo.GetUser(getActivity());

            // With no stored user the request is dropped silently and no dialog appears.
            if (strUser == null)
            {
                LOG.i("StartDownloadCenter", "strUser == null, return");
                return;
            }

            // The message is built as DownloadCenterContext1 + user + DownloadCenterContext2 and
            // shown with a stock info icon.
            ShowJumpDialog(getString(R.string.DownloadCenterContext1) + strUser + getString(R.string.DownloadCenterContext2),
                    getString(R.string.DownloadCneterTitle), android.R.drawable.ic_menu_info_details);
        }
        
        /**
         * Download outcomes are not handled on this screen.
         */
        @Override
        public void DownloadSuccess(String strLikodaRootPath, long tDownloadSize)
        {
        }
        
        @Override
        public void DownloadFail(String strUrl, WEB_DOWNLOAD_ERROR iErrorCode)
        {
        }

        /**
         * Cloud photo, upload and stamp callbacks are accepted without action.
         */
        @Override
        public void StartDownloadCloudPhoto(String strPath, String strJSPathName, int iCloudQR)
        {
        }

        @Override
        public void UploadPhotoToCloudAlbum(String strPath)
        {
        }

        @Override
        public void StartDownloadStamp(String strUrl, String strName, int iID)
        {
        }

		/**
		 * In-app billing list requests from the HitiWebView are ignored here.
		 */
		@Override
		public void StartInAppBillingList()
		{
		}
    }
}
