/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView), which
 * cannot be had here. It draws nothing; each event the activity hands to the engine (timer ticks,
 * menu choices, keys, keyboard closing) is recorded in `events` and logged instead.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    /** Every event handed to the engine, in order, e.g. "onTimer(5)". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static Cocos2dxGLSurfaceView sInstance;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        sInstance = this;
    }

    private static void record(String event) {
        events.add(event);
        Log.i("Cocos2dx", event);
    }

    public void onTimer(int eventID) {
        record("onTimer(" + eventID + ")");
    }

    public void onOptionsItemSelected(int itemId) {
        record("onOptionsItemSelected(" + itemId + ")");
    }

    /** The engine takes the back and menu keys; other keys go on to the view. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            record("onKeyDown(" + keyCode + ")");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void closeIMEKeyboard() {
        if (sInstance == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) sInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sInstance.getWindowToken(), 0);
        record("closeIMEKeyboard");
    }
}
