/*
 * Stand-in for the ad SDK's TangramRewardADData (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.tg.rewardAD;

public class TangramRewardADData {
    public final String posId;

    public TangramRewardADData(String posId) {
        this.posId = posId;
    }
}
