/*
 * Renders a photo onto a new bitmap the size of the chosen paper, for export. Each getBitmap call
 * builds a PhotoWorkspace for the image and allocates the output bitmap. It then fills the
 * background, draws the photo through the workspace's matrix, and adds one border (custom asset,
 * blur drawable or white stroke). When the stored flow preference is 0 it also stamps the photo's
 * date. The white-border stroke width computed during each call also shrinks the photo, and the
 * display mode and blur flag must be set before getBitmap because it reads them while running.
 */
package com.evreza.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.evreza.debug.LogManager;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapExporter
{
	private Context context = null;
	
	private LogManager LOG = null;
	
	private Paint paint_bitmap = null;
	
	private Paint paint_whiteBorder = null;
	
	private Paint paint_blurBorder = null;
	
	private Paint paint_date = null;
	
	private Paint paint_customBorder = null;
	
	private boolean isAddWhiteBorder = false;
	
	private boolean isAddBlurBorder = false;
	
	private boolean isAddDate = false;
	
	/**
	 * Fills the whole canvas before the photo, so it shows wherever the photo or border leaves
	 * gaps.
	 */
	private int backgroundColor = Color.WHITE;
	
	/**
	 * Replaced by each getBitmap call; getInSampleSize and onDraw_Bitmap read the most recent one.
	 */
	private PhotoWorkspace photoWorkspace = null;
	
	AssetManager m_assetManager = null;
	
	/**
	 * Stays 0 until a white-border exporter sets it; onDraw_Bitmap subtracts it from both canvas
	 * sides even when a blur or custom border is drawn instead.
	 */
	private float m_strokeWidth = 0;
	
	/**
	 * Passed into each new PhotoWorkspace, so setDisplayMode only affects getBitmap calls made
	 * after it.
	 */
	private String m_displayMode = GlobalPrintOption.DISPLAY_MODE_FILL;
	
	public BitmapExporter(Context context , 
						  boolean isAddDate , 
						  boolean isAddWhiteBorder)
	{
		this.context = context;
		
		this.isAddWhiteBorder = isAddWhiteBorder;
		
		this.isAddDate = isAddDate;
		
		m_assetManager = context.getAssets();
		
		initLogManager();
		
		initPaint();
	}
	
	public void setIsBlurBorder(boolean isAddBlurBorder)
	{
		this.isAddBlurBorder = isAddBlurBorder;
	}
	
	private void initLogManager()
	{
		// The string resource must hold an integer, or parseInt throws NumberFormatException and
		// construction fails.
		int iDebugType = Integer.parseInt(context.getString(R.string.BitmapExporter_DEBUG_LOG));
		
		String strDebugTag = this.getClass().getSimpleName();
		
		LOG = new LogManager(iDebugType, "MyLog: " + strDebugTag);
	}
	
	private void initPaint()
	{
		paint_bitmap      = PaintManager.createBitmapPaint();;
		paint_whiteBorder = PaintManager.createWhiteBorderPaint();
		paint_blurBorder  = PaintManager.createBitmapPaint();
		paint_date        = PaintManager.createDateTextPaint();
		paint_customBorder = PaintManager.createBitmapPaint();
	}
	
	private void initWhiteBorder(Point selPaperSize)
	{
		if( isAddWhiteBorder )
		{
			// 5% of the longer side, e.g. 1800x1200 gives 90; left unchanged when the border is
			// off, so it stays 0 for an exporter created without one.
			m_strokeWidth = (float) ( Math.max(selPaperSize.x, selPaperSize.y) * 0.05);
			
			paint_whiteBorder.setStrokeWidth( m_strokeWidth );
		}
	}
	
	public void setDisplayMode(String displayMode)
	{
		this.m_displayMode = displayMode;
	}
	
	/**
	 * Valid only after a getBitmap call has created the workspace.
	 */
	public int getInSampleSize()
	{
		return this.photoWorkspace.getInSampleSize();
	}
	
	public Bitmap getBitmap(String strImgPath , Point selPaperSize)
	{
		photoWorkspace = new PhotoWorkspace(context, strImgPath, selPaperSize, m_displayMode);
		
		Bitmap bm = this.createEmptyOutputBitmap(selPaperSize);
		
		// Null when all three bitmap configs failed to allocate, so nothing is drawn.
		if(bm == null)
		{
			return bm;
		}
		
		Canvas canvas = new Canvas(bm);
		Point bitmapSize = new Point(bm.getWidth(), bm.getHeight());
		
		// Must run before onDraw_Bitmap, which reads m_strokeWidth to shrink the photo.
		initWhiteBorder(bitmapSize);
	    
	    onDraw_Background(canvas);
	    
	    onDraw_Bitmap(canvas, bitmapSize);
	    
	    if(isAddBlurBorder)
	    {
	    	this.onDraw_blurBorder(canvas, bitmapSize);
			
			LOG.d("[getBitmap] isAddBlurBorder = true, onDraw_blurBorder");
	    }
	    else
	    {
	    	this.onDraw_whiteBorder(canvas, bitmapSize);
			
			LOG.d("[getBitmap] isAddBlurBorder = false, onDraw_whiteBorder");
	    }
	    
	    // The date is drawn only when the stored flow is 0, which is also the value read when the
	    // key is missing.
	    if( getCurrentFlowFromPref() == 0 )
	    {
	    	onDraw_date(canvas , strImgPath , bitmapSize);
	    }
	    
		return bm;
	}
	
	public Bitmap getBitmap(String strImgPath , Point selPaperSize ,
							Matrix operatingMatrix, Rect rectAdjust, boolean isCustomBorder, String strBorderPath )
	{
		LOG.w("[getBitmap] start");
		
		// Paper sides are reordered to match the adjust rectangle's orientation before the
		// workspace and output bitmap are sized from them.
		selPaperSize = correctSelectPaperSize( selPaperSize, rectAdjust );
		
		photoWorkspace = new PhotoWorkspace(context, strImgPath, selPaperSize, operatingMatrix, rectAdjust, m_displayMode);
		
		Bitmap bm = this.createEmptyOutputBitmap(selPaperSize);
		
		if(bm == null)
		{
			LOG.w("out of memory by getBitmap()");
			
			return bm;
		}
		
		Canvas canvas = new Canvas(bm);
		Point bitmapSize = new Point(bm.getWidth(), bm.getHeight());
		
		initWhiteBorder(bitmapSize);
		
	    onDraw_Background(canvas);
	    
	    onDraw_Bitmap(canvas, bitmapSize);
	    
		// A custom border takes precedence over blur and white borders, and if it fails the whole
		// result is discarded by returning null.
		if(isCustomBorder)
		{
			if(!this.onDraw_customBorder(canvas, bitmapSize, strBorderPath))
			{
				return null;
			}
		}
		else if(isAddBlurBorder)
	    {
	    	this.onDraw_blurBorder(canvas, bitmapSize);
			
			LOG.d("[getBitmap] isAddBlurBorder = true, onDraw_blurBorder");
	    }
	    else
	    {
	    	this.onDraw_whiteBorder(canvas, bitmapSize);
			
			LOG.d("[getBitmap] isAddBlurBorder = false, onDraw_whiteBorder");
	    }
		
		if( getCurrentFlowFromPref() == 0 )
	    {
	    	onDraw_date(canvas , strImgPath , bitmapSize);
	    }
		
		return bm;
	}
	
	/**
	 * Puts the longer paper side across when rectAdjust is wider than tall, otherwise down; e.g.
	 * paper 1200x1800 with a 400x300 rect gives 1800x1200, and a square rect gives portrait.
	 */
	private Point correctSelectPaperSize( Point szSelectSize, Rect rectAdjust )
	{
		Point szResult = null;
		
		if( rectAdjust.width() > rectAdjust.height() )
		{
			szResult = new Point( Math.max( szSelectSize.x, szSelectSize.y ),
								  Math.min( szSelectSize.x, szSelectSize.y ) );
		}
		else
		{
			szResult = new Point( Math.min( szSelectSize.x, szSelectSize.y ),
								  Math.max( szSelectSize.x, szSelectSize.y ) );
		}
		
		return szResult;
	}
	
	// Falls back to lower-quality configs when the allocation fails.
	private Bitmap createEmptyOutputBitmap(Point selPaperSize)
	{
		Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
		Bitmap bm = null;
		
		for(int i = 0; i < 3; i++)
		{
			// Requests garbage collection before each attempt to free memory for the large
			// allocation.
			System.gc();
			
			bm = BitmapMonitor.CreateBitmap(selPaperSize.x, selPaperSize.y, cfg);
			
			if(bm == null)
			{
				if(i == 0)
				{
					cfg = Bitmap.Config.ARGB_4444;
					LOG.d("CreateBitmap fail try ARGB_4444");
				}
				else if(i == 1)
				{
					cfg = Bitmap.Config.RGB_565;
					LOG.d("CreateBitmap fail try RGB_565");
				}
			}
			else
			{
				if(i == 0)
				{
					LOG.e("CreateBitmap success with ARGB_8888");
				}
				else if(i == 1)
				{
					LOG.e("CreateBitmap success with ARGB_4444");
				}
				else if(i == 2)
				{
					LOG.e("CreateBitmap success with RGB_565");
				}
				
				break;
			}
		}
		
		// Null after the third attempt, with RGB_565, also fails.
		return bm;
	}
	
	private void onDraw_Background(Canvas canvas)
	{
		int iColor = this.backgroundColor;
		
		canvas.drawColor(iColor);
	}
	
	private void onDraw_Bitmap(Canvas canvas , Point viewSize)
	{
		LOG.d("onDraw_Bitmap(Canvas canvas, Point selPaperSize)");
		
		Bitmap bm = null;
		
		try
		{
			bm = this.photoWorkspace.getBitmap();
		}
		catch (IllegalAccessException e)
		{
			LOG.e(e);
			
			return;
		}
		
		// A missing or already recycled source bitmap leaves the canvas with only the background.
		if(bm == null)
		{
			return;
		}
		else if(bm.isRecycled())
		{
			return;
		}
		
		Matrix m = new Matrix();
		
		Point outputFrameSize = this.photoWorkspace.getOutputFrameSize();
		
		LOG.i("viewSize = " + viewSize + " outputFrameSize = " + outputFrameSize);
		
		// Maps frame coordinates onto the canvas minus the stroke width; e.g. canvas 1800x1200,
		// stroke 90 and frame 900x600 give scales 1.9 and 1.85.
		float fScaleX = (viewSize.x - m_strokeWidth) / (float) outputFrameSize.x ;
		
		float fScaleY = (viewSize.y - m_strokeWidth) / (float) outputFrameSize.y;
		
		m.postScale(fScaleX, fScaleY);
		
		LOG.i("scale = " + new PointF(fScaleX, fScaleY));
		
		// After scaling, the frame origin is moved to the canvas centre.
		float translateX = viewSize.x / 2f;
		
		float translateY = viewSize.y / 2f;
		
		m.postTranslate(translateX, translateY);
		
		LOG.i("translate = " + new PointF(translateX, translateY));
		
		Matrix operatingMatrix = this.photoWorkspace.getOperatingMatrix();
		
		Matrix matrix = new Matrix();
		
		// The operating matrix is applied first, then the frame-to-canvas scale and centring.
		matrix.postConcat(operatingMatrix);
		
		matrix.postConcat(m);
		
		canvas.save();
		
		canvas.drawBitmap(bm, matrix, paint_bitmap);
		
		canvas.restore();
		
		if(bm!=null)
		{
			if(!bm.isRecycled())
			{
				// The drawn source is recycled and the workspace releases its bitmap too, so each
				// workspace's image is drawn once.
				bm.recycle();
			}
			bm = null;
		}
		
		this.photoWorkspace.recycleBitmap();
		
		LOG.d("onDraw_Bitmap(Canvas canvas, Point selPaperSize) FINISH!");
	}
	
	private void onDraw_whiteBorder(Canvas canvas , Point selPaperSize)
	{
		if(this.isAddWhiteBorder)
	    {
			LOG.d("onDraw_whiteBorder() start");
			
			// Each line runs along a canvas edge, so only half the stroke falls inside; the photo
			// was shrunk by the full stroke, which leaves half a stroke of margin on each side if
			// it is centred.
			paint_whiteBorder.setStrokeWidth((float) (Math.max(selPaperSize.x, selPaperSize.y) * 0.05));
			canvas.drawLine(0, 0, selPaperSize.x, 0, paint_whiteBorder);
			canvas.drawLine(0, selPaperSize.y, selPaperSize.x, selPaperSize.y, paint_whiteBorder);
			canvas.drawLine(0, 0, 0, selPaperSize.y, paint_whiteBorder);
			canvas.drawLine(selPaperSize.x, 0, selPaperSize.x, selPaperSize.y, paint_whiteBorder);
	    }
	}
	
	private boolean onDraw_blurBorder(Canvas canvas , Point selPaperSize)
	{
		if(isAddBlurBorder)
		{
			LOG.d("onDraw_blurBorder(...)");
			
			System.gc();
			
			Bitmap bm = null;
			
			boolean bNeedRotate = false;
			
			Point borderSize = null;
			
			try
			{
				bm =  this.decodeFile(R.drawable.cardsticker_blur_border);
				
				if(bm == null)
				{
					LOG.e("[onDraw_blurBorder] bm == null");
					
					return false;
				}
				
				// Rotation is needed only when paper and drawable differ in orientation; square
				// paper or a square drawable never rotates.
				if(selPaperSize.x > selPaperSize.y &&
				   bm.getWidth() < bm.getHeight())
				{
					LOG.d("[onDraw_blurBorder] x < y , bNeedRotate = true");
					
					bNeedRotate = true;
				}
				else if(selPaperSize.x < selPaperSize.y &&
					   bm.getWidth() > bm.getHeight())
				{
					LOG.d("[onDraw_blurBorder] x > y , bNeedRotate = true");
					
					bNeedRotate = true;
				}
				
				borderSize = new Point(bm.getWidth(), bm.getHeight());
			}
			catch(OutOfMemoryError e)
			{
				LOG.e("[onDraw_blurBorder] OutOfMemoryError !!");
				
				return false;
			}
			catch(RuntimeException e)
			{
				LOG.e(e);
				
				return false;
			}
			
			if(bm.isRecycled())
			{
				LOG.e("[onDraw_blurBorder] bm.isRecycled() , return");
				
				return false;
			}
			
			Matrix borderMatrix = new Matrix();
			
			// Centres the drawable on the origin so rotation and scaling happen around its middle.
			borderMatrix.postTranslate(-borderSize.x / 2, -borderSize.y / 2);
			
			if(bNeedRotate)
			{				
				borderMatrix.postRotate(90);
				
				LOG.d("[onDraw_blurBorder] borderMatrix.postRotate(90)");
				
				// After the 90 degree turn the asset's width lies along the paper's height, so the
				// two asset sides swap.
				borderMatrix.postScale((float) selPaperSize.x / borderSize.y,
									   (float) selPaperSize.y / borderSize.x);
			}
			else
			{
				// The non-uniform scale stretches the drawable to cover the canvas exactly.
				borderMatrix.postScale((float) selPaperSize.x / borderSize.x ,
									   (float) selPaperSize.y / borderSize.y);
			}
			
			borderMatrix.postTranslate(selPaperSize.x / 2f, selPaperSize.y / 2f);
			
			canvas.save();
			
			canvas.drawBitmap(bm, borderMatrix, paint_blurBorder);
			
			canvas.restore();
			
			LOG.d("[onDraw_blurBorder] before bm.recycle()");
			
			if(bm!=null)
			{				
				if(!bm.isRecycled())
				{
					bm.recycle();
				}
				bm = null;
			}
			
			LOG.d("onDraw_blurBorder() FINISH!");
			
			return true;
		}
		
		// False when the blur flag is off; getBitmap ignores this result.
		return false;
	}
	
	/**
	 * Draws an asset image stretched over the whole canvas and returns whether it was drawn.
	 */
	private boolean onDraw_customBorder(Canvas canvas , Point viewSize , String strBorderPath)
	{
		LOG.e("onDraw_customBorder(...)");
		
		System.gc();
		
		Bitmap bm = null;
		
		Point tmpImgSize = null;
		
		Point borderImgSize = null;
		
		int inSampleSize = 1;
		
		// Retry with a doubled sample size whenever decoding runs out of memory.
		for(int i = 0; i < 3; i++)
		{
			try
			{
				LOG.d("[onDraw_customBorder] before AssetManager open()");
				
				LOG.d("[onDraw_customBorder] strBorderPath = " + strBorderPath);
				
				InputStream in = m_assetManager.open(strBorderPath);
				
				BufferedInputStream bufIn = new BufferedInputStream(in);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				
				// The first pass reads only the asset's dimensions; the stream is then closed and
				// the asset reopened for the real decode.
				options.inJustDecodeBounds = true;
				
				BitmapFactory.decodeStream(bufIn, null, options);
				
				borderImgSize = new Point(options.outWidth, options.outHeight);
				
				LOG.d("[onDraw_customBorder] borderImgSize.x = " + borderImgSize.x +
									       " borderImgSize.y = " + borderImgSize.y);
				
				LOG.d("[onDraw_customBorder] viewSize.x = " + viewSize.x );
				
				LOG.d("[onDraw_customBorder] viewSize.y = " + viewSize.y );
				
				LOG.e("[onDraw_customBorder] inSampleSize = " + inSampleSize);
				
				bufIn.close();
				
				in = null;
				
				bufIn = null;
				
				in = m_assetManager.open(strBorderPath);
				
				bufIn = new BufferedInputStream(in);
				
				options.inJustDecodeBounds = false;
				
				// 1 on the first try, then 2 and 4 after out-of-memory errors; after three such
				// failures the loop ends with bm still null.
				options.inSampleSize = inSampleSize;
				
				LOG.d("[onDraw_customBorder] before BitmapFactory.decodeStream() ");
				
				try
				{
					bm = BitmapFactory.decodeStream(bufIn, null, options);
				}
				finally
				{
					bufIn.close();
				}
				
				tmpImgSize = new Point(bm.getWidth(), bm.getHeight());
				
				in.close();
				
				bufIn.close();
				
				in = null;
				
				bufIn = null;
				
				if(bm != null)
				{
					break;
				}
			}
			catch(IOException e)
			{
				LOG.e(e);
				LOG.e("strBorderPath = " + strBorderPath);
				
				// An unreadable asset path gives up at once instead of retrying.
				return false;
			}
			catch(RuntimeException e)
			{
				LOG.e(e);
				
				return false;
			}
			catch(OutOfMemoryError e)
			{
				LOG.e("[onDraw_customBorder] OutOfMemoryError !!, inSampleSize *= 2");
				
				inSampleSize *= 2;
			}
		}
		
		if(bm == null)
		{
			LOG.e("[onDraw_customBorder] bm==null , return");
			
			return false;
		}
		else if(bm.isRecycled())
		{
			LOG.e("[onDraw_customBorder] bm.isRecycled() , return");
			
			return false;
		}
		
		// Rejects an asset whose bounds pass reported a zero side.
		if(borderImgSize.x == 0 || borderImgSize.y ==0)
		{
			LOG.e("[onDraw_customBorder] one of tmpImgSize is zero, return!");
			
			return false;
		}
		
		Matrix borderMatrix = new Matrix();
		
		borderMatrix.postTranslate(-tmpImgSize.x / 2, -tmpImgSize.y / 2);
		
		// Scales from the decoded size, so the sample size changes detail but not placement; e.g.
		// a 2000x3000 asset decoded at 2 is 1000x1500 and scales by 1.2 onto 1200x1800.
		borderMatrix.postScale((float) viewSize.x / tmpImgSize.x ,
							   (float) viewSize.y / tmpImgSize.y);
			
		borderMatrix.postTranslate(viewSize.x / 2f, viewSize.y / 2f);
		
		canvas.save();
		
		canvas.drawBitmap(bm, borderMatrix, paint_customBorder);
		
		canvas.restore();
		
		LOG.d("[onDraw_customBorder] before bm.recycle()");
		
		if(bm!=null)
		{
			if(!bm.isRecycled())
			{
				bm.recycle();
			}
			bm = null;
		}
		
		LOG.d("onDraw_customBorder() FINISH!");
		
		return true;
	}
	
	private void onDraw_date(Canvas canvas , String picPath , Point selPaperSize)
	{
		String dateTime = BitmapMonitor.getDateTime(picPath);
		
		if(isAddDate && dateTime != null)
	    {
			// Text size is 2% of the longer side, and the text starts 8 sizes from the right edge
			// with its baseline 2 sizes above the bottom; e.g. 1800x1200 gives size 36, x 1512, y
			// 1128.
			int textSize = (int) ( Math.max(selPaperSize.x, selPaperSize.y) * 0.02);
	    	paint_date.setTextSize(textSize);
	    	
	    	int start = canvas.getWidth() - (textSize * 8);
	    	int y = canvas.getHeight() - textSize*2 ;
	    	
	    	canvas.drawText(dateTime, start,
    			    y, paint_date);
	    }
	}
	
	/**
	 * Decodes a drawable resource downsampled while both sides stay at 70 pixels or more. Any
	 * Exception returns null, but OutOfMemoryError is not an Exception and reaches the caller's
	 * catch.
	 */
	private Bitmap decodeFile(int resID)
	{
		try
		{
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resID, o);
			//The new size we want to scale to
			final int REQUIRED_SIZE=70;
			//Find the scale value, one step per halving of the size.
			int scale=1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while(true)
			{
				if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)
					break;
				width_tmp/=2;
				height_tmp/=2;
				// E.g. 300x200 halves once to 150x100 and then stops because 100/2 is below 70,
				// giving scale 2; BitmapFactory rounds a sample size that is not a power of two
				// down to one.
				scale++;
			}
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
	    	return BitmapFactory.decodeResource(context.getResources(), resID, o2);
			} catch (Exception e) {}
		return null;
	}
	
	public int getCurrentFlowFromPref()
	{
		// Mode 0 is Context.MODE_PRIVATE, and a missing key reads as 0.
		SharedPreferences prf = context.getSharedPreferences("PREFERENCE_ONLINE_PRINT_OPTION", 0);
		
		int iResult = prf.getInt("KEY_CURRENT_FLOW", 0);
		
		LOG.d("[getCurrentFlowFromPref] iResult = " + iResult);
		
		return iResult;
	}
}
