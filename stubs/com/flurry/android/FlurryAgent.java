// Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which reports to its maker's
// servers and can't be had here. It keeps nothing and sends nothing; only the calls the app makes.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent
{
	public static void setLogEnabled(boolean enabled) {}

	public static void init(Context context, String apiKey) {}

	public static void onStartSession(Context context, String apiKey) {}

	public static void onEndSession(Context context) {}

	public static void onEvent(String eventId) {}
}
