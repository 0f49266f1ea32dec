/*
 * Runs the SDK as the robot (local type 2) under Robolectric, against a separate MCU process
 * started once for the class. Before each test the robot is initialised again, and a Peer on a
 * free loopback port acts as the app (type 3). ask sends an app request to the robot's host port
 * and waits for the answer, and register first gives the robot the app's address. The tests cover
 * init's sound and focus set-up, focus requests, ping, IP and Wi-Fi requests, volume, camera view
 * served through a ProtocolTask, forwarding to the MCU, and status pushes.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.wifi.WifiManager;

import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.io.wireless.NetworkManager;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.ProtocolManager;
import com.pelriro.deepsdk.protocol.StatusCallback;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;
import com.pelriro.deepsdk.system.AudioManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The robot's side (local type 2): init, the MCU stand-in, and requests served for an app. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {
    /**
     * Shared by every test: it is started once before the class and destroyed after it.
     */
    private static Mcu mcu;
    /** One application for the whole class: the singletons keep the services of the first. */
    private static Context context;
    private UdpManager udp;
    private Peer app;

    @BeforeClass
    public static void startMcu() throws Exception {
        mcu = new Mcu();
    }

    @AfterClass
    public static void stopMcu() {
        mcu.close();
    }

    @Before
    public void setUp() throws Exception {
        if (context == null) {
            context = RuntimeEnvironment.getApplication();
        }
        // Init runs again for each test, after the previous tearDown has stopped UDP.
        Mcu.initRobot(context);
        udp = UdpManager.getInstance();
        app = new Peer(0);
    }

    @After
    public void tearDown() {
        udp.stop();
        // Closing the app socket frees its port, and the next setUp opens a new one.
        app.close();
    }

    /** The app sends a request to the robot and returns the robot's answer, or null. */
    private ProtoFrame ask(int cmdSet, int cmdId, int cmdType, byte[] data) throws Exception {
        // The app (type 3) sends to the robot (type 2) as a request, not a response.
        app.send(Peer.frame(3, 2, cmdSet, cmdId, cmdType, false, data), UdpManager.HOST_PORT);
        // The tests expect answers only to cmd type 2, so other types get a short 300 ms wait
        // before null comes back.
        return app.receive(cmdType == 2 ? 3000 : 300);
    }

    private void register() throws Exception {
        // cmdId -128 is the byte 0x80, and the payload is the app's "ip:port" text; the answer's
        // data must be 127.0.0.1.
        ProtoFrame answer = ask(0, -128, 2, ("127.0.0.1:" + app.socket.getLocalPort()).getBytes());
        assertEquals("127.0.0.1", new String(answer.data));
    }

    @Test
    public void initPlaysDummySoundAndInitialisesFocusWithTheMcu() throws Exception {
        assertTrue(DeepSDK.isHost);
        // mediaPlayer is private, so it is read through reflection; after init it must be playing
        // and looping.
        Field player = DeepSDK.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(DeepSDK.getInstance())).isPlaying());
        assertTrue(((MediaPlayer) player.get(DeepSDK.getInstance())).isLooping());
        // This line, logged during init, shows that the MCU process answered the focus set-up.
        assertTrue(ShadowLog.getLogsForTag(UdpManager.TAG).stream()
                .anyMatch(l -> l.msg.equals("initCameraFocus: success")));
    }

    @Test
    public void focusRequestsReachTheMcu() throws Exception {
        // The valid range is 0 to 1023, so 1024 throws and the stored 500 stays unchanged.
        udp.setFocusLength(500);
        assertEquals(500, udp.getFocusLength());
        udp.setFixedFocusMode();
        udp.setAutoFocusMode();
        try {
            udp.setFocusLength(1024);
            fail();
        } catch (ProtocolException e) {
            assertEquals("Illegal parameter:focus,Out of range 0 to 1023.", e.getMessage());
        }
        assertEquals(500, udp.getFocusLength());
    }

    @Test
    public void servesPingIpAndWifiRequests() throws Exception {
        register();
        // Ping (cmdId 1) is answered with 123.
        assertArrayEquals(new byte[]{123}, ask(0, 1, 2, new byte[0]).data);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Trace: -126 answers 0 and turns Wi-Fi on, so the query -127 answers 1; -125 answers 0
        // and turns it off, so the next query answers 0.
        assertArrayEquals(new byte[]{0}, ask(0, -126, 2, null).data);
        assertTrue(wifi.isWifiEnabled());
        assertArrayEquals(new byte[]{1}, ask(0, -127, 2, null).data);
        assertArrayEquals(new byte[]{0}, ask(0, -125, 2, null).data);
        assertFalse(wifi.isWifiEnabled());
        assertArrayEquals(new byte[]{0}, ask(0, -127, 2, null).data);
        NetworkManager network = NetworkManager.getInstance();
        assertEquals("127.255.255.255", network.getBroadcastAddress().getHostAddress());
        assertEquals("127.0.0.1", network.getLocalIpAddress());
        // -124 takes "ssid;key" text and adds a network whose SSID and key are quoted.
        assertArrayEquals(new byte[]{0}, ask(0, -124, 2, "home;secret".getBytes()).data);
        assertEquals("\"home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);

        // Reapplies the loopback Wi-Fi set-up after Wi-Fi was switched off above.
        Peer.loopbackWifi(context);
    }

    @Test
    public void servesVolumeRequestsAndPlaysTheFeedbackSound() throws Exception {
        register();
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // cmdId 29 with type 0 sets the volume without an answer. Trace: {1, 5} sets 5, {2} raises
        // it to 6 as the query's {ret 0, mode 1, 6} shows, {3} brings it back to 5, and {4} with
        // type 2 mutes and answers 0.
        assertNull(ask(1, 29, 0, new byte[]{1, 5}));
        assertEquals(5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertNull(ask(1, 29, 0, new byte[]{2}));
        assertArrayEquals(new byte[]{0, 1, 6}, ask(1, 30, 2, new byte[]{1}).data);
        assertNull(ask(1, 29, 0, new byte[]{3}));
        assertEquals(5, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertArrayEquals(new byte[]{0}, ask(1, 29, 2, new byte[]{4}).data);
        assertTrue(audio.isStreamMute(android.media.AudioManager.STREAM_MUSIC));

        // soundPool is private, so it is read through reflection; its shadow counts three plays of
        // the meet sound from the volume requests above.
        Field pool = AudioManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sound = shadowOf((SoundPool) pool.get(AudioManager.getInstance()));
        assertEquals(3, sound.getResourcePlaybacks(R.raw.meet).size());
        // The audio session id must be positive and the same on each call.
        int session = AudioManager.getInstance().getSessionId();
        assertTrue(session > 0);
        assertEquals(session, AudioManager.getInstance().getSessionId());
    }

    @Test
    public void servesCameraViewThroughTheProtocolTaskOnlyWhileEnabled() throws Exception {
        register();
        // One-element arrays let the anonymous ProtocolTask replace the held value, since captured
        // locals must be effectively final.
        CameraViewPos[] pos = {new CameraViewPos(1, 2, 3, 4)};
        CameraOffset[] offset = {new CameraOffset(5, 6)};
        DeepSDK.getInstance().enableProtocol(new ProtocolManager.ProtocolTask() {
            public CameraViewPos getCameraViewPos() { return pos[0]; }
            public void setCameraViewPos(CameraViewPos p) { pos[0] = p; }
            public CameraOffset getCameraOffset() { return offset[0]; }
            public void setCameraOffset(CameraOffset o) { offset[0] = o; }
        });
        // cmdIds 40 and 42 set the view position and the offset without an answer; 41 and 43 read
        // back what the task now holds.
        assertNull(ask(1, 40, 0, new CameraViewPos(10, 20, 30, 40).toBytes()));
        assertArrayEquals(new CameraViewPos(10, 20, 30, 40).toBytes(), ask(1, 41, 2, null).data);
        assertNull(ask(1, 42, 0, new CameraOffset(-7, 8).toBytes()));
        assertArrayEquals(new CameraOffset(-7, 8).toBytes(), ask(1, 43, 2, null).data);

        DeepSDK.getInstance().disableProtocol();
        // After disableProtocol, the read gets no answer.
        assertNull(ask(1, 41, 2, null));
    }

    @Test
    public void forwardsAppRequestsForTheMcuAndTheMcuReplyBack() throws Exception {
        register();
        udp.setFocusLength(321);
        // Receiver type 1 is the MCU: the robot passes the request on and returns the MCU's reply
        // from sender 1 to the app, type 3. The reply's data ends with 0x41, 0x01, low byte first:
        // 65 + 256 = 321, the focus set just before.
        app.send(Peer.frame(3, 1, 1, 36, 2, false, new byte[]{0, 0}), UdpManager.HOST_PORT);
        ProtoFrame answer = app.receive(3000);
        assertEquals(1, answer.senderType);
        assertEquals(3, answer.receiverType);
        assertTrue(answer.isResponse);
        assertArrayEquals(new byte[]{0, 0, 0x41, 0x01}, answer.data);
    }

    @Test
    public void statusPushReachesRegisteredCallback() throws Exception {
        // Two callbacks with tag 1 each get the pushed value and see it as changed; after they are
        // unregistered, a new push reaches neither within 3 s.
        register();
        LinkedBlockingQueue<Object> values = new LinkedBlockingQueue<>();
        List<StatusCallback> callbacks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            StatusCallback callback = new StatusCallback() {
                @Override
                protected void onValue(Object value) {
                    values.add(List.of(value, checkValueChanged()));
                }
            };
            callback.setTag(1);
            ProtocolManager.getInstance().registerStatusCallback(callback);
            callbacks.add(callback);
        }
        // Pushes arrive as response frames with cmdSet 0 and cmdId -15, and this one carries 4.
        app.send(Peer.frame(3, 2, 0, -15, 0, true, new byte[]{4}), UdpManager.HOST_PORT);
        assertEquals(List.of((byte) 4, true), values.poll(5, TimeUnit.SECONDS));
        assertEquals(List.of((byte) 4, true), values.poll(5, TimeUnit.SECONDS));

        callbacks.forEach(ProtocolManager.getInstance()::unregisterStatusCallback);
        app.send(Peer.frame(3, 2, 0, -15, 0, true, new byte[]{5}), UdpManager.HOST_PORT);
        assertNull(values.poll(3, TimeUnit.SECONDS));
    }
}
