package com.pelriro.deepsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** Test helpers: made camera frames, drawn codes, and a scan callback that records. */
public class Frames {

    /** A white NV21 frame (luma 255, neutral chroma). */
    public static byte[] nv21(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** Draws a QR code of the text into the luma plane, centred at (cx, cy), scale pixels a module. */
    public static void drawQr(byte[] frame, int width, String text, int cx, int cy, int scale) {
        draw(frame, width, encode(text, BarcodeFormat.QR_CODE, 0, 0), cx, cy, scale, 1);
    }

    /** Draws a Code 128 barcode, scale pixels a module and height pixels high. */
    public static void drawCode128(byte[] frame, int width, String text, int cx, int cy, int scale, int height) {
        draw(frame, width, encode(text, BarcodeFormat.CODE_128, 0, 1), cx, cy, scale, height);
    }

    private static BitMatrix encode(String text, BarcodeFormat format, int w, int h) {
        try {
            return new MultiFormatWriter().encode(text, format, w, h, Map.of(EncodeHintType.MARGIN, 0));
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void draw(byte[] frame, int width, BitMatrix m, int cx, int cy, int scale, int rowHeight) {
        int h = m.getHeight() == 1 ? rowHeight : m.getHeight() * scale;
        int left = cx - m.getWidth() * scale / 2;
        int top = cy - h / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < m.getWidth() * scale; x++) {
                if (m.get(x / scale, m.getHeight() == 1 ? 0 : y / scale)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
    }

    /** Black text on white, as a bitmap of the given size (needs native graphics). */
    public static Bitmap text(String text, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(h * 0.6f);
        canvas.drawText(text, h * 0.2f, h * 0.75f, paint);
        return bitmap;
    }

    /** Copies the bitmap's brightness into the luma plane at (left, top). */
    public static void drawBitmap(byte[] frame, int width, Bitmap bitmap, int left, int top) {
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            frame[(top + i / w) * width + left + i % w] = (byte) Color.green(pixels[i]);
        }
    }

    /** Records what a scanner reports; results also go to a queue for tests on other threads. */
    public static class Recorder implements ScanCallback {
        public final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        public volatile List<ScanResult> results;
        public volatile Exception error;
        public volatile String last;

        @Override
        public void onScanSuccess(List<ScanResult> scanResults) {
            results = new ArrayList<>(scanResults);
            last = "success";
            events.add(results);
        }

        @Override
        public void onScanFailed() {
            last = "failed";
            events.add("failed");
        }

        @Override
        public void onScanError(Exception e) {
            error = e;
            last = "error";
            events.add(e);
        }

        public List<String> values() {
            List<String> values = new ArrayList<>();
            results.forEach(r -> values.add(r.getRawValue()));
            values.sort(null);
            return values;
        }

        public Rect box() {
            return results.get(0).getBoundingBox();
        }
    }
}
