/*
 * Carries what joining a meeting takes: the channel, the wanted microphone, camera and speaker,
 * the meeting's password, how the user shows in it, and whether to join over a session elsewhere.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingJoinMeetingParams {
    public String channelId;
    public boolean microphone;
    public boolean camera;
    public boolean speaker;
    public String password;
    public String nickname;
    public String avatar;
    public String reserved;
    public boolean force;
}
