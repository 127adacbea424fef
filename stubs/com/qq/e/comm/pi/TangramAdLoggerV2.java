/*
 * Stand-in for the ad SDK's logger interface (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.comm.pi;

public interface TangramAdLoggerV2 {
    void logI(String tag, String msg);

    void logD(String tag, String msg);

    void logE(String tag, String msg, Throwable tr);
}
