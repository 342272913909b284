/*
 * The RTC engine's event handler: forwards each callback to every registered RtcEventListener.
 * Listeners are added and removed under lock; each event is forwarded to a snapshot taken under it.
 */
package rtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;

public final class RtcEventDispatcher extends IRtcEngineEventHandler {
    /**
     * The engine's connection states that start and fail a rejoin.
     */
    private static final int CONNECTION_STATE_RECONNECTING = 4;
    private static final int CONNECTION_STATE_FAILED = 5;

    /**
     * Both are public and the class has no add or remove method, so any code that changes
     * listeners must hold lock while doing it; forward copies the list under the same lock, and an
     * ArrayList copied during an unguarded change can fail or miss entries.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final List<RtcEventListener> listeners = new ArrayList<>();

    /**
     * Copies the list under lock and releases it before calling anyone, so listeners run without
     * the lock held and other threads can register or unregister meanwhile; such a change takes
     * effect from the next event. Listeners are called in list order on the calling thread, and an
     * exception from one is not caught, so the rest of the snapshot is skipped.
     */
    private void forward(Consumer<RtcEventListener> event) {
        lock.lock();
        List<RtcEventListener> snapshot = new ArrayList<>(listeners);
        lock.unlock();
        for (RtcEventListener listener : snapshot) {
            event.accept(listener);
        }
    }

    /**
     * elapsed is dropped here, as are several engine arguments below (leave stats, offline reason,
     * the expiring token, total volume); listeners get only what their RtcEventListener method
     * declares.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        forward(l -> l.onJoinChannelSuccess(channel, uid));
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        forward(RtcEventListener::onChannelLeft);
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        forward(RtcEventListener::onRejoinSuccess);
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        forward(l -> l.onUserJoined(uid));
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        forward(l -> l.onUserOffline(uid));
    }

    @Override
    public void onError(int err) {
        forward(l -> l.onError(err));
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        // Only the two states named above are forwarded and every other state is dropped, so a
        // successful rejoin reaches listeners only through onRejoinChannelSuccess.
        if (state == CONNECTION_STATE_RECONNECTING) {
            forward(RtcEventListener::onRejoinStart);
        } else if (state == CONNECTION_STATE_FAILED) {
            forward(RtcEventListener::onRejoinFailure);
        }
    }

    @Override
    public void onConnectionLost() {
        // Listeners receive 0 as the disconnected user, since the engine callback names none.
        forward(l -> l.onConnectionError(0));
    }

    @Override
    public void onTokenPrivilegeWillExpire(String token) {
        forward(RtcEventListener::onTokenPrivilegeWillExpire);
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        forward(l -> l.onAudioRouteChanged(routing));
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        forward(l -> l.onRtcStats(stats));
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        forward(l -> l.onAudioVolumeIndication(speakers));
    }

    @Override
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int reason) {
        forward(l -> l.onLocalVideoStateChanged(source, state, reason));
    }

    @Override
    public void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState) {
        forward(l -> l.onVideoSubscribeStateChanged(channel, uid, oldState, newState, elapseSinceLastState));
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Width, height and elapsed are dropped; listeners always get 1 as the state.
        forward(l -> l.onFirstRemoteVideoDecoded(uid, 1));
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        forward(l -> l.onNetworkQuality(uid, txQuality, rxQuality));
    }
}
