package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One menu line; visible decides whether it is drawn at all, which is how Continue hides.
 */
public final class MenuItem {

	public boolean visible = true;
	public String label = "";
	public int action;
	
	private final GameView owner;

	public MenuItem(GameView owner, String label, int action) {
		this.owner = owner;
		this.label = label;
		this.action = action;
	}
	
	public MenuItem(GameView owner, String label, int action, boolean visible) {
		this.owner = owner;
		this.label = label;
		this.action = action;
		this.visible = visible;
	}

	// Draw the menu item, centered on the screen
	public final void drawItem(Graphics g, int posY, String suffix) {

		if (visible) {
			owner.text.drawText(
					label + suffix,
					GameView.SCREEN_W / 2,
					posY,
					Graphics.TOP
							| Graphics.HCENTER);
		}
	}
}
