/*
 * Sets up a contact form. onCreate wires a back button that finishes and a confirm button that
 * calls sendMail. sendMail packs the title and message fields into a mailto intent for whichever
 * app takes it, and tags it with the request code that onActivityResult checks, so coming back
 * from that app is matched to this request.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.evreza.debug.LogManager;

/**
 * Contact us: the user writes a title and a message, which go to the service address through the
 * phone's mail app; back from the mail app this page closes.
 */
public class AboutEmailActivity extends Activity
{
	private static final String SERVICE_EMAIL = "service@photo-service.example";

	private LogManager LOG = null;

	private EditText m_EmailTitle_EditText = null;
	private EditText m_EmailContext_EditText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int iDebugLog = Integer.parseInt(getString(R.string.AboutEmailActivity_DEBUG_LOG));
		LOG = new LogManager(iDebugLog, "MyLog: " + getClass().getSimpleName());
		LOG.d("onCreate()");

		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_email);

		m_EmailTitle_EditText = (EditText) findViewById(R.id.m_EmailTitle_EditText);
		m_EmailContext_EditText = (EditText) findViewById(R.id.m_EmailContext_EditText);

		findViewById(R.id.m_Back_Button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		findViewById(R.id.m_Confirm_Button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMail();
			}
		});
	}

	private void sendMail()
	{
		LOG.d("sendMail()");

		// ACTION_SENDTO with a mailto URI offers only mail apps. Subject and body are sent as
		// typed, even when empty.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SERVICE_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, m_EmailTitle_EditText.getText().toString());
		intent.putExtra(Intent.EXTRA_TEXT, m_EmailContext_EditText.getText().toString());
		startActivityForResult(intent, JumpRequest.ABOUT_SEND_MAIL_SUCCESS_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LOG.d("onActivityResult()");

		// Mail apps answer no result, so coming back from one closes the page.
		if (requestCode == JumpRequest.ABOUT_SEND_MAIL_SUCCESS_REQUEST)
		{
			// The caller gets RESULT_OK whatever the mail app returned, since resultCode is never
			// read.
			setResult(RESULT_OK);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
