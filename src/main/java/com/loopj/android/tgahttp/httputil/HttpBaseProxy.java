/*
 * Base for request types that turn a Param into a request body, post it, and parse the reply back
 * into the same Param. Subclasses supply the encoding and decoding. For postReq they also supply
 * the command pair that HttpBaseClient signs into the URL, while postReqNOCMD posts to the
 * configured base URL instead. On success the response is parsed before the callback fires, so the
 * callback can read results from the Param.
 */
package com.loopj.android.tgahttp.httputil;

import android.content.Context;
import android.util.Log;

import com.loopj.android.tgahttp.AsyncHttpResponseHandler;
import com.loopj.android.tgahttp.Configs.Configs;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class HttpBaseProxy<Param> {

	/**
	 * Both paths pass the HTTP status code to this callback; this class never produces the
	 * ERROR_CODE constants.
	 */
	public interface Callback {

		int ERROR_CODE_TIMEOUT = -2;
		int ERROR_CODE_UNKNOWN = -1;
		int ERROR_CODE_SUCCESS =  0;

		void onSuc(int code);

		void onFail(int code);
	}

	private static final String TAG = "HttpBaseProxy";
	private HttpBaseClient client = new HttpBaseClient();

	public void postReq(final Context context, final Callback callback,
			final Param param) {

		client.post(context, convertParamToPbReqBuf(param),
		new AsyncHttpResponseHandler() {
			@Override
			public final void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The decoded text is used only for logging; an encoding failure is ignored and
				// parsing still goes ahead.
				try {
					if (Configs.Debug) {
						Log.d(TAG, "请求成功" + new String(responseBody, "utf-8"));
					}
				} catch (UnsupportedEncodingException e) {
				}

				// The parse result is discarded, so onSuc always gets the HTTP status code
				// whatever parsePbRspBuf returns.
				parsePbRspBuf(responseBody, param);
				callback.onSuc(statusCode);
			}

			@Override
			public final void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				callback.onFail(statusCode);
				
				if (Configs.Debug) {
					Log.d(TAG, "请求失败" + error.getMessage() + "");
				}
			}
		},
		this.getCmd(),
		this.getSubcmd());
	}

	public void postReqNOCMD(final Context context, final Callback callback,
			final Param param) {

		client.post(context, convertParamToPbReqBuf(param),
				new AsyncHttpResponseHandler() {
					@Override
					public final void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Configs.Debug) {
								Log.d(TAG, "请求成功" + new String(responseBody, "utf-8"));
							}
						} catch (UnsupportedEncodingException e) {
						}

						parsePbRspBuf(responseBody, param);
						callback.onSuc(statusCode);
					}

					@Override
					public final void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						callback.onFail(statusCode);
						
						if (Configs.Debug) {
							Log.d(TAG, "请求失败" + error.getMessage() + "");
						}
					}
				});
	}

	protected abstract byte[] convertParamToPbReqBuf(Param param);

	protected abstract int parsePbRspBuf(byte[] byt, Param param);

	protected abstract int getCmd();

	protected abstract int getSubcmd();

}
