package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * Issue 10, jobs 1-4: an online match between the game in the emulator (logged in as BuddiesTest.ME) and a second
 * player, the project's own MessengerClient driven by the test as a second game would drive it. Each test starts
 * and ends on the online menu.
 */
public class OnlineMatchTest {
	static MainCanvas game;

	@BeforeClass
	public static void logIn() throws Exception {
		BuddiesTest.port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(BuddiesTest.port), "SNAP-Usernames", BuddiesTest.ME,
				"SNAP-Passwords", BuddiesTest.PW);
		BuddiesTest.register(BuddiesTest.ME);
		Emulator.waitForMainMenu();
		game = BuddiesTest.game = (MainCanvas) Emulator.current();
		Emulator.logIn();
	}

	@Test
	public void quickMatchPairsBothPlayersWithNamesAndAvatarsAndCancelReturns() throws Exception {
		Emulator.choose(1); // Quick match
		// Cancel once the request is out: a cancel sent before it is not matched to it
		Emulator.await("the request", 10000, () -> MainCanvas.screenId == 2061 && game.connection.pendingTask == 10);
		Thread.sleep(500);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("the online menu after cancel", 30000, () -> MainCanvas.screenId == 3);

		MessengerClient ivy = BuddiesTest.player("ivy");
		ivy.findMatch("Random", 0, game.session.getMatchType());
		Emulator.choose(1);
		PropertyTable match = result(ivy, 10);
		assertEquals(BuddiesTest.ME, ((PropertyTable) match.getVector("rivalList").elementAt(0)).getString("userName"));
		playing();
		assertEquals("ivy", JellyMIDlet.pendingMessage); // the opponent's name
		assertEquals(BuddiesTest.ME, JellyMIDlet.statusText); // the own name
		assertEquals("sA" + SaveStore.getInstance().loadValue(), data(ivy, "sA"));
		ivy.sendMessage("sA4");
		Emulator.await("ivy's avatar", 30000, () -> GameScreen.sprites[1] != null);
		Object[] avatars = Emulator.field(SaveStore.getInstance(), "avatars");
		Image shown = Emulator.field((Sprite) avatars[1], "img"), four = Image.createImage("/res/avatars/4.png");
		int[] a = new int[1], b = new int[1];
		shown.getRGB(a, 0, 1, 0, 0, 1, 1);
		four.getRGB(b, 0, 1, 0, 0, 1, 1);
		assertEquals(b[0], a[0]);
		quit(ivy);
	}

	@Test
	public void gameDataBothWaysResultsMenuAndASecondMatch() throws Exception {
		MessengerClient zoe = match("zoe");
		for (int i = 0; i < 10 && !scored(); i++) { // a real move: its score and its run of three reach zoe
			Play.fastForward();
		}
		Emulator.await("zoe told the score", 30000, () -> scoreSent(zoe) == Play.game().points);
		Play.game().piecesPlaced += 49; // the pieces of one level
		assertEquals("lv2", data(zoe, "lv"));
		Play.awaitSettled(); // the level's new board
		while (poll(zoe, 116, "r", 0) != null) { // rocks the move may have made
		}
		String rock = null;
		for (int i = 0; i < 5 && rock == null; i++) { // again if the board rose under the change
			runOfFour();
			rock = poll(zoe, 116, "r", 5000);
		}
		assertEquals("r1", rock); // one rock for a run of four

		zoe.sendMessage("sc150");
		Emulator.await("zoe's score", 30000, () -> Play.game().opponentScore == 150);
		int speed = Emulator.<Integer>field(Play.game(), "speedUps");
		zoe.sendMessage("lv2");
		Emulator.await("a speed-up", 30000, () -> field(Play.game(), "speedUps") == speed + 1);
		zoe.sendMessage("r3");
		Emulator.await("three rocks", 30000, () -> rocks() == 3);

		Play.awaitSettled();
		int points = Play.game().points;
		zoe.sendMessage("eG5/1"); // zoe crashed with 1 point and gives 5
		over(67);
		assertEquals(points + 5, Play.game().points);
		assertEquals("ack" + Play.game().points, data(zoe, "ack")); // so zoe knows she lost
		menu(zoe);

		// the second match: this time the game crashes under rocks, and zoe has more points
		zoe.findMatch("Random", 0, game.session.getMatchType());
		Emulator.choose(1);
		result(zoe, 10);
		playing();
		assertEquals("a new game without the last one's speed-ups", 1, field(Play.game(), "speedUps"));
		Play.awaitSettled();
		String end = null;
		for (long stop = System.currentTimeMillis() + 60000; end == null && System.currentTimeMillis() < stop;) {
			zoe.sendMessage("r9"); // as two runs of six give: more rocks than columns
			end = poll(zoe, 116, "eG", 1500);
		}
		assertNotNull("the game's crash", end);
		assertTrue(Play.game().lost);
		assertEquals(Play.game().points, Integer.parseInt(end.substring(end.indexOf('/') + 1)));
		zoe.sendMessage("ack" + (Play.game().points + 100));
		Emulator.await("the result", 30000, () -> JellyMIDlet.resultPending);
		if (Emulator.current() instanceof GameScreen) { // else it ended by itself, all its pieces popped
			Emulator.press(Emulator.SOFT_RIGHT); // end the lost game
		}
		over(66);
		Thread.sleep(500); // a few frames
		String rocks = TextUtil.formatTwo(JellyMIDlet.getString("receiveRocks"), "zoe", new Integer(9));
		assertFalse("messages from play left on the game-over screen", ticker().contains(rocks));
		menu(zoe);
		zoe.disconnect();
	}

	@Test
	public void challengeABuddyDeclinedCancelledAndAccepted() throws Exception {
		MessengerClient kim = BuddiesTest.player("kim");
		BuddiesTest.befriend(kim, "kim");
		Emulator.await("kim in this game", 30000, () -> BuddiesTest.buddy("kim").gameId == game.session.getVersionCode());
		String challenge = "$$CHALLENGE$$" + BuddiesTest.ME + "$";

		challenge();
		assertEquals(challenge, callback(kim, 306, null).getString("message"));
		kim.denyChallenge(BuddiesTest.ME);
		BuddiesTest.dialog(10); // kim declined
		assertEquals(33, MainCanvas.screenId);
		BuddiesTest.ok(3);

		challenge();
		assertEquals(challenge, callback(kim, 306, null).getString("message"));
		Emulator.await("the request", 10000, () -> game.connection.pendingTask == 8);
		Thread.sleep(500);
		Emulator.press(Emulator.SOFT_RIGHT); // Cancel
		assertEquals("$$CHALLENGECANCEL$$", callback(kim, 306, null).getString("message"));
		Emulator.await("the online menu after cancel", 30000, () -> MainCanvas.screenId == 3);

		challenge();
		assertEquals(challenge, callback(kim, 306, null).getString("message"));
		kim.acceptChallenge(BuddiesTest.ME);
		PropertyTable match = result(kim, 8);
		assertEquals(BuddiesTest.ME, ((PropertyTable) match.getVector("rivalList").elementAt(0)).getString("userName"));
		playing();
		assertEquals("kim", JellyMIDlet.pendingMessage);
		assertEquals("sA" + SaveStore.getInstance().loadValue(), data(kim, "sA"));

		Emulator.press(Emulator.SOFT_RIGHT); // the game quits: pause menu, its last row "leave", confirmed
		Emulator.await("the pause menu", 10000, () -> PauseMenu.getInstance().visible);
		Emulator.press(Emulator.SOFT_LEFT);
		BuddiesTest.dialog(8);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(BuddiesTest.ME, callback(kim, 107, null).getString("userID")); // kim's "opponent quit"
		online();
		kim.disconnect();
	}

	@Test
	public void roomChatWithTheOtherPlayerShowsOnTheGameOverScreen() throws Exception {
		MessengerClient lou = match("lou");
		lou.sendRaw("psst");
		lou.sendMessage("sc77");
		Emulator.await("data sent after the chat", 30000, () -> Play.game().opponentScore == 77);
		// Data with no sequence, or one that is no number, reaches the game once, as it came
		lou.worker.client.sendBinary("sc88".getBytes());
		Emulator.await("data with no sequence", 30000, () -> Play.game().opponentScore == 88);
		int frame = field(GameScreen.getSprite(1), "avatarFrame"); // the frame of lou's avatar now
		lou.worker.client.sendBinary(("aM" + (frame + 1) % 4 + ";x").getBytes());
		lou.sendMessage("sc78");
		Emulator.await("data sent after", 30000, () -> Play.game().opponentScore == 78);
		assertEquals("the part before ';' passed on as well", frame, field(GameScreen.getSprite(1), "avatarFrame"));
		assertFalse("chat over the running game", DialogManager.getInstance().hasPending());
		Play.awaitSettled();
		lou.sendMessage("eG0/" + Play.game().points); // lou crashes with as many points: a tie
		over(70);

		lou.sendRaw("gg");
		assertEquals(TextUtil.formatTwo(JellyMIDlet.getString("bgui.guySays"), "lou", "gg"), BuddiesTest.dialog(7));
		Emulator.press(Emulator.SOFT_LEFT); // Reply
		Emulator.await("the chat line", 10000, () -> BuddiesTest.state(DialogManager.getInstance()) == 1);
		Emulator.typeKeys("666 55");
		Emulator.press(Emulator.SOFT_LEFT); // Send
		assertEquals("ok", text(callback(lou, 112, null)));
		Emulator.press(Emulator.POUND); // the game-over screen's own chat key
		Emulator.await("the chat line", 10000, () -> BuddiesTest.state(DialogManager.getInstance()) == 1);
		Emulator.typeKeys("44 444");
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals("hi", text(callback(lou, 112, null)));
		menu(lou);
		lou.disconnect();
	}

	/** From the online menu: Challenge, then kim. */
	static void challenge() throws Exception {
		Emulator.choose(2);
		Emulator.await("the buddies to challenge", 10000, () -> MainCanvas.screenId == 14);
		BuddiesTest.selectLabel("kim", 2065);
	}

	// ---- helpers ----

	/** Waits for the running game's screen of an online game. */
	static void playing() throws Exception {
		Emulator.await("the online game", 30000, () -> Emulator.current() instanceof GameScreen
				&& JellyMIDlet.getInstance().isConnected() && JellyMIDlet.getInstance().hasActiveView());
	}

	/** A quick match against a new player: both ask, the stand-in pairs them, the player sends its avatar. */
	static MessengerClient match(String name) throws Exception {
		MessengerClient c = BuddiesTest.player(name);
		c.findMatch("Random", 0, game.session.getMatchType());
		Emulator.choose(1);
		result(c, 10);
		playing();
		c.sendMessage("sA2");
		return c;
	}

	/** Waits for the game-over screen with this result: 64 opponent quit, 66 lost, 67 won, 70 tie. */
	static void over(int result) throws Exception {
		Emulator.await("the game-over screen", 30000, () -> Emulator.current() instanceof GameOverScreen);
		assertEquals(result, JellyMIDlet.computeResult());
		if (result != 70) { // a tie is recorded as the survivor's win (game.md slip 7)
			assertEquals(result, field(JellyMIDlet.getInstance(), "gameResult"));
		}
	}

	/** "menu" on the game-over screen: the other player sees the game leave; the online menu is one step away. */
	static void menu(MessengerClient c) throws Exception {
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(BuddiesTest.ME, callback(c, 107, null).getString("userID"));
		online();
	}

	/** The game shows the main menu, still logged in; Play online goes straight to the online menu. */
	static void online() throws Exception {
		Emulator.await("the main menu, idle", 30000, () -> MainCanvas.screenId == 1 && Emulator.current() == game
				&& game.connection.taskQueue.isEmpty() && game.connection.pendingTask == -1 && !game.connection.hasTaskResult());
		assertEquals(0, game.connection.connectionState);
		Emulator.choose(1);
		Emulator.await("the online menu", 10000, () -> MainCanvas.screenId == 3);
	}

	/** Plays a swap that makes a run of three; false if none was found on the settled board. */
	static boolean scored() throws Exception {
		Play.awaitSettled();
		int[] swap = Play.findSwap();
		return swap != null && Play.playSwap(swap);
	}

	/** Turns four idle pieces of the bottom playing row into one kind no neighbour has, so they pop as a run of four. */
	static void runOfFour() throws Exception {
		Play.awaitSettled();
		Piece[][] b = Play.cells();
		int[][] t = Play.types();
		int type = 0;
		while (type == t[6][0] || type == t[6][1] || type == t[6][2] || type == t[6][3] || type == t[6][4]
				|| type == t[5][0] || type == t[5][1] || type == t[5][2] || type == t[5][3]) {
			type++;
		}
		for (int c : new int[] { 0, 3, 1, 2 }) { // no run of three before the fourth is set
			b[6][c].type = type;
		}
	}

	/** The ticker's text now and those queued. */
	static List<Object> ticker() throws Exception {
		List<Object> texts = new ArrayList<>(Emulator.<Vector<?>>field(Emulator.field(ScrollingTicker.getInstance(), "queue"), "items"));
		texts.add(Emulator.field(ScrollingTicker.getInstance(), "currentText"));
		return texts;
	}

	static int rocks() {
		int n = 0;
		for (int[] row : Play.types()) {
			for (int t : row) {
				n += t == 7 ? 1 : 0;
			}
		}
		return n;
	}

	static int field(Object owner, String name) {
		try {
			return Emulator.<Integer>field(owner, name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The last score the player got from the game so far, -1 before any. */
	static int scoreSent(MessengerClient c) {
		try {
			String sc = poll(c, 116, "sc", 0);
			for (String next = sc; next != null; next = poll(c, 116, "sc", 0)) {
				sc = next;
			}
			return sc == null ? -1 : Integer.parseInt(sc.substring(2));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The other player leaves the room; the game shows "opponent quit" and its menu key leads back online. */
	static void quit(MessengerClient c) throws Exception {
		c.leave();
		over(64);
		Emulator.press(Emulator.SOFT_RIGHT); // menu
		online();
		c.disconnect();
	}

	/** The completion of this task type; those of others (sends) are passed over. */
	static PropertyTable result(MessengerClient c, int task) throws Exception {
		PropertyTable[] result = new PropertyTable[1];
		Emulator.await("task " + task, 60000, () -> c.hasTaskResult()
				&& (result[0] = (PropertyTable) c.takeTaskResult()).getInt("zalmelorTask") == task);
		return result[0];
	}

	static final Map<MessengerClient, List<PropertyTable>> inboxes = new HashMap<>();

	/** The next callback of this id the player got, for 112/116 the one whose text starts with the prefix. */
	static PropertyTable callback(MessengerClient c, int id, String prefix) throws Exception {
		PropertyTable m = next(c, id, prefix, 30000);
		if (m == null) {
			throw new AssertionError("timed out waiting for callback " + id + " " + prefix);
		}
		return m;
	}

	/** The text of the next such callback within the time, or null. */
	static String poll(MessengerClient c, int id, String prefix, long millis) throws InterruptedException {
		PropertyTable m = next(c, id, prefix, millis);
		return m == null ? null : text(m);
	}

	static PropertyTable next(MessengerClient c, int id, String prefix, long millis) throws InterruptedException {
		List<PropertyTable> inbox = inboxes.computeIfAbsent(c, k -> new ArrayList<>());
		long end = System.currentTimeMillis() + millis;
		while (true) {
			while (c.hasIncomingMessage()) {
				inbox.add((PropertyTable) c.takeIncomingMessage());
			}
			for (PropertyTable m : inbox) {
				if (m.getInt("id") == id && (prefix == null || text(m).startsWith(prefix))) {
					inbox.remove(m);
					return m;
				}
			}
			if (System.currentTimeMillis() >= end) {
				return null;
			}
			Thread.sleep(50);
		}
	}

	static String text(PropertyTable m) {
		int id = m.getInt("id");
		if (id == 116 || id == 117) {
			String data = new String(m.getBytes("gameData"));
			return data.substring(0, data.lastIndexOf(';'));
		}
		return id == 112 ? m.getString("message") : "";
	}

	/** The next game data with this prefix that the player got from the game. */
	static String data(MessengerClient c, String prefix) throws Exception {
		return text(callback(c, 116, prefix));
	}
}
