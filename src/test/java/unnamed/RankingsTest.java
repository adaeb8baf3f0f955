package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/**
 * Issue 10, job 6: the rankings screens, driven by keys from the online menu. Twelve players (the game's user rita
 * among them) submit high scores through the project's own client; the stand-in ranks them.
 */
public class RankingsTest {
	static final String[] NAMES = { "cleo", "abby", "bert", "dino", "edna", "fred", "gina", "hugo", "ivan", "jill",
			"kurt", "rita" };
	static final int[] SCORES = { 800, 900, 800, 700, 600, 500, 400, 300, 200, 100, 90, 50 };

	@Test
	public void topTenAndOwnRowThenAnEmptyCategory() throws Exception {
		int port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port), "SNAP-Usernames", "rita", "SNAP-Passwords", "ripw");
		SnapClient client = new SnapClient("127.0.0.1", port, "HTTP", 1, true);
		// NAMES and SCORES are paired by index, so both arrays must keep the same length and
		// order.
		for (int i = 0; i < NAMES.length; i++) {
			client.registerAccount(NAMES[i], "ripw", null, null, null, null, null, null, null);
			client.login(NAMES[i], "ripw", 0, null);
			client.submitStats(0xdf88, "SCORE", String.valueOf(SCORES[i]), null, null, null, null, null, null);
			client.logout();
		}
		Emulator.waitForMainMenu();
		MainCanvas game = (MainCanvas) Emulator.current();
		Emulator.logIn();

		Emulator.choose(4); // Rankings
		Emulator.await("the ranking categories", 10000, () -> MainCanvas.screenId == 16);
		Emulator.choose(9); // High score
		Emulator.await("the high scores", 30000, () -> MainCanvas.screenId == 21);
		ScoreScreen scores = Emulator.field(game, "rankingScreen");
		assertSame(scores, Emulator.screen());
		assertEquals(JellyMIDlet.getString("highscore"), scores.title);
		assertEquals("rita", scores.highlightUser);
		Vector<?> entries = Emulator.field(game, "rankingEntries");
		// The expected rows are the top ten by score, a blank row, then rita's own row: cleo and
		// bert tie on 800, share rank 2, and dino follows at 4. Kurt's 90 is eleventh, so rita's
		// 50 is rank 12, after the blank row with rank 0.
		String[] names = { "abby", "bert", "cleo", "dino", "edna", "fred", "gina", "hugo", "ivan", "jill", "", "rita" };
		int[] ranks = { 1, 2, 2, 4, 5, 6, 7, 8, 9, 10, 0, 12 };
		int[] values = { 900, 800, 800, 700, 600, 500, 400, 300, 200, 100, 0, 50 };
		assertEquals(names.length, entries.size());
		for (int i = 0; i < names.length; i++) {
			PropertyTable row = (PropertyTable) entries.elementAt(i);
			assertEquals(names[i], row.getString("userName"));
			assertEquals(names[i], ranks[i], row.getInt("rank"));
			assertEquals(names[i], values[i], row.getInt("value"));
		}

		Emulator.press(Emulator.SOFT_RIGHT); // Back
		Emulator.await("the ranking categories again", 10000, () -> MainCanvas.screenId == 16);
		Emulator.choose(5); // Top arcade earners: nobody has submitted any
		Emulator.await("the empty rankings", 30000, () -> MainCanvas.screenId == 21);
		CreditsScreen text = Emulator.field(game, "textScreen");
		assertSame(text, Emulator.screen());
		Vector<?> lines = Emulator.field(text, "lines");
		assertEquals(JellyMIDlet.getString("bgui.noRankingsExist"), lines.elementAt(0));

		// A narrow list is centred alike before and after a wide one (no frame draws meanwhile, so one font).
		RenderLoop loop = Emulator.field(game, "navigator");
		loop.stop();
		Thread.sleep(500);
		Vector<Object> narrow = row(5), wide = row(123456789);
		scores.setEntries(narrow);
		// rankX is first taken for a one-digit value, then must come back unchanged after a
		// nine-digit value has moved it.
		int rankX = Emulator.<Integer>field(scores, "rankX");
		scores.setEntries(wide);
		scores.setEntries(narrow);
		assertEquals(rankX, (int) Emulator.<Integer>field(scores, "rankX"));
		loop.start();
	}

	/**
	 * A one-row entry list for rita at rank 1, where only the value, and so its printed width,
	 * changes.
	 */
	private static Vector<Object> row(int value) {
		PropertyTable row = new PropertyTable();
		row.put("userName", "rita");
		row.put("rank", Integer.valueOf(1));
		row.put("value", Integer.valueOf(value));
		Vector<Object> rows = new Vector<>();
		rows.addElement(row);
		return rows;
	}
}
