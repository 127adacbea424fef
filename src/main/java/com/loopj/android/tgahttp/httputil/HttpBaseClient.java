/*
 * Sends raw byte bodies as HTTP POSTs through one synchronous client per instance. The three post
 * overloads differ only in how they choose the URL: a signed URL built from a command pair, the
 * configured base URL as is, or a URL the caller supplies. Each wraps the bytes in an octet-stream
 * entity, logs the URL when Configs.Debug is set, and passes the response handler to the client.
 */
package com.loopj.android.tgahttp.httputil;

import android.content.Context;
import android.util.Log;

import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.Configs.MD5Util;
import com.loopj.android.tgahttp.ResponseHandlerInterface;
import com.loopj.android.tgahttp.SyncHttpClient;

import org.apache.http.entity.ByteArrayEntity;

public class HttpBaseClient {
	
	private static final String TAG = "HttpBaseClient";
	private static final String CONTENT_TYPE = "application/octet-stream;charset=utf-8";
	private static final int REQUEST_TIMEOUT = 5000;
	private SyncHttpClient client;
	
	public HttpBaseClient(){
		client = new SyncHttpClient(true, 80, 443);
		// Allows 2 retries; REQUEST_TIMEOUT (5000) is the second argument of the client's retry
		// setting.
		client.setMaxRetriesAndTimeout(2, REQUEST_TIMEOUT);
	}
	
	public void post(Context context, byte[] req_body, ResponseHandlerInterface responseHandler, int icmd, int iSubCmd){

		ByteArrayEntity entity = new ByteArrayEntity(req_body);  
		entity.setContentType(CONTENT_TYPE);  
		
		// The signature is the MD5 of icmd, iSubCmd, the literal 6 and HTTP_KEY joined as text, so
		// icmd 12 and iSubCmd 5 hash the string 1256 followed by the key.
		String sign = MD5Util.md5(icmd + "" + iSubCmd + "6" + Configs.HTTP_KEY);
		String url = "";
		if (Configs.isUseTestIP) {
			// The template receives four arguments in this order: cmd, subcmd, plugin version and
			// signature.
			url = String.format(Configs.URL_STR_TEST, icmd,iSubCmd,Configs.plugin_version,sign);
		} else {
			url = String.format(Configs.URL_STR, icmd,iSubCmd,Configs.plugin_version,sign);			
		}
		
		if(Configs.Debug){
			Log.e(TAG, "url = == " + url + " PluginVersion =" + Configs.plugin_version);
		}
		
		 try {
			client.post(context, url, entity, CONTENT_TYPE, responseHandler);
		} catch (Exception e) {
			if (Configs.Debug) {
				Log.e(TAG, "HttpBaseClient post Exception : " + e.getMessage());
			}
		}
	}
	
	public void post(Context context, byte[] req_body, ResponseHandlerInterface responseHandler){

		ByteArrayEntity entity = new ByteArrayEntity(req_body);  
		entity.setContentType(CONTENT_TYPE);  
		
		String url = "";
		if (Configs.isUseTestIP) {
			// Here the template is used without formatting, unlike in the signed overload.
			url = Configs.URL_STR_TEST;
		} else {
			url = Configs.URL_STR;			
		}
		
		if(Configs.Debug){
			Log.e(TAG, "url =" + url + " PluginVersion =" + Configs.plugin_version);
		}
		
		 try {
			client.post(context, url, entity, CONTENT_TYPE, responseHandler);
		} catch (Exception e) {
			if (Configs.Debug) {
				Log.e(TAG, "HttpBaseClient post Exception : " + e.getMessage());
			}
		}
	}
	
	
	public void post(Context context, String url, byte[] req_body, ResponseHandlerInterface responseHandler) 
	{

		ByteArrayEntity entity = new ByteArrayEntity(req_body);
		entity.setContentType(CONTENT_TYPE);
		
		// 直接使用传入的url
		if (Configs.Debug) {
			Log.e(TAG, "url =" + url + " PluginVersion =" + Configs.plugin_version);
		}

		try {
			client.post(context, url, entity, CONTENT_TYPE, responseHandler);
		} catch (Exception e) {
			if (Configs.Debug) {
				Log.e(TAG, "HttpBaseClient post Exception : " + e.getMessage());
			}
		}
	}
	
	

}
