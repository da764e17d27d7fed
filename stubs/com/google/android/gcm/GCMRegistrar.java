// Stand-in for the GCM client library's GCMRegistrar, which talks to Google's push servers and
// can't be had here. This machine counts as a device with push support; there is no push server
// to tell of an unregister. It keeps whether the app server holds this device's token, as
// AppServerUtility records it; only the calls the app makes.
package com.google.android.gcm;

import java.util.Arrays;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GCMRegistrar
{
	private static final String PREFS = "com.google.android.gcm";
	private static final String ON_SERVER = "onServer";

	public static void checkDevice(Context context) {}

	/**
	 * Throws IllegalStateException unless the manifest asks for the app's C2D_MESSAGE permission.
	 */
	public static void checkManifest(Context context)
	{
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try
		{
			String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (requested != null && Arrays.asList(requested).contains(permission))
				return;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		throw new IllegalStateException("Application does not use permission " + permission);
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ON_SERVER, flag).commit();
	}

	public static void unregister(Context context) {}

	public static void onDestroy(Context context) {}
}
