import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void firstStartAsksTheLanguageThenShowsSplashesTitleAndMainMenu() throws Exception {
		start();
		waitState(50);
		assertEquals(8, getInt("itemCount"));
		assertEquals(2, getInt("itemLimit"));
		assertEquals("English", call("getItemText", 0));
		assertEquals("Espa\u00f1ol", call("getItemText", 1));
		key(-2);
		key(-5);
		waitFor("first splash", () -> getInt("state") == 90);
		waitFor("title", () -> getInt("state") == 91);
		assertEquals("Press a key", get("currentTextValue"));
		key(-5);
		waitState(50);
		assertEquals(0, getInt("itemCount"));
		String[] menu = new String[getInt("itemLimit")];
		for (int i = 0; i < menu.length; i++)
			menu[i] = (String) call("getItemText", i);
		assertEquals("[New game, How to play, Options, About, Exit]", java.util.Arrays.toString(menu));
	}
}
