package com.evreza.webhiti;

import android.content.Context;
import android.os.Handler;

import com.evreza.AppInfo.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the maker's web service which country the phone is in (the service tells it from the
 * caller's address) and hands the answer to the listener on the main thread. No answer within
 * TIMEOUT_MS, no service or no country ends in Timeout(). After Stop() the listener hears nothing.
 */
public class GetCountryCode
{
	public interface IGetCountryCodeListener
	{
		void Timeout();

		void GetCountryCodeFinish(String strCountryCode);
	}

	// The system property likoda.countryserver points the lookup at another host (README).
	private static final String COUNTRY_CODE_HOST = "https://www.photo-service.example";
	private static final int TIMEOUT_MS = 5000;

	private AppInfo.APP_MODE m_AppMode = null;
	private Handler m_Handler = null;
	private IGetCountryCodeListener m_Listener = null;
	private volatile boolean m_bStop = false;
	private volatile int m_nRun = 0;

	public GetCountryCode(Context context, AppInfo.APP_MODE appMode)
	{
		m_AppMode = appMode;
		m_Handler = new Handler(context.getMainLooper());
	}

	public void SetListener(IGetCountryCodeListener listener)
	{
		m_Listener = listener;
	}

	public void Start()
	{
		final int nRun = ++m_nRun;
		m_bStop = false;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String strCountryCode = Lookup();
				m_Handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (m_bStop || nRun != m_nRun || m_Listener == null)
							return;
						if (strCountryCode == null || strCountryCode.isEmpty())
							m_Listener.Timeout();
						else
							m_Listener.GetCountryCodeFinish(strCountryCode);
					}
				});
			}
		}).start();
	}

	public void Stop()
	{
		m_bStop = true;
	}

	// The country code that the service answers, or null without an answer.
	private String Lookup()
	{
		String strUrl = System.getProperty("likoda.countryserver", COUNTRY_CODE_HOST) + "/mobile/countrycode";
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(strUrl + "?app_mode=" + AppInfo.GetAppModeNumber(m_AppMode)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String strLine = reader.readLine();
			reader.close();
			return strLine == null ? null : strLine.trim();
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
