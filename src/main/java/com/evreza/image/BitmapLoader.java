/*
 * Decodes an image file downsampled so both sides fit within the longer side of a preview size.
 * load first reads the image's dimensions to pick a power-of-two sample size, then decodes,
 * doubling the sample size on each out-of-memory error. The final sample size is kept for
 * getInSampleSize, so callers can relate the bitmap to the original pixel size.
 */
package com.evreza.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader
{
	private LogManager LOG = null;
	
	private Context m_context = null;
	
	/**
	 * Reset to 1 at the start of every load and left at the value the last decode attempt used.
	 */
	private int m_inSampleSize = 1;
	
	public BitmapLoader(Context context)
	{
		m_context = context;
		
		initLogManager();
	}
	
	private void initLogManager()
	{
		int iDebugType = Integer.parseInt(m_context.getString(R.string.BitmapLoader_DEBUG_LOG));
		
		String strDebugTag = this.getClass().getSimpleName();
		
		LOG = new LogManager(iDebugType, "MyLog: " + strDebugTag);
	}
	
	public Bitmap load(String strFileFullPath, Point previewSize) throws FileNotFoundException, IOException
	{
		m_inSampleSize = 1;
				
		try
		{
			Point imgSize = BitmapMonitor.getImageSize(strFileFullPath);
			
			// One limit applies to both sides, so a 1920x1080 preview allows up to 1920 in either
			// direction.
			int limitSize = (Math.max(previewSize.x, previewSize.y) );
			
			m_inSampleSize = calculateInSampleSize(imgSize.x, imgSize.y, limitSize, limitSize);
			
			LOG.i("[load] imgSize.x = "  + imgSize.x);
			LOG.i("[load] imgSize.y = "  + imgSize.y);
			LOG.i("[load] limitSize = "  + limitSize);
			LOG.e("[load] inSampleSize = "  + m_inSampleSize);
			LOG.i("[load] targetSize.x = "  + previewSize.x);
			LOG.i("[load] targetSize.y = "  + previewSize.y);
		}
		catch (FileNotFoundException e)
		{
			LOG.e(e);
			
			// Failures while reading the dimensions are logged and rethrown, whereas failures in
			// the decode loop below return null.
			throw e;
		}
		catch (IOException e)
		{
			LOG.e(e);
			
			throw e;
		}
		
		// Out-of-memory errors do not lower this count, so the loop ends only on a decoded bitmap,
		// ten null decodes or another caught exception.
		int retry = 10;
		
		Bitmap bitmap = null;
		
		// Out of memory doubles the sample size; a null decode uses up one retry.
		while(retry > 0)
		{
			try
			{
				InputStream in = new FileInputStream(strFileFullPath);  
			    
				BufferedInputStream bufIn = new BufferedInputStream(in);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				
				options.inJustDecodeBounds = false;
				
				options.inSampleSize = m_inSampleSize;
				
				try
				{
					bitmap = BitmapFactory.decodeStream(bufIn, null, options);
				}
				finally
				{
					bufIn.close();
				}
				
				if(bitmap == null)
				{
					LOG.w("Load bitmap fail! bitmap is null!");
					
					retry--;
				}
				else
				{
					LOG.i("Load bitmap success!!!");
					
					Point bitmapLoadInSize = new Point(bitmap.getWidth(), bitmap.getHeight());
					
					LOG.i("bitmap load in size = " + bitmapLoadInSize);
					
					break;
				}
			}
			catch (OutOfMemoryError e)
			{
				String trace = android.util.Log.getStackTraceString(e);
				
				LOG.e(trace);
				
				m_inSampleSize *= 2;
			}
			catch (NullPointerException e)
			{
				String trace = android.util.Log.getStackTraceString(e);
				
				LOG.e(trace);
				
				break;
			}
			catch (FileNotFoundException e)
			{
				String trace = android.util.Log.getStackTraceString(e);
				
				LOG.e(trace);
				
				break;
			}
			catch (IOException e)
			{
				String trace = android.util.Log.getStackTraceString(e);
				
				LOG.e(trace);
				
				break;
			}
		}
		
		return bitmap;
	}
	
	private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		
		if (width > 0 && height > 0)
		{
			// Doubles until both sides fit; e.g. 4000x3000 with limit 1080 goes 1, 2, 4, where
			// 1000x750 fits. A non-positive side returns 1.
			while( width / inSampleSize > reqWidth || height / inSampleSize > reqHeight)
			{
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
	
	public int getInSampleSize()
	{
		return this.m_inSampleSize;
	}
}
