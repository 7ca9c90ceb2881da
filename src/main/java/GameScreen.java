/*
 * Runs the whole game on one Canvas. A thread calls tick about every 70 ms to advance the state
 * held in gameState (menu lights, intro, loading, play, overlay menus, stories, activation), then
 * repaints, and paint draws the matching screen. Key events arrive on the UI thread and are
 * handled under the same lock as tick. Loading goes showTip, then state 2, then loadArea, which
 * builds the hero, map, enemies and monsters from the static tables by areaIndex and saves. During
 * play, updatePlay moves every actor and settles hits; a fade then ends in endTransition, which
 * picks the next area, a story, game over or clearLocation.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The game's Canvas: runs the game loop, owns the world and routes the keys by gameState
public final class GameScreen extends Canvas implements Runnable
{
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Worked out once when the class loads; a later change to screenWidth or screenHeight does not
	 * move the centre.
	 */
	public static int centerX = screenWidth / 2;
	public static int centerY = screenHeight / 2;
	public static int offsetX = 0;
	/**
	 * Top-left of the view in map pixels, set by centerCamera and kept between 0 and the map size
	 * minus the screen size.
	 */
	public static int cameraX;
	public static int cameraY;
	public static boolean musicPlaying = true; // Music on or off
	public static boolean midp2; // MIDP 2 media and RGB images present
	/**
	 * The fade counts phase down from this value. drawWorld turns it into alpha: phase 8 gives 0
	 * and phase 1 gives 223.
	 */
	public static int fadeFrames = 8; // Frames of a fade
	public static int knockbackSpeed; // Rise speed of the hero's knock-back
	/**
	 * Hero.update sees -1, then zeroes knockbackSpeed and puts this back to 0.
	 */
	public static int ceilingHit; // -1 when a ceiling stops the knock-back
	/**
	 * A slot is free while its age [4] is 0. A [5] of -1 means the position is still unset, and
	 * drawWorld takes it from the target on first draw. updatePlay then ages the number and lifts
	 * it 2 px each frame.
	 */
	public static int[][] particles = new int[10][7]; // Damage numbers {type, target, value, multiplier, age, x, y}

	public MainMidlet midlet;
	public Hero hero;
	public TileMap worldMap;
	public Vector entities = new Vector(); // Monsters
	public Vector enemies = new Vector(); // Enemies and the boss
	/**
	 * loadArea fills slots 0..3, 5..17 and 28. The other slots are left as they are here.
	 */
	public Sprite[] spriteCache = new Sprite[30];
	public Sprite deathSprite;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public GameMenu menuScreen;
	/**
	 * States: 1 main menu, 2 loading, 3 intro, 4 play, 5 in-game menu, 6 activation, 10 shop, 20
	 * story.
	 */
	public int gameState;
	/**
	 * loadArea reads this once, then sets it back to 0 so later area changes keep the same hero.
	 */
	public int sceneType; // 1 new game, 2 restore the save, 0 keep the hero
	public WrappedText titleBox;
	/**
	 * Created on the first switch to state 1 with 40 slots and kept from then on.
	 */
	public Effect[] effects;
	public Image lightImage;
	public RecordStoreWrapper saveStore = new RecordStoreWrapper("save");
	public RecordStoreWrapper activationStore = new RecordStoreWrapper("activation");
	/**
	 * currentLocation indexes areaCounts and locationLevel is the area within it. maxLocation only
	 * ever grows in clearLocation.
	 */
	public int maxLocation;
	public int currentLocation;
	public int locationLevel;
	public boolean locationChanged;
	public MidiPlayer soundManager = new MidiPlayer();

	/**
	 * itemNames and itemPrices are parallel and indexed by item type, as stored in
	 * Hero.items[slot][0].
	 */
	public String[] itemNames = { "金创药", "回气丹", "铁矿石", "灵木", "炼化符", "火晶石", "护身符", "寒玉", "青铜片", "雷石", "兽骨", "妖丹", "龙鳞" };
	public int[] itemPrices = { 20, 30, 50, 50, 200, 60, 80, 60, 40, 80, 70, 100, 150 };
	public int[] materials = { 2, 3, 5, 7, 9, 10, 11, 12 }; // Items enemies may drop
	public String[] equipNames = { "剑气", "御雷诀", "烈焰斩", "寒冰刺", "残魂刃" };
	// Materials for the next level of each skill, as GameMenu.recipeTable asks for them
	public String[][] recipes = {
		{ "材料：妖丹+寒玉", "材料：妖丹+铁矿石", "已达最高等级" },
		{ "材料：铁矿石+兽骨", "材料：寒玉+兽骨", "已达最高等级" },
		{ "材料：灵木+妖丹", "材料：火晶石+龙鳞", "已达最高等级" },
		{ "材料：寒玉+雷石", "材料：灵木+雷石", "已达最高等级" },
		{ "材料：火晶石+妖丹", "材料：铁矿石+龙鳞", "已达最高等级" } };

	/**
	 * taskTypes, taskGoals, taskRewards and each taskTexts row are indexed by quest, 0..2.
	 * startTask wraps row 0 as the quest description.
	 */
	public int taskIndex = -1; // Quest in progress, -1 none
	public int[] taskTypes = { 1, 2, 1 }; // 1 counts kills, 2 counts materials
	public int[] taskGoals = { 5, 3, 10 };
	public int[] taskRewards = { 100, 150, 300 }; // Gold
	public String[][] taskTexts = {
		{ "村民请你击败五个作乱的敌人。", "药师需要三份材料炼药。", "隐士请你击败十个敌人以证修为。" },
		{ "除害", "采药", "试炼" },
		{ "击败敌人", "收集材料", "击败敌人" } };
	public int taskProgress;
	/**
	 * Copied from taskGoals when a quest starts. advanceTask pays out once taskProgress reaches
	 * it.
	 */
	public int taskTarget;
	public WrappedText taskText;
	public int taskTextScroll; // Scroll of the quest text

	public Image talkBubble;
	public Image arrowImage;
	public Image backgroundImage;
	public Image numberImage;
	/**
	 * Works out to 260 with the default 320-pixel screen.
	 */
	public int hudY = screenHeight - 60;
	public int shakeOffsetX;
	public int shakeOffsetY;
	/**
	 * Frames of screen shake left. hitEnemies sets it to 4.
	 */
	public int shakeTimer;
	public boolean transitioning;
	/**
	 * Fade frames left while transitioning. 0 means the fade has not started yet.
	 */
	public int phase;
	/**
	 * Makes endTransition open the area's story instead of changing area.
	 */
	public boolean pendingStory;
	public boolean areaCleared; // The area is cleared: exits and story tiles work
	public boolean cameraLocked; // A boss fight holds the camera
	/**
	 * -1 left, 1 right, 0 stand. Hero.update reads it as the walking direction.
	 */
	public int moveDirection;
	/**
	 * The actor updatePlay keeps the camera centred on while no boss holds it.
	 */
	public Actor focusActor;
	public int frameCounter;
	public int loadTimer;
	public String tipText;
	/**
	 * questState[0] -1 means no quest was running when saved.
	 */
	public int[] questState = new int[2]; // Saved {taskIndex, taskProgress}
	/**
	 * A nonzero entry makes loadArea clear that area's story tiles (tile 6), so its story is not
	 * told again.
	 */
	public int[] storySeen = new int[16]; // Per area: its story was told
	public int storyIndex;
	public String storyText;
	public int storyLine;
	/**
	 * Second value from TextUtil.drawWrappedText in paint. Above 0 means text runs past the box,
	 * so the select key pages instead of closing.
	 */
	public int storyOverflow;
	/**
	 * Stays null when SmsBilling.getPayInfo threw. The confirm key then does nothing.
	 */
	public SmsOrder order;
	public String message;
	/**
	 * Counts down in tick while in state 6. Reaching 0 returns to the main menu, and keys in state
	 * 6 are ignored until then.
	 */
	public int messageTimer;

	// Areas of each location
	public static final int[] areaCounts = { 3, 3, 5, 5 };
	// Story told by each area's story tile (text block 4 + story); story 4 ends the game
	public static final int[] areaStories = { 0, -1, -1, -1, 1, -1, -1, 2, -1, -1, -1, -1, 3, -1, -1, -1 };
	/**
	 * The quest started when story n closes, or -1 for none. For example, closing story 1 starts
	 * quest 1.
	 */
	public static final int[] storyQuests = { 0, 1, 2, -1, -1 };
	// Enemies of each area {animSet, x, ...}; animSet 10 is the boss
	public static final int[][] enemySpawns = {
		{ 5, 400, 5, 650 }, { 6, 450, 6, 750 }, { 7, 200 },
		{ 6, 400, 7, 800 }, { 7, 400, 8, 700 }, { 10, 900 },
		{ 8, 400, 8, 800 }, { 8, 400, 9, 700 }, { 9, 400, 9, 800 }, { 5, 400, 9, 800 }, { 10, 900 },
		{ 6, 400, 7, 800 }, { 8, 400, 9, 700 }, { 7, 400, 9, 800 }, { 9, 400, 9, 800 }, { 10, 900 } };
	// Monsters of each area {mode, sprite slot, x, y, mode2, ...}; a switch's mode2 is its lift,
	// a lift's its switch, so they come first (removing a monster shifts the ones after it)
	public static final int[][] monsterSpawns = {
		{ 9, 11, 500, 240, 0 }, { 20, 15, 860, 255, 0 }, { 11, 16, 568, 255, 1, 15, 17, 600, 232, 0, 19, 12, 250, 0, 0 },
		{ 10, 13, 900, 180, 0 }, { 19, 12, 500, 0, 0 }, { 14, 14, 1100, 255, 0 },
		{ 9, 11, 500, 240, 0 }, { 10, 13, 900, 180, 0 }, { 14, 14, 1000, 255, 0 }, { 19, 12, 600, 0, 0 }, { 20, 15, 200, 255, 0 },
		{ 9, 11, 500, 240, 0 }, { 10, 13, 900, 180, 0 }, { 14, 14, 1000, 255, 0 }, { 20, 15, 1000, 255, 0 }, { 19, 12, 700, 0, 0 } };


	/**
	 * Probes for MIDP 2 media, starts the menu music and the main menu state, then starts the loop
	 * thread. The thread starts last, so every field it touches is already set.
	 */
	public GameScreen(MainMidlet midlet)
	{
		this.midlet = midlet;
		this.setFullScreenMode(true);
		try
		{
			// Class.forName throws when the media API is absent, and the catch then records MIDP 1
			// only.
			Class.forName("javax.microedition.media.Manager");
			midp2 = true;
		}
		catch(Exception e)
		{
			midp2 = false;
		}
		// A kind-1 menu is the main menu. It is built without a sprite since nothing is loaded
		// yet.
		this.menuScreen = new GameMenu(null, midlet, (byte) 1);
		this.soundManager.playResource("/mid/0.mid", -1);
		if(musicPlaying)
		{
			this.soundManager.resume();
		}
		this.setState(1);
		new Thread(this).start();
	}


	/**
	 * Aims at 70 ms a frame, about 14 frames a second, and always sleeps at least 10 ms. For
	 * example, a 65 ms frame gives wait 5, so it sleeps 10. An interrupt ends the loop.
	 */
	public final void run()
	{
		while(true)
		{
			long start = System.currentTimeMillis();
			this.tick();
			this.repaint();
			// Waits for paint to finish so the next tick cannot change state in the middle of
			// drawing.
			this.serviceRepaints();
			long wait = 70 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 10 ? wait : 10);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}


	/**
	 * Resets frameCounter, which the intro uses for timing. The first time state 1 is entered, it
	 * also loads the light image and creates the effect slots.
	 */
	public final void setState(int state)
	{
		this.gameState = state;
		this.frameCounter = 0;
		if(state == 1 && this.effects == null)
		{
			this.lightImage = GameUtil.loadImage("/light.png");
			this.effects = new Effect[40];
		}
	}


	// One frame of the current state
	public final synchronized void tick()
	{
		this.frameCounter++;
		if(this.gameState == 1 || this.gameState == 3)
		{
			this.updateLights();
			// The intro lasts (lineCount + 3) * 15 frames. For 4 lines that is 105 frames, about
			// 7.4 s. paint reveals one more line every 15 frames.
			if(this.gameState == 3 && this.frameCounter > (this.titleBox.lineCount + 3) * 15)
			{
				this.endIntro();
			}
		}
		else if(this.gameState == 2)
		{
			this.loadTimer++;
			// Loading waits until the second frame, so the tip screen is painted once before the
			// blocking load. Play starts at frame 12, which keeps the tip up about ten more
			// frames.
			if(this.loadTimer == 2)
			{
				this.loadArea();
			}
			else if(this.loadTimer >= 12)
			{
				this.setState(4);
				if(musicPlaying)
				{
					this.soundManager.resume();
				}
			}
		}
		else if(this.gameState == 4)
		{
			this.updatePlay();
		}
		else if(this.gameState == 6 && this.messageTimer > 0 && --this.messageTimer == 0)
		{
			this.toMainMenu();
		}
	}


	// Lights rising over the main menu and the intro
	public final void updateLights()
	{
		if(this.effects == null)
		{
			return;
		}
		for(int i = 0; i < this.effects.length; i++)
		{
			// A type of 0 marks a finished light. Each free slot refills with a 1-in-10 chance per
			// frame, so lights trickle in rather than appear all at once.
			if(this.effects[i] == null || this.effects[i].type == 0)
			{
				this.effects[i] = null;
				if(GameUtil.randomBelow(10) == 0)
				{
					// New lights start at the bottom edge, at a random x that stays clear of both
					// sides.
					this.effects[i] = new Effect(1, 0, GameUtil.randomInRange(10, screenWidth - 30), screenHeight, GameUtil.randomInRange(1, 4), GameUtil.randomInRange(0, centerY), this.lightImage);
				}
			}
			else
			{
				this.effects[i].update();
			}
		}
	}


	// The intro is over: a new game at the first location
	public final void endIntro()
	{
		// Progress restarts at location 0. loadArea decides from sceneType whether the hero is
		// new.
		this.currentLocation = 0;
		this.locationLevel = 0;
		this.maxLocation = 0;
		this.showTip();
	}


	// Loading screen with a tip; the area loads in the next frames
	public final void showTip()
	{
		// Tip blocks are 0..3 of /text. Stories start at block 4.
		this.tipText = this.readText(GameUtil.randomBelow(4));
		this.loadTimer = 0;
		this.soundManager.playResource("/mid/1.mid", -1);
		this.setState(2);
	}


	// A text of /text: the loading tips 0..3, then the stories
	public final String readText(int index)
	{
		ResourceReader reader = new ResourceReader();
		reader.open("/text");
		String text = reader.getString(index);
		reader.close();
		return text;
	}


	/**
	 * Flat index used by every per-area table: the areas of earlier locations plus the level.
	 * Location 2 level 1 gives 3 + 3 + 1 = 7, and areaStories[7] is story 2.
	 */
	public final int areaIndex()
	{
		int area = this.locationLevel;
		for(int i = 0; i < this.currentLocation; i++)
		{
			area += areaCounts[i];
		}
		return area;
	}


	public final Sprite loadSprite(String name)
	{
		ResourceReader reader = new ResourceReader();
		reader.open(name);
		Sprite sprite = new Sprite(reader, 0);
		reader.close();
		return sprite;
	}


	// Loads the current area: sprites, the hero as sceneType says, the map and its spawns; then saves
	public final void loadArea()
	{
		// Loads each listed slot only while it is still empty, so sprites persist across areas.
		for(int i = 0; i < 29; i++)
		{
			if(this.spriteCache[i] == null && (i <= 3 || (i >= 5 && i <= 17) || i == 28))
			{
				this.spriteCache[i] = this.loadSprite("/sprite" + i);
			}
		}
		// deathSprite doubles as the marker for the first load.
		if(this.deathSprite == null)
		{
			// First load: the death sprite and the world's images
			this.deathSprite = this.loadSprite("/death");
			this.backgroundImage = GameUtil.loadImage("/bg.png");
			this.arrowImage = GameUtil.loadImage("/arrow.png");
			this.talkBubble = GameUtil.loadImage("/talk.png");
			this.numberImage = GameUtil.loadImage("/aNumber.png");
		}
		// New game: fresh hero, no quest, no stories seen. A restore replaces the hero from the
		// save instead.
		if(this.sceneType == 1)
		{
			this.hero = new Hero(this);
			this.taskIndex = -1;
			this.storySeen = new int[16];
		}
		else if(this.sceneType == 2)
		{
			this.restore();
		}
		this.sceneType = 0;
		this.hero.setAnimation(0);
		this.hero.enabled = true;
		// The map object is made once and reloaded for every area.
		if(this.worldMap == null)
		{
			this.worldMap = new TileMap(3);
			this.worldMap.game = this;
		}
		int area = this.areaIndex();
		this.worldMap.arrowSet = area;
		this.worldMap.spriteIndex = area;
		this.worldMap.loadCurrentMap();
		// The position after the map loads becomes the first safe point.
		this.hero.safeX = this.hero.posX;
		this.hero.safeY = this.hero.posY;
		if(this.storySeen[area] != 0)
		{
			this.clearStoryTiles();
		}

		this.enemies.removeAllElements();
		// Pairs of {animSet, x}. Area 0's {5, 400, 5, 650} makes two animSet-5 enemies at x 400
		// and 650, all at y 255. A boss (animSet 10) gets 400 health.
		for(int i = 0; i < enemySpawns[area].length; i += 2)
		{
			Player2 p = new Player2(this);
			p.respawn(enemySpawns[area][i]);
			p.posX = enemySpawns[area][i + 1];
			p.posY = 255;
			if(p.animSet == 10)
			{
				p.health = 400;
			}
			p.ai = new EnemyAI((byte) 0, p, 10);
			this.enemies.addElement(p);
		}
		this.entities.removeAllElements();
		// Groups of five. In area 2, switch 0 (mode 11) has mode2 1, the lift at index 1, and the
		// lift's mode2 0 points back to it. Modes 9 and 19 start inactive until the hero comes
		// near.
		for(int i = 0; i < monsterSpawns[area].length; i += 5)
		{
			Monster m = new Monster(this);
			m.setAnimation(monsterSpawns[area][i + 1]);
			m.mode = (byte) monsterSpawns[area][i];
			m.posX = m.spawnX = monsterSpawns[area][i + 2];
			m.posY = m.spawnY = monsterSpawns[area][i + 3];
			m.mode2 = (byte) monsterSpawns[area][i + 4];
			m.active = m.mode != 9 && m.mode != 19;
			if(m.mode == 14)
			{
				m.setPose(1);
				m.setFacing(0);
			}
			this.entities.addElement(m);
		}
		// An area with no enemies counts as cleared at once.
		this.areaCleared = this.enemies.size() == 0;
		this.cameraLocked = false;
		this.transitioning = false;
		this.pendingStory = false;
		this.phase = 0;
		this.moveDirection = 0;
		// The in-game menu (kind 2) is built once and replaces the main-menu kind-1 instance.
		if(this.menuScreen == null || this.menuScreen.kind != 2)
		{
			this.menuScreen = new GameMenu(this.spriteCache[2], this.midlet, (byte) 2);
		}
		// Saves on every area load, so continuing resumes at the start of this area.
		this.save();
	}


	// The save: record 1 the location and the hero's numbers, record 2 quest, stories and bag
	public final void save()
	{
		Hero h = this.hero;
		// The store is emptied first. saveSettings' argument order defines the record, and restore
		// reads s[0..20] in this same order.
		this.saveStore.deleteStore();
		this.saveStore.saveSettings(this.maxLocation, this.currentLocation, this.locationLevel, h.hpMax, h.health, h.attack, h.defense, h.attackBonus, h.bonusPoints, h.exp, h.gold,
				h.levels[0], h.levels[1], h.levels[2], h.levels[3], h.levels[4], h.skillDamage[0], h.skillDamage[1], h.skillDamage[2], h.skillDamage[3], h.skillDamage[4]);
		this.questState[0] = this.taskIndex;
		this.questState[1] = this.taskProgress;
		this.saveStore.saveArrays(this.questState, this.storySeen, h.items);
	}


	public final void restore()
	{
		int[] s = this.saveStore.loadSettings();
		this.maxLocation = s[0];
		this.currentLocation = s[1];
		this.locationLevel = s[2];
		Hero h = new Hero(this);
		h.hpMax = s[3];
		h.health = s[4];
		h.attack = s[5];
		h.defense = s[6];
		// armor is not saved; it is rebuilt from defense.
		h.armor = h.defense;
		h.attackBonus = s[7];
		h.bonusPoints = s[8];
		h.exp = s[9];
		h.gold = s[10];
		for(int i = 0; i < 5; i++)
		{
			h.levels[i] = s[11 + i];
			h.skillDamage[i] = s[16 + i];
		}
		this.saveStore.loadArrays(this.questState, this.storySeen, h.items);
		// Recounts slots up to the first empty type. This works because Hero.removeItem keeps the
		// bag packed at the front.
		while(h.itemCount < h.items.length && h.items[h.itemCount][0] != -1)
		{
			h.itemCount++;
		}
		this.hero = h;
		this.taskIndex = -1;
		if(this.questState[0] >= 0)
		{
			// startTask zeroes progress, so the saved progress must be set after it.
			this.startTask(this.questState[0]);
			this.taskProgress = this.questState[1];
		}
	}


	public final void startTask(int index)
	{
		this.taskIndex = index;
		this.taskProgress = 0;
		this.taskTarget = this.taskGoals[index];
		this.taskText = new WrappedText(this.font);
		// The quest text is wrapped to 120 px wide.
		this.taskText.setText(this.taskTexts[0][index], 120, 0);
		this.taskTextScroll = 0;
	}


	// Quest progress of a type; a finished quest pays its reward once
	public final void advanceTask(int type)
	{
		// Progress counts only for the running quest's type. For quest 0 (kills, goal 5), the
		// fifth kill pays 100 gold, and taskIndex -1 stops any further counting.
		if(this.taskIndex >= 0 && this.taskTypes[this.taskIndex] == type && ++this.taskProgress >= this.taskTarget)
		{
			this.hero.gold += this.taskRewards[this.taskIndex];
			this.taskIndex = -1;
		}
	}


	/**
	 * Tile 6 triggers the area's story. Setting it to 0 makes it plain ground.
	 */
	public final void clearStoryTiles()
	{
		for(int y = 0; y < this.worldMap.tiles.length; y++)
		{
			for(int x = 0; x < this.worldMap.tiles[y].length; x++)
			{
				if(this.worldMap.tiles[y][x] == 6)
				{
					this.worldMap.tiles[y][x] = 0;
				}
			}
		}
	}


	// One frame of play
	public final void updatePlay()
	{
		if(this.shakeTimer > 0)
		{
			this.shakeTimer--;
			// A new random offset of -3..3 each frame, and exactly 0 on the last one so the view
			// settles.
			this.shakeOffsetX = this.shakeTimer == 0 ? 0 : GameUtil.randomInRange(-3, 3);
			this.shakeOffsetY = this.shakeTimer == 0 ? 0 : GameUtil.randomInRange(-3, 3);
		}
		// The hero moves first, so hits use this frame's attack position.
		this.hero.update();
		this.hitEnemies();

		// Walks backwards so removeElementAt does not skip the next enemy. An enemy in pose 5 with
		// its animation looped is gone.
		for(int i = this.enemies.size() - 1; i >= 0; i--)
		{
			Player2 p = (Player2) this.enemies.elementAt(i);
			if(p.pose == 5 && p.looped)
			{
				this.enemies.removeElementAt(i);
				if(p.animSet == 10)
				{
					// A boss death clears the location at once. The return skips the rest of the
					// frame, since the area may have changed.
					this.clearLocation();
					return;
				}
				continue;
			}
			p.update();
			p.updatePhysics();
			p.move();
			if(p.animSet == 10)
			{
				// The camera stays put while the boss lives and its x is less than a screen right
				// of the camera.
				this.cameraLocked = p.health > 0 && p.posX - cameraX < screenWidth;
			}
		}
		this.areaCleared = this.enemies.size() == 0;

		for(int i = this.entities.size() - 1; i >= 0; i--)
		{
			Monster m = (Monster) this.entities.elementAt(i);
			// Only these modes wait for the hero. A monster behind the hero always passes the
			// distance check.
			if(m.mode == 9 || m.mode == 10 || m.mode == 14 || m.mode == 19)
			{
				// Arrows, flyers, walkers and rocks start when the hero comes within a screen of them
				if(m.spawnX - this.hero.posX > screenWidth)
				{
					continue;
				}
				m.active = true;
			}
			m.update();
			if(m.mode == 19)
			{
				m.snapToFloor();
			}
			m.move();
			m.updateHitboxes();
			// mode2 99 marks a monster to drop. The backwards loop keeps the indices of earlier
			// monsters valid.
			if(m.mode2 == 99)
			{
				this.entities.removeElementAt(i);
			}
			else if(m.mode == 9 || m.mode == 10 || m.mode == 14 || (m.mode == 19 && m.pose == 0))
			{
				this.touchHero(m);
			}
			else if((m.mode == 11 && m.active) || m.mode == 15)
			{
				this.standOn(m);
			}
		}

		if(!this.cameraLocked)
		{
			this.centerCamera(this.focusActor);
		}
		// Ages each live damage number and lifts it 2 px.
		for(int i = 0; i < particles.length; i++)
		{
			if(particles[i][4] > 0)
			{
				particles[i][4]--;
				particles[i][6] -= 2;
			}
		}

		// On the first frame phase is set to fadeFrames, then it counts down. With 8 frames,
		// endTransition runs on the ninth frame. Movement is stopped for the whole fade.
		if(this.transitioning)
		{
			this.moveDirection = 0;
			if(this.phase == 0)
			{
				this.phase = fadeFrames;
			}
			else if(--this.phase == 0)
			{
				this.transitioning = false;
				this.endTransition();
			}
		}
	}


	// The hero's attack frames against the enemies' bodies
	public final void hitEnemies()
	{
		// When entries 2 and 0 of the hero's hurt box are equal, no attack frame is active and
		// nothing can be hit.
		if(this.hero.hurtBox[2] == this.hero.hurtBox[0])
		{
			return;
		}
		for(int i = 0; i < this.enemies.size(); i++)
		{
			Player2 p = (Player2) this.enemies.elementAt(i);
			// Enemies in pose 4 (struck down) or 5 are not hit again.
			if(p.pose == 4 || p.pose == 5 || !this.hero.overlapsHurtbox(p))
			{
				continue;
			}
			// Base attack, plus bonus, plus the active skill's extra damage. 12 + 0 + skill 2's 12
			// gives 24.
			int damage = this.hero.attack + this.hero.attackBonus + (this.hero.skill >= 0 ? this.hero.skillDamage[this.hero.skill] : 0);
			// Hero.dealDamage returns the multiplier, where 2 means a critical, with luck as the
			// chance. The damage dealt is read from lastDamage.
			int multiplier = this.hero.dealDamage(damage, p, this.hero.luck);
			// The enemy's index is stored so drawWorld can find it on the next paint.
			spawnParticle(1, i, this.hero.lastDamage, multiplier);
			p.effectTimer = 1;
			p.effectFrame = 0;
			if(multiplier == 2 || this.hero.pose == 11)
			{
				// Criticals and the pose-11 skill shake the screen for 4 frames.
				this.shakeTimer = 4;
			}
			if(p.health > 0)
			{
				p.setPose(3);
				continue;
			}
			p.setPose(4);
			// A boss gives 100 exp and 200 gold; others give 10 exp and 5..15 gold. There is a
			// 1-in-3 material drop, which also counts for a collecting quest.
			this.hero.exp += p.animSet == 10 ? 100 : 10;
			this.hero.gold += p.animSet == 10 ? 200 : GameUtil.randomInRange(5, 15);
			this.advanceTask(1);
			if(GameUtil.randomBelow(3) == 0)
			{
				this.gainItem(this.materials[GameUtil.randomBelow(this.materials.length)]);
				this.advanceTask(2);
			}
		}
	}


	// One item into the bag, onto the slot of its type if there is one
	public final void gainItem(int type)
	{
		// Stacks onto an existing slot of the same type. Otherwise it takes a new slot, and
		// Hero.addItem ignores it when all 12 are used.
		for(int i = 0; i < this.hero.itemCount; i++)
		{
			if(this.hero.items[i][0] == type)
			{
				this.hero.items[i][1]++;
				return;
			}
		}
		this.hero.addItem(type, 1);
	}


	// A monster that hurts the hero on contact
	public final void touchHero(Monster m)
	{
		Hero h = this.hero;
		// While hurt the hero is blocked, which gives the hurt frames their invulnerability. Poses
		// 11 and 13 are not hit either.
		if(h.blocked || h.health <= 0 || h.pose == 11 || h.pose == 13 || !h.overlapsAttackbox(m))
		{
			return;
		}
		// Contact damage is 10 - armor/2, at least 1. Armor 4 gives 8; armor 20 would give 0, so
		// 1.
		int multiplier = m.dealDamage(Math.max(1, 10 - h.armor / 2), h, 0);
		spawnParticle(2, 0, m.lastDamage, multiplier);
		h.effectTimer = 1;
		h.effectFrame = 0;
		// Six frames of blinking and being blocked.
		h.hurtTimer = 6;
		if(h.health <= 0)
		{
			h.health = 0;
			h.setPose(14);
			// At 0 health the fade starts, and endTransition turns it into game over.
			this.transitioning = true;
		}
	}


	// The hero lands on a switch or a lift and is carried: enabled false on both
	public final void standOn(Monster m)
	{
		Hero h = this.hero;
		// Hitboxes are refreshed since the hero just moved this frame.
		h.updateHitboxes();
		// Landing only counts while falling or landed (poses 4, 5) and with the feet at most 16 px
		// below the top. Disabled pairs are already carried.
		if(!h.enabled || !m.enabled || (h.pose != 4 && h.pose != 5) || h.posY > m.attackBox[1] + 16 || !h.overlapsAttackbox(m))
		{
			return;
		}
		// Feet just inside its top, so the lift's bobbing keeps them touching
		h.posY = m.attackBox[1] + 2;
		h.setPose(5);
		// With enabled false, Hero.update skips map collision while vertical speed is 0, so the
		// monster carries the hero. It also stops the contact from firing again.
		h.enabled = false;
		m.enabled = false;
		if(m.mode == 11)
		{
			// The switch starts its lift
			m.setPose(1);
			m.active = false;
			((Monster) this.entities.elementAt(m.mode2)).velocityX = 2;
		}
	}


	// The end of a fade: game over, a story, or the next or previous area
	public final void endTransition()
	{
		// Game over shows the kind-1 menu at its state 3 inside the menu state.
		if(this.hero.health <= 0)
		{
			this.menuScreen = new GameMenu(this.spriteCache[2], this.midlet, (byte) 1);
			this.menuScreen.state = 3;
			this.menuScreen.menuIndex = 0;
			this.setState(5);
		}
		else if(this.pendingStory)
		{
			this.pendingStory = false;
			// The area is marked told before its tiles are cleared, so a reload will not trigger
			// the story again.
			this.storySeen[this.areaIndex()] = 1;
			this.clearStoryTiles();
			this.openStory(areaStories[this.areaIndex()]);
		}
		else if(this.worldMap.exitDirection == 0)
		{
			// The last area of a location ends it.
			if(this.locationLevel + 1 < areaCounts[this.currentLocation])
			{
				this.locationLevel++;
				this.loadArea();
			}
			else
			{
				this.clearLocation();
			}
		}
		else
		{
			// Going back reloads the previous area and puts the hero 80 px from its right end,
			// facing left, with the camera snapped straight there.
			this.locationLevel--;
			this.loadArea();
			this.hero.posX = this.hero.safeX = this.worldMap.mapWidth - 80;
			this.hero.setFacing(0);
			this.centerCamera(this.hero);
		}
	}


	public final void openStory(int story)
	{
		// Story n is text block 4 + n, after the four tips.
		this.storyText = this.readText(4 + story);
		this.storyIndex = story;
		this.storyLine = 0;
		this.setState(20);
	}


	// The location is cleared: the activation gate after location 0, the ending after the last
	public final void clearLocation()
	{
		this.cameraLocked = false;
		// Past location 0 the game needs the activation flag. Without it the activation screen
		// opens, and clearLocation runs again after a successful send.
		if(this.currentLocation == 0 && !this.activationStore.loadFlag())
		{
			this.openActivation();
			return;
		}
		// Clearing the last location shows story 4, the ending, instead of advancing.
		if(this.currentLocation == areaCounts.length - 1)
		{
			this.openStory(4);
			return;
		}
		this.currentLocation++;
		if(this.currentLocation > this.maxLocation)
		{
			this.maxLocation = this.currentLocation;
		}
		this.locationLevel = 0;
		this.locationChanged = true;
		// Saves at level 0 of the new location, then shows menu state 8.
		this.save();
		this.menuScreen.state = 8;
		this.menuScreen.menuIndex = 1;
		this.setState(5);
	}


	public final void openActivation()
	{
		this.order = null;
		this.message = null;
		try
		{
			// An IllegalArgumentException leaves order null and shows its message in the dialog.
			this.order = SmsBilling.getPayInfo("101", "202", null, null, 4);
		}
		catch(IllegalArgumentException e)
		{
			this.message = e.getMessage();
		}
		this.setState(6);
	}


	// Sends the order's messages; all sent activates the game
	public final void sendOrder()
	{
		try
		{
			// Sends chargeCount texts to the order's number. Any exception sets the failure
			// message for 30 frames, about 2 s, after which tick returns to the main menu.
			for(int i = 0; i < this.order.chargeCount; i++)
			{
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + this.order.chargeNumber);
				TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				sms.setPayloadText(this.order.chargeContent);
				connection.send(sms);
				connection.close();
			}
		}
		catch(Exception e)
		{
			this.message = "发送失败，未能激活";
			this.messageTimer = 30;
			return;
		}
		// The flag is stored first, so the repeated clearLocation passes the gate.
		this.activationStore.saveFlag(true);
		this.clearLocation();
	}


	public final void toMainMenu()
	{
		this.menuScreen = new GameMenu(null, this.midlet, (byte) 1);
		this.soundManager.playResource("/mid/0.mid", -1);
		if(musicPlaying)
		{
			this.soundManager.resume();
		}
		this.setState(1);
		// The world is freed after the state switch, so paint no longer draws it.
		this.release();
	}


	// Frees the world when going back to the main menu
	public final void release()
	{
		if(this.worldMap != null)
		{
			this.worldMap.unload();
		}
		this.entities.removeAllElements();
		this.enemies.removeAllElements();
		this.transitioning = false;
		this.cameraLocked = false;
		this.phase = 0;
		this.moveDirection = 0;
	}


	// Camera on the actor, kept inside the map
	public final void centerCamera(Actor actor)
	{
		// Clamped to the map. With mapWidth 1200 and the hero at 1150, 1030 becomes 960. A map
		// narrower than the screen gives 0.
		cameraX = Math.max(0, Math.min(actor.posX - centerX, this.worldMap.mapWidth - screenWidth));
		cameraY = Math.max(0, Math.min(actor.posY - centerY, this.worldMap.mapHeight - screenHeight));
	}


	// A damage number rising over its target: type 1 an enemy (target its index), 2 the hero
	public static void spawnParticle(int type, int target, int value, int multiplier)
	{
		// Takes the first free slot. With all 10 in use the number is dropped.
		for(int i = 0; i < particles.length; i++)
		{
			if(particles[i][4] == 0)
			{
				int[] p = particles[i];
				p[0] = type;
				p[1] = target;
				p[2] = value;
				p[3] = multiplier;
				p[4] = 12;
				// -1 leaves the position to be taken from the target at draw time.
				p[5] = -1;
				return;
			}
		}
	}


	/**
	 * The platform calls this when the canvas is hidden. Music pauses, and play drops into the
	 * system menu so the game stops running.
	 */
	public final void hideNotify()
	{
		this.soundManager.pause();
		if(this.gameState == 4)
		{
			this.openSystemMenu();
		}
	}


	public final void openSystemMenu()
	{
		// subMode 1 is the system menu, sliding in from x -64.
		this.menuScreen.state = 0;
		this.menuScreen.subMode = 1;
		this.menuScreen.slideX = -64;
		this.menuScreen.slidingOut = false;
		this.menuScreen.menuIndex = 1;
		this.moveDirection = 0;
		this.setState(5);
	}


	protected final synchronized void keyPressed(int key)
	{
		if(this.gameState == 1 || this.gameState == 10)
		{
			this.menuScreen.onKey(key);
		}
		else if(this.gameState == 3)
		{
			this.endIntro();
		}
		else if(this.gameState == 4)
		{
			this.playKey(key);
		}
		else if(this.gameState == 5)
		{
			GameMenu menu = this.menuScreen;
			// In the kind-2 menu's state 0, key -6 closes subMode 0 back to play and key -7 starts
			// the slide-out of subMode 1.
			if(menu.state == 0 && menu.kind == 2 && key == -6 && menu.subMode == 0)
			{
				this.setState(4);
			}
			else if(menu.state == 0 && menu.kind == 2 && key == -7 && menu.subMode == 1)
			{
				menu.slidingOut = true;
			}
			else if(menu.state == 11 && menu.craftResult != 0)
			{
				menu.craftResult = 0;
			}
			else
			{
				menu.onKey(key);
			}
		}
		else if(this.gameState == 20 && (key == KEY_NUM5 || key == -5))
		{
			if(this.storyOverflow > 0)
			{
				// Pages by the lines that fit the 110 px box, 300 - 190. A 14 px font gives 110 /
				// 16 = 6 lines.
				this.storyLine += (300 - 190) / (this.font.getHeight() + 2);
			}
			else if(this.storyIndex == 4)
			{
				this.toMainMenu();
			}
			else
			{
				if(storyQuests[this.storyIndex] >= 0)
				{
					this.startTask(storyQuests[this.storyIndex]);
				}
				this.setState(4);
			}
		}
		else if(this.gameState == 6 && this.messageTimer == 0)
		{
			if(key == -6 && this.order != null)
			{
				this.sendOrder();
			}
			else if(key == -7)
			{
				this.toMainMenu();
			}
		}
	}


	// Keys during play, as GameMenu.controlsHelp lists them
	public final void playKey(int key)
	{
		Hero h = this.hero;
		// Key -6 opens the in-game menu (subMode 0) and key -7 the system menu. Both still work
		// during a fade or after death.
		if(key == -6)
		{
			this.menuScreen.state = 0;
			this.menuScreen.subMode = 0;
			this.moveDirection = 0;
			this.setState(5);
			return;
		}
		if(key == -7)
		{
			this.openSystemMenu();
			return;
		}
		// No moves during a fade or after death.
		if(this.transitioning || h.health <= 0)
		{
			return;
		}
		// Keys 1 and 3 set a direction and also jump, for a diagonal jump.
		if(key == KEY_NUM4 || key == -3 || key == KEY_NUM1)
		{
			this.moveDirection = -1;
		}
		else if(key == KEY_NUM6 || key == -4 || key == KEY_NUM3)
		{
			this.moveDirection = 1;
		}
		if(key == KEY_NUM2 || key == -1)
		{
			// Pose 15 is the ladder, where up climbs instead of jumping.
			if(h.pose == 15)
			{
				h.climb(-1);
			}
			else
			{
				h.jump();
			}
		}
		else if(key == KEY_NUM1 || key == KEY_NUM3)
		{
			h.jump();
		}
		else if(key == KEY_NUM8 || key == -2)
		{
			h.drop();
		}
		else if(key == KEY_NUM5 || key == -5)
		{
			// Within 40 px of a shopkeeper (mode 20), 5 opens the shop instead of attacking.
			for(int i = 0; i < this.entities.size(); i++)
			{
				Monster m = (Monster) this.entities.elementAt(i);
				if(m.mode == 20 && Math.abs(m.posX - h.posX) < 40)
				{
					// The shopkeeper: open the shop
					this.moveDirection = 0;
					this.menuScreen.state = 10;
					this.menuScreen.subMode = 0;
					this.menuScreen.itemIndex = 0;
					this.setState(10);
					return;
				}
			}
			h.attack();
		}
		else if(key == KEY_NUM7)
		{
			// Keys 7, 9, 0, * and # use skills 0..4, but only once crafted to level 1.
			h.useSkill(0);
		}
		else if(key == KEY_NUM9)
		{
			h.useSkill(1);
		}
		else if(key == KEY_NUM0)
		{
			h.useSkill(2);
		}
		else if(key == KEY_STAR)
		{
			h.useSkill(3);
		}
		else if(key == KEY_POUND)
		{
			h.useSkill(4);
		}
	}


	protected final synchronized void keyReleased(int key)
	{
		if(key == KEY_NUM4 || key == -3 || key == KEY_NUM1 || key == KEY_NUM6 || key == -4 || key == KEY_NUM3)
		{
			this.moveDirection = 0;
		}
	}


	protected final void paint(Graphics g)
	{
		// Resets the clip, since drawNumber and the story box change it.
		g.setClip(0, 0, screenWidth, screenHeight);
		if(this.gameState == 1)
		{
			this.menuScreen.render(g);
			this.drawLights(g);
		}
		else if(this.gameState == 2)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			TextUtil.drawWrappedText(g, this.tipText, this.font, screenWidth - 40, screenHeight, 0, 20, centerY - 40, 2);
			g.drawString("载入中...", centerX, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else if(this.gameState == 3)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			this.drawLights(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// One intro line appears every 15 frames, 30 px apart.
			for(int i = 0; i < this.titleBox.lineCount && i <= this.frameCounter / 15; i++)
			{
				this.titleBox.drawLine(g, 30, 40 + i * 30, i);
			}
		}
		else if(this.gameState == 6)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("激活游戏", centerX, 30, Graphics.TOP | Graphics.HCENTER);
			if(this.order != null)
			{
				TextUtil.drawWrappedText(g, this.order.chargeTip, this.font, screenWidth - 40, screenHeight - 40, 0, 20, 70, 2);
			}
			if(this.message != null)
			{
				GameUtil.drawDialog(g, "提示", this.message);
			}
			g.drawString("确认", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if(this.worldMap != null && this.worldMap.tiles != null)
		{
			this.drawWorld(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			if(this.gameState == 5 || this.gameState == 10)
			{
				this.menuScreen.render(g);
			}
			else if(this.gameState == 20)
			{
				g.setColor(0);
				g.fillRect(10, 180, screenWidth - 20, 130);
				g.setColor(0xffffff);
				g.drawRect(10, 180, screenWidth - 20, 130);
				// The box spans y 180..310, and text runs from y 190 down to 300.
				this.storyOverflow = TextUtil.drawWrappedText(g, this.storyText, this.font, screenWidth - 40, 300, this.storyLine, 20, 190, 2)[1];
			}
		}
	}


	public final void drawLights(Graphics g)
	{
		for(int i = 0; this.effects != null && i < this.effects.length; i++)
		{
			if(this.effects[i] != null)
			{
				this.effects[i].draw(g);
			}
		}
	}


	// The area, its actors, the damage numbers, the HUD and the fade
	public final void drawWorld(Graphics g)
	{
		this.worldMap.draw(g);
		for(int i = 0; i < this.entities.size(); i++)
		{
			((Monster) this.entities.elementAt(i)).render(g);
		}
		for(int i = 0; i < this.enemies.size(); i++)
		{
			((Player2) this.enemies.elementAt(i)).render(g);
		}
		// The hero blinks while hurt
		if(this.hero.hurt && this.frameCounter % 2 == 1)
		{
			// On odd frames while hurt, the hero is not drawn but its animation still advances, so
			// it stays in step.
			this.hero.advanceFrame();
		}
		else
		{
			this.hero.render(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		for(int i = 0; i < particles.length; i++)
		{
			int[] p = particles[i];
			if(p[4] == 0)
			{
				continue;
			}
			if(p[5] == -1)
			{
				// Type 2 follows the hero, otherwise the stored enemy index is used. An index past
				// the list's end drops the number.
				Actor target = p[0] == 2 ? (Actor) this.hero : p[1] < this.enemies.size() ? (Actor) this.enemies.elementAt(p[1]) : null;
				if(target == null)
				{
					p[4] = 0;
					continue;
				}
				p[5] = target.posX;
				// Fixed 50 px above the target's position at the time of first draw.
				p[6] = target.posY - 50;
			}
			if(p[3] == 2)
			{
				// A critical hit
				GameUtil.drawOutlinedString(g, p[2] + "!", p[5] - cameraX, p[6] - cameraY, Graphics.BOTTOM | Graphics.HCENTER, 0xff0000);
			}
			else
			{
				// The number's right edge sits 10 px right of the target.
				this.drawNumber(g, this.numberImage, p[5] - cameraX + 10, p[6] - cameraY, p[2], 7, 10);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("HP", 4, 4, Graphics.TOP | Graphics.LEFT);
		this.drawNumber(g, this.numberImage, 60, 6, this.hero.health, 7, 10);
		if(this.transitioning && this.phase > 0)
		{
			// The fade's alpha goes in the top byte. Phase 4 gives (8 - 4) * 255 / 8 = 127,
			// half-dark black.
			GameUtil.fillBox(g, 0, 0, screenWidth, screenHeight, ((fadeFrames - this.phase) * 255 / fadeFrames) << 24);
		}
	}


	// Digits from a strip, the number's right edge at x
	public final void drawNumber(Graphics g, Image image, int x, int y, int value, int digitW, int digitH)
	{
		// The caller's clip is saved, since each digit narrows it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The sign is dropped, and the loop runs at least once, so 0 draws one digit.
		value = Math.abs(value);
		do
		{
			x -= digitW;
			g.setClip(x, y, digitW, digitH);
			// The strip holds digits 0..9 side by side, digitW each. Shifting it left by digit *
			// digitW puts that digit in the clip. 305 draws 5, 0, 3 from right to left.
			g.drawImage(image, x - value % 10 * digitW, y, Graphics.TOP | Graphics.LEFT);
			value /= 10;
		}
		while(value > 0);
		g.setClip(clipX, clipY, clipW, clipH);
	}


	// The image repeated across the screen, shifted by the camera / divisor
	public static void drawTiledBackground(Graphics g, Image image, int cameraY, int divisor, int anchor)
	{
		int width = image.getWidth();
		// The start is pulled left by the scroll modulo the tile width. cameraX 500, divisor 2 and
		// width 100 give 250 % 100 = 50, so tiles go at -50, 50 and 150. The parameter cameraY
		// hides the static field.
		for(int x = -(cameraX / divisor % width); x < screenWidth; x += width)
		{
			g.drawImage(image, x, -cameraY / divisor, anchor);
		}
	}
}
