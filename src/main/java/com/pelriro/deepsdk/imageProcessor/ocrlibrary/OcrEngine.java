/*
 * Wraps the native "ocrlite" text-recognition library. Construction initialises it from the app
 * assets with four threads. Detection runs either on a whole Bitmap or on a rectangle cut from an
 * NV21 frame, always with the fixed tuning values held in the fields. Only the crop path is
 * guarded by the shared detecting flag, so overlapping crop calls are dropped while bitmap calls
 * are not.
 */
package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public class OcrEngine {
    public static final String TAG = "OcrEngine";
    /**
     * Tuning values passed unchanged into every native detection call; nothing in this class
     * changes them.
     */
    private int maxSideLen=200;
    private float textScoreThreshold=0.1f;
    private float boxScoreThreshold = 0.3f;
    private float unclipRatio = 3.0f;
    private float scaleRatio = 2.0f;
    private boolean angleCorrection = false;
    private boolean dilation = false;
    /**
     * Static, so the flag is shared by all engines, and each construction replaces it with a fresh
     * false flag.
     */
    private static AtomicBoolean detecting;
    static {
        // Loads the native library once, when the class is first used, before any native method
        // can be called.
        System.loadLibrary("ocrlite");
    }

    private native boolean init(AssetManager assetManager, int threadNum);

    private native OcrResult nativeDetectBitmap(Bitmap imageBitmap, int resize, int maxSize,
                                                float scoreThreshold, float boxThreshold,
                                                float boxScoreThreshold, float unClipRatio, boolean doAngle, boolean mostAngle);

    private native OcrResult nativeDetectBytes(byte[] nv21Bytes, int width, int height, int resize,
                                               float scoreThreshold, float boxThreshold,
                                               float boxScoreThreshold, float unClipRatio,
                                               boolean doAngle, boolean mostAngle);

    private native OcrResult nativeDetectBytesCrop(byte[] nv21Bytes, Bitmap imageBitmap,
                                                   int width, int height,
                                                   int roiX, int roiY, int roiWidth, int roiHeight,
                                                   float scoreThreshold, float boxThreshold,
                                                   float boxScoreThreshold, float unClipRatio,
                                                   boolean doAngle, boolean mostAngle);

    public OcrEngine(Context context) {
        // A false return from native init becomes IllegalArgumentException, so any engine that is
        // constructed has been initialised.
        if (init(context.getAssets(),4)) {
            detecting = new AtomicBoolean(false);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static boolean validIdNumber(String idNumber) {
        return true;
    }

    public Optional<OcrResult> detectBytesCrop(byte[] nv21Bytes, ImageInfo imageInfo, Rect crop) {
        // A call made while another is running returns empty without detecting; the flag clears
        // once the call ends, thrown or not.
        if (!detecting.compareAndSet(false, true)){
            Log.e(TAG, "detectBytesCrop: detecting");
            return Optional.empty();
        }
        try {
            // A blank ARGB_8888 bitmap the size of the crop is handed to the native call.
            // Bitmap.createBitmap throws if the crop has zero or negative width or height, and the
            // finally block still clears the flag.
            OcrResult ocrResult =nativeDetectBytesCrop(nv21Bytes,
                    Bitmap.createBitmap(crop.width(),crop.height(), Bitmap.Config.ARGB_8888),
                    imageInfo.getWidth(),imageInfo.getHeight(),crop.left,crop.top,crop.width(),crop.height(),
                    textScoreThreshold,boxScoreThreshold,unclipRatio, scaleRatio,
                    angleCorrection,dilation);

            Log.e(TAG, "detectBytesCrop: detect finish,result size="+ocrResult.getTextBlocks().size() );
            return Optional.of(ocrResult);
        } finally {
            detecting.set(false);
        }
    }

    public OcrResult detectBitmap(Bitmap imageBitmap) {
        // The longer side goes in as the max size, with maxSideLen 200 as the resize value; a
        // 1920x1080 bitmap passes 200 and 1920.
        int imageMaxSide= Math.max(imageBitmap.getHeight(),imageBitmap.getWidth());
        return nativeDetectBitmap(imageBitmap, maxSideLen, imageMaxSide, textScoreThreshold,
                boxScoreThreshold, unclipRatio, scaleRatio, angleCorrection, dilation);
    }



    /**
     * Reflects only detectBytesCrop calls, since detectBitmap never sets the flag.
     */
    public boolean isDetecting() {
        return detecting.get();
    }
}
