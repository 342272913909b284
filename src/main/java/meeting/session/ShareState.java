/*
 * The local screen share: whether capture has started and the RTC connection the screen stream
 * joins the channel over.
 */
package meeting.session;

import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

public final class ShareState {
    private static ShareState instance;

    public boolean started = false;
    public RtcConnection connection = new RtcConnection();

    public static synchronized ShareState getInstance() {
        if (instance == null) {
            instance = new ShareState();
        }
        return instance;
    }

    /**
     * Stops screen capture and leaves the share connection when a share was started.
     */
    public void reset() {
        RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
        if (started && engine != null) {
            engine.stopScreenCapture();
            ((RtcEngineEx) engine).leaveChannelEx(connection);
        }
        started = false;
    }
}
