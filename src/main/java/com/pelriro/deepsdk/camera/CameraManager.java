/*
 * Singleton that drives the legacy camera and hands frames to the native deepsdk code. The
 * expected order is openCamera, then setAndSaveCameraConfig or setCamera, which applies sizes,
 * callbacks and one preview buffer and passes crop settings to native. startPreview then attaches
 * an offscreen SurfaceTexture and asks native to create its byte buffer. processImage passes frame
 * bytes to native on a worker thread, and callFromNative hands the shared ByteBuffer to the
 * listener. Removing the last registered view id releases the camera, the worker thread and
 * time-of-flight focus; the lock guards camera access and the view id set.
 */
package com.pelriro.deepsdk.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.common.ThreadHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

public class CameraManager {

    static {
        System.loadLibrary("deepsdk");
        nativeInit();
    }

    @Keep
    private ByteBuffer createByteBuffer(int capacity) {
        if (byteBuffer == null || byteBuffer.capacity() != capacity) {
            byteBuffer = ByteBuffer.allocate(capacity);
        }
        return byteBuffer;
    }

    public interface CameraDataListener {
        void onData(ByteBuffer buffer);
    }

    public static final String TAG = "CameraHelper";
    private static final Singleton<CameraManager> instance = new Singleton<CameraManager>() {
        @Override
        protected CameraManager create() {
            return new CameraManager();
        }
    };
    private static Camera camera;
    private CameraConfig cameraConfig;
    private ThreadHandler threadHandler;
    private SurfaceTexture surfaceTexture;
    private byte[] previewBuffer;
    private CameraDataListener dataListener;
    private ByteBuffer byteBuffer;

    private final Set<Integer> viewIds = new LinkedHashSet<>();
    private final Object lock = new Object();

    private CameraManager() {

    }

    public static CameraManager getInstance() {
        return instance.get();
    }

    /**
     * Clears the saved config, listener and preview buffer and lets native tear down. It then
     * stops and releases the camera, quits the worker thread and turns off time-of-flight focus.
     * Called from removeViewId while the lock is held.
     */
    private void releaseCamera() {
        Log.e(TAG, "releaseCamera");
        cameraConfig = null;
        dataListener = null;
        previewBuffer = null;
        onDestroy();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (threadHandler != null) {
            threadHandler.quitSafely();
            threadHandler = null;
        }
        DeepSDK.getInstance().disableAutoFocusTof();
    }

    private static native void nativeInit();
    private native void onDestroy();
    private native void nativeProcess(byte[] data);
    private native void nativeCreateByteBuffer();
    private native void setNativeRender(boolean enable);
    private static native void nativePassParams(int width, int height, boolean crop, int dx, int dy, int w, int h);
    private native void nativeSetCropOffset(int dx, int dy);
    private native void nativeSurfaceCreated(Surface surface);
    private native void nativeSurfaceChanged(Surface surface);
    private native void nativeSurfaceDestroyed(Surface surface);

    /**
     * Opens camera 0 by calling Camera.openLegacy through reflection, so lookup or invocation
     * failures throw. A fresh worker thread is created even when the result is null; the return
     * value reports whether a camera was obtained.
     */
    public boolean openCamera() throws Exception {
        synchronized (lock) {
            Class<?> c = Class.forName("android.hardware.Camera");
            camera = (Camera) c
                    .getMethod("openLegacy", int.class, int.class)
                    .invoke(c, 0, 0x00000100);
        }
        threadHandler = ThreadHandler.createHandler(TAG);
        return camera != null;
    }

    /**
     * Storing the config is what lets getCameraConfig, updateCropOffset, finishCalibrate and the
     * first startPreview read it.
     */
    public void SetAndSaveCameraConfig(CameraConfig setting) {
        cameraConfig = setting;
        setCamera(cameraConfig);
    }

    /**
     * Any exception in the block, including one from a null camera, is printed and returns before
     * nativePassParams, so native keeps its previous parameters.
     */
    public void setCamera(CameraConfig setting) {
        synchronized (lock) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(setting.getPreviewSize().getWidth(),
                        setting.getPreviewSize().getHeight());
                parameters.setPictureSize(setting.getPictureSize().getWidth(),
                        setting.getPictureSize().getHeight());
                camera.setParameters(parameters);
                camera.setErrorCallback(setting.getErrorCallback());
                camera.setPreviewCallbackWithBuffer(setting.getPreviewCallback());
                // Width times height, halved, then tripled, which is 1.5 bytes per pixel: 640 by
                // 480 gives 307200 / 2 * 3 = 460800. Only this one buffer is queued. With
                // setPreviewCallbackWithBuffer, frames are delivered only while a queued buffer is
                // available, so recyclePreviewBytes has to hand it back.
                previewBuffer = new byte[setting.getPreviewSize().getHeight() * setting.getPreviewSize().getWidth() / 2 * 3];
                camera.addCallbackBuffer(previewBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        nativePassParams(setting.getPreviewSize().getWidth(), setting.getPreviewSize().getHeight(),
                setting.ifEnableCrop(), setting.getCropParam().getDx(), setting.getCropParam().getDy(),
                setting.getCropParam().getW(), setting.getCropParam().getH());
    }

    @Nullable
    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    /**
     * Native is updated before the saved config, and that saved config has to exist.
     */
    public void updateCropOffset(int dx, int dy) {
        nativeSetCropOffset(dx, dy);
        cameraConfig.setCropOffset(dx, dy);
    }

    /**
     * Stops rendering, switches crop on and stores the offsets, then resends every parameter to
     * native with crop forced true.
     */
    public void finishCalibrate(int dx, int dy){
        disableRender();
        cameraConfig.setCrop(true);
        cameraConfig.getCropParam().setDx(dx);
        cameraConfig.getCropParam().setDy(dy);
        nativePassParams(cameraConfig.getPreviewSize().getWidth(), cameraConfig.getPreviewSize().getHeight(),
                true, dx, dy ,cameraConfig.getCropParam().getW(), cameraConfig.getCropParam().getH());
    }
    
    /**
     * Leaves the camera open; only releaseCamera releases it.
     */
    public void stopPreview() {
        synchronized (lock) {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.setErrorCallback(null);
                camera.stopPreview();
            }
        }
    }

    public void startPreview() throws IOException {
        synchronized (lock) {
            if (camera != null) {
                // The texture is created once and reused across restarts. Creating it reads the
                // saved config's preview size, so a config must have been saved before the first
                // start.
                if (surfaceTexture == null) {
                    surfaceTexture = new SurfaceTexture(100);
                    surfaceTexture.setDefaultBufferSize(cameraConfig.getPreviewSize().getWidth(),
                            cameraConfig.getPreviewSize().getHeight());
                }
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
                nativeCreateByteBuffer();
            }
        }
    }

    public void enableRender() {
        setNativeRender(true);
    }

    public void disableRender() {
        setNativeRender(false);
    }

    @Deprecated
    public void enableAutoFocus() {
        synchronized (lock) {
            camera.autoFocus((success, camera) -> {
            });
        }
    }

    @Deprecated
    public void disableAutoFocus() {
        synchronized (lock) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * No Java code here calls it. It passes the shared byteBuffer itself, which a later
     * createByteBuffer call with the same capacity reuses.
     */
    public void callFromNative() {
        if (dataListener != null) {
            dataListener.onData(byteBuffer);
        }
    }

    public void setCameraDataListener(CameraDataListener listener) {
        dataListener = listener;
    }

    /**
     * Keeps only the newest frame: pending tasks are dropped and this one goes to the front of the
     * queue. Frames are ignored while no worker exists, that is before openCamera or after
     * release, and a dead worker is replaced.
     */
    public void processImage(byte[] data) {
        // Read once, as releaseCamera may clear the field meanwhile.
        ThreadHandler handler = threadHandler;
        if (handler == null) {
            return;
        }
        if (!handler.isAlive()) {
            threadHandler = handler = ThreadHandler.createHandler(TAG);
        }
        handler.removeCallbacksAndMessages(null);
        handler.postAtFrontOfQueue(() -> {
            nativeProcess(data);
        });
    }

    public void onSurfaceCreated(Surface surface) {
        nativeSurfaceCreated(surface);
    }

    public void onSurfaceChanged(Surface surface) {
        nativeSurfaceChanged(surface);
    }

    public void onSurfaceDestroyed(Surface surface) {
        nativeSurfaceDestroyed(surface);
    }

    public void addViewId(int id) {
        synchronized (lock) {
            viewIds.add(id);
        }
    }

    /**
     * The camera is released whenever the set ends up empty, even if id was not in it.
     */
    public boolean removeViewId(int id) {
        synchronized (lock) {
            viewIds.remove(id);
            if (viewIds.size() == 0) {
                releaseCamera();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a preview buffer to the camera's queue, so the camera must be open.
     */
    public void recyclePreviewBytes(byte[] bytes) {
        camera.addCallbackBuffer(bytes);
    }
}
