/*
 * Drives the engine through session-level events against the one meeting server of the process.
 * These are an explicit logout, a logout forced when the same user logs in on another socket, the
 * raw message listener, and the connection watchdog. Five of the six tests start in a hosted
 * meeting through inMeeting, which records every in-meeting listener call in events. The watchdog
 * tests set its public fields directly and then call checkConnection to put it into a chosen
 * state. tearDown makes the server answer again and logs out, so the next test inherits neither a
 * session nor a silent server.
 */
package meeting.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * The session around a meeting: logout, a logout forced by the server, raw messages and the
 * watchdog of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        TestEnv.init();
    }

    @After
    public void tearDown() {
        // Reset before logging out, so logout and later tests run against a server that answers.
        TestEnv.server.silent = false;
        TestEnv.logout();
    }

    private IInMeetingService inMeeting() throws Exception {
        TestEnv.hostMeeting("alice", false, false);
        IInMeetingService service = TestEnv.engine().getInMeetingService();
        service.addListener(events.listener(IInMeetingServiceListener.class));
        return service;
    }

    @Test
    public void logoutEndsTheSessionAndDropsTheMeeting() throws Exception {
        IInMeetingService service = inMeeting();
        // Read before logout, which clears it, so the server can still be asked about this token
        // afterwards.
        String token = AppConfig.getInstance().token;
        TestEnv.engine().logout();
        assertFalse(TestEnv.engine().isLogin());
        assertNull(AppConfig.getInstance().token);
        assertNull(AppConfig.getInstance().userId);
        assertNull(service.getCurrentMeetingID());
        assertNull(TestEnv.engine().getInMeetingService());

        JsonObject check = new JsonObject();
        check.addProperty("token", token);
        check.addProperty("userid", "alice");
        // A nonzero code from the token check means the server no longer accepts the token. The
        // check is polled because the session may end there only after logout returns.
        TestEnv.await(() -> TestEnv.post("/user/check/token", check).get("code").getAsInt() != 0);
    }

    @Test
    public void loginElsewhereLogsOutAndTellsTheApp() throws Exception {
        AtomicBoolean told = new AtomicBoolean();
        // The listener records whether the engine already reports being logged out when it is
        // called, so the test also checks the order: first logout, then the app is told.
        TestEnv.engine().setForceLogoutListener(() -> told.set(!TestEnv.engine().isLogin()));
        assertEquals(0, TestEnv.login("alice"));
        TestEnv.await(() -> MeetingClient.getInstance().socket.connected);
        // Constructing a Member force-logs-in the same user over HTTP and binds a second socket,
        // which the test expects to push the engine's session out.
        Member elsewhere = new Member("alice");
        TestEnv.await(told::get);
        assertNull(AppConfig.getInstance().token);
        elsewhere.close();
    }

    @Test
    public void messageListenerReceivesEachRawMessage() throws Exception {
        List<String> raw = new CopyOnWriteArrayList<>();
        // Every raw message the engine hands over is collected; the list is copy-on-write because
        // it may be filled off the test thread.
        TestEnv.engine().setMessageListener(raw::add);
        inMeeting();
        TestEnv.await(() -> raw.stream().anyMatch(m -> m.contains("meeting/join")));
        // Cleared because the engine is shared across tests and would otherwise keep feeding this
        // list.
        TestEnv.engine().setMessageListener(null);
    }

    @Test
    public void pongsKeepTheWatchdogQuiet() throws Exception {
        inMeeting();
        ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
        // Two checks in a row while the server answers; the test only requires that neither check
        // reports a lost connection.
        watchdog.connected = false;
        watchdog.checkConnection();
        TestEnv.await(() -> !watchdog.connected);
        watchdog.checkConnection();
        TestEnv.await(() -> !watchdog.connected);
        events.assertNo("onLostConnect");
    }

    @Test
    public void aSilentServerIsReconnectedAndTheMeetingReloaded() throws Exception {
        inMeeting();
        TestEnv.server.silent = true;
        ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
        // These three fields make a connected watchdog whose last pong is 6000 ms old and whose
        // loss is not yet reported. With the server silent, the test expects the next check to
        // report onLostConnect.
        watchdog.connected = true;
        watchdog.lostReported = false;
        watchdog.lastPongTime = System.currentTimeMillis() - 6000;
        watchdog.checkConnection();
        events.await("onLostConnect()");
        // Only once the server answers again can the reconnect and the data reload that follow
        // happen.
        TestEnv.server.silent = false;
        events.await("onReConnect()");
        events.await("onReLoadData()");
        // After the reload, the meeting id and the host's place in the member list are expected to
        // be back.
        assertNotNull(TestEnv.engine().getInMeetingService().getCurrentMeetingID());
        assertTrue(TestEnv.engine().getInMeetingService().getInMeetingUserList().contains("alice"));
    }

    @Test
    public void aMinuteOfSilenceInAMeetingLeavesItByNetwork() throws Exception {
        IInMeetingService service = inMeeting();
        TestEnv.server.silent = true;
        ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
        watchdog.connected = true;
        watchdog.timeoutReported = false;
        watchdog.lostReported = false;
        // A last pong 61000 ms ago, over a minute, is expected to make the watchdog leave the
        // meeting by network. timeoutReported is reset as well so that this report is not skipped.
        watchdog.lastPongTime = System.currentTimeMillis() - 61000;
        watchdog.checkConnection();
        // Matched by prefix because only the first argument is fixed; the rest of the call text is
        // not checked.
        TestEnv.await(() -> events.hasPrefix("onMeetingLeaveByNetwork(10004,"));
        assertNull(service.getCurrentMeetingID());
    }
}
