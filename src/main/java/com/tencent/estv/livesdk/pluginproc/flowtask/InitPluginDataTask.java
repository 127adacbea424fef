/*
 * Copies the values gathered by earlier flow steps from InitData into the singleton
 * PluginDataHolder, adds a new CommonInfo built from the plugin and skin results, and then
 * advances the flow.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.httprequest.BaseRequest;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.L;
import com.tencent.estv.shadow.common.whitelist.CommonInfo;
import com.tencent.estv.shadow.common.whitelist.PluginDataHolder;

public class InitPluginDataTask extends FlowTask<InitData> {

    private static final String TAG = "livesdk_InitPluginData";

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "start InitPluginDataTask");
        // Both pluginZipFile and skinFilePath are dereferenced, so this step needs the two fetch
        // tasks to have filled them in. A null here throws instead of calling dispatcher.error.
        L.d(TAG, "Final Plugin File:" + data.pluginZipFile.getPath());
        L.d(TAG, "Final Skin File:" + data.skinFilePath.getPath());

        PluginDataHolder pluginDataHolder = PluginDataHolder.getInstance();
        pluginDataHolder.initParam = data.initParamBean;
        pluginDataHolder.localSwitch = data.localSwitch;
        pluginDataHolder.authBean = data.authInfo;
        pluginDataHolder.appConfig = data.appConfig;
        pluginDataHolder.tabConfigBean = data.tabConfigBean;
        // When popupWinCfg is null the holder's field is not touched, so the singleton keeps
        // whatever value it held before.
        if (data.popupWinCfg != null) {
            pluginDataHolder.popupWinCfg = data.popupWinCfg.toString();
        }

        CommonInfo commonInfo = new CommonInfo();
        commonInfo.msdk_params = data.msdkParam;
        // Versions are stored as decimal text, so a pluginVersion of 1203 becomes "1203".
        commonInfo.pluginVersion = String.valueOf(data.pluginVersion);
        commonInfo.skinVersion = String.valueOf(data.skinVersion);
        commonInfo.skinPath = data.skinFilePath.getPath();
        // This reads the static host value at this moment. A later change to BaseRequest.HTTP_HOST
        // does not update this CommonInfo.
        commonInfo.httpHost = BaseRequest.HTTP_HOST;
        commonInfo.envId = data.envId;

        // CommonInfo is filled in completely first, then set on the holder in one assignment.
        pluginDataHolder.commonInfo = commonInfo;

        dispatcher.next();
    }
}
