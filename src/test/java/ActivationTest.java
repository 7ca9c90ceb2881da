/*
 * Tests the activation screen reached by walking out of location 0 and the SMS order that
 * SmsBilling.getPayInfo builds, including the ids and prices it refuses with an
 * IllegalArgumentException. Each JUnit method passes the static scenario of the same name to
 * Emulator.run, which runs it against the game loaded in the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The SMS activation before location 1: the order from /dcn.bin, and the unpaid answer here
public class ActivationTest {

	// The last area of location 0 left by its right exit
	static GameScreen leaveLocationZero() {
		// A new game goes through Play.mainMenu, which deletes the activation store, so the
		// activation flag starts out unset.
		Play.newGame();
		final GameScreen g = Play.area(0, 2, true);
		// At x 880 the hero is near the area's right end, and holding right (-4) walks it through
		// the exit until the game reaches state 6.
		g.hero.posX = 880;
		Play.hold(-4, "the activation screen", new Play.Until() {
			public boolean met() {
				return g.gameState == 6;
			}
		});
		return g;
	}

	@Test
	public void leavingLocationZeroShowsTheOrderAndConfirmingStaysUnpaid() throws Throwable {
		Emulator.run(getClass(), "confirmFails");
	}

	public static void confirmFails() {
		final GameScreen g = leaveLocationZero();
		assertNotNull(g.order);
		assertTrue(g.order.chargeTip.indexOf("4元") > 0);
		// The left soft key (-6) confirms the order. The test expects a message, a return to state
		// 1, the activation flag still false and maxLocation still 0.
		Play.key(-6);
		assertNotNull(g.message);
		Play.awaitState(1);
		assertFalse(g.activationStore.loadFlag());
		assertEquals(0, g.maxLocation);
	}

	@Test
	public void backReturnsToTheMainMenu() throws Throwable {
		Emulator.run(getClass(), "back");
	}

	public static void back() {
		GameScreen g = leaveLocationZero();
		// The right soft key (-7) goes straight back to the main menu (state 1, menu kind 1), with
		// no waiting needed.
		Play.key(-7);
		assertEquals(1, g.gameState);
		assertEquals(1, g.menuScreen.kind);
	}

	@Test
	public void orderIsComputedFromTheChargeSettings() throws Throwable {
		Emulator.run(getClass(), "order");
	}

	public static void order() {
		SmsOrder order = SmsBilling.getPayInfo("101", "202", null, null, 4);
		assertEquals("12345678", order.chargeNumber);
		// The fee code for 4, then the ids 101, 202 and channel 01 in base 62 (short code on)
		assertEquals("20010gSj3", order.chargeContent);
		assertEquals(4, order.chargePrice);
		assertEquals(1, order.chargeCount);
		assertEquals("激活完整版游戏，信息费4元，通过短信收取。", order.chargeTip);
		assertEquals("12345679", order.freeNumber);
		assertTrue(order.optional);
	}

	@Test
	public void invalidIdsAndPricesAreRefused() throws Throwable {
		Emulator.run(getClass(), "invalid");
	}

	/**
	 * Passes only when getPayInfo throws an IllegalArgumentException with exactly this message. A
	 * normal return falls through to the AssertionError, and any other exception escapes uncaught.
	 */
	static void refused(String message, String cp, String action, String machine, int price) {
		try {
			SmsBilling.getPayInfo(cp, "202", action, machine, price);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
			return;
		}
		throw new AssertionError("not refused: " + message);
	}

	public static void invalid() {
		refused("无效厂商、游戏ID！", "1a1", null, null, 4);
		refused("无效动作ID！", "101", "1", null, 4);
		refused("无效机型ID！", "101", null, "12", 4);
		// Prices 32 and 3 both fail the amount check, while 6 passes it but then finds no fee
		// code.
		refused("无效计费金额！", "101", null, null, 32);
		refused("无效计费金额！", "101", null, null, 3);
		refused("必须提供至少一个收费代码！", "101", null, null, 6);
	}
}
