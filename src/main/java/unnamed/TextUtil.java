package unnamed;

/**
 * Static string and number helpers. Localized patterns mark the first argument with %1 and the
 * second with %2.
 */
public final class TextUtil {

    /** Moves value toward target by at most step, never past it. */
    public static final int approach(int value, int target, int step) {
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    /** Splits on the first character of sep; pieces are trimmed. */
    public static final String[] split(String s, String sep) {
        return ResourceUtil.split(s, sep.charAt(0));
    }

    public static final String formatOne(String pattern, Object a) {
        return replace(pattern, "%1", String.valueOf(a));
    }

    public static final String formatTwo(String pattern, Object a, Object b) {
        return replace(replace(pattern, "%1", String.valueOf(a)), "%2", String.valueOf(b));
    }

    // CLDC's String has no replace(CharSequence, CharSequence).
    private static String replace(String s, String token, String value) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(token, start)) != -1) {
            out.append(s.substring(start, pos)).append(value);
            start = pos + token.length();
        }
        out.append(s.substring(start));
        return out.toString();
    }
}
