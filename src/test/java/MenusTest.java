/*
 * In-game menu scenarios, each starting with Play.newGame: the left soft key's attribute tabs, the
 * right soft key's system menu with its music, help and state 9 items and the way back to the main
 * menu, crafting a skill from bag items, buying and selling in the shop, and pausing the MIDlet.
 * craft is the shared setup: it fills the bag, walks the key path into crafting and picks the
 * materials.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

// The in-game menu: attribute pages, crafting, the system menu, the shop, and pausing
public class MenusTest {

	@Test
	public void leftSoftKeyOpensTheAttributePagesAndClosesThem() throws Throwable {
		Emulator.run(getClass(), "attributes");
	}

	public static void attributes() {
		GameScreen g = Play.newGame();
		// The left soft key opens state 5 at subMode 0 and tab 0. Right moves to tab 1, and two
		// lefts go from 1 through 0 round to 3. The same soft key closes back to play, state 4.
		Play.key(-6);
		assertEquals(5, g.gameState);
		assertEquals(0, g.menuScreen.subMode);
		Play.key(-4);
		assertEquals(1, g.menuScreen.tabIndex);
		Play.key(-3);
		Play.key(-3);
		assertEquals(3, g.menuScreen.tabIndex);
		Play.key(-6);
		assertEquals(4, g.gameState);
	}

	@Test
	public void rightSoftKeyOpensTheSystemMenuAndItsItemsWork() throws Throwable {
		Emulator.run(getClass(), "systemMenu");
	}

	public static void systemMenu() {
		final GameScreen g = Play.newGame();
		Play.key(-7);
		assertEquals(5, g.gameState);
		assertEquals(1, g.menuScreen.subMode);
		// The system menu slides in, and keys are sent only after slideX reaches 0.
		Play.await("the menu slid in", new Play.Until() {
			public boolean met() {
				return g.menuScreen.slideX == 0;
			}
		});
		// The right soft key closes the system menu back to play, then opens it again.
		Play.key(-7);
		Play.awaitState(4);
		Play.key(-7);
		// Down and select open the music screen (menu state 1). The next select turns the music
		// off and the one after turns it back on.
		Play.key(-2);
		Play.key(-5);
		assertEquals(1, g.menuScreen.state);
		Play.key(-5);
		assertEquals(false, GameScreen.musicPlaying);
		Play.key(-5);
		Play.key(-7);
		Play.key(-2);
		Play.key(-5);
		assertEquals(4, g.menuScreen.state);
		Play.await("the help open", new Play.Until() {
			public boolean met() {
				return g.menuScreen.phase == 1;
			}
		});
		Play.key(-7);
		Play.awaitMenu("the help closed", 0);
		Play.key(-2);
		// One more item down opens menu state 9, which the left soft key (-6) cancels to state 0.
		// Selecting it again and answering with the right soft key returns to the main menu and
		// drops the world map's tiles.
		Play.key(-5);
		assertEquals(9, g.menuScreen.state);
		Play.key(-6);
		assertEquals(0, g.menuScreen.state);
		Play.key(-5);
		Play.key(-7);
		assertEquals(1, g.gameState);
		assertEquals(1, g.menuScreen.kind);
		assertNull(g.worldMap.tiles);
	}

	// Opens the bag page's crafting and picks skill 0 with the given bag slots (and a bonus slot)
	static GameScreen craft(int[] types, int bonusSlot) {
		// Adds one of each given item type. The left soft key, two rights and select open crafting
		// (menu state 11), and a further select and down come before picking.
		GameScreen g = Play.newGame();
		for (int i = 0; i < types.length; i++) {
			g.hero.addItem(types[i], 1);
		}
		Play.key(-6);
		Play.key(-4);
		Play.key(-4);
		Play.key(-5);
		assertEquals(11, g.menuScreen.state);
		Play.key(-5);
		Play.key(-2);
		// Every slot except bonusSlot is selected, with a move right after each. The cursor then
		// goes back left to the bonus slot and selects it last. Up and two rights leave the cursor
		// where the caller's select crafts.
		for (int i = 0; i < types.length; i++) {
			if (i != bonusSlot) {
				Play.key(-5);
			}
			Play.key(-4);
		}
		if (bonusSlot >= 0) {
			while (g.menuScreen.cursorIndex > bonusSlot) {
				Play.key(-3);
			}
			Play.key(-5);
		}
		Play.key(-1);
		Play.key(-4);
		Play.key(-4);
		return g;
	}

	@Test
	public void craftingRaisesASkillWithTheRightMaterials() throws Throwable {
		Emulator.run(getClass(), "craftSuccess");
	}

	public static void craftSuccess() {
		// Items 11 and 7 with item 4 as the bonus raise skill 0 to level 1 and use up all three
		// items. craftResult 1 marks success, and the next select clears it to 0.
		GameScreen g = craft(new int[] {11, 7, 4}, 2);
		Play.key(-5);
		assertEquals(1, g.menuScreen.craftResult);
		assertEquals(1, g.hero.levels[0]);
		assertEquals(0, g.hero.itemCount);
		Play.key(-5);
		assertEquals(0, g.menuScreen.craftResult);
		// At the top level, crafting again with two materials does nothing
		g.hero.levels[0] = 2;
		g.hero.addItem(11, 1);
		g.hero.addItem(2, 1);
		Play.key(-2);
		Play.key(-5);
		Play.key(-4);
		Play.key(-5);
		Play.key(-1);
		Play.key(-4);
		Play.key(-4);
		Play.key(-5);
		assertEquals(0, g.menuScreen.craftResult);
		assertEquals(2, g.hero.levels[0]);
		assertEquals(2, g.hero.itemCount);
		// After leaving the menus, '7' (55) now starts skill 0 in pose 8.
		Play.key(-7);
		Play.key(-6);
		Play.key(55);
		assertEquals(8, g.hero.pose);
	}

	@Test
	public void craftingFailsWithoutOrWithWrongMaterialsOrByChance() throws Throwable {
		Emulator.run(getClass(), "craftFailures");
	}

	public static void craftFailures() {
		// With no materials, craftResult is 3. Items 2 and 3 give 2 and stay in the bag. Items 11
		// and 7 depend on the seed chosen below.
		GameScreen g = craft(new int[] {}, -1);
		Play.key(-5);
		assertEquals(3, g.menuScreen.craftResult);
		g = craft(new int[] {2, 3}, -1);
		Play.key(-5);
		assertEquals(2, g.menuScreen.craftResult);
		assertEquals(2, g.hero.itemCount);
		g = craft(new int[] {11, 7}, -1);
		// A seed whose next draw of GameUtil.randomInRange(0, 100) is 50 or more: a failure
		long seed = 0;
		// The >>> 1 drops the sign bit and % 101 maps the draw into 0 to 100. The loop takes the
		// first seed from 0 upward whose draw is 50 or more.
		while (((new Random(seed).nextInt() >>> 1) % 101) < 50) {
			seed++;
		}
		GameUtil.random.setSeed(seed);
		Play.key(-5);
		// A failed draw gives craftResult 4, uses up both items and leaves the skill at level 0.
		assertEquals(4, g.menuScreen.craftResult);
		assertEquals(0, g.hero.levels[0]);
		assertEquals(0, g.hero.itemCount);
		// Materials picked before leaving crafting are not kept once the bag changes (as in the shop)
		g = craft(new int[] {11, 7}, -1);
		Play.key(-7);
		synchronized (g) {
			// Slot 0 is removed while crafting is closed. On return the earlier picks are gone, so
			// crafting finds no materials (3), and item 7 has moved into slot 0 with a count of 1.
			g.hero.removeItem(0);
		}
		Play.key(-5);
		Play.key(-5);
		Play.key(-4);
		Play.key(-4);
		Play.key(-5);
		assertEquals(3, g.menuScreen.craftResult);
		assertEquals(7, g.hero.items[0][0]);
		assertEquals(1, g.hero.items[0][1]);
	}

	@Test
	public void shopSellsForGoldAndBuysBackAtHalfPrice() throws Throwable {
		Emulator.run(getClass(), "shop");
	}

	public static void shop() {
		Play.newGame();
		final GameScreen g = Play.area(0, 1, true);
		Hero h = g.hero;
		// At x 850 in area 1 of location 0, select opens the shop (state 10), and a second select
		// enters buying (subMode 1). The next keys buy two of item 0 at 20 each, taking 100 gold
		// down to 60.
		h.posX = 850;
		Play.key(-5);
		assertEquals(10, g.gameState);
		assertEquals(10, g.menuScreen.state);
		Play.key(-5);
		assertEquals(1, g.menuScreen.subMode);
		Play.key(-5);
		Play.key(-4);
		Play.key(-5);
		assertEquals(100 - 2 * 20, h.gold);
		assertEquals(0, h.items[0][0]);
		assertEquals(2, h.items[0][1]);
		// Too little gold for item 4
		for (int i = 0; i < 4; i++) {
			Play.key(-4);
		}
		Play.key(-5);
		// A refused buy stays in subMode 1 and shows an alert whose timer counts down to 0.
		assertEquals(1, g.menuScreen.subMode);
		assertTrue(g.menuScreen.alertTimer > 0);
		Play.await("the message gone", new Play.Until() {
			public boolean met() {
				return g.menuScreen.alertTimer == 0;
			}
		});
		Play.key(-7);
		assertEquals(4, g.gameState);
		// Selling the whole first stack closes the bag's gap
		h.addItem(2, 1);
		h.addItem(3, 1);
		// Reopening the shop and taking the other entry (subMode 3) sells both item 0 at 10 each,
		// half price: 60 + 20 = 80. Items 2 and 3 then move down to slots 0 and 1, and slot 2 is
		// empty (-1).
		Play.key(-5);
		Play.key(-4);
		Play.key(-5);
		assertEquals(3, g.menuScreen.subMode);
		Play.key(-5);
		Play.key(-4);
		Play.key(-5);
		assertEquals(60 + 2 * 10, h.gold);
		assertEquals(2, h.itemCount);
		assertEquals(2, h.items[0][0]);
		assertEquals(3, h.items[1][0]);
		assertEquals(-1, h.items[2][0]);
	}

	@Test
	public void pausingOpensTheSystemMenu() throws Throwable {
		Emulator.run(getClass(), "pause");
	}

	public static void pause() {
		GameScreen g = Play.newGame();
		// Calling pauseApp directly, as the platform would, opens the system menu (state 5,
		// subMode 1).
		Play.midlet().pauseApp();
		assertEquals(5, g.gameState);
		assertEquals(1, g.menuScreen.subMode);
	}
}
