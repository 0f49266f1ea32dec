/*
 * Builds the five-byte enable or disable command for the sensor, ending in a checksum.
 */
package com.pelriro.deepsdk.camera;

public class TofCommand {
    public static byte[] getCmd(boolean enable) {
        byte[] dataToSend = new byte[5];
        dataToSend[0] = (byte) 0xA5;
        dataToSend[1] = 0x39;
        dataToSend[2] = (byte) ((enable) ? 0x01 : 0x00);// 使能
        dataToSend[3] = 0x00;

        int sum = 0;
        for (int i = 0; i < 4; i++) {
            if (dataToSend[i] < 0) sum += 0x0FF + 1;
            sum += dataToSend[i];
        }
        // The checksum is the sum of the four unsigned bytes mod 255; for enable that is 165 + 57
        // + 1 + 0 = 223.
        dataToSend[4] = (byte) (sum % 0xFF);

        return dataToSend;
    }
}
