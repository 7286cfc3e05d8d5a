/*
 * Opens the shop beside the inn and buys with gold set by the test, reading each price from the
 * gold left. The armour costs 300, the heart costs 100 and lifts hp and maxhp to 8, the item that
 * becomes current icon 1 costs 500, and the last one costs 10. After the four buys the purchased
 * mask is 1 | 2 | 4 | 8 = 15.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameTest {

	@Test
	public void theShopSellsItsFourItemsOnce() throws Exception {
		mainMenu();
		newGame();
		walk(UP, 3);
		leave(UP);
		walk(UP, 4);
		step(RIGHT);
		key(FIRE);
		waitState(1);
		assertEquals("Have a look at my wares!", get("currentTextValue"));
		key(SOFT_RIGHT);
		waitState(3);
		assertEquals(0, getInt("cursorIndex"));
		assertEquals(-1, call("getSoftKey", 0));
		set("gold", 999);
		key(RIGHT);
		assertEquals(1, getInt("cursorIndex"));
		assertEquals("Armour halves all damage.", get("currentTextValue"));
		key(SOFT_LEFT);
		assertEquals(699, getInt("gold"));
		assertEquals(true, call("hasUnlock", 32));
		// The armour, now bought, offers no left soft key action (-1).
		assertEquals(-1, call("getSoftKey", 0));
		key(LEFT);
		key(SOFT_LEFT);
		assertEquals(599, getInt("gold"));
		assertEquals(8, getInt("maxhp"));
		assertEquals(8, getInt("hp"));
		key(RIGHT);
		key(RIGHT);
		key(SOFT_LEFT);
		assertEquals(99, getInt("gold"));
		assertEquals(1, getInt("currentIcon"));
		key(RIGHT);
		key(SOFT_LEFT);
		assertEquals(89, getInt("gold"));
		assertEquals(true, call("hasUnlock", 128));
		assertEquals(15, getInt("purchased"));
		key(RIGHT);
		assertEquals(3, getInt("cursorIndex"));
		key(SOFT_RIGHT);
		waitState(0);
	}
}
