import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The main menu's 退出: in a JVM of its own, as it ends the MIDlet
public class MainMenuExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() throws Throwable {
		Emulator.run(getClass(), "exitAsks");
	}

	public static void exitAsks() {
		final GameScreen g = Play.mainMenu();
		final MainMidlet m = Play.midlet();
		// Left from the first item wraps to item 6, 退出
		Play.key(-3);
		assertEquals(6, g.menuScreen.menuIndex);
		Play.key(-5);
		assertEquals(6, g.menuScreen.state);
		Play.key(-6);
		assertEquals(0, g.menuScreen.state);
		Play.key(-5);
		// Called directly without a release, since Play.key would look the MIDlet up again after
		// it has ended
		g.keyPressed(-7);
		Play.await("the MIDlet ended", new Play.Until() {
			public boolean met() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() != m;
			}
		});
	}
}
