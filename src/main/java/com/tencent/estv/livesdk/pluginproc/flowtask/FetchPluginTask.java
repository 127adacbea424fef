/*
 * Picks the plugin zip for the init flow and writes its file and version into the shared InitData
 * before the next step. In debug mode with local plugin update on, it first copies a zip from a
 * content provider into the cache directory, and if that works no download happens. Otherwise
 * PluginFileFetcher runs, and its callback finishes the step. A downloaded file is used when it
 * succeeds. On failure the file at FilePath.FILE_PLUGIN is used if it exists, and dispatcher.error
 * is called if it does not.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.net.Uri;

import com.tencent.estv.host.flowTaskLib.FlowRecord;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.download.FileFetcher;
import com.tencent.estv.livesdk.pluginproc.download.PluginFileFetcher;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.livesdk.utils.FileUtils;
import com.tencent.estv.livesdk.utils.L;

import java.io.File;
import java.io.InputStream;

public class FetchPluginTask extends FlowTask<InitData> implements FlowRecord {

    private final Context mContext;

    private static final String TAG = "livesdk_FetchPluginTask";

    public FetchPluginTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "FetchPluginTask start...");
        // Both flags must be true. Debug alone still goes straight to the download.
        if (data.localSwitch.Debug && data.localSwitch.isPluginLocalUpdate) {
            L.d(TAG, "localSwitch.isPluginLocalUpdate: true");
            Uri uri = Uri.parse("content://com.tencent.estvdemo.fileprovider/plugin/estv-plugin.zip");
            InputStream input = null;

            try {
                input = mContext.getContentResolver().openInputStream(uri);
                // The copy always goes to the same file name in the cache directory, so each run
                // reuses that path.
                File target = new File(mContext.getCacheDir(), "estv-plugin-local.zip");
                FileUtils.writeFileFromIS(target, input, false);
                // Only the file's existence is checked, not its contents. If the file is absent,
                // control falls through to the download below.
                if (target.exists()) {
                    data.pluginVersion = ESTUtil.getPluginVersion(target);
                    data.pluginZipFile = target;
                    L.d(TAG, "local plugin file exists, pluginVersion = " + data.pluginVersion);
                    // Returning here keeps the download from also starting and calling the
                    // dispatcher a second time.
                    dispatcher.next();
                    return;
                }
            } catch (Exception e) {
                // The failure is only logged. Control falls through to the download, so a bad
                // local source never ends the step with an error.
                L.e(TAG, "加载本地插件失败:" + e.getMessage());
            } finally {
                // Runs on every path, including the early return; input is still null if
                // openInputStream threw.
                FileUtils.closeIO(input);
            }
        }

        // A new fetcher is made for each process call, and the callback is set before start so no
        // result can arrive without it.
        PluginFileFetcher pluginFetcher = new PluginFileFetcher();
        pluginFetcher.setCallback(new FileFetcher.Callback() {
            @Override
            public void onSuccess(File pluginZipFile, long pluginVersion) {
                L.d(TAG, "PluginFile download success, version = " + pluginVersion);
                data.pluginVersion = pluginVersion;
                data.pluginZipFile = pluginZipFile;
                dispatcher.next();
            }

            @Override
            public void onFail(String error) {
                L.d(TAG, "PluginFile download fail, error = " + error);
                //下载出错采用本地资源
                File localPluginFile = FilePath.FILE_PLUGIN;
                if (localPluginFile.exists()) {
                    L.d(TAG, "PluginFile download fail, use local: " + localPluginFile.getPath());
                    data.pluginVersion = ESTUtil.getPluginVersion(localPluginFile);
                    data.pluginZipFile = localPluginFile;
                    dispatcher.next();
                } else {
                    // The fetcher's error text is passed on unchanged, and no later step runs.
                    dispatcher.error(error);
                }
            }
        });
        // The result arrives later through the callback, so process can return before the step is
        // done.
        pluginFetcher.start(mContext, data.initParamBean.resourceMode);
    }
}
