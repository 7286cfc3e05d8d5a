import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchRulesTest extends GameTest {

	static int held() throws Exception {
		return getInt("heldKeys");
	}

	@Test
	public void marginsSlidingCancellingAndPausing() throws Exception {
		mainMenu();
		newGame();
		// the pad's up direction (14x14 at 38,215) answers within its widened margin, not beyond
		call("pointerPressed", 45, 185);
		Thread.sleep(300);
		assertEquals(0, held());
		call("pointerReleased", 45, 185);
		call("pointerPressed", 45, 200);
		waitFor("up held", () -> held() == 1028);
		// sliding on to the right direction lets up go and holds right
		call("pointerDragged", 76, 253);
		waitFor("right held", () -> held() == 8256);
		call("pointerReleased", 76, 253);
		waitFor("released", () -> held() == 0);

		// a soft key left before the release does nothing
		call("pointerPressed", 225, 305);
		Thread.sleep(200);
		call("pointerDragged", 120, 200);
		call("pointerReleased", 120, 200);
		Thread.sleep(300);
		assertEquals(0, getInt("state"));

		// a pause drops the direction held
		call("pointerPressed", 76, 253);
		waitFor("right held", () -> held() == 8256);
		call("hideNotify");
		waitFor("paused", () -> (Boolean) get("paused"));
		key('0');
		waitState(10);
		choose(9);
		waitState(0);
		// Waits after resuming, so a direction that was still held would show in heldKeys.
		Thread.sleep(300);
		assertEquals(0, held());
	}
}
