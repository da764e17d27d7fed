package com.evreza.ui.drawview.garnishitem.PathLoader;

import android.content.Context;

import com.evreza.ui.drawview.garnishitem.security.GarnishSecurity;

/**
 * Lists the catalogue thumbnails of one orientation folder, keeping the catalogues that the
 * GarnishSecurity verifies. The folders given already name the orientation (vborder or hborder).
 */
public class BorderCatalogLoader extends BorderLoader
{
	public BorderCatalogLoader(Context context, GarnishSecurity garnishSecurity,
			LoadFinishListener loadFinishListener, boolean isVertical)
	{
		super(context, garnishSecurity, loadFinishListener);
	}
}
