/*
 * Stand-in for GCloud's GCloudAppLifecycle (the GCloud SDK cannot be had here). It loads the
 * observers named to it when their classes are present, and records and logs each lifecycle call
 * it receives (events), which it would otherwise hand to those observers.
 */
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    /** The observers whose classes could be loaded. */
    public final List<Object> observers = new ArrayList<Object>();
    /** Every lifecycle call received, in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public void addObserverByName(String className) {
        try {
            observers.add(Class.forName(className).newInstance());
        } catch (Exception e) {
            Log.w("GCloudAppLifecycle", "observer not available: " + className);
        }
    }

    private void record(String event) {
        events.add(event);
        Log.i("GCloudAppLifecycle", event + " -> " + observers.size() + " observers");
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        record("onCreate " + activity.getClass().getSimpleName());
    }

    public void onStart() {
        record("onStart");
    }

    public void onRestart() {
        record("onRestart");
    }

    public void onResume() {
        record("onResume");
    }

    public void onPause() {
        record("onPause");
    }

    public void onStop() {
        record("onStop");
    }

    public void onDestroy() {
        record("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        record("onNewIntent " + intent.getExtras());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        record("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        record("onRequestPermissionsResult " + requestCode);
    }
}
