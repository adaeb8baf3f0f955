/*
 * A singleton pause menu that slides up from just above a 24-pixel soft key bar at the bottom
 * right. One of three item lists is chosen from the multiplayer flag and whether the session
 * allows chat. Each row maps to an option number: 0 is chat, 1 to 4 set volume 100/66/33/0, and 5
 * leaves. open shows the menu and starts the slide-up. handleKey moves the selection or applies an
 * option and sets closing. paint works out the size and animated position from openTime and hides
 * the menu once it has slid below the screen. visible, closing and openTime are the state shared
 * between these calls and GameScreen.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PauseMenu {
    private static PauseMenu instance;
    /**
     * Indexed by option number. Options 1 to 4 hold the volumes handleKey sets; options 0 and 5
     * hold -1, so the chat and leave rows are marked only if the volume is -1.
     */
    public static final int[] volumeLevels = {-1, 100, 66, 33, 0, -1};
    public static final String[] singlePlayerMenuItems = new String[]{(JellyMIDlet.getString("bgui.sigm.soundHigh")), (JellyMIDlet.getString("bgui.sigm.soundMed")), (JellyMIDlet.getString("bgui.sigm.soundLow")), (JellyMIDlet.getString("bgui.sigm.soundOff")), (JellyMIDlet.getString("bgui.sigm.mainmenu"))};
    /**
     * The only list that starts with chat, so it alone uses row index as option number unchanged.
     * The other two lists hold the same items.
     */
    public static final String[] chatMenuItems = new String[]{(JellyMIDlet.getString("bgui.sigm.chat")), (JellyMIDlet.getString("bgui.sigm.soundHigh")), (JellyMIDlet.getString("bgui.sigm.soundMed")), (JellyMIDlet.getString("bgui.sigm.soundLow")), (JellyMIDlet.getString("bgui.sigm.soundOff")), (JellyMIDlet.getString("bgui.sigm.quitgame"))};
    public static final String[] multiplayerMenuItems = new String[]{(JellyMIDlet.getString("bgui.sigm.soundHigh")), (JellyMIDlet.getString("bgui.sigm.soundMed")), (JellyMIDlet.getString("bgui.sigm.soundLow")), (JellyMIDlet.getString("bgui.sigm.soundOff")), (JellyMIDlet.getString("bgui.sigm.mainmenu"))};
    public static final int selectKey = ScreenConfig.leftSoftKey;
    public static final int cancelKey = ScreenConfig.rightSoftKey;
    private BitmapFont font;
    private BitmapFont titleFont;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    public boolean multiplayer;
    private int selectedIndex;
    private int[] highlightColor;
    public boolean visible;
    public boolean confirmLeave;
    private boolean closing;
    /**
     * Start time of the current slide, in milliseconds. It is reset when the menu opens and when
     * closing starts, and paint measures motion from it.
     */
    private long openTime;
    public Image backgroundImage;

    public final void open() {
        SoundPlayerCache.getInstance().stopAll();
        String[] items;
        if (!multiplayer) {
            items = singlePlayerMenuItems;
        } else if ((DialogManager.getInstance()).mainScreen.session.allowsChat()) {
            items = chatMenuItems;
        } else {
            items = multiplayerMenuItems;
        }
        visible = true;
        closing = false;
        openTime = System.currentTimeMillis();
        // Starts on the last row, which is always the leave entry. For example, the five-item list
        // selects row 4, which maps to option 5.
        selectedIndex = items.length - 1;
    }

    public final void handleKey(int gameAction, int keyCode) {
        DialogManager dialogs = DialogManager.getInstance();
        String[] items;
        if (!multiplayer) {
            items = singlePlayerMenuItems;
        } else if (dialogs.mainScreen.session.allowsChat()) {
            items = chatMenuItems;
        } else {
            items = multiplayerMenuItems;
        }

        // Keys are ignored while the menu slides out.
        if (this.closing) {
            return;
        }

        // Menus without the chat entry map item i to option i + 1
        boolean skipsChat = !(this.multiplayer && DialogManager.getInstance().mainScreen.session.allowsChat());
        if (keyCode == selectKey || gameAction == Canvas.FIRE) {
            // For example, in the five-item list row 0 (sound high) becomes option 1 and sets
            // volume 100.
            int option = skipsChat ? selectedIndex + 1 : this.selectedIndex;
            switch (option) {
                case 0:
                    DialogManager.getInstance().startCompose();
                    break;
                case 1:
                    SoundPlayerCache.getInstance().setVolume(100);
                    break;
                case 2:
                    SoundPlayerCache.getInstance().setVolume(66);
                    break;
                case 3:
                    SoundPlayerCache.getInstance().setVolume(33);
                    break;
                case 4:
                    SoundPlayerCache.getInstance().setVolume(0);
                    break;
                case 5:
                    // With confirmLeave set, a confirmation dialog (id 8 or 9) is queued instead
                    // of leaving at once. Either way the menu is hidden immediately; startClosing
                    // still runs, and open clears closing later.
                    if (this.confirmLeave) {
                        if (this.multiplayer) {
                            dialogs.showMessage(8, (JellyMIDlet.getString("bgui.smh.leaveMultiConfirm")));
                        } else {
                            dialogs.showMessage(9, ((JellyMIDlet.getString("bgui.smh.leaveSingleConfirm"))));
                        }
                    } else {
                        if (this.multiplayer) {
                            dialogs.mainScreen.session.leaveGame();
                        } else {
                            dialogs.mainScreen.session.confirmQuestion();
                        }
                    }
                    this.hide();
            }
            // Any selection, even one matching no case, starts the slide-out.
            this.startClosing();
        } else if (keyCode == cancelKey) {
            // Cancel slides the menu away without applying anything.
            this.openTime = System.currentTimeMillis();
            this.closing = true;
        } else if (gameAction == Canvas.DOWN) {
            this.selectedIndex++;
            // Wraps forward; with five items, row 4 goes to row 0.
            this.selectedIndex %= items.length;
        } else if (gameAction == Canvas.UP) {
            this.selectedIndex--;
            // Adding the length keeps the remainder non-negative; row 0 goes to (-1 + 5) % 5 = 4.
            this.selectedIndex = (this.selectedIndex + items.length) % items.length;
        }
    }

    private void startClosing() {
        this.openTime = System.currentTimeMillis();
        this.closing = true;
    }

    private void hide() {
        this.visible = false;
    }

    public final void paint() {
        if (this.visible) {
            String[] items;
            if (!this.multiplayer) {
                items = singlePlayerMenuItems;
            } else if ((DialogManager.getInstance()).mainScreen.session.allowsChat()) {
                items = chatMenuItems;
            } else {
                items = multiplayerMenuItems;
            }

            this.menuWidth = 0;
            this.menuHeight = 0;
            // Each row is lineSpacing + 3 high, plus 7. For example, lineSpacing 12 with five rows
            // gives 15 * 5 + 7 = 82, and 86 in multiplayer.
            this.menuHeight = (this.font.getLineSpacing() + 3) * items.length + 1 + 6;
            if (this.multiplayer) {
                this.menuHeight += 4;
            }

            for (int i = 0; i < items.length; ++i) {
                // Width is the widest item text plus 15 pixels of padding.
                this.menuWidth = Math.max(this.menuWidth, this.font.getStringWidth(items[i]) + 12 + 3);
            }

            // The menu's right edge sits on the right edge of the screen.
            this.menuX = ScreenConfig.getWidth() - this.menuWidth;
            this.menuY = ScreenConfig.getHeight();
            int elapsed = (int) (System.currentTimeMillis() - this.openTime);
            // Slide the menu up when opening and back down when closing
            if (this.closing) {
                // Closing starts from the resting top and moves down 120 px per second. For
                // example, with height 320 and menuHeight 82 it starts at 214 and is past 320
                // after 1000 ms, when the menu is hidden.
                this.menuY = ScreenConfig.getHeight() - 24 - this.menuHeight + ((elapsed * 120) / 1000);
                if (this.menuY > ScreenConfig.getHeight()) {
                    this.closing = false;
                    this.visible = false;
                    this.menuY = ScreenConfig.getHeight();
                }
            } else {
                // Opening rises from the top of the soft key bar at 120 px per second and stops at
                // the resting top. An 82-pixel menu gets there after about 683 ms.
                this.menuY = Math.max(ScreenConfig.getHeight() - 24 - (elapsed * 120) / 1000,
                        ScreenConfig.getHeight() - 24 - this.menuHeight);
            }

            Renderer renderer;
            Graphics g = (renderer = Renderer.getInstance()).graphics;
            // Colour, clip and font are saved so the end of paint can restore them for the game's
            // drawing.
            int savedColor = g.getColor();
            GraphicsState savedClip = renderer.getClip();
            BitmapFont savedFont = renderer.getFont();
            String pausedText;
            // Single player only: a full-screen background and the paused title are drawn under
            // the menu.
            if (!this.multiplayer && this.backgroundImage != null) {
                renderer.resetClip();
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                renderer.setFont(this.titleFont);
                pausedText = (JellyMIDlet.getString("bgui.paused"));
                renderer.drawTextAligned(pausedText, ScreenConfig.getWidth() / 2, ScreenConfig.getHeight() / 4, 128);
            }

            int x = this.menuX;
            // The first row starts 3 pixels below the menu's top edge.
            int y = this.menuY + 3;
            renderer.resetClip();
            g.setColor(0, 0, 0);
            g.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
            renderer.setFont(this.font);
            g.setColor(this.highlightColor[0], this.highlightColor[1], this.highlightColor[2]);
            // Highlight-coloured lines on the top and left edges frame the menu.
            g.drawLine(this.menuX, this.menuY, this.menuX + this.menuWidth, this.menuY);
            g.drawLine(this.menuX, this.menuY, this.menuX, this.menuY + this.menuHeight);
            boolean skipsChat = !(this.multiplayer && DialogManager.getInstance().mainScreen.session.allowsChat());

            for (int index = 0; index < items.length; ++index) {
                // Same row-to-option mapping as handleKey, used to look up each row's volume.
                int option = skipsChat ? index + 1 : index;
                if (index == this.selectedIndex) {
                    g.setColor(this.highlightColor[0], this.highlightColor[1], this.highlightColor[2]);
                    // The selected row gets a filled highlight bar the height of one row.
                    g.fillRect(x, y - 1, this.menuWidth, this.font.getLineSpacing() + 3);
                }

                // A small square marks the row whose volume equals the current one. It is drawn in
                // a different colour on the selected row so it stays visible on the highlight.
                if (SoundPlayerCache.getInstance().volume == volumeLevels[option]) {
                    if (index == this.selectedIndex) {
                        g.setColor(-1842205);
                    } else {
                        g.setColor(this.highlightColor[0], this.highlightColor[1], this.highlightColor[2]);
                    }

                    g.drawRect(x + 3, y + (this.font.getLineSpacing() - 3) / 2 - 1, 3, 3);
                }

                renderer.drawText(items[index], x + 6 + 3, y);
                y += this.font.getLineSpacing() + 3;
                // Separators: in the chat menu they go after chat (row 0) and sound off (row 4);
                // in the others after sound off (row 3, option 4). Each adds 4 pixels.
                if (!skipsChat && index == 0 || !skipsChat && index == 4 || skipsChat && index + 1 == 4) {
                    g.setColor(this.highlightColor[0], this.highlightColor[1], this.highlightColor[2]);
                    g.drawLine(x + 3, y, x + this.menuWidth - 3, y);
                    y += 4;
                }
            }

            g.setColor(0, 0, 0);
            // The 24-pixel soft key bar is redrawn over the bottom of the screen with the select
            // label at the left and the cancel label right-aligned.
            g.fillRect(0, ScreenConfig.getHeight() - 24, ScreenConfig.getWidth(), 24);
            renderer.drawText((JellyMIDlet.getString("softkey.select")), 3, ScreenConfig.getHeight() - 24 + 7);
            renderer.drawText((JellyMIDlet.getString("softkey.cancel")),
                    ScreenConfig.getWidth() - 3 - this.font.getStringWidth((JellyMIDlet.getString("softkey.cancel"))),
                    ScreenConfig.getHeight() - 24 + 7);
            g.setColor(this.highlightColor[0], this.highlightColor[1], this.highlightColor[2]);
            g.drawLine(0, ScreenConfig.getHeight() - 24, ScreenConfig.getWidth(), ScreenConfig.getHeight() - 24);
            renderer.setClipRect(savedClip);
            g.setColor(savedColor);
            renderer.setFont(savedFont);
        }
    }

    /**
     * The menu is created on the first call and then reused.
     */
    public static final PauseMenu getInstance() {
        if (instance == null) {
            instance = new PauseMenu();
        }

        return instance;
    }

    private PauseMenu() {
        this.font = new BitmapFont(2, -1842205);
        this.titleFont = new BitmapFont(2, -1842205);
        this.selectedIndex = 0;
        this.highlightColor = new int[]{127, 164, 20};
        // Leaving asks for confirmation unless GameScreen.update clears this flag.
        this.confirmLeave = true;
    }
}
