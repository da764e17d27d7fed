package com.evreza.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.graphics.Point;

import com.evreza.image.BitmapMonitor;

/**
 * Facts about a picture file.
 */
public class PictureInfo
{
	/**
	 * The picture's width and height in pixels, read from the file's header.
	 */
	public static Point GetImageSize(String strPath) throws FileNotFoundException, IOException
	{
		return BitmapMonitor.getImageSize(strPath);
	}
}
