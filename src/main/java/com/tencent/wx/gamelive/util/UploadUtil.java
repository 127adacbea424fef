/*
 * Reads a whole file, or encodes the given text as UTF-8, and posts the bytes to the upload cgi
 * with the app id, type and name in the query. On success the listener gets the reply's
 * data.cos_path. Local failures use the negative codes, a network failure uses ERR_NETWORK, and a
 * server errcode other than 0 is passed on unchanged with its errmsg.
 */
package com.tencent.wx.gamelive.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a file, or given text, to the game-live server's object store. Types: 1 video, 2 event
 * data, 3 log file. The listener hears the stored object's path, on the request's thread.
 */
public class UploadUtil {
    public static final int ERR_NETWORK = 1;
    public static final int ERR_NO_FILE = -1;
    public static final int ERR_BAD_REPLY = -2;

    public interface UploadListener {
        void onSuccess(String cosPath);

        void onFailed(int errCode, String msg);
    }

    /**
     * Uploads the file at path, or content when path is empty.
     */
    public void upload(Context context, String appId, String path, int type, String content, UploadListener listener) {
        byte[] body;
        String name;
        if (path == null || path.isEmpty()) {
            // A null content sends an empty body, still under the name "content".
            body = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
            name = "content";
        } else {
            File file = new File(path);
            try {
                // Any IOException while reading, not only a missing file, is reported as
                // ERR_NO_FILE, on the caller's thread.
                body = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                listener.onFailed(ERR_NO_FILE, "file not exist: " + path);
                return;
            }
            name = file.getName();
        }
        // Both values are URL-encoded: for example, path "/x/a b.mp4", appId "wx1" and type 1 give
        // "?appid=wx1&type=1&name=a%20b.mp4". A null appId is sent as the text "null".
        String query = "?appid=" + Uri.encode(String.valueOf(appId)) + "&type=" + type + "&name=" + Uri.encode(name);
        NetworkUtil.post("upload", query, body, new NetworkUtil.NetworkCallback() {
            @Override
            public void onFailure() {
                listener.onFailed(ERR_NETWORK, "network error");
            }

            @Override
            public void onResponse(String resp) {
                try {
                    JSONObject json = new JSONObject(resp);
                    int errcode = json.getInt("errcode");
                    if (errcode != 0) {
                        listener.onFailed(errcode, json.optString("errmsg"));
                        return;
                    }
                    // A reply that lacks data or cos_path throws here and becomes ERR_BAD_REPLY.
                    listener.onSuccess(json.getJSONObject("data").getString("cos_path"));
                } catch (JSONException e) {
                    listener.onFailed(ERR_BAD_REPLY, "bad reply: " + e.getMessage());
                }
            }
        });
    }
}
