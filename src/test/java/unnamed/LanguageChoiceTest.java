/*
 * Boots with two languages and moves down to the second before waitForMainMenu presses fire, then
 * compares the last five main menu labels with the French resource file. It also paints a
 * LanguageMenu in its loading state, with the codes in reverse order, and compares it pixel for
 * pixel with a frame drawn by hand. Last, it checks that moving up on an empty ListMenuScreen
 * leaves no selected label.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the language picked first is the one the menus read. */
public class LanguageChoiceTest {
	@Test
	public void frenchMenus() throws Exception {
		Properties french = new Properties();
		french.load(new InputStreamReader(getClass().getResourceAsStream("/res/language_fr.txt"), "UTF-8"));
		Emulator.boot("Languages", "en,fr");
		Emulator.await("the language menu", 30000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& Emulator.current() instanceof LanguageMenu);
		Emulator.press(Emulator.DOWN); // English, French
		Emulator.waitForMainMenu();

		String[] keys = { "bgui.avatar", "bgui.options", "bgui.help", "bgui.about", "bgui.credits" };
		Vector<?> items = ((ListMenuScreen) Emulator.screen()).items;
		for (int i = 0; i < keys.length; i++) {
			// The five keys match the menu's last items, so the index counts back from the end:
			// with ten items, key 0 is item 5.
			MenuTab item = (MenuTab) items.elementAt(items.size() - keys.length + i);
			assertEquals(keys[i], french.getProperty(keys[i]), item.label);
		}

		// The loading message is the chosen language's, whatever its place in the list
		LanguageMenu menu = new LanguageMenu();
		Play.field(LanguageMenu.class, menu, "languageCodes", (Object) new String[] { "fr", "en" });
		Play.field(LanguageMenu.class, menu, "loading", true);
		Image shown = Image.createImage(240, 320), expected = Image.createImage(240, 320);
		menu.paint(shown.getGraphics());
		Graphics g = expected.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("Chargement...", menu.getWidth() / 2, menu.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		assertArrayEquals(pixels(expected), pixels(shown));

		// Up on an empty menu, then its selected name
		ListMenuScreen empty = new ListMenuScreen();
		empty.selectPrevious();
		assertNull(empty.getSelectedLabel());
	}

	/**
	 * Reads all 240 by 320 pixels row by row with a scanlength of 240, so the two images compare
	 * as flat arrays.
	 */
	private static int[] pixels(Image image) {
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}
}
