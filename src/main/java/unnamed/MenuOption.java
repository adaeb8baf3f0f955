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
     * Optional value parameter; "" for none.
     */
    public String statName = "";

    /**
     * Hint; null if none.
     */
    public String category = null;

    /**
     * True if this option should be enabled.
     */
    public boolean global = false;

    /**
     * True if this option is already checked.
     */
    public boolean compactView = false;

    /**
     * Creates a new menu option with no hint.
     *
     * @param label Display text.
     * @param value Optional value parameter. Can be "".
     */
    public MenuOption(final String label, final String value) {
        // Creates a disabled, unchecked option.
        this(label, value, null, false, false);
    }

    /**
     * Creates a new menu option based on the given attributes.
     * 
     * @param label The main body text.
     * @param value Special variable parameter. Can be null.
     */
    public MenuOption(final String label,
            final String value,
            final String hint,
            final boolean enabled,
            final boolean checked) {
        // A null label or value keeps the "" default, so callers need not check these fields for
        // null.
        if (label != null) {
            this.label = label;
        }
        if (value != null) {
            this.statName = value;
        }
        this.category = hint;
        this.global = enabled;
        this.compactView = checked;
    }
}
