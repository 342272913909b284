/*
 * The meeting session that MeetingClient offers; no member is called through it.
 */
package meeting.session;

public interface MeetingService {
}
