/*
 * Follows the same request flow as HttpBaseUrlProxy: the body is encoded on a worker thread and
 * the callback is delivered on the main looper. It adds helpers that build the URL and its query
 * string. The static identity fields are shared by every instance and are read each time a query
 * string is built. getParameter signs the already encoded req_body into a token and advances the
 * global Configs.HTTP_SEQ, so it must run after req_body is set, which postReq does before calling
 * getUrl.
 */
package com.loopj.android.tgahttp.httputil;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.tgahttp.AsyncHttpResponseHandler;
import com.loopj.android.tgahttp.Configs.Configs;
import com.loopj.android.tgahttp.Configs.MD5Util;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class HttpBaseUrlWithParameterProxy<Param> {

	private static final String TAG = "BaseUrlWithParamProxy";

	
	/**
	 * Callers set these before making requests; empty strings and 0 are sent unchanged in the
	 * query string.
	 */
	public static String UID = "";
	public static String OPENID = "";
	public static String AREAID = "";
	public static String SOURCEID = "";
	public static int ACCOUNTTYPE = 0;
	
	public byte[] req_body = null;

	private HttpBaseClient client = new HttpBaseClient();

	public void postReq(final Context context, final HttpBaseUrlProxy.Callback callback,
			final Param param) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The body is set and signed under one lock for every proxy, as the sequence is shared,
				// and this call sends its own body, whatever other calls set afterwards.
				final byte[] body;
				final String url;
				synchronized (Configs.class) {
					req_body = body = convertParamToPbReqBuf(param);
					url = getUrl(param);
				}
				client.post(context, url, body,
						new AsyncHttpResponseHandler() {
							@Override
							public final void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									if (Configs.Debug) {
										Log.d(TAG, "请求成功" + new String(responseBody, "utf-8"));
									}
								} catch (UnsupportedEncodingException e) {
								}

								parsePbRspBuf(responseBody, param);

								Handler mainHandler = new Handler(Looper.getMainLooper());
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onSuc(statusCode);
									}
								});
							}

							@Override
							public final void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								Handler mainHandler = new Handler(Looper.getMainLooper());
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onFail(statusCode);
									}
								});
								if (Configs.Debug) {
									Log.e(TAG, "请求失败" + error.getMessage() + "");
								}
							}
						});
				
			}
		}).start();

	}

	protected abstract byte[] convertParamToPbReqBuf(Param param);

	protected abstract int parsePbRspBuf(byte[] byt, Param param);

	protected abstract String getUrl(Param param);
	
	/**
	 * 返回只有url的链接， 不带参数
	 */
	public String generateURLWithoutParam(String path){
		String url = "";
		if (Configs.isUseTestIP) {
			// Only the path is passed to the template.
			url = String.format(Configs.URL_STR_TEST, path);
		} else {
			url = String.format(Configs.URL_STR, path);			
		}
		return url;
	}
	
	public String getParameter(Param param) {
		String parameter = String.format("?client_type=%s&client_ver=%s&seq=%s&token=%s&uid=%s&model=%s&os_ver=%s&area_id=%s&openid=%s&account_type=%d&sourceid=%s",
				Configs.CLIENT_TYPE,
				Configs.plugin_version,
				Configs.HTTP_SEQ,
				getToken(param, UID),
				UID,
				getModelWithURLEncode(),
				android.os.Build.VERSION.SDK_INT,
				AREAID,
				OPENID,
				ACCOUNTTYPE,
				SOURCEID);
		
		// The sequence is bumped only after formatting, so the token and the seq parameter use the
		// same value, and each call uses up one number.
		Configs.HTTP_SEQ = Configs.HTTP_SEQ + 1;
		return parameter;
	}
	
	private String getToken(Param param, String uid) {
		
		if (uid == null) {
			uid = "";
		}
		
		// req_body is decoded with the platform default charset and must not be null at this
		// point.
		String pbKey = new String(req_body) + Configs.HTTP_KEY;
		// For example, with uid 42 and HTTP_SEQ 7 the token is md5(md5(body text + HTTP_KEY) +
		// "427"); a null uid adds nothing.
		String token = MD5Util.md5(MD5Util.md5(pbKey) + uid + Configs.HTTP_SEQ);
		return token;
	}
	
	private String getModelWithURLEncode(){
		// Percent-encodes the device model so that spaces or symbols in it cannot break the query
		// string.
		return Uri.encode(android.os.Build.MODEL);
	}
}
