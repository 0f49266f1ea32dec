/*
 * Talks to a time-of-flight sensor over a CH34x USB serial adapter. The constructor enumerates and
 * configures the port. enableAutoFocus starts a TofReadThread if none is running and sends the
 * enable command; disableAutoFocus sends the disable command and asks the thread to stop. The
 * thread posts focus messages to CallbackHandler, which forwards each focus value to UdpManager on
 * its looper.
 */
package com.pelriro.deepsdk.camera;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.pelriro.deepsdk.BuildConfig;
import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.protocol.exception.ProtocolException;

public class TofManager {
    public static final String TAG = TofManager.class.getSimpleName();
    private static final String USB_PERMISSION_ACTION = BuildConfig.LIBRARY_PACKAGE_NAME + ".USB_PERMISSION";
    private final CH34xUARTDriver uartDriver;
    private final CallbackHandler callbackHandler;
    private TofReadThread readThread;

    public TofManager(Context context, CallbackHandler callback){
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        uartDriver = new CH34xUARTDriver(usbManager, context, USB_PERMISSION_ACTION);
        callbackHandler = callback;
        uartInit();
    }

    /**
     * Returns true only when enumeration returns 0, a device connection exists and UartInit
     * succeeds. A result of 0 with no connection fails without a log; -1 logs an open failure and
     * any other value logs a permission failure. The constructor ignores the result.
     */
    public boolean uartInit(){

        // step 1: enum device
        int retVal = uartDriver.ResumeUsbList();

        if (retVal == 0) {
            if (uartDriver.mDeviceConnection != null) {
                if (!uartDriver.UartInit()) {//Initialize the serial port
                    Log.e(TAG, "uartInit: failed");
                    return false;
                }
                // step 2: configure the port (115200 baud, 8 data bits, 1 stop bit, no parity, no flow control)
                uartDriver.SetConfig(115200,
                        (byte) 8,
                        (byte) 1,
                        (byte) 0,
                        (byte) 0);
                return true;
            }
        } else if (retVal == -1) {
            Log.e(TAG, "uartInit: open failed");
        } else {
            Log.e(TAG, "uartInit: no permission");
        }
        return false;
    }

    /**
     * A live thread is reused and a dead one is replaced. The enable command is written whether or
     * not uartInit succeeded.
     */
    public void enableAutoFocus(){
        if (readThread == null || !readThread.isAlive()) {
            readThread = new TofReadThread(uartDriver, callbackHandler);
            readThread.start();
        }
        byte[] dataToSend = TofCommand.getCmd(true);
        uartDriver.WriteData(dataToSend, dataToSend.length);
    }

    /**
     * exit only sets a flag, so the old thread ends after its current read returns. The reference
     * is dropped at once, so a following enable starts a new thread.
     */
    public void disableAutoFocus(){
        byte[] dataToSend = TofCommand.getCmd(false);
        uartDriver.WriteData(dataToSend, dataToSend.length);
        if (readThread != null && readThread.isAlive())
            readThread.exit();
        readThread = null;
    }



    public static class CallbackHandler extends Handler {

        public CallbackHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // arg1 carries the mapped focus. It is sent without waiting for a reply, and failures
            // are only printed.
            if (msg.what == TofReadThread.FOCUS) {
                try {
                    Log.e(TAG, "callback:set focus=" + msg.arg1);
                    UdpManager.getInstance().setFocusLengthNoResponse(msg.arg1);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
