/*
 * Holds one recorded game round as read from the game_record table: its directory, flow stage,
 * score, start time, event upload path, total video size and a list of per-video upload records.
 * convertFromCursor fills the fields from the current cursor row and parses the gameVideoModels
 * text column as a JSON array of GameVideoInfoModel entries. getVideoJsonArrayStr turns the list
 * back into that JSON text, so both must agree on the array form for the video list to survive a
 * write and a read.
 */
package com.tencent.wx.gamelive.awesome.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecordInfo {
    /**
     * Stage codes stored in flowStatus as plain ints; the annotation's members are implicit
     * constants, and nothing in this class checks that a stored value is one of them.
     */
    public @interface WXOneRoundFlowStatus {
        int StartRecord     = 1;
        int EndRecord       = 2;
        int EventsUploaded  = 3;
        int NeedUploadVideo = 4;
        int WaitInList      = 5;
        int NeedDelete      = 6;
        int EventAnalysing  = 7;
        int VideoUploading  = 8;
        int VideoUploaded   = 9;
        int AllFinish       = 10;
    }
    private String  roundId;
    private String  pathDir;
    private int     flowStatus;
    private int     score;
    private long    startRecordTimeMs;
    private String  eventCosPath;
    /**
     * Read from the gameVideoModels column as JSON text; stays null when that column is empty.
     */
    private List<GameVideoInfoModel> gameVideoInfoList;
    private long allVideoSize;

    public String getRoundId() {
        return roundId;
    }

    public void setRoundId(String roundId) {
        this.roundId = roundId;
    }

    public String getPathDir() {
        return pathDir;
    }

    public void setPathDir(String pathDir) {
        this.pathDir = pathDir;
    }

    public int getFlowStatus() {
        return flowStatus;
    }

    public void setFlowStatus(int flowStatus) {
        this.flowStatus = flowStatus;
    }

    public long getStartRecordTimeMs() {
        return startRecordTimeMs;
    }

    public void setStartRecordTimeMs(long startRecordTimeMs) {
        this.startRecordTimeMs = startRecordTimeMs;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getEventCosPath() {
        return eventCosPath;
    }

    public void setEventCosPath(String eventDataUrl) {
        this.eventCosPath = eventDataUrl;
    }

    public List<GameVideoInfoModel> getGameVideoInfoList() {
        return gameVideoInfoList;
    }

    public void setGameVideoInfoList(List<GameVideoInfoModel> gameVideoInfoModels) {
        this.gameVideoInfoList = gameVideoInfoModels;
    }

    public long getAllVideoSize() {
        return allVideoSize;
    }

    public void setAllVideoSize(long allVideoSize) {
        this.allVideoSize = allVideoSize;
    }

    @Override
    public String toString() {
        return "GameRecordInfo{" +
                "roundId='" + roundId + '\'' +
                ", pathDir='" + pathDir + '\'' +
                ", eventStatus=" + flowStatus +
                ", score=" + score +
                ", startRecordTimeMs=" + startRecordTimeMs +
                ", eventCosPath='" + eventCosPath + '\'' +
                ", gameVideoInfoList='" + getVideoJsonArrayStr() +  '\'' +
                ", allVideoSize='" + allVideoSize + '\'' +
                '}';
    }

    /**
     * Returns an empty string, not "[]", for a missing or empty list; convertFromCursor treats
     * empty text as no videos and leaves the list alone, so such a record reads back with a null
     * list.
     */
    public String getVideoJsonArrayStr() {
        if (Utils.isNullOrEmpty(gameVideoInfoList)) {
            return "";
        }

        JSONArray jsonArray = new JSONArray();
        for (GameVideoInfoModel gameVideoInfoModel: gameVideoInfoList) {
            // Each entry uses GameVideoInfoModel's KEY_ constants, which convertFromJson reads
            // back.
            jsonArray.put(gameVideoInfoModel.getJsonObj());
        }

        return jsonArray.toString();
    }

    /**
     * Expects the cursor to sit on a row; getColumnIndexOrThrow throws IllegalArgumentException
     * for any absent column, so the query must return all eight game_record columns.
     */
    public void convertFromCursor(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        if (columns == null) {
            return;
        }
        this.roundId            = cursor.getString(cursor.getColumnIndexOrThrow("roundId"));
        this.pathDir            = cursor.getString(cursor.getColumnIndexOrThrow("pathDir"));
        this.flowStatus         = cursor.getInt(cursor.getColumnIndexOrThrow("flowStatus"));
        this.score              = cursor.getInt(cursor.getColumnIndexOrThrow("score"));
        // The start time is read from the startRecordTimeUs column, the name WxGameDBHelper gives
        // it.
        this.startRecordTimeMs  = cursor.getLong(cursor.getColumnIndexOrThrow("startRecordTimeUs"));
        this.eventCosPath       = cursor.getString(cursor.getColumnIndexOrThrow("eventCosPath"));
        this.allVideoSize       = cursor.getLong(cursor.getColumnIndexOrThrow("allVideoSize"));

        String gameVideoModels  = cursor.getString(cursor.getColumnIndexOrThrow("gameVideoModels"));
        if (TextUtils.isEmpty(gameVideoModels)) {
            return;
        }

        // A new list replaces any earlier one only when the column holds text.
        this.gameVideoInfoList = new ArrayList<>();
        try {
            JSONArray videoInfoArray = new JSONArray(gameVideoModels);
            if (videoInfoArray.length() > 0) {
                for (int i = 0; i < videoInfoArray.length(); i++) {
                    JSONObject jsonObject = videoInfoArray.getJSONObject(i);
                    GameVideoInfoModel model = new GameVideoInfoModel();
                    model.convertFromJson(jsonObject);
                    gameVideoInfoList.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("WXgamelive.GameRecordInfo", "convertFromCursor error " + e.getMessage());
        }
    }
}
