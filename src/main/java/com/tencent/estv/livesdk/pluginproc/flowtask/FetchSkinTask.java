/*
 * Chooses the skin file for the init flow and stores its path and version in the shared InitData
 * before moving on. In debug mode with local skin update on, it copies a skin from a content
 * provider into the cache directory and skips the download if the copy exists. Otherwise
 * SkinFileFetcher downloads in the background. On failure its callback falls back to
 * FilePath.FILE_SKIN if present, and reports the error only when that file is also missing.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.net.Uri;

import com.tencent.estv.host.flowTaskLib.FlowRecord;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.download.FileFetcher;
import com.tencent.estv.livesdk.pluginproc.download.SkinFileFetcher;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.livesdk.utils.FileUtils;
import com.tencent.estv.livesdk.utils.L;

import java.io.File;
import java.io.InputStream;

public class FetchSkinTask extends FlowTask<InitData> implements FlowRecord {
    private final Context mContext;
    private static final String TAG = "livesdk_FetchSkinTask";

    public FetchSkinTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "FetchSkinTask start...");
        // Local loading needs Debug and isSkinLocalUpdate together; either flag alone uses the
        // download path.
        if (data.localSwitch.Debug && data.localSwitch.isSkinLocalUpdate) {
            L.d(TAG, "localSwitch.isSkinLocalUpdate: true");
            Uri uri = Uri.parse("content://com.tencent.estvdemo.fileprovider/plugin/est.skin");
            InputStream input = null;
            try {
                input = mContext.getContentResolver().openInputStream(uri);
                File target = new File(mContext.getCacheDir(), "est-local.skin");
                FileUtils.writeFileFromIS(target, input, false);
                // A missing target after the copy leads to the download below rather than to an
                // error.
                if (target.exists()) {
                    data.skinFilePath = target;
                    data.skinVersion = ESTUtil.getSkinVersion(target);

                    L.d(TAG, "local skin file exists, skinVersion = " + data.skinVersion);
                    dispatcher.next();
                    // Without this return the fetcher would also start and the flow would be
                    // advanced twice.
                    return;
                }
            } catch (Exception e) {
                // Only logged. Any exception here, such as a missing provider file, still leads to
                // the normal download.
                L.e(TAG, "加载本地皮肤失败:" + e.getMessage());
            } finally {
                // input is null if openInputStream threw, and closeIO runs on the return path too.
                FileUtils.closeIO(input);
            }
        }

        // Each call builds its own fetcher, and the callback is attached before start is called.
        SkinFileFetcher skinFetcher = new SkinFileFetcher();
        skinFetcher.setCallback(new FileFetcher.Callback() {
            @Override
            public void onSuccess(File skinFilePath, long skinVersion) {
                L.d(TAG, "SkinFile download success, version = " + skinVersion);
                data.skinVersion = skinVersion;
                data.skinFilePath = skinFilePath;
                dispatcher.next();
            }

            @Override
            public void onFail(String error) {
                L.d(TAG, "SkinFile download fail, error = " + error);
                // Local skin kept on disk. Its version is read from the file because a failed
                // download gives none.
                File localSkinFile = FilePath.FILE_SKIN;
                if (localSkinFile.exists()) {
                    L.d(TAG, "SkinFile download fail, use local: " + localSkinFile.getPath());
                    data.skinVersion = ESTUtil.getSkinVersion(localSkinFile);
                    data.skinFilePath = localSkinFile;
                    dispatcher.next();
                } else {
                    // With no download and no local skin the flow stops with the fetcher's error
                    // text.
                    dispatcher.error(error);
                }
            }
        });
        // Finishes asynchronously through the callback, after process has returned.
        skinFetcher.start(mContext, data.initParamBean.resourceMode);
    }
}
