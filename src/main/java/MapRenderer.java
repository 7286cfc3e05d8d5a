import javax.microedition.lcdui.Graphics;

/**
 * The room on screen: its 7x7 tiles, people, enemies, boss and hero, and one frame of play. A tile
 * is 36 pixels wide and 26 high, so a room fills a 252x182 band. The room records are described in
 * src/gen/Generate.java.
 */
public final class MapRenderer {

	static final int FLOOR = 0, WALL = 1, DOOR = 3, CHEST = 4, KEY = 5, SWITCH = 6, BLOCK_OFF = 7,
			BLOCK_ON = 8, GATE = 9, EXIT = 10;
	private static final int STEP_FRAMES = 3;
	private static MapRenderer current;
	private static int speaker = -1;

	/** The kind of the room's person, the speaker of script cue 14 */
	public int roomSpeaker;

	private final DungeonScreen screen;
	private int originX, bandHeight;
	private final byte[] tiles = new byte[49];
	// people: x, y, kind, script key; enemies: x, y, type; extras: start x, start y, chest reward,
	// first-visit script; boss: x, y
	private byte[] people, enemies, extras, boss;
	private boolean overworld;
	// The room's id, kept while the screen's own is cleared for the next room
	private int id;
	private int heroX, heroY, heroDir, moveX, moveY, moveStep = STEP_FRAMES, frame;
	private int[] enemyX = new int[0], enemyY, enemyHp;
	private int bossX, bossY, bossHp, talking = -1, pendingScript = -1, jingleTimer;

	public MapRenderer(DungeonScreen screen) {
		this.screen = screen;
		current = this;
	}

	public final void init(int width, int bandHeight) {
		// Centres the 252-pixel band. Width 240 gives -6, so the band overhangs 6 pixels each
		// side.
		originX = width - 252 >> 1;
		this.bandHeight = bandHeight;
	}

	/** Reads the matched room's tiles and its four fields from the open stream. */
	public final void loadRoom(DungeonScreen s, int level, boolean overworld) {
		s.readFully(tiles);
		people = s.readBytes();
		enemies = s.readBytes();
		extras = s.readBytes();
		boss = s.readBytes();
		this.overworld = overworld;
		id = s.roomId;
		// Only the first person counts; a room with nobody gives kind 0.
		roomSpeaker = people.length > 0 ? people[2] : 0;
	}

	/**
	 * Places the hero: entryDir -1 puts him on the room's start spot, otherwise at the edge opposite
	 * the direction travelled, entryMode along it (the middle when -1).
	 */
	public final void placeHero(int entryDir, int entryMode, boolean newEntry, boolean overworld) {
		int along = entryMode < 0 ? 3 : entryMode;
		if (entryDir < 0) {
			heroX = extras[0];
			heroY = extras[1];
		} else {
			// Moving towards +x enters at column 0, towards -x at column 6, and along the other
			// axis at `along`.
			heroX = GameScreen.dirX[entryDir] == 0 ? along : GameScreen.dirX[entryDir] > 0 ? 0 : 6;
			heroY = GameScreen.dirY[entryDir] == 0 ? along : GameScreen.dirY[entryDir] > 0 ? 0 : 6;
		}
		heroDir = entryDir < 0 ? 1 : entryDir;
		moveStep = STEP_FRAMES;
		if (newEntry)
			screen.safeTime = 0;
		int n = enemies.length / 3;
		enemyX = new int[n];
		enemyY = new int[n];
		enemyHp = new int[n];
		for (int i = 0; i < n; i++) {
			enemyX[i] = enemies[i * 3];
			enemyY[i] = enemies[i * 3 + 1];
			// Hit points are the type plus one: type 0 takes one hit.
			enemyHp[i] = enemies[i * 3 + 2] + 1;
		}
		boolean wasActive = GameSystem.bossActive;
		GameSystem.bossActive = boss.length > 0 && !screen.isBossBeaten(screen.currentLevel);
		GameSystem.bossAwake = GameSystem.bossBeaten = false;
		// The tune changes both on entering a live boss room and on leaving one.
		GameSystem.tuneChanged = wasActive || GameSystem.bossActive;
		if (GameSystem.bossActive) {
			bossX = boss[0];
			bossY = boss[1];
			bossHp = GameSystem.bossHp;
		}
		// extras[3] is a signed byte, so the stored -1 reads as "no script".
		pendingScript = screen.isFirstVisit() && extras[3] >= 0 ? extras[3] : -1;
		frame = 0;
		// The tile's vertical centre in pixels: row 3 gives 91.
		GameSystem.heroY = heroY * 26 + 13;
	}

	public static void setSpeaker(int kind) {
		speaker = kind;
	}

	public static void tick() {
		current.step();
	}

	/** Carries out what the finished conversation leads to: the inn, the shop or back to play. */
	public final void finishTalk() {
		int kind = talking;
		talking = -1;
		if (kind == 1)
			screen.confirmPurchase();
		else if (kind == 2)
			screen.openShop();
		else
			screen.resumePlay();
	}

	private int tile(int x, int y) {
		// Outside the grid counts as wall, so nothing walks off by a tile test.
		return x < 0 || y < 0 || x > 6 || y > 6 ? WALL : tiles[x + y * 7];
	}

	private int personAt(int x, int y) {
		for (int i = 0; i < people.length; i += 4)
			if (people[i] == x && people[i + 1] == y)
				return i;
		return -1;
	}

	// The door flag of an edge tile: 26 left, 27 right, 28 bottom, 29 top
	private static int doorFlag(int x, int y) {
		// Column 0 is tested first, so a corner tile takes the left or right flag, never the top
		// or bottom.
		return x == 0 ? 26 : x == 6 ? 27 : y == 6 ? 28 : 29;
	}

	private boolean flag(int f) {
		return screen.testFlag(id, f);
	}

	private boolean isSolid(int x, int y) {
		switch (tile(x, y)) {
		case FLOOR:
		case KEY:
		case SWITCH:
			// Walkable tiles are blocked only by a person; enemies never block.
			return personAt(x, y) >= 0;
		case DOOR:
			return !flag(doorFlag(x, y));
		case BLOCK_OFF:
			return !screen.isSwitchOn();
		case BLOCK_ON:
			return screen.isSwitchOn();
		case EXIT:
			return !screen.isBossBeaten(screen.currentLevel);
		default:
			return true;
		}
	}

	private void step() {
		frame++;
		if (jingleTimer > 0 && --jingleTimer == 0) {
			GameSystem.jinglePlaying = false;
			screen.refreshMusic();
		}
		if (GameSystem.bossActive && !GameSystem.bossAwake && frame > 20) {
			GameSystem.bossAwake = true;
			screen.refreshMusic();
		}
		// Foes and the boss move before the state check, so they move whatever the screen's state.
		moveFoes();
		if (screen.state != 0)
			return;
		// A first-visit script runs before the hero can act.
		if (pendingScript >= 0) {
			talk(-1, pendingScript);
			pendingScript = -1;
			return;
		}
		if (moveStep < STEP_FRAMES) {
			// A step takes STEP_FRAMES frames. The tile changes only on the last one, and arrive()
			// then acts on it.
			if (++moveStep < STEP_FRAMES)
				return;
			heroX += moveX;
			heroY += moveY;
			GameSystem.heroY = heroY * 26 + 13;
			arrive();
		}
		if (hurt() || GameSystem.inputLocked)
			return;
		if (GameSystem.axes[2] == 1) {
			GameSystem.axes[2] = 0;
			fire();
			return;
		}
		int ax = GameSystem.axes[0], ay = GameSystem.axes[1];
		int dx = ax < 0 ? 0 : GameScreen.dirX[ax], dy = ay < 0 ? 0 : GameScreen.dirY[ay];
		if (dx == 0 && dy == 0)
			return;
		// On a diagonal the vertical direction is the one faced.
		heroDir = dy != 0 ? ay : ax;
		int tx = heroX + dx, ty = heroY + dy;
		if (tx < 0 || ty < 0 || tx > 6 || ty > 6) {
			// Leaving by an open edge loads the neighbouring room
			if (dx == 0 || dy == 0)
				screen.step(heroDir, heroDir < 2 ? heroX : heroY);
			return;
		}
		if (isSolid(tx, ty) && dx != 0 && dy != 0) {
			// A blocked diagonal slides along whichever axis is free
			if (!isSolid(tx, heroY))
				ty = heroY;
			else
				tx = heroX;
		}
		if (isSolid(tx, ty)) {
			bump(tx, ty);
			return;
		}
		moveX = tx - heroX;
		moveY = ty - heroY;
		moveStep = 0;
	}

	// The hero walks into a solid tile: a door takes a key, a chest opens, a gate lets him through
	private void bump(int x, int y) {
		int t = tile(x, y);
		// A door that takes a key opens and nothing else happens. Without a key it stays solid.
		if (t == DOOR && screen.consumeKey(doorFlag(x, y)))
			return;
		if (t == CHEST && !flag(24)) {
			screen.setRoomFlag(24);
			screen.applyReward(extras[2]);
			jingle();
			screen.playRewardJingle();
		} else if (t == GATE && overworld) {
			for (int k = 0; k < 4; k++)
				if (GameScreen.entranceRooms[k] == screen.roomId && screen.isAtOrBelowProgress(k))
					screen.goToDungeon(k);
		} else if (t == GATE)
			screen.leaveDungeon();
	}

	private void arrive() {
		int t = tile(heroX, heroY);
		if (t == KEY && !flag(23))
			screen.applyReward(38);
		else if (t == SWITCH) {
			screen.toggleSwitch();
			jingle();
			screen.playRewardJingle();
		} else if (t == EXIT)
			screen.finishDungeon();
		for (int i = 0; i < enemyX.length; i++)
			if (enemyHp[i] == -1 && enemyX[i] == heroX && enemyY[i] == heroY) {
				// -1 marks a coin left by a defeated enemy
				enemyHp[i] = 0;
				screen.applyReward(40);
			}
	}

	// A jingle holds the level tune back until it has played
	private void jingle() {
		GameSystem.jinglePlaying = true;
		jingleTimer = 25;
	}

	private void talk(int person, int key) {
		talking = person < 0 ? -1 : people[person + 2];
		GameSystem.setInputLocked(true);
		screen.startScript(key);
	}

	// Fire talks to a person beside the hero, or uses the current item
	private void fire() {
		for (int d = 0; d < 4; d++) {
			int p = personAt(heroX + GameScreen.dirX[d], heroY + GameScreen.dirY[d]);
			if (p >= 0) {
				// Keys above 127 are stored as negative bytes; the mask restores them.
				talk(p, people[p + 3] & 255);
				return;
			}
		}
		int icon = screen.getCurrentIcon();
		// Icon 50 heals instead of striking. Icon 48 strikes for 2.
		if (icon == 50) {
			if (screen.healIfHurt())
				screen.ensureItemSelected();
			return;
		}
		int damage = icon == 48 ? 2 : 1;
		int fx = heroX + GameScreen.dirX[heroDir], fy = heroY + GameScreen.dirY[heroDir];
		for (int i = 0; i < enemyX.length; i++)
			if (enemyHp[i] > 0 && enemyX[i] == fx && enemyY[i] == fy && (enemyHp[i] -= damage) <= 0)
				enemyHp[i] = GameCanvas.coinFlip() ? -1 : 0;
		if (GameSystem.bossActive && !GameSystem.bossBeaten && bossX == fx && bossY == fy
				&& (bossHp -= damage) <= 0) {
			GameSystem.bossBeaten = true;
			screen.applyReward(GameScreen.bossItems[screen.currentLevel]);
			jingle();
			screen.advanceProgress();
		}
	}

	// An enemy or the boss on the hero's tile costs hearts, then the hero is safe for a second
	private boolean hurt() {
		if (screen.safeTime > 0)
			return false;
		int damage = 0;
		for (int i = 0; i < enemyX.length; i++)
			if (enemyHp[i] > 0 && enemyX[i] == heroX && enemyY[i] == heroY)
				damage = 1;
		if (GameSystem.bossActive && !GameSystem.bossBeaten && bossX == heroX && bossY == heroY)
			damage = GameSystem.bossDamage;
		if (damage == 0)
			return false;
		screen.safeTime = 1000;
		if (screen.takeDamage(damage)) {
			screen.showGameOver();
			return true;
		}
		return false;
	}

	private boolean isFree(int x, int y) {
		// Foes stay on plain floor in the inner 5x5, never on edges, doors, keys or switches.
		return x > 0 && y > 0 && x < 6 && y < 6 && !isSolid(x, y) && tile(x, y) == FLOOR;
	}

	private void moveFoes() {
		// Every eighth frame each live enemy tries one random step.
		if (frame % 8 == 0)
			for (int i = 0; i < enemyX.length; i++) {
				int d = GameCanvas.randomInt(4);
				int x = enemyX[i] + GameScreen.dirX[d], y = enemyY[i] + GameScreen.dirY[d];
				if (enemyHp[i] > 0 && isFree(x, y)) {
					enemyX[i] = x;
					enemyY[i] = y;
				}
			}
		// bossSpeed divides the frame count, so it must not be 0; the generated boss files give 6
		// down to 3.
		if (GameSystem.bossAwake && !GameSystem.bossBeaten && frame % GameSystem.bossSpeed == 0) {
			int x = bossX + (heroX > bossX ? 1 : heroX < bossX ? -1 : 0);
			int y = bossY + (heroY > bossY ? 1 : heroY < bossY ? -1 : 0);
			// The boss tries the horizontal step first and moves vertically only when that is
			// blocked.
			if (isFree(x, bossY))
				bossX = x;
			else if (isFree(bossX, y))
				bossY = y;
		}
	}

	public final void drawMap(Graphics g) {
		if (overworld)
			for (int y = 0; y < bandHeight; y += 18)
				for (int x = originX; x < originX + 252; x += 18)
					Icons.drawCell(g, x, y, 0, true);
		else {
			g.setColor(0x2a2a3a);
			g.fillRect(originX, 0, 252, bandHeight);
		}
		// Toggles every four frames.
		int anim = frame >> 2 & 1;
		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 7; c++) {
				int x = originX + c * 36, y = r * 26;
				switch (tiles[c + r * 7]) {
				case WALL:
					// Blocks are drawn 10 pixels up, standing taller than their tile.
					Icons.drawBlock(g, x, y - 10, 0, overworld);
					break;
				case DOOR:
					if (!flag(doorFlag(c, r)))
						Icons.drawCell(g, x + 8, y + 3, 1, false);
					break;
				case CHEST:
					Icons.drawCell(g, x + 8, y + 3, flag(24) ? 3 : 2, false);
					break;
				case KEY:
					if (!flag(23))
						Icons.drawCell(g, x + 8, y + 3, 4, false);
					break;
				case SWITCH:
					Icons.drawCell(g, x + 8, y + 3, screen.isSwitchOn() ? 6 : 5, false);
					break;
				case BLOCK_OFF:
				case BLOCK_ON:
					if (isSolid(c, r))
						Icons.drawBlock(g, x, y - 10, 1, overworld);
					else
						Icons.drawCell(g, x + 8, y + 3, 7, false);
					break;
				case GATE:
					if (overworld)
						Icons.drawBlock(g, x, y - 10, 2, true);
					else
						Icons.drawOverlay(g, x + 18, y + 13, 0);
					break;
				case EXIT:
					if (!isSolid(c, r))
						Icons.drawFrame(g, x + 18, y + 13, anim);
				}
			}
		for (int i = 0; i < people.length; i += 4)
			GameSystem.chars.draw(g, originX + people[i] * 36 + 6, people[i + 1] * 26,
					people[i + 2] * 2 + (speaker == people[i + 2] ? anim : 0));
		for (int i = 0; i < enemyX.length; i++) {
			int x = originX + enemyX[i] * 36 + 6, y = enemyY[i] * 26;
			if (enemyHp[i] > 0)
				GameSystem.chars.draw(g, x, y, 16 + enemies[i * 3 + 2] * 2 + anim);
			else if (enemyHp[i] == -1)
				Icons.drawMarker(g, x + 3, y + 4, 0);
		}
		if (GameSystem.bossActive && !GameSystem.bossBeaten)
			GameSystem.bossSprite.draw(g, originX + bossX * 36, bossY * 26 - 10, anim);
		int hx = originX + heroX * 36 + 6, hy = heroY * 26;
		if (moveStep < STEP_FRAMES) {
			// Moving right, step 1 of 3 draws the hero 12 of the 36 pixels along.
			hx += moveX * 36 * moveStep / STEP_FRAMES;
			hy += moveY * 26 * moveStep / STEP_FRAMES;
		}
		// The hero blinks while he is safe after a hit
		if (screen.safeTime <= 0 || (frame & 1) == 0)
			GameSystem.hero.draw(g, hx, hy, heroDir * 2 + (moveStep < STEP_FRAMES || speaker == 0 ? anim : 0));
		if (screen.state == 0 && !GameSystem.inputLocked)
			for (int d = 0; d < 4; d++) {
				int p = personAt(heroX + GameScreen.dirX[d], heroY + GameScreen.dirY[d]);
				if (p >= 0)
					screen.drawTalkMarker(g, originX + people[p] * 36 + 18, people[p + 1] * 26);
			}
	}
}
