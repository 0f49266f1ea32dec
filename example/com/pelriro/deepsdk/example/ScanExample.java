/*
 * Runs the scan flow an app would use. An Activity hosts a CameraView that DeepSDK is initialised
 * with, the view's surface is reported created, then the camera starts and barcode scanning begins
 * with a callback. One NV21 frame with a ZXing QR code drawn into its luma is then pushed through
 * ShadowLegacyCamera.deliverFrame, so the scanner receives it as a camera frame. A latch lets the
 * test thread wait for whichever callback fires before it stops the view.
 */
package com.pelriro.deepsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.pelriro.deepsdk.stubs.ShadowLegacyCamera;
import com.pelriro.deepsdk.view.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app's Activity shows a CameraView and scans a QR code, with
 * Robolectric as the Android host and the camera stand-in from stubs/ delivering one frame.
 * Run it with: mvn -q test -Dtest=ScanExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = ShadowLegacyCamera.class)
public class ScanExample {

    @Test
    public void scanQrCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeepSDK.getInstance().init(activity);
        CameraView cameraView = new CameraView(activity);
        activity.setContentView(cameraView);
        // Drains the main looper so the content view is attached and laid out before its surface
        // and camera are used.
        shadowOf(Looper.getMainLooper()).idle();

        // The window's part: the view's surface is created.
        SurfaceView surfaceView = cameraView.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Each callback registered on the fake holder is told the surface exists, the step a
            // window takes before the camera can start.
            callback.surfaceCreated(holder);
        }

        cameraView.startCamera();
        // All three callbacks count down, so the wait ends on success, on no code found, or on an
        // error.
        CountDownLatch done = new CountDownLatch(1);
        cameraView.startScanBarcode(new ScanCallback() {
            @Override
            public void onScanSuccess(List<ScanResult> scanResults) {
                for (ScanResult result : scanResults) {
                    System.out.println("scanned \"" + result.getRawValue() + "\" in box "
                            + result.getBoundingBox().toShortString());
                }
                done.countDown();
            }

            @Override
            public void onScanFailed() {
                System.out.println("no code in the frame");
                done.countDown();
            }

            @Override
            public void onScanError(Exception e) {
                System.out.println("scan error: " + e);
                done.countDown();
            }
        });

        // The camera's part: one 4208x3120 NV21 frame, white, with a QR code at its centre.
        int width = 4208;
        int height = 3120;
        // NV21 is a full luma plane then interleaved chroma at half resolution: 4208*3120 =
        // 13,128,960 bytes plus half again, 19,693,440 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 with chroma 128 makes a plain white frame with no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode("Hello DeepSDK", BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Dark modules set luma to 0. The 400x400 code's top-left is at (1904, 1360),
                    // so its centre sits at the frame centre (2104, 1560), inside the default crop
                    // window.
                    frame[(height / 2 - 200 + y) * width + width / 2 - 200 + x] = 0;
                }
            }
        }
        ShadowLegacyCamera.deliverFrame(frame);
        // Waits up to ten seconds; stop runs afterwards whether or not a callback came.
        done.await(10, TimeUnit.SECONDS);
        cameraView.stop();
    }
}
