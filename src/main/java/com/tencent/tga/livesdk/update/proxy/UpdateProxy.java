/*
 * Fetches the "getHlddzCfg" configuration and unpacks it into a ConfigRsp. The request body names
 * the config keys wanted and the so version. The parser reads the reply's "config_key" object and
 * copies selected fields, including the nested plugin update block, into Param.configRsp. Parsing
 * stops at the first failure, leaving later fields at their defaults.
 */
package com.tencent.tga.livesdk.update.proxy;

import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.httputil.HttpBaseUrlWithParameterProxy;
import com.talvadex.utils.LOG;
import com.tencent.tga.livesdk.update.bean.ConfigRsp;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProxy extends HttpBaseUrlWithParameterProxy<UpdateProxy.Param> {

    private static final String TAG = "UpdateProxy";

    @Override
    protected String getUrl(Param param) {
        String urlStr = Configs.isUseTestIP ? Configs.URL_STR_TEST : Configs.URL_STR;
        LOG.e(TAG, "req config url = "+ String.format(urlStr, "getHlddzCfg") + getParameter(param));
        return String.format(urlStr, "getHlddzCfg") + getParameter(param);
    }

    @Override
    protected byte[] convertParamToPbReqBuf(Param param) {


        String dataString = "";


        JSONObject params = new JSONObject();
        try {

            // Only some of these keys are read into ConfigRsp fields below. The rest stay
            // available only inside configInfo, so a new key needs both an entry here and a read
            // in parsePbRspBuf.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("chat_cd");
            jsonArray.put("tv_switch");
            jsonArray.put("tv_name");
            jsonArray.put("tab_list");
            jsonArray.put("open_tab");
            jsonArray.put("pop_bk");
            jsonArray.put("danmu_switch");
            jsonArray.put("update_cfg");
            jsonArray.put("popup_window_entry");
            jsonArray.put("popup_cd");
            params.put("config_key", jsonArray);
            // soVersion is sent as a decimal string, not a JSON number.
            params.put("so_version", String.valueOf(param.soVersion));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataString = params.toString();

        LOG.e(TAG, "req config data =" + dataString);

        byte[] data = null;
        try {

            data = dataString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {

        }
        return data;
    }

    @Override
    protected int parsePbRspBuf(byte[] pbRspBufs, Param rspBean) {

        // A reply that is not JSON leaves -1, a failed fetch.
        rspBean.configRsp.result = -1;
        try {
            JSONObject jsonObject = new JSONObject(new String(pbRspBufs, "utf-8"));
            LOG.e(TAG, "UpdateProxy rsp is : " + jsonObject.toString());
            // optInt gives 0 when "result" is absent.
            rspBean.configRsp.result = jsonObject.optInt("result");

            // getJSONObject throws when "config_key" is absent; the catch then leaves every field
            // after result at its default.
            JSONObject info = jsonObject.getJSONObject("config_key");


            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            rspBean.configRsp.configInfo = info.toString().getBytes();
            // The value is read as text and then parsed. A JSON 1 becomes "1" and parses to 1, but
            // 1.0 becomes "1.0" and throws NumberFormatException, which skips every later field.
            rspBean.configRsp.tv_switch = Integer.parseInt(info.optString("tv_switch", "0"));


            rspBean.configRsp.popup_window_entry = Integer.parseInt(info.optString("popup_window_entry", "0"));

            // update_cfg is optional. Without it the plugin fields stay "" and update_available
            // stays 0.
            JSONObject updateCfg = info.optJSONObject("update_cfg");

            if (updateCfg != null) {
                rspBean.configRsp.plugin_md5 = updateCfg.optString("plugin_md5");
                rspBean.configRsp.plugin_url = updateCfg.optString("plugin_url");
                rspBean.configRsp.plugin_ver = updateCfg.optString("plugin_ver");
                rspBean.configRsp.update_available = updateCfg.optInt("update_available");
            }
            rspBean.configRsp.pop_bk = info.optString("pop_bk");

            rspBean.configRsp.popup_cd = info.optLong("popup_cd", 0);
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.e("UpdateProxy", "json :" + e.getMessage());
        }
        // Always returns 0; success must be judged from configRsp.result and the filled fields.
        return 0;
    }

    public static class Param {

        public long soVersion;
        public String areaid;
        public String openid;
        public String accountType;
        public String gameUid;

        /**
         * Created along with each Param and filled in place by parsePbRspBuf.
         */
        public ConfigRsp configRsp = new ConfigRsp();
    }
}
