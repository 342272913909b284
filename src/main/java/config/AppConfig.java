/*
 * Holds the process-wide state of the library: the init parameters, the logged-in session, the
 * joined meeting and the local media flags. AgoraMeetingEngine fills it at initialize and login,
 * the meeting services at join and connect, and logout clears the session part again.
 */
package config;

import android.content.Context;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingVideoParams;

public final class AppConfig {
    private static AppConfig instance;

    public Context context;
    public String appId;
    public String token;
    public String userId;
    public String userName;
    public String avatar;
    public String nickname;
    public String password;
    public String meetingId;
    public String channelId;
    public int agoraUserId;
    public int agoraShareUserId;
    public int loginState;
    public boolean loggedOut;
    public int joinState;
    public AgoraMeetingVideoParams videoParams;
    /**
     * Timeouts in seconds, copied from the init parameters.
     */
    public int webSocketTimeout;
    public int httpConnectTimeout;
    public int httpReadTimeout;
    public int httpWriteTimeout;
    public int joinTimeoutSeconds = 15;
    public boolean cameraOn;
    public boolean microphoneOn;
    /**
     * Ready flag of the camera: openCamera uses it up, and the engine's next local video state
     * report sets it again.
     */
    public boolean cameraSwitching = true;
    public boolean frontCamera = true;
    public boolean defaultSpeaker;
    public boolean audioPermissionGranted;
    public boolean customEngineSetup;
    public boolean fromExternalSource;
    /**
     * The engine's audio route, as its onAudioRouteChanged reports it.
     */
    public int audioRoute = -1;
    public int audioScenario;
    public String appVersion;
    public String deviceModel = android.os.Build.MODEL;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
