/*
 * Told when meeting members join and leave the meeting and the RTC channel.
 */
package stream;

public interface RemoteStreamListener {
    void onJoinChannel(String id);

    void onLeaveChannel(String id);

    void onMySelfJoin(String id);

    void onOtherUserLeave(String id);
}
