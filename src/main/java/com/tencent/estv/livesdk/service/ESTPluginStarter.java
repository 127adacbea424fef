/*
 * Keeps one host-side connection to the live plugin and forwards the host's calls to it over
 * Binder. init binds to PluginProcessService or PluginService, depending on the sameProcess flag.
 * Once the service connects, it keeps the IPluginController, sends the start params and registers
 * mHostCallbackStub so the plugin side can call back into the game. Binding is asynchronous, so
 * every forwarding method checks the controller for null and does nothing or returns false until
 * the service is connected. After an unexpected disconnect it unbinds and re-runs init at most
 * once, unless quitLiveSdk has set the quit flag.
 */
package com.tencent.estv.livesdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.estv.livesdk.IHostCallback;
import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.gameproc.ESTGameFunUtils;
import com.tencent.estv.livesdk.gameproc.ESTPluginManager;
import com.tencent.estv.livesdk.utils.L;
import com.tencent.estv.livesdk.utils.StringUtils;

public class ESTPluginStarter {

    private static final String TAG = "livesdk_ESTPluginStart";

    private Context mContext;
    private String mParams;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; all forwarding
     * methods test it first.
     */
    protected IPluginController mPluginController;
    protected ServiceConnection mServiceConnection;

    /**
     * Set on the first reInit and never cleared, so an automatic reconnect happens at most once
     * for the life of the singleton.
     */
    private boolean reInitOnce = false;

    /**
     * True binds PluginService, false binds PluginProcessService; reInit reuses the value from the
     * last init.
     */
    private boolean mSameProcess;

    /**
     * Set by quitLiveSdk and cleared by init; while set, a disconnect does not trigger reInit.
     */
    private boolean mQuitTag;


    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * loading makes that thread-safe.
     */
    private static class Holder {
        private static final ESTPluginStarter INSTANCE = new ESTPluginStarter();
    }

    public static ESTPluginStarter getInstance() {
        return ESTPluginStarter.Holder.INSTANCE;
    }

    /**
     * If the binder is still alive, only the new params are sent; otherwise a new bind starts and
     * the params are sent later from onServiceConnected. Callers must not assume the controller is
     * ready when this returns.
     */
    public void init(Context context, String params, boolean sameProcess) {
        mContext = context;
        mParams = params;
        mQuitTag = false;
        mSameProcess = sameProcess;
        if (!checkBinderAlive()) {
            connectService(params);
        } else {
            initParams(params);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Needs a context and non-empty params from an earlier init, so a disconnect before any init
     * does nothing.
     */
    public void reInit() {
        if (mContext != null && StringUtils.isNotEmpty(mParams) && !reInitOnce) {
            reInitOnce = true;
            init(mContext, mParams, mSameProcess);
        }
    }

    /**
     * A RemoteException is printed and swallowed, so callers cannot tell whether init reached the
     * plugin.
     */
    private void initParams(String params) {
        try {
            mPluginController.init(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A proxy whose remote process has died counts as not alive, so init rebinds instead of
     * calling a dead binder.
     */
    private boolean checkBinderAlive() {
        if (mPluginController != null && mPluginController.asBinder().isBinderAlive()) {
            return true;
        }
        return false;
    }

    private void connectService(final String params) {
        L.d(TAG, "connectService");
        Intent serviceIntent;
        if (!mSameProcess) {
            L.d(TAG, "startService PluginProcessService");
            serviceIntent = new Intent(mContext, PluginProcessService.class);
        } else {
            L.d(TAG, "startService PluginService");
            serviceIntent = new Intent(mContext, PluginService.class);
        }

        // The callbacks capture the params passed to this call, not any later value of mParams.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                L.d(TAG, "onServiceConnected");
                // asInterface gives the local stub when the service shares this process and a
                // proxy otherwise, so the same code serves both services.
                mPluginController = IPluginController.Stub.asInterface(service);
                try {
                    // initParams catches its own RemoteException, so setHostCallback still runs
                    // when init fails; the catch below only covers setHostCallback.
                    initParams(params);
                    mPluginController.setHostCallback(mHostCallbackStub);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                L.d(TAG, "onServiceDisconnected");
                try {
                    // Cleared first so calls arriving during teardown fall into the null checks
                    // instead of using the dead proxy.
                    ESTPluginStarter.this.mPluginController = null;
                    if (ESTPluginStarter.this.mServiceConnection != null) {
                        // Unbinding and dropping the old connection lets connectService create a
                        // fresh ServiceConnection on reconnect.
                        ESTPluginStarter.this.mContext
                                .unbindService(ESTPluginStarter.this.mServiceConnection);
                        ESTPluginStarter.this.mServiceConnection = null;
                    }
                    // Because reInit runs only once, a second unexpected disconnect leaves the
                    // starter unbound.
                    if (mQuitTag == false) {
                        reInit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Silently dropped if the service has not connected yet.
     */
    public void firePlugin(String params, int rotation) {
        if (mPluginController != null) {
            try {
                mPluginController.firePlugin(params, rotation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false both when not connected and when the remote call fails, the same as a real
     * false from the plugin.
     */
    public boolean openPopWindow() {
        if (mPluginController != null) {
            try {
                return mPluginController.openPopWindow();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    public boolean available(String params) {
        if (mPluginController != null) {
            try {
                return mPluginController.available(params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean available2() {
        if (mPluginController != null) {
            try {
                return mPluginController.available2();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The plugin's boolean result is discarded here.
     */
    public void updateStartParams(Context context, String params) {
        if (mPluginController != null) {
            try {
                mPluginController.updateStartParams(params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放直播插件
     */
    public boolean quitLiveSdk(String params) {
        if (mPluginController != null) {
            try {
                // Set before the remote call, so the disconnect that follows a quit does not
                // reconnect; it stays set even if the call throws.
                mQuitTag = true;
                return mPluginController.quitLive(params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean openCommunity(String params) {
        if (mPluginController != null) {
            try {
                return mPluginController.openCommunity(params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Called by the plugin side over Binder, so these methods run on a binder thread, not the main
     * thread.
     */
    private final IHostCallback.Stub mHostCallbackStub = new IHostCallback.Stub() {
        @Override
        public void callGameEngine(String info, String callbackUUID) throws RemoteException {
            L.d(TAG, String.format("callGameEngine: info = %s, callbackUUID = %s", info, callbackUUID));
            try {
                // Reports code 0 with "success" once callGameFacade returns, or -1 with "fail" if
                // it throws; nothing is reported if the controller is gone.
                ESTPluginManager.callGameFacade(info);
                if (mPluginController != null) {
                    mPluginController.invokeCallback(callbackUUID, 0, "success");
                }
            } catch (Exception e) {
                L.e(TAG, "callGameEngine error:" + e.getMessage());
                if (mPluginController != null) {
                    mPluginController.invokeCallback(callbackUUID, -1, "fail");
                }
            }
        }

        @Override
        public void callGameProcess(IPCMessage message, String callbackUUID) throws RemoteException {
            L.d(TAG, String.format("callGameProcess: method = %s ,info = %s, callbackUUID = %s", message.method, message.param, callbackUUID));
            // Hands over the current controller, which may be null if the service has just
            // disconnected.
            ESTGameFunUtils.callOnGameProcess(message.method, message.param, message.bytes, callbackUUID, mPluginController);
        }
    };

}
