/*
 * Builds event reports as JSON and sends them through CgiDataReport. Each report call reads the
 * shared user, app and version data from WXGameDataCenter and lays it out with get29143ReportJson
 * under a head object. It then posts the result with a callback that only logs failures. The
 * OP_ID_* values go in as the operation id and the other constants as error codes.
 */
package com.tencent.wx.gamelive.awesome;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;
import com.tencent.wx.gamelive.awesome.cgi.CgiDataReport;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AwesomeReportUtil {

    private static final String TAG = "WXGameLive.AwesomeReportUtil";

    /**
     * Operation ids written to the OpId field; they run from 1 to 18, with 100 used for log
     * uploads.
     */
    public final static int OP_ID_RECORD = 1;
    public final static int OP_ID_UPLOAD_EVENT = 2;
    public final static int OP_ID_ANALYSING_EVENT = 3;
    public final static int OP_ID_UPLOAD_VIDEO = 4;
    public final static int OP_ID_UPLOADED_VIDEO = 5;
    public final static int OP_ID_START_RECORD = 6;
    public final static int OP_ID_RECORD_INTERRUPT = 7;
    public final static int OP_ID_FINISH_UPLOAD = 8;
    public final static int OP_ID_FINISH_DELETE = 9;
    public final static int OP_ID_ENABLE_AWESOME = 10;
    public final static int OP_ID_HIT_UPLOAD = 11;
    public final static int OP_ID_LIMIT_BY_WIFI = 12;
    public final static int OP_ID_LIMIT_BY_NON_WIFI = 13;
    public final static int OP_ID_DELETE_BY_MAX_KEEP_DAY = 14;
    public final static int OP_ID_DELETE_BY_STORAGE_LIMIT = 15;
    public final static int OP_ID_DELETE_BY_SINGLE_WIFI_LIMIT = 16;
    public final static int OP_ID_DELETE_BY_CHECK_STATUS = 17;
    public final static int OP_ID_AWESOME_OFF_BY_STORAGE_LIMIT = 18;
    public final static int OP_ID_UPLOAD_LOG = 100;
    public final static int COMMON_SUCCESS_CODE = 0;
    public final static int COMMON_HTTP_ERROR = 1;
    public final static int RECORD_ERROR_NO_EVENT = -1;
    public final static int ANALYSING_TIME_OUT = 4;
    public final static int ERROR_CODE_SINGLE_SIZE_LIMIT = 5;
    public final static int ERROR_CODE_DAILY_SIZE_LIMIT = 6;
    public final static int ERROR_CODE_TOTAL_SIZE_LIMIT = 7;
    public final static int LOG_NOT_EXIST = -100;


    public static void report(int opId, int errCode, String errMsg, String gameId, String exgInfo) {
        CgiDataReport cgiDataReport = new CgiDataReport();
        WxGameUserInfo userInfo = WXGameDataCenter.getInstance().getWxGameUserInfo();
        JSONObject json29143 = get29143ReportJson(opId, errCode, errMsg, gameId, exgInfo);
        // The report is fire-and-forget: success does nothing and failure is only logged with the
        // op id, error code and message, so callers get no result back.
        cgiDataReport.report(userInfo, json29143, new CgiDataReport.CgiDataReportCallback() {
            @Override
            public void onFailed(String s) {
                Log.e(TAG, "errMsg : %s, opId: %d , errorCode %d , reportErrMsg: %s", s, opId, errCode, errMsg);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    public static void report(int opId, int errCode, String errMsg, String gameId) {
        // An empty extra-info string makes get29143ReportJson leave ExtInfo out of the payload.
        AwesomeReportUtil.report(opId, errCode, errMsg, gameId, "");
    }

    public static void reportUploadLog(int opId, int errCode, String errMsg) {
        // The game user id is wrapped in its own JSON object and passed as the ExtInfo string. The
        // game id is empty, so GameId is omitted.
        JSONObject exgJsonObj = new JSONObject();
        try {
            // game_user_id is read from the stored user info with no null check, so user info must
            // be set before this is called.
            exgJsonObj.put("GameUserId", WXGameDataCenter.getInstance().getWxGameUserInfo().game_user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AwesomeReportUtil.report(opId, errCode, errMsg, "", exgJsonObj.toString());
    }

    public static JSONObject get29143ReportJson(int opId, int errCode, String reportErrMsg, String gameId, String extInfo) {
        JSONObject head = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            head.put("log_id", 29143);
            data.put("GameAppId", WXGameDataCenter.getInstance().getAppId());
            // openid is read straight from the user info, so WXGameDataCenter.setUserInfo must
            // have run first.
            data.put("OpenId", WXGameDataCenter.getInstance().getWxGameUserInfo().openid);
            data.put("DeviceName", Build.BRAND + "_" + Build.MODEL);
            data.put("Platform", 1);
            data.put("OSVersion", Build.VERSION.RELEASE);
            data.put("SDKVersion", WXGameDataCenter.getInstance().getSdkVersion());
            data.put("OpId", opId);
            data.put("ErrorCode", errCode);
            // GameId, ErrorMsg and ExtInfo are added only when non-empty, so null and empty
            // strings leave the key out rather than writing a blank value.
            if (!TextUtils.isEmpty(gameId)) {
                data.put("GameId", gameId);
            }
            data.put("AppVersion", WXGameDataCenter.getInstance().getGameVersion());
            data.put("ReportSource", 0);
            if (!TextUtils.isEmpty(reportErrMsg)) {
                data.put("ErrorMsg", reportErrMsg);
            }
            if (!TextUtils.isEmpty(extInfo)) {
                data.put("ExtInfo", extInfo);
            }

            head.put("custom_data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return head;
    }

    public static String urlencodeExt(String source) {
        String result = "";
        // Null or empty input gives an empty string. An encoding failure is logged and also yields
        // empty, so callers cannot tell the two apart. Spaces become '+', so "a b" encodes to
        // "a+b".
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        try {
            result = URLEncoder.encode(source, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

}
