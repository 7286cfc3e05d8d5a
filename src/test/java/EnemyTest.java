import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameTest {

	/** Puts the first enemy on the hero just after the enemies' move, so it stays for a while. */
	static void placeEnemy() throws Exception {
		// At frame % 8 == 1 the enemies have just moved, so the placed enemy stays on the hero
		// until their next move.
		waitFor("the enemies' move", () -> room("frame") % 8 == 1);
		roomArray("enemyX")[0] = room("heroX");
		roomArray("enemyY")[0] = room("heroY");
	}

	/** Puts the first enemy on the hero and waits for the frame after. */
	static void meetEnemy() throws Exception {
		placeEnemy();
		final int frame = room("frame");
		// Two frames on, so the touch has been handled before the caller checks hp.
		waitFor("a frame", () -> room("frame") > frame + 1);
	}

	@Test
	public void enemiesMoveAndHurtUnlessArmouredOrInvincible() throws Exception {
		mainMenu();
		cheat(2, 0);
		waitState(0);
		// Positions are compared as text, because int arrays are compared by identity, not by
		// content.
		final String start = java.util.Arrays.toString(roomArray("enemyX")) + java.util.Arrays.toString(roomArray("enemyY"));
		waitFor("the enemies to move", () -> !start.equals(java.util.Arrays.toString(roomArray("enemyX")) + java.util.Arrays.toString(roomArray("enemyY"))));
		walk(DOWN, 1);
		roomArray("enemyX")[1] = 5;
		roomArray("enemyY")[1] = 5;
		meetEnemy();
		// The first touch costs one point (6 to 5) and starts safeTime, so the next touch costs
		// nothing.
		assertEquals(5, getInt("hp"));
		assertTrue(getInt("safeTime") > 0);
		meetEnemy();
		assertEquals(5, getInt("hp"));
		// The enemy still on the hero hurts again once safeTime runs out.
		waitFor("the safe time over", () -> getInt("hp") == 4);

		set("items", 1 | 32);
		set("safeTime", 0);
		// Item bit 32 stops the damage, so hp stays 4.
		meetEnemy();
		assertEquals(4, getInt("hp"));

		set("items", 1);
		set("cheatsOn", true);
		set("cheatValues", new int[] { 0, 0, 0, 1 });
		set("safeTime", 0);
		// Invincible (cheat value 3) stops the damage with no armour.
		meetEnemy();
		assertEquals(4, getInt("hp"));
	}
}
