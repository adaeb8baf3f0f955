package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * Issue 10, job 5: each finished online game submits its stats (GameStats through cmd 315), and the stand-in then
 * holds them. The games are started the way a match's completion starts them (MainCanvas.launchGame) and ended by
 * the game's own end call; playing a real match against a second player is the match tests' business.
 */
public class StatsTest {
	@Test
	public void eachFinishedOnlineGameSubmitsItsStats() throws Exception {
		int port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port), "SNAP-Usernames", "stan", "SNAP-Passwords", "stpw");
		SnapClient accounts = new SnapClient("127.0.0.1", port, "HTTP", 1, true);
		accounts.registerAccount("stan", "stpw", null, null, null, null, null, null, null);
		accounts.registerAccount("vera", "vepw", null, null, null, null, null, null, null);
		Emulator.waitForMainMenu();
		MainCanvas game = (MainCanvas) Emulator.current();
		Emulator.logIn();

		play(game, 67, 4321, 3, 2); // a win
		play(game, 66, 1000, 1, 0); // then a loss

		int gid = game.session.getVersionCode(), level = Game.getLevel();
		SnapClient vera = new SnapClient("127.0.0.1", port, "HTTP", 1, true); // another player looks the stats up
		vera.login("vera", "vepw", 0, null);
		Emulator.await("the last game's stats", 30000, () -> own(vera, gid, "MULTIPOPS") == 4);
		String[] stats = { "WINS", "LOSSES", "GAMES", "SCORE", "LEVEL", "DROP_POPS", "MULTIPOPS" };
		int[] expected = { 1, 1, 2, 4321, level, 2, 4 }; // counts summed over the games, SCORE and LEVEL the best
		for (int i = 0; i < stats.length; i++) {
			String stat = stats[i];
			Vector<?> top = vera.fetchRankings(gid, stat, 10, null, null, null, null, null, null, null, null, null)
					.getVector("rankingList");
			assertEquals(stat, 1, top.size());
			PropertyTable row = (PropertyTable) top.elementAt(0);
			assertEquals(stat, "stan", row.getString("userName"));
			assertEquals(stat, 1, row.getInt("rank"));
			assertEquals(stat, expected[i], row.getInt("value"));
			assertEquals(stat, expected[i], own(vera, gid, stat));
		}
		vera.logout();
	}

	/** stan's value in a table, as cmd 314 gives it; -1 while unranked. */
	static int own(SnapClient c, int gid, String stat) {
		Vector<?> own = c.fetchUserRank(gid, stat, "stan", null, null, null, null, null, null, null, null, null)
				.getVector("statsList");
		return own.isEmpty() ? -1 : ((PropertyTable) own.elementAt(0)).getInt("value");
	}

	/**
	 * One online game against "rex": started as quick match's completion does, played to these points and pops,
	 * then ended with the given result by the game's own end call.
	 */
	static void play(MainCanvas game, int result, int points, int multipops, int droppops) throws Exception {
		PropertyTable rival = new PropertyTable();
		rival.put("userName", "rex");
		rival.put("userID", "rex");
		Vector<PropertyTable> rivals = new Vector<>();
		rivals.addElement(rival);
		PropertyTable match = new PropertyTable();
		match.put("rivalList", rivals);
		match.put("createdRoom", Integer.valueOf(1));
		Method launch = MainCanvas.class.getDeclaredMethod("launchGame", int.class, PropertyTable.class);
		launch.setAccessible(true);
		launch.invoke(game, 0, match);
		Emulator.await("the online game", 10000, () -> Emulator.current() instanceof GameScreen);

		Game.getInstance().points = points;
		for (int i = 0; i < multipops; i++) {
			GameStats.getInstance().increment("MULTIPOPS");
		}
		for (int i = 0; i < droppops; i++) {
			GameStats.getInstance().increment("DROP_POPS");
		}
		JellyMIDlet.getInstance().endGame(result);
		Emulator.await("the result screen", 10000, () -> Emulator.current() instanceof GameOverScreen);
	}
}
