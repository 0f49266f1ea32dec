/*
 * Runs SDK work off the caller's thread on one shared pool. Work can be fired and forgotten, run
 * with its callback while the poster returns at once, or run while the caller blocks for the
 * ProtoFrame. The pool keeps no idle core threads and grows as it needs to.
 */
package com.pelriro.deepsdk.common;

import android.util.Log;

import com.pelriro.deepsdk.protocol.ProtoFrame;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundThreadHandler {

    public final static String TAG = "BackgroundThreadHandler";
    private final static long keepAliveSeconds = 60L;

    private final ThreadPoolExecutor executor;

    public BackgroundThreadHandler() {
        executor = newThreadPoolExecutor();
    }

    /**
     * Returns at once. A pool thread submits the task and then blocks on it, so each call holds
     * two pool threads until the task ends.
     */
    public void postCallbackTask(CallbackTask task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    executor.submit(task).get();

                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Blocks the caller until the task finishes. A null return means the task returned null, the
     * task threw, or the wait was interrupted.
     */
    public ProtoFrame waitTask(CallbackTask task) {
        try {
            Future<ProtoFrame> future = executor.submit(task);
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "waitTask: exception" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public void postRunnable(Runnable runnable) {
        executor.submit(runnable);
    }

    /**
     * With zero core threads and a SynchronousQueue, each submit goes to an idle thread or starts
     * a new one, so work never queues. Idle threads end after 60 seconds.
     */
    protected ThreadPoolExecutor newThreadPoolExecutor() {
        return new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                keepAliveSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<>());
    }
}
