/*
 * Two-field text entry screen: field 0 is a buddy name of at most 16 characters and field
 * messageIndex is a message, each backed by a T9Input. handleKey passes a key and cursorPos to the
 * active T9Input and acts on the returned code by moving the cursor left or right or only
 * refreshing it. Each field has a scroll offset and a visible length, so drawField draws just the
 * slice that fits its box. updateVisibleText turns cursorPos into the pixel offset cursorX inside
 * that slice after every move. selectPrevious and selectNext switch focus and put the cursor at
 * the end of the text.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.Graphics;

public final class MessageInputScreen extends BaseScreen {
    /**
     * Index of the message field in activeField and in the two per-field arrays; the buddy name
     * always uses 0.
     */
    public static int messageIndex;
    private T9Input buddyNameField;
    private int activeField;
    /**
     * Advanced once per drawn field, so twice per paint. The active field's cursor is skipped on
     * the draw where the counter has reached 10, and that draw resets it.
     */
    private int blinkCounter;
    private T9Input messageField;
    /**
     * Pixel width of the visible characters before the cursor, measured from the text start inside
     * the box.
     */
    private int cursorX;
    /**
     * Per field, the index of the first character shown in its box.
     */
    private int[] scrollOffsets;
    /**
     * Per field, how many characters fit the box width, as computed by fitTextWidth.
     */
    private int[] visibleLengths;
    /**
     * Character index of the cursor in the active field's full text.
     */
    private int cursorPos;

    static {
        MessageInputScreen.messageIndex = 1;
    }

    public MessageInputScreen() {
        this.blinkCounter = 0;
        this.cursorPos = 0;
        this.buddyNameField = new T9Input(BaseScreen.fontSmall);
        this.buddyNameField.maxLength = 16;
        this.messageField = new T9Input(BaseScreen.fontSmall);
        // Inherited horizontal margin: boxes start at gap and are the screen width minus 2*gap
        // wide.
        this.gap = 25;
        // Sized 2 and indexed by 0 and messageIndex.
        this.scrollOffsets = new int[2];
        this.visibleLengths = new int[2];
    }

    public final void selectPrevious() {
        this.activeField = 0;
        // Cursor is set to the text length; moveCursorRight then clamps its increment back to that
        // length, so focus always lands at the end of the text and the scroll window is
        // recomputed.
        this.cursorPos = this.buddyNameField.length();
        this.moveCursorRight();
        this.updateVisibleText();
    }

    public final void selectNext() {
        // Same end-of-text placement as selectPrevious, for the message field.
        this.activeField = MessageInputScreen.messageIndex;
        this.cursorPos = this.messageField.length();
        this.moveCursorRight();
        this.updateVisibleText();
    }

    public final void paint() {
        final Renderer renderer = this.canvas;
        final Graphics graphics = renderer.graphics;
        renderer.resetClip();
        this.beginFrame();
        // drawField returns the height it used, so y accumulates down the screen. The message
        // field sits three paddings below the name field.
        int y = this.drawTitle() + 4 * this.padding;
        // drawField uses this colour for the box outline and restores it after the black fill.
        graphics.setColor(-1842205);
        y += this.drawField(y, 0, this.buddyNameField, JellyMIDlet.getString("bgui.enter_buddyname"), graphics);
        this.drawField(y + 3 * this.padding, MessageInputScreen.messageIndex, this.messageField, JellyMIDlet.getString("bgui.enter_message"), graphics);
        this.drawStatusBar();
    }

    private int drawField(int y, final int fieldIndex, final T9Input field, final String label, final Graphics graphics) {
        final Renderer renderer = this.canvas;
        final int gap = this.gap;
        final int height = BaseScreen.fontSmall.getLineSpacing();
        // The return value is the height this field takes up, not an absolute y. Example: font
        // height 12, padding 2 gives labelHeight 16, box height 16, return 32.
        int labelHeight = height + 2 * this.padding;
        renderer.drawText(label, gap, y);
        // The box starts one text line plus one padding below the label.
        final int boxY = y + (height + 1 * this.padding);
        final int boxHeight = height + 4;
        final int boxWidth = this.width - 2 * this.gap;
        graphics.drawRect(gap, boxY, boxWidth, boxHeight);
        final int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(gap, boxY, boxWidth, boxHeight);
        graphics.setColor(color);
        int endY = labelHeight + boxHeight;
        String text = field.text;
        final int textX = gap + 2;
        final int textY = boxY + 2;
        if (text.length() > 0) {
            // Draw only the scrolled part that fits into the box
            if (text.length() > this.visibleLengths[fieldIndex] && (text = text.substring(this.scrollOffsets[fieldIndex])).length() > this.visibleLengths[fieldIndex]) {
                // Example: 20 characters, visible length 12, offset 6: substring(6) leaves 14,
                // which is cut to the 12 characters at indices 6 to 17.
                text = text.substring(0, this.visibleLengths[fieldIndex]);
            }
            renderer.drawText(text, textX, textY);
        }
        if (fieldIndex == this.activeField) {
            // Blinking cursor
            if (this.blinkCounter >= 10) {
                this.blinkCounter = 0;
            } else {
                // A 2-pixel bar nine tenths of the box height; a box of 16 gives 14 after integer
                // division.
                graphics.fillRect(textX + this.cursorX, textY - 1, 2, boxHeight * 9 / 10);
            }
        }
        ++this.blinkCounter;
        return endY;
    }

    public final String getText(final int fieldIndex) {
        if (fieldIndex == 0) {
            return this.buddyNameField.text;
        }
        if (fieldIndex == MessageInputScreen.messageIndex) {
            return this.messageField.text;
        }
        // Any index other than 0 or messageIndex has no field.
        return null;
    }

    public final void setText(final int fieldIndex, final String text) {
        // The new text is shown from its start, so an old scroll offset cannot pass its end.
        if (fieldIndex == 0) {
            this.buddyNameField.setText(text);
            this.scrollOffsets[0] = 0;
        } else if (fieldIndex == MessageInputScreen.messageIndex) {
            this.messageField.setText(text);
            this.scrollOffsets[fieldIndex] = 0;
        }
        // Focus always moves to the buddy name field afterwards, whichever field was set.
        this.selectPrevious();
    }

    private void updateVisibleText() {
        final int activeField = this.activeField;
        String text;
        if (activeField == 0) {
            text = this.buddyNameField.text;
        } else {
            text = this.messageField.text;
        }
        // Same slicing as drawField, so cursorX is measured on exactly the text that is drawn.
        if (text.length() > this.visibleLengths[activeField] && (text = text.substring(this.scrollOffsets[activeField])).length() > this.visibleLengths[activeField]) {
            text = text.substring(0, this.visibleLengths[activeField]);
        }
        // Example: cursorPos 10 and offset 6 measure the first four visible characters. cursorPos
        // must lie between the offset and the end of the slice for substring to accept it.
        this.cursorX = BaseScreen.fontSmall.getStringWidth(text.substring(0, this.cursorPos - this.scrollOffsets[activeField]));
    }

    private int fitTextWidth(final int fieldIndex, final int margin) {
        String text = "";
        if (fieldIndex == 0) {
            text = this.buddyNameField.text;
        } else if (fieldIndex == MessageInputScreen.messageIndex) {
            text = this.messageField.text;
        }
        // Trim characters until the text fits into the screen width minus the margin
        for (; this.canvas.getFont().getStringWidth(text) > ScreenConfig.getWidth() - margin; text = text.substring(0, text.length() - 1)) {}
        return text.length();
    }

    public final void moveCursorLeft() {
        // The cursor never goes below 0.
        if (--this.cursorPos < 0) {
            this.cursorPos = 0;
        }
        // When the cursor comes within one character of the window start, the window moves back
        // three characters and is clamped at 0. Example: offset 6 and cursor 7 to 6 give offset 3.
        if (this.cursorPos < this.scrollOffsets[this.activeField] + 1) {
            this.scrollOffsets[this.activeField] -= 3;
        }
        if (this.scrollOffsets[this.activeField] < 0) {
            this.scrollOffsets[this.activeField] = 0;
        }
        // Besides moving the cursor, this removes the last character of the active text, not the
        // one at the cursor; handleKey calls it for result 1.
        if (this.activeField == 0) {
            if (this.buddyNameField.text.length() > 0) {
                this.buddyNameField.setText(this.buddyNameField.text.substring(0, this.buddyNameField.text.length() - 1));
            }
        } else if (this.messageField.text.length() > 0) {
            this.messageField.setText(this.messageField.text.substring(0, this.messageField.text.length() - 1));
        }
        this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        this.updateVisibleText();
    }

    public final void moveCursorRight() {
        final int length = (this.activeField == 0) ? this.buddyNameField.length() : this.messageField.length();
        // Clamped to the text length, so after the text grows by one the cursor advances by
        // exactly one, and at the end of the text it stays put.
        if (++this.cursorPos > length) {
            this.cursorPos = length;
        }
        this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        // Scrolls forward by three characters when the cursor is within two of the window's right
        // edge and more text lies past it. Example: visible 12, offset 0, cursor 11, length 15
        // gives 11 > 10 and 12 < 15, so the offset becomes 3.
        if (this.cursorPos - this.scrollOffsets[this.activeField] > this.visibleLengths[this.activeField] - 2 && this.visibleLengths[this.activeField] < length - this.scrollOffsets[this.activeField]) {
            this.scrollOffsets[this.activeField] += 3;
            this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        }
        this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        this.updateVisibleText();
    }

    public final void handleKey(final int keyCode) {
        int result;
        if (this.activeField == 0) {
            result = this.buddyNameField.handleKey(keyCode, this.cursorPos);
            if (result == 2 && this.buddyNameField.text.length() > 0) {
                // In buddy names '.', ';' and ' ' are replaced by '_', '1' and '0'
                char c = this.buddyNameField.text.charAt(this.cursorPos - 1);
                System.out.println(c);
                if (c == '.') {
                    this.commitChar('_');
                }
                c = this.buddyNameField.text.charAt(this.cursorPos - 1);
                if (c == ';') {
                    this.commitChar('1');
                }
                c = this.buddyNameField.text.charAt(this.cursorPos - 1);
                if (c == ' ') {
                    this.commitChar('0');
                }
            }
            if (result == 0 && this.buddyNameField.text.length() > 0) {
                // The new character sits at the old cursorPos. The cursor is raised temporarily so
                // it can be read, and replaceChar gets the same raised position. It is lowered
                // again before moveCursorRight moves it for real.
                ++this.cursorPos;
                if (this.buddyNameField.text.charAt(this.cursorPos - 1) == ' ') {
                    this.commitChar('0');
                }
                --this.cursorPos;
            }
        } else {
            result = this.messageField.handleKey(keyCode, this.cursorPos);
        }
        // Code 0 moves the cursor past the new character. Code 1 runs moveCursorLeft, which also
        // trims the text. Code 2 means the text changed in place, so only cursorX is recomputed.
        // Any other code changes nothing here.
        if (result == 0) {
            this.moveCursorRight();
        } else if (result == 1) {
            this.moveCursorLeft();
        } else if (result == 2) {
            this.updateVisibleText();
        }
    }

    public final void commitChar(final char c) {
        if (this.activeField == 0) {
            // Uses the current cursorPos, so a caller that targets another position shifts
            // cursorPos around the call, as handleKey does.
            this.buddyNameField.replaceChar(c, this.cursorPos);
        } else {
            this.messageField.replaceChar(c, this.cursorPos);
        }
    }

    public final void reset() {
        this.buddyNameField.clear();
        this.messageField.clear();
        // Only the offsets are reset; selectPrevious recomputes the visible length of the name
        // field through moveCursorRight.
        this.scrollOffsets = new int[2];
        this.selectPrevious();
        this.clearLabels();
        this.activeField = 0;
    }
}
