/*
 * Detects QR codes in YUV frames by running a BoofCV detector over an 8-bit grayscale image, as a
 * single shared instance obtained from getInstance. Callers set a callback, call initScanner with
 * the frame size, then pass frames to either scanFrame overload. For each frame the size is
 * checked, the luma plane is copied into the shared GrayU8, the detector runs, and the outcome
 * goes to the callback synchronously on the calling thread. resetScanner drops the buffer, size
 * and callback, so both setup calls are needed again before scanning.
 */
package com.pelriro.deepsdk.imageProcessor.scan.qrcodeScan;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Nullable;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;

import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;
import com.pelriro.deepsdk.imageProcessor.scan.ScanResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class QrCodeScanner implements IQrcodeScanner {
    public static final String TAG = "QrCodeScanner";
    /**
     * Created lazily through the Singleton holder on the first getInstance call, so all callers
     * share one detector, one gray buffer and one callback.
     */
    private static final Singleton<QrCodeScanner> holder = new Singleton<QrCodeScanner>() {
        @Override
        protected QrCodeScanner create() {
            return new QrCodeScanner();
        }
    };
    private final QrCodeDetector<GrayU8> detector;
    private GrayU8 grayImage;
    private int frameSize;
    private ScanCallback scanCallback;
    private boolean initialized = false;

    public static QrCodeScanner getInstance() {
        return holder.get();
    }

    // 构造函数，初始化二维码检测器
    private QrCodeScanner() {
        // A null config asks the BoofCV factory for its default QR detector settings.
        detector = FactoryFiducial.qrcode(null, GrayU8.class);
    }

    // 通知成功回调
    private void notifySuccess(List<ScanResult> scanResults) {
        if (scanCallback != null) {
            scanCallback.onScanSuccess(scanResults);
        }
    }

    // 通知失败回调
    private void notifyFailure() {
        if (scanCallback != null) {
            scanCallback.onScanFailed();
        }
    }

    // 通知错误回调
    private void notifyError(String errStr) {
        if (scanCallback != null) {
            scanCallback.onScanError(new RuntimeException(errStr));
        }
    }

    // 设置扫描回调
    @Override
    public void setScanCallback(@Nullable ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        Log.e(TAG, "setScanCallback: "+ (scanCallback != null));  // setScanCallback: true
    }

    // 初始化扫描器
    @Override
    public void initScanner(int width, int height) {
        // Later calls are ignored until resetScanner, so a new resolution needs resetScanner
        // first; otherwise frames of the new size fail the size check.
        if (!initialized) {
            grayImage = new GrayU8(width, height);
            frameSize = width * height;
            initialized = true;
        }
    }

    // 重置扫描器
    @Override
    public void resetScanner() {
        grayImage = null;
        frameSize = 0;
        // The callback is cleared here too, so setScanCallback must be called again after a reset.
        scanCallback = null;
        initialized = false;
    }

    // 扫描帧
    @SuppressLint("DefaultLocale")
    @Override
    public void scanFrame(ByteBuffer byteBuffer) {
        if (!initialized) {
            notifyError("Scanner not initialized.");
            return;
        }
        // Expects a 4:2:0 frame: a luma plane of width*height bytes followed by chroma data of
        // half that size. Example: 640x480 gives frameSize 307200 and an expected 460800 bytes.
        if (byteBuffer.remaining() != frameSize * 3 / 2) {
            notifyError(String.format("Wrong frame size: receive:%d,expect:%d", byteBuffer.remaining(), frameSize * 3 / 2));
            return;
        }
        // 获取灰度图数据并处理
        byteBuffer.get(grayImage.data, 0, frameSize);
        // Reading advanced the position by frameSize, and rewind sets it back to zero so the
        // buffer can be read again. The read starts at the current position, so the luma bytes
        // must begin there.
        byteBuffer.rewind();
        detector.process(grayImage);
        // Zero detections are reported as onScanFailed; only frames with at least one QR code
        // reach onScanSuccess.
        if (detector.getDetections().size() == 0) {
            notifyFailure();
        } else {
            List<QrCode> detections = detector.getDetections();
            List<ScanResult> result = new ArrayList<>();
            for (QrCode detection : detections) {
                // Each ScanResult is built directly from BoofCV's QrCode detection.
                ScanResult scanResult = new ScanResult(detection);
                result.add(scanResult);
            }
            notifySuccess(result);
        }
    }

    // 扫描帧
    @SuppressLint("DefaultLocale")
    @Override
    public void scanFrame(byte[] data) {
        if (!initialized) {
            notifyError("Scanner not initialized.");
            return;
        }

        // Same size rule as the ByteBuffer overload; here the luma bytes are copied from index 0
        // and the array itself is not modified.
        if (data.length != frameSize * 3 / 2) {
            notifyError(String.format("Wrong frame size: receive:%d,expect:%d", data.length, frameSize * 3 / 2));
            return;
        }

        //　收到的是　YUV 格式（Y通道信息位于data的开头）
        //　只取Y通道，即data[0]到data[frameSize -1]
        System.arraycopy(data, 0, grayImage.data, 0, frameSize);
        detector.process(grayImage);
        if (detector.getDetections().size() == 0) {
            notifyFailure();
        } else {
            List<QrCode> detections = detector.getDetections();
            List<ScanResult> result = new ArrayList<>();
            for (QrCode detection : detections) {
                ScanResult scanResult = new ScanResult(detection);
                result.add(scanResult);
            }
            notifySuccess(result);
        }
    }
}
