/*
 * Wraps a native serial-port library, loaded when the class initializes, behind one shared
 * instance. openSerialPort keeps the given config and passes its path, baud rate, data bits, stop
 * bits and parity to the native open, returning that call's result.
 */
package com.pelriro.deepsdk.io.serial;

import com.pelriro.deepsdk.common.Singleton;

public class SerialManager implements ISerialManager {

    static {
        System.loadLibrary("deepsdk");
    }

    public static final String TAG = "SerialManager";
    private static final Singleton<SerialManager> instance = new Singleton<SerialManager>() {
        @Override
        protected SerialManager create() {
            return new SerialManager();
        }
    };

    private SerialConfig config;

    private SerialManager() {
    }

    public static SerialManager getInstance() {
        return instance.get();
    }

    @Override
    public boolean openSerialPort(SerialConfig serialConfig) {
        // The stored config is replaced even when the open fails, and a null config throws
        // NullPointerException before the native call.
        config = serialConfig;
        return nativeOpenSerial(config.devPath, config.baudRate, config.dataBits, config.stopBits, config.parity);
    }

    private static native boolean nativeOpenSerial(String devPath, int baudRate, int dataBits, int stopBits, char parity);

    private static native boolean nativeSetRawMode(boolean enable);

    private static native byte[] nativeReadPort(int len);

    private static native void nativeWritePort(byte[] data);

    private static native void nativeClosePort();
}
