import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean started = false;
    private static int menuHighlight;
    private static boolean menuReset = true;
    private static int menuTimer = 0;
    static int touchStartX = -1;
    static int touchStartY = -1;
    private static int releaseX = -1;
    private static int releaseY = -1;
    private static int pendingReleaseX = -1;
    private static int pendingReleaseY = -1;
    static int touchX = -1;
    static int touchY = -1;
    static int pointerX = -1;
    static int pointerY = -1;
    private static boolean releasePending = false;
    // x, y, sprite frame and key code of each on-screen soft button
    private static int[][] softButtons = {{155, 545, 17, 50}, {65, 570, 19, 52}, {245, 570, 21, 54}, {155, 605, 20, 56}};
    private static Font softButtonSprite;
    /**
     * Range decoder state shared by the static methods below. Only one stream can be decoded at a
     * time.
     */
    private static byte[] rcInput;
    private static int rcInputLength;
    private static long rcRange;
    private static long rcCode;
    private static byte[] unpackOutput;
    private static int rcInputPos;
    private static short[] rcProbs;
    private static int[] layoutCoords = {210, 300, 225, 295, 130, 330, 132, 340, 115, 385, 110, 278, 105, 295, 85, 295, 75, 285};
    public static GloftHAWX midlet;
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics bufferGraphics;
    private static Font commonSprite;
    private static boolean paused = false;
    private static boolean interrupted;
    private static long frameStartTime;
    private static long lastFrameTime;
    public static long timer;
    private static boolean needsRepaint = true;
    public static int keys;
    private static int keyEventCount;
    public static int keysInput;
    private static int keysReleasedNow;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int lastPressed;
    public static int idleTicks;
    public static int[] animFrames;
    public static GameEntity[] actors;
    private static int updateIndex;
    private static int drawIndex;
    public static int bulletCount;
    public static int missileCount;
    public static int enemyCount;
    public static int[][] actorLists;
    public static int[] actorListSizes;
    public static int spawnCount;
    public static int actorCount;
    public static int playerSlot;
    public static int lastSpecialIndex;
    public static int pickupCount;
    public static int stageIndex;
    public static int counter;
    public static int frameCount;
    public static int cameraZ;
    public static int viewY;
    public static int viewZ;
    public static GameEntity player;
    public static GameEntity cursorSprite;
    public static byte[][][] levelData = new byte[111][][];
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int lastSelected = -1;
    public static int lastHovered = -1;
    public static int cursorFrame;
    public static int missCount;
    public static int level;
    public static int lives;
    public static boolean redrawPending = true;
    public static int difficulty;
    public static Random random = new Random();
    private static String[] resourceNames;
    /**
     * Sprite sheet indices passed to drawSprite must stay below 63.
     */
    public static Font[] spriteSheets = new Font[63];
    private static boolean frozen;
    public static int gameMode;
    public static boolean allowTransition = true;
    private static boolean transitioning;
    static int tickOffset;
    static int tickLimit;
    private static Display display = null;
    private static int levelStars = 0;
    private static GameCanvas instance;
    private static boolean wideScreen = false;
    private static boolean ready = false;
    private static long lastPaintTime;
    static int introPhase = -2;
    private static int pendingCommand = 0;
    private static Font overlaySprite = null;
    private static String pendingMessage = null;
    private static String pendingTitle = null;
    private static boolean messageShown = false;
    private static int messageTimer;
    static int loadStep;
    private static boolean loading;
    static boolean loadDone;
    private static long loadStartTime;
    private static int selectedItem = -1;
    private static int pageCount = 1;
    private static int pageIndex = 0;
    private static int[][] pageStringIds = {{1200, 1201, 1202}, {1203}};
    public static boolean pageChanged;
    static GameEntity[] effectSlots = new GameEntity[5];
    static int effectCount;
    private static byte[] menuSpriteIds = {5, 6, 58, 7, 41};
    private static byte[] planeRatings;
    private static byte[] planeSpriteIds;
    private static int hangarIndex;
    private static int hangarScroll;
    private static int hangarTarget;
    private static int hangarY;
    private static GameEntity hangarPlane;
    static int selectedPlane;
    private static boolean planeLocked;
    private static int scrollDirection;
    static int missionIndex;
    static boolean missionStarted;
    static boolean missionFailed;
    static int missionTime;
    static boolean missionWon;
    static int scoreValue;
    static int bonusValue;
    static int viewWidth;
    private static int textX;
    private static int textY;
    private static int textLines;
    private static boolean textScrolling;
    private static int textScroll;
    private static boolean actionButtonsVisible;
    private static int fadeLevel;
    private static Font hudSprite;
    private static int fadeTarget;
    private static int fadeStep;
    private static int flashTimer;
    private static int flashColor;
    private static int shakeTimer;
    private static byte[] hudData;
    static int[] radarPoints;
    private static int radarCount;
    private static int radarLimit;
    public static byte[] mapData;
    private static int[] mapOffsets;
    private static byte[] tileData;
    public static GameEntity target;
    public static byte[][] animData;
    private static int animCount;
    static GameEntity lockedTarget;
    public static int[] aimOffsets;
    public static int[] aimLimits;
    public static final int[] aOffsetsA;
    private static int[] viewOffsets;
    public static final int[] aOffsetsB;
    private static String versionText;
    private static String buildText;
    private static byte[] soundData;
    private static int soundLength;
    private static int soundPosition;
    private static int soundRate;
    private static int soundChannel;
    public static int volume;
    static short[] adpcmSamples;
    static byte[] adpcmInput;
    static short[] pcmSamples;
    static byte[] wavHeader;
    static int sampleCount;
    private static int adpcmPredictor;
    private static int adpcmIndex;
    private static int adpcmStep;
    private static int adpcmDelta;
    private static boolean soundEnabled;
    private static int musicTrack;
    private static int musicVolume;
    private static Font backgroundSprite;
    private static Font decorSprite;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static int scrollLimit;
    public static int boundsLeft;
    public static int boundsTop;
    public static boolean scrollLocked;
    private static int cheatIndex;
    private static String inputText;
    private static int[] inputKeys;
    private static boolean inputActive;
    private static int inputLength;
    private static int inputCursor;
    private static String[] codeList;
    private static boolean codeAccepted;
    private static byte[] codeData;
    private static boolean codeChecked;
    private static int codeResult;
    static int creditsLine;
    private static int creditsY;
    private static int menuChoice;
    private static int creditsScroll;
    private static boolean creditsActive;
    private static int creditsSpeed;
    private static int creditsStart;
    private static int creditsEnd;
    private static int creditsTimer;
    private static int creditsFade;
    private static boolean creditsLoop;
    private static int promptIndex;
    private static boolean promptVisible;
    private static boolean promptConfirmed;
    private static int[] promptLines;
    private static String promptText;
    private static int promptX;
    private static int promptY;
    private static int promptWidth;
    private static int promptHeight;
    private static boolean promptWrap;
    public static int fontHeight;
    public static int lineSpacing;
    public static int textColor;
    public static boolean textShadow;
    private static char[] scoreDigits;
    private static char[] timeDigits;
    private static int digitCount;
    static boolean saveEnabled;
    private static RecordStore recordStore;
    private static int[] recordIds;
    private static int[] recordSizes;
    static byte[] saveBuffer;
    private static byte[] settingsBuffer;
    private static byte[] progressBuffer;
    private static byte saveSlot;
    public static int loadedLevel;
    private static SaveData saveData;
    public static boolean saveDirty;
    private static boolean saving;
    private static int lastSaveSlot;
    public static DataInputStream resourceStream;
    private static final Random seededRandom;
    private static int[] cloudPositions;
    private static Image cloudImage;
    private static int cloudCount;
    private static int cloudSpeed;
    private static Image radarImage;
    private static int[] radarX;
    private static int[] radarY;
    private static Graphics radarGraphics;
    public static int radarScale;
    private static int radarBlink;
    public static boolean radarVisible;
    private static int barMargin;
    private static int barLength;
    private static int barFill;
    private static boolean barActive;
    private static byte[] pixelBuffer;
    private static int pixelCount;
    private static boolean firstRun;

    static {
        String[] planeNames = {"F22", "Rafale", "EF-2000", "Saab-35", "Su-47"};
        planeRatings = new byte[]{4, 1, 1, 4, 2, 3, 2, 2, 3, 4};
        planeSpriteIds = new byte[]{50, 37, 36, 38, 48};
        hangarY = 486;
        scrollDirection = 1;
        viewWidth = 360;
        actionButtonsVisible = false;
        int[] fadeColors = {9945270, 9945270, 5930416, 3098673, 1979736, 3098673, 3098673};
        int[] fadeHighlights = {16777215, 16777215, 16234260, 16152576, 11749632, 16152576, 16152576};
        fadeLevel = 0;
        fadeTarget = 0;
        fadeStep = 0;
        flashTimer = 0;
        flashColor = 0;
        shakeTimer = 0;
        aOffsetsA = new int[]{-5, -15, 5, 15};
        viewOffsets = new int[]{-5, -30, 5, 30};
        aOffsetsB = new int[]{-8, -30, 8, 80};
        scrollLocked = false;
        cheatIndex = 0;
        inputText = "";
        inputKeys = new int[32];
        inputActive = false;
        codeList = new String[]{"37", "46", "79", "41", "42", "66", "99", "98", "123", "133"};
        codeAccepted = false;
        codeChecked = false;
        creditsScroll = 0;
        creditsSpeed = 0;
        creditsStart = 0;
        creditsEnd = 0;
        creditsTimer = 0;
        creditsFade = 0;
        creditsLoop = true;
        promptVisible = false;
        promptConfirmed = false;
        promptLines = null;
        promptText = null;
        promptX = 0;
        promptY = 0;
        promptWidth = 0;
        promptHeight = 0;
        promptWrap = false;
        fontHeight = 11;
        textShadow = false;
        scoreDigits = new char[6];
        timeDigits = new char[6];
        saveEnabled = true;
        recordStore = null;
        recordIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        recordSizes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        saveBuffer = new byte[184];
        settingsBuffer = new byte[56];
        progressBuffer = new byte[120];
        saveSlot = 0;
        // A 4-bit code's step-index adjustment; the table only depends on the low three bits, so
        // entries 8..15 repeat 0..7.
        byte[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        // 89 step sizes, rising roughly 10% each from 7 up to 32767, the largest short.
        short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        byte[] riffTag = {82, 73, 70, 70};
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] formatTag = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        loadedLevel = -1;
        lastSaveSlot = -1;
        seededRandom = new Random(System.currentTimeMillis());
        barMargin = 40;
        // 540 minus a margin on each side: 540 - 2*40 = 460.
        barLength = 540 - 2 * barMargin;
        barFill = 0;
        pixelBuffer = new byte[13056];
        firstRun = true;
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        idleTicks = 0;
        MessageBox.onPress(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // The release goes into the pending fields only. releaseX and releaseY, which isInRect
        // reads, are not set here.
        pendingReleaseX = x;
        pendingReleaseY = y;
        releasePending = true;
        idleTicks = 0;
        MessageBox.onRelease(x, y);
    }

    /**
     * Unlike press and release, a drag does not reset idleTicks.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        MessageBox.onDrag(x, y);
    }

    private static boolean isInRect(int x, int y, int w, int h) {
        // Edges are inclusive, so the hit area is w+1 by h+1 pixels. It tests the release point,
        // not the current touch.
        if (releaseX >= x && releaseX <= x + w && releaseY >= y && releaseY <= y + h) {
            return true;
        }
        return false;
    }

    static boolean isTouchedIn(int x, int y, int w, int h) {
        // Same inclusive test as isInRect, but on the current touch point. It reports where a
        // finger is held, not where it let go.
        if (touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h) {
            return true;
        }
        return false;
    }

    private static void drawSliderBar(int x, int w) {
        int i = 0;
        // The left cap sits 5 pixels before x, so the whole bar spans x-5 to the right cap.
        drawSprite(14, 26, 0L, x - 5, 519);
        // The do-while always draws at least one 5-pixel middle piece, even when w is 0 or less.
        do {
            drawSprite(14, 27, 0L, x, 519);
            x += 5;
            i += 5;
            // When under 5 pixels remain, the next piece is pulled back so it ends exactly at w
            // and overlaps the previous one. For example, with w 12, pieces are drawn at x, x+5
            // and x+7, and the right cap lands at x+12.
            if (w > i && w - i < 5) {
                x -= 5 - (w - i);
            }
        } while (i < w);
        drawSprite(14, 28, 0L, x, 519);
    }

    private static void drawOptionsMenu(int y) {
        // The first draw after menuReset clears any choice, so a release left over from the
        // previous screen does not count as a pick.
        if (menuReset) {
            menuChoice = -1;
            menuHighlight = -1;
            menuReset = false;
        }
        for (int i = 0; i < 2; i++) {
            int frame = 2;
            if (menuHighlight == i) {
                frame = 3;
            }
            drawSprite(37, frame, timer, 180, y);
            drawText(getString(1222 - i), 0, y - 5, 360, 1, false, 1);
            int w = spriteSheets[37].getWidth(frame, 0);
            int h = spriteSheets[37].getHeight(frame, 0);
            // Entries are centred in the 360-pixel width and stacked 45 pixels apart. A held touch
            // only highlights an entry, and a release inside it picks the entry.
            if (isTouchedIn((360 - w) / 2, y - h / 2, w, h)) {
                menuHighlight = i;
            }
            if (isInRect((360 - w) / 2, y - h / 2, w, h)) {
                menuChoice = i;
                if (i == i) {
                    // A release on an entry is turned into a press and release of key code 53, so
                    // touch and keypad go through the same key handling.
                    instance.keyPressed(53);
                    instance.keyReleased(53);
                }
            }
            y += 45;
        }
        // The first key event while nothing is chosen selects entry 1 instead of acting on it.
        if (keyEventCount != 0 && menuChoice == -1) {
            menuChoice = 1;
            menuHighlight = 1;
            keyEventCount = 0;
        }
        if (isInputHeld(66563)) {
            menuHighlight = menuChoice = 1 - menuChoice;
        }
        if (isInputHeld(8208)) {
            // Resetting here makes the next draw start the menu fresh.
            menuReset = true;
        }
    }

    private static void drawButtonPanel(Graphics g) {
        // The sheet is built on first use and kept for later frames.
        if (softButtonSprite == null) {
            Font sprite = new Font(14);
            softButtonSprite = sprite;
            Font.prepare(sprite);
            softButtonSprite.setRegion(0, 0, -1, -1, false);
            softButtonSprite.setRegion(1, 0, -1, -1, true);
        }
        // The panel draws below the 540-pixel height that getHeight reports, so the caller's clip
        // is saved here and restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 540, 360, 112);
        g.setColor(0);
        g.fillRect(0, 540, 360, 112);
        if (actionButtonsVisible) {
            drawActionButtons(g, 0, 360, 545, false);
        }
        for (int i = 0; i < softButtons.length; i++) {
            int frame = 0;
            int width = softButtonSprite.getWidth(softButtons[i][2], 0);
            if (isTouchedIn(softButtons[i][0], softButtons[i][1], width, 32)) {
                frame = 1;
                // The press is sent only while the key's bit in keys is clear, so a finger held
                // across frames produces one press. For example, key code 50 checks bit 256<<2 =
                // 1024.
                if ((keys & 256 << softButtons[i][3] - 48) == 0 && screenState != 15) {
                    instance.keyPressed(softButtons[i][3]);
                }
            } else if (touchX != -1 && touchY > 540 && screenState != 15) {
                instance.keyReleased(softButtons[i][3]);
            }
            if (isInRect(softButtons[i][0], softButtons[i][1], width, 32)) {
                // On screen 15, a tap queues a command in pendingCommand instead of sending a key
                // release.
                if (screenState == 15) {
                    switch (i) {
                        case 0:
                            pendingCommand = 21;
                            break;
                        case 1:
                            pendingCommand = 23;
                            break;
                        case 2:
                            pendingCommand = 24;
                            break;
                        case 3:
                            pendingCommand = 32;
                            break;
                        default:
                            break;
                    }
                } else {
                    instance.keyReleased(softButtons[i][3]);
                }
            }
            if (softButtonSprite != null) {
                softButtonSprite.draw(g, softButtons[i][2], frame, softButtons[i][0], softButtons[i][1], 0, 0, 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Game drawing uses a 540-pixel height. The soft-button strip below it is handled only by
     * drawButtonPanel.
     */
    public final int getHeight() {
        return 540;
    }

    // Range decoder: next input byte, 255 once the input is exhausted
    private static int readByte() {
        // Past the end it feeds 255 bytes instead of throwing, so truncated input yields garbage
        // bits rather than an exception.
        if (rcInputPos == rcInputLength) {
            return 255;
        }
        return rcInput[rcInputPos++] & 0xff;
    }

    // Decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int index) {
        // Each probability is an 11-bit value out of 2048, so the bound splits the range in
        // proportion to it. For example, with rcRange 2^32 and a probability of 1024, the bound is
        // 2^31 and both bits are equally likely.
        long bound = (rcRange >> 11) * rcProbs[index];
        if (rcCode < bound) {
            rcRange = bound;
            int delta = 2048 - rcProbs[index];
            // A 0 moves the probability one 32nd of the way toward 2048, and a 1 moves it one 32nd
            // toward 0. Encoder and decoder must adapt with the same shift, or every later bit
            // decodes wrong.
            rcProbs[index] += delta >> 5;
            // Renormalises so that rcRange stays at or above 2^24 after every bit, which keeps the
            // next bound's precision at 13 bits or more.
            if (rcRange < 16777216L) {
                rcCode = rcCode << 8 | readByte();
                rcRange <<= 8;
            }
            return 0;
        }
        rcRange -= bound;
        rcCode -= bound;
        rcProbs[index] -= rcProbs[index] >> 5;
        if (rcRange < 16777216L) {
            rcCode = rcCode << 8 | readByte();
            rcRange <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int base, int bits) {
        // The node starts at 1 and gains one decoded bit per level, which uses probabilities
        // base+1 through base+2^bits-1. Subtracting 1<<bits drops the leading 1. For example, with
        // 3 bits the node ends in 8..15 and the result is 0..7.
        int node = 1;
        for (int i = bits; i > 0; i--) {
            node = (node << 1) + decodeBit(base + node);
        }
        return node - (1 << bits);
    }

    /**
     * The length comes in three bands, each picked by a choice bit at base or base+1. The low band
     * is 0..7 and the mid band 8..15, each with its own 3-bit tree per posState, 8 slots apart.
     * The high band is 16..271 from one shared 8-bit tree at base+258.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    // Bit tree decoded with the least significant bit first
    private static int decodeDirect(int base, int bits) {
        int node = 1;
        int result = 0;
        // The tree walk matches decodeBitTree, but each bit is also placed at weight 1<<i. For
        // example, bits 1,0,1 in that order give 5.
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + node);
            node = (node << 1) + bit;
            result |= bit << i;
        }
        return result;
    }
}
