/*
 * Carries a new meeting's settings, posted as they are: title, password, start time (ms since the
 * epoch) and duration in minutes.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingCreateMeetingParams {
    public String title;
    public String password;
    public long startTime;
    public int duration;
}
