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

    public boolean checkUpdate() {
        boolean update = updated.get();
        updated.set(false);
        return update;
    }

    public boolean checkValueChanged() {
        boolean update = valueChanged.get();
        valueChanged.set(false);
        return update;
    }
}
