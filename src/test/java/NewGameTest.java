/*
 * Follows a new game from the intro, whose scroll offset falls over time and speeds up on the
 * right soft key, into level 4, room 86 and its opening dialogue. It then checks painted pixels of
 * the HUD and the touch pad once the HUD has slid into place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest extends GameTest {

	@Test
	public void theIntroScrollsThenPlayBeginsInTheStartRoomWithHudAndPad() throws Exception {
		mainMenu();
		choose(2);
		waitState(60);
		int top = getInt("scrollOffset");
		Thread.sleep(300);
		assertTrue(getInt("scrollOffset") < top);
		key(SOFT_RIGHT);
		assertTrue((Boolean) get("fastScroll"));
		waitState(1);
		assertEquals(4, getInt("currentLevel"));
		assertEquals(86, getInt("roomId"));
		key(SOFT_RIGHT);
		waitState(0);
		waitFor("the HUD in place", () -> getInt("menuAnimY") == 0);
		Image img = paint();
		// the first heart of the HUD, the coin icon, and the touch pad's background
		assertEquals(0xe02020, pixel(img, 10, 3));
		assertEquals(0xf0d020, pixel(img, 222, 3));
		assertEquals(0x506070, pixel(img, 10, 250));
	}
}
