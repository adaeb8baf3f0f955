package unnamed;

import static org.junit.Assert.assertEquals;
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
		back();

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
