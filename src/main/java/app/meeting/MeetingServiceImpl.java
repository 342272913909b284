/*
 * Implements the in-meeting service. Create, join, leave and end requests go to the HTTP API with
 * the stored token, and nested callbacks turn each reply into a listener call. Joining is the
 * longest path. joinMeeting either waits for the socket, bounded by a timeout message on
 * timeoutHandler, or goes straight to doJoinMeeting. The HTTP reply to that request stores meeting
 * state in AppConfig and starts MeetingClient.connect. The connect result then builds and
 * publishes the local user's info, and the listener is called on the main thread.
 * MeetingClient.connectListener and AppConfig are the shared state that links these steps.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.IMeetingService;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.LogEntryFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import config.AppConfig;
import http.HttpClient;
import meeting.session.ApiConfig;
import meeting.session.ConnectionWatchdog;
import meeting.session.HttpResponseCallback;
import meeting.session.MeetingClient;
import meeting.session.SocketClient;

public final class MeetingServiceImpl implements IMeetingService {

    /**
     * Final join results are posted here so listeners run on the main looper's thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries only what=0, the socket-wait timeout scheduled by joinMeeting. JoinTimeoutCallback
     * handles it, and onSocketResult removes any pending one so it cannot fire after a result has
     * been reported.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper(), new JoinTimeoutCallback());

    @Override
    public void createMeeting(AgoraMeetingCreateMeetingParams arg, IMeetingServiceCreateMeetingListener listener) {

        // Gson turns the params' fields into the JSON body, so the request keys follow the params
        // class field names; the session token is then added beside them.
        JsonObject param = (JsonObject) new Gson().toJsonTree(arg);
        param.addProperty("token", AppConfig.getInstance().token);
        HttpClient.request(ApiConfig.getInstance().baseUrl + "/meeting/create", param, new CreateMeetingCallback(listener));
    }

    @Override
    public void joinMeeting(AgoraMeetingJoinMeetingParams arg, IMeetingServiceListener listener) {
        // The watchdog timer is restarted before every join attempt, whether or not the socket is
        // already up.
        ConnectionWatchdog.getInstance().restartTimer();
        MeetingClient meetingClient = MeetingClient.getInstance();

        SocketClient socket = meetingClient.socket;
        // A missing socket counts as disconnected.
        boolean isConnected = socket != null && socket.connected;
        // When the socket is down the join is deferred. The delay is joinTimeoutSeconds times 1000
        // ms, so 15 seconds gives 15000. The listener stored on MeetingClient later resumes with
        // doJoinMeeting or reports code 10. Assigning it replaces any earlier connectListener, so
        // only the latest pending join is answered through that field.
        if (!isConnected) {
            // 启动连接超时定时器
            timeoutHandler.sendEmptyMessageDelayed(0, AppConfig.getInstance().joinTimeoutSeconds * 1000);

            // 监听连接完成
            meetingClient.connectListener = new SocketReadyCallback(this, arg, listener);
        } else {
            // 通知服务器用户入会
            doJoinMeeting(arg, listener);
        }
    }

    @Override
    public void leaveMeeting(IMeetingServiceListener listener) {
        ApiConfig apiConfig = ApiConfig.getInstance();
        // Leave and end send only the token and the meetingId stored by a successful join. Neither
        // clears AppConfig here, and both pass the server's code and text straight to the
        // listener.
        JsonObject param = LogEntryFactory.create("token", AppConfig.getInstance().token, "meetingId", AppConfig.getInstance().meetingId);
        HttpClient.request(apiConfig.baseUrl + "/meeting/leave", param, new LeaveMeetingCallback(listener));
    }

    @Override
    public void endMeeting(IMeetingServiceListener listener) {
        ApiConfig apiConfig = ApiConfig.getInstance();
        JsonObject param = LogEntryFactory.create("token", AppConfig.getInstance().token, "meetingId", AppConfig.getInstance().meetingId);
        HttpClient.request(apiConfig.baseUrl + "/meeting/endmeeting", param, new EndMeetingCallback(listener));
    }

    /**
     * Sends the join request through ApiConfig with the token and the caller's channel,
     * microphone, camera, password, nickname and force values. The reply continues in
     * JoinMeetingCallback, which keeps this service and the params for the later steps.
     */
    public void doJoinMeeting(AgoraMeetingJoinMeetingParams arg, IMeetingServiceListener listener) {
        ApiConfig.getInstance().meetingJoin(AppConfig.getInstance().token,
                arg.channelId, arg.microphone, arg.camera,
                arg.password, arg.nickname, false, arg.force,
                new JoinMeetingCallback(this, arg, listener));

    }

    /**
     * Turns a create reply into listener arguments. meetingId and channelId are read only when
     * code is 0; otherwise both are passed as null.
     */
    public static final class CreateMeetingCallback implements HttpResponseCallback {

        private final IMeetingServiceCreateMeetingListener listener;

        public CreateMeetingCallback(IMeetingServiceCreateMeetingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(int code, String text, JsonObject data) {

            String meetingId = null;
            String channelId = null;
            if (code == 0) {
                meetingId = data.get("meetingId").getAsString();
                channelId = data.get("channelId").getAsString();
            }
            if (listener != null) {
                listener.onReceive(code, text, meetingId, channelId);
            }
        }
    }

    /**
     * Runs when the socket wait times out. It hands false to the pending SocketReadyCallback and
     * clears it, so a join still waiting on the socket ends with code 10. If no callback is
     * pending, the message does nothing.
     */
    public static final class JoinTimeoutCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            MeetingClient meetingClient = MeetingClient.getInstance();
            SocketReadyCallback connectListener = meetingClient.connectListener;
            if (connectListener != null) {
                connectListener.onSocketResult(false);
                meetingClient.connectListener = null;
            }
            // Returning false also lets the Handler's own handleMessage run, which has no effect
            // for this plain Handler.
            return false;
        }
    }

    /**
     * Holds a deferred join until the socket outcome is known. joinMeeting stores it in
     * MeetingClient.connectListener.
     */
    public static final class SocketReadyCallback {

        private final MeetingServiceImpl service;
        private final AgoraMeetingJoinMeetingParams params;
        private final IMeetingServiceListener listener;

        public SocketReadyCallback(MeetingServiceImpl service, AgoraMeetingJoinMeetingParams params, IMeetingServiceListener listener) {
            this.service = service;
            this.params = params;
            this.listener = listener;
        }

        public void onSocketResult(boolean isConnected) {
            // The pending timeout is cancelled first, so it cannot report a second failure after
            // this result.
            service.timeoutHandler.removeMessages(0);

            if (isConnected) {
                service.doJoinMeeting(params, listener);
            } else {
                if (listener != null) {
                    // Code 10 means the socket did not connect, for example because the wait timed
                    // out.
                    listener.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT, "SOCKET未连接");
                }
            }
        }
    }

    /**
     * Handles the join HTTP reply. On code 0 it records the meetingId, password, channel, speaker,
     * avatar and nickname in AppConfig before connecting MeetingClient, so later leave and end
     * requests find the meetingId. Any other code goes to the listener unchanged, and nothing is
     * stored.
     */
    public static final class JoinMeetingCallback implements HttpResponseCallback {
        private final MeetingServiceImpl service;
        private final AgoraMeetingJoinMeetingParams params;
        private final IMeetingServiceListener listener;

        public JoinMeetingCallback(MeetingServiceImpl service, AgoraMeetingJoinMeetingParams params, IMeetingServiceListener listener) {
            this.service = service;
            this.params = params;
            this.listener = listener;
        }

        @Override
        public void onReceive(int code, String text, JsonObject data) {
            if (code == 0) {
                String meetingId = data.get("meetingId").getAsString();

                AppConfig.getInstance().meetingId = meetingId;
                AppConfig.getInstance().password = params.password;
                AppConfig.getInstance().channelId = params.channelId;
                AppConfig.getInstance().defaultSpeaker = params.speaker;
                AppConfig.getInstance().avatar = params.avatar;
                AppConfig.getInstance().nickname = params.nickname;

                // The reply data, code and text travel into JoinUserInfoCallback; the listener
                // hears of success only after this connect succeeds.
                MeetingClient.getInstance().connect(new JoinUserInfoCallback(this, data, code, text));
            } else {
                if (listener != null) {
                    listener.onReceive(code, text);
                }
            }
        }
    }

    /**
     * Finishes a join once MeetingClient.connect reports back, using the reply data kept from the
     * join request.
     */
    public static final class JoinUserInfoCallback implements MeetingClient.ConnectionListener {

        private final JoinMeetingCallback joinCallback;
        private final JsonObject data;
        private final int code;
        private final String text;

        public JoinUserInfoCallback(JoinMeetingCallback joinCallback, JsonObject data, int code, String text) {
            this.joinCallback = joinCallback;
            this.data = data;
            this.code = code;
            this.text = text;
        }

        @Override
        public void onConnectResult(boolean isConnected) {
            if (isConnected) {
                Gson gson = new Gson();
                // Gson maps the join reply fields onto InMeetingUserInfo. Local identity, a
                // lowered hand and the settings below then override them.
                InMeetingUserInfo userInfo = gson.fromJson(data.toString(), InMeetingUserInfo.class);
                userInfo.setUserid(AppConfig.getInstance().userId);
                userInfo.setRaisehand("off");

                String microphoneRole = data.get("microphoneRole").getAsString();
                String cameraRole = data.get("cameraRole").getAsString();
                // These default to the caller's camera and microphone choices. A role of free
                // keeps them, off forces them false, and any other role value leaves these
                // defaults.
                AppConfig.getInstance().cameraOn = this.joinCallback.params.camera;
                AppConfig.getInstance().microphoneOn = this.joinCallback.params.microphone;

                InMeetingUserInfoReason reason = new InMeetingUserInfoReason();
                if (microphoneRole.equalsIgnoreCase("free")) {
                    AppConfig.getInstance().microphoneOn = this.joinCallback.params.microphone;
                    reason.setMicrophoneReason("myself");
                }
                // With role off, muted_default on gives reason allow_muted whatever
                // microphone_allow says. With muted_default off and microphone_allow on, no
                // microphone reason is set, though the microphone is still off.
                if (microphoneRole.equalsIgnoreCase("off")) {
                    AppConfig.getInstance().microphoneOn = false;

                    boolean microphoneAllow = "on".equals(MeetingClient.getInstance().getMeetingInfo("microphone_allow"));
                    boolean mutedDefault = "on".equals(MeetingClient.getInstance().getMeetingInfo("muted_default"));

                    if (mutedDefault) {
                        reason.setMicrophoneReason("allow_muted");
                    } else if (!microphoneAllow) {
                        reason.setMicrophoneReason("microphone_allow");
                    }
                }
                if (cameraRole.equalsIgnoreCase("free")) {
                    AppConfig.getInstance().cameraOn = this.joinCallback.params.camera;
                    reason.setCameraReason("myself");
                }
                // A camera role of off always gives reason allow_muted; the camera has no
                // meeting-info checks.
                if (cameraRole.equalsIgnoreCase("off")) {
                    AppConfig.getInstance().cameraOn = false;
                    reason.setCameraReason("allow_muted");
                }
                reason.setNicknameReason("myself");

                userInfo.setAgoraUserId(AppConfig.getInstance().agoraUserId);
                userInfo.setAgoraShareUserId(AppConfig.getInstance().agoraShareUserId);
                userInfo.setReason(reason);
                userInfo.setNickname(joinCallback.params.nickname);
                userInfo.setReserved(joinCallback.params.reserved);
                userInfo.setAvatar(AppConfig.getInstance().avatar);
                // The published on/off values come from the final AppConfig flags, so they reflect
                // the role rules rather than just the request.
                userInfo.setMicrophone(AppConfig.getInstance().microphoneOn ? "on" : "off");
                userInfo.setCamera(AppConfig.getInstance().cameraOn ? "on" : "off");

                // 通知用户加入事件
                MeetingClient.getInstance().publishUserInfo(userInfo.getUserid(), userInfo);

                // 通知Android端本地回调
                joinCallback.service.mainHandler.post(new JoinSuccessRunnable(this));
            } else {
                // 退出
                AppConfig.getInstance().meetingId = null;
                // On a failed connect this, together with the meetingId reset above, clears the
                // stored channel and join state; password and the other fields set on the reply
                // remain. The listener then gets code 404 on the main thread.
                AppConfig.getInstance().channelId = null;
                AppConfig.getInstance().joinState = 0;

                joinCallback.service.mainHandler.post(new JoinNetworkErrorRunnable(this));
            }
        }
    }

    /**
     * Delivers success on the main thread, passing the join reply's code (0) and text.
     */
    public static final class JoinSuccessRunnable implements Runnable {
        private final JoinUserInfoCallback userInfoCallback;

        public JoinSuccessRunnable(JoinUserInfoCallback userInfoCallback) {
            this.userInfoCallback = userInfoCallback;
        }

        @Override
        public void run() {
            if (userInfoCallback.joinCallback.listener != null) {
                userInfoCallback.joinCallback.listener.onReceive(userInfoCallback.code, userInfoCallback.text);
            }
        }
    }

    /**
     * Delivers a connect failure on the main thread as code 404 with a fixed message, not the join
     * reply's code and text.
     */
    public static final class JoinNetworkErrorRunnable implements Runnable {
        private final JoinUserInfoCallback userInfoCallback;

        public JoinNetworkErrorRunnable(JoinUserInfoCallback userInfoCallback) {
            this.userInfoCallback = userInfoCallback;
        }

        @Override
        public void run() {
            if (userInfoCallback.joinCallback.listener != null) {
                userInfoCallback.joinCallback.listener.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, "网络错误");
            }
        }
    }

    /**
     * The leave and end callbacks ignore the response data and pass only code and text through; a
     * null listener is skipped.
     */
    public static final class LeaveMeetingCallback implements HttpResponseCallback {
        private final IMeetingServiceListener listener;

        public LeaveMeetingCallback(IMeetingServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(int code, String text, JsonObject data) {
            if (listener != null) {
                listener.onReceive(code, text);
            }
        }
    }

    public static final class EndMeetingCallback implements HttpResponseCallback {
        private final IMeetingServiceListener listener;

        public EndMeetingCallback(IMeetingServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(int code, String text, JsonObject data) {
            if (listener != null) {
                listener.onReceive(code, text);
            }
        }
    }
}
