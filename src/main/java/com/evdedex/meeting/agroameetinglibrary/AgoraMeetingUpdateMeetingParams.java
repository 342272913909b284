/*
 * Carries the changed settings of the meeting on channelId; the fields left unset (null) are not
 * posted, so the server keeps what it has for them.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingUpdateMeetingParams {
    public String channelId;
    public String title;
    public String password;
    public Long startTime;
    public Integer duration;
}
