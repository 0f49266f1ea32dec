package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs the scanner's task listeners on the executor it wraps.
 */
public class ScopedExecutor implements Executor {
    private final Executor executor;

    public ScopedExecutor(@NonNull Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        executor.execute(command);
    }
}
