/*
 * Hiding the canvas must pause the game and paint the pause screen. Fire is ignored while paused,
 * 0 resumes into the in-game menu (menu 1), and its choice 9 returns to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameTest {

	@Test
	public void hidingPausesOverThePauseMenuAndZeroResumes() throws Exception {
		mainMenu();
		newGame();
		call("hideNotify");
		waitFor("paused", () -> (Boolean) get("paused"));
		assertEquals(0xf8f8de, pixel(paint(), 1, 1));
		key(FIRE);
		assertTrue((Boolean) get("paused"));
		key('0');
		waitFor("resumed", () -> !(Boolean) get("paused"));
		waitState(10);
		assertEquals(1, getInt("menuId"));
		choose(9);
		waitState(0);
	}
}
