/*
 * Uploads recorded videos one round id at a time, spaced by a fixed delay. addTasks starts the
 * first upload directly and queues the rest. Each upload's result callback takes the next id from
 * the shared queue and schedules it on a timer, until the queue drains and the timer is cancelled.
 * The queue, running flag, timer and lock are static, so all callers share one chain.
 */
package com.tencent.wx.gamelive.awesome;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.tencent.wx.gamelive.util.UploadUtil;
import com.tencent.wx.gamelive.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoUploadManager {
    // 允许多个线程访问集合
    private static final ConcurrentSkipListSet<String> uploadVideoQueue = new ConcurrentSkipListSet<>();
    private final static String TAG = "WXGameLive.VideoUploadManager";


    /**
     * True from the start of an upload until handleResult finds the queue empty; while it is set,
     * addTasks only queues.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    private static final String TIMER_NAME = "Upload_Awesome_Video";
    /**
     * 120 * 1000 = 120000 ms, so each queued upload starts two minutes after the previous one
     * reports its result.
     */
    private static final long UPLOAD_INTERVAL = 120 * 1000L;
    private static volatile VideoUploadManager singleton;
    private static Timer uploadTimer = new Timer(TIMER_NAME);
    private static final Lock lock = new ReentrantLock();

    /**
     * Static and set by the constructor, so every task uses the first context given to
     * getInstance.
     */
    private static Context mApplicationContext;

    private VideoUploadManager(Context context) {
        mApplicationContext = context;
    }

    public static VideoUploadManager getInstance(Context context) {
        if (singleton == null) {
            synchronized (VideoUploadManager.class) {
                if (singleton == null) {
                    singleton = new VideoUploadManager(context);
                }
            }
        }
        return singleton;
    }

    public void addTasks(List<String> uploadRoundIdList) {
        if (Utils.isNullOrEmpty(uploadRoundIdList)) {
            return;
        }
        Log.i(TAG,
                "addTasks uploadRoundIdList.size = %d  isRunning = %b , uploadVideoQueue.size = %d", uploadRoundIdList.size(), isRunning.get(), uploadVideoQueue.size());
        if (isRunning.get()) {
            uploadVideoQueue.addAll(uploadRoundIdList);
        } else {
            // Removes the first id from the caller's list, so the list must be mutable. This task
            // runs on the calling thread, not on the timer.
            new UploadVideoTask(uploadRoundIdList.remove(0)).run();
            if (!Utils.isNullOrEmpty(uploadRoundIdList)) {
                uploadVideoQueue.addAll(uploadRoundIdList);
                if (lock.tryLock()) {
                    try {
                        // A new timer is needed once handleResult has cancelled and nulled the old
                        // one when the queue drained; a live one is kept, so its thread is not left
                        // behind. If another thread holds the lock, no timer is made here.
                        if (uploadTimer == null) {
                            uploadTimer = new Timer(TIMER_NAME);
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
    }


    private static final class UploadVideoTask extends TimerTask {
        public final String roundId;

        public UploadVideoTask(String roundId) {
            this.roundId = roundId;
        }

        @Override
        public void run() {
            isRunning.set(true);
            Log.i(TAG, "uploadVideoTask tryUploadVideo  roundId = %s", roundId);
            // The listener is the only way the chain moves on: success and failure both call
            // handleResult, so a failed upload does not stop the rest.
            AwesomeRecordManager.getInstance(VideoUploadManager.mApplicationContext).tryUploadVideo(roundId, new UploadUtil.UploadListener() {
                @Override
                public void onSuccess(String cosPath) {
                    Log.i(TAG, "UploadVideoTask success  roundId = %s", roundId);
                    handleResult();
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    Log.w(TAG, "UploadVideoTask onFailed  roundId = %s", roundId);
                    handleResult();
                }
            });
        }

        private void handleResult() {
            if (uploadVideoQueue.isEmpty()) {
                if (lock.tryLock()) {
                    try {
                        isRunning.set(false);
                        if (uploadTimer != null) {
                            uploadTimer.cancel();
                        }
                        uploadTimer = null;
                        Log.i(TAG, "uploadTimer cancel");
                    } finally {
                        lock.unlock();
                    }
                }
                return;
            }

            // pollFirst removes the smallest id. The emptiness check and the poll are separate
            // steps, so a concurrent drain can still give null here.
            String currentRoundId = uploadVideoQueue.pollFirst();

            if (TextUtils.isEmpty(currentRoundId)) {
                return;
            }

            // The next task is scheduled when the lock is free; a chain that a one-id batch started
            // has no timer yet, so one is made here.
            if (lock.tryLock()) {
                try {
                    if (uploadTimer == null) {
                        uploadTimer = new Timer(TIMER_NAME);
                    }
                    Log.i(TAG, "uploadTimer.schedule uploadVideoTask  roundId = %s", currentRoundId);
                    // Each step uses a fresh TimerTask, since a TimerTask cannot be scheduled
                    // twice.
                    uploadTimer.schedule(new UploadVideoTask(currentRoundId), UPLOAD_INTERVAL);
                } finally {
                    lock.unlock();
                }

            }
        }

    }

}
