package com.jaltalio.mic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaltalio.hlddz.CommonKey;

/**
 * What native code asks of the device and of the hall login. The hall hands its login data to the
 * game in the launching intent, under the names CommonKey holds.
 */
public class JNIInterface {
	static String tag = "hlddz";
	/** getByteArray(n) gives the n-th of these ticket extras. */
	private static final String[] s_keyNames = {
		CommonKey.KEY_INTENT_MSF_A8, CommonKey.KEY_INTENT_MSF_ENCRYPT_D3_AUTH, CommonKey.KEY_INTENT_MSF_ENCRYPT_AUTH,
		CommonKey.KEY_INTENT_MSF_SID, CommonKey.KEY_INTENT_MSF_D3_ST, CommonKey.KEY_INTENT_MSF_D3_GTKEY_ST,
		CommonKey.KEY_INTENT_MSF_D3A_ST, CommonKey.KEY_INTENT_MSF_D3A_GTKEY_ST};
	private MicActivity mActivity;

	public JNIInterface(MicActivity activity){
		mActivity = activity;
	}

	/** The current game activity where there is one: a later start of the game brings its own login. */
	private Activity activity(){
		return MicActivity.s_CurrActivity != null ? MicActivity.s_CurrActivity : mActivity;
	}

	private Intent intent(){
		return activity().getIntent();
	}

	/** APN type: 0 no network, 1 wifi, 2 mobile net, 3 mobile through a wap proxy, 4 other. */
	public int getApnType(){
		ConnectivityManager manager = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info == null || !info.isConnected())
			return 0;
		if(info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		if(info.getType() == ConnectivityManager.TYPE_MOBILE)
			return getApnProxy().length() > 0 ? 3 : 2;
		return 4;
	}

	/** "host:port" of the proxy the network goes through, or "" without one. */
	@SuppressWarnings("deprecation")
	public String getApnProxy(){
		String host = android.net.Proxy.getDefaultHost();
		if(host == null || host.length() == 0)
			return "";
		return host + ":" + android.net.Proxy.getDefaultPort();
	}

	public String getDeviceIMEI(){
		try{
			String imei = ((TelephonyManager) activity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null ? "" : imei;
		}catch(SecurityException e){
			Log.i(tag, "getDeviceIMEI: " + e.getMessage());
			return "";
		}
	}

	public String getDeviceIMSI(){
		try{
			String imsi = ((TelephonyManager) activity().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			return imsi == null ? "" : imsi;
		}catch(SecurityException e){
			Log.i(tag, "getDeviceIMSI: " + e.getMessage());
			return "";
		}
	}

	public long getAccount(){
		return intent().getLongExtra(CommonKey.KEY_CUR_ACCOUNT, 0);
	}

	public byte[] getMd5Pwd(){
		return intent().getByteArrayExtra(CommonKey.KEY_CUR_PWD);
	}

	public byte[] getA2(){
		return intent().getByteArrayExtra(CommonKey.KEY_INTENT_MSF_ENCRYPT_AUTH);
	}

	/** Null for a number outside the ticket list or a ticket the hall did not hand in. */
	public byte[] getByteArray(int whatArray){
		if(whatArray < 0 || whatArray >= s_keyNames.length)
			return null;
		return intent().getByteArrayExtra(s_keyNames[whatArray]);
	}

	public boolean isStartedFromHall(){
		return intent().getBooleanExtra(CommonKey.KEY_START_FROM_HALL, false);
	}

	/** Tells the hall that started the game that the login went through. */
	public void notifyHallLoginSuc(){
		if(isStartedFromHall())
			activity().setResult(Activity.RESULT_OK);
	}

	/** Hands a new APN type to native code. */
	public void ChangeNetworkInfo(int apnType){
		Log.i(tag, "ChangeNetworkInfo " + apnType);
		nativeChangeNetworkInfo(apnType);
	}

	private native void nativeChangeNetworkInfo(int apnType);
}
