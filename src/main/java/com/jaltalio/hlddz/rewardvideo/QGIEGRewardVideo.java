/*
 * Wraps a rewarded-video ad object from the ad SDK as one shared instance that loads, caches and
 * shows ads for one position at a time, and forwards every SDK event to native callbacks. Callers
 * set a context and login parameters first. They then either preload, which caches the video and
 * reports readiness, or show, which loads and plays as soon as the video is cached. The active,
 * preloading and retry fields are shared between the public entry points and the SDK callbacks, so
 * each entry point sets them before a load starts. A failed show, or an SDK error with code 6000,
 * triggers at most one reload before the error goes to native code.
 */
package com.jaltalio.hlddz.rewardvideo;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.qq.e.ads.rewardvideo.IEGRewardVideoAD;
import com.qq.e.ads.rewardvideo.IEGRewardVideoADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.constants.LoginType;
import com.qq.e.comm.util.AdError;
import com.jaltalio.hlddz.NewHLDDZ;

import java.util.Date;
import java.util.Locale;

public class QGIEGRewardVideo implements IEGRewardVideoADListener{
	private static final String TAG = QGIEGRewardVideo.class.getSimpleName();
	/**
	 * Guards only the creation of the single instance in getInstance.
	 */
	private static Object LOCK = new Object();
	private static QGIEGRewardVideo instance = null;
	private IEGRewardVideoAD ad = null;
	
	private boolean adLoaded;
	/**
	 * Reset by every loadAd and set by onVideoCached; playAd checks it before showing anything.
	 */
	private boolean videoCached;
	/**
	 * Decides what onVideoCached and onError do: report to native code instead of playing or
	 * retrying.
	 */
	private boolean preloading;
	/**
	 * When false, playAd returns without showing the ad or reporting an error.
	 */
	private boolean active;
	private long loadStartTime;
	
	/**
	 * Reload budget used by playAd and onError. Show and play set it back to 1, while preload
	 * leaves whatever budget remains.
	 */
	private int remainingRetries = 1;
	/**
	 * Empty until the first load; retries are skipped while either id is still empty.
	 */
	private String appId = "";
	private String posId = "";
	
	private Context context;
	
	//登录参数，加载广告时传给广告 SDK
	private int platformType;
	private String loginAppId;
	private String loginOpenId;
	
	/**
	 * Double-checked creation under LOCK; every ad object is built with this instance as its
	 * listener.
	 */
	public static QGIEGRewardVideo getInstance(){
		if(instance == null){
			synchronized(LOCK){
				if(instance == null){
					instance = new QGIEGRewardVideo();
				}
			}
		}
		return instance;
	}
	
	public final void setContext(Context _context){
		// A null context is ignored, so the previous one stays in use.
		if(_context != null){
			context = _context;
		}
	}
	
	/**
	 * Only stored here; the values reach the SDK when loadAd builds a new ad object, which happens
	 * only on the first load or when the position changes.
	 */
	public final void setLoginParams(int type, String appid, String openid){
		platformType = type;
		loginAppId = appid;
		loginOpenId = openid;
	}
	
	public final void showRewardVideo(String appid,String posID){
		Log.i(TAG, "showRewardVideo appid:" + appid + " posID：" + posID);
		// Starts with one reload and clears preloading, so onVideoCached will call playAd itself.
		remainingRetries = 1;
		preloading = false;
    	active = true;
    	loadAd(appid, posID);
    }
    
    public final void preLoadRewardVideo(String appid,String posID){
    	Log.i(TAG, "preLoadRewardVideo appid:" + appid + " posID：" + posID);
		
    	preloading = true;
    	active = true;
    	loadAd(appid, posID);
    }
    
    public final void playRewardVideo(String appid,String posID){
    	Log.i(TAG, "playRewardVideo appid:" + appid + " posID：" + posID);
    	remainingRetries = 1;
    	preloading = false;
    	active = true;
    	// A different position has nothing cached, so this falls back to a full load-then-play.
    	// For the same position it tries the cached ad, and playAd reloads once if it cannot show.
    	if(!posId.equals(posID)){
    		showRewardVideo(appid,posID);
    	}
    	else
    	{
    		playAd();
    	}
    }
    
    public final void stopRewardVideo(){
    	Log.i(TAG, "stopRewardVideo appid:" + appId + " posID：" + posId);
    	
    	// Only blocks playAd; a load in progress continues and its callbacks still reach native
    	// code.
    	active = false;
    }
	
	private void loadAd(String appid,String posID) {
		Log.i(TAG, "LoadAd appid:" + appid + " posID：" + posID);
		
		// The ad object is tied to one position, so it is dropped on a change and rebuilt with the
		// current login parameters. The same position reuses the object and just reloads it.
		if(!posId.equals(posID)){
			ad = null;
		}
		
		appId = appid;
		posId = posID;
		if(ad == null)
		{
			ad = new IEGRewardVideoAD(context, appid, posID, this);
			LoadAdParams params = new LoadAdParams();
			// platformType 1 maps to WeiXin and 2 to QQ; any other value stays Unknow.
			params.setLoginType(LoginType.Unknow);
			if(1 == platformType){
				params.setLoginType(LoginType.WeiXin);
			}
			else if(2 == platformType){
				params.setLoginType(LoginType.QQ);
			}
			params.setLoginAppId(loginAppId);
			params.setLoginOpenid(loginOpenId);
			Log.i(TAG, "LoadAd params platformtype:" + platformType + " appid:" + loginAppId + "openid:" + loginOpenId);
			ad.setLoadAdParams(params);
		}
		// Cleared before every load so playAd cannot show an old video while the new one is
		// loading.
		adLoaded = false;
		videoCached = false;
		// Wall-clock start time, used by onADLoad to report how long the load took.
		loadStartTime = System.currentTimeMillis();
	    ad.loadAD();
	    }
	
	public final void playAd(){
		String error = "";
		boolean handled = false;
		
		if(!active){
			return;
		}
		if(videoCached && ad != null){
			if(!ad.hasShown()){
				// The expiry is compared with elapsedRealtime and needs a 1000 ms margin. For
				// example, with an expiry of 50000 and a current time of 49500, the test 49500 <
				// 49000 fails, so the ad counts as expired.
				long delta = 1000;//提前1秒
				long elapsedDuration = SystemClock.elapsedRealtime();
				if(elapsedDuration < (ad.getExpireTimestamp() - delta)){
					ad.showAD();
					handled = true;
				}
				else{
					error = "激励视频广告已过期，请再次请求广告后进行广告展示！";
				}
			}
			else{
				error = "此条广告已经展示过，请再次请求广告后进行广告展示！";
			}
		}
		else{
			error = "成功加载广告后再进行广告展示！";
		}
		Log.i(TAG, "playAd:" + error);
		
		if(!handled){
			// A reload ends in onVideoCached, which calls playAd again when not preloading. With a
			// budget of 1, a second failure reaches onProcessError with code -1 and the last
			// message, called directly on this thread rather than posted.
			if(remainingRetries > 0 && appId.length() != 0 && posId.length() != 0){
    			remainingRetries--;
    			loadAd(appId,posId);
    		}
    		else
    		{
    			onProcessError(-1, error, appId, posId);
    		}
		}
	}
	
	/**
     * 拉取激励视频广告成功的回调
     */
	@Override
    public void onADLoad() {
		adLoaded = true;
		
        String message = "load ad success ! expireTime = "
                + new Date(System.currentTimeMillis() + ad.getExpireTimestamp() - SystemClock.elapsedRealtime());
        Log.i(TAG, message);
        long duration = System.currentTimeMillis() - loadStartTime;
        onGDTADLoad(appId,posId,duration);
    }

    /**
     * 视频素材缓存成功，可在此回调后进行广告展示
     */
	@Override
    public void onVideoCached() {
    	videoCached = true;
		
        Log.i(TAG, "onVideoCached");
        if(preloading){
        	onGDTADVideoCached(true,appId,posId);
        }
        else{
        	// playAd is posted to the UI thread of the NewHLDDZ instance rather than run inside
        	// this callback.
        	NewHLDDZ.instance.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			getInstance().playAd();
        		}
        	});
		}
    }

    /**
     * 激励视频广告页面展示
     */
	@Override
    public void onADShow() {
        Log.i(TAG, "onADShow");
        onGDTADShow(appId,posId);
    }

    /**
     * 激励视频广告曝光
     */
	@Override
    public void onADExpose() {
        Log.i(TAG, "onADExpose");
        onGDTADExpose(appId,posId);
    }

    /**
     * 激励视频触发激励
     */
	@Override
    public void onReward() {
        Log.i(TAG, "onReward");
        onGetReward(appId,posId);
    }

    /**
     * 激励视频广告被点击
     */
	@Override
    public void onADClick() {
        Log.i(TAG, "onADClick");
        onGDTADClick(appId,posId);
    }

    /**
     * 视频播放完毕回调
     */
	@Override
    public void onVideoComplete() {
        Log.i(TAG, "onVideoComplete");
    }

    /**
     * 激励视频广告被关闭
     */
	@Override
    public void onADClose() {
        Log.i(TAG, "onADClose");
        onGDTADClosed(appId,posId);
    }

    /**
     * 广告流程出错回调
     */
	@Override
    public void onError(AdError error) {
        String message = String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
                error.getErrorCode(), error.getErrorMsg());
        Log.i(TAG, message);
        // The ids are copied before posting, because a later load may change the fields before the
        // Runnable runs.
        final String localAppId = appId;
        final String localPosId = posId;
        final int errorCode = error.getErrorCode();
    	final String errorMsg = error.getErrorMsg();
    	// While preloading, any error is reported as a failed cache and is never retried.
    	if(preloading){
    		onGDTADVideoCached(false,appId,posId);
    	}
    	else{
    		// Only code 6000 gets the one reload; every other code goes straight to onProcessError
    		// on the UI thread.
    		if(errorCode == 6000){
	    		if(remainingRetries > 0 && appId.length() != 0 && posId.length() != 0){
	    			remainingRetries--;
	    			loadAd(appId,posId);
	    		}
	    		else
	    		{
	    			NewHLDDZ.instance.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    			    	onProcessError(errorCode, errorMsg, localAppId, localPosId);
	    				}
	    			});
	    		}
	    	}
	    	else{
	    		NewHLDDZ.instance.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    			    	onProcessError(errorCode, errorMsg, localAppId, localPosId);
    				}
    			});
	    	}
    	}
    }
	
	/**
	 * 由 C++ 层实现的广告事件回调
	 */
	native public static void onGDTADLoad(String appId,String posId,long duration);
	native public static void onGDTADVideoCached(boolean success,String appId,String posId);
	native public static void onGetReward(String appId,String posId);
	native public static void onGDTADShow(String appId,String posId);
	native public static void onGDTADExpose(String appId,String posId);
	native public static void onGDTADClick(String appId,String posId);
	native public static void onGDTADClosed(String appId,String posId);
	/**
	 * errorCode is -1 when playAd's own checks fail; otherwise it is the SDK's code.
	 */
	native public static void onProcessError(int errorCode,String errorMsg,String appId,String posId);
}
