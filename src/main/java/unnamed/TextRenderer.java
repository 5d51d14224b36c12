package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font text: the font is a strip of square glyph cells for the characters 32 to 126 in
 * order, each cell as wide as the strip is high.
 */
public final class TextRenderer {

	static final int FIRST_CHAR = 32;
	static final int LAST_CHAR = 126;

	private static Graphics target = null;

	private Image font = null;
	private int cell = 1;

	// Loads the font strip; name is looked up relative to this class
	public void loadFont(String name) throws IOException {
		font = Image.createImage(getClass().getResourceAsStream(name));
		cell = font.getHeight();
	}

	// Sets the graphics every draw goes to
	public static void setGraphics(Graphics g) {
		target = g;
	}

	// Width of a glyph cell, which is also the row height
	public int charWidth() {
		return cell;
	}

	// Draws one line; anchor HCENTER centres it on x, BASELINE puts the bottom of the cells on y
	public void drawText(String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) x -= s.length() * cell / 2;
		if ((anchor & Graphics.BASELINE) != 0) y -= cell;
		for (int i = 0; i < s.length(); i++) {
			drawChar(s.charAt(i), x + i * cell, y);
		}
	}

	private void drawChar(int c, int x, int y) {
		if (c > FIRST_CHAR && c <= LAST_CHAR) {
			target.drawRegion(font, (c - FIRST_CHAR) * cell, 0, cell, cell, Sprite.TRANS_NONE, x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Splits text at '\n' and wraps each part at spaces so no line is wider than width px; a word
	 * longer than a line is cut. One byte a character.
	 */
	public byte[][] wrapText(String text, int width) {
		int max = Math.max(1, width / cell);
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String part = text.substring(start, end);
			// Wrap the part at the last space that keeps the line within max characters
			while (part.length() > max) {
				int cut = part.lastIndexOf(' ', max);
				if (cut <= 0) {
					lines.addElement(part.substring(0, max));
					part = part.substring(max);
				} else {
					lines.addElement(part.substring(0, cut));
					part = part.substring(cut + 1);
				}
			}
			lines.addElement(part);
			start = end + 1;
		}
		byte[][] result = new byte[lines.size()][];
		for (int i = 0; i < result.length; i++) {
			String line = (String) lines.elementAt(i);
			result[i] = new byte[line.length()];
			for (int j = 0; j < line.length(); j++) {
				result[i][j] = (byte) line.charAt(j);
			}
		}
		return result;
	}

	/**
	 * Draws lines one row apart from y + scrollY, with their left edge at x (align 0) or centred
	 * on x (align 1); with clip, only rows within y .. y + height show.
	 */
	public void drawTextBlock(byte[][] lines, int x, int y, int height, int scrollY, int align, boolean clip) {
		if (clip) target.setClip(0, y, GameView.SCREEN_W, height);
		for (int i = 0; i < lines.length; i++) {
			int rowY = y + scrollY + i * cell;
			int rowX = (align == 1) ? x - lines[i].length * cell / 2 : x;
			for (int j = 0; j < lines[i].length; j++) {
				drawChar(lines[i][j] & 0xff, rowX + j * cell, rowY);
			}
		}
	}

	// The stream loadStrings() reads its records from
	public static DataInputStream openUtf(InputStream is) {
		return new DataInputStream(is);
	}
}
