/*
 * Posts a body built from a Param to a URL that the subclass builds from the same Param, starting
 * a new background thread for each call. The response is parsed on the thread that delivers it.
 * The callback is then posted to the main looper, so callers receive onSuc or onFail on the UI
 * thread after parsing has finished.
 */
package com.loopj.android.tgahttp.httputil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.tgahttp.AsyncHttpResponseHandler;
import com.loopj.android.tgahttp.Configs.Configs;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class HttpBaseUrlProxy<Param> {

	public interface Callback {

		int ERROR_CODE_TIMEOUT = -2;
		int ERROR_CODE_UNKNOWN = -1;
		int ERROR_CODE_SUCCESS = 0;

		void onSuc(int code);

		void onFail(int code);
	}

	private static final String TAG = "HttpBaseUrlProxy";

	/**
	 * Every postReq call writes this field on its worker thread, so it holds the body of the most
	 * recent request; it is read only while that call builds its URL.
	 */
	public byte[] req_body = null;

	private HttpBaseClient client = new HttpBaseClient();

	public void postReq(final Context context, final Callback callback,
			final Param param) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The body is encoded before getUrl is called, so a subclass URL builder may read
				// req_body. Both run under one lock for every proxy, as the sequence is shared, and
				// this call sends its own body, whatever other calls set afterwards.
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
	 * Declared for subclasses; nothing in this class calls getParameter or getToken.
	 */
	protected abstract String getParameter(Param param);

	protected abstract String getToken(Param param, String uid);
	
}
