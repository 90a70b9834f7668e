import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Base class for game midlets implementing common routines used in game apps.
// Implements resource handling, menu handling, persistence etc.
public class GameMidlet extends MIDlet implements CommandListener
{
	public static final int MODE_NONE = 0;

	// The unique owner ID for a certain project (account, ...)
	public String ownerId = null;

	public String infoText;

	// About screen text
	public String aboutText = 
		"\n" +
		"(c) 2003\n" +
		"Sample Studio\n" +
		"\n" +
		"www.samplestudio.example\n" +
		"\n" +
		"Version: ";

	// Record store names: profile, scores, settings
	private final String[] storeNames = {"RSF6", "RSHS7", "RSAD8"};
	
	// Level unlock flags etc.
	public byte[] flags = new byte[10];

	// Store public the current device display
	public Display display;

	// Sound On/Off
	public boolean soundOn = true;

	// Vibration On/Off
	public boolean vibraOn = true;

	// Help On/Off
	public boolean helpOn = true;

	// Set when the last record store write failed
	boolean saveFailed = false;

	// Key/value settings
	Hashtable settings = new Hashtable();
	Alert alert;
	public String[] texts = new String[0];

	// Asset lookup
	byte[] lookupTable;

	// Record store holding archive entries
	static RecordStore recordStore;

	static
	{
		System.gc();
	}

	// current player name is stored here
	public String playerName; // = "";

	// maximum number of high score entries to be saved
	public int entryCapacity = 5;

	// current record number of entries
	public int entryCount;

	// Time the score table was started
	public long startTime;
	
	// high score entries and values
	public String[] entryNames;
	public int[] entryValues;
	
	public int playCount;
	
	// best score for local player
	public int bestScore;

	// Stores the trials counter
	int trialsLeft;

	public boolean isNewBest = true;

	// Name entry dialog commands and state
	public Command altCommand; // - next level etc.
	public Command okCommand; // - good game
	public Command cancelCommand; // - back to menu
	private TextBox nameBox; // = null;
	private int dialogResult; // = 0

	// Status. 
	public final static int STATE_MENU = 1, 
			STATE_RESUME = 2,
			STATE_SCORES = 3,
			STATE_HELP = 4,
			STATE_ABOUT = 5,
			STATE_OPTIONS = 6,
			STATE_PLAY = 7;

	// Game object.
	GameCanvas game = null;
	
	// Various text and action commands.
	public Command 
			newGameCommand,
			resumeCommand,
			helpCommand,
			optionsCommand,
			scoresCommand,
			aboutCommand,
			quitCommand,
			returnCommand,
			backCommand;
	
	public Command exitCommand;
	
    // Help and credits screen form
	Form aboutForm;
	public Form helpForm;

	// Options selection list
	List optionsList;

	// Main menu list
	public List menuList;
	
	// States and ids.
	public int previousState;
	public int currentState = STATE_PLAY;
	public boolean gameStarted;
	boolean pendingInit = false;
	
    public final boolean isSupported(){ return true; }
    public boolean supportsAlt(){ return false; }
	public final boolean isValidLevel(int level){ return true; }
	public String getLicenseError(){ return null; }
	public boolean isNameRequired(){ return true; }
	public boolean canUnlock(int index){ return true; }
    
	public void onCommand(Command command, Displayable disp){}

	public void loadStrings(DataInputStream dis)
	{
		try
		{
			// Check for language string and advance stream
			String lang;
			if ((lang = System.getProperty("microedition.locale")) == null)
			{
				lang = "";
			}
	
			// pos counts the header bytes consumed: 4 for langCnt, then per language a 2-byte UTF
			// length, the code bytes, and a 4-byte offset. This assumes language codes are ASCII,
			// so that length() equals the byte count. For "en" then "de": 4 + 8 + 8 = 20.
			int langCnt = dis.readInt(), skip, pos = 4, langIdx = 0;
			String loclang;
	
			// Run through language strings and compare
			do
			{
				// Stops at the first code that is a prefix of the device locale, otherwise at the
				// last entry, which acts as the fallback. An empty or missing locale matches no
				// non-empty code. The offset read with the chosen code is absolute, so skip(skip -
				// pos) lands on its string table.
				loclang = dis.readUTF();
				skip = dis.readInt();
				pos += 2 + loclang.length() + 4;
			}
			while (++langIdx < langCnt && !lang.startsWith(loclang));
	
			// Position stream on string table
			dis.skip(skip - pos);
	
			// Read string table
			int stringCnt = dis.readInt(), endCnt = dis.readInt();
	
			// Resize current texts if necessary
			if (endCnt > texts.length - 1)
			{
				// endCnt is the highest string index. Existing texts are kept, so several tables
				// can be layered. Any read error leaves whatever was loaded so far.
				String oldTexts[] = texts;
				texts = new String[endCnt + 1];
				System.arraycopy(oldTexts, 0, texts, 0, oldTexts.length);
			}
	
			// Read in the strings
			for (int i = 0; i < stringCnt; i++)
			{
				int index = dis.readInt();
				texts[index] = dis.readUTF();
			}
		}
		catch (Exception ex) {}
	}

	
	public String getText(int index)
	{
		// Loads the string table lazily on first use. An index outside the table throws.
		if (texts.length == 0)
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/sr.ini"));
    		loadStrings(dis);
		}
		
		return texts[index];
	}

	// Loads a lookup index.
	public void loadLookup(int lookup)
	{
		// Load lookup table from resource
		lookupTable = readEntry(lookup);
	}

	// Finds the entry offset.
	public int findOffset(int id)
	{
		// Run through table and compare ids
		for (int i = 0; i < lookupTable.length; i += 4)
		{
			// Each 4-byte row holds a big-endian 16-bit id and a 16-bit value. Bytes 13 89 00 05
			// give id 0x1389 and value 5. loadLookup must have filled the table first.
			if (id == ((lookupTable[i] & 0xff) << 8) + (lookupTable[i + 1] & 0xff))
				return ((lookupTable[i + 2] & 0xff) << 8) + (lookupTable[i + 3] & 0xff);
		}
			
		// Not found
		return -1;
	}

	// Loads strings, profile and resource archive.
	public void initResources()
	{
		// Load strings
	    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/sr.ini"));
		loadStrings(dis);
		
		if (entryNames == null)
		{
			loadProfile();
		}
		
        // Open resource archive
		openArchive(this, "/res.raw");
		resourcesReady = true;
	}

    public boolean unlockItem(int item)
	{
		if (item >= flags.length)
		{
			return false;
		}
		
		if (canUnlock(item))
		{
			flags[item] = 1;
			// Only indexes above 0 are saved here. Indexes past flags.length are refused.
			if (item > 0)
			{
				saveProfile();
			}
			return true;
		}
		
		return false;
	}

	public void putSetting(String key, String value, boolean save)
	{
		if (value == null)
			settings.remove(key);
		else
			settings.put(key, value);
		
		if (save)
		{
			saveSettings();
		}
	}

	public String getSetting(String key)
	{
		return (String) settings.get(key);
	}

	public void putRecordSetting(int id, byte[] data, boolean save)
	{
		putSetting("_" + id, new String(data), save);
	}
	
	public byte[] getRecordSetting(int id)
	{
		String setting = getSetting("_" + id);
		return (setting != null?setting.getBytes():null);
	}

	public DataInputStream openLastRecord(String name)
	{
		try
		{
			RecordStore s = null;
			s = RecordStore.openRecordStore(name, false);
	
			if (s.getNumRecords() > 0)
			{
				// Reads the newest record id, which assumes the single-record layout kept by
				// saveRecord. A missing store throws and yields null, as does an empty one.
				byte[] data = s.getRecord(s.getNextRecordID() - 1);
				s.closeRecordStore();
				xorBuffer(data);
				return new DataInputStream(new ByteArrayInputStream(data));
			}
			
			s.closeRecordStore();
		}
		catch (Exception ex) {}
	
		return null;
	}
	

	public void loadProfile()
	{
		DataInputStream dis;
	    
		RecordStore s = null;
	    // Stays true unless a profile record exists with a matching owner and the same stored
	    // device id (or the device reports none). Then scores and unlock flags are wiped and
	    // rewritten. Settings survive a reset.
	    boolean reset = true;
	    
	    // Create default name form (in case of empty profile)
		initNameForm();
	    
	    // Read in the profile variables
	    try
	    {
			if ((dis = openLastRecord(storeNames[0])) != null)
			{
				String testOwner = dis.readUTF();
				// An empty stored owner matches any ownerId. A mismatch jumps to the catch and
				// leaves reset set.
				if (testOwner.length() > 0 && !testOwner.equals(ownerId))
					throw new IOException();
		
				// Compare IMEI
				String lastImei = dis.readUTF(), curImei = System.getProperty("com.siemens.IMEI");
				if (curImei == null || (lastImei.equals(curImei)))
				{
					reset = false;
				}
				
				dis.readFully(flags);
		        trialsLeft = dis.readInt();
			}
	    }
	    // An empty profile is acceptable
	    catch (Exception ex) {}

	    try
		{
			if ((dis = openLastRecord(storeNames[1])) != null)
			{
		        // Start time is stored in whole seconds as an int and scaled back to milliseconds
		        // here.
		        startTime = dis.readInt() * 1000L;
		        entryCount = dis.readInt();
		        bestScore = dis.readInt();
		        playCount = dis.readInt();
				// entryNames and entryValues come from resetScores via initNameForm above. A
				// stored count larger than entryCapacity ends the read at the overflow, and the
				// rest of this record is not read.
				for (int i = 0; i < entryCount; i++)
				{
					entryNames[i] = dis.readUTF();
					entryValues[i] = dis.readInt();
				}
				isNewBest = dis.readBoolean();
				playerName = dis.readUTF();
			}
		}
	    // An empty profile is acceptable
		catch (Exception ex) {}

	    try
		{
	    	if ((dis = openLastRecord(storeNames[2])) != null)
	    	{
		        int count = dis.readInt();
		        for (int i = 0; i < count; i++)
		        {
		        	settings.put(dis.readUTF(), dis.readUTF());
		        }
	    	}
		}
	    // An empty profile is acceptable
		catch (Exception ex) {}

		if (reset)
		{
			try
			{
				s.closeRecordStore();	
			}
			catch (Exception ex) {}

			resetScores();
			for (int i = 0; i < flags.length; i++)
			{
				flags[i] = 0;
			}
			saveProfile();
			saveScores();
		}
	}

	public void saveRecord(String name, byte[] data)
	{
		RecordStore s = null;
		try
		{
			// Save profile data
			xorBuffer(data);
			s = RecordStore.openRecordStore(name, true);

			// Each store holds a single record, which is overwritten on later saves. The data
			// array is XORed in place, so the caller's buffer no longer holds plain bytes
			// afterwards.
			if (s.getNumRecords() == 0)
				s.addRecord(data, 0, data.length);
			else
				s.setRecord(s.getNextRecordID() - 1, data, 0, data.length);
			
			s.closeRecordStore();
			saveFailed = false;
		}
		catch (Exception ex)
		{
			saveFailed = true;
			try
			{
				if (s != null)
					s.closeRecordStore();
			}
			catch (RecordStoreException rse) {}
		}
	}

	public void saveProfile()
	{
	    try
		{
			// Flush profile data rms record
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
	
			// Write attributes
			dos.writeUTF(ownerId == null?"":ownerId);
	
			// Write IMEI code if possible
			String curImei = System.getProperty("com.siemens.IMEI");
			// The field order must match loadProfile: owner, device id, the 10 flag bytes,
			// trialsLeft.
			dos.writeUTF(curImei == null?"":curImei);
			dos.write(flags);
			dos.writeInt(trialsLeft);
			saveRecord(storeNames[0], bos.toByteArray());
		}
	    catch (Exception ex) {}
	}

	public void saveScores()
	{
		try
		{
			// Flush profile data rms record
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// Truncated to seconds to fit an int; loadProfile multiplies by 1000. The field order
			// here must match the read order in loadProfile.
			dos.writeInt((int) (startTime / 1000L));
		    dos.writeInt(entryCount);
		    dos.writeInt(bestScore);
			dos.writeInt(playCount);
			for (int i = 0; i < entryCount; i++)
		    {
		        dos.writeUTF(entryNames[i]);
		        dos.writeInt(entryValues[i]);
		    }
			dos.writeBoolean(isNewBest);
			dos.writeUTF(playerName == null?"":playerName);
			saveRecord(storeNames[1], bos.toByteArray());
		}
		catch (Exception ex) {}
	}

	public void saveSettings()
	{
		try
		{
			// Flush profile data rms record
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

	        dos.writeInt(settings.size());
	        if (!settings.isEmpty())
	        {
			    // Pairs are written by walking keys() and elements() in step. This relies on both
			    // enumerations of one Hashtable following the same order.
			    Enumeration e = settings.keys(), v = settings.elements();
			    while (e.hasMoreElements())
			    {
			    	dos.writeUTF((String) e.nextElement());
			    	dos.writeUTF((String) v.nextElement());
			    }
	        }
	        
			saveRecord(storeNames[2], bos.toByteArray());
	    }
	    catch (Exception ex) {}
	}
	
	byte[] xorKey;
	private String keySeed = "Afgh6Sg";
	
	/**
	 * Encodes or decodes in place: each byte is XORed with a key byte and with its own index.
	 * Applying it twice gives back the original data, so the same routine serves saveRecord and
	 * openLastRecord. The key is built from keySeed on first use only, and keySeed is then
	 * cleared.
	 */
	private final void xorBuffer(byte[] buffer)
	{
		if (keySeed != null)
		{
			xorKey = keySeed.getBytes();
			keySeed = null;
		}
		// The index is truncated to its low 8 bits by the compound byte assignment. Byte 300 is
		// therefore mixed with 44, and the key repeats every keySeed-length bytes.
		for (int i = 0; i < buffer.length; i++)
			buffer[i] ^= xorKey[i % xorKey.length] ^ i;
	}
	
    // Replenish trials count when used up.
	boolean ensureCredits()
	{
		// Item 0 is the refill permit. unlockItem does not save for index 0, so saveProfile below
		// persists the new count.
		if (trialsLeft == 0)
		{
			if (!unlockItem(0))
				return false;
			
			trialsLeft = 10;
			saveProfile();
		}
		
		return true;
	}

	void spendCredit()
	{
		trialsLeft--;
		saveProfile();
	}

	public void showAlert(String alertText)
	{
        alert = new Alert(getText(25), alertText, null, null);
        alert.setTimeout(60000);
        Display.getDisplay(this).setCurrent(alert);
	}

	public boolean checkTimeLimit()
	{
		String lStr = getText(98);
		if (lStr == null)
			return true;
		
		// Text 98 holds the limit in days and must parse as an integer. Without it there is no
		// limit.
		int limit = Integer.parseInt(lStr);
		long curSysTime = System.currentTimeMillis();
		long lastSysTime = curSysTime;
		long oldTotalTime = 0;
		DataInputStream dis;
	    
	    // Read system time for time check
	    try
		{
			if ((dis = openLastRecord(timeStoreName)) != null)
			{
				lastSysTime = dis.readLong();
				oldTotalTime = dis.readLong();
		    }
	    }
	    // An empty profile is acceptable
		catch (Exception ex)
		{
			lastSysTime = curSysTime;
		}

	    // Calculate new run time
		long newTotalTime = oldTotalTime + Math.max(0, curSysTime - lastSysTime);
		// The timestamp is saved before the test, so the stored time always advances to now, even
		// on a failing start.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream dos = new DataOutputStream(bos);	
			dos.writeLong(curSysTime);
			dos.writeLong(newTotalTime);
		}
		catch (Exception ex)
		{
		}
	
		// Save data
		saveRecord(timeStoreName, bos.toByteArray());
		
		// Time running backwards or limit in days exceeded
		if (lastSysTime > curSysTime || curSysTime - lastSysTime > 24L * 60 * 60 * 1000 * limit)
		{
			// Sorry, game has stopped
			return false;
		}
		
		return true;
	}

	/**
	 * Checks run in order and the first failure wins. The time record is only touched once the
	 * canvas and support checks pass.
	 */
	public boolean validateStartup(Canvas game)
	{
        // Try to obtain the device's current display
        display = Display.getDisplay(this);

		// Check if all midlet and low level assentials are OK otherwise skip
        String errorText = null;
        if (!isCanvasReady(game))
		{
		    errorText = getText(15) + " " + getText(17);
		}
        else if (!isSupported())
		{
		    if ((errorText = getLicenseError()) == null)
		    {
		    	// Use default unsupported reason
				errorText = getText(16) + " " + getText(17);
		    }
		}
        else if (!checkTimeLimit())
        {
        	errorText = getText(99);
        }
        else if (saveFailed)
        {
    	    errorText = getText(26);	
        }

		// Created before the error check, because the error form and handleCommand both rely on
		// it.
		exitCommand = new Command(getText(9), Command.CANCEL, 10);
		if (errorText != null)
        {
			// Show an error form unless a form is already displayed.
			if (!(display.getCurrent() instanceof Form))
			{
				Form errorForm = new Form(getText(14));
	            errorForm.append(errorText);
	            errorForm.setCommandListener(this);
	            errorForm.addCommand(exitCommand);
	            display.setCurrent(errorForm);
			}
			
            return false;
        }
        
        return true;
	}
	
	
	// Static resource archive handling.
	static final String timeStoreName = "TS";
	// Set once initResources has opened the archive
	boolean resourcesReady = false;
	static Object resourceOwner;
	static String resourcePath;
	static int recordSize, entryFlag;
	static byte[] cachedData, indexTable;
	static boolean cacheEnabled = true;


    // Read in a resource into a new buffer.
	public static byte[] readResource(Object owner, String res)
	{
		try
		{
			DataInputStream dis = new DataInputStream(owner.getClass().getResourceAsStream(res));
			// The first int of a resource is its payload length. Any failure, including running
			// out of memory, returns null.
			int size = dis.readInt();
			
			// Collect garbage before allocating the buffer
			System.gc();
			byte[] data = new byte[size];
			dis.readFully(data);
			dis.close();
			return data;
		}
		catch (Throwable t)
		{
		}

		return null;
	}

	
	// Read in a resource into a buffer.
	public static void readResourceInto(Object owner, String res, byte[] buffer)
	{
		DataInputStream dis = new DataInputStream(owner.getClass().getResourceAsStream(res));
		try
		{
			int size = dis.readInt();
			dis.readFully(buffer, 0, Math.min(size, buffer.length));
			dis.close();
		}
		catch (Exception ex) {}
	}

	
	// Enables caching of the whole archive.
	public static void setCacheEnabled(boolean enabled)
	{
		cacheEnabled = enabled;		
	}


	// Open a resource file.
	public static void openArchive(Object owner, String res)
	{
		// Free any resources
		closeArchive();

		// Open the resource archieve
		resourceOwner = owner;
		resourcePath = res;

		// Cache whole archive in case of enabled caching.
		if (cacheEnabled)
		{
			// readResource drops the leading 4-byte size, so cachedData starts at the count byte.
			// openEntry does the same by skipping 4 bytes on the uncached stream.
			cachedData = readResource(owner, res);
		}
	}


	// Close the resource archive.
	public static void closeArchive()
	{
		cachedData = null;
		indexTable = null;
		
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception ex) {}
		}

		System.gc();
	}


	// Open an entry.
	public static InputStream openEntry(int id)
	{
		try
		{
			DataInputStream dis;

			// Get next entry from cached map file
			if (cachedData != null)
			{
				dis = new DataInputStream(new ByteArrayInputStream(cachedData));
			}
			else
			{
				if (recordStore != null)
				{
					int index = 0;
					while ((indexTable[index] & 0xff) != id && index < indexTable.length)
						index += 3;
					
					if (index >= indexTable.length)
						return null;
					
					// Retrieve flags
					entryFlag = indexTable[index + 1] & 0xff;
					
					// Return entry byte array as stream
					return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(indexTable[index + 2] & 0xff))); 
				}
				
				// Reopen the resource archieve
				dis = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));

				// Jump resource signature
				dis.skip(4);
			}

			// Get number of embedded entries
			int count = dis.read() & 0xff, index = 0, eid, flag, ofs, size;
			do
			{
				eid = dis.readByte() & 0xff;
				flag = dis.readByte() & 0xff;
				ofs = dis.readInt();
				size = dis.readInt();
  
				if (++index >= count)
					break;
					
			} while (id != eid);

			// Entry not found
			if (id != eid)
				return null;

			// Modify pointer to requested entry
			dis.skip(ofs + (count - index) * 10);
			// The stream already sits after the matched header, so it skips the remaining (count -
			// index) * 10 header bytes plus ofs. recordSize lets readEntry size its buffer from
			// this call.
			recordSize = size;

			// Store flags
			entryFlag = flag;

			// Stream is positioned at the entry data
			return dis;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	
	// Read an entry into a buffer.
	public static byte[] readEntry(int id)
	{
		try
		{
			// Get next entry from cached map file
			if (recordStore != null)
			{
				int index = 0;
				while ((indexTable[index] & 0xff) != id && index < indexTable.length)
					index += 3;
				
				if (index >= indexTable.length)
					return null;
				
				// Retrieve flags
				entryFlag = indexTable[index + 1] & 0xff;
				
				// Return entry bytes
				return recordStore.getRecord(indexTable[index + 2] & 0xff); 
			}

			// Already cached?
			if (cachedData != null)
			{
				// Get number of embedded entries
				int count = cachedData[0] & 0xff, index = 0, eid, flag, ofs, size, pos = 1;
				// Archive layout: a count byte, then count 10-byte headers (id byte, flag byte,
				// big-endian int offset, int size). Offsets are relative to the end of the header
				// table. The last entry is checked even though the loop breaks on it.
				do
				{
					eid = cachedData[pos] & 0xff;
					flag = cachedData[pos + 1] & 0xff;
					ofs = ((cachedData[pos + 2] & 0xff) << 24) | ((cachedData[pos + 3] & 0xff) << 16) |
						  ((cachedData[pos + 4] & 0xff) << 8) | (cachedData[pos + 5] & 0xff);
					size = ((cachedData[pos + 6] & 0xff) << 24) | ((cachedData[pos + 7] & 0xff) << 16) |
						   ((cachedData[pos + 8] & 0xff) << 8) | (cachedData[pos + 9] & 0xff);
	  
					pos += 10;
					if (++index >= count)
						break;
				} while (id != eid);

				// Still there?
				if (id != eid)
					return null;

				// Get flag
				entryFlag = flag;

				byte[] buffer = new byte[size];
				// Entry data starts after the whole header table, so the remaining headers are
				// skipped before adding ofs. With count 3 and a match on the second entry, pos is
				// 21 and index is 2, so data starts at 21 + 10 + ofs.
				System.arraycopy(cachedData, pos + (count - index) * 10 + ofs, buffer, 0, buffer.length);
				return buffer;
			}

			DataInputStream dis = (DataInputStream) openEntry(id);
			byte[] buffer = new byte[recordSize];
			dis.readFully(buffer);
			dis.close();
			
			return buffer;
		}
		catch (Exception e)
		{
		}

		return null;
	}


	static long randomSeed = System.currentTimeMillis();

	// Simple pseudo random generator from 0 to max (exclusive).
	public static int nextRandom(int max)
	{
		randomSeed = randomSeed * 1091289595L + 2542161L & ~0L;
		// Uses bits 16 to 31 of the state scaled into [0, max). With max 6 and bits 0x8000: 32768
		// * 6 / 65536 = 3.
		return (int) (((randomSeed >> 16) & 0xFFFF) * max / 0x10000);
	}

	
	// Creates a key buffer of the given length.
	public static byte[] createKey(int length)
	{
		return new byte[length];
	}

    // Reads until newline or end of input.
    public static String readLine(InputStreamReader is) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        
        // Only '\r' or end of input ends a line; '\n' is dropped.
        for (int i = is.read(); i != -1 && i != '\r'; i = is.read())
        {
	        if (i == '\n')
	        	continue;
	        
	        // High character?
	        if (i == 0 || i == 1)
	        {
	        	// A 0 or 1 byte prefixes a character above 0xFF. Bytes 1 then 0x41 give 0x141.
	        	i = ((i & 1) << 8) | is.read();
	        }
	        
	        buf.append((char) i);
        }
        
        return buf.toString();
    }

    public GameMidlet()
    {
    }

    // Creates the player name entry box.
	public void initNameForm()
	{
		// Set default player name
		playerName = "";

		// Generate name edit box
		nameBox = new TextBox(getText(18), playerName, 12, 0);
		
		// Offer alternative submit when supported
		if (supportsAlt())
		{
			altCommand = new Command(getText(20), Command.OK, 0);
			nameBox.addCommand(altCommand);
		}

		okCommand = new Command(getText(21), Command.OK, 0);
		cancelCommand = new Command(getText(22), Command.BACK, 0);
		nameBox.addCommand(okCommand);
		nameBox.addCommand(cancelCommand);
		nameBox.setCommandListener(this);

		// Allocates the score arrays that loadProfile fills.
		resetScores();
	}
    
	// Reset the high score entries.
	public void resetScores()
	{
		entryNames = new String[entryCapacity];
		entryValues = new int[entryCapacity];
		entryCount = 0;
		startTime = System.currentTimeMillis();
	}
	
	// Re-check for an updated high score.
	public final boolean updateBest(int score)
	{
		if (score > bestScore)
		{
			bestScore = score;
			isNewBest = false;
			return true;
		}
		
		return false;
	}

	// Prompts for the player name and waits for the dialog result.
	public boolean promptName(Alert alert)
	{
		dialogResult = 0;
		nameBox.setString((playerName != null?playerName:""));

		if (alert != null)
			display.setCurrent(alert, nameBox);
		else
			display.setCurrent(nameBox);

		try
		{
			// Blocks the caller, polling every 250 ms until handleCommand sets a result: 1
			// alternative, 2 ok, 3 cancel. It must run off the thread that delivers commands, or
			// it never returns.
			while (dialogResult == 0)
			{
				Thread.sleep(250);
			}
		}
		catch (Exception ex)
		{
			return false;
		}

		return (dialogResult < 3);
	}
	
	// Command handling.
	public void handleCommand(Command cmd, Displayable dspl)
	{
		if (cmd == altCommand || cmd == okCommand)
		{
			playerName = trimName(nameBox.getString());
			
			int len = playerName.length();
			// Names shorter than 3 characters show an alert and leave dialogResult at 0, so
			// promptName keeps waiting.
			if (len < 3)
			{
				display.setCurrent(new Alert("Info", getText(23), null, null));
			}
			else if (cmd == okCommand)
			{
				dialogResult = 2;				
			}
			else
			{
				dialogResult = 1;
			}
		}
		else if (cmd == cancelCommand)
		{
			dialogResult = 3;
		}
		else if (cmd == exitCommand)
		{
			try
			{
	        	destroyApp(true);
		        notifyDestroyed();
			}
			catch (Exception ex) {}
		}
		else
		{
			onCommand(cmd, dspl);
		}
	}
	
	public String trimName(String name)
	{
		if (name.length() > 12)
			name = name.substring(0, 12);
		
		return name;
	}

	// Records a finished game's score, prompting for the player name
	// if required. Don't call when cancelling the game.
	public final boolean finishGame(int score)
	{
		// Calculate personal best
		updateBest(score);

		// If we've not got a player name
		// prompt the dialog immediately.
		if (isNameRequired() && !promptName(null))
		{
			// Sorry, back to menu
			return false;
		}
		
		String licenseError = getLicenseError();
	    insertScore(score, playerName);

	    // Personal best in any case ranked or unranked
	    boolean letScore = true;
		if (supportsAlt() && (dialogResult == 1))
		{
			// Returning here skips saveScores, so the score inserted above is not yet persisted.
			if (!ensureCredits())
				return false;
			
			// Alternative submit
			letScore = isValidLevel(score);
		    if ((licenseError = getLicenseError()) == null)
		    {
		    	if (letScore)
		    	{
		    		isNewBest = true;
			    	spendCredit();
		    	}
		    	else
		    		licenseError = getText(124);	    
		    }
		    
			// Report any errors
		    if (licenseError != null)
				showAlert(licenseError);
		}

		// Important save changes to high scores and best mark
		saveScores();
		return letScore;
	}

	// Insert a score into the high score table.
	public boolean insertScore(int score, String name)
	{
		// Keeps values descending, and equal scores go after existing ones. With capacity 5 and
		// 90,80,70,60,50, inserting 75 gives place 2 and 90,80,75,70,60. A score not above any of
		// 5 entries reaches place 5 and is rejected.
		int place = 0;
	    
	    // Get place to insert
	    while (place < entryCount && score <= entryValues[place])
	    	place++;

	    // Check if it makes the list
	    if (place == entryCapacity)
	    	return false;

	    // Adjust total count
	    if (entryCount < entryCapacity)
	    	entryCount++;

	    // Adjust table
	    for (int i = entryCount - 1; i > place; i--)
	    {
	        entryNames[i] = entryNames[i - 1];
	        entryValues[i] = entryValues[i - 1];
	    }
	    
	    // Insert new entry
	    entryValues[place] = score;
	    entryNames[place] = name;
	    
	    return true;
	}
	
	
    public Image loadImage(int fileIndex)
    {
		byte[] buffer = readEntry(fileIndex);
		if (buffer != null)
		{	
			return Image.createImage(buffer, 0, buffer.length);
		}
		
    	try
		{
			// Fallback when the archive lacks the entry. Id 26 loads "/_1A.png".
			return Image.createImage("/_" + Integer.toHexString(fileIndex).toUpperCase() + ".png");
		}
    	catch (Exception ex) {}
    	
    	return null;
    }
    
	// Loads game configuration.
	public void loadConfig()
	{
		initResources();
		
		// Must follow initResources, because the lookup is read from the opened archive.
		loadLookup(0xff);
		String cfg = getSetting("cfg");
		if (cfg == null)
			cfg = "111";
		
		// "cfg" holds three '1'/'0' flags for sound, vibration and help. All are on by default.
		setOptions(cfg.charAt(0) == '1', cfg.charAt(1) == '1', cfg.charAt(2) == '1');
	}

	public void saveConfig(boolean state)
	{
		putSetting("cfg", (soundOn?"1":"0") + (vibraOn?"1":"0") + (helpOn?"1":"0"), true);
	}

	public void setOptions(boolean sound, boolean vibra, boolean help)
	{
		soundOn = sound;
		vibraOn = vibra;
		helpOn = help;
	}

	public GameCanvas getGame()
	{
		return game;
	}
	
	// State modifier.
	boolean firstRun = true;
	
	public boolean highScoresEnabled = true;
	public boolean optionsEnabled = true;
	public boolean aboutEnabled = true;
	int soundIndex = -1;
	int vibraIndex = -1;
	int helpIndex = -1;

	
	// Initialize.
	public void initialize()
	{
		// Don't do all this twice.
		if (firstRun)
		{
			firstRun = false;
			loadConfig();
			game = createGame();
			
			if (!validateStartup(game))
				return;
			
			// Determine what features to enable
			int features;
			// Missing feature row: all three options when options are enabled, none otherwise.
			if ((features = findOffset(0x1389)) == -1)
			{
				features = (optionsEnabled?7:0);
			}
  
			// Generate main menu commands.
			newGameCommand = new Command(getText(31), Command.SCREEN, 0);
			resumeCommand = new Command(getText(0), Command.SCREEN, 0);
			helpCommand = new Command(getText(2), Command.SCREEN, 1);
			optionsCommand = new Command(getText(19), Command.SCREEN, 2);
			scoresCommand = new Command(getText(1), Command.SCREEN, 5);
			aboutCommand = new Command(getText(10), Command.SCREEN, 6);
			quitCommand = new Command(getText(9), Command.SCREEN, 7);

			// Generate help, credits and high scores command forms
			returnCommand = new Command(getText(35), Command.OK, 0);
			backCommand = new Command(getText(12), Command.BACK, 0);

			helpForm = new Form(getText(2));
			helpForm.append(getText(200));
			helpForm.setCommandListener(this);

			helpForm.addCommand(backCommand);
			
			aboutForm = new Form(getText(10));
			aboutForm.append(aboutText);
			
	        String version = getAppProperty("MIDlet-Version");
	        if (version != null)
	        	aboutForm.append(version);
	        
			aboutForm.setCommandListener(this);
			aboutForm.addCommand(backCommand);

			// Generate option list from feature bits: 1 = sound, 2 = vibra, 4 = help.
			int select = 0;
			optionsList = new List(getText(19), List.MULTIPLE);
			
			if ((features & 1) != 0)
			{
				optionsList.append(getText(4), null);
				optionsList.setSelectedIndex(select, soundOn);
				soundIndex = select++;
			}
			
			if ((features & 2) != 0)
			{
				optionsList.append(getText(6), null);
				optionsList.setSelectedIndex(select, vibraOn);
				vibraIndex = select++;
			}
	
			if ((features & 4) != 0)
			{
				optionsList.append(getText(8), null);
				optionsList.setSelectedIndex(select, helpOn);
				helpIndex = select++;
			}
	
			optionsList.setCommandListener(this);
			optionsList.addCommand(backCommand);
	
			// Start in play state.
			showState(STATE_PLAY);
		}
		else
		{
			previousState = -1;
			showState(currentState);
		}
	}
	
    // Handles screen transitions
	public void showState(int state)
	{
		previousState = currentState;
		if (game != null)
			game.stopGame();
		
		// Ensure no buttons pressed when changing screens.
		game.keyState = 0;
		
		switch (state)
		{
		case STATE_MENU:
			display.setCurrent(game);
			showMenu();
			break;
		case STATE_RESUME:
			if (previousState != STATE_RESUME)
				display.setCurrent(game);
			
			// Only the first resume after a new game or game over runs initArea.
			if (!gameStarted)
			{
				display.setCurrent(game);
				game.initArea();
			}
				
			game.startGame();
			gameStarted = true;
			break;
		case STATE_SCORES:
			Form scoresForm = new Form(getText(1));
			for (int i = 0; i < entryCount; i++)
				scoresForm.append(new StringItem("", entryNames[i] + " " + entryValues[i] + "\n"));
			scoresForm.addCommand(backCommand);
			scoresForm.setCommandListener(this);
			display.setCurrent(scoresForm);
			break;
		case STATE_HELP:
			display.setCurrent(helpForm);
			break;
		case STATE_ABOUT:
			display.setCurrent(aboutForm);
			break;
		case STATE_OPTIONS:
			display.setCurrent(optionsList);
			break;
		case STATE_PLAY:
			game.startNewThread = true;
			display.setCurrent(game);
			game.startGame();
			break;
		}
		
		currentState = state;
	}
	

    public void showMenu()
    {
        menuList = new List("", List.IMPLICIT);
        
        // Only add Resume if game started
        if (gameStarted)
            menuList.append(resumeCommand.getLabel(), null);
        else
            menuList.append(newGameCommand.getLabel(), null);
        
        // Always add Help
        menuList.append(helpCommand.getLabel(), null);
        
        if (optionsEnabled)
	        menuList.append(optionsCommand.getLabel(), null);
        
        if (highScoresEnabled)
	        menuList.append(scoresCommand.getLabel(), null);

        if (aboutEnabled)
	        menuList.append(aboutCommand.getLabel(), null);

        // Always add Quit
        menuList.append(quitCommand.getLabel(), null);
        
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }
	
	
	// Used by list and game canvas.
	public void commandAction(Command opt, Displayable pane)
	{
		// Check quit first, exit program immediately.
		if (opt == quitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		// start new game
		else if (opt == newGameCommand || opt == resumeCommand)
		{
			showState(STATE_RESUME);
		}
		// resume game
		else if (opt == resumeCommand)
		{
			showState(STATE_RESUME);
		}
		// instructions
		else if (opt == helpCommand)
		{
			showState(STATE_HELP);
		}
		// high scores
		else if (opt == scoresCommand)
		{
			showState(STATE_SCORES);
		}
		// credits
		else if (opt == aboutCommand)
		{
			showState(STATE_ABOUT);
		}
		else if (opt == backCommand)
		{
			if (pane == optionsList)
		    {
		        // Options not shown in the list become false rather than keeping their previous
		        // value.
		        setOptions(soundIndex == -1?false:optionsList.isSelected(soundIndex), vibraIndex == -1?false:optionsList.isSelected(vibraIndex), helpIndex == -1?false:optionsList.isSelected(helpIndex));
				
				if (helpIndex != -1)
				{
					game.setPaused(optionsList.isSelected(helpIndex));
				}
				
				if (!soundOn)
				{
					game.flushPending();
				}
		    }
			
			showState(STATE_MENU);
		}
		else if (opt == returnCommand)
		{
			showState(STATE_MENU);
		}
		// options
		else if (opt == optionsCommand)
		{
			showState(STATE_OPTIONS);
		}

		// If source is menu we obtain state command by comparing
		// labels of commands to that of the list elements. This is done
		// using equality check to save memory in Java ME (that's the same
		// string to save space anyway)
		if (pane == menuList)
		{
			String act = menuList.getString(menuList.getSelectedIndex());

			// Resume or new game
			if (act == resumeCommand.getLabel() || act == newGameCommand.getLabel())
				showState(STATE_RESUME);
			
			// Ivestigate what item has been selected
		    if (act == helpCommand.getLabel())
		    {
				showState(STATE_HELP);
			}

		    if (act == scoresCommand.getLabel())
		    {
				showState(STATE_SCORES);
			}
		    
		    if (act == aboutCommand.getLabel())
		    {
				showState(STATE_ABOUT);
			}
		    
		    if (act == optionsCommand.getLabel())
		    {
				showState(STATE_OPTIONS);
			}
		    
		    if (act == quitCommand.getLabel())
		    {
				destroyApp(false);
				notifyDestroyed();
			}
		}
		else
		{
			handleCommand(opt, pane);
		}
	}
	
    // Called when program is terminated
    public void destroyApp(boolean unconditional)
    {
        if (game != null)
        	game.stopGame();

        if (getGame() != null)
        	getGame().stopGame();
        
        display.setCurrent(null);
        // Runs on every pause too, so settings are saved on each pause.
        saveConfig(unconditional);
    }

    // Pause program
    public void pauseApp()
    {
    	destroyApp(false);
    }

    public void setHighScoresEnabled(boolean enabled)
    {
    	highScoresEnabled = enabled;
    }
    
    public void onGameOver()
    {
    	// Cleared first so the next resume starts a fresh game via initArea.
    	gameStarted = false;
        if (highScoresEnabled)
        {
        	finishGame(game.getScore());
    		showState(STATE_SCORES);
    		// Set after showState, which would otherwise record STATE_SCORES' predecessor.
    		previousState = STATE_MENU;
        }
        else
        {
        	showState(STATE_PLAY);
        }
    }
    
    public void startApp()
	{
		// initialize loads the lookup table that the high-score check below reads.
		initialize();

		// Resource flag disables high scores
		if (findOffset(0xbb) == 1)
		{
			setHighScoresEnabled(false);
		}
    }

    public GameCanvas createGame()
    {
    	return lastGame = new GameCanvas(this);
    }
    
	public boolean isCanvasReady(Canvas game)
	{
		return true;
	}

    // Last created game canvas.
    GameCanvas lastGame = null;
}
