/*
 * Keeps one process-wide IlinkLive session and fans its events out to any number of listeners.
 * InitIlinkLive builds the session for an appid, and AddIlinkLiveCallback installs on that session
 * a single dispatcher that forwards each event to every callback in mCallbacks. Callbacks are
 * keyed by class name, so adding or removing one changes what the dispatcher reaches without
 * reinstalling it. The Send methods push encoded or raw audio and video frames to the current
 * session and are dropped when there is none.
 */
package com.tencent.ilinklive.interfaces;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class IlinkliveInstance {
	private static final String TAG = "IlinkLiveInstance";
	/**
	 * Current session, or null before InitIlinkLive and after UninitIlinkLive; every forwarding
	 * method checks it except the two callback setters.
	 */
	public IlinkLive ilinklive = null;
	/**
	 * Appid of the live session; InitIlinkLive compares against it to skip rebuilding for the same
	 * appid.
	 */
	public String ilinkAppid = "";
	/**
	 * Registered listeners keyed by the callback's class name, so two instances of the same class
	 * cannot both be registered: the second put replaces the first.
	 */
	HashMap<String, IlinkLive.Callback> mCallbacks = new HashMap<String, IlinkLive.Callback>();

	/**
	 * Lazy holder idiom: the JVM creates the single instance when SingletonLoader is first
	 * touched, which happens only here.
	 */
	public static IlinkliveInstance getInstance() {
		return SingletonLoader.singletonStatic;
	}

	private IlinkliveInstance() {
	}

	private static class SingletonLoader {
		private static IlinkliveInstance singletonStatic = new IlinkliveInstance();
	}

	public HashMap<String, IlinkLive.Callback> getmCallbacks(){
		return mCallbacks;
	}

	@Deprecated
	public void SetIlinkLiveCallback(IlinkLive.Callback callback) {
		ilinklive.setCallback(callback);
	}

	/**
	 * Must run after InitIlinkLive, because setCallback is called on ilinklive directly. A new
	 * dispatcher is installed on each call, so after InitIlinkLive creates a new session, adding a
	 * callback again attaches the dispatcher to it.
	 */
	public void AddIlinkLiveCallback(IlinkLive.Callback callback){
		if(mCallbacks != null){
			mCallbacks.put(callback.getClass().getName(), callback);
		}

		// The dispatcher reads mCallbacks at event time rather than copying it, so callbacks added
		// or removed later are seen by the next event.
		ilinklive.setCallback(new IlinkLive.Callback() {

			@Override
			public void onAutoLoginComplete(long appRequestId, int errorCode) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onAutoLoginComplete(appRequestId,errorCode);
				}
			}

			@Override
			public void onThirdAppLoginComplete(long appRequestId, int errorCode) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onThirdAppLoginComplete(appRequestId,errorCode);
				}
			}

			@Override
			public void onFinderInitComplete(long roomId, String jsonInitInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onFinderInitComplete(roomId,jsonInitInfo);
				}
			}

			@Override
			public void onFinderLivePrepareComplete(long roomId,
					String jsonLiveInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onFinderLivePrepareComplete(roomId,jsonLiveInfo);
				}
			}

			@Override
			public void onFinderCreateLiveComplete(long roomId, String jsonLiveInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onFinderCreateLiveComplete(roomId,jsonLiveInfo);
				}
			}

			@Override
			public void onFinderJoinLiveComplete(long roomId, String jsonLiveInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onFinderJoinLiveComplete(roomId,jsonLiveInfo);
				}
			}

			@Override
			public void onFinderCloseLiveComplete(long roomId, String jsonCloseInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onFinderCloseLiveComplete(roomId,jsonCloseInfo);
				}
			}

			@Override
			public void onFinderSetAnchorStatusComplete(long roomId,
					String jsonSetAnchorStatusInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onFinderSetAnchorStatusComplete(roomId,jsonSetAnchorStatusInfo);
				}
			}

			@Override
			public void onSendTransferRequestComplete(long roomId,
					String jsonSendTransferRequestInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onSendTransferRequestComplete(roomId,jsonSendTransferRequestInfo);
				}
			}

			@Override
			public void onRtmpUrlUpdateEvent(String rtmpUrl) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onRtmpUrlUpdateEvent(rtmpUrl);
				}
			}

			@Override
			public void onLiveStartEvent() {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onLiveStartEvent();
				}
			}

			@Override
			public void onLiveStopEvent() {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onLiveStopEvent();
				}
			}

			@Override
			public void onUploadMediaFileProgress(long session, long progress,
					long max) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onUploadMediaFileProgress(session,progress,max);
				}
			}

			@Override
			public void onUploadMediaFileComplete(long session,
					String jsonUploadFileResult) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onUploadMediaFileComplete(session,jsonUploadFileResult);
				}
			}

			@Override
			public void onRequestUploadLogfilesEvent(byte[] uploadType) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onRequestUploadLogfilesEvent(uploadType);
				}
			}

			@Override
			public void onRtmpStateNotifyEvent(int state) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onRtmpStateNotifyEvent(state);
				}
			}

			@Override
			public void onVideoBitrateAdjustEvent(int newBitRate) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onVideoBitrateAdjustEvent(newBitRate);
				}
			}

			@Override
			public void onVideoEncodeAdjustEvent(byte[] adjustInfo) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onVideoEncodeAdjustEvent(adjustInfo);
				}
			}

			@Override
			public void onRtmpReportDataEvent(byte[] data) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onRtmpReportDataEvent(data);
				}
			}

			@Override
			public void onAuthorizationExpiredEvent() {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onAuthorizationExpiredEvent();
				}
			}

			@Override
			public void onJsAutoLoginComplete(long appRequestId,
					String jsonLoginComplete) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onJsAutoLoginComplete(appRequestId,jsonLoginComplete);
				}
			}

			@Override
			public void onJsThirdAppLoginComplete(long appRequestId,
					String jsonThirdAppLoginComplete) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onJsThirdAppLoginComplete(appRequestId,jsonThirdAppLoginComplete);
				}
			}

			@Override
			public void onJsLogoutComplete(long appRequestId, String jsonLogoutComplete) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onJsLogoutComplete(appRequestId,jsonLogoutComplete);
				}
			}

			@Override
			public void onJsSendAppRequestComplete(long appRequestId,
					String jsonSendAppRequestComplete) {
				for( IlinkLive.Callback call: mCallbacks.values()){
					call.onJsSendAppRequestComplete(appRequestId,jsonSendAppRequestComplete);
				}
			}  
		});
	}

	/**
	 * Removal is by class name, so passing any instance of the same class removes whichever
	 * instance was registered; null is ignored.
	 */
	public void RemoveCallback(IlinkLive.Callback callback) {
		if(callback != null) {
			mCallbacks.remove(callback.getClass().getName());
		}
	}
	 
	/**
	 * A repeated call with the current appid returns at once, even if host, token or debug flag
	 * differ. Example: Init("a") then Init("a") does nothing; Init("b") then tears down the "a"
	 * session and builds a new one.
	 */
	public void InitIlinkLive(String finderHost, String appid, int R, boolean isDebugMode, String token) {

		if (ilinkAppid.equals(appid)) {
			return;
		}

		// The old session is uninitialized and destroyed before it is replaced, so at most one
		// native session exists at a time.
		if (ilinklive != null) {
			ilinklive.unInit();
			ilinklive.onDestroy();
			ilinklive = null;
		}

		ilinkAppid = appid;
		ilinklive = new IlinkLive(appid, token);
		ilinklive.init(finderHost, R, 0, isDebugMode);

	}
	
	/**
	 * Resetting ilinkAppid lets a later InitIlinkLive with the previous appid build a fresh
	 * session. Listeners are cleared even when no session exists.
	 */
	public void UninitIlinkLive(){
		if(ilinklive != null){
			ilinklive.unInit();
			ilinklive.onDestroy();
			ilinkAppid = "";
			ilinklive = null;
		}
		mCallbacks.clear();
	}
		
	/**
	 * Each Send method silently drops the frame when no session is initialized.
	 */
	public void SendAACAudioData(ByteBuffer data){
		if (ilinklive != null) {
			ilinklive.sendAACAudioData(data);
		}
	}
	
	public void SendH264VideoData(ByteBuffer data, boolean isKeyFrame, long timeStamp){
		if (ilinklive != null) {
			ilinklive.sendH264VideoData(data, isKeyFrame, timeStamp);
		}
	}
	
	public void SendPCMAudioData(ByteBuffer data){
		if (ilinklive != null) {
			ilinklive.sendAudioData(data);
		}
	}
	
	public void SendRGBAVideoData(ByteBuffer pixelData, int width, int height, boolean isFrontCamera, int cameraOrientation){
		if(ilinklive != null){
			ilinklive.sendRGBAVideoData(pixelData, width, height, isFrontCamera, cameraOrientation);
		}
	}
}
