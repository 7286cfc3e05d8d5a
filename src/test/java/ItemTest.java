import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest extends GameTest {

	@Test
	public void theSwordDefeatsZeroCyclesAndThePotionHealsOnce() throws Exception {
		mainMenu();
		cheat(2, 0);
		waitState(0);
		set("cheatsOn", true);
		set("cheatValues", new int[] { 0, 0, 0, 1 });
		walk(DOWN, 2);
		// the sword: an enemy in front of the hero is defeated, and may leave a coin
		assertEquals(42, call("getCurrentIcon"));
		// Waits until just after the enemies' move, frame % 8 == 1, before placing enemy 0 at 3,3
		// in front of the hero.
		waitFor("the enemies' move", () -> room("frame") % 8 == 1);
		roomArray("enemyX")[0] = 3;
		roomArray("enemyY")[0] = 3;
		key(FIRE);
		int hp = roomArray("enemyHp")[0];
		// A hit leaves hp 0 or -1. Forcing -1 makes the next step collect the coin: gold becomes 1
		// and hp 0.
		assertTrue(hp == 0 || hp == -1);
		roomArray("enemyHp")[0] = -1;
		step(DOWN);
		assertEquals(1, getInt("gold"));
		assertEquals(0, roomArray("enemyHp")[0]);

		// 0 cycles the owned items
		set("items", 1 | 4 | 128);
		key('0');
		assertEquals(44, call("getCurrentIcon"));
		key('0');
		assertEquals(50, call("getCurrentIcon"));

		// the potion heals only when hurt, once, and can be bought again
		set("purchased", 8);
		// At full health FIRE keeps the potion. At 3 hp it heals to 6, clears bit 128 from items
		// and the purchase, and returns to icon 42.
		key(FIRE);
		assertEquals(50, call("getCurrentIcon"));
		set("hp", 3);
		key(FIRE);
		assertEquals(6, getInt("hp"));
		assertEquals(1 | 4, getInt("items"));
		assertEquals(0, getInt("purchased"));
		assertEquals(42, call("getCurrentIcon"));
	}
}
