package com.evreza.utility;

import android.content.Context;

/**
 * What the app keeps about the phone for the maker's services: the country that the start-up
 * lookup found ("" when it found none).
 */
public class MobileInfo
{
	private static final String PREF_MOBILE_INFO = "PREF_MOBILE_INFO";
	private static final String KEY_APP_COUNTRY_CODE = "KEY_APP_COUNTRY_CODE";

	public static void SetAppCountryCode(Context context, String strCountryCode)
	{
		context.getSharedPreferences(PREF_MOBILE_INFO, Context.MODE_PRIVATE).edit()
				.putString(KEY_APP_COUNTRY_CODE, strCountryCode).commit();
	}
}
