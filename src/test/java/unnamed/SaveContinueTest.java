package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * Job 4: leaving a game keeps it in the record store, and "Continue game" resumes it from memory; after the
 * MIDlet is started again, "Continue game" brings back its board and score from the store; "New game" over a
 * saved game asks first.
 */
public class SaveContinueTest {
	@Test
	public void saveRestartContinue() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		Play.open(2); // new game
		Play.awaitSettled();
		// a rise now starts a new 48 s cycle, so no other rise comes while the board is compared
		int[] swap = null;
		for (int i = 0; swap == null && i < 5; i++) {
			Play.fastForward();
			Play.awaitSettled();
			swap = Play.findSwap();
		}
		assertTrue("a match on the board", swap != null && Play.playSwap(swap));
		// with fewer than 16 pieces, more drop in every 3 s; wait for them, so none come after the restore
		Emulator.await("a settled full board", 15000, () -> Play.settled() && Play.board().countMovablePieces() >= 16);
		Game game = Play.game();
		Emulator.press(Emulator.SOFT_RIGHT); // pause menu, "Main menu" selected
		Emulator.press(Emulator.FIRE);
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);
		assertTrue("kept in the record store", SaveData.getInstance().hasSavedGame());

		Play.open(1); // continue the game still in memory
		Emulator.await("the same game running", 5000, () -> Emulator.current() instanceof GameScreen && !game.paused);
		assertSame(game, Play.game());
		Emulator.press(Emulator.SOFT_RIGHT);
		int points = game.points;
		int[][] board = Play.types();
		Emulator.press(Emulator.FIRE);
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);

		Emulator.press(Emulator.SOFT_RIGHT); // exit ...
		Emulator.press(Emulator.SOFT_LEFT); // ... yes
		Emulator.await("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof JellyMIDlet));
		Play.field(SaveData.class, null, "instance", (Object) null); // a new VM reads the store afresh
		Emulator.restart();
		Emulator.waitForMainMenu();
		Game before = Play.game();
		Play.open(1);
		Emulator.await("the saved game", 20000, () -> Emulator.current() instanceof GameScreen && Play.game() != before
				&& Play.game().points == points);
		assertArrayEquals(board, Play.types());

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);
		Play.open(2);
		Emulator.await("the overwrite question", 5000, () -> MainCanvas.screenId == 22);
		Emulator.press(Emulator.SOFT_RIGHT); // no
		Emulator.await("the single player menu", 5000, () -> MainCanvas.screenId == 2);
		Game saved = Play.game();
		Emulator.choose(2);
		Emulator.await("the overwrite question", 5000, () -> MainCanvas.screenId == 22);
		Emulator.press(Emulator.SOFT_LEFT); // yes
		Play.awaitSettled();
		assertNotSame(saved, Play.game());
		assertEquals(0, Play.game().points);

		// a save this game cannot read, here one without the row-rise latch: the menu comes back
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);
		Hashtable<?, ?> old = SaveData.getInstance().loadData();
		old.remove("M_cra");
		old.forEach((key, value) -> SaveData.getInstance().put((String) key, value));
		SaveData.getInstance().save();
		JellyMIDlet.views[0] = null; // no game in memory, as after a restart
		Play.open(1);
		Emulator.await("the main menu again", 10000, () -> MainCanvas.screenId == 1 && Emulator.current() instanceof MainCanvas);
		assertFalse("no broken game kept", JellyMIDlet.getInstance().hasActiveView());
	}
}
