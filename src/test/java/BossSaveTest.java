/*
 * Beats the first dungeon's boss and adds item bits 32 and 128, then exits through the pause menu
 * and restarts; Continue must restore room, progress, dungeon flag, beaten boss and items, with no
 * fight active.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossSaveTest extends GameTest {

	@Test
	public void progressBeatenBossesAndItemsSurviveExitAndContinue() throws Exception {
		mainMenu();
		cheat(1, 0);
		BossTest.toBossRoom(0);
		BossTest.beatBoss();
		set("items", getInt("items") | 32 | 128);
		int items = getInt("items");
		// Pause menu (state 10), then entry 10 to the main menu (state 50).
		key(SOFT_RIGHT);
		waitState(10);
		choose(10);
		waitState(50);
		exitAndRestart();
		choose(3);
		waitState(0);
		assertEquals(3, getInt("roomId"));
		assertEquals(1, getInt("progress"));
		assertTrue((Boolean) call("hasDungeonFlag", 2));
		assertTrue((Boolean) call("isBossBeaten", 0));
		assertFalse((Boolean) getStatic("GameSystem", "bossActive"));
		assertEquals(items, getInt("items"));
	}
}
