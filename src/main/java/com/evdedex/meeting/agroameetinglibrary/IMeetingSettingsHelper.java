/*
 * The user's preferences for joining a meeting: microphone, camera and speaker, each on by
 * default.
 */
package com.evdedex.meeting.agroameetinglibrary;

public interface IMeetingSettingsHelper {
    boolean isOpenMicrophoneWhenJoinMeeting();

    void setOpenMicrophoneWhenJoinMeeting(boolean flag);

    boolean isOpenCameraWhenJoinMeeting();

    void setOpenCameraWhenJoinMeeting(boolean flag);

    boolean isOpenSpeakerWhenJoinMeeting();

    void setOpenSpeakerWhenJoinMeeting(boolean flag);
}
