/*
 * Wraps the server's config JSON. The enable flag is read once into a field that setEnable can
 * change. Every other getter reads its key from the JSON on each call and falls back to a default
 * when the key is absent; for example, a config without "fps" gives 30.
 */
package com.tencent.wx.gamelive.awesome.bean;

import org.json.JSONObject;

/**
 * The highlight-recording config from the server: whether it is on, the recording format, and
 * the limits in MB (-1 turns an upload limit off).
 */
public class AwesomeConfigModel {
    private final JSONObject json;
    private boolean enable;

    public AwesomeConfigModel(JSONObject json) {
        this.json = json;
        // A missing "enable" leaves recording off.
        this.enable = json.optBoolean("enable", false);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getResolution() {
        return json.optInt("resolution", 720);
    }

    public int getFps() {
        return json.optInt("fps", 30);
    }

    public int getBitrate() {
        return json.optInt("bitrate", 2000);
    }

    public int getGop() {
        return json.optInt("gop", 2);
    }

    public boolean issRGB() {
        return json.optBoolean("srgb", true);
    }

    public int getAudioSampleRate() {
        return json.optInt("audio_sample_rate", 16000);
    }

    public long getWifiSingleVideoUploadLimit() {
        // Each limit getter defaults to -1 when its key is absent.
        return json.optLong("wifi_single_video_upload_limit", -1);
    }

    public long getNonWifiSingleVideoUploadLimit() {
        return json.optLong("non_wifi_single_video_upload_limit", -1);
    }

    public long getWifiDailyUploadLimit() {
        return json.optLong("wifi_daily_upload_limit", -1);
    }

    public long getNonWifiDailyUploadLimit() {
        return json.optLong("non_wifi_daily_upload_limit", -1);
    }

    public long getDailyStorageLimit() {
        return json.optLong("daily_storage_limit", -1);
    }

    public long getTotalStorageLimit() {
        return json.optLong("total_storage_limit", -1);
    }

    @Override
    public String toString() {
        // Shows the enable field beside the raw JSON, whose own "enable" can differ after
        // setEnable.
        return "AwesomeConfigModel{enable=" + enable + ", " + json + "}";
    }
}
