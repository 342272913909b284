/*
 * Bridges an app-level meeting API onto three shared singletons: MeetingClient, which holds the
 * synchronized meeting data groups; RtcEngineHolder, which owns the real-time audio/video engine;
 * and RemoteStreamManager, which tracks remote streams. Commands such as muting, kicking,
 * permission flags and host roles check the local user's role, then write keys into MeetingClient
 * groups. Incoming group messages (handleGroupData, handleDataChange) and engine callbacks are
 * turned into tagged events. Every event goes through dispatchEvent, which runs listener callbacks
 * on the main thread. The expected order is: construct, which registers with the singletons; then
 * connect, which fetches a token and joins the channel; then clearMeeting, which tears down the
 * engine, the meeting and the listeners.
 */
package app.meeting;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import logging.FileLogger;
import meeting.session.ApiConfig;
import meeting.session.ConnectionWatchdog;
import meeting.session.HttpResponseCallback;
import meeting.session.MeetingClient;
import meeting.session.MeetingChannel;
import meeting.session.RtcEngineHolder;
import meeting.session.ShareState;
import rtc.RtcEventDispatcher;
import rtc.RtcEventListener;
import stream.RemoteStreamListener;
import stream.RemoteStreamManager;
import stream.RemoteStreamObserver;
import stream.RemoteStreamState;
import listener.BaseListener;
import util.DisplayUtils;
import util.ListenerList;
import util.PermissionChecker;

/**
 * The service is an RTC event listener and a websocket listener as well as the public meeting
 * service. It only receives engine callbacks after connect adds it to the RtcEventDispatcher, and
 * it stops receiving them when clearMeeting removes it.
 */
public final class MeetingService implements IInMeetingService, RtcEventListener, ConnectionWatchdog.WebSocketListener {
    /**
     * Each controller field stays null until its getter is first called. The data handlers below
     * check for null, so messages for a controller that was never requested are dropped.
     */
    public InMeetingAudioController audioController;
    public InMeetingShareController shareController;
    /**
     * Created in the constructor and emptied by clearMeeting, so listeners must be added again for
     * each new meeting.
     */
    public ListenerList listeners;
    public InMeetingVideoController videoController;
    public InMeetingChatController chatController;
    public InMeetingOTDataController otDataController;
    public InMeetingRecordingController recordingController;
    /**
     * All listener callbacks are posted through this main-looper handler, so they run on the UI
     * thread whichever engine or network thread raised the event.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Any message delivered here fires the join timeout event, whatever its what code. connect
     * arms it with what 0 and a 10000 ms (10 s) delay, and onMySelfJoin and clearMeeting cancel it
     * by removing what 0.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Routed through dispatchEvent like every other event, so listeners receive
            // onJoinChannelTimeout on the main thread.
            dispatchEvent("EVENT_JOIN_CHANNEL_TIMEOUT");
            // Returning false leaves the message unconsumed, so Handler's own handleMessage also
            // runs, which is a no-op for a plain Handler.
            return false;
        }
    });


    @Override
    final public void addListener(IInMeetingServiceListener listener) {
        // Registered listeners are called from dispatchEvent's main-thread runnable. A listener
        // added while a dispatch is in progress is missed by that dispatch, because the list is
        // snapshotted before the loop.
        listeners.add(listener);
    }

    @Override
    final public void removeListener(IInMeetingServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    final public IInMeetingAudioController getInMeetingAudioController() {
        // Lazy creation is unsynchronized, so these getters should be called from one thread. Once
        // created, the instance survives clearMeeting; only its listeners are cleared there.
        if (audioController == null) {
            audioController = new InMeetingAudioController();
        }
        return audioController;
    }

    @Override
    final public IInMeetingVideoController getInMeetingVideoController() {
        if(videoController==null){
            videoController=new InMeetingVideoController();
        }
        return  videoController;
    }

    @Override
    final public IInMeetingOTDataController getInMeetingOTDataController() {
        if(otDataController==null){
            otDataController=new InMeetingOTDataController();
        }
        return otDataController;
    }

    @Override
    final public IInMeetingShareController getInMeetingShareController() {
        if(shareController==null){
            shareController=new InMeetingShareController();
        }
        return shareController;
    }

    @Override
    final public IInMeetingChatController getInMeetingChatController() {
        if(chatController==null){
            chatController=new InMeetingChatController();
        }
        return chatController;
    }

    @Override
    final public IInMeetingRecordingController getInMeetingRecordingController() {
        if(recordingController==null){
            recordingController=new InMeetingRecordingController();
        }
        return recordingController;
    }

    @Override
    final public boolean prepareRtcVideo(SurfaceView surfaceView, String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "prepareRtcVideo", "uid=" + uid);
        // Uses hidden render mode and automatic mirroring as defaults. The overload below lets the
        // caller pick both values.
        return RtcEngineHolder.getInstance().prepareVideo(uid, surfaceView, false, Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO);
    }

    @Override
    final public boolean prepareRtcVideo(SurfaceView surfaceView, String uid, int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent("IInMeetingService", "prepareRtcVideo", "uid=" + uid);
        return RtcEngineHolder.getInstance().prepareVideo(uid, surfaceView, false, renderMode, mirrorMode);
    }

    @Override
    final public void removeRtcVideo(SurfaceView view, String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "removeRtcVideo", "uid=" + uid);
        RtcEngineHolder.getInstance().removeVideo(view, uid);
    }

    @Override
    final public void connect() {
        FileLogger.getInstance().logEvent("IInMeetingService", "connect", "");
        ApiConfig.getInstance().requestToken(AppConfig.getInstance().appId, AppConfig.getInstance().channelId, AppConfig.getInstance().agoraUserId, new HttpResponseCallback() {
            @Override
            public void onReceive(int err, String message, JsonObject data) {

                if (err == 0) {
                    // The token is the string member "data" of the response. An empty token is
                    // turned into null further down before it is passed to joinChannel.
                    String token = data.get("data").getAsString();

                    // These flags record which devices were switched off for lack of permission,
                    // so that exactly one prompt event can be chosen below.
                    int microphoneOffByPermission = 0;
                    int cameraOffByPermission = 0;

                    // Permission is checked only for a device the user asked to turn on. A result
                    // other than 0 is treated as not granted. The setting is then forced off and
                    // published with reason "system", so other participants see the device as off.
                    if (AppConfig.getInstance().microphoneOn == true) {
                        if (PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.RECORD_AUDIO) != 0) {
                            AppConfig.getInstance().microphoneOn = false;
                            MeetingClient.getInstance().updateMicrophone(false, "system");
                            microphoneOffByPermission=1;
                        }
                    }

                    if (AppConfig.getInstance().cameraOn == true) {
                        if (PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA) != 0) {
                            MeetingClient.getInstance().updateCamera(false, "system");
                            AppConfig.getInstance().cameraOn = false;
                            cameraOffByPermission =1;
                        }
                    }

                    // Both devices missing gives the single combined prompt; one missing gives
                    // that device's prompt; neither gives no event.
                    if (cameraOffByPermission==1 && microphoneOffByPermission==1) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_OPEN_MICROPHONE_AND_CAMERA");

                    } else if (cameraOffByPermission==1) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_OPEN_CAMERA");

                    } else if (microphoneOffByPermission==1) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_OPEN_MICROPHONE");

                    }

                    RtcEventDispatcher rtcEventDispatcher = RtcEngineHolder.getInstance().getEventDispatcher();

                    // The lock guards the dispatcher's listener list. Registration happens before
                    // joinChannel, so join and user callbacks raised by the engine already reach
                    // this service.
                    rtcEventDispatcher.lock.lock();
                    rtcEventDispatcher.listeners.add(MeetingService.this);
                    rtcEventDispatcher.lock.unlock();

                    RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
                    // The remote stream table is rebuilt from scratch from the users MeetingClient
                    // currently knows about, so stale entries from an earlier meeting do not
                    // survive.
                    streamManager.streams.clear();
                    List<String> pubUserIds = MeetingClient.getInstance().getUserIds();
                    for (String pubUserId : pubUserIds) {
                        streamManager.addStream(pubUserId, false);
                    }

                    // callback is optional; without it, screen-share content setup is skipped.
                    if (streamManager.callback != null) {
                        streamManager.callback.setupShareScreenContent();
                    }

                    RtcEngineHolder engineHolder = RtcEngineHolder.getInstance();
                    Context context = AppConfig.getInstance().context;
                    String channelId = AppConfig.getInstance().channelId;
                    int uid = AppConfig.getInstance().agoraUserId;
                    boolean microphoneOn = AppConfig.getInstance().microphoneOn;
                    boolean cameraOn = AppConfig.getInstance().cameraOn;
                    try {
                        // An engine that fails to initialise ends connect with failure code -1.
                        // The code must be numeric because dispatchEvent parses it with
                        // Integer.valueOf.
                        engineHolder.init(context);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        dispatchEvent("EVENT_CONNECT_FAILURE", "", "-1", "");
                        return;
                    }
                    engineHolder.setupEngineDefaults();
                    engineHolder.setupEncoderConfig();
                    RtcEngine rtcEngine = engineHolder.rtcEngine;
                    if (rtcEngine != null) {
                        rtcEngine.setVideoEncoderConfiguration(engineHolder.encoderConfig);
                        engineHolder.rtcEngine.enableVideo();
                        engineHolder.rtcEngine.enableAudio();
                    }
                    // This call and the calls after it use rtcEngine directly, so they rely on
                    // init having produced an engine.
                    engineHolder.rtcEngine.setRemoteSubscribeFallbackOption(0);
                    if (TextUtils.isEmpty(token)) {
                        token = null;
                    }
                    // Local audio capture follows the current RECORD_AUDIO permission, with 0
                    // treated as granted. The result is stored in audioPermissionGranted. Muting,
                    // on the line after camera setup, separately reflects the user's microphone
                    // choice.
                    if (PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.RECORD_AUDIO) == 0) {
                        AppConfig.getInstance().audioPermissionGranted = true;
                        engineHolder.rtcEngine.enableLocalAudio(true);
                    } else {
                        engineHolder.rtcEngine.enableLocalAudio(false);
                        AppConfig.getInstance().audioPermissionGranted = false;
                    }
                    // cameraOn has already been forced to false above if camera permission is
                    // missing, so capture is never enabled without it.
                    engineHolder.rtcEngine.enableLocalVideo(cameraOn);
                    engineHolder.rtcEngine.muteLocalAudioStream(!microphoneOn);
                    // The built-in engine setup is applied only when the app has not asked to
                    // configure the engine itself.
                    if (!AppConfig.getInstance().customEngineSetup) {
                        engineHolder.applyDefaultEngineSetup();
                    }
                    engineHolder.rtcEngine.setDefaultAudioRoutetoSpeakerphone(AppConfig.getInstance().defaultSpeaker);
                    ChannelMediaOptions options = new ChannelMediaOptions();
                    // Role type 1. The options publish the camera and microphone tracks and
                    // screen-capture audio, but not screen-capture video.
                    options.clientRoleType = 1;
                    options.publishCameraTrack = Boolean.TRUE;
                    options.publishMicrophoneTrack = Boolean.TRUE;
                    options.publishScreenCaptureVideo = Boolean.FALSE;
                    options.publishScreenCaptureAudio = Boolean.TRUE;
                    int ret = engineHolder.rtcEngine.joinChannel(token, channelId, uid, options);
                    // Audio scenario, local user and virtual background are applied after the join
                    // request whatever its result.
                    engineHolder.setAudioScenario(AppConfig.getInstance().audioScenario);
                    RtcEngineHolder.getInstance().setLocalUser(RtcEngineHolder.getInstance().localUser, RtcEngineHolder.getInstance().localUserId);
                    RtcEngineHolder.getInstance().setVirtualBackground(RtcEngineHolder.getInstance().virtualBackgroundEnabled, AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
                    // A nonzero return is passed on as the failure code. On 0, the 10 s join
                    // timeout is armed before success is reported, so a join callback that never
                    // arrives still surfaces as onJoinChannelTimeout.
                    if (ret != 0) {
                        FileLogger.getInstance().logException("connect res=" + ret, "IInMeetingService");
                        dispatchEvent("EVENT_CONNECT_FAILURE", "", ret + "", "");
                    } else {
                        timeoutHandler.sendEmptyMessageDelayed(0,10000);
                        dispatchEvent("EVENT_CONNECT_SUCCESS");
                    }
                } else {

                    // Token request failures pass the HTTP callback's error code as the failure
                    // value.
                    dispatchEvent("EVENT_CONNECT_FAILURE", "", err + "", "");
                }
            }
        });
    }


    @Override
    final public int muteAll() {
        FileLogger.getInstance().logEvent("IInMeetingService", "muteAll", "");
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setDataValue("meeting_user_all", null, "microphone", "off", true, false);
        return 0;
    }

    @Override
    final public int unMuteAll() {
        FileLogger.getInstance().logEvent("IInMeetingService", "unMuteAll", "");
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setDataValue("meeting_user_all", null, "microphone", "on", true, false);
        return 0;
    }


    @Override
    final public InMeetingUserInfo getUserInfoById(String uid) {
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(uid);
        if (userInfo == null) {
            userInfo = new InMeetingUserInfo();
            userInfo.setUserid(uid);
        }
        return userInfo;
    }

    @Override
    final public InMeetingUserInfo getUserInfoByAgoraUserId(long agoraUserId) {
        if (agoraUserId == 0) {
            return getUserInfoById(AppConfig.getInstance().userId);
        }
        return MeetingClient.getInstance().getUserByAgoraId(agoraUserId);
    }

    @Override
    final public long getInMeetingUserCount() {
        return MeetingClient.getInstance().getUserIds().size();
    }

    @Override
    final public List<String> getInMeetingUserList() {
        return MeetingClient.getInstance().getUserIds();
    }


    @Override
    final public int forceLeaveUser(String userId, boolean isBlack) {
        FileLogger.getInstance().logEvent("IInMeetingService", "forceLeaveUser", "uid" + userId + " isBlack=" + isBlack);
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setDataValue("meeting_user", userId, "kick", isBlack ? "blacklist" : "undefined", false, false);
        return 0;
    }

    @Override
    final public String getCurrentMeetingID() {
        return AppConfig.getInstance().meetingId;
    }

    @Override
    final public String getCurrentChannelID() {
        return AppConfig.getInstance().channelId;
    }

    @Override
    final public String getMyUserID() {
        return AppConfig.getInstance().userId;
    }

    @Override
    final public boolean allowChangeName() {
        String res = MeetingClient.getInstance().getMeetingInfo("changename_allow");
        if ("on".equalsIgnoreCase(res)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public int setAllowChangeName(boolean allow) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setAllowChangeName", "allow =" + allow);
        // Returns MeetingClient's status code unchanged. This setter and the other
        // setMeetingInfo-based setters below do no host check here.
        return MeetingClient.getInstance().setMeetingInfo("changename_allow", allow ? "on" : "off");
    }

    @Override
    final public boolean isLockMeeting() {
        String res = MeetingClient.getInstance().getMeetingInfo("locked");
        if ("on".equalsIgnoreCase(res)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public int setLockMeeting(boolean locked) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setLockMeeting", "locked =" + locked);
        return MeetingClient.getInstance().setMeetingInfo("locked", locked ? "on" : "off");
    }

    @Override
    final public boolean allowRaiseHand() {
        String res = MeetingClient.getInstance().getMeetingInfo("raisehand_allow");
        if ("on".equalsIgnoreCase(res)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public int setAllowRaiseHand(boolean allow) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setAllowRaiseHand", "allow =" + allow);
        return MeetingClient.getInstance().setMeetingInfo("raisehand_allow", allow ? "on" : "off");
    }

    @Override
    final public boolean allowCamera() {
        String res = MeetingClient.getInstance().getMeetingInfo("camera_allow");
        if ("on".equalsIgnoreCase(res)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public boolean isMuteAttendeesUponEntry() {
        String res = MeetingClient.getInstance().getMeetingInfo("muted_default");
        if ("on".equalsIgnoreCase(res)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public int setMuteAttendeesUponEntry(boolean mute) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setMuteAttendeesUponEntry", "mute =" + mute);
        return MeetingClient.getInstance().setMeetingInfo("muted_default", mute ? "on" : "off");
    }

    @Override
    final public int setAllowCamera(boolean allow) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setAllowCamera", "allow =" + allow);
        return MeetingClient.getInstance().setMeetingInfo("camera_allow", allow ? "on" : "off");
    }

    @Override
    final public boolean allowMicrophone() {
        String res = MeetingClient.getInstance().getMeetingInfo("microphone_allow");
        if ("on".equals(res)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public int setAllowMicrophone(boolean allow) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setAllowMicrophone", "allow =" + allow);
        return MeetingClient.getInstance().setMeetingInfo("microphone_allow", allow ? "on" : "off");
    }

    @Override
    final public String getMeetingTitle() {
        return MeetingClient.getInstance().getMeetingInfo("meeting_title");
    }

    @Override
    final public List<String> getInMeetingCoHostList() {
        return MeetingClient.getInstance().getCoHosts();
    }

    @Override
    final public void applyOpenCamera() {
        FileLogger.getInstance().logEvent("IInMeetingService", "applyOpenCamera", "");
        MeetingClient.getInstance().publishState("camera_request");
    }

    @Override
    final public void applyOpenMicrophone() {
        FileLogger.getInstance().logEvent("IInMeetingService", "applyOpenMicrophone", "");
        MeetingClient.getInstance().publishState("microphone_request");
    }


    @Override
    final public void recallOpenCamera() {
        FileLogger.getInstance().logEvent("IInMeetingService", "recallOpenCamera", "");
        MeetingClient.getInstance().removeGroupKey("camera_request", AppConfig.getInstance().userId);
    }

    @Override
    final public void recallOpenMicrophone() {
        FileLogger.getInstance().logEvent("IInMeetingService", "recallOpenMicrophone", "");
        MeetingClient.getInstance().removeGroupKey("microphone_request", AppConfig.getInstance().userId);
    }

    @Override
    final public boolean isApplyOpenCamera() {
        List<String> list = MeetingClient.getInstance().getDataKeys("camera_request");
        return list.contains(AppConfig.getInstance().userId);
    }

    @Override
    final public boolean isApplyOpenMicrophone() {
        List<String> list = MeetingClient.getInstance().getDataKeys("microphone_request");
        return list.contains(AppConfig.getInstance().userId);
    }

    @Override
    final public List<String> getApplyOpenMicrophoneList() {
        return MeetingClient.getInstance().getDataKeys("microphone_request");
    }


    @Override
    final public List<String> getApplyOpenCameraList() {
        return MeetingClient.getInstance().getDataKeys("camera_request");
    }

    @Override
    final public int agreeApplyOpenCamera(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "agreeApplyOpenCamera", "uid=" + uid);
        int ret = MeetingClient.getInstance().setCameraEnabled(uid, true, true);
        if (ret == 0) {
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeGroupKey("camera_request", uid);
        }
        return ret;
    }

    @Override
    final public int agreeApplyOpenMicrophone(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "agreeApplyOpenMicrophone", "uid=" + uid);
        int ret = MeetingClient.getInstance().setMicrophoneEnabled(uid, true, true);
        if (ret == 0) {
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeGroupKey("microphone_request", uid);
        }
        return ret;
    }

    @Override
    final public int refuseApplyOpenMicrophone(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "refuseApplyOpenMicrophone", "uid=" + uid);
        int ret = MeetingClient.getInstance().setMicrophoneEnabled(uid, false, true);
        if (ret == 0) {
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeGroupKey("microphone_request", uid);
        }
        return ret;
    }

    @Override
    final public int refuseApplyOpenCamera(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "refuseApplyOpenCamera", "uid=" + uid);
        int ret = MeetingClient.getInstance().setCameraEnabled(uid, false, true);
        if (ret == 0) {
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeGroupKey("camera_request", uid);
        }
        return ret;
    }

    @Override
    final public InMeetingUserInfo getCurrentUserInfo() {
        return getUserInfoById(AppConfig.getInstance().userId);
    }

    @Override
    final public int raiseHand(boolean raise) {
        FileLogger.getInstance().logEvent("IInMeetingService", "raiseHand", "isRaise=" + raise);
        if (raise && !isHost() && !allowRaiseHand()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        }
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(AppConfig.getInstance().userId);
        if (userInfo != null) {
            userInfo.setRaisehand(raise ? "on" : "off");
            MeetingClient.getInstance().publishUserInfo(AppConfig.getInstance().userId, userInfo);
        }
        return 0;
    }


    @Override
    final public void changeReserved(String reserved) {
        FileLogger.getInstance().logEvent("IInMeetingService", "changeReserved", "reserved=" + reserved);
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(AppConfig.getInstance().userId);
        if (userInfo != null) {
            userInfo.setReserved(reserved);
            MeetingClient.getInstance().publishUserInfo(AppConfig.getInstance().userId, userInfo);
        }
    }


    @Override
    final public int changeNickName(String nickName) {
        FileLogger.getInstance().logEvent("IInMeetingService", "changeNickName", "nickName=" + nickName);
        // Either role or flag suffices; for example a co-host may rename even when
        // "changename_allow" is "off".
        if (!isHost() && !allowChangeName()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        }
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(AppConfig.getInstance().userId);
        if (userInfo != null) {
            userInfo.setNickname(nickName);
            // A reason object is created when missing because handleDataChange reads getReason()
            // on every nickname or avatar change.
            InMeetingUserInfoReason reason = userInfo.getReason();
            if (reason == null) {
                reason = new InMeetingUserInfoReason();
                userInfo.setReason(reason);
            }
            // Reason "myself" marks a self-made change, so listeners can tell it apart from a host
            // rename.
            reason.setNicknameReason("myself");
            MeetingClient.getInstance().publishUserInfo(AppConfig.getInstance().userId, userInfo);
        }
        return 0;
    }

    @Override
    final public int changeAvatar(String avatar) {
        FileLogger.getInstance().logEvent("IInMeetingService", "changeAvatar", "avatar=" + avatar);
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(AppConfig.getInstance().userId);
        if (userInfo != null) {
            userInfo.setAvatar(avatar);
            InMeetingUserInfoReason reason = userInfo.getReason();
            if (reason == null) {
                reason = new InMeetingUserInfoReason();
                userInfo.setReason(reason);
            }
            reason.setAvatarReason("myself");
            MeetingClient.getInstance().publishUserInfo(AppConfig.getInstance().userId, userInfo);
        }
        return 0;
    }

    @Override
    final public int changeNickNameByHost(String uid, String nickName) {
        FileLogger.getInstance().logEvent("IInMeetingService", "changeNickNameByHost", "nickName=" + nickName + " uid" + uid);
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setDataValue("meeting_user", uid, "nickname", nickName, false, false);
        return 0;
    }

    @Override
    final public int offRaiseHandByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "offRaiseHandByHost", "uid=" + uid);
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setDataValue("meeting_user", uid, "raisehand", "off", false, false);
        return 0;
    }

    @Override
    final public int setOpenMicrophoneByHost(boolean open, String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setOpenMicrophoneByHost", "isOpen=" + open + " uid=" + uid);
        return MeetingClient.getInstance().setMicrophoneEnabled(uid, open, false);
    }

    @Override
    final public int setOpenCameraByHost(boolean open, String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setOpenCameraByHost", "isOpen=" + open + " uid=" + uid);
        return MeetingClient.getInstance().setCameraEnabled(uid, open, false);
    }

    @Override
    final public int setActingHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setActingHostByHost", "uid=" + uid);
        if (!MeetingClient.getInstance().getActingHost().equalsIgnoreCase(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setKeyValue("meeting_info", "acting-host", uid);
        return 0;
    }

    @Override
    final public int unActingHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "unActingHostByHost", "uid=" + uid);
        // Removing an acting host is reserved for the original host, unlike the other role
        // changes, which need the acting host.
        if (!MeetingClient.getInstance().getOriginHost().equalsIgnoreCase(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setKeyValue("meeting_info", "un-acting-host", uid);
        return 0;
    }

    @Override
    final public int setCoHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setCoHostByHost", "uid=" + uid);
        if (!MeetingClient.getInstance().getActingHost().equalsIgnoreCase(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setKeyValue("meeting_info", "co-host", uid);
        return 0;
    }

    @Override
    final public int unCoHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "unCoHostByHost", "uid=" + uid);
        if (!MeetingClient.getInstance().getActingHost().equalsIgnoreCase(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setKeyValue("meeting_info", "un-co-host", uid);
        return 0;
    }

    @Override
    final public boolean isHost() {
        return isCoHost() || isActingHost();
    }

    @Override
    final public boolean isActingHost() {
        // userId comes first in the comparison, so a missing acting host simply compares as false.
        return AppConfig.getInstance().userId.equalsIgnoreCase(MeetingClient.getInstance().getActingHost());
    }

    @Override
    final public boolean isCoHost() {
        return MeetingClient.getInstance().isCoHost(AppConfig.getInstance().userId);
    }

    @Override
    final public boolean isOriginHost() {
        return AppConfig.getInstance().userId.equalsIgnoreCase(MeetingClient.getInstance().getOriginHost());
    }

    @Override
    final public void cleanMeeting() {
        clearMeeting();
    }


    @Override
    final public boolean getValueFromMeetingExtattrInfoTag(String key) {
        MeetingClient meetingClient = MeetingClient.getInstance();
        String value = "off";
        meetingClient.lock.lock();
        MeetingChannel channel = meetingClient.channel;
        JsonObject groupData;
        JsonObject extattrData;
        if (channel != null && (groupData = channel.getState("meeting_extattr_info")).has("data")
                && (extattrData = groupData.getAsJsonObject("data")).has(key)) {
            value = extattrData.getAsJsonObject(key).get("v").getAsString();
        }
        meetingClient.lock.unlock();
        if ("on".equalsIgnoreCase(value)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final public int setMeetingExtattrInfoValue(String key, boolean on) {
        FileLogger.getInstance().logEvent("IInMeetingService", "setMeetingExtattrInfoValue", "key=" + key + " value=" + on);
        String value = on ? "on" : "off";
        // Only hosts may change these extra flags. Other clients are told through
        // EVENT_MEETING_EXTATTR_PERMISSION_CHANGE.
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().setKeyValue("meeting_extattr_info", key, value);
        return 0;
    }

    @Override
    final public void onRtcStats(IRtcEngineEventHandler.RtcStats rtcStats) {
        // The stats are handed to RtcStatsTask on the main thread rather than handled on the
        // engine's callback thread.
        handler.post(new RtcStatsTask(this, rtcStats));
    }


    @Override
    final public void onAudioRouteChanged(int routing) {
        // The route is always stored. Listeners hear about it only if the audio controller exists,
        // and then through the controller's own handler, with the routing value the controller
        // reports.
        AppConfig.getInstance().audioRoute = routing;
        InMeetingAudioController audioController = this.audioController;

        if (audioController != null) {
            FileLogger.getInstance().logEvent("IInMeetingAudioController", "onAudioRouteChanged", "routing=" + routing);
            int audioOutputRouting = audioController.getAudioOutputRouting();
            audioController.handler.post(new AudioRouteTask(audioController, audioOutputRouting));
        }

    }

    /**
     * Handles commands aimed at this client. Group "meeting_user" carries microphone, camera or
     * kick commands, with optional isApply (the answer to this user's own request) and toAll
     * flags. Group "meeting_info" with status "finished" ends the meeting. Other groups and keys
     * are ignored.
     */
    final public void handleGroupData(JsonObject jsonBody) {
        if (jsonBody.has("group")) {
            String groupId = jsonBody.get("group").getAsString();
            if (groupId.equalsIgnoreCase("meeting_user")) {
                String datakey = jsonBody.get("datakey").getAsString();
                String datavalue = jsonBody.get("datavalue").getAsString();
                boolean apply = false;
                if (jsonBody.has("isApply")) {
                    apply = jsonBody.get("isApply").getAsBoolean();
                }
                boolean all = false;
                if (jsonBody.has("toAll")) {
                    all = jsonBody.get("toAll").getAsBoolean();
                }

                if (datakey.equalsIgnoreCase("microphone")) {
                    if (datavalue.equalsIgnoreCase("off")) {
                        // For an answer to this user's own request, the listener only receives the
                        // "on"/"off" outcome; no device is switched.
                        if (apply) {
                            dispatchEvent("EVENT_APPLY_OPEN_MICROPHONE",  "",  "off",  "");
                        } else {
                            if (all) {
                                ((InMeetingAudioController) getInMeetingAudioController()).openMicrophone(false, false, "host_to_all");
                                dispatchEvent("EVENT_MEETING_MUTE_ALL", "", "", "");
                            } else {
                                ((InMeetingAudioController) getInMeetingAudioController()).openMicrophone(false, false, "host_to_me");
                            }
                        }
                    } else {
                        if (apply) {
                            dispatchEvent("EVENT_APPLY_OPEN_MICROPHONE",  "",  "on",  "");
                        } else {
                            if (all) {
                                dispatchEvent("EVENT_MEETING_UNMUTE_ALL",  "", "",  "");
                            }
                            // Turning a device on is never forced. The user is only asked, and
                            // only while the device is actually off.
                            if (!AppConfig.getInstance().microphoneOn) {
                                dispatchEvent("EVENT_ASK_OPEN_MICROPHONE");
                            }
                        }
                    }
                } else if (datakey.equalsIgnoreCase("camera")) {

                    if (datavalue.equalsIgnoreCase("off")) {
                        if (apply) {
                            dispatchEvent("EVENT_APPLY_OPEN_CAMERA",  "",  "off",  "");
                        } else {
                            ((InMeetingVideoController) getInMeetingVideoController()).openCamera(false, false, "host_to_me");

                        }
                    } else {
                        if (apply) {
                            dispatchEvent("EVENT_APPLY_OPEN_CAMERA",  "",  "on",  "");
                        } else {
                            if (!AppConfig.getInstance().cameraOn) {
                                dispatchEvent("EVENT_ASK_OPEN_CAMERA");
                            }
                        }
                    }
                } else if (datakey.equalsIgnoreCase("kick")) {
                    // The kick value is not examined, so "blacklist" and "undefined" both force a
                    // leave. Dispatching this tag ends in clearMeeting.
                    dispatchEvent("EVENT_FORCE_LEAVE");
                }
            } else if (groupId.equalsIgnoreCase("meeting_info")) {
                String datakey = jsonBody.get("datakey").getAsString();
                if (datakey.equalsIgnoreCase("status")) {
                    String datavalue = jsonBody.get("datavalue").getAsString();
                    if (datavalue.equalsIgnoreCase("finished")) {
                        dispatchEvent("EVENT_MEETING_END");
                    }
                }
            }
        }
    }

   /**
    * Applies replicated data changes. json carries op ("put" or "del"), group g, key k, value v
    * and sometimes a record r. previousEntry is the entry before the change, or it lacks v when
    * the key is new. Each group maps to events or to a controller.
    */
   final public void handleDataChange(JsonObject json, JsonObject previousEntry) {


       if (json.has("op")) {
            String op = json.get("op").getAsString();
            if (op.equalsIgnoreCase("put")) {
               String  group = json.get("g").getAsString();
                if (group.equals("meeting_user")) {
                    // Both new and old values are decoded with Gson, and each field is compared
                    // case-insensitively. Every field that differs produces its own event; for
                    // example camera going from "on" to "off" gives
                    // EVENT_USER_VIDEO_CHANGE(userId, "off", cameraReason).
                    InMeetingUserInfo userInfo = new Gson().fromJson(json.getAsJsonObject("v"), InMeetingUserInfo.class);
                    String userId = json.get("k").getAsString();
                    if (previousEntry != null && previousEntry.has("v")) {
                        InMeetingUserInfo oldUserInfo = new Gson().fromJson(previousEntry.getAsJsonObject("v"), InMeetingUserInfo.class);
                        if (!oldUserInfo.getCamera().equalsIgnoreCase(userInfo.getCamera())) {
                            dispatchEvent("EVENT_USER_VIDEO_CHANGE", userId, userInfo.getCamera(), userInfo.getReason().getCameraReason());
                        }
                        if (!oldUserInfo.getMicrophone().equalsIgnoreCase(userInfo.getMicrophone())) {
                            dispatchEvent("EVENT_USER_AUDIO_CHANGE", userId, userInfo.getMicrophone(), userInfo.getReason().getMicrophoneReason());
                        }
                        if (!oldUserInfo.getRaisehand().equalsIgnoreCase(userInfo.getRaisehand())) {
                            dispatchEvent("EVENT_USER_RAISEHAND_CHANGE", userId, userInfo.getRaisehand(), "");
                        }
                        if (!oldUserInfo.getNickname().equalsIgnoreCase(userInfo.getNickname())) {
                            if (userId.equalsIgnoreCase(AppConfig.getInstance().userId)) {
                                // The local user's nickname, and the avatar below, are mirrored
                                // into AppConfig so that the rejoin parameters built for
                                // EVENT_LEAVE_BY_NETWORK carry the latest values.
                                AppConfig.getInstance().nickname = userInfo.getNickname();
                            }
                            dispatchEvent("EVENT_USER_NICKNAME_CHANGE", userId, userInfo.getNickname(), userInfo.getReason().getNicknameReason());
                        }
                        if (!oldUserInfo.getAvatar().equalsIgnoreCase(userInfo.getAvatar())) {
                            if (userId.equalsIgnoreCase(AppConfig.getInstance().userId)) {
                                AppConfig.getInstance().avatar = userInfo.getAvatar();
                            }
                            dispatchEvent("EVENT_USER_AVATAR_CHANGE", userId, userInfo.getAvatar(), userInfo.getReason().getAvatarReason());
                        }
                        if (!oldUserInfo.getReserved().equalsIgnoreCase(userInfo.getReserved())) {
                            dispatchEvent("EVENT_USER_RESERVED_CHANGE", userId, userInfo.getReserved(), "");
                        }
                    } else {
                        // A first put for a user means a new participant. Only other users trigger
                        // the join notification, but a stream entry is added for every user,
                        // including the local one.
                        RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
                        if (!userId.equalsIgnoreCase(AppConfig.getInstance().userId) && streamManager.listener != null) {
                            streamManager.listener.onJoinChannel(userId);
                        }
                        streamManager.addStream(userId, true);
                    }

                } else if (group.equalsIgnoreCase("meeting_extattr_info")) {
                    String userId = json.get("k").getAsString();
                    // Old and new values are packed as "old-new" and split again in dispatchEvent.
                    // For example "off" to "on" becomes "off-on", and the listener receives (key,
                    // "on", "off").
                    String newValue = json.get("v").getAsString();
                    String oldValue = "off";
                    if (previousEntry.has("v")) {
                        oldValue = previousEntry.get("v").getAsString();
                    }
                    dispatchEvent("EVENT_MEETING_EXTATTR_PERMISSION_CHANGE", userId, oldValue + "-" + newValue, "");
                } else if (group.equalsIgnoreCase("meeting_info")) {
                    String key = json.get("k").getAsString();
                    String value = null;
                    // value stays null when v is an array or object, as with the co-host list, so
                    // only the scalar keys below use it.
                    if (!json.get("v").isJsonArray() && !json.get("v").isJsonObject()) {
                        value = json.get("v").getAsString();
                    }
                    if (key.equalsIgnoreCase("acting-host")) {
                        JsonObject recordInfo = json.getAsJsonObject("r");
                        // The acting-host change is reported only when there was a previous value
                        // and it differs case-insensitively. The record r is passed along as a
                        // JSON string.
                        if (previousEntry.has("v")) {
                            String oldValue = previousEntry.get("v").getAsString();
                            if (!value.equalsIgnoreCase(oldValue)) {
                                dispatchEvent("EVENT_MEETING_ACTING_HOST_CHANGE", oldValue, value, recordInfo.toString());
                            }
                        }
                    } else if (key.equalsIgnoreCase("co-host")) {
                        JsonArray jsonArray = json.getAsJsonArray("v");
                        JsonObject recordInfo = json.getAsJsonObject("r");

                        List<String> arrayBefore = new ArrayList<String>();
                        if (previousEntry.has("v")) {
                            for (JsonElement item : previousEntry.getAsJsonArray("v")) {
                                arrayBefore.add(item.getAsString());
                            }
                        }
                        List<String> arrayAfter = new ArrayList<String>();
                        for (JsonElement item : jsonArray) {
                            arrayAfter.add(item.getAsString());
                        }

                        // The co-host lists are diffed in both directions. For example, before
                        // [a,b] and after [b,c] give removes [a] and adds [c]. Only the first
                        // entry of each is reported, and the removal is dispatched before the
                        // addition.
                        List<String> removes = new ArrayList<String>();
                        removes.addAll(arrayBefore);
                        removes.removeAll(arrayAfter);
                        if (removes.size() > 0) {
                            dispatchEvent("EVENT_MEETING_REMOVE_CO_HOST", removes.get(0), "", recordInfo.toString());
                        }

                        List<String> adds = new ArrayList<String>();
                        adds.addAll(arrayAfter);
                        adds.removeAll(arrayBefore);
                        if (adds.size() > 0) {
                            dispatchEvent("EVENT_MEETING_ADD_CO_HOST", adds.get(0), "", recordInfo.toString());
                        }
                    }  else if (key.equalsIgnoreCase("camera_allow")) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_CAMERA_CHANGE", "", value, "");
                    } else if (key.equalsIgnoreCase("microphone_allow")) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_MICROPHONE_CHANGE", "", value, "");
                    } else if (key.equalsIgnoreCase("raisehand_allow")) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_RAISEHAND_CHANGE", "", value, "");
                    } else if (key.equalsIgnoreCase("changename_allow")) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_CHANGENAME_CHANGE", "", value, "");
                    } else if (key.equalsIgnoreCase("muted_default")) {
                        // The "muted_default" key uses the SHARE_CHANGE tag, which dispatchEvent
                        // delivers to onMeetingPermissionMuteAttendeesUponEntryChange.
                        dispatchEvent("EVENT_MEETING_PERMISSION_SHARE_CHANGE", "", value, "");
                    } else if(key.equalsIgnoreCase("locked")) {
                        dispatchEvent("EVENT_MEETING_PERMISSION_LOCK_CHANGE", "", value, "");
                    }  else if (key.equalsIgnoreCase("recording")) {

                        if (recordingController != null) {
                            // Recording changes go only to an existing recording controller, which
                            // receives the raw message.
                            recordingController.handleMessage(json);
                        }
                    }
                } else if (group.equalsIgnoreCase("camera_request")) {
                    String userId = json.get("k").getAsString();
                    dispatchEvent("EVENT_CAMERA_REQUEST_ADD", userId);
                } else if (group.equalsIgnoreCase("microphone_request")) {
                    String userId = json.get("k").getAsString();
                    dispatchEvent("EVENT_MICROPHONE_REQUEST_ADD", userId);
                } else if (group.equalsIgnoreCase("meeting_share")) {
                    if (shareController != null) {
                        shareController.handleShareMessage(json);
                    }
                } else if (group.equalsIgnoreCase("meeting_chat_info")) {
                    if (chatController != null) {
                        JsonObject jsonObject = json.getAsJsonObject("v");
                        AMChatMessageInfo amChatMessageInfo = new Gson().fromJson(jsonObject, AMChatMessageInfo.class);
                        AMChatMessageInfo messageItem = null;
                        // A message whose localId is already in the controller's list is reported
                        // as an update and dropped from the list. Any other message is reported as
                        // a new chat item.
                        for (AMChatMessageInfo amChatMessageInfoItem : chatController.messages) {
                            if (amChatMessageInfoItem.getLocalId().equalsIgnoreCase(amChatMessageInfo.getLocalId())) {
                                messageItem = amChatMessageInfoItem;
                                break;
                            }
                        }
                        if (messageItem != null) {
                            chatController.dispatchEvent("EVENT_CHAT_UPDATE", amChatMessageInfo);
                            chatController.messages.remove(messageItem);
                        } else {
                            chatController.dispatchEvent("EVENT_CHAT_ADD", amChatMessageInfo);
                        }
                    }
                } else if (otDataController != null) {
                    FileLogger.getInstance().logEvent("IInMeetingOTDataController", "sendMessage", "onReceiveMessage=");
                    otDataController.handler.post(new OtDataMessageTask(otDataController, json));
                }
            } else if (op.equalsIgnoreCase("del")) {
               String group = json.get("g").getAsString();
               String userId = json.get("k").getAsString();
                // A deleted user record produces a leave notification for other users only. The
                // stream entry is not removed here.
                if (group.equalsIgnoreCase("meeting_user")) {
                    RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
                    if (!userId.equalsIgnoreCase(AppConfig.getInstance().userId) && streamManager.listener != null) {
                        streamManager.listener.onLeaveChannel(userId);
                    }
                } else if (group.equalsIgnoreCase("meeting_info")) {
                    // Every meeting_info delete is passed to the recording controller, whatever
                    // the key.
                    if (recordingController != null) {
                        recordingController.handleMessage(json);
                    }
                } else if (group.equalsIgnoreCase("camera_request")) {

                    dispatchEvent("EVENT_CAMERA_REQUEST_DEL", userId);
                } else if (group.equalsIgnoreCase("microphone_request")) {

                    dispatchEvent("EVENT_MICROPHONE_REQUEST_DEL", userId);
                } else if (group.equalsIgnoreCase("meeting_share")) {
                    if (shareController != null) {
                        shareController.handleShareMessage(json);
                    }
                } else if (otDataController != null) {

                    FileLogger.getInstance().logEvent("IInMeetingOTDataController", "sendMessage", "onReceiveMessage=");
                    otDataController.handler.post(new OtDataMessageTask(otDataController, json));
                }
            }
        }
    }


    /**
     * Teardown order: cancel the join timeout, reset share state, release the engine, leave the
     * meeting, and only then stop receiving engine callbacks. Controllers are kept, but their
     * listeners are cleared, as are this service's listeners and the chat message list.
     */
    final public void clearMeeting() {

        FileLogger.getInstance().logEvent("IInMeetingService", "meetingClear", "");
        timeoutHandler.removeMessages(0);

        ShareState.getInstance().reset();
        RtcEngineHolder.getInstance().release();
        MeetingClient.getInstance().leaveMeeting();

        RtcEventDispatcher rtcEventDispatcher = RtcEngineHolder.getInstance().getEventDispatcher();
        rtcEventDispatcher.lock.lock();
        rtcEventDispatcher.listeners.remove(this);
        rtcEventDispatcher.lock.unlock();
        // After this, getCurrentMeetingID and getCurrentChannelID return null until the next join
        // sets them.
        AppConfig.getInstance().meetingId = null;
        AppConfig.getInstance().channelId = null;
        AppConfig.getInstance().audioScenario = 0;
        listeners.clear();

        if (shareController != null) {
            // Any running screen share is stopped before its listeners are cleared, so share
            // listeners can still hear about the stop.
            shareController.stopShareScreen();
            shareController.listeners.clear();
        }
        if (otDataController != null) {
            otDataController.listeners.clear();
        }
        if (chatController != null) {
            chatController.messages.clear();
        }

        if (recordingController != null) {
            recordingController.listeners.clear();
        }

        if(audioController!=null){
            audioController.listeners.clear();
        }
    }

    public MeetingService() {
        listeners = new ListenerList();
        // RemoteStreamManager's stream callbacks are turned into service events. onMySelfJoin is
        // what cancels the join timeout armed by connect.
        RemoteStreamManager.getInstance().setListener(new RemoteStreamListener() {
            @Override
            public void onJoinChannel(String id) {
                dispatchEvent("EVENT_USER_LOAD_DATA", id);
            }

            @Override
            public void onLeaveChannel(String id) {
                dispatchEvent("EVENT_USER_REMOVE_DATA", id);
            }

            @Override
            public void onMySelfJoin(String id) {
                timeoutHandler.removeMessages(0);
                dispatchEvent("EVENT_MY_SELF_JOIN", id);
            }

            @Override
            public void onOtherUserLeave(String id) {
                dispatchEvent("EVENT_OTHER_USER_LEAVE", id);
            }

        });
        ConnectionWatchdog.getInstance().setListener(this);
        // The field assignment replaces any earlier value, so if several services are built, the
        // most recent one is MeetingClient's listener.
        MeetingClient.getInstance().listener = this;
    }

    @Override
    final public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {
        FileLogger.getInstance().logEvent("IInMeetingService", "onLocalVideoStateChanged", "source=" + source + " state=" + state + " error=" + error);

        // Camera state 1 is ignored. State 2 reports the local user's first video frame. Every
        // state other than 1, including 2, sets cameraSwitching.
        if (source.equals(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY)) {
            if (state == 1) {
                return;
            }
            if (state == 2) {

                dispatchEvent("EVENT_ON_FIRST_VIDEO_DECIDE", AppConfig.getInstance().userId);

            }
            AppConfig.getInstance().cameraSwitching = true;
        } else if (source.equals(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY)) {

            // For the screen source, any error ends the share attempt: share state is reset and
            // the failure code goes to the share controller.
            if (error != 0) {
                ShareState.getInstance().reset();
                if (shareController != null) {
                    shareController.notifyShareScreenFailure(error);
                }
            } else if (state == 2) {

                // When capture starts while another user already owns the share, the local attempt
                // is cancelled with the screen-sharing error. When the existing share is the local
                // user's, nothing is done.
                if (MeetingClient.getInstance().getShareInfo() != null) {

                    if (!MeetingClient.getInstance().getShareInfo().getUserid().equalsIgnoreCase(AppConfig.getInstance().userId)) {

                        ShareState.getInstance().reset();
                        if (shareController != null) {
                            shareController.notifyShareScreenFailure(AgoraMeetingError.AGORA_MEETING_ERROR_SCREEN_SHARING);
                        }
                    }
                } else {
                    if (shareController != null) {
                        FileLogger.getInstance().logEvent("InMeetingShareController", "realShareScreenContent", "");
                        // With no share in progress, the local share is announced as a "join"
                        // entry carrying the current display width and height, type "screen" and
                        // window "0".
                        AMShareInfo shareInfo = new AMShareInfo();
                        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
                        shareInfo.setHeight(metrics.heightPixels);
                        shareInfo.setWidth(metrics.widthPixels);
                        shareInfo.setName("");
                        shareInfo.setUserid(AppConfig.getInstance().userId);
                        shareInfo.setType("screen");
                        shareInfo.setWindowid("0");
                        MeetingClient meetingClient = MeetingClient.getInstance();
                        Gson gson = new Gson();
                        // The Gson round trip turns the share info object into the JsonObject form
                        // that setDataValueJson takes.
                        meetingClient.setDataValueJson("meeting_share", "join", gson.fromJson(gson.toJson(shareInfo), JsonObject.class));
                    }
                }

            }
        }
    }

    @Override
    final public void onError(int err) {
        FileLogger.getInstance().logEvent("IInMeetingService", "onError", "err=" + err);
        // The engine error code is carried as a string and parsed back into an int in
        // dispatchEvent.
        dispatchEvent("EVENT_ON_ERROR", "", err + "", "");
    }

    @Override
    final public void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState) {
        FileLogger.getInstance().logEvent("IInMeetingService", "onVideoSubscribeStateChanged",
                "channel=" + channel + " uid=" + uid + " oldState=" + oldState + " newState=" + newState + " elapseSinceLastState=" + elapseSinceLastState);

        // The new subscribe state is stored on the stream. At state 3 the stored stream type is
        // applied again, unless it is -1, which the check treats as no preference.
        RemoteStreamState streamState = RemoteStreamManager.getInstance().getState(uid);
        streamState.subscribeState = newState;
        if (newState == 3 && streamState.streamType != -1) {
            RtcEngine rtcEngine = RtcEngineHolder.getInstance().rtcEngine;
            if (rtcEngine != null) {
                rtcEngine.setRemoteVideoStreamType(streamState.uid, streamState.streamType);
            }
        }


        String userId = MeetingClient.getInstance().getUserIdByAgoraId(uid);
        // Only uids that map to a meeting user are reported, with old and new states as strings
        // parsed back in dispatchEvent.
        if (userId != null) {
            dispatchEvent("EVENT_VIDEO_SUBSCRIBE_STATE_CHANGE", userId, oldState + "", newState + "");
        }
    }

    @Override
    final public void onJoinChannelSuccess(String channel, int uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "onJoinChannelSuccess",
                "channel=" + channel + " uid=" + uid);
        RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
        AMMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByAgoraId(uid);
        if (userInfo == null) {
            // The main connection joins as the local user, whose own record may not be back yet.
            userInfo = getUserInfoById(AppConfig.getInstance().userId);
        }
        // The fallback record always holds the local user id, so the self-join event fires as long
        // as that id is non-empty and a stream listener is set.
        if (!TextUtils.isEmpty(userInfo.getUserid()) && streamManager.listener != null) {
            streamManager.listener.onMySelfJoin(userInfo.getUserid());
        }
    }

    @Override
    final public void onChannelLeft() {

    }

    @Override
    final public void onUserOffline(int uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "onUserOffline", " uid=" + uid);
        RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
        // The stream is marked as left first. A uid that belongs to a screen share is not reported
        // as a user leaving; only a regular user uid triggers onOtherUserLeave.
        streamManager.getState(uid).setJoined(false);
        AMMeetingUserInfo shareUserInfo = MeetingClient.getInstance().getUserByShareId(uid);
        if (shareUserInfo != null) {
            if (streamManager.callback != null) {
                shareUserInfo.getUserid();
            }
        } else {
            AMMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByAgoraId(uid);
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserid()) && streamManager.listener != null) {
                streamManager.listener.onOtherUserLeave(userInfo.getUserid());
            }
        }
    }

    @Override
    final public void onUserJoined(int uid) {
        FileLogger.getInstance().logEvent("IInMeetingService", "onUserJoined", " uid=" + uid);
        RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
        // The local user's own share connection is skipped. Every other uid gets a fresh observer
        // and is marked joined, replacing any earlier observer.
        if (uid != AppConfig.getInstance().agoraShareUserId) {
            RemoteStreamState streamState = streamManager.getState(uid);
            streamState.observer = new RemoteStreamObserver(streamManager);
            streamState.setJoined(true);
            AMMeetingUserInfo shareUserInfo = MeetingClient.getInstance().getUserByShareId(uid);
            // When the uid is someone's share stream, that user's id is recorded on the share
            // controller as the share it is waiting for.
            if (shareUserInfo != null && shareController != null) {
                shareController.waitingJoinUserId = shareUserInfo.getUserid();
            }
        }
    }

    @Override
    final public void onRejoinStart() {

    }

    @Override
    final public void onRejoinSuccess() {

    }

    @Override
    final public void onRejoinFailure() {

    }

    @Override
    final public void onConnectionError(int disconnectedUser) {

        if (disconnectedUser == 0) {
            String disUserId = AppConfig.getInstance().userId;

        } else {

            String disUserId = MeetingClient.getInstance().getUserIdByAgoraId(disconnectedUser);

        }

    }

    @Override
    final public void onTokenPrivilegeWillExpire() {

    }

    @Override
    final public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers) {
        // uid 0 is the local user. Only entries with positive volume produce events, and remote
        // uids that map to no user are dropped.
        for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers) {
            if (speaker.uid == 0) {
                if (speaker.volume > 0) {
                    dispatchEvent("EVENT_MEETING_MYSELF_SPEAK", "", speaker.volume + "", "");
                }

            } else {
                if (speaker.volume > 0) {

                    String userId = MeetingClient.getInstance().getUserIdByAgoraId(speaker.uid);
                    if (userId != null && !TextUtils.isEmpty(userId)) {
                        dispatchEvent("EVENT_MEETING_OTHER_SPEAK", userId, speaker.volume + "", "");
                    }
                }
            }
        }
    }

    @Override
    final public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        // The local user is uid 0. Both qualities travel packed as "tx-rx"; for example 1 and 3
        // become "1-3" and are split back in dispatchEvent.
        String userId = uid == 0 ? AppConfig.getInstance().userId : MeetingClient.getInstance().getUserIdByAgoraId(uid);
        if (userId != null) {
            dispatchEvent("EVENT_MEETING_NETWORK_QUALITY", userId, txQuality + "-" + rxQuality, "");
        }
    }

    @Override
    final public void onFirstRemoteVideoDecoded(int uid, int state) {
        // Only state 1 counts as a first decoded frame here, and only for uids that map to a
        // meeting user.
        if (state == 1) {
            String userId = MeetingClient.getInstance().getUserIdByAgoraId(uid);
            if (userId != null) {
                dispatchEvent("EVENT_ON_FIRST_VIDEO_DECIDE", userId);
            }
        }
    }

    /**
     * The shorter overloads fill the missing fields with empty strings. Tags whose callbacks parse
     * value must therefore use the four-argument form.
     */
    final public void dispatchEvent(String tag) {
        dispatchEvent(tag, "", "", "");
    }

    final public void dispatchEvent(String tag, String uid) {
        dispatchEvent(tag, uid, "", "");
    }

    final public void dispatchEvent(String tag, String uid, String value, String reason) {

        // Logging happens on the caller's thread. The callbacks run later, in order, on the main
        // looper.
        FileLogger.getInstance().logEvent("IInMeetingService", "sendMessage", "tag=" + tag + " uid=" + uid + " value=" + value + " reason=" + reason);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop works on a snapshot, so listeners may add or remove listeners inside a
                // callback without disturbing this dispatch.
                BaseListener[] callbacks = listeners.toArray();
                for (int i = 0; i < callbacks.length; i++) {
                    IInMeetingServiceListener callback = (IInMeetingServiceListener) callbacks[i];
                    switch (tag) {
                        case "EVENT_LEAVE_BY_NETWORK":
                            // Rejoin parameters are rebuilt from AppConfig for each listener, so
                            // any listener can rejoin with the same channel, devices, password,
                            // nickname and avatar. The value is the numeric reason.
                            AgoraMeetingJoinMeetingParams joinMeetingParams = new AgoraMeetingJoinMeetingParams();
                            joinMeetingParams.channelId = AppConfig.getInstance().channelId;
                            joinMeetingParams.microphone = AppConfig.getInstance().microphoneOn;
                            joinMeetingParams.camera = AppConfig.getInstance().cameraOn;
                            joinMeetingParams.speaker = AppConfig.getInstance().defaultSpeaker;
                            joinMeetingParams.password = AppConfig.getInstance().password;
                            joinMeetingParams.nickname = AppConfig.getInstance().nickname;
                            joinMeetingParams.avatar = AppConfig.getInstance().avatar;

                            callback.onMeetingLeaveByNetwork(Integer.valueOf(value),joinMeetingParams);
                            break;
                        case "EVENT_FORCE_LEAVE":
                            callback.onMeetingForceLeave();
                            break;
                        case "EVENT_MEETING_END":
                            callback.onMeetingEnd();
                            break;
                        case "EVENT_CAMERA_REQUEST_ADD":
                            callback.onMeetingAddCameraRequest(uid);
                            break;
                        case "EVENT_CAMERA_REQUEST_DEL":
                            callback.onMeetingDeleteCameraRequest(uid);
                            break;
                        case "EVENT_MICROPHONE_REQUEST_ADD":
                            callback.onMeetingAddMicrophoneRequest(uid);
                            break;
                        case "EVENT_MICROPHONE_REQUEST_DEL":
                            callback.onMeetingDeleteMicrophoneRequest(uid);
                            break;
                        case "EVENT_USER_JOIN":
                            callback.onMeetingUserJoin(uid);
                            break;
                        case "EVENT_USER_LOAD_DATA":
                            callback.onMeetingUserLoadData(uid);
                            break;
                        case "EVENT_USER_REMOVE_DATA":
                            callback.onMeetingUserRemoveData(uid);
                            break;
                        case "EVENT_USER_VIDEO_CHANGE":
                            callback.onMeetingUserCameraChange(uid, value, reason);
                            break;
                        case "EVENT_USER_AUDIO_CHANGE":
                            callback.onMeetingUserMicrophoneChange(uid, value, reason);
                            break;
                        case "EVENT_USER_RAISEHAND_CHANGE":
                            callback.onMeetingUserRaiseHandChange(uid, value);
                            break;
                        case "EVENT_USER_RESERVED_CHANGE":
                            callback.onMeetingUserReservedChange(uid, value);
                            break;
                        case "EVENT_USER_NICKNAME_CHANGE":
                            callback.onMeetingUserNickNameChange(uid, value, reason);
                            break;
                        case "EVENT_USER_AVATAR_CHANGE":
                            callback.onMeetingUserAvatarChange(uid, value, reason);
                            break;
                        case "EVENT_MEETING_PERMISSION_CAMERA_CHANGE":
                            callback.onMeetingPermissionCameraChange(value);
                            break;
                        case "EVENT_MEETING_PERMISSION_MICROPHONE_CHANGE":
                            callback.onMeetingPermissionMicrophoneChange(value);
                            break;

                        case "EVENT_MEETING_PERMISSION_CHANGENAME_CHANGE":
                            callback.onMeetingPermissionNickNameChange(value);
                            break;
                        case "EVENT_MEETING_PERMISSION_RAISEHAND_CHANGE":
                            callback.onMeetingPermissionRaiseHandChange(value);
                            break;
                        case "EVENT_MEETING_PERMISSION_SHARE_CHANGE":
                            callback.onMeetingPermissionMuteAttendeesUponEntryChange(value);
                            break;
                        case "EVENT_MEETING_PERMISSION_LOCK_CHANGE":
                            callback.onMeetingLockMeetingChange(value);
                            break;
                        case "EVENT_MEETING_EXTATTR_PERMISSION_CHANGE":
                            // The packed "old-new" string is split, and the callback receives the
                            // new value before the old one.
                            callback.onMeetingExtattrPermissionChange(uid, value.split("-")[1], value.split("-")[0]);
                            break;
                        case "EVENT_MEETING_MYSELF_SPEAK":
                            callback.onMeetingMyselfSpeak(Integer.valueOf(value));
                            break;
                        case "EVENT_MEETING_OTHER_SPEAK":
                            callback.onMeetingOtherUserSpeak(Integer.valueOf(value), uid);
                            break;
                        case "EVENT_MEETING_UNMUTE_ALL":
                            callback.onMeetingUnMuteAll();
                            break;
                        case "EVENT_MEETING_MUTE_ALL":
                            callback.onMeetingMuteAll();
                            break;
                        case "EVENT_MEETING_ACTING_HOST_CHANGE":
                            callback.onMeetingActingHostChange(uid, value, reason);
                            break;
                        case "EVENT_MEETING_ADD_CO_HOST":
                            callback.onMeetingAddCoHost(uid, reason);
                            break;
                        case "EVENT_MEETING_REMOVE_CO_HOST":
                            callback.onMeetingRemoveCoHost(uid, reason);
                            break;
                        case "EVENT_MY_SELF_JOIN":
                            callback.onMeetingMySelfJoin(uid);
                            break;
                        case "EVENT_OTHER_USER_LEAVE":
                            callback.onMeetingOtherUserLeave(uid);
                            break;
                        case "EVENT_CONNECT_SUCCESS":
                            callback.onMeetingConnectSuccess();
                            break;
                        case "EVENT_CONNECT_FAILURE":

                            // Failure values are always numeric strings: -1 for engine init, the
                            // join return code, or the HTTP error.
                            callback.onMeetingConnectFailure(Integer.valueOf(value));
                            break;
                        case "EVENT_ON_RELOAD_DATA":
                            callback.onReLoadData();
                            break;
                        case "EVENT_ON_LOST_CONNECT":
                            callback.onLostConnect();
                            break;
                        case "EVENT_JOIN_CHANNEL_TIMEOUT":
                            callback.onJoinChannelTimeout();
                            break;
                        case "EVENT_ON_RECONNECT":
                            callback.onReConnect();
                            break;
                        case "EVENT_ON_ERROR":
                            callback.onRTCDidOccurError(Integer.parseInt(value));
                            break;
                        case "EVENT_VIDEO_SUBSCRIBE_STATE_CHANGE":
                            // For this tag, value holds the old state and reason holds the new
                            // one.
                            callback.onVideoSubscribeStateChanged(uid,Integer.parseInt(value), Integer.parseInt(reason));
                            break;
                        case "EVENT_ON_FIRST_VIDEO_DECIDE":
                            callback.onFirstVideoDecoded(uid);
                            break;
                        case "EVENT_MEETING_NETWORK_QUALITY":
                            callback.onNetworkQuality(uid,Integer.valueOf(value.split("-")[0]), Integer.valueOf(value.split("-")[1]));
                            break;
                        case "EVENT_ASK_OPEN_CAMERA":
                            callback.onAskOpenCamera();
                            break;
                        case "EVENT_ASK_OPEN_MICROPHONE":
                            callback.onAskOpenMicrophone();
                            break;
                        case "EVENT_APPLY_OPEN_CAMERA":
                            callback.onApplyOpenCameraResult(value);
                            break;
                        case "EVENT_APPLY_OPEN_MICROPHONE":
                            callback.onApplyOpenMicrophoneResult(value);
                            break;
                        case "EVENT_MEETING_PERMISSION_OPEN_MICROPHONE_AND_CAMERA":
                            callback.onAskPermissionOpenMicrophoneAndCamera();
                            break;
                        case "EVENT_MEETING_PERMISSION_OPEN_CAMERA":
                            callback.onAskPermissionOpenCamera();
                            break;
                        case "EVENT_MEETING_PERMISSION_OPEN_MICROPHONE":
                            callback.onAskPermissionOpenMicrophone();
                            break;
                    }
                }

                // The meeting is cleared only after every listener has received the leave or end
                // event, and it is cleared even when no listeners are registered.
                if (tag.equalsIgnoreCase("EVENT_LEAVE_BY_NETWORK") || tag.equalsIgnoreCase("EVENT_FORCE_LEAVE") || tag.equalsIgnoreCase("EVENT_MEETING_END")) {
                    clearMeeting();
                }
            }
        });
    }

}
