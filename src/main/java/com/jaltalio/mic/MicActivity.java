/*
 * Hosts a Cocos2d-x game screen. It builds a layout with the game's GL surface and a video view
 * stacked on top, and it sends work from other threads to the UI thread through one static
 * Handler. Static methods for outside callers cover timers, exit and menu control, update prompts,
 * device and account data, and statistics reporting. Most state is static and shared by every
 * instance: the handler, the timer map, the current activity, the JNI bridge and the collector
 * client. Many static helpers dereference s_handler, s_mEventIDTaskMap, s_CurrActivity or
 * mClientInfo, so onCreate must run before them.
 */
package com.jaltalio.mic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jaltalio.hlddz.IMoviePlayOverCallback;
import com.jaltalio.hlddz.VideoSurfaceView;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MicActivity extends Cocos2dxActivity{
	/**
	 * Shared across instances: registerNetWorkListen builds the filter and receiver once per
	 * process and reuses them on every later register and unregister.
	 */
	private static IntentFilter mNetworkStateChangedFilter;
    private static BroadcastReceiver mNetworkStateIntentReceiver;

    /**
     * Screen density in dpi, copied from DisplayMetrics in onCreate; GetScreenDPI truncates it to
     * int.
     */
    private static float m_fSysDpi;
	/**
	 * One timer thread serves every event from setTimer; its tasks only post HANDLER_ONTIMER
	 * messages, so game callbacks still run on the handler's thread.
	 */
	private static final Timer s_mTimer = new Timer();
	/**
	 * Maps an event ID to its live task so setTimer can replace it and killTimer can cancel it;
	 * there is at most one task per ID. It is created in onCreate, so timer calls made before that
	 * dereference null.
	 */
	private static HashMap<Integer, TimerTask> s_mEventIDTaskMap;
	static String tag = "hlddz";
	/**
	 * Set in onCreate only when isReduplicateGameActivity() is false; static helpers such as
	 * playVibrate, getChannel and cleanApplicationData use it as their Context.
	 */
	public static Activity s_CurrActivity = null;
	//jni和c++通信类
	public static JNIInterface myJNIInterface = null;
	
    /**
     * Fallback until getAppVersionName replaces it with versionName, a dot, and versionCode.
     */
    static String appVersion = "1.0.0";
    
    /**
     * Holds the last dialog built by showNoticeDialog so that an exit request with code 2 can
     * dismiss it.
     */
    static Dialog exitDialog = null;
	
    /**
     * Zero means not yet read: getChannel caches only a non-zero result, so a channel that reads
     * as 0 is looked up again on every call.
     */
    static int Channel = 0;  //渠道信息
    /**
     * As with Channel, 0 also means not cached, so a value of 0 is re-read on every
     * getChannelNeedPfkey call.
     */
    static int ChannelNeedPfkey = 0; //渠道需要使用pfkey,则是1，否则为0
    static int s_netState = 0;
    
    private static final boolean s_bUseSDCard = true;
    private static String rootFilesDir;
	/**
	 * Created in onCreate; every post from static methods and timer tasks goes through it, and it
	 * dispatches on msg.what.
	 */
	static Handler s_handler;
	public static RelativeLayout relativelayout;
	private VideoSurfaceView mediaPlayView;
	private Cocos2dxGLSurfaceView mGLView;
	/**
	 * Display size in pixels, read in createRelativeLayout and passed to the video view.
	 */
	public static int screenWidth;
	public static int scteenHeight;
	private FrameLayout mFrameLayout;
	private MicUpdateManager mUpdateManager = null; //版本更新类
	private static AccessCollector.Client mClientInfo = null;
	private static Statistic mStatTable = null;
	/**
	 * Bit 0 enables the settings item, bit 1 feedback and bit 2 exit; UpdateOptionsMenu sets it
	 * and onPrepareOptionsMenu reads it.
	 */
	private int m_iMenuStyle = 0;
	 /**
	  * Event ID of the cooldown timer started by startJaltaLioHall; the handler treats its tick as
	  * a reset of startBtn, not as a game timer.
	  */
	 public static final int TIMERID_START_QQGAMEHALL = 10000;
	
    /**
     * Menu item IDs; mGLView.onOptionsItemSelected receives these values.
     */
    private static final int MENU_SETTING_ID = Menu.FIRST;
    private static final int MENU_FEEDBACK_ID = Menu.FIRST + 1;
    private static final int MENU_EXIT_ID = Menu.FIRST + 2;
    
    //handler消息常量定义
    private static final int HANDLER_ONTIMER = 1;      //time事件消息
    /**
     * Handler codes must stay outside 10–20, 21–26 and the web-view range, because the handler
     * gives those ranges to the edit-text, image-view and web-view managers.
     */
    private static final int HANDLER_PLAYMOVIE = 2;    //播放视频
    public static final int HANDLER_PLAYMOVIE_OVER = 7;    //视频播放结束
    private static final int HANDLER_EXIT = 5;      //退出消息
    private static final int HANDLER_UPDATE_OPTIONS_MENU = 4;      //更新菜单
    private static final int HANDLER_UPDATE_INFO= 6;      //更新信息
    public static final int HANDLER_START_QQGAMEHALL = 8; //启动大厅
    public static final int HANDLER_MONITOR_CREATE = 9;    //创建监控
    
    /**
     * Set by getChannelFile; readChannel needs it to be set first.
     */
    String ChannelFile;
    /**
     * Refreshed by updateExternalStorageState: available covers both mounted and read-only mounted
     * storage, writeable covers only fully mounted storage.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    BroadcastReceiver mExternalStorageReceiver;
    
    
    /**
     * startJaltaLioHall clears it and the TIMERID_START_QQGAMEHALL tick sets it back, so repeat
     * calls within 1200 ms are ignored.
     */
    static boolean startBtn = true;  // start按钮是否可用

    hlddzDownloader downloader = null;//自己实现的下载接口	
    /**
     * Set by the movie-over message; once it is true, the back key no longer stops the movie.
     */
    boolean isMovieCompleted = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(tag, "MicActivity.onCreate:" + StartupTimer.stamp());
    	
    	// Cached for getRootFilesDir and getPackagePath, which derive the app data directory from
    	// it.
    	rootFilesDir = getFilesDir().getAbsolutePath();
    	// Built before super.onCreate and only once per process.
    	if(myJNIInterface == null)
    		myJNIInterface = new JNIInterface(this);
    	
    	super.onCreate(savedInstanceState);
    	
    	// A duplicate instance skips all setup below and keeps the handler, layout and receivers
    	// the first instance set up.
    	if(isReduplicateGameActivity() == false){
	        s_CurrActivity = this;
	        super.setPackageName(getApplication().getPackageName());
	        startWatchingExternalStorage();
	        
	        Log.i(tag, "setContentView:" + StartupTimer.stamp());
	        getWindow().setWindowAnimations(0);
	        //MyEditTextMgr 负责处理从用户取窗口内容的消息
	        MyEditTextMgr editTextMgr = new MyEditTextMgr();
	        // The handler below captures these three managers and gives them the edit-box,
	        // image-view and web-view message ranges.
	        MyImageViewMgr imageViewMgr = new MyImageViewMgr();
	        MyWebViewMgr webViewMgr = new MyWebViewMgr();
	        getAppVersionName(this);
	              
	        DisplayMetrics metrics = getResources().getDisplayMetrics(); 
	        m_fSysDpi = metrics.densityDpi;
	        Log.i(tag, "m_fSysDpi:" + m_fSysDpi);
	        AccessCollector.setContext(this.getApplicationContext());
	        // The collector client is created once per process; the HANDLER_MONITOR_CREATE branch
	        // attaches it to the collector.
	        if(mClientInfo == null)
	        	mClientInfo = new AccessCollector.Client();
	        if(AccessCollector.getInstance() == null)
	        	AccessCollector.getInstance();
	        // A fresh map on each creation; killTimer can no longer reach tasks stored in an
	        // earlier map.
	        s_mEventIDTaskMap = new HashMap<Integer, TimerTask>();
	        // Created on the UI thread, so handleMessage runs there and branches on msg.what;
	        // codes that match no branch only reach the base handleMessage.
	        s_handler = new Handler() {
	            @Override
	            public final void  handleMessage(Message  msg) {
	            	if(msg.what == HANDLER_ONTIMER){
	            		// The hall cooldown timer acts once: its first tick re-enables startBtn
	            		// and cancels itself, and the game never sees it.
	            		if(msg.arg1 != TIMERID_START_QQGAMEHALL){
	            			if(mGLView != null)
	                			mGLView.onTimer(msg.arg1);
	            		}else{
	            			startBtn = true;
	            			killTimer(TIMERID_START_QQGAMEHALL);
	            		}
	                }else if(msg.what == HANDLER_PLAYMOVIE_OVER){
	                	// Removing the video view reveals the GL surface under it;
	                	// isMovieCompleted then stops dispatchKeyEvent from treating back as a
	                	// skip.
	                	relativelayout.removeView(mediaPlayView);
	                	isMovieCompleted = true;
	                	Log.i(tag, "HANDLER_PLAYMOVIE_OVER: " + StartupTimer.stamp());
	                }else if(msg.what == HANDLER_EXIT) {
	                	ExitGame(msg.arg1);
	                }else if(msg.what == HANDLER_UPDATE_OPTIONS_MENU) {
	                	UpdateOptionsMenu(msg.arg1);
	                }else if(msg.what == HANDLER_UPDATE_INFO) {
	                	ShowUpdateInfo((String)msg.obj);
	                }else if(msg.what == HANDLER_START_QQGAMEHALL){
	                	Log.i(tag, "HANDLER_START_QQGAMEHALL:");
	                }else if(msg.what == HANDLER_MONITOR_CREATE){
	                	// Both the client and the collector must exist; otherwise the request is
	                	// only logged.
	                	if(mClientInfo == null || AccessCollector.getInstance() == null){
	                		Log.e(tag,"CreateReportInstance: AccessCollector.getInstance().setClient(null);");
	                	}else{
	                		// Failures while attaching the client or refreshing device info are
	                		// printed and dropped, so they do not escape the handler.
	                		try{
		                		 AccessCollector.getInstance().setClient(mClientInfo);
		                		 AccessCollector.getInstance().updateDeviceInfo();
	                		}catch(Exception e){
	                  			e.printStackTrace();
	                		}
	                	}
	                }else if(msg.what >= 10 && msg.what <= 20){ //编辑框消息
	                	if(editTextMgr != null){
	                		editTextMgr.ProcessMsg(msg);
	                	}	
	                }else if(msg.what >= 21 && msg.what <= 26){ //图片视图消息
	                	if(imageViewMgr != null){
	                		imageViewMgr.ProcessMsg(msg);
	                	}	
	                }else if(msg.what >= MyWebViewMgr.HANDLER_WEBVIEW_BEGIN && msg.what <= MyWebViewMgr.HANDLER_WEBVIEW_END){ //网页视图消息
	                	if(webViewMgr != null){
	                		webViewMgr.ProcessMsg(msg);
	                	}	
	                }            	
	                super.handleMessage(msg);
	            }
	        }; //创建Handler
	
	        // Must come after the handler is created, because the video view receives s_handler
	        // through setHandler and its end callback posts to it.
	        createRelativeLayout();
	        // Removes any hlddz.apk left in the app's private files directory.
	        deleteFile("hlddz.apk");
	        stopWatchingExternalStorage();
	        // Registers the connectivity receiver; onResume registers again, and
	        // registerNetWorkListen unregisters first, so only one registration exists.
	        registerNetWorkListen();
	        Log.i(tag, "onCreate end:" + StartupTimer.stamp());        
    }
    }     

	void createRelativeLayout(){		
		Log.i(tag, "createRelativeLayout begin:" + StartupTimer.stamp());		
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Pixel size of the default display, used to size the video view.
		screenWidth = display.getWidth();
		scteenHeight = display.getHeight();
		
		relativelayout = new RelativeLayout(this);
		// params fills the parent and goes to the video view; param1 wraps content and goes to the
		// GL view.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		
        mGLView = new Cocos2dxGLSurfaceView(getApplication());
        relativelayout.addView(mGLView,param1);
        // Added after the GL view and marked as a media overlay, the video view draws above the
        // game; when playback ends, its callback posts HANDLER_PLAYMOVIE_OVER to remove it.
        mediaPlayView = new VideoSurfaceView(getApplication(), screenWidth, scteenHeight, new IMoviePlayOverCallback() {
        	public void OnMoviePlayOver() {
        		s_handler.sendEmptyMessage(HANDLER_PLAYMOVIE_OVER);
        	}
        });       
        mediaPlayView.setZOrderMediaOverlay(true);
        mediaPlayView.setHandler(s_handler);
        mediaPlayView.setTag(tag);
        relativelayout.addView(mediaPlayView,params);
        this.setContentView(relativelayout);
        Log.i(tag, "createRelativeLayout end:" + StartupTimer.stamp());
        
        // Build.VERSION.SDK is the API level as a string; parseInt turns it into a number, such as
        // 9 for GINGERBREAD.
        int level = Integer.parseInt(android.os.Build.VERSION.SDK);
        Log.i(tag, "level="+level);
        // hlddzDownloader.delLastApk runs only on API levels 9 through 13 (GINGERBREAD to
        // HONEYCOMB_MR2) and only when no download task exists.
        if((level == Build.VERSION_CODES.GINGERBREAD || level == Build.VERSION_CODES.GINGERBREAD_MR1 || level == Build.VERSION_CODES.HONEYCOMB || level == Build.VERSION_CODES.HONEYCOMB_MR1 || level == Build.VERSION_CODES.HONEYCOMB_MR2) && hlddzDownloader.isExistDownloadTask(this) == false){
        	hlddzDownloader.delLastApk();
        }
	}
	
	public static String getRootFilesDir(){
		return rootFilesDir;
	}
	
	void initOpenGL() {		
		new Thread() {
            @Override
            public  void run() {
            }

        }.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Adds the settings, feedback and exit items in that order; onPrepareOptionsMenu decides
		// each time the menu opens whether they are enabled.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SETTING_ID, 0, "游戏设置").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_FEEDBACK_ID, 0, "意见反馈").setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, MENU_EXIT_ID, 0, "退出程序").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Each selection is passed by ID to the game view; returning false lets the platform go on
		// with its normal menu handling.
		mGLView.onOptionsItemSelected(item.getItemId());
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Hides the soft keyboard before the menu shows.
		Cocos2dxGLSurfaceView.closeIMEKeyboard();
		
		// Each item follows one bit of m_iMenuStyle; for example, a style of 5 (binary 101)
		// enables settings and exit and disables feedback.
		if((m_iMenuStyle & (1<<0)) > 0)
			menu.findItem(MENU_SETTING_ID).setEnabled(true);
		else
			menu.findItem(MENU_SETTING_ID).setEnabled(false);
		if((m_iMenuStyle & (1<<1)) > 0)
			menu.findItem(MENU_FEEDBACK_ID).setEnabled(true);
		else
			menu.findItem(MENU_FEEDBACK_ID).setEnabled(false);
		if((m_iMenuStyle & (1<<2)) > 0)
			menu.findItem(MENU_EXIT_ID).setEnabled(true);
		else
			menu.findItem(MENU_EXIT_ID).setEnabled(false);
        return true;
	}
	
	void updateExternalStorageState() {
	    // MEDIA_MOUNTED gives true/true, MEDIA_MOUNTED_READ_ONLY gives true/false, and any other
	    // state gives false/false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    handleExternalStorageState(mExternalStorageAvailable,
	            mExternalStorageWriteable);
	}

	private void handleExternalStorageState(boolean externalStorageAvailable,
			boolean externalStorageWriteable) {
	}
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException; that case
	 * is swallowed so onPause and each register can call this in any state, and other
	 * IllegalArgumentExceptions are rethrown.
	 */
	void unRegisterNetWorkListen(){
		if(mNetworkStateIntentReceiver != null){
            try {
                unregisterReceiver(mNetworkStateIntentReceiver);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().contains("Receiver not registered")) {
                    // Ignore this exception. This is exactly what is desired
                } else {
                    // unexpected, re-throw
                    throw e;
                }
            }
		}
	}
	
	void registerNetWorkListen(){
		 if (mNetworkStateChangedFilter == null) {
             mNetworkStateChangedFilter = new IntentFilter();
             mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         }

         // The filter and receiver are static and built once per process. Later calls take the
         // earlier registration off first, so each change arrives once.
         if (mNetworkStateIntentReceiver == null) {
             mNetworkStateIntentReceiver = new BroadcastReceiver() {

                 @Override
                 public void onReceive(Context context, Intent intent) {
                     String action = intent.getAction();
                 
                     // Only connectivity changes go on; any other action returns after a log line.
                     if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                         // not what we expected
                         Log.d(tag, "CONNECTIVITY_ACTION");
                         return;
                     }
                     ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                     if (manager == null) {
                         // not what we expected
                         Log.d(tag, "connectivity null");
                         return;
                     }
                     // The active network's state is only logged; the value sent to native code
                     // comes from getApnType.
                     NetworkInfo info = manager.getActiveNetworkInfo();                   
                     if (info != null) {
                    	 Log.d(tag, "info.isConnected()" + info.isConnected());
                     } else {
                    	 Log.d(tag, "info null");
                     }
                     
                     // The new APN type is read from the JNI bridge and pushed back through
                     // ChangeNetworkInfo after each connectivity change.
                     if (myJNIInterface != null) {
                    	 int apntype = myJNIInterface.getApnType();
                    	 Log.d(tag, "apntype" + apntype);
                    	 myJNIInterface.ChangeNetworkInfo(apntype);
                     }
                     Log.d("ApnType","onReceive, mNetworkStateIntentReceiver ++ end");
                 }
             };
         }

         unRegisterNetWorkListen();
         registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}
	
    /**
     * Refreshes the storage flags on every mounted or removed broadcast, and reads the state once
     * right away so the flags are set before any broadcast comes.
     */
    void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("test", "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }
	
    void stopWatchingExternalStorage() {
        if(mExternalStorageReceiver != null)
        	unregisterReceiver(mExternalStorageReceiver);
    }
    
	public native String connectToMainSvrJNI();
	public native String playEffectJNI();
	
	/**
	 * Schedules a repeating tick every nElapse ms, starting after nElapse ms; each tick posts
	 * HANDLER_ONTIMER with eventID in arg1. For example, setTimer(3, 500) makes the handler call
	 * mGLView.onTimer(3) about every 500 ms until killTimer(3). nElapse must be positive, since
	 * Timer.schedule rejects a period of zero or less.
	 */
	public static void setTimer(final int eventID, int nElapse){		
		killTimer(eventID);
		
		TimerTask nTask = new TimerTask(){
			@Override
			public void run() {	
				Message message = s_handler.obtainMessage();
                message.what = HANDLER_ONTIMER;
                message.arg1 = eventID;
                s_handler.sendMessage(message);							
			}
		};
		s_mEventIDTaskMap.put(eventID, nTask);
		s_mTimer.schedule(nTask, nElapse, nElapse);
		
	}
	
	/**
	 * Cancels and forgets the task for eventID; an unknown ID is ignored. A tick already posted to
	 * the handler before the cancel can still be delivered.
	 */
	public static void killTimer(int eventID){		
		if(s_mEventIDTaskMap.get(eventID) != null){
			s_mEventIDTaskMap.get(eventID).cancel();
			s_mEventIDTaskMap.remove(eventID);					
		}	
	}
	
	/**
	 * Static entry point that hands the update text to the UI thread, where the handler calls
	 * ShowUpdateInfo with it.
	 */
	public static void showUpdateInfo(String str){	    
		Message message = s_handler.obtainMessage();
		message.what = HANDLER_UPDATE_INFO;
		message.obj = str;
		s_handler.sendMessage(message);
	}	
	
	/**
	 * On API 9 or higher the text goes to a new hlddzDownloader; below that, a MicUpdateManager is
	 * built and shows its prompt. onResume and onPause use the same API split to choose which one
	 * to forward to.
	 */
	public void ShowUpdateInfo(String str){
		
		if(Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD){
			downloader = new hlddzDownloader(this, str);
			Log.i(tag, "downloader = new hlddzDownloader");
		}else{
			mUpdateManager = new MicUpdateManager(this, str);
		
			mUpdateManager.ShowUpdateInfo();
			Log.i(tag, "mUpdateManager.ShowUpdateInfo");
		}
	}
	/**
	 * Vibrates for 400 ms through the current activity's application; s_CurrActivity must be set.
	 */
	public static void playVibrate() {
		Vibrator vibrator = (Vibrator)s_CurrActivity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(400);
	}
	
	/**
	 * Looks up hasVibrator by reflection, so it runs even where the method is absent. Every
	 * failure path, a missing method included, answers true, so the result is false only when the
	 * device itself reports no vibrator.
	 */
	public static boolean isSupportVibrate() {
		Vibrator vibrator = (Vibrator)s_CurrActivity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		Class<?> vibratorClass = vibrator.getClass();
        boolean result     = true;
	    Method  hasVibrator= null;

	    try {
	        hasVibrator = vibratorClass.getMethod("hasVibrator");

	        if (hasVibrator == null) {
	   
	            return true;
	        }
	    } catch (SecurityException e) {
	        e.printStackTrace();

	        return true;
	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();

	        return true;
	    }

	    try {
	        result = ((Boolean) hasVibrator.invoke(vibrator)).booleanValue();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();

	        result = true;
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();

	        result = true;
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();

	        result = true;
	    }
		return result;
	}
	
	/**
	 * Posts the bit mask to the UI thread, where UpdateOptionsMenu stores it; the new mask applies
	 * the next time the menu opens.
	 */
	public static void updateOptionsMenu(int iMenuStyle){
		Message msg = s_handler.obtainMessage();
		msg.what = HANDLER_UPDATE_OPTIONS_MENU;
		msg.arg1 = iMenuStyle;
		s_handler.sendMessage(msg);
	}
	
	/**
	 * Posts the exit code to the handler; ExitGame treats 1 as ask first, 2 as dismiss the exit
	 * dialog, and any other value as end the process.
	 */
	public static void exitGame(int exitDirectly) {
		Message msg = new Message();
		msg.what=HANDLER_EXIT;
		msg.arg1 = exitDirectly;
		s_handler.sendMessage(msg);
	}
	
	/**
	 * Decodes the bytes as GBK and re-encodes them as UTF-8; the result is null only if the
	 * runtime lacks either charset.
	 */
	public static byte[] GBKTOUTF8(byte[] strGBK){
        String str = null;
        byte[] strUTF8 = null;        
        try {      	
			str = new String(strGBK,"GBK");
			strUTF8 = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return strUTF8;
	}
	
	/**
	 * Reverse of GBKTOUTF8; String.getBytes puts a replacement byte in place of any character GBK
	 * cannot encode instead of throwing.
	 */
	public static byte[] UTF8TOGBK(byte[] strUTF8){
        String str = null;
        byte[] strGBK = null;        
        try {      	
			str = new String(strUTF8,"UTF-8");
			strGBK = str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return strGBK;
	}
	
	/**
	 * Runs on the UI thread. Code 1 shows a confirm dialog whose accept button ends the process;
	 * code 2 dismisses the stored dialog if one was ever shown; any other code kills the process
	 * at once without finishing the activity.
	 */
	private void ExitGame(int exitDirectly){
		if(exitDirectly == 1){
			showNoticeDialog("欢乐斗地主", "退出", "取消", "确定要退出程序吗?");
		}else if(exitDirectly == 2){
			Log.i(tag, "ExitGame: " + exitDirectly);
			Log.i(tag, "exitDialog: " + exitDialog);
			if(exitDialog != null){
				Log.i(tag, "exitDialog.dismiss");
				exitDialog.dismiss();
			}else{
				Log.i(tag, "exitDialog == null ");
			}
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * Stores the dialog in exitDialog before showing it; accept kills the process, and cancel only
	 * dismisses.
	 */
	private void showNoticeDialog(String title, String accept, String cancel, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
        	 }
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
		exitDialog = builder.create();
		exitDialog.show();
	}
	
	/**
	 * Stores the mask and closes the menu if it is open, so the change shows when the user reopens
	 * it and onPrepareOptionsMenu runs again.
	 */
	public void UpdateOptionsMenu(int iMenuStyle){
		m_iMenuStyle = iMenuStyle;
		closeOptionsMenu();
	}

	//获得网络类型
	public  static int getNetworkType() {
		return MicReportInfo.getNetworkType(s_CurrActivity);
	}
	
	//获得渠道信息
	public static int getChannel(){
		// Returns the cached Channel when it is non-zero; otherwise it reads the value through
		// MicReportInfo.readChannel and stores it, and also calls MicReportInfo.getChannel and
		// getChannelNeedPfkey, whose results are discarded here.
		int iChannelID;
		if(Channel != 0){
			iChannelID = Channel;
		}else{
			Channel = MicReportInfo.readChannel(s_CurrActivity);
			MicReportInfo.getChannel();
			MicReportInfo.getChannelNeedPfkey();
			iChannelID = Channel;
		}
		return iChannelID;
	}
	
	//获得渠道是否是定制化渠道
	public static int getChannelNeedPfkey(){		
		if(ChannelNeedPfkey != 0)
			return ChannelNeedPfkey;
		else
		{
			ChannelNeedPfkey = MicReportInfo.readChannelNeedPfkey(s_CurrActivity);
			return ChannelNeedPfkey;
		}
	}
	
	//获得系统的sdk的版本号
	public static int getSystemVersion(){
		int iSystemVersion = MicReportInfo.getSystemVersion();
		Log.d(tag,"MicReportInfo.getSystemVersion()"+iSystemVersion);
		return iSystemVersion;
	}
	
	/**
	 * Truncates the stored density; for example, 480.0 becomes 480.
	 */
	public static int GetScreenDPI(){
		return (int)m_fSysDpi;
	}
	
	public void stopMovie(){
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){	
		// A back key-down is handled here and never reaches super; a repeated press, or one with
		// no game view, is consumed with true. Other keys and back key-up go through normal
		// dispatch.
		boolean res = true;
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){			
			Log.d("", "dispatchKeyEvent");
			if(event.getRepeatCount()==0 && mGLView != null){
				// While the movie is playing and has not completed, back calls mediaPlayView.release()
				// and removes the view instead of reaching the game.
				if(mediaPlayView != null && mediaPlayView.mediaPlayer != null && mediaPlayView.mediaPlayer.isPlaying() && !isMovieCompleted){
					mediaPlayView.release();
					relativelayout.removeView(mediaPlayView);
				}else{
					// Otherwise the game view handles the key, and its result becomes the return
					// value.
					res = mGLView.onKeyDown(event.getKeyCode(), event);
				}
			}
		}else{
			res = super.dispatchKeyEvent(event);
		}
		
		return res;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume");
		// Resumes whichever updater ShowUpdateInfo created for this API level, then re-registers
		// the network receiver that onPause removed.
		if(Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD){
			if(downloader != null){
				downloader.onResume();
				Log.i(tag, "downloader.onResume()");
			}
		}else{
			if(mUpdateManager != null){
				mUpdateManager.onResume();
				Log.i(tag, "mUpdateManager.onResume");
			}	
		}
		registerNetWorkListen();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Network broadcasts stop while paused; only the downloader on API 9 and up gets a pause
		// call, and MicUpdateManager gets none.
		unRegisterNetWorkListen();
		Log.i(tag, "onPause");
		if(Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD){
			if(downloader != null){
				downloader.onPause();
				Log.i(tag, "downloader.startDownload()");
			}
		}
	}
	
	@Override
    protected void onStop() {
		Log.i(tag, "onStop");
		super.onStop();
    }
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	}
	
	public boolean IsStoragePathWriteable(){
		// Re-reads the storage state instead of relying on the flags, which change only on
		// broadcasts; the result is true only for fully mounted, writable storage.
		updateExternalStorageState();
		if(mExternalStorageAvailable && mExternalStorageWriteable)
		{
		    return true;
		}
		
		return false;
	}
	
	public static String getMd5Pwd() throws UnsupportedEncodingException{		
		String strMd5Pwd = "";
		if(myJNIInterface.getMd5Pwd() != null){
			// ISO-8859-1 maps each byte to one char, so the string length equals the byte count
			// and the bytes come back exactly; with no data, the result is an empty string.
			strMd5Pwd = new String(myJNIInterface.getMd5Pwd(), "ISO-8859-1");
			Log.i(tag, "strMd5Pwd.length()=" + strMd5Pwd.length());
		}
		
		return strMd5Pwd;
	}
	
	public static byte[] getA2(){
		byte[] byteca2 = null;
		if(myJNIInterface.getA2() != null)
		{			
			byteca2 = myJNIInterface.getA2();
		}
		return byteca2;
	}
	
	public static int getA2Len(){
		// Returns 0 when getA2 gives null; otherwise it returns the array length.
		int ia2Count = 0;
		byte[] byteca2 = null;
		byteca2 = getA2();
		if(byteca2 != null)
			ia2Count = byteca2.length;
		return ia2Count;
	}
	public static String getAccount(){		
		String strAccount = "";
			// The account comes back as a long and is returned as decimal text.
			strAccount = Long.toString(myJNIInterface.getAccount());
			Log.i(tag, "strAccount: " + strAccount);
		return strAccount;
	}
	
	public static boolean isStartedFromHall(){
		boolean result = myJNIInterface.isStartedFromHall();
		Log.i(tag, "isStartedFromHall: " + result);
		return result;
	}
	
	public static void notifyHallLoginSuc(){
		Log.i(tag, "notifyHallLoginSuc: ");
		myJNIInterface.notifyHallLoginSuc();
	}
	
	public static String getDeviceName(){
		String strDeviceName = "";
		strDeviceName = Build.MODEL;
		Log.i(tag, strDeviceName);
		return strDeviceName;
	}
	
	public static String getSDKVersion(){
		
		return android.os.Build.VERSION.SDK;
	}
	
	public static int getApnType(){
		return myJNIInterface.getApnType();
	}
	
	public static String getApnProxy(){
		Log.i(tag, "getApnProxy");
		return myJNIInterface.getApnProxy();
	}
	
	public static boolean setApnType(int iApnType){
		Log.i(tag, "setApnType");
		return false;
	}
	
	public static byte[] getByteArray(int whatArray){
		Log.i(tag, "java getByteArray:  "+ myJNIInterface.getByteArray(whatArray) + " whatArray :" + whatArray);
		return myJNIInterface.getByteArray(whatArray);
	}

	public static String getKeyString(int keyType){
		// Decodes with the platform default charset; a null array gives an empty string, so
		// callers cannot tell missing data from empty data.
		byte [] key = myJNIInterface.getByteArray(keyType);
		String strKey = "";
		Log.i(tag, "getKeyString" +keyType+" key: " + key);
		
		if(key != null)
		{
			strKey = new String(key);
			Log.i(tag, keyType+" strKey length: " + strKey.length());
		}
		
		return strKey;
	}

	public static String getDeviceIMSI(){
		Log.i(tag, "getDeviceIMSI");
		
		return myJNIInterface.getDeviceIMSI();
	}

	public static String getDeviceIMEI(){
		Log.i(tag, "getDeviceIMEI");
		
		return myJNIInterface.getDeviceIMEI();
	}

	public static byte[] getMd5PwdByteArray(){
		return myJNIInterface.getMd5Pwd();
	}
	
	public static String getVersionName(){
	    // Returns the value getAppVersionName cached during onCreate, or 1.0.0 before that.
	    return appVersion;
	}
	
	public static String getAppVersionName(Context context) {
	    // Joins versionName and versionCode with a dot; for example, 2.3 and 41 give 2.3.41. If
	    // the lookup throws, the exception is logged and the previous appVersion is returned
	    // unchanged.
	    try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        appVersion = packageInfo.versionName+"."+packageInfo.versionCode;
	        if (appVersion == null || appVersion.length() <= 0) {
	        	appVersion = "1.0.0";
	        }
	    } catch (Exception e) {
	        Log.e(tag, "Exception", e);
	    }
	    return appVersion;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		Log.i(tag, "onNewIntent ~~~~~~~ intent = " + intent);
        super.onNewIntent(intent);
    }
	
	public void uninstall(){        
		 // Asks the system uninstaller to remove the package named in the URI; the user still
		 // confirms on the system screen.
		 Uri packageUri = Uri.parse("package:com.jaltalio.hlddzDownloader");
		 startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
	}
	
	public void showRemoveDialog(String title, String accept, String cancel, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Accept first dismisses the dialog, then starts the uninstall request.
		builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
				uninstall();
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
		builder.create().show();
	}
	
	public static String getSDPath(){
		// Returns the external storage root only when the state is MEDIA_MOUNTED; read-only or
		// absent storage, or any exception, gives an empty string.
		Log.i(tag, "getSDPath :"); 
		   File sdDir = null; 
		   String strSDPath = ""; 
		   try {
		   boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
		   if(sdCardExist)   
		   {                               
		     sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
		     Log.i(tag, "sdDir :"+sdDir.toString());
		     strSDPath = sdDir.toString();
		   }   
		   } catch (Exception e) {
		   }
		   return strSDPath;
		}
	
	public void getChannelFile(){
		// With no mounted storage, getSDPath returns an empty string, so this path starts at the
		// filesystem root. The directory is created if missing, and the mkdirs result is not
		// checked.
		String filePath = getSDPath() + "/Tencent/JaltaLio/hlddz/";
		Log.i(tag, "filePath:"+filePath);
		File channelfile=new File(filePath);
		if(!channelfile.exists()) {
			Log.i(tag, "channelfile:"+channelfile + "mkdirs");
			channelfile.mkdirs();
	    }
		
		ChannelFile = filePath+"Channelid";
		Log.i(tag, "ChannelFile:"+ChannelFile);
	}
	
	private void readChannel(){
		// Reads the first line of ChannelFile as an integer. A missing file, an empty file
		// (readLine gives null), non-numeric text or a read error all leave Channel at 0, which
		// getChannel treats as not cached.
		Log.i(tag, "readChannel");
		File file = new File(ChannelFile);
		if(!file.exists()){
			Log.i(tag, "channelfile is not exists");
			Channel = 0;
		}else{
			try{  
				FileReader    fr = new FileReader(ChannelFile); 
	    		BufferedReader in = new BufferedReader(fr);
	    		
				String str;
				str = in.readLine();
				in.close();					
				fr.close();	
				Channel = Integer.valueOf(str);
				Log.i(tag, "Channel:"+Channel);
	        }catch(Exception ex){
	        	Channel = 0;
	        }				
		}			
	}
	
	public static void startJaltaLioHall(){
		// startBtn debounces this: the first call clears it and starts a 1200 ms timer whose first
		// tick sets it back, so calls in between do nothing.
		Log.i(tag, "startJaltaLioHall");
		
		if(startBtn){
			startBtn = false;
			Log.i(tag, "returnToJaltaLioHall");
			
			com.tq.tencent.android.sdk.e.a();
			com.tq.tencent.android.sdk.e.b(com.tq.tencent.android.sdk.e.b());
			setTimer(TIMERID_START_QQGAMEHALL, 1200);
		}
		
	}
	
	public static void CreateReportInstance (){	
		// Posts HANDLER_MONITOR_CREATE so the collector client is attached on the UI thread.
		Message msg = s_handler.obtainMessage();
		msg.what = HANDLER_MONITOR_CREATE;
		s_handler.sendMessage(msg);
	}
	
	/**
	 * This setter and the getters and setters below pass straight to the client created in
	 * onCreate; they dereference mClientInfo, so they must run after it.
	 */
	public static void SetAppID(int iAppID){
		mClientInfo.a(iAppID);
	}
	
	public static int GetAppID(){
		return mClientInfo.a();
	}
	
	public static void SetQUA(String strQUA){
		mClientInfo.c(strQUA);
	}
	
	public static String GetQUA(){
		return mClientInfo.d();
	}
	
	public static void SetReleaseVersion(String strReleaseVersion){
		mClientInfo.a(strReleaseVersion);
	}
	
	public static String GetReleaseVersion(){
		return mClientInfo.b();
	}
	
	public static void SetBuildVersion(String strBuildVersion){
		mClientInfo.b(strBuildVersion);
	}
	
	public static String GetBuildVersion(){
		return mClientInfo.c();
	}
	
	public static void ReportData(String gameSvrIP, int cmService, int reportSeq, String cmMachineName, int globalMSec, int openTimeSeq, int closeTimeSeq, String cmExt, String cmMethod , int retCode, String machineIP, int count, long fullTime ){
		// Fills one Statistic row by field index and hands it to the collector; without a
		// collector instance the data is dropped.
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			//按上报字段序号填写数据
			Statistic mStatTable = ac.create();  
			mStatTable.setValue(9, fullTime);   
			mStatTable.setValue(11, reportSeq);
			mStatTable.setValue(12, globalMSec);					
			mStatTable.setValue(13, openTimeSeq);	
			mStatTable.setValue(14, closeTimeSeq);			
			mStatTable.setValue(16, retCode);			
			mStatTable.setValue(18, cmService);
			mStatTable.setValue(10, gameSvrIP);
			mStatTable.setValue(15, cmMethod);
			mStatTable.setValue(17, machineIP);
			mStatTable.setValue(8, count);
			// Field 20 carries the collector's frequency for the first report (reportSeq 0) and 1
			// for every later one.
			if(reportSeq == 0)
				mStatTable.setValue(20, ac.getFrequency());
			else
				mStatTable.setValue(20, 1);
			ac.collect(mStatTable);		
		}
	}

	public static void SetReportInterval(long interval){
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			ac.setInterval(interval);
		}
	}
	
	public static long GetReportInterval(){
		// Default when no collector exists: 10 * 60 * 1000 = 600000 ms, which is ten minutes.
		long interval = 10 * 60 * 1000;
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			interval = ac.getInterval();
		}
		return interval;
	}
	
	public static void SetSampleRate(int sampleRate){
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			ac.setFrequency(sampleRate);			
		}
	}
	
	public static int GetSampleRate(){
		// Without a collector the rate reads as 10, and SetSampleRate is dropped in that case.
		int frequency = 10;
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			frequency = ac.getFrequency();			
		}
		return frequency;
	}
	
	public static void SetCountLimited(int countLimit){
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			ac.setCountLimit(countLimit);			
		}
	}
	
	public static int GetCountLimited(){
		// Default count limit of 50 when no collector exists.
		int countLimited = 50;
		if(AccessCollector.getInstance() != null){
			AccessCollector ac = AccessCollector.getInstance();
			countLimited = ac.getCountLimit();
			
		}
		return countLimited;
	}
	
	public static String getPackagePath(){
	    // Cuts rootFilesDir at the first occurrence of files; for example, /data/data/app/files
	    // gives /data/data/app/, and cleanDatabases and cleanSharedPreference append to that
	    // trailing slash. If files is absent, indexOf returns -1 and substring throws.
	    return rootFilesDir.substring(0,rootFilesDir.indexOf("files"));
	 }
	
	public static void cleanInternalCache(Context context) {           
        // Each clean helper empties one directory through deleteFilesByDirectory; only direct
        // children are deleted, so non-empty subdirectories stay, since File.delete fails on them.
        deleteFilesByDirectory(context.getCacheDir());
    }
   
    public static void cleanDatabases(Context context) {
    	deleteFilesByDirectory(new File(getPackagePath()+ "databases"));
    }
   
    public static void cleanSharedPreference(Context context) {
    	deleteFilesByDirectory(new File(getPackagePath() + "shared_prefs"));
    }
   
    public static void cleanDatabaseByName(Context context, String dbName) {
        context.deleteDatabase(dbName);
    }
   
    public static void cleanFiles(Context context) { 
    	deleteFilesByDirectory(context.getFilesDir());
    }
   
    public static void cleanExternalCache(Context context) {
        // The external cache is touched only when storage is mounted read-write.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }
   
    public static void cleanCustomCache(String filePath) {
    	deleteFilesByDirectory(new File(filePath));
    }
   
    public static void cleanApplicationFiles(Context context){
    	// Runs in order: internal cache, external cache, databases, shared_prefs, then files; each
    	// step runs on its own, and failed deletions are ignored.
    	cleanInternalCache(context);
        cleanExternalCache(context);
        cleanDatabases(context);
        cleanSharedPreference(context);
        cleanFiles(context);
    }
    
    private static void deleteFilesByDirectory(File directory) {
        // Deletes each direct child and ignores the results; a null, missing or non-directory
        // argument does nothing.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }
    
    private static void cleanApplicationData(File directory){
		// Deletes direct children except any named lib (case-insensitive) and logs each one that
		// fails to delete.
		final String libDirName = "lib";
    	Log.i(tag, "TravelFiles : directory="+directory.getName());
        if(directory != null && directory.exists() && directory.isDirectory()){
        	for(File children : directory.listFiles()){
        		if(children.getName().equalsIgnoreCase(libDirName))
        			continue;
        		Log.i(tag, "Travel FileName:"+children.getName());
        		if(children.delete() == false){
        			 Log.i(tag, "Failed delete FileName:"+children.getName());
        		 } 
        	}
        }
    }
    
    public static void cleanApplicationData(){	
        Log.i(tag, "cleanApplicationData");
        // Uses s_CurrActivity's application context, so onCreate must have run first.
        cleanApplicationFiles(s_CurrActivity.getApplicationContext());
    }
}
