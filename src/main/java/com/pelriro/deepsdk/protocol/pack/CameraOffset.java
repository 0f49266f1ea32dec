/*
 * Holds a pair of camera crop offsets and converts them to and from a 4-byte packet, two bytes per
 * value, with Utils doing each two-byte conversion.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class CameraOffset {

    public int dx;
    public int dy;

    public CameraOffset(int dx, int dy){
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Any array that is not exactly 4 bytes is rejected; bytes 0–1 become dx and bytes 2–3 become
     * dy.
     */
    public CameraOffset(byte[] data) throws ProtocolException {
        if (data.length != 4)
            throw new ProtocolException("Error CameraOffset data.");
        dx = Utils.bytesToInt(data[0], data[1]);
        dy = Utils.bytesToInt(data[2], data[3]);
    }


    public byte[] toBytes(){
        byte[] data = new byte[4];
        data[0] = Utils.intToBytes(dx)[0];
        data[1] = Utils.intToBytes(dx)[1];
        data[2] = Utils.intToBytes(dy)[0];
        data[3] = Utils.intToBytes(dy)[1];
        return data;
    }
}
