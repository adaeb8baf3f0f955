/*
 * Seeds six settings in the shared store with string defaults; each is written only if that key
 * has no value yet.
 */
package unnamed;

public final class ConfigDefaults {
    public static final void setDefaults() {
        SettingsStore store;
        (store = SettingsStore.getInstance()).putIfAbsent("rtry", "90");
        store.putIfAbsent("ltim", "35");
        store.putIfAbsent("stim", "15");
        store.putIfAbsent("dlay", "5");
        store.putIfAbsent("count", "3");
        store.putIfAbsent("stat", "2");
    }
}
