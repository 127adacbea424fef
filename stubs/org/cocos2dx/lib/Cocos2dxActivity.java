/*
 * Stand-in for the Cocos2d-x engine's game activity (org.cocos2dx.lib.Cocos2dxActivity), which
 * cannot be had here. It keeps the package name the game hands it and tracks the live game
 * activities of the process, so that a second one can tell it is a duplicate.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxActivity extends Activity {
    private static final List<Cocos2dxActivity> sLiveActivities = new ArrayList<Cocos2dxActivity>();
    private static String sPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLiveActivities.add(this);
    }

    @Override
    protected void onDestroy() {
        sLiveActivities.remove(this);
        super.onDestroy();
    }

    public void setPackageName(String packageName) {
        sPackageName = packageName;
        Log.i("Cocos2dxActivity", "setPackageName " + sPackageName);
    }

    /** True when another game activity of this process is alive and not finishing. */
    public boolean isReduplicateGameActivity() {
        for (Cocos2dxActivity activity : sLiveActivities) {
            if (activity != this && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
