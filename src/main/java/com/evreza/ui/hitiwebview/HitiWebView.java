package com.evreza.ui.hitiwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evreza.AppInfo.AppInfo;
import com.evreza.jni.hello.Hello;
import com.evreza.utility.UserInfo;

/**
 * The member pages: sign-in and register (VIEW_MODE.VERIFY), and the signed-in member's info,
 * preferential and reward-points pages (VIEW_MODE.MEMBER, which take the auto-login data along).
 * The pages talk back as the app's other pages do, through alert("SERVER_RESPONSE_Attr:<n>
 * [_Content:<text>]"): 9 signs the member in with "user=<account>&verify=<code>", 10 signs out,
 * 14 plays an ad video for points with "path=<url>&id=<id>&country=<code>&point=<points>", 15
 * opens the download centre. Other alerts and confirms go to the listener as they are, and so do
 * mailto: links and links carrying LIKODA_AD_URL_ (the address after it opens in the browser).
 */
public class HitiWebView extends WebView
{
	public enum VIEW_MODE
	{
		MEMBER,
		VERIFY
	}

	private static final String HITI_WEB_PATH = "https://www.photo-service.example";
	private static final String LOGIN_PATH = "/mobile/member/login";
	private static final String REGISTER_PATH = "/mobile/member/register";
	private static final String MEMBER_INFO_PATH = "/mobile/member/info";
	private static final String PREFERENTIAL_PATH = "/mobile/member/preferential";
	private static final String REWARD_POINTS_PATH = "/mobile/member/rewardpoints";

	private static final String SERVER_RESPONSE_ATTR = "SERVER_RESPONSE_Attr:";
	private static final String SERVER_RESPONSE_CONTENT = "_Content:";
	private static final String LIKODA_AD_URL = "LIKODA_AD_URL_";

	private static final int ATTR_USER_LOGIN = 9;
	private static final int ATTR_USER_LOGOUT = 10;
	private static final int ATTR_AD_VIDEO = 14;
	private static final int ATTR_DOWNLOAD_CENTER = 15;

	private AppInfo.APP_MODE m_AppMode = AppInfo.APP_MODE.LIKODA;
	private VIEW_MODE m_ViewMode = VIEW_MODE.MEMBER;
	private HitiWebViewListener m_Listener = null;

	@SuppressLint("SetJavaScriptEnabled")
	public HitiWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new HitiWebViewClient());
		setWebChromeClient(new HitiWebChromeClient());
	}

	public void SetAppMode(AppInfo.APP_MODE mode)
	{
		m_AppMode = mode;
	}

	public void SetViewMode(VIEW_MODE mode)
	{
		m_ViewMode = mode;
	}

	public void SetHitiWebViewListener(HitiWebViewListener listener)
	{
		m_Listener = listener;
	}

	public void LoadVerify(boolean bIsRegister)
	{
		m_Listener.StartLoadVerify();
		LoadPage(bIsRegister ? REGISTER_PATH : LOGIN_PATH);
	}

	public void LoadMemberInfo()
	{
		m_Listener.StartLoadMemberInfo();
		LoadPage(MEMBER_INFO_PATH);
	}

	public void LoadPreferential()
	{
		m_Listener.StartLoadPreferential();
		LoadPage(PREFERENTIAL_PATH);
	}

	public void LoadRewardPointsQurey()
	{
		m_Listener.StartLoadRewardPointsQurey();
		LoadPage(REWARD_POINTS_PATH);
	}

	private void LoadPage(String strPath)
	{
		String strUrl = HITI_WEB_PATH + strPath + "/browser/app/app_mode/" + AppInfo.GetAppModeNumber(m_AppMode);

		if (m_ViewMode == VIEW_MODE.MEMBER)
		{
			String strData = UserInfo.MakeAutoLoginString(getContext(), Hello.SayGoodBye(getContext(), 116), Hello.SayHello(getContext(), 116));
			if (strData != null && strData.length() > 0)
				strUrl += "/data/" + strData;
		}

		loadUrl(strUrl);
	}

	// -1 when the message is not a server response.
	private static int GetServerResponseAttr(String strMessage)
	{
		int iStart = strMessage.indexOf(SERVER_RESPONSE_ATTR);
		if (iStart < 0)
			return -1;
		iStart += SERVER_RESPONSE_ATTR.length();
		int iEnd = strMessage.indexOf(SERVER_RESPONSE_CONTENT);
		try
		{
			return Integer.parseInt(strMessage.substring(iStart, iEnd < iStart ? strMessage.length() : iEnd).trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static String GetServerResponseContent(String strMessage)
	{
		int iIndex = strMessage.indexOf(SERVER_RESPONSE_CONTENT);
		return iIndex < 0 ? "" : strMessage.substring(iIndex + SERVER_RESPONSE_CONTENT.length());
	}

	class HitiWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl)
		{
			if (strUrl.startsWith("mailto:"))
			{
				m_Listener.StartMailto(strUrl);
				return true;
			}
			int iIndex = strUrl.indexOf(LIKODA_AD_URL);
			if (iIndex >= 0)
			{
				m_Listener.StartDefaultBrowser(strUrl.substring(iIndex + LIKODA_AD_URL.length()));
				return true;
			}
			m_Listener.OnUrlChange(strUrl);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String strUrl, Bitmap favicon)
		{
			m_Listener.OnPageStarted(strUrl);
		}

		@Override
		public void onPageFinished(WebView view, String strUrl)
		{
			m_Listener.OnPageFinished(strUrl);
		}

		@Override
		public void onReceivedError(WebView view, int iErrorCode, String strDescription, String strFailingUrl)
		{
			m_Listener.OnReceivedError(iErrorCode, strDescription, strFailingUrl);
		}
	}

	class HitiWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String strUrl, String strMessage, JsResult result)
		{
			String strContent = GetServerResponseContent(strMessage);

			// Answered at once, so the page goes on while the listener shows its dialog.
			result.confirm();

			switch (GetServerResponseAttr(strMessage))
			{
				case ATTR_USER_LOGIN:
					if (UserInfo.UserLogin(getContext(), strContent, Hello.SayGoodBye(getContext(), 116), Hello.SayHello(getContext(), 116)))
						m_Listener.UserLogin();
					break;

				case ATTR_USER_LOGOUT:
					UserInfo.UserLogout(getContext());
					m_Listener.UserLogout();
					break;

				case ATTR_AD_VIDEO:
					// On a base address, so that the ':' of the video's address is not read as a scheme.
					Uri video = Uri.parse(HITI_WEB_PATH + "?" + strContent);
					m_Listener.StartVideoView(video.getQueryParameter("path"), video.getQueryParameter("id"),
							video.getQueryParameter("country"), video.getQueryParameter("point"));
					break;

				case ATTR_DOWNLOAD_CENTER:
					m_Listener.StartDownloadCenter();
					break;

				default:
					m_Listener.onJsAlert(strUrl, strMessage, result);
					break;
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String strUrl, String strMessage, JsResult result)
		{
			m_Listener.onJsConfirm(strUrl, strMessage, result);
			return true;
		}
	}
}
