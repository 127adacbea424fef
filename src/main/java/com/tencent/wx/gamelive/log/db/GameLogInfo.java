/*
 * A plain holder that GameLogDbDao copies to and from a game_log row, one field per column. It
 * checks nothing, so any status or retry value is stored as given.
 */
package com.tencent.wx.gamelive.log.db;

/**
 * One row of the game_log table: a day's log file and its upload state (1 uploading, 2 done,
 * 3 failed).
 */
public class GameLogInfo {
    /**
     * The row's key: GameLogDbDao selects and deletes rows by this value.
     */
    private String logTime;
    private String pathDir;
    /**
     * Only stored and returned here; nothing in this class changes it.
     */
    private int retryTimes;
    private int uploadStatus;
    private String logCosPath;
    private long logSize;

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getPathDir() {
        return pathDir;
    }

    public void setPathDir(String pathDir) {
        this.pathDir = pathDir;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getLogCosPath() {
        return logCosPath;
    }

    public void setLogCosPath(String logCosPath) {
        this.logCosPath = logCosPath;
    }

    public long getLogSize() {
        return logSize;
    }

    public void setLogSize(long logSize) {
        this.logSize = logSize;
    }
}
