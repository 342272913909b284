/*
 * Converts a create-meeting reply for the pre-meeting listener. On code 0, meetingId and channelId
 * are read from the reply data; on any other code both stay null. A null listener means the reply
 * is dropped.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.google.gson.JsonObject;

import meeting.session.HttpResponseCallback;

public final class PreCreateMeetingCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceCreateMeetingListener listener;

    public PreCreateMeetingCallback(IPreMeetingService.IPreMeetingServiceCreateMeetingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        String meetingId = null;
        String channelId = null;
        if (code == 0) {
            meetingId = data.get("meetingId").getAsString();
            channelId = data.get("channelId").getAsString();
        }
        if (listener != null) {
            listener.onReceive(code, text, meetingId, channelId);
        }
    }
}
