/**
 * Fills a rectangle of the map with one tile code.
 */
class RegionFiller
{
	public static int counter = 0;

	public int seedX;

	public int seedY;

	public int seedSize;

	public int minX;

	public int minY;

	public int maxX;

	public int maxY;

	public int tileCode;

	public GameCanvas game;

	boolean filled = false;

	public RegionFiller(GameCanvas game, int seedX, int seedY,
			int seedSize)
	{
		this.seedX = seedX;
		this.seedY = seedY;
		this.seedSize = seedSize;
		this.game = game;
	}

	public void fillRegion()
	{
		if (filled)
		{
			return;
		}

		// minX to maxX and minY to maxY are inclusive.
		for (int row = this.minY; row < this.maxY + 1; ++row)
		{
			for (int col = this.minX; col < this.maxX + 1; ++col)
			{
				this.game.tileMap.setTile(col,
						row,
						this.tileCode - 2);
				this.game.redrawNeeded = true;
				// Writes the same value as the layer, so drawing and collision agree. tileCode 5
				// stores 3.
				this.game.tileData[col + row
						* this.game.mapWidth] = (byte) (this.tileCode
								- 2);
			}
		}
	}
}
