package com.tencent.wx.gamelive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the game-live server. Its address is the setting HOST_PROPERTY (a system property
 * holding e.g. "http://host:port"); while it is unset every request fails as a network failure.
 * Each request runs on its own thread and answers its callback there.
 */
public class NetworkUtil {
    public static final String HOST_PROPERTY = "wxgamelive.host";
    private static final int TIMEOUT_MS = 10000;

    public interface NetworkCallback {
        void onFailure();

        void onResponse(String resp);
    }

    /**
     * Asks the server whether this user may go live. testEnv asks for the test environment.
     */
    public static void checkUserLiveStatus(NetworkCallback callback, String userInfo, String deviceInfo, boolean testEnv, int gameEngineType) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_info", new JSONObject(userInfo));
            body.put("device_info", new JSONObject(deviceInfo));
            body.put("test_env", testEnv);
            body.put("engine_type", gameEngineType);
        } catch (JSONException e) {
            new Thread(callback::onFailure).start();
            return;
        }
        post("checkuserlivestatus", "", body.toString().getBytes(StandardCharsets.UTF_8), callback);
    }

    public static boolean isWifiState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * POSTs body to the cgi path (with the query, if any) and answers with the reply text; a
     * missing host, an I/O error or a status other than 200 answers onFailure.
     */
    public static void post(String cgi, String query, byte[] body, NetworkCallback callback) {
        new Thread(() -> {
            String host = System.getProperty(HOST_PROPERTY);
            if (host == null || host.isEmpty()) {
                callback.onFailure();
                return;
            }
            String resp;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(host + "/cgi-bin/" + cgi + query).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    callback.onFailure();
                    return;
                }
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    resp = bytes.toString("UTF-8");
                }
                conn.disconnect();
            } catch (IOException e) {
                callback.onFailure();
                return;
            }
            callback.onResponse(resp);
        }, "WXGameLive.cgi." + cgi).start();
    }
}
