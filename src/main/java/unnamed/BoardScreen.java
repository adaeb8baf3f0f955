package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * The in-game HUD (also called Layout): the board background and frame, and over the board the
 * score, the opponent's score, the level progress dots and the crash countdown. The image ids are
 * filled by the controller's prepareGame.
 */
public final class BoardScreen {
    // Board area: 7 columns of 32 px from x 9, and 7 rows from y 47 (JellyBoard.draw's clip).
    private static final int BOARD_X = 9;
    private static final int BOARD_Y = 47;
    private static final int BOARD_SIZE = 224;
    private static final int PIECES_PER_LEVEL = 49;
    private static final int DOTS = 7;
    private static final long CRASH_LIMIT = 10000L;

    public static int cellSize = 32;
    // backgroundImage is jm.png, and the bars around the board are bbleft, bbright, bbtop and
    // bbbottom.
    public static int backgroundImage = -1;
    public static int leftBarImage = -1;
    public static int rightBarImage = -1;
    public static int topBarImage = -1;
    public static int bottomBarImage = -1;
    // [0] bd_on, [1] bd_off: the level progress dots.
    public static int[] progressDots = { -1, -1 };
    // Type of the last group of four or more, shown beside the score; -1 for none yet.
    public static int largeGroupType = -1;
    public static int footerY = ScreenConfig.getHeight() - 24 + 7;
    public static BitmapFont menuFont = new BitmapFont(2, -1);

    /** One per GameScreen, so each game starts without a shown group. */
    public BoardScreen() {
        largeGroupType = -1;
    }

    public final void drawGrid() {
        Renderer r = Renderer.getInstance();
        r.resetClip();
        r.drawImage(backgroundImage, BOARD_X, BOARD_Y);
        r.drawImage(leftBarImage, 0, BOARD_Y);
        r.drawImage(rightBarImage, BOARD_X + BOARD_SIZE, BOARD_Y);
        r.drawImage(topBarImage, 0, BOARD_Y - r.getImageHeight(topBarImage));
        r.drawImage(bottomBarImage, 0, BOARD_Y + BOARD_SIZE);
    }

    /**
     * Draws the HUD; the board has left its clip set, so the clip is reset first.
     */
    public final void paint(int piecesPlaced, int points, int opponentScore, long crashTimer) {
        Renderer r = Renderer.getInstance();
        r.resetClip();
        r.setFont(menuFont);
        // Below the 10 px ticker strip: the own score on the left, the opponent's on the right.
        int textY = 14;
        r.drawText(String.valueOf(points), 3, textY);
        if (largeGroupType >= 0) {
            int id = JellyBoard.pieceImages[largeGroupType];
            r.setSpriteFrame(id, 0);
            r.paintSprite(id, 3 + menuFont.getStringWidth(String.valueOf(points)) + 4, textY - 2);
        }
        if (JellyMIDlet.getInstance().isConnected()) {
            String opponent = String.valueOf(opponentScore);
            r.drawText(opponent, ScreenConfig.getWidth() - 3 - menuFont.getStringWidth(opponent), textY);
        }

        // One dot per seventh of a level: lit dots count the pieces popped in this level.
        int lit = (piecesPlaced % PIECES_PER_LEVEL) * DOTS / PIECES_PER_LEVEL;
        int dotW = r.getImageWidth(progressDots[1]) + 2;
        int dotX = (ScreenConfig.getWidth() - DOTS * dotW) / 2;
        for (int i = 0; i < DOTS; ++i) {
            r.drawImage(progressDots[i < lit ? 0 : 1], dotX + i * dotW, textY + 2);
        }

        // While crashing, the seconds left before the game is lost.
        if (crashTimer > 0 && crashTimer < CRASH_LIMIT) {
            r.drawTextAligned(String.valueOf((CRASH_LIMIT - crashTimer) / 1000L + 1), 0, BOARD_Y + BOARD_SIZE + 4, 128);
        }

        // The right soft key opens the pause menu.
        String label = JellyMIDlet.getString("menu");
        r.drawText(label, ScreenConfig.getWidth() - 2 - menuFont.getStringWidth(label), footerY);
    }

    public static final void saveState() {
        SaveData.getInstance().putInt("HUD_pS", largeGroupType);
    }

    public static final void loadState() {
        largeGroupType = ((Integer) Game.savedState.get("HUD_pS")).intValue();
    }
}
