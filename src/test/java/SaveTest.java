/*
 * Plays the game inside the emulator to check how it saves and loads. Each @Test passes the name
 * of a static scenario method to Emulator.run. The scenario drives the game with Play's key and
 * wait helpers and sets GameScreen and Hero fields directly. It then checks what a continue, the
 * game-over menu or a cleared location brings back. Changes made to the screen outside the key
 * helpers are done while holding the GameScreen's lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Saves on entering areas, continue, game over's load, and clearing locations
public class SaveTest {

	/**
	 * Opens the store named "save" with create set to false, so this throws when nothing has been
	 * saved yet. The store is closed again after the count is read.
	 */
	static int records() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", false);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	// 继续游戏 from the main menu, into play
	static GameScreen continueGame() {
		GameScreen g = Play.game();
		// Leaving for the main menu is done under g's lock, the same way the other scenarios call
		// clearLocation.
		synchronized (g) {
			g.toMainMenu();
		}
		Play.awaitMenu("the main menu", 0);
		Play.key(-4);
		Play.key(-5);
		Play.awaitState(4);
		return g;
	}

	@Test
	public void continueRestoresTheAreaHeroSkillsBagAndQuest() throws Throwable {
		Emulator.run(getClass(), "continueRestores");
	}

	public static void continueRestores() {
		GameScreen g = Play.newGame();
		Hero h = g.hero;
		h.hpMax = 210;
		h.health = 150;
		h.attack = 13;
		h.defense = 6;
		h.attackBonus = 3;
		h.bonusPoints = 4;
		h.exp = 55;
		h.gold = 777;
		int[] levels = {1, 2, 0, 1, 0};
		int[] skillDamage = {5, 10, 12, 17, 30};
		for (int i = 0; i < 5; i++) {
			h.levels[i] = levels[i];
			h.skillDamage[i] = skillDamage[i];
		}
		h.addItem(2, 3);
		h.addItem(11, 1);
		g.startTask(1);
		g.taskProgress = 2;
		g.storySeen[0] = 1;
		Play.area(0, 1, false);
		g = continueGame();
		// Continuing gives the screen a new Hero object, so every value read after this comes from
		// the save and not from the hero edited above.
		assertNotSame(h, g.hero);
		h = g.hero;
		assertEquals(0, g.currentLocation);
		assertEquals(1, g.locationLevel);
		int[] numbers = {h.hpMax, h.health, h.attack, h.defense, h.armor, h.attackBonus, h.bonusPoints, h.exp, h.gold};
		// Armor is never set above, yet the restored hero is expected to have 6, the same as
		// defense.
		int[] saved = {210, 150, 13, 6, 6, 3, 4, 55, 777};
		for (int i = 0; i < saved.length; i++) {
			assertEquals(saved[i], numbers[i]);
		}
		for (int i = 0; i < 5; i++) {
			assertEquals(levels[i], h.levels[i]);
			assertEquals(skillDamage[i], h.skillDamage[i]);
		}
		assertEquals(2, h.itemCount);
		assertEquals(2, h.items[0][0]);
		assertEquals(3, h.items[0][1]);
		assertEquals(11, h.items[1][0]);
		// A type of -1 in the third bag slot means the bag holds only the two added items.
		assertEquals(-1, h.items[2][0]);
		assertEquals(1, g.taskIndex);
		assertEquals(2, g.taskProgress);
		assertEquals(1, g.storySeen[0]);
	}

	@Test
	public void aSaveIsReplacedNotAddedTo() throws Throwable {
		Emulator.run(getClass(), "saveReplaced");
	}

	public static void saveReplaced() throws Exception {
		GameScreen g = Play.mainMenu();
		assertTrue(g.saveStore.isEmpty());
		Play.newGame();
		// A new game already leaves two records, and saving on entering two more areas keeps that
		// count at two.
		assertEquals(2, records());
		Play.area(0, 1, true);
		Play.area(0, 2, true);
		assertEquals(2, records());
		assertEquals(2, g.saveStore.loadSettings()[2]);
	}

	@Test
	public void gameOverLoadsTheSave() throws Throwable {
		Emulator.run(getClass(), "gameOverLoad");
	}

	public static void gameOverLoad() {
		Play.newGame();
		final GameScreen g = Play.area(0, 1, true);
		g.hero.gold = 321;
		// Gold is changed after the area-entry save, so loading from the game-over menu should
		// bring back the saved 100 gold and full health instead.
		g.hero.health = 5;
		Play.hold(-4, "the game-over menu", new Play.Until() {
			public boolean met() {
				return g.gameState == 5;
			}
		});
		assertEquals(0, g.menuScreen.menuIndex);
		Play.key(-5);
		Play.awaitState(4);
		assertEquals(1, g.locationLevel);
		assertEquals(g.hero.hpMax, g.hero.health);
		assertEquals(100, g.hero.gold);
	}

	@Test
	public void clearingALocationOffersTheNextOneOrTheMainMenu() throws Throwable {
		Emulator.run(getClass(), "locationCleared");
	}

	public static void locationCleared() {
		Play.newGame();
		final GameScreen g = Play.area(0, 2, true);
		g.activationStore.saveFlag(true);
		g.hero.posX = 880;
		Play.hold(-4, "the location-cleared menu", new Play.Until() {
			public boolean met() {
				return g.gameState == 5;
			}
		});
		assertEquals(8, g.menuScreen.state);
		assertEquals(1, g.currentLocation);
		assertEquals(1, g.maxLocation);
		assertTrue(g.locationChanged);
		Play.key(-5);
		Play.awaitState(4);
		assertEquals(1, g.currentLocation);
		assertEquals(0, g.locationLevel);
		assertFalse(g.locationChanged);
		synchronized (g) {
			g.clearLocation();
		}
		Play.key(-2);
		assertEquals(0, g.menuScreen.menuIndex);
		Play.key(-5);
		assertEquals(1, g.gameState);
		// The save holds the next location
		g.hero = null;
		// The hero is cleared first, so the location checked next can only have come from loading
		// the save.
		continueGame();
		assertEquals(2, g.currentLocation);
	}

	@Test
	public void beatingTheLastBossEndsTheGame() throws Throwable {
		Emulator.run(getClass(), "ending");
	}

	public static void ending() {
		Play.newGame();
		final GameScreen g = Play.area(3, 4, true);
		synchronized (g) {
			g.clearLocation();
		}
		assertEquals(20, g.gameState);
		assertEquals(4, g.storyIndex);
		// Each press of key -5 moves on through the ending story until the state leaves 20, ending
		// at state 1 as the main-menu choice did at 155.
		while (g.gameState == 20) {
			Play.key(-5);
		}
		assertEquals(1, g.gameState);
	}
}
