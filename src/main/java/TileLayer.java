/*
 * Draws a grid of tile numbers from one tile sheet, covering only the cells inside the view size.
 * The tiles array is row-major with mapWidth cells per row, and setTile changes cells in place.
 * The constructor allocates an empty grid when passed null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer
{
	int offsetX;

	int offsetY;

	int tileW;

	int tileH;

	int tilesPerRow;

	int tilesPerColumn;

	boolean enabled;

	public Image image;

	int mapWidth;

	int mapRows;

	byte[] tiles;

	int viewWidth;

	int viewHeight;

	public TileLayer(int mapWidth, int mapRows, Image image,
			int tileW, int tileH, byte[] tiles, int viewWidth,
			int viewHeight)
	{
		this.enabled = true;
		this.image = image;
		this.tileW = tileW;
		this.tileH = tileH;
		this.tilesPerRow = image.getWidth() / tileW;
		this.tilesPerColumn = image.getHeight() / tileH;
		this.mapWidth = mapWidth;
		this.mapRows = mapRows;
		if (tiles == null)
		{
			tiles = new byte[mapRows * this.mapWidth];
		}

		this.tiles = tiles;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public int getOffsetX()
	{
		return this.offsetX;
	}

	public int getOffsetY()
	{
		return this.offsetY;
	}

	public void setTile(int col, int row, int tile)
	{
		this.tiles[row * this.mapWidth + col] = (byte) tile;
	}

	public int getMapWidth()
	{
		return this.mapWidth;
	}

	public int getPixelWidth()
	{
		return this.tileW * this.mapWidth;
	}

	public int getPixelHeight()
	{
		return this.tileH * this.mapRows;
	}

	public void paint(Graphics graphics)
	{
		this.paintAt(graphics, 0, 0);
	}

	public void paintAt(Graphics graphics, int drawX, int drawY)
	{
		try{
		int viewW = this.viewWidth;
		int viewH = this.viewHeight;
		// drawX and drawY give where the map's top-left lands; with drawX -35 and tileW 16,
		// firstCol is 2 and tileX is -3, because Java's % keeps the dividend's sign, so column 2
		// starts 3 pixels off-screen.
		drawX += this.offsetX;
		drawY += this.offsetY;
		int firstCol = -drawX / this.tileW;
		int row = -drawY / this.tileH;
		int tileX = drawX % this.tileW;
		int startY = drawY % this.tileH;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();


			int tileY = startY;

			while(tileY < viewH && row < this.mapRows)
			{
				// Rows and columns before the map edge, as a positive drawX produces, are skipped
				// but still advance the drawing position.
				if(row >= 0)
				{
					int col = firstCol;

					tileX = drawX % this.tileW;
					while(tileX < viewW && col < this.mapWidth)
					{
						if(col >= 0)
						{
							// stored tile numbers are 1-based, 0 means empty
							int tile = (this.tiles[row * this.mapWidth + col]
																	& 255) - 1;
							if (tile != -1)
							{
								// Clips to one cell and shifts the sheet so the wanted tile lands
								// in it.
								graphics.setClip(tileX,
										tileY,
										this.tileW,
										this.tileH);
								graphics.drawImage(this.image,
										tileX - tile % this.tilesPerRow * this.tileW,
										tileY - tile / this.tilesPerRow * this.tileH,
										Graphics.TOP | Graphics.LEFT);
							}
						}

						tileX += this.tileW;
						col++;

					}
				}

				tileY += this.tileH;
				row++;
			}

			// Restores the caller's clip after the per-cell clipping.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		catch (Exception e)
		{
		}
	}
}
