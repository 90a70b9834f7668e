// Writes the game's resources into src/main/resources: the string table (/sr.ini), the archive
// holding the lookup table (/res.raw), the nine levels (/l1.lvl ... /l9.lvl) and blank one-colour
// placeholder images (/_<HEX>.png) for the missing art.
// Run from the project root: java tools/MakeResources.java
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeResources
{
	static final String OUT = "src/main/resources/";
	static final int W = 48, ROWS = 14;

	public static void main(String[] args) throws IOException
	{
		new File(OUT).mkdirs();
		strings();
		lookup();
		images();
		levels();
	}

	static void write(String name, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(OUT + name))
		{
			out.write(data);
		}
	}

	// loadStrings: language count, per language its code and the absolute offset of its table,
	// then the table: string count, highest index, and index / UTF pairs.
	static void strings() throws IOException
	{
		Map<Integer, String> t = new LinkedHashMap<>();
		t.put(0, "Resume");
		t.put(1, "High scores");
		t.put(2, "Help");
		t.put(4, "Sound");
		t.put(6, "Vibration");
		t.put(8, "Help on start");
		t.put(9, "Exit");
		t.put(10, "About");
		t.put(12, "Back");
		t.put(14, "Error");
		t.put(15, "Display");
		t.put(16, "Device");
		t.put(17, "not supported.");
		t.put(18, "Your name");
		t.put(19, "Options");
		t.put(20, "Submit");
		t.put(21, "OK");
		t.put(22, "Cancel");
		t.put(23, "Please enter at least 3 letters.");
		t.put(25, "Notice");
		t.put(26, "Could not save your data.");
		t.put(31, "New game");
		t.put(35, "Return");
		t.put(98, "30");
		t.put(99, "The device clock was set back. The game has stopped.");
		t.put(124, "This score can not be submitted.");
		t.put(200, "Walk with 4 and 6 or left and right. Jump with 2 or up, "
				+ "jump sideways with 1 and 3. Crouch with 8 or down. Throw a weapon with 5 or fire, "
				+ "crouching with 7 and 9. Collect coins and items, stomp or hit the monsters "
				+ "and reach the exit. The left soft key pauses the game.");
		String[] names = { "Green hills", "Windy cliffs", "Stone keep", "Old mines", "Deep caves",
				"Fire hall", "Ice bridge", "Dark forest", "Castle top" };
		for (int i = 0; i < 9; i++)
			t.put(211 + i, "Level " + (i + 1) + ": " + names[i]);
		t.put(230, "Choose a zone: 1 for stage 1, 2 for stage 4");
		t.put(231, ", 3 for stage 7");
		t.put(232, "1");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(1);
		dos.writeUTF("en");
		dos.writeInt(4 + 2 + 2 + 4);
		dos.writeInt(t.size());
		dos.writeInt(232);
		for (Map.Entry<Integer, String> e : t.entrySet())
		{
			dos.writeInt(e.getKey());
			dos.writeUTF(e.getValue());
		}
		write("sr.ini", bos.toByteArray());
	}

	// readEntry / findOffset: payload length, entry count, 10-byte headers (id, flag, offset,
	// size), then the data; entry 0xff is the lookup table of 16-bit id / value rows.
	static void lookup() throws IOException
	{
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rows);
		// kind records: start frames, end frames, hit box, width, height, offset, damage
		int[][] kinds = {
			{ 0, 2, 4, 6, 1, 3, 5, 7, 1, 1, 14, 15, 16, 16, 0, 10 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 1, 1, 14, 10, 16, 12, 0, 10 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 2, 2, 12, 22, 16, 24, 0, 10 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 1, 4, 14, 12, 16, 16, 0, 40 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 1, 1, 14, 15, 16, 16, 0, 50 },
			{ 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 6, 4, 6, 4, 0, 10 },
			{ 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 8, 6, 8, 6, 0, 15 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 2, 2, 20, 30, 24, 32, 0, 30 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 2, 2, 28, 30, 32, 32, 0, 30 },
			{ 0, 2, 4, 6, 1, 3, 5, 7, 2, 2, 28, 38, 32, 40, 0, 40 } };
		for (int kind = 0; kind < 10; kind++)
			for (int slot = 0; slot < 16; slot++)
				row(r, kind * 16 + slot, kinds[kind][slot]);
		int[] values = {
			160, 16, 161, 16, 162, 16, 163, 24, 164, 3, 165, 10, 166, 3, 167, 2, 168, 1, 169, 8,
			170, 4, 171, 4, 172, 50, 173, 6, 174, 60, 175, 2, 176, 100, 177, 2, 178, 150, 179, 2,
			185, 1, 186, 1, 187, 0, 188, 1, 5000, 65530, 5001, 7 };
		for (int i = 0; i < values.length; i += 2)
			row(r, values[i], values[i + 1]);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(1 + 10 + rows.size());
		dos.writeByte(1);
		dos.writeByte(0xff);
		dos.writeByte(0);
		dos.writeInt(0);
		dos.writeInt(rows.size());
		rows.writeTo(dos);
		write("res.raw", bos.toByteArray());
	}

	static void row(DataOutputStream r, int id, int value) throws IOException
	{
		r.writeShort(id);
		r.writeShort(value);
	}

	static void images() throws IOException
	{
		image(0, 176, 176, 0x203070); // splash
		image(2, 176, 176, 0x305080); // loading
		image(16, 7, 320, 0xFFFFFF); // digits: 40 glyphs of 6 x 8 beside a 1 px column
		image(19, 7, 320, 0xFFFFFF); // font
		image(17, 176, 176, 0x400000); // game over, only without largeMode
		image(18, 176, 176, 0x004000); // completed, only without largeMode
		image(210, 240, 200, 0x6080C0); // background, only without largeMode
		image(37, 10, 3, 0xC0C0C0); // weapons, two frames of 5 x 3 and 6 x 5, one of 4 x 4
		image(38, 12, 5, 0xC08040);
		image(39, 4, 4, 0x404040);
		image(48, 176, 24, 0x303030); // HUD
		image(52, 128, 128, 0x8B5A2B); // tiles, 8 x 8 of 16 x 16
		int[][] monsters = { { 16, 16 }, { 16, 12 }, { 16, 24 }, { 16, 16 }, { 16, 16 }, { 6, 4 },
				{ 8, 6 } };
		for (int kind = 0; kind < 7; kind++)
			image(64 + kind, monsters[kind][0] * (kind < 5 ? 8 : 2), monsters[kind][1], 0xC02020);
		image(208, 16 * 12, 24, 0xF0F0A0); // player, 12 frames
		image(211, 24 * 8, 32, 0x8020A0); // bosses
		image(212, 32 * 8, 32, 0x8020A0);
		image(213, 32 * 8, 40, 0x8020A0);
	}

	static void image(int id, int w, int h, int rgb) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", new File(OUT + "_" + Integer.toHexString(id).toUpperCase() + ".png"));
	}

	// Level files: width, rows, one byte a tile (tile + 2, or a marker), then one filler record
	// (min x, min y, max x, max y, tile + 2) for each trigger. Rows 12 and 13 are the ground and
	// the player walks in row 11.
	static void levels() throws IOException
	{
		String[][] specs = {
			// start, coins, health, weapon 0, kind 0, crumbling tiles over ground, a pit, and a
			// trigger that bridges a pit
			{ "@3", "o5", "o6", "o7", "H9", "w11", "016", "c19:12", "c20:12", "pit24", "pit25", "T29",
				"pit31", "pit32", "pit33", "o36", "o37", "E44" },
			{ "@3", "F6", "x8", "V10", "116:8", "224", "h30", "i33", "o38", "o39", "E44" },
			{ "@3", "y6", "P8", "314", "j20", "k23", "734", "E44" },
			{ "@3", "S6", "012", "418", "124:8", "d28:12", "e29:12", "o33", "E44" },
			{ "@3", "l14", "220", "m26", "530", "o36", "E44" },
			{ "@3", "o8", "o9", "o10", "830", "E44" },
			{ "@3", "n12", "018", "p22", "626:10", "332", "E44" },
			{ "@3", "o6", "112:8", "220", "d26:12", "430", "E44" },
			{ "@3", "o8", "930", "E44" } };
		Map<Character, Integer> codes = new LinkedHashMap<>();
		String chars = "#cdeSFHwxyPVohijklmnpE";
		int[] tiles = { 25, 13, 14, 15, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
				55, 56, 62 };
		for (int i = 0; i < tiles.length; i++)
			codes.put(chars.charAt(i), tiles[i] + 2);
		codes.put('@', 0x73);
		codes.put('T', 0x72);
		for (int k = 0; k < 10; k++)
			codes.put((char) ('0' + k), 0x76 + k);

		for (int level = 0; level < 9; level++)
		{
			byte[] map = new byte[W * ROWS];
			for (int row = 0; row < ROWS; row++)
				for (int col = 0; col < W; col++)
					map[row * W + col] = (byte) (row >= 12 || col < 2 || col >= W - 2 ? 27 : 2);
			ByteArrayOutputStream fillers = new ByteArrayOutputStream();
			DataOutputStream f = new DataOutputStream(fillers);
			for (String s : specs[level])
			{
				if (s.startsWith("pit"))
				{
					int col = Integer.parseInt(s.substring(3));
					map[12 * W + col] = map[13 * W + col] = 2;
					continue;
				}
				String[] at = s.substring(1).split(":");
				int col = Integer.parseInt(at[0]), row = at.length > 1 ? Integer.parseInt(at[1]) : 11;
				map[row * W + col] = (byte) (int) codes.get(s.charAt(0));
				if (s.charAt(0) == 'T')
				{
					// the trigger lays a bridge of solid tiles over the pit behind it
					f.writeInt(col + 2);
					f.writeInt(12);
					f.writeInt(col + 4);
					f.writeInt(12);
					f.writeByte(25 + 2);
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(W);
			dos.writeInt(ROWS);
			dos.write(map);
			fillers.writeTo(dos);
			write("l" + (level + 1) + ".lvl", bos.toByteArray());
		}
	}
}
