/*
 * Exercises the RTC layer under Robolectric by signing users in through TestEnv and, in most
 * tests, building a meeting in which a second Member connects over the meeting server. Each test
 * drives the public controllers (RTC service, audio, video, share) and then reads the engine held
 * by RtcEngineHolder to check what those calls actually set. The meeting and memberOfBobs helpers
 * set the shared fields service and bob, which tearDown closes and logs out after each test.
 * Engine callbacks are injected by calling RtcEventDispatcher methods directly, which lets tests
 * simulate remote users, errors and state changes.
 */
package app.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.IRTCService;
import com.google.gson.JsonObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.ScreenCaptureParameters;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;

import config.AppConfig;
import meeting.session.MeetingClient;
import meeting.session.RtcEngineHolder;
import rtc.RtcEventDispatcher;
import support.Events;
import support.Member;
import support.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The RTC side: the engine holder, preview, connect, microphone, camera, screen share and the
 * engine's events, over the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcTest {
    /**
     * Turns listener interfaces into recorders: each call is kept in calls as text like
     * "onMeetingMySelfJoin(alice)", which await waits for and assertNo checks against, while
     * onCall runs test code when a call is recorded.
     */
    private final Events events = new Events();
    /**
     * Set by meeting or memberOfBobs; tests that never join a meeting leave it null.
     */
    private IInMeetingService service;
    /**
     * Second participant on its own connection; only some tests create it, hence the null check in
     * tearDown.
     */
    private Member bob;
    /**
     * One view is reused for every canvas check, so assertSame can confirm that the engine holds
     * this exact object.
     */
    private final SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.close();
        }
        // Logout drops the engine (loginStartsRtcAndLogoutStopsIt asserts engine() becomes null),
        // so no engine is left over for the next test.
        TestEnv.logout();
    }

    /**
     * Read fresh on every call, because login, startPreview, stopPreview, release and logout
     * replace or clear the holder's engine and a cached reference would go stale.
     */
    private static RtcEngine engine() {
        return RtcEngineHolder.getInstance().rtcEngine;
    }

    /**
     * alice hosts and bob joins; with connect, alice is in the RTC channel too.
     */
    private void meeting(boolean connect) throws Exception {
        // Returns the channel id that the second member then joins with password pw.
        String channelId = TestEnv.hostMeeting("alice", true, true);
        service = TestEnv.engine().getInMeetingService();
        // Registered before bob joins so that join and self-join events from here on are recorded.
        service.addListener(events.listener(IInMeetingServiceListener.class));
        bob = new Member("bob");
        assertEquals(0, bob.join(channelId, "pw"));
        // Tests start only once the host's own user list includes bob, so lookups by user id such
        // as getUserInfoById("bob") resolve.
        TestEnv.await(() -> service.getInMeetingUserList().contains("bob"));
        if (connect) {
            // connect joins the RTC channel; awaiting the self-join event ensures the engine's
            // channel and uid are set before the test reads them.
            service.connect();
            events.await("onMeetingMySelfJoin(alice)");
        }
    }

    /**
     * bob hosts with the given meeting_info settings; alice joins and connects.
     */
    private void memberOfBobs(String... settings) throws Exception {
        // Settings are key/value pairs taken two at a time, so the array must have even length;
        // for example ("microphone_allow", "off", "camera_allow", "off") sends two commands, at i
        // = 0 and i = 2.
        TestEnv.init();
        bob = new Member("bob");
        String channelId = bob.hostMeeting();
        for (int i = 0; i < settings.length; i += 2) {
            JsonObject command = new JsonObject();
            command.addProperty("group", "meeting_info");
            command.addProperty("key", settings[i]);
            command.addProperty("value", settings[i + 1]);
            bob.command(command);
            // Each put is awaited before the next command and before alice joins, so she enters a
            // meeting whose meeting_info already holds every setting.
            bob.awaitChange("put", "meeting_info", settings[i]);
        }
        // alice logs in only after bob's meeting is configured, then joins with an empty password
        // and both join flags false.
        assertEquals(0, TestEnv.login("alice"));
        assertEquals(0, TestEnv.join(channelId, "", false, false));
        service = TestEnv.engine().getInMeetingService();
        service.addListener(events.listener(IInMeetingServiceListener.class));
        service.connect();
        events.await("onMeetingMySelfJoin(alice)");
    }

    /**
     * Login alone creates the engine with audio and video enabled; logout releases it and leaves
     * the holder empty.
     */
    @Test
    public void loginStartsRtcAndLogoutStopsIt() throws Exception {
        TestEnv.init();
        assertEquals(0, TestEnv.login("carol"));
        assertNotNull(engine());
        assertTrue(engine().videoEnabled && engine().audioEnabled);
        TestEnv.logout();
        assertNull(engine());
    }

    /**
     * Effect choices made while no engine exists are kept and applied once startPreview creates an
     * engine.
     */
    @Test
    public void previewAndEffectsOutsideAMeeting() throws Exception {
        TestEnv.init();
        assertEquals(0, TestEnv.login("alice"));
        IRTCService rtc = TestEnv.engine().getRTCService();
        // Before CAMERA is granted, both startPreview and switchCamera return -7.
        assertEquals(-7, rtc.startPreview());
        assertEquals(-7, rtc.switchCamera());

        TestEnv.grant(Manifest.permission.CAMERA);
        // Outside a meeting, stopPreview releases the engine that login created, so the calls
        // below run with no engine at all.
        rtc.stopPreview();
        assertNull(engine());
        // With no engine there is nothing to bind to, so bindPreview returns false.
        assertFalse(rtc.bindPreview(view));
        VirtualBackgroundSource background = new VirtualBackgroundSource();
        rtc.enableVirtualBackground(true, background);
        rtc.setBeautyEffectOptions(true, new BeautyOptions());
        // The service holds these flags itself and reads them back as true even though no engine
        // has received them.
        assertTrue(rtc.enableVirtualBackground() && rtc.enableBeautyEffect());

        // startPreview builds a new engine and applies the stored effects, passing on the very
        // background object given earlier.
        assertEquals(0, rtc.startPreview());
        assertTrue(engine().previewing && engine().virtualBackgroundEnabled && engine().beautyEnabled);
        assertSame(background, engine().virtualBackgroundSource);
        assertTrue(rtc.bindPreview(view, 1, 2));
        assertSame(view, engine().localCanvas.view);
        // The first argument becomes the engine's render mode, here 2.
        assertEquals(0, rtc.setLocalRenderMode(2, 1));
        assertEquals(2, engine().renderMode);
        // removePreview leaves the engine with no local canvas at all.
        rtc.removePreview(view);
        assertNull(engine().localCanvas);
        rtc.enableBeautyEffect(false);
        assertFalse(engine().beautyEnabled);
        boolean front = AppConfig.getInstance().frontCamera;
        // switchCamera also works in preview and flips the frontCamera flag kept in AppConfig.
        assertEquals(0, rtc.switchCamera());
        assertEquals(!front, AppConfig.getInstance().frontCamera);
        // The dump switch reaches the engine as a raw JSON parameter string.
        assertEquals(0, rtc.setAudioApmDump(true));
        assertTrue(engine().parameters.contains("{\"che.audio.apm_dump\":true}"));
        // A second stopPreview releases the engine again.
        rtc.stopPreview();
        assertNull(engine());
    }

    /**
     * Runs a round with no permissions granted, then a round with all of them, and finally a
     * connect that must fail.
     */
    @Test
    public void connectJoinsTheChannelAfterThePermissionChecks() throws Exception {
        meeting(false);
        // Without permissions, connect first asks for microphone and camera permission, yet it
        // still succeeds and joins the channel.
        service.connect();
        events.await("onAskPermissionOpenMicrophoneAndCamera()");
        events.await("onMeetingConnectSuccess()");
        events.await("onMeetingMySelfJoin(alice)");
        // The engine joins the channel stored in AppConfig with uid 10001, which is the
        // agoraUserId that login gives alice.
        assertEquals(AppConfig.getInstance().channelId, engine().channelId);
        assertEquals(10001, engine().uid);
        // Local audio and video stay disabled, and bob is told that alice's microphone is closed
        // with reason "system".
        assertFalse(engine().localAudioEnabled || engine().localVideoEnabled);
        bob.await(m -> m.toString().contains("\"microphoneReason\":\"system\""));
        assertFalse(service.getInMeetingAudioController().isOpenMicrophone());

        // prepareRtcVideo maps a user id to a canvas: alice's own id sets the local canvas, bob's
        // sets the remote canvas under his agoraUserId, and an unknown id returns false.
        assertTrue(service.prepareRtcVideo(view, "alice"));
        assertSame(view, engine().localCanvas.view);
        assertTrue(service.prepareRtcVideo(view, "bob", 1, 0));
        assertSame(view, engine().remoteCanvases.get(bob.agoraUserId).view);
        assertFalse(service.prepareRtcVideo(view, "nobody"));
        // removeRtcVideo removes bob's entry from the remote canvas map.
        service.removeRtcVideo(view, "bob");
        assertNull(engine().remoteCanvases.get(bob.agoraUserId));
        // Ending the first meeting and clearing the recorded calls keeps its events from
        // satisfying the awaits of the second round.
        TestEnv.logout();
        events.calls.clear();

        // With permissions granted in advance, connect opens the microphone and camera unmuted and
        // never asks for permission.
        TestEnv.grantAll();
        meeting(true);
        assertTrue(engine().localAudioEnabled && engine().localVideoEnabled && !engine().localAudioMuted);
        events.assertNo("onAskPermission");

        // Once the engine is released and AppConfig.appId is emptied, connect reports failure -1
        // instead of joining.
        RtcEngineHolder.getInstance().release();
        AppConfig.getInstance().appId = "";
        service.connect();
        events.await("onMeetingConnectFailure(-1)");
    }

    /**
     * The meeting starts connected but without permissions, so the first attempt to open the
     * microphone fails.
     */
    @Test
    public void microphoneOpensClosesAndFollowsTheHost() throws Exception {
        meeting(true);
        IInMeetingAudioController audio = service.getInMeetingAudioController();
        // Missing permission gives -7, and local audio stays disabled.
        assertEquals(-7, audio.openMicrophone(true));
        assertFalse(engine().localAudioEnabled);
        TestEnv.grantAll();
        // switchOpenMicrophone toggles the closed microphone open, enabling local audio unmuted
        // and reporting reason myself.
        assertEquals(0, audio.switchOpenMicrophone());
        assertTrue(audio.isOpenMicrophone() && engine().localAudioEnabled && !engine().localAudioMuted);
        events.await("onMeetingUserMicrophoneChange(alice, on, myself)");
        // Opening a microphone that is already open still returns 0; closing it sets the engine's
        // local-audio-muted flag.
        assertEquals(0, audio.openMicrophone(true));
        assertEquals(0, audio.openMicrophone(false));
        assertTrue(engine().localAudioMuted);
        // bob must see the microphone off with reason myself; the match also includes the
        // raisehand key that follows, so it depends on the order of keys in the message.
        bob.await(m -> m.toString().contains("\"microphone\":\"off\",\"raisehand\"") && m.toString().contains("\"microphoneReason\":\"myself\""));

        // The audio listener is added only now, so the route events below are the first it
        // records.
        audio.addListener(events.listener(IInMeetingAudioController.InMeetingAudioListener.class));
        audio.changeToSpeaker();
        // Each route change is reported with the device constant chosen, and getAudioOutputRouting
        // returns the last one.
        events.await("onAudioRouteChanged(" + IInMeetingAudioController.AM_AUDIO_DEVICE_SPEAKER + ")");
        audio.changeToReceiver();
        events.await("onAudioRouteChanged(" + IInMeetingAudioController.AM_AUDIO_DEVICE_RECEIVER + ")");
        assertEquals(IInMeetingAudioController.AM_AUDIO_DEVICE_RECEIVER, audio.getAudioOutputRouting());
        // AI noise suppression starts at level 1; level 3 turns it on with engine mode 2, and
        // level 0 turns it off.
        assertEquals(1, audio.getAiNsLevel());
        audio.setAiNsLevel(3);
        assertTrue(engine().ainsEnabled);
        assertEquals(2, engine().ainsMode);
        audio.setAiNsLevel(0);
        assertFalse(engine().ainsEnabled);
        // setAudioScenario stores the scenario in AppConfig and also passes it to the engine,
        // while the profile is checked on the engine only.
        assertEquals(0, audio.setAudioProfile(4));
        assertEquals(4, engine().audioProfile);
        assertEquals(0, audio.setAudioScenario(3));
        assertEquals(3, AppConfig.getInstance().audioScenario);
        assertEquals(3, engine().audioScenario);
    }

    /**
     * All permissions are granted first, so each -3 below comes from the meeting's settings and
     * not from missing permissions.
     */
    @Test
    public void aMemberNeedsTheMeetingsLeaveForMicrophoneAndCamera() throws Exception {
        TestEnv.grantAll();
        // bob's meeting turns microphone_allow and camera_allow off before alice joins.
        memberOfBobs("microphone_allow", "off", "camera_allow", "off");
        IInMeetingAudioController audio = service.getInMeetingAudioController();
        IInMeetingVideoController video = service.getInMeetingVideoController();
        // As a plain member, alice gets -3 for opening the microphone, opening the camera and
        // switching cameras.
        assertEquals(-3, audio.openMicrophone(true));
        assertEquals(-3, video.openCamera(true));
        assertEquals(-3, video.switchCamera());
        // The three-argument call with reason host_to_me opens the microphone even though
        // microphone_allow is off.
        assertEquals(0, audio.openMicrophone(true, true, "host_to_me"));
        assertTrue(audio.isOpenMicrophone());

        // The host mutes alice through a meeting_user command naming her userid and the microphone
        // key.
        JsonObject mute = new JsonObject();
        mute.addProperty("group", "meeting_user");
        mute.addProperty("userid", "alice");
        mute.addProperty("datakey", "microphone");
        mute.addProperty("datavalue", "off");
        bob.command(mute);
        // alice receives the change with reason host_to_me, and her local stream ends up muted.
        events.await("onMeetingUserMicrophoneChange(alice, off, host_to_me)");
        assertFalse(audio.isOpenMicrophone());
        assertTrue(engine().localAudioMuted);
    }

    /**
     * Opening the camera depends on AppConfig.cameraSwitching as well as on permissions.
     */
    @Test
    public void cameraOpensOnceTheEngineIsReady() throws Exception {
        meeting(true);
        IInMeetingVideoController video = service.getInMeetingVideoController();
        // cameraSwitching turns true after connect, but permissions are still missing, so
        // openCamera gives -7.
        TestEnv.await(() -> AppConfig.getInstance().cameraSwitching);
        assertEquals(-7, video.openCamera(true));
        TestEnv.grantAll();
        // Once permission is granted, the camera opens, local video is enabled and the change is
        // reported with reason myself.
        assertEquals(0, video.openCamera(true));
        assertTrue(video.isOpenCamera() && engine().localVideoEnabled);
        events.await("onMeetingUserCameraChange(alice, on, myself)");
        TestEnv.await(() -> AppConfig.getInstance().cameraSwitching);
        // Forcing cameraSwitching to false makes openCamera return -11.
        AppConfig.getInstance().cameraSwitching = false;
        assertEquals(-11, video.openCamera(false));
        // After a local video state event for the primary camera with state 2, switchOpenCamera
        // returns 0 and closes the camera.
        RtcEngineHolder.getInstance().getEventDispatcher().onLocalVideoStateChanged(
                io.agora.rtc2.Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, 2, 0);
        assertEquals(0, video.switchOpenCamera());
        assertFalse(video.isOpenCamera() || engine().localVideoEnabled);
        // Each switchCamera call flips isFrontCamera.
        boolean front = video.isFrontCamera();
        assertEquals(0, video.switchCamera());
        assertEquals(!front, video.isFrontCamera());

        // Dimensions and frame rate pass through to the engine, with FRAME_RATE_FPS_30 arriving as
        // 30.
        video.setVideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(1280, 720),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30);
        assertEquals(1280, engine().encoderConfig.dimensions.width);
        assertEquals(30, engine().encoderConfig.frameRate);

        // Before any subscribe-state event for bob, the mute and stream-type calls leave no mute
        // entry for him on the engine.
        video.muteRemoteVideoStream("bob", true);
        video.setRemoteVideoStreamType("bob", 1);
        assertNull(engine().remoteVideoMuted.get(bob.agoraUserId));
        // After the event (old state 1, new state 3), the stream type 1 requested earlier is on
        // the engine, a later mute call reaches it, and bob's user info records state 3.
        RtcEngineHolder.getInstance().getEventDispatcher().onVideoSubscribeStateChanged(AppConfig.getInstance().channelId, bob.agoraUserId, 1, 3, 0);
        assertEquals(1, (int) engine().remoteStreamTypes.get(bob.agoraUserId));
        video.muteRemoteVideoStream("bob", false);
        assertFalse(engine().remoteVideoMuted.get(bob.agoraUserId));
        assertEquals(3, service.getUserInfoById("bob").getVideoSubscribeState());
    }

    /**
     * Covers a failed start, the share that follows once the token is restored, a normal share by
     * alice and a share started by bob.
     */
    @Test
    public void screenShareStartsStopsAndIsSeenByMembers() throws Exception {
        meeting(true);
        IInMeetingShareController share = service.getInMeetingShareController();
        share.addListener(events.listener(IInMeetingShareController.InMeetingShareListener.class));
        // Stopping when no share is active returns -9.
        assertEquals(-9, share.stopShareScreen());
        // The late listener is added from events.onCall, while a listener call is being recorded,
        // and it must still receive later share events.
        Events late = new Events();
        IInMeetingShareController.InMeetingShareListener lateListener = late.listener(IInMeetingShareController.InMeetingShareListener.class);
        events.onCall = () -> share.addListener(lateListener);

        // With an expired token, the start call returns 0, but failure 1002 follows and no capture
        // runs.
        String token = AppConfig.getInstance().token;
        AppConfig.getInstance().token = "expired";
        assertEquals(0, share.startShareScreenContent(RuntimeEnvironment.getApplication(), new ScreenCaptureParameters(), new ChannelMediaOptions()));
        events.await("onShareScreenFailure(1002)");
        assertFalse(engine().screenCapturing);
        // Once the real token is back, the share becomes active without another start call.
        AppConfig.getInstance().token = token;
        TestEnv.await(share::isSharing);
        assertEquals(0, share.stopShareScreen());
        events.await("onShareScreenEnd(alice)");
        // bob's delete of alice's meeting_share entry confirms that the end reached the server.
        bob.awaitChange("del", "meeting_share", "alice");
        // Clearing all three logs makes the second share's awaits independent of the first.
        events.calls.clear();
        late.calls.clear();
        bob.received.clear();

        assertEquals(0, share.startShareScreenContent(RuntimeEnvironment.getApplication(), new ScreenCaptureParameters(), new ChannelMediaOptions()));
        // A normal start is reported to alice and put in meeting_share for bob, and it opens an
        // engine connection keyed by the channel id and share uid 20001.
        events.await("onShareScreenStartByMySelf()");
        bob.awaitChange("put", "meeting_share", "alice");
        assertTrue(engine().screenCapturing);
        assertTrue(((RtcEngineEx) engine()).connections.containsKey(AppConfig.getInstance().channelId + "/20001"));
        assertTrue(share.isSharing() && share.isShareScreen() && share.isShareMaster());
        // alice is now the owner and current sharer; another start, here with null options,
        // returns -8.
        assertEquals("alice", share.shareScreenUserId());
        assertEquals(-8, share.startShareScreenContent(RuntimeEnvironment.getApplication(), new ScreenCaptureParameters(), null));

        assertEquals(0, share.stopShareScreen());
        events.await("onShareScreenEnd(alice)");
        // late receives the end event as well, so the listener added during dispatch has taken
        // effect.
        late.await("onShareScreenEnd(alice)");
        bob.awaitChange("del", "meeting_share", "alice");
        assertFalse(engine().screenCapturing || share.isSharing());

        // bob's share is simulated in two parts: an RTC user joining with uid bob.agoraUserId +
        // 10000, the same offset as alice's 10001 and 20001, and bob's meeting_share join command
        // of type screen.
        JsonObject bobs = new JsonObject();
        bobs.addProperty("userid", "bob");
        bobs.addProperty("type", "screen");
        JsonObject command = new JsonObject();
        command.addProperty("group", "meeting_share");
        command.addProperty("datakey", "join");
        command.add("datavalue", bobs);
        RtcEngineHolder.getInstance().getEventDispatcher().onUserJoined(bob.agoraUserId + 10000, 0);
        bob.command(command);
        TestEnv.await(share::isSharing);
        events.await("onShareScreenJoinByUser()");
        // The two signals together must fire onShareScreenJoinByUser exactly once.
        assertEquals(1, events.calls.stream().filter("onShareScreenJoinByUser()"::equals).count());
        // alice cannot stop bob's share and gets -10.
        assertEquals(-10, share.stopShareScreen());
        // The share view binds to bob's share uid, and removing it deletes that entry from the
        // remote canvases.
        assertTrue(share.prepareShareScreenVideo(view));
        assertSame(view, engine().remoteCanvases.get(bob.agoraUserId + 10000).view);
        share.removeShareScreenVideo(view);
        assertFalse(engine().remoteCanvases.containsKey(bob.agoraUserId + 10000));
    }

    /**
     * Feeds engine callbacks straight into the dispatcher and checks how uids are turned into user
     * ids on the way to the listeners.
     */
    @Test
    public void engineEventsReachTheListeners() throws Exception {
        meeting(true);
        RtcEventDispatcher dispatcher = RtcEngineHolder.getInstance().getEventDispatcher();
        // In this callback uid 0 stands for the local user, so me (uid left at 0) is reported as
        // onMeetingMyselfSpeak(50), while bob's uid maps to onMeetingOtherUserSpeak(40, bob).
        IRtcEngineEventHandler.AudioVolumeInfo me = new IRtcEngineEventHandler.AudioVolumeInfo();
        me.volume = 50;
        IRtcEngineEventHandler.AudioVolumeInfo other = new IRtcEngineEventHandler.AudioVolumeInfo();
        other.uid = bob.agoraUserId;
        other.volume = 40;
        dispatcher.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{me, other}, 90);
        events.await("onMeetingMyselfSpeak(50)");
        events.await("onMeetingOtherUserSpeak(40, bob)");

        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        dispatcher.onRtcStats(stats);
        // The stats object is passed on as received, and the expected text uses its own toString.
        events.await("onRtcStats(" + stats + ")");
        // The uid is turned into bob, and only the old and new states, 1 and 3, are forwarded.
        dispatcher.onVideoSubscribeStateChanged(AppConfig.getInstance().channelId, bob.agoraUserId, 1, 3, 0);
        events.await("onVideoSubscribeStateChanged(bob, 1, 3)");
        // onUserJoined and onUserOffline set bob's in-channel flag, and going offline also reports
        // his leave.
        dispatcher.onUserJoined(bob.agoraUserId, 0);
        assertTrue(service.getUserInfoById("bob").isInRtcChannel());
        dispatcher.onUserOffline(bob.agoraUserId, 0);
        events.await("onMeetingOtherUserLeave(bob)");
        assertFalse(service.getUserInfoById("bob").isInRtcChannel());
        dispatcher.onError(17);
        events.await("onRTCDidOccurError(17)");
        // Network quality for uid 0 is reported as alice and for bob's uid as bob, with the
        // transmit and receive qualities as given.
        dispatcher.onNetworkQuality(0, 1, 2);
        dispatcher.onNetworkQuality(bob.agoraUserId, 3, 4);
        events.await("onNetworkQuality(alice, 1, 2)");
        events.await("onNetworkQuality(bob, 3, 4)");

        // A replayed join success still reports alice's self-join even after her entry is dropped
        // from usersByAgoraId; the cast boxes the key as a Long, because remove takes Object and
        // only a key of the map's own type removes the entry.
        events.calls.clear();
        MeetingClient.getInstance().usersByAgoraId.remove((long) AppConfig.getInstance().agoraUserId);
        dispatcher.onJoinChannelSuccess(AppConfig.getInstance().channelId, AppConfig.getInstance().agoraUserId, 0);
        events.await("onMeetingMySelfJoin(alice)");
    }
}
