package unnamed;

import java.util.Hashtable;

/**
 * The request builder: a command number with its key index, session, version and numbered
 * parameters, turned by buildQuery() into the text that Request sends after its "R=..&[A=..&]"
 * envelope.
 *
 * No query format is defined anywhere else in the client, so this one was chosen, and the
 * community stand-in server parses exactly this:
 *
 *   C=<commandId>&K=<keyIndex>[&S=<session>][&V=<version>][&<index>=<typed value>]...
 *
 * - S is present only when session is not null, V only when version is not null; both are plain
 *   text, not encoded.
 * - Parameters follow in ascending index order; a null parameter is omitted. A typed value is one
 *   of
 *     s<Base64 of the UTF-8 bytes of a String>
 *     b<Base64 of a byte[]>
 *     i<decimal int, may be negative>
 *   Base64 is the standard padded alphabet of the Base64 class, so a value may contain '+', '/'
 *   and '='; a reader splits each pair at its first '='.
 *
 * A whole HTTP body is then, for example:
 *   R=3&A=1,2&C=1&K=5&V=1.4.4&1=sYWxpY2U=&2=sc2VjcmV0&5=i24948&8=i-1
 */
public final class QueryParams {
    public int commandId;
    public int keyIndex;
    public String session;
    public String version;

    // Index (Integer) to typed value text; maxIndex bounds the ordered walk in buildQuery.
    private Hashtable params = new Hashtable();
    private int maxIndex = -1;

    public QueryParams(int commandId) {
        this.commandId = commandId;
    }

    public final void setParam(int index, String value) {
        put(index, (value == null) ? null : "s" + Base64.encodeString(value));
    }

    public final void setParam(int index, byte[] value) {
        put(index, (value == null) ? null : "b" + new String(Base64.encode(value)));
    }

    public final void setIntParam(int index, int value) {
        put(index, "i" + value);
    }

    private void put(int index, String typed) {
        if (typed == null) {
            this.params.remove(new Integer(index));
            return;
        }
        this.params.put(new Integer(index), typed);
        if (index > this.maxIndex) {
            this.maxIndex = index;
        }
    }

    public final String buildQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("C=").append(this.commandId);
        sb.append("&K=").append(this.keyIndex);
        if (this.session != null) {
            sb.append("&S=").append(this.session);
        }
        if (this.version != null) {
            sb.append("&V=").append(this.version);
        }
        for (int i = 0; i <= this.maxIndex; i++) {
            String typed = (String) this.params.get(new Integer(i));
            if (typed != null) {
                sb.append('&').append(i).append('=').append(typed);
            }
        }
        return sb.toString();
    }

    /**
     * Bit 0x800 marks the commands the server holds open (3 poll, 5 and 6 and 10 matchmaking), so
     * their first retry waits "ltim" instead of "stim". -1 means no entry.
     */
    public static final long lookupFlags(int commandId) {
        switch (commandId) {
            case 3:
            case 5:
            case 6:
            case 10:
                return 0x800L;
        }
        return -1L;
    }

    /**
     * No cipher is defined anywhere in the client or its protocol, so a '?' field is taken to
     * arrive as plain Base64 and its bytes are handed on unchanged for Base64.decode. Only field
     * "?password" of response 204 is read this way, and the game never requests 204.
     */
    public static final byte[] decrypt(String value, int keyIndex) {
        return value.getBytes();
    }
}
