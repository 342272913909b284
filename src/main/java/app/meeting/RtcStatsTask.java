/*
 * Hands the engine's call statistics to each listener of the in-meeting service.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;

import io.agora.rtc2.IRtcEngineEventHandler;
import listener.BaseListener;

/**
 * Every entry in the service's listener list must implement IInMeetingServiceListener, or the cast
 * throws. All listeners share the one stats object.
 */
public final class RtcStatsTask implements Runnable {
    private final MeetingService service;
    private final IRtcEngineEventHandler.RtcStats stats;

    public RtcStatsTask(MeetingService service, IRtcEngineEventHandler.RtcStats stats) {
        this.service = service;
        this.stats = stats;
    }

    @Override
    public void run() {
        for (BaseListener listener : service.listeners.toArray()) {
            ((IInMeetingServiceListener) listener).onRtcStats(stats);
        }
    }
}
