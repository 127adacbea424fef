/*
 * Holds the file names and shared directories for plugin and skin files under the app's files
 * directory. The File fields stay null until init runs. Each init empties the tmp directory and
 * makes sure the root and both hotfix directories exist.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;

import java.io.File;

public class FilePath {
    public static final String PLUGIN_CONFIG = "config.json";
    public static final String PLUGIN_SKIN_CONFIG = "app_config.json";
    public static final String FILE_PLUGIN_NAME = "estv-plugin.zip";
    public static final String PLUGIN_SKIN_NAME = "est.skin";

    public static File FILE_SKIN;
    public static File FILE_PLUGIN;

    public static File DIR_ROOT;
    public static File DIR_TMP;
    public static File DIR_PLUGIN_HOTFIX;
    public static File DIR_SKIN_HOTFIX;

    public static void init(Context context) {
        DIR_ROOT = new File(context.getFilesDir(), "estv");
        if (!DIR_ROOT.exists()) {
            DIR_ROOT.mkdir();
        }

        DIR_TMP = new File(DIR_ROOT, "tmp");
        // tmp is deleted and recreated on every init, so configs extracted by an earlier run do
        // not remain.
        if (DIR_TMP.exists()) {
            FileUtils.deleteDir(DIR_TMP);
        }
        DIR_TMP.mkdir();

        DIR_PLUGIN_HOTFIX = new File(DIR_ROOT, "plugin_hotfix");
        if (!DIR_PLUGIN_HOTFIX.exists()) {
            DIR_PLUGIN_HOTFIX.mkdir();
        }
        DIR_SKIN_HOTFIX = new File(DIR_ROOT, "skin_hotfix");
        if (!DIR_SKIN_HOTFIX.exists()) {
            DIR_SKIN_HOTFIX.mkdir();
        }

        // Only the paths are set; the plugin and skin files are not created or checked here.
        FILE_PLUGIN = new File(DIR_ROOT,FILE_PLUGIN_NAME);
        FILE_SKIN = new File(DIR_ROOT,PLUGIN_SKIN_NAME);
    }
}
