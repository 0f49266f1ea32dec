/*
 * Runs ML Kit barcode recognition over camera frames one at a time and reports each outcome
 * through a ScanCallback. processByteBuffer stores the newest frame as pending and starts it only
 * when no recognition is in flight. When a recognition completes, its listener calls
 * processPending on the executor, which moves the next pending frame into processing or, if none
 * is waiting, clears processing to mark the scanner idle. Success, failure and completion
 * listeners run on a ScopedExecutor wrapping a HandlerExecutor that posts to a handler named
 * ScanThread, and the running flag gates each step.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;


import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.pelriro.deepsdk.common.ThreadHandler;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

public class BarcodeScanner implements IBarcodeScanner {
    public static final String TAG = "BarcodeScanner";
    private final ScopedExecutor executor;
    /**
     * Reused across recognitions: it is cleared and refilled under its own lock in onSuccess, and
     * the same instance is handed to the callback.
     */
    private final List<ScanResult> results = new ArrayList<>();
    private final com.google.mlkit.vision.barcode.BarcodeScanner scanner; // 用于识别图片中的条形码
    /**
     * Not guarded by the object lock; start only sets it back to true and does not itself begin
     * processing a frame.
     */
    private boolean running = true;
    @GuardedBy("this")
    private ByteBuffer pendingData;
    @GuardedBy("this")
    private ImageInfo pendingInfo;
    @GuardedBy("this")
    private ByteBuffer processingData;
    @GuardedBy("this")
    private ImageInfo processingInfo;
    private ScanCallback scanCallback; // 用于扫描结果的回调

    public BarcodeScanner() {
        scanner = BarcodeScanning.getClient();
        executor = new ScopedExecutor(new HandlerExecutor());
    }

    // 将scanCallback 包装为Optional，便于在不为null时执行回调函数。
    private Optional<ScanCallback> getScanCallback() {
        return Optional.ofNullable(scanCallback);
    }

    // 用于创建条形码扫描器
    private com.google.mlkit.vision.barcode.BarcodeScanner createClient(BarcodeFormat supportedTypes) {
        // Maps the format list onto BarcodeScannerOptions, whose setBarcodeFormats takes one first
        // format plus varargs, and an empty list gives the default client. Example: [1, 256, 32]
        // becomes setBarcodeFormats(1, {256, 32}).
        List<Integer> formatTypes = supportedTypes.getSupportTypes();
        if (formatTypes.isEmpty()) {
            return BarcodeScanning.getClient();
        } else if (formatTypes.size() == 1) {
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(formatTypes.get(0)).build();
            return BarcodeScanning.getClient(options);
        } else {
            int[] types = new int[formatTypes.size() - 1];
            for (int i = 1; i < formatTypes.size(); i++) {
                types[i - 1] = formatTypes.get(i);
            }
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(formatTypes.get(0),
                            types).build();
            return BarcodeScanning.getClient(options);
        }
    }

    // 取出等待中的帧并开始识别
    private synchronized void processPending() {
        if (!running) {
            // Exit if we're no longer running
            return;
        }
        // Example: frame A starts while idle; B and C arrive during A, and C overwrites B; when A
        // completes, this step takes C. If nothing is pending, processingData becomes null and the
        // next processByteBuffer call starts immediately.
        processingData = pendingData;
        processingInfo = pendingInfo;
        pendingData = null;
        pendingInfo = null;
        if (processingData != null && processingInfo != null) {
            processImage(processingData, processingInfo);
        }
    }

    private void processImage(ByteBuffer buffer, ImageInfo info) {
        if (!running) {
            return;
        }

        // A finished recognition, failed or not, chains to the next waiting frame, and that step
        // runs on the executor thread.
        detectBarcodes(InputImage.fromByteBuffer(buffer, info.getWidth(),
                info.getHeight(), info.getRotation(), info.getFormat())).addOnCompleteListener(executor,
                results -> processPending());
    }

    /**
     * The success and failure listeners run on the executor, and the same task is returned so
     * processImage can chain its completion listener onto it.
     */
    private Task<List<Barcode>> detectBarcodes(InputImage inputImage) {
        return detectInImage(inputImage)
                .addOnSuccessListener(executor, this::onSuccess)
                .addOnFailureListener(executor, this::onFailure);
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    // 用于处理图片数据
    public synchronized void processByteBuffer(ByteBuffer data, ImageInfo info) {
        if (!running) {
            // Exit if we're no longer running
            return;
        }
        pendingData = data;                   // 识别的是Frame结果
        pendingInfo = info;
        // Starts directly only when idle. Otherwise the frame waits until the running recognition
        // finishes.
        if (processingData == null) {
            processPending();
        }
    }

    @Override
    public void onSuccess(@NonNull List<Barcode> barcodes) {
        // An empty detection list is reported as onScanFailed rather than as a success with an
        // empty list, and results is left untouched.
        if (barcodes.isEmpty()) {
            getScanCallback().ifPresent(ScanCallback::onScanFailed);
            return;
        }
        // The callback runs while results is locked, so a concurrent onSuccess cannot change the
        // list until it returns; a later success clears it, so callbacks must copy any entries
        // they keep.
        synchronized (results) {
            results.clear();
            // 先以数组形式获取到所有的二维码信息，用户在回调中处理
            for (int i = 0; i < barcodes.size(); i++) {
                final Barcode barcode = barcodes.get(i);
                // Each ScanResult carries ML Kit's bounding box, corner points, raw value and
                // format code for one barcode.
                ScanResult scanResult = new ScanResult(barcode.getBoundingBox(),
                        barcode.getCornerPoints(), barcode.getRawValue(), barcode.getFormat());
                results.add(scanResult);
            }
            getScanCallback().ifPresent(
                    (cb) -> cb.onScanSuccess(results)
            );
        }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        // Recognition exceptions are forwarded as onScanError, and the completion listener in
        // processImage still moves on to the next pending frame.
        getScanCallback().ifPresent(
                (cb) -> cb.onScanError(e)
        );
    }

    @Override
    public Task<List<Barcode>> detectInImage(InputImage image) {
        return scanner.process(image);
    }

    public void start() {
        running = true;
    }

    @Override
    public synchronized void stop() {
        running = false;
        // With the callback cleared, a recognition still in flight when stop runs delivers
        // nothing; pendingData and pendingInfo are not cleared here.
        scanCallback = null;
        processingData = null;
        processingInfo = null;
    }

    private static final class HandlerExecutor implements Executor {

        /**
         * Each BarcodeScanner builds its own HandlerExecutor, and each of those calls
         * ThreadHandler.createHandler with the name ScanThread.
         */
        private final ThreadHandler handler = ThreadHandler.createHandler("ScanThread");

        @Override
        public void execute(@NonNull Runnable task) {
            handler.post(task);
        }
    }
}
