/*
 * Stand-in for the ad SDK's GlobalSetting (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.comm.managers.setting;

import com.qq.e.comm.managers.status.DeviceInfoSetting;
import com.qq.e.comm.pi.TangramAdLoggerV2;

public class GlobalSetting {
    private static TangramAdLoggerV2 logger;
    private static DeviceInfoSetting deviceInfoSetting;

    public static void setTangramAdLogger(TangramAdLoggerV2 adLogger) {
        logger = adLogger;
    }

    public static void setDeviceInfoSetting(DeviceInfoSetting setting) {
        deviceInfoSetting = setting;
    }

    public static DeviceInfoSetting getDeviceInfoSetting() {
        return deviceInfoSetting;
    }
}
