/*
 * Wraps a detected code for callers. The first constructor stores given values, and the second
 * derives corners, box, text and QR format from a BoofCV QrCode.
 */
package com.pelriro.deepsdk.imageProcessor.scan;

import android.graphics.Point;
import android.graphics.Rect;

import boofcv.alg.fiducial.qrcode.QrCode;
import georegression.struct.point.Point2D_F64;

import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeFormat;

/**
 * One code found in a frame: its box and corners in frame pixels, its value and its format.
 */
public class ScanResult {
    private final Rect boundingBox;
    private final Point[] cornerPoints;
    private final String rawValue;
    private final int format;

    public ScanResult(Rect boundingBox, Point[] cornerPoints, String rawValue, int format) {
        this.boundingBox = boundingBox;
        this.cornerPoints = cornerPoints;
        this.rawValue = rawValue;
        this.format = format;
    }

    /**
     * The box encloses the code's outer corners.
     */
    public ScanResult(QrCode qrCode) {
        cornerPoints = new Point[qrCode.bounds.size()];
        // Starts inverted so the first corner sets all four sides. With no corners the Rect keeps
        // these extremes, with left greater than right.
        boundingBox = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (int i = 0; i < cornerPoints.length; i++) {
            Point2D_F64 p = qrCode.bounds.get(i);
            // Math.round returns a long, cast back to int: a corner at (10.5, 3.4) becomes (11,
            // 3).
            cornerPoints[i] = new Point((int) Math.round(p.x), (int) Math.round(p.y));
            boundingBox.left = Math.min(boundingBox.left, cornerPoints[i].x);
            boundingBox.top = Math.min(boundingBox.top, cornerPoints[i].y);
            boundingBox.right = Math.max(boundingBox.right, cornerPoints[i].x);
            // Corners (10,20), (50,18), (52,60) and (8,58) give left 8, top 18, right 52, bottom
            // 60.
            boundingBox.bottom = Math.max(boundingBox.bottom, cornerPoints[i].y);
        }
        rawValue = qrCode.message;
        format = BarcodeFormat.FORMAT_QR_CODE;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }
}
