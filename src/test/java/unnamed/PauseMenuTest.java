package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/**
 * Job 3: the pause menu during a single-player game. The right soft key opens it and stops the game; the
 * right soft key again resumes; its last row ("Main menu", selected on opening) leaves for the main menu.
 * Offline it leaves without a question: the game is saved on the way out (GameScreen sets confirmLeave only
 * in an online game). Then, on the main menu, the dialog queue the leave question goes through.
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

		// Dialogs: a new one of a type that replaces the queued ones drops only those
		DialogManager dialogs = dialogs();
		dialogs.showMessage(1, "a");
		dialogs.showMessage(17, "b");
		dialogs.showMessage(1, "c");
		dialogs.showMessage(16, "d");
		assertEquals("a c d", texts(dialogs));

		// A leave question queued before confirmation was switched off is passed over
		boolean confirm = PauseMenu.getInstance().confirmLeave;
		try {
			DialogManager passed = dialogs();
			PauseMenu.getInstance().confirmLeave = true;
			passed.showMessage(8, "Leave?");
			passed.showMessage(1, "Hello");
			PauseMenu.getInstance().confirmLeave = false;
			passed.paint();
			assertEquals("Hello", Play.field(MessagePanel.class, MessagePanel.getInstance(), "text"));
			passed.handleKey(DialogManager.SOFTKEY_LEFT); // OK
			Emulator.await("the panel to hide", 3000, () -> !MessagePanel.getInstance().isVisible());

			DialogManager last = dialogs();
			PauseMenu.getInstance().confirmLeave = true;
			last.showMessage(8, "Leave?");
			PauseMenu.getInstance().confirmLeave = false;
			last.paint();
			last.showMessage(1, "Hello");
			Emulator.await("the next dialog", 3000, () -> {
				last.paint();
				return Play.field(DialogManager.class, last, "current") != null;
			});
			last.handleKey(DialogManager.SOFTKEY_LEFT);
		} finally {
			PauseMenu.getInstance().confirmLeave = confirm;
		}
	}

	/** A dialog manager of the test's own, which the game does not paint. */
	private static DialogManager dialogs() throws Exception {
		Constructor<DialogManager> make = DialogManager.class.getDeclaredConstructor();
		make.setAccessible(true);
		return make.newInstance();
	}

	private static String texts(DialogManager dialogs) {
		SyncQueue queue = (SyncQueue) Play.field(DialogManager.class, dialogs, "queue");
		String texts = "";
		for (Object dialog; (dialog = queue.dequeue()) != null;) {
			texts += (texts.isEmpty() ? "" : " ") + ((Object[]) dialog)[1];
		}
		return texts;
	}
}
