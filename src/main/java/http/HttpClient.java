/*
 * Posts a JSON object to the meeting server and hands the reply to the callback on OkHttp's
 * thread as (code, message, whole reply object). No answer gives 404 (BAD_NETWORK) and a reply
 * that is not a JSON object gives -2 (PARSE). Timeouts come from AppConfig, in seconds.
 */
package http;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import config.AppConfig;
import logging.FileLogger;
import meeting.session.HttpResponseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpClient {
    /**
     * Marks each request body as JSON in UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared base: each request derives its own client through newBuilder, which keeps the base's
     * connection pool and dispatcher while applying the current timeouts.
     */
    private static final OkHttpClient base = new OkHttpClient();

    public static void request(String url, JsonObject body, HttpResponseCallback callback) {
        AppConfig config = AppConfig.getInstance();
        // The timeouts are read from AppConfig on every call, so a change takes effect with the
        // next request; in OkHttp a value of 0 means no timeout.
        OkHttpClient client = base.newBuilder()
                .connectTimeout(config.httpConnectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.httpReadTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.httpWriteTimeout, TimeUnit.SECONDS)
                .build();
        String param = body.toString();
        // A fresh id for each request, sent as the traceId header and written to the log together
        // with the request and its result.
        String traceId = UUID.randomUUID().toString();
        Request request = new Request.Builder().url(url).header("traceId", traceId)
                .post(RequestBody.create(param, JSON)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FileLogger.getInstance().logHttpRequest(url, param, e.toString(), traceId);
                // The data argument is null here, so a callback must check the code before reading
                // it.
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, e.toString(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whole and the response closed before any parsing; the HTTP
                // status is never looked at, so only the reply's own code counts.
                String text = response.body().string();
                response.close();
                FileLogger.getInstance().logHttpRequest(url, param, text, traceId);
                JsonObject reply;
                try {
                    // Malformed text and JSON that is not an object, such as "[]", both throw
                    // RuntimeExceptions and so end as PARSE with null data.
                    reply = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_PARSE, "parse error", null);
                    return;
                }
                // A reply without a code still reaches the callback whole: {"message":"x"} gives
                // (-2, "x", reply).
                int code = reply.has("code") ? reply.get("code").getAsInt() : AgoraMeetingError.AGORA_MEETING_ERROR_PARSE;
                String message = reply.has("message") ? reply.get("message").getAsString() : "";
                callback.onReceive(code, message, reply);
            }
        });
    }
}
