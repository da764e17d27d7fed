/*
 * Two activity tests. The FAQ screen, started with the WEBVIEW_CONTENT extra 65, must load the
 * bundled about page into its WebView, and that asset must exist with content. The contact screen
 * must hand the typed title and message to a mail app through ACTION_SENDTO with a mailto Uri,
 * then finish once that app returns, even when cancelled.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest
{
	@Test
	public void faqShowsTheFaqPageThatTheExtraNames() throws Exception
	{
		Intent intent = new Intent().putExtra("WEBVIEW_CONTENT", 65);
		AboutFaqActivity activity = Robolectric.buildActivity(AboutFaqActivity.class, intent).setup().get();

		// The shadow keeps the last URL passed to loadUrl; nothing is rendered.
		String url = shadowOf((WebView) activity.findViewById(R.id.m_WebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/LIKODA_ABOUT/index.html", url);
		InputStream page = activity.getAssets().open("LIKODA_ABOUT/index.html");
		// read gives the first byte, or -1 at the end, so a value above 0 proves the asset is not
		// empty.
		assertTrue(page.read() > 0);
		page.close();
	}

	@Test
	public void contactUsSendsTitleAndMessageThroughTheMailAppThenCloses()
	{
		AboutEmailActivity activity = Robolectric.buildActivity(AboutEmailActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.m_EmailTitle_EditText)).setText("Order 12");
		((EditText) activity.findViewById(R.id.m_EmailContext_EditText)).setText("Where is my order?");
		activity.findViewById(R.id.m_Confirm_Button).performClick();

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Order 12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Where is my order?", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Delivers a cancelled result for the mail intent; the screen must close whatever the mail
		// app returns.
		shadowOf(activity).receiveResult(mail, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
