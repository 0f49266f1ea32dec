/*
 * Splits a get reply: {0, 3, 7, 8} gives ret 0, mode 3 and data {7, 8}.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.protocol.exception.ProtocolException;

import java.util.Arrays;

public class GeneralGetRsp {
    public byte ret;
    public byte mode;
    public byte[] data;

    /**
     * Lets subclasses parse another layout without the two-byte check.
     */
    protected GeneralGetRsp() {
    }

    /**
     * ret, then mode, then the data. Fewer than 2 bytes throws ProtocolException.
     */
    public GeneralGetRsp(byte[] data) throws ProtocolException {
        if (data.length < 2)
            throw new ProtocolException("Error GeneralGetRsp data.");
        ret = data[0];
        mode = data[1];
        // Exactly two bytes leaves data empty, not null.
        this.data = Arrays.copyOfRange(data, 2, data.length);
    }
}
