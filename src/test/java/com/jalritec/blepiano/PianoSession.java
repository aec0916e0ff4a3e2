package com.jalritec.blepiano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.magiczither.AppTestSupport;
import com.ralverio.magiczither.MagicZither_Android;
import com.ralverio.magiczither.R;
import com.welranix.piano.standin.StandInPiano;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app started with Bluetooth on, a stand-in piano nearby and a PianoConnector made as the game makes it. */
class PianoSession {
    static final String MAC = "78:A5:04:8E:3A:37";

    final ActivityController<MagicZither_Android> controller;
    final MagicZither_Android app;
    final StandInPiano piano = new StandInPiano("LeXueQin", MAC, 7);
    final PianoConnector connector;

    PianoSession() throws Exception {
        controller = AppTestSupport.startApp();
        app = controller.get();
        // Bluetooth is reported on before the connector is made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connector = new PianoConnector();
    }

    /**
     * Starts a scan and gives the device dialog 10 ms to show. Returns the latest dialog shown.
     */
    BluetoothDeviceDialog scan() throws Exception {
        connector.scan();
        AppTestSupport.settle(10);
        return (BluetoothDeviceDialog) ShadowDialog.getLatestDialog();
    }

    /** Scans, lets the piano appear, taps its row and waits until the dialog shows its key count. */
    BluetoothDeviceDialog connect() throws Exception {
        final BluetoothDeviceDialog dialog = scan();
        // The piano appears only once the dialog is open and scanning.
        piano.appear(app);
        AppTestSupport.settle(10);
        ListView list = (ListView) dialog.findViewById(R.id.new_devices);
        // a second connect in one test waits for its own key count, not the first one's
        final int from = AppTestSupport.game().length();
        // Taps the first row, since only one device has appeared.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.waitFor(() -> AppTestSupport.game().indexOf("game: onCommand 150 84 1", from) >= 0);
        return dialog;
    }

    /**
     * Ends the session as the game does when it leaves (disconnecte), lets the piano go, then waits
     * until the SDK's connect, read and write threads and the piano's own have ended and what they
     * posted has run, and past the last heartbeat, so that nothing of this test reaches the next.
     */
    void close() throws Exception {
        connector.disconnecte();
        piano.vanish();
        // The SDK's threads are found by class package, and the piano's threads by name.
        AppTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getClass().getName().startsWith("com.welranix.piano.") || thread.getName().startsWith("StandInPiano")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static String text(BluetoothDeviceDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    void waitForGame(final String line) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppTestSupport.game().contains(line);
            }
        });
    }

    /**
     * message is the bytes the piano must have received, given as ints.
     */
    void waitForPiano(final int... message) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return piano.hasReceived(message);
            }
        });
    }
}
