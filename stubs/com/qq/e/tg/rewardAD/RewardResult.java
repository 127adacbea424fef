/*
 * Stand-in for the ad SDK's RewardResult (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.tg.rewardAD;

public class RewardResult {
    private final int errorCode;
    private final String passthrough;

    public RewardResult(int errorCode, String passthrough) {
        this.errorCode = errorCode;
        this.passthrough = passthrough;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPassthrough() {
        return passthrough;
    }
}
