/*
 * Stand-in for the vendor's CH34x USB serial driver, which no registry serves: it finds the
 * 0x1a86 device, asks for permission, opens it, claims its interface and moves the data with
 * bulk transfers over android.hardware.usb. The line settings
 * are accepted and not sent: the stand-in's device has none.
 */
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class CH34xUARTDriver {
    private static final int VENDOR_ID = 0x1a86;
    private static final int TIMEOUT_MS = 100;

    public UsbDeviceConnection mDeviceConnection;
    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    /**
     * 0 when the device is open, -1 when there is none or it cannot be opened, -2 while
     * permission is being asked for.
     */
    public int ResumeUsbList() {
        UsbDevice device = null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID) {
                device = d;
            }
        }
        if (device == null) {
            return -1;
        }
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
            return -2;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null || device.getInterfaceCount() == 0) {
            return -1;
        }
        UsbInterface usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return -1;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        mDeviceConnection = connection;
        return 0;
    }

    public boolean UartInit() {
        return mDeviceConnection != null && endpointIn != null && endpointOut != null;
    }

    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return mDeviceConnection != null;
    }

    /**
     * Returns the bytes written, or -1 without an open device.
     */
    public int WriteData(byte[] buf, int length) {
        if (mDeviceConnection == null) {
            return -1;
        }
        return mDeviceConnection.bulkTransfer(endpointOut, buf, length, TIMEOUT_MS);
    }

    /**
     * Waits up to 100 ms for data; returns the bytes read, 0 when none came.
     */
    public int ReadData(byte[] buf, int length) {
        if (mDeviceConnection == null) {
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        return Math.max(0, mDeviceConnection.bulkTransfer(endpointIn, buf, length, TIMEOUT_MS));
    }
}
