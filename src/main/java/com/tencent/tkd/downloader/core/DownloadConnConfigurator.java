/*
 * Adapts a download's connection timeout, read timeout and retry ceiling to the throughput
 * measured since bytes were first counted. addDownloadedBytes adds to the byte total and starts
 * the clock, and setConnTime stores a connection time. evaluateAndCheckRetry turns these into a
 * speed, picks a level, rewrites the limits and clears the window. It then answers whether the
 * retry count is still below the ceiling. nextRetryInterval advances the shared retry counter and
 * picks the delay before the next attempt.
 */
package com.tencent.tkd.downloader.core;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

final class DownloadConnConfigurator implements p {
    /**
     * Delays in milliseconds, indexed by the retry count after nextRetryInterval increments it.
     */
    private static final int[] RETRY_INTERVALS = {2000, 2000, 4000, 3000, 4000, 2000, 2000, 3000, 4000};
    /**
     * Only nextRetryInterval raises this counter, and nothing here resets it.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    private long downloadedBytes = 0;
    private long startTime = 0;
    private long connTime = 0;

    private int connTimeout = 10 * 1000;
    private int readTimeout = 15 * 1000;
    private int maxRetryTimes = 5;

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public void addDownloadedBytes(long bytes) {
        this.downloadedBytes += bytes;
        // The clock starts on the first call after each reset, so a window is timed from the first
        // counted bytes.
        if (this.startTime == 0) {
            this.startTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public int getConnTimeout() {
        return connTimeout;
    }

    @Override
    public void setConnTime(long conn_time) {
        this.connTime = conn_time;
    }

    enum Level {LOW, MEDIUM, HIGH, EXCELLENT,UNKNOWN}

    @Override
    public boolean evaluateAndCheckRetry() {
        long endTime = SystemClock.elapsedRealtime();
        if (this.startTime > 0) {
            long usedTime = endTime - this.startTime;
            if (usedTime > 0) {
                // Bytes per millisecond times 1000 gives bytes per second: 307200 bytes over 1000
                // ms is 307200 B/s, which is at least 153600 and below 563200, so the level is
                // MEDIUM.
                long speed = (long) (((float) this.downloadedBytes / usedTime) * 1000);
                //速度 < 150KB/s
                Level level = Level.UNKNOWN;

                int tempReadTimeout = 20 * 1000;
                int tempConnTimeout = -1;
                int tempRetryTimes = 5;

                if (speed < 150 * 1024) {
                    level = Level.LOW;
                    tempConnTimeout = (int) (this.connTime * 2.0f);
                    tempRetryTimes = 10;
                    tempReadTimeout = 30 * 1000;
                } else if (speed < 550 * 1024) {
                    level = Level.MEDIUM;
                    // With connTime 8000 this gives 12000, which the clamp below keeps as it is.
                    tempConnTimeout = (int) (this.connTime * 1.5f);
                    tempRetryTimes = 10;
                } else if (speed < 2 * 1024 * 1024) {
                    level = Level.HIGH;
                    tempConnTimeout = (int) (this.connTime * 1.2f);
                } else {
                    level = Level.EXCELLENT;
                    tempConnTimeout = (int) this.connTime;
                    tempReadTimeout = 15 * 1000;
                }

                // The ceiling never goes down: once a LOW or MEDIUM window raises it to 10, faster
                // windows leave it at 10.
                maxRetryTimes = Math.max(maxRetryTimes, tempRetryTimes);
                // Keeps the connection timeout within 10000 to 30000 ms: a connTime of 0, or 3000
                // at EXCELLENT, yields 10000, and 20000 at LOW, doubled to 40000, yields 30000.
                this.connTimeout = Math.min(Math.max(10 * 1000, tempConnTimeout), 30 * 1000);
                this.readTimeout = tempReadTimeout;
                com.tencent.tkd.downloader.utils.a.a(
                        "TKD_DOWN::Configurator",
                        "[UPDATE_CONFIGURATOR] usedTime=["
                                + usedTime
                                + "],speed=["
                                + speed
                                + "],conn_time=["
                                + this.connTime
                                + "],downloading_bytes=["
                                + this.downloadedBytes
                                + "],level=["
                                + level
                                + "],maxRetryTimes=["
                                + maxRetryTimes
                                + "],readTimeout=["
                                + readTimeout
                                + "],connTimeout=["
                                + connTimeout
                                + "]"
                );
                // Clears the window so the next evaluation measures only bytes counted after this
                // one.
                this.downloadedBytes = 0;
                this.startTime = 0;
                this.connTime = 0;
            } else {
                com.tencent.tkd.downloader.utils.a.a("TKD_DOWN::Configurator", "[IGNORE_START_EVALUATE]");
            }
        } else {
            com.tencent.tkd.downloader.utils.a.a("TKD_DOWN::Configurator", "[IGNORE_START_EVALUATE]");
        }

        // This check also runs when the evaluation was skipped, in which case the limits from the
        // last evaluation apply.
        return retryCount.get() < this.maxRetryTimes;
    }

    @Override
    public int nextRetryInterval() {
        int count = retryCount.incrementAndGet();
        // A count of 9 or more falls back to 2000 ms; a count of 3 returns 3000.
        if (count >= RETRY_INTERVALS.length) {
            return 2000;
        }
        return RETRY_INTERVALS[count];
    }

    @Override
    public int getRetryCount() {
        return this.retryCount.get();
    }
}
