/*
 * Hosts the plugin's IPluginController binder and forwards each call to the ESTPluginExecutor
 * singleton, adding the application context where the executor needs one. init also stores the raw
 * params in InitData before the executor's own init runs. The lifecycle overrides only call super,
 * and a start request returns START_NOT_STICKY.
 */
package com.tencent.estv.livesdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.estv.livesdk.IHostCallback;
import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.pluginproc.ESTPluginExecutor;
import com.tencent.estv.livesdk.pluginproc.InitData;

public class PluginProcessService extends Service {

    private static final String TAG = "livesdk_PluginProcServ";

    /**
     * One stub per service instance; every bind returns this same object.
     */
    private final IPluginController.Stub mStub = new IPluginController.Stub() {
        @Override
        public void init(String params) {
            // Params are stored in InitData first, then handed to the executor's init.
            InitData.getInstance().setParams(params);
            ESTPluginExecutor.Holder.INSTANCE.init(getApplicationContext(), params);
        }

        @Override
        public void setHostCallback(IHostCallback hostCallback) {
            ESTPluginExecutor.Holder.INSTANCE.setHostCallback(hostCallback);
        }

        @Override
        public boolean available(String params) {
            return ESTPluginExecutor.Holder.INSTANCE.available(PluginProcessService.this.getApplicationContext(),params);
        }

        @Override
        public boolean available2() {
            return ESTPluginExecutor.Holder.INSTANCE.available2(PluginProcessService.this.getApplicationContext());
        }

        @Override
        public void firePlugin(String params, int rotation) throws RemoteException {
            ESTPluginExecutor.Holder.INSTANCE.firePlugin(PluginProcessService.this.getApplicationContext(), params, rotation);
        }

        @Override
        public boolean openPopWindow() throws RemoteException {
            return ESTPluginExecutor.Holder.INSTANCE.openPopWindow(PluginProcessService.this.getApplicationContext());
        }

        @Override
        public boolean updateStartParams(String params) {
            // The executor's result goes back to the host, where ESTPluginStarter ignores it.
            return ESTPluginExecutor.Holder.INSTANCE.updateStartParams(params);
        }

        @Override
        public boolean quitLive(String params) {
            return ESTPluginExecutor.Holder.INSTANCE.quitLive(params);
        }

        @Override
        public void invokeCallback(String callbackUUID, int errCode, String msg) {
            ESTPluginExecutor.Holder.INSTANCE.invokeCallback(callbackUUID, errCode, msg);
        }

        @Override
        public boolean openCommunity(String url) {
            return ESTPluginExecutor.Holder.INSTANCE.openCommunity(PluginProcessService.this.getApplicationContext(),url);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, a started service is not recreated until it is
        // explicitly started or bound again.
        return START_NOT_STICKY;
    }
}
