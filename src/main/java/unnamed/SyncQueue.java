package unnamed;

import java.util.Vector;

/**
 * Thread-safe first-in first-out queue shared between the UI thread and the network workers.
 */
public final class SyncQueue {
    private final Vector items = new Vector();

    public final synchronized void enqueue(Object item) {
        items.addElement(item);
    }

    /** Returns the head, or null when the queue is empty (consumers poll). */
    public final synchronized Object dequeue() {
        if (items.isEmpty()) {
            return null;
        }
        Object head = items.elementAt(0);
        items.removeElementAt(0);
        return head;
    }

    public final synchronized int size() {
        return items.size();
    }

    public final synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public final synchronized void clear() {
        items.removeAllElements();
    }
}
