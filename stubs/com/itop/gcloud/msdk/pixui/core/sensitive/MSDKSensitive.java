/*
 * Stand-in for MSDK's MSDKSensitive (MSDK cannot be had here): keeps whether the framework may
 * collect sensitive device information, and the information handed to it.
 */
package com.itop.gcloud.msdk.pixui.core.sensitive;

public class MSDKSensitive {
    private static boolean couldCollect;
    private static String sensitiveInfo;

    public static void setCouldCollectSensitiveInfo(boolean could) {
        couldCollect = could;
    }

    public static boolean couldCollectSensitiveInfo() {
        return couldCollect;
    }

    public static void setSensitiveInfo(String info) {
        sensitiveInfo = info;
    }

    public static String getSensitiveInfo() {
        return sensitiveInfo;
    }
}
