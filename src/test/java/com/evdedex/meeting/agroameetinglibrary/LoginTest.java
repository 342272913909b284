/*
 * Checks login, forceLogin and token login against the meeting server through TestEnv, including
 * the session values stored in AppConfig and the codes passed through on failure. Every test
 * starts from TestEnv.init and ends logged out.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import config.AppConfig;
import meeting.session.ApiConfig;
import meetingserver.MeetingServer;
import support.Member;
import support.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.init();
    }

    @After
    public void tearDown() {
        TestEnv.logout();
    }

    /**
     * Runs login or forceLogin and waits for the callback's code, so a server refusal comes back
     * as its number.
     */
    private static int login(String user, String ticket, boolean force) {
        AgoraMeetingLoginParams params = new AgoraMeetingLoginParams();
        params.userid = user;
        params.ticket = ticket;
        AtomicReference<Integer> code = new AtomicReference<>();
        if (force) {
            TestEnv.engine().forceLogin(params, (c, m) -> code.set(c));
        } else {
            TestEnv.engine().login(params, (c, m) -> code.set(c));
        }
        return TestEnv.await(code);
    }

    @Test
    public void loginKeepsTheSessionAndRefusesASecondLogin() {
        assertEquals(0, TestEnv.login("alice"));
        AppConfig config = AppConfig.getInstance();
        // A successful login fills AppConfig with the server's app id, a token and two Agora uids,
        // 10001 and 20001 for alice.
        assertEquals(MeetingServer.APP_ID, config.appId);
        assertNotNull(config.token);
        assertEquals(10001, config.agoraUserId);
        assertEquals(20001, config.agoraShareUserId);
        assertTrue(TestEnv.engine().isLogin());
        assertEquals("alice", TestEnv.engine().getAccountService().getAccountName());

        // A second login while already signed in is refused with ALREADY_LOGIN.
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, TestEnv.login("alice"));
    }

    @Test
    public void wrongTicketIsRefusedWithTheServersCode() {
        // A wrong ticket returns the server's code 1001 and leaves no session, no account service
        // and no token.
        assertEquals(1001, login("alice", "wrong", false));
        assertFalse(TestEnv.engine().isLogin());
        assertNull(TestEnv.engine().getAccountService());
        assertNull(AppConfig.getInstance().token);
    }

    @Test
    public void forceLoginTakesOverALiveSession() throws Exception {
        // bob's live Member session makes a plain login fail with 10005; forceLogin then succeeds,
        // and the old session receives a sys/logout message.
        Member elsewhere = new Member("bob");
        assertEquals(10005, login("bob", "ticket-bob", false));
        assertEquals(0, login("bob", "ticket-bob", true));
        elsewhere.await(m -> m.get("Channel").getAsString().equals("sys/logout"));
        elsewhere.close();
    }

    @Test
    public void loginByTokenRefreshesTheSameUserOnly() {
        assertEquals(0, TestEnv.login("carol"));
        String token = AppConfig.getInstance().token;
        AtomicReference<Integer> same = new AtomicReference<>();
        // loginByToken with the same token succeeds when the name differs only in case, and it
        // stores the new avatar.
        TestEnv.engine().loginByToken(token, "CAROL", "a.png", (c, m) -> same.set(c));
        assertEquals(0, (int) TestEnv.await(same));
        assertEquals("a.png", AppConfig.getInstance().avatar);

        AtomicReference<Integer> other = new AtomicReference<>();
        TestEnv.engine().loginByToken(token, "dave", null, (c, m) -> other.set(c));
        // A different user id is refused at once: other.get() is read without awaiting, so the
        // callback has already run.
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, (int) other.get());
    }

    @Test
    public void unansweredServerGivesBadNetwork() throws Exception {
        String baseUrl = ApiConfig.getInstance().baseUrl;
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so login gets no answer and reports BAD_NETWORK.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ApiConfig.getInstance().baseUrl = "http://127.0.0.1:" + port;
        try {
            assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, TestEnv.login("dave"));
            assertFalse(TestEnv.engine().isLogin());
        } finally {
            ApiConfig.getInstance().baseUrl = baseUrl;
        }
    }
}
