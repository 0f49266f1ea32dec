/*
 * Holds a rectangle as x, y, w and h and converts it to and from an 8-byte packet, two bytes per
 * field in that order, with Utils doing each two-byte conversion.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class CameraViewPos {

    public int x;
    public int y;
    public int w;
    public int h;

    public CameraViewPos(int x, int y, int w, int h){
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Only an array of exactly 8 bytes is accepted; a null array fails at the length check with a
     * NullPointerException rather than a ProtocolException.
     */
    public CameraViewPos(byte[] data) throws ProtocolException {
        if (data.length != 8)
            throw new ProtocolException("Error CameraViewPos data.");
        x = Utils.bytesToInt(data[0], data[1]);
        y = Utils.bytesToInt(data[2], data[3]);
        w = Utils.bytesToInt(data[4], data[5]);
        h = Utils.bytesToInt(data[6], data[7]);
    }

    /**
     * Only elements 0 and 1 of each intToBytes result are kept, so each field takes two bytes.
     */
    public byte[] toBytes(){
        byte[] data = new byte[8];
        data[0] = Utils.intToBytes(x)[0];
        data[1] = Utils.intToBytes(x)[1];
        data[2] = Utils.intToBytes(y)[0];
        data[3] = Utils.intToBytes(y)[1];
        data[4] = Utils.intToBytes(w)[0];
        data[5] = Utils.intToBytes(w)[1];
        data[6] = Utils.intToBytes(h)[0];
        data[7] = Utils.intToBytes(h)[1];
        return data;
    }
}
