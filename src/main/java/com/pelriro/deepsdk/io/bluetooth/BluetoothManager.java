package com.pelriro.deepsdk.io.bluetooth;

import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.protocol.ProtoFrame;

/**
 * Bluetooth path for proto frames. No link is ever opened, so it is never ready and every send
 * returns false; callers then use UDP.
 */
public class BluetoothManager {
    public static final String TAG = "BluetoothManager";
    private static final Singleton<BluetoothManager> instance = new Singleton<BluetoothManager>() {
        @Override
        protected BluetoothManager create() {
            return new BluetoothManager();
        }
    };

    private BluetoothManager() {
    }

    public static BluetoothManager getInstance() {
        return instance.get();
    }

    public boolean isReady() {
        return false;
    }

    public boolean sendProtoFrame(ProtoFrame frame) {
        return isReady();
    }
}
