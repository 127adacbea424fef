/*
 * Holds one ad event and turns it into a JSON string with ToJson, writing each of the eleven
 * fields under a key spelled exactly like the field.
 */
package com.jaltalio.hlddz.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class DDZAdCallbackData {

    public int channel = 0;
    public int stateType = 0;
    public String featureName = "";
    public String appId = "";
    public String posId = "";
    public String extra = "";
    public int errorCode = 0;
    /**
     * These four keep -1 unless assigned and are then written as -1.
     */
    public int waterfallIndex = -1;
    public int indexInWaterfall = -1;
    public int needReport = -1;
    public int seqId = -1;

    public String ToJson() {
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("channel", channel);
            objJson.put("stateType", stateType);
            objJson.put("featureName", featureName);
            objJson.put("appId", appId);
            objJson.put("posId", posId);
            objJson.put("extra", extra);
            objJson.put("errorCode", errorCode);
            objJson.put("waterfallIndex", waterfallIndex);
            objJson.put("indexInWaterfall", indexInWaterfall);
            objJson.put("needReport", needReport);
            objJson.put("seqId", seqId);
            return objJson.toString();
        } catch (JSONException e) {
            // Gives back the exception text rather than JSON, so callers receive a string either
            // way.
            return e.getMessage();
        }
    }
}
