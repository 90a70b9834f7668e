/*
 * Checks the rules of play by stopping the game thread and calling updateGame(125) itself, so
 * results do not depend on timing. level() reaches a held canvas on a given stage. load() changes
 * level the way the exit does: it sets the stage, flags a reload, runs one frame that must leave
 * the level name waiting (screenState 2), then presses fire. step() writes a tile into the
 * player's row and stands on it for one frame, which is how items, hazards and exits are touched.
 * The tests set fields such as health, lives or immune directly and then assert on the state after
 * the frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of play, frame by frame: the test runs the game's frames itself. */
public class PlayRulesTest
{
	/**
	 * Level one comes from New game; higher stages are loaded on the same canvas.
	 */
	static GameCanvas level(int stage) throws Exception
	{
		GameCanvas g = Phone.hold(Phone.newGame(Phone.menu(Phone.start())));
		if (stage > 1)
			load(g, stage);
		return g;
	}

	/** Loads a level as the exit does, and starts it as fire does. */
	static void load(GameCanvas g, int stage)
	{
		g.stage = stage;
		g.levelReloadNeeded = true;
		// The reload happens inside updateGame, so one frame must run before the new level is
		// ready.
		Phone.frames(g, 1);
		assertEquals(2, g.screenState);
		Phone.press(g.store, Phone.FIRE);
	}

	/**
	 * Returns the first monster of that type in list order, or null if there is none.
	 */
	static Monster first(GameCanvas g, int type)
	{
		for (int i = 0; i < g.monsters.size(); i++)
			if (((Monster) g.monsters.elementAt(i)).type == type)
				return (Monster) g.monsters.elementAt(i);
		return null;
	}

	/** Puts a tile in the player's row and steps onto it for one frame. */
	static void step(GameCanvas g, int col, int tile)
	{
		// The tile goes in row 11 of the column, where stand() puts the player, so the frame
		// overlaps it.
		g.tileData[Phone.at(g, col)] = (byte) tile;
		Phone.stand(g, col);
		Phone.frames(g, 1);
	}

	@Test
	public void everyLevelLoadsWithItsExitAndTheBossesOnLevelsThreeSixAndNine() throws Exception
	{
		GameCanvas g = level(1);
		for (int stage = 1; stage <= 9; stage++)
		{
			if (stage > 1)
				load(g, stage);
			assertEquals(stage, g.currentLevel);
			assertEquals(g.store.getText(210 + stage), g.message);
			boolean exit = false;
			for (int i = 0; i < g.mapWidth * g.mapRows / g.tileH; i++)
				exit |= g.tileData[i] == 62;
			assertTrue("level " + stage + " has an exit", exit);
			// Stages 3, 6 and 9 expect boss types 7, 8 and 9; every other stage gets -1 and skips
			// the boss check.
			int boss = stage % 3 == 0 ? 6 + stage / 3 : -1;
			if (boss > 0)
			{
				assertNotNull(first(g, boss));
				assertNotNull(Monster.images[boss]);
			}
			assertTrue(g.monsters.size() > 0);
		}
	}

	@Test
	public void itemsDoWhatTheySay() throws Exception
	{
		GameCanvas g = level(1);
		// Tile 42 adds 20 health, so 50 becomes 70. From 90 the result is capped at 100. The tile
		// is cleared once taken.
		g.health = 50;
		step(g, 5, 42);
		assertEquals(70, g.health);
		assertEquals("an item is taken once", 0, g.tileData[Phone.at(g, 5)]);
		g.health = 90;
		step(g, 5, 42);
		assertEquals(100, g.health);

		// Tiles 43, 44 and 45 carry weapons 0, 1 and 2 with damage 4, 8 and 12.
		for (int weapon = 0; weapon < 3; weapon++)
		{
			step(g, 5, 43 + weapon);
			assertEquals(weapon, g.carriedType);
			assertEquals(4 + 4 * weapon, g.weaponDamage);
		}
		step(g, 5, 41);
		assertTrue(g.slowFallTicks > 70);
		step(g, 5, 46);
		assertEquals(1, g.powerLevel);
		step(g, 5, 47);
		assertTrue(g.speedBoost > 100);

		int score = g.scoreValue, lives = g.lives;
		// The first coin makes 49 and adds 10 points without a life; the second reaches 50 and
		// gives one.
		g.coinCount = 48;
		step(g, 5, 48);
		assertEquals(score + 10, g.scoreValue);
		assertEquals(lives, g.lives);
		step(g, 5, 48);
		assertEquals("every 50th coin gives a life", lives + 1, g.lives);

		// Two frames at column 13 make the nearby type-0 monster visible before tile 40 is
		// touched.
		Phone.stand(g, 13);
		Phone.frames(g, 2);
		Monster near = first(g, 0);
		assertTrue(near.visible);
		step(g, 13, 40);
		assertTrue("the stun item ends the visible monsters", near.animState >= 2);
	}

	@Test
	public void hazardsAndFallingOutOfTheMapKillEvenWithTheImmunityCheat() throws Exception
	{
		GameCanvas g = level(1);
		// Immunity is on, yet tile 49 still brings health to 0 and sets playerState 5.
		g.immune = true;
		step(g, 5, 49);
		assertEquals(0, g.health);
		assertEquals(5, g.playerState);

		// Reloading stage 1 brings back full health. Column 24 is a pit, so the player falls out
		// of the map within 20 frames.
		g.stage = 1;
		g.levelReloadNeeded = true;
		Phone.frames(g, 1);
		assertEquals(100, g.health);
		Phone.stand(g, 24);
		g.onGround = false;
		for (int i = 0; i < 20 && g.health > 0; i++)
			Phone.frames(g, 1);
		assertEquals("the pit ends in a fall out of the map", 0, g.health);
	}

	@Test
	public void theExitEndsTheLevelWithBonusAndExtraLivesAndAfterLevelNineTheGameIsMade() throws Exception
	{
		GameCanvas g = level(1);
		// The level-one exit adds 1 × 500 and sets stage 2; currentLevel follows only after the
		// next frame.
		step(g, 5, 62);
		assertEquals(2, g.stage);
		assertEquals(500, g.scoreValue);
		Phone.frames(g, 1);
		assertEquals(2, g.currentLevel);
		assertEquals(2, g.screenState);

		Phone.press(g.store, Phone.FIRE);
		int lives = g.lives;
		step(g, 5, 62);
		assertEquals("stage 3 gives a life", lives + 1, g.lives);

		load(g, 9);
		int score = g.scoreValue;
		step(g, 5, 62);
		// Worked score for the last exit: 9 × 500 = 4500 bonus plus 10000 for completion.
		// gameEnded with lives left marks a finished game rather than a lost one.
		assertEquals(score + 9 * 500 + 10000, g.scoreValue);
		assertTrue(g.gameEnded);
		assertTrue("YOU MADE IT, not GAME OVER", g.lives > 0);
	}

	@Test
	public void losingTheLastLifeEndsTheGame() throws Exception
	{
		GameCanvas g = level(1);
		g.lives = 1;
		g.damage(100);
		// The thread is held, so each poll runs a frame itself until the death sequence ends the
		// game.
		Phone.await(() -> {
			g.updateGame(125);
			return g.gameEnded;
		});
		assertEquals("GAME OVER", 0, g.lives);
		assertFalse(g.levelReloadNeeded);
	}

	@Test
	public void aTriggerFillsItsRectangleOnce() throws Exception
	{
		GameCanvas g = level(1);
		// Row 12, column 31 is an empty pit tile, and trigger tile 63 sits in the player's row at
		// column 29. Standing there fills columns 31 to 33 of row 12 with tile 25 and turns the
		// trigger into 64.
		int bridge = 12 * g.mapWidth + 31;
		assertEquals(0, g.tileData[bridge]);
		assertEquals(63, g.tileData[Phone.at(g, 29)]);
		Phone.stand(g, 29);
		Phone.frames(g, 1);
		for (int col = 31; col <= 33; col++)
			assertEquals(25, g.tileData[12 * g.mapWidth + col]);
		assertEquals(64, g.tileData[Phone.at(g, 29)]);

		g.tileData[bridge] = 0;
		Phone.frames(g, 1);
		assertEquals("a used trigger does not fill again", 0, g.tileData[bridge]);
	}

	@Test
	public void monstersHurtOnTouchAndAreStompedFromAbove() throws Exception
	{
		GameCanvas g = level(1);
		Phone.stand(g, 13);
		Phone.frames(g, 2);
		Monster m = first(g, 0);
		// Touching a type-0 monster costs 10 health (100 to 90) and leaves its 3 hit points.
		g.playerX = m.x;
		Phone.frames(g, 1);
		assertEquals(90, g.health);
		assertEquals(3, m.hitPoints);

		g.immune = true;
		Phone.frames(g, 1);
		assertEquals("the cheat blocks monster damage", 90, g.health);

		int score = g.scoreValue;
		g.playerX = m.x;
		// Falling onto the monster from 2 px above, at speed 5, is a stomp: animState 3 and 25
		// points.
		g.playerY = m.y - 2;
		g.speedY = 5;
		g.onGround = false;
		Phone.frames(g, 1);
		assertEquals(3, m.animState);
		assertEquals(score + 25, g.scoreValue);
	}

	@Test
	public void shootersFireShots() throws Exception
	{
		GameCanvas g = level(2);
		Phone.stand(g, 19);
		// A shooter's shot appears as a type-5 monster within 30 frames.
		for (int i = 0; i < 30 && first(g, 5) == null; i++)
			Phone.frames(g, 1);
		assertNotNull(first(g, 5));
	}

	@Test
	public void defeatingTheBossOfLevelSixEndsTheLevel() throws Exception
	{
		GameCanvas g = level(6);
		g.immune = true;
		Monster boss = first(g, 8);
		Phone.stand(g, 27);
		Phone.frames(g, 2);
		// With the boss at 1 hit point and immunity on, touching it defeats it. That ends stage 6
		// with at least 10000 + 6 × 500 points.
		boss.hitPoints = 1;
		g.playerX = boss.x + 8;
		for (int i = 0; i < 10 && g.stage == 6; i++)
			Phone.frames(g, 1);
		assertEquals(7, g.stage);
		assertTrue(g.scoreValue >= 10000 + 6 * 500);
	}

	@Test
	public void aWalkerTurnsBeforeWallTilesOneAndThirtyNine() throws Exception
	{
		GameCanvas g = level(1);
		g.tileData[Phone.at(g, 7)] = 1;
		g.tileData[Phone.at(g, 11)] = 39;
		Monster walker = new Monster(g, 0, 9, 11);
		walker.place();
		// With tileW 16 this gives leftBound 144 and rightBound 159 minus the kind-0 width.
		assertEquals(9 * g.tileW, walker.leftBound);
		assertEquals(10 * g.tileW - 1 - Monster.widths[0], walker.rightBound);
	}

	@Test
	public void aFlyerHomingOnThePlayerStopsAtAWallOnItsLeft() throws Exception
	{
		GameCanvas g = level(2);
		g.immune = true;
		Monster flyer = first(g, 1);
		// A wall fills rows 1 to 11 of the column just left of the flyer. With the player at
		// column 12, the flyer's x must stay right of that column after 40 frames.
		int wall = flyer.tileCol - 1;
		for (int row = 1; row < 12; row++)
			g.tileData[row * g.mapWidth + wall] = 30;
		Phone.stand(g, 12);
		Phone.frames(g, 40);
		assertTrue("the flyer does not fly into the wall", flyer.x > wall * g.tileW);
	}

	@Test
	public void keysMapToWalkingJumpingCrouchingAndThrowing() throws Exception
	{
		GameCanvas g = level(1);
		// key, action (1 jump, 6 crouch), direction (2 left, 5 right), throw
		int[][] cases = { { '4', 0, 2, 0 }, { '6', 0, 5, 0 }, { '2', 1, 0, 0 }, { '8', 6, 0, 0 },
				{ '1', 1, 2, 0 }, { '3', 1, 5, 0 }, { '5', 0, 0, 1 }, { '7', 6, 2, 1 }, { '9', 6, 5, 1 },
				{ -3, 0, 2, 0 }, { -4, 0, 5, 0 }, { -1, 1, 0, 0 }, { -2, 6, 0, 0 }, { -5, 0, 0, 1 } };
		// Each key is pressed and released on its own. The negative codes act like digits: -3 like
		// 4, -4 like 6, -1 like 2, -2 like 8 and -5 like 5. Releasing the key is expected to clear
		// the action, the direction and the pending throw.
		for (int[] c : cases)
		{
			g.keyPressed(c[0]);
			assertEquals("action of " + c[0], c[1], g.inputAction);
			assertEquals("direction of " + c[0], c[2], g.inputDir);
			assertEquals("throw of " + c[0], c[3] == 1, g.pendingAction == GameCanvas.ACTION_FIRE);
			g.keyReleased(c[0]);
			assertEquals(0, g.inputAction + g.inputDir + g.pendingAction);
		}
	}
}
