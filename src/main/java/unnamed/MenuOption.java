package unnamed;

/**
 * One entry of a menu. label and statName are never null, while category may be.
 */
public final class MenuOption {

    /**
     * Label of this option; "" if none.
     */
    public String label = "";

    /**
     * Name of the ranked stat; "" for none.
     */
    public String statName = "";

    /**
     * Ranking category; null if none.
     */
    public String category = null;

    /**
     * True if this ranking covers the whole arcade rather than this game.
     */
    public boolean global = false;

    /**
     * True if the ranked values are times in milliseconds.
     */
    public boolean timeValues = false;

    /**
     * Creates a new menu option with no category.
     *
     * @param label Display text.
     * @param statName Name of the ranked stat. Can be "".
     */
    public MenuOption(final String label, final String statName) {
        // Creates an option that is not global and ranks no times.
        this(label, statName, null, false, false);
    }

    /**
     * Creates a new menu option based on the given attributes.
     * 
     * @param label The main body text.
     * @param statName Name of the ranked stat. Can be null.
     */
    public MenuOption(final String label,
            final String statName,
            final String category,
            final boolean global,
            final boolean timeValues) {
        // A null label or statName keeps the "" default, so callers need not check these fields for
        // null.
        if (label != null) {
            this.label = label;
        }
        if (statName != null) {
            this.statName = statName;
        }
        this.category = category;
        this.global = global;
        this.timeValues = timeValues;
    }
}
