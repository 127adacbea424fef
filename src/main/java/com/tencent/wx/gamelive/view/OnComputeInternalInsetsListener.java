/*
 * Creates a listener for a hidden platform interface through reflection and a dynamic proxy. It
 * answers each callback by copying a stored touch region into the insets info it receives. Callers
 * set the region with setTouchRegion, possibly from another thread, and register the object that
 * getListener returns.
 */
package com.tencent.wx.gamelive.view;

import android.graphics.Region;

import com.tencent.mars.xlog.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds the window's hidden ViewTreeObserver.OnComputeInternalInsetsListener as a proxy that
 * limits the touchable part of the window to the touch region, so touches elsewhere reach the
 * game underneath.
 */
public class OnComputeInternalInsetsListener implements InvocationHandler {
    private static final String TAG = "WXGameLive";
    static final String LISTENER_CLASS = "android.view.ViewTreeObserver$OnComputeInternalInsetsListener";
    private static final int TOUCHABLE_INSETS_REGION = 3;

    private final Region mTouchRegion = new Region();
    /**
     * Created on the first getListener call and reused after that; it stays null when the
     * interface class is absent, and the next call tries again.
     */
    private Object mListener;

    /**
     * The proxy to register, or null where the platform has no such listener.
     */
    public Object getListener() {
        if (mListener == null) {
            try {
                Class<?> type = Class.forName(LISTENER_CLASS);
                mListener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "no inset listener: " + e.getMessage());
            }
        }
        return mListener;
    }

    public void setTouchRegion(Region region) {
        synchronized (mTouchRegion) {
            // The region is copied, so later changes to the caller's Region have no effect until
            // it is set again; the lock pairs with the read in invoke.
            mTouchRegion.set(region);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "onComputeInternalInsets":
                Object info = args[0];
                // Sets the insets mode to region, so that touchableRegion, filled next, is the
                // value used.
                info.getClass().getMethod("setTouchableInsets", int.class).invoke(info, TOUCHABLE_INSETS_REGION);
                Region touchable = (Region) info.getClass().getField("touchableRegion").get(info);
                synchronized (mTouchRegion) {
                    touchable.set(mTouchRegion);
                }
                return null;
            case "equals":
                // Identity-based equals and hashCode make the proxy equal only to itself.
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "OnComputeInternalInsetsListener" + mTouchRegion;
        }
    }
}
