/*
 * Stand-in for ML Kit's InputImage (the real one ships with ML Kit's Android-only native
 * model): holds a frame handed over as a ByteBuffer, for the barcode scanning stand-in.
 */
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {
    private static final int IMAGE_FORMAT_NV21 = 17;
    private static final int IMAGE_FORMAT_YV12 = 842094169;

    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /**
     * NV21 or YV12 frames only, the formats whose first width * height bytes are the luma plane.
     */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
        return new InputImage(byteBuffer, width, height, rotationDegrees, format);
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
