import javax.microedition.lcdui.Graphics;

/**
 * Input axes, the actors' sprite sheets, the open dungeon's boss and the event flags that pick the
 * music.
 */
public final class GameSystem {

	/** In a boss room whose boss is not beaten */
	public static boolean bossActive;
	/** The boss fight has begun */
	public static boolean bossAwake;
	/** The boss is beaten */
	public static boolean bossBeaten;
	/** A jingle is playing, so the level tune is not restarted */
	public static boolean jinglePlaying;
	/** The room just loaded needs another tune */
	public static boolean tuneChanged;

	static DungeonScreen screen;
	static RotationTable hero, chars, icons, bossSprite;
	static int bossHp, bossSpeed, bossDamage;
	/** Axis 0 horizontal (2 right, 3 left), axis 1 vertical (0 up, 1 down), -1 none; axis 2 fire */
	static final int[] axes = { -1, -1, 0 };
	static boolean inputLocked;
	static int heroY;

	public static void bind(DungeonScreen s) {
		screen = s;
	}

	/** Reads the sheet of loading step 5 (hero), 6 (people and enemies) or 7 (item icons). */
	public static void loadSheet(int step) {
		switch (step) {
		case 5:
			// Hero frames, two a direction: up, down, right, left.
			hero = screen.readSprite(24, 24);
			break;
		case 6:
			chars = screen.readSprite(24, 24);
			break;
		case 7:
			icons = screen.readSprite(18, 18);
		}
	}

	/** Draws item icon id, 35 to 54, 18x18. */
	public static void drawIcon(Graphics g, int id, int x, int y) {
		icons.draw(g, x, y, id - 35);
	}

	/** Reads /boss<level>.bin: hit points, frames per step, damage, then the sprite's image. */
	public static void loadBoss(int level) {
		// The reads follow the boss file's layout: three single bytes, then the image block.
		bossHp = screen.readUnsigned();
		bossSpeed = screen.readUnsigned();
		bossDamage = screen.readUnsigned();
		bossSprite = screen.readSprite(36, 36);
	}

	public static void clearBoss() {
		bossSprite = null;
		bossActive = bossAwake = bossBeaten = false;
	}

	public static void setAxis(int axis, int value) {
		axes[axis] = value;
	}

	public static void setInputLocked(boolean locked) {
		inputLocked = locked;
		// Locking or unlocking also drops a fire press that is still pending.
		axes[2] = 0;
	}

	/** The hero's y in the map band */
	public static int getHeroY() {
		return heroY;
	}

	public static void refreshHud() {
		screen.flushFrame();
	}
}
