/*
 * Static helpers for plugin setup. They load HlddzConfig, apply debug switches from a JSON file on
 * external storage, copy account fields into shared HTTP statics and request parameters, and build
 * the JSON strings passed to the plugin's activity and pop window. The class has no state of its
 * own, and the switches and HTTP fields it sets are static fields read elsewhere.
 */
package com.tencent.tga.livesdk.helper;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.httputil.HttpBaseUrlWithParameterProxy;
import com.talvadex.dynamicload.internal.DLIntent;
import com.talvadex.utils.LOG;
import com.tencent.tga.livesdk.TGAPluginManager;
import com.tencent.tga.livesdk.update.proxy.UpdateProxy;
import com.tencent.tga.livesdk.util.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class TGAPluginTool {
    private static final String TAG = "TGAPluginManager";
    public static final String DEVICE_NAME = Build.MODEL;
    public static final String DEVICE_VERSION = Build.VERSION.SDK_INT + "";


    public static void initTGAPlugin() {
        HlddzConfig.initConfig();
        initSwitch();
    }

    /**
     * The switches can only be turned on. For example, {"Debug":true} sets both Configs.Debug and
     * LOG.Debug. A missing file or invalid JSON is logged and leaves every switch as it was.
     */
    public static void initSwitch() {
        try {
            String path = Environment.getExternalStorageDirectory().toString()
                    + File.separator + "tencent" + File.separator + "tga" + File.separator + "liveplugin" + File.separator + "config.txt";
            String result = FileUtils.ReadTxtFile(path).trim();
            LOG.e(TAG, "测试开关配置 ： " + result);
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("Debug")) {
                    Configs.Debug = true;
                    LOG.Debug = true;
                }
                if (json.optBoolean("isUseTestIP")) {
                    Configs.isUseTestIP = true;
                }
                if (json.optBoolean("isTencentVideoOpen")) {
                    Configs.isTXPlayerLog = true;
                }
                if (json.optBoolean("isLocalUpdate")) {
                    Configs.isLocalUpdate = true;
                }
            }
        } catch (Throwable throwable) {
            LOG.e(TAG, "测试开关配置读取失败 : " + throwable.getMessage());
        }
    }

    /**
     * These static fields are used by the parameterised HTTP proxies, so they must be set before
     * any request. TGAPluginInitManager.init calls this before starting the update thread.
     */
    public static void initHttpParameter(PluginAccountBean pluginBean) {
        HttpBaseUrlWithParameterProxy.UID = pluginBean.gameUid;
        HttpBaseUrlWithParameterProxy.OPENID = pluginBean.openid;
        HttpBaseUrlWithParameterProxy.AREAID = pluginBean.areaid;
        HttpBaseUrlWithParameterProxy.SOURCEID = "300";
        HttpBaseUrlWithParameterProxy.ACCOUNTTYPE = pluginBean.accountType;
    }

    /**
     * Builds the "params" extra from the original host parameters plus position, token, banner
     * info, and config_info. config_info is configRsp.configInfo decoded as UTF-8 and parsed as
     * JSON. On any failure the error is logged and "params" is not set, though nikeName may
     * already be on the intent.
     */
    public static void initActivityIntent(DLIntent intent, TGAPluginManager manager, int position) {
        try {
            intent.putExtra("nikeName", manager.mPluginBean.nikeName);
            JSONObject json = new JSONObject(manager.mPluginBean.mOriginalParams);
            json.put("position", position);
            json.put("token", manager.mPluginBean.token);
            json.put("config_info", new JSONObject(new String(manager.mPluginBean.configRsp.configInfo, "utf-8")));
            json.put("banner_info", manager.mPluginBean.mBannerInfo);
            intent.putExtra("params", json.toString());
        } catch (Exception e) {
            LOG.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns "" on any failure, for example when the pop-window result string is not valid JSON.
     */
    public static String initPopTvJson(TGAPluginManager manager) {
        String jsonStr = "";
        try {
            JSONObject jo = new JSONObject(new String(manager.mPluginBean.popwindowParam.resultstr));
            jo.put("openid", manager.mPluginBean.openid);
            jo.put("areaid", manager.mPluginBean.areaid);
            jo.put("uid", manager.mPluginBean.gameUid);
            jo.put("token", manager.mPluginBean.token);
            jo.put("accountType", manager.mPluginBean.accountType);
            jo.put("pop_bk", manager.mPluginBean.configRsp.pop_bk);
            jo.put("popup_cd", manager.mPluginBean.configRsp.popup_cd);
            jo.put("originParams", manager.mPluginBean.mOriginalParams);
            // the token is left out of the log
            JSONObject logJson = new JSONObject(jo.toString());
            logJson.remove("token");
            LOG.e(TAG, "json: " + logJson.toString());
            jsonStr = jo.toString();
        } catch (Throwable throwable) {
            LOG.e(TAG, "json :" + throwable.getMessage());
        }

        return jsonStr;
    }

    /**
     * Copies the account fields into the update request. accountType is turned into a string by
     * concatenation.
     */
    public static void initUpdateProxyParam(UpdateProxy.Param param, PluginAccountBean bean, String md5, String clientVersion) {
        param.accountType = bean.accountType + "";
        param.openid = bean.openid;
        param.gameUid = bean.gameUid;
        param.areaid = bean.areaid;
    }

}
