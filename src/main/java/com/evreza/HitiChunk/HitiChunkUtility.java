package com.evreza.HitiChunk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the mask that a PNG of this app carries in its own ancillary chunk "hiTi": the mask's
 * width and height (4 bytes each, big-endian), then its rows, deflated, one byte a pixel
 * (0 = outside the mask).
 */
public class HitiChunkUtility
{
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
	private static final int CHUNK_HITI = 0x68695469;	// "hiTi"
	private static final int CHUNK_IEND = 0x49454E44;	// "IEND"

	/**
	 * Paints the file's mask into dstMask, stretched to its size: iColor inside the mask,
	 * transparent outside. False when the file is no PNG or carries no mask.
	 */
	public static boolean GetMaskFromFile(String strPngPath, Bitmap dstMask, int iColor)
	{
		DataInputStream is = null;

		try
		{
			is = new DataInputStream(new BufferedInputStream(new FileInputStream(strPngPath)));

			byte[] signature = new byte[8];
			is.readFully(signature);

			if (!Arrays.equals(signature, PNG_SIGNATURE))
			{
				return false;
			}

			while (true)
			{
				int iLength = is.readInt();
				int iType = is.readInt();

				if (iType == CHUNK_HITI)
				{
					byte[] data = new byte[iLength];
					is.readFully(data);

					return PaintMask(data, dstMask, iColor);
				}
				else if (iType == CHUNK_IEND)
				{
					return false;
				}

				// The chunk's data and its CRC
				for (long lSkip = iLength + 4L; lSkip > 0; )
				{
					long lSkipped = is.skip(lSkip);

					if (lSkipped <= 0)
					{
						return false;
					}

					lSkip -= lSkipped;
				}
			}
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static boolean PaintMask(byte[] data, Bitmap dstMask, int iColor)
	{
		if (data.length < 8)
		{
			return false;
		}

		int iWidth = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		int iHeight = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		byte[] mask = new byte[iWidth * iHeight];
		Inflater inflater = new Inflater();

		try
		{
			inflater.setInput(data, 8, data.length - 8);

			if (inflater.inflate(mask) != mask.length)
			{
				return false;
			}
		}
		catch (DataFormatException e)
		{
			return false;
		}
		finally
		{
			inflater.end();
		}

		int iDstWidth = dstMask.getWidth();
		int iDstHeight = dstMask.getHeight();
		int[] pixels = new int[iDstWidth * iDstHeight];

		for (int y = 0; y < iDstHeight; y++)
		{
			for (int x = 0; x < iDstWidth; x++)
			{
				int iMask = mask[(y * iHeight / iDstHeight) * iWidth + x * iWidth / iDstWidth];
				pixels[y * iDstWidth + x] = (iMask != 0) ? iColor : Color.TRANSPARENT;
			}
		}

		dstMask.setPixels(pixels, 0, iDstWidth, 0, 0, iDstWidth, iDstHeight);

		return true;
	}
}
