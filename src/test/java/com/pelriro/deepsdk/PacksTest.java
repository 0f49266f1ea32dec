/*
 * Checks the protocol payload packs: each one encodes with toBytes and decodes through its
 * byte-array constructor. Decoding rejects input of the wrong length with ProtocolException, and
 * WifiAccess rejects malformed text with an exception.
 */
package com.pelriro.deepsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelriro.deepsdk.protocol.exception.ProtocolException;
import com.pelriro.deepsdk.protocol.pack.CameraOffset;
import com.pelriro.deepsdk.protocol.pack.CameraViewPos;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRsp;
import com.pelriro.deepsdk.protocol.pack.GeneralGetRspNoMode;
import com.pelriro.deepsdk.protocol.pack.GeneralSetReq;
import com.pelriro.deepsdk.protocol.pack.GeneralSetRsp;
import com.pelriro.deepsdk.protocol.pack.VolumeTAS;
import com.pelriro.deepsdk.protocol.pack.WifiAccess;

import org.junit.Test;

import java.util.List;

/** The payload packs of the protocol: layouts, round trips and short input. */
public class PacksTest {

    @Test
    public void cameraPacksRoundTripSignedValuesAndRejectOtherLengths() throws Exception {
        // The round trips keep negative values, so the fields are encoded signed.
        CameraOffset offset = new CameraOffset(new CameraOffset(-300, 1680).toBytes());
        assertEquals(List.of(-300, 1680), List.of(offset.dx, offset.dy));
        CameraViewPos pos = new CameraViewPos(new CameraViewPos(1, -2, 1920, 1440).toBytes());
        assertEquals(List.of(1, -2, 1920, 1440), List.of(pos.x, pos.y, pos.w, pos.h));
        // Each value takes two bytes, low byte first, dx then dy: 1920 is 0x0780, which gives
        // 0x80, 0x07, followed by 0, 0 for dy.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x07, 0, 0}, new CameraOffset(1920, 0).toBytes());
        // An offset is exactly four bytes, so five are rejected, and four bytes are too few for a
        // view position's four values.
        assertThrows(ProtocolException.class, () -> new CameraOffset(new byte[5]));
        assertThrows(ProtocolException.class, () -> new CameraViewPos(new byte[4]));
    }

    @Test
    public void responsesSplitRetModeAndDataAndRejectShortInput() throws Exception {
        // In this layout byte 0 is ret, byte 1 is mode and the rest is data; the no-mode variant
        // drops the mode byte, and a set response is ret alone.
        GeneralGetRsp rsp = new GeneralGetRsp(new byte[]{0, 1, 9, 8});
        assertEquals(List.of((byte) 0, (byte) 1), List.of(rsp.ret, rsp.mode));
        assertArrayEquals(new byte[]{9, 8}, rsp.data);
        GeneralGetRsp noMode = new GeneralGetRspNoMode(new byte[]{3, 9, 8});
        assertEquals(3, noMode.ret);
        assertArrayEquals(new byte[]{9, 8}, noMode.data);
        assertEquals(4, new GeneralSetRsp(new byte[]{4}).ret);
        assertThrows(ProtocolException.class, () -> new GeneralGetRsp(new byte[1]));
        assertThrows(ProtocolException.class, () -> new GeneralGetRspNoMode(new byte[0]));
        assertThrows(ProtocolException.class, () -> new GeneralSetRsp(new byte[0]));
    }

    @Test
    public void requestsVolumeAndWifiPacks() throws Exception {
        // A set request is the mode byte followed by the data, and null data gives just the mode
        // byte.
        assertArrayEquals(new byte[]{4}, new GeneralSetReq((byte) 4, null).toBytes());
        assertArrayEquals(new byte[]{1, 7, 8}, new GeneralSetReq((byte) 1, new byte[]{7, 8}).toBytes());
        VolumeTAS volume = new VolumeTAS(new VolumeTAS((byte) 5, (byte) 100).toBytes());
        assertEquals(List.of((byte) 5, (byte) 100), List.of(volume.base, volume.attn));
        assertThrows(ProtocolException.class, () -> new VolumeTAS(new byte[1]));

        // WifiAccess uses "ssid;key" text; an empty key decodes as an empty string, while text
        // with no semicolon, two semicolons or a null input throws.
        WifiAccess access = new WifiAccess(new WifiAccess("home", "pw").toBytes());
        assertEquals(List.of("home", "pw"), List.of(access.ssid, access.key));
        assertEquals("", new WifiAccess("open;".getBytes()).key);
        assertThrows(Exception.class, () -> new WifiAccess("a;b;c".getBytes()));
        assertThrows(Exception.class, () -> new WifiAccess("name".getBytes()));
        assertThrows(Exception.class, () -> new WifiAccess(null));
    }
}
