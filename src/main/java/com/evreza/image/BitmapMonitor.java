/*
 * Static helpers for decoding, scaling, copying, saving and describing Android bitmaps and image
 * files. The allocation and decode wrappers catch OutOfMemoryError and other exceptions, log the
 * stack trace and return null, so every caller must check for null. CreateCroppedBitmap builds on
 * them: it reads the image bounds, picks a power-of-two sample size, decodes, then rescales so the
 * result covers the requested box. The remaining methods write JPEG output (file, stream, Base64),
 * register a file with MediaStore, read image sizes without decoding pixels, and turn the EXIF
 * date into a short string.
 */
package com.evreza.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapMonitor {
    
    /**
     * Returns null instead of throwing when the copy cannot be allocated or fails, so callers must
     * null-check the result.
     */
    public static Bitmap Copy(Bitmap src, Bitmap.Config config, boolean isMutable) {
        Bitmap dst = null;
        
        try {
            dst = src.copy(config, isMutable);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return dst;
    }
    
    public static Bitmap CreateBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bmp = null;
        
        try {
            bmp = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bmp;
    }
    
    /**
     * Decodes the whole stream at full size; a stream the decoder cannot read also gives null.
     */
    public static Bitmap CreateBitmap(InputStream is) {
        Bitmap bmp = null;
        
        try {
            bmp = BitmapFactory.decodeStream(is);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bmp;
    }
    
    public static Bitmap CreateBitmap(String strPath) {
        Bitmap bmp = null;
        
        try {
            bmp = BitmapFactory.decodeFile(strPath);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bmp;
    }
    
    /**
     * Passing Options with inJustDecodeBounds set returns null but fills outWidth and outHeight,
     * which CreateCroppedBitmap relies on.
     */
    public static Bitmap CreateBitmap(InputStream is, Rect rect, BitmapFactory.Options opt) {
        Bitmap bmp = null;
        
        try {
            bmp = BitmapFactory.decodeStream(is, rect, opt);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bmp;
    }
    
    public static Bitmap CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        Bitmap dst = null;
        
        try {
            dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return dst;
    }
    
    /**
     * Logs free Java heap and free native heap in MB (bytes divided by 1048576) before and after
     * System.gc(), which is only a request to the runtime.
     */
    public static void TrySystemGC() {
        Log.e("Before GC", "Current Free Memory: " + String.valueOf(Runtime.getRuntime().freeMemory() / 1048576.0f) + "MB");
        Log.e("Before GC", "-Current Heap Memory: " + String.valueOf(Debug.getNativeHeapFreeSize() / 1048576.0f) + "MB");

        System.gc();

        Log.e("After GC", "Current Free Memory: " + String.valueOf(Runtime.getRuntime().freeMemory() / 1048576.0f) + "MB");
        Log.e("After GC", "-Current Heap Memory: " + String.valueOf(Debug.getNativeHeapFreeSize() / 1048576.0f) + "MB");
    }
    
    /**
     * @param context - Application Context
     * @param uri - Original Image Uri
     * @param iLimitWidth - Limit Bitmap Width
     * @param iLimitHeight - Limit Bitmap Height
     * @throws FileNotFoundException
     */
    public static Bitmap CreateCroppedBitmap(Context context, Uri uri, int iLimitWidth, int iLimitHeight) throws FileNotFoundException {
        // Returns null when either limit is not positive, when decoding fails, or when any scaling
        // step cannot allocate.
        Bitmap bmp = null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        
        //setting temporary Limit w, h
        int iLimitSimpleWidth = (int)(iLimitWidth * 80.0f / 100.0f * 2);
        // The sample-size targets are 160% of each limit: a 500x500 limit gives 800x800, so the
        // decoded image stays somewhat above the final size before smooth scaling.
        int iLimitSimpleHeight = (int)(iLimitHeight * 80.0f / 100.0f * 2);
        
        if (iLimitWidth > 0 && iLimitHeight > 0) {
            // The pixel stream is opened first; a second stream is needed for the bounds pass
            // because decoding consumes the stream it reads.
            BufferedInputStream bis = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            
            op.inJustDecodeBounds = true;
            BufferedInputStream bisBounds;
            try {
                bisBounds = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException e) {
                // Closes the already opened pixel stream so a failed second open does not leave it
                // open.
                closeQuietly(bis);
                throw e;
            }
            CreateBitmap(bisBounds, null, op);
            closeQuietly(bisBounds);
            
            int iWidth = op.outWidth;
            int iHeight = op.outHeight;
            
            Log.i("ORG Width", String.valueOf(iWidth));
            Log.i("ORG Height", String.valueOf(iHeight));
            Log.i("Limit Simple Width", String.valueOf(iLimitSimpleWidth));
            Log.i("Limit Simple Height", String.valueOf(iLimitSimpleHeight));
            
            TrySystemGC();
            
            // Example: a 4000x3000 image with 800x800 targets gives a sample size of 8, so roughly
            // 500x375 pixels are decoded.
            op.inSampleSize = CalculateInSampleSize(iWidth, iHeight, iLimitSimpleWidth, iLimitSimpleHeight);
            op.inJustDecodeBounds = false;
            bmp = CreateBitmap(bis, null, op);
            closeQuietly(bis);

            if (bmp == null) {
                return null;
            }
            
            // After a real decode, outWidth and outHeight hold the sampled size rather than the
            // original size.
            iWidth = op.outWidth;
            iHeight = op.outHeight;
            
            Log.i("After inSampleSize Width", String.valueOf(iWidth));
            Log.i("After inSampleSize Height", String.valueOf(iHeight));
            Log.i("ORG iLimitWidth", String.valueOf(iLimitWidth));
            Log.i("ORG iLimitHeight", String.valueOf(iLimitHeight));
            
            //check
            if (iWidth == iLimitWidth && iHeight == iLimitHeight) {
                // Exact match: returns a mutable ARGB_8888 copy of the decoded bitmap.
                return Copy(bmp, Bitmap.Config.ARGB_8888, true);
            }
            
            // Scales so the shorter side meets its limit: for landscape the height, otherwise the
            // width. Continuing the example, 500/375 gives about 1.333 and a 666x500 bitmap.
            double dScale = (iWidth > iHeight) ? ((double) iLimitHeight / (double) iHeight) : ((double) iLimitWidth / (double) iWidth);
            
            int iTmpWidth = (int)(iWidth * dScale);
            int iTmpHeight = (int)(iHeight * dScale);

            Log.i("dScale iWidth", String.valueOf(iTmpWidth));
            Log.i("dScale iHeight", String.valueOf(iTmpHeight));
            Log.i("dScale", String.valueOf(dScale));

            //trans to Limit Bitmap
            Bitmap bmpTemp = CreateScaledBitmap(bmp, iTmpWidth, iTmpHeight, true);

            if (bmpTemp == null) {
                return null;
            }

            // Bitmap.createScaledBitmap may return its source when the size is unchanged;
            // recycling it here would then destroy the result.
            if (bmp == bmpTemp) {
                return bmpTemp;
            }

            if (!bmp.isRecycled()) {
                bmp.recycle();
            }

            // scale up again if the side matching its limit was not the one reached
            double dLimit = iLimitWidth;
            double dTmp = iTmpWidth;

            // If the width landed exactly on its limit, the height is checked against its limit
            // instead.
            if (iTmpWidth == iLimitWidth) {
                dTmp = iTmpHeight;
                dLimit = iLimitHeight;
            }

            // Catches a checked side that came out below its limit, such as from int truncation,
            // and enlarges both sides by the missing ratio. In the 666x500 example 666 is not
            // below 500, so no second pass runs.
            if (dTmp < dLimit) {
                dScale = dLimit / dTmp;

                int iAgainWidth = (int)(iTmpWidth * dScale);
                int iAgainHeight = (int)(iTmpHeight * dScale);

                Log.i("dScale iAgainWidth", String.valueOf(iAgainWidth));
                Log.i("dScale iAgainHeight", String.valueOf(iAgainHeight));
                Log.i("dScale", String.valueOf(dScale));

                // The first scaled bitmap is not recycled after this call.
                bmpTemp = CreateScaledBitmap(bmpTemp, iAgainWidth, iAgainHeight, true);
                
                if (bmpTemp == null) {
                    return null;
                }
            }

            bmp = bmpTemp;
        }

        return bmp;
    }
    
    /**
     * Example: 4000x3000 with 800x800 limits tries 1, 2 and 4 (1000 > 800) and stops at 8, since
     * 500 and 375 both fit.
     */
    private static int CalculateInSampleSize(int orgWidth, int orgHeight, int limitWidht, int limitHeight) {
        // Doubles the factor until both divided sides fit their limits. A width or height that is
        // not positive skips the loop and gives 1.
        int x = 1;
        
        if (orgWidth > 0 && orgHeight > 0) {
            while (orgHeight <= 0 || orgWidth / x > limitWidht || orgWidth <= 0 || orgHeight / x > limitHeight) {
                x *= 2;
            }
        }

        Log.i("inSampleSize", String.valueOf(x));

        return x;
    }
    
    /**
     * Decodes a raw resource, such as a default picture, and closes its stream.
     */
    public static Bitmap decodeRawResource(Resources res, int iResId) {
        // The finally block closes the stream even when decoding throws.
        InputStream is = res.openRawResource(iResId);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            closeQuietly(is);
        }
    }

    public static void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static Point getBitmapSize(Bitmap bmp){
        return new Point(bmp.getWidth(), bmp.getHeight());
    }
    
    /**
     * Writes JPEG at quality 100 and closes the stream in finally; IO errors and a null bitmap or
     * file are only logged, so the caller cannot tell that the save failed.
     */
    public static void saveBitmapToSD(Bitmap bitmap, File file) {
        try {
            OutputStream os = new FileOutputStream(file);

            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } finally {
                os.close();
            }
        }  catch (NullPointerException e) {
            Log.e("BitmapMonitor.saveBitmapToSD(...)", Log.getStackTraceString(e));
        }catch (IOException e) {
            Log.e("BitmapMonitor.saveBitmapToSD(...)", Log.getStackTraceString(e));
        }
    }
    
    public static void saveBitmap(Bitmap bitmap, OutputStream os) {
        // Leaves the stream open; closing it is the caller's job.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
    }
    
    /**
     * Registers the file as a JPEG image by name and path, matching the JPEG output of the save
     * methods; returns the URI from insert, which may be null.
     */
    public static Uri addToMediaStore(Context context, File file) {
        ContentValues content = new ContentValues();
        
        content.put(MediaStore.Images.Media.TITLE, file.getName());
        content.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        content.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        content.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
    }
    
    public static String encodeTobase64(Bitmap src) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // JPEG at quality 100, then Base64.DEFAULT, which inserts line breaks in the encoded text.
      src.compress(Bitmap.CompressFormat.JPEG, 100, baos);

      byte[] b = baos.toByteArray();
      return Base64.encodeToString(b, Base64.DEFAULT);
    }
    
    /**
     * Reads only the header via inJustDecodeBounds, so no pixel memory is allocated; a file the
     * decoder cannot read gives -1 for both sides.
     */
    public static Point getImageSize(String path) throws FileNotFoundException, IOException {
        FileInputStream is = null;
        BitmapFactory.Options op = null; 
        Point pt = null;

        is = new FileInputStream(path);
        op = new BitmapFactory.Options();

        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, op);
        is.close();

        pt = new Point(op.outWidth, op.outHeight);

        return pt;
    }
    
    public static boolean getImgOrientation(Point imagePt){
        // A square image counts as horizontal here.
        boolean isHorizontal = imagePt.x >= imagePt.y;
        return isHorizontal;
    }

    /**
     * Returns null when the EXIF DateTime tag is absent or the file cannot be read.
     */
    public static String getDateTime(String filePath) {
        ExifInterface exif = null;
        String dateTime = null;
        Date aDate = null;
        String rtnDateTime = null;
        boolean needFormat = true;

        try {
            exif = new ExifInterface(filePath);
            dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if (dateTime == null) {
                needFormat = false;
            }

            if (needFormat) {
                // The pattern covers only the leading date, hour and minute; parse(String) stops
                // there and ignores the trailing seconds. An unparseable value gives null, the
                // format call then throws NullPointerException, and that is caught below, so the
                // method returns null.
                aDate = stringToDate(dateTime, "yyyy:MM:dd HH:mm");
                rtnDateTime = dateToString(aDate, "yyyy-MM-dd");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return rtnDateTime;
    }

    public static java.util.Date stringToDate(String date, String pattern) {
        // Uses the device default locale; an unparseable string is logged and yields null.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        java.util.Date parsedDate = null;

        try {
            parsedDate = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedDate;
    }

    public static String dateToString(java.util.Date date, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        return df.format(date);
    }
}
