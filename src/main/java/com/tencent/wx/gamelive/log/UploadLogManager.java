/*
 * Uploads an xlog file, found by its log time, and keeps its progress in the game_log table
 * through GameLogDbDao so unfinished uploads can be retried. uploadLog marks the row as uploading
 * on a background thread, and the upload callbacks then record either success with the remote path
 * or failure. checkLogUploadStatus scans all rows, deletes finished ones and ones retried more
 * than three times, and calls uploadLog again for the rest.
 */
package com.tencent.wx.gamelive.log;

import android.content.Context;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.awesome.AwesomeReportUtil;
import com.tencent.wx.gamelive.awesome.WXGameDataCenter;
import com.tencent.wx.gamelive.log.db.GameLogDbDao;
import com.tencent.wx.gamelive.log.db.GameLogInfo;
import com.tencent.wx.gamelive.util.UploadUtil;
import com.tencent.wx.gamelive.util.Utils;

import java.io.File;
import java.util.List;

public class UploadLogManager {

    private static final String TAG = "WXGameLive.UploadLogManager";
    /**
     * The application context is kept rather than the passed one, so the singleton does not hold
     * an activity.
     */
    private final Context mApplicationContext;
    final GameLogDbDao gameLogDbDao;

    private static volatile UploadLogManager singleton = null;

    private UploadLogManager(Context activity) {
        this.mApplicationContext = activity.getApplicationContext();
        gameLogDbDao = GameLogDbDao.getInstance(activity);
    }

    /**
     * Only the first call's context is used; later calls return the same instance.
     */
    public static UploadLogManager getInstance(Context activity) {
        if (singleton == null) {
            synchronized (UploadLogManager.class) {
                if (singleton == null) {
                    singleton = new UploadLogManager(activity);
                }
            }
        }
        return singleton;
    }

    public void uploadLog(String logTime) {
        // The file is looked for under the app's external files directory at
        // wxgamelive/xlog/WXGameLive_<logTime>.xlog.
        final String logPath =
                mApplicationContext.getExternalFilesDir(null).getAbsolutePath() + "/wxgamelive/xlog/WXGameLive_" + logTime + ".xlog";
        final File file = new File(logPath);
        if (!file.exists()) {
            // No row is made for a missing file; an existing row counts the attempt as a retry,
            // so checkLogUploadStatus drops it in time.
            GameLogInfo missing = gameLogDbDao.selectByLogTime(logTime);
            if (missing != null) {
                missing.setRetryTimes(missing.getRetryTimes() + 1);
                gameLogDbDao.insertOrUpdate(missing);
            }
            AwesomeReportUtil.reportUploadLog(AwesomeReportUtil.OP_ID_UPLOAD_LOG, AwesomeReportUtil.LOG_NOT_EXIST, "file does not exist!");
            return;
        }

        // Database work and the upload start on a new thread, so the method returns before the row
        // is written.
        new Thread(() -> {
            // insert one data to db; upload status 1 = uploading
            GameLogInfo gameLogInfo = gameLogDbDao.selectByLogTime(logTime);
            if (gameLogInfo == null) {
                gameLogInfo = new GameLogInfo();
                gameLogInfo.setLogTime(logTime);
                gameLogInfo.setPathDir(logPath);
                gameLogInfo.setUploadStatus(1);
            } else {
                // An existing row counts as a retry; a new row keeps GameLogInfo's default retry
                // count.
                gameLogInfo.setUploadStatus(1);
                gameLogInfo.setRetryTimes(gameLogInfo.getRetryTimes() + 1);
            }
            gameLogInfo.setLogSize(file.length());
            gameLogDbDao.insertOrUpdate(gameLogInfo);

            // The callbacks update this same object, so the size and retry count written above are
            // kept when the status changes.
            final GameLogInfo finalGameLogInfo = gameLogInfo;
            UploadUtil uploadUtil = new UploadUtil();
            uploadUtil.upload(mApplicationContext, WXGameDataCenter.getInstance().getAppId(), logPath,
                    3, "", new UploadUtil.UploadListener() {
                        @Override
                        public void onSuccess(String cosPath) {
                            // 2 = success
                            finalGameLogInfo.setUploadStatus(2);
                            finalGameLogInfo.setLogCosPath(cosPath);
                            gameLogDbDao.insertOrUpdate(finalGameLogInfo);

                            Log.i(TAG, "Upload Log onSuccess");
                            AwesomeReportUtil.reportUploadLog(AwesomeReportUtil.OP_ID_UPLOAD_LOG, AwesomeReportUtil.COMMON_SUCCESS_CODE, "");
                        }

                        @Override
                        public void onFailed(int errorCode, String msg) {
                            // 3 = failed
                            finalGameLogInfo.setUploadStatus(3);
                            gameLogDbDao.insertOrUpdate(finalGameLogInfo);

                            Log.e(TAG, "Upload Log onFailed" + msg);
                            AwesomeReportUtil.reportUploadLog(AwesomeReportUtil.OP_ID_UPLOAD_LOG, AwesomeReportUtil.COMMON_HTTP_ERROR, msg);
                        }
                    });
        }).start();
    }

    public  void checkLogUploadStatus() {
        List<GameLogInfo> logUploadList = gameLogDbDao.queryAll();
        if (Utils.isNullOrEmpty(logUploadList)) {
            Log.i(TAG, "getLogUpload db have no record");
            return;
        }

        // Rows with status 1 are retried too, so an upload left unfinished when the process ended
        // is started again; statuses other than 1, 2 and 3 are left alone.
        for (GameLogInfo info : logUploadList) {
            if (info == null) {
                continue;
            }

            switch (info.getUploadStatus()) {
                case 2:{
                    gameLogDbDao.deleteByLogTime(info.getLogTime());
                } break;
                case 3:
                case 1: {
                    // Example: a row at retryTimes 3 is uploaded again, uploadLog raises it to 4,
                    // and the next check deletes it since 4 > 3.
                    if (info.getRetryTimes() > 3) {
                        gameLogDbDao.deleteByLogTime(info.getLogTime());
                    }  else {
                        uploadLog(info.getLogTime());
                    }
                } break;
            }
        }
    }
}
