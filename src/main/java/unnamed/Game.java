/*
 * Runs one round of a falling-piece board game: it moves the selector, advances a clock-driven
 * board offset, applies timed bonus events, runs the top-out countdown, and saves or restores all
 * of this. The game loop calls update() and then tickFrame() each frame. update() draws through
 * computeBoardY(), which reads shared static counters that tickFrame() advances. Every timer is an
 * absolute millisecond stamp, so pause, freeze and crash shift startTime, crashedTime and the
 * other stamps by their duration to keep the board's rise continuous. Online calls (crash,
 * receiveRocks, speedUp) only set fields that the next update() applies.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

final public class Game {

    /**
     * boardY is the cached result of computeBoardY(). speedDivisor sets how fast the rise phase
     * advances and is capped at 9.
     */
    private static int speedDivisor, boardY;
    private static boolean wasStashed = false;
    private int lastBoardY = 0;
    private static int speedScale = 5;
    private static Random random;
    private static Game instance;
    public int selectorImage;
    private int[] cursor;
    private static int level;
    private int levelSeen;
    private static int topLevel;
    private JellyBoard collection;
    public int points, piecesPlaced;
    public long crashTimer;
    private static int frameTicks;
    private long multUntil;
    private int pointMultiplier;
    private boolean spawnPending, selectorRaised;
    private int lastTimeSpawn;
    private int peakPoints;
    private int frozenCount;
    private long freezeUntil = 0;
    public int opponentScore, opponentLevel;
    private boolean crashing = false;
    public boolean lost = false;
    public static boolean opponentCrashed, topOut;
    private int pendingRocks;
    private long lastCollectionCheck = 0L;
    private boolean levelUpPending;
    private static int frameCount, lastFrameCount;
    private int idleTicks;
    private long lastScoreSent = 0;
    public boolean paused = false;
    private boolean frameDirty;
    public static Hashtable savedState;
    /**
     * boardY has no initializer, so prevBoardY starts at 0.
     */
    private static int prevBoardY = Game.boardY;
    private static int speedOffset = 0;
    private static int speedUps = 1;
    private static boolean speedUpPending = false;
    public static int finalBonus = 0;
    public static boolean endHandled = false;
    private static boolean crazyActive = false;
    private boolean gameOverRequested = false;
    private static boolean resumedFlag = false;
    private static long speedTimer, pauseStart = 0;
    private long freezeStart, crashedTime = 0;
    private static long startTime;
    private boolean crashSoundPlayed = false;

    private Game() {
        MainCanvas.debugStatus = "model()";
        random = new Random();
        MainCanvas.debugStatus = "newed random";
        cursor = new int[2];
        // The row starts at 1..5 and the column at 0..5, inside the 0..6 by 0..5 range that
        // moveCursor() keeps.
        cursor[0] = randomInt(5) + 1;
        cursor[1] = randomInt(6);
        MainCanvas.debugStatus = "randoms";
        try {
            selectorImage = Renderer.getInstance().loadImage("/res/images/selector.png");
        } catch (Exception e) {
        }
        MainCanvas.debugStatus = "selectorimg";
        level = 1;
        levelSeen = level;
        topLevel = level;
        points = 0;
        peakPoints = -1;
        crashTimer = 0;
        frameTicks = 0;
        // An online game starts at the base speed, whatever speed-ups the last one had.
        speedUps = 1;
        speedOffset = 0;
        speedUpPending = false;
        lastFrameCount = -1;
        frameCount = 1;
        startTime = System.currentTimeMillis();
        lastTimeSpawn = 0;
        pointMultiplier = 1;
        multUntil = 0L;
        frozenCount = 0;
        pendingRocks = 0;
        levelUpPending = false;
        idleTicks = 0;
        MainCanvas.debugStatus = "buncha ints";
        // paused is still false here, so resume() shifts no timestamps and only clears the flag.
        resume();
        MainCanvas.debugStatus = "unpause";
        frameDirty = true;
        spawnPending = false;
        selectorRaised = false;
        topOut = false;
        // The board is built last, after the random generator that randomInt() needs.
        collection = new JellyBoard();
        MainCanvas.debugStatus = "jellycollection";
    }

    public final void release() {
        // Any later getInstance() call builds a fresh game with reset counters.
        instance = null;
    }

    final public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    /** Hands the current cursor position to the collection. */
    public final void dropPiece() {
        if (lost || paused) {
            return;
        }
        // Swaps are only queued here. The board acts on them in its own update().
        collection.queueSwap(cursor);
        // idleTicks counts drops since the last pop. update() clears it when pieces pop or when it
        // reaches 15.
        idleTicks++;
    }

    /**
     * Returns a pseudo-random number between 0 and the given upper bound.
     */
    final public static int randomInt(int max) {
        // The remainder lies in (-max, max), so flipping the sign gives 0..max-1. For example, -7
        // % 5 = -2 becomes 2. A max of 0 throws ArithmeticException.
        int result = random.nextInt() % max;
        return (result < 0) ? result * -1 : result;
    }

    /** Moves the selector. */
    public final void moveCursor(final int dir) {
        if (lost || paused) {
            return;
        }
        switch (dir) {
            case Canvas.LEFT:
                // Each step stops at the edge instead of wrapping.
                cursor[1] -= (cursor[1] > 0) ? 1 : 0;
                break;
            case Canvas.RIGHT:
                cursor[1] += (cursor[1] < 5) ? 1 : 0;
                break;
            case Canvas.DOWN:
                cursor[0] += (cursor[0] < 6) ? 1 : 0;
                break;
            case Canvas.UP:
                cursor[0] -= (cursor[0] > 0) ? 1 : 0;
                break;
        }
    }

    /**
     * Advances the tick counters once after each update.
     */
    public final void tickFrame() {
        if (paused) {
            return;
        }
        // frameDirty is set only by update(), so this body runs at most once per update, however
        // often it is called.
        if (frameDirty) {
            frameTicks++;
            // frameCount drives the cache in computeBoardY(). Holding it while crashing, stashed
            // or frozen stops the board from rising.
            if (!crashing && !collection.isStashed() && frozenCount <= 0) {
                frameCount++;
                if (wasStashed) {
                    wasStashed = false;

                    // The first tick after a stash ends lets topLevel catch up with level, which
                    // ends the level transition seen by update() and computeBoardY().
                    topLevel = level;

                }
            }
            if (collection.isStashed()) {
                wasStashed = true;
                if (level > topLevel) {
                    // Starts the rise phase part-way through. For example, a divisor of 2 gives
                    // 200 / (5 * 2) = 20.
                    frameCount = 200 / (speedScale * speedDivisor);
                    collection.refillBottomRow();
                    crazyActive = true;
                }
                if (JellyMIDlet.getInstance().isConnected()) {
                    speedOffset = 0;

                }

                // Restarting the clock restarts the speed phase used by computeBoardY().
                startTime = System.currentTimeMillis();
            }
            lastScoreSent += 1L;
            frameDirty = false;
        }
    }

    /**
     * Advances the game state and draws the board and the selector.
     */
    public final void update() {
        // Nothing advances until the game is active or has been resumed from a pause.
        if (!JellyMIDlet.active && !resumedFlag) {
            return;

        }

        if (lastBoardY != computeBoardY()) {

            lastBoardY = computeBoardY();
        }

        // Marks the frame so that tickFrame() counts it once.
        frameDirty = true;
        collection.update();
        collection.draw(computeBoardY());
        drawSelector();
        // Every 3 seconds outside a level transition, the board gets new top pieces if fewer than
        // 16 movable ones remain.
        if (topLevel == level &&
                System.currentTimeMillis() - lastCollectionCheck > 3000L) {
            lastCollectionCheck = System.currentTimeMillis();
            if (collection.countMovablePieces() < 16) {
                collection.addTopPieces(0);

            }
        }
        // Points earned this tick are scaled by the event multiplier, which is 1 unless a bonus
        // event is running.
        points += collection.points * pointMultiplier;
        if (System.currentTimeMillis() - lastScoreSent > 5000L) {
            lastScoreSent = System.currentTimeMillis();
            // peakPoints starts at -1, so the first report is sent even at 0 points. Later reports
            // go out only when the score has risen.
            if (points > peakPoints) {
                peakPoints = points;
                JellyMIDlet.getInstance().sendMessage("sc" + points);
            }
        }
        piecesPlaced += collection.popsThisTick;
        // Every 49 pops make a level. For example, 98 pops give 98 / 49 + 1 = 3.
        level = piecesPlaced / 49 + 1;
        if (level > levelSeen) {
            System.out.println("Ending level");
            levelSeen = level;
            ScrollingTicker.getInstance().enqueue(JellyMIDlet.getString("level") + " " + level);

            JellyMIDlet.getInstance().sendMessage("lv" + level);
            if (level > 1) {
                JellyMIDlet.active = true;
                levelUpPending = true;
            }
        }
        updateCrashTimer();
        updateEvents();
        // Rocks from receiveRocks() are applied here, on the game loop.
        if (pendingRocks > 0) {
            collection.addRocks(pendingRocks);
            pendingRocks = 0;
        }
        // The level-up clear waits until the board is idle, so it never overlaps a running swap or
        // pop.
        if (levelUpPending && collection.isIdle()) {
            collection.queueAllPops();
            levelUpPending = false;
        }
        // Code 67 is the result that GameOverScreen shows as a win.
        if (opponentCrashed) {
            JellyMIDlet.getInstance().endGame(67);
        }
        if (collection.popsThisTick > 0) {
            idleTicks = 0;
        }
        // The counter is only reset here and nothing else reads it.
        if (idleTicks >= 15) {

            idleTicks = 0;

        }
    }

    public final void speedUp() {
        if (JellyMIDlet.getInstance().isConnected()) {
            // A higher speedUps raises speedDivisor in computeBoardY(). The pending flag lets the
            // next computation add an offset for the speed-up.
            ++speedUps;
            speedUpPending = true;
            ScrollingTicker.getInstance().enqueue(TextUtil.formatOne(
                    JellyMIDlet.getString("incspeed"), JellyMIDlet.pendingMessage) + "!");
        }
    }

    final public static int computeBoardY() {
        // frameCount changes only in tickFrame() or loadState(), so every call within one frame
        // returns the same value.
        if (frameCount == lastFrameCount) {
            return boardY;
        }
        if (!JellyMIDlet.active && !resumedFlag) {

            return boardY;
        }

        lastFrameCount = frameCount;
        if (JellyMIDlet.getInstance().isConnected()) {
            // Online speed follows the number of speed-ups. Offline it follows the level: topLevel
            // 1 gives 1 / 2 + 2 = 2, and levels 14 and up reach the cap of 9.
            speedDivisor = speedUps + 1;
        } else {
            speedDivisor = topLevel / 2 + 2;
        }
        if (speedDivisor > 9) {
            speedDivisor = 9;
        }
        // Elapsed time in tenths of a second since startTime. Pauses, freezes and crashes push
        // startTime forward so that they don't count.
        speedTimer = System.currentTimeMillis() - startTime;
        speedTimer /= 100;

        // Before any offset the value lies in 20-23..20, that is -3..20. For example, 4.8 s at
        // divisor 2 gives 5*48*2/200 = 2, so the value is 18.
        boardY = 20 - (speedScale * (int) speedTimer *
                speedDivisor / 200) % 24;

        if (JellyMIDlet.getInstance().isConnected()) {
            if (topLevel == level) {
                // After a speed-up, the jump between the last returned value and the new one is
                // kept in speedOffset. It is added on this call and every later call until
                // tickFrame() clears it on a stash.
                if (speedUpPending) {
                    speedUpPending = false;
                    if (prevBoardY - boardY != 1 &&
                            boardY - prevBoardY != BoardScreen.cellSize) {
                        speedOffset = (prevBoardY - boardY);
                    }
                }
            }
            boardY += speedOffset;
        }

        // These wrap an offset value back into -3..20 with the 24-step cycle.
        if (boardY < -3) {
            boardY += 24;
        }
        if (boardY > 20) {
            boardY -= 24;
        }
        boardY += 3;
        // Scales 0..23 onto cell units. For example, with a cellSize of 16, 21 becomes
        // 21*1600/2400 = 14, then 30 after adding 16. That is below 31, so the result is 46.
        boardY = boardY * (BoardScreen.cellSize * 100) / 2400;

        boardY += 16;
        // The result is kept in the one-cell band from 47 - cellSize to 47. drawSelector() and
        // isCrazyTime() watch the value 46 inside it.
        if (boardY < 47 - BoardScreen.cellSize) {
            boardY += BoardScreen.cellSize;
        }
        if (boardY > 47) {
            boardY -= BoardScreen.cellSize;
        }

        prevBoardY = boardY;
        return boardY;
    }

    private void updateEvents() {
        if (paused) {
            return;
        }
        // A bonus event is due each time the pop count crosses a multiple of 30. lastTimeSpawn is
        // updated before the check, so spawnPending keeps the event due while it is held back.
        if (piecesPlaced / 30 > lastTimeSpawn ||
                spawnPending) {
            lastTimeSpawn = piecesPlaced / 30;
            final int spawnStage = piecesPlaced % 49;
            // Events wait through the first 8 pops of each level. For example, at 98 pops, 98 % 49
            // = 0 holds the event until 106 pops.
            if (spawnStage < 8) {

                spawnPending = true;
                return;
            }
            spawnPending = false;

            final int type = randomInt(3);
            switch (type) {
                case 0:
                    // Stacks while active (1, 3, 5, ...), and each new one restarts the 30 s
                    // window. The whole bonus drops back to 1 when the latest window ends.
                    pointMultiplier += 2;
                    multUntil = System.currentTimeMillis() + 30000L;
                    ScrollingTicker.getInstance().enqueue(JellyMIDlet.getString("mult") + "!");
                    break;
                case 1:
                    // Each popped row is worth 3 points here, on top of whatever the board scores
                    // for it.
                    points += collection.queueRowPops() * 3;
                    ScrollingTicker.getInstance().enqueue(JellyMIDlet.getString("expl") + "!");
                    break;
                case 2:
                    // frozenCount above 0 marks a freeze. tickFrame() and updateCrashTimer() check
                    // it to stop the rise and the crash countdown.
                    ++frozenCount;
                    freezeUntil = System.currentTimeMillis() + 10000L;

                    freezeStart = System.currentTimeMillis();
                    ScrollingTicker.getInstance().enqueue(JellyMIDlet.getString("freeze") + "!");
                    break;
            }
        }
        if (frozenCount > 0) {

            ++frozenCount;
        }
        if (System.currentTimeMillis() >= multUntil) {
            pointMultiplier = 1;

        }
        if (System.currentTimeMillis() >= freezeUntil) {
            if (frozenCount != 0) {

                // freezeStart now holds the freeze length. Adding it to startTime resumes the rise
                // where it stopped, and adding it to crashedTime keeps frozen time out of the
                // crash countdown.
                freezeStart = System.currentTimeMillis() - freezeStart;

                startTime += freezeStart;
                if (crashing) {
                    crashedTime += freezeStart;
                }
                freezeStart = 0;
            }
            frozenCount = 0;
        }
    }

    private void updateCrashTimer() {
        if (paused) {
            return;
        }
        // Ten seconds of continuous top-out loses the game. Below that, the code further down
        // starts, advances or cancels the countdown.
        if (crashTimer >= 10000L) {
            lost = true;
            // endHandled is static, so the loss is scored and reported only once, even though this
            // branch runs on every later update.
            if (!endHandled) {
                endHandled = true;
                if (points > 0) {
                    try {
                        // The bonus is 0..points/4. For example, 100 points gives randomInt(26),
                        // which is 0..25.
                        finalBonus = randomInt(points / 4 + 1);
                    } catch (Exception e) {
                        finalBonus = 1;
                    }
                } else {
                    finalBonus = 0;
                }
                GameScreen.sendAction(0, 2);
                JellyMIDlet.getInstance().sendMessage("eG" + finalBonus + "/" + points);
                collection.reindexPieces();
            }
            // The game-over result is sent once the board has no movable pieces left, or once
            // markGameOver() has been called.
            if (collection.countMovablePieces() == 0 || gameOverRequested) {
                JellyMIDlet.getInstance().endGame(66);
            }
            crashTimer = System.currentTimeMillis() - crashedTime;
            return;
        }
        // A top-out starts the countdown. crashTimer starts at 1 so the checks below see it as
        // running, and the board multiplier is raised to 40 while it runs.
        if (!crashing && frozenCount <= 0 && collection.isTopRowOccupied()) {
            crashing = true;
            crashTimer = 1L;
            crashedTime = System.currentTimeMillis();
            JellyBoard.multiplier = 40;
            crashSoundPlayed = false;
        }
        if (crashing && crashTimer > 0 && collection.isTopRowOccupied() &&
                frozenCount <= 0) {
            crashTimer =
                    System.currentTimeMillis() - crashedTime + 1L;
            // The alarm and vibration fire once per crash, 300 ms after it starts.
            if (!crashSoundPlayed && System.currentTimeMillis() - crashedTime > 300) {
                crashSoundPlayed = true;
                SoundPlayerCache.getInstance().play(GameScreen.alarmSoundId);
                JellyMIDlet.vibrate(50);
            }
        }
        // Clearing the top row cancels the crash. Its length is added to startTime because
        // frameCount was held during the crash.
        if (crashing && crashTimer > 0 && !collection.isTopRowOccupied()) {
            crashTimer = 0;
            JellyBoard.multiplier = 2;

            crashing = false;
            lost = false;
            crashedTime =
                    System.currentTimeMillis() - crashedTime;

            startTime += crashedTime;
            if (frozenCount > 0) {

                // A freeze that was running keeps its remaining time measured from now, since the
                // crash part was already skipped.
                freezeStart = System.currentTimeMillis();
            }
        }
    }

    /** Draws the selector graphic. */
    private void drawSelector() {
        Renderer.getInstance().resetClip();
        // When the board reaches 46, the rows have moved up by one, so the selector row goes up
        // once. The latch is released only at 45.
        if (computeBoardY() == 46 && !selectorRaised) {

            cursor[0]--;
            selectorRaised = true;

        } else if (computeBoardY() == 45) { selectorRaised = false; }
        try {
            // Columns are 32 pixels wide from x = 10. Rows follow the board's current offset.
            Renderer.getInstance().drawImage(selectorImage, 9 +
                    cursor[1] * 32 + 1,
                    computeBoardY() + cursor[0] * BoardScreen.cellSize);
        } catch (Exception e) {
        }
    }

    public final void pause() {
        // Only an offline game can pause.
        if (!JellyMIDlet.getInstance().isConnected() && !paused) {
            paused = true;
            pauseStart = System.currentTimeMillis();
        }
    }

    public final void resume() {
        if (paused) {
            // pauseStart becomes the pause length. Each absolute timestamp is shifted by it, so no
            // timer runs during the pause.
            pauseStart = System.currentTimeMillis() - pauseStart;
            startTime += pauseStart;
            crashedTime += pauseStart;
            freezeUntil += pauseStart;
            freezeStart += pauseStart;
            multUntil += pauseStart;
            // resumedFlag lets update() and computeBoardY() run even while JellyMIDlet.active is
            // false. saveState() clears it.
            resumedFlag = true;


        }
        paused = false;
    }

    public final static boolean isCrazyTime() {
        // Returns true once each time the board reaches 46, and the latch is released when it
        // leaves. tickFrame() sets the latch during a level stash so that no rise is reported
        // then.
        if (computeBoardY() == 46 && !crazyActive) {
            crazyActive = true;

            System.out.println("//////////////////////CRAZYTIME:" +
                    System.currentTimeMillis() / 1000L);

            return true;
        } else if (computeBoardY() != 46) {
            crazyActive = false;
        }
        return false;
    }

    public final void clearCrazy() {
        crazyActive = false;
    }

    final public static int getLevel() {
        return level;
    }

    /**
     * Online only. If this side has not lost, the opponent's points are added and a win is
     * flagged. If it has lost, both sides topped out. opponentPoints is always stored and shown in the
     * score screen.
     */
    public final void crash(int bonus, int opponentPoints) {
        if (!JellyMIDlet.getInstance().isConnected()) {
            return;
        }
        if (!lost) {
            this.points += bonus;
            opponentCrashed = true;
            try {
                GameScreen.statusText = TextUtil.formatTwo(
                        JellyMIDlet.getString("oppntCrashed"), JellyMIDlet.pendingMessage,
                        new Integer(bonus)) + "!";
            } catch (Exception e) {
            }
            ScrollingTicker.getInstance().clear();
            try {
                ScrollingTicker.getInstance().enqueue(GameScreen.statusText);
            } catch (Exception e) {
            }


        } else {
            topOut = true;
        }
        opponentScore = opponentPoints;
    }

    public final void receiveRocks(int rocks) {
        // After a loss, incoming rocks are ignored. Otherwise the count is kept for the next
        // update(), and a count received before then replaces this one.
        if (!lost) {
            if (rocks > 1) {
                ScrollingTicker.getInstance().enqueue(
                        TextUtil.formatTwo(
                        JellyMIDlet.getString("receiveRocks"),
                        JellyMIDlet.pendingMessage, new Integer(rocks)));
            } else {
                ScrollingTicker.getInstance().enqueue(
                        TextUtil.formatTwo(
                        JellyMIDlet.getString("receiveOneRock"),
                        JellyMIDlet.pendingMessage, new Integer(rocks)));
            }
            this.pendingRocks = rocks;
        }
    }

    public final void saveState() {
        // A lost game is never saved, and any exception while saving is swallowed.
        if (lost) {
            return;
        }
        resumedFlag = false;
        try {
            SaveData.getInstance().putInt("M_swa_X", cursor[1]);
            SaveData.getInstance().putInt("M_swa_Y", cursor[ 0]);
            SaveData.getInstance().putBoolean("M_ok", wasStashed);
            SaveData.getInstance().putInt("M_tly", boardY);
            SaveData.getInstance().putInt("M_lvl", level);
            SaveData.getInstance().putInt("M_llvl", levelSeen);
            SaveData.getInstance().putInt("M_tlvl", topLevel);
            SaveData.getInstance().putInt("M_pts", points);
            SaveData.getInstance().putInt("M_nP", piecesPlaced);
            SaveData.getInstance().putInt("M_cT", (int) crashTimer);
            SaveData.getInstance().putInt("M_co", frameTicks);
            SaveData.getInstance().putLong("M_mT", multUntil);
            SaveData.getInstance().putInt("M_pli", pointMultiplier);
            SaveData.getInstance().putBoolean("M_swi", selectorRaised);
            // The rise latch, like the selector's: a game saved just after a rise must not rise again.
            SaveData.getInstance().putBoolean("M_cra", crazyActive);
            SaveData.getInstance().putInt("M_LTS", lastTimeSpawn);
            SaveData.getInstance().putInt("M_LP", peakPoints);
            SaveData.getInstance().putInt("M_FC", frozenCount);
            // Stored as a time like the other timestamps, so resume() shifts it by the paused time
            // once.
            SaveData.getInstance().putLong("M_FT", freezeUntil);
            SaveData.getInstance().putBoolean("M_crs", crashing);
            SaveData.getInstance().putBoolean("M_iLost", lost);
            SaveData.getInstance().putBoolean("M_lvlUp", levelUpPending);
            SaveData.getInstance().putInt("M_pret", frameCount);
            SaveData.getInstance().putInt("M_laC", lastFrameCount);
            // Saved as true in every case, so a restored game comes back paused.
            SaveData.getInstance().putBoolean("M_pau", true);
            SaveData.getInstance().putLong("M_gT", speedTimer);
            SaveData.getInstance().putLong("M_fT", freezeStart);
            SaveData.getInstance().putLong("M_cTS", crashedTime);
            SaveData.getInstance().putLong("M_pT", pauseStart);
            SaveData.getInstance().putLong("M_sT", startTime);
            BoardScreen.saveState();
            collection.saveState();
            SaveData.getInstance().save();
        } catch (Exception e) {
        }
    }

    public final void loadState() {
        // Each key must exist with the boxed type that saveState() wrote. A missing key throws a
        // NullPointerException and a wrong type throws a ClassCastException, either one leaving
        // the state partly loaded.
        savedState = SaveData.getInstance().loadData();
        cursor[1] = ((Integer) savedState.get("M_swa_X")).intValue();
        cursor[ 0] = ((Integer) savedState.get("M_swa_Y")).intValue();
        wasStashed = ((Boolean) savedState.get("M_ok")).booleanValue();
        boardY = ((Integer) savedState.get("M_tly")).intValue();
        level = ((Integer) savedState.get("M_lvl")).intValue();
        levelSeen = ((Integer) savedState.get("M_llvl")).intValue();
        topLevel = ((Integer) savedState.get("M_tlvl")).intValue();
        points = ((Integer) savedState.get("M_pts")).intValue();
        piecesPlaced = ((Integer) savedState.get("M_nP")).intValue();
        crashTimer = ((Integer) savedState.get("M_cT")).intValue();
        frameTicks = ((Integer) savedState.get("M_co")).intValue();
        multUntil = ((Long) savedState.get("M_mT")).longValue();
        pointMultiplier = ((Integer) savedState.get("M_pli")).intValue();
        selectorRaised = ((Boolean) savedState.get("M_swi")).booleanValue();
        crazyActive = ((Boolean) savedState.get("M_cra")).booleanValue();
        lastTimeSpawn = ((Integer) savedState.get("M_LTS")).intValue();
        peakPoints = ((Integer) savedState.get("M_LP")).intValue();
        frozenCount = ((Integer) savedState.get("M_FC")).intValue();
        freezeUntil = ((Long) savedState.get("M_FT")).longValue();
        crashing = ((Boolean) savedState.get("M_crs")).booleanValue();
        lost = ((Boolean) savedState.get("M_iLost")).booleanValue();
        levelUpPending = ((Boolean) savedState.get("M_lvlUp")).booleanValue();
        frameCount = ((Integer) savedState.get("M_pret")).intValue();
        paused = ((Boolean) savedState.get("M_pau")).booleanValue();
        speedTimer = ((Long) savedState.get("M_gT")).longValue();
        freezeStart = ((Long) savedState.get("M_fT")).longValue();
        crashedTime = ((Long) savedState.get("M_cTS")).longValue();
        pauseStart = ((Long) savedState.get("M_pT")).longValue();
        startTime = ((Long) savedState.get("M_sT")).longValue();
        BoardScreen.loadState();
        collection.restoreState();
        // The loaded table is dropped once it has been read.
        savedState = null;
    }

    public final void setDropDelay(int delay) {
        if (!lost) {
            // The value is ignored once the game is lost.
            collection.extraPops = delay;
        }
    }

    public final void markGameOver() {
        // After a loss, updateCrashTimer() then ends the game even while movable pieces remain.
        gameOverRequested = true;
    }
}
