/*
 * Starts the live plugin. init checks the account data, then a worker thread either copies a
 * side-loaded APK or reads the stored baseApk, saves its path, version and MD5 in SpManager, and
 * posts an update request. The server reply decides whether the plugin is on, and whether to
 * download a new APK (checked by MD5 and signature, then renamed over baseApk) or load the
 * existing one. It also starts a pop-window request. installApk loads the APK through
 * DLPluginManager, guarded by the installed flag, and whichever of install and pop-window check
 * succeeds second calls notifyHostInitDone.
 */
package com.tencent.tga.livesdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.loopj.android.tgahttp.AsyncHttpClient;
import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.FileAsyncHttpResponseHandler;
import com.loopj.android.tgahttp.httputil.HttpBaseUrlProxy;
import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.internal.DLPluginPackage;
import com.talvadex.utils.DLConfigs;
import com.talvadex.utils.DLUtils;
import com.talvadex.utils.LOG;
import com.tencent.tga.livesdk.TGAPluginManager;
import com.tencent.tga.livesdk.update.bean.ConfigRsp;
import com.tencent.tga.livesdk.update.proxy.PopWindowProxy;
import com.tencent.tga.livesdk.update.proxy.ReportFailHttpProxy;
import com.tencent.tga.livesdk.update.proxy.UpdateProxy;
import com.tencent.tga.livesdk.util.DomainUitl;
import com.tencent.tga.livesdk.util.FileUtils;
import com.tencent.tga.livesdk.util.MD5;
import com.tencent.tga.livesdk.util.SignUitl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class TGAPluginInitManager {
    private static final String TAG = "TGAPluginManager";

    /**
     * Used only in log output.
     */
    private static final String DEVICE_NAME = Build.MODEL;
    /**
     * Sent as os_ver in the pop-window request.
     */
    private static final String DEVICE_VERSION = Build.VERSION.SDK_INT + "";

    /**
     * Set by the install runnable after a successful loadApk and stays null until then.
     */
    public DLPluginPackage dlPluginPackage;
    /**
     * Static, yet reassigned by every instance's initializer. The private app directory
     * "tga_live_plugin" holds baseApk.apk and the temporary download.apk.
     */
    private static String pluginFolder;

    private Activity activity;
    private TGAPluginManager mManager;

    /**
     * Set to true before an install starts so later calls return early. It is reset to false when
     * the APK is missing or cannot be parsed, so a later installApk call can try again.
     */
    private boolean installed = false;

    /**
     * Written from worker threads and HTTP callbacks and read by the install runnable, so it is
     * volatile.
     */
    private volatile String apkPath;

    /**
     * Two threads run the parse runnables and asynchronous installs, so these can overlap.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    {
        // Runs before the constructor body. The Cocos2dx context must be an Activity, or
        // construction fails with a ClassCastException.
        activity = (Activity) Cocos2dxActivity.getContext();
        pluginFolder = activity.getDir("tga_live_plugin", Context.MODE_PRIVATE).getPath();
    }

    /**
     * Reads the stored baseApk and reports it to the update request. When the archive parses, its
     * path, version and MD5 are written to SpManager first, so the isNewApkValid check below sees
     * them.
     */
    private Runnable parsePluginApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                LOG.e(TAG, "parsePluginApk begin");
                File baseApk = new File(pluginFolder + "/baseApk.apk");
                String apkMd5 = "";
                String clientPluginVer = "0";
                if (baseApk.exists()) {
                    String apkPath = baseApk.getPath();
                    String baseApkMd5 = MD5.bufferToString(MD5.digest(baseApk));
                    if (activity != null && activity.getPackageManager() != null) {
                        PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            SpManager.setNewApkInfo(activity, apkPath, String.valueOf(packageInfo.versionCode), 1, baseApkMd5);
                            Configs.plugin_version = packageInfo.versionCode;
                            TGAPluginInitManager.this.apkPath = apkPath;
                        }
                    }
                } else {
                    LOG.e(TAG, "plugin apk not exist, request update");
                }
                // SpManager values replace the local defaults. If nothing valid is stored, for
                // example on a first run without baseApk, the server receives MD5 "" and version
                // "0".
                if (SpManager.isNewApkValid(activity)) {  // sp中的下载安装包信息
                    TGAPluginInitManager.this.apkPath = SpManager.getPluginApkPath(activity);
                    clientPluginVer = SpManager.getPluginApkVersion(activity);
                    apkMd5 = SpManager.getNewApkMd5(activity);
                }
                LOG.e(TAG, String.format("plugin apk md5 = %s ,version = %s", apkMd5, clientPluginVer));
                // The update request is posted from this worker thread.
                reqUpdate(apkMd5, clientPluginVer);
            } catch (Throwable throwable) {
                LOG.e(TAG, throwable.getMessage());
            }
        }
    };

    /**
     * Used only when Configs.isLocalUpdate is set, which initSwitch can do from the external
     * config file. It copies a fixed APK path from external storage.
     */
    private Runnable parseLocalApkRunnable = new Runnable() {
        @Override
        public void run() {
            String localApkPath = Environment.getExternalStorageDirectory().toString() + File.separator
                    + "tgaLivePlugin" + File.separator + "local" + File.separator + "hlddzplugin.apk";
            parseLocalApk(localApkPath);
        }
    };

    public TGAPluginInitManager() {
    }

    /**
     * Stores the manager, checks the account, sets the HTTP fields and switches, then starts one
     * of the two parse runnables on the executor.
     */
    public void init(TGAPluginManager aManager, String account, String areaid) {
        // Outside this SDK range, init returns without storing the manager or reporting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= 100) {
            mManager = aManager;
            String errorMsg = mManager.mPluginBean.initAccountData(account, areaid);
            if (!TextUtils.isEmpty(errorMsg)) {
                // "same init" counts as a repeated call and is ignored. Any other error message is
                // reported as type 6, and no update follows.
                if (!"same init".equals(errorMsg)) {
                    reportInitStatus("6", errorMsg);
                }
            } else {
                // These must run before the runnable starts, because the update request uses the
                // HTTP fields and the branch below reads isLocalUpdate, which initTGAPlugin may
                // have just set.
                TGAPluginTool.initHttpParameter(mManager.mPluginBean);
                TGAPluginTool.initTGAPlugin();
                LOG.e(TAG, "新的初始化 " + mManager.mPluginBean);
                if (Configs.isLocalUpdate) {
                    executor.execute(parseLocalApkRunnable);
                } else {
                    executor.execute(parsePluginApkRunnable);
                }
            }
        }
    }

    private void initPluginVersion() {
        // The stored version string must be numeric. Otherwise the NumberFormatException is caught
        // in reqUpdate and no request is sent.
        Configs.plugin_version = Integer.parseInt(SpManager.getPluginApkVersion(activity).trim());
        if (Configs.Debug) {
            LOG.e(TAG, "plugin_version " + Configs.plugin_version);
        }
    }

    private void reqUpdate(String apkMd5, String clientPluginVer) {
        try {
            initPluginVersion();
            // When the host parameters are invalid, nothing is requested and nothing is reported.
            if (mManager.mPluginBean.isHostParamsValid()) {
                LOG.e(TAG, DEVICE_NAME + " start reqUpdate clientPluginVer: " + clientPluginVer);
                UpdateProxy updateProxy = new UpdateProxy();
                UpdateProxy.Param param = new UpdateProxy.Param();
                TGAPluginTool.initUpdateProxyParam(param, mManager.mPluginBean, apkMd5, clientPluginVer);
                // soVersion is the last-modified time of the bundled codec library.
                param.soVersion = DLConfigs.getSoLastModifiedTime(
                        activity, "lib/armeabi/libTxCodec_neon.so");
                // The proxy fills param.configRsp, and onSuc reads that field rather than a return
                // value.
                updateProxy.postReq(activity, new HttpBaseUrlProxy.Callback() {

                    @Override
                    public void onSuc(int errCode) {
                        try {
                            LOG.e(TAG, "请求成功 reqUpdate Data  = " + errCode);
                            ConfigRsp rsp = param.configRsp;
                            // Only result 0 is accepted. Any other response is logged, and neither
                            // install nor download happens.
                            if (rsp != null && rsp.result == 0) {
                                mManager.mPluginBean.configRsp = rsp;
                                mManager.mPluginBean.isPopTvOpen = rsp.popup_window_entry == 1;
                                boolean tv_switch = rsp.tv_switch == 1;  // 是否需要安装apk
                                boolean update = rsp.update_available == 1; // 是否需要更新apk
                                LOG.e(TAG, String.format("pluginAvail= %b update = %b poptvOpen = %b", tv_switch, update, mManager.mPluginBean.isPopTvOpen));
                                // tv_switch enables the plugin. When it is off, isTvOpen is false
                                // and apkPath is null, so every later installApk call returns at
                                // once.
                                if (tv_switch) {
                                    reqPopWindow();
                                    mManager.isTvOpen = true;
                                    // Reloads the path that the parse step saved in SpManager.
                                    TGAPluginInitManager.this.apkPath = SpManager.getPluginApkPath(activity);
                                    // In local-update mode the APK was already copied from
                                    // external storage, so no download is made.
                                    if (Configs.isLocalUpdate) {
                                        installApk();
                                    } else if (update) {
                                        downloadApk(rsp.plugin_url, rsp.plugin_ver, rsp.plugin_md5);
                                    } else {
                                        installApk();
                                        reportInitStatus("7", "");
                                    }
                                } else {
                                    mManager.isTvOpen = false;
                                    TGAPluginInitManager.this.apkPath = null;
                                }
                            } else {
                                LOG.e(TAG, "request parameter is wrong, please check");
                            }
                        } catch (Exception ex) {
                            LOG.e(TAG, ex.getMessage());
                        }

                    }

                    @Override
                    public void onFail(int errCode) {
                        LOG.e(TAG, "请求失败 reqUpdate " + errCode);
                        // isTvOpen is set only by an earlier successful reply, so a failed first
                        // request installs nothing.
                        if (mManager.isTvOpen)
                            installApk();
                    }

                }, param);
                LOG.e(TAG, "end reqUpdate");
            }
        } catch (Throwable throwable) {
            LOG.e(TAG, throwable.getMessage());
        }
    }

    private void reqPopWindow() {
        // Needs gameVersion, appid and openid, and needs popup_window_entry from the config reply
        // to be 1. Otherwise no request is sent and isPopTvAvaiable keeps its value.
        if (!TextUtils.isEmpty(mManager.mPluginBean.gameVersion)
                && !TextUtils.isEmpty(mManager.mPluginBean.appid)
                && !TextUtils.isEmpty(mManager.mPluginBean.openid)
                && mManager.mPluginBean.isPopTvOpen) {
            PopWindowProxy popProxy = new PopWindowProxy();
            mManager.mPluginBean.popwindowParam = new PopWindowProxy.Param();
            mManager.mPluginBean.popwindowParam.accountType = mManager.mPluginBean.accountType;
            mManager.mPluginBean.popwindowParam.clientType = Configs.CLIENT_TYPE;
            mManager.mPluginBean.popwindowParam.areaId = mManager.mPluginBean.areaid;
            mManager.mPluginBean.popwindowParam.gameId = Configs.GAME_ID;
            mManager.mPluginBean.popwindowParam.uid = mManager.mPluginBean.gameUid;
            mManager.mPluginBean.popwindowParam.openid = mManager.mPluginBean.openid;
            mManager.mPluginBean.popwindowParam.os_ver = DEVICE_VERSION;
            mManager.mPluginBean.popwindowParam.plugin_ver = Configs.plugin_version + "";
            popProxy.postReq(activity, new HttpBaseUrlProxy.Callback() {

                @Override
                public void onSuc(int errCode) {
                    // result is filled in by the proxy from the response.
                    if (mManager.mPluginBean.popwindowParam.result == 0) {
                        LOG.e(TAG, "请求弹窗电视台信息中开关打开");
                        mManager.mPluginBean.isPopTvAvaiable = true;
                        // If the install has not finished yet, the install runnable sends the
                        // notification instead, because it checks isPopTvAvaiable.
                        if (mManager.available) {
                            notifyHostInitDone();
                        }
                    } else {
                        mManager.mPluginBean.isPopTvAvaiable = false;
                        LOG.e(TAG, "请求弹窗电视台信息中开关关闭");
                        LOG.e(TAG, "popwindowParam.result == " + mManager.mPluginBean.popwindowParam.result);
                    }
                }

                @Override
                public void onFail(int errCode) {
                    LOG.e(TAG, "请求失败popwindowParam.errorCode == ");
                }
            }, mManager.mPluginBean.popwindowParam);
        }
    }

    /**
     * Downloads, verifies and installs a newer plugin. Every outcome ends in installApk, so a
     * failed update falls back to the current baseApk.
     */
    private void downloadApk(final String downPath, final String updateVersion, final String md5) {
        LOG.e(TAG, "start download apk url: " + downPath + " version: " + updateVersion + " md5: " + md5);
        if (DomainUitl.isInvalidUrl(downPath) || TextUtils.isEmpty(updateVersion) || TextUtils.isEmpty(md5)) {
            LOG.e(TAG, "download Apk params invalid");
            installApk();
            return;
        }
        LOG.e(TAG, "start downloading apk");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setLoggingEnabled(Configs.Debug);
        // The response body is written to a temporary file, which is passed to both callbacks.
        client.get(downPath, new FileAsyncHttpResponseHandler(activity) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                LOG.e(TAG, "download failure");
                reportInitStatus("1", "");
                installApk();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    String newmd5 = MD5.bufferToString(MD5.digest(file));
                    LOG.e(TAG, String.format("download sucess file is %s, md5 is %s", file.getPath(), newmd5));
                    // The comparison is exact and case-sensitive. On a mismatch the old APK is
                    // installed, the type 2 report carries the computed MD5, and the temporary
                    // file is removed.
                    if (!TextUtils.equals(md5, newmd5)) {
                        LOG.e(TAG, "file md5 not equal");
                        installApk();
                        reportInitStatus("2", newmd5);
                        if (file.exists()) file.delete();
                        return;
                    }
                    // Copying first means apkPath points at the replaced baseApk before install.
                    // If the copy is rejected, the previous baseApk stays.
                    copyDownloadApk(file, updateVersion, newmd5);
                    installApk();
                } catch (Exception e) {
                    LOG.e(TAG, e.getMessage());
                    installApk();
                    if (file.exists()) file.delete();
                }
            }
        });
    }


    /**
     * Copies the verified download to download.apk, hashes it again and checks its signature. Only
     * when both pass does it replace baseApk and record the new version.
     */
    private void copyDownloadApk(File file, String updateVersion, String newmd5) {
        File downloadApk = new File(pluginFolder + "/download.apk");
        File baseApk = new File(pluginFolder + "/baseApk.apk");
        try {
            boolean copied = FileUtils.copyStream(new FileInputStream(file), new FileOutputStream(downloadApk));
            if (copied) {
                // Hashing the copy catches corruption during copying. It is compared with newmd5,
                // the hash of the downloaded temporary file.
                String md5 = MD5.bufferToString(MD5.digest(downloadApk));
                String sign = SignUitl.getApkSignature(activity, downloadApk.getPath());
                LOG.e(TAG, "download apk md5 is " + md5 + " sign is " + sign);
                // the signature must match the known one
                boolean isSignatureTrue = false;
                // The signature returned by SignUitl must be non-empty and equal this exact
                // string.
                if (!TextUtils.isEmpty(sign) && "4B:A8:57:0A:10:FE:65:DC:92:B0:18:DD:13:2E:B3:C2:1F:DD:ED:8B".equals(sign)) {
                    isSignatureTrue = true;
                }
                if (TextUtils.equals(md5, newmd5) && isSignatureTrue) {
                    // The old baseApk is removed first so the copy can take its name.
                    if (baseApk.exists()) baseApk.delete();
                    downloadApk.renameTo(baseApk);
                    // Saving the version lets the next startup report it in its update request.
                    SpManager.setNewApkInfo(activity, baseApk.getPath(), updateVersion, 1, md5);
                    // plugin_version is passed to loadApk during install, so it must match the new
                    // APK.
                    Configs.plugin_version = Integer.valueOf(updateVersion);
                } else {
                    LOG.e(TAG, "copy finish, md5 not equal");
                    reportInitStatus("4", md5);
                }
                LOG.e(TAG, "copy download finish");
            } else {  // copy fail
                reportInitStatus("3", "");
            }
            // The temporary file is deleted on both accepted and rejected paths. apkPath then
            // points at baseApk, which after a rejection is still the previous one.
            file.delete();
            apkPath = baseApk.getPath();
        } catch (IOException e) {
            LOG.e(TAG, "copyDownloadApk error " + e.getMessage());
            // An I/O error is reported the same way as a failed copy, type 3.
            reportInitStatus("3", "");
        }
    }

    /**
     * Overwrites baseApk with the side-loaded file, then reports it like a stored APK. The version
     * is taken from the archive, or is "0" when the package cannot be parsed.
     */
    private void parseLocalApk(String localApkPath) {
        LOG.e(TAG, "local update");
        File baseApk = new File(pluginFolder + "/baseApk.apk");
        try {
            FileUtils.copyStream(new FileInputStream(new File(localApkPath)), new FileOutputStream(baseApk));
            LOG.e(TAG, "copy local baseApk finish, start reqUpdate");
            String apkPath = baseApk.getPath();
            String apkMd5 = MD5.bufferToString(MD5.digest(baseApk));
            LOG.e(TAG, "local apk md5 is " + apkMd5);
            String clientPluginVer = "0";
            if (activity != null && activity.getPackageManager() != null) {
                PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    clientPluginVer = "" + packageInfo.versionCode;
                    SpManager.setNewApkInfo(activity, apkPath, clientPluginVer, 1, apkMd5);
                }
            }
            // apkPath must be set before reqUpdate, whose install path reads it.
            this.apkPath = apkPath;
            reqUpdate(apkMd5, clientPluginVer);
        } catch (Exception ex) {
            // Any exception, such as a missing local file, ends here without an update request.
            LOG.e(TAG, "copyLocalApk exception");
        }
    }


    private void installApk() {
        // Installs on the executor by default.
        installApk(true);
    }

    public void installApk(final boolean isAsync) {
        // Returns when the plugin is off or an install has already started or succeeded.
        if (!mManager.isTvOpen || installed) {
            return;
        }
        // Set before any asynchronous work, so a second caller, for example a download callback,
        // returns early.
        installed = true;
        LOG.e(TAG, "install APK");
        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
            Runnable installRun = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parses the archive before loading it. A parse failure reports type 5 and
                        // clears installed so a retry is possible.
                        PackageInfo info = DLUtils.getPackageInfo(activity, apkPath);
                        if (info == null) {
                            LOG.e(TAG, String.format("parsing apk file %s error", apkPath));
                            reportInitStatus("5", "");
                            installed = false;
                        } else {
                            dlPluginPackage = DLPluginManager.getInstance(activity).loadApk(apkPath, Configs.plugin_version);
                            mManager.available = true;
                            reportInitStatus("0", "");
                            LOG.e(TAG, "install apk finish");
                            if (mManager.mPluginBean.isPopTvAvaiable) {
                                notifyHostInitDone();
                            }
                            // A start request made before the install finished is carried out now,
                            // at the stored position.
                            if (mManager.waitingInstallFinish) {
                                mManager.startActivity(mManager.mPluginBean.position);
                            }
                        }
                    } catch (Exception ex) {
                        LOG.e(TAG, "install apk exc" + ex.getMessage());
                    }
                }
            };
            // With isAsync false, loading runs on the calling thread.
            if (isAsync)
                executor.execute(installRun);
            else
                installRun.run();
        } else {
            LOG.e(TAG, String.format("apk Path is null or apk file %s is not exist", apkPath));
            installed = false;
        }
    }

    /**
     * 通知宿主初始化完成
     */
    private void notifyHostInitDone() {
        try {
            LOG.e(TAG, "notifyHostInitDone");
            // type 3: host init done
            JSONObject json = new JSONObject();
            json.put("type", "3");
            // Sends {"type":"3"} to the host through callHost with code 64.
            TGAPluginManager.callHost(64, json.toString());
        } catch (Throwable throwable) {
            LOG.e(TAG, "notifyHostInitError " + throwable.getMessage());
        }
    }

    /**
     * @param type
     * 0. 安装成功
     * 1 下载接口fail
     * 2. 下载后md5 不一致 接口 data = md5
     * 3. 拷贝失败接口
     * 4. 拷贝完成后md5不一致接口 data = md5
     * 5. 解析安装包失败
     * 6. PATAM ERROR 接口 data = param
     * 7. 当前版本不需要升级。 (data: "")
     */
    private void reportInitStatus(String type, String data) {
        // The report is sent and forgotten: both callbacks are empty, and exceptions are only
        // printed.
        try {
            ReportFailHttpProxy reportReq = new ReportFailHttpProxy();
            ReportFailHttpProxy.Param param = new ReportFailHttpProxy.Param();
            param.accountType = mManager.mPluginBean.accountType;
            param.areaId = mManager.mPluginBean.areaid;
            param.openid = mManager.mPluginBean.openid;
            // The same source id that TGAPluginTool.initHttpParameter stores for the other
            // requests.
            param.sourceid = "300";
            param.gameVersion = mManager.mPluginBean.gameVersion;
            param.type = type;
            param.data = data;
            reportReq.postReq(activity, new HttpBaseUrlProxy.Callback() {
                @Override
                public void onSuc(int errCode) {
                }

                @Override
                public void onFail(int errCode) {

                }
            }, param);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


}
