/*
 * Declares the live-meeting lifecycle of create, join, leave and end, each reporting its outcome
 * asynchronously to a listener as a result code plus info text.
 */
package com.evdedex.meeting.agroameetinglibrary;

public interface IMeetingService {
    interface IMeetingServiceListener {
        void onReceive(int code, String info);
    }
    void joinMeeting(AgoraMeetingJoinMeetingParams params, IMeetingServiceListener listener);
    interface IMeetingServiceCreateMeetingListener {
        /**
         * Creation additionally yields paasRoomId and roomName.
         */
        void onReceive(int code, String info, String paasRoomId, String roomName);
    }
    void createMeeting(AgoraMeetingCreateMeetingParams params, IMeetingServiceCreateMeetingListener listener);

    void leaveMeeting(IMeetingServiceListener listener);
    void endMeeting(IMeetingServiceListener listener);
}
