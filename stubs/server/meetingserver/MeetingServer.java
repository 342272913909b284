/*
 * Stand-in for the meeting server (../shared/PROTOCOL.md), which cannot be had here: HTTP for
 * login, scheduling and meetings (JDK com.sun.net.httpserver) and the meeting WebSocket
 * (org.java-websocket). It keeps real state in memory and computes every answer from its input;
 * its users come from users.tsv beside it. Tests start it in-process on free loopback ports;
 * main starts it by hand: MeetingServer [httpPort] [wsPort].
 */
package meetingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MeetingServer {
    public static final String APP_ID = "stand-in-app";

    static final class User {
        String userid, ticket, nickname;
        int agoraUserId, agoraShareUserId;
    }

    static final class Session {
        User user;
        String token;
        WebSocket socket;
    }

    static final class Meeting {
        String meetingId, channelId, title, password, status, host;
        long startTime;
        int duration;
        final Set<String> members = new LinkedHashSet<>();
        final JsonObject state = new JsonObject();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private int meetingCount = 0;
    private final HttpServer http;
    private final Socket socket;
    /**
     * While true, pings go unanswered, as from a server that has gone silent.
     */
    public volatile boolean silent = false;

    public MeetingServer(int httpPort, int wsPort, Path usersFile) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(usersFile)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            User u = new User();
            u.userid = f[0];
            u.ticket = f[1];
            u.nickname = f[2];
            n++;
            u.agoraUserId = 10000 + n;
            u.agoraShareUserId = 20000 + n;
            users.put(u.userid, u);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handleHttp);
        socket = new Socket(new InetSocketAddress("127.0.0.1", wsPort));
    }

    /**
     * Starts both sides on the given ports (0: a free one) with the users of stubs/server/users.tsv.
     */
    public static MeetingServer start(int httpPort, int wsPort) throws Exception {
        MeetingServer server = new MeetingServer(httpPort, wsPort, Path.of("stubs/server/users.tsv"));
        server.http.start();
        server.socket.setReuseAddr(true);
        server.socket.start();
        if (!server.socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("socket did not start");
        }
        return server;
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        MeetingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("meeting server stand-in: http " + server.httpUrl() + " ws " + server.wsUrl());
    }

    // ---- HTTP ----

    private void handleHttp(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                reply = route(exchange.getRequestURI().getPath(), body);
            }
        } catch (RuntimeException e) {
            reply = error(400, "bad request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject ok() {
        return error(0, "success");
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private JsonObject route(String path, JsonObject body) {
        if (path.equals("/user/login") || path.equals("/user/forcelogin")) {
            return login(body, path.endsWith("forcelogin"));
        }
        Session session = sessions.get(str(body, "token"));
        if (session == null) {
            return error(1002, "bad token");
        }
        switch (path) {
            case "/user/check/token":
                return session.user.userid.equalsIgnoreCase(str(body, "userid")) ? loginReply(session) : error(1002, "token of another user");
            case "/user/search":
                return search(body);
            case "/meeting/create":
                return create(session, body);
            case "/meeting/list":
                return list(session, body);
            case "/rtc/token":
                return rtcToken(body);
        }
        Meeting meeting = path.equals("/meeting/leave") || path.equals("/meeting/endmeeting")
                ? byMeetingId(str(body, "meetingId")) : meetings.get(str(body, "channelId"));
        if (meeting == null) {
            return error(3001, "no such meeting");
        }
        switch (path) {
            case "/meeting/update":
            case "/meeting/delete":
                if (!meeting.host.equals(session.user.userid)) {
                    return error(3003, "not the meeting's host");
                }
                if (path.endsWith("delete")) {
                    meetings.remove(meeting.channelId);
                } else {
                    if (body.has("title")) meeting.title = str(body, "title");
                    if (body.has("password")) meeting.password = str(body, "password");
                    if (body.has("startTime")) meeting.startTime = body.get("startTime").getAsLong();
                    if (body.has("duration")) meeting.duration = body.get("duration").getAsInt();
                    setInfo(meeting, "meeting_title", meeting.title, session.user.userid);
                }
                return ok();
            case "/meeting/info":
                JsonObject reply = ok();
                reply.add("data", describe(meeting));
                return reply;
            case "/meeting/join":
                return join(session, meeting, body);
            case "/meeting/leave":
                leave(meeting, session.user.userid);
                return ok();
            case "/meeting/endmeeting":
                if (!session.user.userid.equals(info(meeting, "acting-host")) && !session.user.userid.equals(info(meeting, "origin-host"))) {
                    return error(3003, "not the meeting's host");
                }
                JsonObject end = new JsonObject();
                end.addProperty("group", "meeting_info");
                end.addProperty("datakey", "status");
                end.addProperty("datavalue", "finished");
                for (String member : meeting.members) {
                    sendTo(member, "meeting/group", end);
                }
                meeting.members.clear();
                meeting.status = "finished";
                return ok();
        }
        return error(404, "no such path");
    }

    private JsonObject login(JsonObject body, boolean force) {
        User user = users.get(str(body, "userid"));
        if (user == null || !user.ticket.equals(str(body, "ticket"))) {
            return error(1001, "bad ticket");
        }
        Session live = sessionOf(user.userid);
        if (live != null) {
            if (!force) {
                return error(10005, "already logged in elsewhere");
            }
            sessions.remove(live.token);
            if (live.socket != null && live.socket.isOpen()) {
                live.socket.send(envelope("sys/logout", new JsonObject()));
            }
        }
        Session session = new Session();
        session.user = user;
        session.token = UUID.randomUUID().toString();
        sessions.put(session.token, session);
        return loginReply(session);
    }

    private Session sessionOf(String userid) {
        for (Session s : sessions.values()) {
            if (s.user.userid.equals(userid)) {
                return s;
            }
        }
        return null;
    }

    private static JsonObject loginReply(Session session) {
        JsonObject reply = ok();
        reply.addProperty("token", session.token);
        reply.addProperty("appid", APP_ID);
        reply.addProperty("agoraUserId", session.user.agoraUserId);
        reply.addProperty("agoraShareUserId", session.user.agoraShareUserId);
        return reply;
    }

    private static <T> List<T> page(List<T> all, JsonObject body) {
        int size = body.has("pageSize") ? body.get("pageSize").getAsInt() : all.size();
        int num = body.has("pageNum") ? Math.max(body.get("pageNum").getAsInt(), 1) : 1;
        int from = Math.min((num - 1) * size, all.size());
        return all.subList(from, Math.min(from + size, all.size()));
    }

    private JsonObject search(JsonObject body) {
        String text = str(body, "searchText").toLowerCase();
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u.userid.toLowerCase().contains(text) || u.nickname.toLowerCase().contains(text)) {
                found.add(u);
            }
        }
        JsonArray list = new JsonArray();
        for (User u : page(found, body)) {
            JsonObject item = new JsonObject();
            item.addProperty("userid", u.userid);
            item.addProperty("nickname", u.nickname);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("list", list);
        JsonObject reply = ok();
        reply.add("data", data);
        return reply;
    }

    private JsonObject create(Session session, JsonObject body) {
        Meeting m = new Meeting();
        meetingCount++;
        m.meetingId = "m" + meetingCount;
        m.channelId = "c" + (100000 + meetingCount);
        m.title = str(body, "title");
        m.password = str(body, "password");
        m.startTime = body.has("startTime") ? body.get("startTime").getAsLong() : System.currentTimeMillis();
        m.duration = body.has("duration") ? body.get("duration").getAsInt() : 0;
        m.status = "Scheduled";
        m.host = session.user.userid;
        for (String key : new String[]{"camera_allow", "microphone_allow", "raisehand_allow", "changename_allow"}) {
            setInfo(m, key, "on", m.host);
        }
        setInfo(m, "muted_default", "off", m.host);
        setInfo(m, "locked", "off", m.host);
        setInfo(m, "meeting_title", m.title, m.host);
        setInfo(m, "origin-host", m.host, m.host);
        setInfo(m, "acting-host", m.host, m.host);
        put(m, "meeting_info", "co-host", new JsonArray(), m.host);
        meetings.put(m.channelId, m);
        JsonObject reply = ok();
        reply.addProperty("meetingId", m.meetingId);
        reply.addProperty("channelId", m.channelId);
        return reply;
    }

    private static JsonObject describe(Meeting m) {
        JsonObject d = new JsonObject();
        d.addProperty("meetingId", m.meetingId);
        d.addProperty("channelId", m.channelId);
        d.addProperty("title", m.title);
        d.addProperty("password", m.password);
        d.addProperty("startTime", m.startTime);
        d.addProperty("duration", m.duration);
        d.addProperty("status", m.status);
        d.addProperty("host", m.host);
        return d;
    }

    /**
     * type "preset": the user's own meetings; status: Scheduled or Started.
     */
    private JsonObject list(Session session, JsonObject body) {
        List<Meeting> found = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            boolean type = !str(body, "type").equals("preset") || m.host.equals(session.user.userid);
            boolean status = str(body, "status").isEmpty() || m.status.equalsIgnoreCase(str(body, "status"));
            if (type && status) {
                found.add(m);
            }
        }
        JsonArray data = new JsonArray();
        for (Meeting m : page(found, body)) {
            data.add(describe(m));
        }
        JsonObject reply = ok();
        reply.add("data", data);
        return reply;
    }

    private Meeting byMeetingId(String meetingId) {
        for (Meeting m : meetings.values()) {
            if (m.meetingId.equals(meetingId)) {
                return m;
            }
        }
        return null;
    }

    private JsonObject join(Session session, Meeting m, JsonObject body) {
        String userid = session.user.userid;
        boolean host = userid.equals(info(m, "acting-host")) || userid.equals(info(m, "origin-host"));
        if (!m.password.equals(str(body, "password"))) {
            return error(3002, "wrong password");
        }
        if (!host && "on".equals(info(m, "locked"))) {
            return error(3026, "meeting locked");
        }
        m.members.add(userid);
        m.status = "Started";
        boolean microphoneFree = host || ("on".equals(info(m, "microphone_allow")) && !"on".equals(info(m, "muted_default")));
        boolean cameraFree = host || "on".equals(info(m, "camera_allow"));
        JsonObject reply = ok();
        reply.addProperty("meetingId", m.meetingId);
        reply.addProperty("microphoneRole", microphoneFree ? "free" : "off");
        reply.addProperty("cameraRole", cameraFree ? "free" : "off");
        return reply;
    }

    private void leave(Meeting m, String userid) {
        m.members.remove(userid);
        if (entries(m, "meeting_user").has(userid)) {
            del(m, "meeting_user", userid);
        }
    }

    private JsonObject rtcToken(JsonObject body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((str(body, "channelId") + ":" + str(body, "uid")).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder("rtc-");
            for (int i = 0; i < 8; i++) {
                token.append(String.format("%02x", digest[i]));
            }
            JsonObject reply = ok();
            reply.addProperty("data", token.toString());
            return reply;
        } catch (Exception e) {
            return error(500, e.toString());
        }
    }

    // ---- meeting state ----

    private static JsonObject entries(Meeting m, String group) {
        if (!m.state.has(group)) {
            JsonObject state = new JsonObject();
            state.add("data", new JsonObject());
            m.state.add(group, state);
        }
        return m.state.getAsJsonObject(group).getAsJsonObject("data");
    }

    private static String info(Meeting m, String key) {
        JsonObject data = entries(m, "meeting_info");
        return data.has(key) && data.getAsJsonObject(key).get("v").isJsonPrimitive() ? data.getAsJsonObject(key).get("v").getAsString() : "";
    }

    private void setInfo(Meeting m, String key, String value, String by) {
        put(m, "meeting_info", key, new JsonPrimitive(value), by);
    }

    private void put(Meeting m, String group, String key, JsonElement value, String by) {
        JsonObject record = new JsonObject();
        record.addProperty("userid", by);
        JsonObject entry = new JsonObject();
        entry.add("v", value);
        entry.add("r", record);
        entries(m, group).add(key, entry);
        JsonObject change = new JsonObject();
        change.addProperty("op", "put");
        change.addProperty("g", group);
        change.addProperty("k", key);
        change.add("v", value);
        change.add("r", record);
        broadcast(m, "meeting/change", change);
    }

    private void del(Meeting m, String group, String key) {
        JsonElement removed = entries(m, group).remove(key);
        if (removed == null) {
            return;
        }
        JsonObject old = new JsonObject();
        old.add("v", removed.getAsJsonObject().get("v"));
        JsonObject change = new JsonObject();
        change.addProperty("op", "del");
        change.addProperty("g", group);
        change.addProperty("k", key);
        change.add("v", old);
        broadcast(m, "meeting/change", change);
    }

    private void broadcast(Meeting m, String channel, JsonObject data) {
        for (String member : m.members) {
            sendTo(member, channel, data);
        }
    }

    private void sendTo(String userid, String channel, JsonObject data) {
        Session s = sessionOf(userid);
        if (s != null && s.socket != null && s.socket.isOpen()) {
            s.socket.send(envelope(channel, data));
        }
    }

    private static String envelope(String channel, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("Channel", channel);
        message.addProperty("From", "server");
        message.addProperty("To", "");
        message.addProperty("At", System.currentTimeMillis());
        message.addProperty("Data", data.toString());
        return message.toString();
    }

    // ---- WebSocket ----

    private synchronized void handleSocket(WebSocket conn, JsonObject message) {
        String channel = str(message, "Channel");
        JsonObject data = message.has("Data") ? JsonParser.parseString(str(message, "Data")).getAsJsonObject() : new JsonObject();
        JsonObject answer = new JsonObject();
        if (channel.equals("sys/login")) {
            Session s = sessions.get(str(data, "Token"));
            if (s != null) {
                s.socket = conn;
            }
            answer.addProperty("code", s != null ? 0 : 1002);
            conn.send(envelope("sys/login", answer));
            return;
        }
        if (channel.equals("sys/ping")) {
            if (!silent) {
                conn.send(envelope("sys/pong", answer));
            }
            return;
        }
        if (channel.equals("sys/logout")) {
            // The message names its session by token, so it ends it even when it overtakes the
            // sys/login of a socket that has just reconnected.
            sessions.remove(str(data, "Token"));
            return;
        }
        Session session = null;
        for (Session s : sessions.values()) {
            if (s.socket == conn) {
                session = s;
            }
        }
        if (session == null) {
            return;
        }
        String userid = session.user.userid;
        Meeting m = null;
        for (Meeting candidate : meetings.values()) {
            if (candidate.members.contains(userid) && (!data.has("meetingId") || candidate.meetingId.equals(str(data, "meetingId")))) {
                m = candidate;
            }
        }
        if (channel.equals("meeting/join")) {
            answer.addProperty("code", m != null ? 0 : 3001);
            if (m != null) {
                answer.add("session", m.state);
            }
            conn.send(envelope("meeting/join", answer));
            return;
        }
        if (m == null) {
            return;
        }
        switch (channel) {
            case "meeting/send":
                put(m, str(data, "g"), str(data, "k"), data.get("v"), userid);
                break;
            case "meeting/del":
                del(m, str(data, "g"), str(data, "k"));
                break;
            case "meeting/chat":
                put(m, "meeting_chat_info", str(data, "localId"), data, userid);
                break;
            case "meeting/put":
                command(m, userid, data);
                break;
        }
    }

    private void command(Meeting m, String by, JsonObject data) {
        String group = str(data, "group");
        if (group.equals("meeting_info") || group.equals("meeting_extattr_info")) {
            String key = str(data, "key");
            String value = str(data, "value");
            if (group.equals("meeting_extattr_info")) {
                put(m, group, key, data.get("value"), by);
            } else if (key.equals("acting-host")) {
                setInfo(m, "acting-host", value, by);
            } else if (key.equals("un-acting-host")) {
                setInfo(m, "acting-host", info(m, "origin-host"), by);
            } else if (key.equals("co-host") || key.equals("un-co-host")) {
                JsonArray coHosts = entries(m, "meeting_info").getAsJsonObject("co-host").getAsJsonArray("v").deepCopy();
                coHosts.remove(data.get("value"));
                if (key.equals("co-host")) {
                    coHosts.add(value);
                }
                put(m, "meeting_info", "co-host", coHosts, by);
            } else {
                setInfo(m, key, value, by);
            }
            return;
        }
        String datakey = str(data, "datakey");
        if (group.equals("meeting_share")) {
            JsonObject share = data.getAsJsonObject("datavalue");
            String sharer = share.has("userid") ? str(share, "userid") : by;
            if (datakey.equals("join")) {
                put(m, group, sharer, share, by);
            } else {
                del(m, group, sharer);
            }
            return;
        }
        JsonObject command = new JsonObject();
        command.addProperty("group", "meeting_user");
        command.addProperty("datakey", datakey);
        command.add("datavalue", data.get("datavalue"));
        if (data.has("isApply")) {
            command.add("isApply", data.get("isApply"));
        }
        if (group.equals("meeting_user_all")) {
            command.addProperty("toAll", true);
            broadcast(m, "meeting/group", command);
            return;
        }
        String target = str(data, "userid");
        JsonObject users = entries(m, "meeting_user");
        if (datakey.equals("nickname") || datakey.equals("raisehand")) {
            if (users.has(target)) {
                JsonObject record = users.getAsJsonObject(target).getAsJsonObject("v").deepCopy();
                record.add(datakey, data.get("datavalue"));
                if (datakey.equals("nickname")) {
                    JsonObject reason = record.has("reason") ? record.getAsJsonObject("reason") : new JsonObject();
                    reason.addProperty("nicknameReason", "host");
                    record.add("reason", reason);
                }
                put(m, "meeting_user", target, record, by);
            }
            return;
        }
        sendTo(target, "meeting/group", command);
        if (datakey.equals("kick")) {
            leave(m, target);
        }
    }

    private final class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            handleSocket(conn, JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.err.println("meeting server stand-in: " + ex);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
