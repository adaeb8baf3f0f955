package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class ExpiringCache extends TimerTask {
    private static int expiryMillis = 90000;
    private Hashtable entries;
    private Vector recentKeys;
    private Vector generations = new Vector();

    public ExpiringCache() {
        this.entries = new Hashtable();
        this.recentKeys = new Vector();
        (new Timer()).schedule(this, 0L, expiryMillis);
    }

    /**
     * A new entry receives the keys collected since the last entry was created. The list then
     * restarts, so each key list goes to exactly one entry.
     */
    public final synchronized PendingRequest get(Integer key) {
        if (!this.entries.containsKey(key)) {
            this.entries.put(key, new PendingRequest(key, this.recentKeys));
            this.recentKeys = new Vector();
        }

        return (PendingRequest) this.entries.get(key);
    }

    /**
     * The entry is created first, so the key itself goes into the next new entry's list.
     */
    public final synchronized void release(Integer key) {
        this.get(key);
        this.recentKeys.addElement(key);
    }

    /**
     * release does not protect an entry from removal. A removed key is rebuilt by the next get.
     */
    public final synchronized void run() {
        // Each run snapshots the current keys; keys from the previous snapshot are dropped. The
        // keys are copied: an enumeration of the table would also walk entries made after it.
        Vector keys = new Vector();
        for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
            keys.addElement(e.nextElement());
        }
        this.generations.addElement(keys.elements());

        while (this.generations.size() >= 2) {
            Enumeration oldKeys = (Enumeration) this.generations.elementAt(0);

            while (oldKeys.hasMoreElements()) {
                Integer key = (Integer) oldKeys.nextElement();
                this.entries.remove(key);
            }

            this.generations.removeElementAt(0);
        }

    }
}
