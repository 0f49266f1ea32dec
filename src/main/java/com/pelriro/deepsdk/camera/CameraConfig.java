/*
 * Holds the preview and picture sizes, camera callbacks and crop settings applied to the legacy
 * camera, and is built through the nested Builder. The fields are final, but the CropParam they
 * point at is mutable. setCropOffset and setCrop change it in place, so every holder of that same
 * CropParam sees the change.
 */
package com.pelriro.deepsdk.camera;

import android.hardware.Camera;
import android.util.Size;

import androidx.annotation.Keep;

@Keep
public class CameraConfig {

    private final Size previewSize;
    private final Size pictureSize;
    private final Camera.ErrorCallback errorCallback;
    private final Camera.PreviewCallback previewCallback;
    private final CropParam cropParam;

    private CameraConfig(Builder builder) {
        previewSize = builder.previewSize;
        pictureSize = builder.pictureSize;
        errorCallback = builder.errorCallback;
        previewCallback = builder.previewCallback;
        cropParam = builder.cropParam;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public Camera.ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public Camera.PreviewCallback getPreviewCallback() {
        return previewCallback;
    }

    public CropParam getCropParam() {
        return cropParam;
    }

    /**
     * Delegates to the stored CropParam; the builder's cropParam(null) substitutes a disabled one
     * instead of storing null.
     */
    public boolean ifEnableCrop(){
        return this.cropParam.ifEnable();
    }

    public void setCropOffset(int dx, int dy){
        cropParam.setDx(dx);
        cropParam.setDy(dy);
    }

    public void setCrop(boolean state){
        cropParam.setEnable(state);
    }

    @Keep
    public static class Builder {

        /**
         * Defaults used when the caller sets no size: 640 by 480 for both preview and picture.
         */
        private Size previewSize = new Size(640, 480);
        private Size pictureSize = new Size(640, 480);
        private Camera.ErrorCallback errorCallback;
        private Camera.PreviewCallback previewCallback;
        private CropParam cropParam = CropParam.getDefaultCropParam();

        public Builder previewSize(int width, int height) {
            this.previewSize = new Size(width, height);
            return this;
        }

        public Builder pictureSize(int width, int height) {
            this.pictureSize = new Size(width, height);
            return this;
        }

        public Builder errorCallback(Camera.ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public Builder previewCallback(Camera.PreviewCallback previewCallback) {
            this.previewCallback = previewCallback;
            return this;
        }

        /**
         * Null becomes a new CropParam with crop disabled; a non-null value is stored by
         * reference, not copied.
         */
        public Builder cropParam(CropParam cropParam) {
            if (cropParam == null) {
                this.cropParam = new CropParam(false);
            } else {
                this.cropParam = cropParam;
            }
            return this;
        }

        /**
         * Each build makes a new config from the builder's current fields, so configs built from
         * one builder share the same CropParam object.
         */
        public CameraConfig build() {
            return new CameraConfig(this);
        }

    }
}
