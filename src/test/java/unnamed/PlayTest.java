package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	private static final int[] ACTIONS = { 0, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN };

	// Plays moves written as the game's swipe directions: 1 left, 2 right, 3 up, 4 down
	private void play(GameView view, String moves) throws InterruptedException {
		for (int i = 0; i < moves.length(); i++) {
			Emulator.swipe(view, ACTIONS[moves.charAt(i) - '0']);
		}
		Thread.sleep(3 * view.FRAME_MILLIS);
	}

	private int critters(GameView view) {
		int count = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (view.cells[x][y] != null && view.cells[x][y].kind != 5) count++;
			}
		}
		return count;
	}

	private int kindAt(GameView view, int x, int y) {
		return view.cells[x][y] == null ? -1 : view.cells[x][y].kind;
	}

	@Test
	public void levelOneWonUnlocksAndSavesLevelTwo() throws Exception {
		GameView view = Emulator.start();
		// A new player: only level 1 open
		view.maxLevel = 0;
		Emulator.playLevel(view, 0);
		assertEquals(3, view.lives);
		assertEquals(3, critters(view));
		assertEquals(4, view.movesLeft);

		play(view, "1");
		assertEquals(1, view.phase);
		assertEquals(0, critters(view));
		assertEquals(3, view.movesLeft);

		Emulator.confirmBanner(view);
		Emulator.waitForScreen(view, 110);
		assertEquals(1, view.levelSelect);
		assertEquals(1, view.maxLevel);
		// The step a new start takes: the record store already holds the unlock
		SaveData saved = new SaveData();
		saved.load();
		assertEquals(1, saved.values[2]);
	}

	@Test
	public void lossCostsALifeAndReplaysUntilTheLastLifeEndsTheGame() throws Exception {
		GameView view = Emulator.start();
		Emulator.playLevel(view, 0);

		// Up bursts two of the three critters and leaves one of the kind alone
		play(view, "3");
		assertEquals(2, view.phase);
		assertEquals(1, critters(view));
		Emulator.confirmBanner(view);
		Emulator.waitForScreen(view, 2);
		assertEquals(2, view.lives);
		assertEquals(0, view.phase);
		assertEquals(3, critters(view));
		assertEquals(4, view.movesLeft);

		view.lives = 1;
		play(view, "3");
		Emulator.confirmBanner(view);
		Emulator.waitForScreen(view, 1);
		assertFalse(view.levelStarted);
		Thread.sleep(3 * view.FRAME_MILLIS);
		assertFalse(((MenuItem) view.menuItems.elementAt(0)).visible);
	}

	@Test
	public void lastLevelClearedShowsTheEndScreen() throws Exception {
		GameView view = Emulator.start();
		// As a saved game that has every level open
		view.maxLevel = 39;
		Emulator.playLevel(view, 39);
		assertEquals(10, view.movesLeft);

		play(view, "423123423");
		assertEquals(1, view.phase);
		Emulator.confirmBanner(view);
		Emulator.waitForScreen(view, 113);
		assertFalse(view.levelStarted);

		Emulator.press(view, Emulator.LEFT_SOFT);
		Emulator.waitForScreen(view, 1);
	}

	@Test
	public void pauseAndContinueReturnToTheBoardAsItWas() throws Exception {
		GameView view = Emulator.start();
		Emulator.playLevel(view, 0);
		Critter first = view.cells[6][3];
		assertNotNull(first);

		Emulator.press(view, Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(view, 1);
		assertEquals(0, view.menuIndex);
		Emulator.pressAction(view, Canvas.FIRE);
		Emulator.waitForScreen(view, 2);
		assertSame(first, view.cells[6][3]);

		view.hideNotify();
		assertEquals(1, view.screenId);
		assertEquals(0, view.menuIndex);
		Emulator.pressAction(view, Canvas.FIRE);
		Emulator.waitForScreen(view, 2);
		assertSame(first, view.cells[6][3]);
	}

	/**
	 * Rows 1, 3, 5 and 7 each hold two critters that can never touch, and row 8 two glass; the
	 * first column is wall, outside, wall, wall, wall. Code bytes: 1 wall, 2 glass.
	 */
	private static final String[] SLIDE_BOARD = {
			"xxxxxxxxxx",
			"x\1  q    x",
			"xxxxxxxxxx",
			"xx   q   x",
			"xxxxxxxxxx",
			"x\1w  e   x",
			"xxxxxxxxxx",
			"x\1e  w   x",
			"x\1\2    \2 x",
			"xxxxxxxxxx" };

	@Test
	public void cellsStopAtWallsOutsideAndCellsGlassNeverBurstsAndMovesRunOut() throws Exception {
		GameView view = Emulator.start();
		// Level 6 takes this board; it has 4 moves
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) view.levelData[5][x][y] = (byte) SLIDE_BOARD[y].charAt(x);
		}
		if (view.maxLevel < 5) view.maxLevel = 5;
		Emulator.playLevel(view, 5);

		play(view, "1");
		assertEquals(0, kindAt(view, 2, 1));
		assertEquals(0, kindAt(view, 2, 3));
		assertEquals(2, kindAt(view, 3, 5));
		assertEquals(5, kindAt(view, 2, 8));
		assertEquals(5, kindAt(view, 3, 8));
		assertEquals(0, view.phase);

		play(view, "212");
		assertEquals(6, critters(view));
		assertEquals(5, kindAt(view, 8, 8));
		assertEquals(5, kindAt(view, 7, 8));
		assertEquals(0, view.movesLeft);
		assertEquals(2, view.phase);
		Emulator.confirmBanner(view);
		Emulator.waitForScreen(view, 2);

		// A last move that slides nothing still ends the level
		play(view, "1111");
		assertEquals(0, view.movesLeft);
		assertEquals(2, view.phase);
	}
}
