/*
 * Requests popup-window data for a user over HTTP and keeps the raw JSON reply when it reports
 * success. getUrl builds the endpoint address. convertParamToPbReqBuf turns the Param fields into
 * a UTF-8 JSON body. parsePbRspBuf writes the outcome back into that same Param, which serves as
 * both request input and response output.
 */
package com.tencent.tga.livesdk.update.proxy;

import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.httputil.HttpBaseUrlWithParameterProxy;
import com.talvadex.utils.LOG;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PopWindowProxy extends HttpBaseUrlWithParameterProxy<PopWindowProxy.Param> {

    private static final String TAG = "PopWindowProxy";

    @Override
    protected String getUrl(Param param) {
        // Picks the test or live URL template, fills its format specifier with the action name,
        // then appends the inherited query string.
        String urlStr = Configs.isUseTestIP ? Configs.URL_STR_TEST : Configs.URL_STR;
        return String.format(urlStr, "getHlddzPopupWindow") + getParameter(param);
    }

    @Override
    protected byte[] convertParamToPbReqBuf(Param param) {


        String dataString = "";

        JSONObject jsonObject = new JSONObject();
        // With org.json, putting a null String value drops that key, so unset Param fields are
        // left out of the body rather than sent as null.
        try {
            jsonObject.put("account_type", param.accountType);
            jsonObject.put("area_id", param.areaId);
            jsonObject.put("client_type", param.clientType);
            jsonObject.put("game_id", param.gameId);
            jsonObject.put("game_ver", param.game_ver);
            jsonObject.put("plugin_ver", param.plugin_ver);
            jsonObject.put("os_ver", param.os_ver);
            jsonObject.put("uid", param.uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dataString = jsonObject.toString();

        // The logged body includes the uid.
        LOG.e(TAG, "req config data =" + dataString);

        byte[] data = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this conversion succeeds.
            data = dataString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return data;
    }

    @Override
    protected int parsePbRspBuf(byte[] pbRspBufs, Param rspBean) {


        try {
            JSONObject jsonObject = new JSONObject(new String(pbRspBufs, "utf-8"));
            LOG.e("PopWindowProxy", "json: " + jsonObject.toString());
            // optInt gives 0 when "result" is missing, so a reply with no result field counts as
            // success and its whole text lands in resultstr.
            rspBean.result = jsonObject.optInt("result");
            if (rspBean.result == 0) {
                rspBean.resultstr = jsonObject.toString();
            }
        } catch (Throwable e) {

            e.printStackTrace();
            LOG.e("PopWindowProxy", "json :" + e.getMessage());
        }

        // Returns 0 even when parsing fails; callers must read rspBean.result, which stays -1 if
        // the parse throws before it is set.
        return 0;
    }

    public static class Param {

        public int result = -1;

        public int accountType;
        public String areaId;
        public String openid;
        public int clientType;
        public String gameId;
        public String game_ver;
        public String plugin_ver;
        public String os_ver;
        public String uid;
        public String resultstr = "";
    }
}
