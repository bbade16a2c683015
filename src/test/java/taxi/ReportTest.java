/*
 * Plays whole days and checks the report that follows. It checks the money booked from the stored
 * day results, what the report's selectors start on, and mission progress after a met or missed
 * goal. Its helpers open office menu items, shorten a day to its end and return to the office.
 * SaveTest and TutorialTest reuse these helpers.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class ReportTest {

	/** From the office, through the office menu's item at index item. */
	static void officeMenu(int item) throws Exception {
		press(GAME_D);
		// The office menu is usable only once its config entry 16 reads 2.
		until(new Check() { boolean ok() { return game.getMenuConfig((byte)0)[16] == 2; } });
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Plays a day from the office to its report, skipping to its last second. */
	static void playDay() throws Exception {
		officeMenu(0);
		screen(4);
		playDayEnd();
	}

	/** FIRE on the report, then the office's sub-state once it has settled. */
	static void backToOffice(int s) throws Exception {
		press(FIRE);
		screen(40);
		sub(s);
	}

	static void playDayEnd() throws Exception {
		// Backdating the day's start makes 119,900 ms seem already spent, so the day times out
		// almost at once.
		game.dayStart = (int)game.elapsedTime - 119900;
		// Input state 2 is the state in which the tests dismiss hints with FIRE.
		until(new Check() { boolean ok() { return game.timedOut && game.inputState == 2; } });
		press(FIRE);
		screen(88);
	}

	@Test
	public void theReportShowsTheDayJustPlayed() throws Exception {
		newGame(1, false);
		int money = game.funds;
		playDay();
		int net = 0;
		// The key packs district, day and car: district 1, day 0, car 3 gives 65536 | 0 | 3 =
		// 65539.
		short[] car = (short[])game.dayResults.get(new Integer(game.currentDistrict << 16 | game.dayIndex << 4 | game.activeCars[0]));
		// Entry 6 of the car's record is its net takings for the day.
		net += car[6];
		assertEquals(money + net, game.funds);
		// The district and day selectors stand one past the current district and day.
		assertEquals(game.currentDistrict + 1, game.getMenuConfig((byte)0)[7]);
		assertEquals(game.dayIndex + 1, game.getMenuConfig((byte)1)[7]);
		// With both ranges narrowed to the current district and day, the computed stats match the
		// single car's record.
		short[] shown = game.computeStats(game.dayResults, game.currentDistrict, game.currentDistrict, game.dayIndex, game.dayIndex, 0, 0);
		assertEquals(car[0], shown[0]);
		assertEquals(car[4], shown[4]);
		press(DOWN);
		press(DOWN);
		assertEquals(2, game.listCursor);
		press(RIGHT);
		assertEquals(1, game.getMenuConfig((byte)2)[7]);
		press(GAME_D);
		assertEquals(14, game.subState);
		press(GAME_D);
		assertEquals(13, game.subState);
		press(FIRE);
		screen(40);
	}

	@Test
	public void aMetGoalAdvancesTheMission() throws Exception {
		newGame(1, false);
		playDay();
		backToOffice(17);
		assertEquals(2, game.missionState);
		press(FIRE);
		assertEquals(18, game.subState);
		press(FIRE);
		assertEquals(2, game.missionIndex);
		assertEquals(2, game.maxReached);
		assertEquals(16, game.subState);
		// The next mission starts again from 400 in funds.
		assertEquals(400, game.funds);
	}

	@Test
	public void aMissedGoalKeepsTheMissionAndARestartResetsIt() throws Exception {
		newGame(2, false);
		playDay();
		backToOffice(9);
		assertEquals(1, game.missionState);
		// A missed goal keeps the mission index but moves on to the next day.
		assertEquals(2, game.missionIndex);
		assertEquals(1, game.dayIndex);
		assertTrue(game.funds != 400);
		// Office item 3 asks to restart the mission, and FIRE confirms it.
		officeMenu(3);
		assertEquals(26, game.subState);
		press(FIRE);
		assertEquals(16, game.subState);
		assertEquals(400, game.funds);
		assertEquals(0, game.dayIndex);
	}
}
