/*
 * Enters a dungeon by cheat, opens a chest and changes the gold and a key count. It then records
 * the carried fields, room flags and dungeon flags from the in-game menu. Exiting by choice 10,
 * restarting and continuing by choice 3 must restore all of them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldSaveTest extends GameTest {

	static final String[] FIELDS = { "currentLevel", "roomId", "hp", "maxhp", "gold", "items", "purchased", "progress" };

	@Test
	public void exitAndContinueBringBackTheRoomAndEverythingCarried() throws Exception {
		mainMenu();
		cheat(2, 0);
		waitState(0);
		assertEquals(1, getInt("roomId"));
		walk(DOWN, 4);
		walk(RIGHT, 2);
		push(DOWN);
		set("gold", 57);
		((int[]) get("keys"))[0] = 2;
		key(SOFT_RIGHT);
		waitState(10);
		int[] saved = new int[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++)
			saved[i] = getInt(FIELDS[i]);
		int[] visited = ((int[]) get("roomFlags")).clone(), flags = ((int[]) get("dungeonFlags")).clone();

		choose(10);
		waitState(50);
		exitAndRestart();
		choose(3);
		waitState(0);
		int[] now = new int[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++)
			now[i] = getInt(FIELDS[i]);
		assertArrayEquals(saved, now);
		assertEquals(2, ((int[]) get("keys"))[0]);
		assertArrayEquals(visited, (int[]) get("roomFlags"));
		assertArrayEquals(flags, (int[]) get("dungeonFlags"));
		// hasRoomFlag must read the reloaded room flags, in which flag 24 is set.
		assertEquals(true, call("hasRoomFlag", 24));
	}
}
