/*
 * Models every enemy and enemy shot as one class whose per-kind data sits in static tables indexed
 * by type. loadAll fills the image and frame tables once. The constructor places an object on its
 * tile. place() scans the shared tile map for patrol or flight bounds and attaches a Sprite to the
 * game's active layer. update() then runs each tick to move, shoot, collide and animate, and
 * shooters add the shots they create to game.monsters.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Monster
{
	public int type;

	public int x;

	public int y;

	public int tileCol;

	public int tileRow;

	/**
	 * 0 and 1 mean alive and facing left or right, equal to direction while alive; 2 (dying) and 3
	 * (stomped) are set by changeState and end in deactivate once their frames run out.
	 */
	public int animState;

	GameCanvas game;

	boolean visible = false;

	/**
	 * Pixel x limits set by place(): a walker turns when it passes one, a shot ends when it passes
	 * one.
	 */
	int leftBound;

	int rightBound;

	/**
	 * Ground y that a hopping type 8 returns to; jumpSpeed is its vertical speed and is zero while
	 * it stands.
	 */
	int startY;

	int jumpSpeed;

	int direction;

	/**
	 * Next frame to show; update() steps it from startFrames to endFrames of the current
	 * animState.
	 */
	int imageIndex;

	int hitPoints;

	Sprite sprite;

	/**
	 * Per-tick steps of the flying type 1, cast to byte from multiples of game.scale.
	 */
	byte	dx;

	byte	dy;

	/**
	 * Pixels beyond each screen edge within which a monster's centre still counts as on view.
	 */
	static final int	VIEW_MARGIN	= 20;

	static final int	DANGER_Y	= 30;

	static final int	STATE_ACTIVE	= 0;

	static final int	STATE_HIT	= 1;

	static final int	STATE_DEAD	= 2;

	static final int	SPIKE_TYPE	= 3;

	static final int	BULLET_TYPE	= 5;

	static final int	ALT_BULLET_TYPE	= 6;

	static final int	SHOOTER_TYPE	= 7;

	static final int MAX_KINDS   = 10;

	/**
	 * Per kind and per animState, the first and last frame numbers, plus each kind's hit box as x,
	 * y, width, height; filled by loadAll.
	 */
	static byte[][]	startFrames;

	static byte[][]	endFrames;

	static byte[][]	hitBoxes;

	/**
	 * Contact costs one point per overlapping update; a thrown weapon costs weaponDamage points.
	 */
	static final int[] INITIAL_HIT_POINTS = { 4, 4, 8, 16, 10000, 1, 2, 100,
				200, 500 };

	/**
	 * Added to the score by changeState on every call, whatever state it is given.
	 */
	static final int[] KILL_SCORES =
			{ 25, 50, 50, 50, 100, 10, 50, 5000, 10000, 20000 };

	static Image[] images;

	int cooldown = 0;

	/**
	 * Shots first advance their frame on the second update.
	 */
	int frameTicks = 0;

	/**
	 * Centre of the monster in screen pixels, recomputed by updateVisibility.
	 */
	int screenX;

	int screenY;

	static byte[] widths;

	static byte[] heights;

	static byte[] spriteOffsets;

	static byte[] damages;

	public Monster()
	{
	}

	/**
	 * Converts tile coordinates to pixels and bottom-aligns the sprite with the tile: tileH 16,
	 * height 24 and row 5 give y = 80 - 24 + 16 = 72, so the feet sit at 96, the bottom of row 5.
	 * Needs loadAll first, and place() before update().
	 */
	public Monster(GameCanvas game, int type, int col, int row)
	{
		try
		{
			this.game = game;
			this.type = type;
			this.tileCol = col;
			this.tileRow = row;
			this.x = col * game.tileW;
			this.y = row * game.tileH - heights[type] + game.tileH;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets movement bounds, facing, first frame, sprite and hit points; tile values 1 to 39 count
	 * as solid throughout. A shot must have direction set before this call, since only that side
	 * is scanned.
	 */
	public void place()
	{
		if (this.type != BULLET_TYPE && this.type != ALT_BULLET_TYPE)
		{
			this.visible = false;
			int col;

			// walk left while there is ground below and no wall beside
			for (col = this.tileCol; this.game.tileData[col
					+ (this.tileRow + 1)
							* this.game.mapWidth] >= 1
					&& this.game.tileData[col
							+ (this.tileRow + 1)
									* this.game.mapWidth] <= 39
					&& (this.game.tileData[col - 1
							+ this.tileRow * this.game.mapWidth] < 1
							|| this.game.tileData[col - 1
									+ this.tileRow
											* this.game.mapWidth] > 39); --col)
			{
			}

			// The scan stops on the first column lacking ground or facing a wall, so the bound is
			// the left edge of the column after it: col 2, tileW 16 gives 48.
			this.leftBound = (col + 1) * this.game.tileW;

			// walk right the same way
			for (col = this.tileCol; this.game.tileData[col
					+ (this.tileRow + 1)
							* this.game.mapWidth] >= 1
					&& this.game.tileData[col
							+ (this.tileRow + 1)
									* this.game.mapWidth] <= 39
					&& (this.game.tileData[col + 1
							+ this.tileRow * this.game.mapWidth] < 1
							|| this.game.tileData[col + 1
									+ this.tileRow
											* this.game.mapWidth] > 39); ++col)
			{
			}

			// Keeps the sprite's right edge left of the column where the scan stopped: col 9,
			// tileW 16, width 20 gives 144 - 1 - 20 = 123, right edge at 143.
			this.rightBound = col * this.game.tileW - 1 - widths[this.type];
			// Starts by walking toward the player.
			if (this.game.playerX < this.x)
			{
				this.direction = 0;
			}
			else
			{
				this.direction = 1;
			}
		}
		else
		{
			// Shots scan their own row from their tile until a solid tile or getWidth()/tileW
			// steps.
			int start = this.tileRow * this.game.mapWidth + this.tileCol;
			int step;
			// a shot flies until the first solid tile, at most one screen wide
			if (this.direction == 1)
			{
				for (step = 0; step < this.game.getWidth() / this.game.tileW
						&& (this.game.tileData[start
									+ step] < 1
										|| this.game.tileData[start
												+ step] > 39); ++step)
				{
				}

				// tileCol 10, step 6, tileW 16, width 8 give 256 - 1 - 8 = 247, so the right edge
				// stops one pixel before the blocking tile.
				this.rightBound = (step + this.tileCol) * this.game.tileW - 1
						- widths[this.type];
				this.rightBound = Math.min(this.rightBound, this.game.mapCols);
			}
			else
			{
				for (step = 0; step < this.game.getWidth() / this.game.tileW
						&& (this.game.tileData[start
									- step] < 1
										|| this.game.tileData[start
												- step] > 39); ++step)
				{
				}

				// the right edge of the tile the scan stopped on; a right shot stops at its left edge
				this.leftBound = (-step + this.tileCol + 1) * this.game.tileW;
				this.leftBound = Math.max(this.leftBound, 0);
			}
		}

		this.animState = this.direction;
		this.imageIndex = startFrames[this.type][this.animState];

		try
		{
			this.sprite = new Sprite(images[this.type],
					widths[this.type],
					heights[this.type]);
		}
		catch (Exception e)
		{
		}

		// Starts hidden; updateVisibility shows it once its centre comes into view.
		this.sprite.setVisible(false);
		this.sprite.setFrame(this.imageIndex);
		this.sprite.setPosition(this.x, this.y);
		this.sprite.setBounds(hitBoxes[this.type][0],
				hitBoxes[this.type][1],
				hitBoxes[this.type][2],
				hitBoxes[this.type][3]);
		this.game.addToLayer(this.game.activeLayer, this.sprite);
		this.startY = this.y;
		this.jumpSpeed = 0;
		this.hitPoints = INITIAL_HIT_POINTS[this.type];
		this.visible = false;
	}

	private void turnRight()
	{
		this.direction = 1;
		this.animState = 1;
		this.imageIndex = startFrames[this.type][this.animState];
	}

	private void turnLeft()
	{
		this.direction = 0;
		this.animState = 0;
		this.imageIndex = startFrames[this.type][this.animState];
	}

	public boolean update()
	{
		// Off-view monsters are frozen: movement, collisions and animation run only while visible,
		// but visibility is rechecked every call.
		if(visible)
		{
			// Only living monsters move, shoot and collide; dying ones just play their frames.
			if (this.animState <= 1)
			{
				// Types 3, 7 and 9 turn toward the player when their vertical span overlaps the
				// player's, from playerY - spriteHeight to playerY; the bound check stops a turn
				// that would head past an edge already reached.
				if ((this.type == 3 || this.type == 7 || this.type == 9)
						&& this.y
								+ heights[this.type] > this.game.playerY
										- this.game.spriteHeight
						&& this.y < this.game.playerY)
				{
					if (this.game.playerX > this.x)
					{
						if (this.direction != 1 && this.x < this.rightBound)
						{
							this.turnRight();
						}
					}
					else if (this.direction != 0 && this.x > this.leftBound)
					{
						this.turnLeft();
					}
				}

				// Types 0, 1 and 3 to 6 take this branch, with only 1, 5 and 6 moving here; type 2
				// and types 7 to 9 take the shooting branch.
				if (this.type != 2 && this.type < 7)
				{
					if (this.type == 1)
					{
						// flying monster homes in on the player
						if (this.game.playerX < this.x)
						{
							// Steps scale pixels per axis toward the player's top, then zeroes any
							// axis that would leave the map.
							this.dx = (byte) (-1 * this.game.scale);
						}
						else
						{
							this.dx = (byte) this.game.scale;
						}

						if (this.game.playerY
								- this.game.spriteHeight < this.y)
						{
							this.dy = (byte) (-1 * this.game.scale);
						}
						else
						{
							this.dy = (byte) this.game.scale;
						}

						if (this.y + this.dy < 0)
						{
							this.dy = 0;
						}

						if (this.y + this.dy
								+ heights[this.type] > this.game.mapRows)
						{
							this.dy = 0;
						}

						if (this.x + this.dx < 0)
						{
							this.dx = 0;
						}

						if (this.x + this.dx
								+ widths[this.type] > this.game.mapCols)
						{
							this.dx = 0;
						}

						// Checks each tile the sprite would cover, height/tileH+1 rows by
						// width/tileW+1 columns; one solid tile cancels the whole move, and the
						// zeroed steps end the outer loop after break ends the inner one.
						int rowOffset = (this.y + this.dy) / this.game.tileH
								* this.game.mapCols;

						// stop on any solid tile under the new position
						for (int row = 0;
								row < heights[this.type] / this.game.tileH + 1
										&& (this.dx != 0 || this.dy != 0);
								++row)
						{
							int tileIndex = (this.x + this.dx + rowOffset + row
									* this.game.mapCols)
									/ this.game.tileW;

							for (int col = 0;
									col < widths[this.type]
											/ this.game.tileW + 1;
									++col)
							{
								if ( this.game.tileData[tileIndex + col] >= 1
										&& this.game.tileData[tileIndex + col] <= 39)
								{
									this.dx = 0;
									this.dy = 0;
									break;
								}
							}
						}

						this.x += this.dx;
						this.y += this.dy;
					}
					else if (this.type == BULLET_TYPE || this.type == ALT_BULLET_TYPE)
					{
						// Shots move 4*scale pixels per update and end through changeState(2) once
						// past their bound.
						if (this.direction == 0)
						{
							this.x -= 4 * this.game.scale;
							if (this.x < this.leftBound)
							{
								this.changeState(2);
							}
						}
						else
						{
							this.x += 4 * this.game.scale;
							if (this.x > this.rightBound)
							{
								this.changeState(2);
							}
						}
					}
				}
				else if (this.cooldown == 0)
				{
					// shoot when the player is close and in front
					if (this.y
							+ heights[this.type] > this.game.playerY
									- this.game.spriteHeight
							&& this.y < this.game.playerY
							&& Math.abs(this.game.playerX
									- this.x) < 10 * this.game.tileW
							&& (this.game.playerX < this.x
									&& this.direction == 0
									|| this.game.playerX > this.x
											&& this.direction == 1))
					{
						// Shots leave from the facing edge; a right shot is shifted left by
						// game.weaponWidths[0] so it starts inside the shooter.
						int shotX;
						if (this.direction == 0)
						{
							shotX = this.x;
						}
						else
						{
							shotX = this.x + widths[this.type]
									- this.game.weaponWidths[0];
						}

						// Subtraction binds tighter than >>, so this centres the bullet
						// vertically: height 32 and bullet height 8 give y + 12.
						int shotY = this.y
								+ (heights[this.type] - heights[BULLET_TYPE]
										>> 1);

						// Type 9 sometimes fires low, 2 pixels above its bottom, depending on
						// GameMidlet.nextRandom.
						if (this.type == 9
								&& GameMidlet.nextRandom(2) == 1)
						{
							shotY = this.y + heights[this.type] - 2
									- heights[BULLET_TYPE];
						}

						// Built from tile coordinates, so the shot's x snaps to its tile column's
						// left edge and its y is bottom-aligned in the tile row.
						Monster shot;
						if (this.type == 8)
						{
							shot = new Monster(this.game,
									ALT_BULLET_TYPE,
									shotX / this.game.tileW,
									shotY / this.game.tileH);
						}
						else
						{
							shot = new Monster(this.game,
									BULLET_TYPE,
									shotX / this.game.tileW,
									shotY / this.game.tileH);
						}

						// direction must precede place(); show() makes the shot visible at once
						// instead of waiting for updateVisibility.
						shot.direction = this.direction;
						shot.place();
						shot.show();
						this.game.monsters.addElement(shot);
						// Type 7 reloads in 15 updates, types 8 and 9 in 10, the rest in 25.
						this.cooldown = 25;
						if (this.type == 7)
						{
							this.cooldown = 15;
						}

						if (this.type >= 8)
						{
							this.cooldown = 10;
						}
					}
				}
				else
				{
					// Counts down one per update, so a cooldown of 25 allows at most one shot
					// every 26 updates.
					--this.cooldown;
				}

				// Type 8 hops: with scale 1 the speed runs -9, -7, ... 9, 11, lifting it 25 pixels
				// at the peak and snapping back to startY on the first step below it. The speed
				// stays an odd multiple of scale, so it is never zero mid-jump.
				if (this.type == 8)
				{
					if (this.jumpSpeed != 0)
					{
						this.y += this.jumpSpeed;
						this.jumpSpeed += 2 * this.game.scale;
						if (this.y > this.startY)
						{
							this.jumpSpeed = 0;
							this.y = this.startY;
						}
					}
					else if (GameMidlet.nextRandom(5) == 1)
					{
						this.jumpSpeed = -9 * this.game.scale;
						this.cooldown = 5;
					}
				}

				// Walkers, including the type 2, 7 and 9 shooters, patrol scale pixels per update
				// and turn at leftBound and rightBound.
				if (this.type != BULLET_TYPE && this.type != ALT_BULLET_TYPE && this.type != 8)
				{
					if (this.direction == 0)
					{
						this.x -= this.game.scale;
						if (this.x < this.leftBound)
						{
							this.turnRight();
						}
					}
					else
					{
						this.x += this.game.scale;
						if (this.x > this.rightBound)
						{
							this.turnLeft();
						}
					}
				}

				// A stomp needs a kind damage below 30, a falling player (speedY > 0) and the
				// player's y before this step, playerY - speedY, at or above the top of the hit
				// box.
				if (this.sprite.overlaps(this.game.playerSprite))
				{
					// a falling player landing on top stomps the monster
					if (damages[this.type] < 30
							&& this.game.playerY
									- this.game.speedY <= this.y
											+ hitBoxes[this.type][1]
							&& this.game.speedY > 0)
					{
						this.changeState(3);
					}
					else
					{
						// Any other contact repeats every overlapping update: type 0, with 4 hit
						// points, dies after 4 such updates.
						this.game.damage(damages[this.type]);
						--this.hitPoints;
						if (this.hitPoints <= 0)
						{
							this.changeState(2);
						}
					}
				}

				if (this.game.thrownSprite != null
						&& this.sprite.overlaps(this.game.thrownSprite))
				{
					this.hitPoints -= this.game.weaponDamage;
					if (this.hitPoints <= 0)
					{
						this.changeState(2);
					}

					// The thrown weapon is removed whether or not the monster dies.
					this.game.releaseThrown();
				}
			}

			this.sprite.setPosition(this.x, this.y);


			// Walk cycles loop to their first frame; once death frames run out the sprite leaves
			// the layer and update() returns false, and the end of type 8 also sets
			// game.levelEndRequest.
			if (this.imageIndex > endFrames[this.type][this.animState])
			{
				if (this.animState <= 1)
				{
					this.imageIndex = startFrames[this.type][this.animState];
				}

				if (this.animState >= 2)
				{
					if (this.type == 8)
					{
						this.game.levelEndRequest = true;
					}

					this.deactivate();
					return false;
				}
			}

			this.imageIndex = Math.max(0, this.imageIndex);
			this.sprite.setFrame(this.imageIndex);
			// Shots advance a frame only on even ticks, half the rate of other kinds.
			++this.frameTicks;
			if (this.type != BULLET_TYPE && this.type != ALT_BULLET_TYPE
					|| this.frameTicks % 2 == 0)
			{
				++this.imageIndex;
			}

		}
		this.updateVisibility();

		// Only type 5 shots report false when out of view; type 6 shots keep returning true.
		if (this.type == BULLET_TYPE && !this.visible)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Adds the kind's score and redraws it, then starts the given state's frames; shots are
	 * removed at once, while other kinds stay on the layer to play their death frames.
	 */
	public void changeState(int state)
	{
		this.game.scoreValue += KILL_SCORES[this.type];
		this.game.drawScore();
		this.animState = state;
		this.imageIndex = startFrames[this.type][this.animState];
		if (this.type != BULLET_TYPE && this.type != ALT_BULLET_TYPE)
		{
			this.game.preloadSafe(163);
		}
		else
		{
			this.deactivate();
		}
	}

	/**
	 * Hides the sprite and takes it off the active layer.
	 */
	public void deactivate()
	{
		this.visible = false;
		this.sprite.setVisible(false);
		this.game.removeFromLayer(this.game.activeLayer,
				this.sprite);
	}

	private void show()
	{
		this.visible = true;
		this.sprite.setPosition(this.x, this.y);
		this.sprite.setVisible(true);
	}

	/**
	 * Tests the sprite centre against the screen grown by VIEW_MARGIN on each side; with a screen
	 * width of 240 the centre must lie strictly between -20 and 260. cameraX and cameraY are added
	 * to map coordinates to give screen positions.
	 */
	private void updateVisibility()
	{
		this.screenX = this.x + this.game.cameraX
				+ (widths[this.type] >> 1);
		this.screenY = this.y + this.game.cameraY
				+ (heights[this.type] >> 1);
		if (this.screenX > -VIEW_MARGIN
				&& this.screenX < this.game.getWidth() + VIEW_MARGIN
				&& this.screenY > -VIEW_MARGIN
				&& this.screenY < this.game.getHeight()
						+ VIEW_MARGIN)
		{
			if (!this.visible)
			{
				this.show();
			}
		}
		else if (this.visible)
		{
			this.visible = false;
			this.sprite.setVisible(false);
		}
	}

	/**
	 * Loads kinds 7 to 9 on demand, so index runs 0 to 2; loadAll loads only kinds 0 to 6.
	 */
	public static void loadImage(GameMidlet midlet, int index)
	{
		images[7 + index] = midlet.loadImage(211 + index);
	}

	/**
	 * Builds count rows of length bytes, filling each with one read call.
	 */
	private static byte[][] readTable(InputStream stream, int length, int count)
			throws IOException
	{
		byte[][] table = new byte[count][length];

		for (int i = 0; i < count; ++i)
		{
			stream.read(table[i]);
		}

		return table;
	}

	private static byte[] readBytes(InputStream stream, int length) throws IOException
	{
		byte[] data = new byte[length];
		stream.read(data);
		return data;
	}

	/**
	 * Must run before any Monster is built, since the constructor, place() and update() read these
	 * tables; progress goes 50, 55, ... 80 as the seven images load.
	 */
	public static void loadAll(GameMidlet midlet) throws Exception
	{
		images = new Image[MAX_KINDS];

		for (int i = 0; i < 7; ++i)
		{
			images[i] = midlet.loadImage(64 + i);
			midlet.lastGame.setProgress(50 + i * 5);
		}

		startFrames = new byte[MAX_KINDS][4];
		endFrames = new byte[MAX_KINDS][4];
		hitBoxes = new byte[MAX_KINDS][4];
		widths = new byte[MAX_KINDS];
		heights = new byte[MAX_KINDS];
		spriteOffsets = new byte[MAX_KINDS];
		damages = new byte[MAX_KINDS];

		// each kind has a 16-byte record
		for (int kind = 0; kind < MAX_KINDS; ++kind)
		{
			// Record bytes 0-3 are start frames per animState, 4-7 end frames, 8-11 the hit box;
			// 12-15 are width, height, spriteOffsets and damage, each fetched by
			// midlet.findOffset(kind*16 + byte).
			for (int slot = 0; slot < 4; ++slot)
			{
				startFrames[kind][slot] = (byte) midlet.findOffset(kind
						* 16 + slot);
				endFrames[kind][slot] = (byte) midlet.findOffset(kind
						* 16 + slot + 4);
				hitBoxes[kind][slot] = (byte) midlet.findOffset(kind
						* 16 + slot + 8);
			}

			widths[kind] = (byte) midlet.findOffset(kind * 16 + 12);
			heights[kind] = (byte) midlet.findOffset(kind * 16 + 13);
			spriteOffsets[kind] = (byte) midlet.findOffset(kind * 16 + 14);
			damages[kind] = (byte) midlet.findOffset(kind * 16 + 15);
		}
	}
}
