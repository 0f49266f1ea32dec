/*
 * Builds request frames for a device protocol, sends them through a transport that subclasses
 * provide, and layers camera, focus and volume commands on top. Every frame takes its sender and
 * receiver addressing from the abstract getters and a sequence number from the DeepSDK singleton.
 * The waiting calls register the frame with the ProtocolManager singleton, send it, then block in
 * waitSync for up to 2000 for the matching reply. A send failure or a missing reply becomes a
 * ProtocolException, and in syncSet and syncGetNoMode so does a result code from 1 to 4.
 */
package com.pelriro.deepsdk.protocol;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRsp;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRspNoMode;
import com.pelriro.deepsdk.protocol.pack.GeneralSetReq;
import com.pelriro.deepsdk.protocol.pack.GeneralSetRsp;

public abstract class BaseProtoClient {

    public static final String TAG = "BaseProtoClient";

    /**
     * Subclasses call this with each received frame. It is handed to the ProtocolManager
     * singleton, which is the same object the waiting calls use in expect and waitSync.
     */
    protected void onFrame(ProtoFrame frame) {
        ProtocolManager.getInstance().onFrame(frame);
    }

    /**
     * Sync get data,no need to specify the setting of mode
     */
    protected GeneralGetRsp syncGet(byte recvType, byte cmdSet, byte cmdId) throws ProtocolException {
        // The request body is a single zero byte, which is the same as calling the mode overload
        // with mode 0.
        byte[] data = new byte[1];
        data[0] = 0;
        return syncGet(recvType, cmdSet, cmdId, data);
    }

    /**
     * Sync get data with mode parameter.
     */
    protected GeneralGetRsp syncGet(byte recvType, byte cmdSet, byte cmdId, byte mode) throws ProtocolException {
        byte[] data = new byte[1];
        data[0] = mode;
        return syncGet(recvType, cmdSet, cmdId, data);
    }

    /**
     * Raw reply bytes are parsed as GeneralGetRsp. Unlike syncSet, no result code is checked in
     * this method.
     */
    protected GeneralGetRsp syncGet(byte recvType, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        return new GeneralGetRsp(syncGetRaw(recvType, cmdSet, cmdId, data));
    }

    protected GeneralGetRspNoMode syncGetNoMode(byte recvType, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        // The ninth constructor argument is 2 on every path that waits for a reply and 0 in
        // sendNoResponse. The cast keeps only the low 8 bits of the DeepSDK sequence, so 300
        // becomes 44.
        ProtoFrame frame = new ProtoFrame(getSenderType(), getSenderSeq(), recvType, getRecvSeq(recvType), cmdSet, cmdId, (byte) DeepSDK.getInstance().getSeq(), (byte) 0, (byte) 2, false, data);
        // expect is called before sendProtoFrame, so the manager already holds this frame when the
        // reply can arrive. waitSync is then given the same frame to match its reply.
        ProtocolManager.getInstance().expect(frame);
        if (sendProtoFrame(frame)) {
            // A null return is treated as the 2000 wait having run out.
            ProtoFrame rspFrame = ProtocolManager.getInstance().waitSync(frame, 2000);
            if (rspFrame != null) {
                GeneralGetRspNoMode rsp = new GeneralGetRspNoMode(rspFrame.data);
                // Result codes 1 to 4 become exceptions with their own messages. 0 and any other
                // value fall through, and the parsed response is returned.
                switch (rsp.ret) {
                    case 1:
                        throw new ProtocolException("Response:device busy.");
                    case 2:
                        throw new ProtocolException("Response:error.");
                    case 3:
                        throw new ProtocolException("Response:command not supported.");
                    case 4:
                        throw new ProtocolException("Response:parameter error.");
                    default:
                        break;
                }
                return rsp;
            } else throw new ProtocolException("Wait for response timeout.");
        } else throw new ProtocolException("Cannot send protocol frame.");
    }


    /**
     * Returns the reply payload unparsed, leaving parsing to the caller. data may be null, as the
     * camera getters pass.
     */
    protected byte[] syncGetRaw(byte recvType, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        ProtoFrame frame = new ProtoFrame(getSenderType(), getSenderSeq(), recvType, getRecvSeq(recvType), cmdSet, cmdId, (byte) DeepSDK.getInstance().getSeq(), (byte) 0, (byte) 2, false, data);
        ProtocolManager.getInstance().expect(frame);
        if (sendProtoFrame(frame)) {
            ProtoFrame rspFrame = ProtocolManager.getInstance().waitSync(frame, 2000);
            if (rspFrame != null) {
                return rspFrame.data;
            } else throw new ProtocolException("Wait for response timeout.");
        } else throw new ProtocolException("Cannot send protocol frame.");
    }

    /**
     * Serializes req with toBytes and forwards it to the byte-array overload, so the same
     * result-code checks apply.
     */
    protected void syncSet(byte recvType, byte cmdSet, byte cmdId, GeneralSetReq req) throws ProtocolException {
        syncSet(recvType, cmdSet, cmdId, req.toBytes());
    }

    protected void syncSet(byte recvType, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        ProtoFrame frame = new ProtoFrame(getSenderType(), getSenderSeq(), recvType, getRecvSeq(recvType), cmdSet, cmdId, (byte) DeepSDK.getInstance().getSeq(), (byte) 0, (byte) 2, false, data);
        ProtocolManager.getInstance().expect(frame);
        if (sendProtoFrame(frame)) {
            ProtoFrame rspFrame = ProtocolManager.getInstance().waitSync(frame, 2000);
            if (rspFrame != null) {
                // Only the result code is read. The method returns normally when the code is not 1
                // to 4, and nothing from the reply is given back.
                GeneralSetRsp rsp = new GeneralSetRsp(rspFrame.data);
                switch (rsp.ret) {
                    case 1:
                        throw new ProtocolException("Response:device busy.");
                    case 2:
                        throw new ProtocolException("Response:error.");
                    case 3:
                        throw new ProtocolException("Response:command not supported.");
                    case 4:
                        throw new ProtocolException("Response:parameter error.");
                    default:
                        break;
                }
            } else throw new ProtocolException("Wait for response timeout.");
        } else throw new ProtocolException("Cannot send protocol frame.");
    }

    protected void sendNoResponse(byte recvType, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        // Nothing is registered with the ProtocolManager and no reply is awaited. A normal return
        // means only that sendProtoFrame accepted the frame.
        ProtoFrame frame = new ProtoFrame(getSenderType(), getSenderSeq(), recvType, getRecvSeq(recvType), cmdSet, cmdId, (byte) DeepSDK.getInstance().getSeq(), (byte) 0, (byte) 0, false, data);
        if (sendProtoFrame(frame)) {

        } else throw new ProtocolException("Cannot send protocol frame.");
    }


    protected void sendNoResponse(byte recvType, byte cmdSet, byte cmdId, GeneralSetReq generalSetReq) throws ProtocolException {
        sendNoResponse(recvType, cmdSet, cmdId, generalSetReq.toBytes());
    }

    /**
     * Builds, sends and waits exactly like syncGetRaw and returns the reply payload unparsed.
     */
    protected byte[] syncTwoWay(byte recvType, byte cmdSet, byte cmdId, byte[] data) throws ProtocolException {
        ProtoFrame frame = new ProtoFrame(getSenderType(), getSenderSeq(), recvType, getRecvSeq(recvType), cmdSet, cmdId, (byte) DeepSDK.getInstance().getSeq(), (byte) 0, (byte) 2, false, data);
        ProtocolManager.getInstance().expect(frame);
        if (sendProtoFrame(frame)) {
            ProtoFrame rspFrame = ProtocolManager.getInstance().waitSync(frame, 2000);
            if (rspFrame != null) {
                return rspFrame.data;
            } else throw new ProtocolException("Wait for response timeout.");
        } else throw new ProtocolException("Cannot send protocol frame.");
    }

    /**
     * Subclasses supply the sender's type and sequence and a receiver sequence chosen per
     * recvType. Every frame built here calls all three.
     */
    protected abstract byte getSenderSeq();

    protected abstract byte getRecvSeq(byte recvType);

    protected abstract byte getSenderType();

    /**
     * A false return means the frame was not sent, and every caller here turns that into a
     * ProtocolException.
     */
    public abstract boolean sendProtoFrame(ProtoFrame frame);

    public CameraViewPos getCameraViewPos() throws ProtocolException {
        // Camera position and offset go to receiver type 2 with command set 1. Reads use odd ids
        // (41, 43) and return raw bytes, while writes use the preceding even ids (40, 42) and do
        // not wait.
        return new CameraViewPos(syncGetRaw((byte) 2, (byte) 1, (byte) 41, null));
    }

    public void setCameraViewPos(int x, int y, int width, int height) throws ProtocolException {
        sendNoResponse((byte) 2, (byte) 1, (byte) 40, new CameraViewPos(x, y, width, height).toBytes());
    }

    public CameraOffset getCameraOffset() throws ProtocolException {
        return new CameraOffset(syncGetRaw((byte) 2, (byte) 1, (byte) 43, null));
    }

    public void setCameraOffset(int x, int y) throws ProtocolException {
        sendNoResponse((byte) 2, (byte) 1, (byte) 42, new CameraOffset(x, y).toBytes());
    }

    /**
     * The check runs before anything is sent, so 1024 throws and no frame leaves. The value is
     * packed by Utils.intToBytes into a GeneralSetReq with mode 0 and sent to receiver type 1
     * without waiting.
     */
    public void setFocusLengthNoResponse(int focus) throws ProtocolException {
        // range (0~1023)
        if (focus < 0 || focus > 1023)
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "focus", 0, 1023));
        sendNoResponse((byte) 1, (byte) 1, (byte) 35, new GeneralSetReq((byte) 0, Utils.intToBytes(focus)));
    }

    /**
     * Sends the same request as setFocusLengthNoResponse but through syncSet, so device busy or
     * parameter errors come back as exceptions.
     */
    public void setFocusLength(int focus) throws ProtocolException {
        // range (0~1023)
        if (focus < 0 || focus > 1023)
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "focus", 0, 1023));
        syncSet((byte) 1, (byte) 1, (byte) 35, new GeneralSetReq((byte) 0, Utils.intToBytes(focus)));
    }


    public int getFocusLength() throws ProtocolException {
        byte[] data = new byte[2];
        data[0] = 0;
        data[1] = 0;
        // Sends two zero bytes as the body, then combines the first two reply bytes with
        // Utils.bytesToInt. A reply shorter than two bytes throws ArrayIndexOutOfBoundsException.
        data = syncGet((byte) 1, (byte) 1, (byte) 36, data).data;
        return Utils.bytesToInt(data[0], data[1]);
    }

    /**
     * 设置为定焦模式
     *
     * @throws ProtocolException
     */
    public void setFixedFocusMode() throws ProtocolException {
        byte[] data = new byte[1];
        data[0] = 0;
        // Both focus-mode setters use command 33 with a one-byte zero body. Only the GeneralSetReq
        // mode differs: 0 here and 1 for auto focus.
        syncSet((byte) 1, (byte) 1, (byte) 33, new GeneralSetReq((byte) 0, data));
    }

    /**
     * 设置为自动对焦模式
     *
     * @throws ProtocolException
     */
    public void setAutoFocusMode() throws ProtocolException {
        byte[] data = new byte[1];
        data[0] = 0;
        syncSet((byte) 1, (byte) 1, (byte) 33, new GeneralSetReq((byte) 1, data));
    }

    /**
     * 设置音量
     *
     * @param value 范围为 0~15
     * @throws ProtocolException
     */
    public void setVolume(int value) throws ProtocolException {
        if (value < 0 || value > 15) {
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "volume", 0, 15));
        }
        byte[] data = new byte[1];
        // The range check above guarantees the value fits in one byte. It is sent with mode 1
        // without waiting, so a device rejection is not reported.
        data[0] = (byte) value;
        sendNoResponse((byte) 2, (byte) 1, (byte) 29, new GeneralSetReq((byte) 1, data));
    }

    /**
     * 获取音量
     *
     * @return 范围为 0~15
     * @throws ProtocolException
     */
    public int getVolume() throws ProtocolException {
        // Requests command 30 with mode 1 and returns the first reply byte. As a signed byte, a
        // value above 127 would come back negative, but 0 to 15 passes unchanged.
        return syncGet((byte) 2, (byte) 1, (byte) 30, (byte) 1).data[0];
    }

    public void mute() throws ProtocolException {
        // Uses the same command 29 as setVolume, but with mode 4 and no body, and waits through
        // syncSet, so device errors are thrown.
        syncSet((byte) 2, (byte) 1, (byte) 29, new GeneralSetReq((byte) 4, null));
    }
}
