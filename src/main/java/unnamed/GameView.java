/*
 * Runs a ten-by-ten sliding puzzle. Critters slide in one direction until blocked, and adjacent
 * critters of the same kind are cleared. A game thread ticks about sixteen times a second. Each
 * tick reads the key flags that keyPressed and keyReleased set, updates the state for the current
 * screenId, and paints through paintAll into the GameCanvas buffer. Resources load in a fixed
 * order. The constructor reads logos, strings and all forty levels. Screen 109 loads interface
 * images and moves to 108. Screen 118 loads the current level's sprites and moves to 2. During
 * play, slideCells changes grid positions, each Critter glides there as it is drawn, and
 * updateCells starts the removals and decides win or loss once everything is still.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game, menu and rendering state lives in fields of this one canvas. The game thread and the
 * key callbacks communicate only through the boolean key flags, which the consumer clears after
 * acting.
 */
public final class GameView extends GameCanvas implements Runnable {

	static final int SCREEN_W = 240;
	static final int SCREEN_H = 320;
	/**
	 * A board is GRID_SIZE by GRID_SIZE cells in both cellTypes and cells, and every level file
	 * fills exactly this many bytes per row.
	 */
	static final int GRID_SIZE = 10;
	/**
	 * At 30 px per cell a full board is 300 px, wider than the 240 px screen, which is why play
	 * needs scrolling limits.
	 */
	static final int CELL_SIZE = 30;
	/**
	 * Cell positions are multiples of 30 and 30 is a multiple of 6, so a gliding critter lands
	 * exactly on its target; updateCells relies on exact equality to decide the board is still.
	 */
	static final int CELL_ANIM_SPEED = 6;
	static final int TYPE_COUNT = 5;
	/**
	 * Size of the particle ring buffer; spawning more particles than this overwrites the oldest
	 * slots.
	 */
	static final int MAX_PARTICLES = 100;

	/**
	 * The GameCanvas off-screen graphics; everything paints here and flushGraphics copies it to
	 * the display.
	 */
	public Graphics g = null;

	/**
	 * Paints one complete frame for the current screenId and pushes it to the display.
	 */
	private void flushFrame() {
		paintAll(g);
		flushGraphics();
	}

	// Variables
	private GameMIDlet midlet = null;
	public Thread gameThread = null;			// Game thread
	private boolean stopRequested = false;  // Indicates when stop is requested	
	/**
	 * Shared by every randomInt call, including those made inside Critter drawing and particle
	 * spawning.
	 */
	public static Random random = new Random(System.currentTimeMillis()); // Random number generator
	
	public SaveData save;
	
	
	public PakReader pak = new PakReader();
	/**
	 * Passed to every pak.open call, for both the interface and the sprite packs.
	 */
	public byte pakKey = 1;
	
	/**
	 * A new thread replaces gameThread, and run keeps looping only while its own thread equals
	 * gameThread, so calling start again makes the older loop exit at its next check.
	 */
	public final void start() {
		gameThread = new Thread(this);
		stopRequested = false;
		gameThread.start();
	}
	
	// Stops the game loop
	private void stop() {
		// Clearing gameThread also ends the loop on its next test; screen 100 has no case in run
		// or paintScreen, so nothing is updated or drawn after this.
		stopRequested = true;
		gameThread = null;
		setScreen(100);
	}

	/**
	 * Loads everything needed before the first tick in order: save data, two raw images, the logo
	 * from the interface pack, the font, strings, levels and then the menu. Any exception skips
	 * the rest and sends the loop to the loading screen.
	 */
	public GameView(GameMIDlet gmMidlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which is how every
		// key flag gets set.
		super(false);
		
		this.setFullScreenMode(true);
		g = getGraphics();

		midlet = gmMidlet;
		random.setSeed(System.currentTimeMillis());
		
		//Load save file
		save = new SaveData();
		save.load();
		// The highest unlocked level is kept in save slot 2, the same slot written when a win
		// unlocks a new level.
		maxLevel = save.values[2];
		
		InputStream is = null;
		DataInputStream dis = null;
		
		try {
			is = this.getClass().getResourceAsStream("disk.logo");
			dis = new DataInputStream(is);
			// readFully needs exactly 193 bytes; a shorter stream throws EOFException and falls
			// into the catch below.
			byte diskLogoData[] = new byte[193];
			dis.readFully(diskLogoData);
			diskLogo = Image.createImage(diskLogoData, 0, diskLogoData.length);
			dis.close();
			
			is = this.getClass().getResourceAsStream("int.logo");
			dis = new DataInputStream(is);
			byte splashData[] = new byte[20977];
			dis.readFully(splashData);
			splashImage = Image.createImage(splashData, 0, splashData.length);
			dis.close();
			
			// The first block of the interface pack is the title logo; loadInterfaceImages later
			// skips this block with skip(1).
			pak.open(INTERFACE_PAK, pakKey);
			
			buffer = pak.readBlock();
			logoImage = Image.createImage(buffer, 0, buffer.length); buffer = null;
			
			pak.close();
			
			text.loadFont("font1"); 
			loadStrings();
			loadLevels();
			
			// Set up initial menu items for the main menu
			// Actions: 6 continue, 0 new game, 1 rules, 4 about, 5 quit
			menuItems.addElement(new MenuItem(this, menuStrings[1], 6, false));
			// Index order matters: index 0 is Continue, which the menu navigation skips while no
			// level is running.
			menuItems.addElement(new MenuItem(this, menuStrings[2], 0));
			menuItems.addElement(new MenuItem(this, menuStrings[3], 1));
			menuItems.addElement(new MenuItem(this, menuStrings[6], 4));
			menuItems.addElement(new MenuItem(this, menuStrings[7], 5));
			
			// Screen 112 lasts one tick: run turns it into 109 and keyPressed ignores all but the
			// soft keys while it is current.
			setScreen(112);
			
		} catch (Exception e) {
			System.out.println("" + e);
			// Loading still moves on to the interface images even if strings or levels failed.
			setScreen(109);
		}
		
		// Makes this canvas the current displayable so its key events and painting start.
		GameMIDlet.getInstance().setDisplayable(this);
	}

	// Game loop run by the thread created in start()
	public final void run() {
		Thread currentThread = Thread.currentThread();

		// Exits when start has installed a different thread or stop was requested.
		while ((currentThread == gameThread) && !stopRequested) {
			now = System.currentTimeMillis();
			// Fixed-step timing: FRAME_MILLIS is 1000 / 16 = 62 ms in long division, so a tick at
			// now = 1000 schedules the next one at 1062.
			if (now >= nextTick) {
				nextTick = now + FRAME_MILLIS;
				animTick++;
				
				switch(screenId) {
					case 109:
						// The loading screen is flushed before the blocking load so it stays
						// visible while images are read; loadInterfaceImages ends by switching to
						// 108.
						flushFrame();
						loadInterfaceImages();
					break;
					case 118:
						// Shows the disk icon during the blocking sprite load; loadSprites ends by
						// switching to 2.
						flushFrame();
						loadSprites();
					break;
					case 112:
						setScreen(109);
					break;
					case 1:
						if (downHeld) {  // Down key
							menuIndex++;
							downHeld = false;
							if (menuIndex == menuItems.size()) {
								// Wrapping past the last item lands on Continue only while a level
								// is running; with five items and no level, index 4 plus one
								// becomes 5 and wraps to 1.
								menuIndex = ((levelStarted) ? 0 : 1);
							}
						}
						if (upHeld) {  // Up key
							menuIndex--;
							upHeld = false;
							// Moving up onto the hidden Continue skips past it: index 1 becomes 0,
							// then -1, then wraps to the last item.
							if ((menuIndex == 0) && !levelStarted) {
								menuIndex--;
							}
							if (menuIndex < 0) {
								menuIndex = menuItems.size() - 1;
							}
						}
						// Each menu row is 12 px tall, matching the 144 + 12 * i rows in
						// paintScreen, which eases menuScrollY toward this value by 4 px per
						// frame.
						menuTargetY = menuIndex * 12;
						// If the FIRE button is pressed, activate the selected menu item
						if (fireHeld) {
							activateMenuItem();
							fireHeld = false;
						}
					break;
					// levelSelect stays in 0..maxLevel. rightSoftKeyPressed leaves only when no level
					// is running; leftSoftKeyPressed loads the chosen level, and loadLevel() then
					// switches to nextScreen.
					case 110:
						if (upHeld) {  // Up key
							if (levelSelect > 0) levelSelect--;
							upHeld = false;
						}
						if (downHeld) {  // Down key
							if (levelSelect < maxLevel) levelSelect++;
							downHeld = false;
						}
						if (rightSoftKeyPressed) {
							if (!levelStarted) {
								setScreen(1);
								rightSoftKeyPressed = false;
							}
						}
						if (leftSoftKeyPressed) {
							loadLevel(levelSelect);
							leftSoftKeyPressed = false;
						}
					break;
					case 2:
						// Removing dead critters and starting removals happen before any input is
						// read, so this tick's input sees the settled board.
						updateCells();				
						updateParticles();
						
						if (rightSoftKeyPressed) {
							// Returns to the menu with Continue selected; the board stays as it
							// is, so Continue resumes it.
							setScreen(1);
							menuIndex = 0;
							rightSoftKeyPressed = false;
						}
						if (leftSoftKeyPressed) {
							// While menuOpen is set, the next FIRE press only clears it in
							// keyPressed instead of reaching this loop.
							menuOpen = true;
							leftSoftKeyPressed = false;
						}
				
						// FIRE button is used to switch between levels and for swiping cells
						if (fireHeld) {
							// FIRE reacts to a win or loss only after the banner has slid fully
							// in: setPhase starts bannerY at -150 and painting adds 10 per frame,
							// so this takes 15 frames.
							if (phase != 0 && bannerY >= 0) {
								if (phase == 1) {
									// levelIndex 39 is the last of the 40 levels. Below it, the
									// next level is unlocked and saved if it is new, and
									// nextScreen 118 makes the level chosen in 110 go through
									// sprite loading.
									if (levelIndex < 39) {
										levelSelect = levelIndex + 1;
										if (levelSelect > maxLevel) { 
											maxLevel = (byte)levelSelect;
											save.values[2] = maxLevel;
											save.store();
										}
										nextScreen = 118;
										setScreen(110);
									} else {
										setScreen(113);
										levelStarted = false;
									}			
								} else {
									// After a loss with lives left, the same level is rebuilt;
									// loadLevel ends with setScreen(nextScreen), which replaces
									// the 2 set just before.
									lives--;
									if (lives > 0) {
										setScreen(2);
										loadLevel(levelIndex);
									} else {
										setScreen(1);
										levelStarted = false;
									}
								}
								fireHeld = false;
							}
						}
	
						// Scroll mode. FIRE here switches to choosing a swipe direction, and the
						// move is spent only when a direction is confirmed.
						if (swipeState == 0 && phase == 0) {
							if (fireHeld) {
								swipeState = 1;
								swipeDir = 0;
								fireHeld = false;
							}
		
							// Normal board scrolling
							if (leftHeld) {  // left
								// Holding the key resets the speed to 5 every tick. After release
								// it decays 4, 3, 2, 1, so the board glides another 10 px. Left
								// raises mapOffsetX, moving the board right.
								scrollVelX = 5;
							}
							if (rightHeld) {  // right
								scrollVelX = -5;
							}
							
							if (upHeld) {  // up
								scrollVelY = 5;
							}
							if (downHeld) {  // down
								scrollVelY = -5;
							}
		
							if (scrollVelX > 0) {
								mapOffsetX += scrollVelX;
		
								// Don't scroll past left edge of map
								if (mapOffsetX > maxX) {
									mapOffsetX = maxX;
									// Clearing the flag stops the push at the edge, so the key
									// must be pressed again to scroll further.
									leftHeld = false;
								}
		
								// Lower speed
								scrollVelX--;
							}
		
							if (scrollVelX < 0) {
								mapOffsetX += scrollVelX;
		
								// Don't scroll past right edge of map
								if (mapOffsetX < minX) {
									mapOffsetX = minX;
									rightHeld = false;
								}
		
								// Lower speed
								scrollVelX++;
							}
		
							if (scrollVelY > 0) {
								mapOffsetY += scrollVelY;
		
								// Don't scroll past top edge of map
								if (mapOffsetY > maxY) {
									mapOffsetY = maxY;
									upHeld = false;
								}
		
								// Lower speed
								scrollVelY--;
							}
		
							if (scrollVelY < 0) {
								mapOffsetY += scrollVelY;
		
								// Don't scroll past bottom edge of map
								if (mapOffsetY < minY) {
									mapOffsetY = minY;
									downHeld = false;
								}
		
								// Lower speed
								scrollVelY++;
							}
						}
		
						// Have selected swipe mode, select direction of swipe
						// (1 left, 2 right, 3 up, 4 down, 0 none)
						if (swipeState == 1 && phase == 0) {
							if (upHeld) {
								swipeDir = swipeDir == 4 ? 0 : 3;
								upHeld = false;
							}
							if (downHeld) {
								swipeDir = swipeDir == 3 ? 0 : 4;
								downHeld = false;
							}
							if (leftHeld) {
								swipeDir = swipeDir == 2 ? 0 : 1;
								leftHeld = false;
							}
							if (rightHeld) {
								swipeDir = swipeDir == 1 ? 0 : 2;
								rightHeld = false;
							}
		
							if (fireHeld) {
								// Confirming with no direction chosen leaves swipe mode without
								// spending a move.
								if (swipeDir != 0) slideCells(swipeDir);
								swipeState = 0;
								fireHeld = false;
							}
						}
					break;
					case 113:
						if (leftSoftKeyPressed) {
							leftSoftKeyPressed = false;
							setScreen(1);
						}
					break;
					case 103:
						// Scroll rules & help text
						if (upHeld) {
							// upHeld is not cleared here, so holding the key scrolls one line
							// every tick. canScrollUp and canScrollDown come from the previous
							// paint, in drawHelpText.
							if (canScrollUp) textScroll--;
						}
						if (downHeld) {
							if (canScrollDown) {
								textScroll++;
								// Keeps the scroll position within the wrapped help lines if the
								// downward step overshoots.
								if (textScroll + textScrollMax > helpLines.length + 1) {
									textScroll = helpLines.length - textScrollMax - 1;
								}
							}
						}
						if (rightSoftKeyPressed) {
							setScreen(1);
							rightSoftKeyPressed = false;
						}
					break;
					case 104:
						// Scroll rules & help text
						if (upHeld) {
							if (canScrollUp) textScroll--;
						}
						if (downHeld) {
							if (canScrollDown) {
								textScroll++;
								if (textScroll + textScrollMax > helpLines.length + 1) {
									textScroll = helpLines.length - textScrollMax - 1;
								}
							}
						}
						if (rightSoftKeyPressed) {
							setScreen(1);
							rightSoftKeyPressed = false;
						}
					break;
				}
				
				// No frame is painted once stop has run, so quitting does not draw the empty
				// screen 100.
				if (!stopRequested) {
					flushFrame();
				}
			}
			// Calculate the amount of time the thread should sleep
			now = System.currentTimeMillis();
			sleepMillis = nextTick - now;
			// Waits until the next tick, but at least 1 ms, so the thread yields even when a tick
			// overran.
			if (sleepMillis < 1) {
				sleepMillis = 1;
			}

			try {
				Thread.sleep(sleepMillis);
			} catch (Exception e) {
				System.out.println("Run timing" + e);
			}
		}
	}

	// Draws the current screen into the given graphics
	private void paintAll(Graphics g) {
		// The renderer's graphics is set before each frame, because TextRenderer draws through
		// that setting rather than through a parameter.
		TextRenderer.setGraphics(g);
		paintScreen(g);
	}
	
	/**
	 * Fills all 23 menu strings, then joins 15 rules lines into helpTexts[0] and 13 about lines
	 * into helpTexts[2], each line ending in a newline. An exception stops the reading, and
	 * strings not yet read stay null.
	 */
	private void loadStrings() {
		DataInputStream dis = null;
		InputStream is = null;
		
		try {
		
			is = this.getClass().getResourceAsStream("res/menuStr.utf");
			dis = TextRenderer.openUtf(is);
			for (int i = 0; i < menuStrings.length; i++) {
				menuStrings[i] = dis.readUTF();
			}
			dis.close();
			
			is = this.getClass().getResourceAsStream("res/rulesStr.utf");
			dis = TextRenderer.openUtf(is);
			for (int i = 0; i < 15; i++) {
				helpTexts[0] += dis.readUTF()+"\n";
			}
			dis.close();
			
			// Drop the leading "null" of the unset string
			helpTexts[0] = helpTexts[0].substring(4);
			
			is = this.getClass().getResourceAsStream("res/aboutStr.utf");
			dis = TextRenderer.openUtf(is);
			for (int i = 0; i < 13; i++) {
				helpTexts[2] += dis.readUTF()+"\n";
			}
			dis.close();
			
			// The about text gets the same trim as the rules text.
			helpTexts[2] = helpTexts[2].substring(4);
			
		} catch (Exception e) {
			System.out.println("" + e);
			return;
		}

	}
	
	// Draw the game board
	private void drawBoard(Graphics g) {

					for (int j = 0; j < GRID_SIZE; ++j) {
						for (int i = 0; i < GRID_SIZE; ++i) {
							// Floor (type 32) is a filled square with a lighter outline and dark
							// top and right edges. Empty cells (120) draw nothing and show the
							// background.
							if (cellTypes[i][j] == 32) {
								g.setColor(16, 56, 84);
								g.fillRect(mapOffsetX + i * CELL_SIZE, mapOffsetY + j * CELL_SIZE, CELL_SIZE, CELL_SIZE);
								g.setColor(44, 114, 162);
								g.drawRect(mapOffsetX + i * CELL_SIZE, mapOffsetY + j * CELL_SIZE, CELL_SIZE, CELL_SIZE);
								g.setColor(0x000000);
								g.drawLine(mapOffsetX + i * CELL_SIZE + 1, mapOffsetY + j * CELL_SIZE + 1, mapOffsetX + i * CELL_SIZE + CELL_SIZE - 1, mapOffsetY + j * CELL_SIZE + 1);
								g.drawLine(mapOffsetX + i * CELL_SIZE + CELL_SIZE - 1, mapOffsetY + j * CELL_SIZE + 1, mapOffsetX + i * CELL_SIZE + CELL_SIZE - 1, mapOffsetY + j * CELL_SIZE + CELL_SIZE - 1);
		
							}
						}
					}
		
					// Draw walls
					for (int j = 0; j < GRID_SIZE; ++j) {
						for (int i = 0; i < GRID_SIZE; ++i) {
							// tileVariant is 0 or 1, so walls use image 1 or 2 of sprite row 5;
							// image 0 of that row belongs to kind-5 critters.
							if (cellTypes[i][j] == 1) g.drawImage(spriteFrames[5][tileVariant + 1], mapOffsetX + i * CELL_SIZE, mapOffsetY + j * CELL_SIZE, 0);
		
							// Draw glass
							if (cells[i][j] != null && cells[i][j].kind == 5) cells[i][j].draw(g);
						}
					}
		
					// Draw cells
					for (int j = 0; j < GRID_SIZE; ++j) {
						for (int i = 0; i < GRID_SIZE; ++i) {
							if (cells[i][j] != null && cells[i][j].kind != 5) cells[i][j].draw(g);
						}
					}
	}

	// Screens: 1 menu, 2 game, 103 rules, 104 about, 108 title, 109 loading,
	// 110 level select, 112 start, 113 end, 118 level loading
	private void paintScreen(Graphics g) {
		
		// Other drawing code leaves narrow clips behind, so each frame starts with a full-screen
		// clip.
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		
		// blinkPhase runs 0, 50, …, 250 and wraps at 300. The title prompt is hidden while
		// blinkPhase / 100 is 2, which is 2 of every 6 frames.
		blinkPhase += 50;
		if (blinkPhase / 100 == 3) {
			blinkPhase = 0;
		}
		
		switch (screenId) {
		case 1:
			
			drawBackground(g);
			g.drawImage(logoImage, SCREEN_W / 2, 15, Graphics.TOP | Graphics.HCENTER);
			
			// Draw the selection bar
			g.setColor(palette[palIndex][0] / 2, palette[palIndex][1] / 2, palette[palIndex][2] / 2);
			g.fillRect(70, 142 + menuScrollY, 100, 15);
			g.setColor(palette[palIndex][0] / 3 * 2, palette[palIndex][1] / 3 * 2, palette[palIndex][2] / 3 * 2);
			g.drawRect(71, 142 + menuScrollY + 1, 97, 12);
			if (menuScrollY > menuTargetY) {
				menuScrollY -= 4;
			}
			if (menuScrollY < menuTargetY) {
				menuScrollY += 4;
			}
			
			for (int i = 0; i < menuItems.size(); i++) {
				MenuItem item = (MenuItem) menuItems.elementAt(i);
				// "Continue" is shown only while a level is in progress
				if (item.action == 6) {
					// Visibility is refreshed every frame, so Continue appears as soon as a level
					// has started.
					item.visible = levelStarted;
				}
				item.drawItem(g, 144 + 12 * i, "");
			}
			break;
		case 2:
			
			// Draw background
			drawBackground(g);
			
			// Draw the game board
			drawBoard(g);
			
			// Update & draw explosions
			for (int i = 0; i < effects.size(); ++i) {
				// Each effect advances as it is drawn. A finished effect is removed, and i steps
				// back so the element that shifts into its slot is not skipped.
				HitEffect e = (HitEffect)effects.elementAt(i);
				e.draw(g);

				if (e.done) {
					effects.removeElement(e);
					--i;
				}
			}
		
			// Draw particles
			drawParticles(g);
		
				// Draw cell interface when swiping a row
				if (swipeState == 1) {
					// In swipe mode a direction pad is drawn at a fixed screen position, and the
					// icon for the chosen direction is placed beside it.
					iconX = 90;
					iconY = 105;

					g.drawImage(iconImages[0], iconX, iconY, 0);
					switch (swipeDir) {
					case 1:
						g.drawImage(iconImages[3], iconX, iconY + 16, 0);
						break;
					case 2:
						g.drawImage(iconImages[1], iconX + 35, iconY + 16, 0);
						break;
					case 3:
						g.drawImage(iconImages[4], iconX + 16, iconY, 0);
						break;
					case 4:
						g.drawImage(iconImages[2], iconX + 16, iconY + 35, 0);
						break;
					}
				}
		
			drawHud(g);
		
					// Draw banner
					if (phase != 0) {
						// The result panel slides in from bannerY = -150. The button image depends
						// on win or loss, on whether moves ran out, and on whether the last life
						// is left.
						g.drawImage(hudPanel, 50, bannerY, 0);
						
						if (phase == 1) {
							if (levelIndex < 39) {
								g.drawImage(buttonImages[2], 70, bannerY + 87, 0);
							} else {
								g.drawImage(buttonImages[1], 70, bannerY + 87, 0);
							}
						} else {
							if (movesLeft == 0) {
								g.drawImage(buttonImages[3], 70, bannerY + 87, 0);
								// On a loss with no moves left, the level's full move count blinks
								// in step with hudBlinkPhase.
								if (hudBlinkPhase / 100 == 0) {
									drawMoves(g, levelMoves[levelIndex]);
								}
							} else {
								g.drawImage(buttonImages[4], 70, bannerY + 87, 0);
							}
							if (lives == 1) {
								// On the last life this image is drawn over the one just chosen at
								// the same spot.
								g.drawImage(buttonImages[0], 70, bannerY + 87, 0);
							}
						}
						if (bannerY < 0) bannerY += 10;
					}
					
					
					// Shows levelSelect + 1 as two digits at the bottom, next to the HUD.
					drawNumber(g, 147, 276);
			break;
		case 110:
			
			drawBackground(g);
			// The clip keeps only the top 17 px of the header image.
			g.setClip(0, 0, SCREEN_W, 17);
			g.drawImage(headerImage, SCREEN_W/2 , 0, Graphics.TOP | Graphics.HCENTER);
			
			// Draws a 10 by 10 preview of the selected level at 12 px per cell, 120 px square.
			drawLevelMap(g, 60, 115);
				
			drawNumber(g, 94, 16);
			

					// Draw scroll arrows if needed
					
					canScrollUp = false;
					canScrollDown = false;
					if (levelSelect > 0) {
						canScrollUp = true;
					}
					if (levelSelect < maxLevel) {
						canScrollDown = true;
					}
					
					if (canScrollUp) {
						g.setClip(115, 45, 16, 50);
						// (animTick / 6) % 2 switches every 6 ticks, so the arrow bobs between y
						// 45 and 47; the down arrow below moves between 295 and 297.
						g.drawImage(scrollArrow, 115,
								47 - (2 - ((int) animTick / 6) % 2 * 2), Graphics.TOP | Graphics.LEFT);
					}
					if (canScrollDown) {
						g.setClip(115, 295, 16, 50);
						g.drawImage(scrollArrow, 99,
								297 - ((int) animTick / 6) % 2 * 2, Graphics.TOP | Graphics.LEFT);
					}
					
					if (!levelStarted) {
						// Back is offered only when no level is running, matching the check in
						// run.
						drawRightSoftKey(g);
					}
					drawLeftSoftKey(g);
			break;
		case 108:
			
			g.drawImage(splashImage, 0, 0, 0);
			// The title and loading screens share the splash image; the title screen adds a
			// blinking prompt.
			g.drawImage(logoImage, 81, 7, 0);
			
			if (blinkPhase / 100 != 2) {
			text.drawText(menuStrings[20], SCREEN_W/2,
					SCREEN_H - 20, Graphics.BASELINE | Graphics.HCENTER);
			}
			
			break;
		case 109:
			g.drawImage(splashImage, 0, 0, 0);
			g.drawImage(logoImage, 81, 7, 0);
			
			text.drawText(menuStrings[22], SCREEN_W/2, SCREEN_H - 20, Graphics.BASELINE | Graphics.HCENTER);
			break;
		case 118:
			
			drawBackground(g);
			
			g.drawImage(diskLogo, SCREEN_W / 2, SCREEN_H / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			break;
		case 113:
			
			drawBackground(g);
			// The end screen is shown after the 40th level is cleared; the left soft key returns
			// to the menu.
			g.drawImage(buttonImages[5], SCREEN_W / 2, SCREEN_H / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			text.drawText(menuStrings[21],
					SCREEN_W / 2, 20, Graphics.BASELINE
							| Graphics.HCENTER);
			text.drawText(menuStrings[19],
					SCREEN_W / 2, 35, Graphics.BASELINE
							| Graphics.HCENTER);
			text.drawText(menuStrings[15],
					SCREEN_W / 2, SCREEN_H - 60, Graphics.BASELINE
							| Graphics.HCENTER);
			
			drawLeftSoftKey(g);
			break;
		case 103:
			
			drawBackground(g);
			g.setClip(0, 10, SCREEN_W, 17);
			// The clip shows rows 10 to 26, so drawing the header at y -7 shows image rows 17 to
			// 33. The about screen draws it at -40 to show a different band.
			g.drawImage(headerImage, SCREEN_W/2 , -7, Graphics.TOP | Graphics.HCENTER);
			drawHelpText(g, helpLines);

					drawRightSoftKey(g);
			break;
		case 104:
			
			drawBackground(g);
			g.setClip(0, 10, SCREEN_W, 17);
			g.drawImage(headerImage, SCREEN_W/2, -40, Graphics.TOP | Graphics.HCENTER);
			drawHelpText(g, helpLines);

					drawRightSoftKey(g);
			break;
		}
	}
	
	/**
	 * The soft-key image holds two 15 px icons side by side. Drawing at x 200 with a clip from 215
	 * shows its second icon on the right.
	 */
	private void drawRightSoftKey(Graphics g) {
		g.setClip(215, 303, 15, 15);
		g.drawImage(softKeyImage, 200, 303, 0);
	}
	
	private void drawLeftSoftKey(Graphics g) {
		// Drawing at the clip's own x shows the first 15 px of the soft-key image.
		g.setClip(10, 303, 15, 15);
		g.drawImage(softKeyImage, 10, 303, 0);
	}
	
	private void drawHelpText(Graphics g, byte[][] lines) {
		// textScrollMax is the number of lines that fit in 250 px. Each scroll step moves the
		// block up by charWidth pixels.
		textScrollMax = 250 / text.charWidth();
		
		// Rules (mode 0) are anchored at x 10, and the about text (mode 1) is anchored at the
		// screen centre with a different alignment argument.
		if (helpMode == 0) {
			text.drawTextBlock(
					lines,
					10,
					48,
					250,
					-textScroll * text.charWidth(),
					0, true);
		} else {
			text.drawTextBlock(
					lines,
					SCREEN_W/2,
					48,
					250,
					-textScroll * text.charWidth(),
					1, true);
		}
		
		canScrollUp = false;
		if (textScroll > 0) {
			canScrollUp = true;
		}
		canScrollDown = false;
		// Down scrolling is offered while lines remain below the window. With 30 lines and 25
		// visible, it stops once textScroll reaches 5.
		if (textScroll + textScrollMax < lines.length) {
			canScrollDown = true;
		}
		
		if (canScrollUp) {
			g.setClip(115, 36, 16, 50);
			g.drawImage(scrollArrow, 115,
					38 - (2 - ((int) animTick / 6) % 2 * 2), Graphics.TOP | Graphics.LEFT);
		}
		if (canScrollDown) {
			g.setClip(115, 298, 16, 50);
			g.drawImage(scrollArrow, 99,
					300 - ((int) animTick / 6) % 2 * 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// MIDP interface for handling keyboard presses
	public final void keyPressed(int keyCode) {
		// -6 and -7 are the device's left and right soft keys; star and pound stand in for them.
		// Each pair sets the same flags, and they are set before the 112 check, so they stay set
		// there too.
		if (keyCode == -6) {
			leftSoftKeyPressed = true;
		}
		if (keyCode == -7) {
			rightSoftKeyPressed = true;
		}
		if (keyCode == Canvas.KEY_STAR) {
			leftSoftKeyPressed = true;
		}
		if (keyCode == Canvas.KEY_POUND) {
			rightSoftKeyPressed = true;
		}
		
		// While on the start screen, only the soft-key flags above are recorded.
		if (screenId == 112) return;
		
		// Leave the title screen for the menu
		if (screenId == 108 && getGameAction(keyCode) == Canvas.FIRE) {
			// Index 1 is New game, the first visible item while no level is running. The splash is
			// freed here and a random palette among the three is chosen.
			menuIndex = 1;
			levelStarted = false;
			setScreen(1);
			splashImage = null;
			System.gc();
			palIndex = randomInt(3);
			return;
		}
		
		// Detect when up, down, right, & left are pressed
		if (getGameAction(keyCode) == Canvas.UP) {
			// The game-action flags stay set until released or until the loop consumes them, so a
			// press that arrives between ticks is still seen on the next tick.
			upHeld = true;
		}
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			rightHeld = true;
		}
		if (getGameAction(keyCode) == Canvas.LEFT) {
			leftHeld = true;
		}
		if (getGameAction(keyCode) == Canvas.DOWN) {
			downHeld = true;
		}
		
		// Detect when the FIRE button is pressed
		if (getGameAction(keyCode) == Canvas.FIRE) {
			fireHeld = true;
			// When menuOpen is set, FIRE is swallowed and only closes it.
			if (menuOpen) {
				fireHeld = false;
				menuOpen = false;
			}
		}
	}

	// MIDP interface for handling key releases
	public final void keyReleased(int keyCode) {
		// Detect when up, down, right, & left are released
		if (getGameAction(keyCode) == Canvas.UP) {
			upHeld = false;
		}
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			rightHeld = false;
		}
		if (getGameAction(keyCode) == Canvas.LEFT) {
			leftHeld = false;
		}
		if (getGameAction(keyCode) == Canvas.DOWN) {
			downHeld = false;
		}
		
		// Detect when FIRE is released
		if (getGameAction(keyCode) == Canvas.FIRE) {
			fireHeld = false;
		}
	}

	// This returns the MenuItem in the menu list at position "index"
	private MenuItem menuItemAt(int index) {
		return (MenuItem) menuItems.elementAt(index);
	}

	// This method activates the currently selected menu item
	private void activateMenuItem() {
		// Dispatches on the action number the item was built with, not on its position.
		switch (menuItemAt(menuIndex).action) {
		case 0:
			// Resets lives and routes the next level load through sprite loading, then opens level
			// select.
			startNewGame();
			setScreen(110);
			break;
		case 1:
			setScreen(103);
			textScroll = 0;
			// The help text is wrapped to 220 px each time the screen opens, and scrolling
			// restarts at the top.
			helpLines = text.wrapText(this.helpTexts[0], 220);
			helpMode = 0;
			break;
		case 4:
			setScreen(104);
			textScroll = 0;
			helpLines = text.wrapText(helpTexts[2], 220);
			helpMode = 1;
			break;
		case 5:
			// Progress is saved before the loop stops and the MIDlet quits.
			this.save.store();
			stop();
			midlet.quit();
			break;
		case 6:
			// Resumes the board exactly as it was left; nothing is reloaded.
			setScreen(2);
			break;
		}
	}
	
	private void drawMoves(Graphics g, int count) {
		// One icon per remaining move, 10 px apart from x 40 along the HUD bar.
		for (int i = 0; i < count; ++i) {
			g.drawImage(gemIcon, 40 + i * 10, 312, 0);
		}
	}
	
	// Draw the HUD: moves left and lives
	private void drawHud(Graphics g) {
					g.drawImage(hudBar, 0, 270, 0);
					drawMoves(g, movesLeft);
					
					// hudBlinkPhase steps 25 and wraps at 200: 8 frames, the first 4 with
					// hudBlinkPhase / 100 == 0. During a loss one life icon blinks out on those frames.
					hudBlinkPhase += 25;
					if (hudBlinkPhase / 100 == 2) hudBlinkPhase = 0;
					// livesShown is a per-frame copy, so the blinking never changes the real life
					// count.
					livesShown = lives;
					if (hudBlinkPhase / 100 == 0 && phase == 2) livesShown--;
					// Draw lives
					for (int i = 0; i < livesShown; ++i) {
						g.drawImage(lifeIcon, 50 + i * 16, 285, 0);
					}
	}

	private void drawBackground(Graphics g) {

					// Fills with the palette colour, then tiles 90 px backdrops over it, with
					// every odd row shifted 45 px left.
					g.setColor(palette[palIndex][0], palette[palIndex][1], palette[palIndex][2]);
					g.fillRect(0, 0, SCREEN_W, SCREEN_H);
		
					// Draw tilable background images
					for (int x = 0; x < 6; ++x) {
						for (int y = 0; y < 7; ++y) {
							g.drawImage(backdropTiles[palIndex], x * 90 - (y % 2) * 45 + bgOffsetX, y * 90 + bgOffsetY, 0);
						}
					}

		
					// The backdrop drifts left and down by 1 px per frame. X wraps after one 90 px
					// tile, and Y wraps over 180 px because the staggered pattern repeats every
					// two rows.
					bgOffsetX--;
					bgOffsetY++;
					if (bgOffsetX == -90) bgOffsetX = 0;
					if (bgOffsetY == 0) bgOffsetY = -180;
	}
	
	private void drawNumber(Graphics g, int xpos, int ypos) {
		
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		
		// Always two digits: levelSelect 4 gives "5", padded to "05". Each digit is drawn 26 px to
		// the right of the previous one.
		String digits = "" + (levelSelect + 1);
		if (digits.length() == 1) {
			digits = "0"+digits;
		}
		Image digitImage = null;
			
		for (int i = 0; i < 2; i++) {
			// Each character selects the digit image at its own value, so '7' uses digitImages[7].
			switch (digits.charAt(i)) {
				case '0':
				digitImage = digitImages[0];
				break;
				case '1':
					digitImage = digitImages[1];
				break;
				case '2':
					digitImage = digitImages[2];
				break;
				case '3':
					digitImage = digitImages[3];
				break;
				case '4':
					digitImage = digitImages[4];
				break;
				case '5':
					digitImage = digitImages[5];
				break;
				case '6':
					digitImage = digitImages[6];
				break;
				case '7':
					digitImage = digitImages[7];
				break;
				case '8':
					digitImage = digitImages[8];
				break;
				case '9':
					digitImage = digitImages[9];
				break;
			}
			g.drawImage(digitImage, xpos + 26 * i, ypos, 0);
		}
	}
	
	/**
	 * Each preview cell is clipped to 12 by 12 and the tileset is shifted left, so one 12 px
	 * column of it shows. Code 1 uses column 0, 32 column 1, 2 column 2, 113 column 3, 119 column
	 * 4, 101 column 5, 114 column 6 and 116 column 7. Other codes draw nothing.
	 */
	private void drawLevelMap(Graphics g, int startX, int startY) {
		
		for (int x = 0; x < GRID_SIZE; ++x) {
			for (int y = 0; y < GRID_SIZE; ++y) {
				g.setClip(startX + x * 12, startY + y * 12, 12, 12);
				switch (levelData[levelSelect][x][y]) {
					case 1:
						g.drawImage(tileset, startX + x * 12, startY + y * 12, 0);
					break;
					case 2:
						g.drawImage(tileset, startX + x * 12 - 24, startY + y * 12, 0);
					break;
					case 32:
						g.drawImage(tileset, startX + x * 12 - 12, startY + y * 12, 0);
					break;
					case 101:
						g.drawImage(tileset, startX + x * 12 - 60, startY + y * 12, 0);
					break;
					case 113:
						g.drawImage(tileset, startX + x * 12 - 36, startY + y * 12, 0);
					break;
					case 114:
						g.drawImage(tileset, startX + x * 12 - 72, startY + y * 12, 0);
					break;
					case 116:
						g.drawImage(tileset, startX + x * 12 - 84, startY + y * 12, 0);
					break;
					case 119:
						g.drawImage(tileset, startX + x * 12 - 48, startY + y * 12, 0);
					break;
				}
			}
		}
	}

	/**
	 * groupMark holds cells already assigned to a removal group in the current computeGroups pass;
	 * visitMark holds the cells reached by one flood.
	 */
	public int groupMark[][] = new int[GRID_SIZE][GRID_SIZE];
	public int visitMark[][] = new int[GRID_SIZE][GRID_SIZE];
	/**
	 * Per-kind counts of critters on the board, excluding kind 5, rebuilt each frame while the
	 * level is undecided.
	 */
	public int typeCounts[] = new int[TYPE_COUNT];

	// See if the game state changed (ie. cells were matched)
	private void updateCells() {

		boolean moreShaking = false;
		
		// Check if shaking is in progress first
		for (int i = 0; i < GRID_SIZE; ++i) {
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (cells[i][j] != null) {
					if (cells[i][j].shakeTimer > 0)
						moreShaking = true;

					// A critter sets dead after its shake ends; removing it here lets the next
					// frame's checks count the board without it.
					if (cells[i][j].dead)
						cells[i][j] = null;
				}
			}
		}
		
		// If shaking not in progress, check for cell matches
		if (!moreShaking) {
			
			// Check if cells are moving
			wasMoving = anyMoving;
			// wasMoving keeps the previous frame's result, so the test below fires exactly once
			// when a slide finishes.
			anyMoving = false;
			for (int i = 0; i < GRID_SIZE; ++i) {
				for (int j = 0; j < GRID_SIZE; ++j) {
					if (cells[i][j] != null && (cells[i][j].drawX != cells[i][j].targetX || cells[i][j].drawY != cells[i][j].targetY || cells[i][j].shakeTimer > 0)) {
						anyMoving = true;
					}
				}
			}

			// Compute matching cells if board just stopped moving
			if (wasMoving && !anyMoving) {
				computeGroups();				
			}

			// Recounts after computeGroups, because newly started shakes make shakeTimer positive.
			// This keeps anyMoving set, so a board that is about to clear is not judged as lost
			// this frame.
			for (int i = 0; i < GRID_SIZE; ++i) {
				for (int j = 0; j < GRID_SIZE; ++j) {
					if (cells[i][j] != null && (cells[i][j].drawX != cells[i][j].targetX || cells[i][j].drawY != cells[i][j].targetY || cells[i][j].shakeTimer > 0)) {
						anyMoving = true;
					}
				}
			}

			// Count number of each type of cell
			if (phase == 0) {
				// Kind-5 critters are never counted, so they neither block a win nor cause a loss.
				for (int i = 0; i < TYPE_COUNT; ++i) typeCounts[i] = 0;
	
				for (int i = 0; i < GRID_SIZE; ++i) {
					for (int j = 0; j < GRID_SIZE; ++j) {
						if (cells[i][j] != null && cells[i][j].kind != 5) {
							typeCounts[cells[i][j].kind]++;
						}
					}
				}
	
				// Lost when no moves are left and the board is still, even if the last move slid nothing
				if (!anyMoving && movesLeft == 0) {
					setPhase(2);
				}
	
				// Player has won (no cells left)
				int count = 0;
				for (int i = 0; i < TYPE_COUNT; ++i) {
					count += typeCounts[i];
					// A kind with exactly one critter left can never form a group, so the level is
					// lost.
					if (typeCounts[i] == 1) setPhase(2);
				}
				// A win is set after any loss in the same pass, so clearing the board with the
				// last move still wins: phase becomes 2, then 1.
				if (count == 0) setPhase(1);
			}
		}
	}

	private void setPhase(int newPhase) {
		this.phase = newPhase;
		// Restarts the banner above the screen so it slides in for the new phase.
		bannerY = -150;
	}

	// Compute each group of matching cells & start removing them
	private void computeGroups() {

		for (int i = 0; i < GRID_SIZE; ++i) {
			for (int j = 0; j < GRID_SIZE; ++j) {
				groupMark[i][j] = 0;
			}
		}

		for (int i = 0; i < GRID_SIZE; ++i) {
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (cells[i][j] != null && cells[i][j].kind != 5) {
					for (int k = 0; k < GRID_SIZE; ++k) {
						for (int l = 0; l < GRID_SIZE; ++l) {
							// visitMark is cleared before each flood, so cells reached by an
							// earlier flood of another kind can be visited again.
							visitMark[k][l] = 0;
						}
					}
					int count = countGroup(i, j, cells[i][j].kind);

					if (count > 1) {
						for (int k = 0; k < GRID_SIZE; ++k) {
							for (int l = 0; l < GRID_SIZE; ++l) {
								if (visitMark[k][l] == 1) groupMark[k][l] = 1;
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < GRID_SIZE; ++i) {
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (groupMark[i][j] != 0) cells[i][j].startShake();
			}
		}
	}

	// Function called recursively for finding matching cells
	private int countGroup(int i, int j, int kind) {
		// A cell of another kind, or one already grouped, adds 0 and is not marked. A matching
		// cell marks itself and adds its unvisited, non-null neighbours.
		if (cells[i][j].kind == kind && groupMark[i][j] != 1) {
			int count = 1;

			visitMark[i][j] = 1;

			if (visitMark[i][j - 1] == 0 && cells[i][j - 1] != null) count += countGroup(i, j - 1, kind);
			if (visitMark[i][j + 1] == 0 && cells[i][j + 1] != null) count += countGroup(i, j + 1, kind);
			if (visitMark[i - 1][j] == 0 && cells[i - 1][j] != null) count += countGroup(i - 1, j, kind);
			if (visitMark[i + 1][j] == 0 && cells[i + 1][j] != null) count += countGroup(i + 1, j, kind);

			return count;
		}
		return 0;
	}

	// Particle effect data
	public int particleX[] = new int[MAX_PARTICLES];
	public int particleY[] = new int[MAX_PARTICLES];
	public int particleVelX[] = new int[MAX_PARTICLES];
	public int particleVelY[] = new int[MAX_PARTICLES];
	public boolean particleAlive[] = new boolean[MAX_PARTICLES];
	public int particleColor[] = new int[MAX_PARTICLES];
	public int particleLife[] = new int[MAX_PARTICLES];
	public int particleSize[] = new int[MAX_PARTICLES];

	/**
	 * particleHead is the next slot spawnParticles writes; it wraps to 0 at MAX_PARTICLES.
	 */
	public int particleHead = 0;
	/**
	 * cameraX and cameraY are subtracted when drawing; the board offset is added, so particles
	 * scroll with the board.
	 */
	public int cameraX = 0;
	public int cameraY = 0;
	public int accelY = 10;
	public int accelX = 5;
	/**
	 * Velocity is scaled by 15/100 each tick in integer math; a velocity of 40 moves a particle 6
	 * px.
	 */
	public int velocityScaleDenom = 100;
	public int velocityScaleNum = 15;

	// Update particle system
	private void updateParticles() {
		for (int i = 0; i < MAX_PARTICLES; ++i) {
			// New random acceleration every slot: X from -2 to 2 and Y from -1 to 3, so particles
			// drift downward on average.
			accelX = randomInt(5) - 2;
			accelY = randomInt(5) - 1;

			if (particleAlive[i]) {
				particleX[i] += particleVelX[i] * velocityScaleNum / velocityScaleDenom;
				particleY[i] += particleVelY[i] * velocityScaleNum / velocityScaleDenom;

				particleVelX[i] += accelX;
				particleVelY[i] += accelY;

				particleLife[i]--;

				// Slots that die stay in place until spawnParticles reuses them.
				if (particleLife[i] <= 0) particleAlive[i] = false;
			}
		}
	}

	// Draw particle system
	private void drawParticles(Graphics g) {
		
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		for (int i = 0; i < MAX_PARTICLES; ++i) {
			if (particleAlive[i]) {
				int drawX = particleX[i] - cameraX + mapOffsetX;
				int drawY = particleY[i] - cameraY + mapOffsetY;

				switch (particleColor[i]) {
				case 0:
					// Colour channels fade with remaining life over 15: at life 5 a fading channel
					// is 255 * 5 / 15 = 85.
					g.setColor(255 * particleLife[i] / 15, 255, 255);
					break;
				case 1:
					g.setColor(255, 255 * particleLife[i] / 15, 0);
					break;
				case 2:
					g.setColor(255 * particleLife[i] / 15, 255, 255 * particleLife[i] / 15);
					break;
				}

				g.fillRect(drawX, drawY, particleSize[i], particleSize[i]);
			}
		}
	}

	// Create an explosion of particles
	public final void spawnParticles(int x, int y, int type, int color, int size, int count) {
		// Type 1 is a wide burst: ±20 px spread, X speed -40 to 39, Y speed -20 to 19, life 5 to
		// 14. Other types are tighter: ±10 px spread, speed -15 to 14, life 3 to 7. Sizes run from
		// 1 to size.
		switch (type) {
		case 1:
			for (int i = 0; i < count; ++i) {
				particleX[particleHead] = x + randomInt(40) - 20;
				particleY[particleHead] = y + randomInt(40) - 20;
				particleSize[particleHead] = randomInt(size) + 1;

				particleVelX[particleHead] = randomInt(80) - 40;
				particleVelY[particleHead] = randomInt(40) - 20;

				particleLife[particleHead] = randomInt(10) + 5;
				particleAlive[particleHead] = true;
				particleColor[particleHead] = color;

				particleHead++;

				// The ring overwrites the oldest slots; each critter removal spawns 20, so five
				// removals fill all 100.
				if (particleHead >= MAX_PARTICLES) particleHead = 0;
			}
			break;
		default:
			for (int i = 0; i < count; ++i) {
				particleX[particleHead] = x + randomInt(20) - 10;
				particleY[particleHead] = y + randomInt(20) - 10;
				particleSize[particleHead] = randomInt(size) + 1;

				particleVelX[particleHead] = randomInt(30) - 15;
				particleVelY[particleHead] = randomInt(30) - 15;

				particleLife[particleHead] = randomInt(5) + 3;
				particleAlive[particleHead] = true;
				particleColor[particleHead] = color;

				particleHead++;

				if (particleHead >= MAX_PARTICLES) particleHead = 0;
			}
			break;
		}
	}

	/**
	 * Returns 0 to max - 1 for positive max; a max of 0 throws ArithmeticException from the
	 * remainder.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt() % max);
	}

	/**
	 * Screens: 1 menu, 2 game, 103 rules, 104 about, 108 title, 109 loading, 110 level select, 112
	 * start, 113 end, 118 level loading; 100 has no case and shows nothing.
	 */
	public int screenId = 100;
	/**
	 * Screen that loadLevel switches to when it finishes, normally 118 so that sprites are loaded
	 * first.
	 */
	public int nextScreen = 100;
	public int movesLeft;
	public int lives;
	/**
	 * Level outcome: 0 while playing, 1 won, 2 lost; anything but 0 shows the banner and freezes
	 * input on the board.
	 */
	public int phase;
	/**
	 * swipeState is 0 in scroll mode and 1 while a direction is being chosen; swipeDir uses 1
	 * left, 2 right, 3 up, 4 down, 0 none.
	 */
	public int swipeState = 0;
	public int swipeDir = 0;
	/**
	 * cellTypes holds 120 for outside the map, 32 for floor and 1 for wall; critters always stand
	 * on floor.
	 */
	public int cellTypes[][] = new int[GRID_SIZE][GRID_SIZE];
	/**
	 * cells holds one Critter per grid position, or null; slideCells moves them and updateCells
	 * removes dead ones.
	 */
	public Critter cells[][] = new Critter[GRID_SIZE][GRID_SIZE];
	public Vector effects = new Vector();
	/**
	 * Integer division gives 62 ms per tick.
	 */
	public long FRAME_MILLIS = 1000L / 16L;
	
	
	
	public long now = 0;
	public long sleepMillis = 0;
	public long nextTick = 0;

	// Set state of game & menu flags when a key is pressed
	public boolean leftHeld = false;
	public boolean upHeld = false;
	public boolean downHeld = false;
	public boolean rightHeld = false;
	public boolean fireHeld = false;
	public boolean leftSoftKeyPressed = false;
	public boolean rightSoftKeyPressed = false;

	
	
	public Image logoImage;
	public Image diskLogo;
	public Image softKeyImage;
	public Image scrollArrow;
	public Image hudBar;
	public Image hudPanel;
	public Image lifeIcon;
	public Image gemIcon;
	public Image hitEffectImage;
	public Image tileset;
	public Image headerImage;
	/**
	 * Array sizes match the number of blocks loadInterfaceImages reads into each.
	 */
	public Image iconImages[] = new Image[5];
	public Image digitImages[] = new Image[10];
	public Image backdropTiles[] = new Image[3];
	public Image buttonImages[] = new Image[6];
	/**
	 * Rows 0 to 4 hold the nine animation frames of each critter kind. Row 5 holds the kind-5
	 * image and the two wall variants in slots 0 to 2.
	 */
	public Image spriteFrames[][] = new Image[6][9]; // 9 frames per sprite
	/**
	 * Each kind has frameCount + 1 = 9 frames, matching animTime / 100 running from 0 to 8.
	 */
	public int frameCount = 8;
	
	
	public byte[] buffer;
	
	/**
	 * Three background colours; palIndex also selects the matching backdrop tile.
	 */
	public int[][] palette = { { 0, 143, 0 }, { 0, 111, 128 }, { 188, 89, 19 } };
	public int palIndex = 0;
	public int tileVariant = 0;
	
	
	public final TextRenderer text = new TextRenderer();
	
	public Image splashImage = null;
	
	/**
	 * Screen position of board cell (0,0). Scrolling keeps it between min and max, which loadLevel
	 * sets per level.
	 */
	public int mapOffsetX = 0;
	public int mapOffsetY = 0;
	public int scrollVelX;
	public int scrollVelY;
	public int maxX;
	public int minX;
	public int maxY;
	public int minY;

	public long animTick = 0L;
	public int iconX;
	public int iconY;
	
	//The following variables are for the menu
	public Vector menuItems = new Vector(); // Vector of menu items
	public int menuScrollY = 0;
	public int menuTargetY = 0;
	public int blinkPhase = 0;
	public int textScroll = 0;
	public int textScrollMax = 0;
	public boolean canScrollDown;
	public boolean canScrollUp;
	public boolean menuOpen = false;
	public boolean levelStarted = false;
	// This sets the current selected menu item on first load
	public int menuIndex = 2;
	/**
	 * levelSelect is the level shown in level select; levelIndex is the level being played;
	 * maxLevel is the highest unlocked and is stored in the save.
	 */
	public int levelSelect = 0;
	public int levelIndex = 0;
	public byte maxLevel = 0;
	
	public byte[][]helpLines;
	public int helpMode = 0;
	
	public int hudBlinkPhase = 0;
	public int livesShown = 0;
	
	/**
	 * Vertical position of the result banner; below 0 it is still sliding in.
	 */
	public int bannerY = 0;
	
	public int bgOffsetX = 0;
	/**
	 * Starts mid-cycle in the -180 to -1 range that drawBackground wraps within.
	 */
	public int bgOffsetY = -90;
	
	// Paths of the resource packs
	public String resPakPath = "res/res.pak";
	public String INTERFACE_PAK = "res/interface.pak";
	public String menuStrings[] = new String [23];
	
	/**
	 * Indexed [level][x][y], matching how loadLevels fills it and how buildLevel reads it.
	 */
	public byte levelData[][][] = new byte[40][GRID_SIZE][GRID_SIZE];
	public String helpTexts[] = new String[20];
	
	/**
	 * Set to 1 for each critter kind that buildLevel placed; loadSprites reads image data only for
	 * these kinds.
	 */
	public int typeInLevel[] = new int[TYPE_COUNT];
	
	/**
	 * anyMoving and wasMoving detect the frame on which the board stops moving.
	 */
	public boolean anyMoving = false;
	public boolean wasMoving;

	/**
	 * Moves allowed for each of the 40 levels, by level index.
	 */
	public byte levelMoves[] = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10 };

	/**
	 * Frees previous sprites, then reads the sprite pack in order: nine frames for each kind 0 to
	 * 4, then three row-5 images. Kinds absent from the level are skipped, so later blocks keep
	 * their positions. Kinds not loaded keep null frames, and no critter of those kinds exists on
	 * this board.
	 */
	private void loadSprites() {
		
		//Clear all sprites
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 9; j++) {
				spriteFrames[i][j] = null;	
			}
		}
		
		
		pak.open(resPakPath, pakKey);
		
		for (int i = 0; i < TYPE_COUNT; i++) {
			
			//Load only the required sprites
			if (typeInLevel[i] == 1) {
				for (int j = 0; j < frameCount + 1; j++) {
				buffer = pak.readBlock();
				spriteFrames[i][j] = Image.createImage(buffer, 0, buffer.length); buffer = null;
				}
			} else {
				//Skip the sprites
				pak.skip(frameCount + 1);
			}
		}

		// Row 5 is always loaded because every board may show walls and kind-5 critters.
		for (int i = 0; i < 3; i++) {
			buffer = pak.readBlock();
			spriteFrames[5][i] = Image.createImage(buffer, 0, buffer.length);
			buffer = null;
		}
		
		pak.close();

		setScreen(2);
	}
	/**
	 * Block order in the interface pack is fixed: logo (skipped), soft key, scroll arrow, 5 swipe
	 * icons, 10 digits, HUD bar, HUD panel, life icon, move icon, 3 backdrops, hit effect,
	 * tileset, header, 6 buttons.
	 */
	private void loadInterfaceImages() {
		pak.open(INTERFACE_PAK, pakKey);
		pak.skip(1);
		
		buffer = pak.readBlock();
		softKeyImage = Image.createImage(buffer, 0, buffer.length);buffer = null;
		
		buffer = pak.readBlock();
		scrollArrow = Image.createImage(buffer, 0, buffer.length);buffer = null;

		for (int i = 0; i < 5; i++) {
			buffer = pak.readBlock();
			iconImages[i] = Image.createImage(buffer, 0, buffer.length);
			buffer = null;
		}
		
		for (int i = 0; i < 10; i++) {
			buffer = pak.readBlock();
			digitImages[i] = Image.createImage(buffer, 0, buffer.length);
			buffer = null;
		}
		
		buffer = pak.readBlock();hudBar = Image.createImage(buffer, 0, buffer.length);buffer = null;
		buffer = pak.readBlock();hudPanel = Image.createImage(buffer, 0, buffer.length);buffer = null;
		buffer = pak.readBlock();lifeIcon = Image.createImage(buffer, 0, buffer.length);buffer = null;
		buffer = pak.readBlock();gemIcon = Image.createImage(buffer, 0, buffer.length);buffer = null;

		for (int i = 0; i < 3; i++) {
			buffer = pak.readBlock();
			backdropTiles[i] = Image.createImage(buffer, 0, buffer.length);
			buffer = null;
		}

		buffer = pak.readBlock();hitEffectImage = Image.createImage(buffer, 0, buffer.length);buffer = null;
		buffer = pak.readBlock();tileset = Image.createImage(buffer, 0, buffer.length);buffer = null;
		buffer = pak.readBlock();headerImage = Image.createImage(buffer, 0, buffer.length);buffer = null;

		for (int i = 0; i < 6; i++) {
			buffer = pak.readBlock();
			buttonImages[i] = Image.createImage(buffer, 0, buffer.length);
			buffer = null;
		}
		
		pak.close();
		
		// Loading ends on the title screen, which waits for FIRE.
		setScreen(108);
	}
	
	private void startNewGame() {
		// Only lives and the route through sprite loading are reset here; the level itself is
		// built when one is chosen in level select.
		lives = 3;
		nextScreen = 118;
	}
	
	/**
	 * Builds the level, then finds the bounding box of its non-empty cells to set the scroll
	 * range. maxX places the leftmost used column 30 px from the left edge, and minX places the
	 * rightmost column's left edge at 180. Play starts midway. With xmin 1 and xmax 8, the range
	 * is -60 to 0, starting at -30.
	 */
	private void loadLevel(int levelNum) {

		phase = 0;
		tileVariant = randomInt(2);

		bannerY = -150;

		levelIndex = levelNum;
		buildLevel(levelIndex);

		int xmin = 0;
		for (int i = 0; i < GRID_SIZE; ++i) {
			boolean found = false;
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (cellTypes[i][j] != 120) {
					xmin = i;
					found = true;
				}
				if (found) break;
			}
			if (found) break;
		}

		int ymin = 0;
		for (int i = 0; i < GRID_SIZE; ++i) {
			boolean found = false;
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (cellTypes[j][i] != 120) {
					ymin = i;
					found = true;
				}
				if (found) break;
			}
			if (found) break;
		}

		int ymax = 0;
		for (int i = GRID_SIZE - 1; i >= 0; --i) {
			boolean found = false;
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (cellTypes[j][i] != 120) {
					ymax = i;
					found = true;
				}
				if (found) break;
			}
			if (found) break;
		}

		int xmax = 0;
		for (int i = GRID_SIZE - 1; i >= 0; --i) {
			boolean found = false;
			for (int j = 0; j < GRID_SIZE; ++j) {
				if (cellTypes[i][j] != 120) {
					xmax = i;
					found = true;
				}
				if (found) break;
			}
			if (found) break;
		}

		this.maxX = -xmin * CELL_SIZE + 30;
		this.minX = -xmax * CELL_SIZE + SCREEN_W - 60;
		this.maxY = -ymin * CELL_SIZE + 30;
		this.minY = -ymax * CELL_SIZE + 290 - 60;
		this.mapOffsetX = maxX + (minX - maxX) / 2;
		this.mapOffsetY = maxY + (minY - maxY) / 2;

		// Maps narrower than the screen allowance are locked at the centre. With xmin 2 and xmax 8
		// the span is 180, under 210, so both limits become -45.
		if ((xmax - xmin) * CELL_SIZE < SCREEN_W - 30) {
			this.minX = this.mapOffsetX;
			this.maxX = this.mapOffsetX;
		}
		// The vertical check uses 290 as the usable height instead of SCREEN_H, with the same 30
		// px allowance.
		if ((ymax - ymin) * CELL_SIZE < 290 - 30) {
			this.minY = this.mapOffsetY;
			this.maxY = this.mapOffsetY;
		}

		System.gc();
		levelStarted = true;
		// Initialize the animation timer
		animTick = 0;
		setScreen(nextScreen);
	}
	
	private void setScreen(int newScreen) {
		screenId = newScreen;
		// Entering the menu snaps the bar straight to the selected row, so it does not slide over
		// from an old position.
		if (screenId == 1) {
			menuTargetY = menuIndex * 12;
			menuScrollY = menuTargetY;
		}
	}
	
	/**
	 * When the canvas is hidden during play, the game drops to the menu with Continue selected,
	 * leaving the board paused.
	 */
	public final void hideNotify() {
		if (screenId == 2) {
			setScreen(1);
			menuIndex = 0;
		}
	}

	/**
	 * Clears every cell to empty (120) and sets the move budget. Each level code is then mapped:
	 * 1, 32 and 120 are copied. 2, 101, 113, 114, 116 and 119 become floor with a critter of kind
	 * 5, 2, 0, 3, 4 and 1 respectively. Any other code stays empty.
	 */
	private void buildLevel(int level) {
		for (int i = 0; i < TYPE_COUNT; ++i) typeInLevel[i] = 0;

		// Clear the board
		for (int i = 0; i < GRID_SIZE; ++i) {
			for (int j = 0; j < GRID_SIZE; ++j) {
				cells[i][j] = null;
				cellTypes[i][j] = 120;
			}
		}
		
		// Number of moves allowed for the level
		movesLeft = this.levelMoves[level];
		
		for (int y = 0; y < GRID_SIZE; ++y) {
			for (int x = 0; x < GRID_SIZE; ++x) {
				
				byte code = levelData[level][x][y];
				
				// Final copies let the anonymous Critter's initializer capture the loop position.
				final int cellX = x;
				final int cellY = y;

				// Set up level layout
				switch (code) {
				case 1:
				case 32:
				case 120:
					cellTypes[x][y] = code;
					break;
				case 2:
					cellTypes[x][y] = 32;
					// Kind 5 gets no typeInLevel flag because its image sits in sprite row 5,
					// which loadSprites always reads.
					cells[x][y] = new Critter() {
						{
							gridX = cellX;
							gridY = cellY;
							drawX = gridX * CELL_SIZE;
							drawY = gridY * CELL_SIZE;
							targetX = drawX;
							targetY = drawY;
							kind = 5;
							animTime = randomInt(9) * 100;
							// shakeTimer starts at -1, so the removal check for 0 cannot fire
							// before startShake has run.
							shakeTimer = -1;
							dead = false;
						}

						private int jitterX, jitterY;

						// One call both draws and advances the critter. The frame index changes
						// every two calls, over nine frames. Grid position is turned into a pixel
						// target, and drawn position moves toward it 6 px per call; a three-cell
						// slide is 90 px, or 15 frames. A running shake counts down, and at 0 it
						// spawns a hit effect and particles at the cell centre and marks the
						// critter dead.
						public final void draw(Graphics g) {
							switch (kind) {
							case 5:
								g.drawImage(spriteFrames[5][0], mapOffsetX + drawX, mapOffsetY + drawY, 0);
								break;
							default:
								jitterX = 0;
								jitterY = 0;
								if (shakeTimer > 0) {
									jitterX = randomInt(6) - 3;
									jitterY = randomInt(6) - 3;
								}
								// Shaking adds a jitter of -3 to 2 px on each axis, and normal
								// sprites sit 5 px above their cell.
								g.drawImage(spriteFrames[kind][animTime / 100], jitterX + mapOffsetX + drawX, jitterY + mapOffsetY + drawY - 5, 0);
								break;
							}

							// animTime wraps at 900, so frame indexes stay in 0 to 8.
							animTime += 50;
							if (animTime / 100 == 9) {
								animTime = 0;
							}

							// slideCells changes only gridX and gridY; the target is derived from
							// them here, which produces the glide.
							targetX = gridX * CELL_SIZE;
							targetY = gridY * CELL_SIZE;

							if (drawX < targetX) drawX += CELL_ANIM_SPEED;
							if (drawX > targetX) drawX -= CELL_ANIM_SPEED;
							if (drawY < targetY) drawY += CELL_ANIM_SPEED;
							if (drawY > targetY) drawY -= CELL_ANIM_SPEED;

							if (shakeTimer > 0) shakeTimer--;

							if (shakeTimer == 0) {
								// Positions are board pixels with +15 for the cell centre; the
								// effect and particle code add the board offset when drawing.
								effects.addElement(new HitEffect(GameView.this, gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15));
								spawnParticles(gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15, 1, 1, 2, 20);
								dead = true;
							}
						}

						public final void startShake() {
							// A shake lasts 3 to 22 frames, so grouped critters pop at staggered
							// times.
							shakeTimer = randomInt(20) + 3;
						}
					};
					break;
				case 101:
					cellTypes[x][y] = 32;
					cells[x][y] = new Critter() {
						{
							gridX = cellX;
							gridY = cellY;
							drawX = gridX * CELL_SIZE;
							drawY = gridY * CELL_SIZE;
							targetX = drawX;
							targetY = drawY;
							// Same behaviour as above; this critter is kind 2, and the code below
							// flags it in typeInLevel.
							kind = 2;
							animTime = randomInt(9) * 100;
							shakeTimer = -1;
							dead = false;
						}

						private int jitterX, jitterY;

						public final void draw(Graphics g) {
							switch (kind) {
							case 5:
								g.drawImage(spriteFrames[5][0], mapOffsetX + drawX, mapOffsetY + drawY, 0);
								break;
							default:
								jitterX = 0;
								jitterY = 0;
								if (shakeTimer > 0) {
									jitterX = randomInt(6) - 3;
									jitterY = randomInt(6) - 3;
								}
								g.drawImage(spriteFrames[kind][animTime / 100], jitterX + mapOffsetX + drawX, jitterY + mapOffsetY + drawY - 5, 0);
								break;
							}

							animTime += 50;
							if (animTime / 100 == 9) {
								animTime = 0;
							}

							targetX = gridX * CELL_SIZE;
							targetY = gridY * CELL_SIZE;

							if (drawX < targetX) drawX += CELL_ANIM_SPEED;
							if (drawX > targetX) drawX -= CELL_ANIM_SPEED;
							if (drawY < targetY) drawY += CELL_ANIM_SPEED;
							if (drawY > targetY) drawY -= CELL_ANIM_SPEED;

							if (shakeTimer > 0) shakeTimer--;

							if (shakeTimer == 0) {
								effects.addElement(new HitEffect(GameView.this, gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15));
								spawnParticles(gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15, 1, 1, 2, 20);
								dead = true;
							}
						}

						public final void startShake() {
							shakeTimer = randomInt(20) + 3;
						}
					};
					typeInLevel[2] = 1;
					break;
				case 113:
					cellTypes[x][y] = 32;
					cells[x][y] = new Critter() {
						{
							gridX = cellX;
							gridY = cellY;
							drawX = gridX * CELL_SIZE;
							drawY = gridY * CELL_SIZE;
							targetX = drawX;
							targetY = drawY;
							// Kind 0 critter, identical otherwise.
							kind = 0;
							animTime = randomInt(9) * 100;
							shakeTimer = -1;
							dead = false;
						}

						private int jitterX, jitterY;

						public final void draw(Graphics g) {
							switch (kind) {
							case 5:
								g.drawImage(spriteFrames[5][0], mapOffsetX + drawX, mapOffsetY + drawY, 0);
								break;
							default:
								jitterX = 0;
								jitterY = 0;
								if (shakeTimer > 0) {
									jitterX = randomInt(6) - 3;
									jitterY = randomInt(6) - 3;
								}
								g.drawImage(spriteFrames[kind][animTime / 100], jitterX + mapOffsetX + drawX, jitterY + mapOffsetY + drawY - 5, 0);
								break;
							}

							animTime += 50;
							if (animTime / 100 == 9) {
								animTime = 0;
							}

							targetX = gridX * CELL_SIZE;
							targetY = gridY * CELL_SIZE;

							if (drawX < targetX) drawX += CELL_ANIM_SPEED;
							if (drawX > targetX) drawX -= CELL_ANIM_SPEED;
							if (drawY < targetY) drawY += CELL_ANIM_SPEED;
							if (drawY > targetY) drawY -= CELL_ANIM_SPEED;

							if (shakeTimer > 0) shakeTimer--;

							if (shakeTimer == 0) {
								effects.addElement(new HitEffect(GameView.this, gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15));
								spawnParticles(gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15, 1, 1, 2, 20);
								dead = true;
							}
						}

						public final void startShake() {
							shakeTimer = randomInt(20) + 3;
						}
					};
					typeInLevel[0] = 1;
					break;
				case 114:
					cellTypes[x][y] = 32;
					cells[x][y] = new Critter() {
						{
							gridX = cellX;
							gridY = cellY;
							drawX = gridX * CELL_SIZE;
							drawY = gridY * CELL_SIZE;
							targetX = drawX;
							targetY = drawY;
							// Kind 3 critter, identical otherwise.
							kind = 3;
							animTime = randomInt(9) * 100;
							shakeTimer = -1;
							dead = false;
						}

						private int jitterX, jitterY;

						public final void draw(Graphics g) {
							switch (kind) {
							case 5:
								g.drawImage(spriteFrames[5][0], mapOffsetX + drawX, mapOffsetY + drawY, 0);
								break;
							default:
								jitterX = 0;
								jitterY = 0;
								if (shakeTimer > 0) {
									jitterX = randomInt(6) - 3;
									jitterY = randomInt(6) - 3;
								}
								g.drawImage(spriteFrames[kind][animTime / 100], jitterX + mapOffsetX + drawX, jitterY + mapOffsetY + drawY - 5, 0);
								break;
							}

							animTime += 50;
							if (animTime / 100 == 9) {
								animTime = 0;
							}

							targetX = gridX * CELL_SIZE;
							targetY = gridY * CELL_SIZE;

							if (drawX < targetX) drawX += CELL_ANIM_SPEED;
							if (drawX > targetX) drawX -= CELL_ANIM_SPEED;
							if (drawY < targetY) drawY += CELL_ANIM_SPEED;
							if (drawY > targetY) drawY -= CELL_ANIM_SPEED;

							if (shakeTimer > 0) shakeTimer--;

							if (shakeTimer == 0) {
								effects.addElement(new HitEffect(GameView.this, gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15));
								spawnParticles(gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15, 1, 1, 2, 20);
								dead = true;
							}
						}

						public final void startShake() {
							shakeTimer = randomInt(20) + 3;
						}
					};
					typeInLevel[3] = 1;
					break;
				case 116:
					cellTypes[x][y] = 32;
					cells[x][y] = new Critter() {
						{
							gridX = cellX;
							gridY = cellY;
							drawX = gridX * CELL_SIZE;
							drawY = gridY * CELL_SIZE;
							targetX = drawX;
							targetY = drawY;
							// Kind 4 critter, identical otherwise.
							kind = 4;
							animTime = randomInt(9) * 100;
							shakeTimer = -1;
							dead = false;
						}

						private int jitterX, jitterY;

						public final void draw(Graphics g) {
							switch (kind) {
							case 5:
								g.drawImage(spriteFrames[5][0], mapOffsetX + drawX, mapOffsetY + drawY, 0);
								break;
							default:
								jitterX = 0;
								jitterY = 0;
								if (shakeTimer > 0) {
									jitterX = randomInt(6) - 3;
									jitterY = randomInt(6) - 3;
								}
								g.drawImage(spriteFrames[kind][animTime / 100], jitterX + mapOffsetX + drawX, jitterY + mapOffsetY + drawY - 5, 0);
								break;
							}

							animTime += 50;
							if (animTime / 100 == 9) {
								animTime = 0;
							}

							targetX = gridX * CELL_SIZE;
							targetY = gridY * CELL_SIZE;

							if (drawX < targetX) drawX += CELL_ANIM_SPEED;
							if (drawX > targetX) drawX -= CELL_ANIM_SPEED;
							if (drawY < targetY) drawY += CELL_ANIM_SPEED;
							if (drawY > targetY) drawY -= CELL_ANIM_SPEED;

							if (shakeTimer > 0) shakeTimer--;

							if (shakeTimer == 0) {
								effects.addElement(new HitEffect(GameView.this, gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15));
								spawnParticles(gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15, 1, 1, 2, 20);
								dead = true;
							}
						}

						public final void startShake() {
							shakeTimer = randomInt(20) + 3;
						}
					};
					typeInLevel[4] = 1;
					break;
				case 119:
					cellTypes[x][y] = 32;
					cells[x][y] = new Critter() {
						{
							gridX = cellX;
							gridY = cellY;
							drawX = gridX * CELL_SIZE;
							drawY = gridY * CELL_SIZE;
							targetX = drawX;
							targetY = drawY;
							// Kind 1 critter, identical otherwise.
							kind = 1;
							animTime = randomInt(9) * 100;
							shakeTimer = -1;
							dead = false;
						}

						private int jitterX, jitterY;

						public final void draw(Graphics g) {
							switch (kind) {
							case 5:
								g.drawImage(spriteFrames[5][0], mapOffsetX + drawX, mapOffsetY + drawY, 0);
								break;
							default:
								jitterX = 0;
								jitterY = 0;
								if (shakeTimer > 0) {
									jitterX = randomInt(6) - 3;
									jitterY = randomInt(6) - 3;
								}
								g.drawImage(spriteFrames[kind][animTime / 100], jitterX + mapOffsetX + drawX, jitterY + mapOffsetY + drawY - 5, 0);
								break;
							}

							animTime += 50;
							if (animTime / 100 == 9) {
								animTime = 0;
							}

							targetX = gridX * CELL_SIZE;
							targetY = gridY * CELL_SIZE;

							if (drawX < targetX) drawX += CELL_ANIM_SPEED;
							if (drawX > targetX) drawX -= CELL_ANIM_SPEED;
							if (drawY < targetY) drawY += CELL_ANIM_SPEED;
							if (drawY > targetY) drawY -= CELL_ANIM_SPEED;

							if (shakeTimer > 0) shakeTimer--;

							if (shakeTimer == 0) {
								effects.addElement(new HitEffect(GameView.this, gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15));
								spawnParticles(gridX * CELL_SIZE + 15, gridY * CELL_SIZE + 15, 1, 1, 2, 20);
								dead = true;
							}
						}

						public final void startShake() {
							shakeTimer = randomInt(20) + 3;
						}
					};
					typeInLevel[1] = 1;
					break;
				}
			}
		}
	}
	
	/**
	 * Reads 40 files named 1.lab to 40.lab from the root of the resources. Each file has 12 bytes
	 * per row, 120 in all. A file that is missing or short fails only its own level; unread cells
	 * keep 0, which buildLevel treats as empty.
	 */
	private void loadLevels() {
		
		InputStream is = null;
		DataInputStream dis = null;
		
		for (int level = 0; level < 40; level++) {
			try {
				System.gc();
				is = this.getClass().getResourceAsStream("/levels/" + (level + 1) + ".lab");
				dis = new DataInputStream(is);
				
				// Each row holds 10 cells followed by 2 bytes that are skipped
				for (int y = 0; y < GRID_SIZE; y++) {
					for (int x = 0; x < GRID_SIZE; x++) {
						levelData[level][x][y] = dis.readByte();
					}
					dis.skipBytes(2);
				}
				
				dis.close(); is.close();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Spends a move, then moves every critter as far as it can in one direction, until the next
	 * cell is occupied or is not floor. Full sweeps repeat until nothing moves, because scan order
	 * can leave a critter blocked by one that moves later in the same sweep.
	 */
	private void slideCells(int direction) {
		final int MAX_LENGTH = 100;
		boolean moved = false;
		int dx = 0, dy = 0;
		switch (direction) {
		case 1: dx = -1; break;
		case 2: dx = 1; break;
		case 3: dy = -1; break;
		case 4: dy = 1; break;
		}
		// The move is spent even when no critter can move.
		movesLeft--;
		int length = 0;
		
		while (true) {
			moved = false;
			for (int x = 0; x < GRID_SIZE; x++) {
				for (int y = 0; y < GRID_SIZE; y++) {
					if (cells[x][y] != null) {
						int newX = x;
						int newY = y;
						length = 0;
						// Walls (1) and empty cells (120) stop a critter just as another critter
						// does; MAX_LENGTH caps one walk at 100 steps.
						while (length < MAX_LENGTH && cells[newX + dx][newY + dy] == null && cellTypes[newX + dx][newY + dy] == 32) {
							newX += dx;
							newY += dy;
							length++;
						}
						if (!(newX == x && newY == y)) {
							cells[newX][newY] = cells[x][y];
							cells[x][y] = null;
							cells[newX][newY].gridX = newX;
							cells[newX][newY].gridY = newY;
							moved = true;
						}
					}
				}
			}
			// Sliding right, critters at x 2 and 3 with floor up to x 8: the first sweep moves 3
			// to 8, the second moves 2 to 7, and the third moves nothing and ends the loop.
			if (!moved) break;
		}
	}
}
