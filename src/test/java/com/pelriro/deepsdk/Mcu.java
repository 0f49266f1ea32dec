package com.pelriro.deepsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelriro.deepsdk.io.socket.UdpManager;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the MCU stand-in (stubs/mcu) on 127.0.0.1:19500; its printed frames go to a queue. */
public class Mcu implements AutoCloseable {
    private final Process process;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public Mcu() throws IOException, InterruptedException {
        process = new ProcessBuilder(System.getProperty("mcu.path")).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!"mcu listening on 127.0.0.1:19500".equals(nextLine(5000))) {
            throw new IllegalStateException("MCU stand-in did not start");
        }
    }

    /** Starts the robot: its product name, media for its player, loopback Wi-Fi, init and UDP. */
    public static void initRobot(Context context) {
        ShadowBuild.setProduct("sdm660_64");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Peer.loopbackWifi(context);
        DeepSDK.getInstance().init(context);
        shadowOf(Looper.getMainLooper()).idle();
        // init's stop() has waited for its receive thread, so the port is free again.
        if (!UdpManager.getInstance().start()) {
            throw new IllegalStateException("UDP start after init failed");
        }
    }

    /** The next line the MCU printed ("frame cmdSet cmdId cmdType focus"), or null after the timeout. */
    public String nextLine(long timeoutMs) throws InterruptedException {
        return lines.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void clear() {
        lines.clear();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
