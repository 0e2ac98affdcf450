import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static int pendingState = -1;
	private static int[][] buttonRects = { { 155, 545, 17, 50 },
			{ 65, 570, 19, 52 }, { 245, 570, 21, 54 }, { 155, 605, 20, 56 } };

	public static int screenState;

	public static Graphics screenGraphics;

	private static long frameStartTime;

	private static long frameTime2;

	public static int keyHold;

	private static int keyState;

	public static int levelIndex;

	private static int pendingPressed;

	private static int pendingReleased;

	private static int lastPressed;

	public static int menuIndex;

	public static int[] animFrames;

	public static GameEntity[] actors;

	public static int counter;

	public static int frameCount;

	public static GameEntity player;

	public static byte[][][] levelData = new byte[111][][];

	public static int cursorFrame;

	public static int difficulty2;

	private static int idleFrames = 0;

	static int difficulty3;

	private static byte[] imageData;

	private static int mapWidth;

	private static int mapHeight;

	private static int scrollY;

	private static int scrollX;

	private static SpriteSheet hudSheet;

	private static SpriteSheet iconSetB;

	private static Image backBuffer;

	private static Graphics bufferImageGraphics;

	public static int maxLife;

	public static int lifePercent;

	public static int totalScore;

	public static int baseScore;

	public static int comboCount;

	public static int linesCleared;

	private static int chainCount;

	public static int bonusCount;

	private static int placement;

	private static String inputBuffer;

	private static int[] keyBuffer;

	private static boolean sequenceReady;

	private static int toggles;

	private static int keyIndex;

	private static String[] cheatCodes;

	private static boolean inputLocked;

	private static byte[] stateTable;

	private static char[] initials;

	private static int inputMode;

	static boolean extraFlag;

	private static byte[] nodeFlags;

	private static byte[] extraBuffer;

	public static int currentLevel;

	// Draws map cells into the wrapping 384x560 back buffer; each cell holds
	// a flag byte followed by one tile index per layer.
	private static void drawMapRegion(int x1, int y1, int x2, int y2) {
		// Java's % keeps the sign of the left side, so a negative scroll gives a negative
		// remainder; adding 560 keeps the row inside the wrapping buffer.
		int sy;
		if ((sy = ((y1 << 4) + scrollY) % 560) < 0)
			sy += 560;
		for (int my = y1; my <= y2; my++) {
			int sx;
			if ((sx = (x1 * 24 + scrollX) % 384) < 0)
				sx += 384;
			for (int mx = x1; mx <= x2; mx++) {
				int idx;
				if (mx < 0 || mx >= mapWidth || my < 0 || my >= mapHeight)
					idx = -1;
				else
					idx = (my * mapWidth + mx) * 3;
				if (idx >= 0)
					for (int layer = 0; layer < 2; layer++) {
						int tile;
						// A tile byte of 255 leaves that layer empty.
						if ((tile = imageData[idx + 1 + layer] & 0xff) != 255) {
							// Layer 0 reads flag bits 128 and 64; layer 1 reads flag bits 32 and
							// 16.
							int highBit = 128 / (1 << (layer << 1));
							int lowBit = 64 / (1 << (layer << 1));
							boolean firstLayer;
							SpriteSheet layerSheet;
							if ((layerSheet = (firstLayer = (layer == 0)) ? hudSheet : iconSetB) != null) {
								int tileState = 0;
								if ((imageData[idx] & highBit) != 0)
									tileState = 1;
								if ((imageData[idx] & lowBit) != 0)
									tileState |= 2;
								// The clip is one 24x16 cell, so a frame cannot spill into
								// neighbouring cells.
								bufferImageGraphics.setClip(sx, sy, 24, 16);
								SpriteSheet sheet = firstLayer ? hudSheet : iconSetB;
								// Tile indices at or past the sheet's frameCount are skipped.
								if (tile < sheet.frameCount)
									sheet.drawFrame(bufferImageGraphics, tile,
											sx, sy,
											tileState);
							}
						}
					}
				sx += 24;
				if (sx >= 384)
					sx -= 384;
			}
			sy += 16;
			if (sy >= 560)
				sy -= 560;
		}
	}

	private static void drawSpriteAt(int offX, int offY, int cw, int ch,
			int x, int y) {
		// The height is cut so nothing is drawn below y=540. For example, y=520 and ch=40 clip to
		// a height of 20.
		clipTo(screenGraphics, x, y, cw, (y + ch <= 540) ? ch : (540 - y));
		Image image = backBuffer;
		// Anchor 20 is TOP|LEFT. The buffer is shifted so that its point (offX, offY) lands at (x,
		// y).
		screenGraphics.drawImage(image, x - offX, y - offY, 20);
	}

	public static void fillBox(int color, int border, int x, int y, int w,
			int h) {
		clipTo(screenGraphics, 0, 0, 360, 540);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, w, h);
		if (border != -1) {
			screenGraphics.setColor(border);
			drawLine(x, y - 1, x + w, y - 1);
			drawLine(x, y + h, x + w, y + h);
		}
	}

	public static void clipTo(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		screenGraphics.drawLine(x1, y1, x2, y2);
	}

	public static void computeScore() {
		int pct;
		// Life is capped at 100. Any nonzero life that rounds down to 0% becomes 1%, so with
		// maxLife 300 and life 2, 200/300 gives 0 and then 1.
		if ((pct = (lifePercent >= maxLife) ? 100 : (100 * lifePercent
				/ maxLife)) == 0 && lifePercent > 0)
			pct = 1;
		lifePercent = pct;
		// scoreTable has seven entries per difficulty2: full-life score, per-percent, combo,
		// lines, chain, the status-300 bonus, and a percentage scale.
		int lifeScore = (pct == 100) ? GameData.scoreTable[difficulty2 * 7]
				: (GameData.scoreTable[difficulty2 * 7 + 1] * lifePercent);
		baseScore = baseScore * GameData.scoreTable[difficulty2 * 7 + 6]
				/ 100;
		totalScore = baseScore
				+ lifeScore
				+ comboCount
				* GameData.scoreTable[difficulty2 * 7 + 2]
				+ linesCleared
				* GameData.scoreTable[difficulty2 * 7 + 3]
				+ chainCount * GameData.scoreTable[difficulty2 * 7 + 4];
		if (GameEntity.status == 300)
			totalScore +=
					GameData.scoreTable[difficulty2 * 7 + 5];
		// Best scores are 4-byte big-endian ints at nodeFlags 20 + 4*level, for nine levels. A
		// slot is only ever raised.
		int best = readInt2(nodeFlags, 20
				+ (currentLevel << 2));
		if (totalScore > best)
			writeInt(nodeFlags, 20
					+ (currentLevel << 2), totalScore);
		int total = 0;
		for (int slot = 0; slot < 9; slot++)
			total += readInt2(nodeFlags, 20 + (slot << 2));
		// From here on, baseScore holds this level's result and totalScore holds the sum of the
		// nine best scores.
		baseScore = totalScore;
		totalScore = total;
		// The threshold checks run in sequence, so the last threshold reached decides bonusCount.
		bonusCount = 14;
		int threshold1 = GameData.levelThresholds[currentLevel * 3]
				* GameData.scoreTable[difficulty2 * 7 + 6] / 100;
		if (baseScore >= threshold1)
			bonusCount = 13;
		int threshold2 = GameData.levelThresholds[currentLevel * 3 + 1]
				* GameData.scoreTable[difficulty2 * 7 + 6] / 100;
		if (baseScore >= threshold2)
			bonusCount = 12;
		int threshold3 = GameData.levelThresholds[currentLevel * 3 + 2]
				* GameData.scoreTable[difficulty2 * 7 + 6] / 100;
		if (baseScore >= threshold3)
			bonusCount = 11;
	}

	private static void clearScores() {
		for (int slot = 0; slot < 9; slot++)
			writeInt(nodeFlags, 20 + (slot << 2), 0);
	}

	public static boolean insertHighScore(boolean insert) {
		int total = 0;
		placement = 0;
		for (int k = 0; k < 9; k++)
			total += readInt2(nodeFlags, 20 + (k << 2));
		int slot;
		for (slot = 0; slot < 10; slot++) {
			// extraBuffer holds ten 12-byte entries: a used flag, nodeFlags[10], six bytes copied
			// from nodeFlags 14, and a 4-byte score. An unused entry at slot 0 is taken; an unused
			// entry after slot 0 sets slot to 10, so nothing is placed.
			if (extraBuffer[slot * 12] == 0) {
				if (slot != 0)
					slot = 10;
				break;
			}
			// An equal score ranks above the existing entry.
			if (total >= readInt2(extraBuffer, slot * 12 + 2
					+ 6))
				break;
		}
		// placement is 1-based; 11 means the score did not place.
		placement = slot + 1;
		if (slot < 10) {
			if (insert) {
				// Bytes are copied from the top down so none is overwritten before it moves. Index
				// 107+12 is 119, so the tenth entry drops off. This needs at least 120 bytes.
				for (int pos = 107; pos >= slot * 12; pos--)
					extraBuffer[pos + 12] = extraBuffer[pos];
				extraBuffer[slot * 12] = 1;
				extraBuffer[slot * 12 + 1] = nodeFlags[10];
				System.arraycopy(nodeFlags, 14, extraBuffer, slot * 12 + 2, 6);
				writeInt(extraBuffer, slot * 12 + 2 + 6,
						total);
			}
			inputMode = 3;
			initials = new char[6];
			initials[0] = 'A';
			initials[1] = 'A';
			initials[2] = 'A';
			return true;
		}
		return false;
	}

	private static int readInt2(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24)
				| ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8)
				| (bytes[offset + 3] & 0xff);
	}

	private static void writeInt(byte[] bytes, int offset, int value) {
		bytes[offset + 3] = (byte) value;
		bytes[offset + 2] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) (value >> 16);
		bytes[offset] = (byte) (value >>> 24);
	}

	static int readShort(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 8)
				| (bytes[offset + 1] & 0xff);
	}

	private static void loadLevelData(DataInputStream in) {
		try {
			int count;
			// A header of count*2 bytes is skipped. Then come 111 levels, each a row-count byte
			// followed by 13-byte rows. On an error the remaining levels keep their old arrays.
			in.readFully(new byte[(count = in.readUnsignedShort()) << 1]);
			for (int lvl = 0; lvl < 111; lvl++) {
				byte rows = in.readByte();
				levelData[lvl] = new byte[rows][13];
				for (int row = 0; row < rows; row++)
					in.read(levelData[lvl][row], 0, 13);
			}
		} catch (Exception error) {
			error.printStackTrace();
			return;
		}
	}

	// Maps a device key code to its bit in the key state masks.
	private static int keyToFlag(int key) {
		// Negative key codes map like their positive ones. Digits 48..57 map to 256 << 0..9.
		if (key < 0)
			key = -key;
		switch (key) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 5:
			return 16;
		case 6:
			return 2097152;
		case 7:
			return 1048576;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			return 256 << key - 48;
		case 3:
			return 4;
		case 4:
			return 8;
		}
		return 0;
	}

	// Collects typed or tapped sequences, toggles debug options and applies them.
	private static void handleInput() {
		if (sequenceReady) {
			inputBuffer = "";
			// keyIndex-1 leaves out the final '#' that ended the sequence.
			for (int n = 0; n < keyIndex - 1; n++)
				inputBuffer =
						String.valueOf(inputBuffer)
								+ Integer.toString(keyBuffer[n]);
			keyIndex = 0;
			sequenceReady = false;
		}
		if (hitTest(95, 0, 50, 30))
			sequenceReady = true;
		if (hitTest(0, 0, 40, 30))
			inputBuffer = String.valueOf(inputBuffer) + "l";
		if (hitTest(200, 0, 40, 30))
			inputBuffer = String.valueOf(inputBuffer) + "r";
		if (sequenceReady) {
			if (inputBuffer.equals("llrr")) {
				toggles ^= 1;
			} else if (inputBuffer.equals("lrlr")) {
				toggles ^= 2;
			}
			inputBuffer = "";
			sequenceReady = false;
		}
		// A match on cheat i flips bit i and clears the buffer.
		for (int cheat = 0; cheat < cheatCodes.length; cheat++) {
			if (inputBuffer.equals(cheatCodes[cheat])) {
				toggles ^= 1 << cheat;
				inputBuffer = "";
			}
		}
		if (isToggled(6)) {
			Graphics overlay;
			(overlay = screenGraphics).setColor(0);
			overlay.fillRect(0, 0, 360, 24);
			overlay.setColor(16711680);
			overlay.drawString("fps: "
					+ (1000L / (frameTime2 + ((frameTime2 == 0L) ? 1 : 0))), 2,
					2, 0);
		}
		if (isToggled(7)) {
			Graphics overlay = screenGraphics;
			long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
			long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
			overlay.drawString("U:" + (totalKb - freeKb) + " T:" + totalKb
					+ " F:" + freeKb, 358, 2, 24);
		}
		// Each action below clears its own bit, so it runs once. Bits 6 and 7 stay set as
		// overlays.
		if (isToggled(0)) {
			nodeFlags[1] = (byte) (nodeFlags[1] | 0x20);
			nodeFlags[2] = (byte) (nodeFlags[2] | 0x20);
			nodeFlags[3] = (byte) (nodeFlags[3] | 0x20);
			nodeFlags[4] = (byte) (nodeFlags[4] | 0x20);
			nodeFlags[5] = (byte) (nodeFlags[5] | 0x20);
			nodeFlags[6] = (byte) (nodeFlags[6] | 0x20);
			nodeFlags[7] = (byte) (nodeFlags[7] | 0x20);
			nodeFlags[8] = (byte) (nodeFlags[8] | 0x20);
			toggles ^= 1;
		}
		if (isToggled(2)) {
			GameEntity.reset();
			toggles ^= 4;
		}
		if (isToggled(1)) {
			GameEntity.flipped = !GameEntity.flipped;
			toggles ^= 2;
		}
		if (isToggled(3)) {
			if (player != null && GameEntity.stage < 3) {
				GameEntity.stage++;
				player.setFlag(2097152);
				player.spawnStage = GameData.stageTable[difficulty3][GameEntity.stage];
			}
			toggles ^= 8;
		}
		if (isToggled(4)) {
			if (player != null && GameEntity.stage > 0) {
				GameEntity.stage--;
				player.spawnStage = GameData.stageTable[difficulty3][GameEntity.stage];
			}
			toggles ^= 16;
		}
		if (isToggled(8)) {
			extraFlag = false;
			toggles ^= 256;
		}
		if (isToggled(9)) {
			cursorFrame = 101;
			toggles ^= 512;
		}
	}

	public static final boolean isToggled(int flag) {
		if ((toggles & 1 << flag) != 0)
			return true;
		return false;
	}

	protected final void keyPressed(int key) {
		if (inputLocked)
			return;
		lastPressed = keyToFlag(key);
		// Presses are OR-ed, so several presses before they are consumed are all kept.
		pendingPressed |= lastPressed;
		menuIndex = 0;
	}

	protected final void keyReleased(int key) {
		int[] keys = keyBuffer;
		int slot = keyIndex;
		int code = key;
		// Digit keys are stored as 0..9. The buffer is circular.
		keys[slot] = key - 48;
		if (key == 35)
			sequenceReady = true;
		if (++keyIndex >= keyBuffer.length)
			keyIndex = 0;
		if (screenState == 15) {
			idleFrames = 0;
			return;
		}
		pendingReleased |= keyToFlag(key);
		menuIndex = 0;
	}

	public static void resetInput() {
		if (screenState == 15) {
			idleFrames = 0;
			return;
		}
		pendingPressed = 0;
		keyHold = 0;
		lastPressed = 0;
		keyState = 0;
		levelIndex = 0;
	}

	// Reads a table of seven-byte records.
	private static void loadStateTable(DataInputStream in) {
		try {
			int count;
			// Each record takes seven bytes, and the count is read as an unsigned short.
			stateTable = new byte[(count = in.readUnsignedShort()) * 7];
			in.readFully(stateTable);
			return;
		} catch (Exception error) {
			error.printStackTrace();
			return;
		}
	}

}
