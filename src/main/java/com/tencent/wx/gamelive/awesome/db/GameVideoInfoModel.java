/*
 * Describes one video file of a round and its upload progress, and converts itself to and from a
 * JSONObject so GameRecordInfo can store a list of them as one JSON text. getJsonObj and
 * convertFromJson both go through the KEY_ constants, so the written and read forms stay in step.
 */
package com.tencent.wx.gamelive.awesome.db;

import com.tencent.mars.xlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GameVideoInfoModel {
    /**
     * Upload stage codes for uploadState; a missing uploadState key reads back as 0, which is
     * NONE.
     */
    public @interface WXVideoUploadState {
        int NONE           = 0;
        int UPLOADING      = 1;
        int FAILED         = 2;
        int SUCCESS        = 3;
        int INTERRUPT      = 4;
    }

    /**
     * These strings are the field names inside stored JSON; renaming one makes earlier saved
     * entries read back with that field defaulted.
     */
    public static final String KEY_ROUNDID          = "roundId";
    public static final String KEY_FILEPATH         = "filepath";
    public static final String KEY_COS_PATH         = "cosPath";
    public static final String KEY_RETRYCNT         = "retryCnt";
    public static final String KEY_UPLOAD_STATUS    = "uploadState";
    public static final String KEY_RESUME_DATA      = "resumeData";

    private String roundId;
    private String localFilePath;
    private String cosPath;
    private int    retryCnt;
    private int    uploadState = WXVideoUploadState.NONE;
    private long   resumeData;



    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String videoStoragePath) {
        this.localFilePath = videoStoragePath;
    }

    public String getCosPath() {
        return cosPath;
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public int getRetryCnt() {
        return retryCnt;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public long getResumeData() {
        return resumeData;
    }

    public void setResumeData(long resumeData) {
        this.resumeData = resumeData;
    }

    public String getRoundId() {
        return roundId;
    }

    public void setRoundId(String roundId) {
        this.roundId = roundId;
    }

    @Override
    public String toString() {
        return "GameVideoInfoModel{" +
                "roundId='" + roundId + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", cosPath='" + cosPath + '\'' +
                ", retryCnt=" + retryCnt +
                ", uploadState=" + uploadState +
                ", resumeData=" + resumeData +
                '}';
    }

    /**
     * A null object leaves every field as it was. Missing keys fall back to the org.json defaults,
     * an empty string for text and 0 for numbers, so retryCnt and resumeData become 0.
     */
    public void convertFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        this.roundId            = jsonObject.optString(KEY_ROUNDID);
        this.localFilePath      = jsonObject.optString(KEY_FILEPATH);
        this.cosPath            = jsonObject.optString(KEY_COS_PATH);
        this.retryCnt           = jsonObject.optInt(KEY_RETRYCNT);
        this.uploadState        = jsonObject.optInt(KEY_UPLOAD_STATUS);
        this.resumeData         = jsonObject.optLong(KEY_RESUME_DATA);
    }

    /**
     * In Android's JSONObject, put with a null value removes the key, so a null path is left out
     * and comes back from convertFromJson as an empty string rather than null.
     */
    public JSONObject getJsonObj(){
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ROUNDID,           roundId);
            json.put(KEY_FILEPATH,          localFilePath);
            json.put(KEY_COS_PATH,          cosPath);
            json.put(KEY_RETRYCNT,          retryCnt);
            json.put(KEY_UPLOAD_STATUS,     uploadState);
            json.put(KEY_RESUME_DATA,       resumeData);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("WXGameLive.GameVideoInfoModel", e.getMessage());
        }

        return json;
    }
}
