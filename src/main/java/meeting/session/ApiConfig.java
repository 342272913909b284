/*
 * Holds the meeting server's base URL and the HTTP calls that more than one service makes.
 */
package meeting.session;

import com.google.gson.JsonObject;

import config.AppConfig;
import http.HttpClient;

/**
 * Singleton; callers set baseUrl on the shared instance.
 */
public final class ApiConfig {
    private static ApiConfig instance;

    /**
     * Each path is appended as it stands, so baseUrl must be set before the first call; a base
     * ending in "/" would give "//meeting/join".
     */
    public String baseUrl = "";

    public static synchronized ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    /**
     * Uses the token passed in, and the reply arrives under HttpClient's rules for codes and null
     * data.
     */
    public void meetingDelete(String token, String channelId, HttpResponseCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("channelId", channelId);
        HttpClient.request(baseUrl + "/meeting/delete", body, callback);
    }

    /**
     * Sends all eight values under their own names without checks; extra and force go to the
     * server as plain booleans.
     */
    public void meetingJoin(String token, String channelId, boolean microphone, boolean camera, String password,
                            String nickname, boolean extra, boolean force, HttpResponseCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("channelId", channelId);
        body.addProperty("microphone", microphone);
        body.addProperty("camera", camera);
        body.addProperty("password", password);
        body.addProperty("nickname", nickname);
        body.addProperty("extra", extra);
        body.addProperty("force", force);
        HttpClient.request(baseUrl + "/meeting/join", body, callback);
    }

    /**
     * Fetches an RTC token for the uid in the channel; the reply carries it under "data".
     */
    public void requestToken(String appid, String channelId, int uid, HttpResponseCallback callback) {
        // Unlike the other two calls, the session token is read from AppConfig at call time
        // instead of being passed in.
        JsonObject body = new JsonObject();
        body.addProperty("token", AppConfig.getInstance().token);
        body.addProperty("appid", appid);
        body.addProperty("channelId", channelId);
        body.addProperty("uid", uid);
        HttpClient.request(baseUrl + "/rtc/token", body, callback);
    }
}
