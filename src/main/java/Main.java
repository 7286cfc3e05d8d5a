import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen once and starts its loop.
 */
public final class Main extends MIDlet {

	private DungeonScreen screen;

	public void startApp() {
		// startApp runs again after a pause, so the screen is built only once and its loop is
		// restarted.
		if (screen == null)
			screen = new DungeonScreen(this, Display.getDisplay(this));
		screen.startLoop();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (screen != null)
			screen.stopLoop();
	}

	/**
	 * Overwrites the data of the first chunk of the given type in a PNG with data of the same
	 * length, and writes the chunk's CRC anew.
	 */
	public static void replaceChunk(String type, byte[] png, byte[] data) {
		// Skips the 8-byte PNG signature.
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = readInt(png, pos);
			if (new String(png, pos + 4, 4).equals(type)) {
				// length bytes are copied from data, so data must be at least as long as the
				// chunk. When no chunk matches, png is left unchanged.
				System.arraycopy(data, 0, png, pos + 8, length);
				// The CRC covers the type and the data and is stored right after the data.
				writeInt(png, pos + 8 + length, crc(png, pos + 4, length + 4));
				return;
			}
			// 12 = length, type and CRC, four bytes each.
			pos += 12 + length;
		}
	}

	private static int readInt(byte[] b, int pos) {
		return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | b[pos + 3] & 255;
	}

	private static void writeInt(byte[] b, int pos, int value) {
		for (int i = 0; i < 4; i++)
			b[pos + i] = (byte) (value >>> (24 - 8 * i));
	}

	private static int crc(byte[] b, int pos, int length) {
		// Standard CRC-32 (reflected polynomial, start all ones, final inversion), the same value
		// java.util.zip.CRC32 gives.
		int c = -1;
		for (int i = pos; i < pos + length; i++) {
			c ^= b[i] & 255;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
		}
		return ~c;
	}
}
