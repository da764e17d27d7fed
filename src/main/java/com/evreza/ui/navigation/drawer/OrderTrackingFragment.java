/*
 * Shows an order-tracking web page in a WebView hosted by NavigationDrawerActivity. onAttach keeps
 * the activity and builds the logger, then onCreate picks the URL once. A pending Gcm URL
 * parameter taken from the activity leads to the store detail page; without one, the order type
 * picks the home or store check page with the current user filled in. onCreateView configures the
 * WebView and loads that URL, and onDestroy tears it down. The WebView sits in a static field so
 * the static onKeyDown can turn back presses into page-history steps without a fragment instance.
 */
package com.evreza.ui.navigation.drawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evreza.debug.LogManager;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.R;
import com.evreza.utility.UserInfo;
import com.evreza.utility.UtilityWebChromeClient;
import com.evreza.utility.UtilityWebViewClient;

public class OrderTrackingFragment extends Fragment
{
	private static final String ORDER_DETAIL_STORE_URL = "/mlikoda/onlineshop/store2?";
	private static String ORDER_TRACKING_URL = "https://www.orders.example";
	/**
	 * Built once when the class loads; the path ends in "?", so onCreate can append a raw query
	 * string directly.
	 */
	private static String ORDER_TRACKING_DETAIL_STORE_URL = ORDER_TRACKING_URL + ORDER_DETAIL_STORE_URL;
	public static final String ORDER_CHECK_STORE_URL = "/mlikoda/onlineshop/ordercheck";
	public static final String ORDER_CHECK_HOME_URL = "/mlikoda/onlineshop/ordercheck2";
	/**
	 * The %1$s placeholder is filled by String.format with the value from UserInfo.GetUser.
	 */
	public static final String USER = "?user=%1$s";
	private static LogManager LOG = null;
	/**
	 * Static, so it is shared by every instance and the last onCreateView to run wins; the static
	 * onKeyDown depends on it.
	 */
	private static WebView m_WebView = null;
	private ProgressBar m_progressBar = null;
	/**
	 * Stays -1 when no arguments were set, which onCreate treats as the store order type.
	 */
	private int m_orderType = -1;
	private static final String ARG_ORDER_TYPE = "ORDER_TYPE";
	private String m_orderTypeUrl = null;
	private String m_url = null;
	private NavigationDrawerActivity m_NavigationDrawerActivity = null;

    /**
     * The fragment framework needs a public no-argument constructor to re-create the fragment
     * after a configuration change or process restart.
     */
    public OrderTrackingFragment(){}
    /**
     * orderType is kept in the arguments, which onCreate reads, so an instance that the system
     * re-creates gets it.
     */
    @SuppressLint("ValidFragment")
    public OrderTrackingFragment(int orderType)
    {
		super();
		Bundle args = new Bundle();
		args.putInt(ARG_ORDER_TYPE, orderType);
		setArguments(args);
	}
	private void initLogManager()
	{
		int iDebugLog = Integer.parseInt(getString(R.string.OrderTrackingFragment_DEBUG_LOG));
		String sLogTag = getClass().getSimpleName();
		LOG = new LogManager(iDebugLog, "MyLog: " + sLogTag);
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not a NavigationDrawerActivity.
		// initLogManager must run before any LOG call, since LOG stays null until then.
		m_NavigationDrawerActivity = (NavigationDrawerActivity) activity;
		initLogManager();
		LOG.d( "onAttach()" );
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LOG.d( "onCreate()" );
		if (getArguments() != null)
			m_orderType = getArguments().getInt(ARG_ORDER_TYPE, -1);
		//---取得Gcm Url param---
		String gcmUrlParam = m_NavigationDrawerActivity.getGcmUrlParam();
		// Clearing the parameter makes it apply only once; a later creation falls through to the
		// order-type branch.
		m_NavigationDrawerActivity.setGcmUrlParam(null);
		if( gcmUrlParam != null )
		{			
			// For example, a parameter "a=1" gives ORDER_TRACKING_URL +
			// "/mlikoda/onlineshop/store2?a=1".
			m_url = ORDER_TRACKING_DETAIL_STORE_URL + gcmUrlParam;
		}
		else
		{
			LOG.i("orderType:" + m_orderType);
			//---133: home order type---
			if( m_orderType == JumpRequest.ORDER_TRACKING_REQUEST_HOME)
			{
				m_orderTypeUrl = ORDER_CHECK_HOME_URL;
			}
			else
			{
				m_orderTypeUrl = ORDER_CHECK_STORE_URL;
			}
			// For example, user "u1" with the home type gives ORDER_TRACKING_URL +
			// "/mlikoda/onlineshop/ordercheck2?user=u1".
			m_url = String.format(ORDER_TRACKING_URL+m_orderTypeUrl+USER, UserInfo.GetUser(getActivity()));
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
	{
		LOG.d( "onCreateView()" );
		View view = inflater.inflate(R.layout.fragment_order_tracking, null);
		m_progressBar = (ProgressBar) view.findViewById(R.id.m_progressBar);
		m_WebView = (WebView) view.findViewById(R.id.m_WebView);
		//---WebView Setting---
		WebSettings settings = m_WebView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		
		//---WebViewClient
		UtilityWebViewClient utilityWebViewClient = new UtilityWebViewClient(getActivity(), m_WebView, m_progressBar);
		m_WebView.setWebViewClient(utilityWebViewClient);
		//---WebChromeClient
		UtilityWebChromeClient utilityWebChromeClient = new UtilityWebChromeClient(getActivity(), m_WebView);
		m_WebView.setWebChromeClient(utilityWebChromeClient);
		//---WebView clearCache---
		m_WebView.clearCache(true);
		//---WebView LoadUrl---
		m_WebView.loadUrl(m_url);		
		LOG.i("ORDER_TRACKING_URL:" + m_url);
		
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		LOG.d( "onActivityCreated()" );
	}
	@Override
	public void onStart()
	{
		super.onStart();
		LOG.d( "onStart()" );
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
    	super.onStop();
    }
    @Override
    public void onDestroy() 
    {
    	LOG.d( "onDestroy()" );
    	stopWebView();
    	// Nulling the static field makes onKeyDown return false once this view is gone.
    	m_WebView = null;
    	super.onDestroy();
    }
    /**
     * Returns true when it has consumed Back by moving back in the page history. It returns false
     * for other keys, with no live view, or with no history, so the caller handles the key.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	LOG.d("onKeyDown()");
		if (keyCode == KeyEvent.KEYCODE_BACK && m_WebView != null && m_WebView.canGoBack())
		{
			LOG.d("WebViewGoBack");
			m_WebView.goBack();
			return true;
		}
    	return false;
    }
	//---------------------Web View Processs---------------------//
    private void stopWebView()
	{
    	LOG.d("stopWebView()");
		try
		{
			// Loading stops first, then the view leaves its parent before destroy. If any step
			// throws, the remaining steps are skipped and the error is logged, so onDestroy still
			// finishes.
			m_WebView.stopLoading();
			((ViewGroup) m_WebView.getParent()).removeView(m_WebView);
			m_WebView.destroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LOG.i("stopWebView Exception:" + e);
		}
	}
	//---------------------Check Internet Connected---------------------//
    private boolean isInternetConnected()
    {
    	LOG.d("isInternetConnected()");
    	ConnectivityManager connectMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
		{
			LOG.e("isInternetConnected():true");			
			LOG.e("netInfo:"				+ netInfo);
	    	LOG.e("netInfo.getTypeName():"	+ netInfo.getTypeName());
	    	LOG.e("netInfo.getState():"	    + netInfo.getState());
	    	LOG.e("netInfo.isConnected():" + netInfo.isConnected());
	    	LOG.e("netInfo.isConnectedOrConnecting():" + netInfo.isConnectedOrConnecting());
	    	LOG.e("netInfo.isAvailable():" + netInfo.isAvailable());
	    	LOG.e("netInfo.isFailover():"	+ netInfo.isFailover());
	    	LOG.e("netInfo.isRoaming():"	+ netInfo.isRoaming());
			return true;
		}
		else
		{
			LOG.e("isInternetConnected():false");
			return false;
		}	
    }
}
