/*
 * Walks from the start prompt through the splash to the main menu. It checks the splash's minimum
 * time, the menu's first and last items, cursor movement, and that the clock stops while the
 * MIDlet is paused. It ends by choosing exit.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void promptSplashMenuAndExit() throws Exception {
		start();
		screen(77);
		// GAME_C on the prompt turns music on.
		press(GAME_C);
		assertTrue(game.musicEnabled);
		screen(1);
		long shown = System.currentTimeMillis();
		screen(24);
		// The splash stays for at least 2000 ms before the main menu appears.
		assertTrue(System.currentTimeMillis() - shown >= 2000);
		Object[] items = game.getMenuContent((byte)0);
		assertSame(game.startGameLabel, items[0]);
		assertSame(game.exitLabel, items[items.length - 1]);
		press(DOWN);
		press(DOWN);
		assertEquals(2, game.getMenuConfig((byte)0)[7]);
		press(UP);
		assertEquals(1, game.getMenuConfig((byte)0)[7]);
		midlet.pauseApp();
		long clock = game.elapsedTime;
		Thread.sleep(1000);
		// While paused the game clock does not move at all over one second.
		assertEquals(clock, game.elapsedTime);
		midlet.startApp();
		ticks(3);
		press(DOWN);
		assertTrue(game.elapsedTime - clock < 600);
		// One DOWN per item brings the cursor to the last entry, exit, which the FIRE below
		// chooses.
		for (int i = 0; i < items.length; i++) {
			press(DOWN);
		}
		game.keyPressed(FIRE);
		// Exit has happened once the emulator no longer holds a context for the MIDlet.
		until(new Check() { boolean ok() { return org.microemu.MIDletBridge.getMIDletContext(midlet) == null; } });
	}
}
