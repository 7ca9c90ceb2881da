import org.microemu.MIDletBridge;

// Drives the running game from a test's scenario (loaded through the MIDlet's class loader):
// keys go to the game's Canvas as the phone hands them on, and the game runs on its own thread.
public final class Play {

	public abstract static class Until {
		public abstract boolean met();
	}

	public static MainMidlet midlet() {
		return (MainMidlet) MIDletBridge.getCurrentMIDlet();
	}

	public static GameScreen game() {
		return midlet().gameCanvas;
	}

	/**
	 * One frame is taken as about 70 ms of the game thread
	 */
	public static void frames(int n) {
		try {
			Thread.sleep(n * 70L);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Held for two frames so the game thread's polling sees the key down before it is released
	 */
	public static void key(int code) {
		game().keyPressed(code);
		frames(2);
		game().keyReleased(code);
		frames(1);
	}

	public static void await(String what, Until until) {
		// Polled every 20 ms for up to 15 s, so a stuck game fails the test instead of hanging it
		long end = System.currentTimeMillis() + 15000;
		while (!until.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void awaitState(final int state) {
		await("game state " + state, new Until() {
			public boolean met() {
				return game().gameState == state;
			}
		});
	}

	public static void awaitMenu(String what, final int state) {
		await(what, new Until() {
			public boolean met() {
				return game().menuScreen.state == state;
			}
		});
	}

	// Holds a key down until the condition is met
	public static void hold(int code, String what, Until until) {
		game().keyPressed(code);
		try {
			await(what, until);
		} finally {
			game().keyReleased(code);
		}
	}

	// The main menu, with no save and no activation
	public static GameScreen mainMenu() {
		final GameScreen g = game();
		// Under the game's lock, so no frame runs between clearing the stores and opening the menu
		synchronized (g) {
			g.saveStore.deleteStore();
			g.activationStore.deleteStore();
			g.toMainMenu();
		}
		awaitMenu("the main menu", 0);
		return g;
	}

	// 新游戏 from the main menu, the intro skipped, to play in the first area
	public static GameScreen newGame() {
		GameScreen g = mainMenu();
		key(-5);
		awaitState(3);
		// This second press skips the intro
		key(-5);
		awaitState(4);
		return g;
	}

	// Play in an area of a location; clear: without its enemies
	public static GameScreen area(int location, int level, boolean clear) {
		GameScreen g = game();
		synchronized (g) {
			g.currentLocation = location;
			g.locationLevel = level;
			// loadArea fills the enemy list, so clearing must come after it
			g.loadArea();
			if (clear) {
				g.enemies.removeAllElements();
			}
			// Play resumes in this area without going through any loading screen
			g.setState(4);
		}
		return g;
	}
}
