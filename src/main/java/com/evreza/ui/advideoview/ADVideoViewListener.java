package com.evreza.ui.advideoview;

/**
 * What an ADVideoView reports while it plays an ad video and then claims its points.
 */
public abstract class ADVideoViewListener
{
	public abstract void StartLoading();

	public abstract void Loading();

	public abstract void StopLoading();

	// iState is the media player's error code.
	public abstract void Error(int iState);

	public abstract void StartNotifyServer();

	// strData is the ad-point server's answer.
	public abstract void NotifyServerSuccess(String strData);

	public abstract void NotifyServerFail();
}
