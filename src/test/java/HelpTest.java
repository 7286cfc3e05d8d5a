/*
 * Drives the main menu's help entries end to end: the first help text must be scrollable, holding
 * Down and then Up moves its scroll offset both ways, and the right soft key returns each text to
 * the menu it came from, including the text opened from the options menu (menu 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameTest {

	@Test
	public void helpScreensScrollAndGoBack() throws Exception {
		mainMenu();
		choose(4);
		waitState(51);
		assertEquals(2, getInt("textId"));
		assertTrue((Boolean) call("canScroll", 1));
		hold(DOWN, 1000);
		int scrolled = getInt("GameCanvas.scrollOffset");
		assertTrue(scrolled > 0);
		hold(UP, 300);
		assertTrue(getInt("GameCanvas.scrollOffset") < scrolled);
		key(SOFT_RIGHT);
		waitState(50);
		assertEquals(0, getInt("menuId"));

		choose(6);
		waitState(51);
		assertEquals("Dungeons <brk>Version 1.0.0 <brk>\u00a9 2013 Example Games.", get("textString"));
		key(SOFT_RIGHT);
		waitState(50);

		choose(5);
		waitState(50);
		assertEquals(2, getInt("menuId"));
		choose(14);
		waitState(51);
		assertEquals(1, getInt("textId"));
		key(SOFT_RIGHT);
		waitState(50);
		assertEquals(2, getInt("menuId"));
		key(SOFT_RIGHT);
		waitState(50);
		assertEquals(0, getInt("menuId"));
	}
}
