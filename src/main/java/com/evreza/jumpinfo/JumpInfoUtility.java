package com.evreza.jumpinfo;

import android.content.Context;
import android.content.Intent;

/**
 * Jumps into the maker's companion app, Pringo.
 */
public class JumpInfoUtility
{
	private static final String PRINGO_PACKAGE = "com.evreza.pringo";
	// Tells Pringo which of its pages to open.
	private static final String JUMP_TO = "JUMP_TO";
	private static final String JUMP_TO_DOWNLOAD_CENTER = "DOWNLOAD_CENTER";

	/**
	 * Opens Pringo's download centre. Returns 0 when Pringo was opened, and 1 when Pringo is not
	 * installed, so that the caller opens its store page.
	 */
	public static int JumpPringoDownloadCenter(Context context)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PRINGO_PACKAGE);
		if (intent == null)
			return 1;

		intent.putExtra(JUMP_TO, JUMP_TO_DOWNLOAD_CENTER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return 0;
	}
}
