/*
 * Checks that initialize validates its parameters and succeeds only once, then checks the per-user
 * join settings kept by the settings helper. Results are recorded as text so that a whole sequence
 * of calls is compared with one assertion.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import support.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Holds each callback as "code message", in call order.
     */
    private final List<String> results = new ArrayList<>();

    private void initialize(AgoraMeetingInitParams params) {
        TestEnv.engine().initialize(params, (code, message) -> results.add(code + " " + message));
    }

    @Test
    public void initializeChecksEachParameterThenSucceedsOnce() throws Exception {
        // Logging in before initialize is recorded as "login 5".
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.userid = "alice";
        login.ticket = "ticket-alice";
        TestEnv.engine().login(login, (code, message) -> results.add("login " + code));

        // Each variant breaks one field of fresh params, and the expected list shows each refusal
        // as code 4 with that field's message.
        AgoraMeetingInitParams params = TestEnv.params();
        params.setWebSocketUrl("");
        initialize(params);
        params = TestEnv.params();
        params.setServerUrl("");
        initialize(params);
        params = TestEnv.params();
        params.setContext(null);
        initialize(params);
        params = TestEnv.params();
        // Private Agora mode needs Agora params, and an empty AgoraMeetingAgoraParams is still
        // refused because verifyDomainName is missing.
        params.setPrivateAgora(true);
        initialize(params);
        params.setAgoraParams(new AgoraMeetingAgoraParams());
        initialize(params);
        assertFalse(TestEnv.engine().isInitialized());

        // The first valid call succeeds and the second reports 2 ALREADY_INIT; there is still no
        // in-meeting service.
        initialize(TestEnv.params());
        initialize(TestEnv.params());
        // This is asserted straight after the calls, so these callbacks ran before each call
        // returned.
        assertEquals(List.of("login 5",
                "4 webSocketUrl is not set", "4 serverUrl is not set", "4 context is not set",
                "4 Agora Param is not set", "4 Agora Param verifyDomainName is not set",
                "0 sdk is initialize success", "2 ALREADY_INIT"), results);
        assertTrue(TestEnv.engine().isInitialized());
        assertNull(TestEnv.engine().getInMeetingService());
    }

    @Test
    public void settingsDefaultOnAndAreKeptPerUser() throws Exception {
        TestEnv.init();
        IMeetingSettingsHelper settings = TestEnv.engine().getMeetingSettingsHelper();
        // Settings are read for AppConfig's current userId: all three default to true, and changes
        // made for one user leave another user's defaults untouched.
        config.AppConfig.getInstance().userId = "alice";
        assertTrue(settings.isOpenMicrophoneWhenJoinMeeting());
        assertTrue(settings.isOpenCameraWhenJoinMeeting());
        assertTrue(settings.isOpenSpeakerWhenJoinMeeting());
        settings.setOpenMicrophoneWhenJoinMeeting(false);
        settings.setOpenCameraWhenJoinMeeting(false);
        settings.setOpenSpeakerWhenJoinMeeting(false);
        assertFalse(settings.isOpenMicrophoneWhenJoinMeeting());
        assertFalse(settings.isOpenCameraWhenJoinMeeting());
        assertFalse(settings.isOpenSpeakerWhenJoinMeeting());

        config.AppConfig.getInstance().userId = "bob";
        assertTrue(settings.isOpenMicrophoneWhenJoinMeeting());
        assertTrue(settings.isOpenCameraWhenJoinMeeting());
        // Reset so that this userId does not leak into later tests.
        config.AppConfig.getInstance().userId = null;
    }

}
