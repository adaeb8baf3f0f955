package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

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
		try (FileInputStream in = new FileInputStream("target/JellyPop.jad")) {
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
}
