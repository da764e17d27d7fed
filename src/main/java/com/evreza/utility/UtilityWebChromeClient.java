/*
 * Intercepts JavaScript alerts from the hosted page and treats their text as commands: onJsAlert
 * parses a numeric attribute with getServerResponseAttr, dismisses the alert and, for the two
 * order-success codes, loads an order check page for the current user into the stored WebView.
 * Returning true marks each alert as handled, so the WebView shows no dialog of its own.
 */
package com.evreza.utility;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

public class UtilityWebChromeClient extends WebChromeClient
{
    /**
     * Static, so each new instance replaces the logger used by all instances.
     */
    private static LogManager LOG = null;

    private Context m_context = null;
    private WebView m_webView = null;

    public UtilityWebChromeClient(Context context, WebView webview)
    {
        m_context = context;
        m_webView = webview;

        initLogManager();
    }

    private void initLogManager()
    {
        int iTag = Integer.parseInt(m_context.getString(R.string.UtilityWebViewClient_DEBUG_LOG));
        String TAG = this.getClass().getSimpleName();
        LOG = new LogManager(iTag, ("MyLog: " + TAG));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        LOG.d("onJsAlert(...)");
        LOG.i("url = " + url);
        LOG.i("message = " + message);

        try
        {
            int iAttr = getServerResponseAttr(message);
            LOG.i("iAttr = " + iAttr);

            // Confirming before the switch releases the page's alert call whatever code follows.
            result.confirm();

            switch( iAttr )
            {
                case UtilityConstant.SERVER_RESPONSE_STORE_ORDER_SUCCESS:
                    // Fills the site root and the user from UserInfo into the ordercheck URL; code
                    // 29 below differs only in loading ordercheck2.
                    String checkOrderUrl = String.format("%1$s/mlikoda/onlineshop/ordercheck?user=%2$s", UtilityConstant.ONLINE_PRINFAN_WEB_PATH, UserInfo.GetUser(m_context));
                    m_webView.loadUrl(checkOrderUrl);
                    break;
                case UtilityConstant.SERVER_RESPONSE_HOME_ORDER_SUCCESS:
                    String homeOrder = String.format("%1$s/mlikoda/onlineshop/ordercheck2?user=%2$s", UtilityConstant.ONLINE_PRINFAN_WEB_PATH, UserInfo.GetUser(m_context));
                    m_webView.loadUrl(homeOrder);
                    break;

                default:
                    // Codes without a case here, including -1 for a message lacking the attribute
                    // prefix, are only logged.
                    LOG.e( "iAttr = " + iAttr + " not exist!" );
                    break;
            }
        }
        catch(NullPointerException e)
        {
            LOG.e(e);
        }

        return true;
    }

    /**========================================================================================
     * content : get server response attribute
     * SERVER_RESPONSE_Attr:[0]_Content:[>>>]
     * ========================================================================================*/
    private int getServerResponseAttr(String message)
    {
        LOG.d("[getServerResponseAttr] message = " + message);
        String strAttr = "SERVER_RESPONSE_Attr:";
        LOG.d("[getServerResponseAttr] message.indexOf(strAttr) = " + message.indexOf(strAttr));
        LOG.d("[getServerResponseAttr] strAttr.length() = " + strAttr.length());

        String strContent = "_Content:";
        LOG.d("[getServerResponseAttr] message.indexOf(SERVER_RESPONSE_CONTENT) = " + message.indexOf(strContent));

        int iRet = -1;
        boolean isContain = message.contains(strAttr);
        if (isContain == true)
        {
            if (message.indexOf(strContent) != -1)
            {
                // Takes the text between the prefix and _Content:, so
                // SERVER_RESPONSE_Attr:28_Content:x gives 28. Non-numeric text makes parseInt
                // throw NumberFormatException, which the caller's NullPointerException catch does
                // not cover.
                iRet = Integer.parseInt(message.substring(message.indexOf(strAttr) + strAttr.length(), message.indexOf(strContent)));
                LOG.i("iRet", String.valueOf(iRet));
            }
            else
            {
                // Without _Content: the number runs to the end of the message, so
                // SERVER_RESPONSE_Attr:29 gives 29.
                iRet = Integer.parseInt(message.substring(message.indexOf(strAttr) + strAttr.length(), message.length()));
                LOG.i("iRet", String.valueOf(iRet));
            }
        }

        return iRet;
    }
}
