/*
 * Runs classic Bluetooth device discovery on the default adapter as a process-wide singleton and
 * reports results through one DeviceFinderListener. startDiscovery first sends an ordered
 * disconnect broadcast, then registers a receiver and starts or restarts discovery. The receiver
 * turns found devices and name changes into onNewDeviceFound and reports the end of a scan.
 * mForceCanceled is shared between startDiscovery and the receiver so that the finish event caused
 * by a restart is not reported. stopDiscovery unregisters the receiver before cancelling and
 * reports the finish itself.
 */
package com.welranix.piano;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welranix.piano.BluetoothListenerInterface.DeviceFinderListener;
import com.welranix.piano.common.MacManager;
import com.welranix.piano.util.Constants;
import com.welranix.piano.util.Logger;

public class BluetoothDeviceFinder {
    private BluetoothAdapter mBtAdapter;
    private DeviceFinderListener mFindListener;
    /**
     * Created once from the first Context passed; later getInstance calls ignore their argument.
     */
    private static BluetoothDeviceFinder sInstance = null;
    private Context mContext;
    /**
     * Guards against registering or unregistering mReceiver twice.
     */
    private boolean mReceiverRegisted = false;
    /**
     * Set while a running scan is being cancelled only to be restarted, and cleared again once the
     * new scan's DISCOVERY_STARTED arrives.
     */
    private boolean mForceCanceled = false;

    private BluetoothDeviceFinder(Context ctx) {
        mContext = ctx;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothDeviceFinder getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new BluetoothDeviceFinder(ctx);
        }

        return sInstance;
    }

    /**
     * @return bluetooth address of current device
     */
    public String getLocalMac() {
        return MacManager.self().getMac();
    }

    /**
     * @return if current device's bluetooth available
     */
    public boolean isBluetoothAvailable() {
        return mBtAdapter != null;
    }

    /**
     * @return if current device's bluetooth enabled or not.
     */
    public boolean isBluetoothEnabled() {
        // The adapter is used directly, so call this only after isBluetoothAvailable returns true.
        return mBtAdapter.isEnabled();
    }

    /**
     * set device found listener
     * @param l listener
     */
    public void setDeviceFindListener(DeviceFinderListener l) {
        mFindListener = l;
    }

    /**
     * Sends the disconnect action as an ordered broadcast carrying this package's name, with
     * RESULT_OK as the initial result and no permission or result receiver.
     */
    private void confirmPianoReady() {
        Intent i = new Intent(Constants.ACTION_PIANO_DISCONNECT);
        i.putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, mContext.getPackageName());
        mContext.sendOrderedBroadcast(i, null, null, null, Activity.RESULT_OK, null, null);
    }
    /**
     * setup to start find devices.
     */
    public void startDiscovery() {
        Logger.d();
        confirmPianoReady();

        registerReceiver();

        // A scan already running is cancelled before starting again. The flag keeps its
        // DISCOVERY_FINISHED from reaching the listener as the end of the new scan.
        if (mBtAdapter.isDiscovering()) {
            // if it is in discovering, force to cancel then start.
            mForceCanceled = true;
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
        if(mFindListener != null) {
            mFindListener.onDeviceFindStarted();
        }
    }

    /**
     * setup to stop bluetooth device finding.
     */
    public void stopDiscovery() {
        // The receiver is removed first, so the finish broadcast from this cancel is never
        // delivered and the listener is told once, here. The listener hears nothing if no scan was
        // running.
        unregisterReceiver();

        if (mBtAdapter.isDiscovering()) {
            mForceCanceled = false;
            mBtAdapter.cancelDiscovery();
            if (mFindListener != null) {
                mFindListener.onDeviceFindFinished();
            }
        }
    }

    private void registerReceiver() {
        if (!mReceiverRegisted && mContext != null) {
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegisted = true;
        }
    }

    private void unregisterReceiver() {
        if (mReceiverRegisted && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegisted = false;
        }
    }

    /**
     * Registered only between startDiscovery and stopDiscovery, and the callbacks run as the
     * broadcasts arrive.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddr = device.getAddress();

                if (mFindListener != null) {
                    mFindListener.onNewDeviceFound(deviceName, deviceAddr);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A finish caused by the restart is only logged, so the listener sees one started
                // and finished pair per startDiscovery.
                if (mForceCanceled) {
                    Logger.d(" invoke cancelDiscovery in discovering.");
                } else if (mFindListener != null) {
                    mFindListener.onDeviceFindFinished();
                }
            }
            else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddr = device.getAddress();

                Logger.d("wsd name changed bluetooth: " + deviceName);
                if (mFindListener != null) {
                    mFindListener.onNewDeviceFound(deviceName, deviceAddr);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mForceCanceled = false;
            }
        }
    };
}
