/*
 * Each public call checks its inputs, hands the work to com.evreza.image.BitmapMonitor, and turns
 * the outcome into a result code. The path and address overloads open a stream, pass it to the
 * InputStream overload and close it in a finally once decoding has returned. That overload does
 * not close the stream it is given. Made maps a bitmap to success and a null to out of memory,
 * while Error carries only a code.
 */
package com.evreza.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.evreza.utility.FileUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The calls of com.evreza.image.BitmapMonitor, returning a BitmapMonitorResult that tells why no
 * bitmap was made instead of a bare null. The work is handed on to com.evreza.image.BitmapMonitor,
 * which swallows OutOfMemoryError and gives null: a null after the size or the header was found
 * good is reported as out of memory.
 */
public class BitmapMonitor {

    /**
     * Decodes the picture at an http(s) URL, or at a file path.
     */
    public static BitmapMonitorResult DecodeImage(String strAddress) {
        InputStream is = null;

        try {
            // Only these two prefixes go to the network; any other string, including a content
            // URI, is opened as a file path.
            if (strAddress.startsWith("http://") || strAddress.startsWith("https://")) {
                is = new URL(strAddress).openStream();
            } else {
                is = new FileInputStream(strAddress);
            }

            return CreateBitmap(is, false, null);
        } catch (IOException e) {
            // Any failure to open the source, such as an unknown host, a refused connection or a
            // missing file, is reported the same way.
            e.printStackTrace();
            return Error(BitmapMonitorResult.SOURCE_NOT_FOUND);
        } finally {
            // This runs after CreateBitmap has returned, so the decoder has finished reading
            // before the stream closes.
            Close(is);
        }
    }

    public static BitmapMonitorResult CreateBitmap(int width, int height, Bitmap.Config config) {
        if (width <= 0 || height <= 0) {
            return Error(BitmapMonitorResult.SIZE_IS_ZERO);
        }

        return Made(com.evreza.image.BitmapMonitor.CreateBitmap(width, height, config));
    }

    public static BitmapMonitorResult CreateBitmap(String strPath, boolean bMutable, BitmapFactory.Options opt) {
        InputStream is = null;

        try {
            is = new FileInputStream(strPath);

            return CreateBitmap(is, bMutable, opt);
        } catch (FileNotFoundException e) {
            return Error(BitmapMonitorResult.SOURCE_NOT_FOUND);
        } finally {
            Close(is);
        }
    }

    public static BitmapMonitorResult CreateBitmap(InputStream is, boolean bMutable, BitmapFactory.Options opt) {
        if (opt == null) {
            opt = new BitmapFactory.Options();
        }

        // This writes to the caller's own Options object, so any inMutable value the caller set is
        // replaced.
        opt.inMutable = bMutable;
        // The decoder leaves outWidth at -1 when it cannot read the header.
        opt.outWidth = -1;

        Bitmap bmp = com.evreza.image.BitmapMonitor.CreateBitmap(is, null, opt);

        // outWidth still at -1 means the header was never read, so the code is 92. Say a 4000 x
        // 3000 JPEG's header is read and then the pixel allocation fails: outWidth is 4000 and bmp
        // is null, so Made reports 91 instead.
        if (bmp == null && opt.outWidth <= 0) {
            return Error(BitmapMonitorResult.FILE_FORMAT);
        }

        return Made(bmp);
    }

    public static BitmapMonitorResult CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        if (dstWidth <= 0 || dstHeight <= 0) {
            return Error(BitmapMonitorResult.SIZE_IS_ZERO);
        }

        return Made(com.evreza.image.BitmapMonitor.CreateScaledBitmap(src, dstWidth, dstHeight, filter));
    }

    /**
     * The photo scaled to cover iLimitWidth x iLimitHeight, as
     * com.evreza.image.BitmapMonitor.CreateCroppedBitmap makes it.
     */
    public static BitmapMonitorResult CreateCroppedBitmapNew(Context context, Uri uri, int iLimitWidth, int iLimitHeight) {
        if (iLimitWidth <= 0 || iLimitHeight <= 0) {
            return Error(BitmapMonitorResult.SIZE_IS_ZERO);
        }

        try {
            // A width of 0 or less, including the -1 that GetImageSize leaves on an unreadable
            // header, stops the call before any pixels are decoded.
            if (GetImageSize(context, uri).x <= 0) {
                return Error(BitmapMonitorResult.FILE_FORMAT);
            }

            return Made(com.evreza.image.BitmapMonitor.CreateCroppedBitmap(context, uri, iLimitWidth, iLimitHeight));
        } catch (FileNotFoundException e) {
            return Error(BitmapMonitorResult.SOURCE_NOT_FOUND);
        }
    }

    /**
     * A square or unreadable picture is not vertical.
     */
    public static boolean IsVertical(Context context, Uri uri) {
        try {
            Point pt = GetImageSize(context, uri);

            // The x > 0 test keeps an unreadable picture, whose width stays at -1, from ever
            // counting as vertical.
            return pt.x > 0 && !com.evreza.image.BitmapMonitor.getImgOrientation(pt);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    public static boolean BitmapExist(Context context, String strPath) {
        return FileUtility.FileExist(strPath);
    }

    public static void TrySystemGC() {
        com.evreza.image.BitmapMonitor.TrySystemGC();
    }

    private static Point GetImageSize(Context context, Uri uri) throws FileNotFoundException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // With only the bounds decoded, no pixel memory is allocated; only outWidth and outHeight
        // are filled in.
        opt.inJustDecodeBounds = true;
        opt.outWidth = -1;
        com.evreza.image.BitmapMonitor.CreateBitmap(is, null, opt);
        // The stream is closed here because nothing else holds it; GetImageSize opens a fresh
        // stream on each call.
        Close(is);

        return new Point(opt.outWidth, opt.outHeight);
    }

    private static BitmapMonitorResult Made(Bitmap bmp) {
        BitmapMonitorResult result = new BitmapMonitorResult();

        result.SetBitmap(bmp);
        // Every input check has already passed by the time Made is called, so a null here can only
        // be the delegate's swallowed OutOfMemoryError.
        result.SetResult(bmp == null ? BitmapMonitorResult.OUT_OF_MEMORY : BitmapMonitorResult.SUCCESS);

        return result;
    }

    /**
     * The bitmap stays null, so a caller must check IsSuccess before using GetBitmap.
     */
    private static BitmapMonitorResult Error(int iResult) {
        BitmapMonitorResult result = new BitmapMonitorResult();

        result.SetResult(iResult);

        return result;
    }

    private static void Close(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            // A failed close is only printed; the result already built is returned unchanged.
            e.printStackTrace();
        }
    }
}
