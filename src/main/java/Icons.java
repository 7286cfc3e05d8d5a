/*
 * Holds one shared set of sprite sheets decoded from the canvas's sequential byte blocks,
 * optionally recoloured with a palette block, and draws fixed-size cells from those vertical
 * strips. Each loader first drops the old sheets, then reads blocks strictly in stream order.
 * loadSet fills every sheet, but loadVariant fills only the icon and cell sheets, hence the null
 * checks when drawing overlays and frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the game's sprite sheets from a resource stream and draws regions of them.
 */
public final class Icons implements ConstantTables {

	private static final int[] colors = { -3081360, -852092, -9470371, -1655423, -851975 };
	private static int selectedIndex = -1;
	private static Image iconSheet, cellSheet, markerSheet, cursorSheet, overlaySheet;
	private static Image[] frames;

	// --- Resource loading ---

	public static void loadSet(GameCanvas canvas, int setNumber) {
		reset();

		byte[][] blocks = new byte[6][];
		for (int i = 1; i < 4; i++) {
			if (i != setNumber)
				canvas.skipBlocks(6);
			else
				for (int j = 0; j < 6; j++)
					blocks[j] = canvas.readBytes();
		}

		iconSheet = loadImage(canvas, blocks[0]);
		cellSheet = loadImage(canvas, blocks[1]);
		markerSheet = loadImage(canvas, blocks[2]);
		cursorSheet = loadImage(canvas, blocks[3]);
		overlaySheet = loadImage(canvas, blocks[4]);
		frames = new Image[2];
		for (int j = 0; j < 2; j++)
			frames[j] = loadImage(canvas, blocks[5]);
	}

	/**
	 * Nothing is read when this variant is already loaded; otherwise five palette blocks are
	 * scanned and only the icon sheet is recoloured.
	 */
	public static void loadVariant(GameCanvas canvas, int variant) {
		if (selectedIndex == variant)
			return;

		reset();
		selectedIndex = variant;

		byte[] imageData = null;
		for (int i = 0; i < 5; i++) {
			if (i != variant)
				canvas.skipBlocks(1);
			else
				imageData = canvas.readBytes();
		}

		iconSheet = loadImage(canvas, imageData);
		cellSheet = loadImage(canvas, null);
	}

	private static Image loadImage(GameCanvas canvas, byte[] palette) {
		byte[] data = canvas.readBytes();
		if (palette != null)
			Main.replaceChunk("PLTE", data, palette);
		return Image.createImage(data, 0, data.length);
	}

	private static void reset() {
		selectedIndex = -1;
		iconSheet = cellSheet = markerSheet = cursorSheet = overlaySheet = null;
		frames = null;
		GameCanvas.collectGarbage();
	}

	// --- Drawing ---

	public static void drawBlock(Graphics g, int x, int y, int idx, boolean classic) {
		int si = 0;
		if (classic) {
			if (frameIndices.length > 0) {
				si = frameFlags[idx];
				idx = frameIndices[idx];
			}
		} else {
			if (frameMap.length > 0) {
				si = frameOffsets[idx];
				idx = frameMap[idx];
			}
		}
		g.drawRegion(iconSheet, 0, idx * 36, 36, 36, RotationTable.angles[si], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCell(Graphics g, int x, int y, int idx, boolean mini) {
		if (mini) {
			if (idx == 0) {
				// colors is indexed by the loaded variant, so mini cell 0 is a solid fill in that
				// variant's colour.
				g.setColor(colors[selectedIndex]);
				g.fillRect(x, y, 18, 18);
			} else
				g.drawRegion(cellSheet, 0, idx * 18, 18, 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		} else
			g.drawRegion(cellSheet, 0, idx * 19, 19, 19, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawMarker(Graphics g, int x, int y, int idx) {
		g.drawRegion(markerSheet, 0, idx * 18, 18, 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCursor(Graphics g, int x, int y, int idx) {
		g.drawRegion(cursorSheet, 0, idx * 18, 18, 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawOverlay(Graphics g, int x, int y, int idx) {
		if (overlaySheet == null)
			return;
		// x and y name the centre of the 18-pixel cell, hence the 9-pixel shift.
		x -= 9;
		y -= 9;
		g.drawRegion(overlaySheet, 0, idx * 18, 18, 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawFrame(Graphics g, int x, int y, int idx) {
		if (frames == null)
			return;
		g.drawImage(frames[idx], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
