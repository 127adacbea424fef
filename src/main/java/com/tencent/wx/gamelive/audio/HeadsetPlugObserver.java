/*
 * Watches wired and Bluetooth headset broadcasts and turns them into HEADSET_TYPE_* codes for one
 * listener. registerHeadsetPlugReceiver must run before any event arrives, and
 * unregisterHeadsetPlugReceiver undoes it. Both use the context given to the constructor and
 * swallow failures. getHeadsetState instead polls the audio and Bluetooth services for the present
 * state, so a caller can read it once and then follow changes through onHeadsetPlug.
 */
package com.tencent.wx.gamelive.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.util.DeviceInfo;

public class HeadsetPlugObserver extends BroadcastReceiver {

	public static final int HEADSET_TYPE_NONE = 0;
	public static final int HEADSET_TYPE_WIRED = 1;
	public static final int HEADSET_TYPE_WIRELESS = 2;

	private static final String TAG = "WXGameLive";
	
	private HeadsetPlugListener mHeadsetPlugListener;
	private Context  mContext;

	public HeadsetPlugObserver(HeadsetPlugListener plugListener, Context context){
		mHeadsetPlugListener = plugListener;
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent){
		if(mHeadsetPlugListener == null){
			return;
		}
		String action = intent.getAction();

		if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
			Log.i(TAG, action);
			// A missing extra reads as 0, the value of STATE_DISCONNECTED, so it is reported as no
			// headset. Connecting and disconnecting states match neither branch and are dropped.
			int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
			if(connectionState == BluetoothProfile.STATE_DISCONNECTED){
				mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_NONE);
			}else if(BluetoothA2dp.STATE_CONNECTED == connectionState){
				mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_WIRELESS);
			}

		}else if(Intent.ACTION_HEADSET_PLUG.equals(action) && intent.hasExtra("state")){
			// Plug state 0 means unplugged and 1 means plugged; any other value is ignored.
			int state = intent.getIntExtra("state", 0);
			if(state == 0){
				mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_NONE);
			}else if(state == 1){
				mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_WIRED);
			}
		}else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
			// Bluetooth turned off takes a wireless headset with it.
			if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF){
				mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_NONE);
			}
		}
	}

	public void unregisterHeadsetPlugReceiver() {
		if(mContext != null) {
			try {
				// Unregistering a receiver that was never registered with this context throws; the
				// catch keeps that from reaching the caller.
				mContext.unregisterReceiver(this);
			} catch (Exception e) {
				Log.e(TAG, "Registe headset failed!!! The exception is " + e.toString());
			}
		}

	}

	public void registerHeadsetPlugReceiver() {
		if(mContext != null) {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.HEADSET_PLUG");
				filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
				// The adapter on/off action is only listened for on two named device models, so
				// the Bluetooth-off branch of onReceive can fire only there.
				if("EVA-AL00".equals(DeviceInfo.getDeviceModel()) || "Nexus 6P".equals(DeviceInfo.getDeviceModel())){
					filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
				}
				mContext.registerReceiver(this, filter);
			} catch (Exception e) {
				Log.i(TAG, "Registe headset failed!!! The exception is " + e.toString());
			}
		}

	}

	public int getHeadsetState() {
		int state = HEADSET_TYPE_NONE;
		// 有线耳机
		boolean plugin = ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
		if(plugin) {
			Log.i(TAG, "Wired Headset is On");
			// Flags are ORed, so a wired and a Bluetooth headset together give 1 | 2 = 3, a value
			// that matches none of the HEADSET_TYPE constants.
			state |= HEADSET_TYPE_WIRED;
		}
		// 蓝牙耳机
		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		if (blueAdapter != null && blueAdapter.isEnabled()) {
			int a2dp = blueAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
			int headset = blueAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			// Either the A2DP or the HEADSET profile being connected counts. A disabled or absent
			// adapter skips this check and leaves the wireless bit clear.
			boolean bluetoothHeadset = a2dp == BluetoothProfile.STATE_CONNECTED || headset == BluetoothProfile.STATE_CONNECTED;
			if (bluetoothHeadset) {
				Log.i(TAG, "Bluetooth Headset is On");
				state |= HEADSET_TYPE_WIRELESS;
			}
		}
		return state;
	}

	public interface HeadsetPlugListener {

		public void onHeadsetPlug(int headsettype);
	}

}
