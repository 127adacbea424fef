/*
 * Hosts the Unity player as the launch activity and connects the platform, the native SDKs and the
 * C# game layer. A static initializer loads the native libraries and binds a main-looper Handler
 * that shows the exit dialog. onCreate first compares the version stored in FirstLaunchPkg.dat
 * with the installed version. On a fresh install or an upgrade it deletes odex files, copies
 * bundled asset folders into internal storage and records the current version. It then starts
 * Unity, initializes the SDKs, registers lifecycle observers, overlays the startup video and
 * applies the consent-gated sensitive-info setting. Lifecycle callbacks are forwarded to the SDK
 * dispatchers, and events for C# go through JavaCallCSharp as flat JSON with a NativeEventName
 * key; the static helpers depend on mContext and mInstance, which are only set during onCreate.
 */
package com.jaltalio.hlddz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.itop.gcloud.msdk.pixui.core.sensitive.MSDKSensitive;
import com.jaltalio.hlddz.ad.DDZAdUtils;
import com.jaltalio.hlddz.ad.PrivateInfo;
import com.jaltalio.hlddz.util.ChannelIDCheckerUtils;
import com.jaltalio.hlddz.util.CommonUtil;
import com.jaltalio.hlddz.util.MarketAppJumpUtil;
import com.jaltalio.hlddz.util.PermissionUtils;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.qgame.TSDK4CSharpHelper;
import com.tencent.qgame.apn.Global;
import com.tencent.wx.gamelive.WXGameLiveWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Implements the movie-finished callback so the startup video can be removed and reported to C#,
 * and the screenshot listener so screenshots and their permission checks are reported the same
 * way.
 */
public class MainActivity extends UnityPlayerActivity implements IMoviePlayOverCallback, ScreenshotObserver.IOnScreenshotTakenListener {
    /**
     * Application context set in onCreate. Static helpers such as getLocalKeyValue,
     * saveImageToGallery and checkHasSoftKeys dereference it without a check, so they need
     * onCreate to have run first.
     */
    public static Context mContext = null;
    private VideoSurfaceView mVedioLayer = null;
    /**
     * Set in onCreate and cleared in onDestroy. OpenSystemPictures, openSettingActivity,
     * getDiskCacheDir and the save paths use it without a null check.
     */
    public static MainActivity mInstance = null;
    private static Activity activity = null;
    private static GLSurfaceView mSurfaceView = null;
    /**
     * Absolute path of the last image written by the pre-Android-10 save path.
     * GetCurrSavePhotoPath and DeleteSaveShotPhoto read it, and it stays empty until a save
     * happens.
     */
    private static String mCurrSavePhotoPath = "";
    /**
     * Cache that getAppVersionName overwrites. It falls back to "1.0.0" when versionName is null
     * or empty, and it keeps its previous value if the package lookup throws.
     */
    static String appVersion = "1.0.0";
    static String tag = "hlddz3d";

    /**
     * Properties file under getFilesDir, read and written by getLocalKeyValue and setLocalKeyValue
     * (for example the HasAgreeProtocol key).
     */
    static String mLocalKeyConfigFile = "AndroidLocalKey.properties";
    /**
     * Set by checkAllNewOrReplaceInstallPkg. mIsAllNewInstall means the record file was absent,
     * and mIsReplaceInstall means it existed but held a different version; that method never sets
     * both.
     */
    public static boolean mIsAllNewInstall = false;
    public static boolean mIsReplaceInstall = false;

    /**
     * Built by prepareAlertDialog during onCreate. The handler below shows it, so it must exist
     * before ShowExitGameDialog is called.
     */
    private static AlertDialog mDialog = null;
    private static Handler mHandler = null;

    static {
        // Runs once when the class loads, before any instance exists: these two libraries first,
        // then the plugins through the plugin loader, then the two patch libraries.
        System.loadLibrary("TSDK4CSharp-il2cpp");
        System.loadLibrary("UnityAdapterNew_shared");

        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("CrashSightPlugin");
        loadPluginByReflection("MSDKPIXCore");

        loadPluginByReflection("apm");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("tersafe");

        System.loadLibrary("apkpatch");
        System.loadLibrary("hpatchz");

        // Bound to the main looper so the dialog is always updated on the UI thread, whichever
        // thread posts the message. msg.obj must be a String[] whose element 0 becomes the title
        // and element 1 the message.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String[] titleMsgArr = (String[])msg.obj;

                mDialog.setTitle(titleMsgArr[0]);
                mDialog.setMessage(titleMsgArr[1]);
                mDialog.show();
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivity", "HLDDZMainActivity onCreate");

        // Android 8.0 rejects a fixed orientation for translucent or floating activities. The
        // activity info is therefore reset to unspecified before super.onCreate, and
        // setRequestedOrientation below drops requests under the same condition.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating(this)){
            boolean ret = fixOrientation(this);
            Log.i(tag, "onCreate fixOrientation when Oreo, result = " + ret);
        }

        // Runs before anything reads the install flags, so both the asset copy here and the
        // setAgreeProtocol call further down see a settled answer.
        checkAllNewOrReplaceInstallPkg();
        if(MainActivity.getReplaceInstallFlag() || MainActivity.getAllNewInstallFlag())
        {
            // Entered on a fresh install or a version change. On an unchanged version all four
            // copies are skipped and the files already under getFilesDir are reused.
            removeOldOdexFiles();

            // TSDK初始化之前先解压游戏配置文件
            unZipAssetFiles("", "TSDKConfig");
            // Each call copies every file in the asset folder of that name into
            // getFilesDir/<name>, overwriting any existing copy.
            unZipAssetFiles("", "Config");
            unZipAssetFiles("", "PinchFaceConfig");
            unZipAssetFiles("", "AvatarAI");

            // Reached even if a copy failed, because unZipAssetFiles catches its own exceptions.
            // Writing the current version makes the next launch compare equal and skip this block.
            recordFirstLaunchPkg();
        }

        // super.onCreate creates mUnityPlayer, which playStartupVideo later adds the video view
        // to, so that call must stay after this line.
        super.onCreate(savedInstanceState);
        mInstance = this;
        activity = this;
        // Runs before mContext is assigned. onInitTSDK only uses this, not the static context.
        this.onInitTSDK();
        mContext = getApplicationContext();
        TSDK4CSharpHelper.mAppInfo = mContext.getApplicationInfo();

        // PrivateInfo must be initialized before setMsdkSensitiveInfo reads the model and Android
        // ID from it, both here through setAgreeProtocol and two lines below.
        PrivateInfo.initPrivateInfo(mContext);
        DDZAdUtils.init(this, this);

        // setAgreeProtocol writes through getLocalKeyValue/setLocalKeyValue, which need mContext,
        // assigned above.
        if (MainActivity.getAllNewInstallFlag()) {
            //第一次启用，默认用户已经同意了协议
            setAgreeProtocol(true);
        }

        // Observers are registered by class name before the dispatcher's onCreate, so each of them
        // receives this first callback.
        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
        playStartupVideo();

        //只有用户同意协议才允许收集敏感信息
        setMsdkSensitiveInfo(hasAgreeProtocol());

        // Must run before any ShowExitGameDialog call, because the handler dereferences mDialog.
        this.prepareAlertDialog();
        
        // 启动截屏监听
        this.m_screeenshotObserver = new ScreenshotObserver(mContext, this);
        // The observer is only initialized here. It is started in onResume and stopped in onPause,
        // so it listens only while the activity is in the foreground.
        this.m_screeenshotObserver.init();
    }

    @Override
    protected void onDestroy() {
        // Clears the static references. Static helpers called after this point hit a null
        // mInstance.
        super.onDestroy();
        activity = null;
        mInstance = null;
        GCloudAppLifecycle.Instance.onDestroy();
        WXGameLiveWrapper.onDestroy();
    }

    /**
     * Builds a full-screen video view sized from the display metrics and places it over the Unity
     * view. OnMoviePlayOver removes it when playback ends.
     */
    private void playStartupVideo() {
        Log.i("Movie", "playStartupVideo begin");
        // 取得窗口属性
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // 窗口的宽度
        int screenWidth = dm.widthPixels;

        // 窗口高度
        int screenHeight = dm.heightPixels;

        mVedioLayer = new VideoSurfaceView(this, screenWidth, screenHeight, this);

        // Puts the video surface above Unity's own surface so the movie is visible while the game
        // renders underneath.
        mVedioLayer.setZOrderMediaOverlay(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mUnityPlayer.addView(mVedioLayer, layoutParams);
        Log.i("Movie", "playStartupVideo end");
    }

    @Override
    public void OnMoviePlayOver() {
        Log.i("Movie", "OnMoviePlayOver begin");

        // The overlay is removed if both views exist, but the OnStartUpMoviePlayEnd event goes to
        // C# in every case.
        if (mUnityPlayer != null && mVedioLayer != null) {
            // 播放完成，删除播放界面
            mUnityPlayer.removeView(mVedioLayer);
        }

        Map<String, String> map = new HashMap<>();
        map.put("NativeEventName", "OnStartUpMoviePlayEnd");
        JavaCallCSharp(map);
        Log.i("Movie", "OnMoviePlayOver end");
    }

    /**
     * Opens the gallery picker with request code 1. onInputPictureActivityResult matches that code
     * and sends the chosen file path to C#.
     */
    public static void OpenSystemPictures(boolean bIsClipping) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mInstance.startActivityForResult(intent, 1); // 一定要带上requestCode
    }

    /**
     * Looks up the plugin utility class and invokes its static loadLibrary with the name. If the
     * class or method is missing or the call throws an Exception, it falls back to
     * System.loadLibrary with the same name.
     */
    public static void loadPluginByReflection(String libName) {
        try {
            Class<?> class_PluginUtils = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method method = class_PluginUtils.getDeclaredMethod("loadLibrary", String.class);
            method.invoke(class_PluginUtils, libName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libName);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private final int PermissionRequestCode = 100;
    /**
     * Filters out null entries and permissions already granted, and asks the system only for the
     * rest. A null activity or list, or nothing left to ask for, results in no request.
     */
    private void RequestPermission(Activity activity, List<String> needCheckPermissions, int requestCode) {
        if (activity == null || needCheckPermissions == null) {
            return;
        }

        List<String> permissions = new ArrayList<>();
        for (int i = 0; i < needCheckPermissions.size(); i++) {
            String permission = needCheckPermissions.get(i);
            if (permission == null) {
                continue;
            }
            int hasPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }

    private void GCloudSDKRequestDynamicPermissions() {
        List<String> permissions = new ArrayList<>();
        RequestPermission(this, permissions, PermissionRequestCode);
    }

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
        WXGameLiveWrapper.onResume();

        // Null check pairs with the one in onPause, so start and stop only run on an observer
        // created in onCreate.
        if (this.m_screeenshotObserver != null)
            this.m_screeenshotObserver.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
        WXGameLiveWrapper.onPause();

        if (this.m_screeenshotObserver != null)
            this.m_screeenshotObserver.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);

    }

    /**
     * Public entry point that routes an intent through onNewIntent, so the SDK lifecycle
     * dispatcher sees it as a regular new intent.
     */
    public void NotifyNewIntentEvent(Intent intent) {
        onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        WXGameLiveWrapper.onActivityResult(requestCode, resultCode, data);

        // Runs after both SDK handlers. It acts only on the picker's request code, so results
        // meant for the SDKs pass through untouched.
        onInputPictureActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only on request code 1 with RESULT_OK and non-null data. It reads the DATA column of
     * the first cursor row as a file path, returns silently if the query yields no cursor, and
     * sends OnInputPictureActivityResult with FilePath to C#.
     */
    public void onInputPictureActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode是上面startActivityForResult()方法的第二个参数
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // 获取选中图片的路径
            Uri selectedImage = data.getData();
            String[] filePathColumns = { MediaStore.Images.Media.DATA };
            Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
            if (c == null) return;
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(filePathColumns[0]);
            String imagePath = c.getString(columnIndex);
            c.close();

            Map<String, String> map = new HashMap<>();
            map.put("NativeEventName", "OnInputPictureActivityResult");
            map.put("FilePath", imagePath);
            Log.i("tgpaOpenPictures", imagePath);
            JavaCallCSharp(map);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionUtils handles the result first and reports it through mPermissionGrant; the
        // SDK dispatchers then see the same result.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);

        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WXGameLiveWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        WXGameLiveWrapper.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts to the UI thread and sends a PermissionGrant event with the result as "1" or "0". For
     * example, request 100 granted gives
     * {"NativeEventName":"PermissionGrant","requestCode":"100","result":"1"}. Nothing is sent when
     * mInstance is null.
     */
    private static PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(final int requestCode, final boolean result) {
            Log.i("Permission", "Result Permission Grant " + requestCode + "result:"+result);
            if (mInstance != null) {
                mInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> map = new HashMap<>();
                        map.put("NativeEventName", "PermissionGrant");
                        map.put("requestCode", Integer.toString(requestCode));
                        map.put("result",  Integer.toString(result?1:0));
                        JavaCallCSharp(map);
                    }
                });
            }
        }
    };

    /**
     * The first button calls terminateProcess, which exits the process. The second has an empty
     * handler, so pressing it only dismisses the dialog.
     */
    private void prepareAlertDialog() {
        mDialog = new AlertDialog.Builder(this).create();

        mDialog.setButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                terminateProcess();
            }
        });

        mDialog.setButton2("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Safe to call from any thread, because it only posts a message to the main-looper handler.
     * The array supplies the title and message that the handler applies.
     */
    public static void ShowExitGameDialog() {
        String[] strButtonNameArr = new String[]{"提示", "确定要退出游戏？"};

        Message msg = new Message();
        msg.obj = strButtonNameArr;
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and reported to C# as OnNotifySystemKeyCodeBack, so C#
        // decides what back does. Every other key takes the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Map<String, String> map = new HashMap<>();
            map.put("NativeEventName", "OnNotifySystemKeyCodeBack");
            JavaCallCSharp(map);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sends Quit to the Unity Application object and then calls System.exit(0) straight away.
     */
    public void terminateProcess() {
        UnityPlayer.UnitySendMessage("Application", "Quit", "");
        System.exit(0);
    }

    public static void QuitSystemProcess(){
        System.exit(0);
    }

    /**
     * Returns true only when the device has neither a permanent menu key nor a hardware back key.
     * It reads mContext, so onCreate must have run.
     */
    public static boolean checkHasSoftKeys() {
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Creates a GLSurfaceView that is not added to any layout and passes it with this activity to
     * the Global initializer.
     */
    public void onInitTSDK() {
        mSurfaceView = new GLSurfaceView(this);

        if (mSurfaceView != null)
            Log.v(tag, "onInitTSDK::CreateSurfaceView");

        Log.v(tag, "onInitTSDK::InitGlobal");

        Global.g().init(this, mSurfaceView);
    }

    /**
     * Recurses through directories and deletes each file whose whole name matches the regex,
     * because String.matches requires a full match. With "(.*)odex", "base.odex" matches but
     * "odex.txt" does not. Directories themselves are never deleted, and an empty or unreadable
     * directory ends that branch.
     */
    public static void removeFiles(File dirOrFile, String rule) {

        if (dirOrFile.isFile() && dirOrFile.getName().matches(rule)) {
            Log.v(tag, "removeFiles(): file.getName()= " + dirOrFile.getName());
            Log.v(tag, "removeFiles(): file.lastModified()= " + dirOrFile.lastModified());
            dirOrFile.delete();
            return;
        }

        if (dirOrFile.isDirectory()) {
            File[] files = dirOrFile.listFiles();

            if (files == null || files.length == 0) {
                return;
            }

            for (File file : files) {
                removeFiles(file, rule);
            }

        }
    }

    public void removeOldOdexFiles() {
        try {

            // Builds the app's data directory from the package name. Every file under it whose
            // name ends in odex is removed.
            String strPath = "/data/data/" + getPackageName();
            Log.v(tag, "removeOldOdexFiles(): strPath= " + strPath);

            File dirOrFile = new File(strPath);
            if (dirOrFile.exists()) {
                removeFiles(dirOrFile, "(.*)odex");
            }
        } catch (Exception err) {
            Log.v(tag, "removeOldOdexFiles():Exception err" + err);
        }
    }

    /**
     * Overwrites FirstLaunchPkg.dat with the bytes of the current version name, with no
     * terminator. checkAllNewOrReplaceInstallPkg reads it on the next launch.
     */
    public void recordFirstLaunchPkg() {
        try {

            String strFileName = getFilesDir() + File.separator + "FirstLaunchPkg.dat";
            Log.i(tag, "recordFirstLaunchPkg(): strFileName= " + strFileName);

            File file = new File(strFileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            String strCurVersion = getAppVersionName(this);
            Log.i(tag, "recordFirstLaunchPkg(): strCurVersion= " + strCurVersion);

            byte[] buf = strCurVersion.getBytes();
            fileOutputStream.write(buf, 0, buf.length);
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (Exception e) {
            Log.i(tag, "recordFirstLaunchPkg():Exception err");
        }

    }

    public void checkAllNewOrReplaceInstallPkg() {
        // Starts true, so any exception while reading the record counts as a version change, which
        // becomes a replace install unless this is a fresh install.
        boolean bRet = true;

        try {
            String strFileName = getFilesDir() + File.separator + "FirstLaunchPkg.dat";
            Log.i(tag, "isFirstLaunchPkg(): strFileName= " + strFileName);

            File file = new File(strFileName);

            //首次安装，data/data下的配置文件不存在创建一个,此时读取结果应该为null
            if (!file.exists()) {
                Log.i(tag, "isFirstLaunchPkg(): data file not exists");
                // A missing record marks a fresh install. An empty file is then created, so the
                // read below finds nothing.
                setAllNewInstallFlag(true);
                file.createNewFile();
            }

            FileInputStream inputStream = new FileInputStream(strFileName);
            int count;
            byte[] buf = new byte[256];
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

            while ((count = inputStream.read(buf)) != -1) {
                arrayOutputStream.write(buf, 0, 256);
            }

            inputStream.close();
            arrayOutputStream.close();

            // The string is built from buf, which holds the bytes read; the unused tail stays zero
            // from allocation. The next step cuts at the first zero, so a record of "3.2.1" gives
            // "3.2.1". An empty file gives "", which differs from any version, but on a fresh
            // install the replace flag is not set.
            String strRecVersion = new String(buf);
            Log.i(tag, "isFirstLaunchPkg(): strRecVersion= " + strRecVersion);

            strRecVersion = strRecVersion.substring(0, strRecVersion.indexOf(0));
            Log.i(tag, "isFirstLaunchPkg(): strRecVersion= " + strRecVersion);

            String strCurVersion = getAppVersionName(this);
            Log.i(tag, "isFirstLaunchPkg(): strCurVersion= " + strCurVersion);
            bRet = !strRecVersion.equals(strCurVersion);

        } catch (Exception err) {
            err.printStackTrace();
            Log.i(tag, "isFirstLaunchPkg():Exception err");
        }

        Log.i(tag, "isFirstLaunchPkg(): bRet= " + bRet);

        // Only a record that is present but differs from the current version marks a replace
        // install.
        if (!MainActivity.getAllNewInstallFlag() && bRet) {
            setReplaceInstallFlag(true);
        }
    }

    public static void setAllNewInstallFlag(boolean flag) {
        MainActivity.mIsAllNewInstall = flag;
    }

    public static boolean getAllNewInstallFlag() {
        return MainActivity.mIsAllNewInstall;
    }

    public static void setReplaceInstallFlag(boolean flag) {
        MainActivity.mIsReplaceInstall = flag;
    }

    public static boolean getReplaceInstallFlag() {
        return MainActivity.mIsReplaceInstall;
    }

    public static void resetAllNewOrReplaceInstallFlag() {
        MainActivity.mIsReplaceInstall = false;
        MainActivity.mIsAllNewInstall = false;
    }

    /**
     * Reads versionName from the package manager and stores it in the static cache before
     * returning it, applying the "1.0.0" fallback for an empty name.
     */
    public static String getAppVersionName(Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            if (appVersion == null || appVersion.length() <= 0) {
                appVersion = "1.0.0";
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }
        return appVersion;
    }

    /**
     * Copies asset bytes as they are, with no decompression. With a non-empty assetFileDir it
     * copies one asset, dstFileDir/assetFileDir, to getFilesDir/dstFileDir/assetFileDir. With an
     * empty one it lists the assets folder dstFileDir and copies each entry flat, so ("",
     * "Config") turns assets/Config/a.txt into files/Config/a.txt. An entry that cannot be opened
     * as a file throws, which ends the loop and skips the remaining entries.
     */
    public void unZipAssetFiles(String assetFileDir, String dstFileDir) {
        String strFilePath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + dstFileDir;

        Log.d(tag, "unZipAssetFiles strFilePath=" + strFilePath);

        File dstDir = new File(strFilePath);

        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        // One 1 MiB buffer is reused for every file this call copies.
        byte[] buf = new byte[1024 * 1024];

        try {

            if (assetFileDir != "") {
                String assetFileName = (dstFileDir == "") ? assetFileDir : dstFileDir + File.separator + assetFileDir;
                Log.d(tag, "unZipAssetFiles assetFileName=" + assetFileName);

                InputStream fileInputStream = getResources().getAssets().open(assetFileName);

                File file = new File(strFilePath + File.separator + assetFileDir);
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fileOutputStream = new FileOutputStream(file);

                int count;
                while ((count = fileInputStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, count);
                }

                fileOutputStream.close();
                fileInputStream.close();
            } else {
                String[] fileList = getResources().getAssets().list(dstFileDir);
                for (int i = 0; i < fileList.length; i++) {
                    String assetFileName = dstFileDir + File.separator + fileList[i];
                    Log.d(tag, "unZipAssetFiles assetFileName=" + assetFileName);

                    InputStream fileInputStream = getResources().getAssets().open(assetFileName);

                    File file = new File(strFilePath + File.separator + fileList[i]);
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int count;
                    while ((count = fileInputStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, count);
                    }

                    fileOutputStream.close();
                    fileInputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null path or when decoding fails. Errors are caught too, so an
     * out-of-memory during decoding also gives null.
     */
    public static Bitmap getBitmapByPath(String filePath) {
        Bitmap bitmap = null;

        if(filePath == null){
            return bitmap;
        }

        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private ScreenshotObserver m_screeenshotObserver = null;
    /**
     * Called by both save paths after an image is written, so the screenshot observer is told
     * about saves made by the game itself.
     */
    public void OnSaveImageToGallery() {
        if (this.m_screeenshotObserver != null)
            this.m_screeenshotObserver.onSaveImageToMedia();
    }

    // 保存图片到相册，按系统版本选择保存方式
    public static void saveImageToGallery(String filePath) {
        // From Android 10 the image goes through the MediaStore helper; below that it is written
        // to a file and registered with the media store.
        Bitmap bmp = getBitmapByPath(filePath);

        if (bmp != null) {
            Log.i("saveImageToGallery", String.format("SDK_INT: %d", Build.VERSION.SDK_INT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainActivity.saveImageToGalleryNew(bmp, filePath);
            }
            else {
                MainActivity.saveImageToGallery(bmp, filePath);
            }
        }
        else {
            Log.i(tag, "saveImageToGallery bmp is null");
        }
    }

    // 保存bmp到相册(兼容android 10.0以下)
    public static void saveImageToGallery(Bitmap bmp, String filePath) {
        // Writes into getDiskCacheDir()/hlddz3d under the current millisecond time plus an
        // extension taken from the source path. A source "a.PNG" saved at time 12345 becomes
        // "12345.png", and any other source extension gives ".jpg".
        try {
            File appDir = new File(getDiskCacheDir(), tag);
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            String fileName = System.currentTimeMillis() + ((filePath.endsWith(".png") || filePath.endsWith(".PNG")) ? ".png" : ".jpg");
            File file = new File(appDir, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                if (filePath.endsWith(".png") || filePath.endsWith(".PNG")) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MainActivity.mInstance.OnSaveImageToGallery();

            try {
                // insertImage makes a separate media-store entry from the written file. The file
                // itself stays in the app folder, and its path is recorded next.
                MediaStore.Images.Media.insertImage(
                        MainActivity.mContext.getContentResolver(),
                        file.getAbsolutePath(),
                        fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Stored so DeleteSaveShotPhoto can remove this file later.
            MainActivity.mCurrSavePhotoPath = file.getAbsolutePath();
            Log.v("saveImageToGallery", "getAbsolutePath:" + file.getAbsolutePath());

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath()));
            MainActivity.mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the image hlddz_<millis> plus the source's extension and stores it through CommonUtil.
     * The observer notice and scan broadcast happen only when a Uri comes back, and
     * mCurrSavePhotoPath is left untouched on this path.
     */
    public static void saveImageToGalleryNew(Bitmap bmp, String filePath) {
        try{
            String ext = ((filePath.endsWith(".png") || filePath.endsWith(".PNG")) ? ".png" : ".jpg");
            String fileName = String.format(Locale.getDefault(),"hlddz_%d" + ext, System.currentTimeMillis());
            Uri imgUri = CommonUtil.saveImage(MainActivity.mContext, bmp, fileName);

            if (imgUri != null) {
                MainActivity.mInstance.OnSaveImageToGallery();

                Log.v("saveImageToGallery", String.format("imgUri path: %s", imgUri.getPath()));
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri);
                MainActivity.mContext.sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the source and re-encodes it at quality 100, choosing PNG or JPEG by the
     * destination's extension, not the source's. Any existing destination is deleted and missing
     * parent folders are created. It returns false if decoding fails or writing throws.
     */
    public static boolean copySDCardImageToFile(String srcPath, String dstPath) {
        // 读取本地图片
        Bitmap bm = getBitmapByPath(srcPath);
        if (bm == null) {
            return false;
        }
        else {
            // 将图片写到文件中
            File file = new File(dstPath);
            if(file.exists()){
                file.delete();
            }
            if (!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                if (dstPath.endsWith(".png") || dstPath.endsWith(".PNG")) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
                fos.close();
            } catch (Exception stre) {
                return false;
            }
            return true;
        }
    }

    public static String GetCurrSavePhotoPath() {
        return mCurrSavePhotoPath;
    }

    public static void DeleteSaveShotPhoto() {
        try {
            // Only files from the pre-Android-10 path are deleted, because only that path records
            // a file path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = new File(mCurrSavePhotoPath);
                if (file.exists()) {
                    Log.i("DeleteSaveShotPhoto", String.format("DeleteSaveShotPhoto path: %s", file.getAbsolutePath()));
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////  Call C# Code  ///////////////////////
    public static void JavaCallCSharp(Map<String, String> map) {
        // Serializes the map to a JSON object string and delivers it to OnNativeMsg on the
        // "(singleton) NativeMsgReceiver" object. {NativeEventName: OnScreenShot, FilePath: p}
        // arrives as {"NativeEventName":"OnScreenShot","FilePath":"p"}, key order not guaranteed.
        JSONObject json = new JSONObject(map);
        String jsonmsgstr = json.toString();
        Log.v(tag, String.format("JavaCallCSharp jsonStr: %s", jsonmsgstr));
        com.unity3d.player.UnityPlayer.UnitySendMessage("(singleton) NativeMsgReceiver", "OnNativeMsg", jsonmsgstr);
    }

    /**
     * Opens the system details page for this package, for example so the user can grant a
     * permission that was refused.
     */
    public static void openSettingActivity() {
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Log.d(tag, "getPackageName(): " + mInstance.getPackageName());
        localIntent.setData(Uri.fromParts("package", mInstance.getPackageName(), null));
        mInstance.startActivity(localIntent);
    }

    private static boolean isSdCardExist() {
        // 没有写外部存储权限时视为不可用
        if (ActivityCompat.checkSelfPermission(mInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the external storage root when it is writable and mounted, otherwise the
     * app-specific external files directory, or null when neither is available.
     */
    public static String getDiskCacheDir() {
        String Path = null;
        if (isSdCardExist()) {
            Path = Environment.getExternalStorageDirectory().getPath();
        } else {
            File file = mInstance.getExternalFilesDir(null);
            if (file != null) {
                Path = file.toString();
            }
        }
        Log.i(tag, "getDiskCacheDir:" + Path);
        return Path;
    }

    /**
     * Reads the hidden Window styleable array and calls the hidden
     * ActivityInfo.isTranslucentOrFloating through reflection. Any failure returns false, which
     * turns off the Oreo orientation workaround.
     */
    public static boolean isTranslucentOrFloating(Activity activity) {
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = activity.obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * Reflects into the activity's private ActivityInfo and sets its orientation to unspecified.
     * It returns false if the field cannot be reached.
     */
    public static boolean fixOrientation(Activity activity) {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(activity);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Same condition as in onCreate. Matching requests are dropped with only a log line, and
        // all others go through normally.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating(this)){
            Log.i(tag, "avoid calling setRequestedOrientation when Oreo.");
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    // 在外部文件目录下创建TGPA调试日志文件
    public static void TGPADebugLogFile() {
        // Creates TGPA/Log under the app-specific external directory, holding the empty files
        // vmpdebug.log and vmpdebug. Existing entries are left alone, and nothing happens when
        // that directory is unavailable.
        Log.i(tag, "TGPADebugLogFile");
        File f = mContext.getExternalFilesDir(null);
        if (f != null) {
            String vmpLog = "vmpdebug.log";
            String dirString = f.getPath() + "/TGPA/Log";
            String fileString = dirString + "/" + vmpLog;
            String dataString = dirString + "/vmpdebug";

            File fileDir = new File(dirString);
            if (!fileDir.exists()) {
                try {
                    fileDir.mkdirs();
                } catch (Exception e) {
                    Log.e(tag, "Exception", e);
                }
            }

            File fileLog = new File(fileString);
            if (!fileLog.exists()) {
                try {
                    fileLog.createNewFile();
                } catch (Exception e) {
                    Log.e(tag, "Exception", e);
                }
            }

            File fileData = new File(dataString);
            if (!fileData.exists()) {
                try {
                    fileData.createNewFile();
                } catch (Exception e) {
                    Log.e(tag, "Exception", e);
                }
            }
        }
    }

    /**
     * With consent it enables collection and passes model and Android ID as
     * {"Model":"...","AndroidID":"..."}; without it, collection is only disabled.
     */
    public static void setMsdkSensitiveInfo(boolean bAgree) {
        if (bAgree) {
            MSDKSensitive.setCouldCollectSensitiveInfo(true); //允许框架收集敏感信息
            String sensitiveInfo = String.format("{\"Model\":\"%s\",\"AndroidID\":\"%s\"}", PrivateInfo.getInstance().getModel(), PrivateInfo.getInstance().getAndroidID());
            MSDKSensitive.setSensitiveInfo(sensitiveInfo);
            Log.i(tag, String.format("initMSDKMethod MSDKSensitive.setSensitiveInfo %s", sensitiveInfo));
        }
        else {
            MSDKSensitive.setCouldCollectSensitiveInfo(false);
        }
    }

    /**
     * Only a stored "1" counts as agreement. A missing key, the "0" default or a read failure all
     * give false.
     */
    public boolean hasAgreeProtocol() {
        boolean bRet = false;

        try {
            String agree = getLocalKeyValue("HasAgreeProtocol", "0");
            bRet = agree.equals("1");
        }catch (Exception err) {
            err.printStackTrace();
            Log.e(tag, "hasAgreeProtocol():Exception err");
        }

        Log.i(tag, "hasAgreeProtocol(): bRet= " + bRet);
        return bRet;
    }

    /**
     * Applies the MSDK setting, persists the choice, then updates the Global flag. An exception in
     * an earlier step skips the later ones and is only logged.
     */
    public static void setAgreeProtocol(boolean bAgree){
        try {
            setMsdkSensitiveInfo(bAgree);

            String value = bAgree ? "1" : "0";
            setLocalKeyValue("HasAgreeProtocol", value);
            Log.i(tag, "setAgreeProtocol(): bAgree= " + bAgree);
            Global.g().SetCanGetInfoFlag(bAgree);
        }catch (Exception err){
            Log.e(tag, "setAgreeProtocol():Exception err");
        }
    }

    /**
     * Creates the properties file if it is missing and loads it, ignoring load failures. A missing
     * key, or a file that could not be read, returns default_val.
     */
    public static String getLocalKeyValue(String key, String default_val){
        String strFileLaunch = mContext.getFilesDir() + File.separator + mLocalKeyConfigFile;
        Log.i(tag, "getLocalaunchPkg(): strFileName= " + strFileLaunch);

        File file = new File(strFileLaunch);
        if (!file.exists()) {
            try {
                file.createNewFile();
            }catch (Exception e){
            }
        }

        String value = "";
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(strFileLaunch)){
            prop.load(in);
        }catch (Exception e){
        }

        try{
            value = prop.getProperty(key);
            if(value == null){
                value = default_val;
            }
        }catch (Exception e){
            value = default_val;
        }
        return value;
    }

    /**
     * Read-modify-write of the whole properties file: it loads the existing keys, sets one and
     * stores them all again. Load and store failures are silently ignored.
     */
    public static void setLocalKeyValue(String key, String value){
        String strFileLaunch = mContext.getFilesDir() + File.separator + mLocalKeyConfigFile;
        Log.i(tag, "setLocastLaunchPkg(): strFileName= " + strFileLaunch);

        File file = new File(strFileLaunch);
        if (!file.exists()) {
            try {
            file.createNewFile();
            }catch (Exception e){
            }
        }

        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(strFileLaunch)){
            prop.load(in);
        }catch(Exception e){
        }
        prop.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(strFileLaunch)){
            prop.store(out, null);
        }catch (Exception e) {
        }
    }

    public static void resetApkChannel(String apkPath){
        ChannelIDCheckerUtils.resetApkChannel(mContext,apkPath);
    }

    public static String goToMarkForRating(){
        return MarketAppJumpUtil.goToMarkForRating(activity, mContext);
    }

    public static String GetCurApkPackagePath()
    {
        return MainActivity.mContext.getPackageResourcePath();
    }

    @Override
    public void onScreenshotTaken(String path) {
        // Reports each screenshot to C# as an OnScreenShot event with the file path the observer
        // supplies.
        Log.d("ScreenShot", "shot path=" + path);

        Map<String, String> map = new HashMap<>();
        map.put("NativeEventName", "OnScreenShot");
        map.put("FilePath", path);
        JavaCallCSharp(map);
    }

    @Override
    public void onScreenshotCheckPermission(boolean grant) {
        // Reports the observer's permission check to C#, with PermissionGranted as "true" or
        // "false".
        Map<String, String> map = new HashMap<>();
        map.put("NativeEventName", "OnScreenShotCheckPermission");
        map.put("PermissionGranted", Boolean.toString(grant));
        JavaCallCSharp(map);
    } 
}
