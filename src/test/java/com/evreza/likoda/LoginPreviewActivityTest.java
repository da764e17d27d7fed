/*
 * Builds LoginPreviewActivity with WHERE_COME_LOGIN_PREVIEW_PAGE set to 47 or 48 and checks how
 * each value shapes the screen and its result. With 47 the title bar is hidden, the pager has four
 * pages, and Start finishes with page 46 and writes the first-run flag as false. With 48 the title
 * shows, Start is hidden, and Back finishes without a page.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

@RunWith(RobolectricTestRunner.class)
public class LoginPreviewActivityTest
{
	@Test
	public void firstRunPagerSwipesFourPagesAndStartReturnsToMain()
	{
		LoginPreviewActivity activity = start(47);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.m_ViewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.m_Title_RelativeLayout).getVisibility());
		// The first dot's bitmap at launch is taken as the marker for the current page.
		Bitmap current = dot(activity, R.id.m_ImageView1);

		pager.setCurrentItem(3);
		// After moving to page 3, the fourth dot shows that same bitmap object and the first dot
		// no longer does.
		assertSame(current, dot(activity, R.id.m_ImageView4));
		assertNotSame(current, dot(activity, R.id.m_ImageView1));

		activity.findViewById(R.id.m_Start_Button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(46, shadowOf(activity).getResultIntent().getIntExtra("LOGIN_PREVIEW_PAGE", -1));
		// The default given here is true, so reading false proves the activity wrote the key.
		assertFalse(activity.getSharedPreferences("PREF_LOGIN_PREVIEW_ACTIVITY", 0).getBoolean("KEY_ISINITIAL", true));
	}

	@Test
	public void fromAboutItShowsTheTitleWithoutStartAndBackReturnsNoPage()
	{
		LoginPreviewActivity activity = start(48);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_Title_RelativeLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.m_Start_Button).getVisibility());

		activity.findViewById(R.id.m_Back_Button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// -1 is also the default here, so the result carries no page, or -1.
		assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("LOGIN_PREVIEW_PAGE", -1));
	}

	private LoginPreviewActivity start(int whereFrom)
	{
		Intent intent = new Intent().putExtra("WHERE_COME_LOGIN_PREVIEW_PAGE", whereFrom);
		return Robolectric.buildActivity(LoginPreviewActivity.class, intent).setup().get();
	}

	private Bitmap dot(Activity activity, int id)
	{
		// Assumes each dot's drawable is a BitmapDrawable, so the same bitmap object can be
		// compared by identity.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}
}
