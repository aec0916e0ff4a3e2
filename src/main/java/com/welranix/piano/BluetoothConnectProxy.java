package com.welranix.piano;

import android.content.Context;

import com.welranix.piano.BluetoothListenerInterface.BluetoothConnectListener;
import com.welranix.piano.BluetoothListenerInterface.IFirmwareUpdateListener;
import com.welranix.piano.BluetoothListenerInterface.IPianoBatteryListener;
import com.welranix.piano.BluetoothListenerInterface.IPianoLowBatteryListener;
import com.welranix.piano.BluetoothListenerInterface.OnPianoEventListener;
import com.welranix.piano.util.LEDType;
import com.welranix.piano.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Process-wide entry point that forwards every call to a single BluetoothConnectClient.
 */
public class BluetoothConnectProxy {
    private static BluetoothConnectProxy sProxy = null;
    private BluetoothConnectClient mConnectClient;

    /**
     * Only the first call's context is used; later calls return the existing proxy and ignore
     * their context argument.
     */
    public static BluetoothConnectProxy getConnectProxyInstance(Context ctx) {
        if(sProxy == null) {
            sProxy = new BluetoothConnectProxy(ctx);
        }

        return sProxy;
    }

    private BluetoothConnectProxy(Context ctx) {
        mConnectClient = new BluetoothConnectClient(ctx);
    }

    public void setConnectListener(BluetoothConnectListener l) {
        mConnectClient.setConnectListener(l);
    }

    public void setOnPianoEventListener(final OnPianoEventListener l) {
        mConnectClient.setOnPianoEventListener(l);
    }

    /** connect specified device*/
    public void connectDevice(String peerMacAddress) {
        mConnectClient.connectDevice(peerMacAddress);
    }

    /** disconnect current connected device*/
    public void disconnect() {
        mConnectClient.disconnect();
    }

    /**
     * send the played key event which would be displayed by LED lights of other connected devices.
     */
    public void sendKeyevent(int keyValue, int strength, boolean keyPressed) {
        mConnectClient.sendKeyevent(keyValue, strength, keyPressed);
    }

    /**
     * send config parameters to peer side to display special light style.
     */
    public void sendDataToLED(LEDType type) {
        // The client receives the LEDType's value, not the enum itself.
        mConnectClient.sendDataToLED(type.getValue());
    }

    /**
     * group sent general data to LED.
     */
    public void sendGeneralDataToLED(int groupID, String data) {
        mConnectClient.sendGeneralDataToLED(groupID, data);
    }

    /**
     * read pitch attributes from device. Call this method after connected only.
     * the result would be notify in listener when received.
     * @see OnPianoEventListener
     * @see #setOnPianoEventListener(OnPianoEventListener)
     */
    public void readPitchAttrsFromDevice() {
        mConnectClient.readAudioAttributes();
    }

    /**
     * read modulation wheel attributes from device. Call this method after connected only.
     * the result would be notify in listener when received.
     * @see OnPianoEventListener
     * @see #setOnPianoEventListener(OnPianoEventListener)
     */
    public void readModAttributesFromDevice() {
        mConnectClient.readModAttributes();
    }

    public void readPianoAmountFromDevice() {
        mConnectClient.readPianoAmount();
    }

    /**
     * Returns whatever the client last stored from the device's version report frame.
     */
    public int getSoftwareVersion() {
        return mConnectClient.getSoftwareVer();
    }

    public int getHardwareVersion() {
        return mConnectClient.getHardwareVer();
    }

    /**
     * Returns the last value the client stored; this method does not query the device.
     */
    public int getCurrentPianoBatteryValue() {
        return mConnectClient.getCurrentPianoBatteryValue();
    }

    public boolean getPianoIsCharging() {
        return mConnectClient.getPianoIsCharging();
    }

    public void setPianoLowBatteryListener(IPianoLowBatteryListener l) {
        mConnectClient.setPianoLowBatteryListener(l);
    }

    public void setPianoBatteryStatusListener(IPianoBatteryListener l) {
        mConnectClient.setPianoBatteryStatusListener(l);
    }

    /**
     * update firmware for piano.
     * @param filePath the firmware file path which would updated
     */
    public void updatePianoFirmware(String filePath, IFirmwareUpdateListener l) {
        // The client takes the file's text, so the file at filePath is read here.
        String firmware;
        try {
            firmware = new String(Files.readAllBytes(new File(filePath).toPath()), "UTF-8");
        } catch (IOException e) {
            Logger.e("firmware file error: " + e);
            if (l != null) {
                l.onComplete(false);
            }
            return;
        }
        mConnectClient.updatePianoFirmware(firmware, l);
    }

    /**
     * enable log function.
     * @param isEnable true or false.
     */
    public void setLogEnable(boolean isEnable) {
        // Applies to Logger globally, not only to this proxy.
        Logger.setDebugEnable(isEnable);
    }
}
