/*
 * Runs last in the suite because choosing Quit ends the MIDlet. It checks that quitting writes
 * progress the record store lacked, clears the game thread and leaves the emulator on another
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Container.GameMIDlet;

public class QuitTest {

	@Test
	public void quitStoresProgressStopsTheGameAndEndsTheMidlet() throws Exception {
		GameView view = Emulator.start();
		// Progress not yet in the record store
		view.save.values[2] = 3;
		Emulator.choose(view, 4);
		Emulator.waitForScreen(view, 100);
		assertNull(view.gameThread);

		// A fresh SaveData reads the record back, as a new start would.
		SaveData saved = new SaveData();
		saved.load();
		assertEquals(3, saved.values[2]);
		assertNotSame(GameMIDlet.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
