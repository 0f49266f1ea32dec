/*
 * Runs CameraView in an Activity with 4208x3120 frames, where the default 1920x1440 crop at (1144,
 * 840) fits without clamping. setUp enables the mask before idling the looper so the mask gets
 * laid out. It then reports the surface created by hand and starts the camera, and each test
 * pushes frames through ShadowLegacyCamera.deliverFrame. The tests cover one-shot frames, FPS
 * reports, crop moves, error forwarding and teardown, barcode scanning inside the crop, ID-number
 * OCR in the mask's number field, calibration moving the crop, and the mask's drawing modes.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelriro.deepsdk.camera.CameraManager;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.IdInfo;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.OcrEngine;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.OcrResult;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;
import com.pelriro.deepsdk.stubs.ShadowLegacyCamera;
import com.pelriro.deepsdk.view.CameraView;
import com.pelriro.deepsdk.view.MaskView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** CameraView in an Activity on a landscape 4:3 display, frames from the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = ShadowLegacyCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewTest {
    private static final int W = 4208;
    private static final int H = 3120;
    /**
     * 1920*1440*3/2 = 4,147,200, the byte count of one cropped frame.
     */
    private static final int CROP = 1920 * 1440 * 3 / 2;
    private final Frames.Recorder recorder = new Frames.Recorder();
    private final LinkedBlockingQueue<byte[]> once = new LinkedBlockingQueue<>();
    private CameraView view;
    private MaskView mask;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeepSDK.getInstance().init(activity);
        view = new CameraView(activity);
        activity.setContentView(view);
        view.enableMask();
        shadowOf(Looper.getMainLooper()).idle();
        mask = view.findViewById(R.id.maskView);
        SurfaceView surfaceView = view.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        view.startCamera();
    }

    private byte[] frameOnce(byte[] frame) throws InterruptedException {
        // The one-shot listener is registered before the frame is pushed, so it is already waiting
        // when the frame arrives.
        view.getFrameOnce(once::add);
        ShadowLegacyCamera.deliverFrame(frame);
        return once.poll(5, TimeUnit.SECONDS);
    }

    private Object scan(byte[] frame) throws InterruptedException {
        ShadowLegacyCamera.deliverFrame(frame);
        return recorder.events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void startsCroppedDeliversOneFrameOnceCountsFpsAndStops() throws Exception {
        LinkedBlockingQueue<Integer> fps = new LinkedBlockingQueue<>();
        view.startFpsListener((count, avg) -> fps.add(count));
        byte[] frame = Frames.nv21(W, H);
        // Marks the crop's top-left luma pixel, at row 840 and column 1144, so the first byte of
        // the cropped output must be 7.
        frame[840 * W + 1144] = 7;
        byte[] first = frameOnce(frame);
        assertEquals(CROP, first.length);
        assertEquals(7, first[0]);
        ShadowLegacyCamera.deliverFrame(frame);
        // A second frame does not fire the one-shot listener again.
        assertNull(once.poll(300, TimeUnit.MILLISECONDS));
        // Two reports, each awaited for up to two seconds, must together count at least two
        // frames.
        assertTrue(fps.poll(2, TimeUnit.SECONDS) + fps.poll(2, TimeUnit.SECONDS) >= 2);

        view.updateCameraCropOffset(100, 50);
        // After the crop moves to (100, 50), the pixel at row 50 and column 100 becomes the
        // output's first byte.
        frame[50 * W + 100] = 9;
        assertEquals(9, frameOnce(frame)[0]);
        LinkedBlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        view.setErrorCallback(errors::add);
        // Calls the installed config's error callback directly to check that the view forwards
        // code 100.
        CameraManager.getInstance().getCameraConfig().getErrorCallback().onError(100, null);
        assertEquals(100, (int) errors.poll());
        view.enableRender();
        view.disableRender();

        view.stop();
        view.getFrameOnce(once::add);
        ShadowLegacyCamera.deliverFrame(frame);
        // After stop, even a registered one-shot listener gets nothing.
        assertNull(once.poll(300, TimeUnit.MILLISECONDS));
        view.onPause();
        // onPause leaves CameraManager with no camera config.
        assertNull(CameraManager.getInstance().getCameraConfig());
    }

    @Test
    public void scansBarcodesInTheCropUntilStopped() throws Exception {
        view.startScanBarcode(recorder);
        byte[] frame = Frames.nv21(W, H);
        // The QR sits at the frame centre (2104, 1560) and the Code 128 at (1600, 1560), both
        // inside a crop spanning x 1144 to 3064 and y 840 to 2280.
        Frames.drawQr(frame, W, "camera-qr", 2104, 1560, 8);
        Frames.drawCode128(frame, W, "CV-128", 1600, 1560, 3, 200);
        assertTrue(scan(frame) instanceof List);
        assertEquals(List.of("CV-128", "camera-qr"), recorder.values());
        assertEquals("failed", scan(Frames.nv21(W, H)));

        view.stopScanBarcode();
        assertNull(scan(frame));
    }

    @Test
    public void readsTheIdNumberInTheMasksNumberField() throws Exception {
        OcrEngine engine = new OcrEngine(view.getContext());
        OcrResult plain = engine.detectBitmap(Frames.text("DEEPSDK 2026", 600, 80));
        assertEquals("DEEPSDK 2026", plain.getTextBlocks().get(0).getText());
        // An empty Rect crop is rejected with IllegalArgumentException, and the engine is not left
        // marked as detecting.
        assertThrows(IllegalArgumentException.class, () -> engine.detectBytesCrop(new byte[W * H * 3 / 2],
                new ImageInfo(W, H, 0, ImageFormat.NV21), new Rect()));
        assertFalse(engine.isDetecting());

        LinkedBlockingQueue<IdInfo> ids = new LinkedBlockingQueue<>();
        view.startScanBarcode(recorder);
        // Barcode scanning keeps running alongside ID detection.
        view.startDetectIdCard(ids::add);
        Rect field = mask.getNumberRect();
        // Scales mask pixels to crop pixels. For example, a 960-px mask gives 2.0, so a field at
        // left 100 lands at frame x 1144 + 200 = 1344.
        float ratio = 1920f / mask.getMeasuredWidth();
        byte[] frame = Frames.nv21(W, H);
        // The number is rendered at the field's size in crop pixels and drawn at the crop origin
        // plus the field's scaled offset.
        Frames.drawBitmap(frame, W, Frames.text("110101199003074258", (int) (field.width() * ratio),
                (int) (field.height() * ratio)), 1144 + (int) (field.left * ratio), 840 + (int) (field.top * ratio));
        ShadowLegacyCamera.deliverFrame(frame);
        // OCR gets up to 20 seconds.
        IdInfo id = ids.poll(20, TimeUnit.SECONDS);
        assertEquals("110101199003074258", id.getId());
    }

    @Test
    public void calibrationMovesTheCropToTheCodeAndIgnoresOtherCodes() throws Exception {
        LinkedBlockingQueue<List<Integer>> points = new LinkedBlockingQueue<>();
        view.startCalibration((x, y) -> points.add(List.of(x, y)));
        byte[] other = Frames.nv21(W, H);
        Frames.drawQr(other, W, "SomethingElse", 2104, 1560, 8);
        ShadowLegacyCamera.deliverFrame(other);
        // A QR with another value yields no calibration point.
        assertNull(points.poll(2, TimeUnit.SECONDS));

        byte[] frame = Frames.nv21(W, H);
        // Drawn 100 px left of and above the frame centre. The expected point is the default
        // (1144, 840) moved by 100 on each axis.
        Frames.drawQr(frame, W, "PelriRoCalibration", 2004, 1460, 8);
        ShadowLegacyCamera.deliverFrame(frame);
        assertEquals(List.of(1244, 940), points.poll(10, TimeUnit.SECONDS));
        assertTrue(DeepSDK.getInstance().getCropParam().get().ifEnable());
        assertEquals(1244, DeepSDK.getInstance().getCropParam().get().getDx());
        assertEquals(940, view.getCameraCropDy());
        // The moved window still fits, since 1244 + 1920 = 3164 ≤ 4208 and 940 + 1440 = 2380 ≤
        // 3120, so the output keeps the full crop size.
        assertEquals(CROP, frameOnce(frame).length);
    }

    @Test
    public void maskDrawsCropFrameCrosshairAndIdOutlines() {
        int w = mask.getMeasuredWidth();
        int h = mask.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mask.setDrawType(1);
        mask.draw(new Canvas(bitmap));
        // Type 1 dims the area outside the frame with alpha 0x60, outlines the frame in green near
        // (w/5, h/5) and leaves the inside transparent.
        assertEquals(0x60, Color.alpha(bitmap.getPixel(2, 2)));
        assertEquals(Color.GREEN, bitmap.getPixel(w / 5 + 2, h / 5 + 2));
        // The unsigned shift by 24 reads the alpha as 0 to 255.
        assertEquals(0, bitmap.getPixel(w / 2, h / 2 + 40) >>> 24);

        // Cleared before each draw so pixels left by the previous type cannot satisfy the next
        // checks.
        bitmap.eraseColor(0);
        mask.setDrawType(2);
        mask.draw(new Canvas(bitmap));
        // Type 2 draws green just below the centre and nothing in the corner.
        assertEquals(Color.GREEN, bitmap.getPixel(w / 2, h / 2 + 10));
        assertEquals(0, bitmap.getPixel(2, 2));

        bitmap.eraseColor(0);
        mask.setDrawType(3);
        mask.draw(new Canvas(bitmap));
        Rect number = mask.getNumberRect();
        // Type 3 outlines the number field: green on its top edge, transparent inside.
        assertEquals(Color.GREEN, bitmap.getPixel(number.centerX(), number.top));
        assertEquals(0, bitmap.getPixel(number.centerX(), number.centerY()));
        assertEquals(number.height(), mask.cropNumberBitmap(bitmap).getHeight());
        // The number crop keeps the field's height and 70% of its width.
        assertEquals((int) (number.width() * 0.7), mask.cropNumberBitmap(bitmap).getWidth());
        assertFalse(mask.cropNameBitmap(bitmap).isRecycled());
    }
}
