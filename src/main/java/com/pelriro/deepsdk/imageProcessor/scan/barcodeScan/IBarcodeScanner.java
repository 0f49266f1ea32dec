/*
 * ML Kit barcode detection: detectInImage returns a Task for an InputImage, onSuccess and
 * onFailure take its barcodes or its exception, and stop ends it.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface IBarcodeScanner {
    void onSuccess(@NonNull List<Barcode> barcodes);

    void onFailure(@NonNull Exception e);

    Task<List<Barcode>> detectInImage(InputImage image);

    void stop();
}
