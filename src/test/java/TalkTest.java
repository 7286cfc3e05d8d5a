/*
 * Covers dialogue in four ways. The start room's first-visit script pages with the left soft key.
 * The old man's lines change with progress, together with his speaker, cue values and marker
 * pixel. The script does not replay on a return to room 86, and layoutText is tried with a buffer
 * sized exactly.
 */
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
		// The marker pixel sits at x 192, 3 rows above 14 + 130, and must not be white before the
		// hero stands beside the man.
		assertFalse(pixel(paint(), 192, 14 + 130 - 3) == 0xffffff);
		step(RIGHT);
		// beside the old man: his marker
		assertEquals(0xffffff, pixel(paint(), 192, 14 + 130 - 3));
		key(FIRE);
		waitState(1);
		assertEquals("Four dungeons lie around this field. The first one is to the east.", get("currentTextValue"));
		assertEquals(3, getInt("lastCue"));
		assertEquals(3, getInt("cueEnd"));
		assertEquals(3, getStatic("MapRenderer", "speaker"));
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
		// After half a second back in room 86 the state is still 0, so no script has started.
		Thread.sleep(500);
		assertEquals(0, getInt("state"));

		// a layout buffer of exactly 3 + 4 * lines ints, as layoutText asks, draws whole
		String text = "Four dungeons lie around this field.";
		int[] layout = (int[]) call("layoutText", get("font"), text, 100, new int[64]);
		int lines = 0;
		// The first pass uses a spare 64-int buffer. Entry 2 + 4 * n stays non-negative for each
		// laid-out line n, so counting until it turns negative gives the line count.
		while (layout[2 + 4 * lines] >= 0)
			lines++;
		layout = (int[]) call("layoutText", get("font"), text, 100, new int[3 + 4 * lines]);
		call("drawText", paint().getGraphics(), get("font"), text, layout, -1, 0, 0, 0, false);
	}
}
