/*
 * Walks from the start room to the innkeeper and checks his three answers: a hero at full health
 * is sent away, a hurt hero with 3 gold is told the price, and a hurt hero with 12 gold is asked a
 * yes-or-no question.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InnTest extends GameTest {

	/** Talks to the innkeeper to the end of his greeting: then the inn answers. */
	static void askForRoom() throws Exception {
		key(FIRE);
		waitState(1);
		assertEquals("Welcome to the inn, traveller.", get("currentTextValue"));
		key(SOFT_RIGHT);
	}

	@Test
	public void theInnHealsForFiveGoldOrSaysWhyNot() throws Exception {
		mainMenu();
		newGame();
		walk(UP, 3);
		leave(UP);
		walk(UP, 4);
		step(LEFT);
		askForRoom();
		waitState(1);
		assertEquals("You look well rested already!", get("currentTextValue"));
		key(SOFT_RIGHT);
		waitState(0);

		set("hp", 2);
		set("gold", 3);
		askForRoom();
		waitState(1);
		assertEquals("Sorry, a room costs 5 gold.", get("currentTextValue"));
		key(SOFT_RIGHT);
		waitState(0);

		set("gold", 12);
		askForRoom();
		waitState(2);
		assertEquals("Rest at the inn? You will be fully healed.", get("currentTextValue"));
		key(SOFT_RIGHT);
		waitState(0);
		assertEquals(2, getInt("hp"));
		assertEquals(12, getInt("gold"));
		askForRoom();
		waitState(2);
		key(SOFT_LEFT);
		waitState(0);
		// Only the left soft key accepts, so hp refills to 6 and 12 - 5 leaves 7 gold.
		assertEquals(6, getInt("hp"));
		assertEquals(7, getInt("gold"));
	}
}
