/*
 * Carries protocol frames and raw bytes over UDP through one shared instance whose role comes from
 * DeepSDK.isHost: a host binds port 19600, any other side binds a free port and sends to 19600.
 * start() opens the socket and a receive thread that feeds each datagram to nativeDecode. Outgoing
 * frames go to nativeSend, and raw bytes go out through SendRunnable on DeepSDK's posted
 * runnables. Native code hands frames back through callFromNative to the inherited onFrame. The
 * private set/get helpers build requests for the inherited syncSet and syncGet, and
 * initCameraFocus wraps one such exchange between start() and stop().
 */
package com.pelriro.deepsdk.io.socket;

import android.util.Log;

import androidx.annotation.Keep;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.io.wireless.NetworkManager;
import com.pelriro.deepsdk.protocol.BaseProtoClient;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRsp;
import com.pelriro.deepsdk.protocol.pack.GeneralSetReq;
import com.pelriro.deepsdk.protocol.pack.VolumeTAS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpManager extends BaseProtoClient {

    static {
        System.loadLibrary("deepsdk");
    }

    public static final String TAG = "UdpManager";
    public static final int MCU_PORT = 19500;
    public static final int HOST_PORT = 19600;

    private static final Singleton<UdpManager> instance = new Singleton<UdpManager>() {
        @Override
        protected UdpManager create() {
            return new UdpManager();
        }
    };

    private RecvThread recvThread;

    private DatagramSocket socket;
    /**
     * 0 lets the system pick a free port; start() overwrites it with the port actually bound,
     * which registerIp reports.
     */
    private int localPort = 0;
    private int remotePort;
    private String remoteIp;
    /**
     * 2 on a host, 3 elsewhere; fixed when the single instance is built.
     */
    private final byte senderType;

    private UdpManager() {
        // The native side gets the role before any frame is sent or decoded.
        nativeInit(DeepSDK.isHost);
        senderType = (byte) (DeepSDK.isHost ? 2 : 3);
        remoteIp = null;
    }

    public static UdpManager getInstance() {
        return instance.get();
    }

    private native void nativeInit(boolean isHost);

    private native boolean nativeSend(ProtoFrame frame);

    @Keep
    private void callFromNative(ProtoFrame frame) {
        onFrame(frame);
    }

    @Override
    public boolean sendProtoFrame(ProtoFrame frame) {
        // The order of the checks matters: socket is read only once a thread exists, and start()
        // assigns socket before it creates a thread. The frame is passed to nativeSend even when
        // the restart fails.
        if (recvThread == null || !recvThread.isAlive() || socket.isClosed()) {
            Log.i(TAG, "sendProtoFrame: udp thread not alive");
            Log.e(TAG, "sendProtoFrame: udp thread start =" + start());
        }
        return nativeSend(frame);
    }

    @Override
    protected byte getSenderSeq() {
        return 0x01;
    }

    @Override
    protected byte getSenderType() {
        return senderType;
    }

    @Override
    protected byte getRecvSeq(byte recvDest) {
        // Destinations 2 and 3 get sequence 1; 0 and every other value get 0.
        switch (recvDest) {
            case 2:
            case 3:
                return 0x01;
            case 0:
                return 0x00;
            default:
                return 0x00;
        }
    }

    public boolean start() {
        // A host binds 19600 and keeps its current remotePort. Any other side binds localPort (0
        // at first, afterwards the port it bound before) and sends to 19600.
        if (DeepSDK.isHost) {
            localPort = HOST_PORT;
        } else {
            remotePort = HOST_PORT;
        }

        // A running old thread is shut down first; its shutdown closes the current socket and
        // waits, so the new socket never shares a receive loop with the old one.
        if (recvThread != null && recvThread.isRunning()) {
            recvThread.shutdown();
        }

        try {
            socket = new DatagramSocket(localPort);
            // Reads back the port actually bound, so a request for 0 becomes the system-chosen
            // port.
            localPort = socket.getLocalPort();
            recvThread = new RecvThread();
            recvThread.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start: failed :" + e.getMessage());
            // On failure stop() clears remoteIp and any running thread, so the next raw send falls
            // back to broadcast.
            stop();
            return false;
        }
    }

    public void stop() {
        // A thread that already left its loop after an IOException stays referenced here;
        // sendProtoFrame's isAlive check still sees it as dead and restarts.
        if (recvThread != null && recvThread.isRunning()) {
            recvThread.shutdown();
            recvThread = null;
        }
        // With no registered address, SendRunnable sends to the broadcast address.
        remoteIp = null;
    }

    public void registerRemoteIp(String ipAndPort) {
        String[] addr = ipAndPort.split(":");
        if (addr.length == 2) {
            remoteIp = addr[0];
            remotePort = Integer.parseInt(addr[1]);
        }
    }

    public void write(byte[] data, boolean isLocal) {
        // Bytes are dropped, not queued, when no receive thread is alive; the send itself runs
        // later on DeepSDK's posted runnable, off the caller's thread.
        if (recvThread != null && recvThread.isAlive()) {
            DeepSDK.getInstance().postRunnable(new SendRunnable(data, isLocal));
        }
    }

    private class SendRunnable implements Runnable {
        private byte[] data;
        private boolean isLocal;

        public SendRunnable(byte[] data, boolean isLocal) {
            this.data = data;
            this.isLocal = isLocal;
        }

        @Override
        public void run() {
            DatagramPacket sendPacket;
            try {
                // Only a host with isLocal set sends to the local MCU port 19500; all other sends
                // go to remotePort, at the registered address or at the Wi-Fi broadcast address.
                if (DeepSDK.isHost && isLocal) { //send to mcu
                    Log.i(TAG, "send to " + InetAddress.getLocalHost().toString() + ":" + MCU_PORT);
                    sendPacket = new DatagramPacket(data, data.length, InetAddress.getLocalHost(), MCU_PORT);
                } else { //mobile,other host
                    if (remoteIp == null) {
                        sendPacket = new DatagramPacket(data, data.length, NetworkManager.getInstance().getBroadcastAddress(), remotePort);
                    } else {
                        Log.i(TAG, "send to " + remoteIp + ":" + remotePort);
                        sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(remoteIp), remotePort);
                    }
                }
                socket.send(sendPacket);
            } catch (IOException e) {
                Log.e(TAG, "sendThread error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private class RecvThread extends Thread {
        private boolean running = true;

        public RecvThread() {
            super();
        }

        private native void nativeStart();

        private native void nativeStop();

        private native void nativeDecode(byte[] data, int len);

        @Override
        public void run() {
            nativeStart();
            // Datagrams longer than 2048 bytes are cut to the buffer. The same packet and buffer
            // are reused, so nativeDecode gets only the first getLength() bytes of each datagram.
            byte[] buf = new byte[2048];
            DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
            while (running) {
                try {
                    socket.receive(recvPacket);
                    nativeDecode(recvPacket.getData(), recvPacket.getLength());
                } catch (IOException e) {
                    e.printStackTrace();
                    running = false;
                }
            }
            nativeStop();
        }

        /**
         * The socket is closed first so a blocked receive returns at once; returns once the
         * thread has left, so its socket and its native stop are done before a restart.
         */
        public void shutdown() {
            if (socket != null) {
                socket.close();
            }
            running = false;
            try {
                // A restart from this thread's own send has nothing to wait for.
                if (this != Thread.currentThread()) join();
            } catch (InterruptedException e) {
            }
        }

        public boolean isRunning() {
            return running;
        }
    }

    private void setVolumeConfig(byte localBase, byte localAttn) throws ProtocolException {
        // base must be 0..5; attn is a byte, so rejecting negatives alone keeps it within 0..127.
        if (localBase < 0 || localBase > 0x05) {
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "base", 0, 5));
        } else if (localAttn < 0) {
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "attn", 0, 127));
        }
        syncSet((byte) 0, (byte) 1, (byte) 0x1D, new GeneralSetReq((byte) 0x05, new VolumeTAS(localBase, localAttn).toBytes()));
    }

    private VolumeTAS getVolumeConfig() throws ProtocolException {
        GeneralGetRsp rsp = syncGet((byte) 0, (byte) 1, (byte) 0x1E, (byte) 0x05);
        return new VolumeTAS(rsp.data);
    }

    private void setGain(int value) throws ProtocolException {
        // Accepts 28..128 (0x1C..0x80).
        if (value < 0x1C || value > 0x80) {
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "value", 0x1C, 0x80));
        }
        syncSet((byte) 0, (byte) 1, (byte) 0x1F, new GeneralSetReq((byte) 0x06, Utils.intToBytes(value)));
    }

    private int getGain() throws ProtocolException {
        GeneralGetRsp rsp = syncGet((byte) 0, (byte) 1, (byte) 0x20, (byte) 0x06);
        // The value is rebuilt from the first two response bytes; a reply shorter than two bytes
        // throws ArrayIndexOutOfBoundsException.
        return Utils.bytesToInt(rsp.data[0], rsp.data[1]);
    }

    private void setExposure(int value) throws ProtocolException {
        // Accepts 256..1752 (0x100..0x6D8). It shares command 0x1F with setGain and differs only
        // in the field byte, 0x05 against 0x06.
        if (value < 0x100 || value > 0x6D8) {
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "value", 0x100, 0x6D8));
        }
        syncSet((byte) 0, (byte) 1, (byte) 0x1F, new GeneralSetReq((byte) 0x05, Utils.intToBytes(value)));
    }

    private int getExposure() throws ProtocolException {
        GeneralGetRsp rsp = syncGet((byte) 0, (byte) 1, (byte) 0x20, (byte) 0x05);
        return Utils.bytesToInt(rsp.data[0], rsp.data[1]);
    }

    // payload: 0x00, parameter slot (index + 8) as two bytes, value as two bytes
    private void setCameraParam(int index, int param) throws ProtocolException {
        if (index < 0 || index > 8) {
            throw new ProtocolException(String.format("Illegal parameter:%s,Out of range %d to %d.", "index", 0, 8));
        }
        // Index 0..8 maps to slot 8..16, so index 3 is sent as slot 11.
        byte[] iBytes = Utils.intToBytes(index + 8);
        byte[] pBytes = Utils.intToBytes(param);
        syncSet((byte) 0, (byte) 0, (byte) 0x05, new GeneralSetReq((byte) 0x01, new byte[]{0x00, iBytes[0], iBytes[1], pBytes[0], pBytes[1]}));
    }

    // each parameter in the response takes two bytes
    private int getCameraParam(int index) throws ProtocolException {
        GeneralGetRsp rsp = syncGetNoMode((byte) 0, (byte) 0, (byte) 0x06, new byte[]{0x08, 0x00, 0x08, 0x00});
        // Index n reads bytes 2n and 2n+1, so index 3 reads bytes 6 and 7; the reply length bounds
        // which index can be read.
        return Utils.bytesToInt(rsp.data[2 * index], rsp.data[2 * index + 1]);
    }

    public void initCameraFocus() {
        // The socket is opened only for this exchange. A ProtocolException, or a short reply's
        // index exception, is caught, so stop() still runs.
        start();
        try {
            setFixedFocusMode();
            int focusLen = getCameraParam(0);
            // Readings outside 0..1023 fall back to 600, so a reading of 2000 is sent to
            // setFocusLength as 600.
            if (focusLen < 0 || focusLen > 1023) {
                Log.e(TAG, "initCameraFocus: no valid param.");
                focusLen = 600;
            }
            setFocusLength(focusLen);
            Log.i(TAG, "initCameraFocus: success");
        } catch (ProtocolException | RuntimeException e) {
            Log.e(TAG, "initCameraFocus: " + e.getMessage());
        }
        stop();
    }

    public String registerIp() throws ProtocolException {
        // Sends this side's Wi-Fi address and bound port as "ip:port", the same form that
        // registerRemoteIp splits. The reply bytes become a String in the platform default
        // charset.
        byte[] rsp = syncTwoWay((byte) 2, (byte) 0, (byte) 0x80, (NetworkManager.getInstance().getLocalIpAddress() + ":" + localPort).getBytes());
        return new String(rsp);
    }


}
