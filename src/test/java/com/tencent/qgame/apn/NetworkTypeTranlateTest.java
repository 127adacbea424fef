/*
 * Drives the network-type tracker through connectivity broadcasts under Robolectric and checks
 * what its static getters report afterwards, plus one check of how SystemInfo picks the hardware
 * name. Global must be initialised with the activity before the tracker's onReceive runs. The
 * shadowed ConnectivityManager and WifiManager supply the state the tracker reads, and the Global
 * info flag gates the SSID getter.
 */
package com.tencent.qgame.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jaltalio.hlddz.SystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeTranlateTest {
    /**
     * Builds a NetworkInfo whose detailed and coarse states both follow connected, with the given
     * type, subtype and extra info, here "cmnet" for the mobile network.
     */
    private static NetworkInfo network(int type, int subtype, String extra, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(info).setExtraInfo(extra);
        return info;
    }

    @Test
    public void aConnectivityBroadcastUpdatesTypeCarrierAndWifi() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Global.g().init(activity, null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(wifiInfo);

        // Only the mobile network is connected, so the values asserted after the broadcast come
        // from its LTE subtype and its "cmnet" extra info.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, null, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "cmnet", true));
        NetworkTypeTranlate.g().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(4, NetworkTypeTranlate.getAPNType());
        assertEquals(1, NetworkTypeTranlate.getCarrierType());

        // The SSID is given only while the player allows reading device information.
        Global.g().SetCanGetInfoFlag(false);
        assertEquals("NULL", NetworkTypeTranlate.GetWifiSSID());
        Global.g().SetCanGetInfoFlag(true);
        // Checked with contains, so the test passes whether or not the getter wraps the name in
        // other characters.
        assertTrue(NetworkTypeTranlate.GetWifiSSID().contains("HomeNet"));
        assertTrue(NetworkTypeTranlate.IsDatalinkAvailable());

        // The same mobile network now disconnected while Wi-Fi stays down, so the broadcast leaves
        // no connection and the carrier type falls to 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "cmnet", false));
        NetworkTypeTranlate.g().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, NetworkTypeTranlate.getCarrierType());
        // "No network" is read again on the next query.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, null, true));
        assertEquals(1, NetworkTypeTranlate.getAPNType());
    }

    @Test
    public void hardwareOfAQualcommDeviceIsItsChipName() {
        // With ro.hardware set to qcom, getHardware returns the chipname property rather than the
        // qcom value.
        ShadowSystemProperties.override("ro.hardware", "qcom");
        ShadowSystemProperties.override("ro.hardware.chipname", "SM8550");
        assertEquals("SM8550", SystemInfo.getHardware());
    }
}
