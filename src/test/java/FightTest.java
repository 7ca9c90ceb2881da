/*
 * Fight scenarios run in the emulator on a game started with Play.newGame: the hero hits enemies,
 * takes enemy hits, uses a skill, beats the boss, meets the monsters of several areas, rides a
 * lift and finishes a kill quest. Most scenarios set hero.hurtTimer very high, which keeps enemy
 * hits from lowering the hero's health. faceEnemy cuts the area down to one enemy standing 20 to
 * the hero's right, so every attack lands on it. attackUntil and Play.await poll fields that the
 * game thread changes, each with a 15 s limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Enemies, the boss, monsters, skills, rewards and quests in a running game
public class FightTest {

	// The hero next to the first enemy of the area, facing it, neither hitting yet
	static Player2 faceEnemy(GameScreen g) {
		// Element 0 is kept as the target. The other enemies are removed, and the positions set,
		// under the GameScreen's monitor, the same lock the Play helpers take when they change the
		// game.
		Player2 p = (Player2) g.enemies.elementAt(0);
		synchronized (g) {
			while (g.enemies.size() > 1) {
				g.enemies.removeElementAt(1);
			}
			// The hero faces right (1) and the enemy faces left (0), so each one faces the other.
			g.hero.posX = p.posX - 20;
			g.hero.setFacing(1);
			p.setFacing(0);
		}
		return p;
	}

	static void attackUntil(String what, Play.Until until) {
		long end = System.currentTimeMillis() + 15000;
		while (!until.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out attacking for " + what);
			}
			// Each fire press (-5) goes through Play.key and takes three frames, so the condition
			// is checked between presses.
			Play.key(-5);
		}
	}

	@Test
	public void heroDefeatsAnEnemyForItsRewards() throws Throwable {
		Emulator.run(getClass(), "defeatEnemy");
	}

	public static void defeatEnemy() {
		final GameScreen g = Play.newGame();
		// A huge hurt timer keeps enemy hits from costing the hero health during the fight, as
		// enemyHits shows.
		g.hero.hurtTimer = 100000;
		final Player2 p = faceEnemy(g);
		int gold = g.hero.gold;
		attackUntil("the enemy knocked out", new Play.Until() {
			public boolean met() {
				return p.health <= 0;
			}
		});
		// Knocking out this first enemy gives exactly 10 experience and at least 5 gold. The enemy
		// leaves the enemies vector only after it lies in pose 5, and areaCleared is checked two
		// frames after that.
		assertEquals(10, g.hero.exp);
		assertTrue(g.hero.gold >= gold + 5);
		Play.await("the enemy dying on the ground", new Play.Until() {
			public boolean met() {
				return p.pose == 5;
			}
		});
		Play.await("the enemy gone", new Play.Until() {
			public boolean met() {
				return g.enemies.size() == 0;
			}
		});
		Play.frames(2);
		assertTrue(g.areaCleared);
	}

	@Test
	public void hitsDealAttackPlusDiceAndCriticalsDouble() throws Throwable {
		Emulator.run(getClass(), "damageAndCritical");
	}

	public static void damageAndCritical() {
		final GameScreen g = Play.newGame();
		g.hero.hurtTimer = 100000;
		final Player2 p = faceEnemy(g);
		g.hero.attack = 20;
		g.hero.attackBonus = 5;
		// Luck -1 rules out a critical. Attack 20 plus bonus 5 is 25, and the dice adds up to 9,
		// so the loss from 100 health must fall between 25 and 34.
		g.hero.luck = -1;
		attackUntil("a hit", new Play.Until() {
			public boolean met() {
				return p.health < 100;
			}
		});
		int damage = 100 - p.health;
		assertTrue("normal hit " + damage, damage >= 25 && damage <= 34);
		// Luck 100 forces a critical, which doubles the same range: 2 x 25 = 50 up to 2 x 34 = 68.
		g.hero.luck = 100;
		final int health = p.health;
		attackUntil("a critical hit", new Play.Until() {
			public boolean met() {
				return p.health < health;
			}
		});
		damage = health - p.health;
		assertTrue("critical hit " + damage, damage >= 50 && damage <= 68);
		boolean critical = false;
		// A critical also leaves a particle whose entries 0 and 3 are 1 and 2. It may sit in any
		// slot of the static particles array.
		for (int i = 0; i < GameScreen.particles.length; i++) {
			critical |= GameScreen.particles[i][0] == 1 && GameScreen.particles[i][3] == 2;
		}
		assertTrue(critical);
	}

	@Test
	public void enemyHitsAreLessenedByDefenceAndMissABlockedHero() throws Throwable {
		Emulator.run(getClass(), "enemyHits");
	}

	public static void enemyHits() {
		final GameScreen g = Play.newGame();
		final Hero h = g.hero;
		faceEnemy(g);
		h.armor = 40;
		h.health = 10000;
		Play.await("an enemy hit", new Play.Until() {
			public boolean met() {
				return h.health < 10000;
			}
		});
		// 10 - 40 / 2 is under 1, so 1 + the dice, doubled at most
		assertTrue("hit " + (10000 - h.health), 10000 - h.health <= 20);
		// A landed enemy hit puts the hero in pose 12 or 13.
		assertTrue(h.pose == 12 || h.pose == 13);
		// After hurtTimer is raised, three frames let a hit already under way land. Over the next
		// 40 frames health must not change.
		h.hurtTimer = 100000;
		Play.frames(3);
		int health = h.health;
		Play.frames(40);
		assertEquals(health, h.health);
	}

	@Test
	public void skillsWorkOnceLearned() throws Throwable {
		Emulator.run(getClass(), "skills");
	}

	public static void skills() {
		final GameScreen g = Play.newGame();
		g.hero.hurtTimer = 100000;
		final Player2 p = faceEnemy(g);
		// Key 55 ('7') uses skill 0, which a new game has not learned, so the hero stays in pose
		// 0.
		Play.key(55);
		assertEquals(0, g.hero.pose);
		// With skill 4 at level 1 and criticals ruled out, '#' (35) starts the skill in pose 11.
		g.hero.levels[4] = 1;
		g.hero.luck = -1;
		Play.key(35);
		assertEquals(11, g.hero.pose);
		Play.await("the skill's hit", new Play.Until() {
			public boolean met() {
				return p.health < 100;
			}
		});
		// The strongest skill: (attack + its damage + dice) x 10
		assertTrue(100 - p.health >= (g.hero.attack + g.hero.skillDamage[4]) * 10 || p.health <= 0);
	}

	@Test
	public void bossHoldsTheCameraAndClearsTheLocation() throws Throwable {
		Emulator.run(getClass(), "boss");
	}

	public static void boss() {
		Play.newGame();
		// Area 2 of location 1 is loaded with its enemies. Its first enemy is the boss (animation
		// set 10), and the test waits for cameraLocked before fighting it.
		final GameScreen g = Play.area(1, 2, false);
		g.hero.hurtTimer = 100000;
		final Player2 boss = faceEnemy(g);
		assertEquals(10, boss.animSet);
		Play.await("the camera held", new Play.Until() {
			public boolean met() {
				return g.cameraLocked;
			}
		});
		// With health 1, one landed hit finishes the boss.
		boss.health = 1;
		attackUntil("the boss beaten", new Play.Until() {
			public boolean met() {
				return boss.health <= 0;
			}
		});
		Play.await("the location cleared", new Play.Until() {
			public boolean met() {
				// Beating the boss frees the camera, moves currentLocation on to 2 and opens state
				// 5 with menu state 8.
				return g.gameState == 5;
			}
		});
		assertFalse(g.cameraLocked);
		assertEquals(2, g.currentLocation);
		assertEquals(8, g.menuScreen.state);
	}

	@Test
	public void monstersAct() throws Throwable {
		Emulator.run(getClass(), "monsters");
	}

	/**
	 * Returns the first entity of the given mode. Every entry is cast to Monster, so an entity of
	 * another type would throw a ClassCastException.
	 */
	static Monster monster(GameScreen g, int mode) {
		for (int i = 0; i < g.entities.size(); i++) {
			Monster m = (Monster) g.entities.elementAt(i);
			if (m.mode == mode) {
				return m;
			}
		}
		throw new AssertionError("no monster of mode " + mode);
	}

	public static void monsters() {
		Play.newGame();
		// An arrow flies in from the right edge and leaves at the left
		final GameScreen g = Play.area(0, 0, true);
		g.hero.hurtTimer = 100000;
		final Monster arrow = monster(g, 9);
		// The arrow starts out inactive. The test expects it to fly in and leave once the hero
		// stands at x 400.
		assertFalse(arrow.active);
		g.hero.posX = 400;
		Play.await("the arrow gone", new Play.Until() {
			public boolean met() {
				return !g.entities.contains(arrow);
			}
		});
		// A rock falls, breaks on the ground and goes
		Play.area(1, 1, true);
		g.hero.posX = 400;
		final Monster rock = monster(g, 19);
		Play.await("the rock broken", new Play.Until() {
			public boolean met() {
				return rock.pose == 1;
			}
		});
		// The rock breaks at y 255, the same ground line the hero stands on.
		assertEquals(255, rock.posY);
		Play.await("the rock gone", new Play.Until() {
			public boolean met() {
				return !g.entities.contains(rock);
			}
		});
		// A flyer swoops at the hero
		Play.area(1, 0, true);
		final Monster flyer = monster(g, 10);
		g.hero.posX = 700;
		Play.await("the flyer swooping", new Play.Until() {
			public boolean met() {
				return flyer.pose == 1;
			}
		});
		Play.await("the flyer rising", new Play.Until() {
			public boolean met() {
				return flyer.pose == 2;
			}
		});
		// A walker walks left and hurts the hero on contact
		Play.area(1, 2, true);
		// Unlike the earlier sections, hurtTimer 0 lets the walker's touch lower the hero's
		// health.
		g.hero.hurtTimer = 0;
		g.hero.posX = 900;
		final Monster walker = monster(g, 14);
		final int x = walker.posX;
		final int health = g.hero.health;
		Play.await("the walker's touch", new Play.Until() {
			public boolean met() {
				return g.hero.health < health;
			}
		});
		assertTrue(walker.posX < x);
	}

	@Test
	public void switchStartsTheLiftThatCarriesTheHero() throws Throwable {
		Emulator.run(getClass(), "lift");
	}

	public static void lift() {
		Play.newGame();
		final GameScreen g = Play.area(0, 2, true);
		final Hero h = g.hero;
		// In area 2 of location 0, entity 0 is the switch and entity 1 is the lift.
		final Monster button = (Monster) g.entities.elementAt(0);
		final Monster lift = (Monster) g.entities.elementAt(1);
		synchronized (g) {
			// In pose 4 the hero drops from y 200 onto the switch, 10 to its left. Standing on the
			// switch disables the hero.
			h.posX = button.posX - 10;
			h.posY = 200;
			h.setPose(4);
		}
		Play.await("the hero on the switch", new Play.Until() {
			public boolean met() {
				return !h.enabled;
			}
		});
		assertFalse(button.active);
		// Pressing the switch deactivates it and sets the lift moving at velocityX 2.
		assertEquals(2, lift.velocityX);
		// Onto the lift
		synchronized (g) {
			// Hero and switch are re-enabled by hand so the hero can drop from y 180 onto the
			// lift. Being carried disables both the hero and the lift.
			h.enabled = true;
			button.enabled = true;
			h.posX = lift.posX + 10;
			h.posY = 180;
			h.setPose(4);
		}
		Play.await("the hero on the lift", new Play.Until() {
			public boolean met() {
				return !h.enabled && !lift.enabled;
			}
		});
		int x = h.posX;
		int liftX = lift.posX;
		Play.await("the lift at the end of its rail", new Play.Until() {
			public boolean met() {
				return lift.velocityX == 0;
			}
		});
		// The hero must have moved by exactly the lift's travel.
		assertEquals(lift.posX - liftX, h.posX - x);
		Play.hold(-4, "the hero off the lift", new Play.Until() {
			public boolean met() {
				return h.enabled;
			}
		});
		Play.await("the lift back, the switch ready", new Play.Until() {
			public boolean met() {
				// Once the lift is back at spawnX, its switch is active again.
				return lift.posX == lift.spawnX && button.active;
			}
		});
	}

	@Test
	public void questCountsKillsAndPaysOnce() throws Throwable {
		Emulator.run(getClass(), "quest");
	}

	public static void quest() {
		final GameScreen g = Play.newGame();
		g.hero.hurtTimer = 100000;
		// Task 0 starts with progress preset to 3. The first kill makes it 4 with the task still
		// running (index 0), and the second kill ends it (taskIndex -1).
		g.startTask(0);
		g.taskProgress = 3;
		final Player2 p = faceEnemy(g);
		p.health = 1;
		attackUntil("a kill", new Play.Until() {
			public boolean met() {
				return p.health <= 0;
			}
		});
		assertEquals(4, g.taskProgress);
		assertEquals(0, g.taskIndex);
		// Reloading area 0 with its enemies gives a fresh target.
		Play.area(0, 0, false);
		final Player2 q = faceEnemy(g);
		q.health = 1;
		int gold = g.hero.gold;
		attackUntil("the last kill", new Play.Until() {
			public boolean met() {
				return q.health <= 0;
			}
		});
		assertEquals(-1, g.taskIndex);
		// The finishing kill pays the quest's 100 gold plus the enemy's 5 to 15.
		assertTrue(g.hero.gold >= gold + 100 + 5);
		assertTrue(g.hero.gold <= gold + 100 + 15);
	}
}
