/*
 * Dies twice in dungeon 0: the first game over retries in room 0, the second, from there, in room
 * 1; hp is 6 both times.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest extends GameTest {

	/**
	 * At 1 hp with no safe time, one enemy touch gives game over (state 4).
	 */
	static void die() throws Exception {
		set("hp", 1);
		set("safeTime", 0);
		EnemyTest.placeEnemy();
		waitState(4);
		assertEquals("Game over", get("currentTextValue"));
		assertEquals(2, call("getSoftKey", 0));
	}

	@Test
	public void gameOverRetriesFromTheDungeonsEntryOrItsStart() throws Exception {
		mainMenu();
		cheat(2, 0);
		waitState(0);
		die();
		key(SOFT_LEFT);
		skipTalk();
		waitState(0);
		assertEquals(0, getInt("roomId"));
		assertEquals(6, getInt("hp"));

		// from the entry room the whole dungeon starts again, one room below
		die();
		key(SOFT_LEFT);
		waitState(0);
		assertEquals(1, getInt("roomId"));
		assertEquals(6, getInt("hp"));
	}
}
