package com.pelriro.deepsdk.io.serial;

/**
 * Settings of a tty: parity is 'N', 'E' or 'O'.
 */
public class SerialConfig {
    public String devPath;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public char parity;

    public SerialConfig(String devPath, int baudRate, int dataBits, int stopBits, char parity) {
        this.devPath = devPath;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }
}
