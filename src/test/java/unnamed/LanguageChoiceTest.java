package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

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
			MenuTab item = (MenuTab) items.elementAt(items.size() - keys.length + i);
			assertEquals(keys[i], french.getProperty(keys[i]), item.label);
		}
	}
}
