package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One occupied square of the board: a critter of kind 0..4, or glass (kind 5). GameView builds
 * each as an anonymous subclass in buildLevel().
 */
public abstract class Critter {
	public int gridX;
	public int gridY;
	public int drawX;
	public int drawY;
	public int targetX;
	public int targetY;
	public int kind;
	public int animTime;
	public int shakeTimer;
	public boolean dead;

	// Draws the cell and advances its slide, animation and shake by one frame
	public abstract void draw(Graphics g);

	// Starts the shake that ends in the cell bursting
	public abstract void startShake();
}
