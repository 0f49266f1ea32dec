/*
 * Builds a settings request payload: the mode byte followed by the optional data bytes.
 */
package com.pelriro.deepsdk.protocol.pack;

public class GeneralSetReq {
    public byte mode;
    public byte[] data;

    public GeneralSetReq(byte mode, byte[] data) {
        this.mode = mode;
        this.data = data;
    }

    public byte[] toBytes(){
        if (data != null){
            byte[] full = new byte[1 + data.length];
            full[0] = mode;
            System.arraycopy(data, 0, full, 1, data.length);
            return full;
        }
        // A null data array yields just the mode byte, which is the same result an empty array
        // gives.
        return new byte[]{mode};
    }
}
