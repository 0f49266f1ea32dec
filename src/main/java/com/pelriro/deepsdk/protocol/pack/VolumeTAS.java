/*
 * Two-byte volume payload. toBytes writes base then attn, the same order the byte[] constructor
 * reads, so a value survives a round trip. Bytes past the second are ignored.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class VolumeTAS {
    public byte base;
    public byte attn;

    public VolumeTAS(byte base, byte attn) {
        this.base = base;
        this.attn = attn;
    }

    /**
     * Expects 2 bytes: base, then attn. Fewer throws ProtocolException.
     */
    public VolumeTAS(byte[] data) throws ProtocolException {
        if (data.length < 2)
            throw new ProtocolException("Error VolumeTAS data.");
        base = data[0];
        attn = data[1];
    }

    public byte[] toBytes() {
        return new byte[]{base, attn};
    }
}
