/*
 * Keeps two callback objects in a lazily created single instance, so separate code can reach them
 * through static setters and getters. Each callback has one method that takes an integer type and
 * a data map and returns an Object. The interfaces' constants list the type values, some paired
 * with string names. Getters return null until the matching setter runs, and a later set replaces
 * the earlier callback.
 */
package com.talvadex;

import java.util.Map;

public class DLCallBackManager {
	
	/**
	 * Created on first use by instance(); the private constructor stops other classes from making
	 * another one.
	 */
	volatile static DLCallBackManager manager;
	private DLCallBackManager(){
		
	}
	
	public static synchronized DLCallBackManager instance() {
		if (manager == null) {
			manager = new DLCallBackManager();
		}
		return manager;
	}

	SDK2Plugin callBackInstance;
	Plugin2SDK notificationCallBack;
	public static void setCallBack(SDK2Plugin callBack) {
		instance().callBackInstance = callBack;
	}
	
	public static SDK2Plugin getCallBack() {
		return instance().callBackInstance;
	}
	
	public static void setPluginCallback(DLCallBackManager.Plugin2SDK callBack) {
		instance().notificationCallBack = callBack;
	}
	public static Plugin2SDK getPluginCallback() {
		return instance().notificationCallBack;
	}
	/**
	 * Type codes 1 to 6 for callback, some with a matching string constant.
	 */
	public interface Plugin2SDK {
		int INVITATION_MESSAGE = 1;
		String INVITATION_KEY_1 = "Message";
		int INITNETWORK_MESSAGE = 2;
		int NOTIFY_TV_OPEN_INVITE = 3;
		String NOTIFY_TV_OPEN_INVITE_KEY = "NotifyTvOpenInvite";
		int NOTIFY_TV_REFRESH_INVITE_LIST = 4;
		String NOTIFY_TV_REFRESH_INVITE_LIST_KEY = "NotifyTvRefreshInvitelist";
		int CALL_PLUGIN_INIT_INVITE_LIST = 5;
		String CALL_PLUGIN_INIT_INVITE_LIST_KEY = "CallPluginInitInviteList";
		int CALL_PLUGIN_INIT_FRIEND_SHIP_LIST = 6;
		String CALL_PLUGIN_INIT_FRIEND_SHIP_LIST_KEY = "CallPluginInitFriendShipList";
		public Object callback(int type, Map<String, Object> data);
	}
	
	/**
	 * Type codes 1 to 11 for callback; only a few have a string constant.
	 */
	public interface SDK2Plugin {
		int CALL_COCOS = 1;
		int GET_FONT = 2;
		int CALL_HTML = 3;
		int CALL_INITNET = 4;
		int CALL_PLAYER = 5;
		int CALL_MSDK_WEB = 6;
		String CALL_MSDK_WEB_KEY = "MsdkWeb";
		int CALL_INVITE_RESULT = 7;
		String CALL_INVITE_RESULT_KEY = "InviteResult";
		int CALL_UNITY_SEND_INVITE_REQ = 8;
		String CALL_UNITY_SEND_INVITE_REQ_KEY = "UnitySendInviteReq";
		int CALL_UNITY_REFRESH_INVITE_LIST = 9;
		String CALL_UNITY_REFRESH_INVITE_LIST_KEY = "UnityRefreshInvitelist";
		int CALL_UNITY_INIT_INVITE_LIST = 10;
		int CALL_UNITY_INIT_FRIEND_SHIP_LIST = 11;
		public Object callback(int type, Map<String, Object> data);
	}

}
