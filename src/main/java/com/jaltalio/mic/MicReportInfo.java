package com.jaltalio.mic;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device and channel information for MicActivity. The channel comes from the channel file that
 * MicActivity.getChannelFile names: its first line is the channel id, an optional second line
 * "1" marks a channel that needs a pfkey.
 */
public class MicReportInfo {
	static String tag = "hlddz";
	private static int s_channel = 0;
	private static int s_needPfkey = 0;

	/** Network type: 0 none, 1 wifi, 2 mobile, 3 other. */
	public static int getNetworkType(Activity activity){
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info == null || !info.isConnected())
			return 0;
		if(info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		if(info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 2;
		return 3;
	}

	/** Reads the channel file; a missing or unreadable file gives channel 0 without a pfkey. */
	public static int readChannel(Context context){
		s_channel = 0;
		s_needPfkey = 0;
		String channelFile = MicActivity.getSDPath() + "/Tencent/JaltaLio/hlddz/Channelid";
		try{
			BufferedReader in = new BufferedReader(new FileReader(channelFile));
			try{
				s_channel = Integer.parseInt(in.readLine().trim());
				String pfkey = in.readLine();
				s_needPfkey = (pfkey != null && pfkey.trim().equals("1")) ? 1 : 0;
			}finally{
				in.close();
			}
		}catch(Exception e){
			Log.i(tag, "no channel in " + channelFile);
		}
		return s_channel;
	}

	/** The channel id last read. */
	public static int getChannel(){
		Log.i(tag, "channel: " + s_channel);
		return s_channel;
	}

	/** Whether the channel last read needs a pfkey (1) or not (0). */
	public static int getChannelNeedPfkey(){
		Log.i(tag, "channel needs pfkey: " + s_needPfkey);
		return s_needPfkey;
	}

	public static int readChannelNeedPfkey(Context context){
		readChannel(context);
		return getChannelNeedPfkey();
	}

	public static int getSystemVersion(){
		return Build.VERSION.SDK_INT;
	}
}
