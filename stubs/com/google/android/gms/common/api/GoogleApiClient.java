// Stand-in for Google Play services' GoogleApiClient, used only for App Indexing, which talks to
// Google's servers and can't be had here. It connects to nothing; only the calls the app makes.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
	public static class Builder
	{
		public Builder(Context context) {}

		public Builder addApi(Object api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}

	public void connect() {}

	public void disconnect() {}
}
