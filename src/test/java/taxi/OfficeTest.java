/*
 * Tests the district office's purchases through GameDriver's shared game and key presses. Buying
 * is checked on both sides: enough money, and too little. The second test then goes through the
 * office menu to the mission picker.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class OfficeTest {

	/** Starts the third mission: districts 1 to 3 owned, 400 in money, the carousel at district 0. */
	static void startThirdMission() throws Exception {
		newGame(2, false);
		assertEquals(2, game.missionIndex);
		assertEquals(400, game.funds);
	}

	@Test
	public void buyingADistrictOpensItsGarage() throws Exception {
		startThirdMission();
		assertFalse(game.districtOwned[0]);
		press(FIRE);
		assertEquals(11, game.subState);
		press(FIRE);
		screen(3);
		assertTrue(game.districtOwned[0]);
		// All 400 of the starting funds go, so district 0 costs exactly 400.
		assertEquals(0, game.funds);
		assertEquals(0, game.currentDistrict);
	}

	@Test
	public void aDistrictTooDearIsRefused() throws Exception {
		startThirdMission();
		// LEFT from the carousel's start at district 0 wraps round to district 4.
		press(LEFT);
		assertEquals(4, game.carouselDistrict);
		press(FIRE);
		press(FIRE);
		// Sub-state 12 is reached with funds and ownership unchanged, unlike the 11 seen before a
		// successful purchase.
		assertEquals(12, game.subState);
		assertEquals(400, game.funds);
		assertFalse(game.districtOwned[4]);
		press(FIRE);
		assertEquals(9, game.subState);
		press(GAME_D);
		// Waits for the office menu to finish settling, as ReportTest.officeMenu also does.
		until(new Check() { boolean ok() { return game.getMenuConfig((byte)0)[16] == 2; } });
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(16, game.subState);
		press(RIGHT);
		assertEquals(3, ((Integer)game.selectedMission).intValue());
		press(FIRE);
		assertEquals(8, game.subState);
	}
}
