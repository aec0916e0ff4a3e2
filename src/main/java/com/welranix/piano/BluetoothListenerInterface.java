package com.welranix.piano;

/**
 * Holds the callback interfaces used by the proxy and the device finder.
 */
public class BluetoothListenerInterface {

    public interface BluetoothConnectListener {
        /**
         * All callbacks carry the peer's name and address; the name may be null if the device has
         * none.
         */
        void onDeviceConnecting(String deviceName, String deviceAddr);
        void onDeviceConnected(String deviceName, String deviceAddr);
        void onDeviceConnectFailed(String deviceName, String deviceAddr);
        void onDeviceConnectLost(String deviceName, String deviceAddr);
    }

    public interface DeviceFinderListener {
        void onDeviceFindStarted();
        /**
         * Called on each discovery result and again on each name change, so addresses can repeat.
         */
        void onNewDeviceFound(String deviceName,  String deviceAddr);
        void onDeviceFindFinished();
    }

    public interface OnPianoEventListener {
        void onKeyeventReceived(int keyValue, int strength, boolean keyPressed);
        void onModeStatusChanged(boolean turnOn);
        void onSelectStatusChanged(boolean down);
        void onModulationWheelChanged(int value);
        void onPitchChanged(int value);
        /**
         * The proxy documents this callback as the result of readPianoAmountFromDevice.
         */
        void onPianoAmountReceived(int amount);
    }

    public interface IPianoLowBatteryListener {
        /** if the Piano's battery value is less than 20%. */
        void onBatteryLessThan20();

        /** if the Piano's battery value is less than 10%. */
        void onBatteryLessThan10();
    }

    public interface IPianoBatteryListener {
        /**
         * when Piano's battery status reading or updated, the method would recall.
         * @param isCharging: true: on charging; false: not on charging
         * @param isChargeFull: true: charge is full; false: charge is not full
         * @param batteryValue: the current battery value's percentage
         */
        void onBatteryStatusChanged(boolean isCharging, boolean isChargeFull, int batteryValue);
    }

    public interface IFirmwareUpdateListener {
        /** the progress matter of updating, the value's range from 0 to 100
         * @param progressValue  0~100*/
        void onProgess(int progressValue);

        /** method invoke when firmware update completed.
         * @param success true: success; false: fail */
        void onComplete(boolean success);
    }

}
