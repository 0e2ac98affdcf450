import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable
{

    private static int pendingKeys = 0; // stored in the record store
    static int lastState = -1;
    public static int screenState;
	public static Graphics screenGraphics; // graphics currently drawn to
	private static Graphics bufferGraphics; // holds the screen graphics while drawing into the fade buffer
	private static BitmapFont font;
	private static boolean hasStarted = false;
	public static long animTick; // number of animation steps played
	private static int keyState;
	private static int lastPressed; // last key pressed
	public static GameEntity[] actors;
	public static int[][] actorLists;
	public static int[] actorListSizes;
	public static int actorCount;
	public static GameEntity player;
	public static GameEntity cursorSprite;
	public static byte[][][] levelData = new byte[111][][];
	public static int cameraX;
	public static int cameraY;
	public static int flashCounter = -1;
	public static int shakeTimer = -1;
	public static int cursorFrame;
	public static int maxLevel;
	public static int lives;
	public static boolean redrawPending = true;
	public static int difficulty;
	public static Random random = new Random(); // random numbers
	private static String[] resourceNames;
	public static BitmapFont[] spriteSheets = new BitmapFont[63];
	public static int difficulty2;
	public static boolean allowTransition = true;
	private static Display display = null;
	private static MainCanvas instance;
	private static BitmapFont cachedFont = null;
	static boolean dirtyFlag;
	static int difficulty3;
	private static byte[] imageData; // map cells, 3 bytes each
	private static int mapWidth; // map width
	private static int mapHeight; // map height
	public static int screenTimer;
	public static boolean hasChanged;
	private static int flashTimer;
	public static int fontHeight;
	private static char[] initials; // ranking initials
	private static char[] nameDisplay; // initials as drawn on the name entry screen
	private static int inputMode; // cursor position in the initials
	static boolean extraFlag;
	private static RecordStore recordStore;
	private static int[] cellRows; // byte index of each of the 9 cells
	private static int[] cellCols; // bit index of each of the 9 cells
	static byte[] progressData; // stored in the record store
	private static byte[] nodeFlags;
	private static byte[] extraBuffer;
	private static byte recordIndex;
	private static SaveData saveManager;
	public static DataInputStream dataStream; // see openFile method
	private static final Random randomGen; // see randomRange method
	private static int[] rowBuffer; // see fillAlphaRect method
	private static Image rowImage; // see fillAlphaRect method
	private static int fadeLength;
	private static Image fadeImage;
	private static int fadePixels[]; // see captureSnapshot
	private static int blurPixels[];
	private static Graphics fadeGraphics; // see captureSnapshot
	public static int cellIndex; // first cell that is not completed yet
	private static int fadeCounter;
	public static boolean fading;
	private static int fadeWidth;
	private static int fadeHeight;
	private static int fadeOffset;
	private static boolean fadeIn;
	private static byte blurLookup[]; // see boxBlur method
	private static int blurRadius; // see boxBlur method
	private static boolean hasMusic;

	public static int drawText(String text, int x, int y, int width, int anchor, boolean wrap, int style) {
		return spriteSheets[20].drawString(text, x, y, width, anchor, wrap, style);
	}

    public static boolean isSolidAt(int x, int y) {
        int tileX = x >> 8 >> 4;
        int tileY = y >> 8 >> 4;
        byte solid = 0;
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
            solid = (byte) (imageData[(tileY * mapWidth + tileX) * 3] & 0xf);
        if (solid == 0)
            return false;
        return true;
    }

    private static void updateNameEntry() {
        if (initials[0] != 0)
            drawCommandBar(true, 13, 11);
        else
            drawCommandBar(true, 0xff, 0xff);
        // Draws the box behind the entered initials
        fillBox(0x51413D, -1, 142, 200, 76, 15);
        for (int i = 0; i < 6; i++) {
            nameDisplay[i] = initials[i] != 0 ? initials[i] : ' ';
            int textWidth = 0;
            if ((textWidth = spriteSheets[20].charWidth(initials[i] != 0 ? ((int) (initials[i])) : ' ')) > 12)
                drawText(String.valueOf(nameDisplay[i]), 144 + i * 12 - (textWidth - 12) / 2, 202, textWidth, 1, false, 1);
            else
                drawText(String.valueOf(nameDisplay[i]), 144 + i * 12, 202, 12, 1, false, 1);
            if (i != inputMode || animTick % 12L < 6L)
                continue;
            drawText("-", 144 + i * 12, 209, 12, 1, false, 1);
        }

        if (lastPressed != 0) {
            if ((lastPressed & 8) != 0) {
                if (initials[inputMode] != 0 && ++inputMode > 5)
                    inputMode = 5;
            } else if ((lastPressed & 0x100000) != 0) {
                if (initials[inputMode] == 0 && inputMode > 0)
                    inputMode--;
                initials[inputMode] = 0;
                if (inputMode < 0)
                    inputMode = 0;
            } else if ((lastPressed & 0x200000) != 0) {
                if (initials[0] == 0)
                    return;
                for (int i = 0; i < 6; i++)
                    nodeFlags[i + 14] = (byte) initials[i];

                insertHighScore(true);
                syncRecordStore(true);
                hasChanged = false;
                keyState = 0;
                resetInput();
            }
            System.currentTimeMillis();
            lastPressed = 0;
        }

		//Draws the keyboard...
        int yy = 126;
        for (int i = 0; i < 3; i++) {
            int xx = 63;
            for (int j = 0; j < 9; j++) {
                if (i == 2 && j == 8)
                    continue;
                int color = 1;
                int fontColor = 0;
                char ch = (char) (65 + (i * 9 + j));
                if (isHovered(xx + 1, yy + 1, 24, 20)) {
                    fontColor = 0xffff;
                    color = 2;
                }
                if (isTapped(xx + 1, yy + 1, 24, 20)) {
                    initials[inputMode] = ch;
                    if (++inputMode > 5)
                        inputMode = 5;
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(xx, yy, 26, 22);
                screenGraphics.setColor(fontColor);
                screenGraphics.fillRect(xx + 1, yy + 1, 25, 21);
                drawText(String.valueOf(ch), xx + 8, yy + 6, 26, 4, false, color);
                xx += 26;
            }

            yy += 22;
        }

    }

    private static String readName(byte buf[], int index) {
        char name[] = new char[6];
        int length;
        for (length = 0; length < 6 && (char) buf[index + length] != 0; length++)
            name[length] = (char) buf[index + length];

        return String.valueOf(name, 0, length);
    }

    static boolean completeCell()
    {
        int i = cellRows[cellIndex];
        int j = cellCols[cellIndex];
        nodeFlags[i] = (byte)(nodeFlags[i] | 1 << j);
        boolean flag = false;
        if(cellIndex == 0)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 1)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 2)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 3)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 4)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 5)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 6)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 7)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        else
        if(cellIndex == 8)
            flag = (nodeFlags[i] & 0xffff & 1) == 1;
        if(flag)
        {
            nodeFlags[i + 1] = (byte)(nodeFlags[i + 1] | 0x20);
            flashTimer = 12;
        }
        return allCellsDone();
    }

    private static boolean allCellsDone() {
        boolean done = true;
        for (int i = 0; i < 9; i++) {
            int row = cellRows[i];
            int col = cellCols[i];
            if ((nodeFlags[row] & 1 << col) != 0)
                continue;
            done = false;
            break;
        }

        return done;
    }

    private static void resetSaveData() {
        nodeFlags = new byte[56];
        nodeFlags[0] = 32;
        nodeFlags[9] = 1;
        nodeFlags[10] = 0;
        nodeFlags[11] = 0;
        nodeFlags[13] = 0;
        difficulty3 = 0;
        lives = 0;
        difficulty2 = 1;
    }

    private static void copySaveData(boolean load) {
        if (load)
            System.arraycopy(progressData, 0, nodeFlags, 0, 56);
        else
            System.arraycopy(nodeFlags, 0, progressData, 0, 56);
        if (load)
            System.arraycopy(progressData, 56, extraBuffer, 0, 120);
        else
            System.arraycopy(extraBuffer, 0, progressData, 56, 120);
        if (load)
            extraFlag = progressData[176] == 1;
        else if (extraFlag)
            progressData[176] = 1;
        else
            progressData[176] = 0;
    }

    static void syncRecordStore(boolean save) {
        try {
            if ((recordStore = RecordStore.openRecordStore("/hawx", true)).getNumRecords() < 1) {
                recordStore.addRecord((byte[]) null, 0, 0);
                recordIndex = 0;
                while (recordIndex < 3) {
                    resetSaveData();
                    for (int i = 0; i < nodeFlags.length; i++)
                        progressData[recordIndex * nodeFlags.length + i] = nodeFlags[i];

                    recordIndex++;
                }
                recordIndex = 0;
                // default high score table
                for (int i = 0; i < 10; i++) {
                    progressData[56 + i * 12] = 1;
                    progressData[56 + i * 12 + 1] = (byte) (Math.abs(random.nextInt()) % 3);
					char names[][] = {};
					byte nameBytes[] = new byte[6];
                    for (int j = 0; j < 6; j++)
                        nameBytes[j] = (byte) names[i][j];

                    System.arraycopy(nameBytes, 0, progressData, 56 + i * 12 + 2, 6);
					int sc[] = {};
                    writeInt(progressData, 56 + i * 12 + 2 + 6, sc[i]);
                }

                progressData[176] = 1;
                progressData[177] = 1;
                progressData[178] = 1;
                progressData[179] = 0;
                progressData[180] = 0;
                progressData[183] = 1;
                progressData[181] = (byte) SaveData.defaultLevel;
                progressData[182] = 0;
                recordStore.setRecord(1, progressData, 0, progressData.length);
            }
            if (save) {
                nodeFlags[12] = (byte) maxLevel;
                nodeFlags[13] = (byte) GameEntity.stage;
                nodeFlags[10] = (byte) difficulty3;
                nodeFlags[11] = (byte) lives;
                nodeFlags[9] = (byte) difficulty2;
                progressData[180] = (byte) pendingKeys;
                progressData[183] = (byte) (hasMusic ? 1 : 0);
                progressData[181] = (byte) difficulty;
                progressData[182] = (byte) (hasStarted ? 1 : 0);
                copySaveData(false);
                recordStore.setRecord(1, progressData, 0, progressData.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, progressData, 0);
                copySaveData(true);
                if (allCellsDone())
                    resetSaveData();
                int i;
                for (i = 0; i < 9; i++) {
                    int row = cellRows[i];
                    int col = cellCols[i];
                    if ((nodeFlags[row] & 1 << col) == 0)
                        break;
                }

                cellIndex = i;
                difficulty3 = nodeFlags[10];
                maxLevel = nodeFlags[12];
                lives = nodeFlags[11];
                difficulty2 = nodeFlags[9];
                GameEntity.stage = nodeFlags[13];
                pendingKeys = progressData[180];
                hasMusic = progressData[183] == 1;
                hasStarted = progressData[182] == 1;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 1, 1);
        }
    }

    public static void playEffect(int sfxId) {
        if (difficulty == 0 || sfxId < 0)
            return;
        SaveData.play(sfxId);
    }

    private static void saveGame() {
        saveManager.save();
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    private static int scaleClamp(int value, int percent, int min) {
        if (value == 0)
            return value;
        if (value < min)
            min = value;
        int scaled = (percent * (value / min));
        if (scaled > value)
            return value;
        return scaled;
    }

    static void openFile(String fileName) {
        try {
            closeFile();
            dataStream = new DataInputStream(openCompressedResource(fileName));
        } catch (Exception exception) {
            System.out.println("Open File Error..." + fileName);
            exception.printStackTrace();
        }
    }

    static void closeFile() {
        if (dataStream == null)
            return;
        try {
            dataStream.close();
        } catch (Exception e) {
            System.out.println("Close File Error...");
            e.printStackTrace();
        }
        dataStream = null;
    }

    /** Reads a little-endian unsigned 16-bit value; read errors are passed on unchecked. */

    public static int readUint16LE(DataInputStream input) {
        try {
            return (input.read() & 0xff) + ((input.read() & 0xff) << 8);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Reads a little-endian signed 16-bit value; read errors are passed on unchecked. */

    public static short readShortLE(DataInputStream input) {
        try {
            return (short) ((input.read() & 0xff) + ((input.read() & 0xff) << 8));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static short readShortAt(byte[] buf, int off) {
        return (short) (((buf[off] & 0xff) << 8) | (buf[off+1] & 0xff));
    }

    /** Reads a little-endian 32-bit value; read errors are passed on unchecked. */

    public static int readIntLE(DataInputStream input) {
        try {
            return (input.read() & 0xff) + ((input.read() & 0xff) << 8) + ((input.read() & 0xff) << 16) + ((input.read() & 0xff) << 24);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void skipInt(DataInputStream input) {
        try {
            input.readInt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public static final int randomRange( final int min, final int max ) {
        if ( max == min ) return max;
        int n = randomGen.nextInt();
        if ( n < 0 ) n = -n;
        return min + n % ( max - min + 1 );
    }

    private static void fillAlphaRect(Graphics gfx, int x, int y, int w, int h, int color, int alphaPercent) {
        int alpha = alphaPercent * 255 / 100;
        int b = color & 0xff;
        int gc = (color >> 8) & 0xff;
        int r = (color >> 16) & 0xff;
        if (rowBuffer == null || rowBuffer.length < w)
            rowBuffer = new int[w];
        int point = 0;
        final int lastPoint = rowBuffer.length;
        int abgr = (alpha << 24) + (r << 16) + (gc << 8) + b;
        while (point < lastPoint) {
            if (rowBuffer[point] != abgr) {
                rowBuffer[point] = abgr;
                point++;
            } else {
                break;
            }
        }
        rowImage = Image.createRGBImage(rowBuffer, w, 1, true);
        for (int i = 0; i < h; i++) {
            gfx.drawRegion(rowImage, 0, 0, w, 1, 0, x, y + i, 0);
        }
    }

    public static void startTransition(int transition) {
        if (fading || transition < 2) return;
        if (fadeImage == null) {
            fadeImage = Image.createImage(360, 540);
            fadePixels = new int[360 * fadeHeight];
            blurPixels = new int[360 * fadeHeight];
            fadeGraphics = fadeImage.getGraphics();
        }

        fadeOffset = 0;
        fadeLength = 60;
        fadeCounter = 0;
        captureSnapshot();
        fadeIn = true;
        allowTransition = false;
    }

    private static void captureSnapshot() {
        for (int i = actorCount; i < actors.length; i++)
            if ((actors[i].stateFlags & 0xffff) != 0)
                actors[i].dirty = true;

        fading = false;
        bufferGraphics = screenGraphics;
        screenGraphics = fadeGraphics;
        renderScene(false);
        fadeImage.getRGB(fadePixels, 0, 360, 0, fadeWidth, 360, fadeHeight);
        screenGraphics = bufferGraphics;
        fading = true;
    }

    // Horizontal box blur; the result is written transposed, one source row per destination column.
    private static void boxBlur(int[] src, int[] dest, int width, int height, int rows, int radius) {
        int maxIndex = width - 1;
        int k = radius * 2 + 1;
        if (blurRadius != radius) {
            for (int i = 0; i < k * 256; i++) blurLookup[i] = (byte) (i / k);
            blurRadius = radius;
        }
        int preOffset = 0;
        for (int row = 0; row < rows; row++, preOffset += width) {
            int out = row;
            int r = 0, g = 0, b = 0, a = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = 0;
                pixel = src[preOffset + (i < 0 ? 0 : (i > maxIndex ? maxIndex : i))];
                a += pixel >>> 24;
                r += pixel>>16 & 0xff;
                g += pixel>>8 & 0xff;
                b += pixel& 0xff;
            }
            for (int col = 0; col < width; col++) {
                dest[out] = (blurLookup[a] & 0xff)<<24 | (blurLookup[r] & 0xff)<<16 | (blurLookup[g] & 0xff)<<8 | (blurLookup[b] & 0xff);
                int prev = col + radius + 1;
                if (prev > maxIndex)
                    prev = maxIndex;
                int next = col - radius;
                if (next < 0)
                    next = 0;
                int previous = src[preOffset+prev];
                int next1 = src[preOffset+next];
                a += (previous >>> 24) - (next1 >>> 24);
                r += ((previous & 0x00ff0000) - (next1 & 0x00ff0000))>>16;
                g += ((previous & 0x0000ff00) - (next1 & 0x0000ff00))>>8;
                b += (previous & 0x000000ff) - (next1 & 0x000000ff);
                out += rows;
            }
        }
    }

    private static String formatNumber(int value) {
        String separator = ",";
        String hF = "";
        int digits = value;
        if (value <= 0) {
            digits = -value;
        }
        int counter = 0;
        do {
            if (counter == 3) {
                hF = separator + hF;
                counter = 0;
            }
            hF = "" + (digits % 10) + hF;
            counter++;
        } while ((digits /= 10) > 0);
        if (value < 0) {
            hF = "-" + hF;
        }
        return hF;
    }


    private static void drawTitle() {
		drawText(getString(1032), 0, 540 - fontHeight, 360, 1, false, 1);
    }


    private static boolean isFifthCell() {
        if (cellIndex == 5)
            return true;
        return false;
    }

    // Throws any exception, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
