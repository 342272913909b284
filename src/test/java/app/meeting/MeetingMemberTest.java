/*
 * Reverses the roles: bob hosts through a Member and sends host commands, while alice uses the
 * service as an ordinary member. setUp starts the environment, has bob host, logs alice in and
 * joins her with an empty password, then waits until her own user list holds her. The two helpers
 * build the commands bob sends: a meeting_info key and value, or a meeting_user datakey and
 * datavalue for alice with an optional isApply. Tests check that host actions are refused, that
 * requests and answers reach alice, that her own changes obey the permissions, and that a kick
 * removes her.
 */
package app.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.google.gson.JsonObject;

import config.AppConfig;
import support.Events;
import support.Member;
import support.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * bob, played over the stand-in, hosts a meeting that the library's user alice joins.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingMemberTest {
    private IInMeetingService service;
    private final Events events = new Events();
    private Member bob;

    @Before
    public void setUp() throws Exception {
        TestEnv.init();
        bob = new Member("bob");
        String channelId = bob.hostMeeting();
        assertEquals(0, TestEnv.login("alice"));
        assertEquals(0, TestEnv.join(channelId, "", false, false));
        service = TestEnv.engine().getInMeetingService();
        service.addListener(events.listener(IInMeetingServiceListener.class));
        TestEnv.await(() -> service.getInMeetingUserList().contains("alice"));
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        TestEnv.logout();
    }

    /**
     * Sets one meeting_info key as host; for example hostSets("raisehand_allow", "off") makes
     * raiseHand answer -3 below.
     */
    private void hostSets(String key, String value) {
        JsonObject command = new JsonObject();
        command.addProperty("group", "meeting_info");
        command.addProperty("key", key);
        command.addProperty("value", value);
        bob.command(command);
    }

    private void hostTellsAlice(String datakey, String datavalue, Boolean isApply) {
        JsonObject command = new JsonObject();
        command.addProperty("group", "meeting_user");
        command.addProperty("userid", "alice");
        command.addProperty("datakey", datakey);
        command.addProperty("datavalue", datavalue);
        // A null isApply leaves the property out: with isApply true alice reads the command as the
        // answer to her request (onApplyOpenCameraResult), without it as onAskOpenCamera.
        if (isApply != null) {
            command.addProperty("isApply", isApply);
        }
        bob.command(command);
    }

    @Test
    public void hostActionsOfANonHostAreRefused() {
        // Each host action below answers -4 for a member who is not host.
        assertFalse(service.isHost());
        assertEquals(-4, service.setLockMeeting(true));
        assertEquals(-4, service.setAllowCamera(false));
        assertEquals(-4, service.setMeetingExtattrInfoValue("whiteboard", true));
        assertEquals(-4, service.muteAll());
        assertEquals(-4, service.setOpenCameraByHost(false, "bob"));
        assertEquals(-4, service.forceLeaveUser("bob", true));
        assertEquals(-4, service.setActingHostByHost("alice"));
        assertEquals(-4, service.unActingHostByHost("alice"));
        assertEquals(-4, service.changeNickNameByHost("bob", "B"));
        assertEquals(-4, service.agreeApplyOpenCamera("bob"));
    }

    @Test
    public void requestsAndTheirAnswersReachTheRequester() {
        service.applyOpenCamera();
        service.applyOpenMicrophone();
        // bob sees the camera request as a put in camera_request keyed alice, and alice's listener
        // reports both requests.
        bob.awaitChange("put", "camera_request", "alice");
        events.await("onMeetingAddCameraRequest(alice)");
        events.await("onMeetingAddMicrophoneRequest(alice)");
        assertTrue(service.isApplyOpenCamera() && service.isApplyOpenMicrophone());
        // Recalling deletes the camera request on both sides.
        service.recallOpenCamera();
        bob.awaitChange("del", "camera_request", "alice");
        events.await("onMeetingDeleteCameraRequest(alice)");
        assertFalse(service.isApplyOpenCamera());

        hostTellsAlice("camera", "on", true);
        events.await("onApplyOpenCameraResult(on)");
        hostTellsAlice("microphone", "off", true);
        events.await("onApplyOpenMicrophoneResult(off)");
        hostTellsAlice("camera", "on", null);
        events.await("onAskOpenCamera()");
    }

    @Test
    public void ownRecordChangesReachTheOthersWithinThePermissions() {
        hostSets("raisehand_allow", "off");
        hostSets("changename_allow", "off");
        // Only the name event is awaited, so the raise-hand change must already have arrived; with
        // both off, raising a hand and renaming answer -3.
        events.await("onMeetingPermissionNickNameChange(off)");
        assertEquals(-3, service.raiseHand(true));
        assertEquals(-3, service.changeNickName("Al"));
        hostSets("raisehand_allow", "on");
        hostSets("changename_allow", "on");
        events.await("onMeetingPermissionNickNameChange(on)");

        // With both allowed again the calls answer 0 and report reason myself; the new nickname is
        // also kept in AppConfig.
        assertEquals(0, service.raiseHand(true));
        events.await("onMeetingUserRaiseHandChange(alice, on)");
        assertEquals(0, service.changeNickName("Al"));
        events.await("onMeetingUserNickNameChange(alice, Al, myself)");
        assertEquals("Al", AppConfig.getInstance().nickname);
        assertEquals(0, service.changeAvatar("a.png"));
        events.await("onMeetingUserAvatarChange(alice, a.png, myself)");
        // changeReserved's result is not checked, only its event and bob's view of reserved and
        // avatar.
        service.changeReserved("x");
        events.await("onMeetingUserReservedChange(alice, x)");
        bob.await(m -> m.toString().contains("\"reserved\":\"x\"") && m.toString().contains("\"avatar\":\"a.png\""));
    }

    @Test
    public void beingKickedLeavesTheMeeting() {
        // A kick command makes alice leave: onMeetingForceLeave fires, the current meeting id is
        // cleared, and bob sees her meeting_user record deleted.
        hostTellsAlice("kick", "undefined", null);
        events.await("onMeetingForceLeave()");
        assertNull(service.getCurrentMeetingID());
        bob.awaitChange("del", "meeting_user", "alice");
    }
}
