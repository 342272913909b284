/*
 * Helpers that take the library through the steps an app takes, against a single meeting server
 * per process. server() starts that server lazily, and params points the engine at it. init
 * initializes the shared engine once and waits for its socket. login, createMeeting and join call
 * the engine's asynchronous APIs and block on their callbacks through await, which keeps running
 * Robolectric's main looper so callbacks posted there can run. post calls the server's HTTP API
 * directly, which tests use to check state on the server, such as whether a token is still valid.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingLoginParams;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import config.AppConfig;
import meetingserver.MeetingServer;

import org.robolectric.RuntimeEnvironment;

/**
 * The meeting server stand-in of this test process, and the steps an app takes with the library.
 */
public final class TestEnv {
    /**
     * Public and not final so tests can flip its silent flag; it stays null until server() first
     * runs.
     */
    public static MeetingServer server;

    public static AgoraMeetingEngine engine() {
        return AgoraMeetingEngine.getInstance();
    }

    /**
     * synchronized so that two callers cannot start two servers; the arguments 0, 0 are passed
     * through to MeetingServer.start unchanged.
     */
    public static synchronized MeetingServer server() throws Exception {
        if (server == null) {
            server = MeetingServer.start(0, 0);
        }
        return server;
    }

    public static AgoraMeetingInitParams params() throws Exception {
        AgoraMeetingInitParams params = new AgoraMeetingInitParams();
        // Each call goes through server(), so building params starts the server if it is not
        // running yet.
        params.setServerUrl(server().httpUrl());
        params.setWebSocketUrl(server().wsUrl());
        params.setContext(RuntimeEnvironment.getApplication());
        return params;
    }

    /**
     * Initializes the engine once per process; the library keeps the app context of the process,
     * which Robolectric makes anew for each test.
     */
    public static void init() throws Exception {
        // Only the first call in the process initializes the engine, so params built later are
        // never applied; the context line below runs on every call.
        if (!engine().isInitialized()) {
            engine().initialize(params(), null);
        }
        AppConfig.getInstance().context = RuntimeEnvironment.getApplication();
        // Every test that calls init therefore starts with the engine's socket connected.
        await(() -> meeting.session.MeetingClient.getInstance().socket.connected);
    }

    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    public static void grantAll() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10000 ms from the call. The condition is checked after each idle pass,
        // so a condition that already holds returns after one pass without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after a false check past the deadline, so the last check happens at or
            // after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // 20 ms between passes gives background threads time to post work before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for a callback to store a non-null value; a callback that stores null, or never runs,
     * ends in a timeout.
     */
    public static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        return result.get();
    }

    public static int login(String user) {
        AgoraMeetingLoginParams params = new AgoraMeetingLoginParams();
        params.userid = user;
        params.ticket = "ticket-" + user;
        AtomicReference<Integer> code = new AtomicReference<>();
        // Only the code is kept; the callback's second argument is dropped.
        engine().login(params, (c, m) -> code.set(c));
        return await(code);
    }

    /**
     * Logs out and waits until the server has ended the session, which the socket tells it.
     */
    public static void logout() {
        // Does nothing when the engine is not logged in, so tearDown can call it after tests that
        // already logged out.
        if (engine().isLogin()) {
            // Token and user id are read before logout clears them, because the check afterwards
            // needs both.
            JsonObject check = new JsonObject();
            check.addProperty("token", AppConfig.getInstance().token);
            check.addProperty("userid", AppConfig.getInstance().userId);
            // Waits for the socket first because the test relies on logout reaching the server
            // over it.
            await(() -> meeting.session.MeetingClient.getInstance().socket.connected);
            engine().logout();
            // Polls until the server rejects the token with a nonzero code, which shows the
            // session has ended there.
            await(() -> post("/user/check/token", check).get("code").getAsInt() != 0);
        }
    }

    public static JsonObject post(String path, JsonObject body) {
        try {
            // Builds a new HttpClient on each call. Any failure, including a reply that is not a
            // JSON object, becomes an AssertionError so the test fails at this call.
            HttpRequest request = HttpRequest.newBuilder(URI.create(server().httpUrl() + path))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
            return JsonParser.parseString(reply).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String createMeeting(String title, String password) {
        AgoraMeetingCreateMeetingParams params = new AgoraMeetingCreateMeetingParams();
        params.title = title;
        params.password = password;
        AtomicReference<String> channel = new AtomicReference<>();
        // Only channelId is kept; a create that reports a null channel ends in a timeout in await.
        engine().getPreMeetingService().createMeeting(params, (code, info, meetingId, channelId) -> channel.set(channelId));
        return await(channel);
    }

    public static int join(String channelId, String password, boolean microphone, boolean camera) {
        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = channelId;
        params.password = password;
        params.microphone = microphone;
        params.camera = camera;
        // Derived from the logged-in user id, so u1 becomes u1-nick; a null userId gives null-nick
        // through string concatenation.
        params.nickname = AppConfig.getInstance().userId + "-nick";
        AtomicReference<Integer> code = new AtomicReference<>();
        engine().getMeetingService().joinMeeting(params, (c, info) -> code.set(c));
        return await(code);
    }

    /**
     * Logs in as the user, creates a meeting and joins it; returns the channel id.
     */
    public static String hostMeeting(String user, boolean microphone, boolean camera) throws Exception {
        init();
        assertEquals(0, login(user));
        // Every hosted meeting has the title Weekly and the password pw, and the join below passes
        // the same password.
        String channelId = createMeeting("Weekly", "pw");
        assertEquals(0, join(channelId, "pw", microphone, camera));
        String self = AppConfig.getInstance().userId;
        // A join code of 0 is not enough: the method also waits until the own user shows up in the
        // in-meeting list.
        await(() -> engine().getInMeetingService().getInMeetingUserList().contains(self));
        return channelId;
    }
}
