package com.evreza.ui.drawview.garnishitem;

/**
 * The colour filter of a garnish group. PhotoPrintCheckActivity keeps one entry per collage group;
 * no filter is ever set, so every entry is null.
 */
public class FilterColorValue
{
}
