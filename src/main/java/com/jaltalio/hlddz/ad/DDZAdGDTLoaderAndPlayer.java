/*
 * Wraps one TangramRewardAD for a single load-and-play cycle and relays its SDK callbacks to the
 * owning DDZAdGDTController. LoadAd records the request ids and indexes, builds the login,
 * pass-through and experiment parameters, and starts the SDK load before reporting the start.
 * Validity combines three things: a flag the controller can clear, an ad object that exists and
 * has not been shown, and an expiry read when the SDK reports onADLoad. The cached flag is set
 * only when onADCached arrives while the loader is still valid.
 */
package com.jaltalio.hlddz.ad;

import android.content.Context;
import android.os.SystemClock;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.constants.LoginType;
import com.qq.e.comm.util.AdError;
import com.qq.e.tg.rewardAD.RewardResult;
import com.qq.e.tg.rewardAD.TangramRewardAD;
import com.qq.e.tg.rewardAD.TangramRewardADData;
import com.qq.e.tg.rewardAD.TangramRewardADListenerV3;

import java.util.HashMap;

public class DDZAdGDTLoaderAndPlayer implements TangramRewardADListenerV3 {
    private TangramRewardAD rewardVideoAD = null;
    private DDZAdGDTController ctrl = null;
    private Context ctx = null;
    /**
     * Stays at Long.MAX_VALUE, so the ad never expires, until onADLoad reads the SDK's expiry.
     */
    private long expireTimestamp = Long.MAX_VALUE;
    public int seqId = -1;
    public String appId = null;
    public String posId = null;
    public String featureName = null;
    public int waterfallIndex;
    public int indexInWaterfall;
    public boolean isCached = false;

    /**
     * True from LoadAd until the controller calls SetInvalid, on a newer load or an error.
     */
    private boolean isValid;

    public DDZAdGDTLoaderAndPlayer(Context ctx, DDZAdGDTController ctrl) {
        this.ctrl = ctrl;
        this.ctx = ctx;
        this.rewardVideoAD = null;
        this.expireTimestamp = Long.MAX_VALUE;
        this.appId = null;
        this.posId = null;
        this.featureName = null;
        this.isValid = false;
        // Copies the controller's seqId, so the controller must update it before construction.
        this.seqId = ctrl.currentSeqId;
    }

    public void LoadAd(DDZAdLoadParam param) {
        DDZAdUtils.sendTestMessage("LoadAd");
        this.isValid = true;
        this.featureName = param.featureName;
        this.appId = param.appId;
        this.posId = param.posId;
        this.waterfallIndex = param.waterfallIndex;
        this.indexInWaterfall = param.indexInWaterfall;

        LoadAdParams adParams = new LoadAdParams();
        adParams.setLoginAppId(param.accountAppId);
        // accountType indexes LoginType.values() by ordinal; a value outside that array's range
        // throws.
        adParams.setLoginType(LoginType.values()[param.accountType]);
        adParams.setLoginOpenid(param.openId);
        setATID(param, adParams);
        setExperiment(param, adParams);

        this.rewardVideoAD = new TangramRewardAD(this.ctx, this.appId, this.posId, this);
        // enableMute 1 turns the volume off and any other value turns it on; playAd applies the
        // same rule again.
        this.rewardVideoAD.setVideoVolumeOn(param.enableMute == 1 ? false : true);
        rewardVideoAD.setLoadAdParams(adParams);
        setExtraReward(param, rewardVideoAD);
        setCustomDynamicData(param.customFlowInfo);
        this.rewardVideoAD.loadAD();

        this.ctrl.onAdStartLoad(this);
    }

    private void setCustomDynamicData(String customFlowInfo) {
        if (customFlowInfo != null && !customFlowInfo.isEmpty()) {
            rewardVideoAD.setCustomDynamicData(customFlowInfo);
        }
    }

    private void setExtraReward(DDZAdLoadParam param, TangramRewardAD adObj) {
        // Extra reward info is applied only when the flag is 1 and the info is non-empty.
        if (param.extraRewardFlag == 1) {
            if (param.gdtExtraRewardInfo == null || param.gdtExtraRewardInfo.isEmpty()) {
                return;
            }
            adObj.setCustomExtraRewardInfo(param.gdtExtraRewardInfo);
            DDZAdUtils.sendTestMessage(param.gdtExtraRewardInfo);
        }
    }

    private void setExperiment(DDZAdLoadParam param, LoadAdParams adParams) {
        // -1 leaves the experiment type unset; a non-empty expIds such as "a,b" becomes the array
        // ["a", "b"].
        if (param.expType != -1) {
            adParams.setExperimentType(param.expType);
        }
        if (param.expIds.length() != 0) {
            adParams.setExperimentId(param.expIds.split(","));
        }
    }

    private void setATID(DDZAdLoadParam param, LoadAdParams adParams) {
        HashMap<String, Object> passThroughInfo = new HashMap<String, Object>();
        passThroughInfo.put("puin", param.channelId);
        // nord is the inverse of isCustomAdOn: 1 gives 0, and 0 gives 1.
        passThroughInfo.put("nord", 1 - param.isCustomAdOn);
        // atid
        if (param.isNewUser == 1 && param.hasUserPaied == 1) {
            passThroughInfo.put("atid", 1);
        } else if  (param.isNewUser == 1 && param.hasUserPaied == 0) {
            passThroughInfo.put("atid", 2);
        } else if  (param.isNewUser == 0 && param.hasUserPaied == 1) {
            passThroughInfo.put("atid", 3);
        } else if  (param.isNewUser == 0 && param.hasUserPaied == 0) {
            passThroughInfo.put("atid", 4);
        }
        adParams.setPassThroughInfo(passThroughInfo);
    }

    public void playAd(DDZAdPlayParam param) {
        DDZAdUtils.sendTestMessage("playAd");
        // rewardVideoAD is non-null here because the controller calls this only after
        // isCurrentValid passes.
        this.rewardVideoAD.setVideoVolumeOn(param.enableMute != 1);
        this.rewardVideoAD.showAD();
    }

    public void SetInvalid() {
        this.isValid = false;
    }

    public boolean isAdValid() {
        // For example, this returns false after SetInvalid, after showAD has shown the ad, or once
        // elapsedRealtime reaches the expiry set in onADLoad.
        return this.isValid && this.rewardVideoAD != null && !this.rewardVideoAD.hasShown() && SystemClock.elapsedRealtime() < this.expireTimestamp;
    }

    @Override
    public void onADLoad() {
        DDZAdUtils.sendTestMessage("onADLoad");
        this.expireTimestamp = rewardVideoAD.getExpireTimestamp();
    }

    @Override
    public void onADCached() {
        DDZAdUtils.sendTestMessage("onADCached");
        // A superseded or errored loader stays silent here, so the caller hears only of caches
        // from the current valid ad.
        if (isAdValid()) {
            this.isCached = true;
            this.ctrl.onAdCached(this);
        }
    }

    @Override
    public void onADClick() {
        DDZAdUtils.sendTestMessage("onADClick");
        this.ctrl.onADClick(this);
    }

    @Override
    public void onADClose() {
        DDZAdUtils.sendTestMessage("onADClose");
        this.ctrl.onAdClose(this);
    }

    @Override
    public void onADComplete() {
        DDZAdUtils.sendTestMessage("onADComplete");
        this.ctrl.onAdComplete(this);
    }

    @Override
    public void onADExpose() {
        DDZAdUtils.sendTestMessage("onADExpose");
        this.ctrl.onAdExpose(this);
    }

    @Override
    public void onADPlay(TangramRewardADData tangramRewardADData) {
        DDZAdUtils.sendTestMessage("onADPlay");
    }

    @Override
    public void onADShow() {
        DDZAdUtils.sendTestMessage("onADShow");
    }

    @Override
    public void onError(AdError adError) {
        DDZAdUtils.sendTestMessage("onError");
        // SDK errors pass needReport 1, unlike the controller's own play-time error, which passes
        // 0.
        this.ctrl.onAdError(this, adError.getErrorCode(), adError.getErrorMsg(), 1);
    }

    @Override
    public void onReward() {
        DDZAdUtils.sendTestMessage("onReward");
    }

    @Override
    public void onExtraReward(String extraReward) {
        DDZAdUtils.sendTestMessage("onExtraReward");
        this.ctrl.onExtraReward(this, extraReward);
    }

    /**
     * Only this overload forwards a reward, carrying the result's passthrough string; the
     * no-argument onReward just logs.
     */
    @Override
    public void onReward(RewardResult rewardResult) {
        String rewardMsg = rewardResult.getPassthrough();
        DDZAdUtils.sendTestMessage("onReward RewardResult " + rewardResult.getErrorCode());
        this.ctrl.onAdReward(this, rewardMsg);
    }

    @Override
    public void onRewardDataPassthrough(String passthrough) {
        DDZAdUtils.sendTestMessage("onRewardDataPassthrough");
        this.ctrl.onRewardDataPassthrough(this, passthrough);
    }
}
