/*
 * Drives the two text screens reached from the menu, and calls wrapText() directly. open() picks a
 * menu item, waits for its screen and checks the first wrapped help line. back() returns to the
 * menu with the right soft key, which the next test relies on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextTest {

	// Opens a help screen from the menu and checks its first wrapped line
	private GameView open(int menuIndex, int screenId, String firstLine) throws Exception {
		GameView view = Emulator.start();
		Emulator.choose(view, menuIndex);
		Emulator.waitForScreen(view, screenId);
		assertEquals(firstLine, new String(view.helpLines[0]));
		Thread.sleep(3 * view.FRAME_MILLIS);
		return view;
	}

	private void back(GameView view) throws Exception {
		Emulator.press(view, Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(view, 1);
	}

	@Test
	public void rulesScrollWhileDownIsHeldAndReturnToMenu() throws Exception {
		GameView view = open(2, 103, "Clear every critter");
		assertEquals(0, view.helpMode);
		assertTrue(view.canScrollDown);

		int down = view.getKeyCode(Canvas.DOWN);
		view.keyPressed(down);
		// Down is held rather than pressed so the game loop keeps scrolling on each tick. The wait
		// ends once scrolling down stops, bounded at 200 x 20 ms.
		for (int i = 0; i < 200 && view.canScrollDown; i++) Thread.sleep(20);
		view.keyReleased(down);
		assertFalse(view.canScrollDown);
		assertTrue(view.canScrollUp);
		assertTrue(view.textScroll + view.textScrollMax >= view.helpLines.length);
		back(view);
	}

	@Test
	public void aboutIsCentredAndFitsWithoutScrolling() throws Exception {
		GameView view = open(3, 104, "Slide Puzzle");
		assertEquals(1, view.helpMode);
		assertEquals("Version 1.0.0", new String(view.helpLines[2]));
		assertFalse(view.canScrollDown);
		back(view);
	}

	@Test
	public void wrapTextKeepsLinesWithinWidthAndBreaksAtNewline() throws Exception {
		TextRenderer text = Emulator.start().text;
		// Width 100 with 10-px cells allows 10 characters a line. In "one two three…" the last
		// space within 10 is at index 7, giving "one two". "three four" breaks at the space at
		// index 10. "five six" fits, and '\n' starts "seven".
		byte[][] lines = text.wrapText("one two three four five six\nseven", 100);
		assertEquals("one two", new String(lines[0]));
		assertEquals("three four", new String(lines[1]));
		assertEquals("five six", new String(lines[2]));
		assertEquals("seven", new String(lines[3]));
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i].length * text.charWidth() <= 100);
		}
	}
}
