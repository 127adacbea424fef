/*
 * Prepares the init flow. It sets up FilePath with the context, overlays debug values onto the
 * init parameters, and stores the HTTP environment id in InitData. Any exception in these steps
 * becomes dispatcher.error, and the flow does not advance.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.ESTPluginTool;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;

public class PrepareTask extends FlowTask<InitData> {

    private final Context context;
    private static final String TAG = "livesdk_PrepareTask";

    public PrepareTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        try {
            // If this throws, the overrides and the environment setup below do not run.
            FilePath.init(context);
            localParamReplace(data.localSwitch, data.initParamBean);
            // envId is kept in InitData, and InitPluginDataTask later copies it into CommonInfo.
            data.envId = ESTPluginTool.initHttpEnv(data.localSwitch);
            dispatcher.next();
        } catch (Exception e) {
            // getMessage can be null, which gives the text "error:null".
            dispatcher.error("error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Changes initParamBean in place, and only when Debug is set. Each non-empty debug field
     * replaces its parameter, while a null or empty one keeps the caller's value. For example,
     * with customUid "" and customOpenid "x", only openId becomes "x".
     */
    private void localParamReplace(LocalSwitchBean localSwitch, InitParamBean initParamBean) {
        if (localSwitch.Debug) {
            if (!TextUtils.isEmpty(localSwitch.customOpenid)) {
                initParamBean.openId = localSwitch.customOpenid;
            }

            if (!TextUtils.isEmpty(localSwitch.customUid)) {
                initParamBean.gameUid = localSwitch.customUid;
            }

            if (!TextUtils.isEmpty(localSwitch.sdkAppId)) {
                initParamBean.sdkAppId = localSwitch.sdkAppId;
            }

            if (!TextUtils.isEmpty(localSwitch.secretKey)) {
                initParamBean.secretKey = localSwitch.secretKey;
            }

            if (!TextUtils.isEmpty(localSwitch.nickname)) {
                initParamBean.nickName = localSwitch.nickname;
            }
        }
    }

}
