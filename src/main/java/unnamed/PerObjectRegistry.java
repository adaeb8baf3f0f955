/*
 * Keeps one ExpiringCache per listener, made on first use, and looks up pending requests in it by
 * an Integer key.
 */
package unnamed;

import java.util.Hashtable;

public final class PerObjectRegistry {

    public static final Hashtable buckets = new Hashtable();

    public static final Hashtable locks = new Hashtable();

    public static final PendingRequest lookup(final Object listener,
            final Integer timeout) {
        return getBucket(listener).get(timeout);
    }

    public static final ExpiringCache getBucket(final Object listener) {
        // Locking per listener makes the check and insert atomic, so two threads cannot create two
        // caches for one listener.
        synchronized (getLock(listener)) {
            if (!buckets.containsKey(listener)) {
                buckets.put(listener, new ExpiringCache());
            }
            return (ExpiringCache)buckets.get(listener);
        }
    }

    public static final Object getLock(final Object listener) {
        synchronized (locks) {
            if (!locks.containsKey(listener)) {
                locks.put(listener, new Object());
            }
            return locks.get(listener);
        }
    }

}
