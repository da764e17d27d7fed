package com.evreza.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;

import com.evreza.likoda.R;

/**
 * A bitmap and the result code of the call that made it. 0 is success; the error codes are
 * 91 out of memory, 92 file format, 93 size is zero, 94 photo ratio, 95 storage not available,
 * 96 storage may be full, 97 source not found (or not readable); any other code is unknown.
 */
public class BitmapMonitorResult {

    static final int SUCCESS = 0;
    static final int OUT_OF_MEMORY = 91;
    static final int FILE_FORMAT = 92;
    static final int SIZE_IS_ZERO = 93;
    static final int SOURCE_NOT_FOUND = 97;
    static final int UNKNOWN = 99;

    private Bitmap m_Bitmap = null;
    // Nothing has succeeded until a result is set.
    private int m_iResult = UNKNOWN;

    public void SetBitmap(Bitmap bitmap) {
        m_Bitmap = bitmap;
    }

    public void SetResult(int iResult) {
        m_iResult = iResult;
    }

    public Bitmap GetBitmap() {
        return m_Bitmap;
    }

    public int GetResult() {
        return m_iResult;
    }

    public boolean IsSuccess() {
        return m_iResult == SUCCESS;
    }

    public String GetError(Context context) {
        return GetError(context, m_iResult);
    }

    public static String GetError(Context context, int iResult) {
        int id;

        switch (iResult) {
            case OUT_OF_MEMORY: id = R.string.CREATE_BITMAP_OUT_OF_MEMORY; break;
            case FILE_FORMAT: id = R.string.CREATE_BITMAP_FILE_FORMAT; break;
            case SIZE_IS_ZERO: id = R.string.CREATE_BITMAP_SIZE_IS_ZERO; break;
            case 94: id = R.string.CREATE_BITMAP_ERROR_PHOTO_RATIO; break;
            case 95: id = R.string.CREATE_BITMAP_SD_CARD_NOT_EXIST; break;
            case 96: id = R.string.CREATE_BITMAP_SD_CARD_MAYBE_FULL; break;
            case SOURCE_NOT_FOUND: id = R.string.CREATE_BITMAP_SOURCE_NOT_FOUND; break;
            default: id = R.string.CREATE_BITMAP_ERROR_UNKNOWN; break;
        }

        return context.getString(id);
    }
}
