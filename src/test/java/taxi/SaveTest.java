/*
 * Checks saving by its effects on the main menu and on the restored campaign. With no save the
 * load and continue entries are missing. After a day is played they appear, and continuing
 * restores money, districts and the first car exactly.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import java.util.Arrays;
import org.junit.Test;

public class SaveTest {

	static boolean listed(Object label) {
		return Arrays.asList(game.getMenuContent((byte)0)).contains(label);
	}

	@Test
	public void withoutSavesThereIsNothingToLoad() throws Exception {
		start();
		toMainMenu();
		// Without saves the main menu has seven items.
		assertEquals(7, game.getMenuContent((byte)0).length);
		assertFalse(listed(game.loadCampaignLabel));
		assertFalse(listed(game.continueLabel));
	}

	@Test
	public void aDayIsSavedAndLoadedBack() throws Exception {
		newGame(2, false);
		// This buys district 1, sets things up at sub-state 1, then plays a day so that the state
		// is saved.
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		screen(3);
		sub(1);
		press(LEFT);
		press(FIRE);
		press(FIRE);
		screen(40);
		ReportTest.playDay();
		ReportTest.backToOffice(9);
		int money = game.funds;
		// Clones are kept so the comparison after the restart is not against the same arrays.
		boolean[] owned = (boolean[])game.districtOwned.clone();
		byte[] car = (byte[])game.getCarEntry(0).clone();
		assertEquals(1, game.currentDistrict);
		restart();
		toMainMenu();
		assertTrue(listed(game.loadCampaignLabel));
		assertTrue(listed(game.continueLabel));
		OptionsTest.pick(game.continueLabel);
		screen(40);
		sub(9);
		assertEquals(2, game.missionIndex);
		assertEquals(money, game.funds);
		assertTrue(Arrays.equals(owned, game.districtOwned));
		assertTrue(Arrays.equals(car, game.getCarEntry(0)));
		assertEquals(1, game.carsByIndex.size());
	}
}
