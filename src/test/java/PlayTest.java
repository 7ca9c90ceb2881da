/*
 * Scenarios for playing after a new game: the intro and loading, walking and jumping with the
 * camera following, platforms and walls, area exits, hurt tiles, story tiles, ladders and death. A
 * JUnit-side check also writes a small pack and reads it twice through ResourceReader. Positions
 * are in pixels, and the ground line the hero stands on is y 255. The hero is placed under the
 * GameScreen lock before the game thread moves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.Test;

// A new game: the intro, loading, and the hero in the world of location 0
public class PlayTest {

	@Test
	public void newGameShowsTheIntroThenLoadsAFreshHero() throws Throwable {
		Emulator.run(getClass(), "introThenLoading");
	}

	public static void introThenLoading() {
		GameScreen g = Play.mainMenu();
		Play.key(-5);
		Play.awaitState(3);
		// The intro box has 8 lines. Select skips it into loading (state 2) with a tip text. Play
		// (state 4) then starts at location 0, level 0, with a tiles array of 20, the hero at full
		// health on the ground at x 50, and two enemies.
		assertEquals(8, g.titleBox.lineCount);
		Play.key(-5);
		assertEquals(2, g.gameState);
		assertNotNull(g.tipText);
		Play.awaitState(4);
		assertEquals(0, g.currentLocation);
		assertEquals(0, g.locationLevel);
		assertEquals(20, g.worldMap.tiles.length);
		assertEquals(50, g.hero.posX);
		assertEquals(255, g.hero.posY);
		assertEquals(g.hero.hpMax, g.hero.health);
		assertEquals(2, g.enemies.size());
	}

	@Test
	public void aReopenedPlainPackReadsTheSameBlocks() throws Throwable {
		// A pack without the extended header: count 3, offsets 0, 5, 10, then the strings "A" and "B"
		byte[] pack = { 3, 0, 0, 0, 0, 0, 5, 0, 0, 10, 0, 0, 1, 0, 0, -21, -86, 1, 0, 0, -24, -86 };
		// The pack is written on the JUnit thread before the scenario runs, so reopenPlainPack can
		// open it as /plainPack.
		FileOutputStream out = new FileOutputStream("target/test-classes/plainPack");
		out.write(pack);
		out.close();
		Emulator.run(getClass(), "reopenPlainPack");
	}

	public static void reopenPlainPack() {
		ResourceReader reader = new ResourceReader();
		reader.open("/plainPack");
		assertEquals("B", reader.getString(1));
		// Opening the same reader again without closing it must read the same block.
		reader.open("/plainPack");
		assertEquals("B", reader.getString(1));
		reader.close();
	}

	@Test
	public void heroWalksAndJumpsAndTheCameraFollows() throws Throwable {
		Emulator.run(getClass(), "walkAndJump");
	}

	public static void walkAndJump() {
		final GameScreen g = Play.newGame();
		final Hero h = g.hero;
		// A hurt timer of 1000 keeps enemy hits from lowering health during the walk.
		h.hurtTimer = 1000;
		Play.hold(-4, "the hero walking right", new Play.Until() {
			public boolean met() {
				return h.posX > 300;
			}
		});
		assertEquals(1, h.facing);
		// The camera keeps the hero at centerX, so cameraX equals posX - centerX.
		assertEquals(h.posX - GameScreen.centerX, GameScreen.cameraX);
		// Up (-1) jumps. The hero rises above y 200 and then lands in pose 0 on y 255.
		Play.key(-1);
		Play.await("the hero in the air", new Play.Until() {
			public boolean met() {
				return h.posY < 200;
			}
		});
		Play.await("the hero landed", new Play.Until() {
			public boolean met() {
				return h.pose == 0 && h.posY == 255;
			}
		});
	}

	@Test
	public void landsOnPlatformsDropsThroughAndStopsAtWalls() throws Throwable {
		Emulator.run(getClass(), "platformsAndWalls");
	}

	public static void platformsAndWalls() {
		GameScreen g = Play.newGame();
		final Hero h = g.hero;
		synchronized (g) {
			// Dropped in pose 4 from y 150 at x 360, the hero lands on a platform at y 191. Down
			// (-2) then drops it through to the ground.
			h.posX = 360;
			h.posY = 150;
			h.setPose(4);
		}
		Play.await("landing on the platform", new Play.Until() {
			public boolean met() {
				return h.pose == 0;
			}
		});
		assertEquals(191, h.posY);
		Play.key(-2);
		Play.await("dropping to the ground", new Play.Until() {
			public boolean met() {
				return h.pose == 0 && h.posY == 255;
			}
		});
		g = Play.area(0, 2, true);
		synchronized (g) {
			h.posX = 420;
		}
		// After right is held for 15 frames from x 420, the hero has moved past 420, but its right
		// side at posX + 10 stays short of the wall at 448.
		g.keyPressed(-4);
		Play.frames(15);
		g.keyReleased(-4);
		assertTrue("stopped by the wall at x 448: " + h.posX, h.posX + 10 < 448 && h.posX > 420);
		// Faster than 16 a frame to the left, every 16 pixels of the step are checked
		synchronized (g) {
			h.posX = 500;
			h.speed = 40;
		}
		g.keyPressed(-3);
		Play.frames(10);
		g.keyReleased(-3);
		// posX - 10 is the hero's left side, which must stay right of the wall's last pixel at
		// 463.
		assertTrue("stopped right of the wall at x 448 to 463: " + h.posX, h.posX - 10 > 463);
	}

	@Test
	public void exitsLeadToTheNextAreaAndBack() throws Throwable {
		Emulator.run(getClass(), "exits");
	}

	public static void exits() {
		final GameScreen g = Play.newGame();
		synchronized (g) {
			// After the right exit the hero appears at x 50 in area 1. Walking out the left side
			// puts it back in area 0 at mapWidth - 80, facing left (0).
			g.enemies.removeAllElements();
			g.hero.posX = 880;
		}
		Play.hold(-4, "the next area", new Play.Until() {
			public boolean met() {
				return g.areaIndex() == 1 && !g.transitioning;
			}
		});
		assertEquals(50, g.hero.posX);
		synchronized (g) {
			g.enemies.removeAllElements();
		}
		Play.hold(-3, "the area before", new Play.Until() {
			public boolean met() {
				return g.areaIndex() == 0 && !g.transitioning;
			}
		});
		assertEquals(g.worldMap.mapWidth - 80, g.hero.posX);
		assertEquals(0, g.hero.facing);
	}

	@Test
	public void hurtTileSendsTheHeroBackToTheLastSafeSpot() throws Throwable {
		Emulator.run(getClass(), "hurtTile");
	}

	public static void hurtTile() {
		Play.newGame();
		final GameScreen g = Play.area(0, 1, true);
		final Hero h = g.hero;
		// Walking right in area 1 reaches a hurt tile that costs 20 health. The hero is set back
		// in column 16 on the ground and stays blocked until the hurt time is over.
		Play.hold(-4, "a hurt tile", new Play.Until() {
			public boolean met() {
				return h.hurt;
			}
		});
		assertEquals(h.hpMax - 20, h.health);
		assertTrue(h.blocked);
		// The safe spot is column 16
		assertEquals(16, h.posX / 16);
		assertEquals(255, h.posY);
		Play.await("the hurt time over", new Play.Until() {
			public boolean met() {
				return !h.blocked;
			}
		});
	}

	@Test
	public void storyTileTellsItsStoryOnceAndStartsAQuest() throws Throwable {
		Emulator.run(getClass(), "storyOnce");
	}

	public static void storyOnce() {
		final GameScreen g = Play.newGame();
		synchronized (g) {
			g.enemies.removeAllElements();
			// Walking right from x 600 reaches the story tile (state 20). Select pages through the
			// story until play resumes with task 0 started and storySeen[0] set. Passing the tile
			// again, beyond x 700, shows nothing.
			g.hero.posX = 600;
		}
		Play.hold(-4, "the story", new Play.Until() {
			public boolean met() {
				return g.gameState == 20;
			}
		});
		assertNotNull(g.storyText);
		while (g.gameState == 20) {
			Play.key(-5);
		}
		assertEquals(4, g.gameState);
		assertEquals(0, g.taskIndex);
		assertEquals(1, g.storySeen[0]);
		Play.hold(-4, "past the story tile", new Play.Until() {
			public boolean met() {
				return g.hero.posX > 700;
			}
		});
		assertEquals(4, g.gameState);
	}

	@Test
	public void laddersAreClimbed() throws Throwable {
		Emulator.run(getClass(), "ladder");
	}

	public static void ladder() {
		Play.newGame();
		GameScreen g = Play.area(0, 1, true);
		Hero h = g.hero;
		synchronized (g) {
			// At x 648, up takes hold of the ladder (pose 15). Up again, at most ten times, climbs
			// to the top, where the hero stands in pose 0 at y 159. Down takes it back onto the
			// ladder.
			h.posX = 648;
		}
		Play.key(-1);
		Play.frames(2);
		assertEquals(15, h.pose);
		for (int i = 0; i < 10 && h.pose == 15; i++) {
			Play.key(-1);
		}
		assertEquals(0, h.pose);
		assertEquals(159, h.posY);
		Play.key(-2);
		assertEquals(15, h.pose);
	}

	@Test
	public void deathLeadsToTheGameOverMenu() throws Throwable {
		Emulator.run(getClass(), "death");
	}

	public static void death() {
		Play.newGame();
		final GameScreen g = Play.area(0, 1, true);
		// With 5 health, the hurt tile's 20 kills the hero (pose 14) and opens menu kind 1 in
		// state 3. Down and select then start the intro again (state 3).
		g.hero.health = 5;
		Play.hold(-4, "the game-over menu", new Play.Until() {
			public boolean met() {
				return g.gameState == 5;
			}
		});
		assertEquals(14, g.hero.pose);
		assertEquals(1, g.menuScreen.kind);
		assertEquals(3, g.menuScreen.state);
		Play.key(-2);
		Play.key(-5);
		Play.awaitState(3);
	}
}
