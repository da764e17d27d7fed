/*
 * Builds an order time id from the current clock; the constructor stores the context and sets up
 * the logger that createOrderTimeId writes to.
 */
package com.evreza.utility;

import android.content.Context;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**==========================================================================================
 * content : get mobile information ex. create order time id
 * ==========================================================================================*/
public class UtilityMobileInfo
{
    Context m_Context = null;
    LogManager LOG = null;

    public UtilityMobileInfo(Context context)
    {
        m_Context = context;

        initLogManager();
    }

    protected void initLogManager()
    {
        int iTag = Integer.parseInt(m_Context.getString(R.string.UtilityMobileInfo_DEBUG_LOG));
        String TAG = this.getClass().getSimpleName();
        LOG = new LogManager(iTag, ("MyLog: " + TAG));
    }

    /**
     * Returns the current time formatted as yyyyMMddHHmmssSSS
     */
    public String createOrderTimeId()
    {
        LOG.d("createOrderTimeId()");

        String orderTimeId = null;

        // Locale.US keeps the output in ASCII digits whatever the device locale, and a new
        // formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // pattern yields 17 digits (4+2+2+2+2+2+3), so two calls in the same millisecond return
        // the same id.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        orderTimeId = simpleDateFormat.format(new Date());

        return orderTimeId;
    }
}
