/*
 * A meeting as the server lists it: ids, title, password, start time (ms since the epoch),
 * duration in minutes, status (Scheduled, Started or finished) and the user who created it.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMMeetingInfo {
    private String meetingId;
    private String channelId;
    private String title;
    private String password;
    private long startTime;
    private int duration;
    private String status;
    private String host;

    public String getMeetingId() {
        return meetingId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public String getPassword() {
        return password;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getStatus() {
        return status;
    }

    public String getHost() {
        return host;
    }
}
