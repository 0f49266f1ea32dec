package com.pelriro.deepsdk.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

public class ThreadHandler extends Handler {
    public final static String TAG = ThreadHandler.class.getSimpleName();

    /**
     * Captured once so isCurrentThread() compares ids only.
     */
    private final long threadId;

    public ThreadHandler(@NonNull Looper looper) {
        super(looper);
        threadId = looper.getThread().getId();
    }

    /**
     * Creates a new Handler and starts its thread.
     *
     * @param name name to give the background thread
     * @return the new Handler
     */
    public static ThreadHandler createHandler(String name) {
        // getLooper() waits until the new thread has prepared its looper, so the handler is usable
        // on return.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new ThreadHandler(thread.getLooper());
    }

    /**
     * Quits the looper. Completes pending events.
     */
    public void quitSafely() {
        getLooper().quitSafely();
    }

    /**
     * Quits the looper. May terminate before pending events complete.
     */
    public void quit() {
        getLooper().quit();
    }

    /**
     * Returns true if this is the calling thread.
     */
    public boolean isCurrentThread() {
        return threadId == Thread.currentThread().getId();
    }

    public boolean isAlive() {
        return getLooper().getThread().isAlive();
    }

    /**
     * Interrupting does not end the message loop; quit() or quitSafely() does.
     */
    public void interrupt() {
        getLooper().getThread().interrupt();
    }
}
