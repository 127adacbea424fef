/*
 * Stand-in for the ad SDK's reward ad listener (the ad SDK cannot be had here). Only the members that
 * com.jaltalio.hlddz.ad calls.
 */
package com.qq.e.tg.rewardAD;

import com.qq.e.comm.util.AdError;

public interface TangramRewardADListenerV3 {
    void onADLoad();

    void onADCached();

    void onADClick();

    void onADClose();

    void onADComplete();

    void onADExpose();

    void onADPlay(TangramRewardADData data);

    void onADShow();

    void onError(AdError adError);

    void onReward();

    void onExtraReward(String extraReward);

    void onReward(RewardResult rewardResult);

    void onRewardDataPassthrough(String passthrough);
}
