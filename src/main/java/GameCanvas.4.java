import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static int frameCounter;
	static int exitButtonX = -1;
	static int selectionIndex = -1;
	private static boolean optionFlag = false;
	private static int[][] buttonRects = {
			{155, 545, 17, 50},
			{65, 570, 19, 52},
			{245, 570, 21, 54},
			{155, 605, 20, 56}
	};
	private static Sprite extraSprite;
	private static long lastTime;
	private static long startTime;
	private static short[] shortTable;
	private static int[] levelTapRects = {
			210, 300,
			225, 295,
			130, 330,
			132, 340,
			115, 385,
			110, 278,
			105, 295,
			85, 295,
			75, 285
	};
	public static GloftHAWX midlet;
	public static int screenState;
	public static Graphics screenGraphics;
	private static Graphics bufferGraphics;
	private static Sprite font;
	private static boolean sceneLoaded;
	public static long tickCounter;
	private static boolean isFirstRun = true;
	public static int pointerX;
	public static int pointerY;
	public static GameEntity[] entities;
	public static int pointerState;
	public static int[][] layers;
	public static int[] layerCounts;
	public static int scrollProgress;
	public static GameEntity player;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int lastHovered = -1;
	public static int lastSelected = -1;
	public static int iconCount;
	private static String[] strings;
	public static Sprite[] spriteSheets = new Sprite[63];
	private static int backgroundIndex = 0;
	private static GameCanvas instance;
	static int introPhase = -2;
	static int overlayAlpha;
	static boolean optionEnabled;
	private static long typeMask;
	public static boolean introDone;
	static GameEntity[] menuItems = new GameEntity[5];
	static int selectedIndex;
	private static byte[] menuIcons = {5, 6, 58, 7, 41};
	private static byte[] menuStars;
	private static byte[] menuSpriteIds;
	private static int scrollOffset;
	static boolean dialogDone;
	private static int savedTime;
	private static int animStep;
	private static int animLimit;
	private static boolean animating;
	private static int animFrom;
	private static boolean showHint;
	private static Sprite fontSheet;
	private static byte[] levelData3;
	private static String levelNameA;
	private static String levelNameB;
	private static byte[] imageData;
	private static int mapWidth;
	private static int mapHeight;
	private static int pixelWidth;
	private static int pixelHeight;
	public static int scrollLimit;
	private static int lastTileX;
	private static int lastTileY;
	private static int lastTileW;
	private static int lastTileH;
	private static boolean forceRedraw;
	private static int scrollY;
	private static int scrollX;
	private static Sprite hudSheet;
	private static Sprite iconSetB;
	private static Image backBuffer;
	private static Graphics bufferImageGraphics;
	public static int introTimer2;
	private static boolean menuActive;
	private static int blinkCounter;
	static boolean lastSlotLocked;
	private static SaveData saveInfo;
	public static DataInputStream dataStream;
	private static Image fadeImage;
	private static int[] fadePixels;
	private static Graphics fadeGraphics;
	public static int level;
	public static boolean fading;
	private static int fadeTop;
	private static int fadeHeight;
	private static int fadeOffset;

	public static void drawFlash() {
		clipTo(screenGraphics, 0, 0, 360, 540);
		fillAlphaRect(screenGraphics, 0, 0, 360, 540, 0, 50);
	}

	private static void loadImagesAtIndex() {
		// Stays -1 when no prefix matches, and -1 is still passed to hasImageSet.
		int imageIndex = -1;

		if (levelNameA.indexOf("D_") != -1 || levelNameA.indexOf("A_") != -1) {
			imageIndex = 2;
		} else if (levelNameA.indexOf("J_") != -1 || levelNameA.indexOf("M_") != -1) {
			imageIndex = 4;
		} else if (levelNameA.indexOf("CT_") != -1) {
			imageIndex = 3;
		} else if (levelNameA.indexOf("C_") != -1) {
			imageIndex = 1;
		}

		if (!SaveData.hasImageSet(imageIndex)) {
			loadImageSet(imageIndex);
		}
	}

	/**
	 * Performs one loading phase per call. introPhase then advances by one until it reaches 100,
	 * where it waits for input.
	 */
	private static void runIntroStep() {
		try {
			saveInfo.update();
			switch (introPhase) {
				case 0:
					prepareScene();
					break;
				case 1:
					backBuffer = Image.createImage(384, 560);
					bufferImageGraphics = backBuffer.getGraphics();
					if (fontSheet != null) {
						fontSheet.drawFrame(bufferImageGraphics, 3, 0, 0, 0, 0, 0, 0);
						fontSheet = null;
					}
					break;
				case 2:
					// The file opened here is read through phases 3 and 4 and closed in phase 5.
					openFile(new StringBuffer().append("/lv").append(level).toString());
					break;
				case 3:
					dataStream.readInt();
					final DataInputStream dis = dataStream;
					try {
						dis.readUnsignedShort();
						dis.readUnsignedShort();
						mapWidth = dis.readUnsignedShort();
						mapHeight = dis.readUnsignedShort();
						// Cells are 16 px, and scrollLimit is the map width in the same 8.8 fixed
						// point as the camera. For example, a 20 by 30 map is 320 by 480 px and
						// needs 1800 bytes of cell data, three per cell.
						pixelWidth = mapWidth << 4;
						pixelHeight = mapHeight << 4;
						scrollLimit = pixelWidth << 8;
						imageData = new byte[mapWidth * mapHeight * 3];
						dis.readFully(imageData);
					} catch (Exception ex) {
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 1, 1);
					}
					scrollProgress = 0;
					break;
				case 4:
					dataStream.readInt();
					levelData3 = new byte[dataStream.readUnsignedShort()];
					dataStream.readFully(levelData3);
					unloadLevelSprites();
					break;
				case 5:
					levelNameA = null;
					levelNameB = null;
					// Both names must be read before closeFile, since phases 7 and 8 open these
					// files.
					levelNameA = dataStream.readUTF();
					levelNameB = dataStream.readUTF();
					closeFile();
					break;
				case 6:
					saveInfo.loadSlot(0);
					break;
				case 7:
					try {
						hudSheet = new Sprite();
						openFile(levelNameA);
						hudSheet.load(dataStream);
						closeFile();
					} catch (Exception ex) {
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 1, 1);
					}
					break;
				case 8:
					try {
						iconSetB = new Sprite();
						openFile(levelNameB);
						iconSetB.load(dataStream);
						closeFile();
					} catch (Exception ex) {
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 1, 1);
					}
					break;
				case 9:
					int leftFlag = 0;
					int rightFlag = 0;
					if (isFifthCell()) {
						leftFlag = 1;
						rightFlag = 1;
					}
					hudSheet.setMode(1);
					hudSheet.setVariant(leftFlag);

					iconSetB.setMode(1);
					iconSetB.setVariant(rightFlag);

					Sprite.configure(1, 120);
					break;
				case 10:
					font = new Sprite();
					openFile("/H.bs");
					font.load(dataStream);
					closeFile();
					break;
				case 11:
					openFile("/spr");
					// typeMask selects which sprite ids the pack phases load, and phase 80 clears
					// it.
					typeMask |= 0x1000000400c000L;
					break;
				case 81:
					initPool();
					break;
				default:
					// Phases 12 to 79 each consume one sprite record, so a pack sequence holds at
					// most 68 records across all its files.
					if (introPhase >= 12 && introPhase < 80) {
						// Sprite pack: records of (id, size, data); negative ids switch or end the stream
						if (dataStream != null) {
							byte spriteId;
							if ((spriteId = dataStream.readByte()) >= 0) {
								int size;
								// A record with size 0 or less carries no data, and nothing is
								// skipped.
								if ((size = dataStream.readInt()) > 0) {
									// Unwanted or already loaded ids are skipped by their size so
									// the stream stays aligned on the next record. The length
									// check is needed because a long shift uses only the low 6
									// bits of the id.
									if ((typeMask & (1L << spriteId)) != 0L && spriteId < spriteSheets.length) {
										if (spriteSheets[spriteId] == null) {
											System.out.println(new StringBuffer()
													.append("Loading sprite id = ").append(spriteId).toString());
											spriteSheets[spriteId] = new Sprite(dataStream);
											if ((0x508422200c442e0L & (1L << spriteId)) != 0L) {
												Sprite.register(spriteSheets[spriteId]);
											}
											if ((0xc00000040000L & (1L << spriteId)) != 0L) {
												spriteSheets[spriteId].setMode(3);
											} else if ((0L & (1L << spriteId)) == 0L) {
												if (spriteId == 55) {
													spriteSheets[spriteId].setPaletteEntry(0, 128);
												}
												if (spriteId == 51) {
													spriteSheets[spriteId].cacheImage(1, 0, -1, -1, true);
												} else if (spriteId == 56) {
													if (isFifthCell()) {
														spriteSheets[spriteId].cacheImage(5, 0, -1, -1, false);
														spriteSheets[spriteId].cacheImage(6, 0, -1, -1, true);
													} else {
														spriteSheets[spriteId].cacheImage(0, 0, -1, -1, false);
														spriteSheets[spriteId].cacheImage(1, 0, -1, -1, false);
														spriteSheets[spriteId].cacheImage(2, 0, -1, -1, false);
														spriteSheets[spriteId].cacheImage(3, 0, -1, -1, false);
														spriteSheets[spriteId].cacheImage(4, 0, -1, -1, true);
													}
												} else {
													for (int idx = 0; idx < spriteSheets[spriteId].imageCount; idx++) {
														if (idx == spriteSheets[spriteId].imageCount - 1) {
															spriteSheets[spriteId].cacheImage(idx, 0, -1, -1, true);
														} else {
															spriteSheets[spriteId].cacheImage(idx, 0, -1, -1, false);
														}
													}
												}
											}
										} else {
											dataStream.skipBytes(size);
										}
									} else {
										dataStream.skipBytes(size);
									}
								}
							} else if (spriteId <= -2) {
								System.out.println("Close stream");
								openFile(new StringBuffer().append("/spr").append(-spriteId).toString());
								System.out.println(new StringBuffer().append("Open stream: /spr").append(-spriteId)
										.toString());
							} else if (spriteId == -1) {
								closeFile();
							}
						}
					} else if (introPhase == 80) {
						Sprite.configure(3, 100);
						typeMask = 0L;
					} else if (introPhase >= 100 && isInputHeld(8208)) {
						closeFile();
						startLevel(false);
						resetInput();
						screenState = 5;
						fontSheet = null;
						Sprite.selectBank(0);
						// The increment below turns -1 into 0, so the next call restarts at phase
						// 0.
						introPhase = -1;
						unloadSprite(3);
					}
					break;
			}
			if (introPhase < 100) {
				introPhase++;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static void drawIntroFrame() {
		drawOverlay(0);
		drawLevelMap(backgroundIndex);
		if (introPhase >= 100) {
			// Blinks the prompt so it shows in 5 calls out of every 10.
			if (blinkCounter++ % 10 < 5) {
				drawText(getString(1061), 0,
						509, 360, 1, false, 3);
			}
			// A tap anywhere acts as a press and release of KEY_NUM5 (code 53).
			if (isTapped(0, 0, 360, 540)) {
				instance.keyPressed(53);
				instance.keyReleased(53);
				return;
			}
		} else {
			int progress = introPhase;
			int total = 100;
			// The progress frame scales introPhase 0..99 over the frame count.
			spriteSheets[3].drawFrame(screenGraphics, 4, progress * spriteSheets[3].getFrameCount(4) / 100,
					180, 513, 0, 0, 0);
		}
	}

	private static void drawGameScreen(boolean animate) {
		if (!fading) {
			Graphics screen = screenGraphics;
			// While lastHovered counts down with no selection active, every even value fills the
			// view white instead of drawing the map.
			if (lastSelected < 0 && lastHovered >= 0 && lastHovered-- % 2 == 0 && animate) {
				fillBox(0xFFFFFF, 0xFFFFFFFF, 0, 0, 360, 540);
			} else {
				// Camera offsets are 8.8 fixed point, so the low 8 bits are dropped here.
				int shake = cameraOffsetY >> 8;
				if (lastSelected >= 0 && animate) {
					// lastSelected counts down and moves the view alternately 3 px up and down
					// each frame.
					shake += lastSelected % 2 == 0 ? -3 : 3;
					lastSelected--;
				}
				int pixelX = cameraOffsetX >> 8;
				int copyY = shake;
				int copyX = pixelX;
				// Tiles here are 24 by 16 px. tileX..tileXEnd spans 16 columns (384 px) and
				// tileY..tileYEnd spans 35 rows (560 px), exactly the back buffer size.
				int tileX = pixelX / 24;
				int tileXEnd = tileX + 15;
				int tileY = copyY >> 4;
				int tileYEnd = tileY + 34;
				// A jump wider than the buffer cannot be patched strip by strip, so the whole
				// region is redrawn.
				if (forceRedraw
						|| (lastTileX > tileX ? lastTileX - tileX : tileX - lastTileX) > 16
						|| (lastTileY > tileY ? lastTileY - tileY : tileY - lastTileY) > 34) {
					forceRedraw = false;
					if (!GameEntity.mapShifted) {
						lastTileX = tileX;
						lastTileY = tileY;
						lastTileW = tileXEnd;
						lastTileH = tileYEnd;
						drawMapRegion(tileX, tileY, tileXEnd, tileYEnd);
					}
				}
				// After a map shift the buffer contents are kept and scrollX/scrollY are rebased
				// instead. For example, lastTileY 10 to tileY 8 adds 160 - 128 = 32 to scrollY.
				if (GameEntity.mapShifted) {
					if (lastTileY != tileY) {
						scrollY += (lastTileY << 4) - (tileY << 4);
					} else {
						scrollX += lastTileX * 24 - tileX * 24;
					}
					lastTileX = tileX;
					lastTileY = tileY;
					lastTileW = tileXEnd;
					lastTileH = tileYEnd;
					GameEntity.mapShifted = false;
				}
				// Only newly exposed columns are drawn: those right of lastTileW when moving
				// right, or left of lastTileX when moving left.
				if (lastTileX != tileX) {
					int fromX;
					int toX;
					if (lastTileX < tileX) {
						fromX = lastTileW + 1;
						toX = tileXEnd;
					} else {
						fromX = tileX;
						toX = lastTileX - 1;
					}
					drawMapRegion(fromX, tileY, toX, tileYEnd);
					lastTileX = tileX;
					lastTileW = tileXEnd;
				}
				if (lastTileY != tileY) {
					int fromY;
					int toY;
					if (lastTileY < tileY) {
						fromY = lastTileH + 1;
						toY = tileYEnd;
					} else {
						fromY = tileY;
						toY = lastTileY - 1;
					}
					drawMapRegion(tileX, fromY, tileXEnd, toY);
					lastTileY = tileY;
					lastTileH = tileYEnd;
				}
				// The back buffer wraps around, so the view may need up to four copies
				int left = (copyX + scrollX) % 384;
				int top;
				if ((top = (copyY + scrollY) % 560) < 0) {
					top += 560;
				}
				if (left < 0) {
					left += 384;
				}
				int right = (copyX + 360 + scrollX) % 384;
				int bottom;
				if ((bottom = (copyY + 540 + scrollY) % 560) < 0) {
					bottom += 560;
				}
				if (right < 0) {
					right += 384;
				}
				// right <= left means the 360 px view crosses the buffer's right edge. For
				// example, an offset of 100 gives left 100 and right 76, so 284 columns come from
				// x 100 and 76 columns from x 0, drawn at x 284.
				if (right > left) {
					if (bottom > top) {
						drawSpriteAt(left, top, 360, 540, 0, 0);
					} else {
						drawSpriteAt(left, top, 360, 540 - bottom, 0, 0);
						drawSpriteAt(left, 0, 360, bottom, 0, 540 - bottom);
					}
				} else if (bottom > top) {
					drawSpriteAt(left, top, 360 - right, 540, 0, 0);
					drawSpriteAt(0, top, right, 540, 360 - right, 0);
				} else {
					drawSpriteAt(left, top, 360 - right, 540 - bottom, 0, 0);
					drawSpriteAt(left, 0, 360 - right, bottom, 0, 540 - bottom);
					drawSpriteAt(0, top, right, 540 - bottom, 360 - right, 0);
					drawSpriteAt(0, 0, right, bottom, 360 - right, 540 - bottom);
				}
			}
			clipTo(screen, 0, 0, 360, 540);
			for (int cellRow = 0; cellRow < layers.length; cellRow++) {
				for (int cellCol = 0; cellCol < layerCounts[cellRow]; cellCol++) {
					// When rendering into fadeGraphics, the player and type 9 entities are left
					// out, and the HUD below is skipped.
					if (screenGraphics != fadeGraphics
							|| entities[layers[cellRow][cellCol]] != player
							&& entities[layers[cellRow][cellCol]].type != 9) {
						entities[layers[cellRow][cellCol]].draw(screen, animate);
					}
				}
			}
			if (screenGraphics == fadeGraphics) {
				return;
			}
			Graphics graphics;
			clipTo(graphics = fading ? bufferGraphics : screenGraphics, 0, 0, 360, 540);
			drawAnimFrame(14, 0, 0L, 0, 0);
			int pressed = 0;
			exitButtonX = spriteSheets[14].getFrameWidth(10, 1);
			if (isHovered(0, 507, exitButtonX + 10 + 20, 21)) {
				pressed = 1;
			}
			spriteSheets[14].drawFrame(screenGraphics, 10, pressed, 5, 519, 0, 0, 0);
			if (!menuActive && !dialogDone && overlayAlpha == 0) {
				showHint = true;
			} else {
				showHint = false;
			}
			for (int idx = 0; idx <= iconCount; idx++) {
				// Slots 0 to 2 are laid out from the left edge and later ones from the right, 21
				// px apart.
				if (idx < 3) {
					drawAnimFrame(14, 1, 0L, 16 + idx * 21, 13);
				} else {
					drawAnimFrame(14, 1, 0L, 344 - (5 - idx) * 21 - 1, 13);
				}
			}
			// A change in iconCount starts a one-off animation on the slot gained or lost, which
			// is the higher of the old and new counts. A loss runs one step longer.
			if (savedTime != iconCount) {
				animating = true;
				animFrom = Math.max(savedTime, iconCount);
				animLimit = savedTime > iconCount ? 9 : 8;
				savedTime = iconCount;
				animStep = 0;
			}
			if (animating) {
				int x = 16 + animFrom * 21;
				if (animFrom >= 3) {
					x = 344 - (5 - animFrom) * 21;
				}
				drawAnimFrame(14, 2, animStep, x, 13);
				if (animStep++ >= animLimit) {
					animStep = 0;
					animating = false;
				}
			}
			// While a timer is below its limit, the frame is picked by the fraction reached. For
			// example, introTimer2 of 1 out of 3 selects a third of the frame count. At the limit
			// the looping animation plays.
			if (introTimer2 < 3) {
				spriteSheets[14].drawFrame(graphics, 6, introTimer2
						* spriteSheets[14].getFrameCount(6) / 3, 60, 525, 0, 0, 0);
			} else {
				drawAnimFrame(14, 7, tickCounter, 66, 525);
			}
			if (GameEntity.flashTimer < 300) {
				spriteSheets[14].drawFrame(graphics, 4, GameEntity.flashTimer
						* spriteSheets[14].getFrameCount(4) / 300, 195, 525, 0, 0, 0);
			} else {
				drawAnimFrame(14, 5, tickCounter, 195, 525);
			}
			if (GameEntity.alertVisible) {
				clipTo(screenGraphics, 0, 0, 360, 540);
				drawAnimFrame(25, 3, tickCounter, 120, 0);
				drawAnimFrame(25, 4, tickCounter, 120, 540);
			}
		} else {
			Graphics screen = screenGraphics;
			if (fadeOffset != fadeTop) {
				screen.drawImage(fadeImage, 0, 0, 0);
			} else {
				screen.drawRGB(fadePixels, 0, 360, 0, fadeTop, 360, fadeHeight,
						true);
			}
			player.draw(screenGraphics, true);
			screen.setColor(0);
			screen.fillRect(0, 0, 360, fadeOffset);
			screen.fillRect(0, 540 - fadeOffset, 360, fadeOffset);
		}
		if (overlayAlpha > 0) {
			// Bars grow 4 px per overlayAlpha step. At 6 they are 24 px, and while the player is
			// not finished the command bar is drawn and the method returns with introDone set.
			int barH = overlayAlpha << 2;
			int shift = 0;
			if (lastSelected >= 0 && animate) {
				shift = lastSelected % 2 == 0 ? 2 : -2;
			}
			fillBox(0, 0xFFFFFFFF, 0, 0, 360, barH - shift + 5);
			fillBox(0, 0xFFFFFFFF, 0, 540 - barH - shift, 360, 540);
			if (overlayAlpha == 6 && !player.finished && animate) {
				introDone = true;
				drawCommandBar(true, 100, 255);
				return;
			}
			introDone = false;
		}
	}

	/**
	 * Time is taken modulo the frame count so any tick value loops. A sheet not yet loaded is
	 * skipped.
	 */
	private static void drawAnimFrame(int sheet, int frame, long time, int x, int y) {
		if (spriteSheets[sheet] != null) {
			spriteSheets[sheet].drawFrame(screenGraphics, frame,
					(int) (time % spriteSheets[sheet].getFrameCount(frame)), x, y, 0, 0, 0);
		}
	}

	private static void drawMenuScreen() {
		// Five icons give slotW 280 / 4 = 70, placing slot centres at x 40, 110, 180, 250 and 320.
		int slotW = 280 / (menuIcons.length - 1);
		clipTo(screenGraphics, 0, 0, 360, 540);
		drawAnimFrame(37, 8, tickCounter, 0, 60);
		drawText(getString(1057), 0, 87, 360, 1, false, 2);
		for (int idx = 0; idx < menuIcons.length; idx++) {
			if (lastSlotLocked && idx == menuIcons.length - 1) {
				drawAnimFrame(37, 22, tickCounter, 40 + idx * slotW, 401);
			} else {
				drawAnimFrame(menuIcons[idx], 7, tickCounter, 40 + idx * slotW, 401);
				int labelW = spriteSheets[menuIcons[idx]].getFrameWidth(7, 1);
				int labelH = spriteSheets[menuIcons[idx]].getFrameHeight(7, 1);
				if (isHovered(40 + idx * slotW - labelW / 2, 401, labelW, labelH)) {
					selectedIndex = idx;
				}
				if (isTapped(40 + idx * slotW - labelW / 2, 401, labelW, labelH)) {
					// A second tap on the same slot confirms it
					if (frameCounter == idx) {
						instance.keyPressed(53);
						instance.keyReleased(53);
					}
					// frameCounter holds the last tapped slot for the double-tap test.
					frameCounter = idx;
				}
			}
			if (idx == selectedIndex) {
				drawAnimFrame(37, 16, tickCounter, 40 + idx * slotW, 401);
			}
		}
		clipTo(screenGraphics, 80, 196, 200, 177);
		for (int idx = 0; idx < menuIcons.length; idx++) {
			if (idx == selectedIndex) {
				// Items move up 30 px (7680 in 8.8) per frame. The selected one stops at 300 px
				// (76800) and the rest at 450 px (115200). Both stops are multiples of 7680, which
				// the != tests rely on.
				if (menuItems[idx].posY != 76800) {
					menuItems[idx].posY -= 7680;
				}
			} else if (menuItems[idx].posY != 115200) {
				menuItems[idx].posY -= 7680;
			}
			// An item passing above 0 wraps to 450 px, so deselected items leave through the top
			// and come back at the bottom.
			if (menuItems[idx].posY < 0) {
				menuItems[idx].posY = 115200;
			}
			menuItems[idx].draw(screenGraphics, true);
		}
		if (menuItems[selectedIndex].posY == 76800) {
			drawAnimFrame(9, menuSpriteIds[selectedIndex], tickCounter,
					menuItems[selectedIndex].posX >> 8, menuItems[selectedIndex].posY >> 8);
		}
		clipTo(screenGraphics, 0, 0, 360, 540);
		drawAnimFrame(37, selectedIndex + 17, tickCounter, 5, 330);
		drawText(getString(1058), 270, 326, 360,
				4, false, 1);
		drawText(getString(1059), 270, 360, 360,
				4, false, 1);
		int rowY = 270;
		for (int row = 1; row <= 4; row++) {
			int leftFrame = 294;
			// Each item has two star counts, and row r is drawn filled (294) while the count is at
			// least r.
			if (menuStars[(selectedIndex << 1)] < row) {
				leftFrame = 293;
			}
			spriteSheets[20].drawModule(screenGraphics, leftFrame, rowY, 343, 0);
			int rightFrame = 294;
			if (menuStars[(selectedIndex << 1) + 1] < row) {
				rightFrame = 293;
			}
			spriteSheets[20].drawModule(screenGraphics, rightFrame, rowY, 375, 0);
			rowY += 14;
		}
		int textResult = drawText(getString(1154 + selectedIndex),
				scrollOffset, 493, 65535, 4, false,
				Graphics.HCENTER);
		// The description scrolls left 2 px per frame and restarts at x 360 when drawText returns
		// a negative value.
		scrollOffset -= 2;
		if (textResult < 0) {
			scrollOffset = 360;
		}
		clipTo(screenGraphics, 0, 0, 360, 540);
	}
}
