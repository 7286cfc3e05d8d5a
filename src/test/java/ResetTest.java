/*
 * Opens the reset confirmation through the in-game menu and options and checks its heading and
 * description. Choice 1 backs out to options with the gold kept, while choice 0 clears gold and
 * progress, sets the current level to -1 and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetTest extends GameTest {

	@Test
	public void resetShowsItsTextsAndYesResetsProgress() throws Exception {
		mainMenu();
		newGame();
		set("gold", 40);
		set("progress", 2);
		key(SOFT_RIGHT);
		waitState(10);
		choose(10);
		waitState(50);
		assertEquals("Resume", call("getItemText", 0));
		choose(5);
		waitState(50);
		choose(13);
		waitState(50);
		String[] menu = (String[]) get("menuItems");
		assertEquals("Reset game", menu[getInt("headingId")]);
		assertEquals("All progress will be lost. Reset the game?", menu[getInt("descriptionId")]);
		choose(1);
		waitState(50);
		assertEquals(2, getInt("menuId"));
		assertEquals(40, getInt("gold"));
		choose(13);
		waitState(50);
		choose(0);
		waitState(50);
		assertEquals(0, getInt("menuId"));
		assertEquals(0, getInt("gold"));
		assertEquals(0, getInt("progress"));
		assertEquals(-1, getInt("currentLevel"));
	}
}
