/*
 * Settings screen with a single checkbox, stored through GlobalVariable_OtherSetting. onCreate
 * loads the stored values and ticks the box when ApplyGCM is 1. The box's listener keeps
 * m_bGcmChecked in step with the box. Confirm reloads the stored values, writes ApplyGCM and
 * LoadADMethod from the flag, saves and returns RESULT_OK. Back returns RESULT_CANCELED without
 * saving.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.evreza.debug.LogManager;
import com.evreza.trace.GlobalVariable_OtherSetting;

public class SettingActivity extends Activity 
{
	Button          			m_ConfirmButton 			= null;
	CheckBox        			m_checkBoxEnableGCM			= null;
	ImageButton         		m_BackButton           		= null;
	
	LogManager 					LOG 						= null;
	
	/**
	 * Mirrors the checkbox; it starts false, so a stored ApplyGCM other than 1 leaves both the box
	 * and the flag unset.
	 */
	boolean 					m_bGcmChecked               = false;
	
	private GlobalVariable_OtherSetting 					
								m_GVOtherSetting        	= null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		//---------------------------------------
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.activity_setting );
		
		//---------------------------------------
		LOG                 = new LogManager( Integer.parseInt( getString( R.string.SettingActivity_DEBUG_LOG ) ) );
		LOG.i( "SettingActivity", "onCreate" );
		
		//---------------------------------------
		m_checkBoxEnableGCM = ( CheckBox ) findViewById( R.id.m_checkBoxEnableGCM );
		
		// The listener is attached before the stored value is applied below. This way
		// setChecked(true) also sets m_bGcmChecked, and confirming without touching the box keeps
		// ApplyGCM at 1.
		m_checkBoxEnableGCM.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
		{
			@Override 
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) 
			{
				oncheckBoxEnableGCMClicked( buttonView, isChecked );
			}
		});
		//---------------------------------------
		m_BackButton = ( ImageButton ) findViewById( R.id.m_Button_setting_back );
		m_BackButton.setOnClickListener( new View.OnClickListener() 
		{			
			@Override 
			public void onClick( View view ) 
			{
				onBackButtonClicked( view );
			}
		});
		
		//---------------------------------------
		m_ConfirmButton = ( Button ) findViewById( R.id.m_ConfrimButton );
		m_ConfirmButton.setOnClickListener( new View.OnClickListener() 
		{
			
			@Override
			public void onClick( View view ) 
			{
				onConfirmButtonClicked( view );
			}
		});	
					
		//---------------------------------------
		m_GVOtherSetting = new GlobalVariable_OtherSetting( SettingActivity.this );
		// Must run before GetApplyGCM so the box reflects the stored value rather than a default.
		m_GVOtherSetting.RestoreGlobalVariable();
		
		//---------------------------------------
		if( m_GVOtherSetting.GetApplyGCM() == 1 )
		{
			// setChecked only fires the listener when the state changes, so an unchecked box at
			// startup leaves the flag at its initial false.
			m_checkBoxEnableGCM.setChecked( true );
		}
		
		//---------------------------------------
	}
	
	//----------------------------------------------------------------------------------------
	@Override
	protected void onStart() 
	{
		LOG.i( "SelectSourceAlbumActivity", "onStart()" );
		
		super.onStart();
	}
	
	@Override
	protected void onResume() 
	{
		LOG.i( "SelectSourceAlbumActivity", "onResure()" );
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		LOG.i( "SelectSourceAlbumActivity", "onPause()" );
		super.onPause();		
	}
	
	@Override
	protected void onStop() 
	{
		LOG.i( "SelectSourceAlbumActivity", "onStop()" );
		super.onStop();		
	}
	
	@Override
	public void onDestroy() 
	{
		LOG.i( "SelectSourceAlbumActivity", "onDestroy" );
		
		super.onDestroy();
	}
	
	//----------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intentResult ) 
	{
		super.onActivityResult( requestCode, resultCode, intentResult );
	}
	
	//=======================================================
	public void oncheckBoxEnableGCMClicked( CompoundButton buttonView, boolean isChecked ) 
	{
		// Only records the state; nothing is stored until Confirm.
		m_bGcmChecked = isChecked;
	}
	
	//=======================================================
	public void onBackButtonClicked( View view ) 
	{
		// Back discards the checkbox change, because SaveGlobalVariable is never reached on this
		// path.
		setResult( RESULT_CANCELED, new Intent() );
		
		finish();
	}
	
	//--------------------------------------------------------------------------------------------
	public void onConfirmButtonClicked( View view ) 
	{
		//---------------------------------------
		m_GVOtherSetting.RestoreGlobalVariable();
		
		// Values were re-read from storage just before this, so these two fields are changed on
		// fresh data before the save.
		if( m_bGcmChecked == true )
			m_GVOtherSetting.SetApplyGCM( 1 );
		else
			m_GVOtherSetting.SetApplyGCM( 0 );
		
		// LoadADMethod always takes the opposite of ApplyGCM: checked gives ApplyGCM 1 and
		// LoadADMethod 0, unchecked gives 0 and 1.
		if( m_bGcmChecked == true )
			m_GVOtherSetting.SetLoadADMethod( 0 );
		else
			m_GVOtherSetting.SetLoadADMethod( 1 );
		
		//---------------------------------------
	    m_GVOtherSetting.SaveGlobalVariable();
		
	    //-----------------------------------------------------
		setResult( Activity.RESULT_OK,        
				   new Intent() );
		
		finish();
	}
	
	//=========================================================================================	
	public void ShowAlertDialog( String strMsg, String strTitle, int iIcon )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( SettingActivity.this );
		
		builder.setIcon( iIcon );
		
		builder.setTitle( strTitle );
		
		builder.setMessage( strMsg );
		
		//------------------------------------------------------    
		builder.setPositiveButton( getString( R.string.OK ), new DialogInterface.OnClickListener() 
		{             
			// Empty handler: the dialog closes itself when the button is pressed, so OK only
			// dismisses it.
			public void onClick( DialogInterface dialog, int which ) 
			{  
			}
	    });
		
		builder.show();
	}	
}
