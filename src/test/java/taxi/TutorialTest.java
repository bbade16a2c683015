/*
 * Plays the tutorial of mission 0. Each move outside the current step is refused with a hint,
 * dismissed by the hint helper. The steps go through buying, the office and a full day, and end at
 * the main menu. The tutorial step then becomes -1, and at least mission 1 is recorded as reached,
 * even after a restart.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class TutorialTest {

	/** Dismisses the hint of a forbidden move and checks the step it stands at. */
	static void hint(int step) throws Exception {
		// Sub-state 111 is where the tutorial shows a hint, and it waits for FIRE with input state
		// 2.
		sub(111);
		assertEquals(step, game.tutorialStep);
		assertEquals(2, game.inputState);
		press(FIRE);
	}

	@Test
	public void aForbiddenMoveIsRefusedWithAHint() throws Exception {
		newGame(0, false);
		assertEquals(0, game.tutorialStep);
		press(FIRE);
		press(FIRE);
		// Buying district 0 at step 0 is refused, and the player stays in the office at sub-state
		// 9.
		hint(0);
		assertEquals(40, game.screenId);
		assertEquals(9, game.subState);
	}

	@Test
	public void theStepsLeadToTheMainMenu() throws Exception {
		newGame(0, false);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		screen(3);
		assertEquals(1, game.tutorialStep);
		press(RIGHT);
		press(FIRE);
		hint(2);
		sub(2);
		press(RIGHT);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		hint(3);
		sub(1);
		press(RIGHT);
		press(FIRE);
		assertEquals(7, game.subState);
		press(DOWN);
		press(FIRE);
		hint(4);
		sub(1);
		// Config entry 7 is moved back to 0 with LEFT before the choice is confirmed.
		while (game.getMenuConfig((byte)0)[7] > 0) {
			press(LEFT);
		}
		press(FIRE);
		press(FIRE);
		screen(40);
		assertEquals(5, game.tutorialStep);
		ReportTest.officeMenu(0);
		screen(4);
		hint(6);
		ReportTest.playDayEnd();
		// The day's end moves the tutorial from step 6 to step 7.
		assertEquals(7, game.tutorialStep);
		press(FIRE);
		screen(40);
		hint(8);
		sub(9);
		ReportTest.officeMenu(4);
		hint(9);
		screen(24);
		// Office item 4 ends the tutorial; step -1 marks it finished.
		assertEquals(-1, game.tutorialStep);
		assertTrue(game.maxReached >= 1);
		restart();
		assertTrue(game.maxReached >= 1);
	}
}
