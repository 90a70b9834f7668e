/*
 * Drives the game to its end through the running emulator and checks the high score table: name
 * entry, cancelling, saving across a restart, ordering and size of the table, and vibration on
 * landing. playAndLose is the shared path to the name box: it skips levels with the cheat and then
 * forces the loss of the last life. Each skipped level adds its stage times 500, so one skip
 * scores 500 and two score 500 + 1000 = 1500.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class GameEndTest
{
	/** Plays a new game that skips the given number of levels, then loses its last life. */
	static TextBox playAndLose(GameMidlet m, int skips)
	{
		GameCanvas g = Phone.newGame(m);
		for (int i = 0; i < skips; i++)
			Phone.skipLevel(m);
		Phone.press(m, Phone.FIRE);
		g.lives = 1;
		g.damage(100);
		Phone.await(() -> g.gameEnded && g.lives == 0);
		Phone.press(m, '0');
		return Phone.shown(m, TextBox.class);
	}

	static void enter(GameMidlet m, TextBox box, String name)
	{
		box.setString(name);
		// Runs the MIDlet's own OK handler directly, as the soft key would.
		m.commandAction(m.okCommand, box);
	}

	static String table(GameMidlet m)
	{
		Form form = Phone.shown(m, Form.class);
		// The table's title is string 1, and each entry reads as a "name score" line.
		assertEquals(m.getText(1), form.getTitle());
		return Phone.text(form);
	}

	@Test
	public void theNameBoxWantsThreeLettersThenTheScoreIsShownInTheTable()
	{
		GameMidlet m = Phone.menu(Phone.start());
		TextBox box = playAndLose(m, 1);
		// "ab" has fewer than three letters: an alert appears and no entry is added.
		enter(m, box, "ab");
		Phone.shown(m, Alert.class);
		assertEquals(0, m.entryCount);
		// The alert would return to the box on its timeout; the test shows the box itself.
		Phone.display(m, box);
		enter(m, box, "Tester");
		assertEquals("Tester 500\n", table(m));

		m.commandAction(m.backCommand, m.display.getCurrent());
		Phone.shows(m, m.menuList);
		// The second game is cancelled at the name box, so the table stays unchanged.
		box = playAndLose(m, 0);
		m.commandAction(m.cancelCommand, box);
		assertEquals("Cancel enters no score", "Tester 500\n", table(m));
	}

	@Test
	public void highScoresListTheSavedTableAfterARestart()
	{
		// The "file" store outlives the start, so it is wiped first to make this a first start.
		Phone.wipeFileStores();
		GameMidlet m = Phone.menu(Phone.start("file"));
		enter(m, playAndLose(m, 1), "Tester");
		table(m);
		m.commandAction(m.backCommand, m.display.getCurrent());
		Phone.shows(m, m.menuList);
		enter(m, playAndLose(m, 2), "Grand Master");
		assertEquals("Grand Master 1500\nTester 500\n", table(m));
		m.commandAction(m.backCommand, m.display.getCurrent());
		Phone.shows(m, m.menuList);
		// Exit quits the game, and the next "file" start reads the same store again.
		Phone.select(m, "Exit");

		GameMidlet again = Phone.menu(Phone.start("file"));
		Phone.select(again, "High scores");
		assertEquals("Grand Master 1500\nTester 500\n", table(again));
	}

	@Test
	public void theTableKeepsFiveScoresDescendingWithTiesAfterTheOlder()
	{
		GameMidlet m = Phone.start();
		// Entries are inserted directly, starting from an empty table.
		m.resetScores();
		int[] scores = { 70, 90, 50, 80, 60 };
		for (int i = 0; i < scores.length; i++)
			assertTrue(m.insertScore(scores[i], "p" + scores[i]));
		// After the five inserts the table holds 90 80 70 60 50. The new 70 goes after the older
		// p70, at index 3, and 50 drops out of the five places.
		assertTrue(m.insertScore(70, "tie"));
		assertArrayEquals(new int[] { 90, 80, 70, 70, 60 }, m.entryValues);
		assertEquals("p70", m.entryNames[2]);
		assertEquals("tie", m.entryNames[3]);
		assertEquals(5, m.entryCount);

		// In a full table a score must beat the lowest entry: 60 equals it, so the call returns
		// false and nothing changes.
		assertFalse("equal to the lowest of a full table", m.insertScore(60, "low"));
		assertFalse(m.insertScore(10, "low"));
		assertArrayEquals(new int[] { 90, 80, 70, 70, 60 }, m.entryValues);
	}

	@Test
	public void landingVibratesOnlyWhileVibrationIsOn() throws Exception
	{
		Device real = DeviceFactory.getDevice();
		ArrayList<Integer> vibrations = new ArrayList<>();
		// Every Device call goes through a proxy, which records vibrate durations before passing
		// the call to the real device. The finally block puts the real device back.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations.add((Integer) args[0]);
					return method.invoke(real, args);
				}));
		try
		{
			GameMidlet m = Phone.menu(Phone.start());
			GameCanvas g = Phone.hold(Phone.newGame(m));
			// The list of vibrations is kept across both passes, so off must come before on.
			// Otherwise the off check would see the 50 from the on pass.
			for (boolean on : new boolean[] { false, true })
			{
				m.vibraOn = on;
				Phone.stand(g, 5);
				// Lifting the player 20 px and clearing onGround makes the next frames fall and
				// land within at most 10 frames.
				g.playerY -= 20;
				g.onGround = false;
				for (int i = 0; i < 10 && !g.onGround; i++)
					Phone.frames(g, 1);
				assertTrue(g.onGround);
				assertEquals(on, vibrations.contains(50));
			}
		}
		finally
		{
			DeviceFactory.setDevice(real);
		}
	}
}
