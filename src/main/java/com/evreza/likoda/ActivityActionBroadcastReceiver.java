/*
 * Lets another screen close an activity over the app-local broadcast bus. The activity makes one
 * with itself, then calls register and later unregister.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Finishes its activity when MainActivity or MemberActivity broadcasts "ACTIVITY_STATE" with
 * "isFinishAll", or with "isFinish" + the activity's simple class name.
 */
public class ActivityActionBroadcastReceiver extends BroadcastReceiver
{
	private Activity m_Activity = null;

	public ActivityActionBroadcastReceiver(Activity activity)
	{
		m_Activity = activity;
	}

	public void register()
	{
		LocalBroadcastManager.getInstance(m_Activity).registerReceiver(this, new IntentFilter("ACTIVITY_STATE"));
	}

	public void unregister()
	{
		LocalBroadcastManager.getInstance(m_Activity).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		// A broadcast without extras is ignored.
		if (bundle == null)
			return;
		// Keys that are absent read false. For AboutFaqActivity, the key is
		// "isFinishAboutFaqActivity".
		if (bundle.getBoolean("isFinishAll") || bundle.getBoolean("isFinish" + m_Activity.getClass().getSimpleName()))
			m_Activity.finish();
	}
}
