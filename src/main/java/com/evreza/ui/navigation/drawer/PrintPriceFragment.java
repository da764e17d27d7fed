/*
 * Shows a fixed price page in a WebView, with the same lifecycle pattern as the order-tracking
 * screen but without arguments or a URL choice. onAttach builds the logger that every later
 * callback uses. onCreateView configures the WebView, clears its cache and loads the page, and
 * onDestroy stops and destroys it. The WebView is kept in a static field so the static onKeyDown
 * can step back through page history.
 */
package com.evreza.ui.navigation.drawer;

import android.app.Activity;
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
import com.evreza.likoda.R;
import com.evreza.utility.UtilityWebChromeClient;
import com.evreza.utility.UtilityWebViewClient;

public class PrintPriceFragment extends Fragment
{
	private static final String PRICESHOW_URL = "/mlikoda/onlineshop/priceshow";
	private static final String PRICE_URL = "https://www.orders.example" + PRICESHOW_URL;
	private static LogManager LOG = null;
	/**
	 * Static and shared by all instances; the most recent onCreateView sets it, and stopWebView
	 * resets it to null.
	 */
	private static WebView m_WebView = null;
	private ProgressBar m_progressBar = null;
	
    public PrintPriceFragment(){}	
	private void initLogManager()
	{
		int iDebugLog = Integer.parseInt(getString(R.string.PrintPriceFragment_DEBUG_LOG));
		String sLogTag = getClass().getSimpleName();
		LOG = new LogManager(iDebugLog, "MyLog: " + sLogTag);
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Must run before the first LOG call, because LOG is null until initLogManager assigns it.
		initLogManager();
		LOG.d( "onAttach()" );
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LOG.d( "onCreate()" );
	}
	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
	{
		LOG.d( "onCreateView()" );
		View view = inflater.inflate(R.layout.fragment_print_price, null);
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
		m_WebView.loadUrl(PRICE_URL);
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
    	super.onDestroy();
    }
    /**
     * Returns true only when Back was used to go back in the WebView's history; otherwise returns
     * false so the caller handles the key.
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
			// Loading stops first, then the view is detached from its parent before destroy; any
			// exception skips the remaining steps and is logged.
			m_WebView.stopLoading();
			((ViewGroup) m_WebView.getParent()).removeView(m_WebView);
			m_WebView.destroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LOG.i("stopWebView Exception:" + e);
		}
		// Reached even after an exception, so onKeyDown sees null and stops using a torn-down
		// view.
		m_WebView = null;
	}
}
