/*
 * Drives BarcodeScanner directly with generated 640x480 NV21 frames and a recording callback. Each
 * scan hands one frame over and waits up to five seconds for the next recorded event. The event is
 * a List on success, the string "failed" when no code is found, an Exception on error, or null
 * when nothing is reported.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeScanner;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Barcode scanning through the ML Kit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    private static final ImageInfo NV21 = new ImageInfo(640, 480, 0, ImageFormat.NV21);
    private final Frames.Recorder recorder = new Frames.Recorder();
    private final BarcodeScanner scanner = new BarcodeScanner();

    private Object scan(byte[] frame) throws InterruptedException {
        scanner.processByteBuffer(ByteBuffer.wrap(frame), NV21);
        return recorder.events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void reportsEveryCodeWithItsBoxThenFailedForABlankFrame() throws Exception {
        scanner.setScanCallback(recorder);
        byte[] frame = Frames.nv21(640, 480);
        Frames.drawQr(frame, 640, "qr-value", 160, 240, 5);
        Frames.drawCode128(frame, 640, "CODE128-42", 460, 240, 2, 120);

        assertTrue(scan(frame) instanceof List);
        assertEquals(List.of("CODE128-42", "qr-value"), recorder.values());
        for (ScanResult result : recorder.results) {
            Rect box = result.getBoundingBox();
            int expectedX = result.getRawValue().equals("qr-value") ? 160 : 460;
            // The box centre must lie within 10 px of the x each code was drawn at, and its top
            // and bottom within 60 px of the drawn row 240.
            assertTrue(box.toString(), Math.abs(box.centerX() - expectedX) < 10 && box.top >= 180 && box.bottom <= 300);
        }
        assertEquals("failed", scan(Frames.nv21(640, 480)));
    }

    @Test
    public void reportsAnErrorForAFrameShorterThanItsSizeScansOnAndNothingAfterStop() throws Exception {
        scanner.setScanCallback(recorder);
        // 1000 bytes is far short of 640*480*3/2 = 460,800, so this scan reports an error, and the
        // next full frame still succeeds.
        assertTrue(scan(new byte[1000]) instanceof Exception);
        byte[] frame = Frames.nv21(640, 480);
        Frames.drawQr(frame, 640, "after-stop", 320, 240, 5);
        assertTrue(scan(frame) instanceof List);

        scanner.stop();
        // After stop no event arrives, so this waits the full five seconds.
        assertNull(scan(frame));
        scanner.start();
        scanner.setScanCallback(recorder);
        assertTrue(scan(frame) instanceof List);
        assertEquals(List.of("after-stop"), recorder.values());
    }
}
