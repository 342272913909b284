/*
 * One short example of the library: it starts the meeting server stand-in in-process, initializes
 * AgoraMeetingEngine against it, logs in, creates and joins a meeting, connects, sends a chat
 * message, raises a hand, prints what comes back at each step, then leaves and logs out.
 * Robolectric is the Android host here; run it with
 *   mvn -B test -Dtest=MeetingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingLoginParams;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import meetingserver.MeetingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A single Robolectric test that runs every step in order. Each step builds its params, passes a
 * callback that fills an AtomicReference, and then waits on that reference through waitFor before
 * the next step uses the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingExample {

    /**
     * Runs the main looper, where the library answers, until the answer is there.
     */
    private static <T> T waitFor(AtomicReference<T> answer) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep, so it gives up after about 10 seconds plus
        // the time spent idling. Idling the main looper is what runs the callbacks the library
        // posts through main-thread handlers; without it the answers would never arrive.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Still null when the loop ran out, and print then shows "null" for that step.
        return answer.get();
    }

    private static void print(String step, Object what) {
        System.out.println("[example] " + step + ": " + what);
    }

    @Test
    public void run() throws Exception {
        // The HTTP and socket URLs are read back from the started server below rather than written
        // out here.
        MeetingServer server = MeetingServer.start(0, 0);
        // Granted up front so that permission checks, such as openMicrophone's RECORD_AUDIO check,
        // don't answer with the denied code when the join asks for microphone and camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AgoraMeetingEngine engine = AgoraMeetingEngine.getInstance();

        AgoraMeetingInitParams init = new AgoraMeetingInitParams();
        init.setServerUrl(server.httpUrl());
        init.setWebSocketUrl(server.wsUrl());
        init.setContext(RuntimeEnvironment.getApplication());
        AtomicReference<String> initialized = new AtomicReference<>();
        engine.initialize(init, (code, message) -> initialized.set(code + " " + message));
        // Unlike the later steps, this answer is read straight away, without idling the looper.
        print("initialize", initialized.get());

        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.userid = "alice";
        login.ticket = "ticket-alice";
        AtomicReference<String> loggedIn = new AtomicReference<>();
        engine.login(login, (code, message) -> loggedIn.set(code + " " + message));
        print("login", waitFor(loggedIn));

        AgoraMeetingCreateMeetingParams create = new AgoraMeetingCreateMeetingParams();
        create.title = "Example meeting";
        create.password = "secret";
        AtomicReference<String> channel = new AtomicReference<>();
        // Of the four callback values only the channel id is kept, because joining needs it.
        engine.getPreMeetingService().createMeeting(create, (code, info, meetingId, channelId) -> channel.set(channelId));
        print("create meeting", waitFor(channel));

        AgoraMeetingJoinMeetingParams join = new AgoraMeetingJoinMeetingParams();
        // Null if waitFor ran out while the meeting was being created.
        join.channelId = channel.get();
        // The same password the meeting was created with.
        join.password = "secret";
        join.nickname = "Alice";
        join.microphone = true;
        join.camera = true;
        AtomicReference<String> joined = new AtomicReference<>();
        engine.getMeetingService().joinMeeting(join, (code, info) -> joined.set(code + " " + info));
        print("join meeting", waitFor(joined));

        IInMeetingService meeting = engine.getInMeetingService();
        AtomicReference<String> connected = new AtomicReference<>();
        AtomicReference<String> raised = new AtomicReference<>();
        // A dynamic proxy gives every listener method one handler, so each event is printed
        // without writing out the whole interface. Returning null is only valid for methods that
        // return void or an object type; a primitive return type would make the proxy call throw.
        meeting.addListener((IInMeetingServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInMeetingServiceListener.class}, (proxy, method, args) -> {
                    print("event", method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onMeetingMySelfJoin")) {
                        connected.set("in the RTC channel");
                    } else if (method.getName().equals("onMeetingUserRaiseHandChange")) {
                        // The first two arguments of the raise-hand event are printed as they
                        // come.
                        raised.set(args[0] + " " + args[1]);
                    }
                    return null;
                }));
        // The listener is added before connect so that onMeetingMySelfJoin, which completes the
        // wait, can't be missed.
        meeting.connect();
        print("connect", waitFor(connected));
        print("users", meeting.getInMeetingUserList() + ", title " + meeting.getMeetingTitle() + ", host " + meeting.isHost());

        AtomicReference<String> echoed = new AtomicReference<>();
        // Added before sending: sendTextMessage reports the local copy through onAddChatMessage at
        // once. The server's echo comes back through onUpdateChatMessage, and only that completes
        // the wait.
        meeting.getInMeetingChatController().addListener(new IInMeetingChatController.InMeetingChatListener() {
            @Override
            public void onAddChatMessage(AMChatMessageInfo message) {
                print("chat added", message.getDatavalue());
            }

            @Override
            public void onUpdateChatMessage(AMChatMessageInfo message) {
                echoed.set(message.getNickname() + ": " + message.getDatavalue());
            }

            @Override
            public void onDeleteChatMessage(AMChatMessageInfo message) {
            }
        });
        meeting.getInMeetingChatController().sendTextMessage("Hello from the example");
        print("chat echoed", waitFor(echoed));

        // The call's own return value is printed here; the change it causes is reported later
        // through the proxy listener.
        print("raise hand", meeting.raiseHand(true));
        print("hand raised", waitFor(raised));

        AtomicReference<String> left = new AtomicReference<>();
        // The meeting is left before logging out, and the server is stopped only after both.
        engine.getMeetingService().leaveMeeting((code, info) -> left.set(code + " " + info));
        print("leave meeting", waitFor(left));
        engine.logout();
        print("logout", "logged in: " + engine.isLogin());
        server.stop();
    }
}
