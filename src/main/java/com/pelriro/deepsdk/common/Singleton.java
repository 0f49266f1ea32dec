/*
 * Lazily builds one value per holder through the subclass's create(), guarding it with the
 * holder's own lock.
 */
package com.pelriro.deepsdk.common;

public abstract class Singleton<T> {
    private T mInstance;

    protected abstract T create();

    public final T get() {
        synchronized (this) {
            if (mInstance == null) {
                // If create() returns null, the next get() calls it again.
                mInstance = create();
            }
            return mInstance;
        }
    }
}
