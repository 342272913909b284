/*
 * Handles the local camera and remote video for a meeting. Turning the camera on or off goes
 * through the engine's enableLocalVideo, with the result mirrored in AppConfig and reported to
 * MeetingClient. The controller also switches cameras, sets the encoder configuration, and records
 * per-user remote mute state and stream type in RemoteStreamManager, keyed by the Agora uid looked
 * up from MeetingClient.
 */
package app.meeting;

import android.Manifest;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import logging.FileLogger;
import config.AppConfig;
import meeting.session.MeetingClient;
import meeting.session.RtcEngineHolder;
import stream.RemoteStreamManager;
import stream.RemoteStreamState;
import util.PermissionChecker;

public final class InMeetingVideoController implements IInMeetingVideoController {
    private static final String TAG = "IInMeetingVideoController";

    @Override
    public final int switchOpenCamera() {
        FileLogger.getInstance().logEvent(TAG, "switchOpenCamera", "");

        // Toggles by asking for the opposite of the cameraOn flag currently held in AppConfig.
        return openCamera(!AppConfig.getInstance().cameraOn);
    }

    @Override
    public final int openCamera(boolean open) {

        // Treated as the user's own request: there is no force, and the reason is "myself".
        return openCamera(open, false, "myself");
    }

    /**
     * Open or close camera.
     *
     * @param open true: open, false: close
     * @param fromHost true when the change is requested by the host
     * @return 0: Success
     *         !0: Failure
     */
    @Override
    public final int openCamera(boolean open, boolean fromHost) {

        // A host request maps to bForce true with the reason "host_to_me", which skips the
        // allow-camera check.
        if (fromHost) {
            return openCamera(open, true, "host_to_me");
        } else {
            return openCamera(open, false, "myself");
        }

    }

    /**
     * Open or close camera.
     *
     * @param open true: open, false: close
     * @param bForce skip the check whether the camera is allowed
     * @param reason the reason for the change
     * @return 0: Success
     *         !0: Failure
     */
    @Override
    public final int openCamera(boolean open, boolean bForce, String reason) {
        // Returns 0 if the camera is already in the requested state (no engine call), -11 if
        // cameraSwitching is false, -3 if opening is not allowed, -7 from the permission check, -1
        // with no engine, and otherwise the engine's result.
        FileLogger.getInstance().logEvent(TAG, "openCamera", "open=" + open + " fromHost=" + bForce + " reason=" + reason);

        int ret = -1;

        if (open == AppConfig.getInstance().cameraOn) {
            ret = 0;
        } else if (!AppConfig.getInstance().cameraSwitching) {
            ret = AgoraMeetingError.AGORA_MEETING_ERROR_CAMERA_STARTING;
        } else {
            if (open) {
                // Only opening is checked: a host, or a forced call, bypasses allowCamera. Closing
                // skips both this check and the permission check.
                if (!bForce && !MeetingClient.getInstance().isHost(AppConfig.getInstance().userId) &&
                        !AgoraMeetingEngine.getInstance().getInMeetingService().allowCamera()) {
                    return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
                } else {
                    // Only -7 stops here; any other permission result is overwritten by the engine
                    // call below.
                    if ((ret = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA)) == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {

                        return ret;
                    }
                }
            }

            // The flag is cleared before the engine call, so each change uses it up and later
            // changes return -11 until it is set true again.
            AppConfig.getInstance().cameraSwitching = false;
            RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
            if (engine == null) {
                ret = -1;
            } else {
                ret = engine.enableLocalVideo(open);
            }
            // AppConfig and MeetingClient are updated only when enableLocalVideo returns 0, so a
            // failed call leaves cameraOn as it was.
            if (ret == 0) {
                AppConfig.getInstance().cameraOn = open;

                MeetingClient.getInstance().updateCamera(open, reason);
            }
        }

        return ret;
    }

    @Override
    public final boolean isOpenCamera() {

        return AppConfig.getInstance().cameraOn;
    }


    @Override
    public final int switchCamera() {
        FileLogger.getInstance().logEvent(TAG, "switchCamera", "");
        int ret = -1;

        // Unlike openCamera there is no host bypass here: switching needs allowCamera and then the
        // camera permission.
        if (!AgoraMeetingEngine.getInstance().getInMeetingService().allowCamera()) {
            ret = AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        } else if ((ret = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA)) == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {

            return ret;
        }  else {
            ret = RtcEngineHolder.getInstance().switchCamera();
        }

        return ret;
    }

    @Override
    public final boolean isFrontCamera() {

        return AppConfig.getInstance().frontCamera;
    }

    @Override
    public final void setVideoEncoderConfiguration(VideoEncoderConfiguration.VideoDimensions videoDimension, VideoEncoderConfiguration.FRAME_RATE frameRate) {
        FileLogger.getInstance().logEvent(TAG, "setVideoEncoderConfiguration", "videoDimension=" + videoDimension.toString() + " frameRate=" + frameRate);

        RtcEngineHolder rtcEngineHolder = RtcEngineHolder.getInstance();
        // A bitrate of 0 and adaptive orientation are used; the configuration is stored on the
        // holder even when no engine exists, and applied only if an engine is present.
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(videoDimension, frameRate, 0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        rtcEngineHolder.encoderConfig = configuration;
        RtcEngine engine = rtcEngineHolder.rtcEngine;
        if (engine != null) {
            engine.setVideoEncoderConfiguration(configuration);
        }
    }

    @Override
    public final void muteRemoteVideoStream(String userId, boolean mute) {
        FileLogger.getInstance().logEvent(TAG, "muteRemoteVideoStream", "userId=" + userId + " mute=" + mute);

        // Users unknown to MeetingClient are ignored silently.
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(userId);
        if (userInfo != null) {
            int agoraUserId = userInfo.getAgoraUserId();

            RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
            RemoteStreamState state = streamManager.getState(agoraUserId);
            // muteState 1 means muted and 0 unmuted; repeating the current state does nothing. For
            // example, with state 0 and mute true, the state becomes 1 and the engine is called if
            // the stream is subscribed.
            if ((mute && state.muteState != 1) || (!mute && state.muteState != 0)) {
                state.muteState = mute ? 1 : 0;

                // The wanted state is recorded even when the stream is not subscribed, but the
                // engine is told only for subscribed streams.
                if (state.subscribeState == 3) {
                    RtcEngineHolder rtcEngineHolder = RtcEngineHolder.getInstance();
                    RtcEngine engine = rtcEngineHolder.rtcEngine;
                    if (engine != null) {
                        engine.muteRemoteVideoStream(agoraUserId, mute);
                    }
                }
            }
        }
    }

    @Override
    public final void setRemoteVideoStreamType(String userId, int internalStreamType) {
        FileLogger.getInstance().logEvent(TAG, "setRemoteVideoStreamType", "userId=" + userId + " streamType=" + internalStreamType);

        // The stream type is recorded through the manager under the user's Agora uid; unknown
        // users are ignored.
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserByUserId(userId);
        if (userInfo != null) {
            int agoraUserId = userInfo.getAgoraUserId();
            RemoteStreamManager streamManager = RemoteStreamManager.getInstance();
            streamManager.setStreamType(agoraUserId, internalStreamType);
        }
    }
}
