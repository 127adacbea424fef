/*
 * Posts a round's JSON form, the stored path of its event data and the start time in milliseconds
 * to the reporteventupload cgi. From the reply it rebuilds the round and collects the round ids
 * named for video upload, then passes both to the callback together.
 */
package com.tencent.wx.gamelive.awesome.cgi;

import com.tencent.wx.gamelive.awesome.bean.WxGameRoundInfo;
import com.tencent.wx.gamelive.awesome.bean.WxGameUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server where a round's events were uploaded; the reply holds the server's verdict on
 * the round and the other rounds whose videos it wants.
 */
public class CgiReportEventUpload {
    public interface CgiReportEventUploadCallback {
        void onFailed(String errMsg);

        void onSuccess(WxGameRoundInfo info, List<String> roundIdForVideoUpload);
    }

    public void reportEventUpload(WxGameUserInfo userInfo, WxGameRoundInfo roundInfo, String eventCosPath, long startTimeMs, CgiReportEventUploadCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("round_info", roundInfo.getJsonObj());
            body.put("event_cos_path", eventCosPath);
            body.put("start_time_ms", startTimeMs);
        } catch (JSONException e) {
            callback.onFailed(e.getMessage());
            return;
        }
        CgiRequest.send("reporteventupload", userInfo, body, new CgiRequest.Reply() {
            @Override
            public void onFailed(String errMsg) {
                callback.onFailed(errMsg);
            }

            @Override
            public void onData(JSONObject data) throws JSONException {
                // round_info is required: getJSONObject throws when it is missing, and CgiRequest
                // turns that into onFailed, so onSuccess never gets a null round.
                WxGameRoundInfo info = new WxGameRoundInfo(data.getJSONObject("round_info"));
                List<String> wanted = new ArrayList<>();
                // The id list is optional; when it is absent the callback gets an empty list, not
                // null.
                JSONArray ids = data.optJSONArray("round_ids_for_video_upload");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    wanted.add(ids.getString(i));
                }
                callback.onSuccess(info, wanted);
            }
        });
    }
}
