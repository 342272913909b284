/*
 * Acts as the process-wide entry point of the meeting library. A single instance checks the init
 * parameters, copies them into the shared AppConfig, ApiConfig, MeetingClient, RtcEngineHolder and
 * RemoteStreamManager singletons, and opens the websocket. Login posts credentials over HTTP; when
 * the status is zero it copies the returned token, app id and user ids into AppConfig, then logs
 * into MeetingClient and starts RTC. Calls must go initialize, then a login method, then the
 * service getters, which return null until login succeeds. Logout, whether the app calls it or
 * MeetingClient's callback triggers it, tears down RTC, the websocket session and AppConfig in a
 * fixed order.
 */
package com.evdedex.meeting.agroameetinglibrary;

import app.meeting.AccountServiceImpl;
import app.meeting.MeetingService;
import app.meeting.MeetingServiceImpl;
import app.meeting.MeetingSettingsHelperImpl;
import app.meeting.PreMeetingServiceImpl;
import app.meeting.RtcServiceImpl;

import config.AppConfig;

import logging.FileLogger;

import meeting.session.ApiConfig;
import meeting.session.ConnectionWatchdog;
import meeting.session.HttpResponseCallback;
import meeting.session.MeetingClient;
import meeting.session.RtcEngineHolder;
import meeting.session.SocketClient;

import http.HttpClient;

import com.google.gson.JsonObject;

import stream.RemoteStreamManager;

import java.util.HashMap;

public class AgoraMeetingEngine {

    final private static String TAG = "AgoraMeetingEngine";
    /**
     * Created once by getInstance and never replaced, so the flags and cached services below last
     * for the whole process.
     */
    private static AgoraMeetingEngine instance;

    /**
     * Set only after every check in initialize passes and never cleared, so a second initialize
     * always reports ALREADY_INIT, even after logout.
     */
    private boolean initialized = false;
    /**
     * Set by a successful login response and cleared at the end of logout; the service getters
     * return null while it is false.
     */
    private boolean login = false;

    private IMeetingSettingsHelper mMeetingSettingsHelper;

    private IAccountService mAccountService;
    private IMeetingService mMeetingService;
    private IRTCService mIRTCService;
    private IPreMeetingService mPreMeetingService;
    private IInMeetingService mInMeetingService;

    /**
     * Synchronized so two threads making the first call cannot each build an instance.
     */
    public static synchronized AgoraMeetingEngine getInstance() {
        if (instance == null) {
            instance = new AgoraMeetingEngine();
        }
        return instance;
    }

    private IAgoraMeetingLogoutListener logoutListener;

    /**
     * The relay installed in initialize reads this field when each message arrives, so it may be
     * set before or after initialize.
     */
    public void setMessageListener(IAgoraMeetingMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    private IAgoraMeetingMessageListener messageListener;

    /**
     * Notified only after a server-driven logout has already run.
     */
    public void setForceLogoutListener(IAgoraMeetingLogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLogin() {
        return login;
    }


    public String version() {
        return "1.0";
    }

    /**
     * Checks run in a fixed order, and the first failure is reported with its own message while
     * all shared state is left untouched. For example, an empty serverUrl with a valid websocket
     * URL yields PARAM_EMPTY with "serverUrl is not set". The URL getters must return non-null
     * strings, since isEmpty is called on them. Success is reported only after the websocket
     * connect has started and both MeetingClient callbacks are installed.
     */
    public void initialize(AgoraMeetingInitParams params, IAgoraMeetingInitializeListener listener) {
        if (isInitialized()) {
            if (listener != null)
                listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_INIT, "ALREADY_INIT");
            return;
        }

        if (params.getWebSocketUrl().isEmpty()) {
            if (listener != null)
                listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "webSocketUrl is not set");
            return;
        }
        if (params.getServerUrl().isEmpty()) {
            if (listener != null)
                listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "serverUrl is not set");
            return;
        }
        if (params.getContext() == null) {
            if (listener != null)
                listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "context is not set");
            return;
        }
        // The Agora parameters and their verifyDomainName are required only for a private
        // deployment; otherwise they are neither checked nor copied.
        if (params.isPrivateAgora()) {
            if (params.getAgoraParams() == null) {
                if (listener != null)
                    listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "Agora Param is not set");
                return;
            }

            if (params.getAgoraParams().getVerifyDomainName().isEmpty()) {
                if (listener != null)
                    listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "Agora Param verifyDomainName is not set");
                return;
            }
        }

        initialized = true;

        AppConfig.getInstance().videoParams = params.getVideoParams();

        AppConfig.getInstance().context = params.getContext();

        AppConfig.getInstance().webSocketTimeout = params.getWebSocketTimeout();
        AppConfig.getInstance().httpConnectTimeout = params.getHttpConnectTimeout();
        AppConfig.getInstance().httpReadTimeout = params.getHttpReadTimeout();
        AppConfig.getInstance().httpWriteTimeout = params.getHttpWriteTimeout();

        // Every HTTP endpoint in this class is built from this base URL; the NONE_INIT checks in
        // the login methods stop calls before it is set.
        ApiConfig.getInstance().baseUrl = params.getServerUrl();
        // The URL has to be assigned before connect, so the socket opens against it.
        SocketClient socket = MeetingClient.getInstance().socket;
        socket.url = params.getWebSocketUrl();
        socket.connect();

        RemoteStreamManager.getInstance().needLostEvent = params.isNeedLostEvent();

        if (params.isPrivateAgora()) {
            RtcEngineHolder rtcEngineHolder = RtcEngineHolder.getInstance();
            rtcEngineHolder.privateAgora = params.isPrivateAgora();
            rtcEngineHolder.agoraParams = params.getAgoraParams();
        }

        // Runs when MeetingClient reports a server-side logout. logout(true) closes the socket
        // instead of sending a logout message, and then the app's listener is told.
        MeetingClient.getInstance().callback = new MeetingClient.Callback() {
            @Override
            public void onCallback() {
                AgoraMeetingEngine.this.logout(true);

                if (logoutListener != null) {
                    logoutListener.onLoginCallback();
                }
            }
        };

        FileLogger.getInstance();
        FileLogger.enabled = params.isShowLog();

        // Relays raw message strings to whatever messageListener is set at delivery time; nothing
        // is forwarded while it is null.
        MeetingClient.getInstance().messageListener = new MeetingClient.MessageListener() {
            @Override
            public void onReceiveMessageCallback(String s) {
                if (messageListener != null)
                    messageListener.onReceiveMessageCallback(s);
            }
        };

        if (listener != null)
            listener.onInitializeCallback(AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS, "sdk is initialize success");

    }

    /**
     * Posts to the normal login endpoint, while forceLogin posts to the force-login endpoint;
     * otherwise both share the same flow.
     */
    public void login(AgoraMeetingLoginParams params, IAgoraMeetingLoginListener listener) {
        forceLogin(false, params, listener);
    }


    public void forceLogin(AgoraMeetingLoginParams params, IAgoraMeetingLoginListener listener) {
        forceLogin(true, params, listener);
    }

    /**
     * Unlike forceLogin, a second call is accepted while logged in if userid equals the current
     * account name, ignoring case. For example, when logged in as "Alice", a call with "alice"
     * refreshes the stored token without logging MeetingClient in again, while "bob" gets
     * ALREADY_LOGIN. userid must be non-null while logged in, because equalsIgnoreCase is then
     * called on it.
     */
    public void loginByToken(String token, String userid, String avatar, IAgoraMeetingLoginListener listener) {
        if (!initialized) {
            if (listener != null)
                listener.onLoginCallback(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, "NONE_INIT");
            return;
        }

        if (isLogin() && !userid.equalsIgnoreCase(AgoraMeetingEngine.getInstance().getAccountService().getAccountName())) {
            if (listener != null)
                listener.onLoginCallback(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, "already login");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("userid", userid);
        body.addProperty("plat", 4);

        HttpClient.request(ApiConfig.getInstance().baseUrl + "/user/check/token",
                body,
                new HttpResponseCallback() {
                    @Override
                    public void onReceive(int status, String message, JsonObject data) {
                        // On a zero status, data must carry token, appid, agoraUserId and
                        // agoraShareUserId; they are stored in AppConfig before the MeetingClient
                        // login and RTC start below.
                        if (status == AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS) {
                            AppConfig.getInstance().userId = userid;
                            AppConfig.getInstance().token = data.get("token").getAsString();
                            AppConfig.getInstance().appId = data.get("appid").getAsString();
                            AppConfig.getInstance().agoraUserId = data.get("agoraUserId").getAsInt();
                            AppConfig.getInstance().agoraShareUserId = data.get("agoraShareUserId").getAsInt();
                            AppConfig.getInstance().avatar = avatar;

                            // Skips the MeetingClient login on a same-user token refresh, when the
                            // session is already up.
                            if (!isLogin()) {
                                MeetingClient.getInstance().login();
                            }

                            login = true;

                            // Resumes the connection watchdog and then prepares and starts RTC;
                            // all of this runs only on success.
                            onResume();

                            RtcEngineHolder.getInstance().prepare();
                            RtcEngineHolder.getInstance().start();
                        }

                        // The listener always receives the server's status and message, whether or
                        // not login succeeded.
                        if (listener != null)
                            listener.onLoginCallback(status, message);
                    }
                }
        );
    }

    /**
     * Rejects any call while logged in, unlike loginByToken, so MeetingClient.login below always
     * runs for a new login.
     */
    private void forceLogin(boolean force, AgoraMeetingLoginParams params, IAgoraMeetingLoginListener listener) {
        if (!initialized) {
            if (listener != null)
                listener.onLoginCallback(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, "NONE_INIT");
            return;
        }

        if (isLogin()) {
            if (listener != null)
                listener.onLoginCallback(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, "already login");
            return;
        }

        httpForceLogin(force,
                params.ticket,
                params.userid,
                new HttpResponseCallback() {
                    @Override
                    public void onReceive(int status, String message, JsonObject data) {
                        if (status == AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS) {
                            AppConfig.getInstance().userId = params.userid;
                            AppConfig.getInstance().token = data.get("token").getAsString();
                            AppConfig.getInstance().appId = data.get("appid").getAsString();
                            AppConfig.getInstance().agoraUserId = data.get("agoraUserId").getAsInt();
                            AppConfig.getInstance().agoraShareUserId = data.get("agoraShareUserId").getAsInt();
                            AppConfig.getInstance().avatar = params.avatar;

                            MeetingClient.getInstance().login();

                            login = true;

                            onResume();

                            RtcEngineHolder.getInstance().prepare();
                            RtcEngineHolder.getInstance().start();
                        }

                        if (listener != null)
                            listener.onLoginCallback(status, message);
                    }
                }
        );
    }

    // force selects the force-login endpoint, which takes over an existing session
    private void httpForceLogin(boolean force, String ticket, String userid, HttpResponseCallback callback) {
        // Both endpoints take the same body of ticket, userid and the fixed plat value.
        JsonObject body = new JsonObject();
        body.addProperty("ticket", ticket);
        body.addProperty("userid", userid);
        body.addProperty("plat", 4);
        if (force) {
            HttpClient.request(ApiConfig.getInstance().baseUrl + "/user/forcelogin", body, callback);
        } else {
            HttpClient.request(ApiConfig.getInstance().baseUrl + "/user/login", body, callback);
        }
    }

    public void logout() {
        logout(false);
    }

    /**
     * Runs in a fixed order: stop RTC, clear MeetingClient's user indexes and channel under its
     * lock, leave the socket, then clear AppConfig. The sys/logout message reads appId and token
     * from AppConfig, so AppConfig must be cleared only after that message is built.
     */
    private void logout(boolean isByServer) {
        FileLogger.getInstance().logEvent(TAG, "logout", "");

        RtcEngineHolder.getInstance().stop();

        // tear down the websocket session
        MeetingClient meetingClient = MeetingClient.getInstance();
        FileLogger.getInstance().logEvent("AMWSApiClient", "destroy", "");
        // Holding MeetingClient's lock makes the four resets appear as one step to other code that
        // takes the same lock.
        meetingClient.lock.lock();
        meetingClient.usersByUserId.clear();
        meetingClient.usersByAgoraId.clear();
        meetingClient.usersByShareId.clear();
        meetingClient.channel = null;
        meetingClient.lock.unlock();
        // A server-driven logout only closes the socket; an app logout instead sends a sys/logout
        // message over the still-open socket.
        if (isByServer) {
            meetingClient.socket.close();
        } else {
            JsonObject logoutMessage = new JsonObject();
            logoutMessage.addProperty("Channel", "sys/logout");
            logoutMessage.addProperty("From", "client");
            logoutMessage.addProperty("To", "");
            logoutMessage.addProperty("At", System.currentTimeMillis());
            JsonObject logoutData = new JsonObject();
            logoutData.addProperty("Appid", AppConfig.getInstance().appId);
            logoutData.addProperty("Token", AppConfig.getInstance().token);
            // Data is the inner object serialized to a string, not a nested JSON object.
            logoutMessage.addProperty("Data", logoutData.toString());
            meetingClient.socket.send(logoutMessage);
        }

        AppConfig appConfig = AppConfig.getInstance();
        appConfig.appId = null;
        appConfig.token = null;
        appConfig.meetingId = null;
        appConfig.userName = null;
        appConfig.userId = null;
        appConfig.avatar = null;
        appConfig.loginState = 0;
        appConfig.loggedOut = true;

        // The in-meeting service is cleaned and dropped so that the next getInMeetingService
        // builds a fresh one; the other cached services are kept across logins.
        if (mInMeetingService != null) {
            mInMeetingService.cleanMeeting();
            mInMeetingService = null;
        }

        // Cleared last, so the getters keep returning services while teardown is in progress.
        login = false;
    }

    public void onResume() {
        ConnectionWatchdog.getInstance().restartTimer();
    }

    /**
     * Available without login, unlike the other service getters.
     */
    public IMeetingSettingsHelper getMeetingSettingsHelper() {
        if (mMeetingSettingsHelper == null) {
            mMeetingSettingsHelper = new MeetingSettingsHelperImpl();
        }
        return mMeetingSettingsHelper;
    }

    /**
     * The account, meeting, RTC, pre-meeting and in-meeting getters all return null until login
     * succeeds; after that each creates its service on first use and caches it.
     */
    public IAccountService getAccountService() {
        if (!login) {
            return null;
        }
        if (mAccountService == null) {
            mAccountService = new AccountServiceImpl();
        }
        return mAccountService;
    }

    public IMeetingService getMeetingService() {
        if (!login) {
            return null;
        }
        if (mMeetingService == null) {
            mMeetingService = new MeetingServiceImpl();
        }
        return mMeetingService;
    }


    public IRTCService getRTCService() {
        if (!login) {
            return null;
        }
        if (mIRTCService == null) { //假如没实例
            mIRTCService = new RtcServiceImpl();
        }

        return mIRTCService;
    }

    public IPreMeetingService getPreMeetingService() {
        if (!login) {
            return null;
        }
        if (mPreMeetingService == null) {
            mPreMeetingService = new PreMeetingServiceImpl();
        }
        return mPreMeetingService;
    }

    public IInMeetingService getInMeetingService() {
        if (!login) {
            return null;
        }
        if (mInMeetingService == null) {
            mInMeetingService = new MeetingService();
        }
        return mInMeetingService;
    }

    public HashMap getVersionInfo() {

        HashMap<String, Object> versionInfo = new HashMap<>();

        versionInfo.put("ver", "android_sdk_ver");
        versionInfo.put("commit", "android_sdk_commit");

        return versionInfo;
    }

    public interface IAgoraMeetingInitializeListener {
        void onInitializeCallback(int code, String message);
    }

    public interface IAgoraMeetingLoginListener {

        void onLoginCallback(int code, String message);

    }

    /**
     * Its onLoginCallback fires after a server-forced logout, not after a login.
     */
    public interface IAgoraMeetingLogoutListener {

        void onLoginCallback();

    }

    public interface IAgoraMeetingMessageListener {
        void onReceiveMessageCallback(String s);
    }
}
