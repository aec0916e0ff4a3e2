/*
 * Part of the stand-in piano (test scope; there is no piano here): a Robolectric shadow of
 * BluetoothDevice, named for all tests in robolectric.properties, that hands each insecure RFCOMM
 * socket the app opens to the stand-in piano with that MAC.
 */
package com.welranix.piano.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInPiano.socketOpened(device.getAddress(), socket);
        return socket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        StandInPiano.forgetAll();
    }
}
