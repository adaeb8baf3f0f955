/*
 * Drives the exit question through the emulator with soft keys: the right one opens it and answers
 * no, and the left one answers yes.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zalmelor.jelly.JellyMIDlet;

/** Job 8: Exit asks first; No stays, Yes ends the MIDlet. */
public class ExitTest {
	@Test
	public void confirmThenEnd() throws Exception {
		Emulator.boot();
		Emulator.waitForMainMenu();
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("the exit question", 5000, () -> MainCanvas.screenId == 10);
		Emulator.press(Emulator.SOFT_RIGHT); // no
		Emulator.await("the main menu", 5000, () -> MainCanvas.screenId == 1);
		// Answering no must leave a JellyMIDlet current; the last await checks the opposite after
		// yes.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof JellyMIDlet);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("the exit question", 5000, () -> MainCanvas.screenId == 10);
		Emulator.press(Emulator.SOFT_LEFT); // yes
		Emulator.await("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof JellyMIDlet));
	}
}
