package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zalmelor.jelly.JellyMIDlet;

/** Job 5: sound level and vibration, set in Options, are there again after the game is restarted. */
public class OptionsTest {
	@Test
	public void keptAcrossRestart() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		Emulator.choose(4);
		awaitOptions("bgui.soundMed", "bgui.vibrateOn");
		String[] levels = { "bgui.soundHigh", "bgui.soundOff", "bgui.soundLow" };
		for (String level : levels) {
			Emulator.press(Emulator.FIRE); // the next sound level
			awaitOptions(level, "bgui.vibrateOn");
		}
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // vibration off
		awaitOptions("bgui.soundLow", "bgui.vibrateOff");

		Emulator.press(Emulator.SOFT_RIGHT); // back to the main menu
		Emulator.press(Emulator.SOFT_RIGHT); // exit ...
		Emulator.press(Emulator.SOFT_LEFT); // ... yes
		Emulator.await("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof JellyMIDlet));
		SoundPlayerCache.getInstance().setVolume(50); // the sound player's start level in a fresh VM
		Emulator.restart();
		Emulator.waitForMainMenu();
		Emulator.choose(4);
		awaitOptions("bgui.soundLow", "bgui.vibrateOff");
		assertEquals(33, SoundPlayerCache.getInstance().volume);
	}

	private static void awaitOptions(String sound, String vibration) throws InterruptedException {
		Emulator.await("options " + sound + ", " + vibration, 5000, () -> {
			ListMenuScreen menu = (ListMenuScreen) Emulator.screen();
			return MainCanvas.screenId == 6 && menu.items.size() == 2
					&& JellyMIDlet.getString(sound).equals(((MenuTab) menu.items.elementAt(0)).label)
					&& JellyMIDlet.getString(vibration).equals(((MenuTab) menu.items.elementAt(1)).label);
		});
	}
}
