/*
 * Recursively copies a folder from the app's assets into the app's cache folder, keeping its
 * layout. Errors are logged under TAG and never thrown to the caller.
 */
package com.tencent.wx.gamelive.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {
    private static final String TAG = "WXGameLive.AssetUtils";

    /**
     * Copies the asset folder assetDir, with its sub-folders, to the same path under the cache
     * folder.
     */
    public static void copyAssetDirToCache(Context context, String assetDir) {
        copy(context.getAssets(), assetDir, new File(context.getCacheDir(), assetDir));
    }

    private static void copy(AssetManager assets, String assetPath, File target) {
        try {
            String[] children = assets.list(assetPath);
            // An asset path with children is treated as a folder. One with no children, including
            // an empty folder, falls through and is opened as a file; if that open fails, the
            // failure is only logged.
            if (children != null && children.length > 0) {
                target.mkdirs();
                for (String child : children) {
                    // Each child's copy catches its own IOException, so one bad file does not stop
                    // its siblings.
                    copy(assets, assetPath + "/" + child, new File(target, child));
                }
                return;
            }
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "copy " + assetPath + " failed: " + e.getMessage());
        }
    }
}
