import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TalkTest extends GameTest {

	@Test
	public void peopleTalkByProgressWithPortraitAndMarker() throws Exception {
		mainMenu();
		choose(2);
		waitState(60);
		key(SOFT_RIGHT);
		// the start room's first-visit script
		waitState(1);
		assertEquals("What a quiet morning. Time to look around.", get("currentTextValue"));
		assertEquals(7, call("getSoftKey", 0));
		assertEquals(6, call("getSoftKey", 1));
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertEquals("The old man in this field knows the land well.", get("currentTextValue"));
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		waitState(0);

		walk(DOWN, 2);
		assertFalse(pixel(paint(), 192, 14 + 130 - 3) == 0xffffff);
		step(RIGHT);
		// beside the old man: his marker
		assertEquals(0xffffff, pixel(paint(), 192, 14 + 130 - 3));
		key(FIRE);
		waitState(1);
		assertEquals("Four dungeons lie around this field. The first one is to the east.", get("currentTextValue"));
		assertEquals(3, getInt("lastCue"));
		assertEquals(3, getInt("cueEnd"));
		assertEquals(3, getStatic("MapRenderer", "mode"));
		key(SOFT_RIGHT);
		waitState(0);
		set("progress", 2);
		key(FIRE);
		waitState(1);
		assertEquals("The third dungeon is south of here.", get("currentTextValue"));
		key(SOFT_RIGHT);
		waitState(0);

		// the first-visit script plays once
		walk(LEFT, 1);
		walk(UP, 5);
		leave(UP);
		leave(DOWN);
		assertEquals(86, getInt("roomId"));
		Thread.sleep(500);
		assertEquals(0, getInt("state"));
	}
}
