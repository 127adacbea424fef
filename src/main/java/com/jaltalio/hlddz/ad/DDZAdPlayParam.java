/*
 * Fills ad playback settings from a JSON object with the keys featureName, appId, posId and
 * enableMute.
 */
package com.jaltalio.hlddz.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class DDZAdPlayParam {
    public String featureName;
    public String appId;
    public String posId;
    public int enableMute;

    public void fromJSON(JSONObject objJson) {
        try {
            this.featureName = objJson.getString("featureName");
            this.appId = objJson.getString("appId");
            this.posId = objJson.getString("posId");
            this.enableMute = objJson.getInt("enableMute");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
