/*
 * Checks that SerialManager opens a pseudo-terminal as a serial port and that the line settings it
 * applies show up in stty's report. socat links a pty pair into a temporary directory. The test
 * opens one end twice with different settings, then expects refusals for a missing path, an
 * unknown parity letter and an unsupported baud rate.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelriro.deepsdk.io.serial.SerialConfig;
import com.pelriro.deepsdk.io.serial.SerialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Opening a tty: a pty pair from socat stands for the serial device. */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {

    /**
     * Merges stderr into the output, so a failing stty shows its error text in the assertion
     * message rather than an empty report.
     */
    private static String stty(String tty) throws Exception {
        Process p = new ProcessBuilder("stty", "-a", "-F", tty).redirectErrorStream(true).start();
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void opensAndConfiguresATtyAndRefusesMissingOrBadSettings() throws Exception {
        File dir = Files.createTempDirectory("tty").toFile();
        String tty = new File(dir, "ttyA").getPath();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty,
                "pty,raw,echo=0,link=" + new File(dir, "ttyB")).start();
        try {
            // socat creates the link asynchronously; this polls up to 100 times at 20 ms (about
            // two seconds) and goes on even if the link never appears.
            for (int i = 0; i < 100 && !new File(tty).exists(); i++) {
                Thread.sleep(20);
            }
            SerialManager serial = SerialManager.getInstance();
            assertTrue(serial.openSerialPort(new SerialConfig(tty, 115200, 8, 1, 'N')));
            String settings = stty(tty);
            assertTrue(settings, settings.contains("speed 115200") && settings.contains(" cs8")
                    && settings.contains("-parenb") && settings.contains("-cstopb"));
            // Reopening the same path with new settings must also succeed, and the next stty
            // report must show them.
            assertTrue(serial.openSerialPort(new SerialConfig(tty, 9600, 7, 2, 'O')));
            settings = stty(tty);
            // A pty keeps cs8 and no parity enable whatever is asked; the rest sticks.
            assertTrue(settings, settings.contains("speed 9600") && settings.contains(" parodd")
                    && settings.contains(" cstopb"));

            assertFalse(serial.openSerialPort(new SerialConfig(new File(dir, "missing").getPath(), 115200, 8, 1, 'N')));
            // 'X' is no parity letter and 12345 is no standard termios rate, so both must be
            // refused even on a tty that exists.
            assertFalse(serial.openSerialPort(new SerialConfig(tty, 115200, 8, 1, 'X')));
            assertFalse(serial.openSerialPort(new SerialConfig(tty, 12345, 8, 1, 'N')));
        } finally {
            // Runs even when an assertion fails, so socat never outlives the test.
            socat.destroy();
        }
    }
}
