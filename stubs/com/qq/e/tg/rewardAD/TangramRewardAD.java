/*
 * Stand-in for the ad SDK's reward ad (the ad SDK cannot be had here). It drives its listener as
 * the ad service would: loadAD answers on the main thread with onADLoad and onADCached (or
 * onError when the ids are missing); showAD plays the cached ad through show, expose, play,
 * reward, complete and close. Ads expire 30 minutes after loading.
 */
package com.qq.e.tg.rewardAD;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

public class TangramRewardAD {
    public static final int ERROR_NO_AD_ID = 4001;
    public static final int ERROR_NOT_LOADED = 4014;
    private static final long EXPIRE_MS = 30 * 60 * 1000;

    private final String appId;
    private final String posId;
    private final TangramRewardADListenerV3 listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean volumeOn = true;
    private LoadAdParams loadAdParams;
    private String extraRewardInfo;
    private String customDynamicData;
    private boolean loaded;
    private boolean shown;
    private long expireTimestamp;

    public TangramRewardAD(Context context, String appId, String posId, TangramRewardADListenerV3 listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoVolumeOn(boolean on) {
        this.volumeOn = on;
    }

    public void setLoadAdParams(LoadAdParams params) {
        this.loadAdParams = params;
    }

    public void setCustomExtraRewardInfo(String info) {
        this.extraRewardInfo = info;
    }

    public void setCustomDynamicData(String data) {
        this.customDynamicData = data;
    }

    /**
     * In this stub, nothing is fetched over the network. Any non-empty appId and posId succeed at
     * once on the main thread, with onADLoad and then onADCached, whereas the ad SDK requests an
     * ad from its service.
     */
    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty() || posId == null || posId.isEmpty()) {
                    listener.onError(new AdError(ERROR_NO_AD_ID, "appId or posId is empty"));
                    return;
                }
                loaded = true;
                expireTimestamp = SystemClock.elapsedRealtime() + EXPIRE_MS;
                listener.onADLoad();
                listener.onADCached();
            }
        });
    }

    /**
     * No video plays here, so the volume setting is never used. Every callback, the rewards
     * included, fires in a single run, and onADClick is never sent.
     */
    public void showAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded || shown || SystemClock.elapsedRealtime() >= expireTimestamp) {
                    listener.onError(new AdError(ERROR_NOT_LOADED, "no cached ad to show"));
                    return;
                }
                shown = true;
                listener.onADShow();
                listener.onADExpose();
                listener.onADPlay(new TangramRewardADData(posId));
                listener.onReward();
                listener.onReward(new RewardResult(0, customDynamicData));
                if (customDynamicData != null) {
                    listener.onRewardDataPassthrough(customDynamicData);
                }
                if (extraRewardInfo != null) {
                    listener.onExtraReward(extraRewardInfo);
                }
                listener.onADComplete();
                listener.onADClose();
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }
}
