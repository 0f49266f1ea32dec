package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class GeneralSetRsp {
    public byte ret;

    /**
     * Expects at least the ret byte. Empty input throws ProtocolException.
     */
    public GeneralSetRsp(byte[] data) throws ProtocolException {
        if (data.length < 1)
            throw new ProtocolException("Error GeneralSetRsp data.");
        ret = data[0];
    }
}
