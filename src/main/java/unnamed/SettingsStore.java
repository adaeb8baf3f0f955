/*
 * Keeps settings as string pairs in a map reached through a synchronized, lazily created
 * singleton, whose first creation applies ConfigDefaults. getInt returns -1 for missing or
 * non-numeric values, and putIfAbsent never overwrites.
 */
package unnamed;

import java.util.Hashtable;

public final class SettingsStore {
    private static SettingsStore instance;
    private Hashtable values;

    public SettingsStore() {
        this.values = new Hashtable();
    }

    public static final synchronized SettingsStore getInstance() {
        if (SettingsStore.instance == null) {
            SettingsStore.instance = new SettingsStore();
            // The instance is assigned before the defaults run, so a getInstance call they make on
            // this thread gets this object instead of creating another.
            ConfigDefaults.setDefaults();
        }
        return SettingsStore.instance;
    }

    public final String get(final String key) {
        return (String) this.values.get(key);
    }

    public final void put(final String key, final String value) {
        this.values.put(key, value);
    }

    public final int getInt(final String key) {
        int value = -1;
        try {
            // parseInt of null throws NumberFormatException too, so a missing key also yields -1,
            // as does a stored "-1".
            value = Integer.parseInt(this.get(key));
        } catch (NumberFormatException ex) {
        }
        return value;
    }

    public final void putIfAbsent(final String key, final String value) {
        if (this.get(key) == null) {
            this.put(key, value);
        }
    }
}
