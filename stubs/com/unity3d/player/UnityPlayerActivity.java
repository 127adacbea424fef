/*
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine cannot be had here): an Activity
 * whose content view is the UnityPlayer stand-in, held in mUnityPlayer for subclasses.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
