/*
 * Carries each recorded game round from capture through event upload, server analysis, video
 * upload and cleanup, keeping one database row per round id whose flow status records how far the
 * round has got. onRecordStart sets the current round id and start time, recordAwesomeGameEvent
 * uses them to build per-round event lists in memory, and onRecordEnd or onRecordInterrupted
 * clears them. After a normal end the events are uploaded as text, and reportEventUploaded sends
 * the result to the server; handleNextStatus then acts on the returned status by uploading the
 * video, keeping it in a wait list, retrying or deleting. Database and file work runs on a shared
 * pool, and storage, network and age limits remove rounds along the way. checkLocalVideoStatus
 * matches leftover rows against the server's status again.
 */
package com.tencent.wx.gamelive.awesome;

import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.ANALYSING_TIME_OUT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.COMMON_HTTP_ERROR;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.COMMON_SUCCESS_CODE;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.ERROR_CODE_DAILY_SIZE_LIMIT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.ERROR_CODE_SINGLE_SIZE_LIMIT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_ANALYSING_EVENT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_DELETE_BY_CHECK_STATUS;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_DELETE_BY_MAX_KEEP_DAY;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_DELETE_BY_SINGLE_WIFI_LIMIT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_FINISH_DELETE;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_FINISH_UPLOAD;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_HIT_UPLOAD;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_LIMIT_BY_NON_WIFI;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_LIMIT_BY_WIFI;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_RECORD;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_RECORD_INTERRUPT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_START_RECORD;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_UPLOADED_VIDEO;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_UPLOAD_EVENT;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.OP_ID_UPLOAD_VIDEO;
import static com.tencent.wx.gamelive.awesome.AwesomeReportUtil.RECORD_ERROR_NO_EVENT;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.WXGameLive;
import com.tencent.wx.gamelive.awesome.bean.WxGameRoundInfo;
import com.tencent.wx.gamelive.awesome.cgi.CgiGetRoundStatus;
import com.tencent.wx.gamelive.awesome.cgi.CgiReportEventUpload;
import com.tencent.wx.gamelive.awesome.cgi.CgiReportVideoUpload;
import com.tencent.wx.gamelive.awesome.db.GameRecordDbDao;
import com.tencent.wx.gamelive.awesome.db.GameRecordInfo;
import com.tencent.wx.gamelive.awesome.db.GameRecordInfo.WXOneRoundFlowStatus;
import com.tencent.wx.gamelive.awesome.db.GameVideoInfoModel;
import com.tencent.wx.gamelive.awesome.db.GameVideoInfoModel.WXVideoUploadState;
import com.tencent.wx.gamelive.util.NetworkUtil;
import com.tencent.wx.gamelive.util.UploadUtil;
import com.tencent.wx.gamelive.util.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwesomeRecordManager {
  private static final String TAG = "WXGameLive.AwesomeRecordManager";


  /**
   * Volatile so the double-checked locking in getInstance never hands out a reference to a
   * half-built instance.
   */
  private static volatile AwesomeRecordManager singleton = null;
  private final Context mApplicationContext;
  private Handler handler;
  private final GameRecordDbDao gameRecordDbDao;

  /**
   * Numbers pool threads from 1 upward; the counter is atomic because the pool may create threads
   * from several callers at once.
   */
  private static final ThreadFactory sThreadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, "awesomeManager #" + mCount.getAndIncrement());
    }
  };
  private final ThreadPoolExecutor ioThreadPoolExecutor;

  //当前录屏的信息
  private String currentRoundId = "";
  private long startRecordTimestampMs; // 录屏的毫秒时间戳，用来计算eventTime
  private FileWriter gameEventFileWriter = null; //录屏操作记录写入器

  private ConcurrentHashMap<String, Integer> uploadRetryMap = new ConcurrentHashMap<>(); // key:roundId , value:查询cgi时的次数
  private static final String FILENAME_EVENT_INFO_JSON = "/eventInfo.json";  //录屏event时间戳文件

  private ConcurrentHashMap<String, List<String>> recordEventMap = new ConcurrentHashMap<>(); //本地缓存event事件
  private ConcurrentHashMap<String, JSONArray> recordEventInfoMap = new ConcurrentHashMap<>(); //本地缓存event相对动作时间戳

  private final Runnable protectStopRunnable = () -> WXGameLive.sharedInstance().onAwesomeRecordingInterrupt("record 10 min, cancel by protect"); //防止录制未停止的保护任务

  private AwesomeRecordManager(Context context) {
    mApplicationContext = context.getApplicationContext();
    this.gameRecordDbDao = GameRecordDbDao.getInstance(context);
    // Two core threads, four at most, ten queued tasks; when both the queue and the pool are full,
    // the rejection handler starts a fresh thread for the task instead of dropping it or throwing.
    ioThreadPoolExecutor = new ThreadPoolExecutor(2, 4,
            60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(10),
            sThreadFactory,
            (r, e) -> new Thread(r, "awesome-rejected").start());
  }


  /**
   * Only the first call's context is used; later calls ignore their argument and return the same
   * instance.
   */
  public static AwesomeRecordManager getInstance(Context context) {
    if (singleton == null) {
      synchronized (AwesomeRecordManager.class) {
        if (singleton == null) {
          singleton = new AwesomeRecordManager(context);
        }
      }
    }

    return singleton;
  }

  /**
   * 开始录屏
   *
   * @param roundId
   */
  public void onRecordStart(String roundId, String pathDir) {
    // These two fields are what recordAwesomeGameEvent reads, so events recorded from now on are
    // tied to this round and timed relative to this start.
    this.currentRoundId = roundId;
    this.startRecordTimestampMs = System.currentTimeMillis();
    GameRecordInfo gameRecordInfo = new GameRecordInfo();
    gameRecordInfo.setRoundId(currentRoundId);
    gameRecordInfo.setPathDir(pathDir);
    gameRecordInfo.setStartRecordTimeMs(startRecordTimestampMs);
    gameRecordInfo.setFlowStatus(WXOneRoundFlowStatus.StartRecord);
    // The row is written off the caller's thread, so a selectByRoundId issued right after this
    // call may not see it yet.
    ioThreadPoolExecutor.execute(() -> {
      gameRecordDbDao.insertOrUpdate(gameRecordInfo);
      AwesomeReportUtil.report(OP_ID_START_RECORD, COMMON_SUCCESS_CODE, "", roundId);
    });

    // The handler is created lazily on the main looper, so the protect task runs on the main
    // thread.
    if (handler == null) {
      this.handler = new Handler(mApplicationContext.getMainLooper());
    }

    // 只保护录制10分钟
    this.handler.postDelayed(protectStopRunnable, 600000L);
    // Closes any event writer still open before the new round starts.
    closeEventWriter();
  }

  /**
   * 停止录屏
   *
   * @param roundId
   */
  public void onRecordEnd(String roundId, String videoPath, long stopTime) {
    // Clearing currentRoundId first makes recordAwesomeGameEvent ignore events that arrive after
    // this point.
    reset();

    // Removing the cached entries hands them to this method and frees the maps, whichever branch
    // returns below.
    List<String> recordEventList = recordEventMap.remove(roundId);
    JSONArray recordEventInfoArray = recordEventInfoMap.remove(roundId);
    // A round with no events is not worth uploading, so its files and row are deleted in the
    // background.
    if (Utils.isNullOrEmpty(recordEventList)) {
      Log.e(TAG, "onRecordEnd recordEventList is empty delete all");
      deleteFileAndDbAsync(roundId);
      AwesomeReportUtil.report(OP_ID_RECORD, RECORD_ERROR_NO_EVENT, "recordEvent is empty", roundId);

      return;
    }

    // Events are joined one per line; with entries a and b the payload is "a\nb\n", the round_info
    // line coming first.
    List<String> recordEvents = new ArrayList<>(recordEventList);
    StringBuilder eventRawData = new StringBuilder();
    for (String event : recordEvents) {
      eventRawData.append(event).append("\n");
    }
    recordEvents.clear();

    // This check comes after the event lookup, so an empty id simply finds no events and returns
    // through the branch above first.
    if (TextUtils.isEmpty(roundId)) {
      Log.e(TAG, "onRecordEnd roundId is null");
      AwesomeReportUtil.report(OP_ID_RECORD, 106, "onRecordEnd roundId is null", roundId);
      return;
    }

    // A missing video file ends the flow here; its row stays at StartRecord until
    // checkLocalVideoStatus or clearExpiredVideo removes it.
    if (!Utils.fileExists(videoPath)) {
      AwesomeReportUtil.report(OP_ID_RECORD, -2, "onRecordEnd video file not exist", roundId);
      return;
    }

    //上报录屏耗时
    long recordCostTimeMs = System.currentTimeMillis() - stopTime;
    // costTime is measured from the caller's stopTime to now, so it covers the gap between
    // stopping capture and this callback.
    JSONObject extraData = new JSONObject();
    try {
      extraData.put("costTime", recordCostTimeMs);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    AwesomeReportUtil.report(OP_ID_RECORD, COMMON_SUCCESS_CODE, "", roundId, extraData.toString());

    // Everything below reads and writes the database and files, so it runs on the pool.
    ioThreadPoolExecutor.execute(() -> {
      final GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
      if (gameRecordInfo != null) {
        gameRecordInfo.setFlowStatus(WXOneRoundFlowStatus.EndRecord);

        GameVideoInfoModel infoModel = new GameVideoInfoModel();
        infoModel.setLocalFilePath(videoPath);

        // The size stored here is what the daily, total and single-video limits later compare
        // against.
        long videoSize = (new File(videoPath)).length();
        gameRecordInfo.setAllVideoSize(videoSize);

        List<GameVideoInfoModel> videoInfoModels = new ArrayList<>();
        videoInfoModels.add(infoModel);
        gameRecordInfo.setGameVideoInfoList(videoInfoModels);

        gameRecordDbDao.insertOrUpdate(gameRecordInfo);

        Log.d(TAG, "本局录制大小:%d ", gameRecordInfo.getAllVideoSize());
      }

      // test环境不执行 event 和 video的上传
      if (WXGameDataCenter.getInstance().isAwesomeAutoTest()) {
        Log.i(TAG, "current isAwesomeAutoTest will not upload event and video");
        return;
      }

      // The relative-time index is saved to disk so reportVideoUpload can read it back after the
      // in-memory maps are gone.
      if (recordEventInfoArray != null && gameRecordInfo != null) {
        //存到本地
        writeEventInfoToLocal(recordEventInfoArray, gameRecordInfo.getPathDir());
      }

      // Storage limits are enforced before each event upload, so older low-score rounds may be
      // deleted to make room for this one.
      checkVideoCacheLimit();

      UploadUtil uploadUtil = new UploadUtil();
      // Upload type 2 with no file path sends the joined event text itself; uploadVideo uses type
      // 1 with the video path.
      uploadUtil.upload(mApplicationContext, WXGameDataCenter.getInstance().getAppId(), "",
              2, eventRawData.toString(),
              new UploadUtil.UploadListener() {
                @Override
                public void onSuccess(String videoCosUrl) {
                  // On success the round moves on to the server analysis step; on failure the
                  // whole round is deleted.
                  handleEventUploaded(roundId, videoCosUrl);
                  AwesomeReportUtil.report(OP_ID_UPLOAD_EVENT, COMMON_SUCCESS_CODE, "", roundId);
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                  Log.e(TAG, "Upload event onFailed" + errMsg);
                  deleteFileAndDb(roundId);
                  AwesomeReportUtil.report(OP_ID_UPLOAD_EVENT, errCode, errMsg, roundId);
                }
              });
    });
  }

  /**
   * 录屏被打断回调
   */
  public void onRecordInterrupted(String errMsg) {
    // The id is captured before reset clears the field, because the pool task runs later.
    final String roundId = this.currentRoundId;
    // Reporting and deletion run off the caller's thread; the cached event maps are cleared
    // synchronously below.
    ioThreadPoolExecutor.execute(() -> {
      AwesomeReportUtil.report(OP_ID_RECORD_INTERRUPT, COMMON_SUCCESS_CODE, errMsg, roundId);

      deleteFileAndDb(roundId);
    });

    reset();
    // The round's cached events go with it, as at a normal end.
    recordEventMap.remove(roundId);
    recordEventInfoMap.remove(roundId);
    // The writer is closed here so an interrupted round leaves no open file handle.
    closeEventWriter();
  }

  /**
   * 记录触发的event事件
   *
   * @param eventId
   * @param eventDetail
   */
  public void recordAwesomeGameEvent(int eventId, String eventDetail) {
    // Events outside a recording are dropped; currentRoundId is empty before the first start and
    // after any end or interrupt.
    if (TextUtils.isEmpty(this.currentRoundId)) {
      return;
    }

    long nowTime = System.currentTimeMillis();

    // The lists are taken out, changed and put back below; this read-modify-write assumes events
    // for a round are recorded from one thread at a time.
    JSONArray recordEventInfoArray = recordEventInfoMap.get(currentRoundId);
    if (recordEventInfoArray == null) {
      recordEventInfoArray = new JSONArray();
    }

    List<String> recordEvents = recordEventMap.get(currentRoundId);
    if (recordEvents == null) {
      recordEvents = new ArrayList<>();
    }

    // The uuid joins round id, event id and the absolute time, so two events with the same id in
    // the same millisecond would share it.
    String eventUuid = currentRoundId + "-" + eventId + "-" + nowTime;
    // Offset from record start, e.g. start at 1000 ms and event at 4500 ms give event_time 3500.
    long recordEventTime = nowTime - startRecordTimestampMs;

    //event 事件对象
    JSONObject eventObject = new JSONObject();
    // A JSONException from any put leaves eventObject partly filled, and it is still appended
    // below.
    try {
      eventObject.put("game_uid", WXGameDataCenter.getInstance().getWxGameUserInfo().game_user_id);
      eventObject.put("event_time", recordEventTime);
      eventObject.put("event_uuid", eventUuid);
      eventObject.put("event_detail", eventDetail);
      eventObject.put("game_id", currentRoundId);
      eventObject.put("event_id", eventId);

      //event 索引对象
      JSONObject eventInfoObject = new JSONObject();
      eventInfoObject.put("event_uuid", eventUuid);
      eventInfoObject.put("relative_time", recordEventTime);
      // The index entry pairs the uuid with the same relative time and is what later goes into
      // eventInfo.json.
      recordEventInfoArray.put(eventInfoObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    //round_info 对象
    if (recordEvents.isEmpty()) {
      // The round header is added only when the list is empty, so it is always the first line of
      // the event payload.
      JSONObject roundInfoObject = new JSONObject();
      try {
        roundInfoObject.put("game_version", WXGameDataCenter.getInstance().getGameVersion());
        roundInfoObject.put("sdk_version", WXGameDataCenter.getInstance().getSdkVersion());
        roundInfoObject.put("round_start_time", startRecordTimestampMs);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      recordEvents.add(roundInfoObject.toString());
    }

    // Putting the lists back covers the first event of a round, when they were new and not yet in
    // the maps.
    recordEvents.add(eventObject.toString());
    recordEventMap.put(currentRoundId, recordEvents);
    recordEventInfoMap.put(currentRoundId, recordEventInfoArray);
  }

  /**
   * 开始往event文件中写入注入的event数据
   *
   * @param json
   * @param roundId
   */
  private String startWriteEventToLocal(List<String> json, String roundId) {
    final GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
    if (gameRecordInfo == null) {
      return null;
    }

    String pathDir = gameRecordInfo.getPathDir();
    String pathName = null;
    if (Utils.fileExists(pathDir)) {
      pathName = pathDir + "/event.json";
    } else {
      return null;
    }

    try {
      if (this.gameEventFileWriter == null) {
        this.gameEventFileWriter = new FileWriter(pathName);
      }
      for (String s : json) {
        gameEventFileWriter.write(s + "\n");
      }

    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, e.getMessage());
    }

    return pathName;
  }

  /**
   * 将event点击事件的相对时间戳存入本地
   *
   * @param json
   * @param pathDir
   */
  private String writeEventInfoToLocal(JSONArray json, String pathDir) {
    // Returns the written file's path, or null when the round directory is gone; an existing file
    // is overwritten.
    String pathName = null;
    if (Utils.fileExists(pathDir)) {
      pathName = pathDir + FILENAME_EVENT_INFO_JSON;
    } else {
      return null;
    }

    FileWriter fileWriter = null;
    try {
      // The whole array is written as one JSON string; a write failure is logged and the path is
      // still returned.
      fileWriter = new FileWriter(pathName);
      fileWriter.write(json.toString());
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, e.getMessage());
    } finally {
      try {
        if (fileWriter != null) {
          fileWriter.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return pathName;
  }

  /**
   * 读取本地event时间戳文件
   *
   * @param pathDir
   * @return
   */
  private String readLocalEventInfo(String pathDir) {
    // Returns null when the directory or file is missing or reading fails, and reportVideoUpload
    // passes that null on.
    String pathName = pathDir + FILENAME_EVENT_INFO_JSON;
    File file = new File(pathName);

    FileReader fileReader = null;
    String jsonStr = null;
    if (Utils.fileExists(pathDir) && Utils.fileExists(pathName)) {

      try {
        fileReader = new FileReader(file);
        // The buffer is sized from the byte length and filled by one read call; for plain ASCII
        // JSON, characters and bytes match one to one.
        char[] chars = new char[(int) file.length()];
        fileReader.read(chars);
        jsonStr = new String(chars);
      } catch (IOException e) {
        e.printStackTrace();
        Log.e(TAG, e.getMessage());
      } finally {
        try {
          if (fileReader != null) {
            fileReader.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return jsonStr;
  }

  /**
   * 关闭游戏动作记录FileWriter
   */
  private void closeEventWriter() {
    // The field is cleared only after a successful close; if close throws, the writer reference
    // stays set.
    if (this.gameEventFileWriter != null) {
      try {
        gameEventFileWriter.close();
        this.gameEventFileWriter = null;
      } catch (IOException e) {
        e.printStackTrace();
        Log.e(TAG, "closeEventWriter error msg = %s", e.getMessage());
      }
    }
  }

  /**
   * Quietly does nothing for an empty id or a round with no row, so callers can invoke it more
   * than once for the same round.
   */
  void deleteFileAndDb(String roundId) {
    if (TextUtils.isEmpty(roundId)) {
      return;
    }

    final GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
    if (gameRecordInfo == null) {
      return;
    }

    // Files are deleted before the row, so the directory path is still known when deletion starts.
    Utils.deleteAll(gameRecordInfo.getPathDir());

    gameRecordDbDao.deleteByRoundId(roundId);
  }

  /**
   * Used where the caller should not block on disk and database work.
   */
  private void deleteFileAndDbAsync(String roundId) {
    ioThreadPoolExecutor.execute(() -> deleteFileAndDb(roundId));
  }

  /**
   * 重置内部参数
   */
  private void reset() {
    // Removing the protect task here keeps a finished or interrupted recording from being reported
    // as interrupted 10 minutes later.
    currentRoundId = "";
    if (handler != null) {
      handler.removeCallbacks(protectStopRunnable);
    }
  }

  /**
   * 上传event完成，后续处理视频上传
   * 流程记录：2->3
   */
  void handleEventUploaded(String roundId, String videoCosUrl) {
    // A missing row means the round was already removed, so any leftover files are deleted as
    // well.
    final GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
    if (gameRecordInfo == null) {
      deleteFileAndDbAsync(roundId);
      Log.e(TAG, "handleEventUploaded gameRecordInfo IS NULL");
      return;
    }

    //event 上传成功，状态设置为3
    gameRecordInfo.setFlowStatus(WXOneRoundFlowStatus.EventsUploaded);
    // The event address is stored so a later retry from the status query, which passes no address,
    // can reuse it.
    gameRecordInfo.setEventCosPath(videoCosUrl);
    gameRecordDbDao.insertOrUpdate(gameRecordInfo);
    // The start time is read back from the row, so the server gets the value stored when recording
    // began.
    reportEventUploaded(roundId, videoCosUrl, gameRecordInfo.getStartRecordTimeMs());
  }


  private void reportEventUploaded(String roundId, String videoCosUrl, long startTimeMs) {
    // Status 1 is what the server is sent for the event-upload step; checkLocalVideoStatus sends
    // the same code for rounds still at that step.
    WxGameRoundInfo wxGameRoundInfo = new WxGameRoundInfo(roundId, 1);
    CgiReportEventUpload cgiReportEventUpload = new CgiReportEventUpload();
    cgiReportEventUpload.reportEventUpload(WXGameDataCenter.getInstance().getWxGameUserInfo(), wxGameRoundInfo,
            videoCosUrl, startTimeMs, new CgiReportEventUpload.CgiReportEventUploadCallback() {
              @Override
              public void onFailed(String errMsg) {
                // A request failure is treated as server status 5, so it feeds the same limited
                // retry path as an explicit retry answer.
                handleEventResp(5, 0, roundId, videoCosUrl);
                Log.e(TAG, errMsg);
                AwesomeReportUtil.report(OP_ID_ANALYSING_EVENT, COMMON_HTTP_ERROR, errMsg, roundId);
              }

              @Override
              public void onSuccess(WxGameRoundInfo info, List<String> roundIdForVideoUpload) {
                // The server may answer for a different round id than the one sent, and
                // handleNextStatus acts on the returned id.
                handleEventResp(info.round_status, info.score, info.round_id, videoCosUrl);
                // The server can also ask for videos of other stored rounds, which are queued
                // here.
                handleVideoNeedUpload(roundIdForVideoUpload);
              }
            });
  }

  private void handleEventResp(int nextStatus, int score, String roundId,
                               String videoCosUrl) {
    // Status handling touches the database and may start an upload, so it is moved onto the pool.
    ioThreadPoolExecutor.execute(() -> handleNextStatus(nextStatus, score, roundId, videoCosUrl, false));
  }


  /**
   * Runs on the callback's thread and queries the database once for each listed round.
   */
  private void handleVideoNeedUpload(List<String> roundIdForVideoUpload) {
    if (Utils.isNullOrEmpty(roundIdForVideoUpload)) {
      return;
    }

    Log.d(TAG, "handleVideoNeedUpload 包含了额外上传字段");
    final List<String> uploadList = new ArrayList<>();
    for (String roundId : roundIdForVideoUpload) {
      Log.i(TAG, "handleVideoNeedUpload roundId = %s", roundId);

      // Rounds the server names but that were already deleted locally are skipped.
      GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
      if (gameRecordInfo == null) {
        continue;
      }

      //数据库中存在roundId，并且不处于正在和已经上传的状态，才加入上传列表
      if (gameRecordInfo.getFlowStatus() != WXOneRoundFlowStatus.VideoUploading
              && gameRecordInfo.getFlowStatus() != WXOneRoundFlowStatus.VideoUploaded) {

        //如果数据库存在，并且处于待上传状态，就直接上传
        gameRecordDbDao.updateStatus(roundId, WXOneRoundFlowStatus.NeedUploadVideo);
        // Clearing the retry count means a later status 5 for this round starts counting again
        // from zero.
        uploadRetryMap.remove(roundId);
        AwesomeReportUtil.report(OP_ID_HIT_UPLOAD, COMMON_SUCCESS_CODE, "", roundId);

        // Only rounds that passed the status check go to the queue, so one already uploading is
        // not queued twice.
        uploadList.add(roundId);
      }
    }

    // The upload manager is not called when nothing qualified.
    if (Utils.isNullOrEmpty(uploadList)) {
      return;
    }
    //把roundId加入队列，逐个上传视频
    VideoUploadManager.getInstance(mApplicationContext).addTasks(uploadList);
  }

  /**
   * isQueryCgi is true only when called from checkLocalVideoStatus, where videoCosUrl is null.
   */
  void handleNextStatus(int nextStatus, int score, String roundId,
                        String videoCosUrl, boolean isQueryCgi) {
    Log.i(TAG, "handleNextStatus nextStatus %d roundId = %s", nextStatus, roundId);
    // The server's status chooses between upload (3), delete (2), wait list (4), retry (5); any
    // other value deletes the round.
    switch (nextStatus) {
      case 3:
        //待上传视频状态，标记为待上传
        gameRecordDbDao.updateStatusAndScore(roundId, WXOneRoundFlowStatus.NeedUploadVideo, score);
        // The score is saved with the status so deleteVideoByStorageLimit can rank this round if
        // it later lands in the wait list.
        uploadRetryMap.remove(roundId);
        // No listener is passed, so the outcome shows only in reports and the database row.
        tryUploadVideo(roundId, null);
        AwesomeReportUtil.report(OP_ID_HIT_UPLOAD, COMMON_SUCCESS_CODE, "", roundId);
        break;
      case 2:
        //视频已经上传状态，删除本地视频
        if (isQueryCgi) {
          // A delete answer for a round already uploading or uploaded locally is reported
          // separately before the normal deletion.
          GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
          if (gameRecordInfo != null) {
            if (gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.VideoUploading
                    || gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.VideoUploaded) {
              AwesomeReportUtil.report(OP_ID_DELETE_BY_CHECK_STATUS, COMMON_SUCCESS_CODE, "", roundId);
            }
          }
        }
        // Deletion also clears any retry count for this round.
        deleteAndReport(roundId);
        break;
      // The round stays on disk as a wait-list candidate, ranked by this score.
      case 4:
        //放入本地视频等待列表
        changeStatusToWaitInList(roundId, score);
        break;
      case 5:
        //重新查询状态，记录重试次数
        int retryTime = 0;
        // Up to five re-reports follow: counts 0 to 4 each send a new request and increase the
        // count, and the sixth status 5 ends the retries.
        if (uploadRetryMap.get(roundId) != null) {
          retryTime = uploadRetryMap.get(roundId);
        }

        // The row is marked EventAnalysing only on the first retry, so checkLocalVideoStatus can
        // pick it up if the app stops mid-retry.
        if (retryTime == 0) {
          //标记为已进入event重上传
          gameRecordDbDao.updateStatus(roundId, WXOneRoundFlowStatus.EventAnalysing);
        }

        // Each retry calls reportEventUploaded again, whose failure or status-5 answer comes back
        // here.
        if (retryTime < 5) {
          Log.i(TAG, "retry get nextStatus %d roundId = %s retryCnt = %d", nextStatus, roundId, retryTime);
          GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
          if (gameRecordInfo != null) {
            // The status query hands no event address; the row holds the one stored at upload.
            reportEventUploaded(roundId, videoCosUrl != null ? videoCosUrl : gameRecordInfo.getEventCosPath(),
                    gameRecordInfo.getStartRecordTimeMs());
            // The count rises only when the row exists, so a round deleted mid-retry stops the
            // retries without reaching the limit.
            retryTime++;
            uploadRetryMap.put(roundId, retryTime);
          }
        } else {
          //超过重试次数，默认放入本地视频等待列表
          uploadRetryMap.remove(roundId);
          Log.e(TAG, "handleNextStatus nextStatus %d roundId = %s reach max retry cnt", nextStatus, roundId);
          // After the last retry the round goes to the wait list with score 0, which puts it first
          // in line when the storage limit removes rounds.
          changeStatusToWaitInList(roundId, 0);
          AwesomeReportUtil.report(OP_ID_ANALYSING_EVENT, ANALYSING_TIME_OUT, "request reach max retry cnt", roundId);
        }
        break;
      default:
        // Unknown statuses are treated like a delete answer, including the removal report.
        deleteAndReport(roundId);
        break;
    }
  }


  /**
   * 删除本地文件和数据库记录并上报
   */
  private void deleteAndReport(String roundId) {
    // The retry count goes with the round so a reused id would start fresh.
    uploadRetryMap.remove(roundId);
    deleteFileAndDb(roundId);
    AwesomeReportUtil.report(OP_ID_FINISH_DELETE, COMMON_SUCCESS_CODE, "", roundId);
  }

  /**
   * 滑过：标记为本地视频等待列表，存在本地，存入本地等待列表
   *
   * @param roundId
   */
  private void changeStatusToWaitInList(String roundId, int score) {
    //更新数据库标记为locatVideoWaitUpload
    gameRecordDbDao.updateStatusAndScore(roundId, WXOneRoundFlowStatus.WaitInList, score);

    // 仅在当日修改 保存当日存储空间
    GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
    // Today's recorded size grows only for rounds recorded today; for a 30 MB round started today
    // and 100 MB stored so far, the new total is 130 MB.
    if (gameRecordInfo != null
        // 在当前日
        && TextUtils.equals(Utils.getTodayDateStr(), Utils.getDateStr(gameRecordInfo.getStartRecordTimeMs()))) {
      long todayUploadSizeBytes = gameRecordInfo.getAllVideoSize()
          + AwesomeSpManager.getInstance(mApplicationContext).getTodayRecordSize();
      AwesomeSpManager.getInstance(mApplicationContext).saveTodayRecordSize(todayUploadSizeBytes);
    }
  }

  /**
   * @param roundId
   * 失败时回调的错误码：-2 数据库无数据，-3 视频信息列表为空，-4 流控，
   * -5 本地视频不存在，-6 视频正在上传，-7 视频已经上传
   */
  public void tryUploadVideo(String roundId, UploadUtil.UploadListener uploadSynListener) {
    // Each failure path returns the code listed in the method comment to the optional listener,
    // checked in this order.
    final GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
    if (gameRecordInfo == null) {
      Log.e(TAG, "uploadVideo db not exist roundId = %s", roundId);
      //上报db没有该roundId
      AwesomeReportUtil.report(OP_ID_UPLOAD_VIDEO, -2, "round in db not exist", roundId);
      if (uploadSynListener != null) {
        uploadSynListener.onFailed(-2, "round in db not exist");
      }
      return;
    }

    // Network limits are checked before the video list and file checks.
    if (isInterceptedVideoUpload(gameRecordInfo)) {
      if (uploadSynListener != null) {
        uploadSynListener.onFailed(-4, "upload intercepted by net limit");
      }
      return;
    }

    // A row without a video entry cannot be uploaded, so the round is removed.
    if (Utils.isNullOrEmpty(gameRecordInfo.getGameVideoInfoList())) {
      deleteFileAndDb(roundId);
      Log.e(TAG, "uploadVideo getGameVideoInfoList isNullOrEmpty roundId = %s", roundId);

      if (uploadSynListener != null) {
        uploadSynListener.onFailed(-3, "getGameVideoInfoList isNullOrEmpty");
      }
      return;
    }

    // Only the first video entry is used, matching onRecordEnd, which stores exactly one.
    String videoPath = gameRecordInfo.getGameVideoInfoList().get(0).getLocalFilePath();
    if (!Utils.fileExists(videoPath)) {
      deleteFileAndDb(roundId);
      Log.e(TAG, "uploadVideo file not Exists videoPath = %s ,roundId = %s", videoPath, roundId);
      //上报文件不存在
      AwesomeReportUtil.report(OP_ID_UPLOAD_VIDEO, -1, "file not exist", roundId);

      if (uploadSynListener != null) {
        uploadSynListener.onFailed(-5, "video file not Exists");
      }
      return;
    }

    // 本地视频状态正在上传COS  防止多线程重复上传
    if (gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.VideoUploading) {
      // The VideoUploading status set in uploadVideo keeps a second caller from starting the same
      // upload.
      if (uploadSynListener != null) {
        uploadSynListener.onFailed(-6, "video is uploading");
      }
      return;
    }

    // 本地视频状态已经上传cos
    if (gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.VideoUploaded) {
      if (uploadSynListener != null) {
        uploadSynListener.onFailed(-7, "video is Uploaded");
      }
      return;
    }
    // The size passed on is the one stored at record end, not a fresh read of the file.
    uploadVideo(roundId, videoPath, gameRecordInfo.getAllVideoSize(), uploadSynListener);
  }

  /**
   * 上传本地视频
   *
   * @param roundId
   * @param videoPath
   * @param videoSizeBytes
   * @param uploadListener
   */
  public void uploadVideo(String roundId, String videoPath, long videoSizeBytes,
                          UploadUtil.UploadListener uploadListener) {
    // The status is set before the upload starts; a failed upload leaves the row at
    // VideoUploading, and checkLocalVideoStatus later sends such rows to the server query with
    // status 3.
    gameRecordDbDao.updateStatus(roundId, WXOneRoundFlowStatus.VideoUploading);

    Log.d(TAG, "uploadVideo  roundId = %s 当前上传视频大小Bytes = %d", roundId, videoSizeBytes);

    UploadUtil uploadUtil = new UploadUtil();
    // Upload type 1 with a file path and empty data sends the video file itself.
    uploadUtil.upload(mApplicationContext, WXGameDataCenter.getInstance().getAppId(), videoPath,
            1, "", new UploadUtil.UploadListener() {
              @Override
              public void onSuccess(String videoCosPath) {
                // handleVideoUploaded runs before the caller's listener hears of success, so the
                // database row is updated first.
                handleVideoUploaded(roundId, videoCosPath);
                AwesomeReportUtil.report(OP_ID_UPLOAD_VIDEO, COMMON_SUCCESS_CODE, "", roundId);

                if (uploadListener != null) {
                  uploadListener.onSuccess(videoCosPath);
                }
              }

              @Override
              public void onFailed(int errCode, String errMsg) {
                Log.e(TAG, "Upload video onFailed " + errMsg);

                // Only failures are reported here; the row itself is not changed.
                AwesomeReportUtil.report(OP_ID_UPLOAD_VIDEO, errCode, errMsg, roundId);

                if (uploadListener != null) {
                  uploadListener.onFailed(errCode, errMsg);
                }
              }
            });
  }

  /**
   * Returns true when the upload must not start; every limit of -1 disables that check, and limits
   * are in megabytes, turned into bytes with 1048576.
   */
  private boolean isInterceptedVideoUpload(GameRecordInfo gameRecordInfo) {
    String roundId = gameRecordInfo.getRoundId();
    // 是否wifi上传上限拦截
    boolean isWifiState = NetworkUtil.isWifiState(mApplicationContext);
    // Over wifi, a video above the single limit is deleted, e.g. a limit of 50 gives 52428800
    // bytes and a 60 MB video is removed.
    if (isWifiState) {
      // 单个视频上传
      if (WXGameDataCenter.getInstance().getConfigModel().getWifiSingleVideoUploadLimit()
          != -1
          &&
          gameRecordInfo.getAllVideoSize() > WXGameDataCenter.getInstance().getConfigModel().getWifiSingleVideoUploadLimit()
              * 1048576L) {
        Log.w(TAG, "Intercept And delete uploadVideo in wifi roundId = %s  videoSize = %d , wifiSingleLimit = %d", roundId
            , gameRecordInfo.getAllVideoSize(), WXGameDataCenter.getInstance().getConfigModel().getWifiSingleVideoUploadLimit());

        deleteFileAndDb(roundId);
        AwesomeReportUtil.report(OP_ID_DELETE_BY_SINGLE_WIFI_LIMIT, ERROR_CODE_SINGLE_SIZE_LIMIT, "", roundId);
        return true;
      }

    } else {
      // 单个上传
      if (WXGameDataCenter.getInstance().getConfigModel().getNonWifiSingleVideoUploadLimit()
              != -1 &&
              gameRecordInfo.getAllVideoSize() > WXGameDataCenter.getInstance().getConfigModel().getNonWifiSingleVideoUploadLimit() * 1048576L) {
        Log.w(TAG, "Intercept uploadVideo in non wifi roundId = %s  videoSize = %d , Limit = %d", roundId
                , gameRecordInfo.getAllVideoSize(), WXGameDataCenter.getInstance().getConfigModel().getNonWifiSingleVideoUploadLimit());
        // Over a non-wifi network an oversized video is only held back, not deleted, so it can
        // still go later over wifi.
        AwesomeReportUtil.report(OP_ID_LIMIT_BY_NON_WIFI, ERROR_CODE_SINGLE_SIZE_LIMIT, "", roundId);
        return true;
      }

    }

    // wifi/4g 每日上传上限
    long todayUploadSizeBytes = AwesomeSpManager.getInstance(mApplicationContext).getTodayUploadSize();
    // The daily check looks only at bytes already uploaded today; this video's own size is not
    // added.
    if (isWifiState) {
      // Once today's total is above the limit, every later upload over this network type is held
      // back.
      if (WXGameDataCenter.getInstance().getConfigModel().getWifiDailyUploadLimit()
          != -1 && todayUploadSizeBytes
          > WXGameDataCenter.getInstance().getConfigModel().getWifiDailyUploadLimit() * 1048576L) {
        Log.w(TAG, "Intercept uploadVideo in wifi roundId = %s  videoSize = %d , WifiDailyUploadLimit = %d todayUploadedSize = %d", roundId
            , gameRecordInfo.getAllVideoSize(), WXGameDataCenter.getInstance().getConfigModel().getWifiDailyUploadLimit(), todayUploadSizeBytes);

        AwesomeReportUtil.report(OP_ID_LIMIT_BY_WIFI, ERROR_CODE_DAILY_SIZE_LIMIT, "", roundId);
        return true;
      }
    } else {
      if (WXGameDataCenter.getInstance().getConfigModel().getNonWifiDailyUploadLimit()
              != -1 && todayUploadSizeBytes
              > WXGameDataCenter.getInstance().getConfigModel().getNonWifiDailyUploadLimit() * 1048576L) {
        Log.w(TAG, "Intercept uploadVideo in non wifi roundId = %s  videoSize = %d , NonWifiDailyUploadLimit = %d todayUploadedSize = %d", roundId
                , gameRecordInfo.getAllVideoSize(), WXGameDataCenter.getInstance().getConfigModel().getNonWifiDailyUploadLimit(), todayUploadSizeBytes);
        AwesomeReportUtil.report(OP_ID_LIMIT_BY_NON_WIFI, ERROR_CODE_DAILY_SIZE_LIMIT, "", roundId);
        return true;
      }
    }
    // No limit hit, so tryUploadVideo goes on to its remaining checks.
    return false;
  }

  /**
   * 处理视频已经上传完成，更新状态并通知server
   *
   * @param roundId
   * @param videoCosUrl
   */
  private void handleVideoUploaded(String roundId, String videoCosUrl) {
    //判断上传是否出错
    if (TextUtils.isEmpty(videoCosUrl)) {
      // An empty address means the upload produced nothing usable, so the round is dropped.
      deleteFileAndDb(roundId);
      Log.e(TAG, "handleVideoUploaded videoCosUrl IS NULL");
      return;
    }

    // The row may have been deleted while the upload ran, e.g. by a storage-limit cleanup.
    final GameRecordInfo gameRecordInfo = gameRecordDbDao.selectByRoundId(roundId);
    if (gameRecordInfo == null) {
      deleteFileAndDb(roundId);
      Log.e(TAG, "handleVideoUploaded gameRecordInfo IS NULL");
      return;
    }

    if (Utils.isNullOrEmpty(gameRecordInfo.getGameVideoInfoList())) {
      deleteFileAndDb(roundId);
      Log.e(TAG, "handleVideoUploaded getGameVideoInfoList isNullOrEmpty roundId = %s", roundId);
      return;
    }

    //更新上传完状态
    gameRecordInfo.setFlowStatus(WXOneRoundFlowStatus.VideoUploaded);
    // The address is stored on the video entry; checkLocalVideoStatus re-reports VideoUploaded
    // rows that have it.
    final GameVideoInfoModel gameVideoInfoModel = gameRecordInfo.getGameVideoInfoList().get(0);
    gameVideoInfoModel.setUploadState(WXVideoUploadState.SUCCESS);
    gameVideoInfoModel.setCosPath(videoCosUrl);
    // The row is saved as uploaded before the server call, so a failed report can be repeated
    // without uploading again.
    gameRecordDbDao.insertOrUpdate(gameRecordInfo);

    //记录当日上传视频大小
    long todayUploadSizeBytes = gameRecordInfo.getAllVideoSize()
        + AwesomeSpManager.getInstance(mApplicationContext).getTodayUploadSize();
    // This running total is what the daily upload limit in isInterceptedVideoUpload checks.
    AwesomeSpManager.getInstance(mApplicationContext).saveTodayUploadSize(todayUploadSizeBytes);

    //告诉server已经上传成功了
    reportVideoUpload(roundId, videoCosUrl, gameRecordInfo.getPathDir());
  }

  /**
   * Sends the video address and the saved event index for a round; files and row are removed only
   * after the server accepts it.
   */
  private void reportVideoUpload(String roundId, String videoCosUrl, String pathDir) {
    // The index is null if eventInfo.json was never written or has gone, and it is sent as null.
    String jsonArrStr = readLocalEventInfo(pathDir);

    CgiReportVideoUpload cgiReportVideoUpload = new CgiReportVideoUpload();
    // Status 3 is what the server is sent for the video step.
    cgiReportVideoUpload.reportVideoUpload(WXGameDataCenter.getInstance().getWxGameUserInfo(),
            new WxGameRoundInfo(roundId, 3), videoCosUrl, jsonArrStr,

            new CgiReportVideoUpload.CgiReportVideoUploadCallback() {
              @Override
              public void onFailed(String errMsg) {
                // On failure the row stays at VideoUploaded with its address, so
                // checkLocalVideoStatus will try the report again.
                Log.e(TAG, "CgiReportVideoUpload onFailed " + errMsg);

                AwesomeReportUtil.report(OP_ID_UPLOADED_VIDEO, COMMON_HTTP_ERROR, errMsg, roundId);
              }

              @Override
              public void onSuccess() {
                Log.i(TAG, "CgiReportVideoUpload Success delete local file and db ");

                AwesomeReportUtil.report(OP_ID_FINISH_UPLOAD, COMMON_SUCCESS_CODE, "", roundId);

                // Server acceptance is the last step, so local copies are no longer needed.
                deleteFileAndDb(roundId);
              }
            });
  }

  /**
   * 检查视频缓存大小是否溢出
   */
  private void checkVideoCacheLimit() {
    //检查今日录制视频是否超出每日限制总存储大小
    long todayRecordSizeBytes = WXGameDataCenter.getInstance().getConfigModel().getDailyStorageLimit()
        * 1048576L;
    // Both checks take config values in megabytes, multiplied by 1048576 to get bytes.
    long todayRecordSize = AwesomeSpManager.getInstance(mApplicationContext).getTodayRecordSize();
    Log.d(TAG, "今日录制大小:%d , 今日限制大小:%d ", todayRecordSize, todayRecordSizeBytes);
    // Only when today's recorded size is over the daily limit is the wait list trimmed and the
    // daily counter rewritten.
    if (todayRecordSize > todayRecordSizeBytes) {
      deleteVideoByStorageLimit(todayRecordSizeBytes, todayRecordSize, true);
    }

    //检查本地录制视频是否超出总存储大小限制
    long queryAllVideoSize = gameRecordDbDao.queryTotalSizeBytes();
    // The total check uses the database's size sum for all rounds, not the daily counter.
    long localVideoStorageLimitBytes = WXGameDataCenter.getInstance().getConfigModel().getTotalStorageLimit()
        * 1048576L;
    Log.d(TAG, "本地录制存储大小:%d , 本地总量限制大小:%d ", queryAllVideoSize, localVideoStorageLimitBytes);
    // The two checks run one after the other, so one call can trim for both limits.
    if (queryAllVideoSize > localVideoStorageLimitBytes) {
      deleteVideoByStorageLimit(localVideoStorageLimitBytes, queryAllVideoSize, false);
    }
  }

  /**
   * 根据缓存大小配置，删除不必要的游戏录屏数据
   *
   * @param limitSizeBytes
   * @param totalSizeBytes
   */
  private boolean deleteVideoByStorageLimit(long limitSizeBytes, long totalSizeBytes, boolean isDailyLimit) {
    // Removes wait-list rounds with the lowest scores until the running total drops below the
    // limit; returns whether it did.
    Log.i(TAG, "deleteVideoForCapacity limitSizeBytes %d  totalSizeBytes %d isDailyLimit = %b", limitSizeBytes,
            totalSizeBytes, isDailyLimit);

    // Rows are read fresh, so rounds deleted by the daily pass are not counted again in the total
    // pass.
    List<GameRecordInfo> gameRecordInfoList = gameRecordDbDao.queryAll();

    // Ascending score order puts the least valuable rounds first; equal scores keep the database
    // order because List.sort is stable.
    gameRecordInfoList.sort(new Comparator<GameRecordInfo>() {
      @Override
      public int compare(GameRecordInfo o1, GameRecordInfo o2) {
        // Explicit comparisons avoid the sign errors a subtraction of scores could give.
        return o1.getScore() < o2.getScore() ? -1 : (o1.getScore() == o2.getScore() ? 0 : 1);
      }
    });

    // Example: limit 100, total 150, wait-list rounds of size 30 and 40 with the lowest scores;
    // after the first the total is 120, after the second 80, and the loop stops.
    for (int i = 0; i < gameRecordInfoList.size(); ++i) {
      GameRecordInfo gameRecordInfo = gameRecordInfoList.get(i);
      // Rounds in any other status are never deleted here, even if they are the largest.
      if (gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.WaitInList) {
        //遍历查找最低分
        totalSizeBytes -= gameRecordInfo.getAllVideoSize();
        Log.d(TAG, "遍历查找最低分 --- roundId %s，score ： %d ,createTime %d", gameRecordInfo.getRoundId(),
            gameRecordInfo.getScore(), gameRecordInfo.getStartRecordTimeMs());

        deleteFileAndDb(gameRecordInfo.getRoundId());
      }

      // The stop check runs on every row, so the loop ends as soon as the total is below the
      // limit.
      if (totalSizeBytes < limitSizeBytes) {
        break;
      }
    }

    // 清理后已低于限制
    if (totalSizeBytes < limitSizeBytes) {
      // Only the daily counter is rewritten; the total pass relies on the database sum, which the
      // deletions already lowered.
      if (isDailyLimit) {
        AwesomeSpManager.getInstance(mApplicationContext).saveTodayRecordSize(totalSizeBytes);
      }
      return true;
    }
    return false;
  }

  /**
   * Removes every stored round and its files without sending any report.
   */
  public void clearAllVideo() {
    List<GameRecordInfo> gameRecordInfoList = gameRecordDbDao.queryAll();
    if (Utils.isNullOrEmpty(gameRecordInfoList)) {
      return;
    }

    Log.i(TAG, "clearAllVideo in db and local file");
    // Files go first, then the row, as in deleteFileAndDb.
    for (GameRecordInfo gameRecordInfo : gameRecordInfoList) {
      Utils.deleteAll(gameRecordInfo.getPathDir());
      gameRecordDbDao.deleteByRoundId(gameRecordInfo.getRoundId());
    }
  }


  /**
   * 清理过期的视频：待上传超过7天，其他状态超过3天
   */
  public void clearExpiredVideo() {
    // Age is measured from the start time saved at record start, not from the last status change.
    List<GameRecordInfo> gameRecordInfos = gameRecordDbDao.queryAll();
    if (Utils.isNullOrEmpty(gameRecordInfos)) {
      return;
    }

    // 604800000 ms is 7 days and 259200000 ms is 3 days; rounds waiting to upload or uploading get
    // the longer time.
    for (GameRecordInfo gameRecordInfo : gameRecordInfos) {
      // 大于一周未上传，清理
      if ((gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.NeedUploadVideo
          || gameRecordInfo.getFlowStatus() == WXOneRoundFlowStatus.VideoUploading)
          && System.currentTimeMillis() - gameRecordInfo.getStartRecordTimeMs()
          > 604800000L) {
        // Only the 7-day case is reported; the 3-day branch deletes without a report.
        Utils.deleteAll(gameRecordInfo.getPathDir());
        Log.d(TAG, "clearExpiredVideo NeedUploadVideo roundId %s", gameRecordInfo.getRoundId());
        gameRecordDbDao.deleteByRoundId(gameRecordInfo.getRoundId());
        AwesomeReportUtil.report(OP_ID_DELETE_BY_MAX_KEEP_DAY, COMMON_SUCCESS_CODE, "", gameRecordInfo.getRoundId());
      } else if (gameRecordInfo.getFlowStatus() != WXOneRoundFlowStatus.NeedUploadVideo
          && gameRecordInfo.getFlowStatus() != WXOneRoundFlowStatus.VideoUploading
          && System.currentTimeMillis() - gameRecordInfo.getStartRecordTimeMs()
          > 259200000L) {
        // This branch covers every other status, including wait-list and uploaded rounds.
        Utils.deleteAll(gameRecordInfo.getPathDir());
        Log.d(TAG, "clearExpiredVideo WaitInList roundId %s", gameRecordInfo.getRoundId());
        gameRecordDbDao.deleteByRoundId(gameRecordInfo.getRoundId());
      }
    }
  }


  /**
   * Sets two fixed round ids to EventAnalysing with scores 70 and 80, then sorts all rows by score
   * and logs only the count.
   */
  public void updateScore() {
    gameRecordDbDao.updateStatusAndScore("ROUND638253515087324740", WXOneRoundFlowStatus.EventAnalysing, 70);
    gameRecordDbDao.updateStatusAndScore("ROUND638253557541639930", WXOneRoundFlowStatus.EventAnalysing, 80);

    List<GameRecordInfo> gameRecordInfoList = gameRecordDbDao.queryAll();
    gameRecordInfoList.sort(new Comparator<GameRecordInfo>() {
      @Override
      public int compare(GameRecordInfo o1, GameRecordInfo o2) {
        return o1.getScore() < o2.getScore() ? -1 : (o1.getScore() == o2.getScore() ? 0 : 1);
      }
    });

    Log.i(TAG, "updateScore size = " + gameRecordInfoList.size());
  }

  /**
   * Goes through all stored rounds on the pool: stale rows are deleted, rounds still in progress
   * are sent to the server query, and uploaded ones are reported again.
   */
  public void checkLocalVideoStatus() {
    ioThreadPoolExecutor.execute(() -> {
      List<GameRecordInfo> gameRecordInfoList = gameRecordDbDao.queryAll();
      if (Utils.isNullOrEmpty(gameRecordInfoList)) {
        Log.w(TAG, "checkLocalVideoStatus db have no record");
        return;
      }

      List<WxGameRoundInfo> listForQueryServer = new ArrayList<>();
      List<GameRecordInfo> listNeedReportVideo = new ArrayList<>();
      WxGameRoundInfo wxGameRoundInfo;
      for (GameRecordInfo gameRecordInfo : gameRecordInfoList) {
        wxGameRoundInfo = null;

        int currentFlowStatus = gameRecordInfo.getFlowStatus();

        // A missing round directory forces deletion whatever the stored status.
        boolean videoExist = Utils.fileExists(gameRecordInfo.getPathDir());
        if (!videoExist) {
          currentFlowStatus = WXOneRoundFlowStatus.NeedDelete;
        }

        // switch掉无用的状态
        switch (currentFlowStatus) {
          // Rounds that never reached the event upload or already finished are deleted.
          case WXOneRoundFlowStatus.StartRecord:
          case WXOneRoundFlowStatus.EndRecord:
          case WXOneRoundFlowStatus.NeedDelete:
          case WXOneRoundFlowStatus.AllFinish:
            deleteFileAndDb(gameRecordInfo.getRoundId());
            break;
          // Rounds still waiting on event analysis are asked for with status 1, the same code sent
          // by reportEventUploaded.
          case WXOneRoundFlowStatus.EventsUploaded:
          case WXOneRoundFlowStatus.EventAnalysing:
            wxGameRoundInfo = new WxGameRoundInfo(gameRecordInfo.getRoundId(), 1);
            break;
          // Rounds waiting to upload, or left at VideoUploading after a failed upload, are sent
          // with status 3 and their score.
          case WXOneRoundFlowStatus.NeedUploadVideo:
          case WXOneRoundFlowStatus.VideoUploading:
            wxGameRoundInfo = new WxGameRoundInfo(gameRecordInfo.getRoundId(), 3,
                    gameRecordInfo.getScore());
            break;
          // Wait-list rounds are sent with status 4 and their score, so the server can promote
          // them to upload.
          case WXOneRoundFlowStatus.WaitInList:
            wxGameRoundInfo = new WxGameRoundInfo(gameRecordInfo.getRoundId(), 4,
                    gameRecordInfo.getScore());
            break;
          // An uploaded row without a video entry or address is left as is.
          case WXOneRoundFlowStatus.VideoUploaded:
            if (Utils.isNullOrEmpty(gameRecordInfo.getGameVideoInfoList())) {
              break;
            }

            String videoCosPath = gameRecordInfo.getGameVideoInfoList().get(0).getCosPath();
            if (TextUtils.isEmpty(videoCosPath)) {
              break;
            }

            //如果已经上传的，就加入到需要上报列表
            listNeedReportVideo.add(gameRecordInfo);
            break;
          // Any status not handled above is deleted.
          default:
            deleteFileAndDb(gameRecordInfo.getRoundId());
            break;
        }
        // The variable is reset at the top of each pass, so only rounds from the query branches
        // are added.
        if (wxGameRoundInfo != null) {
          listForQueryServer.add(wxGameRoundInfo);
        }
      }

      // All pending rounds go in one request; a failed request is only logged and waits for the
      // next call.
      if (!Utils.isNullOrEmpty(listForQueryServer)) {
        Log.i(TAG, "checkLocalVideoStatus  listForQueryServer.size = " + listForQueryServer.size());
        CgiGetRoundStatus cgiGetRoundStatus = new CgiGetRoundStatus();
        cgiGetRoundStatus.getRoundStatus(WXGameDataCenter.getInstance().getWxGameUserInfo(), listForQueryServer,
                new CgiGetRoundStatus.CgiGetRoundStatusCallback() {
                  @Override
                  public void onFailed(String errMsg) {
                    Log.e(TAG, "CgiGetRoundStatus " + errMsg);
                  }

                  @Override
                  public void onSuccess(List<WxGameRoundInfo> roundInfoList) {
                    if (Utils.isNullOrEmpty(roundInfoList)) {
                      Log.w(TAG, "CgiGetRoundStatus roundInfoList is empty");
                      return;
                    }
                    Log.i(TAG, "CgiGetRoundStatus roundInfoList size = %d", roundInfoList.size());
                    for (WxGameRoundInfo wxGameRoundInfo : roundInfoList) {
                      // Each answer goes through handleNextStatus with a null address, so a retry
                      // falls back to the event address stored in the row.
                      handleNextStatus(wxGameRoundInfo.round_status, wxGameRoundInfo.score,
                              wxGameRoundInfo.round_id, null, true);
                    }
                  }
                });
      }


      // Re-reporting runs after the query is sent, without waiting for its answer.
      if (!Utils.isNullOrEmpty(listNeedReportVideo)) {
        for (GameRecordInfo gameRecordInfo : listNeedReportVideo) {
          //以下为防止异常崩溃
          if (Utils.isNullOrEmpty(gameRecordInfo.getGameVideoInfoList())) {
            continue;
          }

          // The list was filled only with rows that had an address, so these checks guard against
          // the row object changing in between.
          String videoCosPath = gameRecordInfo.getGameVideoInfoList().get(0).getCosPath();
          if (TextUtils.isEmpty(videoCosPath)) {
            continue;
          }

          //如果已经上传的，直接上报
          reportVideoUpload(gameRecordInfo.getRoundId(), videoCosPath, gameRecordInfo.getPathDir());
        }
      }
    });
  }

  /**
   * Lets other classes run their work on the same pool and its rejection handling.
   */
  public ThreadPoolExecutor getIoThreadPoolExecutor() {
    return this.ioThreadPoolExecutor;
  }

  /**
   * wifi状态下缓存视频上传
   */
  public void retryUploadVideoInWifi() {
    // Queues every round waiting to upload; this method itself does not check the network type,
    // and the limits are applied when each upload is tried.
    List<GameRecordInfo> gameRecordInfos = gameRecordDbDao.queryByStatus(WXOneRoundFlowStatus.NeedUploadVideo);
    if (Utils.isNullOrEmpty(gameRecordInfos)) {
      Log.i(TAG, "retryUploadInWifi dont have video to upload");
      return;
    }

    List<String> roundIdList = new ArrayList<>();
    for (GameRecordInfo gameRecordInfo : gameRecordInfos) {
      Log.i(TAG, "retryUploadInWifi video to upload, roundId = %s", gameRecordInfo.getRoundId());
      roundIdList.add(gameRecordInfo.getRoundId());
    }

    // Rounds already queued or uploading are not filtered out here; tryUploadVideo stops a second
    // upload of a round already uploading.
    VideoUploadManager.getInstance(mApplicationContext).addTasks(roundIdList);
  }

}
