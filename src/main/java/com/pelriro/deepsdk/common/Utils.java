/*
 * Static helpers that pack 16-bit values into two little-endian bytes, parse a "name;key" string
 * into a Wi-Fi configuration, and hex-format bytes. They also write raw bytes or a PNG into a test
 * folder under the public DCIM directory on a background thread.
 */
package com.pelriro.deepsdk.common;

import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static final String TAG = "Utils";
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();


    /**
     * Keeps only the low 16 bits, low byte first: 4660 (0x1234) gives {0x34, 0x12}, and 65536
     * gives {0, 0}.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };
    }

    public static int bytesToInt(byte lowerByte, byte higherByte) {
        // Only the low byte is masked, so the high byte keeps its sign. (0x34, 0x12) gives 4660,
        // but a high byte of 0x80 or more gives a negative int.
        return ((higherByte << 8) | (lowerByte & 0xFF));
    }


    public static WifiConfiguration getWifiConfiguration(String wireless) {
        WifiConfiguration conf = null;
        if (wireless != null) {
            // String.split drops trailing empty parts. "net;pass" yields two parts, while "net;"
            // and "net" each yield one, and only the form with the trailing semicolon builds a
            // config with a null key. Three or more parts return null.
            String[] list = wireless.split(";");
            if (list.length == 2) {
                conf = new WifiConfiguration();
                conf.SSID = String.format("\"%s\"", list[0]);
                conf.preSharedKey = String.format("\"%s\"", list[1]);
            } else if (list.length == 1) {
                if (wireless.endsWith(";")) {
                    conf = new WifiConfiguration();
                    conf.SSID = String.format("\"%s\"", list[0]);
                    conf.preSharedKey = null;
                }
            }
        }

        return conf;
    }

    public static String bytesToHexString(byte[] value) {
        char[] hexChars = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int v = value[i] & 0xFF;
            // Writes the upper nibble, then the lower, in upper case: {0x0A, 0xFF} becomes "0AFF".
            hexChars[i * 2] = hexDigits[v >>> 4];
            hexChars[i * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void saveBinary(final byte[] data) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "TEST_FILE");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "failed to create directory");
            return;
        }

        // Names have one-second resolution, so two saves in the same second target the same file
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final File imageFile = new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".raw");

        // The write runs on its own thread, so the method returns before the file exists, and
        // write errors are only printed.
        Thread saveThread = new Thread(() -> {
            try (FileOutputStream fos = new FileOutputStream(imageFile.getPath())) {
                fos.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        saveThread.start();
    }

    public static void saveBitmap(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "TEST_FILE");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "failed to create directory");
            return;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final File imageFile = new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".png");

        // The bitmap is read on the new thread after this method returns, so it must stay
        // unrecycled until the write ends.
        Thread saveThread = new Thread(() -> {
            try (FileOutputStream fos = new FileOutputStream(imageFile.getPath())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        saveThread.start();
    }


}
