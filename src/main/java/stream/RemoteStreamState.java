/*
 * What the library knows of one remote stream, keyed by its Agora uid: the video subscribe state
 * (3 = subscribed), the wanted stream type (-1 unset), the wanted mute state (1 muted, 0 not) and
 * whether the user is in the RTC channel.
 */
package stream;

public final class RemoteStreamState {
    public final int uid;
    public int subscribeState = 0;
    public int streamType = -1;
    public int muteState = 0;
    public boolean inRtcChannel = false;
    public RemoteStreamObserver observer;

    public RemoteStreamState(int uid) {
        this.uid = uid;
    }

    public void setJoined(boolean joined) {
        inRtcChannel = joined;
    }
}
