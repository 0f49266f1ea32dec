/*
 * Drives TOF autofocus under Robolectric: the shadow USB connection stands in for a CH34x adapter,
 * fed frames pass through the SDK's reader thread, and the resulting focus commands arrive at mcu
 * as text lines. USB writes pile up in the shadow's static queue, so each test drains it first.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelriro.deepsdk.camera.TofManager;
import com.pelriro.deepsdk.stubs.ShadowFedUsbDeviceConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** TOF autofocus on the robot: the CH34x stand-in, the reader and focus sets to the MCU stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFedUsbDeviceConnection.class)
public class TofTest {
    /**
     * Shared by all tests: created once, closed after the class, and cleared in init.
     */
    private static Mcu mcu;
    private final Context context = RuntimeEnvironment.getApplication();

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
        // The shadow's queues are static and survive between tests; takeWritten(0) gives null as
        // soon as the queue is empty.
        while (ShadowFedUsbDeviceConnection.takeWritten(0) != null) {
            // Writes left by an earlier test's device.
        }
    }

    private void init() throws Exception {
        // The robot is initialised before mcu is cleared, so lines sent during init are dropped.
        Mcu.initRobot(context);
        mcu.clear();
    }

    /**
     * Header 5A 5A 18 04, the distance big-endian in bytes 4 and 5, four zeros, then byte 9 holds
     * the low 8 bits of the sum of bytes 0 to 8. For example, 300 gives 01 2C and the sum
     * 90+90+24+4+1+44 = 253, so the checksum is FD.
     */
    private static byte[] tofFrame(int distance) {
        byte[] frame = {0x5A, 0x5A, 0x18, 0x04, (byte) (distance >> 8), (byte) distance, 0, 0, 0, 0};
        for (int i = 0; i < 9; i++) {
            frame[9] += frame[i];
        }
        return frame;
    }

    /** The focus the MCU was sent without reply, or null when none came within the time. */
    private static Integer focusSent(long timeoutMs) throws Exception {
        // Idles the main looper on each pass so posted work runs, and skips other lines; the focus
        // follows the 13-character prefix.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = mcu.nextLine(20);
            if (line != null && line.startsWith("frame 1 35 0 ")) {
                return Integer.parseInt(line.substring(13));
            }
        }
        return null;
    }

    /**
     * Reflection reaches DeepSDK's tofManager and then its readThread, which the tests expect to
     * be null after disabling.
     */
    private static Thread reader() throws Exception {
        Field manager = DeepSDK.class.getDeclaredField("tofManager");
        manager.setAccessible(true);
        Field thread = TofManager.class.getDeclaredField("readThread");
        thread.setAccessible(true);
        return (Thread) thread.get(manager.get(DeepSDK.getInstance()));
    }

    @Test
    public void distancesBecomeFocusSetsAndBadFramesSendNothing() throws Exception {
        ShadowFedUsbDeviceConnection.attachCh34x(context);
        init();
        DeepSDK.getInstance().enableAutoFocusTof();
        // Enabling must first write these five bytes; the disable test expects the same bytes with
        // 0 in the third byte and DE last.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x39, 1, 0, (byte) 0xDF}, ShadowFedUsbDeviceConnection.takeWritten(1000));
        // Each pair is a distance and the focus it must yield; 1400 and 1500 both expect 435.
        int[][] cases = {{300, 623}, {250, 679}, {50, 1023}, {1400, 435}, {1500, 435}};
        for (int[] c : cases) {
            ShadowFedUsbDeviceConnection.feed(tofFrame(c[0]));
            assertEquals(Integer.valueOf(c[1]), focusSent(3000));
        }

        byte[] badHeader = tofFrame(300);
        badHeader[2] = 0x19;
        byte[] badSum = tofFrame(300);
        badSum[9]++;
        byte[] longer = java.util.Arrays.copyOf(tofFrame(300), 11);
        // None of these may send a focus: a changed header byte, a checksum off by one, an 11-byte
        // frame, and two distances whose checksums are valid.
        for (byte[] bad : new byte[][]{badHeader, badSum, longer, tofFrame(65300), tofFrame(65500)}) {
            ShadowFedUsbDeviceConnection.feed(bad);
        }
        assertNull(focusSent(700));
        DeepSDK.getInstance().disableAutoFocusTof();
    }

    @Test
    public void disablingEndsTheReaderAndEnablingStartsANewOne() throws Exception {
        ShadowFedUsbDeviceConnection.attachCh34x(context);
        init();
        DeepSDK.getInstance().enableAutoFocusTof();
        Thread first = reader();
        // Drops the enable command, so the next take returns the disable command.
        ShadowFedUsbDeviceConnection.takeWritten(1000);
        DeepSDK.getInstance().disableAutoFocusTof();
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x39, 0, 0, (byte) 0xDE}, ShadowFedUsbDeviceConnection.takeWritten(1000));
        // The reader must end within a second, and the field must be cleared rather than left
        // pointing at the dead thread.
        first.join(1000);
        assertFalse(first.isAlive());
        assertNull(reader());

        DeepSDK.getInstance().enableAutoFocusTof();
        assertTrue(reader().isAlive());
        // A finished Java thread cannot be restarted, so enabling again must create a new one.
        assertNotSame(first, reader());
        DeepSDK.getInstance().disableAutoFocusTof();
    }

    @Test
    public void withoutADeviceInitLogsItAndEnablingDoesNotCrash() throws Exception {
        init();
        assertTrue(ShadowLog.getLogsForTag(TofManager.TAG).stream().anyMatch(l -> l.msg.equals("uartInit: open failed")));
        DeepSDK.getInstance().enableAutoFocusTof();
        DeepSDK.getInstance().disableAutoFocusTof();
        assertNull(ShadowFedUsbDeviceConnection.takeWritten(200));
    }
}
