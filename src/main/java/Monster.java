/*
 * An Actor whose update behaviour is chosen by mode: a charger from the right screen edge, a
 * dropper that lands through snapToFloor, a diving flyer, a moving platform that carries the hero,
 * and blockers that re-enable the hero once it steps clear. Several branches set mode2 to 99 after
 * leaving the camera's left edge or finishing a landing. render draws only while active.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor{
	
	public Monster(GameScreen game){
		super (game);
		active = true;
		timer = 0;
		
	}
	/**
	 * Scans velY / 16 + 1 tiles down the next column in 16-pixel steps, e.g. velY 30 checks
	 * posY+16 and posY+32. The first tile of 1 or 2 stops the scan, and only mode 19 in pose 0
	 * lands, one pixel above that tile row.
	 */
	public final void snapToFloor() {
		int column = (posX + velX) / 16;
		if (velY != 0) {
			int y = 0;
			for (int currentTile = 0; currentTile < velY / 16 + 1; currentTile++){
				if (velY > 0)
					y += 16;
				else
					y -= 16;
				int currentRow = (posY + y) / 16;
				if (game.worldMap.tiles[currentRow][column] == 1 || game.worldMap.tiles[currentRow][column] == 2) {
					if(mode == 19 && pose == 0){
						pose = 1;
						looped = false;
						frame = 0;
						posY = currentRow * 16 - 1;
						velY = 0;
					}
					break;
				}
			}
		}
	}
	public final void update(){
		updateHitboxes ();
		if (mode == 9){
			timer++;
			// For the first 9 ticks the monster is pinned to the right screen edge. Tick 10 does
			// nothing, and after that it charges left at 30.
			if (timer < 10){
				posX = GameScreen.cameraX + GameScreen.screenWidth;
			}else if (timer > 10) {
				velX = -30;
				if(posX<GameScreen.cameraX) mode2 = 99;
			}
		}
		else if (mode == 19){
			if (pose == 0){
				timer++;
				if (timer < 10){
					posY = GameScreen.cameraY + 60;
				}else if (timer > 10) {
					velY = 30;
				}
			}
		}
		else if (mode == 10){

			if (facing == 1){
				// mode2 97 makes the dive start only once, when the hero is within 100 pixels
				// ahead.
				if(mode2 != 97){
					 if (pose == 0){
						 if(posX - game.hero.posX < 100){
							 setPose(1);
							 mode2 = 97;
						 }
					 }
				}
				velX = -10;
			}
			if (pose == 1){
				
				// The flyer dives at 10 while timer climbs past 7, then rises while timer counts
				// back down to 0.
				timer++;
				velY = 10;
				if (timer > 7){
					setPose(2);
				}
			}
			else if (pose == 2){
				timer--;
				velY = -10;
				if (timer <= 0){
					setPose(0);
				}
				
			}
			if(posX<GameScreen.cameraX) mode2 = 99;

		}else if(mode == 14){
			if (pose == 1 && facing == 0) velX = -10;
			if(posX<GameScreen.cameraX) mode2 = 99;
		}else if (mode == 20){
		}
		else if (mode == 11 && (pose == 0 || pose == 1) && !enabled){
			if (!game.hero.enabled && !overlapsAttackbox (game.hero)){		
				game.hero.enabled = true;
				enabled = true;
				if(game.hero.pose != 2 && game.hero.pose != 15)
					game.hero.setPose (4);
			}
		}
		else if (mode == 15){
			posX += velocityX;
			posY += velocityY;

			// While the hero rides, meaning both are disabled and overlapping, the hero and camera
			// move with the platform. A tile of 1 undoes the hero's x step, and frames 0 and 2 bob
			// the hero by 2 pixels.
			if(!enabled && !game.hero.enabled){
				if (!overlapsAttackbox (game.hero)){
					game.hero.enabled = true;
					enabled = true;
					if(velocityX == 0){
						posX = spawnX;
						posY = spawnY;
						((Monster)game.entities.elementAt (mode2)).active = true;
					}
					if(game.hero.pose == 0 || game.hero.pose == 1)
						game.hero.setPose (4);
				}else{
					game.hero.posX += velocityX;
					game.hero.posY += velocityY;
					GameScreen.cameraX += velocityX;
					GameScreen.cameraY += velocityY;
					if(game.worldMap.tiles[game.hero.posY / 16][game.hero.posX / 16] == 1){
						game.hero.posX -= velocityX;
					}
					if(frame == 0) game.hero.posY -=2;
					else if(frame == 2) game.hero.posY +=2;
				}
			}
			// Tile 7 stops the platform; an enabled one returns to spawn and reactivates the
			// entity at index mode2.
			if(game.worldMap.tiles[posY / 16][posX / 16] == 7){
				velocityX = velocityY = 0;
				if(enabled){
					posX = spawnX;
					posY = spawnY;
					((Monster)game.entities.elementAt (mode2)).active = true;					
				}
			}

		}else if (mode != 15 && pose != 27){
			if (pose == 30){
				if (overlapsAttackbox (game.hero)){
					setPose(30);
				}
				for (int i = 0; i < game.entities.size (); i++){
					if (!overlapsAttackbox ((Actor)game.entities.elementAt (i)))
						continue;
					if(((Actor)game.entities.elementAt (i)).mode != 27)
						setPose(30);
				}
			}else{
				if(pose == 24 && !enabled && !game.hero.enabled && !overlapsAttackbox (game.hero)){
					game.hero.enabled = true;
					enabled = true;
				}
			}

		}
		if (looped){
			if (mode == 19){
				if (pose == 1){
					mode2 = 99;
				}
			}
			else if(mode == 11 && pose == 1){
				setPose(0);
			}
		}
	}

	public final void render(Graphics g) {
		if(active)
			super.render(g);	
	}

	public boolean active;
	public byte    mode2;
	public byte    aiState;
	public byte    velocityX;
	public byte    velocityY;
	public int     timer = 0;
	public int     spawnX;
	public int     spawnY;

}
