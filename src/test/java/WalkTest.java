/*
 * Checks moves cell by cell from 3,3. The digit keys move diagonally as well as straight, a long
 * hold to the left ends at 1,2, and leaving by the top row enters room 87 on its bottom row at
 * 3,6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameTest {

	static String at() throws Exception {
		return room("heroX") + "," + room("heroY");
	}

	@Test
	public void theHeroWalksStopsAtWallsAndLeavesByAnOpenEdge() throws Exception {
		mainMenu();
		newGame();
		assertEquals("3,3", at());
		step(RIGHT);
		assertEquals("4,3", at());
		step('8');
		assertEquals("4,4", at());
		step('7');
		assertEquals("3,5", at());
		step('3');
		assertEquals("4,4", at());
		step('1');
		assertEquals("3,3", at());
		step('9');
		assertEquals("4,4", at());
		step('4');
		step('2');
		assertEquals("3,3", at());
		step(UP);
		assertEquals("3,2", at());
		hold(LEFT, 1500);
		// Waiting for moveStep 3 lets the last step finish before the position is read.
		waitFor("the step's end", () -> room("moveStep") == 3);
		assertEquals("1,2", at());
		walk('6', 2);
		assertEquals("3,2", at());
		walk(UP, 2);
		assertEquals("3,0", at());
		leave(UP);
		assertEquals(87, getInt("roomId"));
		assertEquals("3,6", at());
	}
}
