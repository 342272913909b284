/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc:full-sdk): the engine's extra connections. Each
 * RtcConnection that joins keeps its options and mutes, and its own handler hears of the join.
 */
package io.agora.rtc2;

import java.util.HashMap;
import java.util.Map;

public class RtcEngineEx extends RtcEngine {
    public final Map<String, ChannelMediaOptions> connections = new HashMap<>();
    public final Map<String, Boolean> connectionsDualStream = new HashMap<>();
    public final Map<String, Boolean> connectionsAudioMuted = new HashMap<>();
    public final Map<String, Boolean> connectionsVideoMuted = new HashMap<>();

    protected RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    private static String key(RtcConnection connection) {
        return connection.channelId + "/" + connection.localUid;
    }

    /**
     * The token goes unchecked and this always returns 0; in the Agora SDK a bad token or argument
     * fails the join.
     */
    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        connections.put(key(connection), options);
        String channel = connection.channelId;
        int uid = connection.localUid;
        report(eventHandler, () -> eventHandler.onJoinChannelSuccess(channel, uid, 0));
        return 0;
    }

    public int leaveChannelEx(RtcConnection connection) {
        connections.remove(key(connection));
        return 0;
    }

    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        if (!connections.containsKey(key(connection))) {
            return -2;
        }
        connections.put(key(connection), options);
        return 0;
    }

    /**
     * streamConfig is ignored; the SDK sizes the low stream by it.
     */
    public int enableDualStreamModeEx(boolean enabled, SimulcastStreamConfig streamConfig, RtcConnection connection) {
        connectionsDualStream.put(key(connection), enabled);
        return 0;
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        connectionsAudioMuted.put(key(connection), muted);
        return 0;
    }

    public int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection) {
        connectionsVideoMuted.put(key(connection), muted);
        return 0;
    }
}
