/*
 * Wraps android.util.Log behind one on/off switch, so debug, info, warning and error output can be
 * silenced at run time without removing call sites. Each level has a message-only form that uses
 * the stored tag, or a single space when none is set, and passes to a tag-and-message form. That
 * form is the only place the enable flag is checked and Log is called. The Throwable overloads
 * turn the stack trace into text and go through the message-only path.
 */
package com.evreza.debug;

import android.util.Log;

public class LogManager {

    /**
     * Every constructor overwrites this, so the false default is never what a caller sees.
     */
    private boolean m_isEnable = false;
    private String m_tag;

    public LogManager(int enable) {
        setEnable(enable);
    }

    public LogManager(int enable, String tag) {

        setEnable(enable);
        setTag(tag);
    }

    public LogManager(boolean enable) {

        setEnable(enable);
    }

    public LogManager(boolean enable, String tag) {

        setEnable(enable);
        setTag(tag);
    }

    public void setEnable(int enable) {

        // Any non-zero value turns logging on, so 1, -1 and 42 all enable output.
        if (enable == 0)
            m_isEnable = false;
        else
            m_isEnable = true;
    }

    public void setEnable(boolean enable) {

        m_isEnable = enable;
    }

    public void setTag(String tag) {

        m_tag = tag;
    }


    /** ===========================================================
     *   D
     *  ========================================================== */
    public void d(String msg) {

        // A null tag is replaced by a single space instead of being passed on to Log.
        if (m_tag == null)
            d(" ", msg);
        else
            d(m_tag, msg);
    }

    /**
     * An explicit tag bypasses the stored one but is still gated by the enable flag.
     */
    public void d(String tag, String msg) {

        if (m_isEnable)
            Log.d(tag, msg);
    }


    /** ===========================================================
     *   I
     *  ========================================================== */
    public void i(String msg) {

        if (m_tag == null)
            i(" ", msg);
        else
            i(m_tag, msg);
    }

    public void i(String tag, String msg) {

        if (m_isEnable)
            Log.i(tag, msg);
    }


    /** ===========================================================
     *   W
     *  ========================================================== */
    public void w(String msg) {

        if (m_tag == null)
            w(" ", msg);
        else
            w(m_tag, msg);
    }

    public void w(String tag, String msg) {

        if (m_isEnable)
            Log.w(tag, msg);
    }

    public void w(Throwable throwable) {

        w(Log.getStackTraceString(throwable));
    }


    /** ===========================================================
     *   E
     *  ========================================================== */
    public void e(String msg) {

        if (m_tag == null)
            e(" ", msg);
        else
            e(m_tag, msg);
    }

    public void e(String tag, String msg) {

        if (m_isEnable)
            Log.e(tag, msg);
    }

    public void e(Throwable throwable) {

        e(Log.getStackTraceString(throwable));
    }
}
