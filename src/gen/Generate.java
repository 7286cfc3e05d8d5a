import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes every resource of the game into the folder given as the only argument. Art is plain
 * placeholder: flat colour, one colour a frame where frames must be told apart. Text (fonts,
 * digits) is rendered from DejaVu Sans.
 *
 * Formats of the world's own files:
 * - /res-finn.bin, /res-chars.bin, /res-common.bin: one image block (int length, PNG) each: the
 *   hero (24x24 frames, two a direction: up, down, right, left), people (24x24, two a kind:
 *   0 hero, 1 innkeeper, 2 shopkeeper, 3 old man) then enemies from frame 16 (two a type), item
 *   icons 35 to 54 (18x18).
 * - /boss<N>.bin: hit points, frames a step, damage (one byte each), then an image block of two
 *   36x36 frames.
 * - /dungeon<N>.bin (N 0..3 dungeons, 4 the overworld): room records of id, x, y (one byte each),
 *   49 tile bytes (7x7, row by row), then four blocks (int length, bytes): people (x, y, kind,
 *   script key), enemies (x, y, type), extras (start x, start y, chest reward, first-visit script
 *   or -1) and boss (x, y, or empty).
 * - Tiles: 0 floor, 1 wall, 3 locked door (on an edge), 4 chest, 5 key, 6 switch, 7 block raised
 *   while the switch is off, 8 block raised while it is on, 9 gate (an overworld entrance, or a
 *   dungeon's way out), 10 way out after the boss.
 */
public final class Generate {

	static File out;

	public static void main(String[] args) throws Exception {
		// Every name below starts with '/', which write() strips, so all files land inside this
		// folder, created with its parents when missing.
		out = new File(args[0]);
		out.mkdirs();
		font("/font-pp_9x10.cf", 0x202020);
		font("/font-pp-white_9x10.cf", 0xffffff);
		write("/cn.png", png(240, 320, 0xffffff, 0x3060c0));
		write("/rsg.png", png(240, 320, 0xffffff, 0xc03030));
		write("/title.png", png(240, 320, 0x4a7a3a));
		write("/title_Eng.png", png(200, 40, 0xe0c040));
		// The game reads these blocks by position, so the order of the arguments is the file's
		// layout.
		write("/preload.bin", blocks(png(240, 55, 0x5d8a76), png(240, 40, 0x3a5a4a),
				png(28, 20, 0xd04020, 0xd08020), png(24, 14, 0xc02020),
				png(240, 24, frames(10, 0x3050d0)), png(240, 24, frames(10, 0xd0d050))));
		write("/ui.bin", blocks(png(480, 49, frames(4, 0x806020)), hud(), digits(),
				png(24, 24, 0x404040), png(108, 18, frames(6, 0x606060)),
				png(30, 10, 0xc08020, 0xe0e020, 0xd02020), png(288, 30, frames(8, 0x3080b0)),
				png(12, 12, 0xffffff), png(100, 60, 0x4a7a3a), png(120, 80, 0x802020), scripts(),
				png(80, 80, 0x506070), png(112, 14, frames(8, 0xf0f0f0)), png(100, 50, 0x30a030, 0x60f060),
				png(48, 24, 0x3030a0, 0x6060f0)));
		write("/s.bin", sounds());
		strings("/locales.bin", "en", "es");
		strings("/langs.bin", "English", "Espa\u00f1ol");
		for (int l = 0; l < 2; l++) {
			String c = l == 0 ? "/en_" : "/es_";
			strings(c + "menu.bin", Text.MENU[l]);
			strings(c + "misc.bin", Text.MISC[l]);
			strings(c + "help.bin", Text.HELP[l]);
			strings(c + "dialogue.bin", Text.DIALOGUE[l]);
		}
		sheets();
		World.write();
	}

	// --- Output ---

	static void write(String name, byte[] data) throws IOException {
		// The leading '/' is dropped: "/cn.png" becomes cn.png inside the output folder.
		FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)));
		f.write(data);
		f.close();
	}

	/** Blocks: an int length, then the bytes. */
	static byte[] blocks(byte[]... list) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (byte[] x : list) {
			// DataOutputStream writes the length big-endian: a 3-byte block becomes 00 00 00 03
			// and then its three bytes.
			d.writeInt(x.length);
			d.write(x);
		}
		return b.toByteArray();
	}

	/** A string table: an int count, then UTF strings. */
	static void strings(String name, String... list) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(list.length);
		for (String s : list)
			d.writeUTF(s);
		write(name, b.toByteArray());
	}

	// --- Images ---

	/** Colours for n frames: the hue turns by frame, so each frame can be told apart. */
	static int[] frames(int n, int base) {
		int[] c = new int[n];
		// The base colour only gives the starting hue. Saturation is raised to at least 0.5 and
		// brightness to at least 0.6, so even a grey base gives distinct colours.
		float[] hsb = Color.RGBtoHSB(base >> 16 & 255, base >> 8 & 255, base & 255, null);
		for (int i = 0; i < n; i++)
			c[i] = Color.HSBtoRGB((hsb[0] + i / (float) n) % 1f, Math.max(hsb[1], 0.5f), Math.max(hsb[2], 0.6f)) & 0xffffff;
		return c;
	}

	/** A flat image split into as many equal columns as colours; one colour a frame. */
	static byte[] png(int w, int h, int... colours) throws IOException {
		byte[] px = new byte[w * h];
		// Pixel value is the column index: with w = 240 and two colours, x 0..119 gives 0 and
		// 120..239 gives 1. It is cast to a byte, so at most 256 colours.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = (byte) (x * colours.length / w);
		return png(w, h, px, colours, null);
	}

	/** A vertical strip of frames w x h, one colour each. */
	static byte[] strip(int w, int h, int[] colours) throws IOException {
		byte[] px = new byte[w * h * colours.length];
		for (int i = 0; i < px.length; i++)
			px[i] = (byte) (i / (w * h));
		return png(w, h * colours.length, px, colours, null);
	}

	/** An indexed PNG; alpha, when given, is the alpha of each palette entry. */
	static byte[] png(int w, int h, byte[] px, int[] palette, byte[] alpha) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(hdr);
		hd.writeInt(w);
		hd.writeInt(h);
		// Bit depth 8, colour type 3 (palette), then standard compression, filter and no
		// interlace.
		hd.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(d, "IHDR", hdr.toByteArray());
		chunk(d, "PLTE", palette(palette));
		// PNG requires tRNS after PLTE and before IDAT, which this order keeps.
		if (alpha != null)
			chunk(d, "tRNS", alpha);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream dz = new DeflaterOutputStream(z);
		for (int y = 0; y < h; y++) {
			// Every scanline starts with filter byte 0 (None), so the raw indices follow as they
			// are.
			dz.write(0);
			dz.write(px, y * w, w);
		}
		// Closing finishes the deflate stream. Reading z before this would miss its tail.
		dz.close();
		chunk(d, "IDAT", z.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return b.toByteArray();
	}

	static byte[] palette(int[] colours) {
		byte[] p = new byte[colours.length * 3];
		for (int i = 0; i < colours.length; i++) {
			// Only the low 8 bits of each shift are kept, so any bits above the 24-bit colour are
			// ignored.
			p[i * 3] = (byte) (colours[i] >> 16);
			p[i * 3 + 1] = (byte) (colours[i] >> 8);
			p[i * 3 + 2] = (byte) colours[i];
		}
		return p;
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		// The length counts only the data, while the CRC covers the type and the data.
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** Draws text into a palette image of eight alpha levels of one colour. */
	static byte[] text(BufferedImage img, int colour) throws IOException {
		int w = img.getWidth(), h = img.getHeight();
		byte[] px = new byte[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = (byte) ((img.getRGB(i % w, i / w) >>> 24) * 7 / 255);
		int[] pal = new int[8];
		byte[] alpha = new byte[8];
		for (int i = 0; i < 8; i++) {
			pal[i] = colour;
			// Every entry has the same colour and only its alpha differs: 0, 36, 72 ... 255.
			alpha[i] = (byte) (i * 255 / 7);
		}
		return png(w, h, px, pal, alpha);
	}

	static Font dejaVu(int size) {
		return new Font("DejaVu Sans", Font.PLAIN, size);
	}

	static Graphics2D graphics(BufferedImage img, Font f) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(f);
		g.setColor(Color.WHITE);
		return g;
	}

	/** A .cf font as BitmapFont reads it, rendered from DejaVu Sans. */
	static void font(String name, int colour) throws IOException {
		String chars = "";
		// Characters 33 to 126 are 94 glyphs. The 17 accented ones below make 111, so rows = (111
		// + 15) / 16 = 7. Space is not drawn; only its width goes in the header.
		for (char c = 33; c < 127; c++)
			chars += c;
		chars += "\u00a1\u00a9\u00bf\u00c1\u00c9\u00cd\u00d1\u00d3\u00da\u00dc\u00e1\u00e9\u00ed\u00f1\u00f3\u00fa\u00fc";
		Font f = dejaVu(11);
		// Metrics come from a throwaway 1x1 image because the atlas size depends on them.
		FontMetrics m = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), f).getFontMetrics();
		int lineH = m.getHeight(), cols = 16, rows = (chars.length() + cols - 1) / cols, cell = 14;
		BufferedImage atlas = new BufferedImage(cols * cell, rows * lineH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(atlas, f);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Space width and line height plus one are written as single bytes, so both must stay
		// under 256.
		d.write(new byte[] { 0, 1, (byte) m.charWidth(' '), (byte) (lineH + 1), 6, (byte) m.getAscent() });
		d.writeUTF(chars);
		d.writeShort(0);
		for (int i = 0; i < chars.length(); i++) {
			// Glyph i sits in a 14-pixel column and a row of one line height: i = 17 gives x = 14,
			// y = lineH.
			int x = i % cols * cell, y = i / cols * lineH;
			// drawString takes the baseline, so adding the ascent puts the glyph's top at the
			// row's top.
			g.drawString(chars.substring(i, i + 1), x, y + m.getAscent());
			d.writeShort(x);
			d.writeShort(y);
			// Capped at the cell so a wide glyph's rectangle never reaches into the next column.
			d.write(Math.min(cell, m.charWidth(chars.charAt(i))));
			d.write(lineH);
			d.write(0);
		}
		byte[] img = text(atlas, colour);
		// Only the low 16 bits of the length are written, so the atlas PNG must stay under 65536
		// bytes.
		d.writeShort(img.length);
		d.write(img);
		write(name, b.toByteArray());
	}

	/** The HUD icons, 12x12: full, half and empty heart, coin, key. */
	static byte[] hud() throws IOException {
		byte[] px = new byte[60 * 12];
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 60; x++)
				px[y * 60 + x] = (byte) (x / 12 == 1 ? (x % 12 < 6 ? 0 : 2) : x / 12);
		return png(60, 12, px, new int[] { 0xe02020, 0xe02020, 0x502020, 0xf0d020, 0xc0c0c0 }, null);
	}

	/** Digits 0 to 9, 7x10 each, rendered from DejaVu Sans. */
	static byte[] digits() throws IOException {
		BufferedImage img = new BufferedImage(70, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(img, dejaVu(10));
		for (int i = 0; i < 10; i++)
			g.drawString("" + i, i * 7, 9);
		// Amber reads on the dark top bar and on the light pause panel alike
		return text(img, 0xe0a020);
	}

	/** The three actors' sheets and the item icons (35 to 54). */
	static void sheets() throws IOException {
		// One row of frames: 192 = 8 x 24, 480 = 20 x 24 and 360 = 20 x 18.
		write("/res-finn.bin", blocks(png(192, 24, frames(8, 0x2040e0))));
		write("/res-chars.bin", blocks(png(480, 24, frames(20, 0xe08040))));
		write("/res-common.bin", blocks(png(360, 18, frames(20, 0x40e080))));
	}

	// --- Script records: key, cue, delta, text; keys 120, 130 and 160 add the progress ---

	static byte[] scripts() {
		// The text values run 0 to 11, the same count as the lines of Text.DIALOGUE.
		int[][] r = {
			{ 10, 0, 0, 0 }, { 10, 0, 0, 1 },
			{ 11, 0, 0, 2 }, { 12, 0, 0, 2 }, { 13, 0, 0, 2 }, { 14, 0, 0, 2 },
			{ 120, 14, 0, 3 }, { 121, 14, 0, 4 }, { 122, 14, 0, 5 }, { 123, 14, 0, 6 }, { 124, 14, 1, 7 },
			{ 130, 1, 0, 8 }, { 131, 1, 0, 8 }, { 132, 1, 0, 8 }, { 133, 1, 0, 8 }, { 134, 1, 0, 8 },
			{ 160, 2, 0, 9 }, { 161, 2, 0, 9 }, { 162, 2, 0, 9 }, { 163, 2, 0, 9 }, { 164, 2, 0, 9 },
			{ 150, 1, 0, 10 }, { 151, 1, 0, 11 } };
		byte[] b = new byte[r.length * 4];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) r[i / 4][i % 4];
		return b;
	}

	// --- Sound: eight MIDI clips, tunes 0 (overworld, title) to 5 (boss), jingles 6 and 7 ---

	static byte[] sounds() throws Exception {
		int[][] notes = { { 60, 64, 67, 64 }, { 57, 60, 64, 60 }, { 55, 58, 62, 58 }, { 52, 55, 59, 55 },
				{ 50, 53, 57, 53 }, { 45, 46, 45, 48 }, { 60, 64, 67, 72 }, { 72, 67 } };
		byte[][] clips = new byte[8][];
		for (int i = 0; i < 8; i++) {
			// Four ticks a quarter note. Each note sounds for three ticks and rests one, so four
			// notes last 16 ticks.
			Sequence s = new Sequence(Sequence.PPQ, 4);
			Track t = s.createTrack();
			for (int n = 0; n < notes[i].length; n++) {
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i][n], 90), n * 4));
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i][n], 0), n * 4 + 3));
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Type 0 MIDI files hold exactly one track, which is all each sequence has.
			MidiSystem.write(s, 0, b);
			clips[i] = b.toByteArray();
		}
		return blocks(clips);
	}
}

/** The rooms, their sheets and palettes, the dungeon maps and the bosses. */
final class World {

	/**
	 * Each room is seven strings of seven characters, 49 tiles row by row; room() maps the
	 * characters to tile numbers.
	 */
	static final String[] OVERWORLD = {
		// 86, the start room, with the old man
		"###.###" + "#.....#" + "#.....#" + "......." + "#.....#" + "#.....#" + "###.###",
		// 87, the inn and the shop
		"#######" + "#.....#" + "#.....#" + "#.....#" + "#.....#" + "#.....#" + "###.###",
		// 88, 89, 91, 90: the entrances of dungeons 0 to 3, each with a chest in a corner
		"#######" + "#..G..#" + "#.....#" + "......#" + "#.....#" + "#....C#" + "#######",
		"#######" + "#..G..#" + "#.....#" + "#......" + "#.....#" + "#C....#" + "#######",
		"###.###" + "#.....#" + "#.....#" + "#......" + "#.....#" + "#C...G#" + "#######",
		"#######" + "#..G..#" + "#.....#" + "......#" + "#.....#" + "#....C#" + "#######" };

	static final String[] DUNGEON = {
		// the entry room, with the way out, the locked door of the boss room and a healing chest
		"#######" + "#.G..C#" + "#.....#" + "D......" + "#.....#" + "#.....#" + "###.###",
		// the room below, with the map's chest
		"###.###" + "#.....#" + "#.....#" + "#.....#" + "#.....#" + "#....C#" + "#######",
		// the key behind the switch's blocks, and the chest of the dungeon's item
		"#######" + "#...bK#" + "#....b#" + "..S...#" + "#.....#" + "#B...C#" + "#######",
		// the boss room
		"#######" + "#X....#" + "#.....#" + "#.....D" + "#.....#" + "#.....#" + "#######" };

	static void write() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The old man (kind 3, script 120) stands at 5,5. The hero starts at 3,3, there is no
		// chest reward, and first-visit script 10 runs.
		room(d, 86, 1, 1, OVERWORLD[0], new int[] { 5, 5, 3, 120 }, new int[0], new int[] { 3, 3, 0, 10 }, new int[0]);
		// The innkeeper (kind 1, script 130) is at 1,2 and the shopkeeper (kind 2, script 160) at
		// 5,2.
		room(d, 87, 1, 0, OVERWORLD[1], new int[] { 1, 2, 1, 130, 5, 2, 2, 160 }, new int[0], new int[] { 3, 5, 0, -1 }, new int[0]);
		room(d, 88, 2, 1, OVERWORLD[2], new int[0], new int[0], new int[] { 3, 2, 36, -1 }, new int[0]);
		room(d, 89, 0, 1, OVERWORLD[3], new int[0], new int[0], new int[] { 3, 2, 36, -1 }, new int[0]);
		room(d, 91, 1, 2, OVERWORLD[4], new int[0], new int[0], new int[] { 5, 4, 37, -1 }, new int[0]);
		room(d, 90, 2, 2, OVERWORLD[5], new int[0], new int[0], new int[] { 3, 2, 35, -1 }, new int[0]);
		Generate.write("/dungeon4.bin", b.toByteArray());

		// Each dungeon uses ids base to base+3 and starts at map cell sx, sy. items is the reward
		// of the dungeon's item chest.
		int[] base = { 0, 21, 41, 64 }, sx = { 3, 4, 4, 3 }, sy = { 0, 1, 1, 0 }, items = { 43, 44, 46, 47 };
		for (int k = 0; k < 4; k++) {
			b.reset();
			int x = sx[k], y = sy[k];
			// The entry room is at x,y, the room below at y+1, the key room to the right and the
			// boss room to the left, matching the left door of the entry room and the right door
			// of the boss room.
			room(d, base[k], x, y, DUNGEON[0], new int[0], new int[] { 4, 4, 0 }, new int[] { 3, 5, 39, 11 + k }, new int[0]);
			room(d, base[k] + 1, x, y + 1, DUNGEON[1], new int[0], new int[] { 2, 3, 0, 4, 2, 0 }, new int[] { 3, 1, 41, -1 }, new int[0]);
			room(d, base[k] + 2, x + 1, y, DUNGEON[2], new int[0], new int[] { 3, 5, 1 }, new int[] { 1, 3, items[k], -1 }, new int[0]);
			room(d, base[k] + 3, x - 1, y, DUNGEON[3], new int[0], new int[0], new int[] { 5, 3, 0, -1 }, new int[] { 2, 3 });
			Generate.write("/dungeon" + k + ".bin", b.toByteArray());
			// The 7x7 map: door bits 1 top, 2 bottom, 4 right, 8 left, 16 chest, 32 key, 64 boss
			byte[] map = new byte[49], ids = new byte[49];
			// -1 marks map cells with no room.
			java.util.Arrays.fill(map, (byte) -1);
			java.util.Arrays.fill(ids, (byte) -1);
			// Bits worked out: 30 = bottom 2 + right 4 + left 8 + chest 16; 17 = top + chest; 56 =
			// left + chest + key; 68 = right + boss.
			int[][] cells = { { x, y, 30, 0 }, { x, y + 1, 17, 1 }, { x + 1, y, 56, 2 }, { x - 1, y, 68, 3 } };
			for (int[] c : cells) {
				map[c[0] + c[1] * 7] = (byte) c[2];
				ids[c[0] + c[1] * 7] = (byte) (base[k] + c[3]);
			}
			Generate.write("/dungeon" + k + "_map.bin", map);
			Generate.write("/dungeon" + k + "_ids.bin", ids);
			// For k = 0..3: hit points 3 to 6, frames a step 6 down to 3, damage 1, 1, 2, 2.
			Generate.write("/boss" + k + ".bin", bossFile(3 + k, 6 - k, 1 + k / 2, Generate.frames(2, 0x900090 + k * 0x200000)));
		}

		// Three sets of six palettes (dungeons 1 to 3; dungeon 0 keeps the images' own), then the
		// icon, cell, marker, cursor and overlay sheets and two frames
		int[][] own = { Generate.frames(17, 0x606070), Generate.frames(8, 0xa07030), { 0xf0d020 },
				{ 0xffffff }, { 0x20c0c0 }, { 0x8040f0 } };
		b.reset();
		for (int set = 1; set < 4; set++)
			for (int[] p : own)
				d.write(Generate.blocks(Generate.palette(tint(p, set * 0x202000))));
		d.write(Generate.blocks(Generate.strip(36, 36, own[0]), Generate.strip(19, 19, own[1]),
				Generate.png(18, 18, own[2]), Generate.png(18, 18, own[3]), Generate.png(18, 18, own[4]),
				Generate.png(24, 24, own[5]), Generate.png(24, 24, own[5])));
		Generate.write("/dungeon.bin", b.toByteArray());

		// Five palettes of the overworld's icon sheet, then the sheet and the cell sheet (the dungeons'
		// cells, so its chests draw as theirs do)
		b.reset();
		int[] green = Generate.frames(17, 0x3a6a2a);
		for (int v = 0; v < 5; v++)
			d.write(Generate.blocks(Generate.palette(tint(green, v * 0x101008))));
		// The dungeons' cell strip is reused, so chests draw the same here.
		d.write(Generate.blocks(Generate.strip(36, 36, green), Generate.strip(19, 19, own[1])));
		Generate.write("/overworld.bin", b.toByteArray());
	}

	static int[] tint(int[] p, int add) {
		int[] t = new int[p.length];
		for (int i = 0; i < p.length; i++)
			t[i] = (p[i] + add) & 0xffffff;
		return t;
	}

	static byte[] bossFile(int hp, int speed, int damage, int[] colours) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(hp);
		b.write(speed);
		b.write(damage);
		b.write(Generate.blocks(Generate.png(72, 36, colours)));
		return b.toByteArray();
	}

	static void room(DataOutputStream d, int id, int x, int y, String tiles, int[] people, int[] enemies,
			int[] extras, int[] boss) throws IOException {
		d.write(id);
		d.write(x);
		d.write(y);
		for (int i = 0; i < 49; i++)
			d.write(".#?DCKSbBGX".indexOf(tiles.charAt(i)));
		for (int[] field : new int[][] { people, enemies, extras, boss }) {
			// Each value is one byte, so -1 reads back as -1 only when read signed, as MapRenderer
			// reads extras[3].
			d.writeInt(field.length);
			for (int v : field)
				d.write(v);
		}
	}
}

/** The string tables, English first, then Spanish. */
final class Text {

	/**
	 * Strings are found by index, so every table keeps the same count and order in both languages:
	 * 32 entries here. Empty entries hold their place.
	 */
	static final String[][] MENU = { {
		"Yes", "No", "New game", "Continue", "How to play", "Options", "About", "Cheats", "Exit",
		"Resume", "Main menu", "Sound", "Language", "Reset game", "Controls", "Music: on",
		"Music: off", "Effects: on", "Effects: off", "Sound %n%", "Level %n%", "Dungeon %n%",
		"Invincible: %b%", "Music", "Menu", "Options", "Sound", "Exit", "Reset game", "Cheats",
		"Save and leave the game?", "All progress will be lost. Reset the game?" }, {
		"S\u00ed", "No", "Nueva partida", "Continuar", "C\u00f3mo jugar", "Opciones", "Acerca de",
		"Trucos", "Salir", "Volver", "Men\u00fa principal", "Sonido", "Idioma", "Reiniciar",
		"Controles", "M\u00fasica: s\u00ed", "M\u00fasica: no", "Efectos: s\u00ed", "Efectos: no",
		"Sonido %n%", "Nivel %n%", "Mazmorra %n%", "Invencible: %b%", "M\u00fasica", "Men\u00fa",
		"Opciones", "Sonido", "Salir", "Reiniciar", "Trucos", "\u00bfGuardar y salir del juego?",
		"Se perder\u00e1 todo el progreso. \u00bfReiniciar el juego?" } };

	static final String[][] MISC = { {
		"Paused", "", "", "Press a key", "", "Loading...", "Items", "Map", "%cost% gold",
		"Rest at the inn? You will be fully healed.", "", "Sold out", "Heart", "Armour", "Sword",
		"Potion", "One more heart container.", "Armour halves all damage.",
		"A sharper sword that hits twice as hard.", "Heals you fully, once.",
		"Long ago four guardians took the light of this land and hid it in four dungeons. "
			+ "<brk>A young hero sets out to bring it back. Walk, talk, find keys and maps, "
			+ "and beat the guardians one by one.",
		"The light is back! <brk>Thank you for playing. <brk>Made by Example Games.",
		"Game over" }, {
		"Pausa", "", "", "Pulsa una tecla", "", "Cargando...", "Objetos", "Mapa", "%cost% oro",
		"\u00bfDescansar en la posada? Recuperar\u00e1s toda la salud.", "", "Agotado", "Coraz\u00f3n",
		"Armadura", "Espada", "Poci\u00f3n", "Un contenedor de coraz\u00f3n m\u00e1s.",
		"La armadura reduce el da\u00f1o a la mitad.", "Una espada m\u00e1s afilada que golpea el doble.",
		"Te cura por completo, una vez.",
		"Hace mucho, cuatro guardianes robaron la luz de esta tierra y la escondieron en cuatro "
			+ "mazmorras. <brk>Un joven h\u00e9roe parte para recuperarla. Camina, habla, busca llaves "
			+ "y mapas, y vence a los guardianes uno a uno.",
		"\u00a1La luz ha vuelto! <brk>Gracias por jugar. <brk>Hecho por Example Games.",
		"Fin del juego" } };

	static final String[][] HELP = { {
		"Dungeons <brk>Version %version% <brk>\u00a9 2013 Example Games.",
		"Arrows or 2, 4, 6, 8 walk; 1, 3, 7, 9 walk diagonally. <brk>5 or fire talks to people "
			+ "and uses the current item. <brk>0 changes the item. <brk>The right soft key opens the "
			+ "menu; the left one answers yes or buys. <brk>Up and down scroll long texts. <brk>"
			+ "On a touch screen, the pad, the round buttons and the soft keys work as the keys do.",
		"Walk from room to room across the land. Talk to the people you meet: the old man has "
			+ "advice, the innkeeper lets you rest for 5 gold and the shopkeeper sells hearts, "
			+ "armour, a sword and potions. <brk>Each of the four dungeons hides a key, a locked door, "
			+ "a chest with its map and a switch that moves blocks. Its guardian waits behind the "
			+ "locked door. <brk>Beat a guardian to open the next dungeon. Enemies cost you hearts; "
			+ "at no hearts the game is over, and you may try again. <brk>Your progress is saved "
			+ "when you leave the game." }, {
		"Dungeons <brk>Versi\u00f3n %version% <brk>\u00a9 2013 Example Games.",
		"Flechas o 2, 4, 6, 8 para andar; 1, 3, 7, 9 en diagonal. <brk>5 o fuego habla con la "
			+ "gente y usa el objeto actual. <brk>0 cambia de objeto. <brk>La tecla derecha abre el "
			+ "men\u00fa; la izquierda responde s\u00ed o compra. <brk>Arriba y abajo desplazan los "
			+ "textos largos. <brk>En una pantalla t\u00e1ctil, la cruceta, los botones y las teclas "
			+ "funcionan como las teclas.",
		"Camina de sala en sala por la tierra. Habla con la gente: el anciano da consejos, el "
			+ "posadero te deja descansar por 5 de oro y el tendero vende corazones, armadura, una "
			+ "espada y pociones. <brk>Cada una de las cuatro mazmorras esconde una llave, una puerta "
			+ "cerrada, un cofre con su mapa y un interruptor que mueve bloques. Su guardi\u00e1n "
			+ "espera tras la puerta cerrada. <brk>Vence a un guardi\u00e1n para abrir la siguiente "
			+ "mazmorra. Los enemigos te quitan corazones; sin corazones el juego termina y puedes "
			+ "volver a intentarlo. <brk>Tu progreso se guarda al salir del juego." } };

	static final String[][] DIALOGUE = { {
		"What a quiet morning. Time to look around.",
		"The old man in this field knows the land well.",
		"A dungeon! Its guardian must be somewhere inside.",
		"Four dungeons lie around this field. The first one is to the east.",
		"Well done! The second dungeon lies to the west.",
		"The third dungeon is south of here.",
		"Only the last dungeon remains, to the south-east.",
		"You have beaten them all. The land is safe!",
		"Welcome to the inn, traveller.",
		"Have a look at my wares!",
		"You look well rested already!",
		"Sorry, a room costs 5 gold." }, {
		"Qu\u00e9 ma\u00f1ana tan tranquila. Hora de explorar.",
		"El anciano de este campo conoce bien la tierra.",
		"\u00a1Una mazmorra! Su guardi\u00e1n debe de estar dentro.",
		"Cuatro mazmorras rodean este campo. La primera est\u00e1 al este.",
		"\u00a1Bien hecho! La segunda mazmorra est\u00e1 al oeste.",
		"La tercera mazmorra est\u00e1 al sur.",
		"Solo queda la \u00faltima mazmorra, al sureste.",
		"Las has vencido a todas. \u00a1La tierra est\u00e1 a salvo!",
		"Bienvenido a la posada, viajero.",
		"\u00a1Echa un vistazo a mi mercanc\u00eda!",
		"\u00a1Ya pareces descansado!",
		"Lo siento, una habitaci\u00f3n cuesta 5 de oro." } };
}
