/*
 * Posts a round's JSON form and the stored path of its video to the reportvideoupload cgi, adding
 * the event times as a parsed array when they are given. Any reply that CgiRequest accepts is
 * success; its data is not read.
 */
package com.tencent.wx.gamelive.awesome.cgi;

import com.tencent.wx.gamelive.awesome.bean.WxGameRoundInfo;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server where a round's video was uploaded, with the events' times in it (the
 * eventInfo.json text, or null when there is none).
 */
public class CgiReportVideoUpload {
    public interface CgiReportVideoUploadCallback {
        void onFailed(String errMsg);

        void onSuccess();
    }

    public void reportVideoUpload(WxGameUserInfo userInfo, WxGameRoundInfo roundInfo, String videoCosPath, String eventInfo, CgiReportVideoUploadCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("round_info", roundInfo.getJsonObj());
            body.put("video_cos_path", videoCosPath);
            // eventInfo must be the text of a JSON array. It is parsed here, so text that does not
            // parse fails through the callback before any request is sent; null leaves event_info
            // out of the body.
            if (eventInfo != null) {
                body.put("event_info", new JSONArray(eventInfo));
            }
        } catch (JSONException e) {
            callback.onFailed(e.getMessage());
            return;
        }
        CgiRequest.send("reportvideoupload", userInfo, body, new CgiRequest.Reply() {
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
