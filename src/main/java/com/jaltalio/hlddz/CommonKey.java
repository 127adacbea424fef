/*
 * Defines shared string constants used as keys: names for the current account, password, access
 * type, resource base, start origin and game version, intent extra names, a feed key, and names of
 * stored record lists with their size limit.
 */
package com.jaltalio.hlddz;

public class CommonKey
{
    //当前login默认登录的用户名
    public static final String KEY_CUR_ACCOUNT = "KEY_CURACCOUNT";
    //当前当前登陆的密码
    public static final String KEY_CUR_PWD = "KEY_CUR_PWD";
    public static final String KEY_ACCESSTYPE = "KEY_ACCESSTYPE";
    public static final String KEY_RESBASE = "KEY_RESBASE";
    public static final String KEY_START_FROM_HALL = "KEY_START_FROM_HALL";
    /**
     * The value has no underscore between GAME and VERSION (as with KEY_CURACCOUNT and
     * KEY_FEEDURL), so code must use the constant rather than rebuild the string from its name.
     */
    public static final String KEY_GAME_VERSION = "KEY_GAMEVERSION";
    
    public static final String KEY_INTENT_MSF_A8 = "a8";
    public static final String KEY_INTENT_MSF_ENCRYPT_D3_AUTH = "encrypt_d3_auth";
    public static final String KEY_INTENT_MSF_ENCRYPT_AUTH = "encrypt_auth";
    public static final String KEY_INTENT_MSF_D3_SvcType = "d3_SvcType";
    public static final String KEY_INTENT_MSF_SID = "sid";
    public static final String KEY_INTENT_MSF_D3_ST = "d3_st";
    public static final String KEY_INTENT_MSF_D3_GTKEY_ST = "d3_gtkey_st";
    public static final String KEY_INTENT_MSF_D3A_ST = "d3a_st";
    public static final String KEY_INTENT_MSF_D3A_GTKEY_ST = "d3a_gtkey_st";

	public static final String KEY_FEED_URL = "KEY_FEEDURL";
    
	//RMS
	public static final byte UIN_PWD_LIST_MAX = 3;
	/**
	 * Unlike the constants above, these three names are not final, so any code can reassign them
	 * at run time.
	 */
	public static String RMS_UinPwd = "JaltaLio_UinPwd_v1";
	public static String RMS_ServerList = "QQRMS_ServerList";
	public static String RMS_ServerList_Own = "QQRMS_ServerList_Own";

};
