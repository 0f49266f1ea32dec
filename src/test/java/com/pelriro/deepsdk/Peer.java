/*
 * Plays the other end of the robot's UDP link: a loopback DatagramSocket that sends and receives
 * ProtoFrames in wire form. It also has helpers that build request and reply frames, fake a
 * loopback Wi-Fi connection through Robolectric shadows, and record CommandCallback results. A
 * wire frame is 0xAA, then a two-byte little-endian total length, eleven header bytes, the data
 * and a one-byte checksum. encode writes this form and decode reads it back.
 */
package com.pelriro.deepsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelriro.deepsdk.common.CommandCallback;
import com.pelriro.deepsdk.protocol.ProtoFrame;

import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** A raw UDP end on loopback that speaks frames in the layout of src/main/cpp/codec.h. */
public class Peer implements AutoCloseable {
    public final DatagramSocket socket;
    /**
     * Set by each successful receiveBytes, and volatile so that a thread reading it sees the
     * latest value.
     */
    public volatile InetSocketAddress lastSender;

    /** Port 0 picks a free one; 19600 is bound on all addresses so loopback broadcasts arrive. */
    public Peer(int port) throws IOException {
        socket = port == 0 ? new DatagramSocket(0, InetAddress.getLoopbackAddress()) : new DatagramSocket(port);
    }

    /** Wi-Fi on loopback (127.0.0.1/8), so broadcasts go to 127.255.255.255 and stay here. */
    public static void loopbackWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f;
        dhcpInfo.netmask = 0x000000ff;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /**
     * Sender and receiver sequence numbers are fixed at 1, the frame sequence at 7 and encryption
     * at 0; the int arguments are narrowed to bytes.
     */
    public static ProtoFrame frame(int sender, int receiver, int cmdSet, int cmdId, int cmdType, boolean response, byte[] data) {
        return new ProtoFrame((byte) sender, (byte) 1, (byte) receiver, (byte) 1, (byte) cmdSet, (byte) cmdId,
                (short) 7, (byte) 0, (byte) cmdType, response, data);
    }

    /** The answer to a request: sender and receiver swapped, response flag, cmd type 0. */
    public static ProtoFrame reply(ProtoFrame request, byte[] data) {
        // The request's seq is kept, so the reply carries the same sequence number.
        return new ProtoFrame(request.receiverType, request.receiverSeq, request.senderType, request.senderSeq,
                request.cmdSet, request.cmdId, request.seq, (byte) 0, (byte) 0, true, data);
    }

    public static byte[] encode(ProtoFrame f) {
        byte[] data = f.data == null ? new byte[0] : f.data;
        byte[] out = new byte[15 + data.length];
        out[0] = (byte) 0xAA;
        // The length counts the whole frame, including the start byte and the checksum: empty data
        // gives 15, stored as 15 then 0.
        out[1] = (byte) out.length;
        out[2] = (byte) (out.length >> 8);
        byte[] header = {f.senderType, f.senderSeq, f.receiverType, f.receiverSeq, f.cmdSet, f.cmdId,
                (byte) f.seq, (byte) (f.seq >> 8), f.encryptionType, f.cmdType, (byte) (f.isResponse ? 1 : 0)};
        System.arraycopy(header, 0, out, 3, header.length);
        // The data starts after the start byte, the two length bytes and the eleven header bytes.
        System.arraycopy(data, 0, out, 14, data.length);
        int sum = 0;
        // The checksum is the low byte of the unsigned sum of every byte before it.
        for (int i = 0; i < out.length - 1; i++) {
            sum += out[i] & 0xFF;
        }
        out[out.length - 1] = (byte) sum;
        return out;
    }

    /** The frames of a datagram, which this side sends whole and valid. */
    public static List<ProtoFrame> decode(byte[] buf, int len) {
        List<ProtoFrame> frames = new ArrayList<>();
        for (int pos = 0; pos + 15 <= len; ) {
            // Each frame's length field gives the step to the next frame: with two data bytes n is
            // 17, the data is bytes 14 and 15, the checksum at 16 is left out, and the next frame
            // starts 17 bytes on.
            int n = (buf[pos + 1] & 0xFF) | (buf[pos + 2] & 0xFF) << 8;
            frames.add(new ProtoFrame(buf[pos + 3], buf[pos + 4], buf[pos + 5], buf[pos + 6], buf[pos + 7],
                    buf[pos + 8], (short) ((buf[pos + 9] & 0xFF) | buf[pos + 10] << 8), buf[pos + 11],
                    buf[pos + 12], buf[pos + 13] != 0, Arrays.copyOfRange(buf, pos + 14, pos + n - 1)));
            pos += n;
        }
        return frames;
    }

    public void sendBytes(byte[] bytes, int port) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    public void send(ProtoFrame frame, int port) throws IOException {
        sendBytes(encode(frame), port);
    }

    /** The next datagram's bytes, or null after the timeout. */
    public byte[] receiveBytes(int timeoutMs) throws IOException {
        // DatagramSocket cuts any datagram longer than 2048 bytes to the buffer size.
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.setSoTimeout(timeoutMs);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        lastSender = (InetSocketAddress) packet.getSocketAddress();
        // Trimmed to the datagram's real length.
        return Arrays.copyOf(buf, packet.getLength());
    }

    /** The first frame of the next datagram, or null after the timeout. */
    public ProtoFrame receive(int timeoutMs) throws IOException {
        byte[] bytes = receiveBytes(timeoutMs);
        return bytes == null ? null : decode(bytes, bytes.length).get(0);
    }

    /** Records what a command callback is told: the frame, or "failure". */
    public static class Callback implements CommandCallback {
        /**
         * Calls are queued in the order they arrive, so tests poll them in sequence.
         */
        public final LinkedBlockingQueue<Object> calls = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(ProtoFrame frame) {
            calls.add(frame);
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
