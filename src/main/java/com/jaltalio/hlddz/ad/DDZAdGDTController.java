/*
 * Drives one GDT reward-video loader at a time and turns each of its events into a callback
 * message. loadAd replaces the current loader unless a cached, still-valid one with the same
 * feature, app and pos ids exists. playAd plays only when the current loader is valid and matches
 * the ids. The loader reports SDK events back through the on* methods, each of which fills
 * callback data with a DDZAdCallbackStateType code and sends it through DDZAdUtils.sendMessage.
 * init must run before loadAd, since every new loader takes the stored context.
 */
package com.jaltalio.hlddz.ad;

import android.content.Context;
import android.util.Log;

public class DDZAdGDTController {
    /**
     * The one live loader; null until the first loadAd, and replaced on each fresh load.
     */
    private DDZAdGDTLoaderAndPlayer curLoaderAndPlayer;

    private Context ctx;
    /**
     * Set by loadAd just before a loader is built; the loader's constructor copies it as its
     * seqId.
     */
    public int currentSeqId;
    public void init(Context ctx) {
        this.ctx = ctx;
        this.curLoaderAndPlayer = null;
    }
    /**
     * initMode 0 switches SDK debug logging and sends onSDKInitialized; initMode 1 passes device
     * info to DDZAdUtils; any other mode does nothing.
     */
    public void initSDK(DDZAdInitData ddzAdInitData) {
        if(ddzAdInitData.initMode == 0) {
            String text =
                    ddzAdInitData != null && ddzAdInitData.debugMode.equals("1") ? "EnableAdSDKDebug true" : "EnableAdSDKDebug false";
            boolean debugMode =
                    ddzAdInitData != null && ddzAdInitData.debugMode.equals("1")
                            ? true
                            : false;

            Log.i("AdWaterfall -> ", text);
            DDZAdUtils.EnableAdSDKDebug(debugMode);

            DDZAdCallbackData cbData = new DDZAdCallbackData();
            cbData.errorCode = 0;
            cbData.channel = DDZAdUtils.GDT_CHANNEL_TYPE;
            cbData.featureName = "";
            cbData.appId = "";
            cbData.posId = "";
            cbData.stateType = DDZAdCallbackStateType.onSDKInitialized.getValue();
            cbData.extra = "";
            // An init message belongs to no loader, so it carries empty ids and -1 for both
            // waterfall indexes.
            cbData.indexInWaterfall = -1;
            cbData.waterfallIndex = -1;
            DDZAdUtils.sendMessage(cbData);
        }else if(ddzAdInitData.initMode == 1) {
            DDZAdUtils.setGDTDeviceInfo(this.ctx, ddzAdInitData);
        }
    }
    public void loadAd(DDZAdLoadParam param) {
        // Same feature, app and pos ids with a still-valid ad that has arrived are re-reported as
        // cached without loading again.
        if (isCurrentId(param.featureName, param.appId, param.posId) &&
                isCurrentValid() && this.curLoaderAndPlayer.isCached) {
            DDZAdUtils.sendTestMessage("onAdCached1");
            onAdCached(this.curLoaderAndPlayer);
        } else {
            // The old loader is marked invalid so a late onADCached from it no longer reports a
            // cache, and isCurrentValid stays tied to the new one.
            if (this.curLoaderAndPlayer != null) {
                this.curLoaderAndPlayer.SetInvalid();
            }
            // Must come before the constructor, which reads currentSeqId.
            this.currentSeqId = DDZAdUtils.getSeqId();
            this.curLoaderAndPlayer = new DDZAdGDTLoaderAndPlayer(this.ctx, this);
            this.curLoaderAndPlayer.LoadAd(param);
        }
    }
    public boolean isCurrentValid() {
        return this.curLoaderAndPlayer != null &&
                this.curLoaderAndPlayer.isAdValid();
    }
    /**
     * If the loader is not valid or the ids do not match, an error with code -1 and needReport 0
     * is sent instead. It carries the old loader's ids, or none if no load has happened, and
     * onAdError also marks that loader invalid.
     */
    public void playAd(DDZAdPlayParam param) {
        if (this.isCurrentValid() &&
                this.isCurrentId(param.featureName, param.appId, param.posId)) {
            this.curLoaderAndPlayer.playAd(param);
        } else {
            DDZAdUtils.sendTestMessage("playAd expired");
            onAdError(this.curLoaderAndPlayer, -1, "playAd not current or invalid expired", 0);
        }
    }
    /**
     * Compares with equals on the loader's side, so a null id in the request gives false.
     */
    private boolean isCurrentId(String featureName, String appId, String posId) {
        return this.curLoaderAndPlayer != null &&
                this.curLoaderAndPlayer.featureName.equals(featureName) &&
                this.curLoaderAndPlayer.posId.equals(posId) &&
                this.curLoaderAndPlayer.appId.equals(appId);
    }

    public void onAdStartLoad(DDZAdGDTLoaderAndPlayer loader) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnAdStartLoad.getValue();
        cbData.extra = "onAdStartLoad";
        DDZAdUtils.sendMessage(cbData);
    }

    /**
     * Always returns true; used both for a fresh cache reported by the loader and for the
     * re-report in loadAd.
     */
    public boolean onAdCached(DDZAdGDTLoaderAndPlayer loader) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnAdCached.getValue();
        cbData.extra = "OnAdCached";
        DDZAdUtils.sendMessage(cbData);
        return true;
    }

    public void onAdError(DDZAdGDTLoaderAndPlayer loader, int errorCode, String msg, int needReport) {
        // An errored loader becomes invalid, so a later loadAd with the same ids loads fresh
        // instead of reusing it. Before any load there is no loader, and the error carries no ids.
        if (loader != null) loader.SetInvalid();
        DDZAdCallbackData cbData = loader != null ? DDZAdUtils.CreateCallbackData(loader) : new DDZAdCallbackData();
        cbData.errorCode = errorCode;
        cbData.stateType = DDZAdCallbackStateType.OnAdError.getValue();
        cbData.extra = msg;
        cbData.needReport = needReport;
        DDZAdUtils.sendMessage(cbData);
    }

    public void onAdExpose(DDZAdGDTLoaderAndPlayer loader) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnAdExpose.getValue();
        cbData.extra = "onADExpose";
        DDZAdUtils.sendMessage(cbData);
    }

    public void onAdReward(DDZAdGDTLoaderAndPlayer loader, String msg) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnAdReward.getValue();
        // A null passthrough is sent as an empty string.
        cbData.extra = msg != null ? msg : "";
        DDZAdUtils.sendMessage(cbData);
    }

    public void onExtraReward(DDZAdGDTLoaderAndPlayer loader, String extra) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnExtraReward.getValue();
        cbData.extra = extra;
        DDZAdUtils.sendMessage(cbData);
    }

    public void onRewardDataPassthrough(DDZAdGDTLoaderAndPlayer loader, String extraPassThrough) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnCustomFlowReward.getValue();
        cbData.extra = extraPassThrough;
        DDZAdUtils.sendMessage(cbData);
    }

    /**
     * Sends a close message for whatever loader is current, whether or not it was shown or already
     * closed.
     */
    public void OnDestroy() {
        if(this.curLoaderAndPlayer != null) {
            this.onAdClose(this.curLoaderAndPlayer);
        }
    }

    public void onAdClose(DDZAdGDTLoaderAndPlayer loader) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnAdClosed.getValue();
        cbData.extra = "onADClose";
        DDZAdUtils.sendMessage(cbData);
    }

    public void onADClick(DDZAdGDTLoaderAndPlayer loader) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.OnAdClick.getValue();
        cbData.extra = "OnAdClick";
        DDZAdUtils.sendMessage(cbData);
    }

    public void onAdComplete(DDZAdGDTLoaderAndPlayer loader) {
        DDZAdCallbackData cbData = DDZAdUtils.CreateCallbackData(loader);
        cbData.stateType = DDZAdCallbackStateType.onAdComplete.getValue();
        cbData.extra = "onAdComplete";
        DDZAdUtils.sendMessage(cbData);
    }
}
