/*
 * Drives the game through the headless emulator from district 1's garage into a working day and
 * checks what happens while that day runs. toDay buys four cars of the first model for a fleet of
 * five, then leaves the garage. Both tests start from toDay and read fields of the shared static
 * canvas directly. The game thread advances on its own, so most checks poll with until instead of
 * asserting at once.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class DayTest {

	/** From the garage, with a fleet of five, to the working day. */
	static void toDay() throws Exception {
		GarageTest.toGarage();
		for (int i = 0; i < 4; i++) {
			GarageTest.buyCar(0);
			sub(1);
		}
		assertEquals(5, game.carsByIndex.size());
		// LEFT is pressed until entry 7 of menu config 0 reaches zero, whatever value it started
		// from.
		while (game.getMenuConfig((byte)0)[7] > 0) {
			press(LEFT);
		}
		press(FIRE);
		press(FIRE);
		screen(40);
		press(GAME_D);
		until(new Check() { boolean ok() { return game.getMenuConfig((byte)0)[16] == 2; } });
		press(FIRE);
		screen(4);
	}

	@Test
	public void taxisCarryPassengers() throws Exception {
		toDay();
		assertEquals(45, game.pedestrians.length / 17);
		assertEquals(12, game.vehicleCount);
		until(new Check() { boolean ok() { return game.hudSlideDone; } });
		assertEquals(0, game.hudBottomLeftX);
		// Vehicle records are 19 ints wide, and movement counts if either of the first two values
		// of any record changed.
		int[] cars = (int[])game.vehicles.clone();
		ticks(10);
		boolean moved = false;
		for (int i = 0; i < cars.length; i += 19) {
			moved |= cars[i] != game.vehicles[i] || cars[i + 1] != game.vehicles[i + 1];
		}
		assertTrue(moved);
		until(new Check() { boolean ok() {
			for (int i = 0; i < game.vehicles.length; i += 19) {
				if (game.vehicles[i + 12] == 3) {
					return true;
				}
			}
			return false;
		} });
		until(new Check() { boolean ok() { return game.firstKindCount + game.secondKindCount + game.thirdKindCount > 0; } });
		assertTrue(game.score > 0 || game.dayIncome <= 0);
		press(RIGHT);
		// The camera fields hold thousandths, so RIGHT must clamp the camera to the last 176-wide
		// view, mapWidth minus 176.
		assertEquals(game.renderer.mapWidth - 176, game.cameraX / 1000);
		press(DOWN);
		assertEquals(game.renderer.mapHeight - 204, game.cameraY / 1000);
		press(UP);
		assertEquals(0, game.cameraY);
		press(GAME_D);
		until(new Check() { boolean ok() { return game.hudSlideDone; } });
		assertTrue(game.hudBottomLeftX < 0);
	}

	@Test
	public void theDayEndsAt120Seconds() throws Exception {
		toDay();
		press(FIRE);
		assertEquals(4, game.screenId);
		// Backdating the start leaves 500 ms of the 120 s, and three ticks are only 180 ms, so the
		// day must not end yet.
		game.dayStart = (int)game.elapsedTime - 119500;
		ticks(3);
		assertFalse(game.timedOut);
		until(new Check() { boolean ok() { return game.timedOut; } });
		assertEquals(2, game.inputState);
		int[] cars = (int[])game.vehicles.clone();
		ticks(5);
		// Once the day has timed out, the vehicle array must stay frozen.
		assertArrayEquals(cars, game.vehicles);
		press(FIRE);
		screen(88);
	}
}
