/*
 * Exercises the chat, shared meeting data and recording controllers of the in-meeting service
 * while alice hosts and bob is joined through a Member. Each test acts as alice through a
 * controller, then checks two sides: what bob received, through awaitChange or his received
 * messages, and which listener calls Events recorded as strings, matched by prefix or counted.
 * Both arrive asynchronously, so every check waits through TestEnv.await instead of reading at
 * once.
 */
package app.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

import support.Events;
import support.Member;
import support.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat, meeting data and recording in a meeting alice hosts and bob joins over the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {
    private IInMeetingService service;
    private final Events events = new Events();
    private Member bob;

    @Before
    public void setUp() throws Exception {
        String channelId = TestEnv.hostMeeting("alice", false, false);
        service = TestEnv.engine().getInMeetingService();
        bob = new Member("bob");
        assertEquals(0, bob.join(channelId, "pw"));
        // Waits until alice's user list shows bob, so no test starts before his arrival has
        // reached her side.
        TestEnv.await(() -> service.getInMeetingUserList().contains("bob"));
    }

    @After
    public void tearDown() throws Exception {
        // bob stays null if setUp failed before creating him; the guard lets logout still run.
        if (bob != null) {
            bob.close();
        }
        TestEnv.logout();
    }

    @Test
    public void chatMessagesAreSentEchoedDeletedAndResent() {
        IInMeetingChatController chat = service.getInMeetingChatController();
        chat.addListener(events.listener(IInMeetingChatController.InMeetingChatListener.class));
        chat.sendTextMessage("hello");
        // The echo may already have replaced the sent entry; both carry its local id.
        String id = chat.getAllChatMessage().get(0).getLocalId();
        // Three stages in order: the local add event, bob seeing a put on meeting_chat_info keyed
        // by the local id, then an update event once the echo is back with the list still at one
        // entry, so the echo replaced the sent message rather than being appended.
        TestEnv.await(() -> events.hasPrefix("onAddChatMessage("));
        bob.awaitChange("put", "meeting_chat_info", id);
        TestEnv.await(() -> events.hasPrefix("onUpdateChatMessage(") && chat.getAllChatMessage().size() == 1);
        assertEquals("hello", chat.getAllChatMessage().get(0).getDatavalue());

        JsonObject message = new JsonObject();
        message.addProperty("localId", "bob-1");
        message.addProperty("userid", "bob");
        message.addProperty("datavalue", "hi alice");
        bob.send("meeting/chat", message);
        // bob's own message makes the second entry and the second add event.
        TestEnv.await(() -> chat.getAllChatMessage().size() == 2
                && events.calls.stream().filter(c -> c.startsWith("onAddChatMessage(")).count() == 2);

        chat.resendMessage(id);
        // Both counts are 2 because the first send already gave bob one message carrying id and
        // alice one update event.
        TestEnv.await(() -> bob.received.stream().filter(m -> m.toString().contains(id)).count() == 2
                && events.calls.stream().filter(c -> c.startsWith("onUpdateChatMessage(")).count() == 2);
        chat.deleteMessage(id);
        TestEnv.await(() -> events.hasPrefix("onDeleteChatMessage("));
        // Deleting alice's message leaves bob's as the only entry, now first.
        assertEquals("bob-1", chat.getAllChatMessage().get(0).getLocalId());
        assertEquals(1, chat.getAllChatMessage().size());
    }

    @Test
    public void meetingDataIsPutReadAndDeleted() {
        IInMeetingOTDataController data = service.getInMeetingOTDataController();
        data.addListener(events.listener(IInMeetingOTDataController.IInMeetingOTDataControllerListener.class));
        data.put("board", "page", "3");
        bob.awaitChange("put", "board", "page");
        // The listener gets the change as JSON with op, group g, key k and value v.
        TestEnv.await(() -> events.hasPrefix("onReceiveMessage({\"op\":\"put\",\"g\":\"board\",\"k\":\"page\",\"v\":\"3\""));
        // The group keeps each key under data, with its value in v.
        assertEquals("3", data.getGroup("board").getAsJsonObject("data").getAsJsonObject("page").get("v").getAsString());

        bob.put("board", "pen", new com.google.gson.JsonPrimitive("red"));
        TestEnv.await(() -> events.hasPrefix("onReceiveMessage({\"op\":\"put\",\"g\":\"board\",\"k\":\"pen\""));
        data.del("board", "page");
        bob.awaitChange("del", "board", "page");
        TestEnv.await(() -> events.hasPrefix("onReceiveMessage({\"op\":\"del\",\"g\":\"board\",\"k\":\"page\""));
        // After del the key is gone from the group's data.
        assertTrue(!data.getGroup("board").getAsJsonObject("data").has("page"));
    }

    @Test
    public void hostRecordsAndMembersAreTold() throws Exception {
        IInMeetingRecordingController recording = service.getInMeetingRecordingController();
        recording.addListener(events.listener(IInMeetingRecordingController.InMeetingRecordingListener.class));
        AtomicReference<Integer> started = new AtomicReference<>();
        recording.startMeetingRecording((code, msg) -> started.set(code));
        // The callback has already run when start returns; otherwise get would be null and the
        // unboxing cast would throw.
        assertEquals(0, (int) started.get());
        bob.awaitChange("put", "meeting_info", "recording");
        TestEnv.await(() -> events.hasPrefix("onMeetingRecordingStart("));
        assertEquals("on", recording.getRecordingInfo().getStatus());
        assertEquals("alice", recording.getRecordingInfo().getUserid());

        AtomicReference<Integer> stopped = new AtomicReference<>();
        recording.stopMeetingRecording((code, msg) -> stopped.set(code));
        assertEquals(0, (int) stopped.get());
        events.await("onMeetingRecordingStop()");
        assertEquals("off", recording.getRecordingInfo().getStatus());

        // Once bob is acting host, alice's start is refused with -4, the same code that host
        // actions by a non-host get in MeetingMemberTest.
        assertEquals(0, service.setActingHostByHost("bob"));
        TestEnv.await(() -> !service.isHost());
        AtomicReference<Integer> refused = new AtomicReference<>();
        recording.startMeetingRecording((code, msg) -> refused.set(code));
        assertEquals(-4, (int) refused.get());
    }
}
