/*
 * Exposes a native APK diff-patch routine; apkDiffPatch forwards all six arguments unchanged and
 * returns its integer result.
 */
package com.github.zenrono;

public class ApkPatch {
    static public int apkDiffPatch(String oldPath,String newPath,String diffPath,long cacheSize,String tempPath,int threadCount) {
        return patch(oldPath,newPath,diffPath,cacheSize,tempPath,threadCount);
    }

    public native static int patch(String oldPath,String newPath,String diffPath,long cacheSize,String tempPath,int threadCount);
}
