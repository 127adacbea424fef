/*
 * Stand-in for the game-live servers (CGI requests and the object store for uploads), which
 * cannot be had here. It runs inside the JVM on this machine's loopback address and points the
 * module's setting (system property NetworkUtil.HOST_PROPERTY, "wxgamelive.host") at itself. Every answer comes from what it
 * received: uploads are stored and their stored path given back, each round's verdict comes from
 * its uploaded events (videos wanted for rounds with events, dropped otherwise) unless a verdict
 * was set for it, and the support check and recording config answer from the account set for the
 * app id (none: not whitelisted, recording off). Every request body is kept in `requests`.
 */
package gameliveserver;

import static com.tencent.wx.gamelive.util.NetworkUtil.HOST_PROPERTY;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLiveServer {
    private final HttpServer server;
    private final String host;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, int[]> verdicts = new HashMap<>();
    private final Set<String> uploadedRounds = new HashSet<>();
    /** Each request received, as {"cgi": name, "query": query, "body": JSON body or text}. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    private GameLiveServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/cgi-bin/", this::handle);
        server.start();
        host = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Starts a server and points the module's setting at it. */
    public static GameLiveServer start() throws IOException {
        GameLiveServer started = new GameLiveServer();
        System.setProperty(HOST_PROPERTY, started.host);
        return started;
    }

    public void stop() {
        if (orEmpty(System.getProperty(HOST_PROPERTY)).equals(host)) {
            System.clearProperty(HOST_PROPERTY);
        }
        server.stop(0);
    }

    public String host() {
        return host;
    }

    /**
     * The account of an app id: is_whitelist, is_activity_whitelist, activity_x/_y/_width/_height,
     * comm_extra_info, and awesome_config (the recording config and limits).
     */
    public synchronized void setAccount(String appid, JSONObject account) {
        accounts.put(appid, account);
    }

    /** Sets the server's verdict on a round (a round_status) and its score. */
    public synchronized void setVerdict(String roundId, int roundStatus, int score) {
        verdicts.put(roundId, new int[]{roundStatus, score});
    }

    /** The bytes stored under a path that an upload gave back, or null. */
    public synchronized byte[] stored(String cosPath) {
        return objects.get(cosPath);
    }

    /** The requests received for one cgi, in order. */
    public List<JSONObject> requests(String cgi) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (requests) {
            for (JSONObject r : requests) {
                if (cgi.equals(r.optString("cgi"))) list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cgi = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
        String query = orEmpty(exchange.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            body = out.toByteArray();
        }
        JSONObject reply;
        try {
            JSONObject record = new JSONObject().put("cgi", cgi).put("query", query);
            if (cgi.equals("upload")) {
                record.put("body", new String(body, StandardCharsets.UTF_8));
                requests.add(record);
                reply = upload(params(query), body);
            } else {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                record.put("body", request);
                requests.add(record);
                reply = answer(cgi, request);
            }
        } catch (JSONException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject answer(String cgi, JSONObject request) throws JSONException {
        String appid = request.getJSONObject("user_info").optString("appid");
        if (appid.isEmpty()) {
            return error(1, "no appid in user_info");
        }
        JSONObject account = accounts.containsKey(appid) ? accounts.get(appid) : new JSONObject();
        switch (cgi) {
            case "checkuserlivestatus": {
                JSONObject data = new JSONObject();
                for (Iterator<String> it = account.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("awesome_config")) data.put(key, account.get(key));
                }
                String page = host + "/page/%s.html?appid=" + appid + "&openid=" + request.getJSONObject("user_info").optString("openid");
                data.put("widget_url", String.format(page, "widget"));
                data.put("widget_test_version_url", String.format(page, "widget") + "&test=1");
                data.put("activity_url", String.format(page, "activity"));
                data.put("activity_test_version_url", String.format(page, "activity") + "&test=1");
                data.put("test_env", request.optBoolean("test_env"));
                return ok(data);
            }
            case "getawesomeconfig": {
                JSONObject config = account.optJSONObject("awesome_config");
                return ok(config != null ? config : new JSONObject().put("enable", false));
            }
            case "datareport":
                request.getJSONObject("report");
                return ok(new JSONObject());
            case "reporteventupload": {
                String roundId = request.getJSONObject("round_info").getString("round_id");
                byte[] events = objects.get(request.optString("event_cos_path"));
                if (events == null) {
                    return error(2, "no such object: " + request.optString("event_cos_path"));
                }
                if (!verdicts.containsKey(roundId)) {
                    int count = 0;
                    for (String line : new String(events, StandardCharsets.UTF_8).split("\n")) {
                        if (line.contains("\"event_id\"")) count++;
                    }
                    verdicts.put(roundId, new int[]{count > 0 ? 3 : 2, count});
                }
                JSONArray wanted = new JSONArray();
                for (Map.Entry<String, int[]> e : verdicts.entrySet()) {
                    if (e.getValue()[0] == 3 && !e.getKey().equals(roundId) && !uploadedRounds.contains(e.getKey())) {
                        wanted.put(e.getKey());
                    }
                }
                return ok(new JSONObject().put("round_info", round(roundId)).put("round_ids_for_video_upload", wanted));
            }
            case "reportvideoupload": {
                String roundId = request.getJSONObject("round_info").getString("round_id");
                if (!objects.containsKey(request.optString("video_cos_path"))) {
                    return error(2, "no such object: " + request.optString("video_cos_path"));
                }
                uploadedRounds.add(roundId);
                return ok(new JSONObject());
            }
            case "getroundstatus": {
                JSONArray list = new JSONArray();
                JSONArray asked = request.getJSONArray("round_list");
                for (int i = 0; i < asked.length(); i++) {
                    list.put(round(asked.getJSONObject(i).getString("round_id")));
                }
                return ok(new JSONObject().put("round_list", list));
            }
            default:
                return null;
        }
    }

    /** A round's verdict: 2 once its video is in or when nothing of it is known. */
    private JSONObject round(String roundId) throws JSONException {
        int[] verdict = verdicts.get(roundId);
        int status = uploadedRounds.contains(roundId) || verdict == null ? 2 : verdict[0];
        return new JSONObject().put("round_id", roundId).put("round_status", status).put("score", verdict == null ? 0 : verdict[1]);
    }

    private synchronized JSONObject upload(Map<String, String> params, byte[] body) throws JSONException {
        String appid = orEmpty(params.get("appid"));
        if (appid.isEmpty()) {
            return error(1, "no appid");
        }
        String path = "/" + appid + "/" + orEmpty(params.get("type")) + "/" + (objects.size() + 1) + "_" + orEmpty(params.get("name"));
        objects.put(path, body);
        return ok(new JSONObject().put("cos_path", path).put("size", body.length));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("data", data);
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("errcode", code).put("errmsg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
