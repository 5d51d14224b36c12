/*
 * Checks the state the first Emulator.start() leaves: screen 108, both images and the 10-px font
 * loaded, menu strings read, and the game thread running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void midletReachesTitleScreenWithLogoFontAndStrings() throws Exception {
		GameView view = Emulator.start();
		assertEquals(108, view.screenId);
		assertNotNull(view.logoImage);
		assertNotNull(view.splashImage);
		assertEquals(10, view.text.charWidth());
		assertEquals("Press FIRE", view.menuStrings[20]);
		assertTrue(view.gameThread.isAlive());
	}
}
