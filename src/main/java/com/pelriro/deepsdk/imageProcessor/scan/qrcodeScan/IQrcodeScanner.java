/*
 * QR scanning contract: a nullable result callback, sizing via initScanner, a reset, and frames
 * given as a ByteBuffer or byte array.
 */
package com.pelriro.deepsdk.imageProcessor.scan.qrcodeScan;

import androidx.annotation.Nullable;

import com.pelriro.deepsdk.imageProcessor.scan.ScanCallback;

import java.nio.ByteBuffer;

public interface IQrcodeScanner {
    void setScanCallback(@Nullable ScanCallback scanCallback);

    void initScanner(int width, int height);

    void resetScanner();

    void scanFrame(ByteBuffer byteBuffer);

    void scanFrame(byte[] data);
}
