/*
 * Shows the camera picture from DeepSDK on a SurfaceView with a MaskView overlay, and feeds camera
 * frames to optional consumers: a one-shot frame grabber, a barcode scanner and an OCR-based ID
 * detector. startCamera or startCalibration configures and opens the camera through DeepSDK and
 * sets running. Raw preview frames go to DeepSDK.processImage, while buffers delivered to the data
 * listener installed in surfaceCreated drive whichever features are enabled. An atomic mode value,
 * mirrored to the mask's draw type, records what the view is doing. Calibration scans for a marker
 * barcode, turns its centre into a crop offset and restarts the normal camera. Hosts must forward
 * onResume and onPause.
 */
package com.pelriro.deepsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.camera.CameraConfig;
import com.pelriro.deepsdk.camera.CropParam;
import com.pelriro.deepsdk.camera.FpsCounter;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.IdInfo;
import com.pelriro.deepsdk.imageProcessor.ocrlibrary.OcrEngine;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.BarcodeScanner;
import com.pelriro.deepsdk.imageProcessor.scan.barcodeScan.ImageInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class CameraView extends FrameLayout {

    public static final String TAG = CameraView.class.getSimpleName();

    /**
     * View modes, stored in mode and also passed to MaskView.setDrawType.
     */
    public static final int NONE = 0;
    public static final int SCAN_BARCODE = 1;
    public static final int CALIBRATE = 2;
    public static final int DETECT_ID = 3;

    private SurfaceView surfaceView;
    private MaskView maskView;
    private BiConsumer<Integer, Integer> calibrationCallback;
    private Consumer<byte[]> frameCallback;
    private BiConsumer<Integer, Float> fpsCallback;
    private IntConsumer errorCallback;
    private Consumer<IdInfo> idCallback;
    private ScanCallback barcodeCallback;
    /**
     * getFpsCounter, getBarcodeScanner and getOcrEngine create these on demand while the matching
     * flag is set. They are kept afterwards so they can still be stopped.
     */
    private FpsCounter fpsCounter;
    private BarcodeScanner barcodeScanner;
    private OcrEngine ocrEngine;
    /**
     * Frame size and format for barcode and ID processing. Only startScanBarcode sets it and
     * stopScanBarcode clears it, and both frame paths skip their work while it is null.
     */
    private ImageInfo imageInfo;
    /**
     * Gates both the preview callback and the data listener; it becomes true only after the camera
     * opened and the preview started without an exception.
     */
    private boolean running;
    private boolean fpsEnabled;
    private boolean barcodeEnabled;

    private boolean idDetectEnabled;
    private CameraConfig cameraConfig;
    private AtomicInteger mode;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.camera_view_layout, this);
        surfaceView = view.findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(surfaceCallback);
        // Invisible until enableRender sets the alpha to 1.
        surfaceView.setAlpha(0);
        maskView = view.findViewById(R.id.maskView);
        // Keeps the mask drawn above the surface; the mask starts hidden until enableMask is
        // called.
        maskView.bringToFront();
        disableMask();

        running = false;
        fpsEnabled = false;
        barcodeEnabled = false;
        idDetectEnabled = false;
        mode = new AtomicInteger(NONE);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The listener is installed on every surface creation and cleared in surfaceDestroyed,
            // so frames are only processed while a surface exists.
            DeepSDK.getInstance().setCameraDataListener(byteBuffer -> {
                if (running) {
                    // byteBuffer.array() needs an array-backed buffer. Clearing frameCallback
                    // right after delivery makes getFrameOnce hand over exactly one frame.
                    getFrameCallback().ifPresent(c -> c.accept(byteBuffer.array()));
                    frameCallback = null;
                    if (barcodeEnabled){
                        scanBarcodeFrame(byteBuffer);

                    }

                    if (idDetectEnabled) {
                        detectIdFrame(byteBuffer);
                    }
                }
            });
            DeepSDK.getInstance().onSurfaceCreated(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (surfaceHolder.getSurface() != null) {
                DeepSDK.getInstance().onSurfaceChanged(surfaceHolder.getSurface());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            DeepSDK.getInstance().setCameraDataListener(null);
        }
    };

    /**
     * Mode and running are cleared before the preview stops, so callbacks that arrive meanwhile
     * ignore their frames.
     */
    private void stopPreviewInternal() {
        setMode(NONE);
        running = false;
        DeepSDK.getInstance().stopPreview();
    }

    private void scanBarcodeFrame(ByteBuffer byteBuffer) {
        if (imageInfo == null) return;
        barcodeScanner.processByteBuffer(byteBuffer, imageInfo);
    }

    /**
     * Maps a rectangle in mask coordinates onto a 1920-pixel-wide frame, using one ratio for both
     * axes. A 960-wide mask gives ratio 2, so left 100 with width 200 becomes left 200 and right
     * 600. The mask must already be measured.
     */
    private Rect scaleRect(Rect rect) {
        int maskWidth = maskView.getMeasuredWidth();
        float targetWidth = 1920f;
        float ratio = targetWidth / maskWidth;
        int targetLeft = (int) (ratio * rect.left);
        int targetRight = (int) (targetLeft + ratio * rect.width());
        int targetTop = (int) (ratio * rect.top);
        int targetBottom = (int) (targetTop + ratio * rect.height());
        Log.e(TAG, String.format("getResizedRect: left:%d,top:%d,right:%d,bottom:%d", targetLeft, targetTop, targetRight, targetBottom));
        return new Rect(targetLeft, targetTop, targetRight, targetBottom);
    }

    /**
     * Runs OCR on the mask's number area one detection at a time: frames are dropped while the
     * engine is busy or imageInfo is null, and the detection is posted through
     * DeepSDK.postRunnable. One IdInfo is shared by all text blocks of a frame, and each block
     * that setId accepts calls the ID callback with that same instance.
     */
    private void detectIdFrame(ByteBuffer byteBuffer) {
        if (ocrEngine == null) {
            ocrEngine = new OcrEngine(DeepSDK.getInstance().getApplicationContext());
        }
        if (ocrEngine.isDetecting()) return;
        if (imageInfo == null) return;
        byte[] bytes = byteBuffer.array();
        IdInfo idInfo = new IdInfo();
        // The rectangle is scaled when the runnable runs, using the mask's size at that time.
        DeepSDK.getInstance().postRunnable(() -> getOcrEngine().flatMap(o ->
                        o.detectBytesCrop(bytes, imageInfo, scaleRect(maskView.getNumberRect())))
                .ifPresent(r -> r.getTextBlocks().forEach(textBlock -> {
                    if (idInfo.setId(textBlock.getText())) {
                        getIdCallback().ifPresent(c -> c.accept(idInfo));
                    }
                })));
    }

    private Optional<Consumer<IdInfo>> getIdCallback() {
        return Optional.ofNullable(idCallback);
    }

    private Optional<BiConsumer<Integer, Integer>> getCalibrationCallback() {
        return Optional.ofNullable(calibrationCallback);
    }

    private Optional<Consumer<byte[]>> getFrameCallback() {
        return Optional.ofNullable(frameCallback);
    }

    private Optional<IntConsumer> getErrorCallback() {
        return Optional.ofNullable(errorCallback);
    }

    /**
     * While running, each raw preview frame goes to DeepSDK.processImage, its buffer is handed
     * back through recyclePreviewBytes, and the FPS counter counts it if one exists.
     */
    private class PreviewFrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (running) {
                DeepSDK.getInstance().processImage(bytes);
                DeepSDK.getInstance().recyclePreviewBytes(bytes);
                getFpsCounter().ifPresent(FpsCounter::count);
            }
        }
    }

    /**
     * Passes camera error codes to the host's error callback, if one is set.
     */
    private class CameraErrorCallback implements Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            getErrorCallback().ifPresent(c -> c.accept(error));
        }
    }

    /**
     * With FPS enabled, this creates the counter on first use. When FPS is disabled it still
     * returns an existing counter so stop can reach it, or empty if none was made.
     */
    private Optional<FpsCounter> getFpsCounter() {
        if (fpsEnabled) {
            if (fpsCounter == null) fpsCounter = new FpsCounter();
            return Optional.of(fpsCounter);
        }
        return Optional.ofNullable(fpsCounter);
    }

    private Optional<BarcodeScanner> getBarcodeScanner() {
        if (barcodeEnabled) {
            if (barcodeScanner == null) barcodeScanner = new BarcodeScanner();
            return Optional.of(barcodeScanner);
        }
        return Optional.ofNullable(barcodeScanner);
    }

    private Optional<OcrEngine> getOcrEngine() {
        if (idDetectEnabled) {
            if (ocrEngine == null)
                ocrEngine = new OcrEngine(DeepSDK.getInstance().getApplicationContext());
            return Optional.of(ocrEngine);
        }
        return Optional.ofNullable(ocrEngine);
    }

    /**
     * Converts a barcode's bounding-box centre to a crop offset by mirroring it within the
     * 4208x3120 frame and subtracting 960 and 720. A centre at (2104, 1560) mirrors to (2104,
     * 1560) and then becomes (1144, 840). That is inside 0..2288 and 0..1680, so finishCalibrate
     * is called with it before returning. Out-of-range points return (-1, -1) without calling it.
     */
    private Point toCalibrationPoint(ScanResult scanResult) {
        Rect rect = scanResult.getBoundingBox();
        int cx = (rect.left + rect.right) / 2;
        int cy = (rect.top + rect.bottom) / 2;
        int x = 4208 - cx;
        int y = 3120 - cy;
        Point p = new Point(x - 960, y - 720);
        if (p.x >= 0 && p.x <= 2288 && p.y >= 0 && p.y <= 1680) {
            DeepSDK.getInstance().finishCalibrate(p.x, p.y);
            return p;
        }
        return new Point(-1, -1);
    }

    private int getMode() {
        return mode.get();
    }

    /**
     * Keeps the mask's drawing in step with the mode.
     */
    private void setMode(int m) {
        mode.set(m);
        maskView.setDrawType(m);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * lockCanvas returns null when the surface is not ready, in which case nothing is drawn.
     */
    public void clearSurface() {
        Canvas canvas = surfaceView.getHolder().lockCanvas(null);
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    public void enableRender(){
        DeepSDK.getInstance().enableRender();
        surfaceView.setAlpha(1);
    }

    /**
     * Besides hiding the surface, this also clears it to transparent.
     */
    public void disableRender() {
        DeepSDK.getInstance().disableRender();
        surfaceView.setAlpha(0);
        clearSurface();
    }

    /**
     * Re-adds the surface callback that onPause removed and registers this view's id with DeepSDK.
     */
    public void onResume() {
        maskView.bringToFront();
        surfaceView.getHolder().addCallback(surfaceCallback);
        DeepSDK.getInstance().addViewId(this.getId());
    }

    /**
     * Stops the preview and all features, and drops every callback except errorCallback and
     * calibrationCallback, which survive pausing.
     */
    public void onPause() {
        surfaceView.getHolder().removeCallback(surfaceCallback);
        stopPreviewInternal();
        DeepSDK.getInstance().removeViewId(this.getId());
        getFpsCounter().ifPresent(FpsCounter::stop);
        getBarcodeScanner().ifPresent(BarcodeScanner::stop);
        setMode(NONE);
        frameCallback = null;
        fpsCallback = null;
        barcodeCallback = null;
        idCallback = null;
    }

    /**
     * fpsEnabled must be set before getFpsCounter runs, so that the counter exists to receive the
     * callback.
     */
    public void startFpsListener(@NonNull BiConsumer<Integer, Float> fpsListener) {
        fpsCallback = fpsListener;
        fpsEnabled = true;
        getFpsCounter().ifPresent(c -> c.setFpsCallback(fpsCallback));
    }

    public void stopFpsListener() {
        fpsEnabled = false;
        fpsCallback = null;
        getFpsCounter().ifPresent(FpsCounter::stop);
    }

    /**
     * Only the latest consumer is kept. It receives the next frame that arrives while running and
     * while a surface exists, then it is cleared.
     */
    public void getFrameOnce(Consumer<byte[]> getFrameCallback) {
        frameCallback = getFrameCallback;
    }

    /**
     * ID frames are only processed while imageInfo is set, which requires startScanBarcode. The
     * callback may fire several times for one frame.
     */
    public void startDetectIdCard(Consumer<IdInfo> f) {
        setMode(DETECT_ID);
        idCallback = f;
        idDetectEnabled = true;
    }

    public void stopDetectIdCard() {
        setMode(NONE);
        idCallback = null;
        idDetectEnabled = false;
    }

    @Deprecated
    public void enableScanBarcode(@NonNull ScanCallback callback){
        startScanBarcode(callback);
    }

    /**
     * Needs a cameraConfig from startCamera or startCalibration. CALIBRATE mode is kept so
     * calibration can reuse this path. A cropped config makes imageInfo describe YV12 frames of
     * the crop size; otherwise it describes NV21 frames of the full preview size.
     */
    public void startScanBarcode(@NonNull ScanCallback callback){
        Log.e(TAG, "startScanBarcode: " );
        if (getMode() != CALIBRATE) {
            setMode(SCAN_BARCODE);
        }
        barcodeEnabled = true;
        if(cameraConfig.ifEnableCrop()){
            CropParam cropParam = cameraConfig.getCropParam();
            imageInfo = new ImageInfo(cropParam.getW(), cropParam.getH(), 0, ImageFormat.YV12);
        }else{
            imageInfo = new ImageInfo(cameraConfig.getPreviewSize().getWidth(), cameraConfig.getPreviewSize().getHeight(), 0, ImageFormat.NV21);
        }
        barcodeCallback = callback;
        getBarcodeScanner().ifPresent(f -> {
            f.setScanCallback(barcodeCallback);
            f.start();
        });
    }

    @Deprecated
    public void disableScanBarcode(){
        stopScanBarcode();
    }

    /**
     * Updates both the local config and DeepSDK, synchronized on this view.
     */
    public synchronized void updateCameraCropOffset(int dx, int dy){
        cameraConfig.setCropOffset(dx, dy);
        DeepSDK.getInstance().updateCropOffset(dx,dy);
    }


    public int getCameraCropDx(){
        return cameraConfig.getCropParam().getDx();
    }

    public int getCameraCropDy(){
        return cameraConfig.getCropParam().getDy();
    }

    @Deprecated
    public void enableAutoFocus(){
        Log.e(TAG, "enableAutoFocus: " );
        DeepSDK.getInstance().enableAutoFocus();
    }

    /**
     * Clearing imageInfo also stops ID detection from processing frames.
     */
    public void stopScanBarcode(){
        setMode(NONE);
        barcodeEnabled = false;
        barcodeCallback = null;
        getBarcodeScanner().ifPresent(BarcodeScanner::stop);
        imageInfo = null;
    }

    @Deprecated
    public void disableAutoFocus(){
        DeepSDK.getInstance().disableAutoFocus();
    }

    public void enableAutoFocusTof(){
        DeepSDK.getInstance().enableAutoFocusTof();
    }

    public void disableAutoFocusTof(){
        DeepSDK.getInstance().disableAutoFocusTof();
    }

    public void enableMask() {
        maskView.setVisibility(VISIBLE);
    }

    public void disableMask() {
        maskView.setVisibility(GONE);
    }

    public void stop() {
        stopFpsListener();
        stopScanBarcode();
        stopDetectIdCard();
        stopPreviewInternal();
        setMode(NONE);
    }

    /**
     * Reopens the camera uncropped, leaves rendering disabled and scans for the calibration code.
     * If opening fails, running stays false and the error callback gets CAMERA_ERROR_UNKNOWN.
     */
    public void startCalibration(BiConsumer<Integer, Integer> f) {
        calibrationCallback = f;
        // The preview, rendering, scanning and ID detection are all stopped before reconfiguring,
        // so only the calibration scan is active afterwards.
        stopPreviewInternal();
        disableRender();
        stopScanBarcode();
        stopDetectIdCard();
        cameraConfig = new CameraConfig.Builder()
                .previewSize(4208, 3120)
                .pictureSize(4208, 3120)
                .cropParam(new CropParam(false))
                .previewCallback(new PreviewFrameCallback())
                .errorCallback(new CameraErrorCallback())
                .build();
        try {
            DeepSDK.getInstance().openCamera();
            // Uses setCamera here, rather than the setAndSaveCameraConfig that startCamera uses.
            DeepSDK.getInstance().setCamera(cameraConfig);
            DeepSDK.getInstance().startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            getErrorCallback().ifPresent(c -> c.accept(Camera.CAMERA_ERROR_UNKNOWN));
            return;
        }
        running = true;
        // CALIBRATE is set first so that startScanBarcode keeps it instead of switching to
        // SCAN_BARCODE.
        setMode(CALIBRATE);
        this.startScanBarcode(calibrationScanCallback);
    }

    /**
     * Uses DeepSDK's saved crop, or the default, and saves the config. On failure running stays
     * false and the error callback gets CAMERA_ERROR_UNKNOWN.
     */
    public void startCamera(){
        setMode(NONE);
        stopPreviewInternal();
        cameraConfig = new CameraConfig.Builder()
                .previewSize(4208, 3120)
                .pictureSize(4208, 3120)
                .cropParam(DeepSDK.getInstance().getCropParam().orElse(CropParam.getDefaultCropParam()))
                .previewCallback(new PreviewFrameCallback())
                .errorCallback(new CameraErrorCallback())
                .build();
        try {
            DeepSDK.getInstance().openCamera();
            DeepSDK.getInstance().setAndSaveCameraConfig(cameraConfig);
            DeepSDK.getInstance().startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            getErrorCallback().ifPresent(c -> c.accept(Camera.CAMERA_ERROR_UNKNOWN));
            return;
        }
        // Scanning is not restarted here; callers start it again if they need it.
        running = true;
    }

    private final ScanCallback calibrationScanCallback = new ScanCallback() {
        @Override
        public void onScanSuccess(List<ScanResult> scanResult) {
            // A code whose raw value is "PelriRoCalibration" and whose point is in range stops
            // scanning and restarts the normal camera before the callback gets the point. Several
            // matching codes in one result list each do this.
            getCalibrationCallback().ifPresent(f -> scanResult.forEach(s -> {
                if ("PelriRoCalibration".equals(s.getRawValue())) {
                    Point p = toCalibrationPoint(s);
                    if (p.x != -1 && p.y != -1) {
                        stopScanBarcode();
                        startCamera();
                        f.accept(p.x, p.y);
                    }
                }
            }));
        }

        // A failed scan is ignored, and the mode and scanner stay unchanged.
        @Override
        public void onScanFailed() {

        }

        @Override
        public void onScanError(Exception e) {
            Log.e(TAG, "onError: " + e);
        }
    };

    /**
     * Kept across onPause and stop, since neither of them clears it.
     */
    public void setErrorCallback(IntConsumer ec) {
        errorCallback = ec;
    }
}
