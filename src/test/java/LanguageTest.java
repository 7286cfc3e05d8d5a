/*
 * On a first start, two Downs and Fire choose Spanish for the title and the main menu. The options
 * path (choices 5, 12, 0) then switches to English, and each string table (menu, UI, dialogue and
 * help) must read English while menu 2 stays open. After the right soft key and a restart, the
 * main menu is in English.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameTest {

	@Test
	public void theChoiceIsSavedAndOptionsLanguageSwitchesEveryText() throws Exception {
		start();
		waitState(50);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitFor("title", () -> getInt("state") == 91);
		assertEquals("Pulsa una tecla", get("currentTextValue"));
		key(FIRE);
		waitState(50);
		assertEquals("Nueva partida", call("getItemText", 0));
		choose(5);
		waitState(50);
		choose(12);
		waitState(50);
		choose(0);
		waitState(50);
		assertEquals(2, getInt("menuId"));
		assertEquals("Options", ((String[]) get("menuItems"))[getInt("headingId")]);
		assertEquals("Paused", ((String[]) get("uiStrings"))[0]);
		assertEquals("Welcome to the inn, traveller.", ((String[]) get("dialogueLines"))[8]);
		assertEquals(true, ((String[]) get("helpStrings"))[2].startsWith("Walk from room to room"));

		// The next start skips the language menu and speaks English
		key(SOFT_RIGHT);
		waitState(50);
		exitAndRestart();
		assertEquals("New game", call("getItemText", 0));
	}
}
