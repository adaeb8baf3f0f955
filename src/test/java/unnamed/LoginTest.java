package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Issue 8, job 1: logging in from the game's start against the stand-in server. */
public class LoginTest {
	@Test
	public void wrongPasswordThenRightOneReachesTheOnlineMenuAndSaveInfoLastsToTheNextStart() throws Exception {
		int port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port), "SNAP-Usernames", "ann", "SNAP-Passwords", "nope");

		// Accounts ann (password "adgj") and her buddy bob, made through the game's own client, here set to four
		// connectors: it uses the first three, where a fourth once left it none and hung the constructor.
		Hashtable<Object, Object> settings = Emulator.field(SettingsStore.getInstance(), "values");
		settings.put("SNAP-Mobile-Connectors", String.join(",", Collections.nCopies(4, "http:" + port)));
		FutureTask<SnapClient> made = new FutureTask<>(() -> new SnapClient("127.0.0.1", port, "HTTP", 1, true));
		new Thread(made).start();
		SnapClient client = made.get(30, TimeUnit.SECONDS);
		settings.remove("SNAP-Mobile-Connectors");
		client.registerAccount("ann", "adgj", null, null, null, null, null, null, null);
		client.registerAccount("bob", "bobpw", null, null, null, null, null, null, null);
		client.login("bob", "bobpw", 0, null);
		client.sendBuddyRequest("ann", "hi");
		client.logout();
		client.login("ann", "adgj", 0, null);
		client.acceptBuddyRequest("bob");
		long timers = timerThreads(); // further requests start no timer thread of their own, that would never end
		client.acceptBuddyRequest("bob");
		client.acceptBuddyRequest("bob");
		assertTrue(timerThreads() <= timers);
		client.logout();

		Emulator.waitForMainMenu();
		MainCanvas game = (MainCanvas) Emulator.current();
		Emulator.choose(1); // Play online
		Emulator.await("the login form", 10000, () -> MainCanvas.screenId == 44);
		LoginScreen form = Emulator.field(game, "loginScreen");
		assertEquals("ann", form.getFieldText(0)); // from SNAP-Usernames / SNAP-Passwords
		assertEquals("nope", form.getFieldText(LoginScreen.PASSWORD_FIELD));

		Emulator.press(Emulator.SOFT_LEFT); // Login
		Emulator.await("invalid username/password", 60000, () -> MainCanvas.screenId == 99);
		Emulator.press(Emulator.SOFT_RIGHT); // Back
		Emulator.await("the login form again", 10000, () -> MainCanvas.screenId == 44);
		assertEquals("ann", form.getFieldText(0));
		assertEquals("", form.getFieldText(LoginScreen.PASSWORD_FIELD));

		Emulator.press(Emulator.DOWN);
		Emulator.typeKeys("2 3 4 5");
		assertEquals("adgj", form.getFieldText(LoginScreen.PASSWORD_FIELD));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // tick "save info"
		assertEquals("x", form.saveInfoField.text);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SOFT_LEFT); // Login
		Emulator.await("the online menu", 60000, () -> MainCanvas.screenId == 3);
		assertEquals(0, game.connection.connectionState);
		Vector<?> buddies = Emulator.field(game, "buddies");
		assertEquals(1, buddies.size());
		assertEquals("bob", ((Buddy) buddies.elementAt(0)).name);

		// "Save info": after leaving the game and starting it again, the form holds the login typed, not the JAD's.
		Emulator.press(Emulator.SOFT_RIGHT); // Main menu
		Emulator.press(Emulator.SOFT_RIGHT); // Exit ...
		Emulator.press(Emulator.SOFT_LEFT); // ... yes
		Emulator.await("the MIDlet to end", 10000, () -> !(Emulator.current() instanceof MainCanvas));
		Emulator.restart();
		Emulator.waitForMainMenu();
		Emulator.choose(1); // Play online
		Emulator.await("the login form after the restart", 10000, () -> MainCanvas.screenId == 44);
		LoginScreen next = Emulator.field(Emulator.current(), "loginScreen");
		assertEquals("ann", next.getFieldText(0));
		assertEquals("adgj", next.getFieldText(LoginScreen.PASSWORD_FIELD));
		assertEquals("x", next.saveInfoField.text);
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** The login's request bookkeeping (ExpiringCache) and its parsed answer (PropertyTable). */
	@Test
	public void aRequestMadeJustBeforeTheCachesRunOutlivesItAndATablePrintsItsLists() throws Exception {
		ExpiringCache cache = new ExpiringCache();
		Vector<?> generations = Emulator.field(cache, "generations");
		Emulator.await("the timer's first run", 5000, () -> generations.size() == 1);
		cache.get(1);
		cache.run();
		PendingRequest late = cache.get(2); // made shortly before the next run
		cache.run(); // drops only the keys of the run before
		assertSame(late, cache.get(2));

		PropertyTable buddy = new PropertyTable(), login = new PropertyTable();
		buddy.put("name", "bob");
		Vector<PropertyTable> list = new Vector<>();
		list.addElement(buddy);
		login.put("buddyList", list);
		assertEquals("buddyList=[name=bob\n]\n", login.toString());
	}
}
