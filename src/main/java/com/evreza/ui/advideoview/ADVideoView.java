package com.evreza.ui.advideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.evreza.io.net.HttpPostTool;
import com.evreza.utility.UserInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays an ad video, and once it has played to its end tells the ad-point server, which credits
 * the member with the video's points. The server's address is the system property
 * likoda.adserver when it is set (a stand-in on this machine), else the service's own.
 */
public class ADVideoView extends VideoView
{
	private static final String AD_SERVER_PATH = "https://www.photo-service.example";
	private static final String AD_POINT_PATH = "/mobile/ad/videopoint";

	private ADVideoViewListener m_Listener = null;

	public ADVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetADVideoViewListener(ADVideoViewListener listener)
	{
		m_Listener = listener;
	}

	/**
	 * Plays the video at strPath. The points go to strUser, or to the signed-in member when it is
	 * null.
	 */
	public void ShowExternalVideoView(String strPath, final String strID, final String strCountry, final String strPoint, String strUser)
	{
		final String strMember = strUser != null ? strUser : UserInfo.GetUser(getContext());

		setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				m_Listener.StopLoading();
				start();
			}
		});
		setOnInfoListener(new MediaPlayer.OnInfoListener()
		{
			@Override
			public boolean onInfo(MediaPlayer mp, int iWhat, int iExtra)
			{
				if (iWhat == MediaPlayer.MEDIA_INFO_BUFFERING_START)
					m_Listener.Loading();
				else if (iWhat == MediaPlayer.MEDIA_INFO_BUFFERING_END)
					m_Listener.StopLoading();
				return false;
			}
		});
		setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int iWhat, int iExtra)
			{
				m_Listener.StopLoading();
				m_Listener.Error(iWhat);
				return true;
			}
		});
		setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				NotifyServer(strID, strCountry, strPoint, strMember);
			}
		});

		m_Listener.StartLoading();
		setVideoPath(strPath);
	}

	public void Stop()
	{
		stopPlayback();
	}

	private void NotifyServer(String strID, String strCountry, String strPoint, String strUser)
	{
		m_Listener.StartNotifyServer();

		final String strQuery = new Uri.Builder()
				.appendQueryParameter("id", strID)
				.appendQueryParameter("country", strCountry)
				.appendQueryParameter("point", strPoint)
				.appendQueryParameter("user", strUser == null ? "" : strUser)
				.build().getEncodedQuery();
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread()
		{
			@Override
			public void run()
			{
				final String strData = Post(System.getProperty("likoda.adserver", AD_SERVER_PATH) + AD_POINT_PATH, strQuery);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (strData != null)
							m_Listener.NotifyServerSuccess(strData);
						else
							m_Listener.NotifyServerFail();
					}
				});
			}
		}.start();
	}

	// The answer's text, or null when the server can't be reached or refuses.
	private static String Post(String strUrl, String strQuery)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(strQuery.getBytes("UTF-8"));
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			return HttpPostTool.read(connection.getInputStream());
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
