package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/** Issue 8, job 3: logging out from the online menu, and a server that goes away. */
public class LogoutTest {
	@Test
	public void logoutReturnsToTheMainMenuAndALostServerShowsDisconnected() throws Exception {
		// The phone's retry period (rtry, 90 s by default) cut to 20 s: with the server gone, the poll and then
		// the logout it causes each retry for that long before the client gives up.
		SettingsStore.getInstance().put("rtry", "20");
		int port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port), "SNAP-Usernames", "ann", "SNAP-Passwords", "adgj");
		SnapClient client = new SnapClient("127.0.0.1", port, "HTTP", 1, true);
		client.sendSessionInfo("ann", "adgj", null, null, null, null, null, null, null);

		// Task 18, the detach a 7xx answer queues: state 1 and no completion, the task itself ends in order.
		MessengerClient detached = new MessengerClient("127.0.0.1", port, "HTTP", 1);
		detached.worker = new TaskWorker(detached);
		detached.executeTask2(client, 18, null);
		assertEquals(1, detached.connectionState);
		assertFalse(detached.hasTaskResult());
		Emulator.waitForMainMenu();
		MainCanvas game = (MainCanvas) Emulator.current();

		logIn(game);
		Emulator.choose(5); // Logout
		Emulator.await("the main menu after logout", 60000, () -> MainCanvas.screenId == 1);
		assertEquals(2, game.connection.connectionState);

		logIn(game);
		StandIn.stop();
		DialogManager dialogs = DialogManager.getInstance();
		String disconnected = JellyMIDlet.getString("bgui.smh.youHaveBeenDisconnected");
		Emulator.await("the disconnected message", 120000, () -> disconnected.equals(shownText(dialogs)));
		assertEquals(2, game.connection.connectionState);
		Emulator.press(Emulator.SOFT_LEFT); // OK
		Emulator.await("the main menu after the message", 10000, () -> MainCanvas.screenId == 1 && !dialogs.hasPending());
	}

	private static Object shownText(DialogManager dialogs) {
		try {
			Object[] shown = Emulator.field(dialogs, "current");
			return shown == null ? null : shown[1];
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** From the main menu, with the login form prefilled from SNAP-Usernames/SNAP-Passwords. */
	private static void logIn(MainCanvas game) throws Exception {
		Emulator.logIn();
		assertEquals(0, game.connection.connectionState);
	}
}
