/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc:full-sdk), whose engine is Android-native code
 * that talks to Agora's cloud and cannot load here. Only the members this library calls, with
 * the SDK's own signatures. The engine keeps what it is told, answers 0, and reports to its
 * handler, on a thread of its own after the call has returned, what a real engine reports.
 */
package io.agora.rtc2;

import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RtcEngine {
    private static RtcEngine engine;

    protected final ExecutorService events = Executors.newSingleThreadExecutor();
    public final RtcEngineConfig config;
    public LocalAccessPointConfiguration localAccessPoint;
    public String channelId;
    public int uid;
    public ChannelMediaOptions options;
    public boolean videoEnabled, audioEnabled, localVideoEnabled, localAudioEnabled = true, localAudioMuted;
    public boolean previewing, screenCapturing, speakerphone, dualStream, beautyEnabled, virtualBackgroundEnabled;
    public VideoEncoderConfiguration encoderConfig;
    public ScreenCaptureParameters screenCaptureParameters;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    public final Map<Integer, Boolean> remoteAudioMuted = new HashMap<>();
    public final Map<Integer, Boolean> remoteVideoMuted = new HashMap<>();
    public final Map<Integer, Integer> remoteStreamTypes = new HashMap<>();
    public final List<String> parameters = new ArrayList<>();
    public BeautyOptions beautyOptions;
    public VirtualBackgroundSource virtualBackgroundSource;
    public int renderMode, mirrorMode, fallbackOption, audioProfile, audioScenario, cameraSwitches, volumeInterval;
    public boolean ainsEnabled;
    public int ainsMode;

    protected RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null || config.mAppId == null || config.mAppId.isEmpty()) {
            throw new IllegalArgumentException("invalid RtcEngineConfig");
        }
        if (engine == null) {
            engine = new RtcEngineEx(config);
        }
        return engine;
    }

    public static synchronized void destroy() {
        if (engine != null) {
            engine.events.shutdown();
            engine = null;
        }
    }

    protected void report(IRtcEngineEventHandler handler, Runnable event) {
        if (handler != null && !events.isShutdown()) {
            events.execute(event);
        }
    }

    public int setLocalAccessPoint(LocalAccessPointConfiguration config) {
        localAccessPoint = config;
        return 0;
    }

    /**
     * The token is ignored, the call always returns 0, and onJoinChannelSuccess is always
     * reported. The real SDK connects to Agora's servers and can return an error code instead.
     */
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        this.channelId = channelId;
        this.uid = uid;
        this.options = options;
        IRtcEngineEventHandler handler = config.mEventHandler;
        report(handler, () -> handler.onJoinChannelSuccess(channelId, uid, 0));
        return 0;
    }

    public int leaveChannel() {
        channelId = null;
        IRtcEngineEventHandler handler = config.mEventHandler;
        report(handler, () -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        IRtcEngineEventHandler handler = config.mEventHandler;
        report(handler, () -> handler.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, enabled ? 2 : 0, 0));
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        remoteAudioMuted.put(uid, muted);
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        remoteVideoMuted.put(uid, muted);
        return 0;
    }

    public int setRemoteVideoStreamType(int uid, int streamType) {
        remoteStreamTypes.put(uid, streamType);
        return 0;
    }

    public int setRemoteSubscribeFallbackOption(int option) {
        fallbackOption = option;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoderConfig = config;
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        dualStream = enabled;
        return 0;
    }

    /**
     * Only the interval is kept: smooth and reportVad are ignored, and no onAudioVolumeIndication
     * is ever reported. The real SDK reports speaker volumes at this interval.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeInterval = interval;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        speakerphone = defaultToSpeaker;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        IRtcEngineEventHandler handler = config.mEventHandler;
        int routing = enabled ? Constants.AUDIO_ROUTE_SPEAKERPHONE : Constants.AUDIO_ROUTE_EARPIECE;
        report(handler, () -> handler.onAudioRouteChanged(routing));
        return 0;
    }

    public int setAudioProfile(int profile) {
        audioProfile = profile;
        return 0;
    }

    public int setAudioScenario(int scenario) {
        audioScenario = scenario;
        return 0;
    }

    public int setAINSMode(boolean enabled, int mode) {
        ainsEnabled = enabled;
        ainsMode = mode;
        return 0;
    }

    public int setParameters(String parameters) {
        this.parameters.add(parameters);
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local.setupMode == 2 ? null : local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        if (remote.setupMode == 2) {
            remoteCanvases.remove(remote.uid);
        } else {
            remoteCanvases.put(remote.uid, remote);
        }
        return 0;
    }

    public int setLocalRenderMode(int renderMode, int mirrorMode) {
        this.renderMode = renderMode;
        this.mirrorMode = mirrorMode;
        return 0;
    }

    /**
     * Only sets a flag and opens no camera, whereas the real SDK starts rendering the local
     * preview.
     */
    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int switchCamera() {
        cameraSwitches++;
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        beautyOptions = options;
        return 0;
    }

    /**
     * segproperty is ignored here, unlike in the real SDK, and no background processing takes
     * place.
     */
    public int enableVirtualBackground(boolean enabled, VirtualBackgroundSource backgroundSource, SegmentationProperty segproperty) {
        virtualBackgroundEnabled = enabled;
        virtualBackgroundSource = backgroundSource;
        return 0;
    }

    public int startScreenCapture(ScreenCaptureParameters screenCaptureParameters) {
        this.screenCaptureParameters = screenCaptureParameters;
        screenCapturing = true;
        IRtcEngineEventHandler handler = config.mEventHandler;
        report(handler, () -> handler.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, 2, 0));
        return 0;
    }

    public int updateScreenCaptureParameters(ScreenCaptureParameters screenCaptureParameters) {
        this.screenCaptureParameters = screenCaptureParameters;
        return 0;
    }

    public int stopScreenCapture() {
        screenCapturing = false;
        IRtcEngineEventHandler handler = config.mEventHandler;
        report(handler, () -> handler.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, 0, 0));
        return 0;
    }
}
