/*
 * Checks that StartGCM retries until the app server answers. The test reserves a free port, points
 * the app-server system property at it and starts registration before anything listens, then
 * starts an AppServer on that port. It waits for the registering thread and expects exactly one
 * stored token, the Firebase instance token mapped to "1", and GCMRegistrar marking the device
 * registered.
 */
package com.evreza.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.evreza.AppInfo.AppInfo;
import com.evreza.gcm.AppServer;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;

@RunWith(RobolectricTestRunner.class)
public class FCMUtilityTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private AppServer server;

	@After
	public void tearDown()
	{
		// Cleared after each test, along with stopping the server, so later tests see neither.
		System.clearProperty("likoda.appserver");
		if (server != null)
			server.Stop();
	}

	@Test
	public void startGCMRegistersTheTokenOnceTheAppServerIsUp() throws Exception
	{
		int port;
		// Port 0 binds any free port; try-with-resources closes it at once, so nothing listens
		// there until the AppServer starts.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		System.setProperty("likoda.appserver", "http://localhost:" + port);

		// The first attempt finds no server; the retry after the backoff reaches it.
		FCMUtility fcm = new FCMUtility(context, AppInfo.APP_MODE.LIKODA);
		fcm.StartGCM();
		Thread.sleep(500);
		server = new AppServer(port);
		// Waits at most 10 s for the thread that registers with the server.
		fcm.m_GCMRegisterAppServer.join(10000);

		assertEquals("1", server.GetTokens().get(FirebaseInstanceId.getInstance().getToken()));
		assertEquals(1, server.GetTokens().size());
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));
	}
}
