package com.tencent.wx.gamelive.pusher;

/**
 * Events of the RTMP pusher: connection state (1 connecting, 2 connected, 3 failed, 4
 * reconnected), stream events (1 bitrate change, value in bps) and its data report JSON.
 */
public interface OnRtmpPushEvent {
    void onConnectEvent(int event);

    void onStreamPushEvent(int event, int value);

    void onRtmpDataReportEvent(String str);
}
