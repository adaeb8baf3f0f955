/*
 * Shows a scrollable high-score list whose rows are PropertyTable entries with userName, rank and
 * value. setEntries stores the list, resets scrolling and computes the rank, name and value column
 * positions. paint then draws up to 20 rows starting at firstRow and highlights the row whose name
 * equals highlightUser, while selectPrevious and selectNext move that window. Values appear as
 * plain numbers or, when timeValues is set after setEntries, as times.
 */
package unnamed;

import java.util.Vector;

public final class ScoreScreen extends CreditsScreen {
    private Vector entries;
    public String highlightUser;
    public boolean timeValues = false;
    private int rankX = 0;
    private int nameX = 0;
    private int timeX = 0;
    private int firstRow = 0;
    public int valueWidth = 0;
    /**
     * Set by paint when the extra final row was drawn; while it is false, a down arrow marks more
     * rows below.
     */
    private boolean endRowVisible;

    public ScoreScreen() {
        this.entries = new Vector();
    }

    public final void setEntries(Vector entries) {
        this.timeValues = false;
        this.entries = entries;

        // Reset the scroll position
        this.firstRow = 0;

        // Calculate the width of the texts so they are centered
        int rankWidth = 0, nameWidth = 0;
        this.valueWidth = 0; // measured afresh, like the other two, for this list
        final BitmapFont font = this.canvas.getFont();
        
        for (int i = 0; i < this.entries.size(); i++) {
            final PropertyTable pt;
            String name = (pt = (PropertyTable) this.entries.elementAt(i)).getString("userName");
            String rank = "" + pt.getInt("rank") + ".";
            String value = "" + pt.getInt("value");
            
            if (font.getStringWidth(name) > nameWidth) {
                nameWidth = font.getStringWidth(name);
            }
            // Only ranks below firstRow + 9, which is 9 after the reset above, widen the rank
            // column.
            if (pt.getInt("rank") < firstRow + 9 && font.getStringWidth(rank) > rankWidth) {
                rankWidth = font.getStringWidth(rank);
            }
            if (font.getStringWidth(value) > this.valueWidth) {
                this.valueWidth = font.getStringWidth(value);
            }
        }

        // Calculate rank offsets, using ranks, names and values to center content.
        this.rankX = (ScreenConfig.getWidth() - nameWidth - rankWidth - this.valueWidth - font.getStringWidth("  .") - 40) / 2;
        if (this.rankX < 0) this.rankX = 0;
        this.nameX = this.rankX + 20 + rankWidth;
        this.timeX = this.nameX + 20 + nameWidth;
    }

    public final void paint() {
        this.canvas.clearScreen();
        this.beginFrame();
        int y = this.drawTitle();
        boolean currentHighscoreFound = false;
        this.endRowVisible = false;
        
        // Runs two passes beyond the list, both reusing the last entry, so the list must not be
        // empty: with no entries the first pass reads element -1 and throws.
        for (int i = 0; i < this.entries.size() + 2; i++) {
            final PropertyTable pt;
            if (i < this.entries.size()) {
                pt = (PropertyTable) this.entries.elementAt(i);
            }
            else {
                pt = (PropertyTable) this.entries.elementAt(this.entries.size() - 1);
            }
            String name = pt.getString("userName");
            int rank = pt.getInt("rank");
            int value = pt.getInt("value");
            final boolean currentHighscore;
            if (currentHighscore = name.equals(this.highlightUser)) {
                this.canvas.getFont().setColor(0xffffde00);
            }
            else {
                this.canvas.getFont().setColor(0xffe3e3e3);
            }
            // Rows with an empty name are skipped without taking vertical space.
            if (name.length() == 0) {
                continue;
            }
            // Only rows firstRow to firstRow + 19 are drawn; a current-user row scrolled
            // off the top still counts as already shown.
            if (i < this.firstRow || i > this.firstRow + 19) {
                if (i < this.firstRow && currentHighscore) {
                    currentHighscoreFound = true;
                }
                continue;
            }
            // Once the highlighted user has been drawn or scrolled past, a later row with that
            // name is left blank but keeps its height.
            if (currentHighscoreFound && currentHighscore) {
                if (i == this.entries.size() + 1) {
                    this.endRowVisible = true;
                }
                y += 20;
                continue;
            }
            // For n entries, indices n-1 and n only advance y, so the last entry is drawn once, at
            // index n+1, after two blank rows. At width 128 these rows are 40 pixels tall to match
            // the two-line layout.
            if (i >= this.entries.size() - 1 && this.entries.size() + 1 != i) {
                if (ScreenConfig.getWidth() == 128) {
                    y += 20;
                }
                y += 20;
                continue;
            }
            if (i == this.entries.size() + 1) {
                this.endRowVisible = true;
            }
            // Ranks 1 to 9 use separate rank and name columns; ranks of 10 or more are drawn
            // together with the name in one string from rankX, and a rank of 0 or less shows only
            // the name.
            if (rank < 10) {
                if (rank > 0) {
                    this.canvas.drawString("  " + rank + ".", this.rankX, y, 0);
                }
                this.canvas.drawString(name, this.nameX, y, 0);
            }
            else {
                this.canvas.drawString("  " + rank + ".  " + name, this.rankX, y, 0);
            }

            // At width 128 the value goes on its own line below, right-aligned with a margin of
            // rankX, so each entry takes 40 pixels.
            if (ScreenConfig.getWidth() == 128) {
                y += 20;
                if (this.timeValues) {
                    // value is split into value / 3600000, value % 3600000 / 60000, value % 60000
                    // / 1000 and value % 1000. Past 60 whole minutes hours are shown, so 3723004
                    // prints "1:02:03.004 " while 3600000 stays "60:00.000 ".
                    if (value / 60000 > 60) {
                        this.canvas.drawString("" + value / 3600000 + ":" + ((value % 3600000 / 60000 < 10) ? "0" : "") + value % 3600000 / 60000 + ":" + ((value % 60000 / 1000 < 10) ? "0" : "") + value % 60000 / 1000 + "." + ((value % 1000 < 100) ? "0" : "") + ((value % 1000 < 10) ? "0" : "") + value % 1000 + " ", ScreenConfig.getWidth() - this.canvas.getFont().getStringWidth("" + value / 3600000 + ":" + ((value % 3600000 / 60000 < 10) ? "0" : "") + value % 3600000 / 60000 + ":" + ((value % 60000 / 1000 < 10) ? "0" : "") + value % 60000 / 1000 + "." + ((value % 1000 < 100) ? "0" : "") + ((value % 1000 < 10) ? "0" : "") + value % 1000 + " ") - this.rankX, y, 0);
                    }
                    else {
                        // For example, 83456 prints "1:23.456 ".
                        this.canvas.drawString("" + value / 60000 + ":" + ((value % 60000 / 1000 < 10) ? "0" : "") + value % 60000 / 1000 + "." + ((value % 1000 < 100) ? "0" : "") + ((value % 1000 < 10) ? "0" : "") + value % 1000 + " ", ScreenConfig.getWidth() - this.canvas.getFont().getStringWidth("" + value / 60000 + ":" + ((value % 60000 / 1000 < 10) ? "0" : "") + value % 60000 / 1000 + "." + ((value % 1000 < 100) ? "0" : "") + ((value % 1000 < 10) ? "0" : "") + value % 1000 + " ") - this.rankX, y, 0);
                    }
                }
                else {
                    this.canvas.drawString("" + value + " ", ScreenConfig.getWidth() - this.canvas.getFont().getStringWidth("" + value + " ") - this.rankX, y, 0);
                }
            }
            else if (this.timeValues) {
                if (value / 60000 > 60) {
                    this.canvas.drawString("" + value / 3600000 + ":" + ((value % 3600000 / 60000 < 10) ? "0" : "") + value % 3600000 / 60000 + ":" + ((value % 60000 / 1000 < 10) ? "0" : "") + value % 60000 / 1000 + "." + ((value % 1000 < 100) ? "0" : "") + ((value % 1000 < 10) ? "0" : "") + value % 1000 + " ", this.timeX, y, 0);
                }
                else {
                    this.canvas.drawString("" + value / 60000 + ":" + ((value % 60000 / 1000 < 10) ? "0" : "") + value % 60000 / 1000 + "." + ((value % 1000 < 100) ? "0" : "") + ((value % 1000 < 10) ? "0" : "") + value % 1000 + " ", this.timeX, y, 0);
                }
            }
            else {
                this.canvas.drawString("" + value + " ", this.timeX, y, 0);
            }
            if (currentHighscore) {
                currentHighscoreFound = true;
            }
            y += 20;
        }
        // Scroll arrows are skipped when screenId is 9; the down arrow at the bottom right shows
        // until the end row has been drawn, and the up arrow near y 24 shows once firstRow is past
        // 0.
        if (MainCanvas.screenId != 9) {
            this.canvas.setColor(255, 255, 255);
            if (!this.endRowVisible) {
                for (int j = 0; j < 3; ++j) {
                    this.canvas.fillRect(ScreenConfig.getWidth() - 6 + j, ScreenConfig.getHeight() - 12 + j, 4 - j, 1);
                    this.canvas.fillRect(ScreenConfig.getWidth() - 4, ScreenConfig.getHeight() - 12 + j, 4 - j, 1);
                }
            }
            if (this.firstRow > 0) {
                for (int k = 0; k < 3; ++k) {
                    this.canvas.fillRect(ScreenConfig.getWidth() - 6 + k, 24 - k, 4 - k, 1);
                    this.canvas.fillRect(ScreenConfig.getWidth() - 4, 24 - k, 4 - k, 1);
                }
            }
        }
        
        // The default colour is restored so the status bar is not drawn in the highlight colour.
        this.canvas.getFont().setColor(0xffe3e3e3);
        this.drawStatusBar();
    }

    public final void selectPrevious() {
        --this.firstRow;
        if (this.firstRow < 0) {
            this.firstRow = 0;
        }
    }

    public final void selectNext() {
        ++this.firstRow;
        // The window is capped so its last row is index n+1: with 30 entries firstRow stops at 12.
        // With fewer than 18 entries the cap is negative, for example -8 for 10 entries, which
        // still keeps every row in view, and selectPrevious then clamps back to 0.
        if (this.firstRow + 19 >= this.entries.size() + 2) {
            this.firstRow = this.entries.size() - 19 + 1;
        }
    }
}
