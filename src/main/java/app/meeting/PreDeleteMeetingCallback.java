/*
 * Forwards a delete-meeting reply's code and text to the listener and drops the data.
 * deleteMeeting uses it, and it behaves exactly like PreCancelMeetingCallback. A null listener is
 * skipped.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.google.gson.JsonObject;

import meeting.session.HttpResponseCallback;

public final class PreDeleteMeetingCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceListener listener;

    public PreDeleteMeetingCallback(IPreMeetingService.IPreMeetingServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        if (listener != null) {
            listener.onReceive(code, text);
        }
    }
}
