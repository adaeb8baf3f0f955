/*
 * Handles multi-tap text entry. Pressing the same digit again within a second swaps the last
 * letter for the next one on that key; any other digit inserts that key's first letter at the
 * cursor; other characters the font can draw are appended at the end. lastKey, lastKeyTime and
 * letterIndex hold the tap state between calls. handleKey leaves caret movement and deletion to
 * the caller. It returns 0 for an insert, 2 for a replaced letter, 1 for a delete request on
 * non-empty text and -1 for a rejected key.
 */
package unnamed;

public final class T9Input {
    /**
     * Indexed by digit value; key - 48 turns '0'..'9' into 0..9.
     */
    private static final String[] keyMap;
    public String text;
    private long lastKeyTime;
    private char lastKey;
    private int letterIndex;
    public int maxLength;
    /**
     * With value 1 and uppercase set, insertChar uppercases the text from the insert point to the
     * end.
     */
    public int caseMode;
    private BitmapFont font;
    public boolean uppercase;

    public T9Input(BitmapFont font) {
        this.maxLength = 32;
        this.caseMode = 0;
        this.uppercase = false;
        this.font = font;
        this.clear();
    }

    public final int length() {
        return this.text.length();
    }

    /**
     * Removes the character before position, so position must be at least 1. For example, "abc"
     * with position 2 becomes "ac".
     */
    private void deleteCharAt(int position) {
        if (position < this.text.length()) {
            this.text = (new StringBuffer()).append(this.text.substring(0, position - 1)).append(this.text.substring(position, this.text.length())).toString();
        } else {
            this.text = this.text.substring(0, position - 1);
        }

    }

    private void insertChar(int position, char key) {
        String before = this.text.substring(0, position);
        // The letter is picked by letterIndex; for example, key '2' with letterIndex 1 gives "b".
        String letter = keyMap[key - 48].substring(this.letterIndex, this.letterIndex + 1);
        String after = this.text.substring(position, this.text.length());
        this.text = (new StringBuffer()).append(before).append(letter).append(after).toString();
        if (this.caseMode == 1 && this.uppercase) {
            String head = this.text.substring(0, position);
            String tail = this.text.substring(position);
            tail = tail.toUpperCase();
            this.text = (new StringBuffer()).append(head).append(tail).toString();
        }

    }

    public final int handleKey(int keyCode, int cursor) {
        // These three codes count as delete: the method returns 1 only if there is something to
        // delete and changes nothing itself.
        if (keyCode != -8 && keyCode != 18 && keyCode != 37) {
            boolean hasRoom = this.text.length() < this.maxLength;
            char key = (char) keyCode;
            if (!this.font.hasGlyph(key)) {
                return -1;
            } else if (Character.isDigit(key)) {
                int result;
                long sinceLastKey = System.currentTimeMillis() - this.lastKeyTime;
                // Pressing the same digit again within a second cycles through its letters
                if (sinceLastKey < 1000L && this.lastKey == key) {
                    // Wraps round the key's letters; "abc2" goes from index 3 back to 0. The
                    // letter before the cursor is replaced, so the length stays the same and no
                    // room check is needed.
                    this.letterIndex = (this.letterIndex + 1) % keyMap[key - 48].length();
                    this.deleteCharAt(cursor);
                    this.insertChar(cursor - 1, key);
                    result = 2;
                } else {
                    // Only a new letter needs room below maxLength.
                    if (!hasRoom) {
                        return -1;
                    }

                    this.letterIndex = 0;
                    this.lastKey = key;
                    this.insertChar(cursor, key);
                    result = 0;
                }

                this.lastKeyTime = System.currentTimeMillis();
                return result;
            } else if (hasRoom) {
                // Ignores the cursor and appends at the end. Zeroing lastKeyTime makes the next
                // digit start a new letter.
                this.text = (new StringBuffer()).append(this.text).append(key).toString();
                this.lastKeyTime = 0L;
                return 0;
            } else {
                return -1;
            }
        } else {
            return this.text.length() > 0 ? 1 : -1;
        }
    }

    /**
     * letterIndex comes from the last keyMap entry holding the letter. position is clamped to
     * 1..length and replaces the character before it; for example, "abc" with 'x' at 0 becomes
     * "xbc".
     */
    public final void replaceChar(char letter, int position) {
        if (this.text.length() < 1) {
            return;
        }
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i].indexOf(letter) != -1) {
                this.letterIndex = keyMap[i].indexOf(letter);
            }
        }
        if (position <= 0) {
            position = 1;
        }

        if (position > this.text.length()) {
            position = this.text.length();
        }

        this.text = (new StringBuffer()).append(this.text.substring(0, position - 1)).append(letter).append(this.text.substring(position, this.text.length())).toString();
    }

    public final void setText(String text) {
        // Text longer than maxLength is ignored and the current text is kept.
        if (text.length() <= this.maxLength) {
            this.text = text;
            // An edit (a delete) ends the letter being tapped, so the next digit starts a new one.
            this.lastKeyTime = 0L;
        }

    }

    public final void clear() {
        this.text = "";
        this.lastKeyTime = 0L;
    }

    static {
        keyMap = new String[]{" 0", "1.,\'?!\"-()@/:_;+&%*=<>$[]{}\\~^#|`", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    }
}
