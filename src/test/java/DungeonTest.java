import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DungeonTest extends GameTest {

	@Test
	public void keyDoorChestMapAndSwitch() throws Exception {
		mainMenu();
		newGame();
		set("cheatsOn", true);
		set("cheatValues", new int[] { 0, 0, 0, 1 });
		set("progress", 1);
		// progress is 1, so pushing up at the entrance opens dungeon 1 (room 21).
		leave(LEFT);
		walk(LEFT, 3);
		step(UP);
		push(UP);
		skipTalk();
		waitState(0);
		assertEquals(21, getInt("roomId"));

		// the locked door needs a key
		walk(UP, 3);
		walk(LEFT, 2);
		push(LEFT);
		// Room flag 26 marks the door as opened; without a key it stays clear.
		assertFalse((Boolean) call("hasRoomFlag", 26));

		// the switch lowers the blocks in front of the key, with its jingle
		walk(RIGHT, 5);
		leave(RIGHT);
		assertEquals(23, getInt("roomId"));
		walk(RIGHT, 1);
		assertFalse((Boolean) call("isSwitchOn"));
		// Before the switch, (4,1) blocks and (1,5) is open; the switch swaps them.
		assertEquals("true false", solid(4, 1) + " " + solid(1, 5));
		step(RIGHT);
		assertTrue((Boolean) call("isSwitchOn"));
		assertEquals("false true", solid(4, 1) + " " + solid(1, 5));
		// Track 7 is the switch's jingle.
		assertEquals(7, getInt("GameCanvas.currentTrack"));
		walk(RIGHT, 2);
		walk(UP, 2);
		step(RIGHT);
		assertEquals(1, ((int[]) get("keys"))[1]);
		// Room flag 23 records that the key was taken, so it is not offered again.
		assertTrue((Boolean) call("hasRoomFlag", 23));

		// the chest in the corner holds the dungeon's item, which becomes the current one; 0 changes
		// between it and the first item
		walk(LEFT, 1);
		walk(DOWN, 3);
		step(RIGHT);
		push(DOWN);
		// Bit 4 is the chest's item, added to bit 1 from the start.
		assertEquals(1 | 4, getInt("items"));
		assertEquals(44, call("getCurrentIcon"));
		key('0');
		assertEquals(42, call("getCurrentIcon"));
		key('0');
		assertEquals(44, call("getCurrentIcon"));
		walk(LEFT, 1);
		walk(UP, 1);
		walk(LEFT, 2);
		step(LEFT);
		// Stepping on the switch again turns it off.
		assertFalse((Boolean) call("isSwitchOn"));
		walk(UP, 1);
		push(LEFT);
		walk(DOWN, 1);
		leave(LEFT);
		walk(LEFT, 5);

		// the key opens the door, from both sides
		push(LEFT);
		assertTrue((Boolean) call("hasRoomFlag", 26));
		assertEquals(0, ((int[]) get("keys"))[1]);
		assertTrue((Boolean) call("testFlag", 24, 27));
		step(LEFT);
		// heroX 0 shows the hero went through the door to the room's left edge.
		assertEquals(0, room("heroX"));

		// the chest in the room below holds the map, once
		walk(RIGHT, 3);
		walk(DOWN, 3);
		leave(DOWN);
		assertEquals(22, getInt("roomId"));
		walk(DOWN, 4);
		walk(RIGHT, 2);
		push(DOWN);
		assertTrue((Boolean) call("hasDungeonFlag", 1));
		assertTrue((Boolean) call("hasRoomFlag", 24));
		set("gold", 0);
		// A second push on the opened chest gives nothing: gold stays 0.
		push(DOWN);
		assertEquals(0, getInt("gold"));

		// the pause menu: the item's toolbar slot; the map: this room blinks, the rooms seen show,
		// the boss room's mark
		key(SOFT_RIGHT);
		waitState(10);
		// The toolbar row sits at the same offset from toolRowY as slotRow does from slotRowY.
		int toolRow = slotRow() - getInt("slotRowY") + getInt("toolRowY");
		// The second slot's centre: with toolbarX 10 and toolGap 2, x is 10 + 22 + 2 + 11 = 45.
		assertEquals(0xe040d0, pixel(paint(), getInt("toolbarX") + 22 + getInt("toolGap") + 11, toolRow + 11));
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		// 30 paints 35 ms apart catch both blink colours; any third colour fails the set equality.
		for (int i = 0; i < 30; i++) {
			seen.add(pixel(paint(), getInt("gridX") + 4 * 14 + 7, slotRow() + 28 + 7 + 3));
			Thread.sleep(35);
		}
		assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(0x4398d9, 0x0360a5)), seen);
		// the room above, seen, and the boss room, not seen, with its mark
		assertEquals(0x0360a5, pixel(paint(), getInt("gridX") + 4 * 14 + 2, slotRow() + 14 + 2));
		assertEquals(0x8f8f72, pixel(paint(), getInt("gridX") + 3 * 14 + 2, slotRow() + 14 + 2));
	}

	/** Whether the room's tile stops the hero */
	static boolean solid(int x, int y) throws Exception {
		// isSolid is not public, so it is reached by reflection on the live map object.
		java.lang.reflect.Method m = get("map").getClass().getDeclaredMethod("isSolid", int.class, int.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(get("map"), x, y);
	}

	int slotRow() throws Exception {
		// slotRowY, plus 4, plus the font's lineHeight: with slotRowY 100 and lineHeight 12 this
		// is 116.
		return getInt("slotRowY") + 4 + (Integer) field(get("font").getClass(), "lineHeight").get(get("font"));
	}
}
