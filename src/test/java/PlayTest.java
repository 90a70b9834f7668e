/*
 * Plays through the running game thread: keys go to the game's handlers and Phone.await polls
 * fields until the game thread gets there. The last test is the exception and holds the thread to
 * run frames itself. The tests cover walking, jumping, crouching and throwing, pausing and
 * resuming, drawing with neither render mode, the cheats, choosing a zone from saved progress, and
 * retrying a level after crumbled tiles.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void newGameShowsTheLevelNameAndThePlayerWalksJumpsCrouchesAndThrows()
	{
		GameMidlet m = Phone.menu(Phone.start());
		GameCanvas g = Phone.newGame(m);
		// Text 211 is the name of level one.
		assertEquals(m.getText(211), g.message);
		Phone.press(m, '6');
		assertEquals("keys other than fire keep the level name", 2, g.screenState);
		Phone.press(m, Phone.FIRE);
		assertEquals(0, g.screenState);
		Phone.await(() -> g.onGround);

		int x = g.playerX;
		g.keyPressed('6');
		Phone.await(() -> g.carriedType == 0);
		g.keyReleased('6');
		assertTrue(g.playerX > x);
		// Walking right picks up the three coins at columns 5 to 7 (3 × 10 = 30) and weapon 0 at
		// column 11.
		assertEquals(30, g.scoreValue);

		g.keyPressed(Phone.FIRE);
		Phone.await(() -> g.throwing);
		g.keyReleased(Phone.FIRE);
		assertSame(g.weaponSprites[0], g.thrownSprite);
		// The level's only monster dies from the throw, adding 25.
		Phone.await(() -> g.monsters.isEmpty());
		assertEquals("the thrown weapon killed the monster", 30 + 25, g.scoreValue);

		// Jumping starts from a standstill on the ground, so the baseline y is the ground height.
		Phone.await(() -> g.onGround && g.speedX == 0);
		int y = g.playerY;
		g.keyPressed('2');
		Phone.await(() -> g.playerY < y);
		g.keyReleased('2');
		Phone.await(() -> g.onGround && g.playerY == y);

		g.keyPressed('8');
		Phone.await(() -> g.playerState == 4);
		g.keyReleased('8');
		Phone.await(() -> g.playerState != 4);
	}

	@Test
	public void theLeftSoftKeyPausesToTheMenuAndResumeGoesOn()
	{
		GameMidlet m = Phone.menu(Phone.start());
		GameCanvas g = Phone.newGame(m);
		Phone.press(m, Phone.FIRE);
		Phone.await(() -> g.onGround);
		int x = g.playerX;
		// The left soft key, -6, stops the game thread and shows the menu with Resume first.
		// Resuming starts a new thread with the player where it was.
		Phone.press(m, Phone.LEFT_SOFT);
		Phone.shows(m, m.menuList);
		assertNull(g.gameThread);
		assertEquals("Resume", m.menuList.getString(0));
		Phone.select(m, "Resume");
		Phone.shows(m, g);
		assertNotNull(g.gameThread);
		assertEquals(1, g.currentLevel);
		assertEquals(x, g.playerX);
		g.keyPressed('6');
		Phone.await(() -> g.playerX > x);
		g.keyReleased('6');
	}

	@Test
	public void withNeitherLargeModeNorSimpleRenderPlayIsDrawnFromTheBuffer()
	{
		GameMidlet m = Phone.menu(Phone.start());
		GameCanvas g = m.game;
		// as if the lookup had set both modes to 0: the load then has no buffer to keep
		g.largeMode = g.simpleRender = false;
		g.mapBuffer = null;
		// A new mutable image is white, so a non-white pixel at the top middle shows that the load
		// still drew the view.
		g.loadAssets();
		Phone.newGame(m);
		Phone.press(m, Phone.FIRE);
		Image screen = Image.createImage(g.getWidth(), g.getHeight());
		g.renderFrame(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, g.getWidth() / 2, 1, 1, 1);
		assertNotEquals("the view is drawn", 0xFFFFFF, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void cheatsMakeThePlayerImmuneAndSkipTheLevel()
	{
		GameMidlet m = Phone.menu(Phone.start());
		GameCanvas g = Phone.newGame(m);
		Phone.press(m, Phone.FIRE);
		// "#463*#" turns on immunity, so damage 10 leaves health at 100. "0#585*#" then skips to
		// level 2 with 500 points.
		Phone.keys(m, "#463*#");
		assertTrue(g.immune);
		g.damage(10);
		assertEquals(100, g.health);
		Phone.keys(m, "0#585*#");
		Phone.await(() -> g.currentLevel == 2);
		assertEquals(500, g.scoreValue);
		assertEquals(m.getText(212), g.message);
	}

	@Test
	public void aNewGameOffersTheZonesReached()
	{
		// The "file" store keeps the reached area across the restart. Three skips record area 4.
		Phone.wipeFileStores();
		GameMidlet m = Phone.menu(Phone.start("file"));
		Phone.newGame(m);
		for (int level = 2; level <= 4; level++)
			Phone.skipLevel(m);
		assertEquals(4, m.game.currentLevel);
		assertEquals("4", m.getSetting("area"));
		Phone.press(m, Phone.LEFT_SOFT);
		Phone.shows(m, m.menuList);
		Phone.select(m, "Exit");

		GameMidlet again = Phone.menu(Phone.start("file"));
		Phone.select(again, again.getText(31));
		GameCanvas h = again.game;
		// With area 4 saved, New game first asks for a zone (screenState 1, text 230).
		Phone.await(() -> h.screenState == 1 && h.gameThread != null);
		assertEquals(again.getText(230), h.message);
		// Key '3' asks for stage 7, which was never reached, so nothing starts. Key '2' starts
		// stage 4, whose name is text 214.
		Phone.press(again, '3');
		assertEquals("stage 7 is not reached yet", 1, h.stage);
		Phone.press(again, '2');
		Phone.await(() -> h.currentLevel == 4 && h.screenState == 2);
		assertEquals(again.getText(214), h.message);
	}

	@Test
	public void losingALifeOnCrumbledTilesRetriesTheLevelWithTheTilesBack() throws Exception
	{
		GameMidlet m = Phone.menu(Phone.start());
		GameCanvas g = Phone.hold(Phone.newGame(m));
		int crumble = 12 * g.mapWidth + 19;
		// Tile 13 at row 12, column 19 crumbles: after 6 frames on it the tile is 0 and the player
		// has dropped below the ground row.
		assertEquals(13, g.tileData[crumble]);
		Phone.stand(g, 19);
		Phone.frames(g, 6);
		assertEquals(0, g.tileData[crumble]);
		assertTrue("the player dropped into the hole", g.playerY > 12 * g.tileH + 1);

		g.damage(100);
		Phone.await(() -> {
			g.updateGame(125);
			return g.lives == 2;
		});
		// Once a life is lost, one more frame reloads the level: the tile, start position and full
		// health come back.
		Phone.frames(g, 1);
		assertEquals(13, g.tileData[crumble]);
		assertEquals(g.startX, g.playerX);
		assertEquals(1, g.currentLevel);
		assertEquals(100, g.health);
	}
}
