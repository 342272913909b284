/*
 * Parses a meeting-list reply into a list of AMMeetingInfo and passes it to the listener with the
 * code and text.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import meeting.session.HttpResponseCallback;

public final class PreListMeetingCallback implements HttpResponseCallback {
    private final IPreMeetingService.IPreMeetingServiceListMeetingListener listener;

    public PreListMeetingCallback(IPreMeetingService.IPreMeetingServiceListMeetingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(int code, String text, JsonObject data) {
        // On a non-zero code the listener gets an empty list rather than null, unlike the info
        // callback.
        List<AMMeetingInfo> list = new ArrayList<>();
        if (code == 0) {
            // MeetingInfoListTypeToken supplies the full generic type, so Gson builds
            // AMMeetingInfo elements rather than untyped maps.
            Type listType = new MeetingInfoListTypeToken().getType();
            list = new Gson().fromJson(data.get("data"), listType);
        }

        if (listener != null) {
            listener.onReceive(code, text, list);
        }
    }
}
