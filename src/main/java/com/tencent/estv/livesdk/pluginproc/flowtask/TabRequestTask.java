/*
 * Reads product ids from the "product_list" array of the appConfig JSON into data.produceIdList.
 * It then requests the tab configuration and stores the result in data.tabConfigBean. A parse
 * failure, an empty list or a failed request ends the step through dispatcher.error, and only a
 * successful request moves the flow on.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.text.TextUtils;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.http.gson.reflect.TypeToken;
import com.tencent.estv.livesdk.httprequest.BaseResult;
import com.tencent.estv.livesdk.httprequest.TaskRequest;
import com.tencent.estv.livesdk.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.L;
import com.tencent.estv.shadow.common.whitelist.TabConfigBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class TabRequestTask extends FlowTask<InitData> {

    private static final String TAG = "livesdk_TabRequestTask";

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        // Clearing first means running the step again does not add the same ids twice.
        data.produceIdList.clear();
        try {
            JSONObject configObj = new JSONObject(data.appConfig);
            JSONArray productList = configObj.optJSONArray("product_list");
            // A missing or empty product_list stops the flow before any request is made.
            if (productList == null || productList.length() == 0) {
                dispatcher.error("parse Plugin info error");
                return;
            }
            for (int i = 0; i < productList.length(); i++) {
                // getJSONObject throws for an entry that is not an object, which fails the whole
                // step. optString gives "" for a missing id, which is skipped, so
                // [{"product_id":"a"},{}] yields ["a"].
                JSONObject item = productList.getJSONObject(i);
                String productId = item.optString("product_id");
                if (!TextUtils.isEmpty(productId)) {
                    data.produceIdList.add(productId);
                }
            }
        } catch (JSONException e) {
            L.d(TAG, "skin json解析失败:" + e.getMessage());
            dispatcher.error("skin json解析失败:" + e.getMessage());
            return;
        }
        TaskRequest<TabConfigBean> taskRequest = new TaskRequest<TabConfigBean>();
        // The anonymous subclass keeps the full generic type, so the response is parsed as
        // BaseResp wrapping a TabConfigBean.
        Type type = new TypeToken<BaseResp<TabConfigBean>>() {
        }.getType();
        taskRequest.doRequest(type, new BaseResult<TabConfigBean>() {
            @Override
            public void onResult(TabConfigBean tabConfigBean) {
                L.d(TAG, "task接口请求成功:" + tabConfigBean);
                data.tabConfigBean = tabConfigBean;
                dispatcher.next();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                L.e(TAG, "task请求失败:" + errorCode);
                // Only the numeric code goes into the error text; errorMsg is dropped.
                dispatcher.error("task请求失败:" + errorCode);
            }
        });
    }
}
