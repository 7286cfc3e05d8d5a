/*
 * Walks right into room 88 and exits from the main menu; after a restart Continue is the top row
 * and resumes level 4 in room 88.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameTest {

	@Test
	public void continueResumesInTheSavedRoom() throws Exception {
		mainMenu();
		newGame();
		hold(RIGHT, 700);
		waitState(0);
		assertEquals(88, getInt("roomId"));
		key(SOFT_RIGHT);
		waitState(10);
		choose(10);
		waitState(50);
		exitAndRestart();
		assertEquals("Continue", call("getItemText", 0));
		choose(3);
		waitState(0);
		assertEquals(4, getInt("currentLevel"));
		assertEquals(88, getInt("roomId"));
	}
}
