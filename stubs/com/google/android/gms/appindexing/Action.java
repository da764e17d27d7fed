// Stand-in for Google App Indexing's Action, the view that AppIndex would report; it only holds
// what the app builds into it.
package com.google.android.gms.appindexing;

public class Action
{
	public static final String TYPE_VIEW = "VIEW";
	public static final String STATUS_TYPE_COMPLETED = "COMPLETED";

	public static class Builder
	{
		public Builder(String type) {}

		public Builder setObject(Thing object)
		{
			return this;
		}

		public Builder setActionStatus(String status)
		{
			return this;
		}

		public Action build()
		{
			return new Action();
		}
	}
}
