/*
 * A thread-safe list of listeners: events are raised from a snapshot taken with toArray, so a
 * listener may be added or removed while others are being told.
 */
package util;

import java.util.concurrent.CopyOnWriteArrayList;

import listener.BaseListener;

public final class ListenerList {
    private final CopyOnWriteArrayList<BaseListener> items = new CopyOnWriteArrayList<>();

    public void add(BaseListener listener) {
        if (listener != null) {
            items.addIfAbsent(listener);
        }
    }

    public void remove(BaseListener listener) {
        items.remove(listener);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public BaseListener[] toArray() {
        return items.toArray(new BaseListener[0]);
    }
}
