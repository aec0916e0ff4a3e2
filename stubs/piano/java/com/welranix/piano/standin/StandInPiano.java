/*
 * Stand-in for the Bluetooth piano (test scope; there is no piano here). It appears in discovery,
 * serves the RFCOMM socket the app opens to its MAC (see ShadowStandInBluetoothDevice), answers
 * the app's requests as a piano does, keeps every message the app writes to it, and sends key,
 * wheel and button events and firmware-update answers.
 */
package com.welranix.piano.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInPiano {
    private static final Map<String, StandInPiano> PIANOS = new HashMap<String, StandInPiano>();

    public final String name;
    public final String mac;
    public int octaves;
    public int hardwareVersion = 16;
    public int softwareVersion = 17;
    /** raw battery value, as Constants.rateMapping's keys */
    public int battery = 184;
    public boolean charging;
    public boolean chargeFull;
    /** a silent piano takes the connection but answers nothing */
    public boolean silent;
    /** where the wheels stand: pitch centred, mod down, until moved */
    private volatile int pitch = 8192;
    private volatile int mod;

    private final List<byte[]> received = new ArrayList<byte[]>();
    private volatile BluetoothSocket socket;
    private volatile OutputStream toApp;
    private boolean updating;

    public StandInPiano(String name, String mac, int octaves) {
        this.name = name;
        this.mac = mac;
        this.octaves = octaves;
        synchronized (PIANOS) {
            PIANOS.put(mac.toUpperCase(), this);
        }
    }

    /** Shows up in a running discovery: found with its name and MAC, then discovery finished. */
    public void appear(Context context) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    public void press(int key, int velocity) {
        send(key, velocity, 1);
    }

    public void release(int key) {
        send(key, 0, 0);
    }

    public void pitchWheel(int value) {
        pitch = value;
        send(0xE0, value & 0x7F, (value >> 7) & 0x7F);
    }

    public void modulationWheel(int value) {
        mod = value;
        send(0xB0, 0x01, value);
    }

    public void modeButton(boolean on) {
        send(0xF5, 0x01, on ? 1 : 0);
    }

    public void selectButton(boolean on) {
        send(0xF5, 0x02, on ? 1 : 0);
    }

    /** Sends bytes to the app as they are. */
    public synchronized void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        try {
            if (toApp != null) {
                toApp.write(data);
                toApp.flush();
            }
        } catch (IOException e) {
            throw new IllegalStateException("the app no longer reads the piano", e);
        }
    }

    /** Every message the app wrote, in order: 3-byte commands, 35-byte firmware frames, the 5-byte end request. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<byte[]>(received);
        }
    }

    public boolean hasReceived(int... message) {
        byte[] wanted = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            wanted[i] = (byte) message[i];
        }
        for (byte[] one : received()) {
            if (Arrays.equals(one, wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Goes away: the app's read ends as with a lost link. */
    public synchronized void vanish() {
        try {
            if (toApp != null) {
                toApp.close();
            }
        } catch (IOException e) {
            // already gone
        }
        toApp = null;
        socket = null;
    }

    static void socketOpened(String mac, BluetoothSocket socket) {
        final StandInPiano piano;
        synchronized (PIANOS) {
            piano = PIANOS.get(mac.toUpperCase());
        }
        if (piano != null) {
            piano.serve(socket);
        }
    }

    static void forgetAll() {
        synchronized (PIANOS) {
            for (StandInPiano piano : PIANOS.values()) {
                piano.vanish();
            }
            PIANOS.clear();
        }
    }

    private void serve(final BluetoothSocket newSocket) {
        socket = newSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (socket == newSocket && !newSocket.isConnected()) {
                        Thread.sleep(5);
                    }
                    synchronized (StandInPiano.this) {
                        toApp = shadowOf(newSocket).getInputStreamFeeder();
                    }
                    InputStream fromApp = shadowOf(newSocket).getOutputStreamSink();
                    ByteArrayOutputStream pending = new ByteArrayOutputStream();
                    while (socket == newSocket && newSocket.isConnected()) {
                        int available = fromApp.available();
                        if (available == 0) {
                            Thread.sleep(5);
                            continue;
                        }
                        byte[] chunk = new byte[available];
                        pending.write(chunk, 0, fromApp.read(chunk));
                        pending = take(pending.toByteArray());
                    }
                } catch (IOException | InterruptedException e) {
                    // the link is gone
                }
                if (socket == newSocket) {
                    vanish();
                }
            }
        }, "StandInPiano " + mac);
        thread.setDaemon(true);
        thread.start();
    }

    /** Takes the whole messages at the head of data; returns what is left for the next read. */
    private ByteArrayOutputStream take(byte[] data) {
        int at = 0;
        while (at < data.length) {
            int size;
            if (updating && data.length - at >= 3 && (data[at] & 0xFF) == 0x83 && data[at + 1] == 0 && data[at + 2] == 1) {
                size = 5;
            } else if (updating && (data[at] & 0xFF) != 0x81 && (data[at] & 0xFF) != 0x82) {
                size = 35;
            } else {
                size = 3;
            }
            if (data.length - at < size) {
                break;
            }
            byte[] message = Arrays.copyOfRange(data, at, at + size);
            at += size;
            synchronized (received) {
                received.add(message);
            }
            if (!silent) {
                answer(message);
            }
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(data, at, data.length - at);
        return rest;
    }

    private void answer(byte[] message) {
        int first = message[0] & 0xFF;
        if (message.length == 35) {
            send(0x83, 0x00, 0x01);
        } else if (message.length == 5) {
            updating = false;
            send(0x83, 0x00, 0x03);
        } else if (first == 0x83 && message[1] == 0 && message[2] == 0) {
            updating = true;
            send(0x83, 0x00, 0x00);
            send(0x83, 0x00, 0x01);
        } else if (first == 0x82 && message[1] == 0) {
            switch (message[2]) {
                case 0x00:
                    send(0xE0, pitch & 0x7F, (pitch >> 7) & 0x7F);
                    break;
                case 0x01:
                    send(0xB0, 0x01, mod);
                    break;
                case 0x02:
                    send(0x82, 0x00, octaves);
                    break;
                case 0x03:
                    send(0x82, 0x01, battery);
                    break;
                case 0x04:
                    send(0x82, 0x02, charging ? 1 : 0);
                    break;
                case 0x05:
                    send(0x82, 0x03, chargeFull ? 1 : 0);
                    break;
                case 0x06:
                    send(0x82, 0x04, hardwareVersion);
                    break;
                case 0x07:
                    send(0x82, 0x05, softwareVersion);
                    break;
                default:
                    break;
            }
        }
    }
}
