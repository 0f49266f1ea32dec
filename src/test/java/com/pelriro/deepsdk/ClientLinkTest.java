/*
 * Exercises UdpManager and ProtocolManager from the app side against a Peer socket on
 * UdpManager.HOST_PORT that plays the robot with hand-encoded frames. setUp prepares the loopback
 * network, initialises DeepSDK, opens the peer and starts UDP. tearDown stops both, since the next
 * test opens the peer on the same port. The tests cover byte-exact sending and receiving, the
 * decoder skipping corrupt frames, a full request round trip, the two-second reply timeout, and
 * range checks that reject values before anything is sent.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.ProtocolManager;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's side (local type 3) of the UDP link, against a robot made of raw frames. */
@RunWith(RobolectricTestRunner.class)
public class ClientLinkTest {
    private Peer robot;
    private final UdpManager udp = UdpManager.getInstance();

    @Before
    public void setUp() throws Exception {
        Peer.loopbackWifi(RuntimeEnvironment.getApplication());
        DeepSDK.getInstance().init(RuntimeEnvironment.getApplication());
        robot = new Peer(UdpManager.HOST_PORT);
        assertTrue(udp.start());
    }

    @After
    public void tearDown() {
        udp.stop();
        robot.close();
    }

    /** The request the robot got with that id and cmd type (sends without reply may overtake). */
    private static ProtoFrame sent(List<ProtoFrame> received, int cmdId, int cmdType) {
        // orElseThrow fails the test when the robot never got such a frame.
        return received.stream().filter(f -> f.cmdId == cmdId && f.cmdType == cmdType).findFirst().orElseThrow();
    }

    private static void assertSameFrame(ProtoFrame expected, ProtoFrame actual) {
        // ProtoFrame has no equals override, so frames are compared by their encoded bytes.
        assertArrayEquals(Peer.encode(expected), Peer.encode(actual));
    }

    @Test
    public void sentFrameReachesPeerAndItsBytesComeBackAsEqualFrame() throws Exception {
        ProtoFrame frame = new ProtoFrame((byte) 2, (byte) 1, (byte) 3, (byte) 1, (byte) 1, (byte) 30,
                (short) 300, (byte) 0, (byte) 0, true, new byte[]{0, 1, 9});
        assertTrue(udp.sendProtoFrame(frame));
        byte[] bytes = robot.receiveBytes(2000);
        assertArrayEquals(Peer.encode(frame), bytes);
        // 0x7f is 127, the first octet of the loopback address the datagram came from.
        assertEquals(0x7f, robot.lastSender.getAddress().getAddress()[0]);

        Peer.Callback callback = new Peer.Callback();
        // Waits up to two seconds on a cmd 30 request. The robot then echoes the exact bytes it
        // received back to the app's port, and the callback must get an equal frame.
        ProtocolManager.getInstance().waitAsync(Peer.frame(3, 2, 1, 30, 2, false, new byte[]{1}), 2000, callback);
        robot.sendBytes(bytes, robot.lastSender.getPort());
        Object got = callback.calls.poll(3, TimeUnit.SECONDS);
        assertTrue(got instanceof ProtoFrame);
        assertSameFrame(frame, (ProtoFrame) got);
    }

    @Test
    public void decodingDropsWrongStartLengthOrChecksumAndReadsTheRest() throws Exception {
        // This first send gives the robot the app's port through lastSender.
        udp.sendProtoFrame(Peer.frame(3, 2, 0, 1, 2, false, null));
        robot.receiveBytes(2000);
        Peer.Callback dropped = new Peer.Callback();
        Peer.Callback kept = new Peer.Callback();
        ProtocolManager.getInstance().waitAsync(Peer.frame(3, 2, 1, 30, 2, false, null), 1500, dropped);
        ProtocolManager.getInstance().waitAsync(Peer.frame(3, 2, 1, 31, 2, false, null), 1500, kept);

        byte[] badChecksum = Peer.encode(Peer.frame(2, 3, 1, 30, 0, true, new byte[]{0}));
        // Bumping the last byte breaks the checksum. The next copy gets start byte 0x55, and the
        // third a wrong length byte of 40.
        badChecksum[badChecksum.length - 1]++;
        byte[] badStart = Peer.encode(Peer.frame(2, 3, 1, 30, 0, true, new byte[]{0}));
        badStart[0] = 0x55;
        byte[] badLength = Peer.encode(Peer.frame(2, 3, 1, 30, 0, true, new byte[]{0}));
        badLength[1] = 40;
        byte[] good = Peer.encode(Peer.frame(2, 3, 1, 31, 0, true, new byte[]{0, 5}));
        // The bad-checksum, bad-start and good frames go back to back in one datagram, so the
        // decoder must move past each bad one to reach the good frame. The bad-length frame goes
        // alone.
        java.io.ByteArrayOutputStream datagram = new java.io.ByteArrayOutputStream();
        datagram.write(badChecksum);
        datagram.write(badStart);
        datagram.write(good);
        robot.sendBytes(datagram.toByteArray(), robot.lastSender.getPort());
        robot.sendBytes(badLength, robot.lastSender.getPort());

        Object got = kept.calls.poll(3, TimeUnit.SECONDS);
        assertTrue(got instanceof ProtoFrame);
        assertArrayEquals(new byte[]{0, 5}, ((ProtoFrame) got).data);
        // Every copy of cmd 30 was corrupt, so its wait ends in failure after 1.5 s.
        assertEquals("failure", dropped.calls.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void requestsCompleteAgainstARobot() throws Exception {
        // Thread-safe list, because the robot thread adds while the test thread reads later.
        List<ProtoFrame> received = new CopyOnWriteArrayList<>();
        // Replies are keyed by cmdId. -128 is the signed value of cmd byte 0x80, and it is
        // answered with the IP text.
        Map<Integer, byte[]> answers = Map.of(
                -128, "127.0.0.1".getBytes(),
                30, new byte[]{0, 1, 9},
                29, new byte[]{0},
                41, new CameraViewPos(10, 20, 300, 400).toBytes(),
                43, new CameraOffset(-5, 6).toBytes());
        Thread robotThread = new Thread(() -> {
            try {
                // Records every frame and answers only cmdType 2. The loop exits after 3 s of
                // silence, which is what join waits for.
                for (ProtoFrame f; (f = robot.receive(3000)) != null; ) {
                    received.add(f);
                    if (f.cmdType == 2) {
                        robot.send(Peer.reply(f, answers.get((int) f.cmdId)), robot.lastSender.getPort());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        robotThread.start();

        assertEquals("127.0.0.1", udp.registerIp());
        // The reply bytes {0, 1, 9} must come out as volume 9.
        assertEquals(9, udp.getVolume());
        udp.setVolume(12);
        udp.mute();
        CameraViewPos pos = udp.getCameraViewPos();
        assertEquals(List.of(10, 20, 300, 400), List.of(pos.x, pos.y, pos.w, pos.h));
        udp.setCameraViewPos(1, 2, 3, 4);
        CameraOffset offset = udp.getCameraOffset();
        assertEquals(List.of(-5, 6), List.of(offset.dx, offset.dy));
        udp.setCameraOffset(7, 8);
        // Returns once the robot has been idle for 3 s, so sends that expect no reply have arrived
        // too.
        robotThread.join();

        ProtoFrame register = sent(received, -128, 2);
        // The register request carries this side's ip:port text and is addressed to receiver type
        // 2.
        assertTrue(new String(register.data).matches("127\\.0\\.0\\.1:\\d+"));
        assertEquals(2, register.receiverType);
        // setVolume(12) goes out as cmd 29 type 0 with {1, 12}, and mute as cmd 29 type 2 with
        // {4}.
        assertArrayEquals(new byte[]{1, 12}, sent(received, 29, 0).data);
        assertArrayEquals(new byte[]{4}, sent(received, 29, 2).data);
        // Each setter uses the id one below its getter: 40 sets what 41 reads, and 42 what 43
        // reads.
        assertArrayEquals(new CameraViewPos(1, 2, 3, 4).toBytes(), sent(received, 40, 0).data);
        assertArrayEquals(new CameraOffset(7, 8).toBytes(), sent(received, 42, 0).data);
    }

    @Test
    public void unansweredRequestTimesOutAfterTwoSeconds() {
        long start = System.nanoTime();
        try {
            udp.getVolume();
            fail();
        } catch (ProtocolException e) {
            assertEquals("Wait for response timeout.", e.getMessage());
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        // Leaves margin on both sides of the two-second limit for scheduling.
        assertTrue(ms >= 1900 && ms < 4000);
    }

    @Test
    public void rejectsOutOfRangeValuesBeforeSending() throws Exception {
        // Both values just outside 0 to 15 are tried.
        for (int bad : new int[]{-1, 16}) {
            try {
                udp.setVolume(bad);
                fail();
            } catch (ProtocolException e) {
                assertEquals("Illegal parameter:volume,Out of range 0 to 15.", e.getMessage());
            }
        }
        try {
            udp.setFocusLength(1024);
            fail();
        } catch (ProtocolException e) {
            assertEquals("Illegal parameter:focus,Out of range 0 to 1023.", e.getMessage());
        }
        // The robot receives nothing, showing the checks run before any frame is sent.
        assertNull(robot.receiveBytes(300));
    }
}
