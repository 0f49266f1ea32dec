/*
 * Wraps a callable that produces a ProtoFrame and reports its outcome to an optional callback. A
 * non-null result goes to onSuccess, while a null result or any thrown exception goes to
 * onFailure. The result, or null on failure, is still returned to whoever runs the task.
 */
package com.pelriro.deepsdk.common;

import android.util.Log;

import com.pelriro.deepsdk.protocol.ProtoFrame;

import java.util.concurrent.Callable;

public class CallbackTask implements Callable<ProtoFrame> {
    public final static String TAG = "CallbackTask";

    private final Callable<ProtoFrame> callable;
    private final CommandCallback callback;

    public CallbackTask(Callable<ProtoFrame> callable,
                        CommandCallback callback) {
        this.callable = callable;
        this.callback = callback;
    }

    @Override
    public ProtoFrame call() {
        try {
            ProtoFrame result = callable.call();
            if (callback != null) {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (callback!=null) {
                Log.e(TAG, "call: fail");
                callback.onFailure();
            }
        }
        return null;
    }
}
