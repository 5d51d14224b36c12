package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short animation where a cell burst; it rises 2 px per draw and GameView removes it once done.
 */
public final class HitEffect {
	public int posX;
	public int posY;
	public boolean done;
	public int[] frameOrder;
	public int frame;
	
	private final GameView owner;

	public HitEffect(GameView owner, int x, int y) {
		this.owner = owner;
		
		done = false;
		frameOrder = new int[] { 3, 2, 0, 1, 2, 3 };
		frame = 0;

		posX = x;
		posY = y;
	}

	//Advance animation frame
	private void advanceFrame() {
		// frame is in hundredths: +50 per draw shows each frameOrder entry twice, and done is set
		// on reaching index 5, so index 5 is never drawn.
		frame += 50;

		if (frame / 100 == frameOrder.length - 1) done = true;
		posY -= 2;
	}

	public final void draw(Graphics g) {
		
		g.setClip(0, 0, GameView.SCREEN_W, GameView.SCREEN_H);
		g.setClip(owner.mapOffsetX + posX - 15, owner.mapOffsetY + posY - 15, 30, 30);
		// hitEffectImage is a strip of 30 px frames; the 30 x 30 clip around the centre shows the
		// frame frameOrder selects.
		g.drawImage(owner.hitEffectImage, owner.mapOffsetX + posX - 15 - frameOrder[frame / 100] * 30, owner.mapOffsetY + posY - 15, 0);
		g.setClip(0, 0, GameView.SCREEN_W, GameView.SCREEN_H);
		advanceFrame();
	}
}
