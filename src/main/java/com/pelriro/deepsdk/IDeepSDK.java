/*
 * The SDK's core calls: application context, opening the camera, applying a camera setting and
 * placing the crop.
 */
package com.pelriro.deepsdk;

import android.content.Context;

import com.pelriro.deepsdk.camera.CameraConfig;

public interface IDeepSDK {
    Context getApplicationContext();

    void openCamera() throws Exception;

    void setCamera(CameraConfig setting);

    void updateCropOffset(int dx, int dy);
}
