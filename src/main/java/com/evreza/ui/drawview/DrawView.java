package com.evreza.ui.drawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.image.PaintManager;
import com.evreza.ui.drawview.garnishitem.GarnishItem;
import com.evreza.utility.FileUtility;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The editing view of an ID photo: garnish layers (a white background, the photo, maybe a mask)
 * drawn in a crop window of the slot's shape at the view's top left. One finger moves the photo,
 * two fingers zoom it, and it always keeps covering the window. Layers hold their matrices in
 * output pixels, which are view pixels times the view scale.
 */
public class DrawView extends View
{
	private Context m_Context = null;
	private ArrayList<GarnishItem> m_GarnishItemList = new ArrayList<GarnishItem>();
	private float m_fCropWidth = 0;
	private float m_fCropHeight = 0;
	private float m_fViewScale = 1;
	private boolean m_boEdit = true;
	private boolean m_boZooming = false;
	private float m_fRotateDegree = 0;
	private boolean m_boAddMaskGarnish = true;
	private long m_lGarnishId = 0;

	private DrawViewListener m_DrawViewListener = null;
	private GestureDetector m_DragGestureDetector = null;
	private ScaleGestureDetector m_ScaleGestureDetector = null;
	private Paint m_BitmapPaint = PaintManager.createBitmapPaint();

	public DrawView(Context context)
	{
		super(context);
		m_Context = context;
		m_DragGestureDetector = new GestureDetector(context, new DragGestureListener());
		m_ScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
	}

	/**
	 * Drops every layer and makes the view editable again.
	 */
	public void Clear()
	{
		for (GarnishItem item : m_GarnishItemList)
		{
			item.Recycle();
		}

		m_GarnishItemList.clear();
		m_boEdit = true;
		m_boZooming = false;
		m_fRotateDegree = 0;
		m_boAddMaskGarnish = true;
		invalidate();
	}

	/**
	 * Sizes in view pixels; the crop window is the slot's shape. Gives 0, or 93 for an empty
	 * window.
	 */
	public int InitDrawViewForIdPhoto(float fViewWidth, float fViewHeight, float fCropWidth, float fCropHeight,
			boolean boFirstLoadVertical, int iOriShort, int iOriLong)
	{
		if (fCropWidth <= 0 || fCropHeight <= 0)
		{
			return 93;
		}

		m_fCropWidth = Math.min(fViewWidth, fCropWidth);
		m_fCropHeight = Math.min(fViewHeight, fCropHeight);

		return 0;
	}

	/**
	 * Output pixels per view pixel.
	 */
	public void SetViewScale(float fViewScale)
	{
		m_fViewScale = fViewScale;
	}

	public void SetDrawViewListener(DrawViewListener drawViewListener)
	{
		m_DrawViewListener = drawViewListener;
	}

	public float GetViewWindowCenterX()
	{
		return m_fCropWidth / 2;
	}

	public float GetViewWindowCenterY()
	{
		return m_fCropHeight / 2;
	}

	/**
	 * Adds a copy of the bitmap as a layer of the given type and mode, centred on ptCenter (view
	 * pixels). Gives the layer's id, above 0, or -1 when memory runs out.
	 */
	public long AddGarnish(Bitmap bitmap, PointF ptCenter, int iType, String strUri, int iMode)
	{
		GarnishItem item = new GarnishItem(m_Context, iType);

		if (item.InitUIView(bitmap, ptCenter, m_fViewScale, strUri, iMode) != 0)
		{
			return -1;
		}

		return AddGarnish(item);
	}

	public long AddGarnish(GarnishItem item)
	{
		m_GarnishItemList.add(item);
		invalidate();

		return ++m_lGarnishId;
	}

	public void AddGarnish(ArrayList<GarnishItem> garnishItemArray)
	{
		for (GarnishItem item : garnishItemArray)
		{
			AddGarnish(item);
		}
	}

	/**
	 * False: the layers are only shown, gestures change nothing.
	 */
	public void SetEdit(boolean boEdit)
	{
		m_boEdit = boEdit;
	}

	/**
	 * The turn that Rotate90WithContent makes, in degrees.
	 */
	public void SetRotateDegree(float fRotateDegree)
	{
		m_fRotateDegree = fRotateDegree;
	}

	/**
	 * Whether mask layers turn with the photo.
	 */
	public void SetIsAddMaskGarnish(boolean boAddMaskGarnish)
	{
		m_boAddMaskGarnish = boAddMaskGarnish;
	}

	/**
	 * Turns the photo layers (and the masks, when set) about the window's centre by the rotate
	 * degree, then fits them to the window again. Gives 0.
	 */
	public int Rotate90WithContent()
	{
		float fCenterX = GetViewWindowCenterX() * m_fViewScale;
		float fCenterY = GetViewWindowCenterY() * m_fViewScale;

		for (GarnishItem item : m_GarnishItemList)
		{
			if (item.GetMode() == 2 || (m_boAddMaskGarnish && item.GetType() == 7))
			{
				item.GetMatrix().postRotate(m_fRotateDegree, fCenterX, fCenterY);
				FitInWindow(item);
			}
		}

		invalidate();

		return 0;
	}

	/**
	 * Ends a zoom that is still going on, so that the picture saved next is a settled one.
	 */
	public void ResetZoom()
	{
		if (m_boZooming)
		{
			m_boZooming = false;

			if (m_DrawViewListener != null)
			{
				m_DrawViewListener.OnZoomEnd(m_fViewScale);
			}
		}
	}

	/**
	 * Saves the layers that have neither a source picture nor a saved file (such as the
	 * background) as PNG files in the folder. Gives 0, or 96 when a file can't be written.
	 */
	public int SaveNonORGPathGarnishItam(String strFolder)
	{
		for (GarnishItem item : m_GarnishItemList)
		{
			if (item.GetUri() == null && item.GetORGPath() == null)
			{
				String strPath = strFolder + "/" + FileUtility.GetNewName(".png", "GARNISH");

				if (!FileUtility.SaveBitmap(strPath, item.GetBitmap(), Bitmap.CompressFormat.PNG))
				{
					return 96;
				}

				item.SetORGPath(strPath);
			}
		}

		return 0;
	}

	/**
	 * Writes the layers in the form that GarnishItemXMLCreator.ReadGarnishXML reads.
	 */
	public boolean SaveGarnish2XML(String strXMLPath)
	{
		FileOutputStream os = null;

		try
		{
			os = new FileOutputStream(strXMLPath);

			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "garnish");
			serializer.attribute(null, "width", String.valueOf(m_fCropWidth * m_fViewScale));
			serializer.attribute(null, "height", String.valueOf(m_fCropHeight * m_fViewScale));

			for (GarnishItem item : m_GarnishItemList)
			{
				float[] fValues = new float[9];
				StringBuilder strMatrix = new StringBuilder();

				item.GetMatrix().getValues(fValues);

				for (float fValue : fValues)
				{
					strMatrix.append(strMatrix.length() > 0 ? " " : "").append(fValue);
				}

				serializer.startTag(null, "item");
				serializer.attribute(null, "type", String.valueOf(item.GetType()));
				serializer.attribute(null, "mode", String.valueOf(item.GetMode()));

				if (item.GetUri() != null)
				{
					serializer.attribute(null, "uri", item.GetUri());
				}

				if (item.GetORGPath() != null)
				{
					serializer.attribute(null, "path", item.GetORGPath());
				}

				serializer.attribute(null, "width", String.valueOf(item.GetBitmap().getWidth()));
				serializer.attribute(null, "height", String.valueOf(item.GetBitmap().getHeight()));
				serializer.attribute(null, "matrix", strMatrix.toString());
				serializer.endTag(null, "item");
			}

			serializer.endTag(null, "garnish");
			serializer.endDocument();

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return false;
		}
		finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The crop window's picture at iWidth x iHeight (worker thread).
	 */
	public BitmapMonitorResult GetEditPhotoWithLimit(int iWidth, int iHeight)
	{
		BitmapMonitorResult result = BitmapMonitor.CreateBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);

		if (result.IsSuccess())
		{
			Canvas canvas = new Canvas(result.GetBitmap());
			canvas.scale(iWidth / (m_fCropWidth * m_fViewScale), iHeight / (m_fCropHeight * m_fViewScale));
			DrawGarnish(canvas);
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		canvas.save();
		canvas.clipRect(0, 0, m_fCropWidth, m_fCropHeight);
		canvas.scale(1 / m_fViewScale, 1 / m_fViewScale);
		DrawGarnish(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!m_boEdit)
		{
			return false;
		}

		m_ScaleGestureDetector.onTouchEvent(event);

		if (!m_ScaleGestureDetector.isInProgress())
		{
			m_DragGestureDetector.onTouchEvent(event);
		}

		return true;
	}

	private void DrawGarnish(Canvas canvas)
	{
		for (GarnishItem item : m_GarnishItemList)
		{
			item.Draw(canvas, m_BitmapPaint);
		}
	}

	/**
	 * Changes the photo layers (mode 2) by the matrix change, then fits them to the window.
	 */
	private void MovePhoto(Matrix change)
	{
		for (GarnishItem item : m_GarnishItemList)
		{
			if (item.GetMode() == 2)
			{
				item.GetMatrix().postConcat(change);
				FitInWindow(item);
			}
		}

		invalidate();
	}

	/**
	 * Scales the layer up until it covers the crop window, then moves it so that no edge of the
	 * window is left uncovered.
	 */
	private void FitInWindow(GarnishItem item)
	{
		RectF window = new RectF(0, 0, m_fCropWidth * m_fViewScale, m_fCropHeight * m_fViewScale);
		RectF bitmapRect = new RectF(0, 0, item.GetBitmap().getWidth(), item.GetBitmap().getHeight());
		RectF bounds = new RectF();
		Matrix matrix = item.GetMatrix();

		matrix.mapRect(bounds, bitmapRect);

		float fScale = Math.max(window.width() / bounds.width(), window.height() / bounds.height());

		if (fScale > 1)
		{
			matrix.postScale(fScale, fScale, bounds.centerX(), bounds.centerY());
			matrix.mapRect(bounds, bitmapRect);
		}

		// The smallest move that leaves the window covered
		float fDx = Math.max(window.right - bounds.right, Math.min(0, window.left - bounds.left));
		float fDy = Math.max(window.bottom - bounds.bottom, Math.min(0, window.top - bounds.top));

		matrix.postTranslate(fDx, fDy);
	}

	private class DragGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float fDistanceX, float fDistanceY)
		{
			Matrix change = new Matrix();
			change.setTranslate(-fDistanceX * m_fViewScale, -fDistanceY * m_fViewScale);
			MovePhoto(change);

			return true;
		}
	}

	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			m_boZooming = true;

			if (m_DrawViewListener != null)
			{
				m_DrawViewListener.OnZoomStart(m_fViewScale);
			}

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			Matrix change = new Matrix();
			change.setScale(detector.getScaleFactor(), detector.getScaleFactor(),
					detector.getFocusX() * m_fViewScale, detector.getFocusY() * m_fViewScale);
			MovePhoto(change);

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			ResetZoom();
		}
	}
}
