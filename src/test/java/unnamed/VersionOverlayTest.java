/*
 * Boots the game with MIDlet-Version set to 2.3.4 and keys # * # * on the main menu, checking that
 * the overlay stays hidden. A fifth key, #, must then show it with "v" followed by that version.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 9: # * # * # on the main menu shows the MIDlet-Version. */
public class VersionOverlayTest {
	@Test
	public void showsVersion() throws Exception {
		Emulator.boot("MIDlet-Version", "2.3.4");
		Emulator.waitForMainMenu();
		MainCanvas main = (MainCanvas) Emulator.current();
		Emulator.press(Emulator.POUND);
		Emulator.press(Emulator.STAR);
		Emulator.press(Emulator.POUND);
		Emulator.press(Emulator.STAR);
		// Four keys are one short of the sequence, so the flag must still be false here.
		assertFalse(Emulator.<Boolean>field(main, "versionOverlayVisible"));
		Emulator.press(Emulator.POUND);
		Emulator.await("the version overlay", 5000, () -> {
			try {
				return Emulator.<Boolean>field(main, "versionOverlayVisible");
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("v2.3.4", Emulator.field(main, "versionText"));
	}
}
