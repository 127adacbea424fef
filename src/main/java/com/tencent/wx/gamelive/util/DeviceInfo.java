package com.tencent.wx.gamelive.util;

import android.os.Build;

/**
 * The device names sent with the support check.
 */
public class DeviceInfo {
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
