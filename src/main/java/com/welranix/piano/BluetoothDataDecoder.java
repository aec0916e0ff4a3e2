/*
 * Splits incoming Bluetooth bytes into fixed 3-byte messages and routes each one by its first
 * byte. Key events, mode and select status, modulation wheel and pitch go to the
 * OnDataParsedListener, while 0x82 attribute replies and 0x83 firmware-update status are split
 * between that listener and the owning BluetoothConnectClient. parseKeyEvent keeps a partial
 * message in buffer and pos between reads, so reads must be passed in stream order. parseData
 * drops every message while no listener is set.
 */
package com.welranix.piano;

import com.welranix.piano.util.Logger;
import com.welranix.piano.util.Utils;

class BluetoothDataDecoder {
    interface OnDataParsedListener {
        void onKeyeventReceived(int keyValue, int strength, boolean keyPressed);
        void onModeStatusChanged(boolean isOn);
        void onSelectStatusChanged(boolean isSelected);
        void onModulationWheelReceived(int value);
        void onPitchReceived(int pitchValue);
        void onPianoAttributeReceived(int attributeValue);
    }

    private OnDataParsedListener mDataParsedListener;
    private BluetoothConnectClient mBluetoothConnectClient;

    public BluetoothDataDecoder(BluetoothConnectClient bluetoothConnectClient) {
        mBluetoothConnectClient = bluetoothConnectClient;
    }

    /**
     * Holds bytes not yet consumed; pos counts the leftover bytes from the previous read that sit
     * at its start.
     */
    byte[] buffer = new byte[1024];
    int pos = 0;
    /**
     * Appends the new read after the leftover bytes, parses every whole 3-byte message, then moves
     * any remaining 1 or 2 bytes to the front. Example: pos 2 and length 5 give total 7; messages
     * at 0 and 3 are parsed, i reaches 6, 6+3 exceeds 7, so one byte is kept and pos becomes 1.
     */
    void parseKeyEvent(byte[] readbuf, int length) {
        System.arraycopy(readbuf, 0, buffer, pos, length);
        int total = pos + length;
        if(total >= buffer.length) {
            Logger.d("size" + total);
        }
        byte[] keybuf = new byte[3];

        int i = 0;
        for(; i<total; ) {
            if(i + keybuf.length > total) {
                // keep the incomplete tail for the next read
                System.arraycopy(buffer, i, buffer, 0, total - i);
                pos =  total - i;
                break;
            }

            System.arraycopy(buffer, i, keybuf, 0, keybuf.length);
            parseData(keybuf, keybuf.length);
            i = i + keybuf.length;
        }

        // Reached when total is a multiple of 3, so nothing is left over and pos resets to 0.
        if(i == total) {
            pos = total - i;
        }


    }

    void parseData(byte[] buffer, int length) {
        if(length != 3 || mDataParsedListener == null) {
            Logger.e("len: " + length + ", mDataParsedListener: " + mDataParsedListener);
            return;
        }

        String temp0 = Utils.toHexString(buffer[0]);
        String temp1 = Utils.toHexString(buffer[1]);
        String temp2 = Utils.toHexString(buffer[2]);
        // Bytes from 0x80 up are negative as Java bytes, so only first bytes 1 to 127 count as key
        // numbers. The strength is read unsigned through its hex text, and any nonzero third byte
        // means pressed.
        if(buffer[0] > 0 && buffer[0] <= 0x80) {
            boolean pressed = buffer[2] == 0 ? false : true;
            mDataParsedListener.onKeyeventReceived(buffer[0],  Integer.parseInt(temp1, 16), pressed);
        } else if(temp0.equalsIgnoreCase("F5")) {
            if(temp1.equalsIgnoreCase("01")) {
                mDataParsedListener.onModeStatusChanged(temp2.equalsIgnoreCase("01"));
            } else if(temp1.equalsIgnoreCase("02")) {
                mDataParsedListener.onSelectStatusChanged(temp2.equalsIgnoreCase("01"));
            }
        } else if(temp0.equalsIgnoreCase("B0")) {
            mDataParsedListener.onModulationWheelReceived(buffer[2]);
        } else if(temp0.equalsIgnoreCase("E0")) {
            // Joins two 7-bit halves with the third byte as the high part, so a third byte of 0x40
            // and a second byte of 0x00 give 64*128 = 8192.
            int value = buffer[2] * 0x80 + buffer[1];
            mDataParsedListener.onPitchReceived(value);
        } else if(temp0.equalsIgnoreCase("82")) {
            if(temp1.equalsIgnoreCase("00")) {
                mDataParsedListener.onPianoAttributeReceived(buffer[2]);
            } else if(temp1.equalsIgnoreCase("01")) {
                // Only the battery value is converted to an unsigned number; the other 0x82 fields
                // pass the raw signed byte.
                mBluetoothConnectClient.setBatteryValue(Integer.parseInt(temp2, 16));
            } else if(temp1.equalsIgnoreCase("02")) {
                mBluetoothConnectClient.setBatteryStatus(buffer[2]);
            } else if(temp1.equalsIgnoreCase("03")) {
                mBluetoothConnectClient.setChargeFull(buffer[2]);
            }else if(temp1.equalsIgnoreCase("04")) {
                mBluetoothConnectClient.setHardwareVer(buffer[2]);
            } else if(temp1.equalsIgnoreCase("05")) {
                mBluetoothConnectClient.setSoftwareVer(buffer[2]);
            }
        } else if(temp0.equalsIgnoreCase("83")) {
            // For firmware status the third byte carries the state: 00 ready, 01 progress, 02
            // failure, 03 success.
            if(temp2.equalsIgnoreCase("00")) {
                mBluetoothConnectClient.onFirmwareUpdateReady();
            } else if(temp2.equalsIgnoreCase("01")) {
                mBluetoothConnectClient.onFirmwareUpdateProgress();
            } else if(temp2.equalsIgnoreCase("02")) {
                mBluetoothConnectClient.onFirmwareUpdateComplete(false);
            } else if(temp2.equalsIgnoreCase("03")) {
                mBluetoothConnectClient.onFirmwareUpdateComplete(true);
            }
        }
    }

    void setDataDecoderListener(OnDataParsedListener l) {
        mDataParsedListener = l;
    }
}
