/*
 * Stand-in for the module's native-backed RtmpPusher (the RTMP library cannot be had here). On
 * startPublish it reports, from its own thread as the native pusher does, connecting, then
 * connected for an rtmp:// address with a host, or failed otherwise; once connected it counts the
 * frames and bytes it is given, and each second of video reports them as a data report.
 */
package com.tencent.wx.gamelive.pusher;

import android.net.Uri;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class RtmpPusher {
    private String url;
    private int bitrateBps;
    private String extraSetting;
    private OnRtmpPushEvent listener;
    private volatile boolean connected;
    private boolean hasSpsPps;
    public int videoFrames;
    public long videoBytes;
    public int seiCount;

    public void init(String url, String dirPath, int bitrateBps) {
        this.url = url;
        this.bitrateBps = bitrateBps;
    }

    public void setOnRtmpPushEvent(OnRtmpPushEvent listener) {
        this.listener = listener;
    }

    public void setExtraSetting(String setting) {
        extraSetting = setting;
    }

    public void startPublish() {
        OnRtmpPushEvent events = listener;
        if (events == null) {
            return;
        }
        new Thread(() -> {
            events.onConnectEvent(1);
            Uri uri = Uri.parse(url);
            connected = "rtmp".equals(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
            events.onConnectEvent(connected ? 2 : 3);
        }, "RtmpPusher").start();
    }

    public void sendSpsPps(ByteBuffer sps, ByteBuffer pps) {
        if (connected) {
            hasSpsPps = true;
            videoBytes += sps.remaining() + pps.remaining();
        }
    }

    public void sendH264VideoData(ByteBuffer buffer, int length, long timestamp, boolean keyframe) {
        if (!connected || !hasSpsPps) {
            return;
        }
        videoFrames++;
        videoBytes += length;
        OnRtmpPushEvent events = listener;
        if (events != null && videoFrames % 30 == 0) {
            JSONObject report = new JSONObject();
            try {
                report.put("frames", videoFrames);
                report.put("bytes", videoBytes);
                report.put("target_bitrate", bitrateBps);
                report.put("extra_setting", extraSetting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            events.onRtmpDataReportEvent(report.toString());
        }
    }

    public void sendSEI(String sei) {
        if (connected) {
            seiCount++;
            videoBytes += sei.length();
        }
    }

    public void uninit() {
        connected = false;
        listener = null;
    }
}
