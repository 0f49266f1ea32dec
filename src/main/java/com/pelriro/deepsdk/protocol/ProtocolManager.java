/*
 * Routes protocol frames for the SDK as a process-wide singleton. onFrame handles a frame
 * addressed to the local type, and on the host it forwards any other frame over Bluetooth or UDP.
 * Incoming requests go to buildResponse, which runs the command and returns an ack or a reply;
 * sendFrame sends it over the link named by the request's receiverSeq. Replies to this side's own
 * requests are matched against pendingFrames, stored, and the task waiting in waitSync or
 * waitAsync is woken. Status pushes update a shared version, which a timer hands to
 * StatusCallbacks with tag 1.
 */
package com.pelriro.deepsdk.protocol;

import android.util.Log;

import androidx.annotation.Nullable;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.CallbackTask;
import com.pelriro.deepsdk.common.CancellableCallbackTask;
import com.pelriro.deepsdk.common.CommandCallback;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.io.bluetooth.BluetoothManager;
import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.io.wireless.NetworkManager;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;
import com.pelriro.deepsdk.protocol.pack.WifiAccess;
import com.pelriro.deepsdk.system.AudioManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProtocolManager {
    public static final String TAG = "ProtocolManager";

    /**
     * Both values are used only to schedule the status timer in the constructor: it first runs
     * after 1000 ms and then every 2000 ms.
     */
    public static final int TIMEOUT_INTERVAL = 2000;
    public static final int TIMEOUT_DELAY = 1000;

    private static final Singleton<ProtocolManager> instance = new Singleton<ProtocolManager>() {
        @Override
        protected ProtocolManager create() {
            return new ProtocolManager();
        }
    };

    public static ProtocolManager getInstance() {
        return instance.get();
    }

    /**
     * Identifies a pending request by all eight header fields, and equals and hashCode use every
     * one of them, so a map entry is shared only by requests with identical headers.
     */
    public static class FrameKey {
        public byte senderType;                 // the type of the sender
        public byte senderSeq;                  // the sequence of the sender (0: Bluetooth, 1: WLAN)
        public byte receiverType;               // the type of the receiver
        public byte receiverSeq;                // the sequence of the receiver (0: Bluetooth, 1: WLAN)
        public byte cmdSet;                     // the command set
        public byte cmdId;                      // the command id
        public byte encryptionType;             // the encryption type of the data
        public byte cmdType;

        public FrameKey(byte senderType, byte senderSeq, byte receiverType, byte receiverSeq, byte cmdSet,
                        byte cmdId, byte encryptionType, byte cmdType) {
            this.senderType = senderType;
            this.senderSeq = senderSeq;
            this.receiverType = receiverType;
            this.receiverSeq = receiverSeq;
            this.cmdSet = cmdSet;
            this.cmdId = cmdId;
            this.encryptionType = encryptionType;
            this.cmdType = cmdType;
        }

        public FrameKey(ProtoFrame frame) {
            senderType = frame.senderType;
            senderSeq = frame.senderSeq;
            receiverType = frame.receiverType;
            receiverSeq = frame.receiverSeq;
            cmdSet = frame.cmdSet;
            cmdId = frame.cmdId;
            encryptionType = frame.encryptionType;
            cmdType = frame.cmdType;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof FrameKey)) {
                return false;
            }

            FrameKey frameKey = (FrameKey) o;
            return frameKey.senderType == senderType
                    && frameKey.senderSeq == senderSeq
                    && frameKey.receiverType == receiverType
                    && frameKey.receiverSeq == receiverSeq
                    && frameKey.cmdSet == cmdSet
                    && frameKey.cmdId == cmdId
                    && frameKey.encryptionType == encryptionType
                    && frameKey.cmdType == cmdType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(senderType, senderSeq, receiverType, receiverSeq, cmdSet, cmdId, encryptionType, cmdType);
        }

        /**
         * Tells whether frame answers the request this key was built from. The sender and receiver
         * types must appear swapped, and cmdSet, cmdId and encryption type must be equal; the seq
         * fields and cmdType are not compared. For example, a key with senderType 3, receiverType
         * 2, cmdSet 1 and cmdId 40 matches a frame with senderType 2, receiverType 3, cmdSet 1 and
         * cmdId 40.
         */
        public boolean isKeyTo(ProtoFrame frame) {
            if (senderType == frame.receiverType
                    && receiverType == frame.senderType
                    && cmdSet == frame.cmdSet
                    && cmdId == frame.cmdId
                    && encryptionType == frame.encryptionType) {
                return true;
            }
            return false;
        }
    }

    /**
     * dispatchFrame fills this slot with the reply. The object is also the monitor that the
     * waiting task waits on and that dispatchFrame notifies.
     */
    public static class FrameValue {
        public CancellableCallbackTask task;
        public ProtoFrame protoFrame;

        public FrameValue(CancellableCallbackTask task, ProtoFrame frame) {
            this.task = task;
            protoFrame = frame;
        }
    }

    /**
     * Set by registerLocalType. Until then they keep their defaults, false and 0, so only frames
     * with receiverType 0 count as local.
     */
    private boolean isHost;
    private byte localType;

    /**
     * Each entry is added by expect, waitSync or waitAsync, and the waiting task removes it after
     * it wakes or times out.
     */
    private Map<FrameKey, FrameValue> pendingFrames = new ConcurrentHashMap<>();
    private Set<StatusCallback> callbacks = new CopyOnWriteArraySet<>();

    private ProtocolTask protocolTask;

    /**
     * analyzeStatusPush writes version and the timer task reads it.
     */
    private Status status;

    public static class Status {
        public byte version;
    }

    private Timer timer;

    private ProtocolManager() {
        status = new Status();
        timer = new Timer();
        // On each tick, gives the current version to every callback with tag 1 whose update flag
        // was set since the previous tick. checkUpdate clears the flag, so several pushes within
        // one tick lead to a single onValue call with the latest version.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Iterator<StatusCallback> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    StatusCallback nextCallback = iterator.next();
                    if (nextCallback.tag == 1 && nextCallback.checkUpdate()) {
                        nextCallback.onValue(status.version);
                    }
                }
            }
        }, TIMEOUT_DELAY, TIMEOUT_INTERVAL);
    }

    /**
     * Chooses the link from the frame's own senderSeq; for replies built here, that is the
     * request's receiverSeq. Any other value sends nothing and returns false.
     */
    private boolean sendFrame(ProtoFrame frame) {
        // 0: Bluetooth, 1: WLAN
        if (frame.senderSeq == 0) {
            return BluetoothManager.getInstance().sendProtoFrame(frame);
        } else if (frame.senderSeq == 1) {
            return UdpManager.getInstance().sendProtoFrame(frame);
        } else {
            return false;
        }
    }

    private void dispatchFrame(ProtoFrame frame) {
        if (frame.isResponse) {
            // status push
            if (frame.cmdSet == 0 && frame.cmdId == -15) {
                analyzeStatusPush(frame.data);
                return;
            }
            // Every pending entry is checked, so one reply fills all requests that match it under
            // isKeyTo. A reply is stored only when it has cmdType 0 and its request has a nonzero
            // cmdType.
            Iterator<Map.Entry<FrameKey, FrameValue>> iterator = pendingFrames.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<FrameKey, FrameValue> entry = iterator.next();
                if (entry.getKey().isKeyTo(frame)) {
                    if (frame.cmdType == 0) {
                        if (entry.getKey().cmdType == 0) {
                            Log.i(TAG, "analyze error:cannot find request frame of the ack received");
                        } else {
                            FrameValue frameValue = entry.getValue();
                            frameValue.protoFrame = frame;
                            entry.setValue(frameValue);
                            // notify is called while holding the monitor of the same FrameValue
                            // that the waiting task waits on.
                            synchronized (frameValue) {
                                frameValue.notify();
                            }
                        }
                    } else {
                        Log.i(TAG, "analyze: error: response frame should not request ack.");
                    }

                }
            }
        } else {
            // A null result from buildResponse means no reply is sent.
            ProtoFrame responseFrame = buildResponse(frame);
            if (responseFrame != null) {
                sendFrame(responseFrame);
            }
        }
    }

    /**
     * Works in two steps. First the switch runs the command and either sets data, for commands
     * that read a value, or sets shouldResponse, for commands that only act. Then cmdType decides
     * the reply: 1 always gets an ack, 2 gets a reply when data or shouldResponse is set, and any
     * other value gets none. An unknown cmdSet or cmdId runs nothing.
     */
    private ProtoFrame buildResponse(ProtoFrame frame) {
        boolean shouldResponse = false;
        byte[] data = null;

        if (frame.cmdSet == 0) {
            switch (frame.cmdId) {
                case 1: {
                    data = new byte[1];
                    data[0] = 123;
                    break;
                }
                case -128: {
                    // Replies with the local IP address as bytes, and registers with UdpManager
                    // the sender IP taken from the request data as a string.
                    data = NetworkManager.getInstance().getLocalIpAddress().getBytes();
                    UdpManager.getInstance().registerRemoteIp(new String(frame.data));
                    break;
                }
                case -127: {
                    data = new byte[1];
                    // One byte: 1 if Wi-Fi is enabled, otherwise 0.
                    data[0] = (byte) (NetworkManager.getInstance().isWifiEnabled() ? 1 : 0);
                    break;
                }
                case -126: {
                    shouldResponse = true;
                    NetworkManager.getInstance().enableWifi();
                    break;
                }
                case -125: {
                    shouldResponse = true;
                    NetworkManager.getInstance().disableWifi();
                    break;
                }
                case -124: {
                    // shouldResponse is set before parsing, so a cmdType 2 request still gets
                    // status 0 when WifiAccess parsing or connect throws; the error is only
                    // logged.
                    shouldResponse = true;
                    try {
                        WifiAccess access = new WifiAccess(frame.data);
                        NetworkManager.getInstance().connect(access);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                }
            }
        } else if (frame.cmdSet == 1) {
            switch (frame.cmdId) {
                case 29: {
                    shouldResponse = true;

                    // data[0] chooses the action: 1 sets the volume percentage from data[1], 2
                    // calls adjustVolume(true), 3 calls adjustVolume(false) and 4 mutes. Any other
                    // value does nothing but is still answered with status 0.
                    if (frame.data[0] == 1) {
                        AudioManager.getInstance().setPercentageVolume(frame.data[1]);
                    } else if (frame.data[0] == 2) {
                        AudioManager.getInstance().adjustVolume(true);
                    } else if (frame.data[0] == 3) {
                        AudioManager.getInstance().adjustVolume(false);
                    } else if (frame.data[0] == 4) {
                        AudioManager.getInstance().mute();
                    }
                    break;
                }
                case 30: {
                    // Only a query whose data[0] is 1 gets a reply: the bytes 0 and 1 followed by
                    // the real volume cast to a byte. Any other first byte leaves data null, so no
                    // reply is sent.
                    if(frame.data[0] == 1){
                        data = new byte[3];
                        data[0] = 0;
                        data[1] = 1;
                        data[2] = (byte)AudioManager.getInstance().getRealVolume();
                    }
                    break;
                }
                case 40: {
                    // With no ProtocolTask registered, shouldResponse stays false and a cmdType 2
                    // camera command gets no reply. As in the Wi-Fi case, a parse error is logged
                    // but still answered with status 0.
                    if (protocolTask != null) {
                        shouldResponse = true;
                        try {
                            CameraViewPos pos = new CameraViewPos(frame.data);
                            protocolTask.setCameraViewPos(pos);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    break;
                }
                case 41: {
                    if (protocolTask != null) {
                        // If the task returns a null position, data stays null and no reply is
                        // sent.
                        CameraViewPos pos = protocolTask.getCameraViewPos();
                        if (pos != null) {
                            data = pos.toBytes();
                        }
                    }
                    break;
                }
                case 42: {
                    if (protocolTask != null) {
                        shouldResponse = true;
                        try {
                            CameraOffset offset = new CameraOffset(frame.data);
                            protocolTask.setCameraOffset(offset);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    break;
                }
                case 43: {
                    if (protocolTask != null) {
                        CameraOffset offset = protocolTask.getCameraOffset();
                        if (offset != null) {
                            data = offset.toBytes();
                        }
                    }
                    break;
                }
            }
        }

        // A frame that asks for an ack gets a fixed one-byte ack with value 1 and a fresh sequence
        // number from DeepSDK. Any data computed above is dropped, although the command has
        // already run. Sender and receiver are swapped, and the request's receiverSeq becomes the
        // reply's senderSeq.
        if (frame.cmdType == 1) {
            byte [] ackData = new byte[1];
            ackData[0] = 1;
            return new ProtoFrame(localType,
                    frame.receiverSeq,
                    frame.senderType,
                    frame.senderSeq,
                    frame.cmdSet,
                    frame.cmdId,
                    DeepSDK.getInstance().getSeq(),
                    (byte) 0, (byte) 1, true, ackData);
        }

        if (frame.cmdType == 2) {
            // A set request carried out answers with status 0.
            if (data == null && shouldResponse) {
                data = new byte[]{0};
            }
            if (data != null) {
                // Unlike the ack, this reply reuses the request's seq instead of taking a new one.
                return new ProtoFrame(localType,
                        frame.receiverSeq,
                        frame.senderType,
                        frame.senderSeq,
                        frame.cmdSet,
                        frame.cmdId,
                        frame.seq,
                        (byte) 0,
                        (byte) 0,
                        true,
                        data);
            } else {
                Log.i(TAG, "no data to response");
            }
        } else if(frame.cmdType == 0){
            if(!shouldResponse){
                Log.i(TAG, "receive a frame but do nothing");
            }
        }

        return null;
    }

    /**
     * changed compares the push against the version stored before it. The new version is stored
     * only inside the loop, so when no callback has tag 1 it is not kept. Example: with 3 stored,
     * a push of 4 marks each tag 1 callback updated with changed true and stores 4; a second push
     * of 4 then gives changed false.
     */
    private void analyzeStatusPush(byte[] data) {
        if (data != null && data.length > 0) {
            boolean changed = status.version != data[0];
            Iterator<StatusCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                StatusCallback nextCallback = iterator.next();
                if (nextCallback.tag == 1) {
                    nextCallback.update(changed);
                    status.version = data[0];
                }
            }
        } else {
            Log.i(TAG, "analyzeStatusPush: get empty push data");
        }
    }

    /**
     * Frames for the local type are handled here. Frames for other types are forwarded only when
     * this side is the host, and dropped otherwise.
     */
    public void onFrame(ProtoFrame frame) {
        if (frame.receiverType == localType) {
            dispatchFrame(frame);
        } else if (isHost) {
            // forward frames addressed to the client
            if(frame.receiverType == 3){
                if (frame.receiverSeq == 0) {
                    if(BluetoothManager.getInstance().isReady()){
                        BluetoothManager.getInstance().sendProtoFrame(frame);
                    } else {
                        Log.i(TAG, "get frame supposed to user bluetooth, but its not enabled");
                        UdpManager.getInstance().sendProtoFrame(frame);
                    }
                } else if (frame.receiverSeq == 1) {
                    UdpManager.getInstance().sendProtoFrame(frame);
                }
            } else {
                UdpManager.getInstance().sendProtoFrame(frame);
            }
        }
    }

    /**
     * Registers a request before it is sent, so that a reply arriving before waitSync starts
     * waiting is kept for it.
     */
    public void expect(ProtoFrame frame) {
        // Uses put, so any earlier entry with the same key is replaced by an empty one.
        pendingFrames.put(new FrameKey(frame), new FrameValue(null, null));
    }

    /**
     * Returns the reply, or null if none arrived within timeout ms, and removes the entry in both
     * cases. The wait runs inside a CallbackTask handed to DeepSDK.waitTask, and its result is
     * returned.
     */
    public ProtoFrame waitSync(ProtoFrame frame, int timeout) {
        FrameKey key = new FrameKey(frame);

        // expect() may have registered the request before it was sent.
        pendingFrames.putIfAbsent(key, new FrameValue(null, null));
        // pending is the object that dispatchFrame fills and notifies, whether expect created it
        // or it was just added.
        FrameValue pending = pendingFrames.get(key);

        return DeepSDK.getInstance().waitTask(new CallbackTask(() -> {
            synchronized (pending) {
                try {
                    // The wait is skipped if the reply is already stored. An interrupt ends the
                    // wait early and, like a timeout, leads to returning whatever is stored, which
                    // may be null.
                    if (pending.protoFrame == null) pending.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            FrameValue value = pendingFrames.remove(key);
            if (value != null) {
                return value.protoFrame;
            }
            return null;
        }, null));
    }

    /**
     * Like waitSync, but the reply, or null after timeout ms, goes to callback through
     * DeepSDK.postCallbackTask. The entry is added here with put, so a reply that arrives before
     * this call is not kept for it.
     */
    public void waitAsync(ProtoFrame frame, int timeout, CommandCallback callback) {
        FrameKey key = new FrameKey(frame);

        FrameValue pending = new FrameValue(null, null);
        pendingFrames.put(key, pending);

        DeepSDK.getInstance().postCallbackTask(new CallbackTask(() -> {
            synchronized (pending) {
                try {
                    if (pending.protoFrame == null) pending.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            FrameValue value = pendingFrames.remove(key);
            if (value != null) {
                return value.protoFrame;
            }
            return null;
        }, callback));
    }

    /**
     * Must run before frames arrive: onFrame compares receiverType with localType, and every reply
     * uses localType as its sender.
     */
    public void registerLocalType(boolean isHost) {
        this.isHost = isHost;
        // 2: host, 3: client
        localType = (byte) (isHost ? 2 : 3);
    }

    public boolean isHost(){
        return isHost;
    }

    /**
     * Only callbacks with tag 1 are given status updates.
     */
    public void registerStatusCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterStatusCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Camera commands 40 to 43 reach a task only while one is set. Without a task they produce no
     * reply data.
     */
    public void enableProtocol(ProtocolTask task) {
        protocolTask = task;
    }

    public void disableProtocol() {
        protocolTask = null;
    }

    /**
     * The get methods serve cmdId 41 and 43. The set methods serve 40 and 42, using data parsed
     * from the request.
     */
    public interface ProtocolTask {
        CameraViewPos getCameraViewPos();

        void setCameraViewPos(CameraViewPos pos);

        CameraOffset getCameraOffset();

        void setCameraOffset(CameraOffset pos);
    }
}
