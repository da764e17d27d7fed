/*
 * Keeps a progress bar in step with page loading in a WebView and swaps in a bundled offline page
 * on some connection failures. Navigation and page start show the bar as an indeterminate spinner,
 * while page finish and any load error hide it. Four network error codes replace the content with
 * the local no-connection asset. The WebView and the progress bar are stored at construction and
 * must be non-null before any callback runs.
 */
package com.evreza.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

public class UtilityWebViewClient extends WebViewClient
{
    /**
     * Static and reassigned in initLogManager, so the most recently constructed instance's logger
     * serves all of them.
     */
    private static LogManager LOG = null;

    private static final String NO_CONNECTION_PATH = "file:///android_asset/LIKODA_NO_CONNECTION/interneterror.html";
    private Context m_context = null;
    private WebView m_webView = null;
    private ProgressBar m_progressBar = null;

    public UtilityWebViewClient(Context context, WebView webview, ProgressBar progress_bar)
    {
        m_context = context;
        m_webView = webview;
        m_progressBar = progress_bar;

        initLogManager();
    }

    private void initLogManager()
    {
        int iTag = Integer.parseInt(m_context.getString(R.string.UtilityWebViewClient_DEBUG_LOG));
        String TAG = this.getClass().getSimpleName();
        LOG = new LogManager(iTag, ("MyLog: " + TAG));
    }

    @Override
    public  boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        LOG.e("shouldOverrideUrlLoading()");

        // Shows the bar here as well as in onPageStarted; returning the super result lets the
        // WebView load the URL itself.
        webViewProgress(true);

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        LOG.d("onPageStarted(), url:" + url);

        webViewProgress(true);

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
    	LOG.d("onPageFinished(), url:" + url);

        webViewProgress(false);

    	super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
       LOG.d("onLoadResource()");

       super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl)
    {
        LOG.d("onReceivedError()");
        LOG.e("errorCode:" + errorCode + ", description:" + description + ", failingUrl:" + failingUrl);

        // Hides the bar at once so a failed load does not leave the spinner running.
        webViewProgress(false);

        String errorMsg = "UNKNOWN";
        // The cases follow the WebViewClient ERROR_* codes named in each branch; only timeout
        // (-8), connect (-6), host lookup (-2) and unknown (-1) load the offline page, while the
        // rest are only logged. An errorCode outside -1 to -15 keeps the label UNKNOWN.
        switch(errorCode)
        {
            case (-15):
                errorMsg = "ERROR_TOO_MANY_REQUESTS";
                break;
            case (-14):
                errorMsg = "ERROR_FILE_NOT_FOUND";
                break;
            case (-13):
                errorMsg = "ERROR_FILE";
                break;
            case (-12):
                errorMsg = "ERROR_BAD_URL";
                break;
            case (-11):
                errorMsg = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case (-10):
                errorMsg = "ERROR_UNSUPPORTED_SCHEME";
                break;
            case (-9):
                errorMsg = "ERROR_REDIRECT_LOOP";
                break;
            case (-8):
                clearWebView();
                errorMsg = "ERROR_TIMEOUT";
                break;
            case (-7):
                errorMsg = "ERROR_IO";
                break;
            case (-6):
                clearWebView();
                errorMsg = "ERROR_CONNECT";
                break;
            case (-5):
                errorMsg = "ERROR_PROXY_AUTHENTICATION";
                break;
            case (-4):
                errorMsg = "ERROR_AUTHENTICATION";
                break;
            case (-3):
                errorMsg = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case (-2):
                clearWebView();
                errorMsg = "ERROR_HOST_LOOKUP";
                break;
            case (-1):
                clearWebView();
                errorMsg = "ERROR_UNKNOWN";
                break;
            default:
                break;
        }

        LOG.e( "onReceivedError: " + errorMsg);

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Visible switches the bar to indeterminate mode because no load percentage is tracked; hidden
     * uses GONE so the bar takes no layout space.
     */
    private void webViewProgress(boolean is_visible)
    {
        if(is_visible)
        {
            m_progressBar.setVisibility(View.VISIBLE);
            m_progressBar.setIndeterminate(true);
        }
        else
        {
            m_progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the bundled asset page into the stored WebView, replacing whatever failed to load.
     */
    private void clearWebView()
    {
        String strPath = NO_CONNECTION_PATH;
        m_webView.loadUrl(strPath);
    }
}
