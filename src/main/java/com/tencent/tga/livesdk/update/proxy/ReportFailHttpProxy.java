/*
 * Sends a one-entry status report (key "InitStatus_hlddz") to a fixed reporting endpoint. The
 * query string carries a token that hashes the request body, so the body must be built before
 * getUrl runs. Each getUrl call bumps the shared Configs.HTTP_SEQ. The reply is parsed only for
 * its result code.
 */
package com.tencent.tga.livesdk.update.proxy;

import android.net.Uri;
import android.os.Build;

import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.Configs.MD5Util;
import com.loopj.android.tgahttp.httputil.HttpBaseUrlProxy;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ReportFailHttpProxy extends HttpBaseUrlProxy<ReportFailHttpProxy.Param> {

    public static final String REPORT_DOMAIN_URL = "https://report.example/app/tgatv_api/dataReport";
    public static final String REPORT_TEST_IP_URL = "https://report.example/test/app/tgatv_api/dataReport";
    private static final String TAG = "ReportFailHttpProxy";

    @Override
    protected String getUrl(ReportFailHttpProxy.Param param) {

        String url = "";

        try {
            // Any exception from getParameter, such as a null req_body inside getToken, is caught
            // here and the method returns an empty URL.
            url = Configs.isUseTestIP ? REPORT_TEST_IP_URL + getParameter(param) : REPORT_DOMAIN_URL + getParameter(param);
        } catch (Exception e) {
            android.util.Log.e(TAG, "ReportFailHttpProxy  getUrl : " + e.getMessage());
        }

        // The increment runs after the query string and token are built. Both therefore use the
        // current sequence value, and the next request gets the next one.
        Configs.HTTP_SEQ++;
        return url;
    }

    /*
         httpclient 相关
     */

    @Override
    public String getParameter(ReportFailHttpProxy.Param param) {
        // Only the model is URI-encoded; uid, areaId, openid and sourceid go in as they are.
        // account_type uses %d because it is an int.
        return String.format("?client_type=%s&client_ver=%s&seq=%s&token=%s&uid=%s&model=%s&os_ver=%s&area_id=%s&openid=%s&account_type=%d&sourceid=%s",
                Configs.CLIENT_TYPE,
                Configs.plugin_version,
                Configs.HTTP_SEQ,
                getToken(param, param.uid),
                param.uid,
                Uri.encode(Build.MODEL),
                Build.VERSION.SDK_INT,
                param.areaId,
                param.openid,
                param.accountType,
                param.sourceid);
    }

    @Override
    protected String getToken(ReportFailHttpProxy.Param param, String uid) {

        // Mapping null to "" keeps the literal text "null" out of the hash.
        if (uid == null)
            uid = "";

        // Token is md5(md5(body + key) + uid + seq). It hashes the inherited req_body, so it
        // depends on the body currently held there.
        return MD5Util.md5(MD5Util.md5(new String(req_body) + Configs.HTTP_KEY_NEW) + uid + Configs.HTTP_SEQ);
    }

    @Override
    protected byte[] convertParamToPbReqBuf(ReportFailHttpProxy.Param param) {
        org.json.JSONArray jsonArray = new org.json.JSONArray();

        try {
            JSONObject report = new JSONObject();
            report.put("key", "InitStatus_hlddz");
            // The timestamp uses the device's default time zone and locale.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            // Eight pipe-separated fields in fixed order: "16", plugin version, device model, game
            // version, SDK level, time, report type, free-form data.
            report.put("value", String.format("%s|%s|%s|%s|%s|%s|%s|%s", "16", Configs.plugin_version + "", Build.MODEL, param.gameVersion, Build.VERSION.SDK_INT, time, param.type, param.data));

            // The body is a JSON array holding this single object. If building the object throws,
            // the array stays empty and "[]" is sent.
            jsonArray.put(report);
            android.util.Log.e(TAG, "Report init status " + report.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "ReportFailHttpProxy convertParamToPbReqBuf 数据处理异常 : " + e.getMessage());
        }
        byte[] data = null;

        try {
            data = jsonArray.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return data;
    }

    @Override
    protected int parsePbRspBuf(byte[] pbRspBufs, ReportFailHttpProxy.Param rspBean) {

        int ret = -1;

        try {
            android.util.Log.e(TAG, "ReportFailHttpProxy  parsePbRspBuf : " + new String(pbRspBufs, "utf-8"));
        } catch (UnsupportedEncodingException e) {
        }

        try {

            JSONObject js = new JSONObject(new String(pbRspBufs, "utf-8"));

            // A missing "result" reads as 0. A parse failure instead sets result to -1 and makes
            // the method return -1.
            rspBean.result = js.optInt("result");

            ret = 0;
        } catch (Exception e) {
            android.util.Log.e(TAG, "ReportFailHttpProxy parsePbRspBuf 数据处理异常 : " + e.getMessage());
            rspBean.result = -1;
        }

        return ret;
    }

    /**
     * Defaults give a usable report when the caller fills only type, data and gameVersion.
     */
    public static class Param {
        public String uid = "Hlddz";
        public String areaId = "0";
        public String openid = "";
        public String sourceid = "300";
        public int accountType = 1;
        public int result = -1;
        public String gameVersion = "";
        public String type = "0";
        public String data = "";
    }
}
