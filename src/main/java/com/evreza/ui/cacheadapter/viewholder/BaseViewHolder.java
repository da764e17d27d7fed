package com.evreza.ui.cacheadapter.viewholder;

import android.widget.ImageView;

/**
 * The views of one row of a CacheAdapter. m_iID is the position that the row shows now; holders
 * sort by it.
 */
public class BaseViewHolder implements Comparable<BaseViewHolder> {
    public ImageView m_HolderImageView;
    public int m_iID = -1;

    @Override
    public int compareTo(BaseViewHolder another) {
        return Integer.compare(m_iID, another.m_iID);
    }
}
