/*
 * Asked to set up the screen share's content when the meeting connects; does nothing by default.
 */
package stream;

public interface StreamCallback {
    default void setupShareScreenContent() {
    }
}
