/*
 * Drives the game by pointer alone: the language row, the title, the help text's scroll and soft
 * keys, the intro, the first dialogue, the pad's right direction, the on-screen 0 and Fire
 * buttons, and the in-game menu and back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest extends GameTest {

	static int row(int row) throws Exception {
		int lineHeight = (Integer) field(get("font").getClass(), "lineHeight").get(get("font"));
		// Gives the y of a row's centre. Rows start at listY, 28 lower when a heading shows, and
		// sit lineHeight + 4 apart. For example, with lineHeight 16, listY 60 and no heading, row
		// 1 is at 60 + 20 + 8 = 88.
		return getInt("listY") + (getInt("headingId") >= 0 ? 28 : 0) + row * (lineHeight + 4) + lineHeight / 2;
	}

	static int heroX() throws Exception {
		return (Integer) field(get("map").getClass(), "heroX").get(get("map"));
	}

	@Test
	public void softKeysMenuRowsAndThePadWorkWithThePointer() throws Exception {
		start();
		waitState(50);
		touch(120, row(0));
		waitFor("title", () -> getInt("state") == 91);
		assertEquals("Press a key", get("currentTextValue"));
		touch(120, 100);
		waitState(50);
		touch(120, row(1));
		waitState(51);
		// The press at 133,305 is held, not tapped, so the help text keeps scrolling until the
		// offset moves.
		call("pointerPressed", 120 + 13, 305);
		waitFor("scrolling", () -> getInt("GameCanvas.scrollOffset") > 0);
		call("pointerReleased", 120 + 13, 305);
		touch(225, 305);
		waitState(50);
		assertEquals(0, getInt("menuId"));

		touch(120, row(0));
		waitFor("intro", () -> getInt("state") == 60);
		touch(225, 305);
		waitState(1);
		touch(225, 305);
		waitState(0);
		// the pad's right direction walks while held
		call("pointerPressed", 76, 253);
		waitFor("a step right", () -> heroX() == 4);
		call("pointerReleased", 76, 253);
		// the 0 button changes the item
		set("items", 129);
		touch(182, 223);
		waitFor("the potion", () -> getInt("currentIcon") == 5);
		// the Fire button uses it: a potion heals
		set("hp", 2);
		touch(211, 260);
		waitFor("healed", () -> getInt("hp") == 6);
		touch(225, 305);
		waitState(10);
		touch(120, row(0));
		waitState(0);
	}
}
