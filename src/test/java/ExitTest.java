/*
 * Answers Exit with No (entry 1), back to the main menu, then sets gold to 33 and answers Yes
 * (entry 0): the loop thread ends, and a restart still shows 33.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends GameTest {

	@Test
	public void exitAsksThenNoReturnsAndYesSavesAndEnds() throws Exception {
		mainMenu();
		choose(8);
		waitState(50);
		String[] menu = (String[]) get("menuItems");
		assertEquals("Exit", menu[getInt("headingId")]);
		assertEquals("Save and leave the game?", menu[getInt("descriptionId")]);
		choose(1);
		waitState(50);
		assertEquals(0, getInt("menuId"));
		set("gold", 33);
		choose(8);
		waitState(50);
		// Taken before Yes, since the loop's end is watched on this thread.
		final Thread loop = (Thread) get("gameThread");
		choose(0);
		waitFor("the loop to end", () -> !loop.isAlive());
		assertFalse((Boolean) get("running"));
		restart();
		waitFor("title", () -> getInt("state") == 91);
		assertEquals(33, getInt("gold"));
	}
}
