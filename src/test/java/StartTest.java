/*
 * Follows the start of the game: splash, loading, and any key opening the menu. It also checks
 * Help and About, options kept across a restart, the stop on a clock set back, profiles tied to an
 * owner, and the choice of language in the string table. Tests that need data to outlive a start
 * wipe the file stores and start with "file"; the rest use the in-memory store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void splashThenLoadingThenAnyKeyOpensTheMainMenu()
	{
		GameMidlet m = Phone.start();
		Phone.shows(m, m.game);
		assertEquals(7, m.currentState);
		Phone.menu(m);
		GameCanvas g = m.game;
		assertTrue(g.introShown);
		// After loading, the tiles and player sprite are in place and the tiles are 16 px wide.
		assertNotNull(g.tileSheet);
		assertNotNull(g.playerSprite);
		assertEquals(16, g.tileW);
		List menu = m.menuList;
		String[] items = new String[menu.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = menu.getString(i);
		assertArrayEquals(new String[] { "New game", "Help", "Options", "High scores", "About", "Exit" }, items);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception
	{
		// A temporary JAD supplies the vendor and version that About shows; its text must end with
		// "Version: 4.5.6".
		File jad = File.createTempFile("game", ".jad");
		try (FileWriter w = new FileWriter(jad))
		{
			w.write("MIDlet-Name: Game\nMIDlet-Vendor: Sample Studio\nMIDlet-Version: 4.5.6\n"
					+ "MIDlet-1: Game,,GameMidlet\n");
		}
		GameMidlet m = Phone.menu(Phone.start("memory", "--propertiesjad", jad.getPath()));

		Phone.select(m, "Help");
		Phone.shows(m, m.helpForm);
		assertEquals(m.getText(200), Phone.text(m.helpForm));
		m.commandAction(m.backCommand, m.helpForm);
		Phone.shows(m, m.menuList);

		Phone.select(m, "About");
		Phone.shows(m, m.aboutForm);
		assertTrue(Phone.text(m.aboutForm).contains("Sample Studio"));
		assertTrue(Phone.text(m.aboutForm).endsWith("Version: 4.5.6"));
		m.commandAction(m.backCommand, m.aboutForm);
		Phone.shows(m, m.menuList);
	}

	@Test
	public void optionsAreKeptAfterExitAndRestart()
	{
		Phone.wipeFileStores();
		GameMidlet m = Phone.menu(Phone.start("file"));
		assertTrue(m.soundOn && m.vibraOn && m.helpOn);
		Phone.select(m, "Options");
		Phone.shows(m, m.optionsList);
		List options = m.optionsList;
		// On a first start all three options are on. Clearing items 0 and 2 and then Back applies
		// sound and help off.
		assertEquals(3, options.size());
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(2, false);
		m.commandAction(m.backCommand, options);
		assertFalse(m.soundOn);
		assertTrue(m.vibraOn);
		assertFalse(m.helpOn);
		Phone.select(m, "Exit");
		// Exit destroys the MIDlet, and the next start reads the saved options back into the list.
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());

		GameMidlet again = Phone.menu(Phone.start("file"));
		assertFalse(again.soundOn);
		assertTrue(again.vibraOn);
		assertFalse(again.helpOn);
		Phone.select(again, "Options");
		Phone.shows(again, again.optionsList);
		List shown = again.optionsList;
		assertFalse(shown.isSelected(0));
		assertTrue(shown.isSelected(1));
		assertFalse(shown.isSelected(2));
	}

	@Test
	public void aClockSetBackShowsTheErrorFormWithExit() throws Exception
	{
		Phone.wipeFileStores();
		GameMidlet m = Phone.menu(Phone.start("file"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// the last start as the record store keeps it: an hour from now
		dos.writeLong(System.currentTimeMillis() + 3600000L);
		dos.writeLong(0);
		m.saveRecord(GameMidlet.timeStoreName, bos.toByteArray());
		Phone.select(m, "Exit");

		GameMidlet again = Phone.start("file");
		Form error = Phone.shown(again, Form.class);
		assertEquals(again.getText(14), error.getTitle());
		assertEquals(again.getText(99), Phone.text(error));
		assertNull(again.menuList);
		again.commandAction(again.exitCommand, error);
		assertNotSame(again, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void aProfileOfAnotherOwnerIsResetAndSettingsSurvive()
	{
		GameMidlet m = Phone.menu(Phone.start());
		// Data saved under one owner loads back for that owner. Loading as another owner resets
		// the flags and scores, but a setting put with true survives.
		m.ownerId = "someone";
		m.flags[3] = 1;
		m.saveProfile();
		m.insertScore(700, "Ann");
		m.saveScores();
		m.putSetting("area", "4", true);

		m.ownerId = "someone";
		m.loadProfile();
		assertEquals(1, m.flags[3]);
		assertEquals(1, m.entryCount);

		m.ownerId = "another";
		m.loadProfile();
		assertEquals(0, m.flags[3]);
		assertEquals(0, m.entryCount);
		assertEquals("4", m.getSetting("area"));
	}

	static DataInputStream table(String... languages) throws Exception
	{
		// each language: its code and one string (index 5) that names it
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(languages.length);
		int offset = 4;
		for (String code : languages)
			offset += 2 + code.length() + 4;
		for (String code : languages)
		{
			dos.writeUTF(code);
			dos.writeInt(offset);
			offset += 8 + 4 + 2 + code.length();
		}
		for (String code : languages)
		{
			// One string, highest index 5, stored at index 5 with the language code as its text.
			dos.writeInt(1);
			dos.writeInt(5);
			dos.writeInt(5);
			dos.writeUTF(code);
		}
		return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	@Test
	public void theStringTableTakesTheLanguageOfTheLocaleElseTheLast() throws Exception
	{
		GameMidlet m = Phone.start();
		String locale = System.getProperty("microedition.locale");
		try
		{
			System.setProperty("microedition.locale", "de-DE");
			m.loadStrings(table("en", "de", "fr"));
			assertEquals("de", m.getText(5));
			// Text 31 is not in the test table but still reads "New game".
			assertEquals("New game", m.getText(31));

			// "it" matches no language, so the last one, fr, is used.
			System.setProperty("microedition.locale", "it-IT");
			m.loadStrings(table("en", "de", "fr"));
			assertEquals("fr", m.getText(5));
		}
		finally
		{
			// Puts the locale property back as it was, or clears it if it was unset.
			if (locale == null)
				System.clearProperty("microedition.locale");
			else
				System.setProperty("microedition.locale", locale);
		}
	}
}
