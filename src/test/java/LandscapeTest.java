/*
 * Checks that painting shows the white warning once the canvas is wider than 252 pixels at height
 * 240, and drops it again when the canvas turns tall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LandscapeTest extends GameTest {

	@Test
	public void aWideCanvasShowsTheWarning() throws Exception {
		mainMenu();
		call("sizeChanged", 252, 240);
		assertNotEquals(0xffffff, pixel(paint(), 1, 100));
		call("sizeChanged", 253, 240);
		assertEquals(0xffffff, pixel(paint(), 1, 100));
		call("sizeChanged", 240, 320);
		assertNotEquals(0xffffff, pixel(paint(), 1, 100));
	}
}
