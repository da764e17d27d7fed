/*
 * Handles GCM push callbacks: each incoming message becomes a system notification, and
 * registration changes are reported to the app server. onMessage reads the ticker, title, message,
 * image and type extras, decodes and rescales the image into a large icon, and passes everything
 * to SendNotification. SendNotification calls createIntent first, which splits the title at '#'
 * into m_AnalysisGcmTitle; that field then replaces the shown title and ticker, so the two steps
 * must stay in this order. onRegistered retries server registration with exponential backoff, and
 * onUnregistered tells the server only when the device is recorded as registered there.
 */
package com.evreza.likoda;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.evreza.AppInfo.AppInfo;
import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.gcm.AppServerUtility;
import com.evreza.trace.GlobalVariable_OtherSetting;
import com.evreza.ui.navigation.drawer.NavigationDrawerActivity;

import java.io.IOException;
import java.util.Random;

@SuppressLint({ "InlinedApi", "DefaultLocale" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GCMIntentService extends GCMBaseIntentService {

	// App mode whose number is sent with both the register and the unregister call to the app
	// server.
	private AppInfo.APP_MODE m_APPMode = AppInfo.APP_MODE.LIKODA;

	// Splits a title of the form "<title>#<url param>"
	class AnalysisGcmTitle {

		String gcmTitle;
		String gcmUrlParam;

		/**
		 * i is the index of the first '#'. For "Sale#abc", i = 4, so gcmTitle is "Sale" and
		 * gcmUrlParam is "abc"; a trailing '#' leaves gcmUrlParam empty.
		 */
		public AnalysisGcmTitle(String s, int i) {

			this.gcmTitle = s.substring(0, i);
			this.gcmUrlParam = s.substring(i + "#".length());
		}
	}

	// Set by createIntent and read by SendNotification right after it, so it describes only the
	// message currently being posted.
	private AnalysisGcmTitle m_AnalysisGcmTitle = null;

	public GCMIntentService() {

		super("YOUR_GCM_SENDER_ID");

		Log.i("GCMInfo",
				"=====================================GCMIntentService start");
	}

	@Override
	public void onError(Context context, String errorId) {

		Log.i("GCMInfo", "Received error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// Settings are restored on every message, so the opt-out flag checked below reflects the
		// latest saved value.
		GlobalVariable_OtherSetting GlobalVariable_OtherSetting_obj = new GlobalVariable_OtherSetting(
				context);
		GlobalVariable_OtherSetting_obj.RestoreGlobalVariable();

		// 如果使用者選了不接收 GCM 通知，就直接結束 onMessage()
		if (GlobalVariable_OtherSetting_obj.GetApplyGCM() == 0) {

			Log.i("GCMInfo", "Received Message but User reject");
			return;
		}

		// These empty defaults stay when the intent or its extras are null, and a notification is
		// still posted in that case.
		String Ticker = "";
		String Title = "";
		String Message = "";
		int iType = -1;

		Bitmap iconBitmap = null;
		// The small icon is always this resource; only the large icon depends on the payload.
		int iconResource = R.drawable.appicon_gcm;

		if (null != intent && null != intent.getExtras()) {

			Ticker = intent.getExtras().getString("ticker");

			if (null == Ticker)
				Ticker = "";

			Title = intent.getExtras().getString("title");

			if (null == Title)
				Title = "";

			Message = intent.getExtras().getString("message");

			if (null == Message)
				Message = "";

			String sImgUrl = intent.getExtras().getString("image");

			if (null == sImgUrl)
				sImgUrl = "";

			// --- Get bitmap ---
			if (sImgUrl.length() > 0) {

				Bitmap tmpIconBT = null;

				// If decoding fails, tmpIconBT stays null and no large icon is set.
				BitmapMonitorResult BitmapMonitorResult_obj = BitmapMonitor
						.DecodeImage(sImgUrl);

				if (BitmapMonitorResult_obj.IsSuccess()) {

					tmpIconBT = BitmapMonitorResult_obj.GetBitmap();
				}

				if (null != tmpIconBT) {

					// If scaling succeeds, the decoded original is recycled and only the scaled
					// copy is kept. If it returns null (older platform or failed scale), the
					// unscaled bitmap is used as is.
					Bitmap tmpLargeIcon = MakeLargeIcon(context, tmpIconBT);

					if (null != tmpLargeIcon) {

						tmpIconBT.recycle();
						iconBitmap = tmpLargeIcon;
					} else {

						if (null != tmpIconBT) {

							iconBitmap = tmpIconBT;
						}
					}
				}
			}

			// A missing type becomes "-1", which skips the save below; any other value is stored
			// permanently as the GCM type.
			String sType = intent.getExtras().getString("type");

			if (null == sType)
				sType = "-1";

			iType = Integer.valueOf(sType);

			if (iType != -1) {

				GlobalVariable_OtherSetting_obj.SetGCMType(iType);
				GlobalVariable_OtherSetting_obj.SaveGlobalVariableForever();
			}
		}

		Log.i("GCMInfo", "Received ticker: " + Ticker);
		Log.i("GCMInfo", "Received title: " + Title);
		Log.i("GCMInfo", "Received message: " + Message);

		SendNotification(context, iconResource, Ticker, Title, Message,
				iconBitmap);
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onRegistered(Context context, String regId) {

		Log.i("GCMInfo", "Device registered: regId = " + regId);

		// Send reg_id to the server

		int MAX_ATTEMPTS = 5;
		// The base delay is random in 2000 to 2999 ms and doubles after each I/O failure, e.g.
		// waits of 2500, 5000, 10000 and 20000 ms across five attempts.
		int SLEEP_TIME = 2000 + (new Random()).nextInt(1000);
		long backoff = SLEEP_TIME;

		Log.i("GCMInfo", "m_APPMode = " + m_APPMode);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {

			Log.i("GCMInfo", "--------------------Attempt #" + i
					+ " to register");

			try {
				Log.i("GCMInfo", String.format(
						"Trying (attempt %1$d/%2$d) to register device on Demo Server.",
						i, MAX_ATTEMPTS));

				if (AppServerUtility.Register(context, regId, false,
						AppInfo.GetAppModeNumber(m_APPMode))) {

					Log.i("GCMInfo", "From Server: successfully added device!");
				}
				// Any call that returns without throwing ends the loop, whether Register gave true
				// or false; only an IOException leads to another attempt.
				break;

			} catch (IOException e) {
				// Retry on any I/O error
				if (i == MAX_ATTEMPTS) {
					// There is no sleep after the last failed attempt.
					break;
				}
				try {
					Log.d("GCMInfo", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d("GCMInfo", "Thread interrupted: abort remaining retries!");
					// The interrupt flag is restored so callers can still see it, then the
					// remaining attempts are dropped.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {

		Log.i("GCMInfo", "Device unregistered");

		if (GCMRegistrar.isRegisteredOnServer(context)) {

			AppServerUtility.Unregister(context, regId,
					AppInfo.GetAppModeNumber(m_APPMode));

		} else {
			Log.i("GCMBaseIntentService", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

		Log.i("GCMInfo", "Received deleted messages notification");
	}

	@SuppressLint("NewApi")
	protected void SendNotification(Context context, int iconResource,
			String tickerText, String contentTitle, String contentText,
			Bitmap iconBitmap) {

		// Must run before the title check below, because it sets or clears m_AnalysisGcmTitle from
		// contentTitle.
		Intent notificationIntent = createIntent(context, contentTitle);

		// ----- Analysis GCM Title -----
		if (null != m_AnalysisGcmTitle) {

			// The part before '#' replaces both ticker and title, so the URL parameter never shows
			// in the notification.
			tickerText = m_AnalysisGcmTitle.gcmTitle;
			contentTitle = m_AnalysisGcmTitle.gcmTitle;
		}

		// ----- Send notification -----
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// On older platforms nothing is posted at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
			bigStyle.bigText(contentText);

			Notification.Builder builder = new Notification.Builder(context);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
			// extras with the latest message's target.
			builder.setContentIntent(PendingIntent.getActivity(context, 0,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));

			if (null != iconBitmap)
				builder.setLargeIcon(iconBitmap);

			if (0 != iconResource)
				builder.setSmallIcon(iconResource);

			builder.setTicker(tickerText);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setStyle(bigStyle);

			Notification notification = builder.getNotification();

			int NOTIFICATION_ID = 1;
			// The fixed id makes each new message replace the previous notification instead of
			// adding another one.
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	Bitmap MakeLargeIcon(Context context, Bitmap src) {

		// Returning null here makes onMessage fall back to the unscaled bitmap.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return null;

		if (src != null) {

			Resources res = context.getResources();
			// The target size is the platform's large-icon dimensions, truncated to whole pixels.
			int height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			int width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);

			BitmapMonitorResult BitmapMonitorResult_obj = BitmapMonitor
					.CreateScaledBitmap(src, width, height, false);

			if (BitmapMonitorResult_obj.IsSuccess())
				return BitmapMonitorResult_obj.GetBitmap();
		}

		return null;
	}

	private Intent createIntent(Context _context, String otherInfo) {

		// 先檢查是否有要導航至哪一頁
		Intent intent = null;
		int indexFound = -1;
		// Only the first '#' splits the title; any later '#' stays part of the URL parameter.
		indexFound = otherInfo.indexOf("#");

		if (indexFound > -1) {

			// A title with '#' opens NavigationDrawerActivity, carrying the item code valueRun and
			// the text after '#' as the URL parameter.
			m_AnalysisGcmTitle = new AnalysisGcmTitle(otherInfo, indexFound);

			String GcmUrlParam = m_AnalysisGcmTitle.gcmUrlParam;

			intent = new Intent(_context, NavigationDrawerActivity.class);

			intent.putExtra(keyItem, valueRun);
			intent.putExtra(keyUrlParam, GcmUrlParam);

		} else {

			// Cleared here so SendNotification does not reuse the title split from an earlier
			// message.
			m_AnalysisGcmTitle = null;

			// 預設是導至首頁
			intent = new Intent(_context, MainActivity.class);
		}

		return intent;
	}

	// 自訂key值
	private static final String keyItem = "NAVIGATION_DRAWER_SELECTITEM";
	// These extra keys are attached to the navigation intent built in createIntent.
	private static final String keyUrlParam = "GCM_URL_PARAM";

	// 開啟網頁的代碼
	private static final int valueRun = JumpRequest.ORDER_TRACKING_REQUEST_STORE;

}
