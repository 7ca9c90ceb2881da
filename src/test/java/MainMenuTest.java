/*
 * Main menu scenarios drive the real MainMidlet's GameScreen with key codes: the opening screen
 * with its music player and rising light effects, new game and continue with no save, the music
 * toggle, and the help and about text boxes. All but the first start from Play.mainMenu, which
 * empties the save and activation stores before the menu opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The main menu of the real MainMidlet in the emulator, driven with key codes
public class MainMenuTest {

	@Test
	public void opensOnTheMainMenuWithLightsAndMusic() throws Throwable {
		Emulator.run(getClass(), "opensOnTheMainMenu");
	}

	public static void opensOnTheMainMenu() {
		final GameScreen g = Play.game();
		assertEquals(1, g.gameState);
		assertEquals(1, g.menuScreen.kind);
		assertNotNull(g.soundManager.player);
		Play.await("a light rising", new Play.Until() {
			public boolean met() {
				for (int i = 0; i < g.effects.length; i++) {
					// A type 1 effect whose y is above the screen's bottom counts as a rising
					// light.
					if (g.effects[i] != null && g.effects[i].type == 1 && g.effects[i].y < GameScreen.screenHeight) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void newGameAndContinueWithoutSaveStartTheIntro() throws Throwable {
		Emulator.run(getClass(), "newGameAndContinue");
	}

	public static void newGameAndContinue() {
		GameScreen g = Play.mainMenu();
		Play.key(-5);
		Play.awaitState(3);
		assertEquals(1, g.sceneType);
		g = Play.mainMenu();
		// One press of right lands on item 2. With the save store deleted, selecting it starts the
		// same intro as a new game (state 3, scene 1).
		Play.key(-4);
		assertEquals(2, g.menuScreen.menuIndex);
		Play.key(-5);
		Play.awaitState(3);
		assertEquals(1, g.sceneType);
	}

	@Test
	public void musicItemTogglesTheMusic() throws Throwable {
		Emulator.run(getClass(), "musicToggles");
	}

	public static void musicToggles() {
		GameScreen g = Play.mainMenu();
		Play.key(-4);
		Play.key(-4);
		Play.key(-5);
		assertEquals(1, g.menuScreen.state);
		// Each select on the music screen flips GameScreen.musicPlaying. The right soft key (-7)
		// then returns to the top menu, state 0.
		Play.key(-5);
		assertFalse(GameScreen.musicPlaying);
		Play.key(-5);
		assertTrue(GameScreen.musicPlaying);
		Play.key(-7);
		assertEquals(0, g.menuScreen.state);
	}

	@Test
	public void helpAndAboutOpenTheirTextAndClose() throws Throwable {
		Emulator.run(getClass(), "helpAndAbout");
	}

	public static void helpAndAbout() {
		final GameScreen g = Play.mainMenu();
		for (int item = 4; item <= 5; item++) {
			// Right is pressed until the cursor reaches the item. The menu state then equals the
			// item number, 4 for help and 5 for about.
			while (g.menuScreen.menuIndex != item) {
				Play.key(-4);
			}
			Play.key(-5);
			assertEquals(item, g.menuScreen.state);
			Play.await("the text box open", new Play.Until() {
				public boolean met() {
					return g.menuScreen.phase == 1;
				}
			});
			Play.key(-7);
			Play.awaitMenu("the text box closed", 0);
		}
	}
}
