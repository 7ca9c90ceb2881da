import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

// Starts MicroEmulator headless in this JVM (once) with MainMidlet, and runs a test's scenarios
// through the MIDlet's class loader, so that they use the game classes as the emulator loaded
// them (String.class.getResourceAsStream rewritten to find src/main/resources).
public final class Emulator {

	private static MIDlet midlet;

	/**
	 * Synchronized and cached, so every test class in this JVM shares one emulator and one
	 * MainMidlet
	 */
	private static synchronized MIDlet start() throws InterruptedException {
		if (midlet != null) {
			return midlet;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "MainMidlet"});
			}
		}, "emulator");
		// A daemon, so the JVM can exit after the tests though Headless.main never returns
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 60000;
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// The current MIDlet is set as startApp begins; startApp then sets the screen.
		while (m == null || !m.getClass().getName().equals("MainMidlet") || Display.getDisplay(m).getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("MainMidlet did not start within 60 s");
			}
			Thread.sleep(20);
			m = MIDletBridge.getCurrentMIDlet();
		}
		// The MIDlet loader would load its own copies (with empty statics) of these emulator
		// classes for a scenario; make it take the ones the emulator runs on.
		MIDletClassLoader loader = (MIDletClassLoader) m.getClass().getClassLoader();
		loader.disableClassPreporcessing("org.microemu.MIDletBridge");
		loader.disableClassPreporcessing("org.microemu.MIDletAccess");
		loader.disableClassPreporcessing("org.microemu.DisplayAccess");
		midlet = m;
		return m;
	}

	// Runs the static method of a test class's copy loaded by the MIDlet's class loader, on this
	// thread; what it throws reaches the caller.
	public static void run(Class<?> test, String method) throws Throwable {
		MIDlet m = start();
		// Loaded through the MIDlet's loader, so the scenario reads and changes the game the
		// emulator runs, not a second unused copy
		Class<?> c = Class.forName(test.getName(), true, m.getClass().getClassLoader());
		try {
			c.getMethod(method).invoke(null);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Unwrapped, so JUnit reports the scenario's own AssertionError or exception
			throw e.getCause();
		}
	}
}
