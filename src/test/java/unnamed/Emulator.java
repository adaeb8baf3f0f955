package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Boots the real MIDlet in MicroEmulator's headless emulator, in this JVM, from the built JAD, and drives it with
 * key presses the way a player does. Surefire runs each test class in a JVM of its own, so each class boots once.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = '*', POUND = '#';

	private Emulator() {
	}

	/** Starts JellyMIDlet with the JAD's properties, the given ones replacing theirs ("key", "value", ...). */
	static void boot(String... properties) throws Exception {
		Properties jad = new Properties();
		try (FileInputStream in = new FileInputStream(System.getProperty("jellypop.jad", "target/JellyPop.jad"))) {
			jad.load(in);
		}
		for (int i = 0; i < properties.length; i += 2) {
			jad.setProperty(properties[i], properties[i + 1]);
		}
		File file = File.createTempFile("jellypop", ".jad");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (String key : jad.stringPropertyNames()) {
				out.write((key + ": " + jad.getProperty(key) + "\n").getBytes("UTF-8"));
			}
		}
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				file.getPath(), "com.zalmelor.jelly.JellyMIDlet" });
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Presses and releases a key, then gives the frame loop time to act on it. */
	static void press(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(250);
	}

	static void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** From boot: picks the first language (English) and waits through the splash for the main menu. */
	static void waitForMainMenu() throws InterruptedException {
		await("the language menu", 30000, () -> MIDletBridge.getCurrentMIDlet() != null && current() instanceof LanguageMenu);
		press(FIRE);
		await("the main menu", 90000, () -> current() instanceof MainCanvas && MainCanvas.screenId == 1);
	}

	/** From the main menu: Play online, then log in with the form as the JAD's accounts prefill it. */
	static void logIn() throws InterruptedException {
		choose(1); // Play online
		await("the login form", 10000, () -> MainCanvas.screenId == 44);
		press(SOFT_LEFT); // Login
		await("the online menu", 60000, () -> MainCanvas.screenId == 3);
	}

	/**
	 * Multi-tap text entry: each space-separated group is one character, its key pressed that many times
	 * ("2 66 66" is "ann"). Before a group on the key just used, it pauses so the field commits the letter.
	 */
	static void typeKeys(String groups) throws InterruptedException {
		char last = 0;
		for (String group : groups.trim().split(" +")) {
			if (group.charAt(0) == last) {
				Thread.sleep(1300);
			}
			last = group.charAt(0);
			press(last, group.length());
		}
		Thread.sleep(1300);
	}

	/** Reads a field of the game's objects, private ones included. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** Waits until the condition holds, failing the test with the given description after the timeout. */
	static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Starts the MIDlet again after it ended, in the same emulator and so with the same record stores. */
	static void restart() {
		LanguageMenu.languageFile = null; // a fresh VM starts with no language picked
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	/** The screen the menu canvas shows now. */
	static BaseScreen screen() {
		try {
			return field(current(), "currentScreen");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves down the menu shown to the item with this value and selects it. */
	static void choose(int value) throws InterruptedException {
		ListMenuScreen menu = (ListMenuScreen) screen();
		for (int i = 0; i < menu.items.size() && menu.getSelectedValue() != value; i++) {
			press(DOWN);
		}
		press(FIRE);
	}
}
