/*
 * Ad callback states, each tied to a fixed integer code; the controller sends that code, through
 * getValue, as the stateType of each callback message.
 */
package com.jaltalio.hlddz.ad;

public enum DDZAdCallbackStateType {
    None(0),
    OnAdCached(1),
    OnAdExpose(2),
    OnAdReward(3),
    OnAdError(4),
    OnAdClosed(5),
    onAdComplete(6),
    onSDKInitialized(7),
    OnAdClick(8),
    OnAdStartLoad(9),
    OnExtraReward(10),
    OnCustomFlowReward(11);
    private final int value;
    DDZAdCallbackStateType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
