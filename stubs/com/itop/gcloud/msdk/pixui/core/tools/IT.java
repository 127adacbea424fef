/*
 * Stand-in for MSDK's IT tools (MSDK cannot be had here). getConfigChannelID gives the channel id
 * configured for the build, here the system property "msdk.channelId", or the default given.
 */
package com.itop.gcloud.msdk.pixui.core.tools;

public class IT {
    public static String getConfigChannelID(String defaultValue, boolean decode, boolean fromApk) {
        return System.getProperty("msdk.channelId", defaultValue);
    }
}
