/*
 * Manages one Bluetooth RFCOMM connection to a piano. connectDevice starts a ConnectThread, which
 * creates the socket, announces the connect with an ordered broadcast and waits for it, then
 * connects. It then starts a WriteThread and a ReadThread and polls until version and battery
 * replies have arrived before it reports success. Incoming bytes go from the ReadThread to the
 * main-looper handler, which feeds the decoder, and decoded events come back through the
 * OnDataParsedListener callbacks to the registered listeners. Outgoing commands pass through
 * write(), which checks mState under the client lock and queues on the write thread; firmware
 * packets go through upgrade() and bypass the write buffer.
 */
package com.welranix.piano;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.welranix.piano.common.MacManager;
import com.welranix.piano.common.PianoActive;
import com.welranix.piano.util.CRC16;
import com.welranix.piano.util.Constants;
import com.welranix.piano.util.Logger;
import com.welranix.piano.util.ReadWriterBuffer;
import com.welranix.piano.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

class BluetoothConnectClient implements BluetoothDataDecoder.OnDataParsedListener {
    
    /**
     * Message codes shared by two handlers: mMainHandler handles 1 to 5, and the WriteThread's
     * handler checks only 6 to 8.
     */
    private static final int MESSAGE_CONNECTING = 1;
    private static final int MESSAGE_CONNECT_SUCCESS = 2;
    private static final int MESSAGE_CONNECT_FAILED = 3;
    private static final int MESSAGE_CONNECT_LOST = 4;
    private static final int MESSAGE_DATA_RECEIVED = 5;
    private static final int MESSAGE_DATA_WRITE = 6;
    private static final int MESSAGE_DATA_UPGRADE = 7;
    private static final int MESSAGE_DATA_SYNC = 8;

    /**
     * Service UUID used by ConnectThread for both the secure and the insecure RFCOMM socket call.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9b34FB");

    /**
     * connectDevice(String) passes this flag, so ConnectThread takes the insecure-socket branch.
     */
    private static final boolean Secure = false;
    /**
     * Values of mState. write(), upgrade() and updatePianoFirmware only act on STATE_CONNECTED.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    
    
    /**
     * Firmware text grouped in pairs of lines. The key is the pair index and the value holds the
     * space-split hex tokens of both lines. updatePianoFirmware fills it and
     * onFirmwareUpdateProgress reads it by mNum.
     */
    private HashMap<Integer, String[]> mUpdateMap = new HashMap<Integer, String[]>();
    /**
     * Pair count, set in onFirmwareUpdateReady. It is a float so the progress division in
     * onFirmwareUpdateProgress keeps fractions.
     */
    private float mSize = 0;
    /**
     * mCount is the packet sequence byte, wrapped into 0 to 255 before use; mNum is the next
     * mUpdateMap key to send.
     */
    private int mCount, mNum;

    private BluetoothListenerInterface.BluetoothConnectListener mConnectListener;
    private BluetoothListenerInterface.OnPianoEventListener mPianoEventListener;
    private BluetoothAdapter mBtAdapter;
    private BluetoothDataDecoder mDataDecoder;
    private ConnectThread mConnectThread;
    private WriteThread mWriteThread;
    private ReadThread mReadThread;
    private Context mContext;
    private PianoConnectObserver mObserver; //钢琴连接监听者
    
    /**
     * Written only through the synchronized setState; write() and upgrade() read it inside
     * synchronized(this).
     */
    private int mState;
    
    /**
     * ConnectThread waits on this for up to 5 s after its broadcast; the broadcast's result
     * receiver notifies it.
     */
    private final Object mHoldLock = new Object();

    // region 构造函数

    BluetoothConnectClient(Context context) {
        mContext = context;
        mObserver = new PianoConnectObserver(mContext);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // The decoder gets this instance both as a constructor argument and as its parsed-data
        // listener.
        mDataDecoder = new BluetoothDataDecoder(this);
        mDataDecoder.setDataDecoderListener(this);
    }

    // endregion

    private boolean mIsConnectHeartBeatEnabled = false;
    /**
     * Runs on the main looper from MESSAGE_CONNECT_SUCCESS. Each heartbeat run checks the flag, so
     * clearing it ends the chain at the next pending run.
     */
    private void startConnectHeartBeat() {
        Logger.d();
        mIsConnectHeartBeatEnabled = true;
        // a run still pending from the previous connection would start a second chain
        mMainHandler.removeCallbacks(mConnectHeartBeat);
        mMainHandler.post(mConnectHeartBeat);
    }
    /**
     * Only clears the flag; the already-posted run sees false and does not repost. Off the main
     * looper it logs an error but still clears the flag.
     */
    private void stopConnectHeartBeat() {
        Logger.d();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.e("error invoke, it must be called in main looper!");
        }
        mIsConnectHeartBeatEnabled = false;
    }

    public void setConnectListener(BluetoothListenerInterface.BluetoothConnectListener listener) {
        mConnectListener = listener;
    }
    public void setOnPianoEventListener(BluetoothListenerInterface.OnPianoEventListener listener) {
        mPianoEventListener = listener;
    }

    /**
     * Synchronized on the client, the same monitor as write(), upgrade(), disconnect() and
     * setState. Any previous threads are torn down before a new attempt starts.
     */
    synchronized void connectDevice(String address) {
        // 开始连接前先关闭之前已经存在的连接

        disconnectInternal();
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so a bad string
        // never reaches the null check.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device != null) {
            // An ongoing discovery slows RFCOMM connects, so it is cancelled first.
            mBtAdapter.cancelDiscovery();
            connectDevice(device, Secure); // 这里第二个参数，如果为true  表示安全连接
        }
    }

    /**
     * The thread starts before CONNECTING is posted and the state is set. Only ConnectThread.run
     * later moves the state to CONNECTED.
     */
    private void connectDevice(BluetoothDevice device, boolean secure) {
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        sendConnectStateMessage(MESSAGE_CONNECTING, device);
        setState(BluetoothConnectClient.STATE_CONNECTING);
    }
    /**
     * Closing the sockets makes a blocked ReadThread read fail with IOException. That thread then
     * calls connectionLost, which posts MESSAGE_CONNECT_LOST.
     */
    synchronized void disconnect() {
        disconnectInternal();
        setState(BluetoothConnectClient.STATE_NONE);
    }

    /**
     * 获取软件版本
     * @return
     */
    public int getSoftwareVer() {
        // Stays -1 until the reply arrives after connect, and returns to -1 when connectionLost
        // resets state.
        return mSoftwareVer;
    }
    /**
     * 获取硬件版本
     * @return
     */
    public int getHardwareVer() {
        return mHardwareVer;
    }
    
    /**
     * 获取电池电量
     * @return 范围 0-100。-1表示未获取到。
     */
    public int getCurrentPianoBatteryValue() {
        // Also -1 while charging, because setBatteryStatus sets it to -1 in that case.
        return mBatteryValue;
    }
    
    /**
     * 是否正在充电
     * @return
     */
    public boolean getPianoIsCharging() {
        return mIsCharging;
    }

    /**
     * 钢琴参数是否已经初始化好
     */
    private boolean isPianoInit() {
        // ConnectThread polls this to decide that connecting succeeded.
        // setPianoBatteryStatusListener uses it to hold back the first callback.
        return mIsSoftwareVerInit && mIsHardwareVerInit
                && mIsBatteryValueInit && mIsChargingInit && mIsChargeFullInit;
    }

    /**
     * Runs on connection loss, so the isPianoInit poll of a later reconnect waits for fresh
     * replies. Clearing the low-battery latches lets warnings fire again.
     */
    private void resetPianoState() {
        mIsSoftwareVerInit = false;
        mIsHardwareVerInit = false;
        mIsBatteryValueInit = false;
        mIsChargingInit = false;
        mIsChargeFullInit = false;
        mSoftwareVer = -1;
        mHardwareVer = -1;
        mBatteryValue = -1;
        mIsCharging = false;
        mIsChargeFull = false;
        resetLowBatteryStatus();
    }

    /**
     * Each setter marks its init flag, so isPianoInit can tell a received reply from the -1
     * default.
     */
    void setSoftwareVer(int version) {
        mIsSoftwareVerInit = true;
        mSoftwareVer = version;
    }
    void setHardwareVer(int version) {
        mIsHardwareVerInit = true;
        mHardwareVer = version;
    }
    /**
     * Only 1 means charging. While charging, the level is not asked for: it is set to -1 and
     * marked known, and only charge-full is requested. While not charging, charge-full is fixed
     * false and marked known, and the level is requested. In both cases one follow-up request
     * supplies the last of the five init flags.
     */
    void setBatteryStatus(int isCharging) {
        mIsChargingInit = true;
        mIsCharging = isCharging == 1;
        if (mIsCharging) {
            readPianoIsChargeFull();
            resetLowBatteryStatus();
            mBatteryValue = -1;
            mIsBatteryValueInit = true;
        } else {
            readPianoBatteryValue();
            mIsChargeFull = false;
            mIsChargeFullInit = true;
        }
    }
    
    /**
     * Returns the value for the first key in rateMapping's iteration order that is greater than or
     * equal to the input, so the result depends on that map's ordering. An input above every key
     * is logged as invalid and maps to 100.
     */
    private int getRate(int value) {
        // Example with keys iterated as 300 then 400: a reading of 350 fails 350 <= 300, passes
        // 350 <= 400, and returns the value for 400.
        Iterator<Map.Entry<Integer, Integer>> iter = Constants.rateMapping.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, Integer> entry = iter.next();
            if (value <= entry.getKey()) {
                return entry.getValue();
            }
        }
        Logger.e("invalid battery value: " + value);
        return 100;
    }
    
    /**
     * The low-battery check runs before the status notification, so a warning callback comes
     * before onBatteryStatusChanged for the same reading.
     */
    void setBatteryValue(int actualValue) {
        mBatteryValue = getRate(actualValue);
        mIsBatteryValueInit = true;
        Logger.d("mBatteryValue: " + mBatteryValue + ", value: " + actualValue);
        lowBatteryCheck();
        notifyBatteryStatusChanged();
    }
    
    private void resetLowBatteryStatus() {
        mIsBatteryLessThan10 = false;
        mIsBatteryLessThan20 = false;
    }
    
    /**
     * The 10 branch is tested first. A value of 8 fires only onBatteryLessThan10, and 15 fires
     * onBatteryLessThan20. Each fires once until resetLowBatteryStatus runs, which happens when
     * charging or on connection loss. With no listener set, the latch stays false, so a listener
     * set later still gets the warning on the next reading.
     */
    private void lowBatteryCheck() {
        if (!mIsCharging) {
            // 如果电已经小于阈值了，我们就记录下来，接下来如果还小于阈值我们就不再回调低电量接口了。

            if (mBatteryValue <= BATTERY_VALUE_10) {
                if (!mIsBatteryLessThan10 && mLowBatteryListener != null) {
                    mLowBatteryListener.onBatteryLessThan10();
                    mIsBatteryLessThan10 = true;
                }
            } else if (mBatteryValue <= BATTERY_VALUE_20) {
                if (!mIsBatteryLessThan20 && mLowBatteryListener != null) {
                    mLowBatteryListener.onBatteryLessThan20();
                    mIsBatteryLessThan20 = true;
                }
            }
        }
    }
    
    private void notifyBatteryStatusChanged() {
        if (mPianoBatteryStatusListener != null) {
            mPianoBatteryStatusListener.onBatteryStatusChanged(mIsCharging, 
                    mIsChargeFull, mBatteryValue);
        }
    }
    
    /**
     * Ends the charging branch of setBatteryStatus and notifies; no low-battery check runs here.
     */
    void setChargeFull(int isFull) {
        mIsChargeFullInit = true;
        mIsChargeFull =  isFull == 1;
        notifyBatteryStatusChanged();
    }

    void setPianoBatteryStatusListener(BluetoothListenerInterface.IPianoBatteryListener listener) {
        mPianoBatteryStatusListener = listener;
        // 如果当前数据还未初始化好，就不回调数据。
        if (mPianoBatteryStatusListener != null && isPianoInit()) {
            mPianoBatteryStatusListener.onBatteryStatusChanged(mIsCharging, 
                    mIsChargeFull, mBatteryValue);
        }
    }

    void setPianoLowBatteryListener(BluetoothListenerInterface.IPianoLowBatteryListener listener) {
        mLowBatteryListener = listener;
    }
    
    /**
     * True from the upgrade start request until onFirmwareUpdateComplete. The lost-connection
     * handler uses it to report failure to the update listener.
     */
    private boolean mIsUpdateFirmware = false;
    void updatePianoFirmware(String str, BluetoothListenerInterface.IFirmwareUpdateListener listener) {
        // When not connected, this only reports failure to the listener and starts no update.
        if (mState != STATE_CONNECTED) {
            if (listener != null) {
                Logger.e("piano disconnected.");
                listener.onComplete(false);
            }
            return;
        }
        // Stopping the heartbeat keeps its key-event packets out of the queue during the upgrade.
        stopConnectHeartBeat();
        mFirmwareUpdateListener = listener;
        mUpdateMap.clear(); // 清空之前的升级数据，重新填充

        // Lines split on CRLF are paired. For "AA BB\r\nCC\r\nDD", pair 0 is "AA BB CC" giving
        // [AA, BB, CC], and pair 1 is the lone odd line giving [DD].
        String[] updateStr = str.split("\r\n");
        StringBuffer sb = new StringBuffer();
        String[] updateWords = null;
        for (int i = 0; i < updateStr.length; i = i + 2) {
            sb.append(updateStr[i]);
            if ((i + 1) < updateStr.length) {
                sb.append(" ").append(updateStr[i + 1]);
            }
            updateWords = sb.toString().split(" ");
            mUpdateMap.put(i / 2, updateWords);
            sb.delete(0, sb.length());
        }
        
        // Start request only. Packet counters and mSize are set later in onFirmwareUpdateReady,
        // and packets are sent one per onFirmwareUpdateProgress call.
        byte[] reqData = new byte[] { (byte) 0x83, 0x00, 0x00 };
        write(reqData);
        mIsUpdateFirmware = true;
    }

    /**
     * Each value is cut to its low 8 bits, so keyEvent 300 (0x12C) is sent as 0x2C. The heartbeat
     * sends 0, 0, false through here.
     */
    void sendKeyevent(int keyEvent, int velocity, boolean keyState) {
        byte[] dataSend = new byte[3];
        dataSend[0] = (byte) (keyEvent & 0xFF);
        dataSend[1] = (byte) (velocity & 0xFF);

        // key state
        dataSend[2] = (byte) (keyState ? 1 : 0);
        write(dataSend);
    }

    /**
     * Only the low 8 bits of statue are sent; 0x1FF goes out as 0xFF.
     */
    void sendDataToLED(int statue) {
        byte[] dataSend = new byte[] { (byte) 0x81, (byte) 0x00,
                (byte) (statue & 0xFF) };
        write(dataSend);
    }

    /**
     * num is a string of bit characters, normalized below to exactly 12: "101" becomes
     * "101000000000", and a 14-character string keeps its first 12.
     */
    void sendGeneralDataToLED(int array, String num) {
        if (TextUtils.isEmpty(num)) {
            Logger.e("empty str");
            return;
        }
        
        int wordLen = 12; // 高位段和低位段总共为12位二进制数

        // 对数据编码进行处理 ，根据需要，不足12位的后面补零，如果超出了12位则截取前12位
        int length = num.length() - wordLen;
        if (length > 0) {
            num = num.substring(0, wordLen);
        } else if (length < 0) {
            length = Math.abs(length);
            StringBuffer sb = new StringBuffer(num);
            for (int i = 0; i < length; i++) {
                sb.append("0");
            }
            num = sb.toString();
        }

        // Byte 1 puts array's low 4 bits in the high nibble; array 3 gives 0x30. The low nibble
        // comes from BitToByte of the first four characters. Both parts are masked to separate
        // nibbles, so + acts as OR. Byte 2 is BitToByte of the last eight characters.
        byte[] dataSend = new byte[] { (byte) 0x81, 0, 0 };
        String array_h_bit = num.substring(0, 4);
        String array_l_bit = num.substring(4, 12);
        // 高4位为灯组编号，低4位为前4位数据
        dataSend[1] = (byte) (((((byte) array) << 4) & 0xF0)
                + (Utils.BitToByte(array_h_bit) & 0xF));
        dataSend[2] = Utils.BitToByte(array_l_bit);

        write(dataSend);
    }
    
    // region 读取音频属性
    void readAudioAttributes() {
        // The read requests below share first byte 0x82 and differ only in the third byte. They
        // only queue a request and return nothing here.
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x00 };
        write(dataSend);
    }

    // endregion
    // region 读取模式属性

    void readModAttributes() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x01 };
        write(dataSend);
    }

    // endregion
    // region 读取钢琴键数量
    void readPianoAmount() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x02 };
        write(dataSend);
    }

    // endregion
    // region 获取钢琴是否在充电的状态

    /**
     * 0x00 － 钢琴没有在充电 0x01 － 钢琴在充电
     */
    void readPianoIsCharging() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x04 };
        write(dataSend);
    }

    /**
     * 获取电池充满电的状态
     */
    void readPianoIsChargeFull() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x05 };
        write(dataSend);
    }

    /**
     *获取电池容量
     */
    void readPianoBatteryValue() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x03 };
        write(dataSend);
    }

    // endregion
    // region 获取硬件设备版本号

    void readHardwareVer() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x06 };
        write(dataSend);
    }

    // endregion
    // region 获取软件版本号

    void readSoftwareVer() {
        byte[] dataSend = new byte[] { (byte) 0x82, 
                (byte) 0x00, (byte) 0x07 };
        write(dataSend);
    }
    
    // endregion
    
    private int mFirmwareUpdateProgress = 0;
    /**
     * Sends one packet per call and ends with requestOver once mNum reaches mSize. Progress is
     * reported only when the integer percent rises. With mSize 300, the calls that raise mNum to 1
     * and 2 give 0 percent and report nothing, and the call that raises mNum to 3 gives 3*100/300
     * = 1 and reports 1.
     */
    void onFirmwareUpdateProgress() {
        if (mUpdateMap != null) {
            mCount = mCount % 256;
            if (mNum == mSize) {
                requestOver();
            } else {
                String[] words = mUpdateMap.get(mNum);
                byte[] msg = wrapMsg(words, mCount);
                mCount++;
                mNum++;
                int progress = (int)(mNum * 100 / mSize);
                if (progress > mFirmwareUpdateProgress) {
                    mFirmwareUpdateProgress = progress;
                    Logger.d("mSize: " + mSize + ", mNub: " + mNum + ", progess: " + progress);
                    if (mFirmwareUpdateListener != null) {
                        mFirmwareUpdateListener.onProgess(progress);
                    }
                }
                upgrade(msg);
            }
        }
    }
    
    /**
     * Resets the flag and the progress high-water mark so the next update reports from zero.
     */
    void onFirmwareUpdateComplete(boolean isSuccess) {
        mIsUpdateFirmware = false;
        mFirmwareUpdateProgress = 0;
        Logger.d("isSuccess: " + isSuccess);
        if (mFirmwareUpdateListener != null) {
            mFirmwareUpdateListener.onComplete(isSuccess);
        }
    }
    
    /**
     * Five-byte end request: three command bytes, then the two CRC16 output bytes, computed with
     * length 3, copied to positions 3 and 4.
     */
    void requestOver() {
        byte[] data = new byte[5];
        data[0] = (byte) 0x83;
        data[1] = 0x00;
        data[2] = 0x01;
        byte[] outputData = new byte[2];
        CRC16.get_crc16(data, 3, outputData, 0);
        System.arraycopy(outputData, 0, data, 3, 2);
        write(data);
    }

    // region 把固件升级信息每massage会以CRC16校验码结尾
    /**
     *  把固件升级信息每massage会以CRC16校验码结尾
     * @param datas
     * @param listNumber
     * @return
     */
    private byte[] wrapMsg(String[] datas, int listNumber) {
        // Builds a 35-byte packet. Byte 0 is the sequence number and bytes 1 onward hold the
        // tokens parsed as base 16, so "A5" becomes 0xA5; the rest is zero up to byte 32. Bytes 33
        // and 34 hold the CRC, computed with fixed length 32. At most 32 tokens fit before the CRC
        // slots, and a non-hex token throws NumberFormatException.
        int len = 32;
        byte[] tmp = new byte[len + 3];
        tmp[0] = (byte) (listNumber & 0xFF);
        for (int i = 0, size = datas.length; i < size; i++) {
            tmp[i + 1] = (byte) (Integer.parseInt(datas[i], 16) & 0xFF);
        }

        byte[] outputData = new byte[2];
        CRC16.get_crc16(tmp, len, outputData, 1);
        System.arraycopy(outputData, 0, tmp, len + 1, 2);
        return tmp;
    }
    // endregion
    
    private void write(byte[] data) {
        // The state check and the queueing happen under the client lock, so connectDevice or
        // disconnect cannot null mWriteThread between them. When not connected, the data is
        // dropped and only logged.
        synchronized (this) {
            if (mState == STATE_CONNECTED && mWriteThread != null) {
                mWriteThread.write(data);
            } else {
                Logger.e("mState: " + mState
                        + ", mWriteThread: " + mWriteThread
                        + ", data: " + Utils.toHexString(data));
            }
        }
    }
    /**
     * mWriteThread is read under the lock but the packet is sent outside it. Upgrade packets skip
     * the ReadWriterBuffer and are written straight to the stream on the write thread.
     */
    void upgrade(byte[] data) {
        WriteThread writeThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            writeThread = mWriteThread;
        }
        writeThread.upgrade(data);
    }

    // region private 私有函数

    private void disconnectInternal() {
        // 中断所有数据传输线程

        if (mConnectThread != null) {
            // Closing the socket makes a pending connect() throw, so ConnectThread ends in
            // connectionFailed.
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mWriteThread != null) {
            // quit() drops queued messages without delivering them, which also ends the periodic
            // sync loop.
            mWriteThread.cancel();
            mWriteThread = null;
        }
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread = null;
        }
    }

    /**
     * Posting to the main looper delivers connection events to listeners on the main thread, in
     * posting order.
     */
    private void sendConnectStateMessage(int connectState, BluetoothDevice device) {
        if (mMainHandler != null) {
            Message msg = mMainHandler.obtainMessage(connectState);
            msg.obj = device;
            mMainHandler.sendMessage(msg);
        }
    }

    private void sendDataReceivedMessage(byte[] data) {
        if (mMainHandler != null) {
            Message msg = mMainHandler.obtainMessage(MESSAGE_DATA_RECEIVED);
            msg.obj = data;
            mMainHandler.sendMessage(msg);
        }
    }
    
    /**
     * Uses the same monitor as write() and upgrade(), so they see the latest state.
     */
    private synchronized void setState(int state) {
        mState = state;
    }
    /**
     * Can run on the connect thread. It posts the failure, then returns the state to NONE.
     */
    private void connectionFailed(BluetoothDevice device) {
        sendConnectStateMessage(MESSAGE_CONNECT_FAILED, device);
        setState(BluetoothConnectClient.STATE_NONE);
    }

    /**
     * Runs on the ReadThread. Cached piano values are reset before the message is posted.
     */
    private void connectionLost(BluetoothDevice device) {
        resetPianoState();
        sendConnectStateMessage(MESSAGE_CONNECT_LOST, device);
        setState(BluetoothConnectClient.STATE_NONE);
    }

    // endregion

    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the BluetoothDevice for the four connection messages and a byte[] copy
            // for MESSAGE_DATA_RECEIVED.
            switch (msg.what) {
                case MESSAGE_CONNECTING: {
                    if (mConnectListener != null) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        mConnectListener.onDeviceConnecting(device.getName(), device.getAddress());
                    }
                }
                    break;
                case MESSAGE_CONNECT_SUCCESS: {
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    // Activation and the heartbeat start only here, after ConnectThread has seen
                    // all five init values.
                    PianoActive.activatePiano(mContext, device.getAddress(), null);
                    startConnectHeartBeat();
                    if (mConnectListener != null) {
                        mConnectListener.onDeviceConnected(device.getName(), device.getAddress());
                    }
                }
                    break;
                case MESSAGE_CONNECT_FAILED: {
                    if (mConnectListener != null) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        mConnectListener.onDeviceConnectFailed(device.getName(), device.getAddress());
                    }

                }
                    break;
                case MESSAGE_CONNECT_LOST: {
                    // Unregisters the receiver that ConnectThread registered. An update in
                    // progress is reported failed before the lost callback.
                    stopConnectHeartBeat();
                    mObserver.stopObserver();
                    if (mIsUpdateFirmware && mFirmwareUpdateListener != null) {
                        mFirmwareUpdateListener.onComplete(false);
                    }
                    if (mConnectListener != null) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        mConnectListener.onDeviceConnectLost(device.getName(), device.getAddress());
                    }
                }
                    break;
                case MESSAGE_DATA_RECEIVED: {
                    byte[] data = (byte[]) msg.obj;
                    // Each chunk is decoded on the main thread in arrival order. Each is its own
                    // copy, so the ReadThread can reuse its buffer.
                    mDataDecoder.parseKeyEvent(data, data.length);
                }
                    break;
            }
        }
    };

    /**
     * Decoder callbacks are passed on unchanged to mPianoEventListener when one is set, and are
     * dropped otherwise.
     */
    @Override
    public void onKeyeventReceived(int keyEvent, int keyVelocity,
            boolean keyPressState) {
        if (mPianoEventListener != null) {
            mPianoEventListener.onKeyeventReceived(keyEvent, keyVelocity,
                    keyPressState);
        }
    }

    @Override
    public void onPitchReceived(int pitchValue) {
        if (mPianoEventListener != null) {
            mPianoEventListener.onPitchChanged(pitchValue);
        }
    }

    @Override
    public void onModulationWheelReceived(int modulationValue) {
        if (mPianoEventListener != null) {
            mPianoEventListener.onModulationWheelChanged(modulationValue);
        }
    }

    @Override
    public void onModeStatusChanged(boolean mode) {
        if (mPianoEventListener != null) {
            mPianoEventListener.onModeStatusChanged(mode);
        }
    }

    @Override
    public void onSelectStatusChanged(boolean selectState) {
        if (mPianoEventListener != null) {
            mPianoEventListener.onSelectStatusChanged(selectState);
        }
    }

    @Override
    public synchronized void onPianoAttributeReceived(int amount) {
        // 这里我们需要返回都是真实值。
        
        if (mPianoEventListener != null) {
            // The received count is multiplied by 12, so 5 is reported as 60.
            mPianoEventListener.onPianoAmountReceived(amount * 12);
        }
    }

    /**
     * 工作线程私有类，在连接完成后开启，正如名，就是用来将数据传输过去的
     */
    private class WriteThread extends HandlerThread {
        /**
         * Created in start() on this thread's looper; until then write() and upgrade() drop their
         * data.
         */
        private Handler mmWriteHandler;
        private final OutputStream mmOutStream;
        /**
         * Each write message hands its bytes to mBuffer.read, and each sync tick calls
         * mBuffer.write on the stream.
         */
        private ReadWriterBuffer mBuffer;

        public WriteThread(OutputStream out) {
            super("WriteThread");
            mmOutStream = out;
            mBuffer = new ReadWriterBuffer();
        }

        @Override
        public void start() {
            // super.start() must come first, because getLooper() blocks until the thread's looper
            // exists.
            super.start();
            mmWriteHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MESSAGE_DATA_WRITE) {
                        byte[] data = (byte[]) msg.obj;
                        mBuffer.read(data, data.length);
                    } else if (msg.what == MESSAGE_DATA_SYNC) {
                        mBuffer.write(mmOutStream);
                        // Reposts itself, so the buffer is drained every Constants.INTERVEL_TIME
                        // until quit() clears the queue.
                        mmWriteHandler.sendEmptyMessageDelayed(MESSAGE_DATA_SYNC, Constants.INTERVEL_TIME);
                    } else if (msg.what == MESSAGE_DATA_UPGRADE) {
                        byte[] data = (byte[]) msg.obj;
                        // Written and flushed at once. An IOException is only logged, so the
                        // update flow gets no error from this path.
                        try {
                            if (mmOutStream != null) {
                                mmOutStream.write(data);
                                mmOutStream.flush();
                            }
                        } catch (IOException e) {
                            Logger.e(e.toString());
                        }
                    }
                }
            };
            // Starts the periodic sync loop.
            mmWriteHandler.sendEmptyMessage(MESSAGE_DATA_SYNC);
        }

        public void write(byte[] data) {
            if (mmWriteHandler != null) {
                Message.obtain(mmWriteHandler, MESSAGE_DATA_WRITE, data).sendToTarget();
            }
        }

        public void upgrade(byte[] data) {
            if (mmWriteHandler != null) {
                Message.obtain(mmWriteHandler, MESSAGE_DATA_UPGRADE, data).sendToTarget();
            }
        }

        /**
         * Only stops the looper; the socket behind the stream is closed by ReadThread.cancel.
         */
        public void cancel() {
            quit();
        }
    }

    /**
     * 数据连接进程，后端实时监控数据，一直阻塞获取数据
     */
    private class ReadThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;

        // region read的构造函数

        public ReadThread(BluetoothDevice d, BluetoothSocket s, InputStream is) {
            mmDevice = d;
            mmSocket = s;
            mmInStream = is;
        }

        // endregion

        // region 这个函数是一直监听数据接口的内容处理

        public void run() {
            // 单次读取buffer
            byte[] buffer = new byte[1024];
            int bytes;
            // 这是个无限循环

            while (true) {
                try {
                    // 这个函数会阻塞，在这等待，直到收到一个信息

                    bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        // 流已结束，按连接断开处理
                        connectionLost(mmDevice);
                        break;
                    }
                    // Only the bytes read are copied, so a 7-byte read posts a 7-byte array.
                    byte[] tmp = new byte[bytes];
                    System.arraycopy(buffer, 0, tmp, 0, bytes);
                    sendDataReceivedMessage(tmp);
                } catch (IOException e) {
                    connectionLost(mmDevice);
                    break;
                }
            }
        }

        // endregion
        // region 关闭当前读取的Socket
        public void cancel() {
            // Closing the socket makes the blocked read() throw, which ends run() through
            // connectionLost.
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Logger.e("read cancle" + e);
            }
        }

        // endregion
    }

    /**
     * 连接线程，创建socket并连接钢琴，成功后开启读写线程
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;
        private boolean mIsSecureSocket;

        // region  连接线程的构造函数

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mIsSecureSocket = secure;
            this.setName(mmDevice.getName() + "PianoConnectThread" + mIsSecureSocket);

            Logger.d("device name: " + mmDevice.getName());
        }

        // endregion
        // region  连接线程运行模块
        public void run() {
            // 创建socket

            try {
                if (mIsSecureSocket) {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
                // Announces this connect with an ordered broadcast, then waits up to 5 s for its
                // result receiver to notify mHoldLock. A registered PianoConnectReceiver in a
                // different sender package disconnects on it. A timeout continues silently, and an
                // interrupt is logged before the connect goes ahead.
                mObserver.notifyObserver();
                synchronized (mHoldLock) {
                    try {
                        mHoldLock.wait(5 * 1000);
                    } catch (InterruptedException e) {
                        Logger.e("piano connect broadcast error! please check!");
                    }
                }
            } catch (IOException e) {
                Logger.e(" create socket error: " + e);
                connectionFailed(mmDevice);
                return;
            }
            // 连接

            OutputStream os;
            InputStream is;
            try {
                // 阻塞直到连接成功并返回

                mmSocket.connect();
                Logger.d("socket connect success.");

                // Once connected, this thread is cleared from mConnectThread. From then on the
                // socket is closed through ReadThread.cancel.
                synchronized (BluetoothConnectClient.this) {
                    mConnectThread = null;
                }
                // 创建IO管理

                os = mmSocket.getOutputStream();
                is = mmSocket.getInputStream();
            } catch (IOException e) {
                Logger.e("connect error:" + e);
                try {
                    // 关闭socket

                    mmSocket.close();
                } catch (IOException e1) {
                    Logger.e("mmSocket close error:" + e1);
                }
                connectionFailed(mmDevice);
                return;
            }

            // 建立连接线程，创建写的线程
            mWriteThread = new WriteThread(os);
            mWriteThread.start();

            // 建立连接线程，创建读的线程
            mReadThread = new ReadThread(mmDevice, mmSocket, is);
            mReadThread.start();
            // The state is set after both threads start, so write() finds mWriteThread set. Only
            // then is the disconnect receiver registered.
            setState(BluetoothConnectClient.STATE_CONNECTED);
            mObserver.startObserver();
            MacManager.self().setMac(mmDevice.getAddress());
            
            // Polls every 10 ms for up to 2 s until the three replies and the follow-up from
            // setBatteryStatus fill all five init flags, and then posts success. If replies arrive
            // after about 120 ms, the log shows a cost near 120 and MESSAGE_CONNECT_SUCCESS is
            // posted. After 2 s the threads are torn down and failure is reported.
            long startTime = System.currentTimeMillis();
            readHardwareVer();
            readSoftwareVer();
            readPianoIsCharging();
            while (true) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    Logger.e(e.toString());
                }
                long cost = System.currentTimeMillis() - startTime;
                if (isPianoInit()) {
                    Logger.d("init piano data cost: " + cost + "ms.");
                    sendConnectStateMessage(MESSAGE_CONNECT_SUCCESS, mmDevice);
                    break;
                }
                if (cost > 2 * 1000) {
                    Logger.e("init piano data fail! cost:" + cost + ", " 
                            + mIsSoftwareVerInit + ", "
                            + mIsHardwareVerInit + ", "
                            + mIsBatteryValueInit + ", "
                            + mIsChargingInit
                            + ", " + mIsChargeFullInit);
                    disconnectInternal();
                    connectionFailed(mmDevice);
                    break;
                }
            }
        }

        // endregion
        // region 关闭连接线程

        public void cancel() {
            // Closing the socket makes a pending connect() throw, which leads to connectionFailed.
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Logger.e("connect cancle:" + e);
            }
        }
        // endregion
    }
    
    /**
     * Uses Constants.ACTION_PIANO_DISCONNECT both to announce this client's connect and to hear
     * other packages' connects.
     */
    private class PianoConnectObserver {
        private Context mContext;
        private PianoConnectReceiver mReceiver;
        public PianoConnectObserver(Context context) {
            mContext = context;
        }
        private void startObserver() {
            // Registered once connected and unregistered on MESSAGE_CONNECT_LOST.
            mReceiver = new PianoConnectReceiver(false);
            IntentFilter filter = new IntentFilter(Constants.ACTION_PIANO_DISCONNECT);
            mContext.registerReceiver(mReceiver, filter);
        }
        
        private void stopObserver() {
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }
        
        private void notifyObserver() {
            // The result receiver runs after all registered receivers and wakes ConnectThread. The
            // sender extra carries this package name, so this package's own registered receiver
            // ignores the broadcast.
            mContext.sendOrderedBroadcast(new Intent(Constants.ACTION_PIANO_DISCONNECT)
                    .putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, mContext.getPackageName()), null, 
                    new PianoConnectReceiver(true), 
                    null, Activity.RESULT_OK, null, null);
        }
        
        /**
         * One class serves two roles. With true, it is the result receiver of this client's own
         * ordered broadcast and wakes the waiting connect thread. With false, it is registered
         * while connected and disconnects when another package announces a connect; it ignores
         * broadcasts whose sender extra equals this package, such as this client's own.
         */
        private class PianoConnectReceiver extends BroadcastReceiver {
            private boolean mResultReceiver;
            public PianoConnectReceiver(boolean noDisconnectLisenter) {
                mResultReceiver = noDisconnectLisenter;
            }
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String sender = intent.getStringExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER);
                Logger.e("sender: " + sender + ", mResultReceiver: " + mResultReceiver
                        + ", curPackageName: " + mContext.getPackageName());
                if (mResultReceiver) {
                    synchronized (mHoldLock) {
                        mHoldLock.notify();
                    }
                } else if (!mContext.getPackageName().equals(sender)) {
                    // disconnect() takes the client lock and sets STATE_NONE. The read failure
                    // that follows posts MESSAGE_CONNECT_LOST.
                    disconnect();
                }
            }
        };
    }
    
    /**
     * Delay in milliseconds between heartbeat key events.
     */
    private static final int mConnectHeartBeatInterval = 2000; // 2s
    /**
     * Runs on the main looper. Each run sends key event 0, velocity 0, released, and reposts
     * itself while the flag is set.
     */
    private Runnable mConnectHeartBeat = new Runnable() {

        @Override
        public void run() {
            if (mIsConnectHeartBeatEnabled) {
                sendKeyevent(0, 0, false);
                mMainHandler.postDelayed(mConnectHeartBeat, mConnectHeartBeatInterval);
            }
        }
        
    };
    
    /**
     * Inclusive thresholds: a value of exactly 10 counts as at or below 10.
     */
    private static final int BATTERY_VALUE_10 = 10;
    private static final int BATTERY_VALUE_20 = 20;
    private BluetoothListenerInterface.IPianoLowBatteryListener mLowBatteryListener;
    private BluetoothListenerInterface.IPianoBatteryListener mPianoBatteryStatusListener;
    private BluetoothListenerInterface.IFirmwareUpdateListener mFirmwareUpdateListener;

    private boolean mIsCharging = false;
    private boolean mIsChargeFull = false;
    /**
     * -1 means unknown, and is also set while charging.
     */
    private int mBatteryValue = -1;
    private boolean mIsBatteryLessThan10 = false;
    private boolean mIsBatteryLessThan20 = false;
    private int mSoftwareVer = -1;
    private int mHardwareVer = -1;

    private boolean mIsSoftwareVerInit = false;
    private boolean mIsHardwareVerInit = false;
    private boolean mIsBatteryValueInit = false;
    private boolean mIsChargingInit = false;
    private boolean mIsChargeFullInit = false;
    
    /**
     * Sets mSize to the pair count and resets sequence, index and progress before the first
     * onFirmwareUpdateProgress call, then reports 0 percent.
     */
    void onFirmwareUpdateReady() {
        Logger.d("onReady:");
        if (mUpdateMap != null) {
            mSize = mUpdateMap.size();
        }
        mCount = 0;
        mNum = 0;
        mFirmwareUpdateProgress = 0;
        if (mFirmwareUpdateListener != null) {
            mFirmwareUpdateListener.onProgess(0);
        }
    }
}
