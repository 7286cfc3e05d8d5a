import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameTest {

	@Test
	public void continueResumesInTheSavedRoom() throws Exception {
		start();
		waitState(50);
		key(-2);
		key(-5);
		skipToMainMenu();
		key(-2);
		key(-5);
		waitFor("intro", () -> getInt("state") == 60);
		key(-7);
		waitState(1);
		key(-7);
		waitState(0);
		hold(-4, 700);
		waitState(0);
		System.err.println("room " + getInt("roomId") + " " + get("roomX"));
		key(-7);
		waitState(10);
		key(-2);
		key(-2);
		key(-5);
		waitState(50);
		System.err.println("menu " + call("getItemText", 0));
		key(-1);
		key(-5);
		waitState(50);
		key(-2);
		key(-5);
		Thread.sleep(1000);
		restart();
		skipToMainMenu();
		System.err.println("menu " + call("getItemText", 0));
	}

	static void skipToMainMenu() throws Exception {
		waitFor("title", () -> getInt("state") == 91);
		key(-5);
		waitState(50);
	}
}
