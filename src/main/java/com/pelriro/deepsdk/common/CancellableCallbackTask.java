/*
 * Once started, calls its callable over and over until stop() is called. Each non-null result goes
 * to onSuccess and each exception to onFailure, and neither ends the loop. It always returns null,
 * and unlike its parent it uses the callback without a null check.
 */
package com.pelriro.deepsdk.common;

import com.pelriro.deepsdk.protocol.ProtoFrame;

import java.util.concurrent.Callable;

public class CancellableCallbackTask extends CallbackTask{
    private final Callable<ProtoFrame> callable2;
    private final CommandCallback callback2;
    /**
     * Volatile so that a stop() from another thread ends the loop after the current call.
     */
    private volatile boolean running;
    private final Object lock;

    public CancellableCallbackTask(Callable<ProtoFrame> callable, CommandCallback callback) {
        super(callable, callback);
        this.callable2 = callable;
        this.callback2 = callback;
        running =true;
        lock = new Object();
    }

    @Override
    public ProtoFrame call() {
        // Waits at most one second for start(), then begins anyway. A start() made before this
        // wait begins is not remembered.
        synchronized (lock){
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                callback2.onFailure();
                return null;
            }
        }
        while (running){

            try {
                ProtoFrame result = callable2.call();
                // Null results are skipped here, not reported as failures.
                if (result != null) {
                    callback2.onSuccess(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback2.onFailure();
            }
        }

        return null;
    }

    public void stop(){
        running = false;
    }

    public void start(){
        synchronized (lock){
            lock.notify();
        }
    }
}
