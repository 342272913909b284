/*
 * Hands a new audio output route to each listener of the audio controller.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;

import listener.BaseListener;

/**
 * Casts every listener in the controller's list to the audio listener type, so only audio
 * listeners may be registered there. The routing value is passed to each one unchanged.
 */
public final class AudioRouteTask implements Runnable {
    private final InMeetingAudioController controller;
    private final int routing;

    public AudioRouteTask(InMeetingAudioController controller, int routing) {
        this.controller = controller;
        this.routing = routing;
    }

    @Override
    public void run() {
        for (BaseListener listener : controller.listeners.toArray()) {
            ((IInMeetingAudioController.InMeetingAudioListener) listener).onAudioRouteChanged(routing);
        }
    }
}
