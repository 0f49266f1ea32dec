/*
 * Per-frame scan outcome: codes found, none found, or an exception.
 */
package com.pelriro.deepsdk.imageProcessor.scan;

import java.util.List;

public interface ScanCallback {
    void onScanSuccess(List<ScanResult> scanResults);

    void onScanFailed();

    void onScanError(Exception e);
}
