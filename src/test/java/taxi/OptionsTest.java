/*
 * Tests the main, options and pause menus. It checks that option toggles and the highest mission
 * reached outlast a restart, that pausing freezes the game clock, and that the info pages open and
 * close. The pick helper here is reused by SaveTest.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class OptionsTest {

	/** Goes to the top of the main menu, then down to the given label, and picks it. */
	static void pick(Object label) throws Exception {
		// Config entry 7 is the main menu's cursor index, so UP is pressed until the cursor
		// reaches item 0.
		while (game.getMenuConfig((byte)0)[7] > 0) {
			press(UP);
		}
		// Labels are compared by identity, so the label must be the very object the menu holds; if
		// it is absent this loop never ends.
		while (game.getMenuContent((byte)0)[game.getMenuConfig((byte)0)[7]] != label) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void togglesComeBackAfterARestart() throws Exception {
		start();
		toMainMenu();
		press(PAUSE);
		assertEquals(4, game.menuState);
		pick(game.optionsLabel);
		assertEquals(2, game.menuState);
		assertSame(game.textMainMenu, game.optionsItems[1]);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The fourth options item, after three DOWN presses, is the sound toggle.
		assertFalse(game.soundEnabled);
		assertEquals(3, game.optionsConfig[7]);
		// Set directly so the restart below can show it was stored along with the toggles.
		game.maxReached = 3;
		press(UP);
		press(UP);
		press(FIRE);
		ticks(3);
		assertFalse(game.optionsShown);
		// Leaving the options releases their config array.
		assertNull(game.optionsConfig);
		restart();
		assertFalse(game.musicEnabled);
		assertFalse(game.soundEnabled);
		assertEquals(3, game.maxReached);
	}

	@Test
	public void pauseMenuLeadsToTheMainMenuWithTheClockStopped() throws Exception {
		start();
		toMainMenu();
		game.maxReached = 1;
		pick(game.newGameLabel);
		press(FIRE);
		screen(40);
		press(PAUSE);
		assertEquals(2, game.menuState);
		long clock = game.elapsedTime;
		Thread.sleep(500);
		// During a 500 ms sleep the clock advances less than 100 ms, so it is stopped while the
		// pause menu shows.
		assertTrue(game.elapsedTime - clock < 100);
		press(DOWN);
		press(FIRE);
		screen(24);
		assertEquals(4, game.menuState);
	}

	@Test
	public void infoPages() throws Exception {
		start();
		toMainMenu();
		pick(game.difficultyLabel);
		assertEquals(23, game.subState);
		assertEquals(2, game.inputState);
		press(FIRE);
		assertEquals(0, game.subState);
		game.maxReached = 2;
		pick(game.historyLabel);
		assertEquals(18, game.subState);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		// After three RIGHT presses the selection is 2, no higher than maxReached.
		assertEquals(new Integer(2), new Integer(((Integer)game.selectedMission).intValue()));
		press(FIRE);
		assertEquals(0, game.subState);
		pick(game.aboutLabel);
		assertEquals(27, game.subState);
		press(FIRE);
		assertEquals(0, game.subState);
	}
}
