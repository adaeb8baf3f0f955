package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/** Job 7: Help scrolls, About names the version, Credits roll; Back leaves each for the main menu. */
public class TextScreensTest {
	@Test
	public void helpAboutCredits() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		MainCanvas main = (MainCanvas) Emulator.current();

		Emulator.choose(5);
		Emulator.await("help", 5000, () -> JellyMIDlet.getString("bgui.help").equals(Emulator.screen().title));
		CreditsScreen text = (CreditsScreen) Emulator.screen();
		Emulator.press(Emulator.DOWN, 3);
		Emulator.await("help scrolled down", 5000, () -> scrollIndex(text) == 3);
		Emulator.press(Emulator.UP);
		Emulator.await("help scrolled up", 5000, () -> scrollIndex(text) == 2);
		back();

		Emulator.choose(6);
		Emulator.await("about", 5000, () -> JellyMIDlet.getString("bgui.about").equals(text.title));
		Vector<?> lines = Emulator.field(text, "lines");
		assertTrue(lines.toString(), lines.toString().contains(main.midlet.getAppProperty("MIDlet-Version")));
		back();

		Emulator.choose(7);
		Emulator.await("credits", 5000, () -> MainCanvas.screenId == 9);
		Emulator.await("the credits to roll", 5000, () -> CreditsScreen.scrollOffset < -20);
		RenderLoop loop = Emulator.field(main, "navigator");
		loop.slowDelay = 10; // frames well under 50 ms apart
		CreditsScreen.scrollOffset = 0;
		Emulator.await("the credits to roll at a fast frame rate", 5000, () -> CreditsScreen.scrollOffset < -20);
		loop.slowDelay = 100;
		back();

		// Wrapping, on the text screen while the main menu shows: an escaped line break, a word wider than
		// the screen before a space, and one with a period before a line break.
		text.clear();
		text.addLine("first line\\nsecond line, with words enough to need wrapping across the screen");
		Vector<?> wrapped = Emulator.field(text, "lines");
		assertEquals("first line", wrapped.elementAt(0));
		assertTrue(wrapped.toString(), ((String) wrapped.elementAt(1)).startsWith("second"));
		String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		for (String wide : new String[] { word + " end", word + ".W\nend" }) {
			text.clear();
			wrapped = Emulator.field(text, "lines");
			Thread wrap = new Thread(() -> text.addLine(wide));
			wrap.setDaemon(true);
			wrap.start();
			wrap.join(5000);
			assertFalse(wide + " never finishes wrapping", wrap.isAlive());
			assertEquals(word, ((String) wrapped.elementAt(0)).trim());
			assertEquals("end", wrapped.lastElement());
		}
		text.clear();

		// A text color is drawn black or white by its brightness, green weighing most and blue least
		assertEquals("dark blue", 0xFF000000, Play.field(BitmapFont.class, new BitmapFont(1, 0, 0, 40), "currentColor"));
		assertEquals("dark green", 0xFFFFFFFF, Play.field(BitmapFont.class, new BitmapFont(1, 0, 20, 0), "currentColor"));
	}

	private static int scrollIndex(CreditsScreen text) {
		try {
			return Emulator.<Integer>field(text, "scrollIndex");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void back() throws Exception {
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);
	}
}
