/*
 * Checks that MainActivity's settings menu item starts SettingActivity for a result, and that the
 * push-message opt-in box is stored only when Confirm is pressed. applyGCM reads the stored value
 * through a fresh GlobalVariable_OtherSetting, so each assertion sees storage rather than the open
 * activity, and each open builds a new activity on the storage left by the one before.
 */
package com.evreza.likoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import com.evreza.trace.GlobalVariable_OtherSetting;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private SettingActivity open()
	{
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Restores before reading, so the value is what the activity stored, not a default.
	 */
	private int applyGCM()
	{
		GlobalVariable_OtherSetting setting = new GlobalVariable_OtherSetting(context);
		setting.RestoreGlobalVariable();
		return setting.GetApplyGCM();
	}

	@Test
	public void mainMenuSettingsOpensSettingActivity()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launch animation may have routed on already.
		shadowOf(main).clearNextStartedActivities();
		// Chooses the item through the options menu, as a user would, instead of calling the
		// handler.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		IntentForResult setting = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), setting.intent.getComponent().getClassName());
		assertEquals(JumpRequest.SettingActivity, setting.requestCode);
	}

	@Test
	public void confirmSavesTheOptInAndBackSavesNothing()
	{
		SettingActivity activity = open();
		CheckBox box = activity.findViewById(R.id.m_checkBoxEnableGCM);
		// On fresh storage the box starts checked; one click clears it.
		assertTrue(box.isChecked());
		box.performClick();
		activity.findViewById(R.id.m_ConfrimButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// Confirm ends with RESULT_OK, finishes the activity and stores the cleared box as 0.
		assertEquals(0, applyGCM());
		// The same Confirm also stores M_LOAD_AD_METHOD as 1 in the other-setting preferences.
		assertEquals(1, context.getSharedPreferences("pref_global_variable_other_setting", Context.MODE_PRIVATE)
				.getInt("M_LOAD_AD_METHOD", -1));

		// Confirming an untouched, unchecked box keeps the opt-out.
		activity = open();
		// The new activity shows the stored opt-out as an unchecked box.
		assertFalse(((CheckBox) activity.findViewById(R.id.m_checkBoxEnableGCM)).isChecked());
		activity.findViewById(R.id.m_ConfrimButton).performClick();
		assertEquals(0, applyGCM());

		activity = open();
		// Checking the box and then leaving by the back button cancels and stores nothing, so the
		// value stays 0.
		activity.findViewById(R.id.m_checkBoxEnableGCM).performClick();
		activity.findViewById(R.id.m_Button_setting_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(0, applyGCM());
	}
}
