/*
 * Carries what initialize needs: the meeting server's socket and HTTP URLs, the app context, the
 * optional private RTC deployment, the video parameters, the timeouts in seconds and the log and
 * lost-event switches.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.content.Context;

/**
 * Defaults: empty URLs, no context, the public RTC service, 640×360 video at 15 fps, 10-second
 * timeouts, logging on and lost events off.
 */
public class AgoraMeetingInitParams {
    /**
     * Both URLs stay empty strings until set; nothing here checks their form.
     */
    private String webSocketUrl = "";
    private String serverUrl = "";
    private Context context;
    /**
     * The switch and the deployment params are set separately; agoraParams stays null unless
     * setAgoraParams is called.
     */
    private boolean privateAgora = false;
    private AgoraMeetingAgoraParams agoraParams;
    /**
     * Each params object starts with its own video params, so changing one object's video settings
     * does not affect another's.
     */
    private AgoraMeetingVideoParams videoParams = new AgoraMeetingVideoParams();
    /**
     * All four timeouts default to 10, and their setters accept any int without a range check.
     */
    private int webSocketTimeout = 10;
    private int httpConnectTimeout = 10;
    private int httpReadTimeout = 10;
    private int httpWriteTimeout = 10;
    private boolean needLostEvent = false;
    private boolean showLog = true;

    public String getWebSocketUrl() {
        return webSocketUrl;
    }

    public void setWebSocketUrl(String webSocketUrl) {
        this.webSocketUrl = webSocketUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isPrivateAgora() {
        return privateAgora;
    }

    public void setPrivateAgora(boolean privateAgora) {
        this.privateAgora = privateAgora;
    }

    public AgoraMeetingAgoraParams getAgoraParams() {
        return agoraParams;
    }

    public void setAgoraParams(AgoraMeetingAgoraParams agoraParams) {
        this.agoraParams = agoraParams;
    }

    public AgoraMeetingVideoParams getVideoParams() {
        return videoParams;
    }

    public void setVideoParams(AgoraMeetingVideoParams videoParams) {
        // Keeps the reference it is given, null included, so later changes to that object show
        // through here.
        this.videoParams = videoParams;
    }

    public int getWebSocketTimeout() {
        return webSocketTimeout;
    }

    public void setWebSocketTimeout(int webSocketTimeout) {
        this.webSocketTimeout = webSocketTimeout;
    }

    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public void setHttpConnectTimeout(int httpConnectTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
    }

    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public void setHttpReadTimeout(int httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
    }

    public int getHttpWriteTimeout() {
        return httpWriteTimeout;
    }

    public void setHttpWriteTimeout(int httpWriteTimeout) {
        this.httpWriteTimeout = httpWriteTimeout;
    }

    public boolean isNeedLostEvent() {
        return needLostEvent;
    }

    public void setNeedLostEvent(boolean needLostEvent) {
        this.needLostEvent = needLostEvent;
    }

    public boolean isShowLog() {
        return showLog;
    }

    public void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }
}
