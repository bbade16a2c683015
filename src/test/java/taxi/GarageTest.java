/*
 * Exercises the garage. toGarage opens district 1 in a game that has left the tutorial, and buyCar
 * goes from the car list to a confirmed purchase. One test buys a car, edits the new car and sells
 * it, checking the funds after each step. The other test checks that a purchase the funds cannot
 * cover is refused.
 */
package taxi;

import static org.junit.Assert.*;
import static taxi.GameDriver.*;

import org.junit.Test;

public class GarageTest {

	/** A new game after the tutorial: every district owned, 5000 in money, one car; into district 1's garage. */
	static void toGarage() throws Exception {
		newGame(1, true);
		press(FIRE);
		press(FIRE);
		screen(3);
		sub(1);
	}

	/** From the car list, through the new-car icon, confirms the purchase of a model. */
	static void buyCar(int model) throws Exception {
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(7, game.subState);
		// Each RIGHT moves one model along, so the model argument equals the number of presses.
		for (int i = 0; i < model; i++) {
			press(RIGHT);
		}
		press(DOWN);
		press(FIRE);
	}

	@Test
	public void buyChangeAndSellCars() throws Exception {
		toGarage();
		press(FIRE);
		assertEquals(4, game.subState);
		press(RIGHT);
		press(FIRE);
		sub(1);
		buyCar(2);
		sub(1);
		assertEquals(2, game.carsByIndex.size());
		// Starting from 5000, model 2 costs 200 here.
		assertEquals(4800, game.funds);
		assertEquals(2, game.getCarEntry(1)[0]);

		press(FIRE);
		assertEquals(2, game.subState);
		byte[] car = game.getCarEntry(game.activeCars[game.selectedIndex]);
		press(RIGHT);
		assertEquals(1, car[2]);
		byte font = (byte)game.getMenuConfig((byte)1)[12];
		String route = (String)game.getMenuContent((byte)1)[2];
		assertArrayEquals(new String[] {route}, game.wrapText(route, font));
		String help = game.textHelpIntro;
		// Joining a string to itself measures exactly one unit more than twice its width.
		assertEquals(2 * game.renderer.measureText(help, font) + 1, game.renderer.measureText(help + help, font));
		int[] first = BattleTables.unpackPoint(game.routeTable[12 * 1 + 1]);
		until(new Check() { boolean ok() { return game.cameraReady; } });
		// The camera centres on the route's first point, half of 176 being 88, and is clamped to
		// the map. A point at x 50 gives 50 - 88 = -38, which clamps to 0.
		assertEquals(Math.max(0, Math.min(game.renderer.mapWidth - 176, first[0] - 88)), game.cameraX / 1000);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		assertEquals(1, car[1]);
		press(UP);
		press(FIRE);
		assertEquals(22, game.subState);
		until(new Check() { boolean ok() { return game.previewPoint == 2; } });
		press(FIRE);
		assertEquals(2, game.subState);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(6, game.subState);
		press(FIRE);
		sub(1);
		assertEquals(1, game.carsByIndex.size());
		// Selling returns 100, half of what the car cost.
		assertEquals(4900, game.funds);
		press(LEFT);
		press(LEFT);
		press(FIRE);
		press(FIRE);
		screen(40);
	}

	@Test
	public void aCarTooDearIsRefused() throws Exception {
		toGarage();
		// With only 100 left the purchase fails, so the game moves to sub-state 12 and the funds
		// stay unchanged.
		game.funds = 100;
		buyCar(2);
		sub(12);
		assertEquals(1, game.carsByIndex.size());
		assertEquals(100, game.funds);
		press(FIRE);
		assertEquals(7, game.subState);
	}
}
