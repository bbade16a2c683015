/*
 * Drives the game lifecycle: the first start creates the canvas and its thread; a pause hides it
 * and stamps the time; later starts credit the pause length.
 */
package taxi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TaxiMidlet extends MIDlet {
	
	private GameCanvas 		canvas;
	private long			pausedAt;
	
	protected final void startApp() throws MIDletStateChangeException {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			canvas.startGameThread();
		} else {
			// A zero stamp means no pause was recorded, so nothing is credited.
			if (pausedAt == 0) {
				pausedAt = System.currentTimeMillis();
			}
			// Paused at 1000 and resumed at 4000: credits 3000 ms.
			canvas.addPausedTime(System.currentTimeMillis() - pausedAt);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected final synchronized void pauseApp() {
		canvas.hideNotify();
		pausedAt = System.currentTimeMillis();
	}
	
	protected final synchronized void destroyApp(boolean unconditional)	throws MIDletStateChangeException {
		System.gc();
		try {
			Thread.sleep(800);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		notifyDestroyed();
	}

}
