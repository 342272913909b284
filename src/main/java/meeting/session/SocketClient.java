/*
 * The meeting socket: an OkHttp WebSocket to AppConfig's server, opened by connect and reopened
 * by ConnectionWatchdog, whose reconnect target it is. Every message is logged and handed as raw
 * text to MeetingClient.messageListener, then routed by its Channel: sys/logout runs
 * MeetingClient.callback, sys/pong re-arms the watchdog, meeting/join and meeting/change go to the
 * meeting channel and meeting/group to the in-meeting service. Each opening logs the session in
 * again and rejoins the meeting channel when one is set, and answers a waiting join.
 */
package meeting.session;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import app.meeting.MeetingServiceImpl.SocketReadyCallback;
import config.AppConfig;
import logging.FileLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class SocketClient implements ConnectionWatchdog.Reconnectable {
    private static final OkHttpClient base = new OkHttpClient();

    public final MessageSink sink;
    public String url;
    public volatile boolean connected = false;
    public volatile boolean connecting = false;
    /**
     * Set when an open socket is lost; the next opening then reports EVENT_ON_RECONNECT.
     */
    public volatile boolean lost = false;
    private volatile WebSocket webSocket;

    public SocketClient(MessageSink sink) {
        this.sink = sink;
        ConnectionWatchdog.getInstance().setReconnectTarget(this);
    }

    public synchronized void connect() {
        if (url == null || url.isEmpty()) {
            return;
        }
        connecting = true;
        OkHttpClient client = base.newBuilder()
                .connectTimeout(AppConfig.getInstance().webSocketTimeout, TimeUnit.SECONDS).build();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    public synchronized void reconnect() {
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        connected = false;
        connect();
    }

    public synchronized void onLost() {
        lost = true;
        connected = false;
        connecting = false;
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
    }

    public synchronized void close() {
        WebSocket ws = webSocket;
        webSocket = null;
        connected = false;
        connecting = false;
        lost = false;
        if (ws != null) {
            ws.close(1000, "close");
        }
    }

    public void send(JsonObject message) {
        FileLogger.getInstance().logWsMessage(message, true);
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.send(message.toString());
        }
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            // Under the lock, so an opening that comes before connect has stored its socket waits
            // for it instead of being taken for a stale one.
            synchronized (SocketClient.this) {
                if (ws != webSocket) {
                    return;
                }
                connected = true;
                connecting = false;
            }
            ConnectionWatchdog.getInstance().connected = false;
            MeetingClient client = (MeetingClient) sink;
            if (AppConfig.getInstance().token != null) {
                client.login();
            }
            if (client.channel != null) {
                client.channel.join(true);
            }
            if (lost) {
                lost = false;
                if (client.listener != null) {
                    client.listener.dispatchEvent("EVENT_ON_RECONNECT");
                }
            }
            SocketReadyCallback ready = client.connectListener;
            if (ready != null) {
                client.connectListener = null;
                ready.onSocketResult(true);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (ws != webSocket) {
                return;
            }
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            FileLogger.getInstance().logWsMessage(message, false);
            MeetingClient client = (MeetingClient) sink;
            if (client.messageListener != null) {
                client.messageListener.onReceiveMessageCallback(text);
            }
            String channel = message.get("Channel").getAsString();
            JsonObject data = message.has("Data") ? JsonParser.parseString(message.get("Data").getAsString()).getAsJsonObject() : new JsonObject();
            switch (channel) {
                case "sys/logout":
                    if (client.callback != null) {
                        client.callback.onCallback();
                    }
                    break;
                case "sys/pong":
                    ConnectionWatchdog.getInstance().connected = false;
                    break;
                case "meeting/join":
                case "meeting/change":
                    MeetingChannel meetingChannel = client.channel;
                    if (meetingChannel != null) {
                        meetingChannel.handle(channel, data);
                    }
                    break;
                case "meeting/group":
                    if (client.listener != null) {
                        client.listener.handleGroupData(data);
                    }
                    break;
            }
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            dropped(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            dropped(ws);
        }

        private void dropped(WebSocket ws) {
            synchronized (SocketClient.this) {
                if (ws != webSocket) {
                    return;
                }
                if (connected) {
                    lost = true;
                }
                connected = false;
                connecting = false;
                webSocket = null;
            }
        }
    }
}
