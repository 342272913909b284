/*
 * Keeps one shared client for a meeting session. It owns a SocketClient created with itself as the
 * message sink. After connect, it also holds a MeetingChannel built from the AppConfig meeting id,
 * app id and channel user id. Incoming channel changes arrive through onMessage, which keeps three
 * user indexes in step for the meeting_user group before passing each change to the
 * InMeetingService listener. Reads take a group's state from the channel, whose data object maps
 * each key to an object holding its value under v. Writes build small JSON entries and hand them
 * to the channel with send, put or delete. Most writes return silently while channel is null, so
 * connect must have run first.
 */
package meeting.session;

import android.text.TextUtils;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.LogEntryFactory;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.meeting.MeetingService;
import app.meeting.MeetingServiceImpl.SocketReadyCallback;

import config.AppConfig;

import logging.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class MeetingClient implements meeting.session.MeetingService, MessageSink {

    public interface Callback {
        public abstract void onCallback();
    }

    public interface ConnectionListener {
        public abstract void onConnectResult(boolean success);
    }

    /**
     * Shared instance created lazily by getInstance; the constructor is public, so other instances
     * can still be made, each with its own SocketClient.
     */
    public static MeetingClient  instance = null;
    public MeetingService  listener = null;
    public SocketReadyCallback  connectListener = null;
    public Callback callback = null;
    public SocketClient  socket = null;
    public MeetingChannel channel = null;
    public ConnectionListener connectionCallback = null;
    public MessageListener  messageListener = null;
    /**
     * Guards the three user maps; the state getters below also hold it while reading channel
     * state. Being reentrant, it lets onMessage call getUserByUserId without blocking itself.
     */
    public ReentrantLock  lock = new ReentrantLock();
    /**
     * The three maps hold the same InMeetingUserInfo objects under different ids, and each int id
     * is widened to long. If two users report the same share id, for example 0, the later put
     * replaces the earlier one in usersByShareId, while both stay in usersByUserId.
     */
    public HashMap<String,InMeetingUserInfo> usersByUserId = new HashMap<String,InMeetingUserInfo>();
    public HashMap<Long,InMeetingUserInfo> usersByAgoraId = new HashMap<Long,InMeetingUserInfo>();
    public HashMap<Long,InMeetingUserInfo> usersByShareId = new HashMap<Long,InMeetingUserInfo>();

    public interface MessageListener {
        public abstract void onReceiveMessageCallback(String content);
    }

    public static synchronized MeetingClient getInstance() {
        if (MeetingClient.instance == null) {
            MeetingClient.instance = new MeetingClient();
        }
        return MeetingClient.instance;
    }

    public MeetingClient() {
        this.socket = new SocketClient(this);
    }

    /**
     * Rebuilds the indexes from scratch. It clears all three maps, then maps every meeting_user
     * entry's v object to InMeetingUserInfo with Gson and files it under all three ids. With no
     * channel or no data member, the maps are left empty.
     */
    public final void reloadUsers() {
        lock.lock();
        usersByUserId.clear();
        usersByShareId.clear();
        usersByAgoraId.clear();
        lock.unlock();
        if (channel == null) {
            return;
        }
        JsonObject state = channel.getState("meeting_user");
        if (state.has("data") == false) {
            return;
        }
        JsonObject entries = state.getAsJsonObject("data");
        Set<String> allKeys = entries.keySet();
        for (String userid : allKeys) {
            JsonObject value = entries.getAsJsonObject(userid);
            value = value.getAsJsonObject("v");
            InMeetingUserInfo userInfo = new Gson().fromJson(value, InMeetingUserInfo.class);
            if (userInfo != null) {
                lock.lock();
                usersByUserId.put(userInfo.getUserid(), userInfo);
                usersByShareId.put((long) userInfo.getAgoraShareUserId(), userInfo);
                usersByAgoraId.put((long) userInfo.getAgoraUserId(), userInfo);
                lock.unlock();
            }
        }
    }

    /**
     * Returns the keys present in the data object of the named group's state. The list is empty
     * when there is no channel or no data member.
     */
    public final List<String> getDataKeys(String group) {
        List<String> result = new ArrayList<String>();
        lock.lock();
        if (channel != null) {
            JsonObject state = channel.getState(group);
            if (state.has("data")) {
                JsonObject entries = state.getAsJsonObject("data");
                Set<String> allKeys = entries.keySet();
                for (String key : allKeys) {
                    result.add(key);
                }
            }
        }
        lock.unlock();
        return result;
    }

    /**
     * Sends an entry for the group, keyed by the local channel user id. Its value is built by
     * LogEntryFactory from the pairs v/on and state/pending. Nothing is sent without a channel.
     */
    public final void publishState(String group) {

        if (channel != null) {
            JsonObject stateObj = LogEntryFactory.create("v", "on", "state", "pending");
            JsonObject entry = new JsonObject();
            entry.addProperty("g", group);
            entry.addProperty("k", AppConfig.getInstance().userId);
            entry.add("v", stateObj);
            channel.send(entry);
        }
    }

    /**
     * Writes through channel.put with group and datakey fields. Unlike setDataValue, the value is
     * added as a nested JSON object rather than a string. Empty or null group or key skips the
     * write.
     */
    public final void setDataValueJson(String group, String key, JsonObject value) {

        if (channel == null) return;

        if (TextUtils.isEmpty(group)) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (value.isJsonObject() == false) {
            return;
        }

        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("group", group, "datakey", key);
            entry.add("datavalue", value);
            channel.put(entry);
        }
    }

    /**
     * Builds a put entry with group, datakey and a string datavalue. userid is added only when
     * non-empty. isApply is added only when hasIsApply is true, so hasIsApply false leaves the
     * field out instead of sending false. Example: setMicrophoneEnabled("u1", false, true) sends
     * group meeting_user, datakey microphone, userid u1, datavalue off, isApply true.
     */
    public final void setDataValue(String group, String userid, String key, String value, boolean hasIsApply, boolean isApply) {

        if (channel == null) return;

        if (TextUtils.isEmpty(group)) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }

        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("group", group, "datakey", key);
            if (!TextUtils.isEmpty(userid)) {
                entry.addProperty("userid", userid);
            }
            entry.addProperty("datavalue", value);
            if (hasIsApply) {
                entry.addProperty("isApply", isApply);
            }
            channel.put(entry);
            return;
        }
    }

    /**
     * Takes the same TextUtils checks as setDataValue but sends group, key and value fields;
     * setMeetingInfo uses it for meeting_info.
     */
    public final void setKeyValue(String group, String key, String value) {

        if (channel == null) return;

        if (TextUtils.isEmpty(group)) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }

        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("group", group, "key", key);
            entry.addProperty("value", value);
            channel.put(entry);
        }
    }

    /**
     * Sends a sys/login envelope directly on the socket rather than through the channel, so it
     * does not need connect to have run. Data carries the app id and token as a JSON string, not
     * as a nested object.
     */
    public final void login() {
        JsonObject message = LogEntryFactory.create("Channel", "sys/login", "From", "client");
        message.addProperty("To", "");
        message.addProperty("At", System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.addProperty("Appid", AppConfig.getInstance().appId);
        data.addProperty("Token", AppConfig.getInstance().token);
        message.addProperty("Data", data.toString());
        this.socket.send(message);
    }

    /**
     * Reports failure at once when the socket is missing or not connected. Otherwise it stores the
     * callback and creates the channel; no success result is reported from this method itself.
     */
    public final void connect(ConnectionListener connectionCallback) {
        if (socket == null || socket.connected == false) {
            connectionCallback.onConnectResult(false);
            return;
        }

        this.connectionCallback = connectionCallback;

        this.channel = new MeetingChannel(this, AppConfig.getInstance().meetingId,
                AppConfig.getInstance().appId, AppConfig.getInstance().userId);
    }

    /**
     * Drops the user indexes and the channel under the lock. Afterwards the getters return empty
     * results and channel writes are ignored until connect runs again.
     */
    public final void leaveMeeting() {
        FileLogger.getInstance().logEvent("AMWSApiClient", "leaveMeeting", "");
        lock.lock();
        usersByUserId.clear();
        usersByShareId.clear();
        usersByAgoraId.clear();
        channel = null;
        lock.unlock();
    }

    /**
     * Sends a delete with the short g and k fields. It checks with String.isEmpty, so a null group
     * or key throws here instead of being skipped as in the TextUtils-checked setters.
     */
    public final void deleteKey(String group, String key) {

        if (channel == null) return;

        if (group.isEmpty()) {
            return;
        }

        if (key.isEmpty()) {
            return;
        }

        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("g", group, "k", key);
            channel.delete(entry);
        }
    }

    /**
     * Sends a g/k/v string entry with channel.send, unlike setKeyValue, which uses put with
     * group/key/value fields. A null argument throws at isEmpty.
     */
    public final void putKeyValue(String group, String key, String value) {

        if (channel == null) return;

        if (group.isEmpty()) {
            return;
        }
        if (key.isEmpty()) {
            return;
        }
        if (value.isEmpty()) {
            return;
        }

        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("g", group, "k", key);
            entry.addProperty("v", value);
            channel.send(entry);
        }
    }

    /**
     * For op put (any case) in meeting_user, the v object replaces that user in all three maps.
     * For op del, the key is taken as a user id and that user's three index entries are removed.
     * Entries in other groups, or without op, change no map, but the listener is still told about
     * every entry.
     */
    public final void onMessage(JsonObject entry, JsonObject action) {

        if (entry.has("op")) {
            String op = entry.get("op").getAsString();
            if (op.equalsIgnoreCase("put")) { // put
                String group = entry.get("g").getAsString();
                if (group.equals("meeting_user")) {
                    JsonObject value = entry.getAsJsonObject("v");
                    InMeetingUserInfo userInfo = new Gson().fromJson(value, InMeetingUserInfo.class);
                    if (userInfo != null) {
                        lock.lock();
                        InMeetingUserInfo previous = usersByUserId.put(userInfo.getUserid(), userInfo);
                        if (previous != null) {
                            usersByShareId.remove((long) previous.getAgoraShareUserId());
                            usersByAgoraId.remove((long) previous.getAgoraUserId());
                        }
                        usersByShareId.put((long) userInfo.getAgoraShareUserId(), userInfo);
                        usersByAgoraId.put((long) userInfo.getAgoraUserId(), userInfo);
                        lock.unlock();
                    }
                }
            } else if (op.equalsIgnoreCase("del")) { // delete
                String group = entry.get("g").getAsString();
                String key = entry.get("k").getAsString();

                if (group.equals("meeting_user")) {
                    // Looking the user up first supplies the Agora and share ids needed to clear
                    // the other two maps. A del for a user id not in the index removes nothing.
                    InMeetingUserInfo userInfo = getUserByUserId(key);
                    if (userInfo != null) {
                        lock.lock();
                        if (usersByUserId.containsKey(userInfo.getUserid())) {
                            usersByUserId.remove(userInfo.getUserid());
                        }
                        if (usersByShareId.containsKey((long) userInfo.getAgoraShareUserId())) {
                            usersByShareId.remove((long) userInfo.getAgoraShareUserId());
                        }
                        if (usersByAgoraId.containsKey((long) userInfo.getAgoraUserId())) {
                            usersByAgoraId.remove((long) userInfo.getAgoraUserId());
                        }
                        lock.unlock();

                    }
                }
            }
        }

        if (listener != null) {
            listener.handleDataChange(entry, action);
        }
    }

    public final void sendMessage(JsonObject content) {

        socket.send(content);
    }

    /**
     * Round-trips the user through Gson to get a JsonObject, then sends it as the v of a
     * meeting_user entry keyed by userId. It reads channel with no null check, so connect must
     * have run.
     */
    public final void publishUserInfo(String userId, InMeetingUserInfo userInfo) {

        Gson gson = new Gson();
        JsonObject object = gson.fromJson(gson.toJson(userInfo), JsonObject.class);
        JsonObject entry = LogEntryFactory.create("g", "meeting_user", "k", userId);
        entry.add("v", object);
        channel.send(entry);
    }

    /**
     * This and the lookups below hold the lock and return null when the id is absent. Otherwise
     * they return the stored object itself, so changing it changes what the index holds.
     */
    public final InMeetingUserInfo getUserByUserId(String userId) {
        InMeetingUserInfo ret = null;
        lock.lock();
        if (usersByUserId.containsKey(userId)) {
            ret = usersByUserId.get(userId);
        }
        lock.unlock();
        return ret;
    }
    public final String getUserIdByAgoraId(long agoraId) {
        String ret = null;
        lock.lock();
        if (usersByAgoraId.containsKey(agoraId)) {
            ret = usersByAgoraId.get(agoraId).getUserid();
        }
        lock.unlock();
        return ret;
    }
    public final InMeetingUserInfo getUserByShareId(long shareId) {
        InMeetingUserInfo ret = null;
        lock.lock();
        if (usersByShareId.containsKey(shareId)) {
            ret = usersByShareId.get(shareId);
        }
        lock.unlock();
        return ret;
    }

    public final InMeetingUserInfo getUserByAgoraId(long agoraId) {
        InMeetingUserInfo ret = null;
        lock.lock();
        if (usersByAgoraId.containsKey(agoraId)) {
            ret = usersByAgoraId.get(agoraId);
        }
        lock.unlock();
        return ret;
    }

    /**
     * Copies the keys under the lock so the caller can iterate them while onMessage keeps changing
     * the map.
     */
    public final List<String> getUserIds() {
        List<String> result = new ArrayList<String>();
        lock.lock();
        for (String key : usersByUserId.keySet()) {
            result.add(key);
        }
        lock.unlock();
        return result;
    }

    /**
     * Returns key's v from meeting_info as a string. It returns an empty string when there is no
     * channel, no data, no such key, or a v that is not a single value, such as the co-host array.
     */
    public final String getMeetingInfo(String key) {
        String value = "";
        lock.lock();
        if (channel != null) {
            JsonObject infoState = channel.getState("meeting_info");
            if (infoState.has("data")) {
                JsonObject infoData = infoState.getAsJsonObject("data");
                if (infoData.has(key) && infoData.getAsJsonObject(key).get("v").isJsonPrimitive()) {
                    value = infoData.getAsJsonObject(key).get("v").getAsString();
                }
            }
        }
        lock.unlock();
        return value;
    }

    /**
     * Edits the local user's stored record in place: camera on or off, plus the camera reason,
     * creating the reason object when missing. It then publishes the whole record. Nothing happens
     * until the local user is present in the index.
     */
    public final void updateCamera(boolean opened, String reason) {
        String userId = AppConfig.getInstance().userId;
        InMeetingUserInfo userInfo = this.getUserByUserId(userId);

        if (userInfo != null) {
            userInfo.setCamera(opened ? "on" : "off");
            InMeetingUserInfoReason inMeetingUserInfoReason = userInfo.getReason();
            if (inMeetingUserInfoReason == null) {
                inMeetingUserInfoReason = new InMeetingUserInfoReason();
                userInfo.setReason(inMeetingUserInfoReason);
            }
            inMeetingUserInfoReason.setCameraReason(reason);
            this.publishUserInfo(userId, userInfo);
        }
    }

    /**
     * Same path as updateCamera, but for the microphone field and the microphone reason.
     */
    public final void updateMicrophone(boolean opened, String reason) {
        String userId = AppConfig.getInstance().userId;
        InMeetingUserInfo userInfo = this.getUserByUserId(userId);

        if (userInfo != null) {
            userInfo.setMicrophone(opened ? "on" : "off");
            InMeetingUserInfoReason inMeetingUserInfoReason = userInfo.getReason();
            if (inMeetingUserInfoReason == null) {
                inMeetingUserInfoReason = new InMeetingUserInfoReason();
                userInfo.setReason(inMeetingUserInfoReason);
            }
            inMeetingUserInfoReason.setMicrophoneReason(reason);
            this.publishUserInfo(userId, userInfo);
        }
    }

    // Returns -4 when the local user is neither acting host nor co-host.
    public final int setMicrophoneEnabled(String userId, boolean opened, boolean popEvent) {
        if (!isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }

        // Writes into the target user's meeting_user record, sending popEvent as isApply.
        setDataValue("meeting_user", userId, "microphone", opened?"on":"off", true, popEvent);
        return 0;
    }

    /**
     * Same delete as deleteKey, but without the channel-null or empty checks on group and key.
     */
    public final void removeGroupKey(String group, String key) {
        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("g", group, "k", key);
            channel.delete(entry);
        }
    }

    /**
     * Host-gated like setMicrophoneEnabled: returns -4 for a non-host and otherwise writes the
     * camera field of userId's record.
     */
    public final int setCameraEnabled(String userId, boolean opened, boolean popEvent) {
        if (! isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }

        setDataValue("meeting_user", userId, "camera", opened ? "on" : "off", true, popEvent);
        return 0;
    }

    /**
     * Host-gated write of a meeting_info key; returns -4 when the local user is neither acting
     * host nor co-host, otherwise 0.
     */
    public final int setMeetingInfo(String key, String value) {
        if (!isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }

        setKeyValue("meeting_info", key, value);
        return 0;
    }

    /**
     * Maps every meeting_share entry with Gson and keeps only the last one visited, so with
     * several entries the result follows the JSON key order. Returns null with no channel or no
     * data.
     */
    public final AMShareInfo getShareInfo() {
        AMShareInfo ret = null;
        if (channel != null) {
            lock.lock();
            JsonObject shareState = channel.getState("meeting_share");
            if (shareState.has("data")) {
                JsonObject entries = shareState.getAsJsonObject("data");
                Set<String> allKeys = entries.keySet();
                for (String userid : allKeys) {
                    JsonObject value = entries.getAsJsonObject(userid);
                    value = value.getAsJsonObject("v");
                    ret = new Gson().fromJson(value, AMShareInfo.class);
                }
            }
            lock.unlock();
        }
        return ret;
    }

    /**
     * Builds a chat entry, then copies its fields into the Data of a meeting/chat envelope. The
     * envelope also carries the channel's meeting id, app id and user id as by. Data goes out as a
     * JSON string on the socket of the channel's sink, not through channel.put.
     */
    public final void sendChatMessage(String userId, String localId, String text, String displayName, String photoUrl) {
        if (channel != null) {
            JsonObject entry = LogEntryFactory.create("group", "meeting_chat_info", "datakey", "text");
            entry.addProperty("datavalue", text);
            entry.addProperty("nickname", displayName);
            entry.addProperty("avatar", photoUrl);
            entry.addProperty("localId", localId);
            entry.addProperty("userid", userId);

            // Wrap the chat entry into a meeting/chat message for the socket.
            MeetingChannel channel = this.channel;
            JsonObject message = new JsonObject();
            message.addProperty("Channel", "meeting/chat");
            message.addProperty("From", "client");
            message.addProperty("To", "");
            message.addProperty("At", System.currentTimeMillis());
            message.addProperty("PAt", 0);
            JsonObject data = new JsonObject();
            data.addProperty("meetingId", channel.meetingId);
            data.addProperty("appid", channel.appid);
            data.addProperty("by", channel.userId);
            // Each field is copied only when present. A datavalue that is an object stays an
            // object; anything else goes as a string.
            if (entry.has("userid")) {
                data.addProperty("userid", entry.get("userid").getAsString());
            }
            if (entry.has("datakey")) {
                data.addProperty("datakey", entry.get("datakey").getAsString());
            }
            if (entry.has("datavalue")) {
                if (entry.get("datavalue").isJsonObject()) {
                    data.add("datavalue", entry.get("datavalue").getAsJsonObject());
                } else {
                    data.addProperty("datavalue", entry.get("datavalue").getAsString());
                }
            }
            if (entry.has("group")) {
                data.addProperty("group", entry.get("group").getAsString());
            }
            if (entry.has("avatar")) {
                data.addProperty("avatar", entry.get("avatar").getAsString());
            }
            if (entry.has("localId")) {
                data.addProperty("localId", entry.get("localId").getAsString());
            }
            if (entry.has("nickname")) {
                data.addProperty("nickname", entry.get("nickname").getAsString());
            }
            message.addProperty("Data", data.toString());
            // The sink is cast to MeetingClient to reach its socket; nothing is sent when the
            // channel has no sink.
            MessageSink sink = channel.sink;
            if (sink != null) {
                ((MeetingClient) sink).socket.send(message);
            }
        }
    }

    /**
     * Returns true when userId matches the acting host ignoring case; otherwise it checks the
     * co-host list, which compares case-sensitively. Example: acting host ABC makes isHost("abc")
     * true, but a co-host listed as ABC does not match "abc".
     */
    public final boolean isHost(String userId) {
        if (userId.equalsIgnoreCase(getActingHost())) {
            return true;
        }

        return isCoHost(userId);
    }

    public final boolean isCoHost(String userId) {
        return getCoHosts().contains(userId);
    }

    /**
     * Returns the v of meeting_info's acting-host entry. It returns an empty string when there is
     * no channel, no data or no such entry, so no non-empty user id counts as acting host then.
     */
    public final String getActingHost() {
        String result = "";
        JsonObject infoState;

        if (channel != null) {
            lock.lock();
            infoState = channel.getState("meeting_info");
            if (infoState.has("data")) {
                JsonObject infoData = infoState.getAsJsonObject("data");
                if (infoData.has("acting-host")) {
                    result = infoData.getAsJsonObject("acting-host").get("v").getAsString();
                }
            }
            lock.unlock();
        }

        return result;
    }

    /**
     * Read the same way as getActingHost, but from the origin-host entry; returns an empty string
     * when it is absent.
     */
    public final String getOriginHost() {
        String result = "";
        JsonObject infoState;

        if (channel != null) {
            lock.lock();
            infoState = channel.getState("meeting_info");
            if (infoState.has("data")) {
                JsonObject infoData = infoState.getAsJsonObject("data");
                if (infoData.has("origin-host")) {
                    result = infoData.getAsJsonObject("origin-host").get("v").getAsString();
                }
            }
            lock.unlock();
        }

        return result;
    }

    /**
     * Collects co-host's v array as strings. It returns an empty list when there is no channel, no
     * data or no co-host entry.
     */
    public final List<String> getCoHosts() {
        List<String> result = new ArrayList<String>();
        JsonObject infoState;
        JsonObject infoData;
        JsonElement v;

        if (channel != null) {
            lock.lock();
            infoState = channel.getState("meeting_info");
            if (infoState.has("data")) {
                infoData = infoState.getAsJsonObject("data");
                if (infoData.has("co-host")) {
                    JsonObject dataObject = infoData.getAsJsonObject("co-host");
                    v = dataObject.getAsJsonArray("v") ;
                    if (v.isJsonArray()) {
                        for (JsonElement element : v.getAsJsonArray()) {
                            result.add(element.getAsString());
                        }
                    }
                }
            }
            lock.unlock();

        }

        return result;
    }

    /**
     * Returns the channel's session JSON as text only when it is a JSON object; otherwise it
     * returns null.
     */
    public final String getSessionJson() {
        if (channel != null && channel.sessionJson != null && channel.sessionJson.isJsonObject()) {
            return channel.sessionJson.toString();
        }
        return null;
    }
}
