import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static. updateScreen runs one frame of the screen state machine keyed by
 * screenState, and introPhase is reused as each state's sub-step or counter.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean actionLatched = false;
    private static int lastClickedIndex;
    private static boolean firstLaunch = true;
    static int lastKeyPressed = -1;
    private static boolean touchActive = false;
    private static int[][] softKeyAreas = {{155, 545, 17, 50}, {65, 570, 19, 52}, {245, 570, 21, 54}, {155, 605, 20, 56}};
    private static Sprite overlaySprite;
    private static byte[] workBuffer;
    private static long startTime;
    private static long pausedTime;
    private static int[] anchorCoords = {210, 300, 225, 295, 130, 330, 132, 340, 115, 385, 110, 278, 105, 295, 85, 295, 75, 285};
    public static GloftHAWX midlet;
    public static int screenState;
    public static Graphics graphics;
    private static Sprite backgroundSprite;
    private static boolean hasStarted = false;
    private static boolean paused;
    private static long lastFrameTime;
    private static long frameAccumulator;
    public static long tickCounter;
    private static boolean firstFrame = true;
    public static int keyHold;
    private static int pendingInput;
    public static int levelIndex;
    private static int pendingPressed;
    private static int pendingReleased;
    public static int heldKeys;
    public static int[] animFrames;
    /**
     * Dynamic actors live at actorCount and above, with removed ones packed below actorCount. Slot
     * indices are kept in each actor's slotIndex.
     */
    public static GameEntity[] actors;
    private static int poolStart;
    private static int poolEnd;
    public static int fixedDrawCount;
    public static int activeDrawCount;
    public static int enemyCount;
    public static int[][] actorLists;
    public static int[] actorListSizes;
    public static int mapOffsetX;
    public static int actorCount;
    public static int playerSlotA;
    public static int lastSpecialIndex;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int scrollSpeed;
    public static GameEntity player;
    public static byte[][][] frameData = new byte[111][][];
    public static int levelWidth;
    public static int levelHeight;
    public static int selectedSlot = -1;
    public static int level;
    /**
     * 0 ends the run, and a negative value is shown as string 1021 instead of a count.
     */
    public static int lives;
    public static boolean soundEnabled = true;
    public static int volume;
    public static Random random = new Random();
    private static String[] stringTable;
    public static Sprite[] spriteSheets = new Sprite[63];
    private static boolean frozen;
    public static int difficulty2;
    public static boolean allowTransition = true;
    private static boolean touchPending;
    static int countdown;
    static int countdownMax;
    private static int lastLevelIndex = 0;
    private static GameCanvas instance;
    private static boolean ready = false;
    /**
     * Starts at -2, the first step of the loading state 17. Its meaning differs per state.
     */
    static int introPhase = -2;
    private static int idleFrames = 0;
    private static Sprite cachedFont = null;
    private static String titleText = null;
    private static String subtitleText = null;
    private static boolean menuBuilt = false;
    private static int menuStep;
    static int overlayAlpha;
    private static boolean skippingCutscene;
    static boolean dirtyFlag;
    private static long lastLoadTime;
    private static int lastScreen = -1;
    private static int clipMode = 1;
    private static int submenuIndex = 0;
    private static int[][] subMenuIds = {{1200, 1201, 1202}, {1203}};
    public static boolean pauseFlag;
    static GameEntity[] menuItems = new GameEntity[5];
    static int selectedIndex;
    private static byte[] menuIcons = {5, 6, 58, 7, 41};
    private static int menuScrollX;
    private static int menuOffsetY;
    private static GameEntity secondaryActor;
    static int stepCounter;
    private static boolean introDone2;
    static boolean dialogDone;
    static boolean dialogFinished;
    static boolean dialogVisible;
    private static boolean showHint;
    private static Sprite transitionSprite;
    private static int introTimer;
    private static int savedZ;
    private static int savedE;
    private static int savedF;
    private static byte[] levelData;
    private static int entityCountTotal;
    /**
     * Per spawn entry. Bit 0x2 is set once its actor is released, and bit 0x08 is cleared if it
     * was removed while still alive. Bits 0x1, 0x2, 0x20 and 0x80 each stop a respawn.
     */
    public static byte[] actorFlags;
    private static byte[] hitFlags;
    public static GameEntity activeEntity;
    static GameEntity bossController;
    private static byte[] imageData;
    public static int lifePercent;
    public static int totalScore;
    public static int baseScore;
    public static int comboCount;
    public static int linesCleared;
    private static int levelStars;
    public static int bonusCount;
    public static boolean hasChanged;
    private static int placement;
    private static boolean inputLocked;
    private static boolean bonusUnlocked;
    private static int flashTimer;
    static int sceneStep;
    private static int cursorIndex;
    private static boolean gameOver;
    private static int lastCursor;
    private static boolean inputEnabled;
    private static boolean showAltMenu;
    private static String dialogText;
    public static int fontHeight;
    private static char[] initials;
    static boolean lastItemLocked;
    private static int[] cellRows;
    private static int[] cellCols;
    static byte[] progressData;
    /**
     * Bytes 0..8 are per-level rows where 0x20 marks a level unlocked and low bits mark columns.
     * Byte 9 holds the difficulty, bytes 14..19 the initials, and from byte 20 one int per level.
     */
    private static byte[] nodeFlags;
    private static byte[] extraBuffer;
    public static int savedSlot;
    private static SaveData loader;
    public static boolean loaded;
    public static DataInputStream dataStream;
    public static int currentLevel;
    private static boolean fadeIn;

    private void updateScreen() {
        try {
            // -1 means no title. Other values choose the title drawn after the state code, as
            // decoded below.
            int titleId = -1;
            // onScreenChanged runs once, on the first frame after any change of screenState,
            // before that frame's state code.
            if (GameCanvas.lastScreen != GameCanvas.screenState) {
                GameCanvas.lastScreen = GameCanvas.screenState;
                this.onScreenChanged();
            }
            switch (GameCanvas.screenState) {
                case 0:
                    GameCanvas.screenState = 17;
                    break;
                case 1:
                    // MessageBox.init runs once, on the first splash frame, guarded by menuBuilt.
                    if (!GameCanvas.menuBuilt) {
                        MessageBox.init(GameCanvas.midlet, this, 360, 540);
                        GameCanvas.menuBuilt = true;
                    }
                    // menuStep counts frames through the splash sequence: 48 frames on white, then
                    // 35, 35 and 48 frames on black. At step 166 the font and texts are released
                    // and loading continues in state 2.
                    if (GameCanvas.menuStep < 48) {
                        fillBox(16777215, -1, 0, 0, this.getWidth(), this.getHeight());
                        GameCanvas.cachedFont.paintFrame(GameCanvas.graphics, 0, this.getWidth() >> 1, this.getHeight() >> 1, 0);
                        GameCanvas.ready = true;
                        GameCanvas.clipMode = 1;
                    } else if (GameCanvas.menuStep < 83) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        drawText(GameCanvas.titleText, 10, 215, 340, 1, false, 1);
                        GameCanvas.clipMode = 2;
                    } else if (GameCanvas.menuStep < 118) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        GameCanvas.cachedFont.paintFrame(GameCanvas.graphics, 1, 180, 430, 0);
                        drawText(GameCanvas.subtitleText, 0, 200, 360, 1, false, 1);
                    } else if (GameCanvas.menuStep < 166) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        GameCanvas.cachedFont.paintFrame(GameCanvas.graphics, 2, 180, 430, 0);
                    } else {
                        fillBox(0, -1, 0, 0, 360, 540);
                        GameCanvas.cachedFont = null;
                        GameCanvas.titleText = null;
                        GameCanvas.subtitleText = null;
                        GameCanvas.screenState = 2;
                        GameCanvas.introPhase = 1;
                        drawProgress(1, 4);
                        collectGarbage();
                        GameCanvas.clipMode = 0;
                    }
                    GameCanvas.menuStep++;
                    break;
                case 2:
                    fillBox(0, -1, 0, 0, 360, 540);
                    if (GameCanvas.introPhase > 0) {
                        drawProgress(GameCanvas.introPhase, 4);
                    }
                    if (GameCanvas.introPhase == 0) {
                        drawText(getString(1007) + getString(1008), 0, 240, 360, 1, false, 1);
                        this.drawSelectRow(330);
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                // A stored volume of 0 covers both "never set" and "muted".
                                // Choosing the first option with 0 stored therefore brings back
                                // SaveData.defaultVolume and writes it back. The & 0xFF reads the
                                // stored byte as 0..255.
                                if (GameCanvas.progressData[181] == 0) {
                                    GameCanvas.volume = SaveData.defaultVolume;
                                    GameCanvas.progressData[181] = (byte) SaveData.defaultVolume;
                                } else {
                                    GameCanvas.volume = GameCanvas.progressData[181] & 0xFF;
                                }
                            } else if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.volume = 0;
                                GameCanvas.progressData[181] = 0;
                            }
                            // A cursorIndex of -1 means nothing is selected, so the confirm does
                            // nothing.
                            if (GameCanvas.cursorIndex != -1) {
                                this.setSpriteOption(13, 6, GameCanvas.cursorIndex);
                                GameCanvas.screenState = 3;
                                this.playEffect(18);
                                enterScreen(3, 0);
                            }
                        }
                    } else if (GameCanvas.introPhase == 1) {
                        this.loadCoreSprites();
                    } else if (GameCanvas.introPhase == 2) {
                        try {
                            this.openFile("/cm2");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else if (GameCanvas.introPhase == 3) {
                        // Each block starts with an int that is skipped before its data is read.
                        skipInt(GameCanvas.dataStream);
                        loadLevelData(GameCanvas.dataStream);
                    } else if (GameCanvas.introPhase == 4) {
                        skipInt(GameCanvas.dataStream);
                        readCompressedData(GameCanvas.dataStream);
                    } else if (GameCanvas.introPhase == 5) {
                        skipInt(GameCanvas.dataStream);
                        readByteTables(GameCanvas.dataStream);
                        // Resetting to 0 here means the introPhase > 0 test below fails, so
                        // loading stops. State 2 then shows the sound prompt instead of stepping
                        // further.
                        GameCanvas.introPhase = 0;
                    }
                    if (GameCanvas.introPhase > 0) {
                        ++GameCanvas.introPhase;
                        collectGarbage();
                    }
                    break;
                case 3:
                    this.drawFrame();
                    break;
                case 4:
                    this.updateFade();
                    this.clearOverlay();
                    this.drawCommandBar(true, 255, 255);
                    break;
                case 5:
                    if (!GameCanvas.fadeIn) {
                        // animFrames is filled from fixedDrawCount. The pool actors end at
                        // activeDrawCount and the live dynamic actors end at enemyCount, so
                        // entries below fixedDrawCount are left as they are.
                        int drawIndex = GameCanvas.fixedDrawCount;
                        if (GameCanvas.countdown > 0) {
                            --GameCanvas.countdown;
                            this.playEffect(17);
                        } else {
                            if (GameCanvas.savedSlot == 17) {
                                this.clearLevelState();
                            }
                            // playEffect(0) needs save slot 0 to be idle, the player not removed,
                            // loading done and dirtyFlag clear. Otherwise updateIntro runs only
                            // while the loader is not ready.
                            if (!SaveData.isBusy(0) && !GameCanvas.player.removed && GameCanvas.loaded && !GameCanvas.dirtyFlag) {
                                this.playEffect(0);
                            } else if (!GameCanvas.loader.isReady()) {
                                this.updateIntro();
                            }
                        }
                        // Rebuild the draw order and the per-layer actor lists
                        GameCanvas.actorListSizes = new int[GameCanvas.actorLists.length];
                        // The size array is rebuilt every frame before any list is filled. Entry 0
                        // of the player's layer list always holds the value of mapOffsetX, and
                        // actor slots follow it.
                        GameCanvas.actorLists[GameCanvas.player.layer][GameCanvas.actorListSizes[GameCanvas.player.layer]++] = GameCanvas.mapOffsetX;
                        for (int spawn = 0; spawn < GameCanvas.entityCountTotal; ++spawn) {
                            // A spawn entry is placed only while bits 0x1, 0x2, 0x20 and 0x80 of
                            // its flags are all clear and isInView accepts it.
                            if ((GameCanvas.actorFlags[spawn] & 0x2) == 0x0 && (GameCanvas.actorFlags[spawn] & 0x20) == 0x0 && (GameCanvas.actorFlags[spawn] & 0x1) == 0x0 && (GameCanvas.actorFlags[spawn] & 0x80) == 0x0 && this.isInView(spawn)) {
                                this.spawnLinked(spawn, 0);
                            }
                        }
                        // Only pool slots whose hitFlags have bit 0x80 are considered. A removed
                        // slot is released and its spawn entry gets bit 0x2, so the spawn loop
                        // above will not place it again. Awake or persistent actors go into the
                        // draw order. A sleeping actor is woken when it comes on screen, but type
                        // 2 is drawn without being woken or added to a layer list.
                        for (int slot = GameCanvas.poolStart; slot < GameCanvas.poolEnd; ++slot) {
                            if ((GameCanvas.hitFlags[slot] & 0x80) != 0x0) {
                                // This unlinks the actor from its chain: prevEntity is an object
                                // reference and nextIndex is an index into actors, with -1 meaning
                                // none. If it is removed while health is still above 0, bit 0x08
                                // of its spawn entry is cleared.
                                if (GameCanvas.actors[slot].removed) {
                                    if (GameCanvas.actors[slot].linked) {
                                        if (GameCanvas.actors[slot].prevEntity != null) {
                                            GameCanvas.actors[slot].prevEntity.nextIndex = GameCanvas.actors[slot].nextIndex;
                                        }
                                        if (GameCanvas.actors[slot].nextIndex != -1) {
                                            GameCanvas.actors[GameCanvas.actors[slot].nextIndex].prevEntity = GameCanvas.actors[slot].prevEntity;
                                        }
                                        if (GameCanvas.actors[slot].health > 0) {
                                            GameCanvas.actorFlags[GameCanvas.actors[slot].spawnIndex] &= 0xF7;
                                        }
                                    }
                                    releaseSlot(slot);
                                    if (GameCanvas.actors[slot].spawnIndex != -1) {
                                        GameCanvas.actorFlags[GameCanvas.actors[slot].spawnIndex] |= 2;
                                    }
                                } else if (GameCanvas.actors[slot].persistent) {
                                    GameCanvas.animFrames[drawIndex++] = slot;
                                    int layer;
                                    if ((layer = GameCanvas.actors[slot].layer) >= 0) {
                                        GameCanvas.actorLists[layer][GameCanvas.actorListSizes[layer]++] = slot;
                                    }
                                } else if (GameCanvas.actors[slot].awake) {
                                    if (this.isOnScreen(GameCanvas.actors[slot]) || !GameCanvas.actors[slot].removeOffscreen) {
                                        GameCanvas.animFrames[drawIndex++] = slot;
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
                                        GameCanvas.animFrames[drawIndex++] = slot;
                                    } else {
                                        GameCanvas.animFrames[drawIndex++] = slot;
                                    }
                                } else if (GameCanvas.actors[slot].removeOffscreen) {
                                    GameCanvas.actors[slot].removed = true;
                                }
                            }
                        }
                        if (GameCanvas.frozen) {
                            GameCanvas.frozen = false;
                        }
                        GameCanvas.activeDrawCount = drawIndex;
                        // Actors from actorCount to the end are live and those below actorCount
                        // are removed. This loop keeps that split. When a removed actor is found,
                        // it swaps places with actors[actorCount] and actorCount grows by one. The
                        // actor moved up into this slot was checked earlier in this pass and kept,
                        // so nothing is skipped or checked twice. When slot equals actorCount, the
                        // actor swaps with itself. Both slotIndex fields are rewritten after the
                        // swap so that each one matches the actor's new position.
                        for (int slot = GameCanvas.actorCount; slot < GameCanvas.actors.length; ++slot) {
                            if (!GameCanvas.actors[slot].removed) {
                                // Actors with exactly this params value are dropped only when off
                                // screen, flagged removeOffscreen and not persistent. Other actors
                                // are dropped when off screen and not persistent with params bits
                                // 16..23 all zero, whatever their removeOffscreen flag.
                                if (GameCanvas.actors[slot].params == -2147483568) {
                                    if (!this.isOnScreen(GameCanvas.actors[slot]) && GameCanvas.actors[slot].removeOffscreen && !GameCanvas.actors[slot].persistent) {
                                        GameCanvas.actors[slot].removed = true;
                                    }
                                } else if ((GameCanvas.actors[slot].params & 0xFF0000) == 0x0 && !this.isOnScreen(GameCanvas.actors[slot]) && !GameCanvas.actors[slot].persistent) {
                                    GameCanvas.actors[slot].removed = true;
                                }
                            }
                            if (GameCanvas.actors[slot].removed) {
                                // Move removed actors in front of the live range
                                final GameEntity removedActor = GameCanvas.actors[slot];
                                GameCanvas.actors[slot] = GameCanvas.actors[GameCanvas.actorCount];
                                GameCanvas.actors[GameCanvas.actorCount] = removedActor;
                                GameCanvas.actors[slot].slotIndex = slot;
                                GameCanvas.actors[GameCanvas.actorCount].slotIndex = GameCanvas.actorCount;
                                ++GameCanvas.actorCount;
                            }
                        }
                        // The pool loop checks for a layer of -1, but this one does not. Live
                        // dynamic actors must therefore have a layer in range of actorLists.
                        for (int index = GameCanvas.actorCount; index < GameCanvas.actors.length; ++index) {
                            GameCanvas.animFrames[drawIndex++] = index;
                            final int layer = GameCanvas.actors[index].layer;
                            GameCanvas.actorLists[layer][GameCanvas.actorListSizes[layer]++] = index;
                        }
                        GameCanvas.enemyCount = drawIndex;
                        if (GameCanvas.activeEntity == null) {
                            for (int order = 0; order < drawIndex; ++order) {
                                GameCanvas.actors[GameCanvas.animFrames[order]].update();
                            }
                            if (!GameCanvas.player.removed && GameCanvas.overlayAlpha > 0) {
                                --GameCanvas.overlayAlpha;
                            }
                        } else {
                            // During a scripted scene, transitions are blocked and the player is
                            // forced to state 0 unless it is in state 10, 11 or 12.
                            GameCanvas.allowTransition = false;
                            GameCanvas.bossController.updateScript();
                            if (GameCanvas.player.state != 10 && GameCanvas.player.state != 11 && GameCanvas.player.state != 12) {
                                GameCanvas.player.setState(0);
                            }
                            GameEntity.stepScript();
                            if (GameCanvas.isInputHeld(1048576)) {
                                GameCanvas.skippingCutscene = true;
                                GameCanvas.pendingInput = 0;
                                GameCanvas.allowTransition = true;
                                // Holding this input runs the whole script within one frame. The
                                // loop returns only once GameEntity.scriptDone becomes true.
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
                            // three params values. Type 9 with params 21 is pinned to the player,
                            // and every other type 9 is removed.
                            GameCanvas.actors[GameCanvas.playerSlotA].update();
                            GameCanvas.actors[GameCanvas.lastSpecialIndex].update();
                            for (int order = 0; order < drawIndex; ++order) {
                                if (GameCanvas.actors[GameCanvas.animFrames[order]].type == 2 || GameCanvas.actors[GameCanvas.animFrames[order]].type == 4 || GameCanvas.actors[GameCanvas.animFrames[order]].type == 51) {
                                    GameCanvas.actors[GameCanvas.animFrames[order]].update();
                                } else if (GameCanvas.actors[GameCanvas.animFrames[order]].type == 28 && GameCanvas.actors[GameCanvas.animFrames[order]].params != 603979776 && GameCanvas.actors[GameCanvas.animFrames[order]].params != 620756992 && GameCanvas.actors[GameCanvas.animFrames[order]].params != 637534208) {
                                    GameCanvas.actors[GameCanvas.animFrames[order]].activate(true);
                                } else if (GameCanvas.actors[GameCanvas.animFrames[order]].type == 9) {
                                    if (GameCanvas.actors[GameCanvas.animFrames[order]].params == 21) {
                                        GameCanvas.actors[GameCanvas.animFrames[order]].posX = GameCanvas.player.posX;
                                        GameCanvas.actors[GameCanvas.animFrames[order]].posY = GameCanvas.player.posY;
                                    } else {
                                        GameCanvas.actors[GameCanvas.animFrames[order]].removed = true;
                                    }
                                }
                            }
                            // overlayAlpha rises by one a frame up to 6 during a script and falls
                            // back by one a frame toward 0 otherwise.
                            if (GameCanvas.overlayAlpha < 6) {
                                ++GameCanvas.overlayAlpha;
                            }
                        }
                    }
                    if (GameCanvas.screenState == 5 && (GameCanvas.activeEntity == null || !GameCanvas.skippingCutscene)) {
                        this.setLocked(true);
                    }
                    // This exit is refused during a script (allowTransition false) and when this
                    // frame already switched to state 10.
                    if (GameCanvas.isInputHeld(2097152) && GameCanvas.allowTransition && GameCanvas.screenState != 10) {
                        GameCanvas.screenState = 3;
                        SaveData.release(GameCanvas.savedSlot);
                        this.clearLevelState();
                        enterScreen(16, 0);
                    }
                    if (GameCanvas.countdown > 0) {
                        GameCanvas.spriteSheets[20].drawString(getString(1118), -5, 30, 360, 8, false, 1);
                        this.drawSprite(14, 8, GameCanvas.tickCounter, 270, 45);
                        // The filled width is the elapsed share of frame 9's width. For example,
                        // with countdownMax 100, countdown 25 and a width of 80: 75*80/100 = 60.
                        // The multiply comes before the divide so integer division keeps
                        // precision. countdownMax must be non-zero whenever countdown is above
                        // zero.
                        GameCanvas.spriteSheets[14].paintFramePart(GameCanvas.graphics, 9, (GameCanvas.countdownMax - GameCanvas.countdown) * GameCanvas.spriteSheets[14].frameWidth(9) / GameCanvas.countdownMax, 270, 45, 0, 0, 0);
                    }
                    break;
                case 6:
                    GameCanvas.loaded = false;
                    this.setLocked(false);
                    this.resetHud();
                    this.drawOverlay(1);
                    GameCanvas.showHint = false;
                    if (GameCanvas.hasChanged) {
                        fillBox(0, 16777215, 0, 40, 360, 180);
                        GameCanvas.graphics.setColor(16777215);
                        if (GameCanvas.tickCounter % 6L < 3L) {
                            drawText(this.getString(1033), 0, 50, 360, 1, false, 1);
                        }
                        int total = 0;
                        for (int cell = 0; cell < 9; ++cell) {
                            // nodeFlags holds nine 4-byte ints from offset 20, one per level. For
                            // example, cell 8 is read at 20 + 32 = 52.
                            total += readIntAt(GameCanvas.nodeFlags, 20 + (cell << 2));
                        }
                        drawText(this.getString(1029) + "" + formatNumber(total), 0, 75, 360, 1, false, 0);
                        drawText(this.getString(1028) + "" + GameCanvas.placement, 0, 90, 360, 1, false, 0);
                        drawText(this.getString(1034), 0, 110, 360, 1, false, 0);
                        this.updateEndScreen();
                        // This early return skips handleInput() and the title drawing for this
                        // frame.
                        return;
                    }
                    // lives of 0 means no restarts are left. Negative lives is shown as string
                    // 1021 instead of a count. introPhase 0 or above shows the retry prompt, and a
                    // negative introPhase shows the second prompt; the second option flips between
                    // them.
                    if (GameCanvas.player.health <= 0 && GameCanvas.lives != 0) {
                        fillBox(0, 16777215, 0, 70, 360, 160);
                        drawText((GameCanvas.introPhase >= 0) ? getString(1017) : getString(1018), 0, 80, 360, 1, false, 0);
                        drawText((GameCanvas.introPhase >= 0) ? getString(1019) : getString(1020), 0, 100, 360, 1, false, 1);
                        if (GameCanvas.introPhase >= 0) {
                            drawText((GameCanvas.lives > 0) ? ("" + GameCanvas.lives) : getString(1021), 0, 117, 360, 1, false, 1);
                        }
                        drawText(getString(1029) + "" + formatNumber(GameCanvas.totalScore), 0, 135, 360, 1, false, 0);
                        this.drawSelectRow(170);
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                this.clearScores();
                                if (GameCanvas.introPhase >= 0) {
                                    // Retrying at introPhase 0 or above restarts this level. From
                                    // the second prompt, resources are reloaded and play returns
                                    // to level select (state 16, phase 6).
                                    this.restartLevel(true);
                                    GameCanvas.screenState = 5;
                                    this.clearLevelState();
                                } else {
                                    releaseResources();
                                    this.loadCoreSprites();
                                    GameEntity.stageIndex = 0;
                                    GameCanvas.screenState = 16;
                                    GameCanvas.introPhase = 6;
                                    GameCanvas.menuOffsetY = 486;
                                }
                                // After a restart, any negative lives value is normalised to -1.
                                if (GameCanvas.lives < 0) {
                                    GameCanvas.lives = -1;
                                }
                                break;
                            }
                            if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.introPhase = ((GameCanvas.introPhase >= 0) ? -1 : 0);
                            }
                        }
                        break;
                    }
                    // introPhase is used here as a frame counter. The message shows while the
                    // value before the increment is below 20, which is 20 frames when it starts at
                    // 0.
                    if (GameCanvas.introPhase++ < 20) {
                        fillBox(0, 16777215, 0, 135, 360, 28);
                        if (GameCanvas.lives == 0) {
                            drawText(this.getString(1014), 0, 143, 360, 1, false, 1);
                        } else {
                            drawText(this.getString(1072) + " " + (GameCanvas.currentLevel + 1) + " " + this.getString(1035), 0, 143, 360, 1, false, 1);
                        }
                        GameCanvas.overlayAlpha = 0;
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
                        GameCanvas.introPhase = 0;
                        // levelStars counts level + 1, and state 8 begins with input locked until
                        // the first tally row finishes.
                        GameCanvas.levelStars = GameCanvas.level + 1;
                        GameCanvas.screenState = 8;
                        GameCanvas.firstFrame = false;
                        GameCanvas.inputLocked = true;
                    }
                    GameCanvas.pendingInput = 0;
                    GameCanvas.levelIndex = 0;
                    GameCanvas.keyHold = 0;
                    GameCanvas.pendingReleased = 0;
                    resetInput();
                    // Finishing level 8, the last of 0..8, unlocks the bonus, which is entered
                    // through state 19 after the tally.
                    if (GameCanvas.currentLevel == 8) {
                        GameCanvas.bonusUnlocked = true;
                    }
                    break;
                case 7:
                    if (!GameCanvas.gameOver) {
                        this.drawOverlay(0);
                        this.drawSprite(37, 4, 0L, 180, 215);
                        drawText(this.getString(1115), 0, 210, 360, 1, false, 1);
                        drawText(getString(1007) + getString(1011), 0, 240, 360, 1, false, 3);
                    } else {
                        this.setLocked(false);
                        this.resetHud();
                        this.drawOverlay(1);
                        clipTo(GameCanvas.graphics, 0, 0, 360, 540);
                        this.drawSprite(37, 4, 0L, 180, 215);
                        drawText(this.getString(1115), 0, (25 - GameCanvas.fontHeight) / 2, 360, 1, false, 1);
                        if (GameCanvas.introPhase == 1) {
                            drawText(getString(1007) + getString(1010), 105, 220, 150, 1, false, 1);
                        } else {
                            drawText(getString(1007) + getString(1011), 105, 220, 150, 1, false, 1);
                        }
                    }
                    this.drawSelectRow(GameCanvas.gameOver ? ((GameCanvas.introPhase == 1) ? 345 : 335) : 300);
                    if (GameCanvas.isInputHeld(8208)) {
                        if (GameCanvas.cursorIndex == 0) {
                            if (GameCanvas.introPhase == 1) {
                                GameCanvas.screenState = 3;
                                GameEntity.stageIndex = GameCanvas.savedZ;
                                GameCanvas.level = GameCanvas.savedE;
                                GameCanvas.lives = GameCanvas.savedF;
                                releaseResources();
                                this.loadCoreSprites();
                                enterScreen(3, 0);
                                this.playEffect(18);
                                GameCanvas.introPhase = 0;
                                break;
                            }
                            GameCanvas.loader.reset();
                            GameCanvas.paused = false;
                            this.redrawPending(true);
                            break;
                        }
                        if (GameCanvas.cursorIndex == 1) {
                            GameCanvas.introPhase = 0;
                            GameCanvas.screenState = 3;
                            if (!GameCanvas.gameOver) {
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
                    if (GameCanvas.introPhase >= 0) {
                        this.drawText(this.getString(1023), 15, 211, 360, 4, false, 4);
                        this.drawText(((GameCanvas.introPhase > 0) ? GameCanvas.lifePercent : countUp(GameCanvas.lifePercent, GameCanvas.introTimer, 10)) + "%", 0, 211, 345, 8, false, 3);
                    }
                    if (GameCanvas.introPhase >= 1) {
                        this.drawText(this.getString(1024), 15, 235, 360, 4, false, 4);
                        // scoreTable holds 7 values per difficulty, and this row reads entry 5 of
                        // them. For example, difficulty 2 uses index 19. The count is 1 only when
                        // finishState is 300.
                        this.drawText(this.formatNumber(GameEntity.finishState == 300 ? 1 : 0) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty2 * 7 + 5]), 0, 235, 345, 8, false, 3);
                    }
                    if (GameCanvas.introPhase >= 2) {
                        this.drawText(this.getString(1025), 15, 259, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.introPhase > 2) ? GameCanvas.levelStars : countUp(GameCanvas.levelStars, GameCanvas.introTimer, 5)) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty2 * 7 + 4]), 0, 259, 345, 8, false, 3);
                    }
                    if (GameCanvas.introPhase >= 3) {
                        this.drawText(this.getString(1026), 15, 283, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.introPhase > 3) ? GameCanvas.linesCleared : countUp(GameCanvas.linesCleared, GameCanvas.introTimer, 10)) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty2 * 7 + 3]), 0, 283, 345, 8, false, 3);
                    }
                    if (GameCanvas.introPhase >= 4) {
                        this.drawText(this.getString(1027), 15, 307, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.introPhase > 4) ? GameCanvas.comboCount : countUp(GameCanvas.comboCount, GameCanvas.introTimer, 5)) + " x " + this.formatNumber(GameData.scoreTable[GameCanvas.difficulty2 * 7 + 2]), 0, 307, 345, 8, false, 3);
                    }
                    if (GameCanvas.introPhase >= 5) {
                        this.drawText(this.getString(1029), 15, 331, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.introPhase > 5) ? GameCanvas.baseScore : countUp(GameCanvas.baseScore, GameCanvas.introTimer, 10)), 0, 331, 345, 8, false, 3);
                    }
                    if (GameCanvas.introPhase >= 6) {
                        this.drawText(this.getString(1028), 15, 371, 360, 4, false, 4);
                        this.drawSprite(37, GameCanvas.bonusCount, GameCanvas.tickCounter, 280, 371);
                    }
                    if (GameCanvas.introPhase >= 7) {
                        this.drawText(this.getString(1030), 15, 395, 360, 4, false, 4);
                        this.drawText(this.formatNumber((GameCanvas.introPhase > 7) ? GameCanvas.totalScore : countUp(GameCanvas.totalScore, GameCanvas.introTimer, 10)), 0, 395, 345, 8, false, 3);
                    }
                    // Each tally row counts up while introPhase equals its index. The row is drawn
                    // final once introPhase has passed it. introTimer runs 0..10 and the phase
                    // advances on the frame that finds it at 10, so each row takes 11 frames.
                    if (GameCanvas.introTimer++ == 10) {
                        GameCanvas.introTimer = 0;
                        ++GameCanvas.introPhase;
                        GameCanvas.inputLocked = false;
                    }
                    if (GameCanvas.introPhase > 7) {
                        GameCanvas.firstFrame = true;
                    }
                    // Confirming before the tally ends jumps to phase 8, where every row shows its
                    // final value. Only a confirm after that leaves the screen.
                    if (GameCanvas.isInputHeld(2105360) && GameCanvas.introPhase > 7) {
                        GameCanvas.introPhase = 0;
                        GameCanvas.introTimer = 0;
                        if (this.completeCell()) {
                            // Name entry (state 19) is offered only once, the first time it is
                            // reached with the bonus unlocked.
                            if (GameCanvas.bonusUnlocked && !GameCanvas.hasStarted) {
                                GameCanvas.screenState = 19;
                                GameCanvas.hasStarted = true;
                            } else {
                                GameCanvas.currentLevel = 0;
                                resetInput();
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                                this.playEffect(18);
                            }
                            GameCanvas.introPhase = 0;
                        } else {
                            GameCanvas.screenState = 16;
                            // Advance to the next unlocked level that is not yet completed
                            boolean found = false;
                            // This loop cycles currentLevel through 0..8 and stops at the first
                            // level whose row has bit 0x20 set and whose column bit is clear. A
                            // level whose row lacks 0x20 resets currentLevel to -1, so the next
                            // try starts again at level 0. For example, from level 2 with level
                            // 3's row locked, it tries 0, 1, 2 and so on. The loop ends only if
                            // such an open level is reachable from level 0.
                            while (!found) {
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
                            GameCanvas.introPhase = 6;
                            GameCanvas.menuOffsetY = 486;
                            collectGarbage();
                            GameCanvas.pendingInput = 0;
                            GameCanvas.keyHold = 0;
                            GameCanvas.pendingPressed = 0;
                            GameCanvas.pendingReleased = 0;
                        }
                    } else if (GameCanvas.isInputHeld(2105360) && GameCanvas.introPhase <= 7) {
                        GameCanvas.introPhase = 8;
                        GameCanvas.pendingInput = 0;
                        GameCanvas.pendingPressed = 0;
                    }
                    this.drawCommandBar(true, 255, 11);
                    break;
                case 10:
                    this.setLocked(false);
                    this.drawOverlay(1);
                    if (GameCanvas.dialogDone && !GameCanvas.dialogFinished) {
                        this.updateDialog();
                    }
                    if (GameCanvas.dialogFinished) {
                        // Once the dialog finishes, introTimer is set to 5 and the following frame
                        // returns to state 5. An introTimer already above 4 on entry returns at
                        // once.
                        if (GameCanvas.introTimer > 4) {
                            GameCanvas.screenState = 5;
                            GameCanvas.introTimer = 0;
                            GameCanvas.dialogFinished = false;
                            GameCanvas.dialogDone = false;
                            GameCanvas.pendingInput = 0;
                            break;
                        }
                        if (GameCanvas.dialogVisible && !GameCanvas.dialogDone) {
                            fillBox(0, -1, 0, 236, 360, 21);
                            drawText(getString(1056), 0, 240, 360, 1, false, 0);
                        }
                        GameCanvas.introTimer = 5;
                    }
                    break;
                case 12: {
                    int textY;
                    if (GameCanvas.gameOver) {
                        this.setLocked(false);
                        this.resetHud();
                        this.drawOverlay(1);
                        titleId = -1;
                        textY = 223;
                    } else {
                        this.drawOverlay(0);
                        titleId = 720896;
                        textY = 225;
                    }
                    this.drawSprite(37, 4, 0L, 180, 225);
                    String text = "";
                    // Page strings are joined with "^", except id 1063, which is joined with a
                    // plain space.
                    for (int line = 0; line < GameCanvas.subMenuIds[GameCanvas.submenuIndex].length; ++line) {
                        if (GameCanvas.subMenuIds[GameCanvas.submenuIndex][line] == 1063) {
                            text = text + this.getString(GameCanvas.subMenuIds[GameCanvas.submenuIndex][line]) + " ";
                        } else {
                            text = text + this.getString(GameCanvas.subMenuIds[GameCanvas.submenuIndex][line]) + "^";
                        }
                    }
                    drawText(text, 40, textY, 280, 1, false, 0);
                    if (GameCanvas.subMenuIds.length > 1) {
                        if (GameCanvas.isTouched(1, 100, 13, 16)) {
                            this.drawSprite(37, 26, GameCanvas.tickCounter, 5, 260);
                        } else {
                            this.drawSprite(37, 10, GameCanvas.tickCounter, 5, 260);
                        }
                        if (GameCanvas.isTouched(344, 100, 13, 16)) {
                            this.drawSprite(37, 25, GameCanvas.tickCounter, 346, 260);
                        } else {
                            this.drawSprite(37, 9, GameCanvas.tickCounter, 346, 260);
                        }
                    }
                    // && means the decrement happens only on a left input or tap, and a result
                    // below 0 wraps to the last page.
                    if ((GameCanvas.isInputHeld(4100) || GameCanvas.wasTapped(1, 260, 13, 16)) && --GameCanvas.submenuIndex < 0) {
                        GameCanvas.submenuIndex = GameCanvas.subMenuIds.length - 1;
                    }
                    if (GameCanvas.isInputHeld(16392) || GameCanvas.wasTapped(344, 260, 13, 16)) {
                        GameCanvas.submenuIndex = (GameCanvas.submenuIndex + 1) % GameCanvas.subMenuIds.length;
                    }
                    if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.submenuIndex = 0;
                        GameCanvas.screenState = 3;
                        if (GameCanvas.gameOver) {
                            enterScreen(16, 0);
                        } else {
                            enterScreen(3, 0);
                        }
                    }
                    this.drawCommandBar(true, 12, 255);
                    break;
                }
                case 13:
                    if (GameCanvas.transitionSprite != null) {
                        GameCanvas.transitionSprite.paintFramePart(GameCanvas.graphics, 1, 0, 0, 0, 0, 0, 0);
                    }
                    titleId = 917504;
                    this.updateHelpScroll();
                    if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.screenState = 3;
                        GameCanvas.introPhase = 0;
                        GameCanvas.dialogText = null;
                        enterScreen(3, 0);
                    }
                    this.drawCommandBar(true, 12, 255);
                    break;
                case 14:
                    this.drawOverlay(0);
                    titleId = 851968;
                    clipTo(GameCanvas.graphics, 0, 202, 360, 338);
                    // introPhase serves as the scroll offset here. It rises 10 a frame up to 205,
                    // and any pending input snaps it to 205. Rows above y 185 are skipped.
                    if (GameCanvas.introPhase < 205) {
                        GameCanvas.introPhase += 10;
                    }
                    for (int rank = 0; rank < 10; ++rank) {
                        if (GameCanvas.introPhase + rank * 20 >= 185) {
                            drawText(this.getString(1036) + (rank + 1), 4, GameCanvas.introPhase + rank * 20, 360, 4, false, 0);
                            // Each leaderboard entry is 12 bytes. Byte 0 is non-zero when the
                            // entry is used, the name starts at byte 2 and the score is an int at
                            // byte 8.
                            if (GameCanvas.extraBuffer[rank * 12] != 0) {
                                drawText(this.readName(GameCanvas.extraBuffer, rank * 12 + 2), 68, GameCanvas.introPhase + rank * 20, 360, 4, false, 0);
                                drawText(this.formatNumber(readIntAt(GameCanvas.extraBuffer, rank * 12 + 2 + 6)), 0, GameCanvas.introPhase + rank * 20, 356, 8, false, 1);
                            } else {
                                drawText("--", 68, GameCanvas.introPhase + rank * 20, 360, 4, false, 0);
                                drawText("--", 0, GameCanvas.introPhase + rank * 20, 356, 8, false, 1);
                            }
                        }
                    }
                    if (GameCanvas.pendingInput != 0) {
                        GameCanvas.introPhase = 205;
                    }
                    if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.screenState = 3;
                        enterScreen(3, 0);
                        GameCanvas.introPhase = 0;
                    }
                    this.drawCommandBar(true, 12, 255);
                    break;
                case 15:
                    this.clearLevelState();
                    // idleFrames is used here to hold the key code for MessageBox.handleKey. It is
                    // zeroed before and after, so no code carries over between frames.
                    GameCanvas.idleFrames = 0;
                    if (GameCanvas.isInputHeld(4100)) {
                        GameCanvas.idleFrames = 23;
                    } else if (GameCanvas.isInputHeld(1025)) {
                        GameCanvas.idleFrames = 21;
                    } else if (GameCanvas.isInputHeld(65538)) {
                        GameCanvas.idleFrames = 32;
                    } else if (GameCanvas.isInputHeld(16392)) {
                        GameCanvas.idleFrames = 24;
                    } else if (GameCanvas.isInputHeld(2105360)) {
                        GameCanvas.idleFrames = 25;
                    } else if (GameCanvas.isInputHeld(1048576)) {
                        GameCanvas.idleFrames = 26;
                    }
                    this.drawScene(GameCanvas.graphics);
                    if (MessageBox.handleKey(GameCanvas.idleFrames)) {
                        GameCanvas.screenState = 3;
                        this.loadCoreSprites();
                        enterScreen(3, 0);
                        this.playEffect(18);
                    }
                    GameCanvas.idleFrames = 0;
                    MessageBox.paint(GameCanvas.graphics);
                    break;
                case 16:
                    this.drawOverlay(0);
                    if (GameCanvas.introPhase == 0) {
                        titleId = 1115;
                        this.drawText(getString(1012), 0, 230, 360, 1, false, 2);
                        this.drawSelectRow(350);
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                resetSaveData();
                                this.redrawPending(true);
                                GameCanvas.difficulty2 = 1;
                                GameCanvas.introPhase = 1;
                            }
                            if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                            }
                        }
                        break;
                    }
                    if (GameCanvas.introPhase == 1) {
                        this.drawSprite(37, 4, 0L, 180, 215);
                        titleId = 1116;
                        // A fourth difficulty appears only when progressData[179] is 1.
                        // progressData[178] adds a marker on that option.
                        int optionCount = (GameCanvas.progressData[179] == 1) ? 4 : 3;
                        // This centres optionCount rows, one font height tall and spaced 45 apart,
                        // inside a 206-pixel band starting at y 186. The block height is
                        // (optionCount-1)*45 + fontHeight. For example, with fontHeight 20 and 3
                        // options: (206-110)/2 = 48, so the rows sit at 234, 279 and 324.
                        int rowY = 186 + (206 - optionCount * GameCanvas.fontHeight - (optionCount - 1) * (45 - GameCanvas.fontHeight)) / 2;
                        int cursorY = 0;
                        for (int option = 0; option < optionCount; ++option) {
                            if (GameCanvas.difficulty2 == option) {
                                cursorY = rowY + GameCanvas.fontHeight / 2 - 1;
                                this.drawSprite(37, 3, GameCanvas.tickCounter, 180, cursorY);
                                this.drawSprite(37, 1, GameCanvas.tickCounter, 180, cursorY);
                                drawText(this.getString(option + 1100), 0, rowY, 360, 1, false, (GameCanvas.tickCounter % 10L < 5L) ? 1 : 0);
                            } else {
                                this.drawSprite(37, 2, GameCanvas.tickCounter, 180, rowY + GameCanvas.fontHeight / 2 - 1);
                                drawText(this.getString(option + 1100), 0, rowY, 360, 1, false, 0);
                            }
                            if (GameCanvas.progressData[178] == 1 && GameCanvas.progressData[179] == 1 && option == 3) {
                                this.drawSprite(37, 15, GameCanvas.tickCounter, 247, rowY);
                            }
                            int boxWidth = GameCanvas.spriteSheets[37].moduleWidth(GameCanvas.difficulty2 == option ? 3 : 2, 0);
                            int boxHeight = GameCanvas.spriteSheets[37].moduleHeight(GameCanvas.difficulty2 == option ? 3 : 2, 0);
                            if (GameCanvas.isTouched((360 - boxWidth) / 2, rowY + GameCanvas.fontHeight / 2 - 1 - boxHeight / 2, boxWidth, boxHeight)) {
                                GameCanvas.difficulty2 = option;
                            }
                            if (GameCanvas.wasTapped((360 - boxWidth) / 2, rowY + GameCanvas.fontHeight / 2 - 1 - boxHeight / 2, boxWidth, boxHeight) || GameCanvas.actionLatched) {
                                GameCanvas.actionLatched = true;
                                // Confirm once the cursor has reached the tapped row
                                if (cursorY == GameCanvas.lastCursor) {
                                    GameCanvas.instance.keyPressed(53);
                                    GameCanvas.instance.keyReleased(53);
                                    GameCanvas.actionLatched = false;
                                }
                            }
                            rowY += 45;
                        }
                        GameCanvas.lastCursor += easeStep(cursorY - GameCanvas.lastCursor);
                        this.drawSprite(37, 0, GameCanvas.tickCounter, 0, GameCanvas.lastCursor);
                        // A startLives value of -1 is shown as string 1021 instead of a number.
                        final String livesLabel = getString(1019) + "  " + ((GameData.startLives[GameCanvas.difficulty2] == -1) ? this.getString(1021) : ("" + GameData.startLives[GameCanvas.difficulty2]));
                        this.drawText(livesLabel, 0, 390, 360, 1, false, 1);
                        if (GameCanvas.inputEnabled) {
                            if (GameCanvas.isInputHeld(8208)) {
                                // The chosen difficulty is kept in a local because resetSaveData()
                                // runs in between. It is then written to nodeFlags[9], and the six
                                // initials go to nodeFlags[14..19].
                                int chosen = GameCanvas.difficulty2;
                                resetSaveData();
                                GameCanvas.difficulty2 = chosen;
                                GameCanvas.introPhase = 7;
                                GameCanvas.nodeFlags[9] = (byte) GameCanvas.difficulty2;
                                GameCanvas.introTimer = 0;
                                if (GameCanvas.difficulty2 == 3) {
                                    GameCanvas.progressData[178] = 0;
                                }
                                GameEntity.stageIndex = 0;
                                GameCanvas.currentLevel = 0;
                                GameCanvas.level = 2;
                                GameCanvas.selectedIndex = 0;
                                for (int letter = 0; letter < 6; ++letter) {
                                    GameCanvas.nodeFlags[letter + 14] = (byte) GameCanvas.initials[letter];
                                }
                                this.redrawPending(true);
                            } else if (GameCanvas.isInputHeld(1048576)) {
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                            } else if (GameCanvas.isInputHeld(1025)) {
                                // Adding optionCount - 1 before the modulo keeps the result
                                // non-negative. For example, with 3 options, 0 goes to 2.
                                GameCanvas.difficulty2 = (GameCanvas.difficulty2 + optionCount - 1) % optionCount;
                            } else if (GameCanvas.isInputHeld(65538)) {
                                GameCanvas.difficulty2 = (GameCanvas.difficulty2 + 1) % optionCount;
                            }
                        }
                        this.drawCommandBar(true, 12, 255);
                        break;
                    }
                    if (GameCanvas.introPhase == 7) {
                        fillBox(0, -1, 0, 0, 360, 540);
                        this.clearLevelState();
                        drawProgress(GameCanvas.introTimer, 5);
                        if (GameCanvas.introTimer != 0) {
                            // introTimer 1..5 loads one menu item sprite per frame. Value 6
                            // finishes and sets introTimer to -1, so the increment below leaves it
                            // at 0 for the next use.
                            if (GameCanvas.introTimer >= 1 && GameCanvas.introTimer <= 5) {
                                GameCanvas.menuItems[GameCanvas.introTimer - 1] = new GameEntity();
                                GameCanvas.menuItems[GameCanvas.introTimer - 1].type = GameCanvas.menuIcons[GameCanvas.introTimer - 1];
                                GameCanvas.menuItems[GameCanvas.introTimer - 1].posX = 46080;
                                GameCanvas.menuItems[GameCanvas.introTimer - 1].posY = 115200;
                                GameCanvas.spriteSheets[GameCanvas.menuIcons[GameCanvas.introTimer - 1]] = new Sprite(GameCanvas.menuIcons[GameCanvas.introTimer - 1]);
                                GameCanvas.spriteSheets[GameCanvas.menuIcons[GameCanvas.introTimer - 1]].prepare(3);
                                Sprite.register(GameCanvas.spriteSheets[GameCanvas.menuIcons[GameCanvas.introTimer - 1]]);
                                GameCanvas.menuItems[GameCanvas.introTimer - 1].setState(7);
                            } else if (GameCanvas.introTimer == 6) {
                                Sprite.configurePool(3, 100);
                                GameCanvas.selectedIndex = 0;
                                GameCanvas.lastClickedIndex = 0;
                                GameCanvas.introPhase = 3;
                                GameCanvas.menuScrollX = 0;
                                GameCanvas.introTimer = -1;
                            }
                        }
                        ++GameCanvas.introTimer;
                        collectGarbage();
                        break;
                    }
                    if (GameCanvas.introPhase == 3) {
                        titleId = -1;
                        this.computeIndex();
                        if (GameCanvas.inputEnabled) {
                            if (GameCanvas.isInputHeld(8208)) {
                                // Confirming keeps only the chosen item's sprite, while backing
                                // out frees all five. lives is set from startLives for the chosen
                                // difficulty.
                                for (int item = 0; item < GameCanvas.menuIcons.length; ++item) {
                                    GameCanvas.menuItems[item] = null;
                                    if (item != GameCanvas.selectedIndex) {
                                        freeSprite(GameCanvas.menuIcons[item]);
                                    }
                                }
                                GameEntity.stageIndex = 0;
                                GameCanvas.currentLevel = 0;
                                GameCanvas.lives = GameData.startLives[GameCanvas.difficulty2];
                                GameCanvas.level = 2;
                                if (GameCanvas.showAltMenu) {
                                    GameCanvas.introPhase = 6;
                                    GameCanvas.menuOffsetY = 486;
                                } else {
                                    GameCanvas.introPhase = 4;
                                    GameCanvas.menuOffsetY = 486;
                                }
                                for (int letter = 0; letter < 6; ++letter) {
                                    GameCanvas.nodeFlags[letter + 14] = (byte) GameCanvas.initials[letter];
                                }
                                this.redrawPending(true);
                            } else if (GameCanvas.isInputHeld(1048576)) {
                                for (int item = 0; item < GameCanvas.menuIcons.length; ++item) {
                                    GameCanvas.menuItems[item] = null;
                                    freeSprite(GameCanvas.menuIcons[item]);
                                }
                                GameCanvas.introPhase = 1;
                            } else if (GameCanvas.isInputHeld(16392)) {
                                GameCanvas.menuScrollX = 0;
                                GameCanvas.selectedIndex = (GameCanvas.selectedIndex + 1) % GameCanvas.menuIcons.length;
                                // With the last item locked, index 4 is skipped in both
                                // directions: right wraps to 0 and left goes to 3.
                                if (GameCanvas.lastItemLocked && GameCanvas.selectedIndex == 4) {
                                    GameCanvas.selectedIndex = 0;
                                }
                            } else if (GameCanvas.isInputHeld(4100)) {
                                GameCanvas.menuScrollX = 0;
                                // Setting selectedIndex to the length first keeps the operand of %
                                // non-negative, since Java's % keeps the sign of a negative
                                // operand.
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
                    if (GameCanvas.introPhase == 4) {
                        titleId = -1;
                        this.drawText(getString(1007) + getString(1009), 0, 235, 360, 1, false, 3);
                        this.drawSelectRow(295);
                        if (GameCanvas.isInputHeld(8208)) {
                            if (GameCanvas.cursorIndex == 0) {
                                GameCanvas.introPhase = 5;
                                GameCanvas.sceneStep = 0;
                                break;
                            }
                            if (GameCanvas.cursorIndex == 1) {
                                GameCanvas.introPhase = 6;
                                GameCanvas.menuOffsetY = 486;
                            }
                        }
                        break;
                    }
                    if (GameCanvas.introPhase == 5) {
                        titleId = -1;
                        this.drawSprite(37, 24, GameCanvas.tickCounter, 180, 204);
                        this.drawSprite(37, 0, GameCanvas.tickCounter, 0, 202);
                        drawText(this.getString(1163), 0, 121, 360, 1, false, 2);
                        clipTo(GameCanvas.graphics, 0, 0, 360, 540);
                        this.drawFadedImage();
                        if (GameCanvas.isInputHeld(1048576)) {
                            // Back steps to the previous scene and leaves at step 1 or below.
                            // Forward, or more than 30 counted frames, advances, and step 3 leaves
                            // to level select. stepCounter grows here only once it is already
                            // above 0.
                            if (GameCanvas.sceneStep > 1) {
                                --GameCanvas.sceneStep;
                            } else {
                                GameCanvas.sceneStep = 0;
                                GameCanvas.player = null;
                                GameCanvas.secondaryActor = null;
                                GameCanvas.introPhase = 6;
                                GameCanvas.menuOffsetY = 486;
                            }
                            GameCanvas.stepCounter = 0;
                            GameCanvas.menuScrollX = 360;
                        } else if (GameCanvas.isInputHeld(2097152) || GameCanvas.stepCounter > 30) {
                            if (GameCanvas.sceneStep == 3) {
                                GameCanvas.introPhase = 6;
                                GameCanvas.menuOffsetY = 486;
                                GameCanvas.introDone2 = false;
                                GameCanvas.sceneStep = 0;
                                GameCanvas.player = null;
                                GameCanvas.secondaryActor = null;
                                GameCanvas.pendingInput = 0;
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
                    if (GameCanvas.introPhase == 6) {
                        GameCanvas.lastLevelIndex = 0;
                        int[] levelSteps = {0, 1, 1, 1, 1, 1, 1, 1, 1};
                        // This counts the unlocked levels (bit 0x20) in an unbroken run from level
                        // 0. levelSteps[0] is 0, so k such levels give a highest selectable index
                        // of k-1. For example, levels 0..3 unlocked and level 4 locked gives 3. If
                        // level 0 is locked, it stays 0.
                        for (int cell = 0; cell < 9 && (GameCanvas.nodeFlags[cell] & 0x20) != 0x0; ++cell) {
                            GameCanvas.lastLevelIndex += levelSteps[cell];
                        }
                        titleId = -1;
                        this.enterMenu(GameCanvas.lastLevelIndex);
                        // Input is read only when flashTimer has run out and enterMenu left the
                        // phase at 6.
                        if (GameCanvas.flashTimer <= 0 && GameCanvas.introPhase == 6) {
                            if (GameCanvas.isInputHeld(1048576)) {
                                GameCanvas.screenState = 3;
                                enterScreen(3, 0);
                            } else if (GameCanvas.isInputHeld(2105360) || GameCanvas.wasTapped(88, 114, 185, 36)) {
                                GameCanvas.screenState = 4;
                                GameCanvas.introPhase = 0;
                            } else if (GameCanvas.isInputHeld(4100) || GameCanvas.wasTapped(46, 114, 45, 36)) {
                                int previousLevel = GameCanvas.currentLevel;
                                if (GameCanvas.currentLevel == 0) {
                                    GameCanvas.currentLevel = GameCanvas.lastLevelIndex;
                                } else {
                                    --GameCanvas.currentLevel;
                                }
                                // menuOffsetY is reset only when the level really changed. With
                                // one selectable level, left and right leave it alone.
                                if (GameCanvas.currentLevel != previousLevel) {
                                    GameCanvas.menuOffsetY = 486;
                                }
                            } else if (GameCanvas.isInputHeld(16392) || GameCanvas.wasTapped(274, 114, 45, 36)) {
                                int previousLevel = GameCanvas.currentLevel;
                                if (GameCanvas.currentLevel == GameCanvas.lastLevelIndex) {
                                    GameCanvas.currentLevel = 0;
                                } else {
                                    ++GameCanvas.currentLevel;
                                }
                                if (GameCanvas.currentLevel != previousLevel) {
                                    GameCanvas.menuOffsetY = 486;
                                }
                            }
                        }
                        this.drawCommandBar(true, 12, 11);
                    }
                    break;
                case 17:
                    GameCanvas.graphics.setClip(0, 0, 360, 540);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.fillRect(0, 0, 360, 540);
                    // Loading is spread over frames, with one step each frame. -2 opens the file
                    // and -1 reads the stats. After that each frame reads one tagged record: 1 is
                    // the font, -1 ends loading and goes to state 1, and any other tag loads that
                    // sprite sheet if its int is above 0.
                    if (GameCanvas.introPhase == -2) {
                        try {
                            this.openFile("/cm");
                        } catch (Exception e1) {
                            System.out.println("Load file 'cm' fail !");
                        }
                    } else if (GameCanvas.introPhase == -1) {
                        this.redrawPending(false);
                        loadStats(GameCanvas.dataStream);
                    } else if (GameCanvas.dataStream != null) {
                        byte readByte;
                        if ((readByte = GameCanvas.dataStream.readByte()) == 1) {
                            GameCanvas.dataStream.readInt();
                            (GameCanvas.cachedFont = new Sprite()).load(GameCanvas.dataStream);
                            GameCanvas.cachedFont.buildImages(0, 0, -1, -1, true);
                        } else if (readByte == -1) {
                            try {
                                loadTables(GameCanvas.dataStream);
                                this.setSpriteOption(14, 6, GameCanvas.soundEnabled ? 0 : 1);
                                showMenu();
                                GameCanvas.titleText = getString(1003);
                                GameCanvas.subtitleText = getString(1002);
                            } catch (Exception e1) {
                                System.out.println("menu resource or logo error!");
                            }
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.fillRect(0, 0, 360, 540);
                            GameCanvas.screenState = 1;
                            if (GameCanvas.spriteSheets[37] == null) {
                                GameCanvas.spriteSheets[37] = new Sprite(37);
                                Sprite.register(GameCanvas.spriteSheets[37]);
                                GameCanvas.spriteSheets[37].prepare(2);
                            }
                            Sprite.configurePool(2, 300);
                        } else if (GameCanvas.dataStream.readInt() > 0) {
                            GameCanvas.spriteSheets[readByte] = new Sprite();
                            GameCanvas.spriteSheets[readByte].load(GameCanvas.dataStream);
                            // sprites whose bit is set in this mask get registered
                            if ((0x508422200C442E0L & 1L << readByte) != 0x0L) {
                                Sprite.register(GameCanvas.spriteSheets[readByte]);
                            }
                            if (readByte == 28) {
                                GameCanvas.spriteSheets[readByte].buildImages(0, 0, -1, -1, true);
                            } else {
                                GameCanvas.spriteSheets[readByte].prepare(2);
                            }
                        }
                    }
                    ++GameCanvas.introPhase;
                    collectGarbage();
                    break;
                case 19:
                    this.updateNameEntry();
                    break;
                default:
                    break;
            }
            this.handleInput();
            if (titleId != -1) {
                clipTo(GameCanvas.graphics, 0, 0, 360, 540);
                // titleId values of 65536 or more carry a page number in the high 16 bits, and the
                // string shown is that number + 216. For example, 720896 is 11<<16 and shows
                // string 227; 917504 shows 230; 851968 shows 229. Smaller values are string ids
                // used directly. Only page 11 is drawn higher, at y 82.
                if ((titleId >> 16) == 11) {
                    drawText((titleId >= 65536) ? getString((titleId >> 16) + 216) : getString(titleId), 0, 82, 360, 1, false, 2);
                    return;
                }
                drawText((titleId >= 65536) ? getString((titleId >> 16) + 216) : getString(titleId), 0, 170, 360, 1, false, 2);
            }
        } catch (Throwable t) {
            // readByte and readInt throw IOException, which this method does not declare. The try
            // catches every Throwable and throws what rethrow returns.
            throw rethrow(t);
        }
    }
}
