/*
 * Full-screen viewer for one image file whose path and list position come from intent extras. The
 * file is decoded to a bitmap sized to the screen: first a bounds-only read, then a power-of-two
 * subsampled decode, then a final rescale in fixed 0.15 steps. The back button returns
 * RESULT_CANCELED. The delete button returns result code 14 with the position under "Select", so
 * the caller can remove that entry. The decoded bitmap is kept in a field so onDestroy can recycle
 * it.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evreza.debug.LogManager;
import com.evreza.image.BitmapMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageActivity extends Activity
{
	TextView 		m_TitleTextView 				= null;
	ImageButton 	m_BackButton 				= null;
	ImageButton 	m_Delete_ImageButton 		= null;
	ImageView		m_ImageView					= null;
	FrameLayout		m_ImageViewFrameLayout		= null;
	 
	Bitmap m_bmp = null;
	
	/**
	 * Position received from the caller; it is sent back unchanged on delete.
	 */
	int m_index = 0;
	int m_iScreenWidth = 0;
	int m_iScreenHeight = 0;
	int m_iItemSize = 0;
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView( R.layout.activity_image );
		 
		 LOG = new LogManager( Integer.parseInt( getString( R.string.ImageActivity_DEBUG_LOG ) ) );
		 
		 // The screen size in pixels is the target size for decoding.
		 DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 m_iScreenWidth = dm.widthPixels;
		 m_iScreenHeight = dm.heightPixels;
		 
		m_BackButton = (ImageButton)findViewById(R.id.m_BackButton);
		m_BackButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				onBackButtonClicked(v);
			}
		});
		
		m_Delete_ImageButton = (ImageButton)findViewById(R.id.m_Delete_ImageButton);
		m_Delete_ImageButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				onDeleteButtonClicked(v);
			}
		});
		
		// Only the value 0 hides the back button; a missing extra gives -1 and the button stays
		// visible.
		int forOnlyView = getIntent().getIntExtra("forOnlyView", -1);
		
		if(forOnlyView == 0)
		{
			m_BackButton.setVisibility(View.GONE);
		}
		
		 m_ImageView = (ImageView)findViewById( R.id.m_ImageView );
		 
		 
		 m_index = getIntent().getIntExtra("fileIndex", -1);
		 // A missing "fileIndex" (-1) skips loading. A FileNotFoundException is caught, so in both
		 // cases the view stays empty.
		 if( m_index != -1 )
			{  
				 String filePath = getIntent().getStringExtra("filePath");
				 try 
				 {
					m_bmp = GetEnoughBitmap(Uri.fromFile(new File(filePath)), m_iScreenWidth, m_iScreenHeight);
					m_ImageView.setImageBitmap(m_bmp);
				}
				catch (FileNotFoundException e1) 
				{
					e1.printStackTrace();
				}
			}
	}
	 
	 public void onBackButtonClicked( View view )
	 {
		 Intent i = new Intent();
		 setResult( RESULT_CANCELED, i );
		 
		 finish();
	 }
	 
	 public void onDeleteButtonClicked(View v)
	 {
		 Intent i = new Intent();
		 i.putExtra("Select", m_index);
		 // 14 is a custom result code; the caller reads the position from the "Select" extra.
		 setResult( 14, i );
		 
		 finish();
	 }
	 
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Recycling frees the pixel memory at once; the bitmap cannot be drawn afterwards.
		if( m_bmp != null )
		{
			if( !m_bmp.isRecycled() )
			{
				m_bmp.recycle();
				m_bmp = null;
			}
		}
	}
	
	public Bitmap GetEnoughBitmap(Uri uri, int iTargetWidth, int iTargetHeight) 
	  	throws FileNotFoundException 
	{
			Bitmap bmpFitSize = null;
			BitmapFactory.Options opt = new BitmapFactory.Options(); 
			
			if ( iTargetWidth > 0 && iTargetHeight > 0 ) 
			{
								
				// The first pass reads only the dimensions and allocates no pixels. The stream is
				// consumed by it, so a second stream is opened for the real decode.
				opt.inJustDecodeBounds = true;	
				InputStream isBounds = new BufferedInputStream( getContentResolver().openInputStream(uri) );
				try
				{
					BitmapFactory.decodeStream( isBounds, null, opt);
				}
				finally
				{
					BitmapMonitor.closeQuietly(isBounds);
				}
				
				int iOriWidth = opt.outWidth;
				int iOriHeight = opt.outHeight;
				LOG.i("ORG Width", String.valueOf(iOriWidth) );
				LOG.i("ORG Height", String.valueOf(iOriHeight));
				
				// Not a decodable image
				if( iOriWidth <= 0 || iOriHeight <= 0 )
					return bmpFitSize;
				
				// Subsampling aims at 1.5 times the screen. For a 1080x1920 screen and a 4000x3000
				// image the targets are 1620x2880 and the sample size is 4, giving about 1000x750.
				opt.inSampleSize = CalculateInSampleSize( iOriWidth, iOriHeight, iTargetWidth+iTargetWidth/2, iTargetHeight+iTargetHeight/2);	
				opt.inJustDecodeBounds = false;
				Bitmap bmpSimpleFit;
				InputStream isPixels = new BufferedInputStream( getContentResolver().openInputStream(uri) );
				try
				{
					bmpSimpleFit = BitmapFactory.decodeStream( isPixels, null, opt);
				}
				finally
				{
					BitmapMonitor.closeQuietly(isPixels);
				}
				
				// After the full decode, outWidth and outHeight hold the subsampled size, not the
				// original.
				int iSampleWidth 	= opt.outWidth;
				int iSampleHeight 	= opt.outHeight;		
				LOG.i("ORG Width", String.valueOf(iSampleWidth) );
				LOG.i("ORG Height", String.valueOf(iSampleHeight));
		
				// If either side already equals the target, the decoded bitmap is used as is.
				if (iSampleWidth == iTargetWidth || iSampleHeight == iTargetHeight) 
				{
					// Simple fit exactly
					bmpFitSize = bmpSimpleFit;
				} 
				else 
				{			
					double dScaleDown	= 1;
					double dScaleUp		= 1;
					double dLowLimit 	= 0.15;		
					// Scaling up grows in 0.15 steps and keeps the last factor that fits. With
					// 1000x750 on 1080x1920, factor 1 fits and 1.15 gives 1150 > 1080, so the
					// bitmap stays at 1000x750.
					if( iSampleWidth < iTargetWidth && iSampleHeight < iTargetHeight ) 
					{
						while( (double) iTargetHeight >= (double) iSampleHeight * dScaleUp && 
								(double) iTargetWidth  >= (double) iSampleWidth * dScaleUp ) 
						{
							dScaleDown = dScaleUp;
							dScaleUp += dLowLimit;		
							LOG.i("dScaleUp", String.valueOf(dScaleUp) );
						}	
						
						int iWidth 		=(int)( (double)iSampleWidth*dScaleDown );  
						int iHeight 	=(int)( (double)iSampleHeight*dScaleDown );	
						
						LOG.i("dScaleUp iWidth", String.valueOf(iWidth) );
						LOG.i("dScaleUp iHeight", String.valueOf(iHeight) );
						
						bmpFitSize = Bitmap.createScaledBitmap(bmpSimpleFit, iWidth, iHeight, true);
					} 
					else 
					{
						// Grow the divisor until both sides are below the target
						while( (double) iTargetHeight <= (double) iSampleHeight / dScaleDown ||
							   (double) iTargetWidth <= (double) iSampleWidth / dScaleDown ) 
						{
							dScaleDown += dLowLimit;
							LOG.i("dScaleDown", String.valueOf(dScaleDown) );
						}
						
						// Example: 1200x900 on 1080x1920. A divisor of 1 leaves 1200 ≥ 1080, so it
						// becomes 1.15, giving about 1043x782, which is below the target on both
						// sides.
						int iWidth = (int)((double) iSampleWidth / dScaleDown);
						int iHeight = (int)((double) iSampleHeight / dScaleDown);
						
						LOG.i("dScaleDown iWidth", String.valueOf(iWidth) );
						LOG.i("dScaleDown iHeight", String.valueOf(iHeight) );
						
						bmpFitSize = Bitmap.createScaledBitmap(bmpSimpleFit, iWidth, iHeight, true);
						
					}
					
					// createScaledBitmap may return the source bitmap when the size is unchanged;
					// the check keeps that returned bitmap from being recycled.
					if (bmpSimpleFit != bmpFitSize && !bmpSimpleFit.isRecycled())
					{
				        bmpSimpleFit.recycle();
					}
				}
		}	
		return bmpFitSize;	     	
	}

	
	private int CalculateInSampleSize(int iOriWidth, int iOriHeight, int iTargetWidth, int iTargetHeight)
	{
		int inSampleSize = 1;
		
		if (iOriWidth != 0 && iOriHeight != 0)
		{
			// Doubles the factor until both divided sides fall below their targets, so the result
			// is always a power of two. With zero dimensions the loop is skipped and 1 is
			// returned.
			while( (iOriHeight <= 0) || (iOriWidth / inSampleSize >= iTargetWidth) || (iOriWidth <= 0) || (iOriHeight / inSampleSize >= iTargetHeight) )
			{
				inSampleSize *= 2;
			}
		}
		LOG.i("inSampleSize", String.valueOf(inSampleSize));
		return inSampleSize;
	}
	
	LogManager LOG = null;
}
