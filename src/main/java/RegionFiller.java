/**
 * Overwrites the inclusive tile rectangle minX..maxX by minY..maxY with tileCode - 2, in both the
 * drawn tileMap and game.tileData, and flags a redraw; minX 2 to maxX 4 covers three columns. It
 * returns at once while filled is true.
 */
class RegionFiller
{
	public static int counter = 0;

	public int id;

	public int tileCol;

	public int tileRow;

	public int minX;

	public int minY;

	public int maxX;

	public int maxY;

	public int tileCode;

	public GameCanvas game;

	boolean filled = false;

	public RegionFiller(GameCanvas game, int id, int tileCol, int tileRow)
	{
		this.id = id;
		this.tileCol = tileCol;
		this.tileRow = tileRow;
		this.game = game;
	}

	public void fillRegion()
	{
		if (filled)
		{
			return;
		}

		for (int row = this.minY; row < this.maxY + 1; ++row)
		{
			for (int col = this.minX; col < this.maxX + 1; ++col)
			{
				this.game.tileMap.setTile(col,
						row,
						this.tileCode - 2);
				this.game.redrawNeeded = true;
				this.game.tileData[col + row
						* this.game.mapWidth] = (byte) (this.tileCode
								- 2);
			}
		}
	}
}
