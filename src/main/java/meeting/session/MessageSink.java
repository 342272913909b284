/*
 * What a SocketClient and a MeetingChannel hand their messages to: the MeetingClient.
 */
package meeting.session;

public interface MessageSink {
}
