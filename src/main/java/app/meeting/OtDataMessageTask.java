/*
 * Hands a change of application data to each listener of the meeting data controller.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.google.gson.JsonObject;

import listener.BaseListener;

/**
 * The same JsonObject is handed to every listener in turn, so a listener that changes it also
 * changes what the listeners after it receive.
 */
public final class OtDataMessageTask implements Runnable {
    private final InMeetingOTDataController controller;
    private final JsonObject message;

    public OtDataMessageTask(InMeetingOTDataController controller, JsonObject message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void run() {
        for (BaseListener listener : controller.listeners.toArray()) {
            ((IInMeetingOTDataController.IInMeetingOTDataControllerListener) listener).onReceiveMessage(message);
        }
    }
}
