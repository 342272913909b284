/*
 * Marker of every listener the library keeps in a ListenerList.
 */
package listener;

public interface BaseListener {
}
