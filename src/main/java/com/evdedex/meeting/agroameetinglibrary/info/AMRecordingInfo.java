/*
 * The meeting's recording: its status ("on" or "off") and the user who last changed it.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMRecordingInfo {
    private String status;
    private String userid;

    public AMRecordingInfo(String status, String userid) {
        this.status = status;
        this.userid = userid;
    }

    public String getStatus() {
        return status;
    }

    public String getUserid() {
        return userid;
    }
}
