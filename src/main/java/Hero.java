// The player's hero: stats, skills, the bag and its movement through the world
public final class Hero extends Actor
{
	public int hpMax;
	public int attack;
	public int defense;
	public int speed; // Walking speed in pixels a frame
	public int luck; // Critical chance in percent
	public int attackBonus;
	public int bonusPoints;
	public int exp;
	public int gold;
	public int[] levels = new int[5]; // Skill levels 0..2, raised by crafting
	public int[] skillDamage = { 5, 8, 12, 15, 30 }; // Extra damage of each skill
	public int[][] items = new int[12][2]; // Bag slots {type, count}; type -1 when empty
	public int itemCount; // Bag slots in use
	public int armor; // Defence that enemy hits subtract
	public boolean blocked; // Takes no hit
	public boolean hurt;
	public int hurtTimer;
	public int safeX; // Last safe x
	public int safeY; // Last safe y
	public int fallSpeed; // Vertical speed in the air
	public int skill = -1; // Skill being used
	/**
	 * The pose of each skill, by skill number.
	 */
	public static final int[] skillPoses = { 8, 9, 10, 9, 11 };


	public Hero(GameScreen game)
	{
		super(game);
		this.hpMax = 200;
		this.health = this.hpMax;
		this.attack = 12;
		this.defense = 4;
		this.armor = this.defense;
		this.speed = 8;
		this.luck = 10;
		this.gold = 100;
		// Type -1 marks an empty slot; restore counts the slots in use by it.
		for(int i = 0; i < this.items.length; i++)
		{
			this.items[i][0] = -1;
		}
	}


	// Put n items of a type into the next free slot
	public final void addItem(int type, int n)
	{
		// With all slots in use the items are lost.
		if(this.itemCount < this.items.length)
		{
			this.items[this.itemCount][0] = type;
			this.items[this.itemCount][1] = n;
			this.itemCount++;
		}
	}


	// Take a slot out of the bag and close the gap
	public final void removeItem(int slot)
	{
		// Slots stay packed so that the slots in use are always the first itemCount.
		for(int i = slot; i < this.itemCount - 1; i++)
		{
			this.items[i][0] = this.items[i + 1][0];
			this.items[i][1] = this.items[i + 1][1];
		}
		this.itemCount--;
		this.items[this.itemCount][0] = -1;
		this.items[this.itemCount][1] = 0;
	}


	public final void jump()
	{
		if(this.pose == 0 || this.pose == 1 || this.pose == 5)
		{
			this.setPose(2);
			// Gravity adds 3 a frame, so a jump rises for 7 frames, 20 + 17 + ... + 2 = 77 pixels
			// before collisions.
			this.fallSpeed = -20;
		}
	}


	// Fire: a combo on the ground, a slash in the air
	public final void attack()
	{
		if(this.pose == 0 || this.pose == 1 || this.pose == 5)
		{
			this.setPose(6);
		}
		else if(this.pose == 6 && this.frame >= 2)
		{
			// The second hit of the combo needs the first to have reached frame 2.
			this.setPose(7);
		}
		else if(this.pose == 2 || this.pose == 4)
		{
			this.setPose(3);
		}
	}


	public final void useSkill(int i)
	{
		// A skill needs level 1 or more and the hero on his feet.
		if(this.levels[i] > 0 && (this.pose == 0 || this.pose == 1 || this.pose == 5))
		{
			this.skill = i;
			this.setPose(skillPoses[i]);
		}
	}


	// One step up (dy -1) or down (dy 1) a ladder; off its end the hero stands
	public final void climb(int dy)
	{
		// Tile 10 is ladder. Off its end the hero stands at the last pixel of his row (up) or the
		// row below (down): from y 100, up gives 95 and down gives 111.
		if(this.game.worldMap.tiles[(this.posY + dy * 16) / 16][this.posX / 16] == 10)
		{
			this.posY += dy * 16;
		}
		else
		{
			this.posY = (this.posY / 16 + (dy > 0 ? 1 : 0)) * 16 - 1;
			this.setPose(0);
		}
	}


	// Down key: onto a ladder below, or through a platform
	public final void drop()
	{
		if(this.pose == 15)
		{
			this.climb(1);
		}
		else if(this.pose == 0 || this.pose == 1)
		{
			// Tile 10 below starts a climb down; tile 2 can be dropped through by moving the feet
			// 2 pixels into it and falling.
			byte below = this.game.worldMap.tiles[(this.posY + 1) / 16][this.posX / 16];
			if(below == 10)
			{
				this.setPose(15);
				this.climb(1);
			}
			else if(below == 2 && this.enabled)
			{
				this.posY += 2;
				this.fallSpeed = 0;
				this.setPose(4);
			}
		}
	}


	// One frame: input to velocity, gravity, the map's collisions, then the ends of poses
	public final void update()
	{
		if(this.hurtTimer > 0)
		{
			this.hurtTimer--;
		}

		int dir = this.game.moveDirection;
		// Attack and skill poses keep their velocity; on a ladder the facing does not change.
		if(this.pose <= 4 || this.pose == 15)
		{
			this.velX = dir * this.speed;
			if(dir != 0 && this.pose != 15)
			{
				this.setFacing(dir > 0 ? 1 : 0);
			}
		}
		if(this.pose == 0 && dir != 0)
		{
			this.setPose(1);
		}
		else if(this.pose == 1 && dir == 0)
		{
			this.setPose(0);
		}

		if(this.pose == 13)
		{
			// Knocked up: rises at knockbackSpeed, away from the attacker it faces
			if(GameScreen.ceilingHit == -1)
			{
				// A ceiling ends the rise: the speed restarts from 0, so the fall begins.
				GameScreen.knockbackSpeed = 0;
				GameScreen.ceilingHit = 0;
			}
			// The hero is pushed away from the way he faces.
			this.velX = this.facing == 0 ? 6 : -6;
			this.velY = -GameScreen.knockbackSpeed;
			// Speed falls by 3 a frame while above -16: from 12 it rises 12, 9, 6, 3, 0, then
			// falls 3 up to 18.
			if(GameScreen.knockbackSpeed > -16)
			{
				GameScreen.knockbackSpeed -= 3;
			}
		}
		else if(this.pose >= 2 && this.pose <= 4)
		{
			// A fall never starts upwards; a rising jump turns to falling once its speed reaches
			// 0.
			if(this.pose == 4 && this.fallSpeed < 0)
			{
				this.fallSpeed = 0;
			}
			else if(this.pose == 2 && this.fallSpeed >= 0)
			{
				this.setPose(4);
			}
			this.velY = this.fallSpeed;
			// From a jump the fall speed stops at exactly 16; from 0 it stops at 18.
			if(this.fallSpeed < 16)
			{
				this.fallSpeed += 3;
			}
		}

		this.updateHitboxes();
		// On a switch or a lift the hero is carried, not pulled down
		if(this.enabled || this.velY != 0)
		{
			GameUtil.moveSprite(this, this.game.worldMap);
		}
		if(this.pose == 15)
		{
			// Zeroed after the collision check, so a hero on a ladder does not move sideways.
			this.velX = 0;
		}
		this.move();

		if(this.pose == 5)
		{
			// Standing on a lift keeps no fall speed for when he steps off.
			this.fallSpeed = 0;
		}
		this.hurt = this.hurtTimer > 0;
		// The hero takes no hits for as long as he is hurt.
		this.blocked = this.hurt;
		if(this.looped)
		{
			// Played-through attacks, skills, landings and a survived pose 14 go back to standing;
			// the air slash goes back to falling.
			if(this.pose == 5 || this.pose == 12 || (this.pose >= 6 && this.pose <= 11) || (this.pose == 14 && this.health > 0))
			{
				this.skill = -1;
				this.setPose(0);
			}
			else if(this.pose == 3)
			{
				this.setPose(4);
			}
		}
	}
}
