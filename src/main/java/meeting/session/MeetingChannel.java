/*
 * One joined meeting on the socket. It sends meeting/join when made, keeps the meeting's whole
 * state as the join answer gives it ({group: {"data": {key: {"v": value, "r": record}}}}), applies
 * each meeting/change to it and hands the change on to MeetingClient.onMessage with the entry it
 * replaced. Writes go out as meeting/send, meeting/put and meeting/del envelopes.
 */
package meeting.session;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class MeetingChannel {
    public final MessageSink sink;
    public final String meetingId;
    public final String appid;
    public final String userId;
    public JsonObject sessionJson = new JsonObject();
    /**
     * True while the pending join is a rejoin after a reconnect, which reports EVENT_ON_RELOAD_DATA.
     */
    public boolean rejoin = false;

    public MeetingChannel(MessageSink sink, String meetingId, String appid, String userId) {
        this.sink = sink;
        this.meetingId = meetingId;
        this.appid = appid;
        this.userId = userId;
        // The join answer can arrive before the caller has stored this channel, so the client
        // holds it before the join is sent.
        ((MeetingClient) sink).channel = this;
        join(false);
    }

    public void join(boolean rejoin) {
        this.rejoin = rejoin;
        JsonObject data = new JsonObject();
        data.addProperty("meetingId", meetingId);
        data.addProperty("appid", appid);
        data.addProperty("userId", userId);
        send("meeting/join", data);
    }

    /**
     * The named group's state, or an empty object when the meeting has none.
     */
    public JsonObject getState(String group) {
        JsonElement state = sessionJson.get(group);
        return state != null && state.isJsonObject() ? state.getAsJsonObject() : new JsonObject();
    }

    public void send(JsonObject entry) {
        send("meeting/send", entry);
    }

    public void put(JsonObject entry) {
        send("meeting/put", entry);
    }

    public void delete(JsonObject entry) {
        send("meeting/del", entry);
    }

    private void send(String channel, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("Channel", channel);
        message.addProperty("From", "client");
        message.addProperty("To", "");
        message.addProperty("At", System.currentTimeMillis());
        message.addProperty("Data", data.toString());
        ((MeetingClient) sink).socket.send(message);
    }

    public void handle(String channel, JsonObject data) {
        MeetingClient client = (MeetingClient) sink;
        if (channel.equals("meeting/join")) {
            boolean joined = data.get("code").getAsInt() == 0;
            if (joined) {
                client.lock.lock();
                sessionJson = data.getAsJsonObject("session");
                client.lock.unlock();
                client.reloadUsers();
            }
            MeetingClient.ConnectionListener callback = client.connectionCallback;
            client.connectionCallback = null;
            if (callback != null) {
                callback.onConnectResult(joined);
            }
            if (joined && rejoin && client.listener != null) {
                client.listener.dispatchEvent("EVENT_ON_RELOAD_DATA");
            }
            return;
        }
        String group = data.get("g").getAsString();
        String key = data.get("k").getAsString();
        client.lock.lock();
        if (!sessionJson.has(group)) {
            sessionJson.add(group, new JsonObject());
        }
        JsonObject state = sessionJson.getAsJsonObject(group);
        if (!state.has("data")) {
            state.add("data", new JsonObject());
        }
        JsonObject entries = state.getAsJsonObject("data");
        JsonElement previous;
        if (data.get("op").getAsString().equalsIgnoreCase("put")) {
            JsonObject entry = new JsonObject();
            entry.add("v", data.get("v"));
            entry.add("r", data.get("r"));
            previous = entries.get(key);
            entries.add(key, entry);
        } else {
            previous = entries.remove(key);
        }
        client.lock.unlock();
        client.onMessage(data, previous != null ? previous.getAsJsonObject() : new JsonObject());
    }
}
