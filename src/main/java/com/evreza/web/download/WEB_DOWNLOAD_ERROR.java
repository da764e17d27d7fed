package com.evreza.web.download;

/**
 * Why a web download failed. Only the type is named by the code: HitiWebViewListener.DownloadFail
 * takes it.
 */
public enum WEB_DOWNLOAD_ERROR
{
}
