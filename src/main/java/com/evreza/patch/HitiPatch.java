package com.evreza.patch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbered patches that the app applies at its start, each once per install and then marked as
 * applied. The first commit tells nothing that patch 001 changes, so it only marks itself applied.
 */
public class HitiPatch
{
	private static final String PREF_HITI_PATCH = "PREF_HITI_PATCH";

	public static void Patch001(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_HITI_PATCH, Context.MODE_PRIVATE);
		if (!pref.getBoolean("KEY_PATCH001", false))
			pref.edit().putBoolean("KEY_PATCH001", true).commit();
	}
}
