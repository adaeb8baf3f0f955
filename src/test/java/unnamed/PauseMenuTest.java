package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the pause menu during a single-player game. The right soft key opens it and stops the game; the
 * right soft key again resumes; its last row ("Main menu", selected on opening) leaves for the main menu.
 * Offline it leaves without a question: the game is saved on the way out (GameScreen sets confirmLeave only
 * in an online game).
 */
public class PauseMenuTest {
	@Test
	public void pauseResumeLeave() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		Play.open(2);
		Play.awaitSettled();
		Game game = Play.game();

		Emulator.press(Emulator.SOFT_RIGHT);
		assertTrue("menu shown", PauseMenu.getInstance().visible);
		assertTrue("game stopped", game.paused);
		int[] cursor = Play.cursor().clone();
		Emulator.press(Emulator.LEFT); // keys go to the menu, not to the board
		assertEquals(cursor[1], Play.cursor()[1]);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("the menu to slide out", 5000, () -> !PauseMenu.getInstance().visible);
		Emulator.await("the game to run again", 1000, () -> !game.paused);
		Play.tap(cursor[1] > 0 ? Emulator.LEFT : Emulator.RIGHT);
		assertEquals(cursor[1] + (cursor[1] > 0 ? -1 : 1), Play.cursor()[1]);

		Emulator.press(Emulator.SOFT_RIGHT);
		assertTrue(PauseMenu.getInstance().visible);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the main menu", 5000, () -> Emulator.current() instanceof MainCanvas && MainCanvas.screenId == 1);
		assertFalse(PauseMenu.getInstance().visible);
		assertSame("the game is kept", game, Play.game());
	}
}
