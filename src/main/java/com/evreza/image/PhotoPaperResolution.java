/*
 * Maps print-size names to pixel dimensions in landscape or portrait order and flags images too
 * small for a given paper size. parseSize picks the width/height pair for the requested
 * orientation, and isPoorQuality compares an image against half of each paper side.
 */
package com.evreza.image;

import android.graphics.Point;

import com.evreza.debug.LogManager;

public class PhotoPaperResolution {
    
    public static final boolean horizontal = true;
    public static final boolean vertical = false;
    
    /**
     * Each h entry has the wider side first; its v counterpart holds the same two numbers swapped.
     */
    private static final Point h4X6 = new Point(1844, 1240);
    private static final Point h6X8 = new Point(2434, 1844);
    private static final Point h5X7 = new Point(2140, 1548);
    private static final Point h6X9 = new Point(2740, 1844);
    private static final Point v4X6 = new Point(1240, 1844);
    private static final Point v6X8 = new Point(1844, 2434);
    private static final Point v5X7 = new Point(1548, 2140);
    private static final Point v6X9 = new Point(1844, 2740);
    private static final Point hCard = new Point(1014, 642);
    private static final Point vCard = new Point(642, 1014);
    
    /**
     * Fraction of each paper side that the image must reach on that side.
     */
    private static float poorQualityThreshold = 0.5f;
    
    private static LogManager LOG = initLogManager();
    
    private static LogManager initLogManager() {
        String className = PhotoPaperResolution.class.getSimpleName();
        return new LogManager(1, "MyLog: " + className);
    }
    
    public static Point parseSize(String size) {
        // Defaults to portrait, since false equals vertical.
        return parseSize(size, false);
    }
    
    public static Point parseSize(String size, boolean isHorizontal) {
        Point result = null;
        
        // Names must match exactly, including case; an unknown name is logged and returns null,
        // and a null name throws NullPointerException.
        if (size.equals("4X6")) {
            // Returns a new Point so callers cannot change the shared constants.
            result = (isHorizontal == vertical) ? new Point(v4X6) : new Point(h4X6);
        } else if (size.equals("6X8")) {
            result = (isHorizontal == vertical) ? new Point(v6X8) : new Point(h6X8);
        } else if (size.equals("5X7")) {
            result = (isHorizontal == vertical) ? new Point(v5X7) : new Point(h5X7);
        } else if (size.equals("6X9")) {
            result = (isHorizontal == vertical) ? new Point(v6X9) : new Point(h6X9);
        } else if (size.equals("Card")) {
            result = (isHorizontal == vertical) ? new Point(vCard) : new Point(hCard);
        } else {
            LOG.e("No such size : " + size);
        }
        
        return result;
    }
    
    public static boolean isPoorQuality(String size, Point imageSize) {
        // Orientation uses strict greater-than, so a square image is measured against the portrait
        // size; an unknown size gives a null paper size, which the next overload dereferences.
        return isPoorQuality(parseSize(size, imageSize.x>imageSize.y), imageSize);
    }

    public static boolean isPoorQuality(Point paperSize, Point imageSize) {
        
        // Example: horizontal 4X6 is 1844x1240, giving 922x620; a 1000x600 image fails on height,
        // since 600 < 620, and is reported as poor.
        int scalePaperWidth = (int) (paperSize.x * poorQualityThreshold);
        int scalePaperHeight = (int) (paperSize.y * poorQualityThreshold);
        
        return imageSize.x < scalePaperWidth || imageSize.y < scalePaperHeight;
    }
}
