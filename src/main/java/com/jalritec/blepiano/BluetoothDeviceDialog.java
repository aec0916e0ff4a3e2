/*
 * Runs a Bluetooth piano picker and then holds the connected piano. onCreate wires up the device
 * finder and connect proxy, builds the views and starts a scan. Finder callbacks fill
 * beanArrayList, which DeviceAdapter draws, and tapping a row or calling connectMac asks the proxy
 * to connect. Proxy callbacks create or drop mDevice, save or clear the remembered piano through
 * PianoMacKeeper, switch between the scan list and the info panel, and report the outcome to
 * mListener as an ErrorType ordinal. While mDevice is set, the public read and light methods pass
 * straight through to it; otherwise they do nothing.
 */
package com.jalritec.blepiano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranix.piano.BluetoothConnectProxy;
import com.welranix.piano.BluetoothDeviceFinder;
import com.welranix.piano.BluetoothListenerInterface;
import com.ralverio.magiczither.R;

import java.util.ArrayList;

/**
 * Dialog that scans for Bluetooth pianos, lists the devices found and
 * connects to the one the user picks. Connection state changes are
 * reported to the {@link ConnectorListener}.
 */
@SuppressLint("NewApi")
public class BluetoothDeviceDialog extends Dialog implements BluetoothListenerInterface.BluetoothConnectListener, PianoDevice.PianoDeviceAttrListener {

    /**
     * Obtained in initBtManagers and then used by onStart, doDiscovery and the click handlers.
     * Dialog.show() runs onCreate before onStart, so the field is set before those uses.
     */
    private BluetoothDeviceFinder mBluetoothFinder = null;
    /**
     * Holds the devices found in the current scan, one entry per MAC. It is created by the first
     * find and emptied before each rescan. DeviceAdapter and the row click handler read it by
     * position.
     */
    private ArrayList<Bean> beanArrayList;

    /**
     * Member fields
     */
    private PianoDevice mDevice = null;

    /**
     * Stays null when initBtManagers finds Bluetooth unavailable, which is why disconnect and
     * onDestroy check it before use.
     */
    private BluetoothConnectProxy mBtConnectManager = null;

    private BaseAdapter mAdapter;
    private Activity mActivity;
    /**
     * Public so PianoConnector can rebind an existing dialog to itself before autoConnect or
     * autoDisconnect. It may be null, so every call through it is guarded.
     */
    public ConnectorListener mListener;
    private Animation anim, anim2;
    private View view_info, view_scan, view_empty, view_loading;

    /**
     * Only the ordinal reaches the listener, so the order of the constants is the contract. For
     * example, NotSupported is 1, ConnectFail 5, Disconnect 6 and DisconnectInitiative 7;
     * inserting or reordering constants changes the numbers the native side receives.
     */
    enum ErrorType {
        MidiPianoErrorUnknown,
        MidiPianoErrorNotSupported,
        MidiPianoErrorBLEState,      //ble not on
        MidiPianoErrorNotFound,            //device  not found
        MidiPianoErrorTimeOut,             //device  report timeout
        MidiPianoErrorConnectFail,         //connect fail
        MidiPianoErrorDisconnect,          //device disconnected
        MidiPianoErrorDisconnectInitiative,//disconnect by phone
        MidiPianoErrorCancelConnect,       //gave up connect
    }

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_TOAST = 3;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * Request code passed to the host activity in onStart. The enable-Bluetooth result is
     * delivered to that activity's onActivityResult, not to this dialog.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Receives scan progress from the finder and swaps between the loading, list and empty panels.
     * It is registered in initBtManagers and detached in onDestroy.
     */
    private BluetoothListenerInterface.DeviceFinderListener mDeviceFinderLinstener = new BluetoothListenerInterface.DeviceFinderListener() {

        @Override
        public void onDeviceFindStarted() {
            // A new scan hides both result panels and shows the spinners until the first device or
            // the end of the scan arrives.
            view_empty.setVisibility(View.GONE);
            view_scan.setVisibility(View.GONE);
            view_loading.setVisibility(View.VISIBLE);
            findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onNewDeviceFound(String name, String mac) {
            Log.i("Bluetooth", "onNewDeviceFound");
            // Because the list is only created on the first find, it stays null when a scan finds
            // nothing. DeviceAdapter.getCount and onDeviceFindFinished both treat null as empty.
            if(beanArrayList==null){
                beanArrayList = new ArrayList<Bean>();
            }

            // Any find switches from the loading panel to the list, even when the device turns out
            // to be a duplicate.
            view_loading.setVisibility(View.GONE);
            view_scan.setVisibility(View.VISIBLE);

            Bean bean = new Bean(name, mac);
            boolean flag = false;

            // skip devices that are already listed
            for(int i=0;i<beanArrayList.size();i++){
                Bean bean2 = beanArrayList.get(i);
                if(bean.mac.equalsIgnoreCase(bean2.mac)){
                    flag = true;
                }
            }

            if(!flag){
                beanArrayList.add(new Bean(name,mac));
            }

            // The adapter refresh and the title update run on every report, duplicates included.
            // The count shown is therefore always the number of distinct MACs so far.
            mAdapter.notifyDataSetChanged();
            setStatus_left("搜索到" + beanArrayList.size() + "个设备");
        }

        @Override
        public void onDeviceFindFinished() {
            //hide scan progress
            Button btn = (Button)findViewById(R.id.button_scan);
            // Restores the list scan button, which initView and its own click handler leave hidden
            // and disabled, and re-enables the empty-panel button so a rescan can start.
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
            findViewById(R.id.button_scan_empty).setEnabled(true);
            findViewById(R.id.button_scan_empty).setVisibility(View.VISIBLE);
            setStatus("扫描结束");
            findViewById(R.id.loading_icon_scan_layout).setVisibility(View.GONE);


            // At the end of a scan, the empty panel is shown when nothing was found and the list
            // otherwise; the loading panel is hidden in both cases.
            if(beanArrayList == null || beanArrayList.size() == 0){
                view_empty.setVisibility(View.VISIBLE);
            }else{
                view_scan.setVisibility(View.VISIBLE);
            }

            view_loading.setVisibility(View.GONE);


        }


    };

    /**
     * Attribute callback (this dialog becomes mDevice.attrListener in onDeviceConnected). Integer
     * division turns keys into whole octaves, so 88 keys gives 7 and 61 gives 5. The info spinner
     * is hidden once the text is set.
     */
    @Override
    public void onKeyNum(int keyNum) {
        TextView number = (TextView) findViewById(R.id.device_info_num);
        // one octave is 12 keys
        number.setText(String.format("琴键:%d个八度", keyNum / 12));
        findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
    }

    /**
     * Switches between the connected-device panel and the scan list. Showing the panel first
     * resets the key text and spinner, then fills in the name and octaves from mDevice if its
     * keyNum is already positive; otherwise onKeyNum fills them later. Hiding only brings back the
     * list and leaves the empty panel as it was.
     */
    private void showInfo(boolean show) {
        if (show) {
            TextView number = (TextView) findViewById(R.id.device_info_num);
            number.setText("琴键:");
            findViewById(R.id.device_info_loading_layout).setVisibility(View.VISIBLE);
            view_info.setVisibility(View.VISIBLE);
            view_scan.setVisibility(View.GONE);
            view_empty.setVisibility(View.GONE);

            if (mDevice != null) {
                String name = mDevice.name;
                TextView textView = (TextView) findViewById(R.id.device_info_name);
                textView.setText(name);
                int num = mDevice.keyNum;
                if (num > 0) {
                    number.setText(String.format("琴键:%d个八度",
                            mDevice.keyNum / 12));
                    findViewById(R.id.device_info_loading_layout).setVisibility(
                            View.GONE);
                }
            }
        } else {
            view_info.setVisibility(View.GONE);
            view_scan.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The context supplies the theme while the activity is used for toasts, the finder and the
     * enable-Bluetooth request. Nothing else is set up until onCreate runs on the first show().
     */
    public BluetoothDeviceDialog(Context context, Activity activity, ConnectorListener listener) {
        super(context, R.style.MyAlertDialog);
        mActivity = activity;
        mListener = listener;
    }


    /**
     * Marks the device not alive and makes the same call that writeAllLightOn(false) makes. resume
     * only restores the alive flag, so the lights stay off.
     */
    public void pause() {
        if (mDevice != null) {
            mDevice.setAlive(false);
            mDevice.onAllKeyAdded(false);
        }
    }

    public void resume() {
        if (mDevice != null) {
            mDevice.setAlive(true);
        }
    }

    /**
     * Falls back to 0.025 while no piano is connected; PianoConnector returns 1.0 instead when it
     * has no dialog at all.
     */
    public float standardWaterflowLightOnTime() {
        return mDevice != null ? mDevice.waterFlowTime : 0.025F;
    }

    /**
     * Returns -1 when not connected. Otherwise it calls readKeyNum and returns keyNum as it stands
     * right after that call.
     */
    public int getTotalKeyNum() {
        int num = -1;
        if (mDevice != null) {
            mDevice.readKeyNum();
            num = mDevice.keyNum;
        }
        return num;
    }

    public void readPitchValue() {
        if (mDevice != null) {
            mDevice.readPitchValue();
        }
    }

    public void readModValue() {
        if (mDevice != null) {
            mDevice.readModValue();
        }
    }

    public void writeAllLightOn(boolean lightOn) {
        if (mDevice != null) {
            mDevice.onAllKeyAdded(lightOn);
        }
    }

    /**
     * Synchronized on the dialog, so concurrent add and remove calls run one at a time. true maps
     * to onKeyAdded and false to onKeyRemoved.
     */
    synchronized public void writeLightOn(int keyNum, boolean lightOn) {
        if (mDevice != null) {
            if (lightOn) {
                mDevice.onKeyAdded(keyNum);
            } else {
                mDevice.onKeyRemoved(keyNum);
            }
        }
    }

    /**
     * The order matters: the managers must exist before initView's handlers and doDiscovery use
     * the finder. If Bluetooth is unavailable, initBtManagers has already dismissed the dialog and
     * reported NotSupported, and setup continues with the finder it obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setup the window
        setContentView(R.layout.activity_bluetoothdevice);

        initBtManagers();
        initView();
        doDiscovery();
    }

    /**
     * Runs on every show, so the enable request and the spinner animations start again each time
     * the dialog appears. A scan itself starts only from onCreate and the scan buttons.
     */
    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (!mBluetoothFinder.isBluetoothEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableIntent,
                    REQUEST_ENABLE_BT);
        }


        anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
        anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);

        findViewById(R.id.loading_icon).startAnimation(anim);
        findViewById(R.id.loading_icon_scan).startAnimation(anim2);
        findViewById(R.id.device_info_loading).startAnimation(
                AnimationUtils.loadAnimation(getContext(),
                        R.anim.anim_loading));
    }


    /**
     * Not a Dialog lifecycle callback; PianoConnector.disconnecte calls it. The listeners are
     * detached first, so the closing link and the stopped scan are no longer reported to this
     * dialog. Then the connection is closed and discovery stopped.
     */
    public void onDestroy() {
        if (mBtConnectManager != null) {
            mBtConnectManager.setConnectListener(null);
            mBtConnectManager.disconnect();
        }

        if (mBluetoothFinder != null) {
            mBluetoothFinder.setDeviceFindListener(null);
            mBluetoothFinder.stopDiscovery();
        }
    }

    /**
     * When Bluetooth is missing, the dialog dismisses itself, clears mDevice and reports
     * NotSupported (ordinal 1), leaving mBtConnectManager null. Otherwise this dialog becomes the
     * listener of both the finder and the connect proxy.
     */
    private void initBtManagers() {
        mBluetoothFinder = BluetoothDeviceFinder.getInstance(mActivity);
        if (!mBluetoothFinder.isBluetoothAvailable()) {
            Toast.makeText(mActivity, "蓝牙不可用", Toast.LENGTH_LONG).show();
            dismiss();
            mDevice = null;
            if (mListener != null) {
                mListener.onJDisconnected(ErrorType.MidiPianoErrorNotSupported.ordinal());
            }
        } else {
            mBluetoothFinder.setDeviceFindListener(mDeviceFinderLinstener);
            mBtConnectManager = BluetoothConnectProxy
                    .getConnectProxyInstance(getContext());
            mBtConnectManager.setConnectListener(this);
        }
    }

    /**
     * Binds the panels, the two scan buttons, the close and disconnect buttons and the device
     * list. The list scan button starts hidden and disabled and is first shown when a scan
     * finishes.
     */
    private void initView() {
        // Initialize the button to perform device discovery
        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the list scan button hides itself, and only when discovery starts; it is
                // shown again in onDeviceFindFinished.
                if (view.getId() == R.id.button_scan && mBluetoothFinder.isBluetoothEnabled()) {
                    view.setEnabled(false);
                    view.setVisibility(View.GONE);
                }

                // The list is cleared before a rescan so previously found devices are reported
                // again as new, and the list view is told so that no stale row can be tapped.
                if (beanArrayList != null) {
                    beanArrayList.clear();
                    mAdapter.notifyDataSetChanged();
                }

                doDiscovery();
            }
        };

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(btnClick);
        scanButton.setEnabled(false);
        scanButton.setVisibility(View.GONE);
        Button scanButtonEmpty = (Button) findViewById(R.id.button_scan_empty);
        scanButtonEmpty.setOnClickListener(btnClick);

        View.OnClickListener managerClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disconnect button also clears the saved piano, so PianoConnector.autoConnect
                // finds no MAC afterwards.
                if (v.getId() == R.id.btn_disconnect) {
                    disconnect();
                    PianoMacKeeper.clear(getContext());
                } else if (v.getId() == R.id.btn_close) {
                    BluetoothDeviceDialog.this.dismiss();
                }
            }
        };

        findViewById(R.id.btn_disconnect).setOnClickListener(managerClick);
        findViewById(R.id.btn_close).setOnClickListener(managerClick);

        view_info = findViewById(R.id.device_info);
        view_scan = findViewById(R.id.device_scan);
        view_empty = findViewById(R.id.empty_layout);
        view_loading = findViewById(R.id.loading_layout);

        // Starting layout: only the scan spinner shows, and onDeviceFindStarted or
        // onDeviceFindFinished then picks the panel.
        findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
        view_loading.setVisibility(View.GONE);
        view_info.setVisibility(View.GONE);
        view_scan.setVisibility(View.GONE);

        // DeviceAdapter reads beanArrayList directly, so every change to that list must be
        // followed by notifyDataSetChanged.
        mAdapter = new DeviceAdapter();

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);

        newDevicesListView.setAdapter(mAdapter);

        // Set up the onclick listener for items in the new devices list
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v,
                                    int position, long id) {

                // Positions match beanArrayList order because the adapter draws rows straight from
                // it. The tapped row gets its own spinner, which getView hides again on the next
                // adapter refresh, such as the one in onDeviceConnected or onDeviceConnectFailed.
                Bean bean = beanArrayList.get(position);
                // Cancel discovery because it's costly and we're about to connect
                mBluetoothFinder.stopDiscovery();
                mBtConnectManager.connectDevice(bean.mac);
                v.findViewById(R.id.loading_icon_connect_layout).setVisibility(
                        View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(
                        getContext(), R.anim.anim_loading);
                v.findViewById(R.id.loading_icon_connect).startAnimation(anim);

                // Takes the info-panel name from the list entry; onDeviceConnecting overwrites it
                // with the name the proxy reports.
                TextView textView = (TextView) findViewById(R.id.device_info_name);
                textView.setText(bean.name);

            }
        });

    }

    /**
     * Connect to the device with the given MAC address
     */
    public void connectMac(String MAC, String name) {
        // Cancel discovery because it's costly and we're about to connect
        if (mBluetoothFinder != null) {
            mBluetoothFinder.stopDiscovery();
        }
        // Relies on onCreate having set mBtConnectManager, which is why PianoConnector shows a new
        // dialog once before calling this. An empty or null name leaves the label unchanged.
        mBtConnectManager.connectDevice(MAC);

        if (!TextUtils.isEmpty(name)) {
            TextView textView = (TextView) findViewById(R.id.device_info_name);
            textView.setText(name);
        }
    }

    /**
     * Drops mDevice at once instead of waiting for onDeviceConnectLost, so isConnected turns false
     * immediately. Without a connect proxy, nothing changes.
     */
    public void disconnect() {
        if (mBtConnectManager != null) {
            mBtConnectManager.disconnect();
            mDevice = null;
        }
    }

    /**
     * Does nothing while Bluetooth is off. The title made visible here is the view that
     * setStatus_left later fills with the device count.
     */
    private void doDiscovery() {
        if (mBluetoothFinder.isBluetoothEnabled()) {
            // Indicate scanning in the title
            findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

            mBluetoothFinder.startDiscovery();
        }
    }

    public void stopDiscovery() {
        if (mBluetoothFinder != null)
            mBluetoothFinder.stopDiscovery();
    }


    /**
     * Shows a short toast and changes no view.
     */
    private final void setStatus(CharSequence subTitle) {
        Toast.makeText(mActivity, subTitle, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes into the title above the device list, which doDiscovery makes visible.
     */
    private final void setStatus_left(CharSequence subTitle) {
        TextView new_title = (TextView) findViewById(R.id.title_new_devices);
        new_title.setText(subTitle);
    }

    /**
     * True from onDeviceConnected until a lost or failed connection, or disconnect(), clears
     * mDevice.
     */
    public boolean isConnected() {
        return mDevice != null;
    }


    /**
     * Only a toast and the info-panel name change here; mDevice stays as it was until the
     * connection completes.
     */
    @Override
    public void onDeviceConnecting(String name, String mac) {
        setStatus("正在连接" + name);
        TextView textView = (TextView) findViewById(R.id.device_info_name);
        textView.setText(name);
    }

    /**
     * Hooks the new device's attribute callbacks to this dialog before asking for the key count.
     * It then tells the listener, saves the name and MAC for autoConnect, refreshes the list to
     * clear row spinners and opens the info panel.
     */
    @Override
    public void onDeviceConnected(String name, String mac) {
        mDevice = new PianoDevice(getContext(), name, mac);
        mDevice.attrListener = this;
        if (mListener != null) {
            mListener.onJConnected();
        }
        mDevice.readKeyNum();
        setStatus("已连接到" + name);
        PianoMacKeeper.savePianoName(getContext(), name);
        PianoMacKeeper.savePianoMac(getContext(), mac);
        mAdapter.notifyDataSetChanged();
        showInfo(true);

    }

    /**
     * Unlike a failed connect, a lost link keeps the saved MAC so autoConnect can try it again. It
     * reports Disconnect (ordinal 6).
     */
    @Override
    public void onDeviceConnectLost(String name, String mac) {
        setStatus("断开连接" + name);
        showInfo(false);
        mDevice = null;
        if (mListener != null) {
            mListener.onJDisconnected(ErrorType.MidiPianoErrorDisconnect.ordinal());
        }
    }

    /**
     * Clears the saved piano so autoConnect will not retry a device that just failed, and reports
     * ConnectFail (ordinal 5).
     */
    @Override
    public void onDeviceConnectFailed(String name, String mac) {
        setStatus("连接失败" + name);
        mAdapter.notifyDataSetChanged();
        showInfo(false);
        mDevice = null;
        PianoMacKeeper.clear(getContext());
        if (mListener != null) {
            mListener.onJDisconnected(ErrorType.MidiPianoErrorConnectFail.ordinal());
        }
    }

    /**
     * One found device as a name and MAC pair. onNewDeviceFound keeps each MAC once, though names
     * may repeat.
     */
    class Bean {
        private CardView cardView;
        String name;
        String mac;

        public Bean(String name, String mac) {
            super();
            this.name = name;
            this.mac = mac;
        }

    }

    /**
     * Cached row text views, stored as the row's tag so recycled rows skip the lookups.
     */
    private static class ViewHolder {
        TextView mac;
        TextView name;
    }

    /**
     * Draws rows straight from beanArrayList. The row click handler indexes that list itself
     * rather than calling getItem or getItemId.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return beanArrayList == null ? 0 : beanArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view without a tag is treated as new and inflated again.
            if (convertview == null || convertview.getTag() == null) {
                convertview = View.inflate(getContext(), R.layout.device_name, null);
                viewHolder = new ViewHolder();
                viewHolder.mac = (TextView) convertview.findViewById(R.id.mac);
                viewHolder.name = (TextView) convertview.findViewById(R.id.name);
                convertview.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertview.getTag();
            }

            Bean bean = beanArrayList.get(position);
            viewHolder.mac.setText(bean.mac);
            viewHolder.name.setText(bean.name);

            // Every refresh hides the row's connect spinner; this is how the spinner shown by
            // onItemClick goes away once a result arrives.
            convertview.findViewById(R.id.loading_icon_connect_layout).setVisibility(View.GONE);

            return convertview;
        }
    }

}
