package com.evreza.ui.collageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.image.PaintManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a collage template on its sheet, every slot filled with its photo, which is cropped to
 * the slot's shape around the photo's centre. Sheet pixels divided by the view scale give view
 * pixels; the sheet is centred in the view.
 */
public class CollageView extends View
{
	private float m_fViewWidth = 0;
	private float m_fViewHeight = 0;
	private float m_fViewScale = 1;
	private float m_fSheetWidth = 0;
	private float m_fSheetHeight = 0;

	private CollageInfoGroup m_CollageInfoGroup = null;
	private ArrayList<String> m_strPhotoPathList = new ArrayList<String>();
	private ArrayList<Bitmap> m_PhotoBitmapList = new ArrayList<Bitmap>();
	private boolean m_boPhotoActionConnection = false;
	private int m_iInSampleSize = 1;

	private int m_iFocusIndex = 0;
	private Paint m_FocusCollagePaint = null;
	private Paint m_BitmapPaint = PaintManager.createBitmapPaint();
	private CollageViewTouchListener m_CollageViewTouchListener = null;

	public CollageView(Context context)
	{
		super(context);
	}

	/**
	 * The view takes the given size, at most the maximum size.
	 */
	public void InitCollageView(float fViewWidth, float fViewHeight, float fMaxWidth, float fMaxHeight)
	{
		m_fViewWidth = Math.min(fViewWidth, fMaxWidth);
		m_fViewHeight = Math.min(fViewHeight, fMaxHeight);
		requestLayout();
	}

	/**
	 * On: a picture changed in one slot goes into every slot of that slot's group.
	 */
	public void SetPhotoActionConnection(boolean boConnection)
	{
		m_boPhotoActionConnection = boConnection;
	}

	/**
	 * The slots of this view are only shown, never edited in place, so there is no draw view to
	 * turn on; the callers turn it off.
	 */
	public void EnableDrawView(boolean boEnable)
	{
	}

	/**
	 * Lays the template on a sheet of the paper's size, turned like the template, with one photo
	 * path for each slot; iFocusIndex is the slot focused first. Gives 0, or 93 when the template
	 * has no slot or a slot has no photo.
	 */
	public int SetCollageTemplete(float fViewScale, ArrayList<String> strPhotoPathList,
			CollageInfoGroup collageInfoGroup, int iFocusIndex, int iPaperWidth, int iPaperHeight)
	{
		int iCollageNumbers = collageInfoGroup.GetCollageNumbers();

		if (iCollageNumbers == 0 || strPhotoPathList.size() < iCollageNumbers)
		{
			return 93;
		}

		m_fViewScale = fViewScale;
		m_CollageInfoGroup = collageInfoGroup;
		m_strPhotoPathList = new ArrayList<String>(strPhotoPathList.subList(0, iCollageNumbers));
		m_iFocusIndex = iFocusIndex;

		int iLong = Math.max(iPaperWidth, iPaperHeight);
		int iShort = Math.min(iPaperWidth, iPaperHeight);
		boolean boLandscape = collageInfoGroup.GetPhotoWidth() > collageInfoGroup.GetPhotoHeight();
		m_fSheetWidth = boLandscape ? iLong : iShort;
		m_fSheetHeight = boLandscape ? iShort : iLong;

		return 0;
	}

	public void SetFocusCollagePaint(Paint focusCollagePaint)
	{
		m_FocusCollagePaint = focusCollagePaint;
	}

	public void SetCollageViewTouchListener(CollageViewTouchListener collageViewTouchListener)
	{
		m_CollageViewTouchListener = collageViewTouchListener;
	}

	/**
	 * Decodes the photo of every slot at screen size (worker thread); slots with the same path
	 * share one bitmap. Gives 0, or the error code of the photo that failed.
	 */
	public int LoadAllEditPhoto(ArrayList<String> strPhotoPathList)
	{
		HashMap<String, Bitmap> photoBitmaps = new HashMap<String, Bitmap>();
		ArrayList<Bitmap> photoBitmapList = new ArrayList<Bitmap>();

		for (int iIndex = 0; iIndex < m_CollageInfoGroup.GetCollageNumbers(); iIndex++)
		{
			String strPath = strPhotoPathList.get(iIndex);
			Bitmap bitmap = photoBitmaps.get(strPath);

			if (bitmap == null)
			{
				RectF rect = GetSlotViewRect(iIndex);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				BitmapMonitorResult result = DecodePhoto(strPath, rect.width(), rect.height(), opt);

				if (!result.IsSuccess())
				{
					return result.GetResult();
				}

				if (iIndex == 0)
				{
					m_iInSampleSize = opt.inSampleSize;
				}

				bitmap = result.GetBitmap();
				photoBitmaps.put(strPath, bitmap);
			}

			photoBitmapList.add(bitmap);
		}

		m_PhotoBitmapList = photoBitmapList;

		return 0;
	}

	/**
	 * The sample size that the first slot's photo was decoded with for the screen.
	 */
	public int GetInSampleSize()
	{
		return m_iInSampleSize;
	}

	/**
	 * Puts the picture into the slot and, with the photo action connection on, into every slot of
	 * the slot's group. A picture that can't be decoded changes nothing.
	 */
	public void ChangeEditPhoto(int iIndex, String strImagePath)
	{
		int iGroup = m_CollageInfoGroup.GetCollageInfo(iIndex).GetGroup();
		Bitmap bitmap = null;

		for (int i = 0; i < m_PhotoBitmapList.size(); i++)
		{
			boolean boSameGroup = m_CollageInfoGroup.GetCollageInfo(i).GetGroup() == iGroup;

			if (i != iIndex && !(m_boPhotoActionConnection && boSameGroup))
			{
				continue;
			}

			if (bitmap == null)
			{
				RectF rect = GetSlotViewRect(i);
				BitmapMonitorResult result = DecodePhoto(strImagePath, rect.width(), rect.height(), new BitmapFactory.Options());

				if (!result.IsSuccess())
				{
					return;
				}

				bitmap = result.GetBitmap();
			}

			m_strPhotoPathList.set(i, strImagePath);
			m_PhotoBitmapList.set(i, bitmap);
		}

		invalidate();
	}

	/**
	 * Lets go of the slot photos before the view is taken off the screen.
	 */
	public void RemoveAllView()
	{
		for (Bitmap bitmap : m_PhotoBitmapList)
		{
			if (!bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}

		m_PhotoBitmapList.clear();
		m_CollageViewTouchListener = null;
	}

	/**
	 * The whole sheet at iWidth x iHeight on white, every slot's picture decoded again for that
	 * size (worker thread).
	 */
	public BitmapMonitorResult GetCollageBitmap(int iWidth, int iHeight)
	{
		BitmapMonitorResult collageResult = BitmapMonitor.CreateBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);

		if (!collageResult.IsSuccess())
		{
			return collageResult;
		}

		Canvas canvas = new Canvas(collageResult.GetBitmap());
		canvas.drawColor(Color.WHITE);

		ArrayList<String> strPhotoPathList = new ArrayList<String>(m_strPhotoPathList);
		HashMap<String, Bitmap> photoBitmaps = new HashMap<String, Bitmap>();
		BitmapMonitorResult errorResult = null;

		for (int iIndex = 0; iIndex < strPhotoPathList.size(); iIndex++)
		{
			String strPath = strPhotoPathList.get(iIndex);
			RectF rect = GetSlotRect(iIndex, iWidth / m_fSheetWidth, iHeight / m_fSheetHeight, 0, 0);
			Bitmap bitmap = photoBitmaps.get(strPath);

			if (bitmap == null)
			{
				BitmapMonitorResult result = DecodePhoto(strPath, rect.width(), rect.height(), new BitmapFactory.Options());

				if (!result.IsSuccess())
				{
					errorResult = result;
					break;
				}

				bitmap = result.GetBitmap();
				photoBitmaps.put(strPath, bitmap);
			}

			DrawCropped(canvas, bitmap, rect, m_BitmapPaint);
		}

		for (Bitmap bitmap : photoBitmaps.values())
		{
			bitmap.recycle();
		}

		if (errorResult != null)
		{
			collageResult.GetBitmap().recycle();
			return errorResult;
		}

		return collageResult;
	}

	@Override
	protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec)
	{
		setMeasuredDimension((int) m_fViewWidth, (int) m_fViewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		for (int iIndex = 0; iIndex < m_PhotoBitmapList.size(); iIndex++)
		{
			DrawCropped(canvas, m_PhotoBitmapList.get(iIndex), GetSlotViewRect(iIndex), m_BitmapPaint);
		}

		if (m_FocusCollagePaint != null && m_iFocusIndex < m_PhotoBitmapList.size())
		{
			canvas.drawRect(GetSlotViewRect(m_iFocusIndex), m_FocusCollagePaint);
		}
	}

	/**
	 * A tap on a slot focuses it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			for (int iIndex = 0; iIndex < m_PhotoBitmapList.size(); iIndex++)
			{
				if (GetSlotViewRect(iIndex).contains(event.getX(), event.getY()))
				{
					m_iFocusIndex = iIndex;
					invalidate();

					if (m_CollageViewTouchListener != null)
					{
						m_CollageViewTouchListener.onCollageViewTouch(this);
					}
				}
			}
		}

		return true;
	}

	private RectF GetSlotViewRect(int iIndex)
	{
		float fScale = 1 / m_fViewScale;

		return GetSlotRect(iIndex, fScale, fScale,
				(m_fViewWidth - m_fSheetWidth * fScale) / 2, (m_fViewHeight - m_fSheetHeight * fScale) / 2);
	}

	private RectF GetSlotRect(int iIndex, float fScaleX, float fScaleY, float fOffsetX, float fOffsetY)
	{
		CollageInfo collageInfo = m_CollageInfoGroup.GetCollageInfo(iIndex);

		return new RectF(fOffsetX + collageInfo.m_fX * fScaleX, fOffsetY + collageInfo.m_fY * fScaleY,
				fOffsetX + (collageInfo.m_fX + collageInfo.m_fWidth) * fScaleX,
				fOffsetY + (collageInfo.m_fY + collageInfo.m_fHeight) * fScaleY);
	}

	/**
	 * Decodes the picture with the largest sample size that still covers the given size.
	 */
	private static BitmapMonitorResult DecodePhoto(String strPath, float fMinWidth, float fMinHeight, BitmapFactory.Options opt)
	{
		// Reads only the size
		opt.inJustDecodeBounds = true;
		BitmapMonitor.CreateBitmap(strPath, false, opt);
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 1;

		while (opt.outWidth / (opt.inSampleSize * 2) >= Math.max(fMinWidth, 1)
				&& opt.outHeight / (opt.inSampleSize * 2) >= Math.max(fMinHeight, 1))
		{
			opt.inSampleSize *= 2;
		}

		return BitmapMonitor.CreateBitmap(strPath, false, opt);
	}

	/**
	 * Draws the middle of the bitmap that has the shape of the rectangle, filling it.
	 */
	private static void DrawCropped(Canvas canvas, Bitmap bitmap, RectF dst, Paint paint)
	{
		float fScale = Math.max(dst.width() / bitmap.getWidth(), dst.height() / bitmap.getHeight());
		float fSrcWidth = dst.width() / fScale;
		float fSrcHeight = dst.height() / fScale;

		Rect src = new Rect(Math.round((bitmap.getWidth() - fSrcWidth) / 2), Math.round((bitmap.getHeight() - fSrcHeight) / 2),
				Math.round((bitmap.getWidth() + fSrcWidth) / 2), Math.round((bitmap.getHeight() + fSrcHeight) / 2));

		canvas.drawBitmap(bitmap, src, dst, paint);
	}
}
