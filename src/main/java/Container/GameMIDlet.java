package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

/**
 * The MIDlet the phone starts; it owns the one GameView and hands it the display.
 */
public final class GameMIDlet extends MIDlet {

	private static GameMIDlet instance = null;

	private GameView view = null;

	public GameMIDlet() {
		instance = this;
	}

	public static GameMIDlet getInstance() {
		return instance;
	}

	// Called on start and on every resume; start() replaces the game thread of an earlier call.
	protected void startApp() {
		if (view == null) {
			view = new GameView(this);
		}
		view.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void setDisplayable(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	// Ends the MIDlet as MIDP expects: clean up, then tell the phone it is destroyed
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
