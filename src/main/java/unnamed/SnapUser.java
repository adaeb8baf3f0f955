package unnamed;

/**
 * Pairs a display name with a user id. Neither value is checked, so null prints as "null".
 */
public final class SnapUser {

    /**
     * Display name of the user.
     */
    public String name;

    /**
     * Keep user id of the user
     */
    public String userId;

    /**
     * Creates a user with the given name and id.
     */
    public SnapUser(final String name,
            final String userId) {
        this.name = name;
        this.userId = userId;
    }

    public final String toString() {
        return "SnapUser: " + "name: " + name + " id: " + userId;
    }
}
