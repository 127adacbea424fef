/*
 * Listens for Wi-Fi and connectivity broadcasts. When the network type changes to Wi-Fi while
 * connected, it asks AwesomeRecordManager to retry pending video uploads. The receiver and the
 * last seen type are static, so startListen and stopListen manage one process-wide registration.
 * The work runs on the record manager's IO pool rather than on the broadcast thread.
 */
package com.tencent.wx.gamelive.awesome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.mars.ilink.comm.NetStatusUtil;
import com.tencent.mars.xlog.Log;

public class NetWorkManager {

    private final static String TAG = "WXGameLive.NetWorkManager";

    private static BroadcastReceiver mNetChangedReceiver;
    private static int preNetState;

    public static void startListen(Context context) {
        // The receiver is reused across calls, but each call registers it again; stopListen drops
        // it so the next start builds a fresh one.
        if (mNetChangedReceiver == null) {
            mNetChangedReceiver = new NetChangedReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            context.registerReceiver(mNetChangedReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    public static void stopListen(Context context) {
        if (mNetChangedReceiver != null) {
            try {
                context.unregisterReceiver(mNetChangedReceiver);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Cleared even when unregistering failed, so a later startListen always creates a new
        // receiver.
        mNetChangedReceiver = null;
    }


    private static class NetChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            AwesomeRecordManager.getInstance(context)
                    .getIoThreadPoolExecutor()
                    .execute(
                            () -> {
                                int netState = NetStatusUtil.getNetType(context);

                                // One network change can raise more than one of the registered
                                // actions. Comparing with the previous type lets only the first of
                                // them through.
                                if (netState == preNetState) {
                                    return;
                                }
                                preNetState = netState;
                                Log.i(TAG, "onNetStateChange, netState = %d", netState);
                                // A disconnection is only logged, but it has already updated
                                // preNetState, so the next Wi-Fi connect counts as a change.
                                if (!NetStatusUtil.isConnected(context)) {
                                    Log.w(TAG, "network is not connected");
                                } else {
                                    if (NetStatusUtil.isWifi(netState)) {
                                        // wifi 网络
                                        Log.d(TAG, "onNetStateChange, 流量切换到wifi ");
                                        AwesomeRecordManager.getInstance(context).retryUploadVideoInWifi();
                                    }
                                }
                            });
        }
    }

}
