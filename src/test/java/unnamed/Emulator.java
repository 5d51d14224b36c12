package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import Container.GameMIDlet;

/**
 * Starts the game once for the whole run, as a phone does: MicroEmulator with no display, the
 * large 240 x 320 device, the MIDlet loaded from the test class path. Keys go in through
 * keyPressed() and keyReleased() with the device's key codes.
 */
final class Emulator {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	private static GameView view = null;

	static synchronized GameView start() throws Exception {
		if (view == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--device",
					"org/microemu/device/large/device.xml", "Container.GameMIDlet" });
			for (int i = 0; i < 200 && view == null; i++) {
				Thread.sleep(50);
				if (GameMIDlet.getInstance() != null) {
					view = (GameView) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
				}
			}
			waitForScreen(view, 108);
		}
		return view;
	}

	// Presses a key and releases it once the game loop has had ticks to see it
	static void press(GameView view, int keyCode) throws InterruptedException {
		view.keyPressed(keyCode);
		Thread.sleep(3 * view.FRAME_MILLIS);
		view.keyReleased(keyCode);
		Thread.sleep(view.FRAME_MILLIS);
	}

	static void pressAction(GameView view, int gameAction) throws InterruptedException {
		press(view, view.getKeyCode(gameAction));
	}

	static void waitForScreen(GameView view, int screenId) throws InterruptedException {
		for (int i = 0; i < 600 && view.screenId != screenId; i++) Thread.sleep(50);
		if (view.screenId != screenId) {
			throw new AssertionError("screen " + view.screenId + ", expected " + screenId);
		}
	}

	// Back to the main menu from any screen the tests leave
	static void toMenu(GameView view) throws InterruptedException {
		if (view.screenId == 108) pressAction(view, Canvas.FIRE);
		if (view.screenId == 110 && view.levelStarted) {
			press(view, LEFT_SOFT);
			waitForScreen(view, 2);
		}
		if (view.screenId == 113) press(view, LEFT_SOFT);
		if (view.screenId != 1) press(view, RIGHT_SOFT);
		waitForScreen(view, 1);
	}

	// Moves the menu bar to item index and presses FIRE on it
	static void choose(GameView view, int index) throws InterruptedException {
		toMenu(view);
		while (view.menuIndex != index) pressAction(view, Canvas.DOWN);
		pressAction(view, Canvas.FIRE);
	}

	// New game, then level select down or up to the level, then the left soft key plays it
	static void playLevel(GameView view, int levelIndex) throws InterruptedException {
		choose(view, 1);
		waitForScreen(view, 110);
		while (view.levelSelect < levelIndex) pressAction(view, Canvas.DOWN);
		while (view.levelSelect > levelIndex) pressAction(view, Canvas.UP);
		press(view, LEFT_SOFT);
		waitForScreen(view, 2);
	}

	// FIRE, a direction, FIRE: one move; returns once the board has stood still for a while
	static void swipe(GameView view, int gameAction) throws InterruptedException {
		pressAction(view, Canvas.FIRE);
		pressAction(view, gameAction);
		pressAction(view, Canvas.FIRE);
		for (int still = 0; still < 3; ) {
			Thread.sleep(view.FRAME_MILLIS);
			still = view.anyMoving ? 0 : still + 1;
		}
	}

	// FIRE once the result banner has slid in
	static void confirmBanner(GameView view) throws InterruptedException {
		for (int i = 0; i < 200 && view.bannerY < 0; i++) Thread.sleep(20);
		pressAction(view, Canvas.FIRE);
	}

	private Emulator() {
	}
}
