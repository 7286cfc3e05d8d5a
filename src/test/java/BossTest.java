import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest extends GameTest {

	/** From a dungeon's entry room, given a key: through the locked door into the boss room. */
	static void toBossRoom(int tab) throws Exception {
		skipTalk();
		waitState(0);
		((int[]) get("keys"))[tab] = 1;
		walk(UP, 3);
		walk(LEFT, 2);
		push(LEFT);
		leave(LEFT);
		step(LEFT);
	}

	/** Hits the boss, held in front of the hero, until it is beaten; the hero is made invincible. */
	static void beatBoss() throws Exception {
		set("cheatsOn", true);
		set("cheatValues", new int[] { 0, 0, 0, 1 });
		// Up to 40 hits, stopping once bossBeaten is set; the assert after the loop reports a boss
		// that outlasts them.
		for (int i = 0; i < 40 && !flag("bossBeaten"); i++) {
			// The boss moves between hits, so it is placed again each round, one tile left of the
			// hero, who faces left after toBossRoom's last step.
			setRoom("bossX", room("heroX") - 1);
			setRoom("bossY", room("heroY"));
			key(FIRE);
		}
		assertTrue(flag("bossBeaten"));
	}

	static boolean flag(String name) throws Exception {
		return (Boolean) getStatic("GameSystem", name);
	}

	@Test
	public void bossesFightWithTheirTuneGiveTheirItemAndOpenTheNextEntrance() throws Exception {
		mainMenu();
		cheat(1, 0);
		toBossRoom(0);
		assertEquals(3, getInt("roomId"));
		assertTrue(flag("bossActive"));
		assertTrue(flag("tuneChanged"));
		waitFor("the fight", () -> flag("bossAwake"));
		// Track 5 is the boss tune; track 6 follows the boss's defeat.
		waitFor("the boss tune", () -> getInt("GameCanvas.currentTrack") == 5);
		// Both values are taken before the waits so the boss's move and hit can be told from them.
		final int bossX = room("bossX"), hp = getInt("hp");
		waitFor("the boss to come", () -> room("bossX") != bossX);
		waitFor("the boss to hurt", () -> getInt("hp") < hp);
		beatBoss();
		assertTrue((Boolean) call("hasDungeonFlag", 2));
		assertEquals(1, getInt("progress"));
		assertEquals(6, getInt("GameCanvas.currentTrack"));
		walk(LEFT, 4);
		walk(UP, 1);
		step(UP);
		// Room 86 is the overworld room outside this dungeon.
		waitFor("the overworld", () -> getInt("roomId") == 86);
		skipTalk();
		waitState(0);
		assertFalse(flag("bossActive"));
		leave(LEFT);
		walk(LEFT, 3);
		step(UP);
		push(UP);
		// With progress 1 the next entrance lets the hero in.
		waitFor("dungeon 1", () -> getInt("currentLevel") == 1);

		// after the last dungeon the credits roll, then the main menu
		skipTalk();
		waitState(0);
		// Back to the main menu, so the cheat can start the last dungeon.
		key(SOFT_RIGHT);
		waitState(10);
		choose(10);
		waitState(50);
		cheat(1, 3);
		toBossRoom(3);
		assertEquals(67, getInt("roomId"));
		beatBoss();
		assertTrue((Boolean) call("hasDungeonFlag", 2));
		assertEquals(4, getInt("progress"));
		walk(LEFT, 4);
		walk(UP, 1);
		step(UP);
		// State 61 is the credits; SOFT_RIGHT ends them on the main menu.
		waitState(61);
		key(SOFT_RIGHT);
		waitState(50);
		assertEquals(0, getInt("menuId"));
	}
}
