/*
 * Drives one computer-controlled fighter. updatePhysics runs the AI unless the pose is 3, 4 or 5,
 * then corrects velX and velY against game.worldMap.tiles (walls, ledges, landing, tile 5). update
 * then recomputes hitboxes, damages game.hero when this actor's hurtBox meets the hero's
 * attackBox, and steps pose-specific motion. animSet 10 gets extra turning, dash and
 * return-to-idle handling. render draws, plays the hit effect and advances the frame, which sets
 * the looped flag that update reads.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor
{
	public boolean active;
	/**
	 * Vertical speed while in pose 4: starts at -14, gains gravity each update and resets to
	 * jumpSpeed on landing.
	 */
	public int verticalSpeed;
	public int jumpSpeed;
	public int gravity;
	/**
	 * Base damage before the hero's armor is subtracted.
	 */
	public int attackRange;
	public int width;
	public EnemyAI ai;


	public Player2(GameScreen game)
	{
		super(game);
		this.gravity = 5;
		this.verticalSpeed = -14;
		this.jumpSpeed = -14;
		this.active = true;
		this.width = 20;
	}


	// Reset to the spawn state
	public final void respawn(int animIndex)
	{
		super.setAnimation(animIndex);

		this.startX = 100;
		this.startY = 100;
		// Starting health is copied from startX, so it is 100.
		this.health = this.startX;
		this.savedY = this.startY;
		this.attackRange = 10;
		this.facing = 1;
		this.mirrored = (this.facing == 0) ? 2 : 0;
		this.sequences = game.spriteCache[this.animSet].sequences;
		this.hitboxTable = game.spriteCache[this.animSet].hitboxes;
		if(this.animSet != 0)
		{
			this.updateHitboxes();
		}

	}


	// Draw player & attack effect
	public final void render(Graphics g)
	{
		if(this.posX - game.cameraX >= -200 && this.posX - game.cameraX <= (GameScreen.screenWidth + 200) &&
				this.posY - GameScreen.cameraY >= -200 && this.posY - GameScreen.cameraY <= (GameScreen.screenHeight + 200))
		{
			// The death pose is drawn from deathSprite's pose 0 instead of this actor's sprite
			// set.
			if(this.pose == 5)
			{
				game.deathSprite.drawMapped(this.posX - GameScreen.cameraX + game.shakeOffsetX, this.posY - GameScreen.cameraY + game.shakeOffsetY, 0, this.frame, this.mirrored, g);
			}
			else
			{
				game.spriteCache[this.animSet].drawMapped(this.posX - GameScreen.cameraX + game.shakeOffsetX, this.posY - GameScreen.cameraY + game.shakeOffsetY, this.pose, this.frame, this.mirrored, g);
			}
			
			if(this.effectTimer != 0)
			{
				this.drawEffect(g);
			}
			
			this.advanceFrame();
			
			if(!this.showBoxes)
			{
				return;
			}
			
			this.updateHitboxes();
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0xff0000);
			g.drawRect(this.hurtBox[0] - game.cameraX + game.shakeOffsetX, this.hurtBox[1] - GameScreen.cameraY + game.shakeOffsetY, this.hurtBox[2] - this.hurtBox[0], this.hurtBox[3] - this.hurtBox[1]);
			g.setColor(0xff);
			g.drawRect(this.attackBox[0] - game.cameraX + game.shakeOffsetX, this.attackBox[1] - GameScreen.cameraY + game.shakeOffsetY, this.attackBox[2] - this.attackBox[0], this.attackBox[3] - this.attackBox[1]);
		}
	}


	// Logic & movement
	public final void update()
	{
		// Boxes come from the current frame. A frame whose hitbox row has 8 or fewer entries
		// leaves hurtBox all zero, which skips the hit test.
		this.updateHitboxes();
		if(this.hurtBox[0] != 0 || this.hurtBox[1] != 0 || this.hurtBox[2] != 0 || this.hurtBox[3] != 0)
		{
			// A hero in pose 13 or 11 cannot be hit.
			if(this.overlapsHurtbox(game.hero) &&
					game.hero.pose != 13 && game.hero.pose != 11)
			{
				// A blocked hit also returns before the pose-driven movement below runs this
				// update.
				if(game.hero.blocked)
				{
					return;
				}
				
				int i;
				
				// Example: armor 6 gives 10 - 3 = 7; armor 30 gives -5, raised to 1.
				if((i = this.attackRange - (game.hero.armor / 2)) <= 0)
				{
					i = 1;
				}

				// With chance 0 the multiplier is 2 only when the roll's remainder is 0. Damage
				// also adds 0 to 9, and is multiplied by 10 if this actor is in pose 11. The
				// returned multiplier is passed on to the particle.
				i = this.dealDamage(i, game.hero, 0);

				GameScreen.spawnParticle(2, 0, this.lastDamage, i);
				game.hero.effectTimer = 1;
				game.hero.effectFrame = 0;
				
				if(game.hero.health > 0)
				{
					// Heroes in poses 2, 3 or 4 are knocked into pose 13 with knockback speed 19,
					// others into pose 12. In both cases the hero is turned to face this actor.
					if(game.hero.pose == 2 ||
							game.hero.pose == 4 || game.hero.pose == 3)
					{
						game.hero.setPose(13);
						GameScreen.knockbackSpeed = 19;
						
						if(game.hero.posX > this.posX)
						{
							if(game.hero.facing != 0)
							{
								game.hero.setFacing(0);
							}
						}
						else if(game.hero.facing != 1)
						{
							game.hero.setFacing(1);
						}
					}
					else
					{
						game.hero.setPose(12);
						
						if(game.hero.posX > this.posX)
						{
							if(game.hero.facing != 0)
							{
								game.hero.setFacing(0);
							}
						}
						else if(game.hero.facing != 1)
						{
							game.hero.setFacing(1);
						}
					}
				}
				else
				{
					game.hero.health = 0;
					game.hero.setPose(14);
					game.hero.setVelocity(0, 0);
					
					if(!game.transitioning)
					{
						game.transitioning = true;
					}
				}
				
				game.hero.setVelocity(0, 0);
				game.moveDirection = 0;
			}
		}
		
		if(this.animSet == 10)
		{
			if(this.pose == 0)
			{
				if(game.hero.posX < this.posX)
				{
					if(this.facing != 0)
					{
						this.setFacing(0);
					}
				}
				else if(this.facing != 1)
				{
					this.setFacing(1);
				}
			}
			else if(this.pose == 4)
			{
				// Pose 4 moves 6 pixels per update opposite to the facing direction.
				if(this.facing == 0)
				{
					this.velX = 6;
				}
				else
				{
					this.velX = -6;
				}
				
				this.velY = this.verticalSpeed;
				
				// From -14 with gravity 5 the speeds run -14, -9, -4, 1, 6, 11, 16. The 16 is
				// capped to 15 here, and verticalSpeed then stops growing.
				if(this.velY >= 15)
				{
					this.velY = 15;
				}
				else
				{
					this.verticalSpeed += this.gravity;
				}
			}
			else if(this.pose == 6)
			{
				// Pose 6 dashes 15 pixels per update in the facing direction after frame 5.
				if(this.frame > 5)
				{
					if(this.facing == 1)
					{
						this.velX = 15;
					}
					else
					{
						this.velX = -15;
					}
				}
			}
			
			if(this.looped)
			{
				if(this.pose == 3)
				{
					this.setPose(0);
					return;
				}
				else if(this.pose == 2)
				{
					this.setPose(0);
					return;
				}
				
				if(this.pose == 6)
				{
					this.setPose(0);
					return;
				}
			}
		}
		else
		{
			if(this.pose == 4)
			{
				if(this.facing == 0)
				{
					this.velX = 6;
				}
				else
				{
					this.velX = -6;
				}
				
				this.velY = this.verticalSpeed;

				if(this.velY >= 16)
				{
					this.velY = 16;
				}
				else
				{
					this.verticalSpeed += this.gravity;
				}
			}
			
			if(this.looped)
			{
				if(this.pose == 3)
				{
					this.setPose(0);
					this.setVelocity(0, 0);
					return;
				}
			}
		}
	}


	// Physics & AI
	public final void updatePhysics()
	{
		if(this.animSet == 10)
		{
			if(this.pose != 3 && this.pose != 4 && this.pose != 5)
			{
				this.ai.updateAI(game.hero);
			}
		}
		else
		{
			if(this.pose != 5 && this.pose != 3 && this.pose != 4)
			{
				this.ai.updateAI(game.hero);
			}
		}
		
		// Calculate future tile indices
		int nextTileY;
		int currentTileX;
		// Tile indices of the next position. Example: posY 255 with velY 0 gives row 15.
		nextTileY = (this.posY + this.velY) / 16;
		currentTileX = (this.posX + this.velX) / 16;
		
		if(this.velX != 0 &&
				game.worldMap.tiles[nextTileY][currentTileX] == 1)
		{
			this.velX = 0; // Stop horizontal movement
		}
		
		// Poses 0, 1 and 3 stop at a ledge, where the tile one row below is 0.
		if((this.pose == 0 || this.pose == 3 || this.pose == 1) &&
				game.worldMap.tiles[nextTileY + 1][currentTileX] == 0)
		{
			this.velX = 0; // Stop at a ledge
		}
		
		if(this.velY != 0 && this.pose == 4)
		{
			// Lands when the next tile is solid and the tile above it is not. posY snaps to one
			// pixel above that tile, e.g. row 16 gives 255.
			if(game.worldMap.tiles[nextTileY][(this.posX + this.velX) / 16] == 1 &&
					game.worldMap.tiles[nextTileY - 1][(this.posX + this.velX) / 16] != 1)
			{
				this.setPose(0);
				this.posY = (nextTileY * 16) - 1;
				this.velY = 0;
				this.verticalSpeed = this.jumpSpeed;
				return;				
			}
			
			// Falling onto tile 5 kills the actor outright.
			if(game.worldMap.tiles[nextTileY][(this.posX + this.velX) / 16] == 5)
			{
				this.health = 0;
				this.setPose(5);
				
				this.posY = (nextTileY * 16) - 1;
				this.velY = 0;
				this.verticalSpeed = this.jumpSpeed;
				return;
			}
		}
	}


	// Set animation pose; landing without health switches to the death pose
	public final void setPose(int pose)
	{
		// Landing from pose 4 with no health becomes the death pose 5. This covers the landing
		// branch in updatePhysics.
		if(this.pose == 4 && pose == 0 && this.health <= 0)
		{
			this.health = 0;
			pose = 5;
		}
		
		super.setPose(pose);
	}


}
