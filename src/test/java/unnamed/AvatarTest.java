package unnamed;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zalmelor.jelly.JellyMIDlet;

/** Job 6: the avatar picked is the one shown again after the game is restarted. */
public class AvatarTest {
	@Test
	public void keptAcrossRestart() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		Emulator.choose(3);
		Emulator.await("the first avatar", 5000, () -> MainCanvas.screenId == 5 && avatar() == 0);
		Emulator.press(Emulator.LEFT, 2);
		Emulator.await("the sixth avatar", 5000, () -> avatar() == 5); // 0 -> 6 -> 5
		Emulator.press(Emulator.FIRE); // apply
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);

		Emulator.press(Emulator.SOFT_RIGHT); // exit ...
		Emulator.press(Emulator.SOFT_LEFT); // ... yes
		Emulator.await("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof JellyMIDlet));
		Emulator.restart();
		Emulator.waitForMainMenu();
		Emulator.choose(3);
		Emulator.await("the sixth avatar again", 5000, () -> MainCanvas.screenId == 5 && avatar() == 5);
		RecordStore.deleteRecordStore("SNAPRMS"); // each read and write closes the store again
	}

	private static int avatar() {
		BaseScreen screen = Emulator.screen();
		return screen instanceof AvatarMenuScreen ? ((AvatarMenuScreen) screen).frame : -1;
	}
}
