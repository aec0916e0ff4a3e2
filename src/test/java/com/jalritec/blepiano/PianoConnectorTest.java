/*
 * Drives PianoConnector end to end against a StandInPiano inside Robolectric. Each test gets a new
 * PianoSession in start, holding the app, its controller, the connector and the piano, and end
 * closes it. What reaches the game is checked as lines of AppTestSupport.game(), awaited with
 * waitForGame or waitFor or given time with AppTestSupport.settle, because the piano's data
 * arrives asynchronously. What reaches the piano is checked with waitForPiano and
 * piano.received(). The tests cover scanning, connecting, data in each direction, auto-connect,
 * disconnects and disconnect broadcasts, with each disconnect code asserted as a number.
 */
package com.jalritec.blepiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.ralverio.magiczither.AppTestSupport;
import com.ralverio.magiczither.R;
import com.welranix.piano.util.Constants;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PianoConnectorTest {
    /**
     * A new session per test; end closes it even when a test fails.
     */
    private PianoSession session;

    @Before
    public void start() throws Exception {
        session = new PianoSession();
    }

    @After
    public void end() throws Exception {
        session.close();
    }

    @Test
    public void scanListsEachPianoOnceAndShowsTheListWhenItEnds() throws Exception {
        BluetoothDeviceDialog dialog = session.scan();
        assertTrue(dialog.isShowing());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loading_layout).getVisibility());

        // The same piano appearing twice must still give only one row.
        session.piano.appear(session.app);
        session.piano.appear(session.app);
        AppTestSupport.settle(10);
        assertEquals("搜索到1个设备", PianoSession.text(dialog, R.id.title_new_devices));
        android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.new_devices);
        assertEquals(1, list.getAdapter().getCount());
        // The child count checks rows laid out in the ListView, not only the adapter's count.
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.device_scan).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.empty_layout).getVisibility());

        // a rescan empties the list, and with Bluetooth off, where no scan hides the list, no row
        // of the old one is left on screen to tap
        session.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppTestSupport.settle(10);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        dialog.findViewById(R.id.button_scan).performClick();
        AppTestSupport.settle(10);
        assertEquals(0, list.getChildCount());

        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        session.connector.scan();
        assertTrue("the same dialog shows again", dialog.isShowing());
    }

    @Test
    public void aScanThatFindsNothingShowsTheEmptyPanelAndItsButtonScansAgain() throws Exception {
        BluetoothDeviceDialog dialog = session.scan();
        session.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppTestSupport.settle(10);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_layout).getVisibility());

        // Cancelling first makes isDiscovering below prove that the empty panel's button started a
        // new discovery.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        dialog.findViewById(R.id.button_scan_empty).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void withBluetoothOffTheScanAsksToTurnItOnAndDoesNotScan() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        session.scan();
        // The request to turn Bluetooth on shows up as an activity the app started.
        Intent request = shadowOf((Activity) session.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void tappingARowConnectsShowsThePianoAndTellsTheGame() throws Exception {
        // Both values are checked again once connected, where they become 84 and 0.025.
        assertEquals(-1, session.connector.getTotalKeyNum());
        assertEquals(1.0f, session.connector.standardWaterflowLightOnTime(), 0);
        BluetoothDeviceDialog dialog = session.connect();

        // Checked at once, without waiting, right after connect returns.
        assertTrue(AppTestSupport.game().contains("game: onConnected"));
        assertTrue(session.connector.isConnected());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.device_info).getVisibility());
        assertEquals("LeXueQin", PianoSession.text(dialog, R.id.device_info_name));
        assertEquals("琴键:7个八度", PianoSession.text(dialog, R.id.device_info_num));
        assertEquals(PianoSession.MAC, PianoMacKeeper.getPianoMac(session.app));
        assertEquals("LeXueQin", PianoMacKeeper.getPianoName(session.app));

        assertEquals(84, session.connector.getTotalKeyNum());
        assertEquals(0.025f, session.connector.standardWaterflowLightOnTime(), 0);
        // A line with code 133 is awaited before any wheel moves, so connecting alone must produce
        // it.
        session.waitForGame("game: onCommand 133 8192 1");
        session.piano.pitchWheel(9000);
        session.piano.modulationWheel(30);
        session.waitForGame("game: onCommand 134 30 1");
        // Later searches start at this offset, so only lines written after getPitchValue and
        // getModValue can satisfy the wait, and the same lines from earlier cannot.
        int from = AppTestSupport.game().length();
        session.connector.getPitchValue();
        session.connector.getModValue();
        AppTestSupport.waitFor(() -> AppTestSupport.game().indexOf("game: onCommand 133 9000 1", from) >= 0
                && AppTestSupport.game().indexOf("game: onCommand 134 30 1", from) >= 0);
    }

    @Test
    public void pianoKeysWheelsAndButtonsReachTheGameUnlessItIsPaused() throws Exception {
        session.connect();
        session.piano.press(60, 100);
        session.waitForGame("game: onCommand 60 100 1");
        session.piano.release(60);
        session.waitForGame("game: onCommand 60 0 0");
        session.piano.pitchWheel(10000);
        session.waitForGame("game: onCommand 133 10000 1");
        session.piano.modulationWheel(64);
        session.waitForGame("game: onCommand 134 64 1");
        session.piano.modeButton(true);
        session.waitForGame("game: onCommand 135 127 1");
        session.piano.selectButton(false);
        session.waitForGame("game: onCommand 136 127 0");
        // frames split across reads are joined
        session.piano.send(61, 90, 1, 62);
        session.piano.send(80, 1);
        session.waitForGame("game: onCommand 62 80 1");
        assertTrue(AppTestSupport.game().contains("game: onCommand 61 90 1"));

        // Pausing the main activity must stop key messages: after 200 ms no command for key 63 is
        // in the game text.
        session.controller.pause();
        session.piano.press(63, 90);
        AppTestSupport.settle(200);
        assertFalse(AppTestSupport.game().contains("onCommand 63"));
    }

    @Test
    public void gameLightsReachThePianoAndPauseTurnsThemOff() throws Exception {
        session.connect();
        session.connector.writeLightOn(60, true);
        session.waitForPiano(60, 0x7F, 1);
        session.connector.writeLightOn(60, false);
        session.waitForPiano(60, 0, 0);
        // a run of lights longer than the write buffer's first 1024 bytes, all before one flush
        for (int i = 0; i < 350; i++) {
            session.connector.writeLightOn(61, true);
        }
        session.connector.writeLightOn(61, false);
        session.waitForPiano(61, 0, 0);
        // Counts exact three-byte messages, so a dropped, merged or split message fails the count.
        assertEquals(350, session.piano.received().stream().filter(m -> Arrays.equals(m, new byte[] {61, 0x7F, 1})).count());
        session.connector.writeAllLightOn(true);
        session.waitForPiano(0x81, 0, 1);
        // connector.pause must send the all-lights message again with its last byte 0.
        session.connector.pause();
        session.waitForPiano(0x81, 0, 0);
    }

    @Test
    public void autoConnectUsesTheSavedPianoWithoutShowingTheDialog() throws Exception {
        session.connector.autoConnect();
        // With nothing saved, autoConnect opens no dialog at all.
        assertNull("nothing saved, nothing done", ShadowDialog.getLatestDialog());

        // Saving the MAC and name first lets autoConnect connect without a scan and leave no
        // dialog showing.
        PianoMacKeeper.savePianoMac(session.app, PianoSession.MAC);
        PianoMacKeeper.savePianoName(session.app, "LeXueQin");
        session.connector.autoConnect();
        session.waitForGame("game: onConnected");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(session.connector.isConnected());

        session.connector.autoDisconnect();
        assertFalse(session.connector.isConnected());
        // autoDisconnect reports code 6, the same code a vanished piano gives in another test.
        session.waitForGame("game: onDisconnected 6");
    }

    @Test
    public void disconnectButtonForgetsThePianoAndALostPianoTellsTheGame() throws Exception {
        BluetoothDeviceDialog dialog = session.connect();
        // A piano that vanishes gives code 6 and hides the device info panel in the dialog, which
        // is still open.
        session.piano.vanish();
        session.waitForGame("game: onDisconnected 6");
        assertFalse(session.connector.isConnected());
        assertEquals(View.GONE, dialog.findViewById(R.id.device_info).getVisibility());

        session.connect();
        // The dialog's disconnect button also clears the saved MAC.
        dialog.findViewById(R.id.btn_disconnect).performClick();
        assertFalse(session.connector.isConnected());
        assertNull(PianoMacKeeper.getPianoMac(session.app));
    }

    @Test
    public void aPianoThatDoesNotAnswerFailsTheConnectAndIsForgotten() throws Exception {
        PianoMacKeeper.savePianoMac(session.app, PianoSession.MAC);
        // silent is set before autoConnect, so the connection attempt gets no answer; the game
        // gets code 5, and the saved MAC is removed.
        session.piano.silent = true;
        session.connector.autoConnect();
        session.waitForGame("game: onDisconnected 5");
        assertFalse(session.connector.isConnected());
        assertNull(PianoMacKeeper.getPianoMac(session.app));
    }

    @Test
    public void disconnecteTellsTheGameAtOnce() throws Exception {
        session.connect();
        session.connector.disconnecte();
        // Checked without waiting: disconnecte must report code 7 before it returns.
        assertTrue(AppTestSupport.game().contains("game: onDisconnected 7"));
        assertFalse(session.connector.isConnected());
    }

    @Test
    public void anotherAppsConnectDisconnectsAndTheAppsOwnIsIgnored() throws Exception {
        session.connect();
        // A disconnect broadcast naming this app's own package as sender is ignored; after 100 ms
        // the game has no disconnect line.
        Intent own = new Intent(Constants.ACTION_PIANO_DISCONNECT)
                .putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, session.app.getPackageName());
        session.app.sendBroadcast(own);
        AppTestSupport.settle(100);
        assertFalse(AppTestSupport.game().contains("onDisconnected"));

        // The same broadcast from another package disconnects the piano with code 6.
        session.app.sendBroadcast(new Intent(Constants.ACTION_PIANO_DISCONNECT)
                .putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, "com.other.piano.app"));
        session.waitForGame("game: onDisconnected 6");
        assertFalse(session.connector.isConnected());
    }
}
