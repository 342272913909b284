/*
 * Turns a meeting-info reply into an AMMeetingInfo for the listener, or passes null when code is
 * not 0.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import meeting.session.HttpResponseCallback;

public final class PreInfoMeetingCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceInfoMeetingListener listener;

    public PreInfoMeetingCallback(IPreMeetingService.IPreMeetingServiceInfoMeetingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        AMMeetingInfo meetingInfo = null;
        if (code == 0) {
            // The meeting object sits under a nested data key of the reply, unlike the create
            // reply, whose fields are read directly. Gson maps its fields onto AMMeetingInfo.
            meetingInfo = new Gson().fromJson(data.getAsJsonObject("data"), AMMeetingInfo.class);
        }
        if (listener != null) {
            listener.onReceive(code, text, meetingInfo);
        }
    }
}
