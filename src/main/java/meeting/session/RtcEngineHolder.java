/*
 * Owns the process's RTC engine and the settings that outlive it: the beauty and virtual
 * background effects, the encoder configuration and the private deployment. The engine is made by
 * init (or prepare) with the event dispatcher as its handler, and destroyed by release.
 */
package meeting.session;

import android.content.Context;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingAgoraParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingVideoParams;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;

import io.agora.rtc2.Constants;
import io.agora.rtc2.LocalAccessPointConfiguration;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;

import config.AppConfig;
import logging.FileLogger;
import rtc.RtcEventDispatcher;

/**
 * Singleton whose fields are public and are read and written by other classes directly; the effect
 * setters store their settings even when no engine exists and pass them to the engine only when
 * one does.
 */
public final class RtcEngineHolder {
    private static RtcEngineHolder instance;

    /**
     * Null before init and after release; each method here that calls the engine checks it for
     * null first and then does nothing or returns -1 or false.
     */
    public RtcEngine rtcEngine;
    /**
     * Made once with the holder and given to every engine that init creates, so the same handler
     * object serves each engine made after a release.
     */
    public final RtcEventDispatcher eventDispatcher = new RtcEventDispatcher();
    /**
     * When true, agoraParams must be set before init, since init reads the address list and domain
     * name from it.
     */
    public boolean privateAgora = false;
    public AgoraMeetingAgoraParams agoraParams;
    public boolean beautyEnabled = false;
    public BeautyOptions beautyOptions = new BeautyOptions();
    public boolean virtualBackgroundEnabled = false;
    public VirtualBackgroundSource virtualBackgroundSource = new VirtualBackgroundSource();
    /**
     * Null until setupEncoderConfig builds it, and kept after that.
     */
    public VideoEncoderConfiguration encoderConfig;
    public InMeetingUserInfo localUser;
    public String localUserId;

    public static synchronized RtcEngineHolder getInstance() {
        if (instance == null) {
            instance = new RtcEngineHolder();
        }
        return instance;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public RtcEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Synchronized with release; returns at once when an engine exists, so a second call ignores
     * its context. A failure of RtcEngine.create reaches the caller, and the field is assigned
     * only after the access point is set.
     */
    public synchronized void init(Context context) throws Exception {
        if (rtcEngine != null) {
            return;
        }
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = context;
        config.mAppId = AppConfig.getInstance().appId;
        config.mEventHandler = eventDispatcher;
        RtcEngine engine = RtcEngine.create(config);
        if (privateAgora) {
            LocalAccessPointConfiguration accessPoint = new LocalAccessPointConfiguration();
            accessPoint.ipList = agoraParams.getIpList();
            accessPoint.verifyDomainName = agoraParams.getVerifyDomainName();
            engine.setLocalAccessPoint(accessPoint);
        }
        rtcEngine = engine;
    }

    /**
     * Logs an init failure instead of throwing and leaves rtcEngine null, so later calls find no
     * engine.
     */
    public void prepare() {
        try {
            init(AppConfig.getInstance().context);
        } catch (Exception e) {
            FileLogger.getInstance().logException("prepare " + e, "RtcEngineHolder");
        }
    }

    /**
     * Does nothing before init; turns on the speaking reports before video and audio.
     */
    public void start() {
        if (rtcEngine != null) {
            setupEngineDefaults();
            rtcEngine.enableVideo();
            rtcEngine.enableAudio();
        }
    }

    /**
     * release runs even when no engine exists, where it does nothing.
     */
    public void stop() {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
        release();
    }

    public synchronized void release() {
        if (rtcEngine != null) {
            // RtcEngine.destroy is static and takes no instance; clearing the field lets the next
            // init create a new engine.
            RtcEngine.destroy();
            rtcEngine = null;
        }
    }

    /**
     * Flips AppConfig.frontCamera when the engine switched.
     */
    public int switchCamera() {
        if (rtcEngine == null) {
            return -1;
        }
        int ret = rtcEngine.switchCamera();
        // Flipped only on a return of 0, so a failed switch leaves the flag as it was.
        if (ret == 0) {
            AppConfig.getInstance().frontCamera = !AppConfig.getInstance().frontCamera;
        }
        return ret;
    }

    public void setBeautyOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        beautyOptions = options;
        if (rtcEngine != null) {
            rtcEngine.setBeautyEffectOptions(enabled, options);
        }
    }

    public void setVirtualBackground(boolean enabled, VirtualBackgroundSource source) {
        virtualBackgroundEnabled = enabled;
        virtualBackgroundSource = source;
        if (rtcEngine != null) {
            // A new SegmentationProperty with its default values is passed on every call.
            rtcEngine.enableVirtualBackground(enabled, source, new SegmentationProperty());
        }
    }

    /**
     * Builds the encoder configuration from AppConfig's video parameters unless one is set.
     */
    public void setupEncoderConfig() {
        // Only the first call builds it, so a later change to videoParams is not applied until
        // encoderConfig is set back to null. For example a width of 640, a height of 360 and a
        // frame rate of 15 give 640x360 at 15 fps, bitrate 0 and adaptive orientation.
        if (encoderConfig == null) {
            AgoraMeetingVideoParams params = AppConfig.getInstance().videoParams;
            if (params == null) {
                params = new AgoraMeetingVideoParams();
            }
            encoderConfig = new VideoEncoderConfiguration(
                    new VideoEncoderConfiguration.VideoDimensions(params.getWidth(), params.getHeight()),
                    params.getFrameRate(), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        }
    }

    /**
     * Speaking reports, which the in-meeting service turns into speak events.
     */
    public void setupEngineDefaults() {
        if (rtcEngine != null) {
            // Reports every 500 ms with a smoothing factor of 3 and no local voice activity
            // detection.
            rtcEngine.enableAudioVolumeIndication(500, 3, false);
        }
    }

    /**
     * The dual stream, so that members can pick a remote stream type.
     */
    public void applyDefaultEngineSetup() {
        if (rtcEngine != null) {
            rtcEngine.enableDualStreamMode(true);
        }
    }

    public int setAudioScenario(int scenario) {
        // Returns -1 without an engine, otherwise the engine's own result.
        return rtcEngine != null ? rtcEngine.setAudioScenario(scenario) : -1;
    }

    /**
     * Binds the view to the own camera, or to the user's camera or screen stream; false without an
     * engine or for a user not in the meeting.
     */
    public boolean prepareVideo(String userId, SurfaceView view, boolean isShare, int renderMode, int mirrorMode) {
        if (rtcEngine == null) {
            return false;
        }
        // The id comparison ignores case; a share request for the own id goes on to the remote
        // path below and uses the own share uid.
        if (!isShare && userId.equalsIgnoreCase(AppConfig.getInstance().userId)) {
            VideoCanvas canvas = new VideoCanvas(view, renderMode, 0);
            canvas.mirrorMode = mirrorMode;
            rtcEngine.setupLocalVideo(canvas);
            return true;
        }
        InMeetingUserInfo user = MeetingClient.getInstance().getUserByUserId(userId);
        if (user == null) {
            return false;
        }
        // For example, with agoraUserId 1001 and agoraShareUserId 2001, isShare true binds the
        // view to uid 2001 and false binds it to 1001.
        VideoCanvas canvas = new VideoCanvas(view, renderMode, isShare ? user.getAgoraShareUserId() : user.getAgoraUserId());
        canvas.mirrorMode = mirrorMode;
        rtcEngine.setupRemoteVideo(canvas);
        return true;
    }

    public void removeVideo(SurfaceView view, String userId) {
        if (rtcEngine == null) {
            return;
        }
        // An empty user id names the current sharer's screen stream.
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        boolean share = userId.isEmpty() && shareInfo != null;
        boolean local = !share && userId.equalsIgnoreCase(AppConfig.getInstance().userId);
        InMeetingUserInfo user = MeetingClient.getInstance().getUserByUserId(share ? shareInfo.getUserid() : userId);
        // Traces: id "" while u1 shares gives share true, local false and u1's share uid; the own
        // id gives a local canvas with uid 0; an unknown id gives a remote canvas with uid 0.
        int uid = user == null || local ? 0 : share ? user.getAgoraShareUserId() : user.getAgoraUserId();
        VideoCanvas canvas = new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, uid);
        canvas.setupMode = 2;
        if (local) {
            rtcEngine.setupLocalVideo(canvas);
        } else {
            rtcEngine.setupRemoteVideo(canvas);
        }
    }

    /**
     * Stores both values as given, with no check that the user matches the id.
     */
    public void setLocalUser(InMeetingUserInfo user, String userId) {
        this.localUser = user;
        this.localUserId = userId;
    }
}
