/*
 * Carries the changed settings of the meeting on channelId, posted as they are.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingUpdateMeetingParams {
    public String channelId;
    public String title;
    public String password;
    public long startTime;
    public int duration;
}
