/*
 * Wraps a Bluetooth connection proxy for one piano: it sends key-lighting commands out to the
 * device and relays device events (keys, pitch, modulation, mode and select switches, key count)
 * to the native onCommand method on the GL thread. Every relayed event passes through onJCommand
 * as a tag, value and pressed triple, where control tags use the constants above the key range.
 * Construction registers the anonymous eventListener and asks the device for its modulation,
 * key-count and pitch attributes. The alive flag gates only key events, and destroyed() clears the
 * registered listener.
 */
package com.jalritec.blepiano;

import android.content.Context;
import android.util.Log;

import com.welranix.piano.BluetoothConnectProxy;
import com.welranix.piano.BluetoothListenerInterface;
import com.welranix.piano.util.LEDType;
import com.ralverio.magiczither.MagicZither_Android;

public class PianoDevice implements BluetoothListenerInterface.OnPianoEventListener{
    /**
     * Called from eventListener each time the device reports a key count, with the count exactly
     * as received.
     */
    public interface PianoDeviceAttrListener{
        void onKeyNum(int num);
    }

    /**
     * May stay null; each callback checks it before use.
     */
    public PianoDeviceAttrListener attrListener;
    
    // 设备信息
    public String mac;
    public String name;

    // 其他属性
    public boolean alive = true;
    /**
     * When false, key events still update keyNum and are still logged, but are not relayed to
     * native; pitch, modulation and switch events are relayed regardless.
     */
    public void setAlive(boolean alive) {
        this.alive = alive;
    }
    
    // 连接管理
    private BluetoothConnectProxy mConncetManager=null;
    
    // constants
    public static int MIDI_PIANO_KEY_TAG_TOTAL_NUM =  150;
    /**
     * Control tags 133 to 136 and 150 lie above the key tag range MIN to MAX (1 to 132), so they
     * never share a tag with a key.
     */
    public static int MIDI_PIANO_KEY_TAG_PITCH =  133;
    public static int MIDI_PIANO_KEY_TAG_MODULATION =  134;
    public static int MIDI_PIANO_KEY_TAG_SOUND_LEFT =  135;
    public static int MIDI_PIANO_KEY_TAG_SOUND_RIGHT =  136;
    public static int MIDI_PIANO_KEY_TAG_MIN =  1;
    public static int MIDI_PIANO_KEY_TAG_MAX =  132;

    private static final String TAG = PianoDevice.class.getName() ;
    /**
     * Field initializers, eventListener included, run before this body, so eventListener is
     * already non-null when it is registered; the three device reads are issued only after both
     * registrations.
     */
    public PianoDevice(Context context,String name, String mac)
    {
        this.name = name;
        this.mac = mac;
        mConncetManager=BluetoothConnectProxy.getConnectProxyInstance(context);
        mConncetManager.setOnPianoEventListener(this);
        
        // the second registration replaces this instance as the active listener
        mConncetManager.setOnPianoEventListener(eventListener);
        
        mConncetManager.readModAttributesFromDevice();
        mConncetManager.readPianoAmountFromDevice();
        mConncetManager.readPitchAttrsFromDevice();
    }
    
    /*
     * ###################################################
     * ###################################################
     * 关闭，清理
     */
    public void destroyed() {
        if (null != mConncetManager) {
            // Passing null replaces eventListener as the registered listener; the proxy itself is
            // kept.
            mConncetManager.setOnPianoEventListener(null);
        }
    }
    
    /*
     * ###################################################
     * ###################################################
     * 灯光
     */
    public synchronized void onKeyAdded(int index) {
        // 0x07f is 127, full velocity, sent with pressed true to light the key at index;
        // onKeyRemoved sends velocity 0 with pressed false.
        mConncetManager.sendKeyevent(index, 0x07f, true);
    }
    
    /**
     * These light methods are synchronized on this PianoDevice, so commands arriving from
     * different threads are sent one at a time.
     */
    public synchronized void onKeyRemoved(int index) {
        mConncetManager.sendKeyevent(index, 0, false);
    }
    
    /**
     * True lights every LED and false turns them all off; no per-key light state is kept.
     */
    public synchronized void onAllKeyAdded(boolean onAllKeyPressed) {
        if (onAllKeyPressed) {
            turnOnLights();
        } else {
            turnOffLights();
        }
    }
    
    private void turnOffLights() {
        mConncetManager.sendDataToLED(LEDType.TYPE_ALL_CLOSE);
    }
    
    private void turnOnLights() {
        mConncetManager.sendDataToLED(LEDType.TYPE_ALL_OPEN);
    }
    
    /*
     * ###################################################
     * ###################################################
     * 设备属性修改
     */
    public void readKeyNum() {
        mConncetManager.readPianoAmountFromDevice();
    }

    public void readPitchValue() {
        mConncetManager.readPitchAttrsFromDevice();
    }
    
    public void readModValue() {
        mConncetManager.readModAttributesFromDevice();
    }

    /*
     * ###################################################
     * ###################################################
     * JNI
     */
    public native void onCommand(int no, int mag, int press);
    
    /**
     * Last key count the device reported, 0 until a report arrives; written by both listeners'
     * callbacks.
     */
    int keyNum = 0;
    
    float waterFlowTime =0.025f;
    /**
     * The listener registered with the proxy; unlike the outer methods it stores keyNum and
     * notifies attrListener when a count arrives.
     */
    BluetoothListenerInterface.OnPianoEventListener eventListener = new BluetoothListenerInterface.OnPianoEventListener() {
        
        @Override
        public void onSelectStatusChanged(boolean isOn) {
            Log.d(TAG,"onSelectStatusChanged:"+isOn);
            // The select switch maps to tag 136 with value 127, pressed 1 when on and 0 when off;
            // the mode switch does the same with tag 135.
            onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, isOn?1:0);
        }
        
        @Override
        public void onPitchChanged(int pitch) {
            Log.d(TAG,"pitch:"+pitch);
            onJCommand(MIDI_PIANO_KEY_TAG_PITCH, pitch, 1);
        }
        
        @Override
        public void onPianoAmountReceived(int value) {
            // Stores the count, then reports it to attrListener and to native as tag 150, e.g. a
            // value of 88 becomes onCommand(150, 88, 1).
            keyNum = value;
            
            if (null != attrListener) {
                attrListener.onKeyNum(keyNum);
            }
            onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM, value, 1);
        }
        
        @Override
        public void onModulationWheelChanged(int modulation) {
            Log.d(TAG,"mod:"+modulation);
            onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, modulation, 1);
        }
        
        @Override
        public void onModeStatusChanged(boolean isOn) {
            Log.d(TAG,"mode"+isOn);
            onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, isOn?1:0);
        }
        
        @Override
        public void onKeyeventReceived(int value, int velocity, boolean isPressed) {
            // A key event tagged 150 carries the key count in velocity rather than a key press, so
            // it updates keyNum and, like every key event, goes to native unchanged unless
            // setAlive(false) was called.
            if (value == MIDI_PIANO_KEY_TAG_TOTAL_NUM) {
                keyNum = velocity;
                if (null != attrListener) {
                    attrListener.onKeyNum(keyNum);
                }
            }
            if (alive) {
                onJCommand(value, velocity, isPressed?1:0);
            }
            
            Log.d(TAG,value+"s:"+velocity+"press:"+isPressed);
        }
    };
    
    @Override
    public void onKeyeventReceived(int value, int velocity, boolean isPressed) {
        // Same tag 150 handling and alive gating as eventListener's version, but attrListener is
        // not notified here.
        if (value == MIDI_PIANO_KEY_TAG_TOTAL_NUM) {
            keyNum = velocity;
        }
        if (alive) {
            Log.d(TAG,"onJCommand"+value+"s:"+velocity+"press:"+isPressed);
            onJCommand(value, velocity, isPressed?1:0);
        } else {
            Log.d(TAG,"onJCommand"+" not alive");
        }
        
        Log.d(TAG,value+"s:"+velocity+"press:"+isPressed);
    
    }

    @Override
    public void onModeStatusChanged(boolean isOn) {
        Log.d(TAG,"mode"+isOn);
        onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, isOn?1:0);
    }

    @Override
    public void onModulationWheelChanged(int modulation) {
        Log.d(TAG,"onModulationWheelChanged:"+modulation);
        onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, modulation, 1);
    }

    @Override
    public void onPitchChanged(int pitch) {
        Log.d(TAG,"onPitchChanged:"+pitch);
        onJCommand(MIDI_PIANO_KEY_TAG_PITCH, pitch, 1);
    }

    @Override
    public void onSelectStatusChanged(boolean isOn) {
        Log.d(TAG,"onSelectStatusChanged:"+isOn);
        onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, isOn?1:0);
    }

    /**
     * Only queues the native call; the Runnable captures the three final arguments, and while
     * paused the event is dropped rather than saved for later.
     */
    private void onJCommand(final int tag, final int value, final int isPressed) {
        Log.i(TAG, "onJCommand");
        
        // forward to the native side on the GL thread unless the app is paused
        if (!MagicZither_Android.isPaused) {
            MagicZither_Android.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onCommand(tag, value, isPressed);
                }
            });
        }
    }

    @Override
    public void onPianoAmountReceived(int value) {
        // Relays the count as tag 150 but does not store it in keyNum.
        onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM, value, 1);
    }

    
}
