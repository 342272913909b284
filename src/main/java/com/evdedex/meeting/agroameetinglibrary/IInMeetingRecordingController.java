/*
 * Declares meeting recording control. Start and stop each take a per-request
 * InMeetingRecordingServiceListener that gets the request's code and message.
 * InMeetingRecordingListener objects added with addListener hear recording start and stop events.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;

import listener.BaseListener;

public interface IInMeetingRecordingController {
    /**
     * 添加事件监听
     *
     * @param listener
     */
    void addListener(InMeetingRecordingListener listener);

    void removeListener(InMeetingRecordingListener listener);

    void startMeetingRecording(InMeetingRecordingServiceListener listener);

    void stopMeetingRecording(InMeetingRecordingServiceListener listener);


    /**
     * Returns the current recording details as AMRecordingInfo, the same type passed to
     * onMeetingRecordingStart.
     */
    AMRecordingInfo getRecordingInfo();

    /**
     * 会议录制的事件监听
     */
    interface InMeetingRecordingListener extends BaseListener {

        void onMeetingRecordingStart(AMRecordingInfo amRecordingInfo);

        void onMeetingRecordingStop();
    }

    /**
     * Does not extend BaseListener; it is passed with each start or stop call rather than
     * registered.
     */
    interface InMeetingRecordingServiceListener {
        void onReceive(int code, String msg);
    }
}
