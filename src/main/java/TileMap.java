import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	public boolean showGrid; // Grid debug overlay
	public int exitDirection; // Exit touched: 0 the next area, 1 the previous one
	public int spriteSet; // Sprite sheet index
	public int spriteIndex; // Current frame/tile type
	public int mapHeight; // Map height in pixels
	public int mapWidth; // Map width in pixels
	public byte tiles[][]; // Collision tile array
	public int scrollLimits[][];
	public int arrowXs[][]; // Exit arrows of each area by x; the one at 20 points back
	public GameScreen game;
	public int arrowSet;


	public TileMap(int spriteSet)
	{
		this.showGrid = false;
		this.exitDirection = 0;
		this.mapWidth = 0;
		this.mapHeight = 0;
		// scrollLimits is indexed by location and level, in tiles; shifting left by 4 turns them
		// into pixels.
		this.scrollLimits = new int[][]{ { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 } };
		this.arrowXs = new int[][]{
			{ 900 },
			{ 20, 900 },
			{ 20, 900 },
			{ 20, 1180 },
			{ 20, 1180 },
			{ 20 },
			{ 20, 1140 },
			{ 20, 1140 },
			{ 20, 1140 },
			{ 20, 1140 },
			{20},
			{20, 1140},
			{20, 1140},
			{ 20, 1140 },
			{ 20, 1140 },
			{ 20 }
		};
		// arrowSet picks the row of arrowXs that draw uses.
		this.arrowSet = 0;
		this.spriteSet = spriteSet;
	}


	// Load current map, reset camera and place the hero
	public final void loadCurrentMap()
	{
		// Read tile data
		ResourceReader reader = new ResourceReader();
		reader.open("/mapData" + game.currentLocation);
		this.tiles = reader.getBytes(game.locationLevel);

		// Calculate map dimensions
		this.mapHeight = this.tiles.length << 4;
		this.mapWidth = this.tiles[0].length << 4;

		// Set initial camera position
		if((this.scrollLimits[game.currentLocation][game.locationLevel] << 4) > this.mapHeight - GameScreen.screenHeight)
		{
			GameScreen.cameraY = this.mapHeight - GameScreen.screenHeight;
		}
		else if((this.scrollLimits[game.currentLocation][game.locationLevel] << 4) <= GameScreen.screenHeight)
		{
			GameScreen.cameraY = 0;
		}
		else
		{
			GameScreen.cameraY = this.scrollLimits[game.currentLocation][game.locationLevel] << 4;
		}

		// The hero is placed before centering so the camera follows the new position.
		game.hero.posX = 50;
		game.hero.posY = 255;

		game.hero.setFacing(1);
		game.focusActor = game.hero;
		game.centerCamera(game.hero);
	}


	// Load specific map & position camera dynamically
	public final void loadMap(int mapId, int stage)
	{
		// Read tile data
		ResourceReader reader = new ResourceReader();
		// Unlike loadCurrentMap, this leaves the hero where it is.
		reader.open("/mapData" + mapId);
		this.tiles = reader.getBytes(stage);
		
		// Calculate map dimensions
		this.mapHeight = this.tiles.length << 4;
		this.mapWidth = this.tiles[0].length << 4;
		
		// Set initial camera position
		if((this.scrollLimits[mapId][stage] << 4) > this.mapHeight - GameScreen.screenHeight)
		{
			GameScreen.cameraY = this.mapHeight - GameScreen.screenHeight;
		}
		else if((this.scrollLimits[mapId][stage] << 4) <= GameScreen.screenHeight)
		{
			GameScreen.cameraY = 0;
		}
		else
		{
			GameScreen.cameraY = this.scrollLimits[mapId][stage] << 4;
		}
	}


	// Draw background, sprite, platform markers & optional grid
	public final void draw(Graphics g)
	{
		// Set rendering area
		g.setClip(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		// Draw static background
		GameScreen.drawTiledBackground(g, game.backgroundImage, GameScreen.cameraY, 2, Graphics.TOP | Graphics.LEFT);
		
		// Draw current sprite frame
		game.spriteCache[this.spriteSet].drawFrame(-GameScreen.cameraX + game.shakeOffsetX,
				(GameScreen.screenHeight - GameScreen.cameraY - 48) +
				(this.scrollLimits[game.currentLocation][game.locationLevel] << 4) + game.shakeOffsetY,
				this.spriteIndex, 0, g);

		// Draw platform markers if visible
		if(game.gameState != 20)
		{
			// Arrows are hidden in game state 20.
			for(int i = 0; i < this.arrowXs[this.arrowSet].length; i++)
			{
				// The arrow at x 20 is drawn with transform 2, Sprite.TRANS_MIRROR, so it points
				// the other way; all arrows sit at y 220.
				if(this.arrowXs[this.arrowSet][i] != 20)
				{
					g.drawImage(game.arrowImage, -GameScreen.cameraX + this.arrowXs[this.arrowSet][i], 220, 0);
				}
				else
				{
					g.drawRegion(game.arrowImage, 0, 0, 17, 14, 2, -GameScreen.cameraX + this.arrowXs[this.arrowSet][i], 220, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		// Skip grid if disabled
		if(!this.showGrid)
		{
			return;
		}
		
		// Calculate drawing bounds
		int startY;
				
		// Bounds are clamped to the tile array; endY and endX are exclusive.
		if((startY = GameScreen.cameraY / 16) <= 0)
		{
			startY = 0;
		}
		
		
		int endY;
						
		if((endY = (GameScreen.cameraY + GameScreen.screenHeight) / 16) >= this.tiles.length)
		{
			endY = this.tiles.length;
		}
		
		int startX;
				
		if((startX = GameScreen.cameraX / 16) <= 0)
		{
			startX = 0;
		}
				
				
		int endX;
						
		if((endX = (GameScreen.cameraX + GameScreen.screenWidth) / 16) >= this.tiles[0].length)
		{
			endX = this.tiles[0].length;
		}
		
		// Render tile grid
		for(int y = startY; y < endY; y++)
		{
			for(int x = startX; x < endX; x++)
			{
				// Tile 0 is outlined in blue, 1 filled blue, 2 cyan, anything else white.
				if(this.tiles[y][x] == 0)
				{
					g.setColor(0xff);
					// Shift binds looser than minus, so this is (x - startX) * 16, offset by the
					// camera's position within a tile.
					g.drawRect((x - startX << 4) - GameScreen.cameraX % 16, (y - startY << 4) - GameScreen.cameraY % 16, 16, 16);
				}
				else if(this.tiles[y][x] == 1)
				{
					g.setColor(0xff);
					g.fillRect((x - startX << 4) - GameScreen.cameraX % 16, (y - startY << 4) - GameScreen.cameraY % 16, 16, 16);
				}
				else if(this.tiles[y][x] == 2)
				{
					g.setColor(0xffff);
					g.fillRect((x - startX << 4) - GameScreen.cameraX % 16, (y - startY << 4) - GameScreen.cameraY % 16, 16, 16);
				}
				else
				{
					g.setColor(0xffffff);
					g.fillRect((x - startX << 4) - GameScreen.cameraX % 16, (y - startY << 4) - GameScreen.cameraY % 16, 16, 16);
				}
			}
		}
	}


	// Unload map data
	public final void unload()
	{
		// Anything reading tiles fails until a map is loaded again.
		this.tiles = null;
	}
}
