/*
 * Checks the path from camera frame to data listener. Each test configures the camera with a
 * preview callback that passes bytes to processImage and then recycles them, starts preview,
 * pushes a fixed NV21 frame and reads what the listener receives. window() builds the expected
 * crop by hand, so offsets, clamping and NV21-to-YV12 conversion are compared byte for byte. The
 * last test covers focus, preview and camera release through view ids.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelriro.deepsdk.camera.CameraConfig;
import com.pelriro.deepsdk.camera.CameraManager;
import com.pelriro.deepsdk.camera.CropParam;
import com.pelriro.deepsdk.stubs.ShadowLegacyCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Camera, frames and crop through DeepSDK, frames coming from the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyCamera.class)
public class CameraTest {
    /**
     * Too small for the default offset (1144, 840), so the window must be pulled in to 2000-1920 =
     * 80 and 1500-1440 = 60.
     */
    private static final int W = 2000;
    private static final int H = 1500;
    private final DeepSDK sdk = DeepSDK.getInstance();
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final byte[] frame = new byte[W * H * 3 / 2];

    @Before
    public void setUp() throws Exception {
        sdk.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < frame.length; i++) {
            // Each value depends on both index and row, so a window taken from the wrong place or
            // with the wrong stride yields different bytes.
            frame[i] = (byte) (i * 7 + i / W * 13);
        }
        sdk.openCamera();
        sdk.addViewId(1);
        // Clones the backing array so each queued result keeps its bytes whatever later writes
        // into that buffer.
        sdk.setCameraDataListener(buffer -> frames.add(buffer.array().clone()));
    }

    private void open(CropParam crop) throws Exception {
        sdk.setAndSaveCameraConfig(new CameraConfig.Builder().previewSize(W, H).pictureSize(W, H).cropParam(crop)
                .previewCallback((data, camera) -> {
                    sdk.processImage(data);
                    sdk.recyclePreviewBytes(data);
                }).build());
        sdk.startPreview();
    }

    private byte[] next() throws InterruptedException {
        ShadowLegacyCamera.deliverFrame(frame);
        return frames.poll(5, TimeUnit.SECONDS);
    }

    /** The 1920x1440 window at (dx, dy) of the NV21 frame, as YV12. */
    private byte[] window(int dx, int dy) {
        int w = 1920, h = 1440;
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            System.arraycopy(frame, (dy + y) * W + dx, out, y * w, w);
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                // NV21 chroma rows hold W bytes of V,U pairs starting at W*H, and crop row y uses
                // chroma row dy/2+y. For (10, 20) and x 0 that is 3,000,000 + 10*2000 + 10 =
                // 3,020,010.
                int src = W * H + (dy / 2 + y) * W + dx + 2 * x;
                // YV12 puts V right after luma, at 2,764,800, and U a quarter-plane later, at
                // 3,456,000, so each pair is split across the two planes.
                out[w * h + y * w / 2 + x] = frame[src];
                out[w * h * 5 / 4 + y * w / 2 + x] = frame[src + 1];
            }
        }
        return out;
    }

    @Test
    public void cropsFramesToYv12WindowWithOffsetClampedAndMovable() throws Exception {
        open(CropParam.getDefaultCropParam());
        // The stored offset keeps 1144 even though the frame is cut at the clamped (80, 60).
        assertEquals(1144, sdk.getCropParam().get().getDx());
        assertArrayEquals(window(80, 60), next());

        // Sets the offset outright rather than adding to it: (10, 20) is used, not (1154, 860).
        sdk.updateCropOffset(10, 20);
        assertArrayEquals(window(10, 20), next());
        sdk.setCropParam(2, 4);
        assertEquals(4, sdk.getCropParam().get().getDy());
        assertArrayEquals(window(2, 4), next());
    }

    @Test
    public void uncroppedFramePassesWholeAndCalibrationTurnsCropOn() throws Exception {
        open(new CropParam(false));
        // Uncropped, the whole 4,500,000-byte NV21 frame passes through unchanged.
        assertArrayEquals(frame, next());

        sdk.finishCalibrate(40, 30);
        assertTrue(sdk.getCropParam().get().ifEnable());
        assertEquals(40, sdk.getCropParam().get().getDx());
        assertArrayEquals(window(40, 30), next());
    }

    @Test
    public void previewAutoFocusAndLastViewReleasingTheCamera() throws Exception {
        open(null);
        // The camera is a static field of CameraManager, hence get(null).
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        ShadowCamera shadow = Shadow.extract(field.get(null));
        assertTrue(shadow.isPreviewing());
        sdk.enableAutoFocus();
        assertTrue(shadow.hasRequestedAutoFocus());
        sdk.disableAutoFocus();
        assertFalse(shadow.hasRequestedAutoFocus());
        sdk.stopPreview();
        assertFalse(shadow.isPreviewing());

        sdk.addViewId(2);
        // Removing view 1 returns false while view 2 still holds the camera. Removing the last
        // view returns true, clears the crop parameter and releases the camera, so no frame
        // follows.
        assertFalse(sdk.removeViewId(1));
        assertTrue(sdk.removeViewId(2));
        assertFalse(sdk.getCropParam().isPresent());
        ShadowLegacyCamera.deliverFrame(frame);
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(shadow.isReleased());
    }
}
