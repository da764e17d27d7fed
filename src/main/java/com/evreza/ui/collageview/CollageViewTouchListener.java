package com.evreza.ui.collageview;

import android.view.View;

/**
 * Told when the user taps a slot of a CollageView; the view then focuses that slot.
 */
public abstract class CollageViewTouchListener
{
	public abstract void onCollageViewTouch(View v);
}
