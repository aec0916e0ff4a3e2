package com.jalritec.blepiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralverio.magiczither.AppTestSupport;
import com.welranix.piano.BluetoothConnectProxy;
import com.welranix.piano.BluetoothListenerInterface;
import com.welranix.piano.util.CRC16;
import com.welranix.piano.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PianoSdkTest {
    private PianoSession session;
    private BluetoothConnectProxy proxy;
    /**
     * Shared by every listener the tests register; the battery and firmware tests assert its exact
     * order, so a test clears it before starting a new phase.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        session = new PianoSession();
        // Taken after the session starts, because AppTestSupport.startApp clears the proxy
        // singleton and the instance must belong to this test's app.
        proxy = BluetoothConnectProxy.getConnectProxyInstance(session.app);
    }

    @After
    public void end() throws Exception {
        session.close();
    }

    private void waitForEvent(final String event) throws Exception {
        // Polls through AppTestSupport.waitFor, which runs the main looper between checks and
        // fails after 10 s if the string never appears.
        AppTestSupport.waitFor(() -> events.contains(event));
    }

    @Test
    public void batteryChargingAndVersionsAsTheCallersReadThem() throws Exception {
        session.piano.battery = 174;
        session.connect();
        assertEquals("a raw value equal to a key gets that key's step", 5, proxy.getCurrentPianoBatteryValue());
        assertFalse(proxy.getPianoIsCharging());
        assertEquals(16, proxy.getHardwareVersion());
        assertEquals(17, proxy.getSoftwareVersion());

        // Registering reports the current state at once, so the assertion below runs without
        // waiting.
        proxy.setPianoBatteryStatusListener((charging, full, value) -> events.add(charging + " " + full + " " + value));
        assertEquals(Arrays.asList("false false 5"), events);
        proxy.setPianoLowBatteryListener(new BluetoothListenerInterface.IPianoLowBatteryListener() {
            public void onBatteryLessThan20() {
                events.add("below 20");
            }

            public void onBatteryLessThan10() {
                events.add("below 10");
            }
        });
        // Message 0x82 with 0x01 carries a raw reading; 255 must map to 100, and nothing
        // containing "invalid" may be logged under the SDK's tag.
        session.piano.send(0x82, 0x01, 255);
        waitForEvent("false false 100");
        assertTrue(ShadowLog.getLogsForTag("WelraNixPianoSdk").stream().noneMatch(log -> log.msg.contains("invalid")));
        // 178 maps to 20 (see the end of this test) and 177 maps to 15; both readings are in the
        // warning range, yet only one "below 20" may appear.
        session.piano.send(0x82, 0x01, 178);
        session.piano.send(0x82, 0x01, 177);
        waitForEvent("false false 15");
        assertEquals("once per discharge", 1, events.stream().filter("below 20"::equals).count());
        // 175 maps to 10, and the low-battery callback comes before the status event that carries
        // that value.
        session.piano.send(0x82, 0x01, 175);
        waitForEvent("below 10");
        assertEquals("false false 10", events.get(events.indexOf("below 10") + 1));

        events.clear();
        // While charging with the full flag on, the status reports charging and full as true and
        // the value as -1.
        session.piano.chargeFull = true;
        session.piano.send(0x82, 0x02, 1);
        waitForEvent("true true -1");
        assertTrue(proxy.getPianoIsCharging());
        session.piano.battery = 178;
        session.piano.send(0x82, 0x02, 0);
        waitForEvent("false false 20");
        assertTrue("charging re-arms the warnings", events.contains("below 20"));
    }

    @Test
    public void ledGroupsSendTheGroupAndTwelveBits() throws Exception {
        session.connect();
        // Each message is 0x81, then the group in the high nibble with the first four bits in the
        // low nibble, then the next eight bits; group 2 with 1011 0011 1010 gives 0x2B 0x3A.
        proxy.sendGeneralDataToLED(2, "101100111010");
        // One bit is padded to twelve with zeros: 1000 0000 0000 gives 0x18 0x00.
        proxy.sendGeneralDataToLED(1, "1");
        // Sixteen bits are cut to the first twelve: 1111 0000 1111 gives 0x3F 0x0F, which is the
        // message waited for below.
        proxy.sendGeneralDataToLED(3, "1111000011110000");
        // Empty data sends nothing; this is checked below as no 0x81 message with group 4 in the
        // high nibble.
        proxy.sendGeneralDataToLED(4, "");
        session.waitForPiano(0x81, 0x3F, 0x0F);
        assertTrue(session.piano.hasReceived(0x81, 0x2B, 0x3A));
        assertTrue("short data is padded with zeros", session.piano.hasReceived(0x81, 0x18, 0x00));
        assertFalse(session.piano.received().stream().anyMatch(m -> m.length == 3 && m[0] == (byte) 0x81 && (m[1] & 0xF0) == 0x40));
    }

    private static File firmware(String... lines) throws Exception {
        File file = File.createTempFile("firmware", ".txt");
        // Lines are joined with CRLF, with no break after the last one.
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private BluetoothListenerInterface.IFirmwareUpdateListener recorder() {
        return new BluetoothListenerInterface.IFirmwareUpdateListener() {
            public void onProgess(int progress) {
                events.add("progress " + progress);
            }

            public void onComplete(boolean success) {
                events.add("complete " + success);
            }
        };
    }

    @Test
    public void firmwareUpdateSendsEachPairOfLinesAsAFrameThenTheEnd() throws Exception {
        // Each line holds 16 hex bytes, so two lines fill the 32 data bytes of one frame.
        String line = "00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF";
        String other = "FF EE DD CC BB AA 99 88 77 66 55 44 33 22 11 00";
        session.connect();
        // Four lines make two frames, and progress is reported at 0, 50 and 100 before completion.
        proxy.updatePianoFirmware(firmware(line, other, other, line).getPath(), recorder());
        waitForEvent("complete true");
        assertEquals(Arrays.asList("progress 0", "progress 50", "progress 100", "complete true"), events);

        List<byte[]> frames = new ArrayList<byte[]>();
        byte[] end = null;
        for (byte[] message : session.piano.received()) {
            // A frame is 35 bytes: a sequence number, 32 data bytes and two CRC bytes. The 5-byte
            // message is the closing one, and messages of other lengths are skipped.
            if (message.length == 35) {
                frames.add(message);
            } else if (message.length == 5) {
                end = message;
            }
        }
        assertEquals(2, frames.size());
        for (int seq = 0; seq < 2; seq++) {
            byte[] frame = frames.get(seq);
            assertEquals(seq, frame[0]);
            // Frame 0 holds lines one and two, and frame 1 holds lines three and four; spaces are
            // removed so that each byte is two hex digits.
            String words = (seq == 0 ? line + " " + other : other + " " + line).replace(" ", "");
            for (int i = 0; i < 32; i++) {
                assertEquals((byte) Integer.parseInt(words.substring(2 * i, 2 * i + 2), 16), frame[i + 1]);
            }
            byte[] crc = new byte[2];
            // The CRC covers the 32 data bytes from offset 1, leaving out the sequence number, and
            // sits in the last two bytes.
            CRC16.get_crc16(frame, 32, crc, 1);
            assertArrayEquals(crc, Arrays.copyOfRange(frame, 33, 35));
        }
        byte[] crc = new byte[2];
        // The closing message is 0x83 0 1 followed by the CRC of those three bytes, taken from
        // offset 0.
        CRC16.get_crc16(new byte[] {(byte) 0x83, 0, 1}, 3, crc, 0);
        assertArrayEquals(new byte[] {(byte) 0x83, 0, 1, crc[0], crc[1]}, end);
    }

    @Test
    public void firmwareUpdateFailsOnceWhenNotConnectedAndWhenTheLinkIsLost() throws Exception {
        File file = firmware("01 02", "03 04");
        // When not connected, the listener is told of failure at once, before any wait.
        proxy.updatePianoFirmware(file.getPath(), recorder());
        assertEquals(Arrays.asList("complete false"), events);
        session.connect();
        // Losing the link while no update runs must not call the listener again.
        session.piano.vanish();
        session.waitForGame("game: onDisconnected 6");
        assertEquals("no update was started", Arrays.asList("complete false"), events);

        events.clear();
        // A path that does not exist also fails at once.
        proxy.updatePianoFirmware(file.getPath() + ".missing", recorder());
        assertEquals(Arrays.asList("complete false"), events);

        events.clear();
        session.connect();
        session.piano.silent = true;
        proxy.updatePianoFirmware(file.getPath(), recorder());
        session.waitForPiano(0x83, 0, 0);
        session.piano.vanish();
        waitForEvent("complete false");
        assertEquals(Arrays.asList("complete false"), events);
    }

    @Test
    public void crcAndHexHelpers() {
        // Starting at offset 1 skips the leading x, leaving the nine digits of the standard CRC
        // check string.
        byte[] data = "x123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] crc = new byte[2];
        CRC16.get_crc16(data, 9, crc, 1);
        assertArrayEquals("CRC-16/MODBUS check value 0x4B37, low byte first", new byte[] {0x37, 0x4B}, crc);
        assertEquals("8A", Utils.toHexString((byte) 0x8A));
        assertEquals("05", Utils.toHexString((byte) 5));
        assertEquals("82 00 07", Utils.toHexString(new byte[] {(byte) 0x82, 0, 7}));
        // Eight bits give one byte, most significant first; four bits give the value they spell,
        // 0x0B, with no padding as the LED data gets.
        assertEquals((byte) 0xB3, Utils.BitToByte("10110011"));
        assertEquals(0x0B, Utils.BitToByte("1011"));
    }
}
