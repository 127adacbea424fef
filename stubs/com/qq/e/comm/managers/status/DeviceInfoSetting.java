/*
 * Stand-in for the ad SDK's DeviceInfoSetting (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.comm.managers.status;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoSetting {
    public final Map<Integer, String> values = new HashMap<Integer, String>();

    public void setDeviceInfoValue(int key, String value) {
        values.put(key, value);
    }
}
