/*
 * Keeps a RemoteStreamState for each remote Agora uid, made on first use, and the listener and
 * share callback of the in-meeting service.
 */
package stream;

import java.util.concurrent.ConcurrentHashMap;

import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;

import io.agora.rtc2.RtcEngine;
import meeting.session.MeetingClient;
import meeting.session.RtcEngineHolder;

public final class RemoteStreamManager {
    private static RemoteStreamManager instance;

    public boolean needLostEvent = false;
    public final ConcurrentHashMap<Integer, RemoteStreamState> streams = new ConcurrentHashMap<>();
    public RemoteStreamListener listener;
    public StreamCallback callback;

    public static synchronized RemoteStreamManager getInstance() {
        if (instance == null) {
            instance = new RemoteStreamManager();
        }
        return instance;
    }

    public void setListener(RemoteStreamListener listener) {
        this.listener = listener;
    }

    public void addCallback(StreamCallback callback) {
        this.callback = callback;
    }

    public RemoteStreamState getState(int uid) {
        return streams.computeIfAbsent(uid, RemoteStreamState::new);
    }

    /**
     * Makes the state of a meeting member's camera stream; a user not in the meeting has none.
     */
    public void addStream(String userId, boolean flag) {
        InMeetingUserInfo user = MeetingClient.getInstance().getUserByUserId(userId);
        if (user != null) {
            getState(user.getAgoraUserId());
        }
    }

    /**
     * Records the wanted stream type; the engine is told now when the stream is subscribed, and
     * otherwise once it is.
     */
    public void setStreamType(int uid, int streamType) {
        RemoteStreamState state = getState(uid);
        state.streamType = streamType;
        RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
        if (state.subscribeState == 3 && engine != null) {
            engine.setRemoteVideoStreamType(uid, streamType);
        }
    }
}
