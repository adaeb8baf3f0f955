package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Entry screen with two text fields: index 0 is the buddy name, index messageIndex is the message.
 * scrollOffsets and visibleLengths hold one slot per field and are indexed by activeField.
 */
public final class MessageInputScreen extends BaseScreen {
    public static int messageIndex;
    private T9Input buddyNameField;
    private int activeField;
    private int blinkCounter;
    private T9Input messageField;
    private int cursorX;
    private int[] scrollOffsets;
    private int[] visibleLengths;
    private int cursorPos;

    static {
        // Used as an index into the two-slot scroll arrays, so it must stay 1 to be distinct from
        // the buddy field and within bounds.
        MessageInputScreen.messageIndex = 1;
    }

    public MessageInputScreen() {
        this.blinkCounter = 0;
        this.cursorPos = 0;
        this.buddyNameField = new T9Input(BaseScreen.fontSmall);
        this.buddyNameField.maxLength = 16;
        this.messageField = new T9Input(BaseScreen.fontSmall);
        this.gap = 25;
        this.scrollOffsets = new int[2];
        this.visibleLengths = new int[2];
    }

    public final void selectPrevious() {
        this.activeField = 0;
        // Cursor is set to the text length; moveCursorRight then clamps its increment back to that
        // length, so focus always lands at the end of the text and the scroll window is
        // recomputed.
        this.cursorPos = this.buddyNameField.length2();
        this.moveCursorRight();
        this.updateVisibleText();
    }

    public final void selectNext() {
        this.activeField = MessageInputScreen.messageIndex;
        this.cursorPos = this.messageField.length2();
        this.moveCursorRight();
        this.updateVisibleText();
    }

    public final void paint() {
        final Renderer renderer = this.canvas;
        final Graphics graphics = renderer.graphics;
        renderer.resetClip();
        this.beginFrame();
        int n = this.drawTitle() + 4 * this.padding;
        graphics.setColor(-1842205);
        n += this.drawField(n, 0, this.buddyNameField, JellyMIDlet.getString("bgui.enter_buddyname"), graphics);
        this.drawField(n + 3 * this.padding, MessageInputScreen.messageIndex, this.messageField, JellyMIDlet.getString("bgui.enter_message"), graphics);
        this.drawStatusBar();
    }

    private int drawField(int n, final int n2, final T9Input t9Input, final String s, final Graphics graphics) {
        final byte b = 0;
        final Renderer renderer = this.canvas;
        final int gap = this.gap;
        final int height = BaseScreen.fontSmall.getLineSpacing();
        // The return value is the height this field takes up, not an absolute y. Example: font
        // height 12, padding 2 gives n3 16, box height 16, return 32.
        int n3 = b + (height + 2 * this.padding);
        renderer.drawText(s, gap, n);
        final int n4 = n + (height + 1 * this.padding);
        final int n5 = height + 4;
        final int n6 = this.width - 2 * this.gap;
        graphics.drawRect(gap, n4, n6, n5);
        final int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(gap, n4, n6, n5);
        graphics.setColor(color);
        int endY = n3 + n5;
        String s2 = t9Input.text;
        final int textX = gap + 2;
        final int textY = n4 + 2;
        if (s2.length() > 0) {
            // Draw only the scrolled part that fits into the box
            if (s2.length() > this.visibleLengths[n2] && (s2 = s2.substring(this.scrollOffsets[n2])).length() > this.visibleLengths[n2]) {
                s2 = s2.substring(0, this.visibleLengths[n2]);
            }
            renderer.drawText(s2, textX, textY);
        }
        if (n2 == this.activeField) {
            // Blinking cursor
            if (this.blinkCounter >= 10) {
                this.blinkCounter = 0;
            } else {
                // Cursor bar is 2 px wide and 90% of the box height, e.g. a box height of 16 gives
                // 14.
                graphics.fillRect(textX + this.cursorX, textY - 1, 2, n5 * 9 / 10);
            }
        }
        ++this.blinkCounter;
        return endY;
    }

    public final String getText(final int n) {
        if (n == 0) {
            return this.buddyNameField.text;
        }
        if (n == MessageInputScreen.messageIndex) {
            return this.messageField.text;
        }
        return null;
    }

    public final void setText(final int n, final String s) {
        // The new text is shown from its start, so an old scroll offset cannot pass its end.
        if (n == 0) {
            this.buddyNameField.setText(s);
            this.scrollOffsets[0] = 0;
        } else if (n == MessageInputScreen.messageIndex) {
            this.messageField.setText(s);
            this.scrollOffsets[n] = 0;
        }
        // Setting either field's text always moves focus back to the buddy name.
        this.selectPrevious();
    }

    private void updateVisibleText() {
        final int activeField = this.activeField;
        String s;
        if (activeField == 0) {
            s = this.buddyNameField.text;
        } else {
            s = this.messageField.text;
        }
        int n;
        if (s.length() > this.visibleLengths[activeField] && (s = s.substring(this.scrollOffsets[activeField])).length() > this.visibleLengths[activeField]) {
            n = 0;
            s = s.substring(n, this.visibleLengths[activeField]);
        }
        // cursorPos minus the scroll offset must lie between 0 and the visible text length, or
        // substring throws.
        this.cursorX = BaseScreen.fontSmall.getStringWidth(s.substring(0, this.cursorPos - this.scrollOffsets[activeField]));
    }

    private int fitTextWidth(final int n, final int n2) {
        String s = "";
        if (n == 0) {
            s = this.buddyNameField.text;
        } else if (n == MessageInputScreen.messageIndex) {
            s = this.messageField.text;
        }
        // Trim characters until the text fits into the screen width minus the margin
        for (; this.canvas.getFont().getStringWidth(s) > ScreenConfig.getWidth() - n2; s = s.substring(0, s.length() - 1)) {}
        return s.length();
    }

    public final void moveCursorLeft() {
        if (--this.cursorPos < 0) {
            this.cursorPos = 0;
        }
        // Once the cursor comes within one character of the window's left edge, scroll back 3,
        // clamped at 0.
        if (this.cursorPos < this.scrollOffsets[this.activeField] + 1) {
            final int[] scrollOffsets = this.scrollOffsets;
            final int activeField = this.activeField;
            scrollOffsets[activeField] -= 3;
        }
        if (this.scrollOffsets[this.activeField] < 0) {
            this.scrollOffsets[this.activeField] = 0;
        }
        // Deletes the last character of the text, whatever cursorPos is.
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
        final int n = (this.activeField == 0) ? this.buddyNameField.length2() : this.messageField.length2();
        if (++this.cursorPos > n) {
            this.cursorPos = n;
        }
        this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        // Scroll forward 3 once the cursor is within 2 characters of the window's right edge and
        // more text lies beyond the window.
        if (this.cursorPos - this.scrollOffsets[this.activeField] > this.visibleLengths[this.activeField] - 2 && this.visibleLengths[this.activeField] < n - this.scrollOffsets[this.activeField]) {
            final int[] scrollOffsets = this.scrollOffsets;
            final int activeField = this.activeField;
            scrollOffsets[activeField] += 3;
            this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        }
        this.visibleLengths[this.activeField] = this.fitTextWidth(this.activeField, 2 * this.gap);
        this.updateVisibleText();
    }

    public final void handleKey(final int n) {
        int n2;
        // Return codes from T9Input.handleKey: 0 means a character was added (advance), 1 means
        // delete (backspace), 2 means the character at the cursor changed in place (redraw only).
        if (this.activeField == 0) {
            n2 = this.buddyNameField.handleKey(n, this.cursorPos);
            if (n2 == 2 && this.buddyNameField.text.length() > 0) {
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
            if (n2 == 0 && this.buddyNameField.text.length() > 0) {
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
            n2 = this.messageField.handleKey(n, this.cursorPos);
        }
        if (n2 == 0) {
            this.moveCursorRight();
        } else if (n2 == 1) {
            this.moveCursorLeft();
        } else if (n2 == 2) {
            this.updateVisibleText();
        }
    }

    public final void commitChar(final char c) {
        if (this.activeField == 0) {
            this.buddyNameField.replaceChar(c, this.cursorPos);
        } else {
            this.messageField.replaceChar(c, this.cursorPos);
        }
    }

    public final void reset() {
        this.buddyNameField.clear();
        this.messageField.clear();
        this.scrollOffsets = new int[2];
        this.selectPrevious();
        this.clearLabels();
        this.activeField = 0;
    }
}
