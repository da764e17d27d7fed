package com.evreza.ui.drawview.garnishitem.PathLoader;

/**
 * Told by a BorderLoader or BorderCatalogLoader, on the UI thread, once the caller's list holds
 * what was found: BeforeLoadFinish first, then LoadFinish.
 */
public abstract class LoadFinishListener
{
	public abstract void LoadFinish();

	public abstract String BeforeLoadFinish();
}
