/*
 * Loads a packed font resource into per-glyph arrays and one atlas image. It then measures and
 * draws text by copying glyph rectangles out of that atlas. A hashed, linearly probed table of
 * codes finds each character, and its slot number indexes the texture and metric arrays. Spaces
 * and unfound characters are never drawn and only advance the pen, so measured widths match drawn
 * ones.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font renderer using a packed binary font atlas.
 * Supports character spacing and anchor alignment flags.
 */
public final class BitmapFont {

	public int charSpacing, spaceWidth, lineHeight, ascent;
	private int defaultAdvance, missingAdvance, charCount;
	private short hashMask;
	private char[] charCodes;
	/**
	 * Slot i of these arrays and of the byte arrays below describes the glyph whose code is
	 * charCodes[i].
	 */
	private short[] texX, texY;
	private byte[] glyphWidth, glyphHeight, glyphYOffset;
	private Image atlas;

	public BitmapFont(String resourcePath) {
		try {
			DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream(resourcePath));

			in.readByte(); // skipped
			charSpacing = in.readByte();
			spaceWidth = in.readByte();
			lineHeight = in.readByte();
			defaultAdvance = in.readByte();
			missingAdvance = defaultAdvance;
			ascent = in.readByte();

			// readUTF takes a two-byte length followed by modified UTF-8, and the string's length
			// fixes how many seven-byte glyph records follow.
			String chars = in.readUTF();
			charCodes = chars.toCharArray();
			hashMask = in.readShort();
			charCount = charCodes.length;

			texX = new short[charCount];
			texY = new short[charCount];
			glyphWidth = new byte[charCount];
			glyphHeight = new byte[charCount];
			glyphYOffset = new byte[charCount];
			for (int i = 0; i < charCount; i++) {
				texX[i] = in.readShort();
				texY[i] = in.readShort();
				glyphWidth[i] = in.readByte();
				glyphHeight[i] = in.readByte();
				glyphYOffset[i] = in.readByte();
			}

			byte[] imgData = new byte[in.readShort()];
			in.readFully(imgData);
			atlas = Image.createImage(imgData, 0, imgData.length);
			in.close();
		} catch (Exception e) {
			// font load failure is non-fatal; text rendering will be broken
		}
	}

	private int bufferLength = 0;
	private char[] textBuffer = null;

	// --- Measurement ---

	public final int stringWidth(String text) { return measureWidth(text.toCharArray(), 0, text.length()); }

	public final int stringHeight(String text) {
		char[] chars = text.toCharArray();
		int len = text.length(), maxH = 0;
		for (int ptr = 0; --len >= 0; ptr++) {
			int idx = indexOf(chars[ptr]);
			if (idx >= 0) {
				int h = glyphHeight[idx] + glyphYOffset[idx];
				if (h > maxH) maxH = h;
			}
		}
		return maxH;
	}

	/**
	 * Spacing goes between characters only, not after the last: advances 5 and 6 with spacing 1
	 * give 5 + 1 + 6 = 12, and zero length gives 0.
	 */
	private int measureWidth(char[] chars, int offset, int length) {
		int width = 0;
		for (; --length >= 0; offset++) {
			width += charAdvance(chars[offset]);
			if (length != 0) width += charSpacing;
		}
		return width;
	}

	public final int charAdvance(char ch) {
        return ch == 0x20 ? spaceWidth : (indexOf(ch) < 0 ? missingAdvance : glyphWidth[indexOf(ch)]);
    }

	// Open-addressing lookup of a character's glyph index; -1 if absent
	private int indexOf(int ch) {
		// Probing starts at ch & hashMask and walks forward, restarting at slot 0 once the index
		// reaches charCount; with 40 codes and mask 63, 'z' (122) masks to 58 and so begins at 0.
		// The tries counter allows charCount + 1 comparisons, which visits every slot before
		// giving -1.
		int idx = ch & hashMask, tries = charCount;
		while (true) {
			if (idx >= charCount) idx = 0;
			if (charCodes[idx] == ch) return idx;
			if (tries == 0) return -1;
			idx++; tries--;
		}
	}

	// --- Drawing ---

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawChars(g, text.toCharArray(), x, y, anchor);
	}

	public final void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		// TOP and LEFT need no shift.
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0) {
			int totalW = measureWidth(chars, 0, chars.length);
			if ((anchor & Graphics.RIGHT) > 0) x -= totalW;
			else if ((anchor & Graphics.HCENTER) > 0) x -= totalW / 2;

			// Vertical anchors use ascent rather than the tallest glyph.
			if ((anchor & Graphics.BOTTOM) > 0) y -= ascent;
			else if ((anchor & Graphics.VCENTER) > 0) y -= ascent / 2;
		}

		int cx = x, cy = y;
		for (char ch : chars) {
			if (ch == 0x20) {
				cx += spaceWidth;
				cx += charSpacing;
				continue;
			}

			int idx = indexOf(ch);
			if (idx < 0) {
				cx += missingAdvance;
				cx += charSpacing;
				continue;
			}

			int w = glyphWidth[idx], h = glyphHeight[idx];
			int sx = texX[idx], sy = texY[idx];
			int tx = cx, ty = cy + glyphYOffset[idx];
			g.drawRegion(atlas, sx, sy, w, h, Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);
			cx += w;
			cx += charSpacing;
		}
	}

	public final int linesHeight(int numLines) {
        // The first line counts ascent and each further line lineHeight: three lines with ascent
        // 12 and lineHeight 15 give 12 + 30 = 42, and zero or negative counts give 0.
        return (numLines > 0 ? ascent : 0) + (numLines > 1 ? lineHeight * (numLines - 1) : 0);
    }
}
