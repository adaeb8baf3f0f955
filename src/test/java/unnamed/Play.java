package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.microemu.MIDletBridge;

/**
 * Helpers for the single-player tests: start a game from the menus, read the running game's board, find a
 * swap that makes a run of three and play it with the keys, and bring the board's next rise forward.
 */
final class Play {
	private Play() {
	}

	/** The running game, read without creating one. */
	static Game game() {
		return (Game) field(Game.class, null, "instance");
	}

	static JellyBoard board() {
		return (JellyBoard) field(Game.class, game(), "collection");
	}

	static Piece[][] cells() {
		return (Piece[][]) field(JellyBoard.class, board(), "board");
	}

	static int[] cursor() {
		return (int[]) field(Game.class, game(), "cursor");
	}

	/** A field of the game's objects, private and static ones included; set first when a value is given. */
	static Object field(Class<?> type, Object owner, String name, Object... value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			if (value.length > 0) {
				f.set(owner, value[0]);
			}
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** From the main menu: Single player, then the given entry (1 continue, 2 new game). */
	static void open(int entry) throws InterruptedException {
		Emulator.choose(2);
		Emulator.await("the single player menu", 5000, () -> MainCanvas.screenId == 2);
		Emulator.choose(entry);
	}

	/** Waits for the game screen with its pieces landed and nothing moving. */
	static void awaitSettled() throws InterruptedException {
		Emulator.await("a settled board", 20000, () -> Emulator.current() instanceof GameScreen && game() != null
				&& !board().isStashed() && settled());
	}

	/** Idle for five frames running: no swap, pop or fall pending and no piece over a hole. */
	static boolean settled() {
		for (int i = 0; i < 5; i++) {
			int[][] t = types();
			for (int r = 0; r < 42; r++) {
				if (t[r / 7][r % 7] != -1 && t[r / 7 + 1][r % 7] == -1) return false;
			}
			if (!board().isIdle()) return false;
			LockSupport.parkNanos(40000000L);
		}
		return true;
	}

	static int[][] types() {
		return types(cells());
	}

	/** The piece types by cell, -1 where empty. */
	static int[][] types(Piece[][] b) {
		int[][] t = new int[8][7];
		for (int i = 0; i < 56; i++) {
			t[i / 7][i % 7] = b[i / 7][i % 7] == null ? -1 : b[i / 7][i % 7].type;
		}
		return t;
	}

	/** The types, with moving pieces and rocks given values of their own, so they never match. */
	private static int[][] grid() {
		Piece[][] b = cells();
		int[][] t = types(b);
		for (int i = 0; i < 56; i++) {
			Piece p = b[i / 7][i % 7];
			t[i / 7][i % 7] = p != null && (!p.isIdle() || p.type == 7) ? -2 - i : t[i / 7][i % 7];
		}
		return t;
	}

	/** A cursor cell {row, col} whose swap with its right neighbour makes a run of three, or null. */
	static int[] findSwap() {
		return find(grid(), 1);
	}

	/** The first swap of the shortest run of up to three swaps that makes a run of three, or null. */
	static int[] findPlan() {
		int[][] t = grid();
		int[] swap = null;
		for (int moves = 1; swap == null && moves <= 3; moves++) {
			swap = find(t, moves);
		}
		return swap;
	}

	/** The swap that moves the highest piece it can aside into an empty cell, where it drops; or null. */
	static int[] lowerMove() {
		return find(grid(), 0);
	}

	private static int[] find(int[][] t, int moves) {
		for (int s = 0; s < 42; s++) {
			int r = s / 6, c = s % 6;
			int[][] u = swapped(t, r, c);
			if (u != null && (moves == 0 ? (t[r][c] == -1 || t[r][c + 1] == -1) && u[r][c] == -1 && u[r][c + 1] == -1
					: moves > 1 ? find(u, moves - 1) != null : hasRun(u))) {
				return new int[] { r, c };
			}
		}
		return null;
	}

	/** The board after the swap (one cell may be empty), its pieces let down; null if it cannot be made. */
	private static int[][] swapped(int[][] t, int r, int c) {
		int a = t[r][c];
		if (a < -1 || t[r][c + 1] < -1 || a == t[r][c + 1] || t[7][c] == -1 || t[7][c + 1] == -1) {
			return null;
		}
		int[][] u = Arrays.stream(t).map(int[]::clone).toArray(int[][]::new);
		u[r][c] = u[r][c + 1];
		u[r][c + 1] = a;
		for (int x = c; x < c + 2; x++) {
			for (int y = 6, floor = 6; y >= 0; y--) {
				int v = u[y][x];
				u[y][x] = -1;
				if (v != -1) {
					u[floor--][x] = v;
				}
			}
		}
		return u;
	}

	/** A run of three in rows 0-6, as the board counts them. */
	private static boolean hasRun(int[][] t) {
		for (int i = 0; i < 49; i++) {
			int y = i / 7, x = i % 7, v = t[y][x];
			if (v >= 0 && (x < 5 && t[y][x + 1] == v && t[y][x + 2] == v || y < 5 && t[y + 1][x] == v && t[y + 2][x] == v)) {
				return true;
			}
		}
		return false;
	}

	/** Quick press and release, for runs of cursor moves. */
	static void tap(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(60);
	}

	/** Moves the cursor there by keys and swaps; true if the score rose. */
	static boolean playSwap(int[] swap) throws InterruptedException {
		for (int i = 0; i < 20 && !Arrays.equals(cursor(), swap); i++) {
			int[] at = cursor();
			tap(at[0] < swap[0] ? Emulator.DOWN : at[0] > swap[0] ? Emulator.UP
					: at[1] < swap[1] ? Emulator.RIGHT : Emulator.LEFT);
		}
		int points = game().points;
		tap(Emulator.FIRE);
		Thread.sleep(400); // the swap slides for 300 ms
		long end = System.currentTimeMillis() + 3000;
		while (game().points == points && !settled() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return game().points > points;
	}

	/** Sets the game's clock back one rise cycle (96 s / speed divisor): the next row comes now, not in 48 s. */
	static void fastForward() throws InterruptedException {
		int divisor = Math.max(1, (Integer) field(Game.class, null, "speedDivisor"));
		field(Game.class, null, "startTime", System.currentTimeMillis() - 96000L / divisor + 300);
		Thread.sleep(1000);
	}
}
