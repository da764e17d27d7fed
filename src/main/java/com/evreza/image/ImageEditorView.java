/*
 * Shows one photo being edited inside a print-shaped frame, with optional overlays drawn on top of
 * it. setMaxSize, setSizeRatio and setOrientation all go through updateSize, which writes the
 * view's width and height straight into its LayoutParams. getSize reads those params back, so the
 * view must have LayoutParams before any sizing or drawing call. Photo state lives in a
 * PhotoWorkspace built by initPhotoWorkspace, and most getters throw while none exists. onDraw
 * paints a white background, then the photo, the white stroke border or the asset border, the date
 * and the instruction image, in that order. One-finger drags pan the photo, and a second finger
 * switches to scale and rotate, using the output-frame-to-view matrix saved by the last
 * onDraw_Bitmap.
 */
package com.evreza.image;

import android.content.Context;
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evreza.debug.LogManager;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.R;
import com.evreza.ui.drawview.DrawViewListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageEditorView extends View
{
	// Photo Paper Size
	private final Point PHOTO_SIZE_4X6 = PhotoPaperResolution.parseSize("4X6");
	/**
	 * setSizeRatio(String) accepts only these three points, and updateSize uses only the larger
	 * and smaller of each point's two values, so the order of x and y makes no difference.
	 */
	private final Point PHOTO_SIZE_6X8 = PhotoPaperResolution.parseSize("6X8");
	private final Point PHOTO_SIZE_Card = PhotoPaperResolution.parseSize("Card");

	// state mode
	private final int STATE_MODE_LIKODA_IMAGE_EDITOR = 100;
	/**
	 * Only in this mode does lifting a finger call m_DrawViewListener.OnBorderMode(). SetMode
	 * stores any int, and every other value behaves like the editor mode.
	 */
	private final int STATE_MODE_LIKODA_STICKER = 99;

	// sample size used when decoding the custom border
	private static final int LIKODA_BORDER_SAMPLE_SIZE = 2;

	// to get resources and etc.
	private Context m_context = null;

	// logger
	private LogManager LOG = null;

	// size ratio
	private Point m_sizeRatio = PHOTO_SIZE_4X6;

	// maximum value of width and height
	private int m_maxSize = 0;

	// true is landscape (horizontal), false is portrait (vertical)
	private boolean m_orientation = true;

	// whether to add a white border
	private boolean m_isAddWhiteBorder = false;

	// expand ratio of the portrait size (> 1 is enhance mode)
	private double m_fExpandRatio = 1.0;

	// photo workspace that let photos edit
	private PhotoWorkspace m_photoWorkspace = null;

	// transformation matrix when ImageEditorView onDraw_Bitmap(...)
	private Matrix m_bmRenderingMatrix = null;

	// conversion matrix: image frame to view frame
	private Matrix m_transformMatrix_outputFrame2view = null;

	// matrix of border bitmap when ImageEditorView onDraw_customBorder(...)
	private Matrix m_borderMatrix = null;

	//--------------------------------------------------
	// Date String
	private String date =null;

	// for image when ImageEditorView onDraw(...) or onDraw_Bitmap(...)
	private Paint m_Paint_bitmap = null;

	// for white border when ImageEditorView onDraw_whiteBorder(...)
	private Paint m_Paint_whiteBorder = null;

	// blur border paint
	private Paint m_Paint_blurBorder = null;

	// for custom border when ImageEditorView onDraw_customBorder(...)
	private Paint m_Paint_customBorder = null;

	// for date text when ImageEditorView onDraw_date(...)
	private Paint m_Paint_date = null;

	// for instruction animation when ImageEditorView onDraw_instructionAnimation(...)
	private Paint m_Paint_InsAnimaiton = null;

	//--------------------------------------------------
	// gesture
	private boolean m_isEnableGesture = false;
	/**
	 * setGestureMode rewrites this on each touch event before it is dispatched. A first finger
	 * down sets DRAG, a second finger down sets SCALE_ROTATE, and any finger up sets NULL. Events
	 * that arrive in NULL mode reach neither detector.
	 */
	private int m_gestureMode = GESTURE_NULL;

	private static final int GESTURE_NULL = 0;
	private static final int GESTURE_DRAG = 1;
	private static final int GESTURE_SCALE_ROTATE = 2;

	/**
	 * The drag detector receives events only in DRAG mode, so it never sees the second finger or
	 * the final ACTION_UP, because that event switches the mode to NULL first.
	 */
	private GestureDetector m_DragGestureDetector = null;						// detector of gesture DRAG
	private ScaleGestureDetector m_ScaleGestureDetector = null;					// detector of gesture SCALE

	// for gesture ROTATE
	private Point m_focus = null;
	/**
	 * Angle in degrees of the line from pointer 1 to pointer 0 at the previous event. Each
	 * rotation step returns the change from this value and then replaces it, so the photo turns by
	 * small increments.
	 */
	private float m_degree = 0;


	//--------------------------------------------------
	// custom border
	AssetManager m_assetManager = null;
	/**
	 * Full-resolution size of the border asset, taken from the bounds-only decode.
	 * onDraw_customBorder divides by it, and setCustomBorder sets it before decoding the pixels.
	 */
	Point m_borderImgSize;
	/**
	 * Sample size that the current border bitmap was actually decoded with. It is updated only on
	 * a successful decode, and it can be larger than LIKODA_BORDER_SAMPLE_SIZE after out-of-memory
	 * retries.
	 */
	private int m_borderSampleSize = LIKODA_BORDER_SAMPLE_SIZE;
	Bitmap m_borderBitmap = null;
	Bitmap m_instructionAnimationBitmap = null;

	float myScaleFactor = 1f;
	float myDegrees = 0.0f;

	/**
	 * Set only by setAddWhiteBorder. onDraw_Bitmap subtracts it from both view sides, so the photo
	 * shrinks by the full stroke width on each axis. setCurrentImageWhiteBorder changes the paint
	 * but leaves this field as it is.
	 */
	private float m_strokeWidth = 0;

	/**
	 * Read only when initPhotoWorkspace builds a new workspace, so a change takes effect with the
	 * next photo load.
	 */
	private String m_displayMode = GlobalPrintOption.DISPLAY_MODE_FILL;

	// for edit review
	private DrawViewListener m_DrawViewListener = null;
	private int m_StateMode = STATE_MODE_LIKODA_IMAGE_EDITOR;


	public ImageEditorView (Context c)
	{
		super(c);
		m_context = c;
		init();
	}

	public ImageEditorView(Context c, AttributeSet attrs)
	{
		super(c,attrs);
		m_context = c;
		init();
	}


	/**
	 * Every other method logs through LOG, so the log manager is created before anything else. The
	 * asset manager is kept for setCustomBorder.
	 */
	private void init()
	{
		// initial log manager
		initLogManager();

		// initial paint for bitmap and border
		initPaint();

		// gesture
		m_DragGestureDetector = new GestureDetector(m_context,new DragGestureListener());
		m_ScaleGestureDetector = new ScaleGestureDetector(m_context,new ScaleGestureListener());

		// custom border
		m_assetManager = this.getResources().getAssets();
	}

	private void initLogManager()
	{
		// The debug level comes from a string resource. Text that is not an integer throws
		// NumberFormatException and makes construction fail.
		int iDebugLevel = Integer.parseInt(m_context.getString(R.string.ImageEditorView_DEBUG_LOG));
		String strTag = this.getClass().getSimpleName();
		LOG = new LogManager(iDebugLevel,"MyLog: " + strTag);
	}

	private void initPaint()
	{
		// paint for bitmap
		m_Paint_bitmap = PaintManager.createBitmapPaint();

		// paint for custom border
		m_Paint_customBorder = PaintManager.createBitmapPaint();

		// paint for white border
		m_Paint_whiteBorder = PaintManager.createWhiteBorderPaint();

		// paint for date text
		m_Paint_date = PaintManager.createDateTextPaint();

		// paint for instruction animation
		m_Paint_InsAnimaiton = PaintManager.createBitmapPaint();
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	/**
	 * The stroke width is 5% of the larger current layout side, for example 60 for a 1200x800
	 * view. It is not recomputed when the size changes later, so call this after sizing. The lines
	 * are drawn along the view edges and each stroke is centred on its line, so only half of the
	 * width shows.
	 */
	public void setAddWhiteBorder(boolean isAddWhiteBorder)
	{
		m_isAddWhiteBorder = isAddWhiteBorder;

		if(m_isAddWhiteBorder)
		{
			// set paint
			int iTmpLarge = Math.max(getSize().x, getSize().y);
			m_strokeWidth = (float)(iTmpLarge * 0.05);
			m_Paint_whiteBorder.setStrokeWidth(m_strokeWidth);
		}
		else
		{
			// set paint
			m_strokeWidth = 0;
			m_Paint_whiteBorder.setStrokeWidth(m_strokeWidth);
		}
	}


	/**
	 * Changes only the paint width. m_isAddWhiteBorder decides whether the stroke is drawn and
	 * m_strokeWidth decides the photo inset, and neither is changed here.
	 */
	public void setCurrentImageWhiteBorder(boolean isCurrentImageWhiteBorder)
	{
		// set paint
		if(isCurrentImageWhiteBorder)
		{
			int iTmpLarge = Math.max(getSize().x, getSize().y);
			m_Paint_whiteBorder.setStrokeWidth((float)(iTmpLarge * 0.05));
		}
		else
		{
			m_Paint_whiteBorder.setStrokeWidth(0);
		}
	}


	public void setDisplayMode(String displayMode)
	{
		m_displayMode = displayMode;
	}


	/**
	 * Does nothing when no border bitmap is loaded. Otherwise it needs a live workspace to clear
	 * the flag, and then frees the decoded pixels.
	 */
	public void setClearCustomBorder()
	{
		if(m_borderBitmap != null)
		{
			// clear photo workspace info
			m_photoWorkspace.setIsCustomBorder(false);

			// recycle
			m_borderBitmap.recycle();
			m_borderBitmap = null;
		}
	}

	// use decode stream
	public void setCustomBorder(int iBorderTemplateID, String strFullPath, Point ptBitampSize, Point ptWindowSize)
	{
		LOG.d("[setCustomBorder] strFullPath = " + strFullPath);

		// The border id and path go into the workspace before decoding, so the workspace reports a
		// custom border even if no bitmap is ever decoded.
		m_photoWorkspace.setIsCustomBorder(true);
		m_photoWorkspace.setCustomBorderId(iBorderTemplateID);
		m_photoWorkspace.setCustomBorderPath(strFullPath);

		LOG.d("[setCustomBorder] ImageEditorView.w = " + getSize().x + " ImageEditorView.h = " + getSize().y);
		LOG.d("[setCustomBorder] screenSize.w = " + ptWindowSize.x + " screenSize.h = " + ptWindowSize.y);
		LOG.d("[setCustomBorder] this.getMeasuredWidth() = " + this.getMeasuredWidth() + " this.getMeasuredHeight() = " + this.getMeasuredHeight());
		LOG.d("[setCustomBorder] this.getWidth() = " + this.getWidth() + " this.getHeight() = " + this.getHeight());

		int inSampleSize = LIKODA_BORDER_SAMPLE_SIZE;
		if(null != m_borderBitmap)
		{
			m_borderBitmap.recycle();
			m_borderBitmap = null;
		}
		// The previous border's pixels are released and a collection is requested before the new,
		// possibly large decode.
		System.gc();
		int iTry = 0;
		// retry with a larger sample size on OutOfMemoryError
		for(iTry = 0; iTry < 10;iTry++)
		{
			// Each pass opens the asset twice: once for a bounds-only decode that fills outWidth
			// and outHeight, and once for the pixels, because the first stream has been read and
			// closed. An OutOfMemoryError doubles the sample size (2, 4, 8, and so on) for up to
			// ten passes. An IOException returns at once and leaves m_borderBitmap null.
			try
			{
				LOG.d("[setCustomBorder] before AssetManager open()");
				InputStream isBounds = m_assetManager.open(strFullPath);
				BufferedInputStream bisBounds = new BufferedInputStream(isBounds);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(bisBounds, null, options);
				bisBounds.close();
				m_borderImgSize = new Point(options.outWidth, options.outHeight);
				LOG.d("[setCustomBorder] imgSize.x = " + m_borderImgSize.x + " imgSize.y = " + m_borderImgSize.y);

				int iLimitSize = Math.max(this.getLayoutParams().width, this.getLayoutParams().height);
				LOG.d("[setCustomBorder] limitSize = " + iLimitSize);
				LOG.d("[setCustomBorder] inSampleSize = " + inSampleSize);

				InputStream isPixels = m_assetManager.open(strFullPath);
				BufferedInputStream bisPixels = new BufferedInputStream(isPixels);

				// The same Options object is reused, so inJustDecodeBounds must be switched back
				// off or this second decode would again return no pixels.
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;
				LOG.d("[setCustomBorder] before BitmapFactory.decodeStream() ");
				try
				{
					m_borderBitmap = BitmapFactory.decodeStream(bisPixels, null, options);
				}
				finally
				{
					isPixels.close();
					bisPixels.close();
				}
				// A null result without an error leaves the sample size unchanged, so the next
				// pass repeats the same decode.
				if(m_borderBitmap != null)
				{
					m_borderSampleSize = inSampleSize;
					break;
				}
			}
			catch (IOException e)
			{
				LOG.e("[setCustomBorder] IOException from m_assetManager.open()");
				return;
			}
			catch (OutOfMemoryError e)
			{
				LOG.e(Log.getStackTraceString(e));
				inSampleSize *= 2;
				continue;
			}


		}

		// iTry ends at 10 only when no pass produced a bitmap.
		LOG.d("[setCustomBorder] while loop ends, inSampleSize =  " + inSampleSize + " iTry = " + iTry);

		if(m_borderBitmap != null)
		{
			LOG.d("[setCustomBorder] m_borderBitmap != null");
		}
		else
		{
			LOG.e("[setCustomBorder] Error! m_borderBitmap = null");
		}
	}


	/**
	 * Returns the setAddWhiteBorder flag, which is not changed by the stroke width that
	 * setCurrentImageWhiteBorder sets.
	 */
	public boolean getIsWhiteBorder()
	{
		return m_isAddWhiteBorder;
	}


	public boolean getOrientation()
	{
		LOG.d("getOrientation(...), m_orientation = " + m_orientation);
		return m_orientation;
	}


	/**
	 * Flips the stored orientation and then resizes the view through setOrientation.
	 */
	public void orientationRotate()
	{
		LOG.d("orientationRotate(...), m_orientation = " + m_orientation);

		setOrientation(!m_orientation);
	}


	public void setOrientation(boolean orientation)
	{
		m_orientation = orientation;

		updateSize();
	}



	/**
	 * Returns the sizes written into LayoutParams, not the measured size. Before updateSize runs
	 * these can be MATCH_PARENT (-1) or WRAP_CONTENT (-2), and a view without LayoutParams throws
	 * NullPointerException here.
	 */
	public Point getSize()
	{

		int w = this.getLayoutParams().width;
		int h = this.getLayoutParams().height;

		return new Point(w, h);
	}


	public void setMaxSize(int size)
	{
		LOG.d("setMaxSize():size:" + size);

		m_maxSize = size;

		updateSize();
	}



	public void setSizeRatio (String ratio)
	{
		// The match is exact and case-sensitive, so "4x6" throws IllegalArgumentException.
		if (ratio.equals("4X6"))
			setSizeRatio(PHOTO_SIZE_4X6);
		else if (ratio.equals("6X8"))
			setSizeRatio(PHOTO_SIZE_6X8);
		else if (ratio.equals("Card"))
			setSizeRatio(PHOTO_SIZE_Card);
		else
			throw new IllegalArgumentException("This ratio " + ratio + " doesn't exist!");
	}


	private void setSizeRatio(Point ratio)
	{
		LOG.d("setSizeRatio():ratio:" + ratio);

		m_sizeRatio = ratio;

		updateSize();
	}



	/**
	 * Does not call updateSize, so the new ratio applies at the next size, ratio or orientation
	 * change. updateSize uses it only in portrait, and only when it is above 1.
	 */
	public void setExpandRatio(double expandRatio)
	{
		m_fExpandRatio = expandRatio;
	}



	private void updateSize()
	{
		// real max and min size
		int w = 0;
		int h = 0;

		// ratio of max and min size
		float ratio_max = 1;
		float ratio_min = 1;

		LOG.d("updateSize()");

		// ratio_max and ratio_min are floats, so the divisions below keep their fractions and only
		// the final cast truncates. For a hypothetical ratio of 6 and 4 and a maximum of 900:
		// landscape gives 900x600, portrait gives 600x900, and portrait with an expand ratio of
		// 1.5 gives 900x1350.
		ratio_max = Math.max(m_sizeRatio.x, m_sizeRatio.y);
		ratio_min = Math.min(m_sizeRatio.x, m_sizeRatio.y);

		// Landscape always takes m_maxSize as the width and ignores the expand ratio.
		if(false == m_orientation)// false is portrait (vertical)
		{
			//portrait (vertical)
			if(m_fExpandRatio > 1)// enhance mode
			{
				w = (int)((m_maxSize * m_fExpandRatio / ratio_max) * ratio_min);
				h = (int)(m_maxSize * m_fExpandRatio);
			}
			else// normal mode
			{
				h = m_maxSize;
				w = (int)((h / ratio_max) * ratio_min);
			}
		}
		else// true is landscape (horizontal)
		{
			w = m_maxSize;
			h = (int)((w / ratio_max) * ratio_min);
		}

		// Writes into the existing LayoutParams object. requestLayout then makes the parent apply
		// the new size, and invalidate redraws at it.
		this.getLayoutParams().width = w;
		this.getLayoutParams().height = h;

		LOG.e("updateSize():m_maxSize:" + m_maxSize);
		LOG.e("updateSize():ratio_max:" + ratio_max);
		LOG.e("updateSize():ratio_min:" + ratio_min);
		LOG.e("updateSize():w:" + w);
		LOG.e("updateSize():h:" + h);

		this.invalidate();
		this.requestLayout();
	}



	/**
	 * The previous workspace and border bitmap are released first, so a custom border has to be
	 * set again after each photo load.
	 */
	public void initPhotoWorkspace(String BITMAPPATH, Point InSampleSize)
	{
		clearBitmapAndEditInfo();

		m_photoWorkspace = new PhotoWorkspace(this, BITMAPPATH, InSampleSize, m_displayMode);
	}

	public void initPhotoWorkspace(String BITMAPPATH, Point InSampleSize, Matrix Matrix, Rect rect)
	{
		clearBitmapAndEditInfo();

		m_photoWorkspace = new PhotoWorkspace(this, BITMAPPATH, InSampleSize, Matrix, rect, m_displayMode);
	}


	/**
	 * The view's orientation, and therefore its aspect, is swapped before the workspace rotates
	 * the photo and its display window with it.
	 */
	public void anticlockwiseRotate()
	{
		// record orientation
		orientationRotate();

		try
		{
			// rotate together with the display window
			m_photoWorkspace.anticlockwiseRotateWithDispWin();
		}
		catch (IllegalAccessException e)
		{
			LOG.e(e);
		}
	}

	public boolean isLoadingBitmap()
	{
		// A missing workspace is reported as still loading, so callers treat the view as not
		// ready.
		if(null == m_photoWorkspace)
		{
			// photo workspace is null!
			LOG.d("[isLoadingBitmap] m_photoWorkspace = null");
			return true;
		}

		return m_photoWorkspace.isLoading();
	}


	public boolean getIsEdited()
	{
		boolean isEdited = false;

		if(null != m_photoWorkspace)
		{
			isEdited = m_photoWorkspace.isEdited();
		}

		return isEdited;
	}



	/**
	 * Unlike the getters below, this one signals a missing workspace with a checked
	 * IllegalAccessException.
	 */
	public Point getEditedBitmapSize() throws IllegalAccessException
	{
		LOG.d("getEditedBitmapSize()");

		if(null == m_photoWorkspace)
		{
			throw new IllegalAccessException("photo workspace is null!");
		}

		return m_photoWorkspace.getBitmapSize();
	}


	public Matrix getTransformationMatrix()
	{
		LOG.d("getTransformationMatrix()");

		if(null == m_photoWorkspace)
		{
			throw new IllegalArgumentException("photo workspace is null!");

		}

		return m_photoWorkspace.getOperatingMatrix();
	}


	/**
	 * Null until onDraw_customBorder first runs. It keeps the last drawn border transform, and
	 * clearing the border does not reset it.
	 */
	public Matrix getBorderMatrix()
	{
		LOG.d("getBorderMatrix()");

		return  m_borderMatrix;
	}


	public Rect getOutputFrame()
	{
		if(null == m_photoWorkspace)
		{
			throw new IllegalArgumentException("photo workspace is null!");
		}

		return m_photoWorkspace.getOutputFrame();

	}

	/**
	 * The border bitmap is dropped without touching any workspace flags, because the workspace
	 * itself is discarded. The instruction image is left alone; recycleAniImg frees it.
	 */
	public void clearBitmapAndEditInfo()
	{
		LOG.d("clearBitmapAndEditInfo()");

		if(null != m_photoWorkspace)
		{
			m_photoWorkspace.recycleBitmap();
			m_photoWorkspace = null;
		}

		if(null != m_borderBitmap)
		{
			m_borderBitmap.recycle();
			m_borderBitmap = null;
		}
	}


	/**
	 * This getter and the three after it throw the unchecked IllegalArgumentException when no
	 * workspace exists.
	 */
	public boolean getIsCustomBorder()
	{
		if(null == m_photoWorkspace)
		{
			throw new IllegalArgumentException("photo workspace is null!");
		}

		return m_photoWorkspace.getIsCustomBorder();
	}

	public String getCustomBorderPath()
	{
		if(null == m_photoWorkspace)
		{
			throw new IllegalArgumentException("photo workspace is null!");
		}

		return m_photoWorkspace.getCustomborderPath();
	}

	public int getCustomBorderId()
	{
		if(null == m_photoWorkspace)
		{
			throw new IllegalArgumentException("photo workspace is null!");
		}

		return m_photoWorkspace.getCustomborderId();
	}

	public int getInSampleSize()
	{
		if(null == m_photoWorkspace)
		{
			throw new IllegalArgumentException("photo workspace is null!");
		}

		return m_photoWorkspace.getInSampleSize();
	}



//----------------------------------------------------------------

	/*
	 * translate the photo in the workspace
	 */
	private void postTranslateBitmap(int dx, int dy)
	{

		// Converts view-pixel deltas into output-frame units by dividing by the view-to-frame
		// ratio. For a 600-wide view and an 1800-wide frame, scaleX is 0.333, so a 30 px drag
		// becomes 90. This ratio uses the full view size, while onDraw_Bitmap subtracts the stroke
		// width.
		if (null != m_photoWorkspace)
		{
			// get fixed outputFrame size
			Point ptfSize = m_photoWorkspace.getOutputFrameSize();
			// scale x and scale y
			float scaleX = (float)(this.getSize().x)/ptfSize.x;
			float scaleY = (float)(this.getSize().y)/ptfSize.y;
			try
			{
				// dx and dy form screen to outputFrame frame
				LOG.e("dx/scaleX:" + (dx/scaleX) + ", dy/scaleY:" + (dy/scaleY));
				m_photoWorkspace.postTranslateBitmap(dx/scaleX, dy/scaleY);
			}
			catch (IllegalAccessException e)
			{
				LOG.e(e);
			}
		}

		this.invalidate();
	}



	/*
	 * scale the photo in the workspace
	 */
	private void postScaleBitmap(float factor, int focusX, int focusY)
	{
		// The focus point needs the matrix saved by an earlier onDraw_Bitmap, so gestures made
		// before the first photo draw are ignored. With a 600x400 view, an 1800x1200 frame and no
		// stroke, the matrix scales by 1/3 and shifts by (300, 200), so the view point (300, 200)
		// maps back to (0, 0), the frame centre.
		if(null != m_photoWorkspace && null != m_transformMatrix_outputFrame2view)
		{
			// convert focus point form view frame to output frame
			float[] focus_point = {focusX, focusY};
			Matrix final_inverse = new Matrix();
			m_transformMatrix_outputFrame2view.invert(final_inverse);
			final_inverse.mapPoints(focus_point);

			try
			{
				m_photoWorkspace.postScaleBitmap(factor, factor, focus_point[0], focus_point[1]);
			}
			catch (IllegalAccessException e)
			{
				LOG.e(e);
			}
		}

		this.invalidate();
	}


	/*
	 * rotate the photo in the workspace
	 */
	private void postRotateBitmap(float degrees, int focusX, int focusY)
	{
		// Uses the same inverse mapping as postScaleBitmap, so the rotation pivot is given in
		// output-frame units around the frame centre.
		if(null != m_photoWorkspace && null != m_transformMatrix_outputFrame2view)
		{
			// convert focus point form view to outputFrame
			float[] focus_point = {focusX, focusY};
			Matrix final_inverse =  new Matrix();
			m_transformMatrix_outputFrame2view.invert(final_inverse);
			final_inverse.mapPoints(focus_point);

			try
			{
				m_photoWorkspace.postRotateBitmap(degrees, focus_point[0], focus_point[1]);
			}
			catch (IllegalAccessException e)
			{
				LOG.e(e);
			}
		}

		this.invalidate();
	}


//----------------------------------------------------------------

    @Override
	protected void onDraw(Canvas canvas)
	{
		// clear
		canvas.drawColor(Color.WHITE);

		// draw photo bitmap
		onDraw_Bitmap(canvas);

		// draw white border (simple stroke)
		onDraw_whiteBorder(canvas);

		// draw custom border
		onDraw_customBorder(canvas);

		//add date
		onDraw_date(canvas);

		// draw instruction animation
		onDraw_instructionAnimation(canvas);
	}



	/*
	 *
	 * draw photo bitmap
	 *
	 */
	//outputFrame => this => outputFrame, (outputFrame)->(m_transformMatrix_outputFrame2view)->(view)->(transformation_matrix)->(component)->(m_transformMatrix_outputFrame2view^1)->(outputFrame)
	private void onDraw_Bitmap(Canvas canvas)
	{
		// Returning early keeps the previous draw's output-frame-to-view matrix, or null, for the
		// gesture handlers.
		if(null == m_photoWorkspace)
		{
			return;
		}

		if ( m_photoWorkspace.isLoading() )
		{
			return;
		}

		try
		{
			// get photo from m_photoWorkspace
			Bitmap component = m_photoWorkspace.getBitmap();
			if(null == component)
			{
				return;
			}

			if ( component.isRecycled() )
			{
				return;
			}

			// Rebuilt on every draw, so a size or stroke change is picked up. The scale fits the
			// frame into the view minus the stroke, and the shift puts frame (0, 0) at the view
			// centre. A 600x400 view with a 30 px stroke and an 1800x1200 frame gives 570/1800 =
			// 0.317 and 370/1200 = 0.308, which is not quite uniform.
			m_transformMatrix_outputFrame2view = new Matrix();

			// component and view size rato
			Point outputFrameSize = m_photoWorkspace.getOutputFrameSize();
			float w_scaleX = (this.getSize().x - m_strokeWidth)/outputFrameSize.x;
			float h_scaleY = (this.getSize().y - m_strokeWidth)/outputFrameSize.y;
			m_transformMatrix_outputFrame2view.postScale(w_scaleX, h_scaleY);
			m_transformMatrix_outputFrame2view.postTranslate(this.getSize().x/2f, this.getSize().y/2f);
			LOG.d("[onDraw_Bitmap] getSize().x = " + this.getSize().x);
			LOG.d("[onDraw_Bitmap] getSize().y = " + this.getSize().y);
			LOG.d("[onDraw_Bitmap] fSize.x = " + outputFrameSize.x);
			LOG.d("[onDraw_Bitmap] fSize.y = " + outputFrameSize.y);
			LOG.d("[onDraw_Bitmap] scaleX = " + w_scaleX);
			LOG.d("[onDraw_Bitmap] scaleY = " + h_scaleY);

			Matrix transformation_matrix = m_photoWorkspace.getOperatingMatrix();
			// render matrix
			m_bmRenderingMatrix = new Matrix();
			// The workspace's pan, zoom and rotation apply first, in frame units, and the
			// frame-to-view mapping applies after them.
			m_bmRenderingMatrix.postConcat(transformation_matrix);
			m_bmRenderingMatrix.postConcat(m_transformMatrix_outputFrame2view);
			// draw photo
			canvas.save();
			canvas.drawBitmap(component, m_bmRenderingMatrix, m_Paint_bitmap);
			canvas.restore();

			LOG.d("onDraw_Bitmap FINISH!");
		}
		catch (IllegalAccessException e)
		{
		}
	}


	/*
	 *
	 * draw border
	 *
	 */
	private void onDraw_whiteBorder(Canvas canvas)
	{
		// The custom border replaces the stroke border, so this returns as soon as a border bitmap
		// exists, whatever m_isAddWhiteBorder says.
		LOG.d("onDraw_whiteBorder(...)");

		if(null != m_borderBitmap)
		{
			// skip white border when using custom border
			LOG.d("[onDraw_whiteBorder] m_borderBitmap != null, return");
			return;
		}

		if (true == m_isAddWhiteBorder)
		{
			Point ptSize = this.getSize();
			LOG.i("editor view size = " + ptSize);

			// draw paint border
			canvas.drawLine(0, 0, ptSize.x, 0, m_Paint_whiteBorder);
			canvas.drawLine(0, ptSize.y, ptSize.x, ptSize.y, m_Paint_whiteBorder);
			canvas.drawLine(0, 0, 0, ptSize.y, m_Paint_whiteBorder);
			canvas.drawLine(ptSize.x, 0, ptSize.x, ptSize.y, m_Paint_whiteBorder);
		}
	}



	/*
	 *
	 * draw custom border
	 *
	 */
	private void onDraw_customBorder(Canvas canvas)
	{
		LOG.d("onDraw_customBorder(...)");

		if (null == m_borderBitmap)
		{
			LOG.d("[onDraw_customBorder] m_borderBitmap == null , return ");
			return;
		}

		if ( m_borderBitmap.isRecycled() )
		{
			LOG.d("[onDraw_customBorder] m_borderBitmap.isRecycled() , return ");
			return;
		}

		// move the center of the down-sampled border bitmap to the origin
		m_borderMatrix = new Matrix();
		// The border bitmap was decoded at m_borderSampleSize, normally LIKODA_BORDER_SAMPLE_SIZE 2,
		// so it is that fraction of the size kept in m_borderImgSize and its center sits at half
		// of that. For an 1800x1200 border at sample size 2 the decoded bitmap is 900x600 and is
		// shifted by (-450, -300). Integer division drops odd remainders.
		m_borderMatrix.postTranslate(-m_borderImgSize.x/(2*m_borderSampleSize), -m_borderImgSize.y/(2*m_borderSampleSize));

		// component and view size rato
		float w_scaleX = (float)(this.getSize().x)/m_borderImgSize.x * m_borderSampleSize;
		// Multiplying by the sample size undoes the down-sampling, so the decoded bitmap fills the
		// view exactly. For a 600-wide view and an 1800-wide border, 600/1800*2 = 0.667, and
		// 900*0.667 = 600.
		float h_scaleY = (float)(this.getSize().y)/m_borderImgSize.y * m_borderSampleSize;
		// The x and y scales are computed separately, so a border whose aspect differs from the
		// view is stretched to fill it.
		m_borderMatrix.postScale(w_scaleX, h_scaleY);

		// move to the center of the view
		m_borderMatrix.postTranslate(this.getSize().x/2f, this.getSize().y/2f);

		LOG.d("[onDraw_customBorder] getSize().x = " + this.getSize().x);
		LOG.d("[onDraw_customBorder] getSize().y = " + this.getSize().y);
		LOG.d("[onDraw_customBorder] m_borderImgSize.x = " + m_borderImgSize.x);
		LOG.d("[onDraw_customBorder] m_borderImgSize.y = " + m_borderImgSize.y);
		LOG.d("[onDraw_customBorder] scaleX = " + w_scaleX);
		LOG.d("[onDraw_customBorder] scaleY = " + h_scaleY);

		canvas.save();
		canvas.drawBitmap(m_borderBitmap, m_borderMatrix, m_Paint_customBorder);
		canvas.restore();
	}


	/**
	 * Text size is 2% of the larger layout side. A 1200x800 view gives 24, and the baseline sits
	 * 192 px from the canvas's right edge and 48 px from its bottom. The position uses the canvas
	 * size, while the text size uses the layout size.
	 */
	private void onDraw_date(Canvas canvas)
	{
		LOG.d("onDraw_date");
		if(null != date)
		{
			// text size relative to the view size
			int textSize = (int)(Math.max(getSize().x,  getSize().y) * 0.02) ;
			m_Paint_date.setTextSize(textSize);

			float x = canvas.getWidth() - textSize*8;
			float y = canvas.getHeight() - textSize*2;
			canvas.drawText(date, x, y, m_Paint_date);
		}
	}

	/**
	 * Centres the image in the view. The bitmap's width and height are halved with integer
	 * division, so odd sizes sit half a pixel off.
	 */
	private void onDraw_instructionAnimation(Canvas canvas)
	{
		LOG.d("onDraw_instructionAnimation");

		if(null != m_instructionAnimationBitmap)
		{
			Matrix matrix = new Matrix();
			matrix.postTranslate(getSize().x/2f - m_instructionAnimationBitmap.getWidth()/2, getSize().y/2f - m_instructionAnimationBitmap.getHeight()/2);
			canvas.drawBitmap(m_instructionAnimationBitmap, matrix, m_Paint_InsAnimaiton);
		}
	}



//-------------------------------------------------

	public void setIsEnableGesture(boolean isEnable)
	{
		m_isEnableGesture = isEnable;
	}


	/**
	 * Returns true in every case, including when gestures are disabled, so this view keeps
	 * receiving the rest of each touch sequence.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(false == m_isEnableGesture)
		{
			return true;
		}


		// setting gesture mode
		setGestureMode(ev);

		// to drag image
		if(GESTURE_DRAG == m_gestureMode)
		{
			// In scale-rotate mode, rotation is applied before the scale detector sees the event.
			// Both use the first two pointers, and rotation pivots on the midpoint saved when the
			// second finger landed.
			m_DragGestureDetector.onTouchEvent(ev);
		}
		else if(GESTURE_SCALE_ROTATE == m_gestureMode)
		{
			// to rotate image
			onRotation(ev);

			// to scale image
			m_ScaleGestureDetector.onTouchEvent(ev);
		}

		return true;
	}


	/**
	 * ACTION_MOVE is not listed, so moves keep the current mode. A third finger down records a new
	 * angle and midpoint from pointers 0 and 1. After one of two fingers lifts, the remaining
	 * finger does nothing until a new ACTION_DOWN.
	 */
	private void setGestureMode(MotionEvent ev)
	{
		switch(ev.getActionMasked())
		{

			// The lower byte of the value contains the action
			case MotionEvent.ACTION_DOWN:
				LOG.d("down =================================================");
				m_gestureMode = GESTURE_DRAG;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				LOG.d("pointer_down");
				m_gestureMode = GESTURE_SCALE_ROTATE;
				recordMidpointNAngle(ev);
				break;

			// A cancel leaves the mode unchanged, so it resets only at the next down.
			case MotionEvent.ACTION_CANCEL:

				break;

			case MotionEvent.ACTION_POINTER_UP:
				LOG.d("pointer_up");
				m_gestureMode = GESTURE_NULL;
				// The listener is called only when one is set and the view is in sticker mode.
				if (HaveDrawViewListener()) {
					if(m_StateMode == STATE_MODE_LIKODA_STICKER) {
						m_DrawViewListener.OnBorderMode();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				LOG.d("up ///////////////////////////////////////////////////");
				m_gestureMode = GESTURE_NULL;
				if (HaveDrawViewListener()) {
					if(m_StateMode == STATE_MODE_LIKODA_STICKER) {
						m_DrawViewListener.OnBorderMode();
					}
				}
				break;

		}
	}


	/**
	 * getScaleFactor is relative to the previous onScale, so each call post-scales the current
	 * photo by a small step rather than setting an absolute zoom.
	 */
	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
	{

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// scale factor
			float scaleFactor = detector.getScaleFactor();
			// focus point
			int focusX = (int)(detector.getFocusX());
			int focusY = (int)(detector.getFocusY());
			// log
			LOG.i("scaleFactor = " + scaleFactor + ", focus = (" + focusX + ", " + focusY + ")");
			postScaleBitmap(scaleFactor, focusX, focusY);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{

			LOG.d("onScaleBegin-----");
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{

			LOG.d("onScaleEnd-----");
		}

	}


	private class DragGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e)
		{
			LOG.d("onDown-----");
			LOG.i(getActionName(e.getAction()) + ", (" + (int)(e.getX()) + ", " + (int)(e.getY()) + ")");
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY)
		{

			// distanceX and distanceY are the previous position minus the current one, so negating
			// them moves the photo with the finger. The int cast drops the fraction of each event,
			// so moves under a pixel are lost.
			LOG.d("onScroll-----");
			LOG.i(getActionName(e2.getAction()) + ",(" + (int)(e1.getX()) + ", " + (int)(e1.getY()) + "), (" + (int)(e2.getX()) + ", " + (int)(e2.getY()) + "), " + "(" + (int)distanceX + ", " + (int)distanceY + ")");

			// bitmap drag
			postTranslateBitmap((int)-distanceX, (int)-distanceY);

			return true;
		}

		/**
		 * Takes the raw getAction value, and any action other than the three listed gives an empty
		 * string in the log.
		 */
		private String getActionName(int state)
		{
			String str = "";
			switch(state)
			{
				case  MotionEvent.ACTION_DOWN:
					str = "ACTION_DOWN";
					break;

				case  MotionEvent.ACTION_MOVE:
					str = "ACTION_MOVE";
					break;

				case  MotionEvent.ACTION_UP:
					str = "ACTION_UP";
					break;

			}

			return str;
		}

	}


	/**
	 * atan2 gives an angle from -180 to 180 degrees. Pointers at (100,100) and (200,200) give a
	 * difference of (-100,-100), an angle of -135 and a midpoint of (150,150). The midpoint stays
	 * the rotation focus for the whole gesture.
	 */
	private void recordMidpointNAngle(MotionEvent ev)
	{
		LOG.d("recordMidpointNAngle");

		// event has at least two fingers
		if(ev.getPointerCount() < 2)
		{
			throw new IllegalArgumentException("ev.getPointerCount() < 2");
		}

		PointF ptF1 = new PointF(ev.getX(0), ev.getY(0));
		PointF ptF2 = new PointF(ev.getX(1), ev.getY(1));

		// calculate rotation angle
		float diff_X = ptF1.x - ptF2.x;
		float diff_Y = ptF1.y - ptF2.y;

		m_degree = (float)(Math.toDegrees(Math.atan2((double)diff_Y, (double)diff_X)));

		// calculate midpoint
		int focusX = (int)(ptF1.x + ptF2.x) / 2;
		int focusY = (int)(ptF1.y + ptF2.y) / 2;
		m_focus = new Point(focusX, focusY);
	}


	/**
	 * m_focus comes from recordMidpointNAngle, which runs on ACTION_POINTER_DOWN before any
	 * scale-rotate event reaches this method.
	 */
	private void onRotation(MotionEvent ev)
	{
		// event has at least two fingers
		if(ev.getPointerCount() < 2)
		{
			throw new IllegalArgumentException("ev.getPointerCount() < 2");
		}

		// get rotation degree
		float deltaDegree = calculateRotateGestureDegree(ev);

		LOG.i("deltaDegree = " + deltaDegree + ", focus = (" + m_focus.x + ", " + m_focus.y + ")");

		// PhotoWorkspace rotate bitmap
		postRotateBitmap(deltaDegree, m_focus.x, m_focus.y);
	}


	// return rotation degree
	private float calculateRotateGestureDegree(MotionEvent ev)
	{
		// event has at least two fingers
		if(ev.getPointerCount() < 2)
		{
			throw new IllegalArgumentException("ev.getPointerCount() < 2");
		}

		PointF ptF1 = new PointF(ev.getX(0), ev.getY(0));
		PointF ptF2 = new PointF(ev.getX(1), ev.getY(1));

		// calculate rotation angle
		float diff_X = ptF1.x - ptF2.x;
		float diff_Y = ptF1.y - ptF2.y;

		final float degree = (float)(Math.toDegrees(Math.atan2((double)diff_Y, (double)diff_X)));
		// The change is measured against the previous event, not the gesture start. For example,
		// 30 then 40 returns 10 and stores 40.
		float retValue = degree - m_degree;
		m_degree = degree;

		return retValue;
	}


	/*
	 * recycle ImageEditorView
	 *
	 * Input :
	 * 		None
	 *
	 * Output :
	 * 		None
	 */
	public void recycle()
	{
		// Frees the workspace and border bitmaps and drops the saved rendering matrix. The
		// instruction image needs recycleAniImg.
		clearBitmapAndEditInfo();

		if(null != m_bmRenderingMatrix)
		{
			m_bmRenderingMatrix = null;
		}

	}



	public void recycleAniImg()
	{


		if(null != m_instructionAnimationBitmap)
		{
			m_instructionAnimationBitmap.recycle();
			m_instructionAnimationBitmap = null;
		}


	}


	/**
	 * Decodes the chosen raw resource at a reduced sample size, then scales it back up by the same
	 * factor, so a 400x300 image decodes to 200x150 and returns to 400x300 at lower detail. An
	 * OutOfMemoryError doubles the factor for up to three tries (2, 4, 8). An unknown id returns
	 * without changing anything. Nothing here calls invalidate, so the image shows on the next
	 * redraw.
	 */
	public void showAniImg(int InstructionAniId)
	{
		LOG.d("[showAniImg]");
		int inSampleSize = 2;

		for(int iTry = 0; iTry < 3; iTry++)
		{
			try
			{
				InputStream is = null;
				switch(InstructionAniId)
				{
					case 1:
					{
						is = getResources().openRawResource(R.drawable.instruction_01);
					}
					break;

					case 2:
					{
						is = getResources().openRawResource(R.drawable.instruction_02);
					}
					break;

					default:
						return;
				}
				if(is != null)
				{
					BufferedInputStream bis = new BufferedInputStream(is);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = inSampleSize;
					LOG.d("[showAniImg] before BitmapFactory.decodeStream()");
					Bitmap tmpBitmap;
					try
					{
						tmpBitmap = BitmapFactory.decodeStream(bis, null, options);
					}
					finally
					{
						BitmapMonitor.closeQuietly(bis);
					}

					if(tmpBitmap == null)
					{

						LOG.e("[showAniImg] tmpBitmap is null, return");
						return;
					}
					else
					{
						Matrix scaleMatrix = new Matrix();
						LOG.d("[showAniImg] getSize().x/2 = " + this.getSize().x/2);
						LOG.d("[showAniImg] getSize().y/2 = " + this.getSize().y/2);
						scaleMatrix.postScale(inSampleSize, inSampleSize);
						LOG.d("[showAniImg] inSampleSize = " + inSampleSize);

						LOG.d("[showAniImg] before Bitmap.createBitmap()");
						// The old image is freed before the scaled copy is made, so if that copy
						// fails the field stays null.
						if(null != m_instructionAnimationBitmap)
						{
							m_instructionAnimationBitmap.recycle();
							m_instructionAnimationBitmap = null;
						}
						m_instructionAnimationBitmap = Bitmap.createBitmap(
								tmpBitmap,
								0,
								0,
								tmpBitmap.getWidth(),
								tmpBitmap.getHeight(),
								scaleMatrix,
								true
						);

						if(m_instructionAnimationBitmap != null)
				        {
				        	// The decoded temporary is freed once the scaled copy exists, leaving
				        	// only the copy in memory.
				        	tmpBitmap.recycle();

				        	return;
				        }
					}
				}
				else
				{
					LOG.e("[showAniImg] is is null, return");
					return;
				}
			}
			catch(OutOfMemoryError e)
			{
				LOG.e("[showAniImg] OutOfMemoryError!!!");
				inSampleSize *= 2;
				continue;
			}
			catch(NullPointerException e)
			{
				LOG.e(e);
				LOG.e("[showAniImg] NullPointerException!!!");
				return;
			}
			catch(IllegalArgumentException e)
			{
				LOG.e(e);
				LOG.e("[showAniImg] IllegalArgumentException!!!");
				return;
			}

		}
	}

	/**
	 * onTouchEvent reads this listener only when SetMode has selected the sticker state.
	 */
	public void SetDrawViewListener(DrawViewListener drawViewListener)
	{
		m_DrawViewListener = drawViewListener;
	}

	public boolean HaveDrawViewListener()
	{
		return m_DrawViewListener != null;
	}

	public void SetMode(int mode) {
		m_StateMode = mode;
	}

}
