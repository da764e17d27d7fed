package com.evreza.trace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The settings beside the photo selection: the push opt-in (1 = show pushes, the default; 0 = drop
 * them), the ad-load method and the type of the last push, saved to SharedPreferences.
 */
public class GlobalVariable_OtherSetting
{
	private SharedPreferences m_sp;
	private static final String PREF_GLOBAL_VARIABLE_OTHER_SETTING = "pref_global_variable_other_setting";
	private static final String M_APPLY_GCM = "M_APPLY_GCM";
	private static final String M_LOAD_AD_METHOD = "M_LOAD_AD_METHOD";
	private static final String M_GCM_TYPE = "M_GCM_TYPE";
	
	private int m_iApplyGCM = 1;
	private int m_iLoadADMethod = 0;
	private int m_iGCMType = -1;
	
	public GlobalVariable_OtherSetting(Context context)
	{
		m_sp = context.getSharedPreferences(PREF_GLOBAL_VARIABLE_OTHER_SETTING, Context.MODE_PRIVATE);
	}
	
	public void RestoreGlobalVariable()
	{
		m_iApplyGCM = m_sp.getInt(M_APPLY_GCM, 1);
		m_iLoadADMethod = m_sp.getInt(M_LOAD_AD_METHOD, 0);
		m_iGCMType = m_sp.getInt(M_GCM_TYPE, -1);
	}
	
	public void SaveGlobalVariable()
	{
		SharedPreferences.Editor editor = m_sp.edit();
		editor.putInt(M_APPLY_GCM, m_iApplyGCM);
		editor.putInt(M_LOAD_AD_METHOD, m_iLoadADMethod);
		editor.putInt(M_GCM_TYPE, m_iGCMType);
		if( !editor.commit() )
		{
			Log.i("SaveGlobalVariable", "commit fail");
		}
	}
	
	/**
	 * The settings file is never cleared, so what this saves is kept until the next save.
	 */
	public void SaveGlobalVariableForever()
	{
		SaveGlobalVariable();
	}
	
	public int GetApplyGCM()
	{
		return m_iApplyGCM;
	}
	
	public void SetApplyGCM(int iApplyGCM)
	{
		m_iApplyGCM = iApplyGCM;
	}
	
	public void SetLoadADMethod(int iLoadADMethod)
	{
		m_iLoadADMethod = iLoadADMethod;
	}
	
	public void SetGCMType(int iGCMType)
	{
		m_iGCMType = iGCMType;
	}
}
