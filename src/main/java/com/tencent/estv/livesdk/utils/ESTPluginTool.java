/*
 * Loads the local switch settings and chooses the HTTP environment from them. readLocalSwitch
 * reads JSON through a fixed content URI and falls back to a default switch set to the release
 * environment when the text is empty or any step throws. initHttpEnv writes the chosen host into
 * the global BaseRequest.HTTP_HOST and returns the environment id.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.tencent.estv.livesdk.Environment;
import com.tencent.estv.livesdk.httprequest.BaseRequest;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;

public class ESTPluginTool {
    private static final String TAG = "livesdk_ESTPluginTool";

    /**
     * Any failure, such as no provider, a missing file or unparsable JSON, is logged and yields
     * the default bean instead of an exception.
     */
    public static LocalSwitchBean readLocalSwitch(Context context) {
        LocalSwitchBean switchBean;
        Log.d(TAG, "start initSwitch");
        try {
            Uri uri = Uri
                    .parse("content://com.tencent.estvdemo.fileprovider/cfg/cfg.txt");
            String json = FileUtils.readInputStream2String(
                    context.getContentResolver().openInputStream(uri));
            Log.d(TAG, "local switch: " + json);
            if (StringUtils.isEmpty(json)) {
                switchBean = newDefaultSwitch();
            } else {
                switchBean = GsonUtils.fromJson(json, LocalSwitchBean.class);
            }
        } catch (Exception e) {
            switchBean = newDefaultSwitch();
            Log.e(TAG, "initSwitch error:" + e.getMessage());
        }
        return switchBean;
    }

    private static LocalSwitchBean newDefaultSwitch() {
        LocalSwitchBean localSwitchBean = new LocalSwitchBean();
        localSwitchBean.environment = Environment.RELEASE.ID;
        return localSwitchBean;
    }

    /**
     * localSwitchBean must be non-null; its fields are read without a check.
     */
    public static int initHttpEnv(LocalSwitchBean localSwitchBean) {
        Environment environment = Environment.getEnv(Environment.RELEASE.ID);
        // The test environment is used only when both flags are true; for example, Debug true with
        // isUseTestIP false still gives release.
        if (localSwitchBean.Debug && localSwitchBean.isUseTestIP) {
            environment = Environment.getEnv(localSwitchBean.environment);
        }
        // This is a static global, so it affects every BaseRequest made after this call.
        BaseRequest.HTTP_HOST = environment.getHttpIP();
        L.d(TAG, "init Env :" + BaseRequest.HTTP_HOST);
        return environment.ID;
    }
}
