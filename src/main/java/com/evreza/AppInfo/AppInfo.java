package com.evreza.AppInfo;

/**
 * Which of the maker's apps is running: the number tells the app's servers which app a push
 * token or a member page belongs to.
 */
public class AppInfo
{
	public enum APP_MODE
	{
		LIKODA,
		PRINGO
	}

	public static int GetAppModeNumber(APP_MODE mode)
	{
		return mode == APP_MODE.LIKODA ? 1 : 2;
	}
}
