/*
 * Stand-in for the robot's camera device under Robolectric: openLegacy(0, 0x100) (HAL 1, which
 * Android 15's framework code refuses) opens Robolectric's shadow camera, and the device side
 * hands frames to the camera's preview callback with deliverFrame. Use it with
 * @Config(shadows = ShadowLegacyCamera.class).
 */
package com.pelriro.deepsdk.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowLegacyCamera extends ShadowCamera {
    private static volatile Camera lastOpened;

    @Implementation
    protected static Camera openLegacy(int cameraId, int halVersion) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        addCameraInfo(cameraId, info);
        lastOpened = Camera.open(cameraId);
        return lastOpened;
    }

    /**
     * The camera produces one preview frame (NV21 bytes) from the last opened camera.
     */
    public static void deliverFrame(byte[] frame) {
        ShadowCamera camera = Shadow.extract(lastOpened);
        camera.invokePreviewCallback(frame);
    }
}
