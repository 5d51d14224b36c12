/*
 * Checks PakReader against the game's own resource pack. It confirms that skip() passes whole
 * blocks exactly as readBlock() does, and that the three blocks after the first 45 decode as 30 x
 * 30 images.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PakReaderTest {

	@Test
	public void skippingAKindLandsOnTheNextAndTheLastBlocksAreGlassAndWalls() throws Exception {
		GameView view = Emulator.start();
		PakReader pak = new PakReader();

		pak.open(view.resPakPath, view.pakKey);
		for (int i = 0; i < 9; i++) pak.readBlock();
		byte[] firstOfKind1 = pak.readBlock();
		pak.close();

		pak.open(view.resPakPath, view.pakKey);
		// Skipping nine blocks must land on the block read tenth above, which holds only if skip()
		// consumes each length prefix as well as its bytes.
		pak.skip(9);
		assertArrayEquals(firstOfKind1, pak.readBlock());
		pak.skip(35);
		for (int i = 0; i < 3; i++) {
			byte[] block = pak.readBlock();
			Image image = Image.createImage(block, 0, block.length);
			assertEquals(30, image.getWidth());
			assertEquals(30, image.getHeight());
		}
		pak.close();
	}
}
