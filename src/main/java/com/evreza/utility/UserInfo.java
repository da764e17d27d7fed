package com.evreza.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

/**
 * The signed-in member, kept in SharedPreferences. The member pages hand over their sign-in
 * data as "user=<account>&verify=<code>"; the auto-login data built from it is what the member
 * and shop pages take back to sign the member in again.
 */
public class UserInfo
{
	private static final String PREF_USER_INFO = "PREF_USER_INFO";
	private static final String KEY_USER = "KEY_USER";
	private static final String KEY_VERIFY = "KEY_VERIFY";

	private static SharedPreferences GetPref(Context context)
	{
		return context.getSharedPreferences(PREF_USER_INFO, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the member that the page signed in. strAppId and strAppPwd are the app's own id and
	 * password, which go into the auto-login data, not into what is kept.
	 * Returns false, and keeps nothing, when the data names no account.
	 */
	public static boolean UserLogin(Context context, String strData, String strAppId, String strAppPwd)
	{
		Uri data = Uri.parse("?" + (strData == null ? "" : strData));
		String strUser = data.getQueryParameter("user");
		if (strUser == null || strUser.isEmpty())
			return false;
		String strVerify = data.getQueryParameter("verify");
		GetPref(context).edit().putString(KEY_USER, strUser).putString(KEY_VERIFY, strVerify == null ? "" : strVerify).commit();
		return true;
	}

	public static void UserLogout(Context context)
	{
		GetPref(context).edit().clear().commit();
	}

	public static boolean HaveLogin(Context context)
	{
		return GetUser(context) != null;
	}

	// The member's account, or null when nobody is signed in.
	public static String GetUser(Context context)
	{
		return GetPref(context).getString(KEY_USER, null);
	}

	// The auto-login data for a path segment ("/data/<data>").
	public static String MakeAutoLoginString(Context context, String strAppId, String strAppPwd)
	{
		return MakeAutoLoginString(context, strAppId, strAppPwd, true);
	}

	/**
	 * The auto-login data: the app's id and password with the member's account and code, in
	 * Base64, URL-safe when bForUrl is set (for a path), plain otherwise (for a form field).
	 * Null when nobody is signed in.
	 */
	public static String MakeAutoLoginString(Context context, String strAppId, String strAppPwd, boolean bForUrl)
	{
		String strUser = GetUser(context);
		if (strUser == null)
			return null;
		String strData = new Uri.Builder()
				.appendQueryParameter("id", strAppId)
				.appendQueryParameter("pwd", strAppPwd)
				.appendQueryParameter("user", strUser)
				.appendQueryParameter("verify", GetPref(context).getString(KEY_VERIFY, ""))
				.build().getEncodedQuery();
		int iFlags = bForUrl ? (Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) : Base64.NO_WRAP;
		return Base64.encodeToString(strData.getBytes(), iFlags);
	}
}
