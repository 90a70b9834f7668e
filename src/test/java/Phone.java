import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator in-process, the way the phone starts it, and drives it
 * through its own key and command handlers.
 */
class Phone
{
	static final int FIRE = '5', LEFT_SOFT = -6;

	/** Starts with a record store that lives as long as this start. */
	static GameMidlet start()
	{
		return start("memory");
	}

	/** Starts with the emulator's own file record store, which a later start reads again. */
	static GameMidlet start(String rms, String... more)
	{
		Object before = MIDletBridge.getCurrentMIDlet();
		// a new start destroys the MIDlet before it, whose settings would then go into the new
		// start's record store: the earlier game quits first, as Exit does
		if (before instanceof GameMidlet)
			quit((GameMidlet) before);
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", rms,
				"--appclassloader", "system", "GameMidlet"));
		args.addAll(java.util.Arrays.asList(more));
		Headless.main(args.toArray(new String[0]));
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
				&& MIDletBridge.getCurrentMIDlet() != before);
		return (GameMidlet) MIDletBridge.getCurrentMIDlet();
	}

	static void quit(GameMidlet m)
	{
		m.destroyApp(false);
		m.notifyDestroyed();
	}

	/** Removes the file record stores, so the next file start is a first start. */
	static void wipeFileStores()
	{
		wipe(new File(System.getProperty("user.home"), ".microemulator"));
	}

	static void wipe(File f)
	{
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				wipe(c);
		f.delete();
	}

	/** Waits for the load and presses a key: the main menu. */
	static GameMidlet menu(GameMidlet m)
	{
		await(() -> m.game.loadProgress == 0 && m.pendingInit);
		press(m, FIRE);
		await(() -> m.menuList != null);
		shows(m, m.menuList);
		return m;
	}

	/** New game from the menu, up to the level name waiting for fire. */
	static GameCanvas newGame(GameMidlet m)
	{
		select(m, m.getText(31));
		await(() -> m.game.screenState == 2 && m.game.currentLevel == 1);
		return m.game;
	}

	/** Waits until the display shows d (setCurrent takes effect on the event thread). */
	static void shows(GameMidlet m, Object d)
	{
		await(() -> m.display.getCurrent() == d);
	}

	/** Shows d, as the emulator does when an alert times out, and waits for it. */
	static void display(GameMidlet m, javax.microedition.lcdui.Displayable d)
	{
		m.display.setCurrent(d);
		shows(m, d);
	}

	/** Waits until the display shows a screen of the given kind, and returns it. */
	static <T> T shown(GameMidlet m, Class<T> kind)
	{
		await(() -> kind.isInstance(m.display.getCurrent()));
		return kind.cast(m.display.getCurrent());
	}

	/** The texts of a form's items, joined. */
	static String text(javax.microedition.lcdui.Form form)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			s.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
		return s.toString();
	}

	static void press(GameMidlet m, int key)
	{
		m.game.keyPressed(key);
		m.game.keyReleased(key);
	}

	static void keys(GameMidlet m, String keys)
	{
		for (char c : keys.toCharArray())
			press(m, c);
	}

	/** Starts the waiting level with fire and skips it with the cheat, up to the next level's name. */
	static void skipLevel(GameMidlet m)
	{
		GameCanvas g = m.game;
		int next = g.currentLevel + 1;
		press(m, FIRE);
		keys(m, "0#585*#");
		await(() -> g.currentLevel == next && g.screenState == 2);
	}

	static void select(GameMidlet m, String label)
	{
		List list = m.menuList;
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(label))
			{
				list.setSelectedIndex(i, true);
				m.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError("no menu item " + label);
	}

	/** Stops the game thread, so that the test runs the frames itself. */
	static GameCanvas hold(GameCanvas g) throws InterruptedException
	{
		Thread t = g.gameThread;
		g.stopGame();
		if (t != null)
			t.join(5000);
		return g;
	}

	static void frames(GameCanvas g, int n)
	{
		for (int i = 0; i < n; i++)
			g.updateGame(125);
	}

	/** Puts the player's feet on the ground row (12) of the given column. */
	static void stand(GameCanvas g, int col)
	{
		g.playerX = col * g.tileW;
		g.playerY = 12 * g.tileH + 1;
		g.speedX = g.speedY = 0;
		g.onGround = true;
	}

	/** The map index of the tile in the player's row (11) of a column. */
	static int at(GameCanvas g, int col)
	{
		return 11 * g.mapWidth + col;
	}

	static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
