/*
 * Holds the memory, CPU and renderer text the caller measured. When getJsonObj builds the JSON, it
 * adds the device model, brand and OS release alongside them.
 */
package com.tencent.wx.gamelive.awesome.bean;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device description sent with the recording-config request.
 */
public class CgiDeviceInfo {
    private final long memMB;
    private final String cpu;
    private final String renderer;

    public CgiDeviceInfo(long memMB, String cpu, String renderer) {
        this.memMB = memMB;
        this.cpu = cpu;
        this.renderer = renderer;
    }

    public JSONObject getJsonObj() {
        JSONObject json = new JSONObject();
        try {
            json.put("device_name", Build.MODEL);
            json.put("brand", Build.BRAND);
            // No space is added, so release "13" gives "Android13".
            json.put("os_version", "Android" + Build.VERSION.RELEASE);
            json.put("mem", memMB);
            json.put("cpu", cpu);
            json.put("renderer", renderer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
