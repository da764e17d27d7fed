package com.evreza.ui.drawview.garnishitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.evreza.utility.FileUtility;

/**
 * One layer of a DrawView: a bitmap placed by a matrix in output pixels (view pixels times the
 * view scale, the pixels of the saved picture). Types: 0 the background, 1 the photo, 7 the "ORG"
 * mask read from a file. Mode 2 layers follow the user's gestures; mode 0 layers stay put.
 */
public class GarnishItem
{
	private int m_iType = 0;
	private int m_iMode = 0;
	private Bitmap m_Bitmap = null;
	private Matrix m_Matrix = new Matrix();
	// The picture the bitmap was made from (a file:// uri), or null
	private String m_strUri = null;
	// A file that holds the bitmap itself, or null until it is saved
	private String m_strORGPath = null;

	public GarnishItem(Context context, int iType)
	{
		m_iType = iType;
	}

	/**
	 * Takes a copy of the bitmap (the caller recycles its own) and centres it on ptCenter, a point
	 * in view pixels. Gives 0, or 91 when memory runs out.
	 */
	public int InitUIView(Bitmap bitmap, PointF ptCenter, float fViewScale, String strUri, int iMode)
	{
		try
		{
			m_Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		catch (OutOfMemoryError e)
		{
			m_Bitmap = null;
		}

		if (m_Bitmap == null)
		{
			return 91;
		}

		m_strUri = strUri;
		m_iMode = iMode;
		m_Matrix.setTranslate(ptCenter.x * fViewScale - m_Bitmap.getWidth() / 2.0f,
				ptCenter.y * fViewScale - m_Bitmap.getHeight() / 2.0f);

		return 0;
	}

	/**
	 * Saves the item's original bitmap as a PNG in the app's folder plus strSubFolder, and records
	 * the file as the item's ORG path.
	 */
	public static void SaveGarnishORGBitmap(Context context, String strSubFolder, GarnishItem item, Bitmap bitmap)
	{
		String strFolder = context.getExternalFilesDir(null).getAbsolutePath() + strSubFolder;
		String strPath = strFolder + "/" + FileUtility.GetNewName(".png", "ORG");

		FileUtility.CreateFolder(strFolder);

		if (FileUtility.SaveBitmap(strPath, bitmap, Bitmap.CompressFormat.PNG))
		{
			item.m_strORGPath = strPath;
		}
	}

	public void Draw(Canvas canvas, Paint paint)
	{
		canvas.drawBitmap(m_Bitmap, m_Matrix, paint);
	}

	public void Recycle()
	{
		m_Bitmap.recycle();
	}

	public int GetType()
	{
		return m_iType;
	}

	public int GetMode()
	{
		return m_iMode;
	}

	public Bitmap GetBitmap()
	{
		return m_Bitmap;
	}

	public Matrix GetMatrix()
	{
		return m_Matrix;
	}

	public String GetUri()
	{
		return m_strUri;
	}

	public String GetORGPath()
	{
		return m_strORGPath;
	}

	public void SetORGPath(String strORGPath)
	{
		m_strORGPath = strORGPath;
	}
}
