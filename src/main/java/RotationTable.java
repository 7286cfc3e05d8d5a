import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of equal frames in one image, read left to right and then row by row.
 */
public final class RotationTable {

	/** Sprite transforms for the rotation indices of ConstantTables: none, 90, 180, 270, mirror */
	public static final int[] angles = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR };

	private final Image image;
	private final int frameW, frameH, columns;

	public RotationTable(Image image, int frameW, int frameH) {
		this.image = image;
		this.frameW = frameW;
		this.frameH = frameH;
		// Integer division drops a partial column: an image 100 wide with frameW 32 gives 3
		// columns. frameW above the image width makes columns 0, and draw then divides by zero.
		columns = image.getWidth() / frameW;
	}

	public final void draw(Graphics g, int x, int y, int frame) {
		draw(g, x, y, frame, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g, int x, int y, int frame, int anchor) {
		// Frame 5 with 3 columns is read at column 2 and row 1, that is at (2 * frameW, frameH).
		g.drawRegion(image, frame % columns * frameW, frame / columns * frameH, frameW, frameH,
				Sprite.TRANS_NONE, x, y, anchor);
	}
}
