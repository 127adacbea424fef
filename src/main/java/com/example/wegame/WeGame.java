/*
 * Wraps one WtloginHelper in a lazily created singleton, and WTInitialized must run first, because
 * it sets wtAppId and creates the helper that every other instance method uses. Login requests go
 * to the helper's GetStWithoutPasswd variants, and results come back through the inner
 * WgWtLoginListener. That listener turns the result code into a LoginRet and passes it through
 * OnLoginNotify to WTPlatformObserverForSO. Account queries and logout read or clear helper state
 * for the same wtAppId.
 */
package com.example.wegame;

import android.app.Activity;
import android.util.Log;

import com.example.wegame.api.LoginRet;
import com.example.wegame.api.TokenRet;
import com.example.wegame.api.WTPlatformObserverForSO;
import com.qq.taf.jce.HexUtil;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WloginLastLoginInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.util;

/**
 * WTLogin 登录调用
 * 
 */
public class WeGame {
	public static final int WTPLATID = 1; // 此平台对应id

	// WTLogin 使用到的 token
	public static final int eToken_WT_A5 = 0;
	public static final int eToken_WT_A8 = 1;
	public static final int eToken_WT_MINIA2 = 2;
	public static final int eToken_WT_LS_KEY = 3;
	public static final int eToken_WT_SID = 4;
	public static final int eToken_WT_TGT = 5;
	public static final int eToken_WT_ST_WEB = 6;
	public static final int eToken_WT_A4 = 7;
	public static final int eToken_WT_ST = 8;
	public static final int eToken_WT_STKEY = 9;
	public static final int eToken_WT_S_KEY = 10;

	// WTLogin SUCC
	public static final int eFlag_Succ = 0;

	/**
	 * Error values written to LoginRet.flag by the listener; eFlag_Succ marks success.
	 */
	public static final int eFlag_WT_OtherError = 0x3100;
	public static final int eFlag_WT_RtnVerifyCode = 0x3001;
	public static final int eFlag_WT_NetError = 0x3003;
	private static WeGame instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards, so
	 * the helper and app id set by WTInitialized are seen by every later caller.
	 */
	public static WeGame getInstance() {
		if (instance == null) {
			instance = new WeGame();
		}
		return instance;
	}

	/**
	 * Keeps its previous value (0 at first) if the app id string does not parse, and is passed as
	 * both source and destination app id in the login calls.
	 */
	private long wtAppId = 0;
	private WtloginHelper mLoginHelper;

	public void WTInitialized(Activity activity, String appid) {
		Log.d("WeGame", "Initialized appid: " + appid);
		try {
			// A parse failure is only logged, and the helper is still created below.
			wtAppId = Long.parseLong(appid);
		} catch (NumberFormatException e) {
			Log.e("wtlogin appid format error", "");
		}
		mLoginHelper = new WtloginHelper(activity.getApplicationContext());
		// Login results arrive only through this listener, so it must be set before any login
		// call.
		mLoginHelper.SetListener(new WgWtLoginListener());
	}

	/**
	 * 检测字符串不为空和""
	 * 
	 * @param str
	 * @return
	 */
	private boolean notEmpty(String str) {
		// Both null and "" count as empty; a string of spaces counts as not empty.
		if (str == null || "".equals(str)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isEmpty(String str) {
		return !notEmpty(str);
	}

	/**
	 * Every LoginRet built by the listener, whether success or error, goes through here to the
	 * observer.
	 */
	public void OnLoginNotify(LoginRet loginRet) {
		Log.d("WeGame", "OnLoginNotify");
		WTPlatformObserverForSO.OnLoginNotify(loginRet);
	}

	public class WgWtLoginListener extends WtloginListener {
		@Override
		public void OnGetStWithoutPasswd(String uin, long dwSrcAppid,
				long dwDstAppid, int mainSigMap, long subDstAppid, WUserSigInfo userSig,
				int result) {
			Log.d("WeGame WeGame qqLoginUin OnGetStWithoutPasswd", uin);
			// Result 0 gives a success LoginRet with tokens, -1000 gives the network error flag,
			// and any other code gives the other-error flag with the helper's last error message.
			switch (result) {
			case 0: // S_SUCCESS
				Log.d("WeGame WeGame qqLoginUin OnGetStWithoutPasswd", uin
						+ " : S_SUCCESS");
				util.LOGI("skey received");
				succNotify(uin, userSig);
				break;
			case -1000: // E_NO_RET
				Log.d("WeGame WeGame qqLoginUin OnGetStWithoutPasswd", uin
						+ " : E_NO_RET");
				netErrorNotify(userSig);
				break;
			default:
				Log.d("WeGame WeGame qqLoginUin OnGetStWithoutPasswd", uin
						+ " : else");
				otherErrorNotify(userSig);
				break;

			}
		}

		private void succNotify(String uin, WUserSigInfo userSig) {
			LoginRet loginRet = new LoginRet();
			WloginSimpleInfo info = new WloginSimpleInfo(); // 昵称 qq号等
			// Fills info with the uin and nickname that the helper holds for this account.
			mLoginHelper.GetBasicUserInfo(uin, info);

			Log.d("WeGame WeGame succNotify uin",
					String.valueOf(info._uin));
			loginRet.uin = info._uin;
			// Converts the nickname bytes with the platform default charset.
			loginRet.nickName = new String(info._nick);
			loginRet.flag = eFlag_Succ;
			loginRet.platform = WTPLATID;
			// Each ticket is sent as a hex string. The S_KEY, LS_KEY, ST and STKEY entries carry
			// expire 0, while SID and ST_WEB carry their expire times cast from long to int.
			loginRet.token.add(new TokenRet(eToken_WT_S_KEY,
					HexUtil.bytes2HexStr(userSig._sKey), 0));

			loginRet.token.add(new TokenRet(eToken_WT_LS_KEY,
					HexUtil.bytes2HexStr(userSig._lsKey), 0));

			loginRet.token.add(new TokenRet(eToken_WT_ST,
					HexUtil.bytes2HexStr(userSig._userStSig), 0));

			loginRet.token.add(new TokenRet(eToken_WT_STKEY,
					HexUtil.bytes2HexStr(userSig._userSt_Key), 0));

			loginRet.token.add(new TokenRet(eToken_WT_SID,
					HexUtil.bytes2HexStr(userSig._sid),
					(int) userSig._sid_expire_time));
			
			loginRet.token.add(new TokenRet(eToken_WT_ST_WEB,
					HexUtil.bytes2HexStr(userSig._userStWebSig),
					(int) userSig._userStWebSig_expire_time));

			getInstance().OnLoginNotify(loginRet);
		}

		private void netErrorNotify(WUserSigInfo userSig) {
			LoginRet loginRet = new LoginRet();
			loginRet.flag = eFlag_WT_NetError;
			loginRet.desc = "WTLogin返回错误";
			loginRet.platform = WTPLATID;
			Log.d("WeGame", "WeGame netErrorNotify: " + loginRet.desc);
			getInstance().OnLoginNotify(loginRet);
		}

		private void otherErrorNotify(WUserSigInfo userSig) {
			LoginRet loginRet = new LoginRet();
			loginRet.flag = eFlag_WT_OtherError;
			// The description comes from the helper's most recent error, not from the result code.
			loginRet.desc = mLoginHelper.GetLastErrMsg().getMessage();
			loginRet.platform = WTPLATID;
			Log.d("WeGame", "WeGame netErrorNotify: " + loginRet.desc);
			getInstance().OnLoginNotify(loginRet);
		}

		private void verifyCodeNotify(byte[] image_buf, int flag) {
			LoginRet loginRet = new LoginRet();
			loginRet.platform = WTPLATID;
			loginRet.flag = flag;
			loginRet.verify_code_img = image_buf;
			// image_buf must be non-null, since its length is read here and on the next line.
			loginRet.verify_code_img_len = image_buf.length;
			Log.d("WeGame WeGame verifyCodeNotify image_buf.length", String.valueOf(image_buf.length));
			getInstance().OnLoginNotify(loginRet);
		}
	};

	public String getLastAccount() {
		WloginLastLoginInfo info = mLoginHelper.GetLastLoginInfo();
		// Returns "" rather than null when there is no last login or its account is empty.
		return (info == null || isEmpty(info.mAccount)) ? "" : info.mAccount;
	}

	public String getGuid() {
		byte[] bytes = mLoginHelper.GetGuid();
		return (bytes == null) ? "" : HexUtil.bytes2HexStr(bytes);
	}

	public boolean isLocalValid(String accountId) {
		// 不需要密码登录即本地票据有效
		return !(mLoginHelper.IsNeedLoginWithPasswd(accountId, wtAppId));
	}

	public boolean logout(String accountName) {
		return mLoginHelper.ClearUserLoginData(accountName, wtAppId);
	}

	public void loginWithoutPassword(String accountName) {
		// An empty name returns without calling the helper, so no LoginRet reaches the observer.
		if (isEmpty(accountName)) {
			Log.d("WeGame WeGame loginWithoutPassword", "accountName empty");
			return;
		}
		WUserSigInfo wus = new WUserSigInfo();
		// The call returns before the result is known; the outcome arrives in
		// OnGetStWithoutPasswd.
		mLoginHelper.GetStWithoutPasswd(accountName, wtAppId, wtAppId, wus, 0);
	}

	public void WGLoginWithA2(String accountId, String appKey, String authSign2,
			String accountSig) {
		// Slot 0 holds a single byte of value 1, and slots 1 to 3 hold the decoded app key, auth
		// sign and account sig in that order.
		byte[][] tickets = new byte[4][];
		
		tickets[0] = new byte[1];
		tickets[0][0] = 1;

		tickets[1] = HexUtil.hexStr2Bytes(appKey);
		tickets[2] = HexUtil.hexStr2Bytes(authSign2);
		tickets[3] = HexUtil.hexStr2Bytes(accountSig);
		
		mLoginHelper.GetLastLoginInfo();
		
		WUserSigInfo wus = new WUserSigInfo();
		mLoginHelper.GetStWithoutPasswd(accountId, wtAppId, wtAppId, -1L, 0xf32f2, 1L, null, wus, null, tickets, 0);
	}

	
	public void WTLoginWithA2A2Key(byte[] key) {
		Log.d("WeGame",
				"WeGame loginWtihA2");
		WUserSigInfo wus = new WUserSigInfo();
		mLoginHelper.SetTimeOut(0);
		// ret is only logged; the login outcome still comes through the listener.
		int ret = mLoginHelper.GetStWithoutPasswd(key, wtAppId, wus, 0);

		Log.d("WeGame", "WeGame loginWtihA2 return: " + ret);
	}
}
