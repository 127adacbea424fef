/*
 * Stand-in for the statistics SDK's collector (com.tencent.wns.access.AccessCollector), which
 * cannot be had here. It keeps the client data and the report settings it is given and collects
 * the rows handed to collect() in `rows` instead of sending them to a statistics server.
 */
package com.tencent.wns.access;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccessCollector {
    private static Context sContext;
    private static AccessCollector sInstance;

    /** The rows collected so far, in order. */
    public final List<Statistic> rows = Collections.synchronizedList(new ArrayList<Statistic>());
    private Client mClient;
    private String mDeviceInfo = "";
    private long mInterval = 10 * 60 * 1000;
    private int mFrequency = 10;
    private int mCountLimit = 50;

    /** The app, device and version data that heads every row. */
    public static class Client {
        private int mAppId;
        private String mReleaseVersion = "";
        private String mBuildVersion = "";
        private String mQUA = "";

        public void a(int appId) { mAppId = appId; }
        public int a() { return mAppId; }
        public void a(String releaseVersion) { mReleaseVersion = releaseVersion; }
        public String b() { return mReleaseVersion; }
        public void b(String buildVersion) { mBuildVersion = buildVersion; }
        public String c() { return mBuildVersion; }
        public void c(String qua) { mQUA = qua; }
        public String d() { return mQUA; }
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /** Null until setContext has been called; then one collector for the process. */
    public static synchronized AccessCollector getInstance() {
        if (sInstance == null && sContext != null) {
            sInstance = new AccessCollector();
        }
        return sInstance;
    }

    public void setClient(Client client) {
        mClient = client;
    }

    public void updateDeviceInfo() {
        if (mClient == null) {
            throw new IllegalStateException("no client");
        }
        mDeviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    /** A new row headed by the client's app id, QUA, versions and the device (fields 0 to 4). */
    public Statistic create() {
        Statistic row = new Statistic();
        if (mClient != null) {
            row.setValue(0, mClient.a());
            row.setValue(1, mClient.d());
            row.setValue(2, mClient.b());
            row.setValue(3, mClient.c());
        }
        row.setValue(4, mDeviceInfo);
        return row;
    }

    public void collect(Statistic row) {
        rows.add(row);
        Log.i("AccessCollector", "collect " + row);
    }

    public void setInterval(long interval) { mInterval = interval; }
    public long getInterval() { return mInterval; }
    public void setFrequency(int frequency) { mFrequency = frequency; }
    public int getFrequency() { return mFrequency; }
    public void setCountLimit(int countLimit) { mCountLimit = countLimit; }
    public int getCountLimit() { return mCountLimit; }
}
