package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * Issue 9: the buddy jobs between two players. One is the game in the emulator, logged in as "adam"; the other is
 * the project's own MessengerClient driven by the test. Each test brings its own second player, so any order works.
 */
public class BuddiesTest {
	static final String ME = "adam", PW = "adgj";
	static MainCanvas game;
	static int port;

	@BeforeClass
	public static void logIn() throws Exception {
		port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port), "SNAP-Usernames", ME, "SNAP-Passwords", PW);
		register(ME);
		Emulator.waitForMainMenu();
		game = (MainCanvas) Emulator.current();
		Emulator.logIn();
	}

	@Test
	public void addBuddyRefusalsDeclineAndAccept() throws Exception {
		MessengerClient jada = player("jada");
		jada.sendCommand(ME, "hi"); // adam declines jada's request
		assertEquals(TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyRequest"), "jada")
				+ TextUtil.formatTwo(JellyMIDlet.getString("bgui.guySays"), "jada", "hi"), dialog(6));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, expect(jada, 309).getInt("accepted"));
		assertNull(buddy("jada"));
		openBuddies();
		addBuddy("2 3 2 6", null); // adam: own name
		assertEquals(JellyMIDlet.getString("bgui.smh.youCantAddYourself"), dialog(13));
		ok(15);
		addBuddy("5 2 6", null); // jam: under four letters
		assertEquals(JellyMIDlet.getString("bgui.smh.invalidBuddyName"), dialog(13));
		ok(15);
		addBuddy("6 2 7 2", null); // mapa: nobody
		assertTrue(dialog(18).endsWith(JellyMIDlet.getString("bgui.smh.buddyNameDoesntExist")));
		ok(15);

		addBuddy("5 2 3 2", "666 55"); // jada, "ok"
		PropertyTable request = expect(jada, 308);
		assertEquals(ME, request.getString("fromUserName"));
		assertEquals("ok", request.getString("message"));
		jada.removeContact(ME); // decline
		assertEquals(TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.guyRejectsBuddyRequest"), "jada"), dialog(2));
		ok(15);
		assertNull(buddy("jada"));

		addBuddy("5 2 3 2", null);
		expect(jada, 308);
		jada.addContact(ME); // accept
		assertEquals(TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.youAreNowBuddiesWith"), "jada"), dialog(1));
		ok(15);
		assertNotNull(buddy("jada"));
		PropertyTable added = expect(jada, 309); // what adds adam to jada's list
		assertEquals(ME, added.getString("fromUserName"));
		assertEquals(1, added.getInt("accepted"));

		addBuddy("5 2 3 2", null);
		assertEquals(TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyAlreadyOnList"), "jada"), dialog(13));
		ok(15);
		jada.disconnect();
	}

	@Test
	public void removeBuddyWithConfirmAndBeingRemoved() throws Exception {
		MessengerClient mama = player("mama");
		befriend(mama, "mama");
		openBuddies();
		selectLabel("mama", 18);
		selectValue(2, -1); // Remove buddy
		dialog(11);
		Emulator.press(Emulator.SOFT_RIGHT); // Cancel
		Emulator.await("the confirm to close", 10000, () -> !DialogManager.getInstance().hasPending());
		assertNotNull(buddy("mama"));
		selectValue(2, -1);
		dialog(11);
		Emulator.press(Emulator.SOFT_LEFT); // OK
		Emulator.await("the buddy list", 10000, () -> MainCanvas.screenId == 15);
		assertNull(buddy("mama"));
		assertEquals(ME, expect(mama, 310).getString("fromUserName"));

		befriend(mama, "mama");
		mama.sendRemoveBuddy(ME);
		assertEquals(TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.removedFromBuddiesList"), "mama"), dialog(4));
		ok(MainCanvas.screenId);
		assertNull(buddy("mama"));
		mama.disconnect();
	}

	@Test
	public void presenceFollowsLoginPlayAndLogoutKeptSorted() throws Exception {
		MessengerClient dora = player("dora"), tina = player("tina");
		befriend(dora, "dora");
		befriend(tina, "tina");
		openBuddies();
		shows("dora", GREY);
		shows("tina", GREY);

		tina.inGame = true; // what an online game sets, then the game's own setAvailable call
		tina.setAvailable(game.session.getVersionCode(), false);
		shows("tina", RED);
		dora.disconnect();
		shows("dora", BLACK);
		shows("tina", RED);
		tina.inGame = false;
		tina.setAvailable(game.session.getVersionCode(), true);
		shows("tina", GREY);
		tina.disconnect();
		shows("tina", BLACK);
		dora = player("dora"); // back online
		shows("dora", GREY);
		dora.disconnect();
	}

	@Test
	public void messageToABuddyAndTheReply() throws Exception {
		MessengerClient pete = player("pete");
		befriend(pete, "pete");
		openBuddies();
		selectLabel("pete", 18);
		selectValue(3, -1); // Send message
		DialogManager dialogs = DialogManager.getInstance();
		Emulator.await("the chat input", 10000, () -> state(dialogs) == 2);
		Emulator.typeKeys("44 444"); // hi
		Emulator.press(Emulator.SOFT_LEFT); // Send
		PropertyTable text = expect(pete, 306);
		assertEquals(ME, text.getString("fromName"));
		assertEquals("hi", text.getString("message"));

		pete.sendRawTo("yo", ME);
		assertEquals(TextUtil.formatTwo(JellyMIDlet.getString("bgui.smh.buddyMessage"), "pete", "yo"), dialog(0));
		Emulator.press(Emulator.SOFT_LEFT); // Reply
		Emulator.await("the reply input", 10000, () -> state(dialogs) == 2);
		Emulator.typeKeys("666 55"); // ok
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals("ok", expect(pete, 306).getString("message"));
		Emulator.await("the input to close", 10000, () -> !dialogs.hasPending());
		pete.disconnect();
	}

	/** The message panel's wrapping, called directly: every character of the text reaches its lines. */
	@Test
	public void messagePanelKeepsEveryCharacter() throws Exception {
		MessagePanel panel = MessagePanel.getInstance();
		Vector<?> lines = Emulator.field(panel, "lines");
		panel.setText("ends in a backslash \\");
		assertEquals("ends in a backslash \\", lines.elementAt(0));
		panel.setText("one\\ntwo");
		assertEquals("one\ntwo", lines.elementAt(0));
		// A first word wider than the panel, cut wherever its lines end, then a short tail.
		for (String word = "WWWWWWWWWWWWWWWWWWWW"; word.length() < 100; word += "W") {
			panel.setText(word + " and more"); // lines break at a space, which is left out, or cut a word
			assertEquals(word + "andmore", String.join("", lines.toArray(new String[0])).replace(" ", ""));
			assertTrue(lines.toString(), ((String) lines.elementAt(0)).length() > 0);
		}
	}

	/** The add-buddy form, called directly: after a message long enough to scroll, the form starts afresh. */
	@Test
	public void addBuddyFormAfterALongMessage() throws Exception {
		MessageInputScreen input = Emulator.field(game, "addBuddyScreen");
		for (int round = 0; round < 2; round++) {
			input.reset();
			input.selectNext();
			for (int i = 0; i < 32; i++) {
				input.handleKey('w');
			}
			assertTrue(((int[]) Emulator.field(input, "scrollOffsets"))[1] > 0);
			if (round == 0) {
				input.reset();
			} else {
				input.setText(1, "");
			}
			input.selectNext();
			input.handleKey('w');
			assertEquals("w", input.getText(1));
		}
		input.reset();
	}

	// ---- the second player ----

	static void register(String name) {
		new SnapClient("127.0.0.1", port, "HTTP", 1, true).registerAccount(name, PW, null, null, null, null, null, null,
				null);
	}

	/** A second player, registered and logged in through a MessengerClient of its own. */
	static MessengerClient player(String name) throws Exception {
		register(name);
		MessengerClient c = new MessengerClient(game.connection.host, game.connection.port, game.connection.scheme,
				game.connection.version);
		c.login(name, PW, game.session.getVersionCode());
		Emulator.await(name + "'s login", 60000, () -> c.hasTaskResult());
		c.takeTaskResult();
		return c;
	}

	/** The next callback of this id that the player's client receives; others are passed over. */
	static PropertyTable expect(MessengerClient c, int id) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (c.hasIncomingMessage()) {
				PropertyTable message = (PropertyTable) c.takeIncomingMessage();
				if (message.getInt("id") == id) {
					return message;
				}
			} else {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("timed out waiting for callback " + id);
	}

	/** The player asks adam, who accepts in the game's dialog; ends with the player online in the game's list. */
	static void befriend(MessengerClient c, String name) throws Exception {
		c.sendCommand(ME, "");
		dialog(6);
		Emulator.press(Emulator.SOFT_LEFT); // Accept
		dialog(1);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await(name + " online in the list", 30000, () -> buddy(name) != null && (buddy(name).flags & 1) == 1);
	}

	// ---- the game's state ----

	static final int BLACK = -16777216, GREY = -1842205, RED = -65502;

	static Buddy buddy(String name) {
		try {
			Vector<?> buddies = Emulator.field(game, "buddies");
			for (Object b : buddies) {
				if (((Buddy) b).name.equals(name)) {
					return (Buddy) b;
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the Buddies screen shows the name in that colour, then checks that the list is in buddy order. */
	static void shows(String name, int colour) throws Exception {
		Emulator.await(name + " in colour " + colour, 30000, () -> MainCanvas.screenId == 15 && colour(name) == colour);
		ListMenuScreen menu = Emulator.field(game, "mainMenu");
		Vector<?> buddies = Emulator.field(game, "buddies");
		for (int i = 1; i < menu.items.size(); i++) {
			assertEquals(((Buddy) buddies.elementAt(i - 1)).name, ((MenuTab) menu.items.elementAt(i)).label);
			if (i > 1) {
				assertTrue(((Buddy) buddies.elementAt(i - 2)).compareTo((Buddy) buddies.elementAt(i - 1)) <= 0);
			}
		}
	}

	static int colour(String name) {
		try {
			ListMenuScreen menu = Emulator.field(game, "mainMenu");
			for (Object tab : new Vector<Object>(menu.items)) {
				if (((MenuTab) tab).label.equals(name)) {
					return ((MenuTab) tab).colorNormal;
				}
			}
			return 0;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int state(DialogManager dialogs) {
		try {
			return Emulator.<Integer>field(dialogs, "state");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the dialog of this type to show and returns its text. */
	static String dialog(int type) throws Exception {
		DialogManager dialogs = DialogManager.getInstance();
		Emulator.await("dialog " + type, 30000, () -> {
			try {
				Object[] shown = Emulator.field(dialogs, "current");
				return shown != null && ((Integer) shown[0]).intValue() == type;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		Object[] shown = Emulator.field(dialogs, "current");
		return (String) shown[1];
	}

	/** OK on the shown dialog, then the screen it leads to. */
	static void ok(int screen) throws Exception {
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await("screen " + screen, 10000, () -> MainCanvas.screenId == screen && !DialogManager.getInstance().hasPending());
	}

	// ---- the game's keys ----

	static void openBuddies() throws Exception {
		if (MainCanvas.screenId != 15) {
			selectValue(3, 15);
		}
	}

	/** Selects the entry with this value in the list shown; waits for the next screen (-1: none). */
	static void selectValue(int value, int next) throws Exception {
		Emulator.choose(value);
		if (next >= 0) {
			Emulator.await("screen " + next, 10000, () -> MainCanvas.screenId == next);
		}
	}

	static void selectLabel(String label, int next) throws Exception {
		ListMenuScreen menu = Emulator.field(game, "mainMenu");
		for (int i = 0; i <= menu.items.size() && !label.equals(menu.getSelectedLabel()); i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(label, menu.getSelectedLabel());
		Emulator.press(Emulator.FIRE);
		Emulator.await("screen " + next, 10000, () -> MainCanvas.screenId == next);
	}

	/** From the Buddies screen: Add buddy, the name and message typed as multi-tap key groups, Submit. */
	static void addBuddy(String name, String message) throws Exception {
		selectValue(-1, 20);
		Emulator.typeKeys(name);
		if (message != null) {
			Emulator.press(Emulator.DOWN);
			Emulator.typeKeys(message);
		}
		Emulator.press(Emulator.SOFT_LEFT);
	}
}
