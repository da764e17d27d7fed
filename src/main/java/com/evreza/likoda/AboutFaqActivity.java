/*
 * Shows the FAQ page bundled in the app's assets in a WebView whose UtilityWebViewClient is given
 * the progress bar. The page loads only when the launching intent asks for ABOUT_FAQ; the back
 * button finishes.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evreza.debug.LogManager;
import com.evreza.utility.UtilityWebViewClient;

/**
 * The FAQ page that About opens: the page that the WEBVIEW_CONTENT extra names, in a WebView.
 */
public class AboutFaqActivity extends Activity
{
	private static final String FAQ_PATH = "file:///android_asset/LIKODA_ABOUT/index.html";

	private LogManager LOG = null;

	private WebView m_WebView = null;
	private ProgressBar m_progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int iDebugLog = Integer.parseInt(getString(R.string.AboutFaqActivity_DEBUG_LOG));
		LOG = new LogManager(iDebugLog, "MyLog: " + getClass().getSimpleName());
		LOG.d("onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_faq);

		findViewById(R.id.m_Back_Button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		m_progressBar = (ProgressBar) findViewById(R.id.m_progressBar);
		m_WebView = (WebView) findViewById(R.id.m_WebView);
		// The client is set before loadUrl so that the first load already goes through it.
		m_WebView.setWebViewClient(new UtilityWebViewClient(this, m_WebView, m_progressBar));

		// A missing extra reads as -1, which matches no page, so the WebView stays empty.
		if (getIntent().getIntExtra(JumpRequest.WEBVIEW_CONTENT, -1) == JumpRequest.ABOUT_FAQ)
			m_WebView.loadUrl(FAQ_PATH);
	}
}
