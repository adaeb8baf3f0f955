/*
 * A full-screen game canvas that draws one frame per update call. Each frame clears the screen,
 * advances the shared Game, draws the board and HUD, then the ticker, the two slide sprites, the
 * pause menu and any dialog, and flushes the buffer. Whether the game runs is decided again every
 * frame from the menu, the dialog queue and the shown/connected state. Key presses go first to a
 * pending dialog, then to the visible pause menu, and only then to the game. showNotify and
 * hideNotify pause the game and switch sound on or off depending on the JellyPopController flags.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    /**
     * Soft key codes are copied from ScreenConfig in the static initializer. PauseMenu reads the
     * same values, so its cancel key equals SOFT_RIGHT_KEY.
     */
    public static final int SOFT_LEFT_KEY;
    public static final int SOFT_RIGHT_KEY;
    private static BoardScreen hud;
    private JellyMIDlet midlet;
    private static boolean soundsLoaded;
    public static Integer[] soundIds;
    public static Integer alarmSoundId;
    public static Integer bubbleSoundId;
    public static SlideAnimation[] sprites;
    private Graphics graphics;
    private boolean shown;
    public static int blackOverlayImage;
    public static String statusText;
    /**
     * Makes sure update sends sendAction(0, 1) at most once per screen instance.
     */
    private boolean spawnedOnce = false;
    /**
     * Set by spawnSprite; update looks at it only while connected.
     */
    public static boolean hasNewSprite = false;

    public GameScreen(JellyMIDlet midlet) {
        super(false);
        // The debugStatus markers record how far construction got.
        MainCanvas.debugStatus = "one AAA";
        this.midlet = midlet;
        MainCanvas.debugStatus = "one BBB";
        this.setFullScreenMode(true);
        MainCanvas.debugStatus = "one";
        soundsLoaded = false;
        // Slots 0..6 are filled by loadSounds on the first frame, not here.
        soundIds = new Integer[7];
        hud = new BoardScreen();
        MainCanvas.debugStatus = "two";
        this.graphics = this.getGraphics();
        // The Renderer draws through this canvas's Graphics; showNotify hands it back after
        // another screen has been shown.
        Renderer.getInstance().graphics = this.graphics;

        try {
            SaveStore.getInstance().setGraphics(this.getGraphics());
        } catch (Exception e) {
            this.graphics.setColor(0);
            this.graphics.drawString("AvatarManager SET Error", 5, 5, Graphics.TOP | Graphics.LEFT);
            e.printStackTrace();
        }

        MainCanvas.debugStatus = "three";
        ScrollingTicker.getInstance().width = ScreenConfig.getWidth();
        MainCanvas.debugStatus = "threeA";
        ScrollingTicker.getInstance().setStyle(2);
        MainCanvas.debugStatus = "threeB";
        ScrollingTicker.getInstance().clear();
        MainCanvas.debugStatus = "threeC";

        try {
            SaveStore.getInstance().setAvatar(0, 0, 1, SaveStore.getInstance().loadValue());
            MainCanvas.debugStatus = "threeD";
        } catch (Exception e) {
            this.graphics.setColor(0);
            this.graphics.drawString("AvatarManager ADD Error", 5, 5, Graphics.TOP | Graphics.LEFT);
            MainCanvas.debugStatus = "threeE";
            e.printStackTrace();
        }

        MainCanvas.debugStatus = "four";
        Game.getInstance().release();
        Game.getInstance();
        MainCanvas.debugStatus = "five";
        // If the menu is already open, a right soft key press is fed to it. PauseMenu treats that
        // code as its cancel key, so the menu starts to slide away.
        if (PauseMenu.getInstance().visible) {
            int gameAction = this.getGameAction(SOFT_RIGHT_KEY);
            PauseMenu.getInstance().handleKey(gameAction, SOFT_RIGHT_KEY);
        }

        this.shown = true;
        MainCanvas.debugStatus = "six";
    }

    public static final SlideAnimation getSprite(int index) {
        // Returns null until the static sprites array has been assigned. The index is not
        // range-checked.
        return sprites == null ? null : sprites[index];
    }

    public final void update() {
        MainCanvas.debugStatus = "";
        // Fires once: after connecting, when a second sprite has been spawned, slot 0 plays action
        // 1 and the action is sent to the peer.
        if (this.midlet.isConnected() && !this.spawnedOnce && hasNewSprite) {
            this.spawnedOnce = true;
            sendAction(0, 1);
        }

        if (this.midlet.isConnected()) {
            GameStats.getInstance().submitDropPopsPeriodically();
        }

        Game state = Game.getInstance();
        // Leaving needs confirmation only during a connected game that is not yet lost.
        if (this.midlet.isConnected() && !state.lost) {
            PauseMenu.getInstance().confirmLeave = true;
        } else {
            PauseMenu.getInstance().confirmLeave = false;
        }

        Renderer.getInstance().fillScreen(0);
        state.tickFrame();
        hud.drawGrid();
        // The game runs only while no menu or dialog is up and the canvas is shown or the midlet
        // is connected; in every other case it is paused for this frame.
        if (!PauseMenu.getInstance().visible && !DialogManager.getInstance().hasPending() && (this.shown || JellyMIDlet.getInstance().isConnected())) {
            state.resume();
        } else {
            state.pause();
        }

        state.update();
        // The HUD is painted after state.update, so it shows this frame's counts and scores.
        hud.paint(state.piecesPlaced, state.points, state.opponentScore, state.crashTimer);
        ScrollingTicker.getInstance().paint();
        // The clip is reset so the sprites and overlays can draw anywhere on the screen.
        Renderer.getInstance().resetClip();
        if (this.midlet.isConnected()) {
            if (sprites[0] != null) {
                sprites[0].update();
            }

            if (sprites[1] != null) {
                sprites[1].update();
            }
        }

        // The menu and dialog are painted last so they cover the board.
        if (PauseMenu.getInstance().visible) {
            PauseMenu.getInstance().paint();
        }

        if (DialogManager.getInstance().hasPending()) {
            DialogManager.getInstance().paint();
        }

        // Called every frame but registers the sounds only on the first call, guarded by
        // soundsLoaded.
        loadSounds();
        MainCanvas.drawHeapInfo();
        // Copies the off-screen buffer to the display; nothing drawn above is visible until this
        // runs.
        this.flushGraphics();
    }

    public final void showNotify() {
        Renderer.getInstance().graphics = this.graphics;
        this.shown = true;
        // Unless JellyPopController.running was set, coming back to this screen re-enables sound
        // and opens the pause menu over a paused game. The flag is cleared afterwards, so it
        // affects only one show.
        if (!JellyPopController.running) {
            SoundPlayerCache.getInstance().enabled = true;
            PauseMenu.getInstance().open();
            Game.getInstance().pause();
        }

        JellyPopController.running = false;
    }

    public final void hideNotify() {
        this.shown = false;
        // Sound stays enabled while hidden only if JellyPopController.dirty is set. The game is
        // paused either way, and the flag is cleared for the next hide.
        if (!JellyPopController.dirty) {
            SoundPlayerCache.getInstance().enabled = false;
        }

        Game.getInstance().pause();
        JellyPopController.dirty = false;
    }

    public static final void loadSounds() {
        if (!soundsLoaded) {
            SoundPlayerCache sounds = SoundPlayerCache.getInstance();
            System.out.println("loaded mid");
            // Sound slots are not filled in file order; for example, slot 0 plays pop12 and slot 6
            // plays pop1.
            soundIds[6] = sounds.registerLocator("/res/sounds/pop1.mid", 3);
            soundIds[3] = sounds.registerLocator("/res/sounds/pop3.mid", 3);
            soundIds[1] = sounds.registerLocator("/res/sounds/pop7.mid", 3);
            soundIds[4] = sounds.registerLocator("/res/sounds/pop9.mid", 3);
            soundIds[5] = sounds.registerLocator("/res/sounds/pop10.mid", 3);
            soundIds[0] = sounds.registerLocator("/res/sounds/pop12.mid", 3);
            soundIds[2] = sounds.registerLocator("/res/sounds/pop13.mid", 3);
            bubbleSoundId = sounds.registerLocator("/res/sounds/bub.mid", 3);
            alarmSoundId = sounds.registerLocator("/res/sounds/alarm.mid", 3);
            soundsLoaded = true;
        }

    }

    /**
     * Order of handling: a pending dialog takes every key; otherwise the visible menu gets the
     * key; otherwise the soft keys open the menu or drop a piece, and the game actions move the
     * cursor.
     */
    public final void keyPressed(int keyCode) {
        Game state = Game.getInstance();
        if (DialogManager.getInstance().hasPending()) {
            DialogManager.getInstance().handleKey(keyCode);
        } else {
            int gameAction = this.getGameAction(keyCode);
            if (PauseMenu.getInstance().visible) {
                PauseMenu.getInstance().handleKey(gameAction, keyCode);
            } else if (keyCode == SOFT_RIGHT_KEY) {
                // After a loss, the right soft key ends the game instead of opening the menu.
                if (Game.getInstance().lost) {
                    Game.getInstance().markGameOver();
                } else {
                    PauseMenu.getInstance().open();
                    state.pause();
                }

            } else if (keyCode == SOFT_LEFT_KEY) {
                state.dropPiece();
            } else {
                // UP, LEFT, RIGHT and DOWN move the selector. FIRE drops a piece like the left soft
                // key; all other keys are ignored.
                switch (gameAction) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    state.moveCursor(gameAction);
                    break;
                case 3:
                case 4:
                case 7:
                default:
                    return;
                case Canvas.FIRE:
                    state.dropPiece();
                }

            }
        }
    }

    /**
     * Sets avatar slot 1, then replaces sprite slot 1. hasNewSprite lets the next connected update
     * send the one-time action for slot 0.
     */
    public static final void spawnSprite(int avatar) {
        try {
            SaveStore.getInstance().setAvatar(1, 0, 1, avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sprites[1] = new SlideAnimation(1, 50, 0);
        hasNewSprite = true;
    }

    /**
     * Acts only when connected and the slot holds a sprite. It starts the animation locally, then
     * sends "aM" plus the action number; for example, action 1 sends "aM1".
     */
    public static final void sendAction(int index, int action) {
        if (JellyMIDlet.getInstance().isConnected()) {
            if (sprites != null) {
                if (sprites[index] != null) {
                    sprites[index].start(action);
                    JellyMIDlet.getInstance().sendMessage("aM" + action);
                }

            }
        }
    }

    static {
        SOFT_LEFT_KEY = ScreenConfig.leftSoftKey;
        SOFT_RIGHT_KEY = ScreenConfig.rightSoftKey;
    }
}
