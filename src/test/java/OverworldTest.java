/*
 * Walks the overworld from room 86. It checks that a corner chest pays 50 gold, that a dungeon
 * entrance leads to level 0, room 0, and that the dungeon's way out returns the hero to room 88 at
 * 3,2. It also checks that room 90's entrance needs raised progress.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OverworldTest extends GameTest {

	@Test
	public void entrancesOpenByProgressAndTheWayOutLeadsBack() throws Exception {
		mainMenu();
		newGame();
		assertEquals(86, getInt("roomId"));
		leave(RIGHT);
		assertEquals(88, getInt("roomId"));

		// the chest in the corner holds 50 gold, once
		walk(RIGHT, 5);
		step(DOWN);
		push(DOWN);
		assertEquals(50, getInt("gold"));
		// A second push on the emptied chest must not pay again.
		push(DOWN);
		assertEquals(50, getInt("gold"));
		step(UP);
		walk(LEFT, 2);
		step(UP);
		push(UP);
		skipTalk();
		waitState(0);
		assertEquals(0, getInt("currentLevel"));
		assertEquals(0, getInt("roomId"));
		walk(UP, 4);
		step(LEFT);
		push(UP);
		waitFor("the overworld", () -> getInt("currentLevel") == 4 && getInt("roomId") == 88);
		waitState(0);
		assertEquals(3, room("heroX"));
		assertEquals(2, room("heroY"));

		// Dungeon 3's entrance, in room 90, opens from progress 3
		walk(DOWN, 1);
		leave(LEFT);
		walk(LEFT, 3);
		leave(DOWN);
		assertEquals(91, getInt("roomId"));
		walk(DOWN, 3);
		walk(RIGHT, 3);
		leave(RIGHT);
		assertEquals(90, getInt("roomId"));
		walk(RIGHT, 3);
		step(UP);
		push(UP);
		// With the default progress the push leaves the hero in room 90.
		assertEquals(90, getInt("roomId"));
		set("progress", 3);
		push(UP);
		skipTalk();
		waitState(0);
		assertEquals(3, getInt("currentLevel"));
		assertEquals(64, getInt("roomId"));
	}
}
