/*
 * Carries what a HitiWebView reports to the screen that shows it; the view calls these methods
 * from its WebViewClient and WebChromeClient callbacks and from its Load methods. A screen sets
 * one listener with SetHitiWebViewListener before any page is loaded, because every report goes to
 * it directly.
 */
package com.evreza.ui.hitiwebview;

import android.webkit.JsResult;

import com.evreza.utility.Install.ZIP_AND_COPY_INSTALLER_ERROR;
import com.evreza.web.download.WEB_DOWNLOAD_ERROR;

/**
 * What a HitiWebView reports to the screen that shows it: its pages' loading, the member signing
 * in or out, and the requests that its pages make.
 */
public abstract class HitiWebViewListener
{
	public abstract void OnUrlChange(String strUrl);

	public abstract void OnPageStarted(String strUrl);

	public abstract void OnPageFinished(String strUrl);

	public abstract void OnReceivedError(int iErrorCode, String strDescription, String strFailingUrl);

	/**
	 * Gets every alert that is not server response 9, 10, 14 or 15, including response numbers the
	 * view does not handle; oJsResult has already been confirmed by then.
	 */
	public abstract void onJsAlert(String strUrl, String strMessage, JsResult oJsResult);

	/**
	 * The view returns true without answering, so the listener must call confirm or cancel on
	 * oJsResult for the page to go on.
	 */
	public abstract void onJsConfirm(String strUrl, String strMessage, JsResult oJsResult);

	public abstract void StartInstall();

	public abstract void InstallSuccess(String strPath);

	public abstract void InstallFail(ZIP_AND_COPY_INSTALLER_ERROR error);

	public abstract void DownloadProgress(String strUrl, int iPercent);

	public abstract void DownloadSuccess(String strUrl, long lSize);

	public abstract void DownloadFail(String strUrl, WEB_DOWNLOAD_ERROR error);

	public abstract void DownloadCancel(String strUrl);

	public abstract void StartMailto(String strUrl);

	/**
	 * Called only after UserInfo.UserLogin has accepted the sign-in content.
	 */
	public abstract void UserLogin();

	/**
	 * Called after UserInfo.UserLogout has already run.
	 */
	public abstract void UserLogout();

	public abstract void StartLoadPreferential();

	public abstract void StartLoadRewardPointsQurey();

	/**
	 * Each StartLoad report comes before the page's loadUrl.
	 */
	public abstract void StartLoadVerify();

	public abstract void StartLoadEDM();

	public abstract void StartLoadMemberInfo();

	public abstract void StartLoadCloudAlbum();

	public abstract void StartLoadDownloadCenter();

	public abstract void StartMember();

	/**
	 * Gets only the address after LIKODA_AD_URL_; the web view itself does not navigate.
	 */
	public abstract void StartDefaultBrowser(String strUrl);

	/**
	 * Any query parameter missing from the page's content arrives as null.
	 */
	public abstract void StartVideoView(String strPath, String strID, String strCountry, String strPoint);

	public abstract void StartDownloadCenter();

	public abstract void StartDownloadCloudPhoto(String strUrl, String strUser, int iIndex);

	public abstract void UploadPhotoToCloudAlbum(String strRequest);

	public abstract void StartDownloadStamp(String strType, String strPath, int iSize);

	public abstract void StartInAppBillingList();
}
