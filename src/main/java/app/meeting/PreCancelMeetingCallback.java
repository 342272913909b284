/*
 * Forwards a cancel-meeting reply's code and text to the listener and ignores the data.
 * cancelMeeting sends the same meetingDelete request as deleteMeeting, so only this class tells
 * the two apart.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.google.gson.JsonObject;

import meeting.session.HttpResponseCallback;

public final class PreCancelMeetingCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceListener listener;

    public PreCancelMeetingCallback(IPreMeetingService.IPreMeetingServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        if (listener != null) {
            listener.onReceive(code, text);
        }
    }
}
