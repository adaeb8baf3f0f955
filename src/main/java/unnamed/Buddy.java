/*
 * Holds one contact whose presence is packed into flags: updatePresence rewrites the bits from a
 * status word and a details string, and compareTo orders contacts by those bits and then by
 * lowerName, so a changed name must also update lowerName.
 */
package unnamed;

/**
 * A buddy: display name, lower-cased sort key, user id and status bits in flags; a new entry
 * starts with flags 0x14.
 */
public final class Buddy {
    public String lowerName;
    public String name;
    public String userId;
    public int flags;
    public int gameId;
    private final MainCanvas outer;
    
    public Buddy(final MainCanvas outer, String rawName, final String userId) {
        super();
        this.outer = outer;
        this.lowerName = rawName.toLowerCase();
        this.name = rawName;
        this.userId = userId;
        this.flags = 4;
        this.flags |= 0x10;
    }
    
    public final int compareTo(final Buddy other) {
        // Masking with 0x17 ignores bit 0x8, so entries differing only there sort by name;
        // available 1 comes before away 3, unavailable 4 and a new entry at 20.
        final int order = this.flags & 0x17;
        final int otherOrder = other.flags & 0x17;
        if (order < otherOrder) {
            return -1;
        }
        if (order > otherOrder) {
            return 1;
        }
        return this.lowerName.compareTo(other.lowerName);
    }
    
    /**
     * status must be non-null, as its checks sit outside the try; for "available", any exception
     * while parsing details, a null details included, leaves flags at 3, the same value as "away".
     */
    public final void updatePresence(final String status, String details) {
        if (status.equals("unavailable")) {
            this.flags = 4;
            return;
        }
        if (status.equals("available")) {
            this.flags = 1;
            try {
                // With more than one '=', details is cut two characters before the last '=' and
                // only the longer half is parsed.
                if (details.indexOf("=") != details.lastIndexOf('=')) {
                    final String beforeLast = details.substring(0, details.lastIndexOf('=') - 2);
                    final String fromLast = details.substring(details.lastIndexOf('=') - 2);
                    if (beforeLast.length() > fromLast.length()) {
                        details = beforeLast;
                    }
                    else {
                        details = fromLast;
                    }
                }
                final int index;
                // The fields after the first '=' read as A.B,C,D,E,F: "v=2.5,7,42,3,1" gives head
                // 2, second 5, third 7, gameId 42, fifth 3 and a last value of 1.
                final int headValue = Integer.parseInt(details.substring(index = details.indexOf("=") + 1, details.indexOf(".", index)));
                final int lastIndex;
                final int secondValue = Integer.parseInt(details.substring(lastIndex = details.indexOf(".", index) + 1, details.indexOf(",", lastIndex)));
                final int lastIndex2;
                final int thirdValue = Integer.parseInt(details.substring(lastIndex2 = details.indexOf(",", lastIndex) + 1, details.indexOf(",", lastIndex2)));
                final int lastIndex3;
                this.gameId = Integer.parseInt(details.substring(lastIndex3 = details.indexOf(",", lastIndex2) + 1, details.indexOf(",", lastIndex3)));
                final int lastIndex4;
                final int fifthValue = Integer.parseInt(details.substring(lastIndex4 = details.indexOf(",", lastIndex3) + 1, details.indexOf(",", lastIndex4)));
                // For that example a session version code of 42 adds 0x8, the non-zero fields add
                // 0x2, and with 0x10 flags ends at 27; a head of 1 with a non-zero fifth instead
                // has 0x10 cleared below.
                if (this.outer.session.getVersionCode() == this.gameId && Integer.parseInt(details.substring(details.indexOf(",", lastIndex4) + 1)) == 1) {
                    this.flags |= 0x8;
                }
                if (headValue != 1 && secondValue != 0 && thirdValue != 0 && fifthValue != 0) {
                    this.flags |= 0x2;
                }
                this.flags |= 0x10;
                if (headValue == 1 && fifthValue != 0) {
                    this.flags &= 0xF;
                }
            }
            catch (Exception ex) {
                this.flags |= 0x2;
            }
        }
        else if (status.equals("away")) {
            this.flags = 3;
        }
        else {
            this.flags = 4;
        }
    }
}
