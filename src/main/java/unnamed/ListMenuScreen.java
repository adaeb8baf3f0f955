/*
 * Shows a vertical menu of MenuTab rows in a clipped, scrolling area below the title and above the
 * status bar. Items are appended with addItem or addColoredItem. The selection wraps with
 * selectPrevious and selectNext, or is set directly by index or by label. On each paint, drawItems
 * recomputes scrollY so the selected row is visible, then draws every row. The button image ids
 * are static, so each construction reloads them for all instances.
 */
package unnamed;

import java.util.Vector;

public final class ListMenuScreen extends BaseScreen {
    public Vector items;
    /**
     * Stays -1 when loading fails, because loadImages swallows its exceptions.
     */
    public static int highlightImageId;
    public static int buttonImageId;
    public static int barImageId;
    public int selectedIndex;
    /**
     * Vertical offset added to every row. It starts at 0, and both updates in drawItems only lower
     * it or set it to a non-positive value, so it is never positive.
     */
    private int scrollY;

    static {
        ListMenuScreen.highlightImageId = -1;
    }

    public ListMenuScreen() {
        this.selectedIndex = 0;
        this.items = new Vector();
        this.loadImages();
    }

    private void loadImages() {
        try {
            ListMenuScreen.highlightImageId = this.canvas.loadImage("/res/images/btn_HL.png");
            ListMenuScreen.buttonImageId = this.canvas.loadImage("/res/images/btn.png");
            ListMenuScreen.barImageId = this.canvas.loadImage("/res/images/btn_bar.png");
        } catch (Exception ex) {
        }
    }

    public final void paint() {
        this.canvas.resetClip();
        this.beginFrame();
        this.drawItems(this.drawTitle());
        this.drawStatusBar();
    }

    private void drawItems(final int top) {
        final int imageHeight = this.canvas.getImageHeight(ListMenuScreen.highlightImageId);
        // The list area runs from top down to the screen height minus 16 pixels.
        final int listHeight = this.height - top - 8 - 8;
        this.canvas.setClipBounds(0, top, this.width, listHeight);
        // The first loop only finds the selected row's offset from the list top; each row takes
        // the image height plus padding.
        int y = 0;
        int rowOffset = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.selectedIndex == i) {
                y = rowOffset;
            }
            rowOffset += imageHeight + this.padding;
        }
        // Scroll so that the selected item stays visible
        if (y + imageHeight + this.scrollY > listHeight) {
            this.scrollY = listHeight - (y + imageHeight);
        } else if (y + this.scrollY < 0) {
            this.scrollY = -y;
        }
        int rowY = top + this.scrollY;
        // Every row is drawn; the clip set above hides rows scrolled out of the area.
        for (int j = 0; j < this.items.size(); ++j) {
            ((MenuTab) this.items.elementAt(j)).draw(this.selectedIndex == j, rowY, j);
            rowY += imageHeight + this.padding;
        }
    }

    public final void selectPrevious() {
        // Wraps from the first item to the last.
        if (this.selectedIndex == 0) {
            this.selectedIndex = this.items.size() - 1;
        } else {
            --this.selectedIndex;
        }
    }

    public final void selectNext() {
        // Wraps from the last item to the first. On an empty list it moves 0 to 1, which
        // getSelectedLabel reports as null.
        if (this.selectedIndex + 1 == this.items.size()) {
            this.selectedIndex = 0;
        } else {
            ++this.selectedIndex;
        }
    }

    public final boolean setSelectedIndex(final int selectedIndex) {
        // An out-of-range index is rejected and leaves the selection unchanged.
        if (selectedIndex < 0 || selectedIndex >= this.items.size()) {
            return false;
        }
        this.selectedIndex = selectedIndex;
        return true;
    }

    public final boolean selectByLabel(final String label) {
        // With duplicate labels, the first match wins.
        for (int i = 0; i < this.items.size(); ++i) {
            if (((MenuTab) this.items.elementAt(i)).label.equals(label)) {
                this.selectedIndex = i;
                return true;
            }
        }
        return false;
    }

    public final String getSelectedLabel() {
        // -1 too, which selectPrevious leaves on an empty list.
        if (this.selectedIndex < 0 || this.items.size() <= this.selectedIndex) {
            return null;
        }
        return ((MenuTab) this.items.elementAt(this.selectedIndex)).label;
    }

    /**
     * Returns the tab's index field, not the position. Any out-of-range selection makes elementAt
     * throw, which is turned into -1.
     */
    public final int getSelectedValue() {
        try {
            return ((MenuTab) this.items.elementAt(this.selectedIndex)).index;
        } catch (Exception ex) {
            return -1;
        }
    }

    public final void addItem(final int style, final String label, final int index) {
        // Every plain item gets the same fixed normal and selected colours; addColoredItem takes
        // them as arguments and returns the tab so the caller can keep it.
        this.items.addElement(new MenuTab(style, label, index, -5263441, -1842205));
    }

    public final MenuTab addColoredItem(final int style, final String label, final int index, final int colorNormal, final int colorSelected) {
        final MenuTab menuTab = new MenuTab(style, label, index, colorNormal, colorSelected);
        this.items.addElement(menuTab);
        return menuTab;
    }

    /**
     * Also blanks the title and the inherited labels, so the screen can be refilled from scratch.
     */
    public final void clear() {
        super.title = "";
        this.clearLabels();
        this.items.removeAllElements();
        this.selectedIndex = 0;
        this.scrollY = 0;
    }
}
