/*
 * Runs screen sharing for a meeting: it answers share queries from the share info held by
 * MeetingClient, starts a screen-capture stream that joins the channel over a second connection,
 * and tells registered listeners about share changes. State is shared between the ShareState
 * singleton (its started flag and connection), MeetingClient's share info and the four user id
 * fields below. startShareScreenContent starts capture and then fetches a token asynchronously
 * before joining. Because this object is the event handler for that join, onJoinChannelSuccess
 * raises the start or change event. handleShareMessage reacts to "put" and "del" messages, and
 * stopShareScreen sends a leave entry and resets ShareState.
 */
package app.meeting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.JsonObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.ScreenCaptureParameters;

import config.AppConfig;
import meeting.session.ApiConfig;
import meeting.session.HttpResponseCallback;
import meeting.session.MeetingClient;
import meeting.session.RtcEngineHolder;
import meeting.session.ShareState;
import stream.RemoteStreamManager;
import stream.StreamCallback;
import listener.BaseListener;
import util.ListenerList;
import logging.FileLogger;

public final class InMeetingShareController extends IRtcEngineEventHandler implements IInMeetingShareController {
    private static final String TAG = "InMeetingShareController";

    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * looper, whatever thread raised the event.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public ListenerList listeners;

    /**
     * On a "put" message this is compared with the new sharer and cleared once it matches, so the
     * join-by-other event fires only once per value.
     */
    public String waitingJoinUserId = null;
    /**
     * Set to the local user id when the screen connection joins while the share info names someone
     * else; a later "put" that names this id raises the self-start event once and clears it.
     */
    public String lastShareMasterId = null;
    /**
     * Set from the share info on "put" and cleared on "del"; a "del" is reported only while this
     * is non-null, so a "del" without an earlier "put" raises no end event.
     */
    public String currentShareUserId = null;
    /**
     * Cleared on every "put"; when it is non-null at join success, the join is reported as a
     * change from this id rather than as a fresh start.
     */
    public String pendingShareUserId = null;

    public InMeetingShareController()
    {
        listeners = new ListenerList();
        RemoteStreamManager.getInstance().addCallback(new StreamCallback() {
        });
    }

    @Override
    public final void addListener(InMeetingShareListener listener) { listeners.add(listener); }

    @Override
    public final void removeListener(InMeetingShareListener listener) { listeners.remove(listener); }

    @Override
    public final boolean prepareShareScreenVideo(SurfaceView view) {
        FileLogger.getInstance().logEvent(TAG, "prepareShareScreenVideo", "");

        // Delegates with hidden render mode and automatic mirroring, so the overload logs the call
        // a second time.
        return prepareShareScreenVideo(view,
                Constants.RENDER_MODE_HIDDEN,
                Constants.VIDEO_MIRROR_MODE_AUTO);
    }

    @Override
    public final void removeShareScreenVideo(SurfaceView view) {
        FileLogger.getInstance().logEvent(TAG, "removeShareScreenVideo", "");

        RtcEngineHolder.getInstance().removeVideo(view, "");
    }

    /**
     * The first argument is the new sharer and the second is the one it replaces, as
     * onJoinChannelSuccess passes the local id and the pending id.
     */
    public final void notifyShareScreenChange(String uid, String preUid) {
        FileLogger.getInstance().logEvent(TAG, "sendMessageByShareScreenChange",  "uid=" + uid + " beforeUid=" + preUid);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener snapshot is taken when the runnable runs on the main thread, not
                // when the notify method was called.
                BaseListener[] listenerArray = listeners.toArray();
                for (int i = 0; i < listenerArray.length; i++) {
                    ((InMeetingShareListener) listenerArray[i]).onShareScreenChange(uid, preUid);
                }
            }
        });
    }

    public final void notifyShareScreenFailure(int error) {
        FileLogger.getInstance().logEvent(TAG,"onReceiveShareScreenFailure", "error=" + error);

        // The error code travels as the value argument, which only the failure branch reads.
        dispatchShareEvent("OnShareScreenFailure", error, "");
    }

    public final void notifyShareEvent(String tag) {
        // Used for events that carry no payload, so value is 0 and status is empty.
        dispatchShareEvent(tag, 0, "");
    }

    /**
     * The tag selects the listener method: value is read only for failures, and status only for
     * the end event, where it carries the departing sharer's id.
     */
    public final void dispatchShareEvent(String tag, int value, String status) {
        FileLogger.getInstance().logEvent(TAG,"sendMessage", "tag=" + tag + " value=" + value);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseListener[] listenerArray = listeners.toArray();
                for (int i = 0; i < listenerArray.length; i++) {
                    InMeetingShareListener listener = ((InMeetingShareListener) listenerArray[i]);
                    // A String switch matches exactly and case-sensitively, so "OnShareScreenEnd"
                    // and "onShareScreenJoinByOther" must be passed with exactly this casing;
                    // unmatched tags and the three whiteboard tags reach no listener.
                    switch (tag) {
                        case "OnShareScreenFailure":
                            listener.onShareScreenFailure(value);
                            break;
                        case "OnShareScreenEnd":
                            listener.onShareScreenEnd(status);
                            break;
                        case "onShareScreenJoinByOther":
                            listener.onShareScreenJoinByUser();
                            break;
                        case "onShareScreenMySelfStart":
                            listener.onShareScreenStartByMySelf();
                            break;
                        case "onShareWhiteBoardEnd":
                        case "onShareWhiteBoardStartByOther":
                        case "onShareWhiteBoardStartByMySelf":
                            break;
                    }
                }
            }
        });
    }

    @Override
    public final boolean prepareShareScreenVideo(SurfaceView view, int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent(TAG, "prepareShareScreenVideo", "");

        boolean ret = false;
        // The view is bound to the remote video of whoever the share info names; with no active
        // share this returns false without touching the engine.
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if (shareInfo != null) {
            ret = RtcEngineHolder.getInstance().prepareVideo(shareInfo.getUserid(), view, true, renderMode, mirrorMode);
        }
        return ret;
    }

    @Override
    public final int startShareScreenContent(Context context, ScreenCaptureParameters screenCaptureParameters, ChannelMediaOptions channelMediaOptions)  {
        // Returns -8 at once if the local user already holds the share; otherwise it returns 0 as
        // soon as the token request is issued, so the outcome of the token fetch and join never
        // shows in the return value.
        FileLogger.getInstance().logEvent(TAG,"startShareScreenContent", screenCaptureParameters.toString() + " " + channelMediaOptions);

        int ret = 0;

        if (isShareMaster()) {
            ret = AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_EXIST;
        } else {
            ShareState shareState = ShareState.getInstance();
            // The started flag ensures capture is started only once until ShareState is reset; if
            // there is no engine, capture is skipped but the token request is still sent.
            if (RtcEngineHolder.getInstance().getRtcEngine() != null && !shareState.started) {
                RtcEngineHolder.getInstance().getRtcEngine().startScreenCapture(screenCaptureParameters);
                shareState.started = true;
            }

            // The request identifies the meeting, the channel and the screen stream's Agora uid; the share
            // connection is set up only inside this callback.
            ApiConfig.getInstance().requestToken(AppConfig.getInstance().meetingId, AppConfig.getInstance().channelId, AppConfig.getInstance().agoraShareUserId, new HttpResponseCallback() {
                @Override
                public void onReceive(int status, String response, JsonObject data) {
                    // Only status 0 proceeds; any other status stops the capture started above
                    // and reports the status as a share failure.
                    if (status == 0) {
                        // The token is read as a string from the "data" member of the response
                        // object.
                        String token = data.get("data").getAsString();
                        ShareState state = ShareState.getInstance();
                        String channelName = AppConfig.getInstance().channelId;
                        int localUid = AppConfig.getInstance().agoraShareUserId;
                        if (RtcEngineHolder.getInstance().getRtcEngine() != null) {
                            // the screen stream joins the channel over its own connection
                            RtcConnection connection = state.connection;
                            // The share connection is pointed at the main channel name and given
                            // the same screen stream Agora uid that was sent with the token request.
                            connection.channelId = channelName;
                            connection.localUid = localUid;
                            // A null options object is passed to joinChannelEx as it is; otherwise
                            // screen video is published, screen audio is not, and the profile is
                            // set to 1.
                            if (channelMediaOptions != null) {
                                channelMediaOptions.channelProfile = 1;
                                channelMediaOptions.publishScreenCaptureVideo = Boolean.TRUE;
                                channelMediaOptions.publishScreenCaptureAudio = Boolean.FALSE;
                            }
                            ((RtcEngineEx) RtcEngineHolder.getInstance().getRtcEngine()).joinChannelEx(token, state.connection, channelMediaOptions, InMeetingShareController.this);
                            ((RtcEngineEx) RtcEngineHolder.getInstance().getRtcEngine())
                                    .enableDualStreamModeEx(true, AppConfig.getInstance().videoParams.getSimulcastStreamConfig(), state.connection);
                            // joinChannelEx registered this object as the handler, so
                            // onJoinChannelSuccess fires for the share connection. These calls
                            // mute, on the main connection, the remote streams of the uid the
                            // share connection used, and the Ex calls stop the share connection
                            // from receiving any remote audio or video.
                            RtcEngineHolder.getInstance().getRtcEngine().muteRemoteAudioStream(localUid, true);
                            RtcEngineHolder.getInstance().getRtcEngine().muteRemoteVideoStream(localUid, true);
                            ((RtcEngineEx) RtcEngineHolder.getInstance().getRtcEngine()).muteAllRemoteAudioStreamsEx(true, state.connection);
                            ((RtcEngineEx) RtcEngineHolder.getInstance().getRtcEngine()).muteAllRemoteVideoStreamsEx(true, state.connection);
                        }
                    } else {
                        ShareState.getInstance().reset();
                        notifyShareScreenFailure(status);
                    }
                }
            });
        }
        return ret;
    }

    @Override
    public final boolean updateShareScreenContent(ScreenCaptureParameters screenCaptureParameters){
        FileLogger.getInstance().logEvent(TAG, "updateShareScreenContent", screenCaptureParameters.toString());

        // Parameters are applied only while capture is marked started; true means the update was
        // issued, not that the engine's result was checked.
        ShareState shareState = ShareState.getInstance();
        boolean ret = false;
        if (RtcEngineHolder.getInstance().getRtcEngine() != null && shareState.started) {
            RtcEngineHolder.getInstance().getRtcEngine().updateScreenCaptureParameters(screenCaptureParameters);
            ret = true;
        }
        return ret;
    }

    @Override
    public final boolean updateChannelMediaOptions(ChannelMediaOptions channelMediaOptions) {
        // The same started guard applies, and the options change only the share connection, not
        // the main one.
        ShareState shareState = ShareState.getInstance();
        boolean ret = false;
        if (RtcEngineHolder.getInstance().getRtcEngine() != null && shareState.started) {
            ((RtcEngineEx) RtcEngineHolder.getInstance().getRtcEngine()).updateChannelMediaOptionsEx(channelMediaOptions, shareState.connection);
            ret = true;
        }
        return ret;
    }

    @Override
    public final int startShareWhiteBoardContent(Context context) {

        return 0;
    }

    @Override
    public final boolean isShareMaster() {
        boolean ret = false;
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        // The owner check compares the share info's user id with the local userId, ignoring case;
        // it is false when there is no share.
        if (shareInfo != null && shareInfo.getUserid().equalsIgnoreCase(AppConfig.getInstance().userId)) {
            ret = true;
        }
        return ret;
    }

    @Override
    public final boolean isShareWhiteBoard() {
        boolean ret = false;

        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if (shareInfo != null) {
            String type = shareInfo.getType();
            // The share type is compared with "whiteboard" ignoring case; with no share info the
            // result is false.
            ret = type.equalsIgnoreCase("whiteboard");
        }

        return ret;
    }

    @Override
    public final boolean isShareScreen() {
        boolean ret = false;
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if (shareInfo != null) {
            String type = shareInfo.getType();
            // Returns true only when a share exists and its type equals "screen", ignoring case.
            ret = type.equalsIgnoreCase("screen");
        }
        return ret;
    }

    @Override
    public final String shareScreenUserId() {
        // Returns null when no share is active.
        String ret = null;
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if (shareInfo != null) {
            ret = shareInfo.getUserid();
        }
        return ret;
    }

    @Override
    public final boolean isSharing() {
        // True for any share info, whatever its type.
        return (MeetingClient.getInstance().getShareInfo() != null) ;
    }

    @Override
    public final int stopShareScreen() {
        // Returns -9 when nothing is shared and -10 when someone else is sharing; otherwise it
        // writes a "leave" entry under "meeting_share" carrying the local userid.
        FileLogger.getInstance().logEvent(TAG, "stopShareScreen", "");
        int ret = 0;

        MeetingClient meetingClient = MeetingClient.getInstance();
        AMShareInfo shareInfo = meetingClient.getShareInfo();
        if (shareInfo == null) {
            ret = AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_NOT_EXIST;
        } else {
            String sharedId = shareInfo.getUserid();
            if (!AppConfig.getInstance().userId.equalsIgnoreCase(sharedId)) {
                ret = AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_USER_PERMISSION;
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("userid", AppConfig.getInstance().userId);
                meetingClient.setDataValueJson("meeting_share", "leave", data);
            }
        }

        if (ret == 0) {
            // ShareState is reset straight away on success, without waiting for the "del" message,
            // and left untouched when the stop is refused.
            ShareState.getInstance().reset();
        }
        return ret;
    }

    @Override
    public final int stopShareWhiteBoard() {

        return 0;
    }
    /**
     * 当前主机已入会
     * @param channel 频道名
     * @param uid 加入频道后返回，本地主机uid
     * @param elapsed 加入频道所用时间
     */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed)
    {
        // Fires for the share connection joined in startShareScreenContent. If the share info
        // already names the local user, a change from the pending id or a self-start is reported;
        // otherwise the local id is remembered so the later "put" naming it raises the self-start
        // from handleShareMessage.
        FileLogger.getInstance().logEvent(TAG, "onJoinChannelSuccess", "");

        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if (shareInfo != null && shareInfo.getUserid().equalsIgnoreCase(AppConfig.getInstance().userId)) {
            if (pendingShareUserId != null) {
                notifyShareScreenChange(AppConfig.getInstance().userId, pendingShareUserId);
            } else {
                notifyShareEvent("onShareScreenMySelfStart");
            }
        } else {
            lastShareMasterId = AppConfig.getInstance().userId;
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed)
    {
        // Only logs; no share state changes when another user joins.
        FileLogger.getInstance().logEvent(TAG, "onUserJoined", "");
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        super.onAudioRouteChanged(routing);

    }

    /**
     * Messages without "op", or with an op other than "put" or "del", are ignored. For example,
     * {"op":"del","v":{"v":{"userid":"u1"}}} while currentShareUserId is "u1" sends
     * OnShareScreenEnd with status "u1" and clears currentShareUserId.
     */
    public void handleShareMessage(JsonObject jsonMsg) {
        if (jsonMsg.has("op")) {
            String op = jsonMsg.get("op").getAsString();
            if (op.equalsIgnoreCase("put")) {
                pendingShareUserId = null;
                // The share info is dereferenced without a null check, so a "put" must arrive only
                // after MeetingClient holds the new share.
                currentShareUserId = MeetingClient.getInstance().getShareInfo().getUserid();

                // The comparison ignores case, so a lastShareMasterId of "u1" matches a put naming
                // "U1" and raises the self-start event.
                if (lastShareMasterId != null && lastShareMasterId.equalsIgnoreCase(currentShareUserId)) {
                    notifyShareEvent("onShareScreenMySelfStart");
                    lastShareMasterId = null;
                }

                if (waitingJoinUserId != null && waitingJoinUserId.equalsIgnoreCase(currentShareUserId)) {
                    notifyShareEvent("onShareScreenJoinByOther");
                    waitingJoinUserId = null;
                }
            }

            if (op.equalsIgnoreCase("del")) {
                if (jsonMsg.has("v")) {
                    JsonObject value = jsonMsg.getAsJsonObject("v");
                    if (value.has("v")) {
                        JsonObject data = value.getAsJsonObject("v");
                        if (data.has("userid")) {
                            String beforeMasterId = data.get("userid").getAsString();
                            if (currentShareUserId != null) {
                                // Capture state is reset only when the local user was both the
                                // current and the departing sharer and capture is marked started.
                                if (AppConfig.getInstance().userId.equalsIgnoreCase(currentShareUserId) &&
                                        AppConfig.getInstance().userId.equalsIgnoreCase(beforeMasterId) && ShareState.getInstance().started) {
                                    ShareState.getInstance().reset();
                                }

                                // The end event is sent whoever stopped sharing, with the
                                // departing sharer's id as its status.
                                dispatchShareEvent("OnShareScreenEnd", 0, beforeMasterId);
                                currentShareUserId = null;
                            }
                        }
                    }
                }
            }
        }
    }
}
