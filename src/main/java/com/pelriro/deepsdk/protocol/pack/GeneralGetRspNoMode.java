/*
 * Reads replies that have no mode byte: {1, 4, 5} gives ret 1 and data {4, 5}, and a single byte
 * gives empty data.
 */
package com.pelriro.deepsdk.protocol.pack;

import com.pelriro.deepsdk.protocol.exception.ProtocolException;

import java.util.Arrays;

public class GeneralGetRspNoMode extends GeneralGetRsp {

    /**
     * ret, then the data; mode stays 0. Empty input throws ProtocolException.
     */
    public GeneralGetRspNoMode(byte[] data) throws ProtocolException {
        if (data.length < 1)
            throw new ProtocolException("Error GeneralGetRspNoMode data.");
        ret = data[0];
        this.data = Arrays.copyOfRange(data, 1, data.length);
    }
}
