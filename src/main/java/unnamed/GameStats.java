/*
 * Keeps one shared set of named event counters, plus the start of a one-minute reporting window,
 * and pushes them through the HUD's sendStats. increment bumps a counter and getCount reads it,
 * treating a missing key as zero. submitStats sends the totals together with the current score and
 * level. submitDropPopsPeriodically sends the two pop counters and then zeroes them, at most once
 * per elapsed minute. clear drops every counter but leaves the window start alone.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.util.Hashtable;

public final class GameStats {
    private static GameStats instance;
    /**
     * Start of the current reporting window; set at construction and reset each time the pop
     * counters are sent.
     */
    private long startTime;
    /**
     * Maps a counter name to a boxed Integer; a name that is absent counts as zero.
     */
    private Hashtable counts;

    private GameStats() {
        this.counts = new Hashtable();
        this.startTime = System.currentTimeMillis();
    }

    public static final GameStats getInstance() {
        if (GameStats.instance == null) {
            GameStats.instance = new GameStats();
        }
        return GameStats.instance;
    }

    /**
     * A missing key yields 0 instead of unboxing a null.
     */
    private int getCount(final String key) {
        int count = 0;
        if (this.counts.containsKey(key)) {
            count = ((Integer) this.counts.get(key)).intValue();
        }
        return count;
    }

    /**
     * A key seen for the first time is stored as 1, so three calls with "WINS" leave 3.
     */
    public final void increment(final String key) {
        int count = 1;
        if (this.counts == null) {
            this.counts = new Hashtable();
        }
        if (this.counts.containsKey(key)) {
            count = ((Integer) this.counts.get(key)).intValue() + 1;
        }
        this.counts.put(key, new Integer(count));
    }

    public final void submitStats() {
        final int versionCode = JellyMIDlet.getInstance().level.getVersionCode();
        final int wins = this.getCount("WINS");
        final int games = this.getCount("GAMES");
        // Each sendStats call passes the version code and then four name/value slots, with null
        // pairs for unused slots. Appending to an empty StringBuffer turns each int into its
        // decimal string.
        JellyMIDlet.getHud().sendStats(versionCode, "WINS", (new StringBuffer()).append("").append(wins).toString(), "LOSSES", (new StringBuffer()).append("").append(this.getCount("LOSSES")).toString(), null, null, "GAMES", (new StringBuffer()).append("").append(games).toString());
        JellyMIDlet.getHud().sendStats(versionCode, "SCORE", (new StringBuffer()).append("").append(Game.getInstance().points).toString(), "LEVEL", (new StringBuffer()).append("").append(Game.getLevel()).toString(), "DROP_POPS", (new StringBuffer()).append("").append(this.getCount("DROP_POPS")).toString(), "MULTIPOPS", (new StringBuffer()).append("").append(this.getCount("MULTIPOPS")).toString());
    }

    public final void submitDropPopsPeriodically() {
        // Strictly more than 60000 ms: a call 59999 ms after the window start does nothing, while
        // one at 60001 ms sends.
        if (System.currentTimeMillis() - this.startTime > 60000L) {
            this.startTime = System.currentTimeMillis();
            JellyMIDlet.getHud().sendStats(JellyMIDlet.getInstance().level.getVersionCode(), "DROP_POPS", (new StringBuffer()).append("").append(this.getCount("DROP_POPS")).toString(), "MULTIPOPS", (new StringBuffer()).append("").append(this.getCount("MULTIPOPS")).toString(), null, null, null, null);
            // Zeroing after the send means each report covers only its own window; the other
            // counters keep accumulating.
            this.counts.put("DROP_POPS", new Integer(0));
            this.counts.put("MULTIPOPS", new Integer(0));
        }
    }

    /**
     * A fresh table resets every counter, but startTime still counts from the last periodic send.
     */
    public final void clear() {
        this.counts = new Hashtable();
    }
}
