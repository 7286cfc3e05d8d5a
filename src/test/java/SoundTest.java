/*
 * Checks that the options menu's music entry shows the sound state: choice 15 stops the tune and
 * sets the volume to 0, and choice 16 starts it again. The off state must survive an exit and a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SoundTest extends GameTest {

	@Test
	public void theMusicEntryTogglesItsLabelAndTheTuneAndIsSaved() throws Exception {
		mainMenu();
		assertNotNull(get("GameCanvas.mimeType"));
		// resumeTrack reads 0 while the title tune plays and -1 once it has stopped, and every
		// wait in this test relies on that.
		waitFor("the title tune", () -> getInt("GameCanvas.resumeTrack") == 0);
		choose(5);
		waitState(50);
		choose(11);
		waitState(50);
		assertEquals("Music: on", call("getItemText", 0));
		choose(15);
		waitFor("the tune stopped", () -> getInt("GameCanvas.resumeTrack") == -1);
		assertEquals(0, getInt("volume"));
		assertEquals("Music: off", call("getItemText", 0));
		choose(16);
		waitFor("the tune started", () -> getInt("GameCanvas.resumeTrack") == 0);
		assertEquals("Music: on", call("getItemText", 0));
		choose(15);
		key(SOFT_RIGHT);
		waitState(50);
		key(SOFT_RIGHT);
		waitState(50);
		exitAndRestart();
		assertEquals(0, getInt("volume"));
		choose(5);
		waitState(50);
		choose(11);
		waitState(50);
		assertEquals("Music: off", call("getItemText", 0));
	}
}
