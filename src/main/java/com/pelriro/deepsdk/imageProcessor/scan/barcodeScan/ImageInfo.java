package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

/**
 * Size, rotation and format (ImageFormat.NV21 or YV12) of the frames handed to a scanner.
 */
public class ImageInfo {
    private final int width;
    private final int height;
    private final int rotation;
    private final int format;

    public ImageInfo(int width, int height, int rotation, int format) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFormat() {
        return format;
    }
}
