/*
 * Drives the in-meeting service as host alice, with bob joined through a Member, and checks each
 * host feature from both ends. setUp registers an Events listener for IInMeetingServiceListener
 * before bob joins and waits until alice sees him, so every test starts with two members. Actions
 * go through the service and return a code at once; their effect is then awaited in bob's received
 * messages and in the listener calls Events records as strings. Covered are joining, reads of
 * meeting state, permissions, roles, host commands, requests, leaving and ending.
 */
package app.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IMeetingService;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import config.AppConfig;
import meeting.session.MeetingClient;
import meeting.session.SocketClient;
import support.Events;
import support.Member;
import support.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's user alice hosts a meeting that bob, played over the stand-in, joins.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingHostTest {
    private String channelId;
    private IInMeetingService service;
    private final Events events = new Events();
    private Member bob;

    @Before
    public void setUp() throws Exception {
        channelId = TestEnv.hostMeeting("alice", false, false);
        service = TestEnv.engine().getInMeetingService();
        service.addListener(events.listener(IInMeetingServiceListener.class));
        bob = new Member("bob");
        assertEquals(0, bob.join(channelId, "pw"));
        TestEnv.await(() -> service.getInMeetingUserList().contains("bob"));
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        TestEnv.logout();
    }

    @Test
    public void joinAnswersOnTheMainThreadAndPublishesTheOwnRecord() {
        // Becomes true only if the join answers code 0 on the main looper; TestEnv.await waits
        // until it is set.
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        IMeetingService meetings = TestEnv.engine().getMeetingService();
        com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams params = new com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams();
        params.channelId = channelId;
        params.password = "pw";
        params.nickname = "Ally";
        // alice, already in the meeting as host, joins the same channel again with a nickname.
        meetings.joinMeeting(params, (code, info) -> onMain.set(code == 0 && Looper.myLooper() == Looper.getMainLooper()));
        assertTrue(TestEnv.await(onMain));

        InMeetingUserInfo me = service.getUserInfoById("alice");
        // Her own record after the join: Agora uid 10001, microphone off, and nickname reason
        // myself since she set the name herself.
        assertEquals(10001, me.getAgoraUserId());
        assertEquals("off", me.getMicrophone());
        assertEquals("myself", me.getReason().getNicknameReason());
        // bob must see Ally in a message, and alice's own record must take the name too.
        bob.await(m -> m.toString().contains("\"nickname\":\"Ally\""));
        TestEnv.await(() -> service.getUserInfoById("alice").getNickname().equals("Ally"));
        // A wrong password is answered with 3002 instead of 0.
        assertEquals(3002, TestEnv.join(channelId, "wrong", false, false));
    }

    @Test
    public void joinWaitsForTheSocketAndGivesUpAfterTheTimeout() {
        SocketClient socket = MeetingClient.getInstance().socket;
        String url = socket.url;
        // The socket is left closed with no url, so the join below waits and runs into its
        // timeout.
        socket.url = null;
        socket.close();
        AtomicReference<Integer> code = new AtomicReference<>();
        com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams params = new com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams();
        params.channelId = channelId;
        params.password = "pw";
        TestEnv.engine().getMeetingService().joinMeeting(params, (c, info) -> code.set(c));
        // Runs the main looper one second short of joinTimeoutSeconds and finds no answer; one
        // more second reaches the timeout and the callback gets 10. With a 15-second timeout:
        // nothing at 14 s, 10 at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.getInstance().joinTimeoutSeconds - 1));
        assertNull(code.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, (int) code.get());
        // Restores the url and reconnects, waiting until connected, so tearDown's logout runs on a
        // live socket.
        socket.url = url;
        socket.connect();
        TestEnv.await(() -> socket.connected);
    }

    @Test
    public void readsFollowTheMeetingState() {
        assertEquals(2, service.getInMeetingUserCount());
        assertEquals("bob", service.getUserInfoByAgoraUserId(bob.agoraUserId).getUserid());
        // Agora uid 0 resolves to alice, the local user, while bob is found by the uid he joined
        // with.
        assertEquals("alice", service.getUserInfoByAgoraUserId(0).getUserid());
        // Defaults of the meeting set up by hostMeeting: title Weekly; camera, microphone, raise
        // hand and name changes allowed; no lock and no mute on entry; whiteboard tag off; an
        // empty co-host entry.
        assertEquals("Weekly", service.getMeetingTitle());
        assertTrue(service.allowCamera() && service.allowMicrophone() && service.allowRaiseHand() && service.allowChangeName());
        assertFalse(service.isLockMeeting() || service.isMuteAttendeesUponEntry());
        assertFalse(service.getValueFromMeetingExtattrInfoTag("whiteboard"));
        assertEquals("", MeetingClient.getInstance().getMeetingInfo("co-host"));
        assertEquals(bob.meetingId, service.getCurrentMeetingID());
        assertEquals(channelId, service.getCurrentChannelID());
        // As original host alice holds all three host roles and is not a co-host; bob is not host.
        assertTrue(service.isHost() && service.isActingHost() && service.isOriginHost());
        assertFalse(service.isCoHost());
        assertFalse(service.getUserInfoById("bob").isHost());
    }

    @Test
    public void permissionChangesReachEveryMember() {
        // Each setter answers 0 at once; the change itself arrives later.
        assertEquals(0, service.setLockMeeting(true));
        assertEquals(0, service.setAllowCamera(false));
        assertEquals(0, service.setAllowMicrophone(false));
        assertEquals(0, service.setAllowRaiseHand(false));
        assertEquals(0, service.setAllowChangeName(false));
        assertEquals(0, service.setMuteAttendeesUponEntry(true));
        assertEquals(0, service.setMeetingExtattrInfoValue("whiteboard", true));
        // Only the last change is awaited and the other six are checked with has at once, so their
        // events must arrive no later than the whiteboard one.
        events.await("onMeetingExtattrPermissionChange(whiteboard, on, off)");
        for (String call : List.of("onMeetingLockMeetingChange(on)", "onMeetingPermissionCameraChange(off)",
                "onMeetingPermissionMicrophoneChange(off)", "onMeetingPermissionRaiseHandChange(off)",
                "onMeetingPermissionNickNameChange(off)", "onMeetingPermissionMuteAttendeesUponEntryChange(on)")) {
            assertTrue(call, events.has(call));
        }
        // bob must see the locked key put in meeting_info, and alice's reads must show the new
        // values.
        bob.awaitChange("put", "meeting_info", "locked");
        assertTrue(service.isLockMeeting() && service.isMuteAttendeesUponEntry());
        assertFalse(service.allowCamera());
        assertTrue(service.getValueFromMeetingExtattrInfoTag("whiteboard"));
    }

    @Test
    public void rolesMoveBetweenMembers() {
        assertEquals(0, service.setCoHostByHost("bob"));
        // Role events name the target and carry the acting host as {userid: alice}.
        events.await("onMeetingAddCoHost(bob, {\"userid\":\"alice\"})");
        assertEquals(List.of("bob"), service.getInMeetingCoHostList());
        assertTrue(service.getUserInfoById("bob").isCoHost());
        assertEquals(0, service.unCoHostByHost("bob"));
        events.await("onMeetingRemoveCoHost(bob, {\"userid\":\"alice\"})");

        assertEquals(0, service.setActingHostByHost("bob"));
        events.await("onMeetingActingHostChange(alice, bob, {\"userid\":\"alice\"})");
        assertFalse(service.isActingHost());
        // While bob is acting host, alice's co-host change is refused with -4, yet
        // unActingHostByHost still answers 0 and gives the role back to her.
        assertEquals(-4, service.setCoHostByHost("bob"));
        assertEquals(0, service.unActingHostByHost("bob"));
        events.await("onMeetingActingHostChange(bob, alice, {\"userid\":\"alice\"})");
        assertTrue(service.isActingHost());
    }

    @Test
    public void hostCommandsReachTheirTargets() {
        assertEquals(0, service.muteAll());
        // muteAll reaches bob as one message with toAll true and datavalue off.
        bob.await(m -> m.toString().contains("\"toAll\":true") && m.toString().contains("\"datavalue\":\"off\""));
        events.await("onMeetingMuteAll()");
        assertEquals(0, service.unMuteAll());
        events.await("onMeetingUnMuteAll()");
        assertEquals(0, service.setOpenMicrophoneByHost(false, "bob"));
        bob.awaitCommand("microphone", "off");
        assertEquals(0, service.setOpenCameraByHost(true, "bob"));
        bob.awaitCommand("camera", "on");

        // Takes the first record bob received that has a group and key bob, copies it so his
        // received list is untouched, and puts it back with raisehand on, keeping his other
        // fields.
        JsonObject raised = bob.received.stream().filter(m -> m.has("g") && m.get("k").getAsString().equals("bob"))
                .findFirst().get().getAsJsonObject("v").deepCopy();
        raised.add("raisehand", new JsonPrimitive("on"));
        bob.put("meeting_user", "bob", raised);
        events.await("onMeetingUserRaiseHandChange(bob, on)");
        assertEquals(0, service.offRaiseHandByHost("bob"));
        events.await("onMeetingUserRaiseHandChange(bob, off)");
        assertEquals(0, service.changeNickNameByHost("bob", "Robert"));
        // A change made by the host is reported with reason host.
        events.await("onMeetingUserNickNameChange(bob, Robert, host)");

        // Removing bob sends him a kick command with value undefined; alice's side then drops his
        // record.
        assertEquals(0, service.forceLeaveUser("bob", false));
        bob.awaitCommand("kick", "undefined");
        events.await("onMeetingUserRemoveData(bob)");
        assertFalse(service.getInMeetingUserList().contains("bob"));
    }

    @Test
    public void requestsAreListedAndAnswered() {
        JsonObject pending = new JsonObject();
        pending.addProperty("v", "on");
        // A pending request is a record with v on, put under bob's key in each request group.
        bob.put("camera_request", "bob", pending);
        bob.put("microphone_request", "bob", pending);
        events.await("onMeetingAddCameraRequest(bob)");
        events.await("onMeetingAddMicrophoneRequest(bob)");
        assertEquals(List.of("bob"), service.getApplyOpenCameraList());
        assertEquals(List.of("bob"), service.getApplyOpenMicrophoneList());
        assertTrue(service.getUserInfoById("bob").isApplyOpenCamera());

        assertEquals(0, service.agreeApplyOpenCamera("bob"));
        // Agreeing and refusing both send bob an isApply message for the matching datakey, and
        // both delete the request.
        bob.await(m -> m.toString().contains("\"datakey\":\"camera\"") && m.toString().contains("\"isApply\":true"));
        events.await("onMeetingDeleteCameraRequest(bob)");
        assertEquals(0, service.refuseApplyOpenMicrophone("bob"));
        bob.await(m -> m.toString().contains("\"datakey\":\"microphone\"") && m.toString().contains("\"isApply\":true"));
        events.await("onMeetingDeleteMicrophoneRequest(bob)");
        assertEquals(List.of(), service.getApplyOpenCameraList());
    }

    @Test
    public void leavingAndEndingReachTheOtherMembers() throws Exception {
        JsonObject leave = new JsonObject();
        leave.addProperty("meetingId", bob.meetingId);
        // bob leaves over HTTP rather than the socket, and alice still gets the removal, leaving
        // her alone.
        assertEquals(0, bob.post("/meeting/leave", leave).get("code").getAsInt());
        events.await("onMeetingUserRemoveData(bob)");
        assertEquals(1, service.getInMeetingUserCount());

        assertEquals(0, bob.join(channelId, "pw"));
        events.await("onMeetingUserLoadData(bob)");
        AtomicReference<Integer> end = new AtomicReference<>();
        TestEnv.engine().getMeetingService().endMeeting((code, info) -> end.set(code));
        // The end callback must answer 0; then bob gets status finished, alice's listener gets
        // onMeetingEnd, and the service has no current meeting id.
        assertEquals(0, (int) TestEnv.await(end));
        bob.awaitCommand("status", "finished");
        events.await("onMeetingEnd()");
        assertNull(service.getCurrentMeetingID());
    }
}
