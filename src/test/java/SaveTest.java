/*
 * Round-trips the saved state through the record store. Each listed int gets a distinct value (10,
 * 11, and so on), and the arrays and two booleans get known contents. After saveState, the fields
 * are scrambled, and loadState must bring back every value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest extends GameTest {

	static final String[] INTS = { "progress", "currentLevel", "roomId", "entryDir", "entryMode", "gold", "hp", "maxhp",
			"items", "purchased", "currentIcon", "volume" };

	@Test
	public void theRecordStoreRoundTripsEverySavedField() throws Exception {
		mainMenu();
		for (int i = 0; i < INTS.length; i++)
			set(INTS[i], 10 + i);
		int[] keys = { 1, 2, 3, 4, 5 }, flags = { 6, 7, 8, 9, 10 }, visited = new int[100];
		for (int i = 0; i < 100; i++)
			visited[i] = i * 3;
		set("keys", keys.clone());
		set("dungeonFlags", flags.clone());
		set("roomFlags", visited.clone());
		set("creditsShown", true);
		set("soundEnabled", false);
		assertEquals(true, call("saveState"));

		// Resetting and overwriting the fields after the save makes sure the values checked below
		// come from loadState and not from what was left in memory.
		call("initDefaults");
		set("volume", 100);
		set("creditsShown", false);
		set("soundEnabled", true);
		field(screen.getClass(), "defaultLang").set(null, 1);
		assertEquals(true, call("loadState"));
		for (int i = 0; i < INTS.length; i++)
			assertEquals(INTS[i], 10 + i, getInt(INTS[i]));
		assertArrayEquals(keys, (int[]) get("keys"));
		assertArrayEquals(flags, (int[]) get("dungeonFlags"));
		assertArrayEquals(visited, (int[]) get("roomFlags"));
		assertEquals(true, get("creditsShown"));
		assertEquals(false, get("soundEnabled"));
		// defaultLang was set to 1 before loading and reads 0 afterwards, so loading also rewrites
		// this static field.
		assertEquals(0, field(screen.getClass(), "defaultLang").get(null));
	}
}
