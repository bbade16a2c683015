package taxi;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts TaxiMidlet the way the program starts, in MicroEmulator without a window, and drives its keys. */
class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_C = 55, GAME_D = 57, PAUSE = Canvas.KEY_NUM0;
	static final String[] STORES = {"TaxiTycoonOptions", "TaxiTycoonMission", "TaxiTycoonCompaign"};
	static TaxiMidlet midlet;
	static GameCanvas game;

	/** Starts the MIDlet once per run with empty stores; later calls start a fresh game on the same MIDlet. */
	static GameCanvas start() throws Exception {
		// Each start begins with no saved data; deleting a store that does not exist throws, which
		// is ignored.
		for (int i = 0; i < STORES.length; i++) {
			try {
				RecordStore.deleteRecordStore(STORES[i]);
			} catch (Exception e) {
			}
		}
		if (midlet == null) {
			// The system class loader makes the MIDlet's classes the test's own, so the casts to
			// TaxiMidlet and GameCanvas hold.
			Headless.main(new String[] {"--appclassloader", "system", "taxi.TaxiMidlet"});
			// Startup runs on its own threads, so this polls until the canvas is current.
			until(new Check() { boolean ok() {
				midlet = (TaxiMidlet)MIDletBridge.getCurrentMIDlet();
				return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
			} });
			game = (GameCanvas)Display.getDisplay(midlet).getCurrent();
		} else {
			restart();
		}
		return game;
	}

	/** Starts the game again on a new canvas, as the first startApp does. */
	static GameCanvas restart() throws Exception {
		java.lang.reflect.Field thread = GameCanvas.class.getDeclaredField("thread");
		thread.setAccessible(true);
		thread.set(game, null);
		game = new GameCanvas(midlet);
		game.startGameThread();
		Display.getDisplay((MIDlet)midlet).setCurrent(game);
		return game;
	}

	static void press(int key) throws Exception {
		synchronized (game) {
			game.keyPressed(key);
		}
		// Waits until the game has taken the key, then lets two ticks pass.
		until(new Check() { boolean ok() { return game.pendingKey == 0; } });
		ticks(2);
	}

	static void ticks(int n) throws Exception {
		// A tick is taken as 60 ms, so ticks(10) sleeps 600 ms.
		Thread.sleep(n * 60);
	}

	static abstract class Check {
		abstract boolean ok();
	}

	static void until(Check c) throws Exception {
		// Fails after 60 s, polling every 10 ms; the AssertionError makes JUnit report a failure.
		long end = System.currentTimeMillis() + 60000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	static void sub(final int s) throws Exception {
		until(new Check() { boolean ok() { return game.subState == s; } });
	}

	static void screen(final int id) throws Exception {
		until(new Check() { boolean ok() { return game.screenId == id; } });
		ticks(2);
	}

	/**
	 * A game from the main menu up to the district carousel: Start goes on at mission maxReached,
	 * New begins the first mission; the tutorial runs while maxReached is 0.
	 */
	static void newGame(int maxReached, boolean fromFirstMission) throws Exception {
		start();
		toMainMenu();
		// Set once the main menu is up, before Start or New is chosen.
		game.maxReached = maxReached;
		if (fromFirstMission) {
			press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		screen(40);
		sub(9);
	}

	/** From the sound prompt through the splash to the main menu. */
	static void toMainMenu() throws Exception {
		screen(77);
		press(GAME_D);
		screen(24);
	}
}
