/*
 * Stand-in for ML Kit's barcode scanner, whose model is an Android-only native library: it
 * decodes the luma plane of the frame with ZXing and reports every code found, in ML Kit's
 * format codes. No code gives an empty list.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private static final Map<com.google.zxing.BarcodeFormat, Integer> FORMATS =
            new EnumMap<>(com.google.zxing.BarcodeFormat.class);

    static {
        FORMATS.put(com.google.zxing.BarcodeFormat.CODE_128, BarcodeFormat.FORMAT_CODE_128);
        FORMATS.put(com.google.zxing.BarcodeFormat.CODE_39, BarcodeFormat.FORMAT_CODE_39);
        FORMATS.put(com.google.zxing.BarcodeFormat.CODE_93, BarcodeFormat.FORMAT_CODE_93);
        FORMATS.put(com.google.zxing.BarcodeFormat.CODABAR, BarcodeFormat.FORMAT_CODABAR);
        FORMATS.put(com.google.zxing.BarcodeFormat.DATA_MATRIX, BarcodeFormat.FORMAT_DATA_MATRIX);
        FORMATS.put(com.google.zxing.BarcodeFormat.EAN_13, BarcodeFormat.FORMAT_EAN_13);
        FORMATS.put(com.google.zxing.BarcodeFormat.EAN_8, BarcodeFormat.FORMAT_EAN_8);
        FORMATS.put(com.google.zxing.BarcodeFormat.ITF, BarcodeFormat.FORMAT_ITF);
        FORMATS.put(com.google.zxing.BarcodeFormat.QR_CODE, BarcodeFormat.FORMAT_QR_CODE);
        FORMATS.put(com.google.zxing.BarcodeFormat.UPC_A, BarcodeFormat.FORMAT_UPC_A);
        FORMATS.put(com.google.zxing.BarcodeFormat.UPC_E, BarcodeFormat.FORMAT_UPC_E);
        FORMATS.put(com.google.zxing.BarcodeFormat.PDF_417, BarcodeFormat.FORMAT_PDF417);
        FORMATS.put(com.google.zxing.BarcodeFormat.AZTEC, BarcodeFormat.FORMAT_AZTEC);
    }

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        List<com.google.zxing.BarcodeFormat> wanted = new ArrayList<>();
        FORMATS.forEach((zxing, code) -> {
            if (options.formats == BarcodeFormat.FORMAT_ALL_FORMATS || (options.formats & code) != 0) {
                wanted.add(zxing);
            }
        });
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(wanted));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Decodes in the caller's thread and returns a finished task.
     */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(decode(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private List<Barcode> decode(InputImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Only the luma plane is read, and rotationDegrees is never used, so codes are searched in
        // the unrotated frame; ML Kit takes the given rotation into account.
        byte[] luma = new byte[width * height];
        ByteBuffer buffer = image.getByteBuffer().duplicate();
        buffer.rewind();
        buffer.get(luma);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)));
        List<Barcode> barcodes = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            // ZXing returns as many result points as its reader finds, such as two for a 1D code,
            // so cornerPoints and the box can cover fewer than the four corners ML Kit reports.
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points.length];
            Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
                box.left = Math.min(box.left, corners[i].x);
                box.top = Math.min(box.top, corners[i].y);
                box.right = Math.max(box.right, corners[i].x);
                box.bottom = Math.max(box.bottom, corners[i].y);
            }
            barcodes.add(new Barcode(box, corners, result.getText(), FORMATS.get(result.getBarcodeFormat())));
        }
        return barcodes;
    }
}
