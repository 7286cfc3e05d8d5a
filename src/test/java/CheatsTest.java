/*
 * Types 1979 on the main menu to add the Cheats entry, whose rows change with LEFT and RIGHT:
 * choosing sends sound 1 to its track, invincibility keeps hp, and the dungeon and level rows move
 * play there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CheatsTest extends GameTest {

	@Test
	public void theSecretKeysAddCheatsWhoseEntriesWork() throws Exception {
		mainMenu();
		for (int k : new int[] { '1', '9', '7', '9' })
			key(k);
		waitState(50);
		choose(7);
		waitState(50);
		assertEquals(7, getInt("menuId"));
		assertEquals("Sound 0", call("getItemText", 0));
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		// Two RIGHT presses from 0 give 2, and one LEFT brings it back to 1.
		assertEquals("Sound 2", call("getItemText", 0));
		key(LEFT);
		assertEquals("Sound 1", call("getItemText", 0));
		key(SOFT_LEFT);
		waitFor("sound 1", () -> getInt("GameCanvas.currentTrack") == 1);
		assertEquals("Invincible: No", call("getItemText", 3));
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		assertEquals("Invincible: Yes", call("getItemText", 3));
		key(UP);
		key(RIGHT);
		assertEquals("Dungeon 1", call("getItemText", 2));
		key(SOFT_LEFT);
		// Play may open with a conversation (state 1) or straight away (state 0).
		waitFor("dungeon 1", () -> getInt("state") == 0 || getInt("state") == 1);
		assertEquals(1, getInt("currentLevel"));
		assertEquals(4, getInt("roomX"));
		assertEquals(2, getInt("roomY"));
		int hp = getInt("hp");
		assertFalse((Boolean) call("takeDamage", 4));
		assertEquals(hp, getInt("hp"));

		// Closes that conversation so the pause menu can be reached.
		if (getInt("state") == 1)
			key(SOFT_RIGHT);
		waitState(0);
		key(SOFT_RIGHT);
		waitState(10);
		choose(10);
		waitState(50);
		choose(7);
		waitState(50);
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		assertEquals("Level 2", call("getItemText", 1));
		key(SOFT_LEFT);
		waitFor("level 2", () -> getInt("roomId") == 41);
		assertEquals(2, getInt("currentLevel"));
	}
}
