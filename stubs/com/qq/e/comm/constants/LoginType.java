/*
 * Stand-in for the ad SDK's LoginType (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.comm.constants;

public enum LoginType {
    Unknow, WeiXin, QQ
}
