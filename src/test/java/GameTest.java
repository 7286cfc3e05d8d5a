import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the README starts it, and reaches the live
 * DungeonScreen by reflection: the game's classes belong to the emulator's MIDlet class loader.
 */
public abstract class GameTest {

	/**
	 * Negative codes, as the screen's keyPressed takes them; digit keys are passed as their
	 * characters, such as '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Every reflection helper reads this; restart sets it again.
	 */
	static Object screen;

	/** A first start through the language menu (English), the splashes and the title. */
	static void mainMenu() throws Exception {
		start();
		waitState(50);
		// DOWN then FIRE picks English in the language menu; state 91 is the title.
		key(DOWN);
		key(FIRE);
		waitFor("title", () -> getInt("state") == 91);
		key(FIRE);
		waitState(50);
	}

	/** From the main menu: Exit, yes, and a start again, to the main menu. */
	static void exitAndRestart() throws Exception {
		choose(8);
		waitState(50);
		choose(0);
		restart();
		waitFor("title", () -> getInt("state") == 91);
		key(FIRE);
		waitState(50);
	}

	/** From the main menu: the secret keys, then the Cheats entry's row set to value and chosen. */
	static void cheat(int row, int value) throws Exception {
		for (int k : new int[] { '1', '9', '7', '9' })
			key(k);
		waitState(50);
		choose(7);
		waitState(50);
		// row counts from the menu's top; value is the number of RIGHT presses from the row's
		// start.
		while (getInt("selection") != row)
			key(DOWN);
		for (int i = 0; i < value; i++)
			key(RIGHT);
		key(SOFT_LEFT);
	}

	static void setRoom(String name, Object value) throws Exception {
		field(get("map").getClass(), name).set(get("map"), value);
	}

	static int[] roomArray(String name) throws Exception {
		return (int[]) field(get("map").getClass(), name).get(get("map"));
	}

	/** A field of the room (MapRenderer), such as the hero's heroX and heroY */
	static int room(String name) throws Exception {
		return (Integer) field(get("map").getClass(), name).get(get("map"));
	}

	/** One step of the hero, one tile on. */
	static void step(int keyCode) throws Exception {
		call("keyPressed", keyCode);
		// moveStep below 3 means a step has begun; 3 means the hero stands still.
		waitFor("a step", () -> room("moveStep") < 3);
		call("keyReleased", keyCode);
		waitFor("the end of the step", () -> room("moveStep") == 3);
	}

	static void walk(int keyCode, int steps) throws Exception {
		for (int i = 0; i < steps; i++)
			step(keyCode);
	}

	/** Walks into something that does not let the hero on: a wall, a person, a door, a chest. */
	static void push(int keyCode) throws Exception {
		final int frame = room("frame");
		call("keyPressed", keyCode);
		// The key stays down for at least one frame so the push is tried, then 100 ms lets its
		// effect land.
		waitFor("a frame", () -> room("frame") > frame);
		call("keyReleased", keyCode);
		Thread.sleep(100);
	}

	/** Walks off the room's edge into the next room and waits until play goes on there. */
	static void leave(int keyCode) throws Exception {
		call("keyPressed", keyCode);
		// roomId is negative while the room changes.
		waitFor("the next room", () -> getInt("roomId") < 0);
		call("keyReleased", keyCode);
		// Play goes on only once the id is back, the transition has ended and input is on again.
		waitFor("the room loaded", () -> getInt("roomId") >= 0 && !(Boolean) call("isTransitioning") && (Boolean) get("inputEnabled"));
	}

	/** Skips a conversation to its end. */
	static void skipTalk() throws Exception {
		waitState(1);
		key(SOFT_RIGHT);
	}

	/** Chooses the row of the open menu that holds the given entry. */
	static void choose(int entry) throws Exception {
		int[] values = (int[]) get("itemValues");
		// Rows and entries differ: rows not shown are left out of itemValues, so a missing entry
		// runs off the end of the array.
		int row = 0;
		while (values[row] != entry)
			row++;
		while (getInt("selection") != row)
			key(DOWN);
		key(SOFT_LEFT);
	}

	/** From the main menu of a first start: the intro (skipped), then play in the start room. */
	static void newGame() throws Exception {
		choose(2);
		// State 60 is the intro; SOFT_RIGHT skips it, and the second skips the talk after it.
		waitFor("intro", () -> getInt("state") == 60);
		key(SOFT_RIGHT);
		waitState(1);
		key(SOFT_RIGHT);
		waitState(0);
	}

	/** A first start: the record store is emptied. */
	static void start() throws Exception {
		// The file record store lives in this folder, so deleting it forgets every save.
		delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
		restart();
	}

	static void delete(java.io.File f) {
		java.io.File[] files = f.listFiles();
		// listFiles returns null for a file or a missing folder, which ends the recursion there.
		if (files != null)
			for (java.io.File c : files)
				delete(c);
		f.delete();
	}

	/** Starts the game again, keeping the record store. */
	static void restart() throws Exception {
		// Cleared first, so the wait below cannot return the screen of the previous run.
		screen = null;
		Thread host = new Thread() {
			public void run() {
				// --rms file keeps the record store on disk across restarts; 240 by 320 matches
				// the images paint makes.
				Headless.main(new String[] { "--rms", "file", "--propertiesjad", "target/test-classes/game.jad",
						"--resizableDevice", "240", "320", "Main" });
			}
		};
		// A daemon thread, so a host still running does not keep the JVM alive.
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			// Compared by name: the class comes from the MIDlet's class loader, not the test's.
			if (midlet != null && midlet.getClass().getName().equals("Main"))
				screen = field(midlet.getClass(), "screen").get(midlet);
			if (screen != null)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not start");
	}

	static Field field(Class<?> c, String name) {
		// Walks up the superclasses, so fields declared in GameCanvas are found too.
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new AssertionError("no field " + name);
	}

	/** The screen's field; a name like GameCanvas.scrollOffset picks the field of that class. */
	static Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		// Only a dot after the first character counts; the named class is loaded through the
		// game's loader.
		if (dot > 0)
			return field(screen.getClass().getClassLoader().loadClass(name.substring(0, dot)), name.substring(dot + 1)).get(screen);
		return field(screen.getClass(), name).get(screen);
	}

	static int getInt(String name) throws Exception {
		// Number lets byte, short and long fields be read as int too.
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(screen.getClass(), name).set(screen, value);
	}

	/** A static field of a game class. */
	static Object getStatic(String className, String name) throws Exception {
		return field(screen.getClass().getClassLoader().loadClass(className), name).get(null);
	}

	static Object call(String name, Object... args) throws Exception {
		// The first method with the name and argument count wins; overloads with the same count
		// are not told apart.
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(screen, args);
				}
		throw new AssertionError("no method " + name);
	}

	/** Runs the call on the game's loop thread between two frames, as the loop's own work runs. */
	static void key(int keyCode) throws Exception {
		call("keyPressed", keyCode);
		// The sleeps keep press and release apart, so the loop sees each one.
		Thread.sleep(160);
		call("keyReleased", keyCode);
		Thread.sleep(160);
	}

	static void hold(int keyCode, int ms) throws Exception {
		call("keyPressed", keyCode);
		Thread.sleep(ms);
		call("keyReleased", keyCode);
		Thread.sleep(100);
	}

	static void touch(int x, int y) throws Exception {
		call("pointerPressed", x, y);
		Thread.sleep(160);
		call("pointerReleased", x, y);
		Thread.sleep(160);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		// Up to 30 s, polled every 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void waitState(final int state) throws Exception {
		waitFor("state " + state, new Condition() {
			public boolean holds() throws Exception {
				// The state alone is not enough: input also has to be enabled, so transitions have
				// ended.
				return getInt("state") == state && (Boolean) get("inputEnabled");
			}
		});
	}

	/** Paints the screen into an image, as the display would. */
	static Image paint() throws Exception {
		// 240 by 320, the device size that restart gives the host.
		Image img = Image.createImage(240, 320);
		call("paint", img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
