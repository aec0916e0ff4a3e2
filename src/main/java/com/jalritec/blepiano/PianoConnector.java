/*
 * Bridges native game code and the Bluetooth dialog. It keeps at most one dialog in mDialog,
 * creates it lazily on the UI thread, and forwards piano reads and light writes to it. The
 * dialog's connection events go back to native code through onConnected and onDisconnected, posted
 * to the GL thread. Forwarding methods do nothing while no dialog exists.
 */
package com.jalritec.blepiano;

import android.text.TextUtils;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PianoConnector implements ConnectorListener {
	
	 static String TAG = "PianoConnector";
	 Cocos2dxActivity mContext;
	 private BluetoothDeviceDialog mDialog;
	 
	 public PianoConnector()
	 {
		 // The instance must be created while the current Cocos2dx context is a Cocos2dxActivity,
		 // because the cast throws otherwise.
		 mContext = (Cocos2dxActivity) Cocos2dxActivity.getContext();
	 }

	 public void scan()
	 {
		 Log.i(TAG, "start in java");
		 mContext.runOnUiThread(new Runnable() {
	            public void run() {
	            	
	            	Log.i(TAG, "run in java");
	            	if (mDialog != null)
	            		mDialog.show();
	            	else
	            	{
	            		mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
	            		mDialog.show();
						mDialog.setCanceledOnTouchOutside(false);
	            	}
	            }
	     });
	 }
	 
	 /**
	  * Reconnects to the piano the dialog saved and does nothing when no MAC is stored. A new
	  * dialog is shown and dismissed at once so that onCreate binds its managers and views before
	  * connectMac uses them. That onCreate also starts a scan, which connectMac then stops.
	  */
	 public void autoConnect()
	 {
		 final String MAC = PianoMacKeeper.getPianoMac(mContext);
		 final String NAME = PianoMacKeeper.getPianoName(mContext);
		 
		 if (!TextUtils.isEmpty(MAC)) {
		 mContext.runOnUiThread(new Runnable() {
	            public void run() {
	            	if (mDialog != null) {
	            		mDialog.mListener = PianoConnector.this;
					}else {
	            		mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
	            		mDialog.setCanceledOnTouchOutside(false);
	            		mDialog.show();
	    				mDialog.dismiss();
					}
	            	mDialog.connectMac(MAC,NAME);
	            }
	     });
		 }
	 }
	 
	 /**
	  * Same setup as autoConnect, then drops the link without clearing the saved piano, so a later
	  * autoConnect can reconnect.
	  */
	 public void autoDisconnect()
	 {
		 final String MAC = PianoMacKeeper.getPianoMac(mContext);
		 
		 if (!TextUtils.isEmpty(MAC)) {
		 mContext.runOnUiThread(new Runnable() {
	            public void run() {
	            	if (mDialog != null) {
	            		mDialog.mListener = PianoConnector.this;
					}else {
	            		mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
	            		mDialog.setCanceledOnTouchOutside(false);
	            		mDialog.show();
	    				mDialog.dismiss();
					}
	            	mDialog.disconnect();
	            }
	     });
		 }
	 }
	 
	 /**
	  * Tears the dialog down and forgets it. It then reports DisconnectInitiative (ordinal 7) on
	  * the calling thread instead of going through onJDisconnected.
	  */
	 public void disconnecte()
	 {
		 Log.i(TAG, "stop in java");
		 if (mDialog != null) {
	            mDialog.onDestroy();
				mDialog = null;			
		}
		 onDisconnected(BluetoothDeviceDialog.ErrorType.MidiPianoErrorDisconnectInitiative.ordinal());
	 }
	 
	 public void pause()
	 {
		 Log.i(TAG, "pause in java");
		 if (mDialog != null) {
			 mDialog.pause();
		 }
	 }
	 
	 public void resume()
	 {
		 Log.i(TAG, "resume in java");
		 if (mDialog != null) {
			 mDialog.resume();
		 }
	 }
	 
	 boolean isConnected()
	 {
		 return mDialog != null && mDialog.isConnected();
	 }
	 
	 public float standardWaterflowLightOnTime() {
		 // Returns 1.0 when no dialog exists, whereas a dialog without a piano returns 0.025.
		 return mDialog != null ? mDialog.standardWaterflowLightOnTime() : 1.0f;
	 }
	 
	 public int getTotalKeyNum() {
		 return mDialog != null ? mDialog.getTotalKeyNum() : -1;
	 }
	 
	 public void getPitchValue() {
		 if (mDialog != null) {
			mDialog.readPitchValue();
		 }
	 }
	 
	 public void getModValue() {
		 if (mDialog !=null) {
			mDialog.readModValue();
		}
	 }
	 
	 public void writeAllLightOn(boolean lightOn) {
		 if (mDialog != null) {
			 mDialog.writeAllLightOn(lightOn);
		 }
	 }
	 
	 public void writeLightOn(int keyNum, boolean lightOn) {
		 if (mDialog != null) {
			 mDialog.writeLightOn(keyNum, lightOn);
		 }
	 }
	 
	 /**
	  * Implemented in native code and called from onJConnected, onJDisconnected and disconnecte.
	  */
	 public native void onConnected();
	 public native void onDisconnected(int type);

	 /**
	  * Posts the native call to the GL thread rather than making it on the thread that delivered
	  * the event.
	  */
	 @Override
	 public void onJConnected() {
		 Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		 activity.runOnGLThread(new Runnable() {
	            @Override
	            public void run() {
	            	onConnected();
	            }
	        });
	 }

	 /**
	  * type is an ErrorType ordinal; it is final so the posted Runnable can capture it.
	  */
	 @Override
	 public void onJDisconnected(final int type) {
		 Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		 activity.runOnGLThread(new Runnable() {
	            @Override
	            public void run() {
	            	onDisconnected(type);
	            }
	        });
	 }
}
