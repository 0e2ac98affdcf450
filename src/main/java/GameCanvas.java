/*
 * Runs the whole game on one full-screen MIDP canvas. The constructor starts a loop thread that
 * latches key and touch input once per tick, repaints synchronously and spaces ticks at least 62
 * ms apart. paint drives a state machine in updateScreen keyed on screenState, where screenPhase
 * is a per-state step, counter or scroll offset. Resources come from LZMA-packed resource files
 * that decompress unpacks into the shared dataStream, and loading is spread over frames, one step
 * per paint. A level's entity records become GameEntity actors in a 216-slot array whose draw
 * order and layer lists are rebuilt every gameplay frame, and the tile map is drawn into a
 * wrapping back buffer. Progress, best scores, high scores and options live in progressData and
 * move to and from one record store record through syncRecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared between the loop thread and paint. instance is the canvas
 * the constructor registers, and the menu, map and button code uses it to inject synthetic key
 * presses and releases so that touch input follows the keypad path.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set when a tap lands on a menu row and kept across frames until the animated cursor has
     * reached that row. Then a KEY_NUM5 press and release is sent and the latch clears.
     */
    private static boolean actionLatched = false;
    /**
     * Row drawn highlighted in drawOptionsMenu, and the slot tapped last in drawMenuScreen, where
     * a second tap on the same slot confirms it. -1 means no highlight.
     */
    private static int menuHighlight;
    /**
     * When true, the next drawOptionsMenu call clears cursorIndex and menuHighlight to -1.
     * onScreenChanged sets it on every state change, and so does a confirm press inside
     * drawOptionsMenu.
     */
    private static boolean menuReset = true;
    // stored in the record store
    private static int toggleOption = 0;
    /**
     * Pixel width of the left soft key as last drawn. run() sizes the tap area for key code 6 from
     * it, so it stays -1 until a bar has been drawn.
     */
    static int leftButtonWidth = -1;
    /**
     * Pixel width of the right soft key as last drawn by drawCommandBar. run() uses it for the tap
     * area that sends key code 7.
     */
    static int rightButtonWidth = -1;
    /**
     * Release point for the current tick only. run() copies it from tapX and tapY and then clears
     * those, so each release is seen by exactly one tick. -1 means no release, which fails every
     * box that starts at 0 or more.
     */
    private static int releaseX = -1;
    private static int releaseY = -1;
    /**
     * Pending release point written by pointerReleased on the event thread and consumed at the
     * start of the next tick.
     */
    private static int tapX = -1;
    private static int tapY = -1;
    /**
     * Pointer position latched at the start of each tick for isTouchedIn. It stays set while the
     * finger is down and becomes -1 after a release in most states.
     */
    static int touchX = -1;
    static int touchY = -1;
    /**
     * Raw pointer position written by the pointer callbacks. run() copies it to touchX and touchY
     * and may reset it to -1 after a release.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    /**
     * Set by pointerReleased and cleared by run() once it has decided whether to keep or drop the
     * pointer position.
     */
    private static boolean pointerReleased = false;
    // x, y, sprite frame and key code of each on-screen soft button
    private static int[][] softButtons = {{155, 545, 17, 50}, {65, 570, 19, 52}, {245, 570, 21, 54}, {155, 605, 20, 56}};
    /**
     * Created and given its cached images the first time drawButtonPanel runs, then reused for
     * every later frame.
     */
    private static Sprite softButtonSprite;
    /**
     * Compressed bytes being decoded and their count. decompress sets both and clears rcInput when
     * it finishes.
     */
    private static byte[] rcInput;
    private static int rcInputLength;
    /**
     * Range width of the range decoder. It is held in a long so the unsigned 32-bit start value
     * 4294967295 fits and shifts cannot go negative.
     */
    private static long rcRange;
    /**
     * Code value read from the input. It is always kept below rcRange, and each decoded bit
     * narrows both.
     */
    private static long rcCode;
    /**
     * Output of decompress. openCompressedResource wraps it in a stream and then clears this
     * reference, so the stream is the only holder.
     */
    private static byte[] decodedData;
    /**
     * Read position in rcInput. readByte advances it and returns 255 once it equals rcInputLength.
     */
    private static int rcInputPos;
    /**
     * Adaptive 11-bit probabilities, where 2048 stands for certainty. Every entry starts at 1024
     * (one half) and moves by 1/32 of the gap after each decoded bit.
     */
    private static short[] rcProbs;
    /**
     * Nine (x, y) pixel pairs, one per level node on the map. drawLevelMap reads pair n at indexes
     * 2n and 2n+1.
     */
    private static int[] levelNodePositions = {210, 300, 225, 295, 130, 330, 132, 340, 115, 385, 110, 278, 105, 295, 85, 295, 75, 285};
    public static GloftHAWX midlet;
    /**
     * The value switched on by updateScreen. 0 jumps straight to 17 (boot loading), 1 is the
     * splash, 2 the sound prompt and data load, and 5 gameplay, with other values for menus,
     * tallies and dialogs.
     */
    public static int screenState;
    // graphics currently drawn to
    public static Graphics screenGraphics;
    // holds the screen graphics while drawing into the fade buffer
    private static Graphics bufferGraphics;
    /**
     * Loaded during level loading step 10 and drawn as the speaker picture in updateDialog.
     */
    private static Sprite portraitSheet;
    /**
     * Saved as progressData[182]. It is set when a finished run first goes to name entry, so that
     * branch runs only once.
     */
    private static boolean hasStarted = false;
    /**
     * Loop flag for run(). Clearing it, as the quit option in state 7 does, ends the loop, which
     * then stops sound and destroys the midlet.
     */
    private static boolean running;
    private static long frameStartTime;
    /**
     * Milliseconds taken by repaint and serviceRepaints in the last tick. The fps overlay divides
     * 1000 by it.
     */
    private static long frameDuration;
    // number of animation steps played
    public static long tickCounter;
    /**
     * Cleared when the tally screen starts and set again once every tally row has been shown.
     */
    private static boolean firstFrame = true;
    /**
     * Key flags held across ticks. run() adds this tick's presses and removes this tick's
     * releases, so a press and release within one tick leaves the key not held but still in
     * keysPressed.
     */
    public static int keysHeld;
    /**
     * Key flags pressed during the current tick only. isInputHeld tests this field, so a check
     * fires once per press, not while the key stays down.
     */
    private static int keysPressed;
    /**
     * Held keys combined with this tick's presses. It is recomputed at the start of every tick.
     */
    public static int keysCurrent;
    private static int keysReleased;
    /**
     * Flags collected by keyPressed between ticks. run() moves them into keysPressed and clears
     * this field.
     */
    private static int pendingPressed;
    private static int pendingReleased;
    // last key pressed
    private static int lastPressed;
    /**
     * Ticks since the last key or pointer event. run() raises it every tick and the input
     * callbacks reset it to 0.
     */
    public static int idleTicks;
    /**
     * Actor slots to update and draw this frame. Entries 0..5 are the fixed slots set by initPool,
     * and updateScreen rewrites the rest from fixedDrawCount every gameplay frame.
     */
    public static int[] drawOrder;
    /**
     * Dynamic actors live at actorCount and above, with removed ones packed below actorCount. Slot
     * indices are kept in each actor's slotIndex.
     */
    // entity ptrs list
    public static GameEntity[] actors;
    /**
     * Pool slots run from poolStart (6) up to but not including poolEnd (86). findFreeSlot only
     * ever hands out slots in this range.
     */
    private static int poolStart;
    private static int poolEnd;
    /**
     * Count of fixed slots at the front of drawOrder (6). The per-frame rebuild starts writing
     * after them.
     */
    public static int fixedDrawCount;
    /**
     * End in drawOrder of the pool actors chosen this frame. The live dynamic actors follow up to
     * drawCount.
     */
    public static int activeDrawCount;
    public static int drawCount;
    /**
     * Per-layer lists of actor slots, rebuilt each gameplay frame and drawn layer by layer.
     * startLevel makes seven layers: layer 6 holds 300 entries and the others 100.
     */
    public static int[][] actorLists;
    /**
     * Fill count of each list in actorLists. A fresh array is made at the start of each rebuild,
     * so all counts start at 0.
     */
    public static int[] actorListSizes;
    /**
     * Slot of the player actor (2). Its index always goes first in its layer list.
     */
    public static int playerSlot;
    /**
     * Boundary of the dynamic range. Slots from actorCount up to actors.length hold live dynamic
     * actors, and startLevel sets it to actors.length, which means none.
     */
    public static int actorCount;
    /**
     * Slots 4 and 5, filled by the first and second type 12 entity records. They are updated by
     * hand while a script runs.
     */
    public static int firstCompanionSlot;
    public static int secondCompanionSlot;
    public static int pickupCount;
    public static int stageIndex;
    public static int counter;
    public static int frameCount;
    public static int savedCamZ;
    public static int viewY;
    public static int viewZ;
    public static GameEntity player;
    public static GameEntity cursorSprite;
    /**
     * 111 tables of 13-byte rows, filled by loadLevelData. Each table's row count is set by a byte
     * in the resource.
     */
    public static byte[][][] levelData = new byte[111][][];
    /**
     * Top-left of the 360 by 540 view in 8.8 fixed point. Shifting right by 8 gives pixels, and
     * spawns and visibility tests measure from here.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Counts down while the screen flashes. -1 means off, and every even value draws a white frame
     * instead of the map.
     */
    public static int flashCounter = -1;
    /**
     * Counts down while the view shakes 3 px up and down each frame. -1 means no shake.
     */
    public static int shakeTimer = -1;
    public static int cursorFrame;
    public static int missCount;
    public static int stock;
    /**
     * Restarts left. 0 means none, a negative value is shown as string 1021 instead of a count,
     * and the value is saved as nodeFlags[11].
     */
    public static int lives;
    public static boolean soundEnabled = true;
    /**
     * 0 means muted, and playEffect then plays nothing. Other values are restored from
     * progressData[181] or SoundPlayer.defaultVolume.
     */
    public static int volume;
    // random numbers
    public static Random random = new Random();
    /**
     * Filled by readStrings. getString maps ids of 1000 and above to the same table minus 1000, so
     * id 1003 and id 3 read the same entry.
     */
    private static String[] stringTable;
    /**
     * Sprite sheets indexed by id, with 63 slots. Sheet 20 draws all text through drawText, and
     * releaseResources keeps sheets 3, 9, 14, 20, 28 and 37.
     */
    public static Sprite[] spriteSheets = new Sprite[63];
    /**
     * Set when a level resumes from a checkpoint. For one frame, type 2 actors spawned by
     * spawnLinked get flagH instead of spawning their listed entities, and then the flag clears.
     */
    private static boolean frozen;
    /**
     * Index into the per-difficulty tables. scoreTable holds seven ints per difficulty and
     * startLives one entry per difficulty, and the value is saved as nodeFlags[9].
     */
    public static int difficulty;
    /**
     * Cleared while a blur transition or script runs. The in-game menu key and the suspend
     * handling only leave gameplay while it is true.
     */
    public static boolean allowTransition = true;
    private static boolean suspended;
    /**
     * Frames left on the on-screen countdown and its starting value. countdownMax must be non-zero
     * whenever countdown is positive, because the indicator divides by it.
     */
    static int countdown;
    static int countdownMax;
    private static Display display = null;
    /**
     * Index of the last level selectable on the map. It is recounted every frame in state 16 phase
     * 6 and used as the wrap-around limit for left and right.
     */
    private static int lastUnlockedLevel = 0;
    private static GameCanvas instance;
    /**
     * True whenever the canvas width is not 360. paint then draws string 1062 on black instead of
     * the game, once the splash and font are ready.
     */
    private static boolean wrongOrientation = false;
    /**
     * Set on the first splash frame, so the orientation message never draws before there is a font
     * to draw it with.
     */
    private static boolean orientationReady = false;
    private static long lastPaintTime;
    /**
     * Step, counter or scroll offset inside the current screenState. Its meaning changes per
     * state: -2 and -1 begin boot loading, 0..100 are level loading steps, and the high score
     * screen uses it as a y offset.
     */
    static int screenPhase = -2;
    /**
     * Message box command produced this frame in state 15 from keys or button taps. It is zeroed
     * before and after MessageBox.handleKey.
     */
    private static int pendingCommand = 0;
    private static Sprite splashSheet = null;
    private static String titleText = null;
    private static String subtitleText = null;
    private static boolean messageBoxReady = false;
    /**
     * Frames shown so far in the splash sequence. updateScreen state 1 compares it against 48, 83,
     * 118 and 166.
     */
    private static int splashFrame;
    /**
     * Height step of the letterbox bars, 0..6, at 4 px per step. It rises while a script runs and
     * falls back to 0 afterwards.
     */
    static int letterboxStep;
    private static boolean skippingCutscene;
    static boolean dirtyFlag;
    /**
     * 64-bit set where bit n asks the sprite pack phases to load sprite id n. loadEntities and
     * level step 11 add bits, and step 80 clears it.
     */
    private static long spriteLoadMask;
    /**
     * Last screenState seen by updateScreen. A mismatch calls onScreenChanged once, which resets
     * the options menu cursor.
     */
    private static int lastScreen = -1;
    /**
     * Selects what paint puts in the band from y 540 to 652: 0 the touch button panel, 1 white and
     * 2 black.
     */
    private static int bottomAreaMode = 1;
    private static int submenuIndex = 0;
    /**
     * String id pages for the about screen (state 12). Each page's strings are joined into one
     * text with "^" between them, except after id 1063, which takes a space.
     */
    private static int[][] subMenuIds = {{1200, 1201, 1202}, {1203}};
    public static boolean introDone;
    /**
     * Five preview actors, one per selectable item, built one per frame in state 16 phase 7 and
     * cleared when the selection is confirmed or cancelled.
     */
    static GameEntity[] menuItems = new GameEntity[5];
    /**
     * Chosen item, 0..4. It indexes menuIcons, menuStars and menuSpriteIds and is saved as
     * nodeFlags[10].
     */
    static int selectedIndex;
    /**
     * Sprite id of each selectable item. The same value is used as the player's animId and as the
     * entity type that loadEntities replaces with the chosen item's sprite.
     */
    private static byte[] menuIcons = {5, 6, 58, 7, 41};
    /**
     * Two star counts per item, 0..4, drawn as two rows of four stars on the item screen.
     */
    private static byte[] menuStars;
    private static byte[] menuSpriteIds;
    /**
     * X of horizontally scrolling text. Setting it to 360 restarts the text from the right edge,
     * and it drops 2 or 4 px per frame.
     */
    private static int menuScrollX;
    private static int selectedNodeX;
    private static int selectedNodeY;
    /**
     * Y of the level description ticker. It moves up 3 px per frame and resets to 486 whenever the
     * chosen level changes.
     */
    private static int tickerY;
    private static GameEntity secondaryActor;
    /**
     * Frames since the tutorial's step goal was met. Once it passes 30 the scene advances, and it
     * stays 0 until the goal is first met.
     */
    static int stepCounter;
    private static boolean introActionDone;
    /**
     * Help text scroll speed in px per frame, in the range -2..8.
     */
    private static int helpScrollSpeed;
    /**
     * First string id of the current dialog. Line n of the dialog is string stringBaseIndex + n.
     */
    static int stringBaseIndex;
    static boolean dialogActive;
    static boolean dialogFinished;
    static int dialogTimer;
    static boolean dialogVisible;
    static int lineCount;
    static int lineIndex;
    /**
     * X of the dialog portrait. It slides left 50 px per frame from 360 and stops at 7, and the
     * dialog text is only drawn once it reaches 7.
     */
    static int portraitX;
    /**
     * Stock count last drawn. A difference from stock starts a one-off slot animation, tracked by
     * animStep, animLimit, animating and animFrom.
     */
    private static int shownStock;
    private static int animStep;
    private static int animLimit;
    private static boolean animating;
    private static int animFrom;
    /**
     * Whether paint's button panel shows the two action buttons. drawGameScreen sets it each frame
     * from the menu, dialog and letterbox state.
     */
    private static boolean showActionButtons;
    private static int resourceIndex;
    /**
     * Menu background sheet loaded from /S.bs by loadCoreSprites. Several paths set it to null to
     * free memory, and the next loadCoreSprites call reloads it.
     */
    private static Sprite backgroundSheet;
    /**
     * Frame timer shared by several states. It runs 0..10 per tally row in state 8 and counts load
     * steps in state 16 phase 7.
     */
    private static int screenTimer;
    /**
     * Stage, stock and lives copied at the start of a level. Quitting from the in-game menu
     * restores them.
     */
    private static int savedStage;
    private static int savedStock;
    private static int savedLives;
    /**
     * Raw entity records of the level. Each record starts with a length byte, and entity ids index
     * the records in order.
     */
    private static byte[] dataBuffer;
    /**
     * Byte offset in dataBuffer of each entity record, filled while loadEntities walks the
     * records.
     */
    static int[] entityPointers;
    private static int entityCount;
    private static int waypointCount;
    /**
     * One byte per entity record. 0x80 is fromSpawn, 0x40 has children, 0x20 starts active and
     * 0x10 starts inactive. 0x08 is set when its children are spawned, 0x02 marks a released slot,
     * and 0x01 is set while it may not be spawned again by the view scan.
     */
    public static byte[] actorFlags;
    // [4]
    private static int[] boundsRanges;
    // entity state setup flags
    private static byte[] actorStates;
    /**
     * The type 4 entity in state 1 that runs a script. While it is set, the usual update loop is
     * replaced by script stepping.
     */
    public static GameEntity activeEntity;
    /**
     * Byte tables read by readByteTables during the last boot load phase, one array per table.
     */
    public static byte[][] frameData;
    private static int framesLoaded;
    /**
     * Entity of type 0, held in slot 0. startLevel moves its target to a waypoint position, and
     * the camera offset is derived from that target.
     */
    static GameEntity cameraController;
    /**
     * X and y of each waypoint in chain order, closed by a -1, -1 pair.
     */
    public static int[] levelPositions;
    // [9]
    public static int[] levelInfo;
    public static final int[] aOffsetsA;
    /**
     * Box shared by every entity that initEntity resets. Writes through any one of them change
     * them all.
     */
    private static int[] defaultEntityParams;
    public static final int[] aOffsetsB;
    /**
     * Resource paths of the two tile sheets, read from the level file in step 5 and loaded in
     * steps 7 and 8.
     */
    private static String layer0File;
    private static String layer1File;
    // map cells, 3 bytes each
    private static byte[] mapCells;
    // map width
    private static int mapWidth;
    // map height
    private static int mapHeight;
    /**
     * Map size in pixels, with 24 px per column and 16 px per row.
     */
    private static int pixelWidth;
    private static int pixelHeight;
    public static int scrollLimit;
    /**
     * Tables built by readCompressedData. decodeIndex leads with one start index per chunk and
     * then holds offsets into decodeData, and decodeStarts holds each chunk's offset into
     * decodeExtra.
     */
    static short[] decodeIndex;
    static byte[] decodeData;
    static short[] decodeStarts;
    static byte[] decodeExtra;
    static int decodeCount;
    /**
     * Tile rectangle already drawn into backBuffer. drawGameScreen compares the new view with it
     * to draw only the newly exposed rows and columns.
     */
    private static int lastTileX;
    private static int lastTileY;
    private static int lastTileXEnd;
    private static int lastTileYEnd;
    /**
     * Forces drawGameScreen to redraw the whole visible map into the back buffer on the next
     * frame, as startLevel requests.
     */
    private static boolean forceRedraw;
    /**
     * Offset between world pixels and back buffer pixels. It changes when the map shifts, so
     * buffer contents stay valid without a redraw.
     */
    private static int scrollY;
    private static int scrollX;
    private static Sprite layer0Sheet;
    private static Sprite layer1Sheet;
    /**
     * Wrapping 384 by 560 map buffer, exactly 16 columns of 24 px by 35 rows of 16 px, the tile
     * range drawGameScreen keeps. updateIntro also reuses the name for a 360 by 224 image.
     */
    private static Image backBuffer;
    private static Graphics bufferImageGraphics;
    public static int maxLife;
    /**
     * Life left at the end of a level. computeScore turns it into a percentage of maxLife in
     * place.
     */
    public static int lifePercent;
    public static int totalScore;
    public static int baseScore;
    public static int comboCount;
    public static int formationsWiped;
    private static int stockLeft;
    /**
     * Frame of sprite sheet 37 drawn as the rank on the tally screen. computeScore sets it to
     * 11..14.
     */
    public static int rankFrame;
    /**
     * Charge of the left action button, 0..3. At 3 the button is drawn ready, and below that the
     * HUD picks a partial frame.
     */
    public static int shieldCharge;
    /**
     * True while a qualifying score waits for the player's initials. Confirming the name clears
     * it.
     */
    public static boolean hasChanged;
    /**
     * 1-based rank position found by insertHighScore. 11 means the score did not place.
     */
    private static int placement;
    private static String inputBuffer;
    /**
     * Ring of the last 32 released key codes minus KEY_NUM0. handleCheatCodes turns the digits
     * into a string when # is released.
     */
    private static int[] keyBuffer;
    private static boolean sequenceReady;
    private static int cheatFlags;
    private static int keyIndex;
    private static String[] cheatCodes;
    /**
     * While set, keyPressed drops presses, though releases are still recorded. The tally screen
     * sets it until its first row has counted up.
     */
    private static boolean inputLocked;
    /**
     * Menu table with 7 bytes per row, loaded at boot. A header row holds the entry count in
     * column 5 and the parent screen in column 3, and its entries follow on the next rows.
     */
    private static byte[] stateTable;
    private static boolean bonusUnlocked;
    /**
     * Frames left in the unlock flash on the level map. completeCell sets it to 12, and map input
     * is ignored until it reaches 0.
     */
    private static int flashTimer;
    static int sceneStep;
    /**
     * Row of the current menu header in stateTable. Entry n of that menu is row screenIndex + 1 +
     * n.
     */
    private static int screenIndex;
    private static int cursorIndex;
    /**
     * 0 shows the title screen that waits for a press. Any other value shows the menu rows.
     */
    private static int transitionPhase;
    /**
     * True for the in-game menu (screen 16). Menus then draw over the dimmed game, and backing out
     * returns to play.
     */
    private static boolean inMenuMode;
    /**
     * Y where the menu cursor is drawn. On the difficulty list it moves toward the chosen row by
     * scaleDelta steps, and a tapped row is confirmed only when the two agree.
     */
    private static int shownCursorY;
    /**
     * Horizontal offset and direction used to sway text that is too wide for its box back and
     * forth.
     */
    private static int swayOffset;
    private static int swayDirection;
    private static int blinkCounter;
    private static boolean inputEnabled;
    private static int pendingAction;
    private static boolean showAltMenu;
    private static boolean menuFlag;
    /**
     * 360 by 224 ARGB copy of an intro text image. drawFadedImage rewrites its alpha each frame.
     */
    private static int[] pixelBuffer;
    private static String scrollText;
    /**
     * Alpha of the intro text image, 0..255, stepped by 6 per frame when fading in or out.
     */
    private static int fadeLevel;
    private static int introTicks;
    private static int textY;
    private static int helpTextHeight;
    private static boolean skipRequested;
    public static int fontHeight;
    public static int textStart;
    public static int textEnd;
    public static boolean textAdvance;
    // ranking initials
    private static char[] initials;
    // initials as drawn on the name entry screen
    private static char[] nameDisplay;
    // cursor position in the initials
    private static int initialsCursor;
    static boolean lastItemLocked;
    private static RecordStore recordStore;
    // byte index of each of the 9 cells
    private static int[] cellRows;
    // bit index of each of the 9 cells
    private static int[] cellCols;
    // stored in the record store
    static byte[] progressData;
    /**
     * 56-byte save block. Bytes 0..8 hold one flag byte per level (0x20 unlocked, bit 0 done),
     * then come difficulty, item, lives, stock and stage at 9..13, initials at 14..19 and nine
     * 4-byte best scores from byte 20.
     */
    private static byte[] nodeFlags;
    /**
     * Ten 12-byte high score entries, saved at progressData offset 56.
     */
    private static byte[] highScores;
    private static byte recordIndex;
    public static int currentMusic;
    private static SoundPlayer soundPlayer;
    public static boolean loaded;
    private static boolean fullRedraw;
    /**
     * Music to restart after an interruption, or -1. paint fills it when a pause is detected, and
     * handleSelect plays it when play resumes.
     */
    private static int resumeMusic;
    // see openFile method
    public static DataInputStream dataStream;
    // see randomRange method
    private static final Random randomGen;
    // see fillAlphaRect method
    private static int[] rowBuffer;
    // see fillAlphaRect method
    private static Image rowImage;
    /**
     * Frames in a blur transition (60). paint counts transitionFrame up to it, and halfway the
     * scene is swapped.
     */
    private static int transitionLength;
    private static int blurRadius;
    /**
     * 360 by 540 off-screen image that captureSnapshot draws the scene into during a transition.
     */
    private static Image fadeImage;
    // see captureSnapshot
    private static int[] transitionPixels;
    /**
     * Holds the intermediate transposed result between the two boxBlur passes.
     */
    private static int[] blurBuffer;
    // see captureSnapshot
    private static Graphics fadeGraphics;
    // first cell that is not completed yet
    public static int currentLevel;
    private static int transitionFrame;
    public static boolean fading;
    /**
     * Height of the black transition bars when fully closed (40 px). fadeHeight is the band
     * between them.
     */
    private static int transitionTop;
    private static int fadeHeight;
    private static int fadeOffset;
    /**
     * True between the midpoint snapshot and the end of a transition. While it is set, gameplay
     * updates are skipped.
     */
    private static boolean transitionSwapped;
    // see boxBlur method
    private static byte[] blurLookup;
    // see boxBlur method
    private static int blurLookupRadius;
    private static boolean hasMusic;
    private static int resumeCounter;

    static {
        // Two star counts per item, in item order.
        menuStars = new byte[]{4, 1, 1, 4, 2, 3, 2, 2, 3, 4};
        menuSpriteIds = new byte[]{50, 37, 36, 38, 48};
        tickerY = 486;
        helpScrollSpeed = 1;
        portraitX = 360;
        showActionButtons = false;
        resourceIndex = 0;
        screenTimer = 0;
        savedStage = 0;
        savedStock = 0;
        savedLives = 0;
        aOffsetsA = new int[]{-5, -15, 5, 15};
        defaultEntityParams = new int[]{-5, -30, 5, 30};
        aOffsetsB = new int[]{-8, -30, 8, 80};
        hasChanged = false;
        placement = 0;
        inputBuffer = "";
        keyBuffer = new int[32];
        sequenceReady = false;
        cheatCodes = new String[]{"37", "46", "79", "41", "42", "66", "99", "98", "123", "133"};
        inputLocked = false;
        bonusUnlocked = false;
        transitionPhase = 0;
        shownCursorY = 0;
        swayOffset = 0;
        swayDirection = 0;
        blinkCounter = 0;
        inputEnabled = true;
        showAltMenu = false;
        menuFlag = false;
        pixelBuffer = null;
        scrollText = null;
        fadeLevel = 0;
        introTicks = 0;
        textY = 0;
        helpTextHeight = 0;
        skipRequested = false;
        fontHeight = 11;
        textAdvance = false;
        initials = new char[6];
        nameDisplay = new char[6];
        lastItemLocked = true;
        recordStore = null;
        // With these tables each level n keeps its flags in nodeFlags[n] and its done flag in bit
        // 0 of that byte.
        cellRows = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        cellCols = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        progressData = new byte[184];
        nodeFlags = new byte[56];
        highScores = new byte[120];
        recordIndex = 0;
        currentMusic = -1;
        resumeMusic = -1;
        randomGen = new Random(System.currentTimeMillis());
        transitionTop = 40;
        // 540 - 2 * 40 = 460 px, the blurred band between the transition bars.
        fadeHeight = 540 - 2 * transitionTop;
        fadeOffset = 0;
        // 13056 = 51 * 256, enough for the largest blur window. paint's largest radius is 1 + 24 =
        // 25, so the window is 2 * 25 + 1 = 51.
        blurLookup = new byte[13056];
        hasMusic = true;
    }

    /**
     * Any press counts as activity and moves the pointer at once. touchX and touchY pick up the
     * new position at the next tick.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        idleTicks = 0;
        MessageBox.onPress(x, y);
    }

    /**
     * The release also becomes the current pointer position, so isTouchedIn still sees the point
     * for the tick that handles it, unless run() clears it.
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // The release goes into the pending fields only. releaseX and releaseY, which isReleasedIn
        // reads, are not set here.
        tapX = x;
        tapY = y;
        pointerReleased = true;
        idleTicks = 0;
        MessageBox.onRelease(x, y);
    }

    /**
     * Dragging moves the pointer but, unlike press and release, does not reset idleTicks.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        MessageBox.onDrag(x, y);
    }

    /**
     * Bounds are inclusive on both ends, so a box of width w accepts w + 1 columns. The -1 stored
     * when nothing was released fails every box starting at 0 or more.
     */
    private static boolean isReleasedIn(int x, int y, int w, int h) {
        if (releaseX >= x && releaseX <= x + w && releaseY >= y && releaseY <= y + h) {
            return true;
        }
        return false;
    }

    static boolean isTouchedIn(int x, int y, int w, int h) {
        // Same inclusive test as isReleasedIn, but on the current touch point. It reports where a
        // finger is held, not where it let go.
        if (touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h) {
            return true;
        }
        return false;
    }

    /**
     * Builds a bar from 5 px pieces of sheet 14. With w = 34, six pieces cover 30 px, the 4 px
     * left over pulls the seventh piece back by 1 to x + 29, and the right cap lands at x + 34,
     * exactly x + w.
     */
    private static void drawSoftKeyBar(int x, int w) {
        int drawn = 0;
        drawAnimFrame(14, 26, 0L, x - 5, 519);
        do {
            drawAnimFrame(14, 27, 0L, x, 519);
            x += 5;
            drawn += 5;
            if (w > drawn && w - drawn < 5) {
                x -= 5 - (w - drawn);
            }
        } while (drawn < w);
        drawAnimFrame(14, 28, 0L, x, 519);
    }

    /**
     * Draws the two-choice menu (strings 1222 and 1221) at y and y + 45. cursorIndex holds the
     * chosen row, or -1 before any choice, and callers read it after isInputHeld(8208).
     */
    private static void drawOptionsMenu(int y) {
        if (menuReset) {
            cursorIndex = -1;
            menuHighlight = -1;
            menuReset = false;
        }
        for (int i = 0; i < 2; i++) {
            int frame = 2;
            if (menuHighlight == i) {
                frame = 3;
            }
            // The sprite box is centred on x 180, and its size also gives the touch area tested
            // below.
            drawAnimFrame(37, frame, tickCounter, 180, y);
            drawText(getString(1222 - i), 0, y - 5, 360, 1, false, 1);
            int w = spriteSheets[37].getFrameWidth(frame, 0);
            int h = spriteSheets[37].getFrameHeight(frame, 0);
            if (isTouchedIn((360 - w) / 2, y - h / 2, w, h)) {
                menuHighlight = i;
            }
            if (isReleasedIn((360 - w) / 2, y - h / 2, w, h)) {
                cursorIndex = i;
                // A release on an entry is turned into a press and release of KEY_NUM5, so
                // touch and keypad go through the same key handling.
                instance.keyPressed(KEY_NUM5);
                instance.keyReleased(KEY_NUM5);
            }
            y += 45;
        }
        // The first key press while nothing is chosen only selects row 1 and is consumed, so it
        // cannot confirm at once.
        if (keysPressed != 0 && cursorIndex == -1) {
            cursorIndex = 1;
            menuHighlight = 1;
            keysPressed = 0;
        }
        // 66563 combines the flags of key codes 1 and 2 with KEY_NUM2 (1024) and KEY_NUM8 (65536).
        // Any of them flips the cursor between the two rows.
        if (isInputHeld(66563)) {
            menuHighlight = cursorIndex = 1 - cursorIndex;
        }
        // 8208 is KEY_NUM5 (8192) plus key code 5 (16). A confirm arms the reset, so the next
        // frame starts with nothing chosen.
        if (isInputHeld(8208)) {
            menuReset = true;
        }
    }

    /**
     * Draws the touch button band below the game area and turns touches on its four buttons into
     * key events, or into message box commands in state 15.
     */
    private static void drawButtonPanel(Graphics g) {
        if (softButtonSprite == null) {
            Sprite sprite = new Sprite(14);
            softButtonSprite = sprite;
            Sprite.register(sprite);
            softButtonSprite.cacheImage(0, 0, -1, -1, false);
            softButtonSprite.cacheImage(1, 0, -1, -1, true);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The band spans y 540 to 652, outside the 540 px height reported by getHeight. The
        // caller's clip is saved above and restored at the end.
        g.setClip(0, 540, 360, 112);
        g.setColor(0);
        g.fillRect(0, 540, 360, 112);
        if (showActionButtons) {
            drawActionButtons(g, 0, 360, 545, false);
        }
        for (int i = 0; i < softButtons.length; i++) {
            int frame = 0;
            int width = softButtonSprite.getFrameWidth(softButtons[i][2], 0);
            if (isTouchedIn(softButtons[i][0], softButtons[i][1], width, 32)) {
                frame = 1;
                // The press is sent only while the key's bit in keysHeld is clear, so a finger held
                // across frames produces one press. For example, key code 50 checks bit 256<<2 =
                // 1024.
                if ((keysHeld & 256 << softButtons[i][3] - KEY_NUM0) == 0 && screenState != 15) {
                    instance.keyPressed(softButtons[i][3]);
                }
            } else if (touchX != -1 && touchY > 540 && screenState != 15) {
                instance.keyReleased(softButtons[i][3]);
            }
            if (isReleasedIn(softButtons[i][0], softButtons[i][1], width, 32)) {
                // The message box state gets commands instead of key events, and keyPressed is
                // never sent there.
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
                softButtonSprite.drawLayer(g, softButtons[i][2], frame, softButtons[i][0], softButtons[i][1], 0, 0, 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reporting 540 makes code that asks for the height lay out the game area only. The button
     * band below it is drawn by paint directly.
     */
    public final int getHeight() {
        return 540;
    }

    // Range decoder: next input byte, 255 once the input is exhausted
    private static int readByte() {
        if (rcInputPos == rcInputLength) {
            return 255;
        }
        return rcInput[rcInputPos++] & 0xff;
    }

    // Decodes one bit with the adaptive probability at the given index
    private static int decodeBit(int index) {
        // Standard LZMA bit decode. The range is split at bound = (range >> 11) * probability, and
        // a code below bound gives 0 and raises the probability by (2048 - p) / 32. Otherwise the
        // code and range shrink and the probability drops by p / 32. When the range falls below
        // 2^24 (16777216), a byte is shifted in.
        long bound = (rcRange >> 11) * rcProbs[index];
        if (rcCode < bound) {
            rcRange = bound;
            int delta = 2048 - rcProbs[index];
            rcProbs[index] += delta >> 5;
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

    /**
     * Decodes bits MSB first down a tree whose node starts at 1. After bits steps the node is in
     * [2^bits, 2^(bits+1)), so subtracting 2^bits gives the value: bits 1, 0, 1 give node 1, 3, 6,
     * 13 and 13 - 8 = 5.
     */
    private static int decodeBitTree(int base, int bits) {
        int node = 1;
        for (int i = bits; i > 0; i--) {
            node = (node << 1) + decodeBit(base + node);
        }
        return node - (1 << bits);
    }

    /**
     * LZMA length coder. One choice bit picks the low range 0..7 (3-bit tree per posState at base
     * + 2), a second picks 8..15 (at base + 130), and otherwise 16..271 comes from an 8-bit tree
     * at base + 258. The copy loop adds 2, since matches are at least 2 bytes.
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
        // The node walks the tree like decodeBitTree, but bit i lands at position i of the result.
        // Bits 1, 1, 0 give 3 here, where MSB first would give 6.
        int node = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + node);
            node = (node << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /** Unpacks an LZMA-compressed block (13-byte header) into decodedData */
    private static void decompress(byte[] data) {
        // The header is a properties byte, four bytes from which this code takes nothing, and an
        // 8-byte size from which only the low four bytes are read.
        byte[] header = new byte[13];
        byte[] compressed = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, compressed, 0, compressed.length);
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xff;
        }
        // Output size, little endian
        int outSize = 0;
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        // LZMA properties byte decomposition
        int propByte = props[0];
        int pb = 0;
        for (; propByte >= 45; propByte -= 45) {
            pb++;
        }
        int lp = 0;
        for (; propByte >= 9; propByte -= 9) {
            lp++;
        }
        int lc = propByte;
        // 1846 fixed probabilities plus 768 per literal context. With lc 3 and lp 0 that is 1846 +
        // 768 * 8 = 7990. The fixed block holds IsMatch at 0, IsRep at 192, the rep choices at
        // 204, 216 and 228, IsRep0Long at 240, position slots at 432, special distances at 688,
        // align at 802, then the length coders at 818 and 1332.
        int numProbs = 1846 + (768 << lc + lp);
        decodedData = new byte[outSize];
        rcProbs = new short[numProbs];
        int probBytes = numProbs << 1;
        int compLen = compressed.length;
        int requiredProbs = 1846 + (768 << lc + lp);
        short[] probs = rcProbs;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        // The four most recent match distances, stored one less than the real distance. They start
        // at 1, as the LZMA decoder starts them.
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int pos = 0;
        int posStateMask = (1 << pb) - 1;
        int litPosMask = (1 << lp) - 1;
        if (probBytes >= requiredProbs << 1) {
            // Every probability starts at one half, and the range coder is primed with five bytes
            // before the first bit.
            for (int i = 0; i < requiredProbs; i++) {
                probs[i] = 1024;
            }
            rcInput = compressed;
            rcInputLength = compLen;
            rcInputPos = 0;
            rcCode = 0L;
            rcRange = 4294967295L;
            for (int i = 0; i < 5; i++) {
                rcCode = rcCode << 8 | readByte();
            }
            // Main decoder loop
            while (pos < outSize) {
                int posState = pos & posStateMask;
                // IsMatch uses 12 states times 16 position states, which is why the next table
                // starts at 192.
                if (decodeBit(0 + (state << 4) + posState) == 0) {
                    // The literal context combines the low lp bits of the position with the top lc
                    // bits of the previous byte. Each context owns 768 probabilities: 256 for
                    // plain literals and two blocks of 256 used while following a match byte.
                    int literalProbs = 1846 + 768 * (((pos & litPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                    // State update after a literal: states 0..3 go to 0, 4..9 drop by 3 and 10..11
                    // drop by 6.
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }
                    // Right after a match, the literal is decoded against the byte at distance
                    // rep0. Once a decoded bit differs from that byte's bit, the remaining bits
                    // use the plain literal tree.
                    if (prevWasMatch != 0) {
                        byte matchByte = decodedData[pos - rep0];
                        int symbol = 1;
                        do {
                            int matchBit = matchByte >> 7 & 1;
                            matchByte <<= 1;
                            int bit = decodeBit(literalProbs + (matchBit + 1 << 8) + symbol);
                            symbol = symbol << 1 | bit;
                            if (matchBit != bit) {
                                for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalProbs + symbol)) {}
                                break;
                            }
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                        prevWasMatch = 0;
                    } else {
                        int symbol = 1;
                        while ((symbol = symbol << 1 | decodeBit(literalProbs + symbol)) < 256) {}
                        prevByte = symbol & 0xff;
                    }
                    decodedData[pos++] = (byte) prevByte;
                    continue;
                }
                // A match follows, so the next literal will be decoded against the match byte.
                prevWasMatch = 1;
                int len;
                if (decodeBit(state + 192) == 1) {
                    // IsRepG0 at 204 + state, then IsRep0Long at 240. A 0 there means a short rep,
                    // one byte copied from rep0.
                    if (decodeBit(state + 204) == 0) {
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            // Short rep: a single byte at rep0
                            state = state < 7 ? 9 : 11;
                            prevByte = decodedData[pos - rep0] & 0xff;
                            decodedData[pos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        int dist;
                        // IsRepG1 at 216 and IsRepG2 at 228 pick rep1, rep2 or rep3. The chosen
                        // distance moves to rep0 and the others shift down behind it.
                        if (decodeBit(state + 216) == 0) {
                            dist = rep1;
                        } else {
                            if (decodeBit(state + 228) == 0) {
                                dist = rep2;
                            } else {
                                dist = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = dist;
                    }
                    len = decodeLength(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    // A new match pushes the old distances back one place before rep0 is replaced.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    len = decodeLength(818, posState);
                    int slot;
                    // Position slots use four 6-bit trees of 64 entries at 432, chosen by the
                    // length value capped at 3. Slots 0..3 are the distance itself.
                    if ((slot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                        // From slot 4 on, the distance is (2 | slot & 1) << ((slot >> 1) - 1) plus
                        // extra bits. Slot 9 has 3 extra bits and base (2 | 1) << 3 = 24, so it
                        // covers 24..31.
                        int shiftBits = (slot >> 1) - 1;
                        int baseDist = (2 | slot & 1) << shiftBits;
                        // Slots below 14 read their extra bits through reverse trees of the
                        // special distance table that starts at 688.
                        if (slot < 14) {
                            rep0 = baseDist + decodeDirect(baseDist + 688 - slot - 1, shiftBits);
                        } else {
                            // Direct bits, read without probabilities
                            int directCount = shiftBits - 4;
                            long rangeNow = rcRange;
                            long codeNow = rcCode;
                            int result = 0;
                            for (int bitsLeft = directCount; bitsLeft > 0; bitsLeft--) {
                                rangeNow >>= 1;
                                result <<= 1;
                                if (codeNow >= rangeNow) {
                                    codeNow -= rangeNow;
                                    result |= 1;
                                }
                                if (rangeNow < 16777216L) {
                                    rangeNow <<= 8;
                                    codeNow = codeNow << 8 | readByte();
                                }
                            }
                            rcRange = rangeNow;
                            rcCode = codeNow;
                            // The direct bits fill the high part, and the last four come from the
                            // align tree at 802. Slot 14 gives base 128 with 2 direct bits and 4
                            // align bits, covering 128..191.
                            rep0 = baseDist + (result << 4) + decodeDirect(802, 4);
                        }
                    } else {
                        rep0 = slot;
                    }
                    rep0++;
                }
                // Copy loop
                len += 2;
                do {
                    prevByte = decodedData[pos - rep0] & 0xff;
                    decodedData[pos++] = (byte) prevByte;
                } while (--len > 0 && pos < outSize);
            }
        }
        // Cleanup
        rcProbs = null;
        rcInput = null;
        System.gc();
    }

    /** Read and unpack a compressed resource via Class.getResourceAsStream */
    private static InputStream openCompressedResource(String path){

        try
        {
            // path.getClass() is String.class, so the path is resolved by
            // Class.getResourceAsStream. Absolute names starting with "/" are looked up from the
            // resource root.
            InputStream classStream=path.getClass().getResourceAsStream(path);

            //Read size
            DataInputStream dataIn=new DataInputStream(classStream);

            // Resource layout: a big-endian int giving the packed size, then that many bytes of
            // LZMA data with its 13-byte header.
            byte[] buffer = new byte[dataIn.readInt()];

            //Read data
            dataIn.readFully(buffer);

            //Close stream
            dataIn.close();

            decompress( buffer);

            //Open a stream on the output
            ByteArrayInputStream stream=new ByteArrayInputStream(GameCanvas.decodedData);
            // The stream now holds the only reference to the unpacked bytes. Any exception above
            // makes the method return null.
            GameCanvas.decodedData=null;

            return stream;
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Takes over the display in full-screen mode, starts the sound player and the game loop
     * thread, and records whether the canvas is 360 px wide. The loop thread can tick before the
     * orientation flags below are set.
     */
    public GameCanvas(GloftHAWX owner) {
        setFullScreenMode(true);
        midlet = owner;
        running = true;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        (soundPlayer = new SoundPlayer()).start();
        instance = this;
        new Thread(this).start();
        orientationReady = false;
        if (getWidth() == 360) {
            wrongOrientation = false;
            return;
        }
        wrongOrientation = true;
    }

    /** Busy-waits with yields for the given milliseconds (at least 1) */
    public static void sleep(int millis) {
        if (millis <= 0) {
            millis = 1;
        }
        long start = System.currentTimeMillis();
        long now;
        do {
            Thread.yield();
        } while ((now = System.currentTimeMillis()) >= start
                && now - start < millis);
    }

    /**
     * Tracks rotation. Any width other than 360 makes paint show the rotate message.
     */
    protected final void sizeChanged(int w, int h) {
        if (w == 360) {
            wrongOrientation = false;
            return;
        }
        wrongOrientation = true;
    }

    /**
     * One tick: fold pending input into this tick's key and touch state, turn taps on the soft key
     * areas into key codes 6 and 7, repaint and wait for paint to finish, then wait until 62 ms
     * have passed since the tick began. When running becomes false, the loop stops sound and shuts
     * the midlet down.
     */
    public final void run() {
        try {
            while (running) {
                frameStartTime = System.currentTimeMillis();
                // A release clears lastPressed so that name entry does not act on a key that is no
                // longer down.
                if (pendingReleased != 0) {
                    lastPressed = 0;
                }
                keysPressed = pendingPressed;
                keysReleased = pendingReleased;
                // Presses are added before releases are removed, so a key pressed and released in
                // the same tick appears in keysPressed but not in keysHeld.
                keysHeld = (keysHeld | keysPressed) & ~keysReleased;
                pendingPressed = 0;
                pendingReleased = 0;
                idleTicks++;
                keysCurrent = keysHeld | keysPressed;
                touchX = pointerX;
                touchY = pointerY;
                if (pointerReleased) {
                    // A released pointer is kept only in state 5 with toggleOption 0 and above y 540.
                    // Otherwise the position is cleared.
                    if (toggleOption != 0 || screenState != 5 || pointerY >= 540) {
                        pointerX = -1;
                        pointerY = -1;
                    }
                    pointerReleased = false;
                }
                // The release becomes visible to isReleasedIn for exactly this tick, and the
                // pending slot is cleared for the next event.
                releaseX = tapX;
                releaseY = tapY;
                tapX = -1;
                tapY = -1;
                // Touch areas of the soft keys
                if (isReleasedIn(0, 507, leftButtonWidth + 10, 41) && screenState != 3 && screenPhase != 1 && screenPhase != 3) {
                    keyPressed(6);
                    keyReleased(6);
                }
                // The right soft key's tap area sends key code 7, whose flag is 1048576.
                if (isReleasedIn(360 - rightButtonWidth - 10, 518, rightButtonWidth + 10, 21)) {
                    keyPressed(7);
                    keyReleased(7);
                }
                if (isShown() && !suspended) {
                    repaint();
                    serviceRepaints();
                    frameDuration = System.currentTimeMillis() - frameStartTime;
                    // While a script is being skipped, the frame wait is left out so the skip
                    // finishes quickly.
                    if (activeEntity == null || !skippingCutscene) {
                        long now;
                        do {
                            Thread.yield();
                            now = System.currentTimeMillis();
                        } while (now < frameStartTime + 62);
                    }
                    // tickCounter advances only on shown frames. While the canvas is hidden the
                    // loop only yields, and animations pause.
                    tickCounter += 1L;
                    continue;
                }
                Thread.yield();
            }
            SoundPlayer.running = false;
            Display.getDisplay(midlet).setCurrent(null);
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            midlet = null;
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Draws one frame. It shows the rotate message when needed, fills or draws the band below the
     * game area, runs the blur transition when active, calls updateScreen, and detects long gaps
     * between paints as interruptions.
     */
    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        if (wrongOrientation && orientationReady && spriteSheets[20] != null) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            drawText(getString(1062), 0, (getHeight() >> 1) - 20, getWidth(), 1, false, 1);
            return;
        }
        // The band from y 540 to 652 gets the button panel in mode 0 and is filled white in mode 1
        // or black in mode 2.
        if (bottomAreaMode == 0 && screenState != 15) {
            drawButtonPanel(screenGraphics);
        }
        if (bottomAreaMode == 1) {
            graphics.setClip(0, 540, 360, 112);
            graphics.setColor(16777215);
            graphics.fillRect(0, 540, 360, 112);
        }
        if (bottomAreaMode == 2) {
            graphics.setClip(0, 540, 360, 112);
            graphics.setColor(0);
            graphics.fillRect(0, 540, 360, 112);
        }
        // After an interruption the whole game area is cleared once, and held input is dropped.
        if (fullRedraw && screenState >= 1) {
            resetInput();
            fullRedraw = false;
            screenGraphics.setClip(0, 0, 360, 540);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 360, 540);
        }
        try {
            // Blurred scene transition
            if (fading && screenState == 5) {
                if (transitionFrame < 15) {
                    fadeOffset += transitionTop / 15;
                    player.posY += transitionFrame * (-13824 - player.posY) / 15;
                } else if (transitionFrame == 15) {
                    captureSnapshot();
                    transitionSwapped = false;
                    player.setAnimation(9);
                } else if (transitionFrame > transitionLength - 15) {
                    fadeOffset -= transitionTop / 15;
                    player.posY += (transitionFrame - (transitionLength - 15)) * (69120 - player.posY) / 15;
                    player.posX = 46336;
                } else {
                    if (transitionFrame == transitionLength / 2) {
                        captureSnapshot();
                        player.setAnimation(9);
                        player.posX = 46336;
                        player.posY = 138240;
                        transitionSwapped = true;
                    }
                    fadeOffset = transitionTop;
                    if (transitionFrame < transitionLength / 2) {
                        // The radius climbs to 25 at the midpoint and falls back. With length 60,
                        // frame 15 gives 1 + 24 * 15 / 30 = 13, and the same formula mirrored
                        // gives 13 again at frame 45.
                        blurRadius = 1 + 24 * transitionFrame / (transitionLength / 2);
                        player.posY -= 3072;
                    } else {
                        blurRadius = 1 + 24 * (transitionLength - transitionFrame) / (transitionLength / 2);
                    }
                    // Each boxBlur pass writes its result transposed. The first pass blurs the 460
                    // rows into blurBuffer, and the second blurs those columns back into row order
                    // in transitionPixels.
                    fadeImage.getRGB(transitionPixels, 0, 360, 0, transitionTop, 360, fadeHeight);
                    boxBlur(transitionPixels, blurBuffer, 360, 0, fadeHeight, blurRadius);
                    boxBlur(blurBuffer, transitionPixels, fadeHeight, 0, 360, blurRadius);
                }
                // At the end the transition buffers are dropped and gameplay and in-game menu
                // transitions are allowed again.
                if (++transitionFrame >= transitionLength) {
                    fadeGraphics = null;
                    transitionPixels = null;
                    blurBuffer = null;
                    fadeImage = null;
                    transitionFrame = 0;
                    fading = false;
                    transitionSwapped = false;
                    allowTransition = true;
                }
            }
            updateScreen();
            // The first paint has no earlier one to measure from.
            long elapsed = lastPaintTime == 0L ? 0L : System.currentTimeMillis() - lastPaintTime;
            lastPaintTime = System.currentTimeMillis();
            // A long gap between paints means the application was interrupted
            if (elapsed > 3000L && lastPaintTime != 0L) {
                resetInput();
                if (!suspended) {
                    fullRedraw = true;
                    suspended = true;
                    // Music is remembered only if it was actually playing and SoundPlayer reports
                    // it can resume. Either way, sound is stopped while the game is interrupted.
                    if (currentMusic == -1 && SoundPlayer.currentSound == -1) {
                        resumeMusic = -1;
                    } else {
                        if (soundPlayer.isPlaying()) {
                            resumeMusic = currentMusic;
                        } else {
                            resumeMusic = -1;
                        }
                        if (!SoundPlayer.canResume(currentMusic)) {
                            resumeMusic = -1;
                        }
                        soundPlayer.stop();
                        SoundPlayer.currentSound = -1;
                        SoundPlayer.pendingSound = -1;
                    }
                }
                // The pause is handled within this same paint: timing restarts, all input is
                // cleared and the menu cursor is reset for the screens that need it.
                if (suspended) {
                    sleep(10);
                    suspended = false;
                    frameStartTime = System.currentTimeMillis();
                    keysPressed = 0;
                    keysReleased = 0;
                    keysHeld = 0;
                    pendingPressed = 0;
                    pendingReleased = 0;
                    // The cursor is forced to 1 or 0 only for these states. Otherwise it stays.
                    if (screenState != 2 && screenState != 7 && (screenState != 16 || screenPhase != 0)) {
                        if (screenState == 6 || screenState == 16 && screenPhase == 4) {
                            cursorIndex = 0;
                        }
                    } else {
                        cursorIndex = 1;
                    }
                    menuHighlight = cursorIndex;
                    pointerX = -1;
                    pointerY = -1;
                    if (screenState == 4) {
                        resumeCounter = 5;
                    }
                    // An interrupted level goes straight to the in-game menu (screen 16) with
                    // sound stopped. Other screens either stay quiet or restart the remembered
                    // music.
                    if (screenState == 5 && allowTransition) {
                        screenState = 3;
                        enterScreen(16, 0);
                        soundPlayer.stop();
                    } else if (fullRedraw) {
                        if (screenState == 3 && inMenuMode || screenState == 12 || screenState == 4 || screenState == 15 || screenState == 6 || screenState == 8 || screenState == 7) {
                            soundPlayer.stop();
                        } else if (resumeMusic >= 0) {
                            SoundPlayer.play(resumeMusic);
                        }
                    }
                    fullRedraw = true;
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Runs the current screenState for one frame: loads or draws it, reads input, and may change
     * state. Then debug sequences are handled and the screen title is drawn. Checked IOExceptions
     * from reads are rethrown unchecked.
     */
    private void updateScreen() {
        try {
            int titleId = -1;
            if (GameCanvas.lastScreen != GameCanvas.screenState) {
                GameCanvas.lastScreen = GameCanvas.screenState;
                this.onScreenChanged();
            }
            switch (GameCanvas.screenState) {
                case 0:
                    // State 0 only redirects to boot loading on the first frame.
                    GameCanvas.screenState = 17;
                    break;
                case 1:
                    // MessageBox.init runs once, on the first splash frame, guarded by messageBoxReady.
                    if (!GameCanvas.messageBoxReady) {
                        MessageBox.init(GameCanvas.midlet, this, 360, 540);
                        GameCanvas.messageBoxReady = true;
                    }
                    // splashFrame counts frames through the splash sequence: 48 frames on white, then
                    // 35, 35 and 48 frames on black. At step 166 the font and texts are released
                    // and loading continues in state 2.
                    if (GameCanvas.splashFrame < 48) {
                        fillBox(16777215, -1, 0, 0, this.getWidth(), this.getHeight());
                        GameCanvas.splashSheet.paintFrame(GameCanvas.screenGraphics, 0, this.getWidth() >> 1, this.getHeight() >> 1, 0);
                        GameCanvas.orientationReady = true;
                        GameCanvas.bottomAreaMode = 1;
                    } else if (GameCanvas.splashFrame < 83) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        drawText(GameCanvas.titleText, 10, 215, 340, 1, false, 1);
                        GameCanvas.bottomAreaMode = 2;
                    } else if (GameCanvas.splashFrame < 118) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        GameCanvas.splashSheet.paintFrame(GameCanvas.screenGraphics, 1, 180, 430, 0);
                        drawText(GameCanvas.subtitleText, 0, 200, 360, 1, false, 1);
                    } else if (GameCanvas.splashFrame < 166) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        GameCanvas.splashSheet.paintFrame(GameCanvas.screenGraphics, 2, 180, 430, 0);
                    } else {
                        fillBox(0, -1, 0, 0, 360, 540);
                        GameCanvas.splashSheet = null;
                        GameCanvas.titleText = null;
                        GameCanvas.subtitleText = null;
                        GameCanvas.screenState = 2;
                        GameCanvas.screenPhase = 1;
                        // The progress bar is drawn at step 1 of 4 on the frame the splash ends,
                        // matching the first loading phase.
                        drawProgress(1, 4);
                        collectGarbage();
                        GameCanvas.bottomAreaMode = 0;
                    }
                    GameCanvas.splashFrame++;
                    break;
                case 2:
                    fillBox(0, -1, 0, 0, 360, 540);
                    if (GameCanvas.screenPhase > 0) {
                        // screenPhase 1..5 each perform one loading step per frame, and the bar
                        // shows phase out of 4.
                        drawProgress(GameCanvas.screenPhase, 4);
                    }
                    if (GameCanvas.screenPhase == 0) {
                        drawText(getString(1007) + getString(1008), 0, 240, 360, 1, false, 1);
                        this.drawOptionsMenu(330);
                        // 8208 is KEY_NUM5 plus key code 5. It confirms the sound choice once
                        // drawOptionsMenu has set cursorIndex.
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                // A stored volume of 0 covers both "never set" and "muted".
                                // Choosing the first option with 0 stored therefore brings back
                                // SoundPlayer.defaultVolume and writes it back. The & 0xFF reads the
                                // stored byte as 0..255.
                                if (GameCanvas.progressData[181] == 0) {
                                    GameCanvas.volume = SoundPlayer.defaultVolume;
                                    GameCanvas.progressData[181] = (byte) SoundPlayer.defaultVolume;
                                } else {
                                    GameCanvas.volume = GameCanvas.progressData[181] & 0xFF;
                                }
                            } else if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.volume = 0;
                                GameCanvas.progressData[181] = 0;
                            }
                            if (GameCanvas.cursorIndex != -1) {
                                // Row 13 column 6 of the menu table holds the sound option, so the
                                // title menu shows the choice just made.
                                this.setStateField(13, 6, GameCanvas.cursorIndex);
                                GameCanvas.screenState = 3;
                                this.playEffect(18);
                                enterScreen(3, 0);
                            }
                        }
                    } else if (GameCanvas.screenPhase == 1) {
                        // Loading order: phase 1 core sprites, 2 opens /cm2, 3 level tables, 4
                        // packed tables and 5 byte tables. Each read first skips an int in the
                        // stream.
                        this.loadCoreSprites();
                    } else if (GameCanvas.screenPhase == 2) {
                        try {
                            this.openFile("/cm2");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (GameCanvas.screenPhase == 3) {
                        skipInt(GameCanvas.dataStream);
                        loadLevelData(GameCanvas.dataStream);
                    } else if (GameCanvas.screenPhase == 4) {
                        skipInt(GameCanvas.dataStream);
                        readCompressedData(GameCanvas.dataStream);
                    } else if (GameCanvas.screenPhase == 5) {
                        skipInt(GameCanvas.dataStream);
                        readByteTables(GameCanvas.dataStream);
                        // Resetting to 0 here means the screenPhase > 0 test below fails, so
                        // loading stops. State 2 then shows the sound prompt instead of stepping
                        // further.
                        GameCanvas.screenPhase = 0;
                    }
                    if (GameCanvas.screenPhase > 0) {
                        ++GameCanvas.screenPhase;
                        collectGarbage();
                    }
                    break;
                case 3:
                    this.drawFrame();
                    break;
                case 4:
                    // One loading step per frame, then the map screen with the loading bar or the
                    // start prompt.
                    this.loadLevelStep();
                    this.drawLevelLoading();
                    this.drawCommandBar(true, 255, 255);
                    break;
                case 5:
                    if (!GameCanvas.transitionSwapped) {
                        // drawOrder is filled from fixedDrawCount. The pool actors end at
                        // activeDrawCount and the live dynamic actors end at drawCount, so
                        // entries below fixedDrawCount are left as they are.
                        int drawIndex = GameCanvas.fixedDrawCount;
                        // While the countdown runs, effect 17 is requested every frame and the
                        // normal music logic waits.
                        if (GameCanvas.countdown > 0) {
                            --GameCanvas.countdown;
                            this.playEffect(17);
                        } else {
                            if (GameCanvas.currentMusic == 17) {
                                stopSound();
                            }
                            // playEffect(0) needs sound 0 to be idle, the player not removed,
                            // loading done and dirtyFlag clear. Otherwise updateIntro runs only
                            // while the loader is not ready.
                            if (!SoundPlayer.isBusy(0) && !GameCanvas.player.removed && GameCanvas.loaded && !GameCanvas.dirtyFlag) {
                                this.playEffect(0);
                            } else if (!GameCanvas.soundPlayer.isReady()) {
                                this.updateIntro();
                            }
                        }
                        // Rebuild the draw order and the per-layer actor lists
                        GameCanvas.actorListSizes = new int[GameCanvas.actorLists.length];
                        // The size array is rebuilt every frame before any list is filled. Entry 0
                        // of the player's layer list always holds playerSlot, and
                        // actor slots follow it.
                        GameCanvas.actorLists[GameCanvas.player.layer][GameCanvas.actorListSizes[GameCanvas.player.layer]++] = GameCanvas.playerSlot;
                        // A record joins the pool when none of flags 0x02, 0x20, 0x01 or 0x80 is
                        // set and its box is in view. spawnLinked then sets 0x01, so it is not
                        // spawned twice.
                        for (int spawn = 0; spawn < GameCanvas.entityCount; ++spawn) {
                            if ((GameCanvas.actorFlags[spawn] & 0x2) == 0x0 && (GameCanvas.actorFlags[spawn] & 0x20) == 0x0 && (GameCanvas.actorFlags[spawn] & 0x1) == 0x0 && (GameCanvas.actorFlags[spawn] & 0x80) == 0x0 && this.isInView(spawn)) {
                                this.spawnLinked(spawn, 0);
                            }
                        }
                        // Only pool slots whose actorStates have bit 0x80 are considered. A removed
                        // slot is released and its spawn entry gets bit 0x2, so the spawn loop
                        // above will not place it again. Awake or persistent actors go into the
                        // draw order. A sleeping actor is woken when it comes on screen, but type
                        // 2 is drawn without being woken or added to a layer list.
                        for (int slot = GameCanvas.poolStart; slot < GameCanvas.poolEnd; ++slot) {
                            if ((GameCanvas.actorStates[slot] & 0x80) != 0x0) {
                                // This unlinks the actor from its chain: prevEntity is an object
                                // reference and childSlot is an index into actors, with -1 meaning
                                // none. If it is removed while health is still above 0, bit 0x08
                                // of its spawn entry is cleared.
                                if (GameCanvas.actors[slot].removed) {
                                    if (GameCanvas.actors[slot].linked) {
                                        if (GameCanvas.actors[slot].prevEntity != null) {
                                            GameCanvas.actors[slot].prevEntity.childSlot = GameCanvas.actors[slot].childSlot;
                                        }
                                        if (GameCanvas.actors[slot].childSlot != -1) {
                                            GameCanvas.actors[GameCanvas.actors[slot].childSlot].prevEntity = GameCanvas.actors[slot].prevEntity;
                                        }
                                        if (GameCanvas.actors[slot].health > 0) {
                                            GameCanvas.actorFlags[GameCanvas.actors[slot].parentSlot] &= 0xF7;
                                        }
                                    }
                                    releaseSlot(slot);
                                    if (GameCanvas.actors[slot].parentSlot != -1) {
                                        GameCanvas.actorFlags[GameCanvas.actors[slot].parentSlot] |= 2;
                                    }
                                } else if (GameCanvas.actors[slot].persistent) {
                                    GameCanvas.drawOrder[drawIndex++] = slot;
                                    int layer;
                                    if ((layer = GameCanvas.actors[slot].layer) >= 0) {
                                        GameCanvas.actorLists[layer][GameCanvas.actorListSizes[layer]++] = slot;
                                    }
                                } else if (GameCanvas.actors[slot].awake) {
                                    if (this.isOnScreen(GameCanvas.actors[slot]) || !GameCanvas.actors[slot].removeOffscreen) {
                                        GameCanvas.drawOrder[drawIndex++] = slot;
                                        int layer;
                                        if ((layer = GameCanvas.actors[slot].layer) >= 0) {
                                            GameCanvas.actorLists[layer][GameCanvas.actorListSizes[layer]++] = slot;
                                        }
                                    } else {
                                        GameCanvas.actors[slot].removed = true;
                                    }
                                } else if (this.isOnScreen(GameCanvas.actors[slot])) {
                                    if (GameCanvas.actors[slot].type != 2) {
                                        GameCanvas.actors[slot].activate(false);
                                        int layer;
                                        if ((layer = GameCanvas.actors[slot].layer) >= 0) {
                                            GameCanvas.actorLists[layer][GameCanvas.actorListSizes[layer]++] = slot;
                                        }
                                        GameCanvas.drawOrder[drawIndex++] = slot;
                                    } else {
                                        GameCanvas.drawOrder[drawIndex++] = slot;
                                    }
                                } else if (GameCanvas.actors[slot].removeOffscreen) {
                                    GameCanvas.actors[slot].removed = true;
                                }
                            }
                        }
                        if (GameCanvas.frozen) {
                            GameCanvas.frozen = false;
                        }
                        // Dynamic actors are appended after this point, so drawOrder ends up as
                        // fixed slots, pool actors and then dynamic actors.
                        GameCanvas.activeDrawCount = drawIndex;
                        // Actors from actorCount to the end are live and those below actorCount
                        // are removed. This loop keeps that split. When a removed actor is found,
                        // it swaps places with actors[actorCount] and actorCount grows by one. The
                        // actor moved up into this slot was checked earlier in this pass and kept,
                        // so nothing is skipped or checked twice. When slot equals actorCount, the
                        // actor swaps with itself. Both slot fields are rewritten after the
                        // swap so that each one matches the actor's new position.
                        for (int slot = GameCanvas.actorCount; slot < GameCanvas.actors.length; ++slot) {
                            if (!GameCanvas.actors[slot].removed) {
                                // Actors with exactly this spawnArg value are dropped only when off
                                // screen, flagged removeOffscreen and not persistent. Other actors
                                // are dropped when off screen and not persistent with spawnArg bits
                                // 16..23 all zero, whatever their removeOffscreen flag.
                                if (GameCanvas.actors[slot].spawnArg == -2147483568) {
                                    if (!this.isOnScreen(GameCanvas.actors[slot]) && GameCanvas.actors[slot].removeOffscreen && !GameCanvas.actors[slot].persistent) {
                                        GameCanvas.actors[slot].removed = true;
                                    }
                                } else if ((GameCanvas.actors[slot].spawnArg & 0xFF0000) == 0x0 && !this.isOnScreen(GameCanvas.actors[slot]) && !GameCanvas.actors[slot].persistent) {
                                    GameCanvas.actors[slot].removed = true;
                                }
                            }
                            if (GameCanvas.actors[slot].removed) {
                                // Move removed actors in front of the live range
                                final GameEntity removedActor = GameCanvas.actors[slot];
                                GameCanvas.actors[slot] = GameCanvas.actors[GameCanvas.actorCount];
                                GameCanvas.actors[GameCanvas.actorCount] = removedActor;
                                GameCanvas.actors[slot].slot = slot;
                                GameCanvas.actors[GameCanvas.actorCount].slot = GameCanvas.actorCount;
                                ++GameCanvas.actorCount;
                            }
                        }
                        // Every live dynamic actor is drawn and must carry a layer of 0 or more,
                        // since the layer index is used without a check.
                        for (int index = GameCanvas.actorCount; index < GameCanvas.actors.length; ++index) {
                            GameCanvas.drawOrder[drawIndex++] = index;
                            final int layer = GameCanvas.actors[index].layer;
                            GameCanvas.actorLists[layer][GameCanvas.actorListSizes[layer]++] = index;
                        }
                        GameCanvas.drawCount = drawIndex;
                        // With no script running, every actor in drawOrder updates in that order,
                        // and the letterbox bars close one step per frame.
                        if (GameCanvas.activeEntity == null) {
                            for (int order = 0; order < drawIndex; ++order) {
                                GameCanvas.actors[GameCanvas.drawOrder[order]].update();
                            }
                            if (!GameCanvas.player.removed && GameCanvas.letterboxStep > 0) {
                                --GameCanvas.letterboxStep;
                            }
                        } else {
                            GameCanvas.allowTransition = false;
                            GameCanvas.cameraController.updateScript();
                            if (GameCanvas.player.state != 10 && GameCanvas.player.state != 11 && GameCanvas.player.state != 12) {
                                GameCanvas.player.setState(0);
                            }
                            GameEntity.stepScript();
                            // 1048576 is the flag of key code 7. Holding it steps the whole script
                            // to its end within this frame.
                            if (GameCanvas.isInputHeld(1048576)) {
                                GameCanvas.skippingCutscene = true;
                                GameCanvas.keysPressed = 0;
                                GameCanvas.allowTransition = true;
                                while (!GameEntity.scriptDone) {
                                    GameEntity.stepScript();
                                }
                            }
                            if (GameEntity.scriptDone) {
                                GameCanvas.activeEntity.removed = true;
                                GameCanvas.activeEntity = null;
                                GameEntity.endScript();
                                GameCanvas.skippingCutscene = false;
                                GameCanvas.allowTransition = true;
                            }
                            // Only the two special slots and actors of type 2, 4 and 51 are
                            // updated while a script runs. Type 28 is only activated, except for
                            // three spawnArg values. Type 9 with spawnArg 21 is pinned to the
                            // player, and every other type 9 is removed.
                            GameCanvas.actors[GameCanvas.firstCompanionSlot].update();
                            GameCanvas.actors[GameCanvas.secondCompanionSlot].update();
                            for (int order = 0; order < drawIndex; ++order) {
                                if (GameCanvas.actors[GameCanvas.drawOrder[order]].type == 2 || GameCanvas.actors[GameCanvas.drawOrder[order]].type == 4 || GameCanvas.actors[GameCanvas.drawOrder[order]].type == 51) {
                                    GameCanvas.actors[GameCanvas.drawOrder[order]].update();
                                } else if (GameCanvas.actors[GameCanvas.drawOrder[order]].type == 28 && GameCanvas.actors[GameCanvas.drawOrder[order]].spawnArg != 603979776 && GameCanvas.actors[GameCanvas.drawOrder[order]].spawnArg != 620756992 && GameCanvas.actors[GameCanvas.drawOrder[order]].spawnArg != 637534208) {
                                    GameCanvas.actors[GameCanvas.drawOrder[order]].activate(true);
                                } else if (GameCanvas.actors[GameCanvas.drawOrder[order]].type == 9) {
                                    if (GameCanvas.actors[GameCanvas.drawOrder[order]].spawnArg == GameEntity.SHIELD) {
                                        GameCanvas.actors[GameCanvas.drawOrder[order]].posX = GameCanvas.player.posX;
                                        GameCanvas.actors[GameCanvas.drawOrder[order]].posY = GameCanvas.player.posY;
                                    } else {
                                        GameCanvas.actors[GameCanvas.drawOrder[order]].removed = true;
                                    }
                                }
                            }
                            // letterboxStep rises by one a frame up to 6 during a script and falls
                            // back by one a frame toward 0 otherwise.
                            if (GameCanvas.letterboxStep < 6) {
                                ++GameCanvas.letterboxStep;
                            }
                        }
                    }
                    if (GameCanvas.screenState == 5 && (GameCanvas.activeEntity == null || !GameCanvas.skippingCutscene)) {
                        this.drawGameScreen(true);
                    }
                    // 2097152 is the flag of key code 6. It opens the in-game menu unless a
                    // transition or script forbids it or a dialog is up.
                    if (GameCanvas.isInputHeld(2097152) && GameCanvas.allowTransition && GameCanvas.screenState != 10) {
                        GameCanvas.screenState = 3;
                        SoundPlayer.release(GameCanvas.currentMusic);
                        stopSound();
                        enterScreen(16, 0);
                    }
                    if (GameCanvas.countdown > 0) {
                        // The indicator picks its step from the elapsed share of the countdown.
                        GameCanvas.spriteSheets[20].drawString(getString(1118), -5, 30, 360, 8, false, 1);
                        this.drawAnimFrame(14, 8, GameCanvas.tickCounter, 270, 45);
                        // The step shown is the elapsed share of anim 9's steps. For example,
                        // with countdownMax 100, countdown 25 and 80 steps: 75*80/100 = 60.
                        // The multiply comes before the divide so integer division keeps
                        // precision. countdownMax must be non-zero whenever countdown is above
                        // zero.
                        GameCanvas.spriteSheets[14].drawLayer(GameCanvas.screenGraphics, 9, (GameCanvas.countdownMax - GameCanvas.countdown) * GameCanvas.spriteSheets[14].getFrameCount(9) / GameCanvas.countdownMax, 270, 45, 0, 0, 0);
                    }
                    break;
                case 6:
                    GameCanvas.loaded = false;
                    this.drawGameScreen(false);
                    this.dimScreen();
                    this.drawOverlay(1);
                    GameCanvas.showActionButtons = false;
                    // A new high score shows the name entry over the dimmed game until the player
                    // confirms.
                    if (GameCanvas.hasChanged) {
                        fillBox(0, 16777215, 0, 40, 360, 180);
                        GameCanvas.screenGraphics.setColor(16777215);
                        if (GameCanvas.tickCounter % 6L < 3L) {
                            drawText(this.getString(1033), 0, 50, 360, 1, false, 1);
                        }
                        int total = 0;
                        for (int cell = 0; cell < 9; ++cell) {
                            // The shown total is the sum of the nine best level scores at
                            // nodeFlags 20 + 4 * cell.
                            total += readIntAt(GameCanvas.nodeFlags, 20 + (cell << 2));
                        }
                        drawText(this.getString(1029) + "" + formatNumber(total), 0, 75, 360, 1, false, 0);
                        drawText(this.getString(1028) + "" + GameCanvas.placement, 0, 90, 360, 1, false, 0);
                        drawText(this.getString(1034), 0, 110, 360, 1, false, 0);
                        this.updateNameEntry();
                        // This early return skips handleCheatCodes() and the title drawing for this
                        // frame.
                        return;
                    }
                    // lives of 0 means no restarts are left. Negative lives is shown as string
                    // 1021 instead of a count. screenPhase 0 or above shows the retry prompt, and a
                    // negative screenPhase shows the second prompt; the second option flips between
                    // them.
                    if (GameCanvas.player.health <= 0 && GameCanvas.lives != 0) {
                        fillBox(0, 16777215, 0, 70, 360, 160);
                        drawText((GameCanvas.screenPhase >= 0) ? getString(1017) : getString(1018), 0, 80, 360, 1, false, 0);
                        drawText((GameCanvas.screenPhase >= 0) ? getString(1019) : getString(1020), 0, 100, 360, 1, false, 1);
                        if (GameCanvas.screenPhase >= 0) {
                            drawText((GameCanvas.lives > 0) ? ("" + GameCanvas.lives) : getString(1021), 0, 117, 360, 1, false, 1);
                        }
                        drawText(getString(1029) + "" + formatNumber(GameCanvas.totalScore), 0, 135, 360, 1, false, 0);
                        this.drawOptionsMenu(170);
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                // Retrying first clears all nine best scores.
                                this.clearScores();
                                if (GameCanvas.screenPhase >= 0) {
                                    // Retrying at screenPhase 0 or above restarts this level. From
                                    // the second prompt, resources are reloaded and play returns
                                    // to level select (state 16, phase 6).
                                    this.startLevel(true);
                                    GameCanvas.screenState = 5;
                                    stopSound();
                                } else {
                                    releaseResources();
                                    this.loadCoreSprites();
                                    GameEntity.stage = 0;
                                    GameCanvas.screenState = 16;
                                    GameCanvas.screenPhase = 6;
                                    GameCanvas.tickerY = 486;
                                }
                                // Any negative lives value is normalised to -1.
                                if (GameCanvas.lives < 0) {
                                    GameCanvas.lives = -1;
                                }
                                break;
                            }
                            if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.screenPhase = ((GameCanvas.screenPhase >= 0) ? -1 : 0);
                            }
                        }
                        break;
                    }
                    // screenPhase is used here as a frame counter. The message shows while the
                    // value before the increment is below 20, which is 20 frames when it starts at
                    // 0.
                    if (GameCanvas.screenPhase++ < 20) {
                        fillBox(0, 16777215, 0, 135, 360, 28);
                        if (GameCanvas.lives == 0) {
                            drawText(this.getString(1014), 0, 143, 360, 1, false, 1);
                        } else {
                            drawText(this.getString(1072) + " " + (GameCanvas.currentLevel + 1) + " " + this.getString(1035), 0, 143, 360, 1, false, 1);
                        }
                        GameCanvas.letterboxStep = 0;
                        break;
                    }
                    releaseResources();
                    this.loadCoreSprites();
                    if (GameCanvas.lives == 0) {
                        GameCanvas.currentLevel = 0;
                        GameCanvas.screenState = 3;
                        enterScreen(3, 0);
                        this.playEffect(18);
                        resetSaveData();
                    } else {
                        GameCanvas.screenPhase = 0;
                        // stockLeft counts stock + 1, and state 8 begins with input locked until
                        // the first tally row finishes.
                        GameCanvas.stockLeft = GameCanvas.stock + 1;
                        computeScore();
                        GameCanvas.screenState = 8;
                        GameCanvas.firstFrame = false;
                        GameCanvas.inputLocked = true;
                    }
                    GameCanvas.keysPressed = 0;
                    GameCanvas.keysCurrent = 0;
                    GameCanvas.keysHeld = 0;
                    GameCanvas.pendingReleased = 0;
                    resetInput();
                    // Finishing level 8 unlocks the bonus. The unlock is saved in
                    // progressData[179], and the last item on the item screen becomes selectable.
                    if (GameCanvas.currentLevel == 8) {
                        GameCanvas.bonusUnlocked = true;
                        GameCanvas.progressData[179] = 1;
                        GameCanvas.lastItemLocked = false;
                    }
                    break;
                case 7:
                    if (!GameCanvas.inMenuMode) {
                        this.drawOverlay(0);
                        this.drawAnimFrame(37, 4, 0L, 180, 215);
                        drawText(this.getString(1115), 0, 210, 360, 1, false, 1);
                        drawText(getString(1007) + getString(1011), 0, 240, 360, 1, false, 3);
                    } else {
                        this.drawGameScreen(false);
                        this.dimScreen();
                        this.drawOverlay(1);
                        clipTo(GameCanvas.screenGraphics, 0, 0, 360, 540);
                        this.drawAnimFrame(37, 4, 0L, 180, 215);
                        drawText(this.getString(1115), 0, (25 - GameCanvas.fontHeight) / 2, 360, 1, false, 1);
                        if (GameCanvas.screenPhase == 1) {
                            drawText(getString(1007) + getString(1010), 105, 220, 150, 1, false, 1);
                        } else {
                            drawText(getString(1007) + getString(1011), 105, 220, 150, 1, false, 1);
                        }
                    }
                    this.drawOptionsMenu(GameCanvas.inMenuMode ? ((GameCanvas.screenPhase == 1) ? 345 : 335) : 300);
                    if (GameCanvas.isInputHeld(8208)) {
                        if (GameCanvas.cursorIndex == 0) {
                            // Confirming from the in-game quit prompt (phase 1) restores the
                            // stage, stock and lives saved when the level began and returns to the
                            // title menu.
                            if (GameCanvas.screenPhase == 1) {
                                GameCanvas.screenState = 3;
                                GameEntity.stage = GameCanvas.savedStage;
                                GameCanvas.stock = GameCanvas.savedStock;
                                GameCanvas.lives = GameCanvas.savedLives;
                                releaseResources();
                                this.loadCoreSprites();
                                enterScreen(3, 0);
                                this.playEffect(18);
                                GameCanvas.screenPhase = 0;
                                break;
                            }
                            // Confirming from the title quit prompt stops sound, saves and clears
                            // running, and run() then destroys the midlet.
                            GameCanvas.soundPlayer.reset();
                            GameCanvas.running = false;
                            this.syncRecordStore(true);
                            break;
                        }
                        if (GameCanvas.cursorIndex == 1) {
                            GameCanvas.screenPhase = 0;
                            GameCanvas.screenState = 3;
                            if (!GameCanvas.inMenuMode) {
                                enterScreen(3, 0);
                                break;
                            }
                            enterScreen(16, 0);
                        }
                    }
                    break;
                case 8:
                    this.drawOverlay(0);
                    titleId = 1113;
                    // The row being counted shows scaleClamp(value, screenTimer, step). With
                    // lifePercent 75 and step 10 it shows 4 * (75 / 10) = 28 at timer 4 and 70 at
                    // timer 10. The exact 75 appears once the phase has moved past the row.
                    if (GameCanvas.screenPhase >= 0) {
                        this.drawText(this.getString(1023), 15, 211, 360, 4, false, 4);
                        this.drawText(((GameCanvas.screenPhase > 0) ? GameCanvas.lifePercent : scaleClamp(GameCanvas.lifePercent, GameCanvas.screenTimer, 10)) + "%", 0, 211, 345, 8, false, 3);
                    }
                    if (GameCanvas.screenPhase >= 1) {
                        this.drawText(this.getString(1024), 15, 235, 360, 4, false, 4);
                        // scoreTable holds 7 values per difficulty, and this row reads entry 5 of
                        // them. For example, difficulty 2 uses index 19. The count is 1 only when
                        // specialGauge is full.
                        this.drawText(this.formatNumber(GameEntity.specialGauge == GameEntity.GAUGE_FULL ? 1 : 0) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty * 7 + 5]), 0, 235, 345, 8, false, 3);
                    }
                    if (GameCanvas.screenPhase >= 2) {
                        this.drawText(this.getString(1025), 15, 259, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.screenPhase > 2) ? GameCanvas.stockLeft : scaleClamp(GameCanvas.stockLeft, GameCanvas.screenTimer, 5)) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty * 7 + 4]), 0, 259, 345, 8, false, 3);
                    }
                    if (GameCanvas.screenPhase >= 3) {
                        this.drawText(this.getString(1026), 15, 283, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.screenPhase > 3) ? GameCanvas.formationsWiped : scaleClamp(GameCanvas.formationsWiped, GameCanvas.screenTimer, 10)) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty * 7 + 3]), 0, 283, 345, 8, false, 3);
                    }
                    if (GameCanvas.screenPhase >= 4) {
                        this.drawText(this.getString(1027), 15, 307, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.screenPhase > 4) ? GameCanvas.comboCount : scaleClamp(GameCanvas.comboCount, GameCanvas.screenTimer, 5)) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty * 7 + 2]), 0, 307, 345, 8, false, 3);
                    }
                    if (GameCanvas.screenPhase >= 5) {
                        this.drawText(this.getString(1029), 15, 331, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.screenPhase > 5) ? GameCanvas.baseScore : scaleClamp(GameCanvas.baseScore, GameCanvas.screenTimer, 10)), 0, 331, 345, 8, false, 3);
                    }
                    if (GameCanvas.screenPhase >= 6) {
                        this.drawText(this.getString(1028), 15, 371, 360, 4, false, 4);
                        this.drawAnimFrame(37, GameCanvas.rankFrame, GameCanvas.tickCounter, 280, 371);
                    }
                    if (GameCanvas.screenPhase >= 7) {
                        this.drawText(this.getString(1030), 15, 395, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.screenPhase > 7) ? GameCanvas.totalScore : scaleClamp(GameCanvas.totalScore, GameCanvas.screenTimer, 10)), 0, 395, 345, 8, false, 3);
                    }
                    // Each tally row counts up while screenPhase equals its index. The row is drawn
                    // final once screenPhase has passed it. screenTimer runs 0..10 and the phase
                    // advances on the frame that finds it at 10, so each row takes 11 frames.
                    if (GameCanvas.screenTimer++ == 10) {
                        GameCanvas.screenTimer = 0;
                        ++GameCanvas.screenPhase;
                        GameCanvas.inputLocked = false;
                    }
                    if (GameCanvas.screenPhase > 7) {
                        GameCanvas.firstFrame = true;
                    }
                    // 2105360 is key code 6 (2097152) plus KEY_NUM5 (8192) plus key code 5 (16).
                    // After the last row it moves on, and earlier it skips the count-up.
                    if (GameCanvas.isInputHeld(2105360) && GameCanvas.screenPhase > 7) {
                        GameCanvas.screenPhase = 0;
                        GameCanvas.screenTimer = 0;
                        // completeCell marks the level done and returns true when all nine are
                        // done. That ends the run, with name entry only on the first bonus finish.
                        if (this.completeCell()) {
                            if (GameCanvas.bonusUnlocked && !GameCanvas.hasStarted) {
                                GameCanvas.screenState = 19;
                                GameCanvas.hasStarted = true;
                                GameCanvas.hasChanged = insertHighScore(false);
                            } else {
                                GameCanvas.currentLevel = 0;
                                resetInput();
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                                this.playEffect(18);
                            }
                            GameCanvas.screenPhase = 0;
                        } else {
                            GameCanvas.screenState = 16;
                            // Advance to the next unlocked level that is not yet completed
                            boolean found = false;
                            while (!found) {
                                // The search wraps modulo 9. A level without the unlock bit sets
                                // currentLevel to -1, so the next step restarts from level 0 and
                                // stops at the first unlocked level not yet done.
                                GameCanvas.currentLevel = (GameCanvas.currentLevel + 1) % 9;
                                int row = GameCanvas.cellRows[GameCanvas.currentLevel];
                                int col = GameCanvas.cellCols[GameCanvas.currentLevel];
                                if ((GameCanvas.nodeFlags[row] & 0x20) == 0x0) {
                                    GameCanvas.currentLevel = -1;
                                    continue;
                                }
                                if ((GameCanvas.nodeFlags[row] & 1 << col) == 0x0) {
                                    found = true;
                                }
                            }
                            GameCanvas.screenPhase = 6;
                            GameCanvas.tickerY = 486;
                            collectGarbage();
                            GameCanvas.keysPressed = 0;
                            GameCanvas.keysHeld = 0;
                            GameCanvas.pendingPressed = 0;
                            GameCanvas.pendingReleased = 0;
                        }
                    } else if (GameCanvas.isInputHeld(2105360) && GameCanvas.screenPhase <= 7) {
                        GameCanvas.screenPhase = 8;
                        GameCanvas.keysPressed = 0;
                        GameCanvas.pendingPressed = 0;
                    }
                    this.drawCommandBar(true, 255, 11);
                    break;
                case 10:
                    this.drawGameScreen(false);
                    this.drawOverlay(1);
                    if (GameCanvas.dialogActive && !GameCanvas.dialogFinished) {
                        this.updateDialog();
                    }
                    if (GameCanvas.dialogFinished) {
                        // Once the dialog finishes, screenTimer is set to 5 and the following frame
                        // returns to state 5. A screenTimer already above 4 on entry returns at
                        // once.
                        if (GameCanvas.screenTimer > 4) {
                            GameCanvas.screenState = 5;
                            GameCanvas.screenTimer = 0;
                            GameCanvas.dialogFinished = false;
                            GameCanvas.dialogActive = false;
                            GameCanvas.keysPressed = 0;
                            break;
                        }
                        if (GameCanvas.dialogVisible && !GameCanvas.dialogActive) {
                            fillBox(0, -1, 0, 236, 360, 21);
                            drawText(getString(1056), 0, 240, 360, 1, false, 0);
                        }
                        GameCanvas.screenTimer = 5;
                    }
                    break;
                case 12: {
                    int textY;
                    if (GameCanvas.inMenuMode) {
                        this.drawGameScreen(false);
                        this.dimScreen();
                        this.drawOverlay(1);
                        titleId = -1;
                        textY = 223;
                    } else {
                        this.drawOverlay(0);
                        // A titleId of 65536 or more holds a string index in its high 16 bits.
                        // 720896 is 11 << 16, which draws string 11 + 216 = 227 at y 82.
                        titleId = 720896;
                        textY = 225;
                    }
                    this.drawAnimFrame(37, 4, 0L, 180, 225);
                    String text = "";
                    for (int line = 0; line < GameCanvas.subMenuIds[GameCanvas.submenuIndex].length; ++line) {
                        if (GameCanvas.subMenuIds[GameCanvas.submenuIndex][line] == 1063) {
                            text = text + this.getString(GameCanvas.subMenuIds[GameCanvas.submenuIndex][line]) + " ";
                        } else {
                            text = text + this.getString(GameCanvas.subMenuIds[GameCanvas.submenuIndex][line]) + "^";
                        }
                    }
                    drawText(text, 40, textY, 280, 1, false, 0);
                    if (GameCanvas.subMenuIds.length > 1) {
                        if (GameCanvas.isTouchedIn(1, 260, 13, 16)) {
                            this.drawAnimFrame(37, 26, GameCanvas.tickCounter, 5, 260);
                        } else {
                            this.drawAnimFrame(37, 10, GameCanvas.tickCounter, 5, 260);
                        }
                        if (GameCanvas.isTouchedIn(344, 260, 13, 16)) {
                            this.drawAnimFrame(37, 25, GameCanvas.tickCounter, 346, 260);
                        } else {
                            this.drawAnimFrame(37, 9, GameCanvas.tickCounter, 346, 260);
                        }
                    }
                    // 4100 is KEY_NUM4 (4096) plus key code 3 (4). Stepping below page 0 wraps to
                    // the last page.
                    if ((GameCanvas.isInputHeld(4100) || GameCanvas.isReleasedIn(1, 260, 13, 16)) && --GameCanvas.submenuIndex < 0) {
                        GameCanvas.submenuIndex = GameCanvas.subMenuIds.length - 1;
                    }
                    // 16392 is KEY_NUM6 (16384) plus key code 4 (8). This moves to the next page
                    // with wrap-around.
                    if (GameCanvas.isInputHeld(16392) || GameCanvas.isReleasedIn(344, 260, 13, 16)) {
                        GameCanvas.submenuIndex = (GameCanvas.submenuIndex + 1) % GameCanvas.subMenuIds.length;
                    }
                    if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.submenuIndex = 0;
                        GameCanvas.screenState = 3;
                        if (GameCanvas.inMenuMode) {
                            enterScreen(16, 0);
                        } else {
                            enterScreen(3, 0);
                        }
                    }
                    this.drawCommandBar(true, 12, 255);
                    break;
                }
                case 13:
                    if (GameCanvas.backgroundSheet != null) {
                        GameCanvas.backgroundSheet.drawLayer(GameCanvas.screenGraphics, 1, 0, 0, 0, 0, 0, 0);
                    }
                    // 917504 is 14 << 16, so the title is string 230.
                    titleId = 917504;
                    this.updateHelpScroll();
                    if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.screenState = 3;
                        GameCanvas.screenPhase = 0;
                        GameCanvas.scrollText = null;
                        enterScreen(3, 0);
                    }
                    this.drawCommandBar(true, 12, 255);
                    break;
                case 14:
                    this.drawOverlay(0);
                    // 851968 is 13 << 16, so the title is string 229.
                    titleId = 851968;
                    clipTo(GameCanvas.screenGraphics, 0, 202, 360, 338);
                    // screenPhase serves as the scroll offset here. It rises 10 a frame while below
                    // 205, and any pending input snaps it to 205. Rows above y 185 are skipped.
                    if (GameCanvas.screenPhase < 205) {
                        GameCanvas.screenPhase += 10;
                    }
                    // Starting from -140, the offset reaches 200 and then settles at 210. Row r
                    // sits at offset + 20r and appears once that is at least 185, so the rows rise
                    // into place one after another.
                    for (int rank = 0; rank < 10; ++rank) {
                        if (GameCanvas.screenPhase + rank * 20 >= 185) {
                            drawText(this.getString(1036) + (rank + 1), 4, GameCanvas.screenPhase + rank * 20, 360, 4, false, 0);
                            // Entries with a zero used flag are drawn as "--". Used entries show
                            // the name from byte 2 and the score from byte 8 of the 12-byte entry.
                            if (GameCanvas.highScores[rank * 12] != 0) {
                                drawText(this.readName(GameCanvas.highScores, rank * 12 + 2), 68, GameCanvas.screenPhase + rank * 20, 360, 4, false, 0);
                                drawText(this.formatNumber(readIntAt(GameCanvas.highScores, rank * 12 + 2 + 6)), 0, GameCanvas.screenPhase + rank * 20, 356, 8, false, 1);
                            } else {
                                drawText("--", 68, GameCanvas.screenPhase + rank * 20, 360, 4, false, 0);
                                drawText("--", 0, GameCanvas.screenPhase + rank * 20, 356, 8, false, 1);
                            }
                        }
                    }
                    if (GameCanvas.keysPressed != 0) {
                        GameCanvas.screenPhase = 205;
                    }
                    if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.screenState = 3;
                        enterScreen(3, 0);
                        GameCanvas.screenPhase = 0;
                    }
                    this.drawCommandBar(true, 12, 255);
                    break;
                case 15:
                    stopSound();
                    // pendingCommand is used here to hold the key code for MessageBox.handleKey.
                    // It is zeroed before and after, so no code carries over between frames.
                    GameCanvas.pendingCommand = 0;
                    // Keys become message box commands: 4100 gives 23, 1025 (KEY_NUM2 and code 1)
                    // gives 21, 65538 (KEY_NUM8 and code 2) gives 32, 16392 gives 24, 2105360
                    // gives 25 and 1048576 gives 26.
                    if (GameCanvas.isInputHeld(4100)) {
                        GameCanvas.pendingCommand = 23;
                    } else if (GameCanvas.isInputHeld(1025)) {
                        GameCanvas.pendingCommand = 21;
                    } else if (GameCanvas.isInputHeld(65538)) {
                        GameCanvas.pendingCommand = 32;
                    } else if (GameCanvas.isInputHeld(16392)) {
                        GameCanvas.pendingCommand = 24;
                    } else if (GameCanvas.isInputHeld(2105360)) {
                        GameCanvas.pendingCommand = 25;
                    } else if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.pendingCommand = 26;
                    }
                    this.drawButtonPanel(GameCanvas.screenGraphics);
                    // When handleKey reports the box closed, the title menu is rebuilt with its
                    // sprites.
                    if (MessageBox.handleKey(GameCanvas.pendingCommand)) {
                        GameCanvas.screenState = 3;
                        this.loadCoreSprites();
                        enterScreen(3, 0);
                        this.playEffect(18);
                    }
                    GameCanvas.pendingCommand = 0;
                    MessageBox.paint(GameCanvas.screenGraphics);
                    break;
                case 16:
                    this.drawOverlay(0);
                    if (GameCanvas.screenPhase == 0) {
                        titleId = 1115;
                        this.drawText(getString(1012), 0, 230, 360, 1, false, 2);
                        this.drawOptionsMenu(350);
                        // Phase 0 asks whether to overwrite the save. Yes wipes and saves progress
                        // and goes on to difficulty, and No returns to the title menu.
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                resetSaveData();
                                this.syncRecordStore(true);
                                GameCanvas.difficulty = 1;
                                GameCanvas.screenPhase = 1;
                            }
                            if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                            }
                        }
                        break;
                    }
                    if (GameCanvas.screenPhase == 1) {
                        this.drawAnimFrame(37, 4, 0L, 180, 215);
                        titleId = 1116;
                        // A fourth difficulty is offered only after the bonus unlock in
                        // progressData[179].
                        int optionCount = (GameCanvas.progressData[179] == 1) ? 4 : 3;
                        // Centres the options in a 206 px band from y 186 with a 45 px pitch. With
                        // 3 options and fontHeight 11: 206 - 33 - 2 * 34 = 105, half is 52, so the
                        // first row is at 238.
                        int rowY = 186 + (206 - optionCount * GameCanvas.fontHeight - (optionCount - 1) * (45 - GameCanvas.fontHeight)) / 2;
                        int cursorY = 0;
                        for (int option = 0; option < optionCount; ++option) {
                            if (GameCanvas.difficulty == option) {
                                cursorY = rowY + GameCanvas.fontHeight / 2 - 1;
                                this.drawAnimFrame(37, 3, GameCanvas.tickCounter, 180, cursorY);
                                this.drawAnimFrame(37, 1, GameCanvas.tickCounter, 180, cursorY);
                                drawText(this.getString(option + 1100), 0, rowY, 360, 1, false, (GameCanvas.tickCounter % 10L < 5L) ? 1 : 0);
                            } else {
                                this.drawAnimFrame(37, 2, GameCanvas.tickCounter, 180, rowY + GameCanvas.fontHeight / 2 - 1);
                                drawText(this.getString(option + 1100), 0, rowY, 360, 1, false, 0);
                            }
                            if (GameCanvas.progressData[178] == 1 && GameCanvas.progressData[179] == 1 && option == 3) {
                                this.drawAnimFrame(37, 15, GameCanvas.tickCounter, 247, rowY);
                            }
                            int boxWidth = GameCanvas.spriteSheets[37].getFrameWidth(GameCanvas.difficulty == option ? 3 : 2, 0);
                            int boxHeight = GameCanvas.spriteSheets[37].getFrameHeight(GameCanvas.difficulty == option ? 3 : 2, 0);
                            if (GameCanvas.isTouchedIn((360 - boxWidth) / 2, rowY + GameCanvas.fontHeight / 2 - 1 - boxHeight / 2, boxWidth, boxHeight)) {
                                GameCanvas.difficulty = option;
                            }
                            if (GameCanvas.isReleasedIn((360 - boxWidth) / 2, rowY + GameCanvas.fontHeight / 2 - 1 - boxHeight / 2, boxWidth, boxHeight) || GameCanvas.actionLatched) {
                                GameCanvas.actionLatched = true;
                                // Confirm once the cursor has reached the tapped row
                                if (cursorY == GameCanvas.shownCursorY) {
                                    GameCanvas.instance.keyPressed(KEY_NUM5);
                                    GameCanvas.instance.keyReleased(KEY_NUM5);
                                    GameCanvas.actionLatched = false;
                                }
                            }
                            rowY += 45;
                        }
                        // The drawn cursor eases toward the chosen row through scaleDelta. A tap
                        // confirms only when the two agree, through actionLatched.
                        GameCanvas.shownCursorY += scaleDelta(cursorY - GameCanvas.shownCursorY);
                        this.drawAnimFrame(37, 0, GameCanvas.tickCounter, 0, GameCanvas.shownCursorY);
                        this.drawText(getString(1019) + "  " + ((GameData.startLives[GameCanvas.difficulty] == -1) ? this.getString(1021) : ("" + GameData.startLives[GameCanvas.difficulty])), 0, 390, 360, 1, false, 1);
                        if (GameCanvas.inputEnabled) {
                            if (GameCanvas.isInputHeld(8208)) {
                                // resetSaveData also resets difficulty, so the choice is kept
                                // aside and restored.
                                int chosen = GameCanvas.difficulty;
                                resetSaveData();
                                GameCanvas.difficulty = chosen;
                                GameCanvas.screenPhase = 7;
                                GameCanvas.nodeFlags[9] = (byte) GameCanvas.difficulty;
                                GameCanvas.screenTimer = 0;
                                if (GameCanvas.difficulty == 3) {
                                    GameCanvas.progressData[178] = 0;
                                }
                                GameEntity.stage = 0;
                                GameCanvas.currentLevel = 0;
                                GameCanvas.stock = 2;
                                GameCanvas.selectedIndex = 0;
                                // The current initials are copied into the save block before it is
                                // written.
                                for (int letter = 0; letter < 6; ++letter) {
                                    GameCanvas.nodeFlags[letter + 14] = (byte) GameCanvas.initials[letter];
                                }
                                this.syncRecordStore(true);
                            } else if (GameCanvas.isInputHeld(1048576)) {
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                            } else if (GameCanvas.isInputHeld(1025)) {
                                GameCanvas.difficulty = (GameCanvas.difficulty + optionCount - 1) % optionCount;
                            } else if (GameCanvas.isInputHeld(65538)) {
                                GameCanvas.difficulty = (GameCanvas.difficulty + 1) % optionCount;
                            }
                        }
                        this.drawCommandBar(true, 12, 255);
                        break;
                    }
                    if (GameCanvas.screenPhase == 7) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        stopSound();
                        drawProgress(GameCanvas.screenTimer, 5);
                        if (GameCanvas.screenTimer != 0) {
                            // screenTimer 1..5 loads one menu item sprite per frame. Value 6
                            // finishes and sets screenTimer to -1, so the increment below leaves it
                            // at 0 for the next use.
                            if (GameCanvas.screenTimer >= 1 && GameCanvas.screenTimer <= 5) {
                                GameCanvas.menuItems[GameCanvas.screenTimer - 1] = new GameEntity();
                                GameCanvas.menuItems[GameCanvas.screenTimer - 1].type = GameCanvas.menuIcons[GameCanvas.screenTimer - 1];
                                GameCanvas.menuItems[GameCanvas.screenTimer - 1].posX = 46080;
                                GameCanvas.menuItems[GameCanvas.screenTimer - 1].posY = 115200;
                                GameCanvas.spriteSheets[GameCanvas.menuIcons[GameCanvas.screenTimer - 1]] = new Sprite(GameCanvas.menuIcons[GameCanvas.screenTimer - 1]);
                                GameCanvas.spriteSheets[GameCanvas.menuIcons[GameCanvas.screenTimer - 1]].setBank(3);
                                Sprite.register(GameCanvas.spriteSheets[GameCanvas.menuIcons[GameCanvas.screenTimer - 1]]);
                                GameCanvas.menuItems[GameCanvas.screenTimer - 1].setState(7);
                            } else if (GameCanvas.screenTimer == 6) {
                                Sprite.configurePool(3, 100);
                                GameCanvas.selectedIndex = 0;
                                GameCanvas.menuHighlight = 0;
                                GameCanvas.screenPhase = 3;
                                GameCanvas.menuScrollX = 0;
                                GameCanvas.screenTimer = -1;
                            }
                        }
                        ++GameCanvas.screenTimer;
                        collectGarbage();
                        break;
                    }
                    if (GameCanvas.screenPhase == 3) {
                        titleId = -1;
                        this.drawMenuScreen();
                        if (GameCanvas.inputEnabled) {
                            if (GameCanvas.isInputHeld(8208)) {
                                // After confirming, every preview sprite except the chosen item's
                                // is freed, since the chosen one is used for the player.
                                for (int item = 0; item < GameCanvas.menuIcons.length; ++item) {
                                    GameCanvas.menuItems[item] = null;
                                    if (item != GameCanvas.selectedIndex) {
                                        unloadSprite(GameCanvas.menuIcons[item]);
                                    }
                                }
                                GameEntity.stage = 0;
                                GameCanvas.currentLevel = 0;
                                GameCanvas.lives = GameData.startLives[GameCanvas.difficulty];
                                GameCanvas.stock = 2;
                                // A run started from the title menu offers the tutorial prompt
                                // (phase 4). A start from the level list item goes straight to the
                                // map (phase 6).
                                if (GameCanvas.showAltMenu) {
                                    GameCanvas.screenPhase = 6;
                                    GameCanvas.tickerY = 486;
                                } else {
                                    GameCanvas.screenPhase = 4;
                                    GameCanvas.tickerY = 486;
                                }
                                for (int letter = 0; letter < 6; ++letter) {
                                    GameCanvas.nodeFlags[letter + 14] = (byte) GameCanvas.initials[letter];
                                }
                                this.syncRecordStore(true);
                            } else if (GameCanvas.isInputHeld(1048576)) {
                                for (int item = 0; item < GameCanvas.menuIcons.length; ++item) {
                                    GameCanvas.menuItems[item] = null;
                                    unloadSprite(GameCanvas.menuIcons[item]);
                                }
                                GameCanvas.screenPhase = 1;
                            } else if (GameCanvas.isInputHeld(16392)) {
                                GameCanvas.menuScrollX = 0;
                                GameCanvas.selectedIndex = (GameCanvas.selectedIndex + 1) % GameCanvas.menuIcons.length;
                                // While the last item is locked, stepping right from item 3 wraps
                                // to 0 and stepping left from 0 lands on 3.
                                if (GameCanvas.lastItemLocked && GameCanvas.selectedIndex == 4) {
                                    GameCanvas.selectedIndex = 0;
                                }
                            } else if (GameCanvas.isInputHeld(4100)) {
                                GameCanvas.menuScrollX = 0;
                                if (GameCanvas.selectedIndex == 0) {
                                    GameCanvas.selectedIndex = GameCanvas.menuIcons.length;
                                }
                                GameCanvas.selectedIndex = (GameCanvas.selectedIndex - 1) % GameCanvas.menuIcons.length;
                                if (GameCanvas.lastItemLocked && GameCanvas.selectedIndex == 4) {
                                    GameCanvas.selectedIndex = 3;
                                }
                            }
                        }
                        this.drawCommandBar(true, 12, 255);
                        break;
                    }
                    if (GameCanvas.screenPhase == 4) {
                        titleId = -1;
                        this.drawText(getString(1007) + getString(1009), 0, 235, 360, 1, false, 3);
                        this.drawOptionsMenu(295);
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                GameCanvas.screenPhase = 5;
                                GameCanvas.sceneStep = 0;
                                break;
                            }
                            if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.screenPhase = 6;
                                GameCanvas.tickerY = 486;
                            }
                        }
                        break;
                    }
                    if (GameCanvas.screenPhase == 5) {
                        titleId = -1;
                        this.drawAnimFrame(37, 24, GameCanvas.tickCounter, 180, 204);
                        this.drawAnimFrame(37, 0, GameCanvas.tickCounter, 0, 202);
                        drawText(this.getString(1163), 0, 121, 360, 1, false, 2);
                        clipTo(GameCanvas.screenGraphics, 0, 0, 360, 540);
                        // The tutorial shows one step at a time. Key code 7 goes back a step or
                        // leaves, and key code 6 or finishing the step goal advances.
                        this.updateIntroScene();
                        if (GameCanvas.isInputHeld(1048576)) {
                            if (GameCanvas.sceneStep > 1) {
                                --GameCanvas.sceneStep;
                            } else {
                                GameCanvas.sceneStep = 0;
                                GameCanvas.player = null;
                                GameCanvas.secondaryActor = null;
                                GameCanvas.screenPhase = 6;
                                GameCanvas.tickerY = 486;
                            }
                            GameCanvas.stepCounter = 0;
                            GameCanvas.menuScrollX = 360;
                        } else if (GameCanvas.isInputHeld(2097152) || GameCanvas.stepCounter > 30) {
                            if (GameCanvas.sceneStep == 3) {
                                GameCanvas.screenPhase = 6;
                                GameCanvas.tickerY = 486;
                                GameCanvas.introActionDone = false;
                                GameCanvas.sceneStep = 0;
                                GameCanvas.player = null;
                                GameCanvas.secondaryActor = null;
                                GameCanvas.keysPressed = 0;
                            } else {
                                ++GameCanvas.sceneStep;
                            }
                            GameCanvas.stepCounter = 0;
                            GameCanvas.menuScrollX = 360;
                        }
                        if (GameCanvas.stepCounter > 0) {
                            ++GameCanvas.stepCounter;
                        }
                        this.drawCommandBar(true, 12, 11);
                        break;
                    }
                    if (GameCanvas.screenPhase == 6) {
                        GameCanvas.lastUnlockedLevel = 0;
                        int[] levelSteps = {0, 1, 1, 1, 1, 1, 1, 1, 1};
                        // Counts unlocked levels in order, stopping at the first locked one. With
                        // levels 0..3 unlocked the result is 0 + 1 + 1 + 1 = 3.
                        for (int cell = 0; cell < 9 && (GameCanvas.nodeFlags[cell] & 0x20) != 0x0; ++cell) {
                            GameCanvas.lastUnlockedLevel += levelSteps[cell];
                        }
                        titleId = -1;
                        this.drawLevelMap(GameCanvas.lastUnlockedLevel);
                        // Input is read only when flashTimer has run out and the
                        // phase is still 6.
                        if (GameCanvas.flashTimer <= 0 && GameCanvas.screenPhase == 6) {
                            if (GameCanvas.isInputHeld(1048576)) {
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                            } else if (GameCanvas.isInputHeld(2105360) || GameCanvas.isReleasedIn(88, 114, 185, 36)) {
                                GameCanvas.screenState = 4;
                                GameCanvas.screenPhase = 0;
                            } else if (GameCanvas.isInputHeld(4100) || GameCanvas.isReleasedIn(46, 114, 45, 36)) {
                                int previousLevel = GameCanvas.currentLevel;
                                if (GameCanvas.currentLevel == 0) {
                                    GameCanvas.currentLevel = GameCanvas.lastUnlockedLevel;
                                } else {
                                    --GameCanvas.currentLevel;
                                }
                                // tickerY is reset only when the level really changed. With
                                // one selectable level, left and right leave it alone.
                                if (GameCanvas.currentLevel != previousLevel) {
                                    GameCanvas.tickerY = 486;
                                }
                            } else if (GameCanvas.isInputHeld(16392) || GameCanvas.isReleasedIn(274, 114, 45, 36)) {
                                int previousLevel = GameCanvas.currentLevel;
                                if (GameCanvas.currentLevel == GameCanvas.lastUnlockedLevel) {
                                    GameCanvas.currentLevel = 0;
                                } else {
                                    ++GameCanvas.currentLevel;
                                }
                                if (GameCanvas.currentLevel != previousLevel) {
                                    GameCanvas.tickerY = 486;
                                }
                            }
                        }
                        this.drawCommandBar(true, 12, 11);
                    }
                    break;
                case 17:
                    GameCanvas.screenGraphics.setClip(0, 0, 360, 540);
                    GameCanvas.screenGraphics.setColor(16777215);
                    GameCanvas.screenGraphics.fillRect(0, 0, 360, 540);
                    // Boot loading, one record per frame: -2 opens /cm, -1 loads the save and menu
                    // table, and then each record starts with a tag byte.
                    if (GameCanvas.screenPhase == -2) {
                        try {
                            this.openFile("/cm");
                        } catch (Exception e) {
                            System.out.println("Load file 'cm' fail !");
                        }
                    } else if (GameCanvas.screenPhase == -1) {
                        this.syncRecordStore(false);
                        loadStateTable(GameCanvas.dataStream);
                    } else if (GameCanvas.dataStream != null) {
                        byte tag;
                        // Tag 1 is the splash sprite, and tag -1 is the string table, which ends
                        // boot loading. Any other tag is a sprite id followed by an int size, and
                        // only ids with a positive size are loaded.
                        if ((tag = GameCanvas.dataStream.readByte()) == 1) {
                            GameCanvas.dataStream.readInt();
                            (GameCanvas.splashSheet = new Sprite()).load(GameCanvas.dataStream);
                            GameCanvas.splashSheet.cacheImage(0, 0, -1, -1, true);
                        } else if (tag == -1) {
                            try {
                                readStrings(GameCanvas.dataStream);
                                this.setStateField(14, 6, GameCanvas.soundEnabled ? 0 : 1);
                                resetScrollPhase();
                                GameCanvas.titleText = getString(1003);
                                GameCanvas.subtitleText = getString(1002);
                            } catch (Exception e) {
                                System.out.println("menu resource or logo error!");
                            }
                            GameCanvas.screenGraphics.setColor(0);
                            GameCanvas.screenGraphics.fillRect(0, 0, 360, 540);
                            GameCanvas.screenState = 1;
                            // Sheet 37 draws the menus, so it is created here if the pack did not
                            // contain it.
                            if (GameCanvas.spriteSheets[37] == null) {
                                GameCanvas.spriteSheets[37] = new Sprite(37);
                                Sprite.register(GameCanvas.spriteSheets[37]);
                                GameCanvas.spriteSheets[37].setBank(2);
                            }
                            Sprite.configurePool(2, 300);
                        } else if (GameCanvas.dataStream.readInt() > 0) {
                            GameCanvas.spriteSheets[tag] = new Sprite();
                            GameCanvas.spriteSheets[tag].load(GameCanvas.dataStream);
                            // sprites whose bit is set in this mask get registered
                            if ((0x508422200C442E0L & 1L << tag) != 0x0L) {
                                Sprite.register(GameCanvas.spriteSheets[tag]);
                            }
                            if (tag == 28) {
                                GameCanvas.spriteSheets[tag].cacheImage(0, 0, -1, -1, true);
                            } else {
                                GameCanvas.spriteSheets[tag].setBank(2);
                            }
                        }
                    }
                    ++GameCanvas.screenPhase;
                    collectGarbage();
                    break;
                case 19:
                    this.updateNameEntry();
                    if (!GameCanvas.hasChanged) {
                        GameCanvas.currentLevel = 0;
                        resetInput();
                        GameCanvas.screenState = 3;
                        enterScreen(3, 0);
                        this.playEffect(18);
                    }
                    break;
                default:
                    break;
            }
            // Debug sequences are checked after every state except the name entry return in state
            // 6.
            this.handleCheatCodes();
            if (titleId != -1) {
                clipTo(GameCanvas.screenGraphics, 0, 0, 360, 540);
                // Titles whose high part is 11 draw near the top at y 82. All others draw at y
                // 170.
                if ((titleId >> 16) == 11) {
                    drawText((titleId >= 65536) ? getString((titleId >> 16) + 216) : getString(titleId), 0, 82, 360, 1, false, 2);
                    return;
                }
                drawText((titleId >= 65536) ? getString((titleId >> 16) + 216) : getString(titleId), 0, 170, 360, 1, false, 2);
            }
        } catch (Throwable t) {
            // readByte and readInt throw IOException, which this method does not declare. The try
            // catches every Throwable and sneakyThrow rethrows it unchanged.
            throw sneakyThrow(t);
        }
    }

	/**
	 * Darkens the whole game area with black at 50 percent so a menu can be drawn over the frozen
	 * game.
	 */
	public static void dimScreen() {
		clipTo(screenGraphics, 0, 0, 360, 540);
		fillAlphaRect(screenGraphics, 0, 0, 360, 540, 0, 50);
	}

	/**
	 * Picks an image set index from markers in the first tile sheet's file name and loads it
	 * unless SoundPlayer already holds it. The tests run in order, so the first marker found wins,
	 * and -1 means none matched.
	 */
	private static void loadLevelImageSet() {
		int imageIndex = -1;

		if (layer0File.indexOf("D_") != -1 || layer0File.indexOf("A_") != -1) {
			imageIndex = 2;
		} else if (layer0File.indexOf("J_") != -1 || layer0File.indexOf("M_") != -1) {
			imageIndex = 4;
		} else if (layer0File.indexOf("CT_") != -1) {
			imageIndex = 3;
		} else if (layer0File.indexOf("C_") != -1) {
			imageIndex = 1;
		}

		if (!SoundPlayer.hasImageSet(imageIndex)) {
			loadImageSet(imageIndex);
		}
	}

	/**
	 * Performs one loading phase per call. screenPhase then advances by one until it reaches 100,
	 * where it waits for input.
	 */
	private static void loadLevelStep() {
		try {
			soundPlayer.update();
			switch (screenPhase) {
				case 0:
					releaseResources();
					break;
				case 1:
					// 384 by 560 is 16 tile columns of 24 px by 35 rows of 16 px, the most the
					// view touches at once. The menu background's layer 3 is drawn into it, so the
					// map screen can keep showing it.
					backBuffer = Image.createImage(384, 560);
					bufferImageGraphics = backBuffer.getGraphics();
					if (backgroundSheet != null) {
						backgroundSheet.drawLayer(bufferImageGraphics, 3, 0, 0, 0, 0, 0, 0);
						backgroundSheet = null;
					}
					break;
				case 2:
					openFile(new StringBuffer().append("/lv").append(currentLevel).toString());
					break;
				case 3:
					// Each section of the level file begins with an int that is read and skipped.
					dataStream.readInt();
					final DataInputStream dis = dataStream;
					try {
						dis.readUnsignedShort();
						dis.readUnsignedShort();
						mapWidth = dis.readUnsignedShort();
						mapHeight = dis.readUnsignedShort();
						// Cells are 24 by 16 px, and scrollLimit is the map width in the same 8.8
						// fixed point as the camera. For example, a 20 by 30 map is 480 by 480 px
						// and needs 1800 bytes of cell data, three per cell.
						pixelWidth = mapWidth * 24;
						// Example: a 20 by 30 map is 480 by 480 px and scrollLimit is 480 << 8 =
						// 122880.
						pixelHeight = mapHeight << 4;
						scrollLimit = pixelWidth << 8;
						mapCells = new byte[mapWidth * mapHeight * 3];
						dis.readFully(mapCells);
					} catch (Exception ex) {
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 1, 1);
					}
					pickupCount = 0;
					break;
				case 4:
					dataStream.readInt();
					dataBuffer = new byte[dataStream.readUnsignedShort()];
					dataStream.readFully(dataBuffer);
					// The entity records also decide which sprites to load, through
					// spriteLoadMask. Sprites that this level will not use are freed.
					loadEntities();
					unloadLevelSprites();
					break;
				case 5:
					layer0File = null;
					layer1File = null;
					layer0File = dataStream.readUTF();
					layer1File = dataStream.readUTF();
					loadLevelImageSet();
					closeFile();
					break;
				case 6:
					soundPlayer.loadSlot(0);
					break;
				case 7:
					try {
						layer0Sheet = new Sprite();
						openFile(layer0File);
						layer0Sheet.load(dataStream);
						closeFile();
					} catch (Exception ex) {
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 1, 1);
					}
					break;
				case 8:
					try {
						layer1Sheet = new Sprite();
						openFile(layer1File);
						layer1Sheet.load(dataStream);
						closeFile();
					} catch (Exception ex) {
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 1, 1);
					}
					break;
				case 9:
					int layer0Variant = 0;
					int layer1Variant = 0;
					// Level 5 uses the second variant of both tile sheets.
					if (isFifthCell()) {
						layer0Variant = 1;
						layer1Variant = 1;
					}
					layer0Sheet.setBank(1);
					layer0Sheet.setVariant(layer0Variant);

					layer1Sheet.setBank(1);
					layer1Sheet.setVariant(layer1Variant);

					// Bank 1 holds the tile sheets. It is sized here after both sheets are set up.
					Sprite.configurePool(1, 120);
					break;
				case 10:
					portraitSheet = new Sprite();
					openFile("/H.bs");
					portraitSheet.load(dataStream);
					closeFile();
					break;
				case 11:
					openFile("/spr");
					// spriteLoadMask selects which sprite ids the pack phases load, and phase 80 clears
					// it.
					spriteLoadMask |= 0x1000000400c000L;
					break;
				case 81:
					initPool();
					break;
				default:
					// Phases 12..79 read one record each, so at most 68 pack records are handled.
					// Id -n opens /spr followed by n, and -1 closes the stream.
					if (screenPhase >= 12 && screenPhase < 80) {
						// Sprite pack: records of (id, size, data); negative ids switch or end the stream
						if (dataStream != null) {
							byte spriteId;
							if ((spriteId = dataStream.readByte()) >= 0) {
								int size;
								if ((size = dataStream.readInt()) > 0) {
									// Records for ids outside the mask, or already loaded, are
									// skipped by their size so the stream stays aligned.
									if ((spriteLoadMask & (1L << spriteId)) != 0L && spriteId < spriteSheets.length) {
										if (spriteSheets[spriteId] == null) {
											System.out.println(new StringBuffer()
													.append("Loading sprite id = ").append(spriteId).toString());
											spriteSheets[spriteId] = new Sprite(dataStream);
											if ((0x508422200c442e0L & (1L << spriteId)) != 0L) {
												Sprite.register(spriteSheets[spriteId]);
											}
											// Ids in this mask go to bank 3, and the rest cache
											// their images now. Sprite 56 caches a different set
											// of images on level 5.
											if ((0xc00000040000L & (1L << spriteId)) != 0L) {
												spriteSheets[spriteId].setBank(3);
											} else if ((0L & (1L << spriteId)) == 0L) {
												if (spriteId == 55) {
													spriteSheets[spriteId].setPaletteAlpha(0, 128);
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
													// Every image is cached, and the last call passes
													// true.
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
					} else if (screenPhase == 80) {
						Sprite.configurePool(3, 100);
						spriteLoadMask = 0L;
					} else if (screenPhase >= 100 && isInputHeld(8208)) {
						closeFile();
						startLevel(false);
						resetInput();
						screenState = 5;
						backgroundSheet = null;
						Sprite.selectBank(0);
						// The increment below turns -1 into 0, so gameplay starts at screenPhase
						// 0.
						screenPhase = -1;
						unloadSprite(3);
					}
					break;
			}
			if (screenPhase < 100) {
				screenPhase++;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Draws the map behind level loading. Before phase 100 it shows a progress frame, and from 100
	 * a blinking prompt that any tap confirms.
	 */
	private static void drawLevelLoading() {
		drawOverlay(0);
		drawLevelMap(lastUnlockedLevel);
		if (screenPhase >= 100) {
			if (blinkCounter++ % 10 < 5) {
				drawText(getString(1061), 0,
						509, 360, 1, false, 3);
			}
			if (isReleasedIn(0, 0, 360, 540)) {
				instance.keyPressed(KEY_NUM5);
				instance.keyReleased(KEY_NUM5);
				return;
			}
		} else {
			// The progress frame scales screenPhase 0..99 over the frame count.
			spriteSheets[3].drawLayer(screenGraphics, 4, screenPhase * spriteSheets[3].getFrameCount(4) / 100,
					180, 513, 0, 0, 0);
		}
	}

	/**
	 * Draws one game frame: the map copied from the wrapping back buffer, actors layer by layer,
	 * then the HUD. During a transition it draws the stored snapshot between black bars instead.
	 * The letterbox bars are added last in both cases.
	 */
	private static void drawGameScreen(boolean animate) {
		if (!fading) {
			Graphics screen = screenGraphics;
			// While flashCounter counts down with no shake active, every even value fills the
			// view white instead of drawing the map.
			if (shakeTimer < 0 && flashCounter >= 0 && flashCounter-- % 2 == 0 && animate) {
				fillBox(0xFFFFFF, 0xFFFFFFFF, 0, 0, 360, 540);
			} else {
				// Camera offsets are 8.8 fixed point, and shifting by 8 gives the pixel origin of
				// the view.
				int pixelY = cameraOffsetY >> 8;
				if (shakeTimer >= 0 && animate) {
					// shakeTimer counts down and moves the view alternately 3 px up and down
					// each frame.
					pixelY += shakeTimer % 2 == 0 ? -3 : 3;
					shakeTimer--;
				}
				int pixelX = cameraOffsetX >> 8;
				int copyY = pixelY;
				int copyX = pixelX;
				// The view needs columns tileX..tileX+15 and rows tileY..tileY+34, which is 16 by
				// 35 tiles, exactly the back buffer's size.
				int tileX = pixelX / 24;
				int tileXEnd = tileX + 15;
				int tileY = copyY >> 4;
				int tileYEnd = tileY + 34;
				// A jump bigger than the buffer makes the old contents useless, so the whole
				// visible area is redrawn.
				if (forceRedraw
						|| (lastTileX > tileX ? lastTileX - tileX : tileX - lastTileX) > 16
						|| (lastTileY > tileY ? lastTileY - tileY : tileY - lastTileY) > 34) {
					forceRedraw = false;
					if (!GameEntity.mapShifted) {
						lastTileX = tileX;
						lastTileY = tileY;
						lastTileXEnd = tileXEnd;
						lastTileYEnd = tileYEnd;
						drawMapRegion(tileX, tileY, tileXEnd, tileYEnd);
					}
				}
				// When the map data shifts, the buffer offset takes up the tile difference, so the
				// existing pixels line up with the new tile coordinates without a redraw.
				if (GameEntity.mapShifted) {
					if (lastTileY != tileY) {
						scrollY += (lastTileY << 4) - (tileY << 4);
					} else {
						scrollX += lastTileX * 24 - tileX * 24;
					}
					lastTileX = tileX;
					lastTileY = tileY;
					lastTileXEnd = tileXEnd;
					lastTileYEnd = tileYEnd;
					GameEntity.mapShifted = false;
				}
				// Only newly exposed columns are drawn: those right of lastTileXEnd when moving
				// right, or left of lastTileX when moving left.
				if (lastTileX != tileX) {
					int fromX;
					int toX;
					if (lastTileX < tileX) {
						fromX = lastTileXEnd + 1;
						toX = tileXEnd;
					} else {
						fromX = tileX;
						toX = lastTileX - 1;
					}
					drawMapRegion(fromX, tileY, toX, tileYEnd);
					lastTileX = tileX;
					lastTileXEnd = tileXEnd;
				}
				if (lastTileY != tileY) {
					int fromY;
					int toY;
					if (lastTileY < tileY) {
						fromY = lastTileYEnd + 1;
						toY = tileYEnd;
					} else {
						fromY = tileY;
						toY = lastTileY - 1;
					}
					drawMapRegion(tileX, fromY, tileXEnd, toY);
					lastTileY = tileY;
					lastTileYEnd = tileYEnd;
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
				if (right > left) {
					if (bottom > top) {
						drawBufferRegion(left, top, 360, 540, 0, 0);
					} else {
						drawBufferRegion(left, top, 360, 540 - bottom, 0, 0);
						drawBufferRegion(left, 0, 360, bottom, 0, 540 - bottom);
					}
				} else if (bottom > top) {
					drawBufferRegion(left, top, 360 - right, 540, 0, 0);
					drawBufferRegion(0, top, right, 540, 360 - right, 0);
				} else {
					drawBufferRegion(left, top, 360 - right, 540 - bottom, 0, 0);
					drawBufferRegion(left, 0, 360 - right, bottom, 0, 540 - bottom);
					drawBufferRegion(0, top, right, 540 - bottom, 360 - right, 0);
					drawBufferRegion(0, 0, right, bottom, 360 - right, 540 - bottom);
				}
			}
			clipTo(screen, 0, 0, 360, 540);
			for (int layer = 0; layer < actorLists.length; layer++) {
				for (int entry = 0; entry < actorListSizes[layer]; entry++) {
					// While drawing into the snapshot, the player and type 9 actors are left out,
					// since paint draws the player live during the transition.
					if (screenGraphics != fadeGraphics
							|| actors[actorLists[layer][entry]] != player
							&& actors[actorLists[layer][entry]].type != 9) {
						actors[actorLists[layer][entry]].draw(screen, animate);
					}
				}
			}
			// A snapshot needs only the map and actors. The HUD is drawn only on real frames.
			if (screenGraphics == fadeGraphics) {
				return;
			}
			Graphics graphics;
			clipTo(graphics = fading ? bufferGraphics : screenGraphics, 0, 0, 360, 540);
			drawAnimFrame(14, 0, 0L, 0, 0);
			int pressed = 0;
			// The left key's width is taken from its sprite each frame, and run() uses it for the
			// tap area of key code 6.
			leftButtonWidth = spriteSheets[14].getFrameWidth(10, 1);
			if (isTouchedIn(0, 507, leftButtonWidth + 10 + 20, 21)) {
				pressed = 1;
			}
			spriteSheets[14].drawLayer(screenGraphics, 10, pressed, 5, 519, 0, 0, 0);
			if (!inMenuMode && !dialogActive && letterboxStep == 0) {
				showActionButtons = true;
			} else {
				showActionButtons = false;
			}
			// Draws stock + 1 icons. Slots 0..2 sit at x 16 + 21i on the left, and slots from 3
			// count back from the right edge.
			for (int idx = 0; idx <= stock; idx++) {
				if (idx < 3) {
					drawAnimFrame(14, 1, 0L, 16 + idx * 21, 13);
				} else {
					drawAnimFrame(14, 1, 0L, 344 - (5 - idx) * 21 - 1, 13);
				}
			}
			// A change in level starts a one-off animation on the slot gained or lost, which
			// is the higher of the old and new counts. A loss runs one step longer.
			if (shownStock != stock) {
				animating = true;
				animFrom = Math.max(shownStock, stock);
				animLimit = shownStock > stock ? 9 : 8;
				shownStock = stock;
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
			// example, shieldCharge of 1 out of 3 selects a third of the frame count. At the limit
			// the looping animation plays.
			if (shieldCharge < 3) {
				spriteSheets[14].drawLayer(graphics, 6, shieldCharge
						* spriteSheets[14].getFrameCount(6) / 3, 60, 525, 0, 0, 0);
			} else {
				drawAnimFrame(14, 7, tickCounter, 66, 525);
			}
			// The special gauge runs to 300. Below that a partial frame is shown, and at 300 or
			// more the looping full animation plays.
			if (GameEntity.specialGauge < 300) {
				spriteSheets[14].drawLayer(graphics, 4, GameEntity.specialGauge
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
			if (fadeOffset != transitionTop) {
				screen.drawImage(fadeImage, 0, 0, 0);
			} else {
				screen.drawRGB(transitionPixels, 0, 360, 0, transitionTop, 360, fadeHeight,
						true);
			}
			player.draw(screenGraphics, true);
			screen.setColor(0);
			screen.fillRect(0, 0, 360, fadeOffset);
			screen.fillRect(0, 540 - fadeOffset, 360, fadeOffset);
		}
		if (letterboxStep > 0) {
			// Bars grow 4 px per letterboxStep step. At 6 they are 24 px, and while the player is
			// not finished the command bar is drawn and the method returns with introDone set.
			int barH = letterboxStep << 2;
			int shift = 0;
			if (shakeTimer >= 0 && animate) {
				shift = shakeTimer % 2 == 0 ? 2 : -2;
			}
			fillBox(0, 0xFFFFFFFF, 0, 0, 360, barH - shift + 5);
			fillBox(0, 0xFFFFFFFF, 0, 540 - barH - shift, 360, 540);
			if (letterboxStep == 6 && !player.finished && animate) {
				introDone = true;
				drawCommandBar(true, 100, 255);
				return;
			}
			introDone = false;
		}
	}

	/**
	 * Draws animation anim of a sheet at a frame chosen by time modulo its frame count. Time 0
	 * always gives the first frame, and a missing sheet is skipped.
	 */
	private static void drawAnimFrame(int sheet, int anim, long time, int x, int y) {
		if (spriteSheets[sheet] != null) {
			spriteSheets[sheet].drawLayer(screenGraphics, anim,
					(int) (time % spriteSheets[sheet].getFrameCount(anim)), x, y, 0, 0, 0);
		}
	}

	private static void drawMenuScreen() {
		// 280 / 4 = 70 px between the five item icons, so they sit at x 40, 110, 180, 250 and 320.
		int slotW = 280 / (menuIcons.length - 1);
		clipTo(screenGraphics, 0, 0, 360, 540);
		drawAnimFrame(37, 8, tickCounter, 0, 60);
		drawText(getString(1057), 0, 87, 360, 1, false, 2);
		for (int idx = 0; idx < menuIcons.length; idx++) {
			// While locked, the last item shows a lock frame and cannot be tapped.
			if (lastItemLocked && idx == menuIcons.length - 1) {
				drawAnimFrame(37, 22, tickCounter, 40 + idx * slotW, 401);
			} else {
				drawAnimFrame(menuIcons[idx], 7, tickCounter, 40 + idx * slotW, 401);
				int iconW = spriteSheets[menuIcons[idx]].getFrameWidth(7, 1);
				int iconH = spriteSheets[menuIcons[idx]].getFrameHeight(7, 1);
				if (isTouchedIn(40 + idx * slotW - iconW / 2, 401, iconW, iconH)) {
					selectedIndex = idx;
				}
				if (isReleasedIn(40 + idx * slotW - iconW / 2, 401, iconW, iconH)) {
					// A second tap on the same slot confirms it
					if (menuHighlight == idx) {
						instance.keyPressed(KEY_NUM5);
						instance.keyReleased(KEY_NUM5);
					}
					// menuHighlight holds the last tapped slot for the double-tap test.
					menuHighlight = idx;
				}
			}
			if (idx == selectedIndex) {
				drawAnimFrame(37, 16, tickCounter, 40 + idx * slotW, 401);
			}
		}
		clipTo(screenGraphics, 80, 196, 200, 177);
		// The selected preview moves up 30 px (7680) per frame from 450 px to 300 px, which takes
		// 5 frames. Others keep rising until they go negative and then reset to 450 px.
		for (int idx = 0; idx < menuIcons.length; idx++) {
			if (idx == selectedIndex) {
				if (menuItems[idx].posY != 76800) {
					menuItems[idx].posY -= 7680;
				}
			} else if (menuItems[idx].posY != 115200) {
				menuItems[idx].posY -= 7680;
			}
			if (menuItems[idx].posY < 0) {
				menuItems[idx].posY = 115200;
			}
			menuItems[idx].draw(screenGraphics, true);
		}
		// The selected item's animation from sheet 9 appears only once its preview has arrived at
		// 300 px.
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
		int starX = 270;
		for (int star = 1; star <= 4; star++) {
			int upperModule = 294;
			// Each item has two star counts, and star r is drawn filled (294) while the count is at
			// least r.
			if (menuStars[(selectedIndex << 1)] < star) {
				upperModule = 293;
			}
			spriteSheets[20].drawModule(screenGraphics, upperModule, starX, 343, 0);
			int lowerModule = 294;
			if (menuStars[(selectedIndex << 1) + 1] < star) {
				lowerModule = 293;
			}
			spriteSheets[20].drawModule(screenGraphics, lowerModule, starX, 375, 0);
			starX += 14;
		}
		// A negative result is taken to mean the text has scrolled off, and the scroll restarts
		// from x 360.
		int textResult = drawText(getString(1154 + selectedIndex),
				menuScrollX, 493, 65535, 4, false,
				Graphics.HCENTER);
		menuScrollX -= 2;
		if (textResult < 0) {
			menuScrollX = 360;
		}
		clipTo(screenGraphics, 0, 0, 360, 540);
	}

    private static void drawLevelMap(int lastUnlocked) {
        // levelNodePositions holds nine (x, y) node positions. currentLevel and lastUnlocked must be 0..8.
        selectedNodeX = levelNodePositions[currentLevel * 2];
        selectedNodeY = levelNodePositions[currentLevel * 2 + 1];
        drawAnimFrame(3, 0, tickCounter, 180, 95);

        for (int node = 0; node < 9; ++node) {
            int frame = 6;
            int row = cellRows[node];
            int col = cellCols[node];
            // Frame 2 marks a finished level, frame 6 an unlocked one and frame 7 a locked one.
            // The lock check runs last, so it wins.
            if ((nodeFlags[row] & 1 << col) != 0) {
                frame = 2;
            }

            if ((nodeFlags[row] & 32) == 0) {
                frame = 7;
            }

            // During flashTimer 1..8, and only when the selected level is 1, 3, 6 or 8, every node
            // blinks to the locked frame 2 ticks in 4.
            if (flashTimer > 0 && flashTimer <= 8 && flashTimer % 4 < 2 && (
                    currentLevel == 1 || currentLevel == 3 || currentLevel == 6 || currentLevel == 8)) {
                frame = 7;
            }

            drawAnimFrame(3, frame, tickCounter, levelNodePositions[node * 2], levelNodePositions[node * 2 + 1]);
        }

        // The marker on the last unlocked node blinks for 3 of every 6 ticks and disappears once
        // every cell is done.
        if (tickCounter % 6L < 3L && !allCellsDone()) {
            drawAnimFrame(3, 5, tickCounter, levelNodePositions[lastUnlocked << 1], levelNodePositions[(lastUnlocked << 1) + 1]);
        }

        screenGraphics.setClip(30, 207, 300, 207);
        // The crosshair at the selected node animates at half speed, and the clip keeps it and its
        // lines inside the map box.
        drawAnimFrame(3, 3, tickCounter / 2L, selectedNodeX, selectedNodeY);
        if (flashTimer > 0) {
            --flashTimer;
        }

        screenGraphics.setColor(16763904);
        drawLine(selectedNodeX, 207, selectedNodeX, 414);
        drawLine(30, selectedNodeY, 330, selectedNodeY);
        screenGraphics.setClip(0, 0, 360, 540);
        // The side arrows are drawn inactive in state 4 or while only the first level is
        // unlocked.
        if (screenState == 4 || lastUnlockedLevel < 1) {
            drawAnimFrame(3, 11, 0L, 46, 115);
            drawAnimFrame(3, 12, 0L, 273, 115);
        } else {
            if (lastUnlockedLevel >= 1) {
                if (isTouchedIn(45, 114, 45, 36) && screenState != 4) {
                    drawAnimFrame(3, 8, 1L, 46, 114);
                } else {
                    drawAnimFrame(3, 8, 0L, 46, 114);
                }

                if (isTouchedIn(274, 114, 45, 36) && screenState != 4) {
                    drawAnimFrame(3, 10, 1L, 273, 114);
                } else {
                    drawAnimFrame(3, 10, 0L, 273, 114);
                }
            }
        }

        if (isTouchedIn(88, 114, 183, 36) && screenState != 4) {
            drawAnimFrame(3, 9, 1L, 88, 114);
        } else {
            drawAnimFrame(3, 9, 0L, 88, 114);
        }

        String title = getString(1073 + currentLevel * 3);
        spriteSheets[20].measureText(title);
        if (Sprite.textWidth < 183) {
            drawText(title, 0, 120, 360, 1, false, 2);
        } else {
            // title is wider than its box: scroll it back and forth
            screenGraphics.setClip(89, 116, 183, 20);
            int scrollRange;
            if ((scrollRange = Sprite.textWidth - 183) < 10) {
                scrollRange = 10;
            }

            swayOffset += swayDirection;
            if (swayOffset >= scrollRange) {
                swayDirection = -1;
            } else if (swayOffset <= -scrollRange) {
                swayDirection = 1;
            }

            drawText(title, swayOffset, 120, 360, 1, false, 2);
            screenGraphics.setClip(0, 0, 360, 540);
        }

        drawText(getString(1073 + currentLevel * 3 + 1), 0, 160, 360, 1, false, 1);
        drawText(getString(1170 + (currentLevel << 1)), 32, 160 + fontHeight + 2, 360, 4, false, 1);
        drawText(getString(1171 + (currentLevel << 1)), 0, 160 + fontHeight + 2, 328, 8, false, 1);
        drawAnimFrame(3, 1, tickCounter, 180, 460);
        tickerY -= 3;
        screenGraphics.setClip(0, 434, 360, 52);
        int textBounds = drawText(getString(1073 + currentLevel * 3 + 2), 5, tickerY, 350, 1, false, 1);
        // restart the ticker once the text has scrolled out of its area
        if (textBounds >> 16 < 434) {
            tickerY = 486;
        }

        screenGraphics.setClip(0, 0, 360, 540);
    }

    /**
     * Runs the four-step tutorial scene on the item screen. Step 0 builds the player and a second
     * actor, and steps 1..3 each wait for a particular input while the scene draws in a clipped
     * box.
     */
    private static void updateIntroScene() {
        int messageId = 1164;
        boolean followPlayer = false;
        switch (sceneStep) {
            case 0:
                player = new GameEntity();
                player.animId = menuIcons[selectedIndex];
                player.setAnimation(0);
                player.posX = 46336;
                player.posY = 69120;
                secondaryActor = new GameEntity();
                secondaryActor.animId = 50;
                secondaryActor.posX = -92160;
                secondaryActor.posY = -138240;
                sceneStep = 1;
                stepCounter = 0;
            // Step 0 has no break, so it falls into default, which ends the switch after setup.
            default:
                break;
            case 1:
                messageId = 1205;
                secondaryActor.animId = 50;
                player.setAnimation(player.stepAnimation(true));
                // 87055 is the flags of key codes 1..4 plus KEY_NUM2, 4, 6 and 8. Any of them
                // starts stepCounter, and once it passes 30 frames the scene advances.
                if (isInputHeld(87055)) {
                    ++stepCounter;
                }
                break;
            case 2:
                messageId = 1207;
                if (secondaryActor.animId != 28) {
                    secondaryActor.animId = 28;
                    secondaryActor.setAnimation(29);
                    secondaryActor.animDone = true;
                }

                // 256 is the KEY_NUM0 flag. It is accepted only after the previous animation has
                // finished.
                if (isInputHeld(256) && secondaryActor.animDone) {
                    secondaryActor.frameIndex = -1;
                    secondaryActor.setAnimation(62);
                    secondaryActor.posX = 46336;
                    secondaryActor.posY = 69120;
                    ++stepCounter;
                }

                if (secondaryActor.animDone) {
                    secondaryActor.posX = -92160;
                    secondaryActor.posY = -138240;
                }

                player.setAnimation(player.stepAnimation(true));
                drawActionButtons(screenGraphics, 72, 290, 204, true);
                break;
            case 3:
                messageId = 1208;
                if (secondaryActor.animId != 9) {
                    secondaryActor.animId = 9;
                    secondaryActor.setAnimation(0);
                    secondaryActor.animDone = true;
                }

                // 262144 is the KEY_STAR flag. It plays once per visit to the step.
                if (isInputHeld(262144) && !introActionDone) {
                    secondaryActor.setAnimation(73);
                    introActionDone = true;
                }

                if (introActionDone) {
                    messageId = 1169;
                }

                followPlayer = true;
                if (secondaryActor.animDone) {
                    followPlayer = false;
                    secondaryActor.posX = -92160;
                    secondaryActor.posY = -138240;
                    if (introActionDone) {
                        ++stepCounter;
                    }
                }

                player.setAnimation(player.stepAnimation(true));
                drawActionButtons(screenGraphics, 72, 290, 204, true);
                break;
        }

        // Clamps the player inside the scene box: x 40..320 px (10240..81920) and y 245..433 px
        // (62720..110848), allowing for its bounds and fixed margins.
        if (player.posX + player.bounds[2] + 5632 > 81920) {
            player.posX = 81920 - player.bounds[2] - 5632;
        } else if (player.posX + player.bounds[0] - 5632 < 10240) {
            player.posX = 10240 - player.bounds[0] + 5632;
        }

        if (player.posY + player.bounds[3] + 6400 + 1536 > 110848) {
            player.posY = 110848 - player.bounds[3] - 6400 - 1536;
        } else if (player.posY + player.bounds[1] - 1536 < 62720) {
            player.posY = 62720 - player.bounds[1] + 1536;
        }

        clipTo(screenGraphics, 40, 245, 280, 188);
        player.draw(screenGraphics, true);
        if (followPlayer) {
            secondaryActor.posX = player.posX;
            secondaryActor.posY = player.posY;
        }

        secondaryActor.draw(screenGraphics, true);
        clipTo(screenGraphics, 0, 0, 360, 540);
        int textResult = drawText(getString(messageId), menuScrollX, 475, 65535, 4, false, 0);
        menuScrollX -= 4;
        if (textResult < 0) {
            menuScrollX = 360;
        }
    }

    /**
     * Scrolls the help text up inside y 205..455. Key code 2 or KEY_NUM8, or a tap on the lower
     * half, speeds it up, and key code 1 or KEY_NUM2, or a tap on the upper half, slows or
     * reverses it.
     */
    private static void updateHelpScroll() {
        clipTo(screenGraphics, 0, 205, 360, 250);
        // helpScrollSpeed is the scroll speed in px per frame, capped at 8. With no input, a stopped
        // scroll resumes at 1. Scrolling backwards, down to -2, is allowed only after screenPhase
        // passes 270.
        if (GameEntity.isKeyDown(65538) || isReleasedIn(0, 270, 360, 270)) {
            ++helpScrollSpeed;
            if (helpScrollSpeed >= 8) {
                helpScrollSpeed = 8;
            }
        } else if (!GameEntity.isKeyDown(1025) && !isReleasedIn(0, 0, 360, 270)) {
            if (helpScrollSpeed == 0) {
                helpScrollSpeed = 1;
            }
        } else {
            --helpScrollSpeed;
            if (screenPhase < 270) {
                if (helpScrollSpeed <= 0) {
                    helpScrollSpeed = 0;
                }
            } else if (helpScrollSpeed <= -2) {
                helpScrollSpeed = -2;
            }
        }

        // The help text is built when scrollText is null and reused until it is cleared again.
        // releaseResources leaves it in place.
        if (scrollText == null) {
            scrollText = getString(1148);
            scrollText = scrollText + "^";
            scrollText = scrollText + getString(1147) + GloftHAWX.appVersion;
            scrollText = scrollText + "^";

            for (int i = 1; i < 6; ++i) {
                scrollText = scrollText + getString(i + 1148);
                scrollText = scrollText + "^";
            }

            helpTextHeight = spriteSheets[20].measureHeight(scrollText, 360);
        }

        // The text is drawn at 540 - screenPhase and wraps once it has risen above the clip top at
        // 205. For example, with a height of 400 it wraps when screenPhase reaches 735.
        if (screenPhase < 540 + helpTextHeight - 205) {
            if (helpScrollSpeed < 0 && screenPhase < 270) {
                helpScrollSpeed = 0;
            }

            screenPhase += helpScrollSpeed;
        } else {
            screenPhase = 0;
        }

        drawText(scrollText, 0, 540 - screenPhase, 360, 1, false, 1);
        clipTo(screenGraphics, 0, 0, 360, 540);
    }

    /**
     * Runs the dialog box. A press of KEY_NUM5 or key code 5 (0x2010) or any tap sets dialogTimer
     * to 50. That either pages through the current line or moves to the next line, and finishes
     * the dialog after the last one.
     */
    private static void updateDialog() {
        if ((keysPressed & 0x2010) != 0 || isReleasedIn(0, 0, 360, 540)) {
            dialogTimer = 50;
        }

        if (dialogTimer >= 50) {
            dialogTimer = 0;
            // textAdvance marks that the current line has been shown to its end. Until then a
            // press only moves textStart to textEnd, the end of what was shown.
            if (textAdvance) {
                if (lineIndex != lineCount - 1) {
                    getString(stringBaseIndex + lineIndex).substring(textStart, textEnd);
                    textAdvance = false;
                    ++lineIndex;
                    textStart = 0;
                    textEnd = 0;
                } else {
                    dialogFinished = true;
                    dialogActive = false;
                    textStart = 0;
                    textEnd = 0;
                    textAdvance = false;
                    return;
                }
            } else {
                textStart = textEnd;
            }
        }

        int top = 140;
        // A single-line dialog sits near the top at y 40 instead of y 140.
        if (lineCount == 1) {
            top = 40;
        }

        int boxTop = top;
        int boxAlpha = 70;
        int boxHeight = 106;
        int boxWidth = 360;
        int boxLeft = 0;
        int lineColor = 16777215;
        int boxColor = 50943;
        clipTo(screenGraphics, 0, 0, 360, 540);
        fillAlphaRect(screenGraphics, 0, boxTop, 360, boxHeight, boxColor, boxAlpha);
        screenGraphics.setColor(lineColor);
        drawLine(boxLeft, boxTop - 1, boxWidth, boxTop - 1);
        drawLine(boxLeft, boxTop + boxHeight, boxWidth, boxTop + boxHeight);
        // The portrait slides in first, and the text is drawn only once it has stopped at x 7.
        portraitSheet.drawLayer(screenGraphics, 0, 0, portraitX, top + 5, 0, 0, 0);
        if (portraitX == 7) {
            int textHeight;
            if ((textHeight = spriteSheets[20].measureHeight(getString(stringBaseIndex + lineIndex).substring(textStart),
                    172)) > 71) {
                textHeight = 71;
            }

            drawText(getString(stringBaseIndex + lineIndex), 65, top + 3 + (71 - textHeight) / 2, 172, 4, true, 3);
        }

        if (portraitX > 7) {
            portraitX -= 50;
            if (portraitX < 7) {
                portraitX = 7;
            }

            --dialogTimer;
        }

        clipTo(screenGraphics, 0, 0, 360, 540);
        if (blinkCounter++ % 10 < 5) {
            drawText(getString(1061), 0, 522, 360, 1, false, 3);
        }
    }

    private static void drawProgress(int step, int total) {
        drawText(getString(1056), 0, 470, 360, 1, false, 1);
        fillBox(16777215, -1, 0, 487, 360, 1);
        // The bar fills step / total of 360 px, so 3 of 12 draws 90 px. total must not be 0.
        fillBox(65503, -1, 0, 487, step * 360 / total, 1);
    }

    /**
     * Draws the two action buttons and turns their taps into key presses. The left one sends
     * KEY_STAR once shieldCharge is full and the right one KEY_NUM0 once the special gauge is
     * full. In the tutorial scene only the button for the current step appears.
     */
    private static void drawActionButtons(Graphics graphics, int leftX, int rightX, int y, boolean inScene) {
        if (!inScene || sceneStep == 3) {
            int x = leftX + 2;
            if (shieldCharge < 3 && !inScene) {
                drawAnimFrame(14, 29, 0L, x, y);
            } else {
                if (introActionDone) {
                    drawAnimFrame(14, 29, 0L, x, y);
                } else if (isTouchedIn(x, y, 49, 48)) {
                    spriteSheets[14].drawLayer(screenGraphics, 14, 0, x, y, 0, 0, 0);
                } else {
                    drawAnimFrame(14, 14, tickCounter, x, y);
                }

                // A click is fed through as a press and release of KEY_STAR, so it
                // follows the keypad path.
                if (isReleasedIn(x, y, 49, 48)) {
                    instance.keyPressed(KEY_STAR);
                    instance.keyReleased(KEY_STAR);
                    // Clearing the touch drops the pressed look and stops other boxes this frame
                    // from seeing the same touch.
                    touchX = -1;
                    touchY = -1;
                }
            }
        }

        if (!inScene || sceneStep == 2) {
            // The right button is drawn at x rightX - 35, and its touch box starts 16 px to the
            // left of that.
            int x = rightX - 49 - 2 + 16;
            if (GameEntity.specialGauge < GameEntity.GAUGE_FULL && !inScene) {
                drawAnimFrame(14, 30, 0L, x, y);
            } else {
                if (isTouchedIn(x - 16, y, 49, 48)) {
                    spriteSheets[14].drawLayer(screenGraphics, 15, 0, x, y, 0, 0, 0);
                } else {
                    drawAnimFrame(14, 15, tickCounter, x, y);
                }

                if (isReleasedIn(x - 16, y, 49, 48)) {
                    instance.keyPressed(KEY_NUM0);
                    instance.keyReleased(KEY_NUM0);
                    touchX = -1;
                    touchY = -1;
                    return;
                }
            }
        }
    }

    /**
     * Drops all level state: entity tables, actors, map buffers and tile sheets, with counters
     * reset. Sprite sheets 3, 9, 14, 20, 28 and 37 are kept because the menus and HUD use them.
     * Banks 1 and 3 are cleared and garbage collection is requested.
     */
    private static void releaseResources() {
        dataBuffer = null;
        entityPointers = null;
        actorFlags = null;
        boundsRanges = null;
        drawOrder = null;
        actors = null;
        actorStates = null;
        levelPositions = null;
        levelInfo = null;
        playerSlot = 0;
        actorCount = 0;
        firstCompanionSlot = 0;
        secondCompanionSlot = 0;
        pickupCount = 0;
        stageIndex = 0;
        counter = 0;
        frameCount = 0;
        savedCamZ = 0;
        poolStart = 0;
        poolEnd = 0;
        fixedDrawCount = 0;
        activeDrawCount = 0;
        drawCount = 0;
        flashCounter = -1;
        shakeTimer = -1;
        cursorFrame = 0;
        missCount = 0;
        resourceIndex = 0;

        // keep the sheets shared by the menus loaded
        while (resourceIndex < spriteSheets.length) {
            if (resourceIndex != 28 && resourceIndex != 9 && resourceIndex != 20 && resourceIndex != 37
                    && resourceIndex != 3 && resourceIndex != 14) {
                unloadSprite(resourceIndex);
            }

            ++resourceIndex;
        }

        resourceIndex = 0;
        Sprite.clearBank(3);
        Sprite.clearBank(1);
        backBuffer = null;
        bufferImageGraphics = null;
        mapCells = null;
        layer0Sheet = null;
        layer1Sheet = null;
        GameEntity.frameData = null;
        GameEntity.buffer = null;
        actorLists = null;
        player = null;
        cursorSprite = null;
        activeEntity = null;
        cameraController = null;
        tickCounter = 0L;
        loaded = false;
        dirtyFlag = false;
        int i;
        // The slot arrays on GameEntity keep their length and only lose their contents.
        if (GameEntity.poolSlots != null) {
            for (i = 0; i < GameEntity.poolSlots.length; ++i) {
                GameEntity.poolSlots[i] = null;
            }
        }

        if (GameEntity.effectSlots != null) {
            for (i = 0; i < GameEntity.effectSlots.length; ++i) {
                GameEntity.effectSlots[i] = null;
            }
        }

        if (GameEntity.iconSlots != null) {
            for (i = 0; i < GameEntity.iconSlots.length; ++i) {
                GameEntity.iconSlots[i] = null;
            }
        }

        portraitSheet = null;
        SoundPlayer.reset();
        GameEntity.idleCounter = 0;
        System.gc();
        Thread.yield();
    }

    /**
     * Disposes a sheet if it is present and empties its slot. Unloading an empty slot does
     * nothing.
     */
    private static void unloadSprite(int sheetIndex) {
        if (spriteSheets[sheetIndex] != null) {
            spriteSheets[sheetIndex].dispose();
        }

        spriteSheets[sheetIndex] = null;
    }

    /**
     * Makes sure the menu background and sheets 3 and 14 are loaded, loading only what is missing.
     * A failure to read /S.bs is caught, and a 1 px black dot is drawn instead.
     */
    private static void loadCoreSprites() {
        if (backgroundSheet == null) {
            try {
                backgroundSheet = new Sprite();
                openFile("/S.bs");
                backgroundSheet.load(dataStream);
                backgroundSheet.cacheImage(0, 0, -1, -1, false);
                backgroundSheet.cacheImage(1, 0, -1, -1, false);
                backgroundSheet.cacheImage(2, 0, -1, -1, true);
                closeFile();
            } catch (Exception e) {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 1, 1);
            }
        }

        if (spriteSheets[3] == null) {
            spriteSheets[3] = new Sprite(3);
            Sprite.register(spriteSheets[3]);
            spriteSheets[3].setBank(0);
            Sprite.configurePool(0, 20);
            spriteSheets[3].cacheImage(2, 0, -1, -1, false);
            spriteSheets[3].cacheImage(0, 0, -1, -1, false);
            spriteSheets[3].cacheImage(1, 0, -1, -1, true);
        }

        if (spriteSheets[14] == null) {
            spriteSheets[14] = new Sprite(14);
            spriteSheets[14].cacheImage(2, 0, -1, -1, false);
            Sprite.register(spriteSheets[14]);
            spriteSheets[14].cacheImage(0, 0, -1, -1, false);
            spriteSheets[14].cacheImage(1, 0, -1, -1, true);
        }

        soundPlayer.setState(-2);
    }

    /**
     * Frees sprites that the given levels do not use, even if the entity scan loaded them. Other
     * levels free nothing here.
     */
    public static void unloadLevelSprites() {
        if (currentLevel == 1) {
            unloadSprite(21);
            unloadSprite(11);
            unloadSprite(13);
            unloadSprite(15);
            unloadSprite(29);
            unloadSprite(16);
        } else if (currentLevel == 3) {
            unloadSprite(21);
            unloadSprite(8);
            unloadSprite(32);
            unloadSprite(35);
            unloadSprite(26);
            unloadSprite(40);
            unloadSprite(12);
            unloadSprite(43);
        } else if (currentLevel == 6) {
            unloadSprite(11);
            unloadSprite(26);
            unloadSprite(32);
            unloadSprite(21);
            unloadSprite(13);
            unloadSprite(15);
            unloadSprite(45);
            unloadSprite(43);
            unloadSprite(17);
        } else if (currentLevel == 8) {
            unloadSprite(18);
            unloadSprite(8);
            unloadSprite(21);
            unloadSprite(13);
            unloadSprite(15);
            unloadSprite(43);
            unloadSprite(32);
            unloadSprite(49);
        }

        System.gc();
        Thread.yield();
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Sets up actors and camera for play. With resume false it starts at the level's waypoint and
     * saves stage, stock and lives, and with resume true it returns to the last checkpoint with
     * pool states cleared.
     */
    private static void startLevel(boolean resume) {
        allowTransition = resume;
        textStart = 0;
        textEnd = 0;
        textAdvance = false;
        cursorSprite = null;
        GameEntity.playerState = 0;
        GameEntity.actionKey = 0;
        GameEntity.actionState = 0;
        GameEntity.wasAutoFired = false;
        GameEntity.lockedInput = false;
        GameEntity.targetId = -1;
        GameEntity.pendingId = -1;
        GameEntity.lastTarget = -1;
        GameEntity.nextTarget = -1;
        GameEntity.frozenFlag = false;
        GameEntity.comboCount = 0;
        GameEntity.selectedEntity = -1;
        GameEntity.hasPending = false;
        dirtyFlag = false;
        int waypoint;
        if (!resume) {
            savedStage = GameEntity.stage;
            savedStock = stock;
            savedLives = lives;
            actorLists = null;
            System.gc();
            Thread.yield();
            // Layer lists are rebuilt from scratch each level, after the old ones are dropped and
            // memory is collected.
            actorLists = new int[7][];

            for (int i = 0; i < 7; ++i) {
                if (i == 6) {
                    actorLists[i] = new int[300];
                } else {
                    actorLists[i] = new int[100];
                }
            }

            waypoint = GameEntity.levelIndex;
            // The camera target is a point 181 px (46336) and 270 px (69120) inside the view, so
            // the offsets put the view's top-left that far above and left of it.
            cameraController.targetX = levelPositions[waypoint * 2];
            cameraController.targetY = levelPositions[waypoint * 2 + 1];
            cameraOffsetX = cameraController.targetX - 46336;
            cameraOffsetY = cameraController.targetY - 69120;
            // levelInfo holds nine ints per waypoint. Entries 6 and 7 give viewY and viewZ after
            // dividing by 8, and entry 8 carries the layer flag as value 16. This read and the one in
            // GameEntity.reachWaypoint must use the same layout.
            GameEntity.viewZ = levelInfo[waypoint * 9 + 8 - 1] / 8;
            GameEntity.viewY = levelInfo[waypoint * 9 + 7 - 1] / 8;
            GameEntity.checkpointWaypoint = GameEntity.levelIndex;
            GameEntity.savedViewY = GameEntity.viewY;
            GameEntity.savedViewZ = GameEntity.viewZ;
            player.setMirrored(false);
            player.visible = false;
            player.active = true;
            player.animId = menuIcons[selectedIndex];
            player.updateState();
            GameEntity.checkpointStage = GameEntity.stage;
            // The two companion actors take the two player types not chosen. For example,
            // selectedIndex 2 gives types 0 and 1. This relies on selectedIndex being 0..2.
            actors[firstCompanionSlot].setAnimation((selectedIndex + 1) % 3);
            actors[secondCompanionSlot].setAnimation((selectedIndex + 2) % 3);
            rankFrame = 0;
            maxLife = 0;
            screenTimer = 0;
            frozen = false;
        } else {
            waypoint = GameEntity.levelIndex = GameEntity.checkpointWaypoint;
            cameraController.targetX = levelPositions[waypoint * 2];
            cameraController.targetY = levelPositions[waypoint * 2 + 1];
            cameraOffsetX = cameraController.targetX - 46336;
            cameraOffsetY = cameraController.targetY - 69120;
            GameEntity.viewY = GameEntity.savedViewY;
            GameEntity.viewZ = GameEntity.savedViewZ;
            maxLife = rankFrame;
            player.hitBox = GameData.hitBoxes[5];
            GameEntity.stage = GameEntity.checkpointStage;
            actors[firstCompanionSlot].targetSlot = -1;
            actors[secondCompanionSlot].targetSlot = -1;
            // Slot 1 holds the type 3 entity from loadEntities.
            actors[1].cachedFlag = false;

            int i;
            for (i = 0; i < entityCount; ++i) {
                // On resume, only the low four bits of each actor flag are cleared and the high
                // four are kept. Pool slot states are zeroed completely.
                actorFlags[i] &= 0xf0;
            }

            for (i = 0; i < actorStates.length; ++i) {
                actorStates[i] = 0;
            }

            frozen = true;
        }

        // No live dynamic actors remain, and setupPool resets every pool and dynamic slot.
        actorCount = actors.length;
        forceRedraw = true;
        shownStock = stock;
        animating = false;
        scrollY = 0;
        scrollX = 0;
        GameEntity.paused = false;
        setupPool();
        GameEntity.refresh();
        // Flag 16 in the ninth int of the waypoint's info marks it as a checkpoint.
        GameEntity.atCheckpoint = (levelInfo[waypoint * 9 + 9 - 1] & 16) != 0;
    }

    /**
     * Each entity owns four ints in boundsRanges. Index 0 and 2 are compared as its left and right
     * edges and 1 and 3 as its top and bottom. The test uses strict comparisons, so a box that
     * only touches the view edge still counts as visible.
     */
    private static boolean isInView(int entity) {
        if (cameraOffsetY > boundsRanges[(entity << 2) + 3]) {
            return false;
        } else if (cameraOffsetY + 138240 < boundsRanges[(entity << 2) + 1]) {
            return false;
        } else if (cameraOffsetX > boundsRanges[(entity << 2) + 2]) {
            return false;
        } else if (cameraOffsetX + 92160 < boundsRanges[entity << 2]) {
            return false;
        } else {
            return true;
        }
    }

	/**
	 * The same visibility test on a live entity, using its params box, or for type 23 a bottom
	 * edge from GameData.offsetTable. A visible entity gets onScreen set, and the flag is never
	 * cleared here.
	 */
	public static boolean isOnScreen(GameEntity e) {
		if (e.type == 23 && e.shortTable[2] != -1) {
			if (cameraOffsetY > e.posY + (GameData.offsetTable[e.shortTable[2]] << 8))
				return false;
		} else if (cameraOffsetY > e.posY + (e.params[3] << 8))
			return false;

		if (cameraOffsetY + 138240 < e.posY + (e.params[1] << 8))
			return false;

		if (cameraOffsetX > e.posX + (e.params[2] << 8))
			return false;

		if (cameraOffsetX + 92160 < e.posX + (e.params[0] << 8))
			return false;

		e.onScreen = true;
		return true;
	}

	/**
	 * Loads a record into a free pool slot and places it relative to the view. It returns the
	 * slot, or -1 for a negative id, a full pool or an inactive record. A scripted type 4 entity
	 * in state 1 becomes activeEntity and skips placement.
	 */
	static int spawnEntity(int entityID) {
		if (entityID < 0) {
			return -1;
		} else {
			int slot = findFreeSlot(0);
			if (slot == -1) {
				return -1;
			}

			actors[slot].load(entityID, dataBuffer);
			actorStates[slot] |= 128;

			if (actors[slot].type == 4 && actors[slot].state == 1) {
				activeEntity = actors[slot];
				activeEntity.activate();
				return slot;
			}
			if (actors[slot].active == false) {
				// An inactive record gives its slot back at once by clearing the state byte.
				actorStates[slot] = 0;
				return -1;
			}

			actors[slot].posX = cameraOffsetX + actors[slot].offsetX;
			actors[slot].posY = cameraOffsetY + actors[slot].offsetY;

			actors[slot].refresh(false);
			spawnChildren(slot);

			// Type 29 spawns up to five linked records listed in shortTable[4..8] and replaces
			// each id with the slot it received. Their timer is 4 * spawnScale / 100, so a scale
			// of 150 gives 6.
			if (actors[slot].type == 29) {
				for (int i = 0; i <= 4; ++i) {
					if (actors[slot].shortTable[i + 4] != -1) {
						int linkedSlot = spawnLinked(actors[slot].shortTable[i + 4] & 0xFFFF, 0);
						actors[linkedSlot].parent = actors[slot];
						actors[linkedSlot].timer = 4 * GameData.spawnScale[difficulty] / 100;
						actors[linkedSlot].active = true;

						actors[slot].shortTable[i + 4] = (byte)linkedSlot;
					}
				}
			}

			return slot;
		}
	}

	/**
	 * Like spawnEntity, but the parent can set the position. Types 33 and 46 place the child at
	 * their own position plus its offset, and a type 46 with mode 10 uses shortTable[3] and [4]
	 * doubled and scaled to 8.8.
	 */
	static int spawnChild(int entityID, int mode, GameEntity parent) {
		int slot = findFreeSlot(0);
		if (slot == -1) {
			return -1;
		} else {
			actors[slot].load(entityID, dataBuffer);
			actorStates[slot] |= 128;

			if (actors[slot].type == 4 && actors[slot].state == 1) {
				activeEntity = actors[slot];
				activeEntity.activate();
				return slot;
			}
			if (actors[slot].active == false) {
				actorStates[slot] = 0;
				return -1;
			}

			// Type 33 or 46 parents place the child relative to themselves unless mode is 10;
			// only mode 34 links the parent.
			if ((parent.type == 33 || parent.type == 46) && mode != 10) {
				actors[slot].posX = parent.posX + actors[slot].offsetX;
				actors[slot].posY = parent.posY + actors[slot].offsetY;

				if (mode == 34)
					actors[slot].parent = parent;
			} else if (parent.type == 46 && mode == 10) {
				actors[slot].posX = parent.posX + (actors[slot].shortTable[3] << 1 << 8);
				actors[slot].posY = parent.posY + (actors[slot].shortTable[4] << 1 << 8);
			} else {
				actors[slot].posX = cameraOffsetX + actors[slot].offsetX;
				actors[slot].posY = cameraOffsetY + actors[slot].offsetY;
			}

			actors[slot].refresh(false);
			spawnChildren(slot);

			if (actors[slot].type == 29) {
				for (int i = 0; i <= 4; ++i) {
					if (actors[slot].shortTable[i + 4] != -1) {
						int linkedSlot = spawnLinked(actors[slot].shortTable[i + 4] & 0xFFFF, 0);
						actors[linkedSlot].parent = actors[slot];
						actors[linkedSlot].timer = 4 * GameData.spawnScale[difficulty] / 100;
						actors[linkedSlot].active = true;

						actors[slot].shortTable[i + 4] = (byte)linkedSlot;
					}
				}
			}

			return slot;
		}
	}

	// Takes the next slot from the top of the pool and resets it as a new entity
	static void initEntity(int sourceSlot, int kind)
	{
		// Takes the slot just below the live dynamic range. When actorCount has come down to
		// poolEnd, the increment and decrement cancel and slot poolEnd is reset and reused.
		if (actorCount == poolEnd) {
			actorCount++;
		}
		actorCount--;

		// Any bit in 0x7fff0000 selects type 28; sourceSlot is read only on this path.
		if ((kind & 0x7fff0000) != 0) {
			actors[actorCount].type = 28;
			actors[actorCount].subtype = actors[sourceSlot].subtype;
			if (actors[sourceSlot].type == 33 || actors[sourceSlot].type == 34) {
				actors[actorCount].subtype = 6;
			}
		} else {
			actors[actorCount].type = 9;
			actors[actorCount].subtype = 6;
		}
		actors[actorCount].spawnArg = kind;
		actors[actorCount].flagH = false;
		actors[actorCount].flagN = false;
		actors[actorCount].flagF = false;
		actors[actorCount].fromSpawn = false;
		actors[actorCount].flagL = false;
		actors[actorCount].hasChildren = false;
		actors[actorCount].onScreen = false;
		actors[actorCount].flagI = false;
		actors[actorCount].flagM = false;
		actors[actorCount].flagK = true;
		actors[actorCount].spawnMidScreen = false;
		actors[actorCount].parent = null;
		actors[actorCount].state = -1;
		actors[actorCount].linkParam = -1;
		actors[actorCount].counter = 0;
		actors[actorCount].linkIndex = -1;
		actors[actorCount].childSlot = -1;
		// All entities reset here share the one defaultEntityParams array, so writing into one's
		// params changes them all.
		actors[actorCount].params = defaultEntityParams;
		actors[actorCount].timer = 0;
		actors[actorCount].subState = 0;

		actors[actorCount].valueE = 0;
		actors[actorCount].valueD = 0;
		actors[actorCount].valueC = 0;
		actors[actorCount].valueB = 0;
		actors[actorCount].valueA = -1;

		GameEntity.lastSpawned = actors[actorCount];
	}

	/**
	 * Reads a short table count and then, for each table, a short length and that many bytes. A
	 * read error is printed, and the tables read so far are kept.
	 */
	private static void readByteTables(DataInputStream in) {
		try {
			framesLoaded = in.readShort();
			frameData = new byte[framesLoaded][];
			for (int k = 0; k < framesLoaded; ++k) {
				short length = in.readShort();
				frameData[k] = new byte[length];
				in.readFully(frameData[k], 0, length);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Walks all entity records once. It records each offset, flags and bounds, adds sprite ids to
	 * spriteLoadMask and places the special types in fixed slots 0..5. Then it follows the
	 * waypoint chain from GameEntity.startIndex to fill levelPositions and levelInfo.
	 */
	private static void loadEntities() {
		try {
			actors = null;
			int recordOffset = 0;
			waypointCount = 0;

			entityCount = readShort(dataBuffer, recordOffset);
			recordOffset += 2;
			actorFlags = new byte[entityCount];
			boundsRanges = new int[entityCount << 2];
			entityPointers = new int[entityCount];

			// 216 slots: 0..5 fixed, 6..85 pool, 86..215 dynamic.
			actors = new GameEntity[216];
			actorStates = new byte[216];

			GameEntity entity = new GameEntity();
			for (int k = 0; k < entityCount; ++k) {
				entityPointers[k] = recordOffset;
				entity.load(k, dataBuffer);

				int entityType = entity.type;

				boolean isMenuIcon = false;
				for (int it = 0; it < menuIcons.length; ++it) {
					if (entityType == menuIcons[it]) {
						isMenuIcon = true;
						break;
					}
				}
				// Any record whose type is an item icon loads the chosen item's sprite instead,
				// since the player uses that one.
				if (isMenuIcon)
					spriteLoadMask |= (1L << menuIcons[selectedIndex]);
				else
					spriteLoadMask |= (1L << entityType);
				if (entity.fromSpawn)
					actorFlags[k] |= 0x80; // 1000 0000b
				if (entity.hasChildren)
					actorFlags[k] |= 0x40; // 0100 0000b

				if (entity.active)
					actorFlags[k] |= 0x20; // 0010 0000b
				else
					actorFlags[k] |= 0x10; // 0001 0000b

				actorFlags[k] |= 1; // 0000 0001b

				// Records that start inactive and are not fromSpawn get flag 0x01 cleared and
				// their bounds stored, which makes them candidates for the view scan in gameplay.
				if (!entity.active && !entity.fromSpawn) {
					actorFlags[k] &= 254; // 1111 1110
					boundsRanges[k << 2] = entity.posX + (entity.params[0] << 8);
					boundsRanges[(k << 2) + 1] = entity.posY + (entity.params[1] << 8);
					boundsRanges[(k << 2) + 2] = entity.posX + (entity.params[2] << 8);
					if (entity.type == 23 && entity.shortTable[2] != -1)
						boundsRanges[(k << 2) + 3] = entity.posY + (GameData.offsetTable[entity.shortTable[2]] << 8);
					else
						boundsRanges[(k << 2) + 3] = entity.posY + (entity.params[3] << 8);
				}

				// Records that fill a fixed slot keep their GameEntity, so a new scratch entity is
				// made for the next record.
				switch (entityType) {
					case 12:
						if (firstCompanionSlot == 0) {
							firstCompanionSlot = 4;
							actors[4] = entity;
							actors[4].paused = true;
						} else {
							secondCompanionSlot = 5;
							actors[5] = entity;
							actors[5].paused = false;
						}
						entity = new GameEntity();
						break;
					case 1:
						waypointCount++;
						break;
					case 0:
						cameraController = entity;
						actors[0] = entity;
						entity = new GameEntity();
						break;
					case 3:
						actors[1] = entity;
						entity = new GameEntity();
						break;
					case 5:
						playerSlot = 2;
						actors[2] = entity;
						player = entity;

						entity = new GameEntity();
						break;
					case 9:
						if (entity.fromSpawn) {
							actors[3] = entity;
							actors[3].subtype = -1;
							entity = new GameEntity();
						}
						break;
					default:
						break;
				}
				// The length byte does not count itself, so the next record starts at offset + 1 +
				// length.
				recordOffset += 1 + dataBuffer[recordOffset];
			}

			if (currentLevel == 5)
				spriteLoadMask |= 0x0000020000000000L;
			// Two ints per type 1 entity plus a closing -1,-1 pair; levelInfo keeps nine ints
			// each from shortTable[1..9].
			levelPositions = new int[(waypointCount << 1) + 2];
			levelInfo = new int[waypointCount * 9];
			entity.load(GameEntity.startIndex, dataBuffer);
			int arrayIndex = 0;

			// Follows childSlot from GameEntity.startIndex; a chain longer than waypointCount
			// overruns the arrays and lands in the catch.
			do {
				levelPositions[arrayIndex << 1] = entity.posX;
				levelPositions[(arrayIndex << 1) + 1] = entity.posY;
				System.arraycopy(entity.shortTable, 1, levelInfo, (arrayIndex++) * 9, 9);

				if (entity.childSlot != -1)
					entity.load(entity.childSlot, dataBuffer);
				else {
					levelPositions[(arrayIndex << 1)] = -1;
					levelPositions[(arrayIndex << 1) + 1] = -1;
					break;
				}
			} while (true);
			GameEntity.startIndex = 0;
		} catch (Exception e) {
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 1, 1);
		}
	}

	/**
	 * The count is a little-endian short and each string is read with readUTF. A failure is caught
	 * and marked with a 1 px black dot.
	 */
	private static void readStrings(DataInputStream in) {
		try {
			short count;
			stringTable = new String[count = readShortLE(in)];
			for (int i = 0; i < count; ++i) {
				if (i > 235)
					stringTable[(i - 1)] = in.readUTF();
				else
					stringTable[i] = in.readUTF();
			}
		} catch (Exception e) {
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 1, 1);
		}
	}

	public static String getString(int id) {
		if (id >= 1000) {
			return stringTable[(id - 1000)];
		} else {
			return stringTable[id];
		}
	}

	/**
	 * Builds the pool: slots 0..5 are fixed, 6..85 form the pool and 86..215 the dynamic range.
	 * Every non-fixed slot gets a blank entity, and drawOrder starts with the fixed slots 0..5.
	 */
	private static void initPool() {
		fixedDrawCount = 6;
		poolStart = fixedDrawCount;
		poolEnd = 86;
		actorCount = 216;

		for (int i = poolStart; i < actorCount; ++i) {
			actors[i] = new GameEntity();
		}

		setupPool();
		drawOrder = new int[216];
		for (int j = 0; j < poolStart; ++j) {
			drawOrder[j] = j;
		}
	}

	/**
	 * Resets slots for a fresh level. Fixed slots only get their index, and pool and dynamic slots
	 * get new params and extras, type 9, no parent and a cleared state. Only dynamic slots get a
	 * 10-entry shortTable.
	 */
	private static void setupPool() {
		for (int i = 0; i < poolStart; ++i) {
			actors[i].slot = i;
		}

		for (int i = poolStart; i < actorCount; ++i) {
			actors[i].params = new int[4];
			actors[i].extras = new int[4];
			if (i >= poolEnd) {
				actors[i].shortTable = new int[10];
			}

			actors[i].type = 9;
			actors[i].parentSlot = -1;
			actors[i].slot = i;
			actorStates[i] = 0;
		}
	}

	/**
	 * Spawns entity record entityID into a free pool slot and marks the record spawned with flag
	 * 0x01. Then it spawns what the type links to: listed entities for types 2, 33 and 50, one
	 * child for types 35 and 16, and a view-relative position for type 18. It returns the slot or
	 * -1.
	 */
	public static int spawnLinked(int entityID, int firstSlot) {
		// A firstSlot of 0 means poolStart.
		int slot = findFreeSlot(firstSlot);
		if (slot == -1) {
			return -1;
		} else {
			actors[slot].load(entityID, dataBuffer);
			actorStates[slot] |= 128;
			actorFlags[entityID] |= 1;

			spawnChildren(slot);

			// Type 2 spawns the up to four records in shortTable[0..3] unless it is flagged to
			// spawn mid-screen. During the frame after a resume it only gets flagH.
			if (actors[slot].type == 2) {
				if (frozen == true) {
					actors[slot].flagH = true;
				} else if (actors[slot].spawnMidScreen == false) {
					for (int i = 0; i < 4; ++i) {
						if (actors[slot].shortTable[i] != -1) {
							spawnEntity(actors[slot].shortTable[i] & 0xFFFF);
						}
					}
				}
			} else if (actors[slot].type == 35) {
				if (actors[slot].childSlot != -1) {
					int linkedSlot = spawnLinked(actors[slot].childSlot, 0);
					actors[linkedSlot].parent = actors[slot];
				}
			} else if (actors[slot].type == 33) {
				if (actors[slot].shortTable[1] != -1) {
					int linkedSlot = spawnLinked(actors[slot].shortTable[1] & 0xFFFF, 0);

					actors[linkedSlot].parent = actors[slot];
					actors[slot].shortTable[1] = (byte)linkedSlot;
				}

				for (int j = actors[slot].shortTable.length - 6; j >= 2; --j) {
					if (actors[slot].shortTable[j] != -1) {
						int linkedSlot = spawnLinked((actors[slot].shortTable[j]) & 0xFFFF, 0);
						actors[linkedSlot].parent = actors[slot];
						actors[slot].shortTable[j] = (byte)linkedSlot;
					}
				}
			} else if (actors[slot].type == 16) {
				// Type 16 reuses its child if the child's record is already spawned, by finding
				// the pool slot whose parentSlot matches. Otherwise it spawns the child now.
				// Either way childSlot ends up as a slot index, or -1 if none was found.
				if (actors[slot].childSlot != -1) {
					// Already spawned: look up the slot that holds it
					if ((actorFlags[actors[slot].childSlot] & 1) != 0) {
						int index;
						for (index = poolStart; index < poolEnd; ++index) {
							if (actors[index].parentSlot == actors[slot].childSlot) {
								actors[slot].childSlot = index;
								break;
							}
						}

						if (index == poolEnd) {
							actors[slot].childSlot = -1;
						}
						return slot;
					}

					int spawnedSlot = spawnLinked(actors[slot].childSlot, 0);
					actors[slot].childSlot = spawnedSlot;
				}
			} else if (actors[slot].type == 50) {
				for (int i = 3; i <= 5; ++i) {
					if (actors[slot].shortTable[i] != -1) {
						int linkedSlot = spawnLinked(actors[slot].shortTable[i] & 0xFFFF, 0);
						actors[linkedSlot].parent = actors[slot];
						actors[linkedSlot].fromSpawn = true;

						actors[slot].shortTable[i] = (byte)linkedSlot;
					}
				}
			} else if (actors[slot].type == 18) {
				actors[slot].posX = cameraOffsetX + actors[slot].offsetX;
				actors[slot].posY = cameraOffsetY + actors[slot].offsetY;

				actors[slot].refresh(false);
			}
			return slot;
		}
	}

	/**
	 * Frees a pool slot for findFreeSlot. The actor object stays in place and is reloaded when
	 * reused.
	 */
	private static void releaseSlot(int slot)
	{
		actorStates[slot] = 0;
	}

	/**
	 * Returns the first pool slot at or after firstSlot (or poolStart for 0) whose in-use bit is
	 * clear, or -1 when the pool is full. Because 0 means poolStart, slot 0 cannot be asked for.
	 */
	private static int findFreeSlot(int firstSlot) {
		int index = -1;
		int startIndex = poolStart;
		if (firstSlot != 0) {
			startIndex = firstSlot;
		}

		for (int i = startIndex; i < poolEnd; ++i) {
			if ((actorStates[i] & 0x80) == 0) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			System.out.println("OUT OF POOL SIZE");
		}

		return index;
	}

	/**
	 * For an entity with children, spawns the count given in its shortTable, each into its own
	 * pool slot and linked from the previous one through childSlot. Each child is placed at the
	 * previous link's position plus its own offset, and spawning stops early if the pool runs out.
	 */
	private static void spawnChildren(int slot) {
		if (actors[slot].hasChildren) {
			actorFlags[actors[slot].parentSlot] |= 8;
			int count = actors[slot].shortTable[GameData.childIndex[actors[slot].type]];
			GameEntity link = actors[slot];
			int parentType = link.type;
			for (int i = 0; i < count; ++i) {
				int child = findFreeSlot(0);
				if (child == -1) {
					break;
				}
				actorStates[child] |= 128;
				link.childSlot = child;
				GameEntity entity = link.createChild(child);
				entity.posX = link.posX + (entity.shortTable[GameData.childIndex[entity.type] + 1] << 8);
				entity.posY = link.posY + (entity.shortTable[GameData.childIndex[entity.type] + 2] << 8);

				entity.refresh(false);
				entity.active = true;
				link = entity;

				// For parent types 8 and 54, spawnLimit keeps linkIndex only on every (limit +
				// 1)th child. With a limit of 2, children 3 and 6 keep it and the rest get -1.
				if ((parentType == 8 || parentType == 54)) {
					if (GameData.spawnLimit[difficulty] > 0 && (i + 1) % (GameData.spawnLimit[difficulty] + 1) != 0)
						link.linkIndex = -1;

				}
			}
		}
	}

	/**
	 * Reads numChunks, their cumulative end offsets, then each chunk: an extra-length byte, the
	 * extra bytes, an entry count, that many cumulative end offsets and the entry data. Entries
	 * are packed into decodeData and the tables are trimmed to size. The totals must fit the
	 * working capacities of 2048 index entries, 16384 data bytes and 2048 extra bytes.
	 */
	private static void readCompressedData(DataInputStream in) {
			try {
			int numChunks = in.readUnsignedShort();
			byte[] endOffsets = new byte[numChunks << 1];
			in.readFully(endOffsets);
			int[] chunkSizes = new int[numChunks];

			decodeIndex = new short[2048];
			decodeData = new byte[16384];
			decodeStarts = new short[numChunks];
			decodeExtra = new byte[2048];
			decodeCount = numChunks;

			int decodeIndexCount = numChunks;
			int currentOffset = 0;
			int extraOffset = 0;
			int prev = 0;

			for (int i = 0; i < numChunks; ++i) {
				// Chunk sizes are differences between cumulative end offsets, and the first chunk
				// starts at 0.
				prev = i > 0 ? readShort(endOffsets, (i - 1) << 1) : 0;
				chunkSizes[i] = readShort(endOffsets, i << 1) - prev;
			}

			for (int i = 0; i < numChunks; ++i) {
				// The first numChunks entries of decodeIndex give where each chunk's entries start;
				// later entries are offsets into decodeData.
				decodeIndex[i] = (short)decodeIndexCount;
				byte[] chunk = new byte[chunkSizes[i]];
				in.readFully(chunk);
					int chunkExtra = chunk[0] & 0xFF;
					int chunkCount = readShort(chunk, chunkExtra + 1);
				if (chunkExtra == 0) {
					decodeStarts[i] = (short)extraOffset;
				} else {
					decodeStarts[i] = (short)extraOffset;
					System.arraycopy(chunk, 1, decodeExtra, extraOffset, chunkExtra);
					extraOffset += chunkExtra;
				}

				int chunkOffs = 0;
					for (int j = 0; j < chunkCount; ++j) {
						if (j > 0) {
							chunkOffs = readShort(chunk, (j << 1) + 1 + chunkExtra);
						}
						int chunkLen = readShort(chunk, ((j + 1) << 1) + 1 + chunkExtra) - chunkOffs;
						decodeIndex[decodeIndexCount++] = (short)currentOffset;
					System.arraycopy(chunk, chunkOffs + 2 + (chunkCount << 1) + 1 + chunkExtra, decodeData, currentOffset,
						chunkLen);
					currentOffset += chunkLen;
					}
				}

			short[] indexBuf = new short[decodeIndexCount];
			System.arraycopy(decodeIndex, 0, indexBuf, 0, decodeIndexCount);
			decodeIndex = null;
			decodeIndex = indexBuf;

			byte[] realDataBuf = new byte[currentOffset];
			System.arraycopy(decodeData, 0, realDataBuf, 0, currentOffset);
			decodeData = null;
			decodeData = realDataBuf;

			byte[] realExtraBuf = new byte[extraOffset];
			System.arraycopy(decodeExtra, 0, realExtraBuf, 0, extraOffset);
			decodeExtra = null;
			decodeExtra = realExtraBuf;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Draws map cells into the wrapping 384x560 back buffer; each cell holds
	// a flag byte followed by one tile index per layer.
	private static void drawMapRegion(int x1, int y1, int x2, int y2) {
		int sy;
		// Back buffer positions wrap modulo 560 rows and 384 columns, and Java's remainder can be
		// negative, hence the fix-up.
		if ((sy = ((y1 << 4) + scrollY) % 560) < 0)
			sy += 560;
		for (int my = y1; my <= y2; my++) {
			int sx;
			if ((sx = (x1 * 24 + scrollX) % 384) < 0)
				sx += 384;
			for (int mx = x1; mx <= x2; mx++) {
				int idx;
				// Cells outside the map draw nothing, and whatever is in the buffer there stays.
				if (mx < 0 || mx >= mapWidth || my < 0 || my >= mapHeight)
					idx = -1;
				else
					idx = (my * mapWidth + mx) * 3;
				if (idx >= 0)
					for (int layer = 0; layer < 2; layer++) {
						int tile;
						if ((tile = mapCells[idx + 1 + layer] & 0xff) != 255) {
							// Layer 0 reads state bits 0x80 and 0x40 of the flag byte, and layer 1
							// reads 0x20 and 0x10. The first becomes bit 0 of tileState and the
							// second bit 1.
							int highBit = 128 / (1 << (layer << 1));
							int lowBit = 64 / (1 << (layer << 1));
							boolean firstLayer;
							Sprite layerSheet;
							if ((layerSheet = (firstLayer = (layer == 0)) ? layer0Sheet : layer1Sheet) != null) {
								int tileState = 0;
								if ((mapCells[idx] & highBit) != 0)
									tileState = 1;
								if ((mapCells[idx] & lowBit) != 0)
									tileState |= 2;
								// Clipping to one 24 by 16 cell keeps the tile from spilling into
								// neighbours, including across the wrap edge.
								bufferImageGraphics.setClip(sx, sy, 24, 16);
								Sprite sheet = firstLayer ? layer0Sheet : layer1Sheet;
								if (tile < sheet.frameCount)
									sheet.paintFrame(bufferImageGraphics, tile,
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

	/**
	 * Copies the back buffer rectangle starting at (offX, offY), of size cw by ch, to screen
	 * position (x, y). The clip limits it to the 540 px game area.
	 */
	private static void drawBufferRegion(int offX, int offY, int cw, int ch,
			int x, int y) {
		clipTo(screenGraphics, x, y, cw, (y + ch <= 540) ? ch : (540 - y));
		Image image = backBuffer;
		// The buffer is shifted so that its point (offX, offY) lands at (x, y).
		screenGraphics.drawImage(image, x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills a rectangle and draws lines just above and below it when border is not -1. It always
	 * resets the clip to the game area first.
	 */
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

	/**
	 * Works out the level's score: a life percentage bonus, combos, formations, stock left and the
	 * full-gauge bonus, with base score scaled by the difficulty percentage. Then it updates the
	 * level's best score, and leaves this run's score in baseScore and the sum of bests in
	 * totalScore.
	 */
	public static void computeScore() {
		int pct;
		// Example: life 30 of 200 gives 15 percent. Life 1 of 300 gives 0, which is raised to 1 so
		// any life left is rewarded. Life at or above max gives 100.
		if ((pct = (lifePercent >= maxLife) ? 100 : (100 * lifePercent
				/ maxLife)) == 0 && lifePercent > 0)
			pct = 1;
		lifePercent = pct;
		// scoreTable has seven entries per difficulty: full-life score, per-percent, combo,
		// formations, stock left, the full-gauge bonus, and a percentage scale.
		int lifeScore = (pct == 100) ? GameData.scoreTable[difficulty * 7]
				: (GameData.scoreTable[difficulty * 7 + 1] * lifePercent);
		baseScore = baseScore * GameData.scoreTable[difficulty * 7 + 6]
				/ 100;
		totalScore = baseScore
				+ lifeScore
				+ comboCount
				* GameData.scoreTable[difficulty * 7 + 2]
				+ formationsWiped
				* GameData.scoreTable[difficulty * 7 + 3]
				+ stockLeft * GameData.scoreTable[difficulty * 7 + 4];
		if (GameEntity.specialGauge == GameEntity.GAUGE_FULL)
			totalScore +=
					GameData.scoreTable[difficulty * 7 + 5];
		// Only a higher score replaces the stored best, so replaying a level never lowers the sum.
		int best = readIntAt(nodeFlags, 20
				+ (currentLevel << 2));
		if (totalScore > best)
			writeInt(nodeFlags, 20
					+ (currentLevel << 2), totalScore);
		int total = 0;
		for (int slot = 0; slot < 9; slot++)
			total += readIntAt(nodeFlags, 20 + (slot << 2));
		baseScore = totalScore;
		totalScore = total;
		// The threshold checks run in sequence, so the last threshold reached decides rankFrame.
		rankFrame = 14;
		// Each threshold is scaled by the same difficulty percentage as the base score.
		int threshold1 = GameData.levelThresholds[currentLevel * 3]
				* GameData.scoreTable[difficulty * 7 + 6] / 100;
		if (baseScore >= threshold1)
			rankFrame = 13;
		int threshold2 = GameData.levelThresholds[currentLevel * 3 + 1]
				* GameData.scoreTable[difficulty * 7 + 6] / 100;
		if (baseScore >= threshold2)
			rankFrame = 12;
		int threshold3 = GameData.levelThresholds[currentLevel * 3 + 2]
				* GameData.scoreTable[difficulty * 7 + 6] / 100;
		if (baseScore >= threshold3)
			rankFrame = 11;
	}

	private static void clearScores() {
		for (int slot = 0; slot < 9; slot++)
			writeInt(nodeFlags, 20 + (slot << 2), 0);
	}

	/**
	 * Finds where the sum of the nine best scores ranks among ten entries and sets placement,
	 * 1-based. With insert true it shifts the lower entries down 12 bytes, dropping the last, and
	 * writes the new one. It also resets the initials to "AAA" with the cursor at position 3.
	 */
	public static boolean insertHighScore(boolean insert) {
		int total = 0;
		placement = 0;
		for (int k = 0; k < 9; k++)
			total += readIntAt(nodeFlags, 20 + (k << 2));
		int slot;
		for (slot = 0; slot < 10; slot++) {
			// highScores holds ten 12-byte entries: a used flag, nodeFlags[10], six bytes copied
			// from nodeFlags 14, and a 4-byte score. The first unused entry is taken.
			if (highScores[slot * 12] == 0)
				break;
			if (total >= readIntAt(highScores, slot * 12 + 2
					+ 6))
				break;
		}
		placement = slot + 1;
		if (slot < 10) {
			if (insert) {
				// Copying from the end backwards keeps bytes from being overwritten before they
				// move. Bytes 108..119 fall off, so the tenth entry is dropped.
				for (int pos = 107; pos >= slot * 12; pos--)
					highScores[pos + 12] = highScores[pos];
				highScores[slot * 12] = 1;
				highScores[slot * 12 + 1] = nodeFlags[10];
				System.arraycopy(nodeFlags, 14, highScores, slot * 12 + 2, 6);
				writeInt(highScores, slot * 12 + 2 + 6,
						total);
			}
			initialsCursor = 3;
			initials = new char[6];
			initials[0] = 'A';
			initials[1] = 'A';
			initials[2] = 'A';
			return true;
		}
		return false;
	}

	/**
	 * Big-endian int at offset. writeInt stores the same layout, so they round-trip.
	 */
	private static int readIntAt(byte[] bytes, int offset) {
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

	/**
	 * Unsigned big-endian 16-bit read, 0..65535. readShortAt is the signed form.
	 */
	static int readShort(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 8)
				| (bytes[offset + 1] & 0xff);
	}

	private static void loadLevelData(DataInputStream in) {
		try {
			// A header of a count and count*2 bytes is skipped. Then come 111 levels, each a
			// row-count byte followed by 13-byte rows. On an error the remaining levels keep their
			// old arrays.
			in.readFully(new byte[in.readUnsignedShort() << 1]);
			for (int lvl = 0; lvl < 111; lvl++) {
				byte rows = in.readByte();
				levelData[lvl] = new byte[rows][13];
				for (int row = 0; row < rows; row++)
					in.readFully(levelData[lvl][row], 0, 13);
			}
		} catch (Exception error) {
			error.printStackTrace();
			return;
		}
	}

	// Maps a device key code to its bit in the key state masks.
	private static int keyToFlag(int key) {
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
		case KEY_POUND:
			return 524288;
		case KEY_STAR:
			return 262144;
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return 256 << key - KEY_NUM0;
		case 3:
			return 4;
		case 4:
			return 8;
		}
		return 0;
	}

	// Collects typed or tapped sequences, toggles debug options and applies them.
	private static void handleCheatCodes() {
		// A sequence is ready once # is released. The digits entered since then are joined, and
		// the loop stops one short of keyIndex to leave out the # itself.
		if (sequenceReady) {
			inputBuffer = "";
			for (int n = 0; n < keyIndex - 1; n++)
				inputBuffer =
						inputBuffer
								+ Integer.toString(keyBuffer[n]);
			keyIndex = 0;
			sequenceReady = false;
		}
		// Tap areas in the top strip: x 95..145 ends a sequence, x 0..40 adds "l" and x 200..240
		// adds "r".
		if (isReleasedIn(95, 0, 50, 30))
			sequenceReady = true;
		if (isReleasedIn(0, 0, 40, 30))
			inputBuffer = inputBuffer + "l";
		if (isReleasedIn(200, 0, 40, 30))
			inputBuffer = inputBuffer + "r";
		if (sequenceReady) {
			if (inputBuffer.equals("llrr")) {
				cheatFlags ^= 1;
			} else if (inputBuffer.equals("lrlr")) {
				cheatFlags ^= 2;
			}
			inputBuffer = "";
			sequenceReady = false;
		}
		// A match on cheatCodes[cheat] flips bit cheat and clears the buffer.
		for (int cheat = 0; cheat < cheatCodes.length; cheat++) {
			if (inputBuffer.equals(cheatCodes[cheat])) {
				cheatFlags ^= 1 << cheat;
				inputBuffer = "";
			}
		}
		if (isToggled(6)) {
			Graphics overlay;
			(overlay = screenGraphics).setColor(0);
			overlay.fillRect(0, 0, 360, 24);
			overlay.setColor(16711680);
			// One is added only when the duration is 0, which avoids dividing by zero.
			overlay.drawString("fps: "
					+ (1000L / (frameDuration + ((frameDuration == 0L) ? 1 : 0))), 2,
					2, 0);
		}
		if (isToggled(7)) {
			Graphics overlay = screenGraphics;
			long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
			long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
			overlay.drawString("U:" + (totalKb - freeKb) + " T:" + totalKb
					+ " F:" + freeKb, 358, 2, 24);
		}
		// Options 0..4, 8 and 9 act once and then clear their own bit. Options 6 and 7 stay on and
		// draw overlays every frame.
		if (isToggled(0)) {
			nodeFlags[1] = (byte) (nodeFlags[1] | 0x20);
			nodeFlags[2] = (byte) (nodeFlags[2] | 0x20);
			nodeFlags[3] = (byte) (nodeFlags[3] | 0x20);
			nodeFlags[4] = (byte) (nodeFlags[4] | 0x20);
			nodeFlags[5] = (byte) (nodeFlags[5] | 0x20);
			nodeFlags[6] = (byte) (nodeFlags[6] | 0x20);
			nodeFlags[7] = (byte) (nodeFlags[7] | 0x20);
			nodeFlags[8] = (byte) (nodeFlags[8] | 0x20);
			cheatFlags ^= 1;
		}
		if (isToggled(2)) {
			GameEntity.reset();
			cheatFlags ^= 4;
		}
		if (isToggled(1)) {
			GameEntity.invulnerable = !GameEntity.invulnerable;
			cheatFlags ^= 2;
		}
		if (isToggled(3)) {
			if (player != null && GameEntity.stage < 3) {
				GameEntity.stage++;
				player.setFlag(2097152);
				player.spawnStage = GameData.stageTable[selectedIndex][GameEntity.stage];
			}
			cheatFlags ^= 8;
		}
		if (isToggled(4)) {
			if (player != null && GameEntity.stage > 0) {
				GameEntity.stage--;
				player.spawnStage = GameData.stageTable[selectedIndex][GameEntity.stage];
			}
			cheatFlags ^= 16;
		}
		if (isToggled(8)) {
			lastItemLocked = false;
			cheatFlags ^= 256;
		}
		if (isToggled(9)) {
			cursorFrame = 101;
			cheatFlags ^= 512;
		}
	}

	/**
	 * True when bit number bit of cheatFlags is set.
	 */
	public static final boolean isToggled(int bit) {
		if ((cheatFlags & 1 << bit) != 0)
			return true;
		return false;
	}

	/**
	 * Queues the key's flag for the next tick and remembers it in lastPressed. Presses are dropped
	 * while inputLocked is set.
	 */
	protected final void keyPressed(int key) {
		if (inputLocked)
			return;
		lastPressed = keyToFlag(key);
		pendingPressed |= lastPressed;
		idleTicks = 0;
	}

	protected final void keyReleased(int key) {
		// Every release is recorded for sequence input before any other check, so sequences work
		// even in the message box state.
		keyBuffer[keyIndex] = key - KEY_NUM0;
		if (key == KEY_POUND)
			sequenceReady = true;
		if (++keyIndex >= keyBuffer.length)
			keyIndex = 0;
		if (screenState == 15) {
			pendingCommand = 0;
			return;
		}
		// Outside the message box, the release is queued for the next tick to remove from
		// keysHeld.
		pendingReleased |= keyToFlag(key);
		idleTicks = 0;
	}

	/**
	 * Forgets all presses and held keys. In the message box state only the pending command is
	 * cleared. Pending releases are kept and still apply at the next tick.
	 */
	public static void resetInput() {
		if (screenState == 15) {
			pendingCommand = 0;
			return;
		}
		pendingPressed = 0;
		keysHeld = 0;
		lastPressed = 0;
		keysPressed = 0;
		keysCurrent = 0;
	}

	// Reads a table of seven-byte records.
	private static void loadStateTable(DataInputStream in) {
		try {
			stateTable = new byte[in.readUnsignedShort() * 7];
			in.readFully(stateTable);
			return;
		} catch (Exception error) {
			error.printStackTrace();
			return;
		}
	}


    /**
     * Draws the table-driven menu for screenIndex: the title screen until a press, then rows from
     * stateTable with the cursor, labels and touch handling. On confirm it acts on the entry kind:
     * 1 opens a submenu, 2 runs an action and 3 cycles an option. Back goes to the parent screen.
     */
    private static void drawFrame()
    {
        if(!inMenuMode)
        {
            drawOverlay(0);
            if(screenIndex != 12)
                drawTitle();
        } else
        {
            drawGameScreen(false);
            dimScreen();
            drawOverlay(1);
            clipTo(screenGraphics, 0, 0, 360, 540);
        }
        beginFrame();
        int cursorY = shownCursorY;
        clipTo(screenGraphics, 0, 0, 360, 540);
        if(transitionPhase == 0)
        {
            if(backgroundSheet != null)
            {
                backgroundSheet.drawLayer(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                if(blinkCounter++ % 10 < 5)
                    drawText(getString(1061), 0, 280, 360, 1, false, 1);
                drawTitle();
            }
        } else
        {
            int rowY = 153;
            int rowPitch = 41;
            int highlight;
            int rowCount;
            if(inMenuMode)
            {
                rowCount = getStateField(screenIndex, 5);
                // In-game menus centre their rows vertically at a 41 px pitch. Four rows give (540
                // - 164) / 2 = 188.
                rowY = (540 - rowCount * rowPitch) / 2;
                drawAnimFrame(37, 4, tickCounter, 180, 163);
            } else
            if(!inMenuMode && getStateField(screenIndex + 1, 4) == 3)
            {
                rowPitch = 45;
                rowCount = getStateField(screenIndex, 5);
                // This centres rowCount rows at a 45 px pitch in a 200 px band starting at y=186.
                // With rowCount=3 and fontHeight=20, the rows take 110 px and the first row starts
                // at 231.
                rowY = 186 + (200 - rowCount * fontHeight - (rowCount - 1) * (45 - fontHeight)) / 2;
                drawText(getString(228), 0, 170, 360, 1, false, 2);
                drawAnimFrame(37, 7, 0L, 180, 215);
            }
            if(screenIndex == 3)
            {
                int frame = 6;
                // On the title menu (screen 3) the banner frame steps down once if nodeFlags[11]
                // is 0 and once more if the message box is not ready.
                if(nodeFlags[11] == 0)
                    frame--;
                if(!MessageBox.isReady())
                    frame--;
                drawAnimFrame(37, frame, tickCounter, 180, rowY);
            }
            rowCount = getStateField(screenIndex, 5);
            for(int row = 0; row < rowCount; row++)
            {
                int entryRow;
                int entryType;
                int entryKind;
                entryType = getStateField(entryRow = screenIndex + 1 + row, 0);
                entryKind = getStateField(entryRow, 4);
                highlight = 0;
                // Entry type 0 is hidden while nodeFlags[11] is 0, and type 10 is never drawn.
                // Labels are string entryType + 224.
                if(entryType + 8 == 8 && nodeFlags[11] == 0)
                    continue;
                if(entryType + 8 == 18)
                    continue;
                String label = getString((entryType + 216) + 8);
                if(entryType == 9)
                    label = getString(1063);
                int choice;
                // When the message box reports a choice, entry type 2 shows one of two other
                // labels.
                if((choice = MessageBox.pollChoice()) != -1 && entryType + 8 == 10)
                    if(choice == 1)
                        label = getString((entryType + 216 + 24 - 10) + 8);
                    else
                    if(choice == 2)
                        label = getString((entryType + 216 + 25 - 10) + 8);
                // Option entries (kind 3) add their value to the label: type 9 shows toggleOption
                // with a scrolling hint when selected, and type 8 shows whether volume is 0.
                if(entryKind == 3)
                    if(entryType + 8 == 17)
                    {
                        label = label + " : " + getString(toggleOption != 0 ? 1065 : 1064);
                        if(cursorIndex == row)
                        {
                            String hint = getString(toggleOption != 0 ? 1067 : 1066);
                            // scrolling hint text restarts from the right edge once it has left the screen
                            if(drawText(hint, menuScrollX, 502, 65535, 4, false, 0) >= 0)
                                menuScrollX -= 2;
                            else
                                menuScrollX = 360;
                        }
                    } else
                    if(entryType + 8 == 16)
                    {
                        String volumeText;
                        if(volume == 0)
                            volumeText = getString(1217);
                        else
                            volumeText = getString(1216);
                        label = label + ": " + volumeText;
                    }
                if(entryType + 8 == 10 && !MessageBox.isReady())
                    continue;
                if(cursorIndex == row)
                {
                    // The selected label blinks between two styles every 5 ticks.
                    highlight = tickCounter % 10L < 5L ? 1 : 0;
                    cursorY = rowY + fontHeight / 2 - 1;
                }
                drawAnimFrame(37, cursorIndex != row ? 2 : 3, tickCounter, 180, rowY + fontHeight / 2 - 1);
                if(entryKind == 3 || entryKind == 2)
                {
                    spriteSheets[20].measureText(label);
                    if(Sprite.textWidth < 160)
                        drawText(label, 0, rowY, 360, 1, false, highlight);
                    else
                    if(cursorIndex != row)
                    {
                        String shortLabel;
                        int length;
                        // Long labels on rows that are not selected are cut to 15 characters plus
                        // "...".
                        if((length = label.length()) < 15)
                            shortLabel = label.substring(0, length);
                        else
                            shortLabel = label.substring(0, 15) + "...";
                        drawText(shortLabel, 0, rowY, 360, 1, false, highlight);
                    } else
                    {
                        // selected long entry sways back and forth inside a clipped box
                        screenGraphics.setClip(110, rowY - 4, 160, 20);
                        // The sway amplitude is the overflow beyond 160 px, at least 10, so the
                        // text swings between -swayRange and +swayRange.
                        int swayRange = Sprite.textWidth - 160;
                        if(swayRange < 10)
                            swayRange = 10;
                        if((swayOffset += swayDirection) >= swayRange)
                            swayDirection = -1;
                        else
                        if(swayOffset <= -swayRange)
                            swayDirection = 1;
                        drawText(label, swayOffset, rowY, 360, 1, false, highlight);
                        screenGraphics.setClip(0, 0, 360, 540);
                    }
                } else
                {
                    drawText(label, 0, rowY, 360, 1, false, highlight);
                }
                if(cursorIndex == row)
                    drawAnimFrame(37, 1, tickCounter, 180, rowY + fontHeight / 2 - 1);
                if(entryType + 8 == 10)
                {
                    if(!MessageBox.isReady())
                        continue;
                    if(progressData[177] == 1)
                        drawAnimFrame(37, 15, tickCounter, 247, rowY);
                }
                int boxWidth = spriteSheets[37].getFrameWidth(cursorIndex != row ? 2 : 3, 0);
                int boxHeight = spriteSheets[37].getFrameHeight(cursorIndex != row ? 2 : 3, 0);
                int boxX = (360 - boxWidth) / 2;
                int boxY = rowY + fontHeight / 2 - 1 - boxHeight / 2;
                if(isTouchedIn(boxX, boxY, boxWidth, boxHeight))
                    cursorIndex = row;
                // A tap is latched and sent as KEY_NUM5 only once the cursor is drawn on the
                // tapped row.
                if(isReleasedIn(boxX, boxY, boxWidth, boxHeight) || actionLatched)
                {
                    actionLatched = true;
                    if(cursorY == shownCursorY)
                    {
                        instance.keyPressed(KEY_NUM5);
                        instance.keyReleased(KEY_NUM5);
                        actionLatched = false;
                    }
                }
                rowY += rowPitch;
            }

            shownCursorY = cursorY;
            drawAnimFrame(37, 0, tickCounter, 0, shownCursorY);
            drawCommandBar(false, 255, 255);
        }
        if(transitionPhase == 0)
        {
            // The title screen moves on at any key or tap, and the rest of the method is skipped
            // for this frame.
            if(keysPressed != 0 || isReleasedIn(0, 0, 360, 540))
                transitionPhase = 1;
            return;
        }
        int rowCount = getStateField(screenIndex, 5);
        int tableRow;
        int entryKind = getStateField(tableRow = screenIndex + cursorIndex + 1, 4);
        if(inputEnabled)
        {
            if(isInputHeld(65538))
            {
                // Adding rowCount before the modulo keeps the index in 0..rowCount-1. rowCount must
                // be non-zero.
                cursorIndex = (cursorIndex + 1 + rowCount) % rowCount;
                // Moving the cursor skips at most one hidden entry: type 0 while nodeFlags[11] is
                // 0, type 10, or type 2 while the message box is not ready.
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 8 && nodeFlags[11] == 0)
                    cursorIndex = (cursorIndex + 1 + rowCount) % rowCount;
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 18)
                    cursorIndex = (cursorIndex + 1 + rowCount) % rowCount;
                if(!MessageBox.isReady() && getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 10)
                    cursorIndex = (cursorIndex + 1 + rowCount) % rowCount;
                menuScrollX = 360;
            }
            if(isInputHeld(1025))
            {
                cursorIndex = (cursorIndex - 1 + rowCount) % rowCount;
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 8 && nodeFlags[11] == 0)
                    cursorIndex = (cursorIndex - 1 + rowCount) % rowCount;
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 18)
                    cursorIndex = (cursorIndex - 1 + rowCount) % rowCount;
                if(!MessageBox.isReady() && getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 10)
                    cursorIndex = (cursorIndex - 1 + rowCount) % rowCount;
                menuScrollX = 360;
            }
            if(isInputHeld(8208))
            {
                // Confirm and back are kept in pendingAction and acted on below, after the cursor
                // handling for this frame.
                pendingAction = 2105360;
                menuScrollX = 360;
            }
            if(isInputHeld(1048576))
            {
                pendingAction = 1048576;
                menuScrollX = 360;
            }
        }
        if(pendingAction == 2105360)
        {
            pendingAction = 0;
            switch(entryKind)
            {
            // A submenu header stores where it was opened from (column 3) and which row was chosen
            // (column 4) before it is entered.
            case 1:
                setStateField(tableRow = getStateField(tableRow, 5), 3, screenIndex);
                setStateField(tableRow, 4, cursorIndex);
                enterScreen(tableRow, 0);
                handleSelect(false);
                break;

            case 2:
                // Column 5 picks the action: 0 in-game quit prompt, 1 new game, 2 title quit
                // prompt, 3 about, 4 help, 5 high scores, 6 message box, 7 level map.
                switch(getStateField(tableRow, 5))
                {
                case 0:
                    screenState = 7;
                    cursorIndex = 1;
                    screenPhase = 1;
                    break;

                case 1:
                    screenState = 16;
                    showAltMenu = false;
                    difficulty = 1;
                    if(nodeFlags[11] != 0)
                        screenPhase = 0;
                    else
                        screenPhase = 1;
                    menuFlag = false;
                    difficulty = 1;
                    handleSelect(false);
                    break;

                case 2:
                    screenState = 7;
                    cursorIndex = 1;
                    screenPhase = 0;
                    break;

                case 3:
                    screenState = 12;
                    break;

                case 4:
                    screenState = 13;
                    screenPhase = 0;
                    break;

                case 5:
                    screenState = 14;
                    screenPhase = -140;
                    break;

                case 6:
                    backgroundSheet = null;
                    soundPlayer.stop();
                    MessageBox.show(getString(1056), 0);
                    screenState = 15;
                    progressData[177] = 0;
                    syncRecordStore(true);
                    break;

                case 7:
                    screenState = 16;
                    screenPhase = 6;
                    tickerY = 486;
                    showAltMenu = true;
                    break;
                }
                handleSelect(true);
                break;

            case 3:
                // cycle the option value stored in column 6 of the entry
                int value = getStateField(tableRow, 6);
                int valueCount = getStateField(getStateField(tableRow, 5), 5);
                // Column 5 of an option entry points at a row whose column 5 gives the number of
                // values. With 2 values, 1 wraps to 0.
                setStateField(tableRow, 6, (value + 1 + valueCount) % valueCount);
                handleSelect(true);
                resetScrollPhase();
                break;
            }
        }
        if(pendingAction == 1048576)
        {
            pendingAction = 0;
            handleSelect(false);
            // A positive parent in column 3 is entered on back. On the top menu, back only runs
            // handleSelect.
            if((tableRow = stateTable[screenIndex * 7 + 3]) > 0)
                enterScreen(tableRow, 0);
        }
    }

    /**
     * Switches to menu screen screen with the cursor on row 0. Screen 3 is the title menu: the
     * chosen item's sprite is freed and the cursor starts on row 1 while nodeFlags[11] is 0.
     * Screen 16 is the in-game menu.
     */
    private static void enterScreen(int screen, int j)
    {
        screenIndex = screen;
        cursorIndex = 0;
        if(screen == 3)
        {
            unloadSprite(menuIcons[selectedIndex]);
            inMenuMode = false;
            cursorIndex = nodeFlags[11] != 0 ? 0 : 1;
        } else
        if(screen == 16)
            inMenuMode = true;
        shownCursorY = 0;
    }

    // each entry of the state table spans 7 bytes
    private static void setStateField(int row, int column, int value)
    {
        stateTable[row * 7 + column] = (byte)value;
    }

    private static int getStateField(int row, int column)
    {
        // Fields are read as 0..255, and setStateField stores only the low byte of the value.
        return stateTable[row * 7 + column] & 0xff;
    }

    /**
     * Mode 0 draws the menu background, or the map back buffer if there is no background, plus the
     * bottom bar. Mode 1 draws top and bottom bars, with a title in the in-game menus.
     */
    private static void drawOverlay(int mode)
    {
        clipTo(screenGraphics, 0, 0, 360, 540);
        if(mode == 0 && transitionPhase != 0)
            if(backgroundSheet != null)
            {
                // The map-style background is used on the map and item screens and during loading,
                // except on the tally screen.
                boolean useLayer3 = screenPhase == 6 || screenPhase == 5 || screenPhase == 3 || screenState == 4;
                if(screenState != 8 && useLayer3)
                    backgroundSheet.drawLayer(screenGraphics, 3, 0, 0, 0, 0, 0, 0);
                else
                    backgroundSheet.drawLayer(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
            } else
            if(backBuffer != null)
            {
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
            }
        if(mode == 0)
        {
            fillBox(0, -1, 0, 519, 360, 21);
            return;
        }
        fillBox(0, -1, 0, 0, 360, 25);
        fillBox(0, -1, 0, 519, 360, 21);
        if(inMenuMode)
        {
            if(screenState == 12)
            {
                drawText(getString(1227), 0, (25 - fontHeight) / 2, 360, 1, false, 2);
                return;
            }
            if(screenIndex == 12)
            {
                drawText(getString(1228), 0, (25 - fontHeight) / 2, 360, 1, false, 2);
                return;
            }
            if(screenState == 3)
                drawText(getString(1031), 0, (25 - fontHeight) / 2, 360, 1, false, 2);
        }
    }

    private static void resetScrollPhase()
    {
        swayOffset = 0;
        swayDirection = 1;
    }

    /**
     * Sign-preserving damping of a delta. Magnitudes above 40 become 20, 20..40 become 14, 7..19
     * become magnitude*40/100+1, and 2..6 become 1.
     */
    private static int scaleDelta(int delta)
    {
        int sign;
        if(delta > 0)
            sign = 1;
        else
        if(delta == 0)
            sign = 0;
        else
            sign = -1;
        int magnitude;
        if((magnitude = delta * sign) > 40)
            magnitude = 20;
        else
        if(magnitude >= 20)
            magnitude = 14;
        else
        if(magnitude >= 7)
            magnitude = magnitude * 40 / 100 + 1;
        else
        if(magnitude > 1)
            magnitude = 1;
        return magnitude * sign;
    }

    /**
     * Draws the soft key bars. 255 hides a key and 100 shows the text of string 1013 on the right
     * key. With useDefaults false the icons come from the selected menu entry, where types 2 and 3
     * become icon 12 and the left key is always hidden.
     */
    private static void drawCommandBar(boolean useDefaults, int rightButtonIcon, int leftButtonIcon)
    {
        spriteSheets[20].setAlpha(1);
        int state;
        if(!useDefaults)
        {
            rightButtonIcon = getStateField(screenIndex + 1 + cursorIndex, 2);
            leftButtonIcon = getStateField(screenIndex + 1 + cursorIndex, 3);
            if(rightButtonIcon == 2)
                rightButtonIcon = 12;
            if(rightButtonIcon == 3)
                rightButtonIcon = 12;
            if(leftButtonIcon != 0xff)
                leftButtonIcon = 0xff;
        }
        if(rightButtonIcon != 0xff)
            if(rightButtonIcon == 100)
            {
                state = 1;
                spriteSheets[20].measureText(getString(1013));
                rightButtonWidth = Sprite.textWidth;
                if(rightButtonWidth < 34)
                    rightButtonWidth = 34;
                if(isTouchedIn((360 - rightButtonWidth) - 10, 518, rightButtonWidth + 10, 21))
                {
                    state = 3;
                }
                drawSoftKeyBar((360 - rightButtonWidth) - 5, rightButtonWidth);
                // The text key's width follows the text but is at least 34 px, and run() uses
                // rightButtonWidth for the tap area.
                drawText(getString(1013), (360 - rightButtonWidth) - 5, 525, rightButtonWidth, 1, false, state);
            } else
            {
                state = 0;
                rightButtonWidth = 34;
                if(isTouchedIn((360 - rightButtonWidth) - 10, 518, rightButtonWidth + 10, 21))
                    state = 1;
                drawSoftKeyBar((360 - rightButtonWidth) - 5, rightButtonWidth);
                spriteSheets[14].drawLayer(screenGraphics, rightButtonIcon, state, (360 - rightButtonWidth / 2) - 8 - 5, 521, 0, 0, 0);
            }
        if(leftButtonIcon != 0xff)
        {
            state = 0;
            leftButtonWidth = 34;
            if(isTouchedIn(0, 518, leftButtonWidth + 10 + 20, 21))
                state = 1;
            drawSoftKeyBar(5, leftButtonWidth);
            spriteSheets[14].drawLayer(screenGraphics, leftButtonIcon, state, 14, 521, 0, 0, 0);
        }
        spriteSheets[20].setAlpha(0);
    }


    /**
     * Applies a menu choice by table row. Row 5 resets the level to 0, 13 toggles volume and
     * saves, 14 flips toggleOption and saves, and 17 resumes play. With select false it only
     * resumes play when leaving the in-game menu.
     */
    private static void handleSelect(boolean select)
    {
        int entryRow;
        entryRow = screenIndex + 1 + cursorIndex;
        if(select)
        {
            switch(entryRow)
            {
            case 5:
                currentLevel = 0;
                return;

            case 13:
                if(volume == 0)
                    volume = SoundPlayer.defaultVolume;
                else
                    volume = 0;
                soundPlayer.stop();
                playEffect(19);
                syncRecordStore(true);
                break;

            case 14:
                toggleOption = 1 - toggleOption;
                syncRecordStore(true);
                return;

            case 17:
                screenState = 5;
                inMenuMode = false;
                if(fullRedraw && resumeMusic >= 0)
                {
                    SoundPlayer.play(resumeMusic);
                    resumeMusic = -1;
                }
                return;

            case 21:
                return;
            }
            return;
        }
        if(screenIndex == 16)
        {
            screenState = 5;
            if(resumeMusic >= 0)
            {
                SoundPlayer.play(resumeMusic);
                resumeMusic = -1;
            }
            inMenuMode = false;
        }
    }

    /**
     * True when any flag in mask was pressed during this tick. Held keys do not count.
     */
    public static boolean isInputHeld(int mask)
    {
        if((keysPressed & mask) != 0)
            return true;
        return false;
    }

    /**
     * Redraws the intro text image at y 76 with the given alpha. For example, 128 gives 50
     * percent, so the alpha byte is 127.
     */
    private static void drawFadedImage(int alpha)
    {
        int[] pixels = pixelBuffer;
        int alpha100 = (alpha * 100) / 256;
        int alpha255 = (alpha100 * 255) / 100;
        int len = pixels.length;
        // keep the transparent key colours untouched, apply the alpha to the rest
        for(int k = 0; k < len; k++)
        {
            pixels[k] &= 0xffffff;
            // Clearing the top byte first means each call sets the alpha fresh. The two key
            // colours stay fully transparent.
            if(pixels[k] != 16711935 && pixels[k] != 16253176)
                pixels[k] |= alpha255 << 24;
        }

        screenGraphics.drawRGB(pixelBuffer, 0, 360, 0, 76, 360, 224, true);
    }

    /**
     * Plays the intro text sequence. Phase 0 renders the first text, 1, 4 and 7 fade in, 2 and 5
     * hold for 220 ticks, 3 and 6 fade out and render the next text, and 8 holds 30 ticks and
     * builds the scroll text. Phase 9 scrolls it and 10 waits for confirm, then opens the message
     * box.
     */
    private static void updateIntro()
    {
        switch(screenPhase)
        {
        case 1:
        case 4:
        case 7:
            break;

        case 0:
            if(backgroundSheet.imageCache[1] != null)
            {
                for(int i = 0; i < backgroundSheet.imageCache[1].length; i++)
                    backgroundSheet.imageCache[1][i] = null;

                backgroundSheet.imageCache[1] = null;
            }
            if(backBuffer == null)
                backBuffer = Image.createImage(360, 224);
            // screenGraphics is pointed at the off-screen image so drawText renders into it, and
            // it is restored right after the pixels are copied out.
            bufferImageGraphics = screenGraphics;
            screenGraphics = backBuffer.getGraphics();
            screenGraphics.setColor(16711935);
            screenGraphics.fillRect(0, 0, 360, 224);
            drawText(getString(1000), 0, 5, 360, 1, false, 1);
            pixelBuffer = new int[360 * 224];
            backBuffer.getRGB(pixelBuffer, 0, 360, 0, 0, 360, 224);
            screenGraphics = bufferImageGraphics;
            screenPhase++;
            fadeLevel = 0;
            introTicks = 0;
            skipRequested = false;
            break;

        case 2:
        case 5:
        case 8:
            introTicks++;
            if(isInputHeld(1048576))
                skipRequested = true;
            // Key code 7 skips: holds end at once and fades jump to their end.
            if(skipRequested)
                introTicks = 99999;
            if(screenPhase != 2 && screenPhase != 5)
            {
                if(introTicks >= 30)
                {
                    introTicks = 0;
                    screenPhase++;
                    scrollText = null;
                    scrollText = getString(1001) + "^^^^^^^^";
                    for(int i = 0; i < 6; i++)
                    {
                        scrollText = scrollText + getString(i + 1148);
                        scrollText = scrollText + "^";
                    }

                    if(MessageBox.isReady())
                    {
                        scrollText = scrollText + "^";
                        scrollText = scrollText + getString(1042);
                    } else
                    {
                        scrollText = scrollText + "^^^";
                    }
                    helpTextHeight = spriteSheets[20].measureHeight(scrollText, 360);
                }
            } else
            if(introTicks >= 220)
            {
                introTicks = 0;
                screenPhase++;
            }
            if(backgroundSheet != null)
                backgroundSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            drawFadedImage(fadeLevel);
            drawCommandBar(true, 100, 255);
            return;

        case 3:
        case 6:
            if(backgroundSheet != null)
                backgroundSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            drawFadedImage(fadeLevel);
            fadeLevel -= 6;
            if(isInputHeld(1048576))
                skipRequested = true;
            if(skipRequested)
            {
                fadeLevel = -1;
                skipRequested = false;
            }
            if(fadeLevel < 0)
            {
                bufferImageGraphics = screenGraphics;
                screenGraphics = backBuffer.getGraphics();
                screenGraphics.setColor(16711935);
                screenGraphics.fillRect(0, 0, 360, 224);
                if(screenPhase == 3)
                    drawText(getString(1071), 0, 55, 360, 1, false, 1);
                else
                    drawText(getString(1001), 0, 55, 360, 1, false, 1);
                pixelBuffer = new int[360 * 224];
                backBuffer.getRGB(pixelBuffer, 0, 360, 0, 0, 360, 224);
                screenGraphics = bufferImageGraphics;
                fadeLevel = 0;
                introTicks = 0;
                screenPhase++;
            }
            drawCommandBar(true, 100, 255);
            return;

        case 10:
            if(!MessageBox.isReady())
            {
                screenPhase = 0;
                scrollText = null;
                screenState = 3;
                backgroundSheet = null;
                loadCoreSprites();
                enterScreen(3, 0);
                playEffect(18);
                return;
            }
            if(backgroundSheet != null)
                backgroundSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            screenGraphics.setClip(0, 76, 360, 224);
            drawText(scrollText, 0, textY, 360, 1, false, 1);
            screenGraphics.setClip(0, 0, 360, 540);
            introTicks++;
            if(introTicks > 5)
                introTicks = 0;
            else
            if(introTicks >= 2)
                drawText(getString(1061), 0, 226, 360, 1, false, 1);
            if(isInputHeld(8208) || isReleasedIn(0, 0, 360, 540))
            {
                scrollText = null;
                screenPhase = 0;
                backgroundSheet = null;
                soundPlayer.stop();
                MessageBox.show(getString(1056), 0);
                screenState = 15;
            }
            return;

        case 9:
            screenGraphics.setClip(0, 0, 360, 540);
            if(backgroundSheet != null)
                backgroundSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            screenGraphics.setClip(0, 76, 360, 224);
            drawText(scrollText, 0, 131 - introTicks, 360, 1, false, 1);
            introTicks += 2;
            if(introTicks > helpTextHeight)
            {
                introTicks -= 2;
                textY = 131 - introTicks;
                backBuffer = null;
                bufferImageGraphics = null;
                pixelBuffer = null;
                introTicks = 0;
                screenPhase++;
                screenGraphics.setClip(0, 0, 360, 540);
                return;
            }
            return;

        default:
            return;
        }
        // fade the prepared text image in
        if(backgroundSheet != null)
            backgroundSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        drawFadedImage(fadeLevel);
        fadeLevel += 6;
        if(isInputHeld(1048576))
        {
            fadeLevel = 256;
            skipRequested = true;
        }
        if(fadeLevel > 255)
        {
            fadeLevel = 255;
            introTicks = 0;
            screenPhase++;
        }
        drawCommandBar(true, 100, 255);
    }

	/**
	 * All text goes through sprite sheet 20. The int it returns is used elsewhere: a negative
	 * value means the text has scrolled away, and the high 16 bits are compared with a y position.
	 */
	public static int drawText(String text, int x, int y, int width, int anchor, boolean wrap, int style) {
		return spriteSheets[20].drawString(text, x, y, width, anchor, wrap, style);
	}

    /**
     * True when the low four flag bits of the cell at an 8.8 position are non-zero. The shift by
     * 12 divides the fixed-point value by 4096, and points outside the map are never solid.
     */
    public static boolean isSolidAt(int x, int y) {
        int tileX = x >> 8 >> 4;
        int tileY = y >> 8 >> 4;
        byte solid = 0;
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
            solid = (byte) (mapCells[(tileY * mapWidth + tileX) * 3] & 0xf);
        if (solid == 0)
            return false;
        return true;
    }

    /**
     * Runs name entry: draws the six-letter field with a blinking cursor, takes letters from the
     * on-screen keyboard, and acts on lastPressed. Flag 8 (key code 4) moves right past a filled
     * letter, key code 7 deletes, and key code 6 saves the entry, once at least one letter exists.
     */
    private static void updateNameEntry() {
        if (initials[0] != 0)
            drawCommandBar(true, 13, 11);
        else
            drawCommandBar(true, 0xff, 0xff);
        // Draws the box behind the entered initials
        fillBox(0x51413D, -1, 142, 200, 76, 15);
        for (int i = 0; i < 6; i++) {
            nameDisplay[i] = initials[i] != 0 ? initials[i] : ' ';
            int textWidth;
            if ((textWidth = spriteSheets[20].charWidth(initials[i] != 0 ? initials[i] : ' ')) > 12)
                drawText(String.valueOf(nameDisplay[i]), 144 + i * 12 - (textWidth - 12) / 2, 202, textWidth, 1, false, 1);
            else
                drawText(String.valueOf(nameDisplay[i]), 144 + i * 12, 202, 12, 1, false, 1);
            if (i != initialsCursor || tickCounter % 12L < 6L)
                continue;
            drawText("-", 144 + i * 12, 209, 12, 1, false, 1);
        }

        if (lastPressed != 0) {
            if ((lastPressed & 8) != 0) {
                if (initials[initialsCursor] != 0 && ++initialsCursor > 5)
                    initialsCursor = 5;
            } else if ((lastPressed & 0x100000) != 0) {
                if (initials[initialsCursor] == 0 && initialsCursor > 0)
                    initialsCursor--;
                initials[initialsCursor] = 0;
                if (initialsCursor < 0)
                    initialsCursor = 0;
            } else if ((lastPressed & 0x200000) != 0) {
                if (initials[0] == 0)
                    return;
                for (int i = 0; i < 6; i++)
                    nodeFlags[i + 14] = (byte) initials[i];

                insertHighScore(true);
                syncRecordStore(true);
                hasChanged = false;
                keysPressed = 0;
                resetInput();
            }
            lastPressed = 0;
        }

		//Draws the keyboard...
        int keyY = 126;
        // Three rows of nine keys give letters from 'A'. The last cell of the third row is
        // skipped, which leaves exactly the 26 letters A..Z.
        for (int i = 0; i < 3; i++) {
            int keyX = 63;
            for (int j = 0; j < 9; j++) {
                if (i == 2 && j == 8)
                    continue;
                int textStyle = 1;
                int keyColor = 0;
                char ch = (char) (65 + (i * 9 + j));
                if (isTouchedIn(keyX + 1, keyY + 1, 24, 20)) {
                    keyColor = 0xffff;
                    textStyle = 2;
                }
                if (isReleasedIn(keyX + 1, keyY + 1, 24, 20)) {
                    initials[initialsCursor] = ch;
                    if (++initialsCursor > 5)
                        initialsCursor = 5;
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(keyX, keyY, 26, 22);
                screenGraphics.setColor(keyColor);
                screenGraphics.fillRect(keyX + 1, keyY + 1, 25, 21);
                drawText(String.valueOf(ch), keyX + 8, keyY + 6, 26, 4, false, textStyle);
                keyX += 26;
            }

            keyY += 22;
        }

    }

    /**
     * Reads up to six bytes as characters, stopping at the first zero byte.
     */
    private static String readName(byte buf[], int index) {
        char name[] = new char[6];
        int length;
        for (length = 0; length < 6 && buf[index + length] != 0; length++)
            name[length] = (char) buf[index + length];

        return String.valueOf(name, 0, length);
    }

    /**
     * Marks the current level done and unlocks the next level's byte with flag 0x20, starting the
     * map flash. It returns true once all nine levels are done.
     */
    static boolean completeCell()
    {
        int row = cellRows[currentLevel];
        int col = cellCols[currentLevel];
        nodeFlags[row] = (byte)(nodeFlags[row] | 1 << col);
        boolean unlockNext = false;
        if(currentLevel == 0)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 1)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 2)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 3)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 4)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 5)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 6)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 7)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        else
        if(currentLevel == 8)
            unlockNext = (nodeFlags[row] & 0xffff & 1) == 1;
        if(unlockNext)
        {
            nodeFlags[row + 1] = (byte)(nodeFlags[row + 1] | 0x20);
            flashTimer = 12;
        }
        return allCellsDone();
    }

    /**
     * True only when the done bit of all nine levels is set.
     */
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

    /**
     * Starts a fresh save with only level 0 unlocked, difficulty 1, item 0 and no lives. Best
     * scores and initials become zero because the array is new.
     */
    private static void resetSaveData() {
        nodeFlags = new byte[56];
        nodeFlags[0] = 32;
        nodeFlags[9] = 1;
        nodeFlags[10] = 0;
        nodeFlags[11] = 0;
        nodeFlags[13] = 0;
        selectedIndex = 0;
        lives = 0;
        difficulty = 1;
    }

    /**
     * Moves the save block, high scores and last item lock between their fields and progressData
     * in one direction, depending on load.
     */
    private static void copySaveData(boolean load) {
        if (load)
            System.arraycopy(progressData, 0, nodeFlags, 0, 56);
        else
            System.arraycopy(nodeFlags, 0, progressData, 0, 56);
        if (load)
            System.arraycopy(progressData, 56, highScores, 0, 120);
        else
            System.arraycopy(highScores, 0, progressData, 56, 120);
        if (load)
            lastItemLocked = progressData[176] == 1;
        else if (lastItemLocked)
            progressData[176] = 1;
        else
            progressData[176] = 0;
    }

    /**
     * Opens the record store and creates a default record 1 on first run. Then it either writes
     * the current state into record 1 or reads it back and restores level, item, stock, lives,
     * difficulty and options. Failures are printed, the store is closed and a 1 px black dot is
     * drawn.
     */
    static void syncRecordStore(boolean save) {
        try {
            if ((recordStore = RecordStore.openRecordStore("/hawx", true)).getNumRecords() < 1) {
                recordStore.addRecord(null, 0, 0);
                recordIndex = 0;
                while (recordIndex < 3) {
                    resetSaveData();
                    for (int i = 0; i < nodeFlags.length; i++)
                        progressData[recordIndex * nodeFlags.length + i] = nodeFlags[i];

                    recordIndex++;
                }
                recordIndex = 0;
                // default high score table
				char names[][] = {};
				int scores[] = {};
                for (int i = 0; i < names.length; i++) {
                    progressData[56 + i * 12] = 1;
                    progressData[56 + i * 12 + 1] = (byte) (Math.abs(random.nextInt()) % 3);
					byte nameBytes[] = new byte[6];
                    for (int j = 0; j < 6; j++)
                        nameBytes[j] = (byte) names[i][j];

                    System.arraycopy(nameBytes, 0, progressData, 56 + i * 12 + 2, 6);
                    writeInt(progressData, 56 + i * 12 + 2 + 6, scores[i]);
                }
                // the rows the tables do not fill are unused, not the save-slot copies above
                for (int i = names.length; i < 10; i++)
                    progressData[56 + i * 12] = 0;

                progressData[176] = 1;
                progressData[177] = 1;
                progressData[178] = 1;
                progressData[179] = 0;
                progressData[180] = 0;
                progressData[183] = 1;
                progressData[181] = (byte) SoundPlayer.defaultVolume;
                progressData[182] = 0;
                recordStore.setRecord(1, progressData, 0, progressData.length);
            }
            // The live fields are copied into the save block first, so the record always matches
            // the current state.
            if (save) {
                nodeFlags[12] = (byte) stock;
                nodeFlags[13] = (byte) GameEntity.stage;
                nodeFlags[10] = (byte) selectedIndex;
                nodeFlags[11] = (byte) lives;
                nodeFlags[9] = (byte) difficulty;
                progressData[180] = (byte) toggleOption;
                progressData[183] = (byte) (hasMusic ? 1 : 0);
                progressData[181] = (byte) volume;
                progressData[182] = (byte) (hasStarted ? 1 : 0);
                copySaveData(false);
                recordStore.setRecord(1, progressData, 0, progressData.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, progressData, 0);
                copySaveData(true);
                // A save with every level done starts over.
                if (allCellsDone())
                    resetSaveData();
                int i;
                // currentLevel becomes the first level not yet done, or 9 when none is left after
                // the reset check.
                for (i = 0; i < 9; i++) {
                    int row = cellRows[i];
                    int col = cellCols[i];
                    if ((nodeFlags[row] & 1 << col) == 0)
                        break;
                }

                currentLevel = i;
                selectedIndex = nodeFlags[10];
                stock = nodeFlags[12];
                lives = nodeFlags[11];
                difficulty = nodeFlags[9];
                GameEntity.stage = nodeFlags[13];
                toggleOption = progressData[180];
                hasMusic = progressData[183] == 1;
                hasStarted = progressData[182] == 1;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 1, 1);
        }
    }

    /**
     * Plays sound sfxId unless volume is 0 or the id is negative.
     */
    public static void playEffect(int sfxId) {
        if (volume == 0 || sfxId < 0)
            return;
        SoundPlayer.play(sfxId);
    }

    private static void stopSound() {
        soundPlayer.stop();
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    /**
     * Counts value up in steps of value / min, scaled by percent and capped at value. A value of 0
     * stays 0, and min is lowered to value when value is smaller, which also keeps the division
     * off 0.
     */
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

    /**
     * Closes any open stream and opens fileName through the unpacker. Errors are printed, and
     * dataStream then stays null from closeFile.
     */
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

    /**
     * Signed big-endian 16-bit read, so 0xFF, 0xFE gives -2.
     */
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


    /**
     * Returns a value from min to max inclusive. For 3..5, n % 3 adds 0..2.
     */
    public static final int randomRange( final int min, final int max ) {
        if ( max == min ) return max;
        int n = randomGen.nextInt();
        if ( n < 0 ) n = -n;
        return min + n % ( max - min + 1 );
    }

    /**
     * Blends a colour over a rectangle by building one translucent row image w px wide and drawing
     * it h times. alphaPercent 50 gives an alpha of 127.
     */
    private static void fillAlphaRect(Graphics gfx, int x, int y, int w, int h, int color, int alphaPercent) {
        int alpha = alphaPercent * 255 / 100;
        int b = color & 0xff;
        int g = (color >> 8) & 0xff;
        int r = (color >> 16) & 0xff;
        if (rowBuffer == null || rowBuffer.length < w)
            rowBuffer = new int[w];
        int point = 0;
        final int lastPoint = rowBuffer.length;
        int argb = (alpha << 24) + (r << 16) + (g << 8) + b;
        while (point < lastPoint) {
            if (rowBuffer[point] != argb) {
                rowBuffer[point] = argb;
                point++;
            } else {
                break;
            }
        }
        // The row image is rebuilt on every call from the first w entries of the buffer.
        rowImage = Image.createRGBImage(rowBuffer, w, 1, true);
        for (int i = 0; i < h; i++) {
            gfx.drawRegion(rowImage, 0, 0, w, 1, 0, x, y + i, 0);
        }
    }

    /**
     * Starts a 60-frame blur transition unless one is running or the value is below 2. The image
     * and pixel buffers are created once and reused, and the first snapshot is taken at once.
     */
    public static void startTransition(int transition) {
        if (fading || transition < 2) return;
        if (fadeImage == null) {
            fadeImage = Image.createImage(360, 540);
            transitionPixels = new int[360 * fadeHeight];
            blurBuffer = new int[360 * fadeHeight];
            fadeGraphics = fadeImage.getGraphics();
        }

        fadeOffset = 0;
        transitionLength = 60;
        transitionFrame = 0;
        captureSnapshot();
        transitionSwapped = true;
        allowTransition = false;
    }

    /**
     * Draws the current scene off screen into fadeImage and copies the 460 px band between the
     * bars into transitionPixels. fading is cleared while drawing so drawGameScreen takes its
     * normal path, and dynamic actors with a non-zero low half of spawnArg are marked dirty first.
     */
    private static void captureSnapshot() {
        for (int i = actorCount; i < actors.length; i++)
            if ((actors[i].spawnArg & 0xffff) != 0)
                actors[i].dirty = true;

        fading = false;
        bufferGraphics = screenGraphics;
        screenGraphics = fadeGraphics;
        drawGameScreen(false);
        fadeImage.getRGB(transitionPixels, 0, 360, 0, transitionTop, 360, fadeHeight);
        screenGraphics = bufferGraphics;
        fading = true;
    }

    // Horizontal box blur; the result is written transposed, one source row per destination column.
    private static void boxBlur(int[] src, int[] dest, int width, int height, int rows, int radius) {
        int maxIndex = width - 1;
        int windowSize = radius * 2 + 1;
        if (blurLookupRadius != radius) {
            // The table maps a channel sum to its average over the window. It is rebuilt only when
            // the radius changes.
            for (int i = 0; i < windowSize * 256; i++) blurLookup[i] = (byte) (i / windowSize);
            blurLookupRadius = radius;
        }
        int rowOffset = 0;
        for (int row = 0; row < rows; row++, rowOffset += width) {
            int out = row;
            int r = 0, g = 0, b = 0, a = 0;
            for (int i = -radius; i <= radius; i++) {
                // The window starts centred on pixel 0, with positions past either end clamped to
                // the edge pixel.
                int pixel = src[rowOffset + (i < 0 ? 0 : (i > maxIndex ? maxIndex : i))];
                a += pixel >>> 24;
                r += pixel>>16 & 0xff;
                g += pixel>>8 & 0xff;
                b += pixel& 0xff;
            }
            for (int col = 0; col < width; col++) {
                dest[out] = (blurLookup[a] & 0xff)<<24 | (blurLookup[r] & 0xff)<<16 | (blurLookup[g] & 0xff)<<8 | (blurLookup[b] & 0xff);
                int addIndex = col + radius + 1;
                if (addIndex > maxIndex)
                    addIndex = maxIndex;
                int dropIndex = col - radius;
                if (dropIndex < 0)
                    dropIndex = 0;
                int added = src[rowOffset+addIndex];
                int dropped = src[rowOffset+dropIndex];
                a += (added >>> 24) - (dropped >>> 24);
                r += ((added & 0x00ff0000) - (dropped & 0x00ff0000))>>16;
                g += ((added & 0x0000ff00) - (dropped & 0x0000ff00))>>8;
                b += (added & 0x000000ff) - (dropped & 0x000000ff);
                out += rows;
            }
        }
    }

    /**
     * Formats with a comma every three digits from the right. 1234567 gives "1,234,567", -1234
     * gives "-1,234" and 0 gives "0".
     */
    private static String formatNumber(int value) {
        String separator = ",";
        String text = "";
        int digits = value;
        if (value <= 0) {
            digits = -value;
        }
        int counter = 0;
        do {
            if (counter == 3) {
                text = separator + text;
                counter = 0;
            }
            text = "" + (digits % 10) + text;
            counter++;
        } while ((digits /= 10) > 0);
        if (value < 0) {
            text = "-" + text;
        }
        return text;
    }


    private static void drawTitle() {
		drawText(getString(1032), 0, 540 - fontHeight, 360, 1, false, 1);
    }


    private static boolean isFifthCell() {
        if (currentLevel == 5)
            return true;
        return false;
    }

    // Throws any exception, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Called once per change of screenState, so the next options menu starts with no choice made.
     */
    private void onScreenChanged() {
        menuReset = true;
    }

    private static void beginFrame() {
    }

    private static void loadImageSet(int index) {
    }
}
