/*
 * Checks small SDK helpers under Robolectric: two-byte integer and hex conversions, Wi-Fi strings,
 * saving raw and PNG files off the calling thread, TOF command checksums, the FPS counter's
 * reports, and the callback task and thread handler classes. The task tests share one ProtoFrame
 * and compare it with assertSame, so they prove that the exact object a task produced reaches the
 * callback or the caller. Tests that depend on timing wait on blocking queues with timeouts.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;

import com.pelriro.deepsdk.camera.FpsCounter;
import com.pelriro.deepsdk.camera.TofCommand;
import com.pelriro.deepsdk.common.BackgroundThreadHandler;
import com.pelriro.deepsdk.common.CallbackTask;
import com.pelriro.deepsdk.common.CancellableCallbackTask;
import com.pelriro.deepsdk.common.ThreadHandler;
import com.pelriro.deepsdk.common.Utils;
import com.pelriro.deepsdk.protocol.ProtoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Utils, TofCommand, FpsCounter and the thread and task helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Only this instance's identity matters: each task below returns it, and assertSame checks
     * that the same object comes back.
     */
    private final ProtoFrame frame = Peer.frame(2, 3, 1, 30, 0, true, new byte[]{0});

    @Test
    public void bytesHexAndWifiStrings() {
        // Only the low 16 bits survive, low byte first: 70000 is 0x11170, which becomes 0x70 then
        // 0x11, and the top 0x1 is dropped.
        assertArrayEquals(new byte[]{0x70, 0x11}, Utils.intToBytes(70000));
        // The arguments are low byte then high byte, read as a signed 16-bit value: 0x9234 is
        // 37428, and 37428 minus 65536 gives -28108.
        assertEquals(-28108, Utils.bytesToInt((byte) 0x34, (byte) 0x92));
        assertEquals(1023, Utils.bytesToInt(Utils.intToBytes(1023)[0], Utils.intToBytes(1023)[1]));
        assertEquals("0AFF", Utils.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));

        WifiConfiguration secured = Utils.getWifiConfiguration("home;secret");
        assertEquals("\"home\"", secured.SSID);
        assertEquals("\"secret\"", secured.preSharedKey);
        // An empty key gives a network with no pre-shared key; text with no semicolon or with more
        // than one gives no configuration at all.
        assertNull(Utils.getWifiConfiguration("open;").preSharedKey);
        assertNull(Utils.getWifiConfiguration("open"));
        assertNull(Utils.getWifiConfiguration("a;b;c"));
    }

    @Test
    public void savesRawAndPngFilesUnderDcim() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TEST_FILE");
        Utils.saveBinary(new byte[]{1, 2, 3});
        Utils.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File raw = null;
        File png = null;
        // Saving happens on another thread, so this polls every 20 ms for up to about 2 s and
        // keeps going while the PNG is still empty.
        for (int i = 0; i < 100 && (raw == null || png == null || png.length() == 0); i++) {
            Thread.sleep(20);
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(".raw")) raw = f;
                if (f.getName().endsWith(".png")) png = f;
            }
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(raw.toPath()));
        assertTrue(png.getName().startsWith("IMG_") && png.length() > 0);
    }

    @Test
    public void tofCommandsCarryTheirChecksum() {
        // The last byte is the low byte of the sum of the others: 0xA5 + 0x39 + 1 + 0 = 223 =
        // 0xDF, and with 0 instead of 1 the sum is 0xDE.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x39, 1, 0, (byte) 0xDF}, TofCommand.getCmd(true));
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x39, 0, 0, (byte) 0xDE}, TofCommand.getCmd(false));
    }

    @Test
    public void fpsCounterReportsEachSecondsFramesUntilStopped() throws Exception {
        LinkedBlockingQueue<Integer> reports = new LinkedBlockingQueue<>();
        FpsCounter counter = new FpsCounter();
        counter.setFpsCallback((fps, avg) -> reports.add(fps));
        counter.count();
        Thread.sleep(200); // past the report made at start
        for (int i = 1; i < 30; i++) {
            counter.count();
        }
        // Adding the first two reports checks that all 30 counts were reported, whichever report
        // each count landed in.
        int frames = reports.poll(2, TimeUnit.SECONDS) + reports.poll(2, TimeUnit.SECONDS);
        assertEquals(30, frames);
        counter.stop();
        // Reports that arrived before stop are dropped, and none may follow within 1.2 s, which is
        // longer than one reporting second.
        reports.clear();
        assertNull(reports.poll(1200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void callbackTasksReportSuccessNullAndExceptionsAsFailure() throws Exception {
        Peer.Callback callback = new Peer.Callback();
        assertSame(frame, new CallbackTask(() -> frame, callback).call());
        assertNull(new CallbackTask(() -> null, callback).call());
        assertNull(new CallbackTask(() -> {
            throw new IllegalStateException();
        }, callback).call());
        assertSame(frame, callback.calls.poll());
        assertEquals("failure", callback.calls.poll());
        assertEquals("failure", callback.calls.poll());

        BackgroundThreadHandler handler = new BackgroundThreadHandler();
        // waitTask runs the task and hands back its result with no callback; the posted task and
        // runnable run later, so their effects are polled.
        assertSame(frame, handler.waitTask(new CallbackTask(() -> frame, null)));
        handler.postCallbackTask(new CallbackTask(() -> frame, callback));
        assertSame(frame, callback.calls.poll(2, TimeUnit.SECONDS));
        LinkedBlockingQueue<String> ran = new LinkedBlockingQueue<>();
        handler.postRunnable(() -> ran.add("ran"));
        assertEquals("ran", ran.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void cancellableTaskRepeatsFromStartUntilStop() throws Exception {
        Peer.Callback callback = new Peer.Callback();
        AtomicInteger calls = new AtomicInteger();
        CancellableCallbackTask task = new CancellableCallbackTask(() -> {
            int n = calls.incrementAndGet();
            if (n == 2) throw new IllegalStateException();
            return n % 3 == 0 ? null : frame;
        }, callback);
        new Thread(task::call).start();
        Thread.sleep(100);
        task.start();
        assertSame(frame, callback.calls.poll(2, TimeUnit.SECONDS));
        assertEquals("failure", callback.calls.poll(2, TimeUnit.SECONDS));
        assertSame(frame, callback.calls.poll(2, TimeUnit.SECONDS));
        task.stop();
        // After stop and a settling pause, the call count must stay the same through a further 100
        // ms.
        Thread.sleep(100);
        int stoppedAt = calls.get();
        Thread.sleep(100);
        assertEquals(stoppedAt, calls.get());
    }

    @Test
    public void threadHandlerRunsOnItsOwnThreadUntilQuit() throws Exception {
        // isCurrentThread is true inside a posted runnable and false on the test thread; after
        // quitSafely the looper thread ends, so join returns and isAlive is false.
        ThreadHandler handler = ThreadHandler.createHandler("helper");
        LinkedBlockingQueue<Boolean> onThread = new LinkedBlockingQueue<>();
        handler.post(() -> onThread.add(handler.isCurrentThread()));
        assertTrue(onThread.poll(2, TimeUnit.SECONDS));
        assertFalse(handler.isCurrentThread());
        handler.quitSafely();
        handler.getLooper().getThread().join(2000);
        assertFalse(handler.isAlive());
    }
}
