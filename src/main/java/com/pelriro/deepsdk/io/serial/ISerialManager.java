/*
 * Opens the tty described by a SerialConfig and reports success as a boolean.
 */
package com.pelriro.deepsdk.io.serial;

public interface ISerialManager {
    boolean openSerialPort(SerialConfig serialConfig);
}
