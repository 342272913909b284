/*
 * Reads and writes the meeting's application data: any group the library does not read itself.
 * Changes of it reach the listeners through OtDataMessageTask on the main thread.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.google.gson.JsonObject;

import logging.FileLogger;
import meeting.session.MeetingChannel;
import meeting.session.MeetingClient;
import util.ListenerList;

public final class InMeetingOTDataController implements IInMeetingOTDataController {
    private static final String TAG = "IInMeetingOTDataController";

    public Handler handler = new Handler(Looper.getMainLooper());
    public ListenerList listeners = new ListenerList();

    @Override
    public void addListener(IInMeetingOTDataControllerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IInMeetingOTDataControllerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void put(String parent, String key, String message) {
        FileLogger.getInstance().logEvent(TAG, "put", "parent=" + parent + " key=" + key);
        MeetingClient.getInstance().putKeyValue(parent, key, message);
    }

    @Override
    public void del(String parent, String key) {
        FileLogger.getInstance().logEvent(TAG, "del", "parent=" + parent + " key=" + key);
        MeetingClient.getInstance().deleteKey(parent, key);
    }

    /**
     * A copy of the group's state; an empty object outside a meeting.
     */
    @Override
    public JsonObject getGroup(String key) {
        MeetingClient client = MeetingClient.getInstance();
        client.lock.lock();
        MeetingChannel channel = client.channel;
        JsonObject group = channel == null ? new JsonObject() : channel.getState(key).deepCopy();
        client.lock.unlock();
        return group;
    }
}
