/*
 * Wraps a caller-built statistics object under the "report" key and posts it to the datareport cgi
 * through CgiRequest, which adds the user info. The reply's data is never read, so any reply
 * CgiRequest accepts counts as success.
 */
package com.tencent.wx.gamelive.awesome.cgi;

import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one statistics report (e.g. log 29143) to the server.
 */
public class CgiDataReport {
    public interface CgiDataReportCallback {
        void onFailed(String errMsg);

        void onSuccess();
    }

    public void report(WxGameUserInfo userInfo, JSONObject reportJson, CgiDataReportCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("report", reportJson);
        } catch (JSONException e) {
            // A failure here is answered at once on the caller's thread, before any request is
            // sent; network results arrive later on the request thread.
            callback.onFailed(e.getMessage());
            return;
        }
        CgiRequest.send("datareport", userInfo, body, new CgiRequest.Reply() {
            @Override
            public void onFailed(String errMsg) {
                callback.onFailed(errMsg);
            }

            @Override
            public void onData(JSONObject data) {
                callback.onSuccess();
            }
        });
    }
}
