/*
 * Checks the shared QR code scanner on an NV21 frame with a drawn code. It covers results from
 * byte arrays and from ByteBuffers, the reported box, failure on a blank frame, and errors for an
 * uninitialised scanner or a wrong frame size. The scanner is reset after each test because every
 * test uses the same instance.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelriro.deepsdk.imageProcessor.scan.qrcodeScan.QrCodeScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerTest {
    private final Frames.Recorder recorder = new Frames.Recorder();
    private final QrCodeScanner scanner = QrCodeScanner.getInstance();

    @After
    public void reset() {
        scanner.resetScanner();
    }

    @Test
    public void readsQrCodeFromBytesAndByteBuffer() {
        scanner.initScanner(640, 480);
        scanner.setScanCallback(recorder);
        byte[] frame = Frames.nv21(640, 480);
        Frames.drawQr(frame, 640, "deepsdk-qr", 320, 240, 6);

        scanner.scanFrame(frame);
        List<String> first = recorder.values();
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        scanner.scanFrame(buffer);

        assertEquals(List.of("deepsdk-qr"), first);
        assertEquals(List.of("deepsdk-qr"), recorder.values());
        assertTrue(recorder.box().contains(320, 240));
        // Scanning a ByteBuffer leaves its position where it was.
        assertEquals(0, buffer.position());
        scanner.scanFrame(Frames.nv21(640, 480));
        assertEquals("failed", recorder.last);
    }

    @Test
    public void reportsWrongSizeAndUninitialisedAsErrors() {
        scanner.setScanCallback(recorder);
        // Before initScanner, a frame is reported through onScanError rather than thrown.
        scanner.scanFrame(new byte[10]);
        assertEquals("Scanner not initialized.", recorder.error.getMessage());

        scanner.initScanner(640, 480);
        scanner.setScanCallback(recorder);
        scanner.scanFrame(ByteBuffer.allocate(100));
        // The expected size is width × height × 3 / 2 bytes, so 640 × 480 gives 460800.
        assertEquals("Wrong frame size: receive:100,expect:460800", recorder.error.getMessage());
        scanner.initScanner(320, 240);
        scanner.scanFrame(new byte[320 * 240 * 3 / 2]);
        assertEquals("Wrong frame size: receive:115200,expect:460800", recorder.error.getMessage());
    }
}
