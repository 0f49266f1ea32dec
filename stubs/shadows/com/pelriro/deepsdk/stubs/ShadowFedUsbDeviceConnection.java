/*
 * Stand-in for the USB link to the TOF sensor under Robolectric: IN bulk transfers read the
 * chunks that the device side feeds (one chunk a transfer, -1 after the timeout when none
 * comes), and OUT bulk transfers are kept for the device side to take. attachCh34x puts a CH34x
 * adapter (vendor 0x1a86, one interface with bulk IN and OUT endpoints) into the USB manager.
 * Use it with @Config(shadows = ShadowFedUsbDeviceConnection.class).
 */
package com.pelriro.deepsdk.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowFedUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private static final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private static final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();

    public static void attachCh34x(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "uart", 0xFF, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "ch34x", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0xFF, 0, 0,
                "WCH", "USB Serial", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, true);
    }

    /** The device sends these bytes; the next IN transfer reads them. */
    public static void feed(byte[] bytes) {
        incoming.add(bytes.clone());
    }

    /** The next bytes an OUT transfer wrote, or null after the timeout. */
    public static byte[] takeWritten(long timeoutMs) throws InterruptedException {
        return outgoing.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            outgoing.add(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] bytes;
        try {
            bytes = incoming.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (bytes == null) {
            return -1;
        }
        int n = Math.min(length, bytes.length);
        System.arraycopy(bytes, 0, buffer, 0, n);
        return n;
    }
}
