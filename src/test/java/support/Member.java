/*
 * Plays a second meeting participant straight against the test server, without the library. The
 * constructor force-logs-in over HTTP, opens a WebSocket and binds it with sys/login, then waits
 * for the server's answer. Socket messages travel as an envelope with Channel and a Data string;
 * onMessage unpacks Data, tags it with its Channel and adds it to received, which the await
 * helpers poll while TestEnv runs the main looper. Use join or hostMeeting after construction,
 * then put or command to act in the meeting, and close at the end.
 */
package support;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A second meeting member, played over the stand-in's own HTTP and WebSocket.
 */
public final class Member {
    public final String userid;
    public String token;
    public String meetingId;
    public int agoraUserId;
    /**
     * Never cleared, so every await also matches messages that arrived earlier. It is
     * copy-on-write because the socket thread adds to it while the test thread reads.
     */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private WebSocketClient socket;

    public Member(String userid) throws Exception {
        this.userid = userid;
        JsonObject body = new JsonObject();
        body.addProperty("userid", userid);
        body.addProperty("ticket", "ticket-" + userid);
        // token is still null here, so post sends no token; the reply supplies the token and
        // agoraUserId used from now on.
        JsonObject login = post("/user/forcelogin", body);
        token = login.get("token").getAsString();
        agoraUserId = login.get("agoraUserId").getAsInt();
        socket = new WebSocketClient(new URI(TestEnv.server().wsUrl())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                // Data is itself JSON text and is parsed a second time; any Channel property
                // inside it is replaced by the envelope's.
                JsonObject envelope = JsonParser.parseString(message).getAsJsonObject();
                JsonObject item = JsonParser.parseString(envelope.get("Data").getAsString()).getAsJsonObject();
                item.addProperty("Channel", envelope.get("Channel").getAsString());
                received.add(item);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking waits for the handshake; false means it did not open, and the member
        // cannot be used.
        if (!socket.connectBlocking()) {
            throw new AssertionError("socket of " + userid + " did not open");
        }
        JsonObject bind = new JsonObject();
        bind.addProperty("Token", token);
        send("sys/login", bind);
        // Later socket messages rely on the socket being bound to the token, so construction ends
        // only after a sys/login message comes back.
        await(m -> m.get("Channel").getAsString().equals("sys/login"));
    }

    public JsonObject post(String path, JsonObject body) {
        // Adds the token into the caller's own body object. Before the constructor receives a
        // token, bodies go out without one.
        if (token != null) {
            body.addProperty("token", token);
        }
        return TestEnv.post(path, body);
    }

    /**
     * Creates a meeting "Bob's" without password and joins it; returns its channel id.
     */
    public String hostMeeting() throws Exception {
        JsonObject create = new JsonObject();
        create.addProperty("title", "Bob's");
        create.addProperty("password", "");
        // The channel id from the create reply is what join is given and what this method returns.
        String channelId = post("/meeting/create", create).get("channelId").getAsString();
        if (join(channelId, "") != 0) {
            throw new AssertionError("join of " + userid);
        }
        return channelId;
    }

    public void send(String channel, JsonObject data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("Channel", channel);
        // Data is sent as a string holding JSON, the same two-level form that onMessage unpacks.
        envelope.addProperty("Data", data.toString());
        socket.send(envelope.toString());
    }

    /**
     * Joins the meeting over HTTP and the socket, and publishes its own record.
     */
    public int join(String channelId, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("channelId", channelId);
        body.addProperty("password", password);
        JsonObject reply = post("/meeting/join", body);
        int code = reply.get("code").getAsInt();
        // A failed HTTP join returns its code at once, before any socket message, and leaves
        // meetingId as it was.
        if (code != 0) {
            return code;
        }
        meetingId = reply.get("meetingId").getAsString();
        JsonObject join = new JsonObject();
        join.addProperty("meetingId", meetingId);
        send("meeting/join", join);
        // Waits for a meeting/join reply before publishing the record. Because received is never
        // cleared, a meeting/join message from an earlier join would also satisfy this wait.
        await(m -> m.get("Channel").getAsString().equals("meeting/join"));
        JsonObject record = new JsonObject();
        record.addProperty("userid", userid);
        record.addProperty("nickname", userid);
        record.addProperty("microphone", "off");
        record.addProperty("camera", "off");
        record.addProperty("raisehand", "off");
        record.addProperty("agoraUserId", agoraUserId);
        // Derived by adding 10000, so an agoraUserId of 7 gives 10007.
        record.addProperty("agoraShareUserId", agoraUserId + 10000);
        // The record is stored under group meeting_user with the member's userid as key, through
        // the g/k/v entry that put builds.
        put("meeting_user", userid, record);
        return 0;
    }

    public void put(String group, String key, com.google.gson.JsonElement value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("g", group);
        entry.addProperty("k", key);
        entry.add("v", value);
        // Group, key and value travel as g, k and v on the meeting/send channel.
        send("meeting/send", entry);
    }

    public void command(JsonObject command) {
        // Sent unchanged on meeting/put, so the caller builds the whole command object.
        send("meeting/put", command);
    }

    public boolean has(Predicate<JsonObject> match) {
        return received.stream().anyMatch(match);
    }

    /**
     * Waits, running the main looper, for a message the predicate matches.
     */
    public void await(Predicate<JsonObject> match) {
        TestEnv.await(() -> has(match));
    }

    /**
     * Waits for the meeting/change of the group and key, optionally with the operation.
     */
    public void awaitChange(String op, String group, String key) {
        // Channel is tested first, so messages of other kinds are skipped before their op, g and k
        // fields are read.
        await(m -> m.get("Channel").getAsString().equals("meeting/change") && m.get("op").getAsString().equals(op)
                && m.get("g").getAsString().equals(group) && m.get("k").getAsString().equals(key));
    }

    /**
     * Waits for a group command with the data key and value.
     */
    public void awaitCommand(String datakey, String datavalue) {
        await(m -> m.get("Channel").getAsString().equals("meeting/group") && m.get("datakey").getAsString().equals(datakey)
                && m.get("datavalue").getAsString().equals(datavalue));
    }

    /**
     * Logs out and closes the socket.
     */
    public void close() throws InterruptedException {
        JsonObject logout = new JsonObject();
        logout.addProperty("Token", token);
        send("sys/logout", logout);
        // The logout is sent while the socket is still open; closeBlocking then waits for the
        // close handshake.
        socket.closeBlocking();
    }
}
