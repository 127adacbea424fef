package com.example.wegame.api;

import android.app.Activity;

import com.example.wegame.WeGame;

/**
 * WTLogin 登录调用
 * 
 */
public class WTPlatform {
	/**
	 * 初始化
	 * @param activity
	 * @param appID
	 */
	public static void WTInitialized(Activity activity, String appID) {
		// Call this first; every other method here uses the helper and app id it sets up.
		WeGame.getInstance().WTInitialized(activity, appID);
	}

	/**
	 * a2登录
	 * @param accountName
	 * @param appKey
	 * @param authSign
	 * @param accountSig
	 */
	public static void WTLoginWithA2(String accountName, String appKey, String authSign, String accountSig) {
		WeGame.getInstance().WGLoginWithA2(accountName, appKey, authSign, accountSig);
	}
	
	

	/**
	 * key登录
	 * @param key
	 */
	public static void WTLoginWithA2A2Key(byte[] key) {
		WeGame.getInstance().WTLoginWithA2A2Key(key);
	}

	/**
	 * 登出
	 * @param accountName
	 */
	public static boolean WTLogout(String accountName) {
		// A null or empty name returns false without reaching the helper.
		if (accountName == null || accountName.length() == 0) {
			return false;
		} else {
			return WeGame.getInstance().logout(accountName);
		}
	}

	public static String WTGetGuid() {
		return WeGame.getInstance().getGuid();
	}

	/**
	 * 本地票据是否有效
	 * @param accountName
	 * @return
	 */
	public static boolean WTIsLocalValid(String accountName) {
		return WeGame.getInstance().isLocalValid(accountName);
	}

	/**
	 * 通过本地票据静默登录
	 * @param accName
	 */
	public static void WTLoginWithoutPassword(String accName) {
		WeGame.getInstance().loginWithoutPassword(accName);
	}

	/**
	 * 获取最后一次登录的QQ
	 * 
	 * @return
	 */
	public static String WTGetLastAccount() {
		return WeGame.getInstance().getLastAccount();
	}
	
	
	
}
