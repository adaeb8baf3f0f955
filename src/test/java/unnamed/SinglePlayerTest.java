package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * Job 2: a new single-player game from the menus. The board fills, the cursor moves, swaps make runs pop,
 * the pieces above fall, score and level rise, the board tops out and the game-over screen leads back to
 * the menu. The board's rise (one row per 48 s at level 1) is brought forward through the game's clock.
 */
public class SinglePlayerTest {
	@Test
	public void playToGameOver() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		Play.open(2);
		Play.awaitSettled();
		assertEquals(1, Game.getLevel());
		assertEquals(0, Play.game().points);
		assertTrue("dealt rows", Play.board().countMovablePieces() >= 14);

		int[] start = Play.cursor().clone();
		Play.tap(start[0] < 6 ? Emulator.DOWN : Emulator.UP);
		assertEquals(start[0] + (start[0] < 6 ? 1 : -1), Play.cursor()[0]);

		boolean fell = false;
		long end = System.currentTimeMillis() + 150000;
		while (Game.getLevel() < 2) {
			String state = Arrays.deepToString(Play.types());
			assertTrue("level 2 in time " + state, System.currentTimeMillis() < end);
			assertTrue("still playing " + state, Emulator.current() instanceof GameScreen && !Play.game().lost);
			int[] swap = Play.findPlan();
			if (swap == null && Arrays.stream(Play.types()[1]).allMatch(t -> t == -1)) {
				Play.fastForward(); // a new bottom row
				continue;
			}
			swap = swap != null ? swap : Play.lowerMove(); // or bring a high piece down
			IdentityHashMap<Piece, Integer> rows = rows();
			if (swap == null) {
				Thread.sleep(500);
				continue;
			}
			Play.playSwap(swap);
			Emulator.await("the board to settle", 10000, Play::settled);
			// a piece that sat over an emptied cell is now lower in its column
			fell |= rows().entrySet().stream().anyMatch(e -> rows.containsKey(e.getKey()) && e.getValue() > rows.get(e.getKey()));
		}
		assertTrue("pieces fell", fell);
		assertTrue(Play.game().piecesPlaced >= 49);
		assertTrue("a point or more per piece", Play.game().points >= Play.game().piecesPlaced);

		// no more play: the rows rise until the top row stays full, and 10 s of that loses the game
		end = System.currentTimeMillis() + 120000;
		while (!Play.game().lost) {
			assertTrue("topped out in time", System.currentTimeMillis() < end);
			if (Play.game().crashTimer == 0) {
				Play.fastForward();
			} else {
				Thread.sleep(200);
			}
		}
		int points = Play.game().points;
		// every piece pops, then the game ends by itself
		Emulator.await("the game-over screen", 20000, () -> Emulator.current() instanceof GameOverScreen);
		assertEquals(points, Play.game().points);
		assertFalse("a finished game is not kept", SaveData.getInstance().hasSavedGame());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("the main menu", 5000, () -> Emulator.current() instanceof MainCanvas && MainCanvas.screenId == 1);
	}

	/** The row of each piece on the board, by identity. */
	private static IdentityHashMap<Piece, Integer> rows() {
		Piece[][] b = Play.cells();
		return IntStream.range(0, 56).filter(i -> b[i / 7][i % 7] != null).boxed()
				.collect(Collectors.toMap(i -> b[i / 7][i % 7], i -> i / 7, (x, y) -> x, IdentityHashMap::new));
	}
}
