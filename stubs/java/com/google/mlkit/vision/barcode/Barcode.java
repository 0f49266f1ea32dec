/*
 * Stand-in for ML Kit's Barcode: one code that the barcode scanning stand-in found, its format
 * given in ML Kit's codes (those of the project's BarcodeFormat).
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    private final Rect boundingBox;
    private final Point[] cornerPoints;
    private final String rawValue;
    private final int format;

    Barcode(Rect boundingBox, Point[] cornerPoints, String rawValue, int format) {
        this.boundingBox = boundingBox;
        this.cornerPoints = cornerPoints;
        this.rawValue = rawValue;
        this.format = format;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }
}
