package com.evreza.ui.cacheadapter.viewholder;

import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A border or border catalog row: the thumbnail over a default picture, a check mark and a
 * progress bar while the thumbnail loads.
 */
public class BorderViewHolder extends BaseViewHolder {
    public ImageView m_DefaultImageView;
    public ImageView m_CheckView;
    public ProgressBar m_ProgressBar;
}
