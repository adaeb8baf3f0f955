package com.zalmelor.jelly;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.Game;
import unnamed.GameStats;
import unnamed.JellyPopController;
import unnamed.LanguageMenu;
import unnamed.MainCanvas;
import unnamed.MessengerClient;
import unnamed.PauseMenu;
import unnamed.RenderLoop;
import unnamed.ResourceUtil;
import unnamed.SaveData;
import unnamed.ScreenConfig;
import unnamed.SplashCanvas;

/**
 * MIDlet that owns the shared views. views[0] holds the GameScreen and is null when no game
 * exists. views[2] is cast to MainCanvas, so it must be one whenever the main view or vibrate
 * is used.
 */
public class JellyMIDlet extends MIDlet {

    /**
     * Current active view.
     */
    public int viewIndex;

    /**
     * Canvas for different views.
     */
    public static Canvas[] views;

    /**
     * Current active display.
     */
    private Display display;

    /**
     * Messaging client used while connected.
     */
    private static MessengerClient hud;

    /**
     * The game controller.
     */
    public JellyPopController level;

    /**
     * Indicates whether connected to a client
     */
    private static boolean connected;

    /**
     * Static reference to self instance.
     */
    private static JellyMIDlet instance;

    /**
     * Result code of the last finished game; -1 if none.
     */
    private static int gameResult;

    public static boolean active;

    /**
     * Loop that drives the rendering.
     */
    private RenderLoop gameLoop;

    public static String pendingMessage;

    public static String statusText;

    public static boolean resultPending;

    public static Hashtable strings = new Hashtable();

    /**
     * Tells that game has ended
     */
    private boolean gameEnded = false;

    /**
     * Creates a new instance of this class.
     */
    public JellyMIDlet() {
        // Set the screen dimensions.
        ScreenConfig.setSize(240, 320);
        ScreenConfig.vibrationSupported = true;

        // Set the image resources path.
        ScreenConfig.setImagePath("/res/images/");

        // Create display for this MIDlet
        JellyMIDlet.connected = false;
        // -1 means no finished game. computeResult then falls through to the score comparison.
        JellyMIDlet.gameResult = -1;
        resultPending = false;
        display = Display.getDisplay(this);

        // Show the first screen.
        LanguageMenu root = new LanguageMenu();
        display.setCurrent(root);

        // Define the calling MIDlet for this application.
        root.initialize(this);
    }

    public final void startGame() {
        try {
            // A failed read is ignored. The strings table stays empty or partial, and getString
            // returns null for missing keys.
            loadStrings();
        } catch (IOException ex) {
        }
        // Assign a static reference to ourselves.
        instance = this;

        // Create the level controller that maintains the logic.
        level = new JellyPopController();

        gameLoop = new RenderLoop();
        gameLoop.slowDelay = 100;
        SplashCanvas splashCanvas = new SplashCanvas(this, gameLoop, level);
        gameLoop.setTarget(splashCanvas);
        gameLoop.start();

        // Marks index 2 as current, although the splash canvas is shown through the render loop.
        viewIndex = 2;

        active = true;
    }

    /**
     * Returns an instance of this class.
     * 
     * @return Current instance.
     */
    public static final JellyMIDlet getInstance() {
        return instance;
    }

    /**
     * Shows the given view.
     *
     * @param view Index of the view to show.
     * @param status Reason for the switch.
     */
    private void showView(final int view,
            final int status) {
        // Status 1 or 2 only asks the main canvas to change menus and returns early. It never
        // calls display.setCurrent, and viewIndex keeps its old value.
        if (view == 2) {

            // Check the status
            if (status == 1 || status == 2) {
                // Handle logout
                if (isConnected()) {
                    ((MainCanvas) views[2]).logoutToMainMenu();
                    // Dropping the game screen after logout forces onCommand to build a fresh
                    // GameScreen next time.
                    views[0] = null;
                } else {
                    ((MainCanvas) views[2]).goToMainMenu();
                }
                resetGameState();
                JellyMIDlet.pendingMessage = null;
                JellyPopController.dirty = true;
                return;
            }
            JellyPopController.dirty = true;
        } else if (view == 1) {
            JellyPopController.dirty = true;
        } else {
            // Only view 0 sets the controller running. Views 1 and 2 just mark it dirty.
            JellyPopController.running = true;
        }
        // Switch views.
        MainCanvas.debugStatus = "mid.setView";
        this.level.currentCanvas = JellyMIDlet.views[view];
        this.display.setCurrent(JellyMIDlet.views[view]);
        viewIndex = view;
    }

    /**
     * Reset all the member values to initial ones
     */
    public final void resetGameState() {
        gameResult = -1;
        resultPending = false;
        Game.opponentCrashed = false;
        Game.topOut = false;
        Game.endHandled = false;
    }

    /**
     *
     * @param connected The new state
     */
    public final void setConnected(final boolean connected) {
        JellyMIDlet.connected = connected;
        PauseMenu.getInstance().multiplayer = connected;
        if (!connected) {
            resetGameState();
            JellyMIDlet.pendingMessage = null;
        }
    }

    /**
     *
     * @return True if connected.
     */
    public final boolean isConnected() {
        return JellyMIDlet.connected;
    }

    /**
     * Switches views after a command.
     *
     * @param src Object that issued the command.
     * @param id Command issued.
     */
    public final void onCommand(final Object src,
            final int id) {
        MainCanvas.debugStatus = "mid.switchViews";
        if (src instanceof JellyPopController) {
            // Status 68 is neither 1 nor 2, so the main view is shown directly.
            if (id == 68) {
                showView(2, 68);
                return;
            }
            // id 4 keeps the existing screen, and id 1 always replaces it. Any other id builds a
            // new screen only when none exists, while connected, or for id 0. Only that last
            // branch clears gameEnded.
            if (id == 4) {
                JellyMIDlet.active = false;
            } else if (id == 1) {
                JellyMIDlet.active = false;
                views[0] = new GameScreen(this);
            } else if (views[0] == null || connected || id == 0) {
                gameEnded = false;
                JellyMIDlet.active = true;
                views[0] = new GameScreen(this);
            }
            if (JellyMIDlet.connected) {
                JellyMIDlet.hud.setAvailable(level.getVersionCode(), false);
            }
            showView(0, 0);
            return;
        }
        // id 3 shows view 1 for any source. Because endGame sends id 3, the Game branch below
        // handles only other ids.
        if (id == 3) {
            if (JellyMIDlet.connected) {
                JellyMIDlet.hud.setAvailable(level.getVersionCode(), true);
            }
            showView(1, 3);
            return;
        }
        if (src instanceof Game) {
            // End of the game.
            showView(2, 2);
        }
    }

    /**
     * Method that is called from the display after the MIDlet has started.
     *
     * @throws MIDletStateChangeException
     */
    public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
        // On first launch startApp runs before startGame, so the loop may not exist yet.
        if (gameLoop != null) {
            gameLoop.start();
        }
    }

    public final void pauseApp() {
        // Paused at the language menu, before startGame, there is no loop yet (as in startApp).
        if (gameLoop != null) {
            gameLoop.stop();
        }
    }

    /**
     * Leaves the game and returns to the main canvas.
     */
    public final void resumeGame() {
        if (JellyMIDlet.connected) {
            JellyMIDlet.hud.resetSession();
            JellyMIDlet.hud.setAvailable(level.getVersionCode(), true);
        } else {
            Game.getInstance().saveState();
        }
        showView(2, 2);
        return;
    }

    /**
     * Method that is called upon the ending of the game.
     * @param status The result
     */
    public final void endGame(final int status) {
        // Ends each game only once. The flag is cleared only when onCommand creates a new
        // GameScreen.
        if (gameEnded) {
            return;
        }
        if (PauseMenu.getInstance().visible) {
            // A visible pause menu is closed by feeding it the right soft key, its cancel key.
            PauseMenu.getInstance().handleKey(0, ScreenConfig.rightSoftKey);
        }
        gameEnded = true;
        if (JellyMIDlet.connected) {
            // Results 67 and 64 count as wins and 66 as a loss. Every result adds one game.
            if (status == 67 || status == 64) {
                GameStats.getInstance().increment("WINS");
            } else if (status == 66) {
                GameStats.getInstance().increment("LOSSES");
            }
            GameStats.getInstance().increment("GAMES");
            GameStats.getInstance().submitStats();
        } else {
            // When offline, the stored game is discarded rather than kept.
            SaveData.getInstance().clear();
            SaveData.getInstance().putBoolean("notSaved", false);
            SaveData.getInstance().save();
        }
        JellyMIDlet.gameResult = status;

        // Clearing the screen makes hasActiveView false and forces a new GameScreen on the next
        // controller command.
        views[0] = null;

        onCommand(Game.getInstance(), 3);
    }

    /**
     * Results 64, 68 and 69 are returned unchanged. Otherwise points are compared with opponentScore:
     * 5 against 3 gives 67, 3 against 5 gives 66, and a tie gives 70.
     */
    public static final int computeResult() {
        if (gameResult == 64 || gameResult == 68 || gameResult == 69) {
            return gameResult;
        }
        if (Game.getInstance().points > Game.getInstance().opponentScore) {
            return 67;
        } else if (Game.getInstance().points < Game.getInstance().opponentScore) {
            return 66;
        }
        return 70;
    }

    /**
     * Returns to the main canvas, saving the game when it is shown.
     */
    public final void restartGame() {
        // While connected, only the session is reset and the view stays.
        if (isConnected()) {
            JellyMIDlet.hud.resetSession();
            return;
        }

        if (viewIndex == 0) {
            Game.getInstance().saveState();
            showView(2, 2);
        }
        showView(2, 2);
    }

    public final void destroyApp(final boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
    }

    public static final void vibrate(final int duration) {
        ((MainCanvas) views[2]).vibrate(duration);
    }

    public final boolean hasActiveView() {
        return views[0] != null;
    }

    public final void sendMessage(final String msg) {
        if (JellyMIDlet.connected) {
            JellyMIDlet.hud.sendMessage(msg);
        }
    }

    public static final MessengerClient getHud() {
        return JellyMIDlet.hud;
    }

    public static final void setHud(final MessengerClient hud) {
        JellyMIDlet.hud = hud;
    }

    /**
     * Returns null when the property is missing or the lookup throws.
     */
    public final String getLanguages() {
        String property = null;
        try {
            property = this.getAppProperty("Languages");
        } catch (Exception e) {
        }
        return property;
    }

    public final Image getIcon() {
        return null;
    }

    public final boolean isFullScreen() {
        return false;
    }

    public final int getLeftSoftKey() {
        return -6;
    }

    /**
     * Parses one key=value pair per line, skipping empty lines and trimming both sides. A repeated
     * key overwrites the earlier value.
     */
    public static final void loadStrings() throws IOException {
        byte buffer[] = ResourceUtil.readResource("/res/language" + LanguageMenu.languageFile);

        String list[] = ResourceUtil.split(new String(buffer), '\n');
        for (int i = 0; i < list.length; ++i) {
            if (list[i] != null && list[i].length() > 0) {
                String pair[] = ResourceUtil.split(list[i], '=');
                strings.put(pair[0].trim(), pair[1].trim());
            }
        }
    }

    public static final String getString(final String key) {
        return (String) strings.get(key);
    }
}
