// Stand-in for Google App Indexing (AppIndex), which reports to Google's servers and can't be
// had here. Starting and ending a view indexes nothing; only the calls the app makes.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex
{
	public static final Object API = new Object();

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	public static class AppIndexApi
	{
		public void start(GoogleApiClient client, Action action) {}

		public void end(GoogleApiClient client, Action action) {}
	}
}
