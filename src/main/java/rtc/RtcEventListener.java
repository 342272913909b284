/*
 * The RTC engine's callbacks as the in-meeting service takes them from RtcEventDispatcher.
 */
package rtc;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;

/**
 * Implementations are called by RtcEventDispatcher.forward on the thread that raised the engine
 * callback, after the dispatcher's lock is released, so they may register or unregister listeners
 * without blocking.
 */
public interface RtcEventListener {
    void onRtcStats(IRtcEngineEventHandler.RtcStats rtcStats);

    void onAudioRouteChanged(int routing);

    void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error);

    void onError(int err);

    void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState);

    void onJoinChannelSuccess(String channel, int uid);

    void onChannelLeft();

    void onUserOffline(int uid);

    void onUserJoined(int uid);

    void onRejoinStart();

    void onRejoinSuccess();

    void onRejoinFailure();

    /**
     * From the dispatcher this is always 0, sent on a lost connection.
     */
    void onConnectionError(int disconnectedUser);

    void onTokenPrivilegeWillExpire();

    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers);

    /**
     * The dispatcher always passes 1 here.
     */
    void onFirstRemoteVideoDecoded(int uid, int state);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);
}
