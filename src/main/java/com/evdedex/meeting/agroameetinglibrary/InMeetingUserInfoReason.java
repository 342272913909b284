/*
 * Why a member's camera, microphone, nickname or avatar last changed, for example "myself",
 * "host_to_me" or "system".
 */
package com.evdedex.meeting.agroameetinglibrary;

/**
 * Plain holder with no checks: each of the four reasons starts as null, and its getter returns
 * null until the matching setter runs, unlike the info records whose getters turn an unset value
 * into an empty string.
 */
public class InMeetingUserInfoReason {
    /**
     * Each reason is set and read on its own, so setting one leaves the other three as they were.
     */
    private String cameraReason;
    private String microphoneReason;
    private String nicknameReason;
    private String avatarReason;

    public String getCameraReason() {
        return cameraReason;
    }

    public void setCameraReason(String cameraReason) {
        this.cameraReason = cameraReason;
    }

    public String getMicrophoneReason() {
        return microphoneReason;
    }

    public void setMicrophoneReason(String microphoneReason) {
        this.microphoneReason = microphoneReason;
    }

    public String getNicknameReason() {
        return nicknameReason;
    }

    public void setNicknameReason(String nicknameReason) {
        this.nicknameReason = nicknameReason;
    }

    public String getAvatarReason() {
        return avatarReason;
    }

    public void setAvatarReason(String avatarReason) {
        this.avatarReason = avatarReason;
    }
}
