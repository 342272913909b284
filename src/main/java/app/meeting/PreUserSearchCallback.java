/*
 * Hands a user-search reply to the listener untouched: the code, text and raw JsonObject data are
 * passed for any code. Parsing and failure handling are left to the listener, and nothing happens
 * if it is null.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.google.gson.JsonObject;

import meeting.session.HttpResponseCallback;

public final class PreUserSearchCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceUserSearchListener listener;

    public PreUserSearchCallback(IPreMeetingService.IPreMeetingServiceUserSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        if (listener != null) {
            listener.onReceive(code, text, data);
        }
    }
}
