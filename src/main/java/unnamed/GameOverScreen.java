/*
 * Draws the end screen of a round: the title image and a shadowed "game over" heading, then a
 * waiting line while a connected game's result is still pending. Once the result is known, it
 * shows the result text and the scores. renderFrame() repaints everything and also keeps the
 * scrolling ticker filled with a message chosen from the result and the static crash flags in
 * Game. keyPressed() sends keys first to any open dialog, then uses the right soft key to leave,
 * and '#' to open chat while connected.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.game.GameCanvas;

final public class GameOverScreen extends GameCanvas {

    private int titleImage;
    private final BitmapFont highlightPaint, shadowPaint, textPaint, outlinePaint;
    /**
     * menuY is the baseline of the text block, three quarters down the screen plus 5. For example,
     * a height of 320 gives 245.
     */
    private int lineHeight = 15, menuY;
    private JellyPopController listener;
    private String menuLabel;
    private String playerName, opponentName;
    /**
     * started marks that the ticker has been cleared once. leaveRequested lets the network leave
     * be sent only once.
     */
    private boolean leaveRequested, started;

    public GameOverScreen(int titleImage, JellyPopController listener) {
        super(false);
        this.setFullScreenMode(true);
        this.titleImage = titleImage;
        this.listener = listener;
        highlightPaint = new BitmapFont(4, 0xFFFF1493, true);
        textPaint = new BitmapFont(2, -1, true);
        shadowPaint = new BitmapFont(4, -16777216, true);
        outlinePaint = new BitmapFont(2, -16777216, true);
        menuY = 3 * ScreenConfig.getHeight() / 4 + 5;
        menuLabel = JellyMIDlet.getString("menu");
        leaveRequested = false;
        ScrollingTicker.getInstance().width = ScreenConfig.getWidth();
        ScrollingTicker.getInstance().setStyle(2);
        started = false;
    }

    public final void renderFrame() {
        // The ticker left over from play is cleared on the first frame only.
        if (!started) {
            started = true;
            ScrollingTicker.getInstance().clear();
        }
        Renderer.getInstance().graphics = this.getGraphics();
        PauseMenu.getInstance().confirmLeave = false;
        String resultText = "";
        Renderer.getInstance().fillScreen(0);
        Renderer.getInstance().setClipBounds(0, 0, ScreenConfig.getWidth(), ScreenConfig.getHeight() - 7);
        Renderer.getInstance().drawImage(titleImage, 0, 0);
        Renderer.getInstance().setFont(shadowPaint);
        // Each line is drawn twice, once in a dark font 1 pixel lower and once on top, to give a
        // shadow.
        Renderer.getInstance().drawTextAligned(JellyMIDlet.getString("gameover"), 0, menuY + 1, 128);
        Renderer.getInstance().setFont(highlightPaint);

        Renderer.getInstance().drawTextAligned(JellyMIDlet.getString("gameover"), 0, menuY, 128);
        // A connected game shows the waiting line and a progress bar until
        // JellyMIDlet.resultPending is set.
        if (!JellyMIDlet.resultPending && JellyMIDlet.getInstance().isConnected()) {
            Renderer.getInstance().setFont(outlinePaint);
            Renderer.getInstance().drawTextAligned(JellyMIDlet.getString("waiting"), 0, menuY + lineHeight + 1, 128);
            Renderer.getInstance().setFont(textPaint);
            Renderer.getInstance().drawTextAligned(JellyMIDlet.getString("waiting"), 0, menuY + lineHeight, 128);
            SplashCanvas.paintProgressBar(menuY + 27);
        } else {
            if (JellyMIDlet.getInstance().isConnected()) {
                switch (JellyMIDlet.computeResult()) {
                    case 64:
                        // Falls through on purpose, so an opponent quitting reads as "<quit text>,
                        // you won".
                        resultText += TextUtil.formatOne(JellyMIDlet.getString("opntquit"), JellyMIDlet.pendingMessage) + ", ";
                    case 67:
                        resultText += JellyMIDlet.getString("youwon");
                        break;
                    case 66:
                        resultText = JellyMIDlet.getString("youlost");
                        break;
                    case 70:
                        resultText = JellyMIDlet.getString("tie");
                        break;
                }
            }


            Renderer.getInstance().setFont(outlinePaint);
            Renderer.getInstance().drawTextAligned(resultText, 0, menuY + lineHeight + 1, 128);
            Renderer.getInstance().setFont(textPaint);
            Renderer.getInstance().drawTextAligned(resultText, 0, menuY + lineHeight, 128);
            // Scores appear only for a win, loss or tie. An opponent quitting (64) shows no score
            // lines.
            if (JellyMIDlet.computeResult() == 66 || JellyMIDlet.computeResult() == 70 || JellyMIDlet.computeResult() == 67) {
                drawScores();
            }
        }
        drawStatusBar();
        ScrollingTicker.getInstance().paint();
        // An idle ticker is refilled with the crash message that matches this ending. Results 64
        // and 69 skip it, and 64 gets only the quit message.
        if (JellyMIDlet.getInstance().isConnected() && ScrollingTicker.getInstance().isIdle()) {
            if (JellyMIDlet.computeResult() != 64 && JellyMIDlet.computeResult() != 69) {
                if (Game.topOut) {
                    ScrollingTicker.getInstance().enqueue(JellyMIDlet.getString("topOutSameTime") + "!");
                } else if (Game.opponentCrashed) {
                    ScrollingTicker.getInstance().enqueue(GameScreen.statusText + "!");
                } else if (!Game.opponentCrashed) {
                    // finalBonus 1 uses the singular wording. Any other value, including 0, uses
                    // the counted form.
                    if (Game.finalBonus == 1) {
                        try {
                            ScrollingTicker.getInstance().enqueue(TextUtil.formatOne(JellyMIDlet.getString("iCrashedAndGaveThemOnePoint"), JellyMIDlet.pendingMessage) + "!");
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            ScrollingTicker.getInstance().enqueue(TextUtil.formatTwo(JellyMIDlet.getString("iCrashedAndGaveThemPoints"), JellyMIDlet.pendingMessage, new Integer(Game.finalBonus)) + "!");
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (JellyMIDlet.computeResult() == 64) {
                ScrollingTicker.getInstance().enqueue(TextUtil.formatOne(JellyMIDlet.getString("opntquit"), JellyMIDlet.pendingMessage));
            }
        }
        if (PauseMenu.getInstance().visible) {
            PauseMenu.getInstance().paint();
        }
        if (DialogManager.getInstance().hasPending()) {
            DialogManager.getInstance().paint();
        }
        // Checked again after the block above, so statusText is queued only when nothing else
        // refilled the ticker.
        if (JellyMIDlet.getInstance().isConnected() && ScrollingTicker.getInstance().isIdle()) {
            ScrollingTicker.getInstance().enqueue(GameScreen.statusText);
        }
        flushGraphics();
    }

    private void drawScores() {
        final int myScore = Game.getInstance().points;

        Renderer.getInstance().setFont(outlinePaint);

        try {
            // If statusText is null the copy throws, and the generic "your score" label is used.
            playerName = new String(JellyMIDlet.statusText);
        } catch (Exception e) {
            playerName = JellyMIDlet.getString("yourscore");
        }

        // Names longer than 10 characters are cut to 10 followed by "...". For example, a
        // 12-character name shows its first 10.
        if (playerName.length() > 10) {
            playerName = playerName.substring(0, 10);
            playerName += "...";
        }
        if (JellyMIDlet.getInstance().isConnected()) {
            playerName = TextUtil.formatOne(JellyMIDlet.getString("personsscore"), playerName);
        }
        if (JellyMIDlet.getInstance().isConnected()) {
            opponentName = new String(JellyMIDlet.pendingMessage);

            if (opponentName.length() > 10) {
                opponentName = opponentName.substring(0, 10);
                opponentName += "...";
            }
            opponentName = TextUtil.formatOne(JellyMIDlet.getString("personsscore"), opponentName);
        }
        Renderer.getInstance().drawTextAligned(playerName + ": " + myScore, 0, menuY + 2 * lineHeight + 1, 128);
        Renderer.getInstance().setFont(textPaint);
        Renderer.getInstance().drawTextAligned(playerName + ": " + myScore, 0, menuY + 2 * lineHeight, 128);
        // The second row appears only when connected, so opponentName and opponentScore are used only on
        // that path.
        int opponentScore = 0;
        if (JellyMIDlet.getInstance().isConnected()) {
            opponentScore = Game.getInstance().opponentScore;
        }

        if (JellyMIDlet.getInstance().isConnected()) {
            Renderer.getInstance().setFont(outlinePaint);
            Renderer.getInstance().drawTextAligned(opponentName + ": " +
                    opponentScore, 0, menuY + 3 * lineHeight + 1, 128);
            Renderer.getInstance().setFont(textPaint);
            Renderer.getInstance().drawTextAligned(opponentName + ": " +
                    opponentScore, 0, menuY + 3 * lineHeight, 128);
        }
    }

    private void drawStatusBar() {
        Renderer.getInstance().graphics.setColor(0);
        // Paints a black strip from 3 pixels above footerY down to the bottom of the screen, then
        // puts the menu label in it.
        Renderer.getInstance().graphics.fillRect(0, BoardScreen.footerY - 3, ScreenConfig.getWidth(), ScreenConfig.getHeight() - BoardScreen.footerY + 3);
        Renderer.getInstance().setFont(BoardScreen.menuFont);
        // Right-aligns the label 2 pixels from the screen edge.
        final int rightX = ScreenConfig.getWidth() - 2 - BoardScreen.menuFont.getStringWidth(menuLabel);
        Renderer.getInstance().drawText(menuLabel, rightX, BoardScreen.footerY);
    }

    public final void keyPressed(int key) {
        // An open dialog takes every key, so none of the keys below act while it is shown.
        if (DialogManager.getInstance().hasPending()) {
            DialogManager.getInstance().handleKey(key);
            return;
        }
        getGameAction(key);
        if (key == GameScreen.SOFT_RIGHT_KEY) {
            ScrollingTicker.getInstance().clear();
            if (JellyMIDlet.getInstance().isConnected()) {
                // The network leave is sent only once, but listener.leaveGame() runs on every
                // press.
                if (!leaveRequested) {
                    leaveRequested = true;
                    JellyMIDlet.getHud().leave();
                }
                listener.leaveGame();
            } else {
                listener.confirmQuestion();
            }
        }
        // Only positive key codes are cast to a character, so soft-key codes below 0 can't match
        // '#'.
        if (JellyMIDlet.getInstance().isConnected() && key > 0 && (char) key == '#') {
            DialogManager.getInstance().startCompose();
        }
    }
}
