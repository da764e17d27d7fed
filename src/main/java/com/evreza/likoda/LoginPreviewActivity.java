/*
 * Shows a four-page swipeable banner preview with four indicator images that highlight the current
 * page. onCreate sets up logging, reads which screen launched it, wires the buttons, then builds
 * the pager; this order matters because the buttons' visibility depends on the caller and the
 * indicators need their image views already found. Start stores a flag in preferences and returns
 * a USE_NOW result, while Back returns OK with no extra. A Flurry analytics session is opened in
 * onStart and closed in onStop.
 */
package com.evreza.likoda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.evreza.debug.LogManager;

import java.util.ArrayList;

public class LoginPreviewActivity extends Activity {

	// UI
	private RelativeLayout m_Title_RelativeLayout = null;
	private ImageButton m_Back_Button = null;
	private Button m_btStart = null;
	private ImageView m_ImageView1 = null, m_ImageView2 = null, m_ImageView3 = null, m_ImageView4 = null;
	/**
	 * Built once in SetBannerIcon and reused by every indicator view: the current bitmap is filled
	 * with Title_Color and the other with Circle_Backgroud_Color.
	 */
	private Bitmap m_NotCurrent_Bitmap = null, m_Current_Bitmap = null;
	
	// object
	private LogManager LOG = null;
	
	private ViewPager m_ViewPager = null;
	/**
	 * Filled by the MyPagerAdapter constructor, so it stays null until initViewPager creates the
	 * adapter.
	 */
	private ArrayList<View> m_ViewList = null;
	
	/**
	 * Holds -1 only until getTriggerIntentExtras runs; after that it is the caller's value or
	 * JumpRequest.MAIN_ACTIVITY.
	 */
	private int m_WhereComeFrom = -1;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must come first, since every later step, including the next line, writes through LOG.
		initLogManager();
		LOG.d( "onCreate()" );
		
		// Android rejects a window feature request once content has been set, so this must precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_login_preview);
		
		// Must run before initUIComponent, which reads m_WhereComeFrom to decide whether the title
		// bar or the start button is shown.
		getTriggerIntentExtras();

		initUIComponent();
		
		initViewPager();	
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		LOG.d("onStart()");
		
	    // Starts the analytics session that onStop ends with onEndSession, so each start is paired
	    // with one end.
	    FlurryAgent.setLogEnabled(true);
	    FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {		
		super.onResume();
		LOG.d("onResume()");
	}

	@Override
	protected void onPause() {		
		LOG.d("onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LOG.d("onStop()");
		
	    FlurryAgent.onEndSession(this);
	    
		super.onStop();
	}

	@Override
	protected void onDestroy() {		
		LOG.d("onDestroy()");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		LOG.d( "onActivityResult()" );
		
		// For either of these two request codes the screen reports OK and closes itself, whatever
		// resultCode the child returned.
		if( requestCode == 41 || 
				requestCode == 42 )
		{
			setResult( RESULT_OK );
			onBackPressed();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}
	
	private void initLogManager() {
		
		// LOG
		int iLOG = Integer.parseInt( getString(R.string.LoginInfoActivity_DEBUG_LOG) );
		// The log level comes from a string resource parsed as an integer, so a non-numeric value
		// there would throw during onCreate.
		String LOG_TAG = this.getClass().getSimpleName();
		LOG = new LogManager( iLOG, "MyLog: " + LOG_TAG );
	}
	
	private void getTriggerIntentExtras()
	{
		LOG.d( "getTriggerIntentExtras()" );

		Intent iTriggerIntent = getIntent();
		// A launch without this extra is treated as coming from the main activity.
		m_WhereComeFrom = iTriggerIntent.getIntExtra( "WHERE_COME_LOGIN_PREVIEW_PAGE", JumpRequest.MAIN_ACTIVITY );			
        LOG.i( "m_WhereComeLoginPreviewPage:" + m_WhereComeFrom );	
	}

	private void initUIComponent() {
		
		m_Title_RelativeLayout = (RelativeLayout) findViewById( R.id.m_Title_RelativeLayout );
		
		m_Back_Button = (ImageButton) findViewById( R.id.m_Back_Button );
		m_Back_Button.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View arg0 ) 
			{
				LOG.d( "BackButton()" );
				
				// The result carries no LOGIN_PREVIEW_PAGE extra, which lets the caller tell Back
				// apart from Start.
				Intent intent = new Intent();							
				setResult( RESULT_OK, intent  );
				finish();
			}
			
		});
		
		m_btStart = (Button) findViewById( R.id.m_Start_Button );
		m_btStart.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View arg0 ) 
			{
				LOG.d( "StartButton()" );
				
				FlurryAgent.onEvent( "UI_PAGE_preview_TARGET_click_start" );
				
				// clear() wipes every key in this preference file before KEY_ISINITIAL is written,
				// and commit() writes synchronously, so the flag is saved before finish() runs.
				SharedPreferences prefs = getSharedPreferences( "PREF_LOGIN_PREVIEW_ACTIVITY", MODE_PRIVATE );
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.putBoolean( "KEY_ISINITIAL", false );				
				editor.commit();
				
				Intent intent = new Intent();
				intent.putExtra( "LOGIN_PREVIEW_PAGE", JumpRequest.USE_NOW );
				setResult( RESULT_OK, intent );
				finish();
			}
			
		});
		
		// When opened from the about screen, the title bar with its back button is shown and Start
		// is hidden; other callers get the layout's default visibility.
		if( m_WhereComeFrom == JumpRequest.ABOUT_ACTIVITY )
		{
			m_Title_RelativeLayout.setVisibility( View.VISIBLE );
			m_btStart.setVisibility( View.GONE );
		}
		
		m_ImageView1 = (ImageView) findViewById( R.id.m_ImageView1 );
		m_ImageView2 = (ImageView) findViewById( R.id.m_ImageView2 );
		m_ImageView3 = (ImageView) findViewById( R.id.m_ImageView3 );
		m_ImageView4 = (ImageView) findViewById( R.id.m_ImageView4 );
	}
	
	private void initViewPager()
	{
		// The null check keeps repeated calls from attaching a second adapter, but SetBannerIcon
		// still runs each time and resets the indicators to the first page.
		if( m_ViewPager == null )
		{
			m_ViewPager = (ViewPager) findViewById( R.id.m_ViewPager );
			m_ViewPager.setOnPageChangeListener( new ViewPagerListener() );
			m_ViewPager.setAdapter( new MyPagerAdapter() );
		}
			
		SetBannerIcon();
	}
	
	private void SetBannerIcon()
	{
		LOG.d( "SetBannerIcon()" );
		
		// Both bitmaps are 50 by 50 pixels with a corner radius of 50.
		m_NotCurrent_Bitmap = getRoundedCornerBitmap( getResources().getColor( R.color.Circle_Backgroud_Color ), 50.0f );
		m_Current_Bitmap = getRoundedCornerBitmap( getResources().getColor( R.color.Title_Color ), 50.0f );
		m_ImageView1.setImageBitmap( m_Current_Bitmap );
		m_ImageView2.setImageBitmap( m_NotCurrent_Bitmap );
		m_ImageView3.setImageBitmap( m_NotCurrent_Bitmap );
		m_ImageView4.setImageBitmap( m_NotCurrent_Bitmap );
	}
	
	public class ViewPagerListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrollStateChanged( int arg0 ) 
		{	
		}

		@Override
		public void onPageScrolled( int arg0, float arg1, int arg2 ) 
		{	
		}

		@Override
		public void onPageSelected( int arg0 ) 
		{
			// Positions 0 to 3 map to image views 1 to 4; for example, selecting position 2 gives
			// m_ImageView3 the current bitmap and the others the plain one. Any other position
			// leaves the indicators unchanged.
			if( arg0 == 0 )
			{
				m_ImageView1.setImageBitmap( m_Current_Bitmap );
				m_ImageView2.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView3.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView4.setImageBitmap( m_NotCurrent_Bitmap );
			}
			else if( arg0 == 1 )
			{
				m_ImageView1.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView2.setImageBitmap( m_Current_Bitmap );
				m_ImageView3.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView4.setImageBitmap( m_NotCurrent_Bitmap );
			}
			else if( arg0 == 2 )
			{
				m_ImageView1.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView2.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView3.setImageBitmap( m_Current_Bitmap );
				m_ImageView4.setImageBitmap( m_NotCurrent_Bitmap );
			}
						
			else if( arg0 == 3 )
			{
				m_ImageView1.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView2.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView3.setImageBitmap( m_NotCurrent_Bitmap );
				m_ImageView4.setImageBitmap( m_Current_Bitmap );
			}			
		}		
	}
	
	class MyPagerAdapter extends PagerAdapter
	{
		@SuppressLint( "InflateParams" ) 
		public MyPagerAdapter()
		{
			// Inflated without a parent, which is why the lint warning is suppressed; the pager
			// becomes the parent when instantiateItem adds the view.
			RelativeLayout logoview_1 = (RelativeLayout) LayoutInflater.from( getApplication() ).inflate( R.layout.flipview_banner01, null );
			RelativeLayout logoview_2 = (RelativeLayout) LayoutInflater.from( getApplication() ).inflate( R.layout.flipview_banner02, null );
			RelativeLayout logoview_3 = (RelativeLayout) LayoutInflater.from( getApplication() ).inflate( R.layout.flipview_banner03, null );
			RelativeLayout logoview_4 = (RelativeLayout) LayoutInflater.from( getApplication() ).inflate( R.layout.flipview_banner04, null );

			// The constructor assigns the activity's field, so getCount and the item methods all
			// read this four-element list.
			m_ViewList = new ArrayList<View>();
			m_ViewList.add( logoview_1 );
			m_ViewList.add( logoview_2 );
			m_ViewList.add( logoview_3 );
			m_ViewList.add( logoview_4 );
		}	
		
		@Override
		public int getCount()
		{
			return m_ViewList.size();
		}

		@Override
		public Object instantiateItem( ViewGroup container, int position ) 
		{	
			( (ViewPager) container ).addView( m_ViewList.get( position % 4 ), 0 );
			
			// Because getCount returns 4, positions are 0 to 3 and the modulo leaves them
			// unchanged, for example 3 % 4 = 3. The view itself is returned as the page key that
			// isViewFromObject compares.
			return m_ViewList.get( position % 4 );
		}
		
		/**
		 * The view must be detached here; otherwise adding it again when the page returns would
		 * fail, because a view can have only one parent.
		 */
		@Override
		public void destroyItem( View container, int position, Object object ) 
		{
			( (ViewPager) container ).removeView( m_ViewList.get( position % 4 ) );
		}

		@Override
		public boolean isViewFromObject( View arg0, Object arg1 ) 
		{
			// A plain identity check is enough because each page's key object is its own view.
			return arg0 == arg1;
		}		
	}
	
	public Bitmap getRoundedCornerBitmap( int color, float Pixels )
	{
		LOG.d( "getRoundedCornerBitmap()" );		
        
		// The size is a fixed 50 by 50 pixels, not scaled by screen density.
		Bitmap output = Bitmap.createBitmap( 50, 50, Bitmap.Config.ARGB_8888 );
        final Canvas canvas = new Canvas( output );

        final int color_tmp = color;
        final Paint paint = new Paint();
        final Rect rect = new Rect( 0, 0, 50, 50 );
        final RectF rectF = new RectF( rect );
        final float roundPx = Pixels;

        paint.setAntiAlias( true );
        // Clearing to fully transparent keeps the area outside the rounded rectangle see-through.
        canvas.drawARGB( 0, 0, 0, 0 );
        paint.setColor( color_tmp );
        canvas.drawRoundRect( rectF, roundPx, roundPx, paint );

        paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );

        return output;    	
    }
}
