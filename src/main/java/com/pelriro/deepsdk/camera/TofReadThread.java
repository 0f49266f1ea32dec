/*
 * Reads sensor frames from the serial driver until exit is called and keeps only well-formed
 * ten-byte frames with a matching checksum. It turns each distance into a focus value and posts it
 * to the handler as a FOCUS message.
 */
package com.pelriro.deepsdk.camera;

import android.os.Handler;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class TofReadThread extends Thread {
    public static final String TAG = TofReadThread.class.getSimpleName();
    public static final int FOCUS = 0;
    private final CH34xUARTDriver uartDriver;

    private final Handler callback;
    private volatile boolean exited;

    public TofReadThread(CH34xUARTDriver driver, Handler callback){
        uartDriver = driver;
        this.callback = callback;
    }

    @Override
    public synchronized void start() {
        exited = false;
        super.start();
    }

    public synchronized void exit(){
        exited = true;
    }

    /**
     * Piecewise-linear lookup with one table step per 100 units from 100 upward: below 100 gives
     * 1023, and 1400 or more gives 435. For 250 the index is 1 and the step 50, so diff = 0.5 *
     * (735 - 623) = 56 and the result is 679.
     */
    private static int deepToFocus(int deep){
        int[] focusMap = {1023, 735, 623, 576, 517, 500, 488, 476, 464, 459, 453, 447, 441, 435};
        int deepIndexer = deep / 100 - 1;
        int step = deep % 100;
        if (deepIndexer < 0) return focusMap[0];
        if (deepIndexer >= 13) return focusMap[13];
        float diff = ((float) step / 100) * (focusMap[deepIndexer] - focusMap[deepIndexer + 1]);
        return (int) (focusMap[deepIndexer] - diff);
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        int len;
        // exited is volatile and checked once per pass, so a blocking ReadData delays the stop.
        while(!exited){
            len = uartDriver.ReadData(buf, buf.length);
            // 验证命令是否合法
            if (len != 10 || buf[0] != 0x5A || buf[1] != 0x5A || buf[8] != 0x00 || buf[2] != 0x18 || buf[3] != 0x04)
                continue;
            // The checksum is the low byte of the unsigned sum of the first nine bytes, compared
            // as signed bytes on both sides.
            int sum = 0;
            for (int i = 0; i < len - 1; i++)
                sum += buf[i] + (buf[i] < 0 ? 256 : 0);
            byte checkSum = (byte) (sum & 0xFF);
            if (checkSum != buf[9])
                continue;
            // Big-endian unsigned 16-bit value from bytes 4 and 5; for example, 0x01 and 0x2C give
            // 300.
            int deep = ((buf[4] < 0 ? buf[4] + 256 : buf[4]) * 256 + (buf[5] < 0 ? buf[5] + 256 : buf[5]));
            if (deep == 65300 || deep == 65500) {
                Log.i(TAG, "run: invalid deep");
                continue;
            }
            int focus = deepToFocus(deep);

            // Focus goes in arg1 and the raw distance in arg2.
            callback.obtainMessage(FOCUS, focus, deep).sendToTarget();
        }
    }
}
