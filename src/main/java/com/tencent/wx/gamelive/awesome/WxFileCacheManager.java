/*
 * Lazily created singleton that holds a maximum video cache count, which stays at 3 until
 * setMaxVideoCacheCnt changes it.
 */
package com.tencent.wx.gamelive.awesome;

public class WxFileCacheManager {
    private volatile static WxFileCacheManager singleton;
    /**
     * Static, so the setter changes it for every user of the class; any int, including 0 or a
     * negative, is stored as given.
     */
    private static int maxVideoCacheCnt = 3;

    private WxFileCacheManager() {
    }

    public static WxFileCacheManager getInstance() {
        if (singleton == null) {
            synchronized (WxFileCacheManager.class) {
                if (singleton == null) {
                    singleton = new WxFileCacheManager();
                }
            }
        }
        return singleton;
    }

    public void setMaxVideoCacheCnt (int maxCnt) {
        maxVideoCacheCnt = maxCnt;
    }
}
