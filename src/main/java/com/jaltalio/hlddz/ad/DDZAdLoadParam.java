/*
 * Holds the parameters of one ad load request. fromJSON fills it from a JSON object, and
 * DDZAdUtils.LoadGDTAd then hands it to the GDT controller. Every field is public and is set only
 * by fromJSON, which reads each one under a key equal to the field name.
 */
package com.jaltalio.hlddz.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class DDZAdLoadParam
{
    public String featureName;
    public String appId;
    public String posId;
    public String accountAppId;
    public int accountType;
    public String openId;
    public int channelId;
    public int isNewUser;
    public int hasUserPaied;
    public int expType;
    public String expIds;
    public int enableMute;
    public int rewardDuration;
    public String ecpmLevels;
    public int waterfallIndex;
    public int indexInWaterfall;
    public int isCustomAdOn;
    public int extraRewardFlag;
    public String gdtExtraRewardInfo;
    public String customFlowInfo;

    /**
     * Reads all twenty keys in a fixed order with the throwing getters, so every key must be
     * present. Reading stops at the first key that is missing, or at the first int key whose value
     * can't be read as a number. Fields read before that point keep their new values, and the rest
     * keep their previous ones. The error is only logged and is never rethrown to the caller.
     */
    public void fromJSON(JSONObject obj){
        try
        {
            featureName = obj.getString("featureName");
            appId = obj.getString("appId");
            posId = obj.getString("posId");
            accountAppId = obj.getString("accountAppId");
            accountType = obj.getInt("accountType");
            openId = obj.getString("openId");
            channelId = obj.getInt("channelId");
            isNewUser = obj.getInt("isNewUser");
            hasUserPaied = obj.getInt("hasUserPaied");
            expType = obj.getInt("expType");
            expIds = obj.getString("expIds");
            enableMute = obj.getInt("enableMute");
            rewardDuration = obj.getInt("rewardDuration");
            waterfallIndex = obj.getInt("waterfallIndex");
            indexInWaterfall = obj.getInt("indexInWaterfall");
            ecpmLevels = obj.getString("ecpmLevels");
            isCustomAdOn = obj.getInt("isCustomAdOn");
            extraRewardFlag = obj.getInt("extraRewardFlag");
            gdtExtraRewardInfo = obj.getString("gdtExtraRewardInfo");
            customFlowInfo = obj.getString("customFlowInfo");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            DDZAdUtils.sendTestMessage(e.getMessage());
        }
    }
}
