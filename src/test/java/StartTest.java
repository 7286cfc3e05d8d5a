/*
 * Follows a first start from the two-row language menu (menu 8), through the splashes (state 90,
 * splashIndex 0 then 1), the title prompt (state 91) and the loading line (state 92). It ends at
 * the main menu's five entries in English.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void firstStartAsksTheLanguageThenShowsSplashesTitleAndMainMenu() throws Exception {
		start();
		waitState(50);
		assertEquals(8, getInt("menuId"));
		assertEquals("[English, Espa\u00f1ol]", Arrays.toString(new Object[] { call("getItemText", 0), call("getItemText", 1) }));
		assertEquals(2, getInt("rowCount"));
		key(DOWN);
		key(FIRE);
		waitFor("first splash", () -> getInt("state") == 90);
		waitFor("second splash", () -> getInt("state") == 90 && getInt("splashIndex") == 1);
		waitFor("title", () -> getInt("state") == 91);
		assertEquals("Press a key", get("currentTextValue"));
		// The key is pressed only once blinkTimer falls below 4, which checks that the title takes
		// a key while its prompt line is hidden.
		waitFor("the blinking line off", () -> getInt("blinkTimer") < 4);
		key(FIRE);
		waitFor("loading line", () -> getInt("state") == 92 && "Loading...".equals(get("currentTextValue")));
		waitState(50);
		assertEquals(0, getInt("menuId"));
		String[] menu = new String[getInt("rowCount")];
		for (int i = 0; i < menu.length; i++)
			menu[i] = (String) call("getItemText", i);
		assertEquals("[New game, How to play, Options, About, Exit]", Arrays.toString(menu));
	}
}
