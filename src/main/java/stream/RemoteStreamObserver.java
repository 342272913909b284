/*
 * Watches one remote stream on behalf of its manager.
 */
package stream;

public final class RemoteStreamObserver {
    public final RemoteStreamManager manager;

    public RemoteStreamObserver(RemoteStreamManager manager) {
        this.manager = manager;
    }
}
