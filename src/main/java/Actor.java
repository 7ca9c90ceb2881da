import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Base actor for entities
public class Actor
{
	public boolean showBoxes = false; // Debug flag
	public GameScreen game; // Reference to main game context
	public int posX; // X position
	public int posY; // Y position
	public int velX; // X velocity
	public int velY; // Y velocity
	public int pose; // Animation pose
	public int flags;
	public int facing; // 0 = left, 1 = right
	public int mirrored; // Mirroring for sprite flip
	public int animSet; // Animation set (sprite data index)
	/**
	 * sequences[pose] lists frame indices into hitboxTable; its length sets how many frames a pose
	 * runs.
	 */
	public short[][] sequences; // Animation frame data
	public short[][] hitboxTable; // Frame hitbox data
	public int frame; // Current animation frame
	public boolean looped; // Has animation looped?
	/**
	 * Boxes are x1, y1, x2, y2 in world pixels; all zeros means the current frame has none.
	 */
	public int[] attackBox = new int[4]; // Attack hitbox coords
	public int[] hurtBox = new int[4]; // Hurtbox coords
	public boolean enabled = true;
	public byte mode = 0;
	public int health; // Health points
	public int savedY;
	public int startX; // Spawn X position
	public int startY; // Spawn Y position
	public int lastDamage; // Most recent damage value
	public int effectTimer = 0; // Non-zero while the hit effect plays
	public int effectFrame = 0; // Hit effect frame


	// Constructor
	public Actor(GameScreen game)
	{
		this.game = game;
	}


	// Reset actor state to default
	public void setAnimation(int animSet)
	{
        // Set up basic properties
        this.animSet = animSet;
		
        // Default spawn point
        this.posX = 100;
        this.posY = 100;

		// Initial pose and direction
		this.pose = 0;
        this.facing = 1;

		// Mirror flag based on facing
        this.mirrored = this.facing == 0 ? 2 : 0;

		// Inherit sprite animation data
        this.sequences = game.spriteCache[this.animSet].sequences;
        // These are the cache's own arrays, shared by every actor on the same set, so writing into
        // them reaches all of those actors.
        this.hitboxTable = game.spriteCache[this.animSet].hitboxes;
	}


	// Draw attack effect frame
	public final void drawEffect(Graphics g)
	{
        // The effect always uses sprite set 1, pose 4, drawn with this actor's mirroring.
        game.spriteCache[1].drawMapped(this.posX - GameScreen.cameraX + game.shakeOffsetX, this.posY - GameScreen.cameraY + game.shakeOffsetY, 4, this.effectFrame, this.mirrored, g);
		this.effectFrame++;
		
        // The effect shows frames 0, 1 and 2, then clears effectTimer so render stops calling
        // this.
        if(this.effectFrame >= 3)
		{
			this.effectFrame = 0; // Reset effect animation
			this.effectTimer = 0;
		}
	}


	// Update and draw the actor, plus debug boxes if enabled
	public void render(Graphics g)
	{
		// Skip off-screen rendering
        if(this.posX - GameScreen.cameraX >= -200 && this.posX - GameScreen.cameraX <= (GameScreen.screenWidth + 200) &&
				this.posY - GameScreen.cameraY >= -200 && this.posY - GameScreen.cameraY <= (GameScreen.screenHeight + 200))
		{
            game.spriteCache[this.animSet].drawMapped(this.posX - GameScreen.cameraX + game.shakeOffsetX, this.posY - GameScreen.cameraY + game.shakeOffsetY,
					this.pose, this.frame, this.mirrored, g);
		
			// Handle attack effect animation
            if(this.effectTimer != 0)
			{
				this.drawEffect(g);
			}
			
			// Advance animation frame
			this.advanceFrame();
			
			// Skip debug drawing if disabled
			if(!this.showBoxes)
			{
				return;
			}
				
			// Draw debug hitboxes
			this.updateHitboxes();
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0xff0000);
            g.drawRect(this.hurtBox[0] - GameScreen.cameraX + game.shakeOffsetX, this.hurtBox[1] - GameScreen.cameraY + game.shakeOffsetY, this.hurtBox[2] - this.hurtBox[0], this.hurtBox[3] - this.hurtBox[1]);
			g.setColor(255);
            g.drawRect(this.attackBox[0] - GameScreen.cameraX + game.shakeOffsetX, this.attackBox[1] - GameScreen.cameraY + game.shakeOffsetY, this.attackBox[2] - this.attackBox[0], this.attackBox[3] - this.attackBox[1]);
		}
	}


	// Advance animation unless paused by the game state
	public final void advanceFrame()
	{
        // States 5 and 10 freeze every animation on its current frame.
        if(game.gameState == 5 || game.gameState == 10)
		{
			return;
		}

		// Reset loop status
		if(this.looped)
		{
			// looped stays true for exactly one advance after the wrap, so callers must test it
			// before the next draw.
			this.looped = false;
		}

		// Advance frame and loop if needed
		this.frame++;

        if(this.frame >= this.sequences[this.pose].length)
		{
			this.looped = true;
			this.frame = 0;
		}
	}


	// Update hitboxes based on current frame data
	public final void updateHitboxes()
	{
		// Each hitbox row holds attack offsets at 4..7 and hurt offsets at 8..11, as x1, y1, x2,
		// y2 relative to posX, posY.
		short frameIndex = this.sequences[this.pose][this.frame];

        // Skip empty hitbox data
        if(this.hitboxTable[frameIndex].length <= 4)
		{
			for(int i = 0; i < this.attackBox.length; i++)
			{
				this.attackBox[i] = 0;
			}

		}
		else
		{
			// Attack box calculation
            if(this.mirrored == 2)
			{
                // Mirroring reflects the box around posX: offsets 5..25 at posX 100 give 105..125
                // unmirrored and 75..95 mirrored, width 20 both ways.
                this.attackBox[0] = this.posX - this.hitboxTable[frameIndex][6];
			}
			else
			{
                this.attackBox[0] = this.posX + this.hitboxTable[frameIndex][4];
			}

            this.attackBox[1] = this.posY + this.hitboxTable[frameIndex][5];
            this.attackBox[2] = this.attackBox[0] + this.hitboxTable[frameIndex][6] - this.hitboxTable[frameIndex][4];
            this.attackBox[3] = this.attackBox[1] + this.hitboxTable[frameIndex][7] - this.hitboxTable[frameIndex][5];
		}

        // Hurtbox calculation
        if(this.hitboxTable[frameIndex].length > 8)
        {
            if(this.mirrored == 2)
			{
                this.hurtBox[0] = this.posX - this.hitboxTable[frameIndex][10];
			}
			else
			{
                this.hurtBox[0] = this.posX + this.hitboxTable[frameIndex][8];
			}

            this.hurtBox[1] = this.posY + this.hitboxTable[frameIndex][9];
            this.hurtBox[2] = this.hurtBox[0] + this.hitboxTable[frameIndex][10] - this.hitboxTable[frameIndex][8];
            this.hurtBox[3] = this.hurtBox[1] + this.hitboxTable[frameIndex][11] - this.hitboxTable[frameIndex][9];
        }
		else
		{
            for(int i = 0; i < this.hurtBox.length; i++)
			{
                this.hurtBox[i] = 0;
			}
		}
	}


	// Set facing and update mirror flag
	public final void setFacing(int facing)
	{
		this.facing = facing;
		
        // Facing 0 maps to mirror value 2, any other facing to 0.
        if(this.facing == 0)
		{
            this.mirrored = 2;
		}
		else
		{
            this.mirrored = 0;
		}
	}


	// Set velocity components
	public final void setVelocity(int vx, int vy)
	{
		this.velX = vx;
		this.velY = vy;
	}


	// Set new pose and reset animation frame
	public void setPose(int pose)
	{
		this.pose = pose;
		this.frame = 0;
		this.looped = false;
	}


	// Apply damage and return the critical multiplier
	public final int dealDamage(int baseDamage, Actor target, int chance)
	{
		Random rng = new Random();
        // The roll is 0..99 and doubles damage when it is at most chance, so even chance 0 doubles
        // on a roll of 0.
        int multiplier = Math.abs(rng.nextInt() % 100) > chance ? 1 : 2;
		
		// Base 8, roll 3, doubled gives (8 + 3) * 2 = 22; pose 11 then makes it 220.
		this.lastDamage = (Math.abs(rng.nextInt() % 10) + baseDamage) * multiplier;

		// Bonus based on current pose
        if(this.pose == 11)
		{
			this.lastDamage *= 10;
        }
		else if(this.pose == 10)
		{
			this.lastDamage *= 1;
		}
		
		// Health may go below zero here; callers clamp it.
		target.health -= this.lastDamage; // Apply damage
		
		return multiplier;
	}


	// Update position and clamp to map bounds
	public final void move()
	{
		this.posX += this.velX;
		this.posY += this.velY;
		
        // Positions are clamped into 0 .. size - 1 of the map in pixels.
        if(this.posX < 0)
		{
			this.posX = 0;
		}
		else if(this.posX >= game.worldMap.mapWidth)
		{
			this.posX = game.worldMap.mapWidth - 1;
		}
		
        if(this.posY < 0)
		{
			this.posY = 0;
		}
		else if(this.posY >= game.worldMap.mapHeight)
		{
			this.posY = game.worldMap.mapHeight - 1;
		}
		
		// Constrain to camera if locked
        if(game.cameraLocked && this instanceof Hero)
		{
            // With the camera locked the hero keeps at least 20 px from every screen edge.
            if(this.posX - GameScreen.cameraX < 20)
			{
                this.posX = GameScreen.cameraX + 20;
            }
			else if(this.posX - GameScreen.cameraX > GameScreen.screenWidth - 20)
			{
                this.posX = GameScreen.cameraX + GameScreen.screenWidth - 20;
			}
			
            if(this.posY - GameScreen.cameraY < 20)
			{
                this.posY = GameScreen.cameraY + 20;
            }
			else if(this.posY - GameScreen.cameraY > GameScreen.screenHeight - 20)
			{
                this.posY = GameScreen.cameraY + GameScreen.screenHeight - 20;
            }
		}
		
		// Velocity lasts one move only, so it must be set again every tick.
		this.velY = 0;
		this.velX = 0;
	}


	// Helper AABB overlap check
	public static boolean intersects(int boxA_x1, int boxA_y1, int boxA_x2, int boxA_y2, int boxB_x1, int boxB_y1, int boxB_x2, int boxB_y2)
	{
        // Edges are inclusive, so boxes that only touch count as overlapping; both boxes need x1
        // <= x2 and y1 <= y2.
        if(boxB_x1 <= boxA_x2 && boxB_y1 <= boxA_y2 && boxB_x2 >= boxA_x1 && boxB_y2 >= boxA_y1)
		{
			return true;
		}
		
		return false;
	}


	// Check if our hurtbox intersects another actor's attackbox
	public final boolean overlapsHurtbox(Actor target)
	{
        // Our hurtBox is tested against the target's attackBox, not against its hurtBox.
        return intersects(this.hurtBox[0], this.hurtBox[1], this.hurtBox[2], this.hurtBox[3], target.attackBox[0], target.attackBox[1], target.attackBox[2], target.attackBox[3]);
	}


	// Check if another actor's attackbox overlaps a given rectangle
	public final boolean overlapsHurtboxRect(int[] hitbox, Actor target)
	{
        return intersects(hitbox[0], hitbox[1], hitbox[2], hitbox[3], target.attackBox[0], target.attackBox[1], target.attackBox[2], target.attackBox[3]);
	}


	// Check if our attackbox overlaps another actor's attackbox
	public final boolean overlapsAttackbox(Actor target)
	{
        return intersects(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3], target.attackBox[0], target.attackBox[1], target.attackBox[2], target.attackBox[3]);
	}


	// Check if another actor's attackbox overlaps a given rectangle
	public final boolean overlapsAttackboxRect(int[] rect, Actor target)
	{
        return intersects(rect[0], rect[1], rect[2], rect[3], target.attackBox[0], target.attackBox[1], target.attackBox[2], target.attackBox[3]);
	}
}
