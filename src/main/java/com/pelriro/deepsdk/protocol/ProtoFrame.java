/*
 * Plain holder with public, mutable fields and no equals override, so tests compare frames by
 * encoding them. The constructor keeps the caller's data array itself rather than a copy.
 */
package com.pelriro.deepsdk.protocol;

import androidx.annotation.Keep;

/**
 * One frame of the UDP protocol. The native codec encodes and decodes these fields.
 */
@Keep
public class ProtoFrame {
    public byte senderType;
    public byte senderSeq;
    public byte receiverType;
    public byte receiverSeq;
    public byte cmdSet;
    public byte cmdId;
    /**
     * Signed 16-bit: 300 fits, but a cast of 40000 gives -25536.
     */
    public short seq;
    public byte encryptionType;
    public byte cmdType;
    public boolean isResponse;
    public byte[] data;

    public ProtoFrame(byte senderType, byte senderSeq, byte receiverType, byte receiverSeq, byte cmdSet,
                      byte cmdId, short seq, byte encryptionType, byte cmdType, boolean isResponse, byte[] data) {
        this.senderType = senderType;
        this.senderSeq = senderSeq;
        this.receiverType = receiverType;
        this.receiverSeq = receiverSeq;
        this.cmdSet = cmdSet;
        this.cmdId = cmdId;
        this.seq = seq;
        this.encryptionType = encryptionType;
        this.cmdType = cmdType;
        this.isResponse = isResponse;
        this.data = data;
    }
}
