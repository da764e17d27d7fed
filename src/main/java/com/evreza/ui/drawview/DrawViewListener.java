package com.evreza.ui.drawview;

import android.graphics.Matrix;

/**
 * Tells a screen what an editing view is doing. ImageEditorView fires OnBorderMode when a
 * finger is lifted in border mode; the other calls are for the ID-photo DrawView's modes.
 * Every method does nothing by default.
 */
public abstract class DrawViewListener
{
	public void OnIDPhotoMode(Matrix matrix) {}

	public void OnFilterMode() {}

	public void OnZoomStart(float scale) {}

	public void OnZoomEnd(float scale) {}

	public void OnBrushMode() {}

	public void OnRollerMode() {}

	public void OnColorGarnishMode() {}

	public void OnFocusGarnish() {}

	public void OnMissFocusGarnish() {}

	public void OnGSGarnishMode() {}

	public void OnBorderMode() {}
}
