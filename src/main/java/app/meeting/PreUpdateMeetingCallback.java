/*
 * Passes an update-meeting reply to the listener as just its code and text, for success and
 * failure alike, and discards the reply data. A null listener means nothing happens.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.google.gson.JsonObject;

import meeting.session.HttpResponseCallback;

public final class PreUpdateMeetingCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceListener listener;

    public PreUpdateMeetingCallback(IPreMeetingService.IPreMeetingServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        if (listener != null) {
            listener.onReceive(code, text);
        }
    }
}
