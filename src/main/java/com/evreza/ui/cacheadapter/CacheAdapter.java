package com.evreza.ui.cacheadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.ui.cacheadapter.viewholder.BaseViewHolder;

import java.util.ArrayList;

/**
 * An adapter whose rows show thumbnails that a background thread loads one at a time. The last
 * m_iCacheAmount thumbnails are kept by position, and at most m_iMaxPendingSize rows wait for
 * theirs. A thumbnail reaches a row only while the row still shows the position it was loaded
 * for; ClearCache drops the cache and any result still on its way.
 */
public abstract class CacheAdapter extends BaseAdapter {

    protected LayoutInflater m_Inflater = null;

    private AdapterView<?> m_AdapterView = null;
    private int m_iCacheAmount = 0;
    private int m_iMaxPendingSize = 0;
    private ArrayList<Integer> m_CacheIDGroup = new ArrayList<Integer>();
    private ArrayList<Bitmap> m_CacheBitmapGroup = new ArrayList<Bitmap>();
    private ArrayList<BaseViewHolder> m_PendingGroup = new ArrayList<BaseViewHolder>();
    private ReflashThumbnail m_ReflashThread = null;
    // Counts ClearCache calls, so that a load started before one is not cached or shown.
    private int m_iCacheVersion = 0;

    public CacheAdapter(Context context, AdapterView<?> view, int iCacheAmount, int iMaxPendingSize) {
        m_Inflater = LayoutInflater.from(context);
        m_AdapterView = view;
        m_iCacheAmount = iCacheAmount;
        m_iMaxPendingSize = iMaxPendingSize;

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                OnClickItem(position);
            }
        });
    }

    /**
     * Returns the row's view, with a BaseViewHolder as its tag.
     */
    public abstract View InitItem(int position, View convertView, ViewGroup parent);

    /**
     * Shows a cached thumbnail in the row, or null while it loads.
     */
    public abstract void GetCachePhoto(BaseViewHolder holder, Bitmap bitmap);

    /**
     * Runs on the background thread.
     */
    public abstract BitmapMonitorResult LoadThumbnail(int position);

    public abstract void LoadThumbnailSuccess(BaseViewHolder holder, Bitmap bitmap);

    public abstract void LoadThumbnailFail(int iErrorCode);

    public abstract void OnClickItem(int position);

    public abstract void ReflashBackground(BaseViewHolder holder);

    public abstract void ReflashCheckState(BaseViewHolder holder);

    public abstract int GetListSize();

    @Override
    public int getCount() {
        return GetListSize();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = InitItem(position, convertView, parent);
        BaseViewHolder holder = (BaseViewHolder) view.getTag();
        holder.m_iID = position;

        ReflashBackground(holder);
        ReflashCheckState(holder);

        int iIndex = m_CacheIDGroup.indexOf(position);
        if (iIndex > -1) {
            m_PendingGroup.remove(holder);
            GetCachePhoto(holder, m_CacheBitmapGroup.get(iIndex));
        } else {
            GetCachePhoto(holder, null);
            PendingReflash(holder);
        }

        return view;
    }

    /**
     * The bitmap that the row shows now, unless the cache still holds it: callers recycle it once
     * they have replaced it.
     */
    public Bitmap GetCurrentBmp(BaseViewHolder holder) {
        Drawable drawable = holder.m_HolderImageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (m_CacheBitmapGroup.contains(bitmap)) {
            return null;
        }
        return bitmap;
    }

    /**
     * Drops the cached thumbnails; the rows may still show them, so they are not recycled.
     */
    public void ClearCache() {
        m_iCacheVersion++;
        m_CacheIDGroup.clear();
        m_CacheBitmapGroup.clear();
    }

    public void StopReflashThumbnail() {
        m_PendingGroup.clear();
        if (m_ReflashThread != null) {
            m_ReflashThread.cancel(true);
            m_ReflashThread = null;
        }
    }

    /**
     * Refreshes the background and check state of the rows on screen.
     */
    public void ReflashViewScope() {
        for (int i = 0; i < m_AdapterView.getChildCount(); i++) {
            Object tag = m_AdapterView.getChildAt(i).getTag();
            if (tag instanceof BaseViewHolder) {
                ReflashBackground((BaseViewHolder) tag);
                ReflashCheckState((BaseViewHolder) tag);
            }
        }
    }

    private void PendingReflash(BaseViewHolder holder) {
        if (!m_PendingGroup.contains(holder)) {
            if (m_PendingGroup.size() >= m_iMaxPendingSize) {
                m_PendingGroup.remove(0);
            }
            m_PendingGroup.add(holder);
        }
        StartNextReflash();
    }

    private void StartNextReflash() {
        if (m_ReflashThread != null) {
            return;
        }

        // Rows whose position is gone from the list wait no more.
        while (m_PendingGroup.size() > 0 && m_PendingGroup.get(0).m_iID >= GetListSize()) {
            m_PendingGroup.remove(0);
        }
        if (m_PendingGroup.size() > 0) {
            BaseViewHolder holder = m_PendingGroup.get(0);
            m_ReflashThread = new ReflashThumbnail(holder, holder.m_iID, m_iCacheVersion);
            m_ReflashThread.execute();
        }
    }

    class ReflashThumbnail extends AsyncTask<Void, Void, BitmapMonitorResult> {
        private BaseViewHolder m_Holder;
        private int m_iPosition;
        private int m_iVersion;

        ReflashThumbnail(BaseViewHolder holder, int iPosition, int iVersion) {
            m_Holder = holder;
            m_iPosition = iPosition;
            m_iVersion = iVersion;
        }

        @Override
        protected BitmapMonitorResult doInBackground(Void... params) {
            return LoadThumbnail(m_iPosition);
        }

        @Override
        protected void onPostExecute(BitmapMonitorResult result) {
            // Otherwise the row stays pending, and is loaded again for the position it shows now.
            if (m_iVersion == m_iCacheVersion && m_Holder.m_iID == m_iPosition) {
                m_PendingGroup.remove(m_Holder);

                if (result.IsSuccess() && result.GetBitmap() != null) {
                    if (m_CacheIDGroup.size() >= m_iCacheAmount) {
                        m_CacheIDGroup.remove(0);
                        m_CacheBitmapGroup.remove(0);
                    }
                    LoadThumbnailSuccess(m_Holder, result.GetBitmap());
                    m_CacheIDGroup.add(m_iPosition);
                    m_CacheBitmapGroup.add(result.GetBitmap());
                } else {
                    LoadThumbnailFail(result.GetResult());
                }
            }

            // This task is still RUNNING until onPostExecute returns.
            m_ReflashThread = null;
            StartNextReflash();
        }
    }
}
