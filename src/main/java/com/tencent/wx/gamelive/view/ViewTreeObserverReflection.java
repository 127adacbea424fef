package com.tencent.wx.gamelive.view;

import android.view.ViewTreeObserver;

import com.tencent.mars.xlog.Log;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registers the hidden inset listener on a ViewTreeObserver by reflection, remembering it so
 * that it can be removed again from the same observer.
 */
public class ViewTreeObserverReflection {
    private static final String TAG = "WXGameLive";
    private static final Map<ViewTreeObserver, Object> sAdded = new WeakHashMap<>();

    public static synchronized void addOnComputeInternalInsetsListener(ViewTreeObserver observer, Object listener) {
        if (listener != null && call(observer, "addOnComputeInternalInsetsListener", listener)) {
            sAdded.put(observer, listener);
        }
    }

    /**
     * Removes the listener this class added to the observer, if any.
     */
    public static synchronized void removeOnComputeInternalInsetsListener(ViewTreeObserver observer) {
        Object listener = sAdded.remove(observer);
        if (listener != null) {
            call(observer, "removeOnComputeInternalInsetsListener", listener);
        }
    }

    private static boolean call(ViewTreeObserver observer, String name, Object listener) {
        try {
            Class<?> type = Class.forName(OnComputeInternalInsetsListener.LISTENER_CLASS);
            ViewTreeObserver.class.getMethod(name, type).invoke(observer, listener);
            return true;
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, name + " failed: " + e);
            return false;
        }
    }
}
