/*
 * Wraps a Context to read the app's version name from the package manager, logging through a level
 * set by a string resource.
 */
package com.evreza.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evreza.likoda.R;

public class UtilityAppInfo
{
	Context m_Context = null;
	com.evreza.debug.LogManager LOG = null;

	public UtilityAppInfo(Context context)
	{
		m_Context = context;
		initLogManager();
	}

	protected void initLogManager()
	{
		int iDebugLog = Integer.parseInt(m_Context.getString(R.string.UtilityAppInfo_DEBUG_LOG));
		String sLogTag = getClass().getSimpleName();
		LOG = new com.evreza.debug.LogManager(iDebugLog, "MyLog: " + sLogTag);
	}

	public String getVersionName()
	{
		LOG.d("getVersionName()");
		String version = null;
		try
		{
			// Flags of 0 request only basic package information, which includes versionName.
			PackageInfo pi = m_Context.getPackageManager().getPackageInfo(m_Context.getPackageName(), 0);
			version = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// Falls back to "1.0.0" when the package lookup fails.
			version = "1.0.0";
		}
		return version;
	}
}
