package com.evreza.image;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Makes the paints that ImageEditorView and BitmapExporter draw with, so the editor and the
 * exported print use the same look. Stroke width and text size are set by the callers.
 */
public class PaintManager
{
	// Bitmaps are drawn smoothed, because they are scaled and rotated by the edit matrix.
	public static Paint createBitmapPaint()
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		return paint;
	}

	// The white border is drawn as four lines along the paper's edges.
	public static Paint createWhiteBorderPaint()
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	// The date stamp is orange text in the lower right corner of the photo.
	public static Paint createDateTextPaint()
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 140, 0));
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
}
