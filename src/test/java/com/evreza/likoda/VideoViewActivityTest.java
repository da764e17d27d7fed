/*
 * Runs VideoViewActivity under Robolectric against a real HTTP point server on localhost. Setup
 * builds the activity with the extras for video v7, country TW and 5 points. Each test fires the
 * video view's listeners by hand through its shadow. The outcome is read from the status text, the
 * latest alert dialog and the activity's result.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import adpointserver.AdPointServer;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest
{
	private HttpServer server;
	private VideoViewActivity activity;
	private ShadowVideoView video;
	private TextView text;

	@Before
	public void start() throws Exception
	{
		server = AdPointServer.start(0);
		// The port is known only after binding, and the property must be set before the activity
		// is built below, because setup() runs the whole create-to-resume cycle.
		System.setProperty("likoda.adserver", "http://localhost:" + server.getAddress().getPort());

		// The extras that the member page's StartVideoView hands on (MemberActivity.ShowExternalVideoView).
		Intent intent = new Intent().putExtra("BUNDLE_MSG_AD_VIDEO_PATH", "https://www.photo-service.example/ad/v7.mp4")
				.putExtra("BUNDLE_MSG_AD_VIDEO_ID", "v7").putExtra("BUNDLE_MSG_AD_VIDEO_COUNTRY", "TW")
				.putExtra("BUNDLE_MSG_AD_VIDEO_WATCH_POINT", "5");
		activity = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
		video = shadowOf((VideoView) activity.findViewById(R.id.m_ADVideoView));
		text = (TextView) activity.findViewById(R.id.m_VideoTextView);
	}

	@After
	public void stop()
	{
		server.stop(0);
		System.clearProperty("likoda.adserver");
	}

	@Test
	public void playsTheAdThenShowsThePointsTheServerGranted() throws Exception
	{
		assertEquals("Watch the video to get 5 points", text.getText().toString());
		assertEquals("https://www.photo-service.example/ad/v7.mp4", video.getVideoPath());

		// A null player is passed in; the START state shows that the prepared listener began
		// playback.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		video.getOnCompletionListener().onCompletion(null);
		assertEquals("Sending your points…", text.getText().toString());
		// The server echoes point=5 for video v7, and the page shows that reply.
		assertEquals("You got: 5 points", awaitText("You got: 5 points"));
	}

	@Test
	public void unreachableServerAndUnplayableVideoAreReported() throws Exception
	{
		// Stopping the server first makes the request sent on completion fail.
		server.stop(0);
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("The points could not be sent.", awaitText("The points could not be sent."));

		// Error code 1 with extra 0 must raise the dialog. Its OK button must finish the activity
		// as cancelled and stop the video, once the main looper has run the posted work.
		video.getOnErrorListener().onError(null, 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The video can't be played.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
	}

	// The server is told from a worker thread, which posts the answer back to the main thread.
	private String awaitText(String expected) throws InterruptedException
	{
		// At most 100 waits of 50 ms, about five seconds. The text is returned even if it never
		// matched, so a failing assertion shows what was there.
		for (int i = 0; i < 100 && !expected.equals(text.getText().toString()); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text.getText().toString();
	}
}
