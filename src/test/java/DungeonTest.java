import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DungeonTest extends GameTest {

	@Test
	public void keyDoorChestMapAndSwitch() throws Exception {
		mainMenu();
		newGame();
		set("hasSave", true);
		set("cheatValues", new int[] { 0, 0, 0, 1 });
		leave(RIGHT);
		walk(RIGHT, 3);
		step(UP);
		push(UP);
		skipTalk();
		waitState(0);
		assertEquals(0, getInt("roomId"));

		// the locked door needs a key
		walk(UP, 3);
		walk(LEFT, 2);
		push(LEFT);
		assertFalse((Boolean) call("hasRoomFlag", 26));

		// the switch lowers the blocks in front of the key, with its jingle
		walk(RIGHT, 5);
		leave(RIGHT);
		assertEquals(2, getInt("roomId"));
		walk(RIGHT, 1);
		assertFalse((Boolean) call("isFlag4Set"));
		assertEquals("true false", solid(4, 1) + " " + solid(1, 5));
		step(RIGHT);
		assertTrue((Boolean) call("isFlag4Set"));
		assertEquals("false true", solid(4, 1) + " " + solid(1, 5));
		assertEquals(7, getInt("GameCanvas.currentTrack"));
		walk(RIGHT, 2);
		walk(UP, 2);
		step(RIGHT);
		assertEquals(1, ((int[]) get("keys"))[0]);
		assertTrue((Boolean) call("hasRoomFlag", 23));
		walk(LEFT, 1);
		walk(DOWN, 2);
		walk(LEFT, 2);
		step(LEFT);
		assertFalse((Boolean) call("isFlag4Set"));
		walk(UP, 1);
		push(LEFT);
		walk(DOWN, 1);
		leave(LEFT);
		walk(LEFT, 5);

		// the key opens the door, from both sides
		push(LEFT);
		assertTrue((Boolean) call("hasRoomFlag", 26));
		assertEquals(0, ((int[]) get("keys"))[0]);
		assertTrue((Boolean) call("testFlag", 3, 27));
		step(LEFT);
		assertEquals(0, room("heroX"));

		// the chest in the room below holds the map, once
		walk(RIGHT, 3);
		walk(DOWN, 3);
		leave(DOWN);
		assertEquals(1, getInt("roomId"));
		walk(DOWN, 4);
		walk(RIGHT, 2);
		push(DOWN);
		assertTrue((Boolean) call("hasItem", 1));
		assertTrue((Boolean) call("hasRoomFlag", 24));
		set("gold", 0);
		push(DOWN);
		assertEquals(0, getInt("gold"));

		// the map in the pause menu: this room blinks, the rooms seen show, the boss room's mark
		key(SOFT_RIGHT);
		waitState(10);
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int i = 0; i < 30; i++) {
			seen.add(pixel(paint(), getInt("gridX") + 3 * 14 + 7, slotRow() + 14 + 7 + 3));
			Thread.sleep(35);
		}
		assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(0x4398d9, 0x0360a5)), seen);
		// the room above, seen, and the boss room, not seen, with its mark
		assertEquals(0x0360a5, pixel(paint(), getInt("gridX") + 3 * 14 + 2, slotRow() + 2));
		assertEquals(0x8f8f72, pixel(paint(), getInt("gridX") + 2 * 14 + 2, slotRow() + 2));
	}

	/** Whether the room's tile stops the hero */
	static boolean solid(int x, int y) throws Exception {
		java.lang.reflect.Method m = get("sound").getClass().getDeclaredMethod("isSolid", int.class, int.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(get("sound"), x, y);
	}

	int slotRow() throws Exception {
		return getInt("slotRowY") + 4 + (Integer) field(get("font").getClass(), "lineHeight").get(get("font"));
	}
}
