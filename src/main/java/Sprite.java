/*
 * Draws one frame of a sprite sheet at a position and tests hit-box overlap between sprites.
 * Frames are numbered row by row across the sheet. The hit box is a rectangle offset from the
 * position and set by setBounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	int frame;

	int x;

	int y;

	int frameWidth;

	int frameHeight;

	int columns;

	int rows;

	boolean visible = true;

	public Image image;

	public int boundsX;

	public int boundsY;

	public int boundsWidth;

	public int boundsHeight;

	boolean[] flags;

	byte[][] mapData;

	short[][] cellData;

	int frameCount;

	int speed;

	int frameTimer;

	public Sprite(Image image, int frameWidth, int frameHeight)
	{
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.columns = image.getWidth() / frameWidth;
		this.rows = image.getHeight() / frameHeight;
		this.boundsX = 0;
		this.boundsY = 0;
		this.boundsWidth = frameWidth;
		this.boundsHeight = frameHeight;
	}

	/**
	 * Shares the source's image and arrays; position, frame and hit box start at zero, so
	 * setBounds is needed for a real hit box.
	 */
	public Sprite(Sprite source)
	{
		this.image = source.image;
		this.frameWidth = source.frameWidth;
		this.frameHeight = source.frameHeight;
		this.columns = source.columns;
		this.rows = source.rows;
		this.flags = source.flags;
		this.mapData = source.mapData;
		this.cellData = source.cellData;
	}

	public void setFrame(int frame)
	{
			this.frame = frame;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	/**
	 * Uses strict comparisons, so boxes that only touch at an edge do not overlap; contains uses
	 * inclusive edges instead, accepting a point on the far edge.
	 */
	public boolean overlaps(Sprite other)
	{
		return other.getX() + other.boundsX + other.boundsWidth
				> this.x + this.boundsX
				&& this.x + this.boundsX + this.boundsWidth > other.getX()
						+ other.boundsX
				&& other.getY() + other.boundsY + other.boundsHeight
						> this.y + this.boundsY
				&& this.y + this.boundsY + this.boundsHeight > other.getY()
						+ other.boundsY;
	}

	public boolean contains(int px, int py)
	{
		return px >= this.x + this.boundsX
				&& px <= this.x + this.boundsX + this.boundsWidth
				&& py >= this.y + this.boundsY
				&& py <= this.y + this.boundsY + this.boundsHeight;
	}

	public int getX()
	{
		return this.x;
	}

	public int getY()
	{
		return this.y;
	}

	public void setBounds(int bx, int by, int w, int h)
	{
		this.boundsX = bx;
		this.boundsY = by;
		this.boundsWidth = w;
		this.boundsHeight = h;
	}

	public void paint(Graphics graphics)
	{
		this.paintAt(graphics, 0, 0);
	}

	/**
	 * Frame 6 in a sheet 4 columns wide is column 2, row 1, so the image is drawn 2 frame widths
	 * left and 1 frame height up; the caller's clip is restored afterwards.
	 */
	public void paintAt(Graphics graphics, int dx, int dy)
	{
		if (this.visible)
		{
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// clip to one frame and shift the strip so that frame shows
			graphics.setClip(this.x + dx,
					this.y + dy,
					this.frameWidth,
					this.frameHeight);
			graphics.drawImage(this.image,
					this.x + dx - this.frame % this.columns
							* this.frameWidth,
					this.y + dy - this.frame / this.columns
							* this.frameHeight,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
