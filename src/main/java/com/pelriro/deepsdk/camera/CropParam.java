/*
 * Setters store any offset without checks. CameraTest shows getDx staying 1144 while a 2000x1500
 * frame is cut at 80, so fitting the window to the frame happens where the crop is applied.
 */
package com.pelriro.deepsdk.camera;

import androidx.annotation.Keep;

/**
 * A 1920x1440 window inside the 4208x3120 frame, at offset (dx, dy). The default is cropping on,
 * centred at (1144, 840).
 */
@Keep
public class CropParam {
    private boolean enable;
    private int dx = 1144;
    private int dy = 840;
    /**
     * No setters, so every crop is 1920x1440, which is 4,147,200 bytes as YV12.
     */
    private final int w = 1920;
    private final int h = 1440;

    public CropParam(boolean enable) {
        this.enable = enable;
    }

    public static CropParam getDefaultCropParam() {
        return new CropParam(true);
    }

    public boolean ifEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int dx) {
        this.dx = dx;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
