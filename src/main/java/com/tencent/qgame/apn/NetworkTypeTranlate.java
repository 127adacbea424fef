/*
 * Tracks the device's current network kind and mobile carrier as small integer codes and reports
 * changes to native code. One instance is built when the class loads; it registers itself for
 * connectivity broadcasts and starts a background handler thread. Each broadcast recomputes
 * networkType and carrierType from the first connected network, sends them through
 * onNetworkInfoChange and caches the Wi-Fi connection info read by the SSID getters. pingRoute
 * queues TCP connect tests on the background thread whose outcomes go to onPingResult unless
 * cancelRoute has cleared the flag.
 */
package com.tencent.qgame.apn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkTypeTranlate extends BroadcastReceiver implements NetworkConstant{
	// 0: no network, 1: wifi, 2: 2G, 3: 3G, 4: 4G, 5: 5G, 6: unknown
	private static int networkType = 6;
	// 0: unknown, 1: China Mobile, 2: China Unicom, 3: China Telecom
	private static int carrierType = 0;
	/**
	 * Refreshed only in onReceive, so the Wi-Fi getters return placeholders until the first
	 * connectivity broadcast.
	 */
	private static WifiManager sWifiManager = null;
	private static WifiInfo sWifiInfo = null;
	private static HandlerThread mNotUIthread = new HandlerThread("RouteTest");
	/**
	 * This null initializer must stay above the instance field: static initializers run in order,
	 * so the constructor's handler assignment would be overwritten if this line ran after it.
	 */
	private static Handler mHandler = null;
	private static NetworkTypeTranlate instance = new NetworkTypeTranlate();

	/**
	 * Maps a mobile network's extra info to a carrier code; lookup is an exact, case-sensitive
	 * match, and anything absent yields 0.
	 */
	private static Map<String, Integer> mCarrierMap = new HashMap<String, Integer>();
	static {
		mCarrierMap.put("unknown", 0);
		mCarrierMap.put("cmnet", 1);
		mCarrierMap.put("cmwap", 1);
		mCarrierMap.put("cmcc", 1);
		mCarrierMap.put("cmct", 1);
		mCarrierMap.put("3gnet", 2);
		mCarrierMap.put("3gwap", 2);
		mCarrierMap.put("uninet", 2);
		mCarrierMap.put("uniwap", 2);
		mCarrierMap.put("unicom", 2);
		mCarrierMap.put("ctwap", 3);
		mCarrierMap.put("ctnet", 3);
		mCarrierMap.put("wifi", 0);
	}

	private NetworkTypeTranlate() {
		IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
			Global.g().getAppContext().registerReceiver(this, mFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNotUIthread.start();
		mHandler = new Handler(mNotUIthread.getLooper());
	}

	public static NetworkTypeTranlate g() {
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The network state is refreshed and reported to native code before the Wi-Fi info is
		// re-read.
		if (intent.getAction()
				.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
			updateNetworkInfo(Global.g().getAppContext());
			onNetworkInfoChange(NetworkTypeTranlate.networkType,
					NetworkTypeTranlate.carrierType);
			sWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			sWifiInfo = sWifiManager.getConnectionInfo();
		}
	}

	/**
	 * Takes the first connected-or-connecting entry in the order the system lists them. Returns
	 * true without touching the cached codes when no ConnectivityManager is available; with no
	 * active network both codes become 0.
	 */
	private static boolean updateNetworkInfo(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return true;

		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].isConnectedOrConnecting()) {
					getNetworkType(info[i]);
					getCarrierValue(info[i]);
					return true;
				}
			}
		}
		NetworkTypeTranlate.networkType = 0;
		NetworkTypeTranlate.carrierType = 0;
		return false;
	}

	/**
	 * Also stores the result in networkType. Type 50 is handled the same as TYPE_MOBILE. Example:
	 * mobile with subtype LTE gives 4, Wi-Fi gives 1; a mobile subtype not listed here, or any
	 * other type, gives 6.
	 */
	private static int getNetworkType(NetworkInfo networkInfo) {

		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			NetworkTypeTranlate.networkType = 1;
			return 1;
		case ConnectivityManager.TYPE_MOBILE:
		case 50:
			switch (networkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				NetworkTypeTranlate.networkType = 2;
				return NetworkTypeTranlate.networkType;

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				NetworkTypeTranlate.networkType = 3;
				return NetworkTypeTranlate.networkType;
			case TelephonyManager.NETWORK_TYPE_LTE:
				NetworkTypeTranlate.networkType = 4;
				return NetworkTypeTranlate.networkType;
			case TelephonyManager.NETWORK_TYPE_NR:
				NetworkTypeTranlate.networkType = 5;
				return NetworkTypeTranlate.networkType;
			default:
			}
		}

		NetworkTypeTranlate.networkType = 6;
		return NetworkTypeTranlate.networkType;
	}

	/**
	 * Wi-Fi and a null info both give carrier 0; mobile networks are resolved through mCarrierMap
	 * by their extra info.
	 */
	private static void getCarrierValue(NetworkInfo networkinfo) {
		int result = 0;
		if (networkinfo == null) {
			carrierType = result;
			return;
		}
		int type = networkinfo.getType();

		if (ConnectivityManager.TYPE_WIFI == type) {
			carrierType = result;
			return;
		}
		String extraInfo = networkinfo.getExtraInfo();
		if (extraInfo != null) {
			if (mCarrierMap.get(extraInfo) != null) {
				result = mCarrierMap.get(extraInfo);
			}
		}
		carrierType = result;
	}

	/**
	 * Only a cached "no network" (0) triggers a fresh query, so a lost connection is rechecked on
	 * demand; any other value is trusted until the next broadcast.
	 */
	public static int getAPNType() {
		if (networkType == 0) {
			updateNetworkInfo(Global.g().getAppContext());
		}
		return networkType;
	}

	public static int getCarrierType() {
		return carrierType;
	}


	/**
	 * Returns true when context or ConnectivityManager is missing, and on API 23 and above without
	 * checking; below that, true only if some listed network reports available.
	 */
	public static boolean IsDatalinkAvailable() {

		Context mcontext = Global.g().getAppContext();
		if (mcontext == null)
			return true;

		ConnectivityManager connectivity = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return true;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return true;
		}else{
			NetworkInfo[] activeNets = connectivity.getAllNetworkInfo();
			for(int i=0; i < activeNets.length; i++){
				if(activeNets[i].isAvailable()){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cleared by cancelRoute to suppress results from a test already running; pingRoute sets it
	 * again.
	 */
	private static AtomicBoolean mAllowRouteTest = new AtomicBoolean(true);

	private static class RouteTestTask implements Runnable {
		private String host;

		RouteTestTask(String host) {
			this.host = host;
		}

		@Override
		public void run() {
			try {
				SocketAddress ipAddress = new InetSocketAddress(host, 80);
				Socket socketErrorTest = new Socket();

				// Connects to port 80 with a 30 second timeout; tasks run one at a time on the
				// single handler thread, so a slow connect delays later tests.
				socketErrorTest.connect(ipAddress, 30 * 1000);
				if (mAllowRouteTest.get()) {
					NetworkTypeTranlate
							.onPingResult(socketErrorTest.isConnected());
				}
				socketErrorTest.close();
			} catch (Exception e) {
				if (mAllowRouteTest.get()) {
					NetworkTypeTranlate.onPingResult(false);
				}
			}
		}

	}

	public static void pingRoute(String host) {
		if (host != null) {
			mAllowRouteTest.set(true);
			mHandler.post(new RouteTestTask(host));
		}
	}

	/**
	 * Drops queued tests but cannot interrupt one in progress; its result is suppressed unless a
	 * new pingRoute sets the flag before it finishes.
	 */
	public static void cancelRoute() {
		mAllowRouteTest.set(false);
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Returns the literal "NULL" when info gathering is not allowed or no Wi-Fi info has been
	 * cached yet.
	 */
	public static String GetWifiSSID() {
		String ssid = "NULL";
		if (Global.g().CanGetInfo() && sWifiInfo != null) {
			ssid = sWifiInfo.getSSID();
		}
		return ssid;
	}

	public static String GetWifiBSSID() {
		String bssid = "NULL";
		if (Global.g().CanGetInfo() && sWifiInfo != null) {
			bssid = sWifiInfo.getBSSID();
		}
		return bssid;
	}

	private static native void onNetworkInfoChange(int networkType,
			int carrierType);

	private static native void onPingResult(boolean success);
}
