/*
 * Starts and stops the meeting's recording through the meeting_info key "recording", which only a
 * host may set, and tells the listeners on the main thread when that key changes.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;
import com.google.gson.JsonObject;

import listener.BaseListener;
import logging.FileLogger;
import meeting.session.MeetingChannel;
import meeting.session.MeetingClient;
import util.ListenerList;

/**
 * Recording state is not kept here: it is read back from the channel's meeting_info group each
 * time it is needed.
 */
public final class InMeetingRecordingController implements IInMeetingRecordingController {
    private static final String TAG = "IInMeetingRecordingController";

    public Handler handler = new Handler(Looper.getMainLooper());
    public ListenerList listeners = new ListenerList();

    @Override
    public void addListener(InMeetingRecordingListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(InMeetingRecordingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void startMeetingRecording(InMeetingRecordingServiceListener listener) {
        setRecording("on", listener);
    }

    @Override
    public void stopMeetingRecording(InMeetingRecordingServiceListener listener) {
        setRecording("off", listener);
    }

    private void setRecording(String value, InMeetingRecordingServiceListener listener) {
        FileLogger.getInstance().logEvent(TAG, "setRecording", "value=" + value);
        // Any non-zero code from setMeetingInfo is reported to the caller as "host permission".
        int code = MeetingClient.getInstance().setMeetingInfo("recording", value);
        if (listener != null) {
            listener.onReceive(code, code == 0 ? "success" : "host permission");
        }
    }

    /**
     * The recording's status and the user who last changed it; status "off" when never started.
     */
    @Override
    public AMRecordingInfo getRecordingInfo() {
        MeetingClient client = MeetingClient.getInstance();
        String status = client.getMeetingInfo("recording");
        String userid = "";
        // The channel and its meeting_info state are read under the client's lock; with no
        // channel, an empty object leaves userid empty.
        client.lock.lock();
        MeetingChannel channel = client.channel;
        JsonObject info = channel == null ? new JsonObject() : channel.getState("meeting_info");
        // Expects {"data":{"recording":{"r":{"userid":…}}}}; if any level is missing, or "r" is
        // not an object, userid stays empty.
        if (info.has("data") && info.getAsJsonObject("data").has("recording")) {
            JsonObject entry = info.getAsJsonObject("data").getAsJsonObject("recording");
            if (entry.has("r") && entry.get("r").isJsonObject() && entry.getAsJsonObject("r").has("userid")) {
                userid = entry.getAsJsonObject("r").get("userid").getAsString();
            }
        }
        client.lock.unlock();
        // An empty status is reported as "off".
        return new AMRecordingInfo(status.isEmpty() ? "off" : status, userid);
    }

    public void handleMessage(JsonObject json) {
        // Only changes of the "recording" key matter here; every other key is ignored.
        if (!json.has("k") || !json.get("k").getAsString().equals("recording")) {
            return;
        }
        // A start needs op "put" in any case and the value exactly "on". For example
        // {"op":"PUT","k":"recording","v":"on"} is a start, while a put of "off" is a stop. Any
        // other op is also a stop, and its "v" is never read because the && stops first.
        boolean started = json.get("op").getAsString().equalsIgnoreCase("put") && "on".equals(json.get("v").getAsString());
        // The info is gathered on the calling thread before posting, so the listeners get the
        // state as it was when the message arrived.
        AMRecordingInfo info = started ? getRecordingInfo() : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BaseListener listener : listeners.toArray()) {
                    if (started) {
                        ((InMeetingRecordingListener) listener).onMeetingRecordingStart(info);
                    } else {
                        ((InMeetingRecordingListener) listener).onMeetingRecordingStop();
                    }
                }
            }
        });
    }
}
