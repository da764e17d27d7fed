package com.evreza.utility;

/**
 * Installing downloaded content (a zip unpacked and copied into the app's folder). Only its error
 * type is named by the code: HitiWebViewListener.InstallFail takes it.
 */
public class Install
{
	public enum ZIP_AND_COPY_INSTALLER_ERROR
	{
	}
}
