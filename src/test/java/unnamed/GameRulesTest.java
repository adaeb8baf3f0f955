package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * The rules under the game jobs, on boards built here: matching, popping and scoring (JellyBoard), the save
 * and restore round trip (Game, JellyBoard, Piece, SaveData), and multi-tap text entry (ChatInput over
 * T9Input). The MIDlet runs at its main menu for the messages, images and record store these use; no game
 * is started, and JellyMIDlet.active is off so a new board starts empty.
 */
public class GameRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		JellyMIDlet.active = false;
		SoundPlayerCache.getInstance().enabled = false;
		Renderer.getInstance().graphics = Image.createImage(240, 320).getGraphics();
		int sprite = Renderer.getInstance().loadSprite("/res/jr.png", 5);
		Arrays.fill(JellyBoard.pieceImages, sprite);
		Arrays.fill(JellyBoard.pieceEffects, sprite);
	}

	/** Fills the board from eight rows of seven cells: a digit is a piece of that type, '.' is empty. */
	private static JellyBoard board(JellyBoard board, String... rows) {
		Piece[][] cells = cells(board);
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 7; c++) {
				cells[r][c] = rows[r].charAt(c) == '.' ? null : new Piece(rows[r].charAt(c) - '0');
			}
		}
		return board;
	}

	private static Piece[][] cells(JellyBoard board) {
		return (Piece[][]) Play.field(JellyBoard.class, board, "board");
	}

	/** One frame of the board, as the game runs it; returns the points scored in it. */
	private static int tick(JellyBoard board) throws InterruptedException {
		board.update();
		board.draw(0);
		Thread.sleep(20);
		return board.points;
	}

	@Test
	public void swapMakesRunThatPopsAndFallenPiecesScoreAgain() throws Exception {
		JellyBoard board = board(new JellyBoard(), ".......", ".......", ".......", ".......", ".......", "211....",
				"0010345", "3456345");
		board.queueSwap(new int[] { 6, 2 });
		int total = 0, last = 0, pops = 0;
		for (int i = 0; i < 300 && !(total > 3 && board.isIdle()); i++) {
			int points = tick(board);
			total += points;
			last = points > 0 ? points : last;
			pops += board.popsThisTick;
		}
		assertEquals(6, pops);
		assertEquals("3 for the run, then 3 for the run the fallen pieces made, and 3 once for their fall", 9, total);
		assertEquals(6, last);
		assertEquals("[-1, -1, -1, -1, -1, -1, -1]", Arrays.toString(Play.types(cells(board))[5]));
		assertEquals("[2, -1, -1, -1, 3, 4, 5]", Arrays.toString(Play.types(cells(board))[6]));
	}

	@Test
	public void groupsOfOneTickScoreTogether() throws Exception {
		// a run of five, a separate column of three, and what never matches: rocks (7), a run in row 7
		// and a column reaching row 7
		JellyBoard board = board(new JellyBoard(), ".......", ".......", ".......", ".......", "......3", ".777.13",
				"0000013", "2224516");
		board.update();
		assertEquals(8, board.popsThisTick);
		assertEquals("5 x 3 + 3, and 3 x 8 for two groups at once", 15 + 3 + 24, board.points);
	}

	@Test
	public void riseUnderASwapOnTopAndAFallingPiece() throws Exception {
		Game.getInstance().release();
		Game game = Game.getInstance();
		game.clearCrazy();
		Play.field(Game.class, null, "startTime", System.currentTimeMillis());
		game.pause();
		game.resume(); // the game's clock runs: a row rises now ...
		Game.isCrazyTime(); // ... but not in the first tick
		JellyBoard board = board(new JellyBoard(), "0......", ".......", "1......", "2......", "3......", "4......",
				"5......", "6......");
		board.update(); // the top piece starts falling to row 1
		board.queueSwap(new int[] { 0, 3 });
		game.clearCrazy();
		board.update(); // the row rises: the swap goes with row 0, and column 0 fills up to row 1
		assertTrue("the swap on row 0", ((Vector<?>) Play.field(JellyBoard.class, board, "swapQueue")).isEmpty());
		board.addRocks(7); // rocks fill row 0: no room is left for the falling piece
		board.draw(0);
		assertTrue(board.isIdle());
		assertEquals("column 0, the falling piece gone", "[7, 1, 2, 3, 4, 5, 6]",
				Arrays.toString(Arrays.stream(Play.types(cells(board))).limit(7).mapToInt(r -> r[0]).toArray()));
	}

	@Test
	public void saveAndRestoreKeepBoardScoreAndTimers() throws Exception {
		Game.getInstance().release();
		Game game = Game.getInstance();
		game.clearCrazy(); // as a game start does
		JellyBoard board = (JellyBoard) Play.field(Game.class, game, "collection");
		Piece[][] cells = cells(board(board, ".......", ".......", ".......", ".......", "5......", ".......",
				"6112345", "2345623"));
		cells[6][1].ready = true;
		cells[6][6].removed = true; // popping
		((Vector<int[]>) Play.field(JellyBoard.class, board, "popQueue")).addElement(new int[] { 6, 6 });
		game.points = 57;
		game.piecesPlaced = 20;
		Play.field(Game.class, game, "pointMultiplier", 3); // a x2 bonus with 1.5 s to go
		Play.field(Game.class, game, "multUntil", System.currentTimeMillis() + 1500);
		Play.field(Game.class, null, "startTime", System.currentTimeMillis());
		game.pause();
		game.resume(); // the game's clock runs: a row rises now
		assertTrue(Game.isCrazyTime());
		board.update(); // the piece over the hole starts falling
		board.queueSwap(new int[] { 6, 3 });
		int[][] types = Play.types(cells);
		int state = cells[6][6].state;

		game.pause();
		game.saveState();
		Thread.sleep(2000); // time away from the game
		game.release();
		Game restored = Game.getInstance();
		restored.clearCrazy(); // as a game start does
		restored.loadState();
		restored.resume();
		assertFalse("the row that rose before saving does not rise again", Game.isCrazyTime());

		JellyBoard again = (JellyBoard) Play.field(Game.class, restored, "collection");
		Piece[][] now = cells(again);
		assertEquals("score and pieces", "57 20", restored.points + " " + restored.piecesPlaced);
		assertEquals(Arrays.deepToString(types), Arrays.deepToString(Play.types(now)));
		assertTrue("ready and popping marks", now[6][1].ready && now[6][6].removed && now[6][6].state == state);
		Vector<?> droppers = (Vector<?>) Play.field(JellyBoard.class, again, "droppers");
		assertTrue("the falling piece", droppers.size() == 1 && ((Piece) droppers.elementAt(0)).target == 5);
		Vector<?> swaps = (Vector<?>) Play.field(JellyBoard.class, again, "swapQueue");
		assertTrue("the queued swap", swaps.size() == 1 && Arrays.equals(new int[] { 6, 3 }, Arrays.copyOf((int[]) swaps.elementAt(0), 2)));

		java.lang.reflect.Method events = Game.class.getDeclaredMethod("updateEvents");
		events.setAccessible(true);
		events.invoke(restored);
		assertEquals("the bonus runs on play time", 3, Play.field(Game.class, restored, "pointMultiplier"));
		for (int i = 0; i < 20 && popping(cells(again)); i++) {
			tick(again);
		}
		assertFalse("the popping piece finishes", popping(cells(again)));
	}

	@Test
	public void savedValuesReadBackAndFailedReadsAreNotKept() throws Exception {
		SaveData data = SaveData.getInstance();
		String name = (String) Play.field(SaveData.class, data, "storeName");
		data.put("name", "");
		data.putInt("n", 3);
		data.save();
		assertEquals("an empty text", "", data.loadData().get("name"));
		RecordStore.deleteRecordStore(name);
		Play.field(SaveData.class, data, "cache", (Object) null); // as when the game starts with no store
		assertNull("no store", data.loadData());
		assertNull("nor on the next call", data.loadData());
		RecordStore.openRecordStore(name, true).closeRecordStore();
		assertNull("a store without its record", data.loadData());
		RecordStore.deleteRecordStore(name); // closed again, so it can go
	}

	@Test
	public void pausedTickerHoldsItsText() throws Exception {
		ScrollingTicker ticker = ScrollingTicker.getInstance();
		ticker.width = 240;
		ticker.clear();
		ticker.enqueue("Level 2");
		ticker.paint();
		Thread.sleep(100);
		ticker.paint();
		ticker.paused = true;
		int offset = (Integer) Play.field(ScrollingTicker.class, ticker, "offset");
		Thread.sleep(400);
		ticker.paint();
		assertEquals("held", offset, Play.field(ScrollingTicker.class, ticker, "offset"));
		ticker.paused = false;
		Thread.sleep(200);
		ticker.paint();
		int moved = offset - (Integer) Play.field(ScrollingTicker.class, ticker, "offset");
		assertTrue("moves on from there: " + moved, moved > 0 && moved < 40);
		assertFalse(ticker.isIdle());
	}

	private static boolean popping(Piece[][] cells) {
		return Arrays.stream(cells).flatMap(Arrays::stream).anyMatch(p -> p != null && p.removed);
	}

	@Test
	public void queuedSoundsLeaveTheQueue() throws Exception {
		// sound is off here, so the worker takes each id off the queue as soon as it may
		SoundPlayerCache.PlayerWorker worker = (SoundPlayerCache.PlayerWorker) Play.field(SoundPlayerCache.class,
				SoundPlayerCache.getInstance(), "worker");
		int[] slots = (int[]) Play.field(SoundPlayerCache.PlayerWorker.class, worker, "slots");
		try {
			synchronized (worker) { // the worker starts once all ten are queued
				for (int id = 1; id <= 10; id++) {
					assertTrue(worker.enqueue(id));
				}
			}
			Emulator.await("the queue to empty", 2000, () -> slots[0] == -1);
		} finally {
			worker.clearQueue();
		}
	}

	/** Presses and releases each key on the chat line, quickly. */
	private static void tap(ChatInput input, String keys) {
		for (char key : keys.toCharArray()) {
			input.keyPressed(key);
			input.cancelDigit(key);
		}
	}

	@Test
	public void multiTapEntry() throws Exception {
		ChatInput input = ChatInput.getInstance();
		input.reset();
		tap(input, "222");
		assertEquals("taps within a second cycle the key's letters", "c", input.getText());
		tap(input, "3");
		assertEquals("another key starts the next letter at once", "cd", input.getText());
		Thread.sleep(1100);
		tap(input, "3");
		assertEquals("so does a pause of a second", "cdd", input.getText());
		input.keyPressed(Emulator.LEFT); // delete
		assertEquals("cd", input.getText());
		tap(input, "3");
		assertEquals("and so does a delete", "cdd", input.getText());
		input.keyPressed('5'); // held for over 2 s
		assertEquals("cddj", input.getText());
		Thread.sleep(2100);
		input.paint();
		assertEquals("a key held for 2 s gives its digit", "cdd5", input.getText());
	}
}
