/*
 * Holds the flags that ProtocolManager sets on each status push and clears on each timer tick.
 * Subclasses get the version through onValue, and only callbacks with tag 1 take part.
 */
package com.pelriro.deepsdk.protocol;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StatusCallback {
    protected int tag;

    protected AtomicBoolean updated = new AtomicBoolean(false);
    protected AtomicBoolean valueChanged = new AtomicBoolean(false);

    protected abstract void onValue(Object value);

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void update(boolean valueChanged) {
        updated.set(true);
        this.valueChanged.set(valueChanged);
    }

    /**
     * Reads and clears the flag, so each push is reported at most once.
     */
    public boolean checkUpdate() {
        return updated.getAndSet(false);
    }

    public boolean checkValueChanged() {
        return valueChanged.getAndSet(false);
    }
}
