/*
 * Exercises the pre-meeting service against the test server with alice logged in: create, info,
 * update, delete and cancel, listing by page, user search, and create, end and leave through the
 * meeting service. Three helpers wrap the callback APIs; each stores the callback's result in an
 * AtomicReference, and TestEnv.await blocks until it is set.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingInfo;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import support.Member;
import support.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreMeetingTest {
    private IPreMeetingService service;

    @Before
    public void setUp() throws Exception {
        TestEnv.init();
        assertEquals(0, TestEnv.login("alice"));
        service = TestEnv.engine().getPreMeetingService();
    }

    @After
    public void tearDown() {
        TestEnv.logout();
    }

    /**
     * Asserts the expected code and returns the meeting the callback gave, which is null once the
     * meeting is gone (code 3001 below).
     */
    private AMMeetingInfo info(String channelId, int expectedCode) {
        AtomicReference<Integer> code = new AtomicReference<>();
        AtomicReference<AMMeetingInfo> meeting = new AtomicReference<>();
        service.infoMeeting(channelId, (c, i, m) -> {
            meeting.set(m);
            code.set(c);
        });
        assertEquals(expectedCode, (int) TestEnv.await(code));
        return meeting.get();
    }

    /**
     * Hands the call a listener that records only the code, then waits for that code.
     */
    private int done(java.util.function.Consumer<IPreMeetingService.IPreMeetingServiceListener> call) {
        AtomicReference<Integer> code = new AtomicReference<>();
        call.accept((c, i) -> code.set(c));
        return TestEnv.await(code);
    }

    /**
     * Returns the titles of one page in the order the server sends them; pageNum starts at 1.
     */
    private List<String> list(String type, String status, int pageNum, int pageSize) {
        AgoraMeetingListMeetingParams params = new AgoraMeetingListMeetingParams();
        params.type = type;
        params.status = status;
        params.pageNum = pageNum;
        params.pageSize = pageSize;
        AtomicReference<List<String>> titles = new AtomicReference<>();
        service.listMeeting(params, (code, i, meetings) -> {
            List<String> result = new ArrayList<>();
            meetings.forEach(m -> result.add(m.getTitle()));
            titles.set(result);
        });
        return TestEnv.await(titles);
    }

    @Test
    public void createInfoUpdateDeleteAndCancel() {
        String channelId = TestEnv.createMeeting("Weekly", "pw");
        AMMeetingInfo meeting = info(channelId, 0);
        assertEquals("Weekly", meeting.getTitle());
        assertEquals("pw", meeting.getPassword());
        assertEquals("alice", meeting.getHost());

        // A full update sets the title, password, start time and duration.
        AgoraMeetingUpdateMeetingParams update = new AgoraMeetingUpdateMeetingParams();
        update.channelId = channelId;
        update.title = "Monthly";
        update.password = "pw2";
        update.startTime = 1800000000000L;
        update.duration = 45;
        assertEquals(0, done(l -> service.updateMeeting(update, l)));
        assertEquals("Monthly", info(channelId, 0).getTitle());
        // An update carrying only a title keeps the start time and duration set by the previous
        // update.
        AgoraMeetingUpdateMeetingParams titleOnly = new AgoraMeetingUpdateMeetingParams();
        titleOnly.channelId = channelId;
        titleOnly.title = "Renamed";
        assertEquals(0, done(l -> service.updateMeeting(titleOnly, l)));
        meeting = info(channelId, 0);
        assertEquals("Renamed", meeting.getTitle());
        assertEquals(1800000000000L, meeting.getStartTime());
        assertEquals(45, meeting.getDuration());

        // After deletion, info answers 3001 with no meeting.
        assertEquals(0, done(l -> service.deleteMeeting(channelId, l)));
        assertNull(info(channelId, 3001));

        // Cancelling succeeds once, and a second cancel of the same meeting gets 3001.
        String other = TestEnv.createMeeting("Other", "");
        assertEquals(0, done(l -> service.cancelMeeting(other, l)));
        assertEquals(3001, done(l -> service.cancelMeeting(other, l)));
    }

    @Test
    public void listPagesAndFiltersByTypeAndStatus() throws Exception {
        // Three scheduled meetings by alice and one started meeting by bob fix what each list call
        // can return.
        TestEnv.createMeeting("One", "");
        TestEnv.createMeeting("Two", "");
        TestEnv.createMeeting("Three", "");
        Member bob = new Member("bob");
        String bobs = bob.hostMeeting();

        // With pageSize 2, page 1 holds One and Two and page 2 holds only Three; type "all" with
        // status Started finds bob's running meeting, and alice has no started preset meeting.
        assertEquals(List.of("One", "Two"), list("preset", "Scheduled", 1, 2));
        assertEquals(List.of("Three"), list("preset", "Scheduled", 2, 2));
        assertEquals(List.of("Bob's"), list("all", "Started", 1, 10));
        assertEquals(List.of(), list("preset", "Started", 1, 10));
        bob.close();
    }

    @Test
    public void userSearchMatchesTextByPage() {
        // Search text A matches three users, so page 2 with size 2 holds only the third match.
        AgoraUserSearchParams params = new AgoraUserSearchParams();
        params.searchText = "A";
        params.pageNum = 2;
        params.pageSize = 2;
        AtomicReference<JsonObject> result = new AtomicReference<>();
        service.userSearch(params, (code, info, data) -> result.set(data));
        JsonObject data = TestEnv.await(result).getAsJsonObject("data");
        assertEquals(3, data.get("total").getAsInt());
        assertEquals(1, data.getAsJsonArray("list").size());
        assertEquals("dave", data.getAsJsonArray("list").get(0).getAsJsonObject().get("userid").getAsString());
    }

    @Test
    public void meetingServiceCreatesAndPassesLeaveAndEndCodes() throws Exception {
        IMeetingService meetings = TestEnv.engine().getMeetingService();
        AgoraMeetingCreateMeetingParams params = new AgoraMeetingCreateMeetingParams();
        params.title = "Standup";
        params.password = "";
        AtomicReference<String> created = new AtomicReference<>();
        // The created meeting id and channel id come back as "m" and "c" each followed by digits.
        meetings.createMeeting(params, (code, info, meetingId, channelId) -> created.set(meetingId + "/" + channelId));
        assertTrue(TestEnv.await(created).matches("m\\d+/c\\d+"));

        // alice joins bob's meeting as a plain member, so the in-meeting service now has a current
        // meeting id.
        Member bob = new Member("bob");
        String bobs = bob.hostMeeting();
        assertEquals(0, TestEnv.join(bobs, "", false, false));
        assertNotNull(TestEnv.engine().getInMeetingService().getCurrentMeetingID());

        // In bob's meeting, endMeeting returns 3003 for alice, while leaveMeeting afterwards
        // returns 0.
        AtomicReference<Integer> end = new AtomicReference<>();
        meetings.endMeeting((code, info) -> end.set(code));
        assertEquals(3003, (int) TestEnv.await(end));
        AtomicReference<Integer> leave = new AtomicReference<>();
        meetings.leaveMeeting((code, info) -> leave.set(code));
        assertEquals(0, (int) TestEnv.await(leave));
        bob.close();
    }
}
