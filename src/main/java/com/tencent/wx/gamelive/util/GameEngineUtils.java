package com.tencent.wx.gamelive.util;

import android.app.Activity;

import com.tencent.wx.gamelive.WXGameLive;
import com.unity3d.player.UnityPlayer;

/**
 * Finds the game's activity from the engine that hosts it.
 */
public class GameEngineUtils {
    /**
     * Unity's current activity for GMAE_ENGINE_TYPE_UNITY; null for an engine this build does
     * not hold.
     */
    public static Activity getActivity(int engineType) {
        if (engineType == WXGameLive.GMAE_ENGINE_TYPE_UNITY) {
            return UnityPlayer.currentActivity;
        }
        return null;
    }
}
