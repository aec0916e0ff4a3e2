package com.jalritec.blepiano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.magiczither.AppTestSupport;
import com.ralverio.magiczither.MagicZither_Android;
import com.ralverio.magiczither.R;
import com.welranix.piano.standin.StandInPiano;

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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connector = new PianoConnector();
    }

    BluetoothDeviceDialog scan() throws Exception {
        connector.scan();
        AppTestSupport.settle(10);
        return (BluetoothDeviceDialog) ShadowDialog.getLatestDialog();
    }

    /** Scans, lets the piano appear, taps its row and waits until the dialog shows its key count. */
    BluetoothDeviceDialog connect() throws Exception {
        final BluetoothDeviceDialog dialog = scan();
        piano.appear(app);
        AppTestSupport.settle(10);
        ListView list = (ListView) dialog.findViewById(R.id.new_devices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForGame("game: onCommand 150 84 1");
        return dialog;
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

    void waitForPiano(final int... message) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return piano.hasReceived(message);
            }
        });
    }
}
