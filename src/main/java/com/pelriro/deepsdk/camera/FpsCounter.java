/*
 * Counts frames and, once a second on a Timer thread, reports the frames seen in the last second
 * and the average rate since start. count starts the timer on its first call or after a pause, so
 * callers only need to call count once per frame.
 */
package com.pelriro.deepsdk.camera;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

public class FpsCounter {
    private long startTime;
    private long lastFrameTime;
    private long totalFrames;
    private int framesInSecond;
    private BiConsumer<Integer, Float> fpsCallback;
    private Timer timer;
    private int lastFps;

    private Optional<BiConsumer<Integer, Float>> getFpsCallbackOptional() {
        return Optional.ofNullable(fpsCallback);
    }

    public void setFpsCallback(BiConsumer<Integer, Float> fpsCallback) {
        this.fpsCallback = fpsCallback;
    }

    public synchronized void start() {
        // Cancels any running timer and zeroes the counters first, so repeated starts never leave
        // two timers running.
        pause();
        startTime = System.currentTimeMillis();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (FpsCounter.this) {
                    lastFps = framesInSecond;
                    framesInSecond = 0;
                }
                // Runs on the Timer thread outside the lock; getAvgFps takes the lock itself.
                getFpsCallbackOptional()
                        .ifPresent((callback) -> callback.accept(lastFps, getAvgFps()));
            }
        }, 0, 1000);
    }

    public synchronized void pause() {
        // startTime 0 marks the counter as stopped, which count checks. lastFps and lastFrameTime
        // are kept.
        startTime = 0;
        totalFrames = 0;
        framesInSecond = 0;
        if (timer != null) {
            timer.cancel();
        }

    }

    public void stop() {
        pause();
        fpsCallback = null;
    }

    public synchronized void count() {
        if (startTime == 0) {
            start();
        }
        totalFrames++;
        framesInSecond++;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Average since start. For example, 90 frames over 3000 ms gives 30; 0 until time has passed
     * between start and the last frame.
     */
    public synchronized float getAvgFps() {
        long elapsed = lastFrameTime - startTime;
        return elapsed > 0 ? (float) totalFrames / elapsed * 1000 : 0;
    }

}
