package unnamed;

import java.util.Hashtable;

/**
 * One piece on the JellyBoard: a jelly of type 0-6 or a rock (type 7). It holds the piece's fall
 * (row/col it started from, target row, offset), its pop progress and its drop-bonus mark, and
 * draws itself from the sprite ids in JellyBoard.pieceImages / pieceEffects.
 */
public final class Piece {
    // Pixels a falling piece moves per drawn frame: a 32 px row in 4 frames.
    private static final int FALL_STEP = 8;

    public int type;
    public int row, col;
    public int target;
    public int state;
    public int delay;
    public boolean removed;
    public boolean ready;
    private boolean paused;
    private int offset;

    public Piece(int type) {
        this.type = type;
        this.target = -1;
    }

    public Piece(Piece other) {
        this.type = other.type;
        this.row = other.row;
        this.col = other.col;
        this.target = other.target;
        this.state = other.state;
        this.delay = other.delay;
        this.removed = other.removed;
        this.ready = other.ready;
        this.paused = other.paused;
        this.offset = other.offset;
    }

    /**
     * Draws the piece with its top-left at x, y plus its fall offset; a falling piece moves on by
     * one step unless the game is paused. Returns false once its pop has finished.
     */
    public final boolean draw(int x, int y) {
        if (this.target != -1 && !Game.getInstance().paused) {
            this.offset += FALL_STEP;
        }
        int id;
        int frame = 0;
        if (this.removed) {
            id = JellyBoard.pieceEffects[this.type];
            frame = this.state < 5 ? this.state : 4;
        } else if (this.type == 7) {
            // The rock has only the one strip, loaded into pieceEffects[7].
            id = JellyBoard.pieceEffects[7];
        } else {
            id = JellyBoard.pieceImages[this.type];
        }
        Renderer.getInstance().setSpriteFrame(id, frame);
        Renderer.getInstance().paintSprite(id, x, y + this.offset);
        return this.state < 5;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final boolean isIdle() {
        return !this.removed && this.target == -1 && !this.paused;
    }

    /** Like isIdle, but a piece paused for a swap stays available to that swap. */
    public final boolean isAvailable() {
        return !this.removed && this.target == -1;
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    /**
     * One pop step per tick: the delay counts down first, then the first step starts the pop and
     * each later one shows the next frame until state 5 (done). The board always passes false.
     */
    public final void trigger(boolean flag) {
        if (this.delay > 0) {
            --this.delay;
        } else if (!this.removed) {
            this.removed = true;
        } else if (this.state < 5) {
            ++this.state;
        }
    }

    public final boolean consumeReady() {
        boolean wasReady = this.ready;
        this.ready = false;
        return wasReady;
    }

    /** Starts a fall from this cell. */
    public final void setPosition(int row, int col) {
        this.row = row;
        this.col = col;
        this.offset = 0;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final void decrementTarget() {
        --this.target;
    }

    /** Landed: the piece now sits in its target row with no offset. */
    public final void reset() {
        this.row = this.target;
        this.target = -1;
        this.offset = 0;
    }

    private static String key(int row, int col) {
        return "P_" + row + "_" + col + "_";
    }

    /**
     * Board pieces are saved under their cell, falling pieces under (index, -1). A restored swap
     * pauses its pieces again when it starts, so the swap pause is not saved.
     */
    public final void save(int row, int col) {
        String k = key(row, col);
        SaveData data = SaveData.getInstance();
        data.putInt(k + "t", this.type);
        data.putInt(k + "r", this.row);
        data.putInt(k + "c", this.col);
        data.putInt(k + "g", this.target);
        data.putInt(k + "s", this.state);
        data.putInt(k + "d", this.delay);
        data.putInt(k + "o", this.offset);
        data.putBoolean(k + "rm", this.removed);
        data.putBoolean(k + "rd", this.ready);
    }

    /** Reads the piece saved under (row, col) from Game.savedState; false if there is none. */
    public final boolean load(int row, int col) {
        if (!exists(row, col)) {
            return false;
        }
        String k = key(row, col);
        Hashtable saved = Game.savedState;
        this.type = ((Integer) saved.get(k + "t")).intValue();
        this.row = ((Integer) saved.get(k + "r")).intValue();
        this.col = ((Integer) saved.get(k + "c")).intValue();
        this.target = ((Integer) saved.get(k + "g")).intValue();
        this.state = ((Integer) saved.get(k + "s")).intValue();
        this.delay = ((Integer) saved.get(k + "d")).intValue();
        this.offset = ((Integer) saved.get(k + "o")).intValue();
        this.removed = ((Boolean) saved.get(k + "rm")).booleanValue();
        this.ready = ((Boolean) saved.get(k + "rd")).booleanValue();
        this.paused = false;
        return true;
    }

    public static final boolean exists(int row, int col) {
        return Game.savedState.containsKey(key(row, col) + "t");
    }
}
