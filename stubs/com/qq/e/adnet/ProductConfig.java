/*
 * Stand-in for the ad SDK's ProductConfig (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.adnet;

public class ProductConfig {
    public static boolean testAdCgiOn;
    public static boolean testHippyTemplateServerOn;
    public static boolean testHippyJsBundleServerOn;
}
