import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean isPaused = false;
    private static boolean firstPaint = true;
    static int lastIndex = -1;
    static int pressedKeyAlt = -1;
    private static boolean exitRequested = false;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static int[] buttonBounds = {210, 300, 225, 295, 130, 330, 132, 340, 115, 385, 110, 278, 105, 295, 85, 295, 75, 285};
    public static int screenState;
    public static Graphics screenGraphics;
    private static Graphics paintGraphics;
    private static Font font;
    private static boolean resourcesLoaded = false;
    public static long tickCounter;
    private static int keyState;
    public static int[] animFrames;
    public static GameEntity[] actors;
    private static int poolStart;
    private static int poolEnd;
    public static int bulletCount;
    public static int reserveLives;
    public static int enemyCount;
    public static int[][] actorLists;
    public static int mapOffsetX;
    public static int actorCount;
    public static int playerSlotA;
    public static int lastSpecialIndex;
    public static int pickupCount;
    public static int stageIndex;
    public static int counter;
    public static int frameCount;
    public static int savedCamZ;
    public static GameEntity player;
    public static GameEntity cursorSprite;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int lastSelected = -1;
    public static int lastHovered = -1;
    public static int cursorFrame;
    public static int missCount;
    public static int level;
    public static int lives;
    private static String[] stringTable;
    public static Font[] spriteSheets = new Font[63];
    private static boolean frozen;
    public static boolean allowTransition = true;
    private static int lastScreen = 0;
    private static GameCanvas instance;
    static int introPhase = -2;
    static boolean dirtyFlag;
    static int playerType;
    private static byte[] menuIcons = {5, 6, 58, 7, 41};
    private static int menuScrollX;
    private static int selectedNodeX;
    private static int selectedNodeY;
    private static int menuOffsetY;
    private static GameEntity secondaryActor;
    static int stepCounter;
    private static boolean introActionDone;
    private static int menuBounce;
    static int stringBaseIndex;
    static boolean dialogActive;
    static boolean dialogFinished;
    static int dialogTimer;
    static int lineCount;
    static int lineIndex;
    static int bannerTimer;
    private static int savedTime;
    private static boolean pauseFlag;
    private static int resourceIndex;
    private static Font transitionSprite;
    private static int spawnTimer;
    private static int savedCamY;
    private static int savedLevel;
    private static int savedLives;
    private static byte[] mapData;
    static int[] entityOffsets;
    private static int entityCount;
    public static byte[] actorFlags;
    private static int[] boundsBuffer;
    private static byte[] hitFlags;
    public static GameEntity activeEntity;
    static GameEntity bossController;
    public static int[] levelPositions;
    public static int[] levelInfo;
    private static byte[] imageData;
    private static boolean levelReady;
    private static int levelTicks;
    private static int levelScore;
    private static Font hudSheet;
    private static Font iconSheet;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    public static int maxLife;
    public static int bonusCount;
    public static int introProgress;
    private static int flashTimer;
    static int sceneStep;
    private static int titleScrollX;
    private static int titleScrollStep;
    private static int blinkCounter;
    private static String helpText;
    private static int helpTextHeight;
    public static int fontHeight;
    public static int textStart;
    public static int textEnd;
    public static boolean textAdvance;
    private static int[] cellPage;
    private static int[] cellBit;
    private static byte[] progressFlags;
    private static SaveData saveManager;
    public static boolean loaded;
    public static DataInputStream dataStream;
    public static int currentLevel;

    private static void drawLevelMap(int selected) {
        // buttonBounds holds nine (x, y) node positions. currentLevel and selected must be 0..8.
        selectedNodeX = buttonBounds[currentLevel * 2];
        selectedNodeY = buttonBounds[currentLevel * 2 + 1];
        drawSpriteFrame(3, 0, tickCounter, 180, 95);

        for (int node = 0; node < 9; ++node) {
            int frame = 6;
            int page = cellPage[node];
            int bit = cellBit[node];
            if ((progressFlags[page] & 1 << bit) != 0) {
                frame = 6;
            }

            if ((progressFlags[page] & 32) == 0) {
                frame = 7;
            }

            // On the four levels 1, 3, 6 and 8, the last eight flash ticks show frame 7 when
            // flashTimer is 8, 5, 4 or 1.
            if (flashTimer > 0 && flashTimer <= 8 && flashTimer % 4 < 2 && (
                    currentLevel == 1 || currentLevel == 3 || currentLevel == 6 || currentLevel == 8)) {
                frame = 7;
            }

            drawSpriteFrame(3, frame, tickCounter, buttonBounds[node * 2], buttonBounds[node * 2 + 1]);
        }

        // The selection marker blinks for 3 of every 6 ticks and disappears once every cell is
        // done.
        if (tickCounter % 6L < 3L && !allCellsDone()) {
            drawSpriteFrame(3, 5, tickCounter, buttonBounds[selected << 1], buttonBounds[(selected << 1) + 1]);
        }

        screenGraphics.setClip(30, 207, 300, 207);
        drawSpriteFrame(3, 3, tickCounter / 2L, selectedNodeX, selectedNodeY);
        if (flashTimer > 0) {
            --flashTimer;
        }

        screenGraphics.setColor(16763904);
        // The crosshair through the current node spans the map area, x 30..330 and y 207..414, as
        // set by the clip above.
        drawLine(selectedNodeX, 207, selectedNodeX, 414);
        drawLine(30, selectedNodeY, 330, selectedNodeY);
        screenGraphics.setClip(0, 0, 360, 540);
        // The side arrows are drawn inactive in state 4 or before any earlier screen has been
        // seen.
        if (screenState == 4 || lastScreen < 1) {
            drawSpriteFrame(3, 11, 0L, 46, 115);
            drawSpriteFrame(3, 12, 0L, 273, 115);
        } else {
            if (lastScreen >= 1) {
                if (isHovered(45, 114, 45, 36) && screenState != 4) {
                    drawSpriteFrame(3, 8, 1L, 46, 114);
                } else {
                    drawSpriteFrame(3, 8, 0L, 46, 114);
                }

                if (isHovered(274, 114, 45, 36) && screenState != 4) {
                    drawSpriteFrame(3, 10, 1L, 273, 114);
                } else {
                    drawSpriteFrame(3, 10, 0L, 273, 114);
                }
            }
        }

        if (isHovered(88, 114, 183, 36) && screenState != 4) {
            drawSpriteFrame(3, 9, 1L, 88, 114);
        } else {
            drawSpriteFrame(3, 9, 0L, 88, 114);
        }

        // Each level has three strings from 1073 (title, subtitle, ticker) and two from 1170. For
        // example, level 2 uses 1079..1081 and 1174..1175.
        String title = getString(1073 + currentLevel * 3);
        spriteSheets[20].setText(title);
        if (Font.transitionProgress < 183) {
            drawText(title, 0, 120, 360, 1, false, 2);
        } else {
            // title is wider than its box: scroll it back and forth
            screenGraphics.setClip(89, 116, 183, 20);
            int scrollRange;
            // The bounce range is the overflow past 183 px, but at least 10, and the title moves 1
            // px per frame.
            if ((scrollRange = Font.transitionProgress - 183) < 10) {
                scrollRange = 10;
            }

            titleScrollX += titleScrollStep;
            if (titleScrollX >= scrollRange) {
                titleScrollStep = -1;
            } else if (titleScrollX <= -scrollRange) {
                titleScrollStep = 1;
            }

            drawText(title, titleScrollX, 120, 360, 1, false, 2);
            screenGraphics.setClip(0, 0, 360, 540);
        }

        drawText(getString(1073 + currentLevel * 3 + 1), 0, 160, 360, 1, false, 1);
        drawText(getString(1170 + (currentLevel << 1)), 32, 160 + fontHeight + 2, 360, 4, false, 1);
        drawText(getString(1171 + (currentLevel << 1)), 0, 160 + fontHeight + 2, 328, 8, false, 1);
        drawSpriteFrame(3, 1, tickCounter, 180, 460);
        menuOffsetY -= 3;
        screenGraphics.setClip(0, 434, 360, 52);
        // The ticker rises 3 px per frame through the 434..486 band and restarts at its bottom
        // edge, 486.
        int packedSize = drawText(getString(1073 + currentLevel * 3 + 2), 5, menuOffsetY, 350, 1, false, 1);
        // restart the ticker once the text has scrolled out of its area
        if (packedSize >> 16 < 434) {
            menuOffsetY = 486;
        }

        screenGraphics.setClip(0, 0, 360, 540);
    }

    private static void updateIntroScene() {
        int messageId = 1164;
        boolean followPlayer = false;
        switch (sceneStep) {
            case 0:
                player = new GameEntity();
                player.animId = menuIcons[playerType];
                player.setAnimation(0);
                player.posX = 46336;
                player.posY = 69120;
                secondaryActor = new GameEntity();
                secondaryActor.animId = 50;
                // (-92160, -138240) is one full screen up and left. An actor placed here is drawn
                // outside the clip, which hides it without removing it.
                secondaryActor.posX = -92160;
                secondaryActor.posY = -138240;
                sceneStep = 1;
                stepCounter = 0;
            // Step 0 has no break of its own and falls into this break after creating both actors.
            default:
                break;
            case 1:
                messageId = 1205;
                secondaryActor.animId = 50;
                player.setAnimation(player.stepAnimation(true));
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

                if (isInputHeld(256) && secondaryActor.animDone) {
                    secondaryActor.frameIndex = -1;
                    secondaryActor.setAnimation(62);
                    secondaryActor.posX = 46336;
                    secondaryActor.posY = 69120;
                    ++stepCounter;
                }

                // Once the hint animation reports done, the actor is parked off screen again until
                // the next trigger.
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

                if (isInputHeld(262144) && !introActionDone) {
                    secondaryActor.setAnimation(73);
                    introActionDone = true;
                }

                if (introActionDone) {
                    messageId = 1169;
                }

                followPlayer = true;
                // While the action animation plays, the actor follows the player. Step progress
                // only counts after the action was taken and the animation has ended.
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

        // These clamps keep the player inside the 40,245 to 320,433 scene box (10240..81920 by
        // 62720..110848 in 1/256 units). Each side has its own margin: 22 px left and right, 6 px
        // at the top, and 31 px at the bottom.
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
        // The ticker moves 4 px per frame. A negative return means the text has left the screen,
        // so it restarts at the right edge, x = 360.
        int textWidth = drawText(getString(messageId), menuScrollX, 475, 65535, 4, false, 0);
        menuScrollX -= 4;
        if (textWidth < 0) {
            menuScrollX = 360;
        }
    }

    private static void updateHelpScroll() {
        clipTo(screenGraphics, 0, 205, 360, 250);
        // menuBounce is the scroll speed in px per frame, capped at 8. With no input, a stopped
        // scroll resumes at 1. Scrolling backwards, down to -2, is allowed only after introPhase
        // passes 270.
        if (GameEntity.isKeyDown(65538) || isClicked(0, 270, 360, 270)) {
            ++menuBounce;
            if (menuBounce >= 8) {
                menuBounce = 8;
            }
        } else if (!GameEntity.isKeyDown(1025) && !isClicked(0, 0, 360, 270)) {
            if (menuBounce == 0) {
                menuBounce = 1;
            }
        } else {
            --menuBounce;
            if (introPhase < 270) {
                if (menuBounce <= 0) {
                    menuBounce = 0;
                }
            } else if (menuBounce <= -2) {
                menuBounce = -2;
            }
        }

        // The help text is built once and cached. releaseResources leaves it in place, so later
        // visits reuse the same string and height.
        if (helpText == null) {
            helpText = getString(1148);
            helpText = helpText + "^";
            helpText = helpText + getString(1147) + GloftHAWX.separator;
            helpText = helpText + "^";

            for (int i = 1; i < 6; ++i) {
                helpText = helpText + getString(i + 1148);
                helpText = helpText + "^";
            }

            helpTextHeight = spriteSheets[20].measureHeight(helpText, 360);
        }

        // The text is drawn at 540 - introPhase and wraps once it has risen above the clip top at
        // 205. For example, with a height of 400 it wraps when introPhase reaches 735.
        if (introPhase < 540 + helpTextHeight - 205) {
            if (menuBounce < 0 && introPhase < 270) {
                menuBounce = 0;
            }

            introPhase += menuBounce;
        } else {
            introPhase = 0;
        }

        drawText(helpText, 0, 540 - introPhase, 360, 1, false, 1);
        clipTo(screenGraphics, 0, 0, 360, 540);
    }

    private static void updateDialog() {
        // A key or a tap forces the timer to 50, so the check below pages at once. It shows the
        // rest of the line when text remains, otherwise the next line, or ends the dialog after
        // the last line.
        if ((keyState & 0x2010) != 0 || isClicked(0, 0, 360, 540)) {
            dialogTimer = 50;
        }

        if (dialogTimer >= 50) {
            dialogTimer = 0;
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
        font.draw(screenGraphics, 0, 0, bannerTimer, top + 5, 0, 0, 0);
        if (bannerTimer == 7) {
            int textHeight;
            // The height is capped at 71 so the centring offset never goes negative. For example,
            // a height of 41 gives an offset of 15.
            if ((textHeight = spriteSheets[20].measureHeight(getString(stringBaseIndex + lineIndex).substring(textStart),
                    172)) > 71) {
                textHeight = 71;
            }

            drawText(getString(stringBaseIndex + lineIndex), 65, top + 3 + (71 - textHeight) / 2, 172, 4, true, 3);
        }

        // The portrait slides in 50 px per frame until it settles at x = 7. Text is drawn only
        // once it has settled.
        if (bannerTimer > 7) {
            bannerTimer -= 50;
            if (bannerTimer < 7) {
                bannerTimer = 7;
            }

            --dialogTimer;
        }

        clipTo(screenGraphics, 0, 0, 360, 540);
        // The prompt shows on 5 of every 10 frames.
        if (blinkCounter++ % 10 < 5) {
            drawText(getString(1061), 0, 522, 360, 1, false, 3);
        }
    }

    private static void drawProgress(int setupState, int total) {
        drawText(getString(1056), 0, 470, 360, 1, false, 1);
        fillBox(16777215, -1, 0, 487, 360, 1);
        // The bar fills setupState / total of 360 px, so 3 of 12 draws 90 px. total must not be 0.
        fillBox(65503, -1, 0, 487, setupState * 360 / total, 1);
    }

    private static void drawActionButtons(Graphics graphics, int leftX, int rightX, int y, boolean inScene) {
        // Inside the intro scene, the left button appears only at step 3 and the right one only at
        // step 2.
        if (!inScene || sceneStep == 3) {
            int x = leftX + 2;
            if (introProgress < 3 && !inScene) {
                drawSpriteFrame(14, 29, 0L, x, y);
            } else {
                if (introActionDone) {
                    drawSpriteFrame(14, 29, 0L, x, y);
                } else if (isHovered(x, y, 49, 48)) {
                    spriteSheets[14].draw(screenGraphics, 14, 0, x, y, 0, 0, 0);
                } else {
                    drawSpriteFrame(14, 14, tickCounter, x, y);
                }

                // A click is fed through as a press and release of 42, the MIDP star key, so it
                // follows the keypad path.
                if (isClicked(x, y, 49, 48)) {
                    instance.keyPressed(42);
                    instance.keyReleased(42);
                    lastIndex = -1;
                    pressedKeyAlt = -1;
                }
            }
        }

        if (!inScene || sceneStep == 2) {
            // The right button's sprite is drawn 16 px right of its hit box, which starts at x -
            // 16.
            int x = rightX - 49 - 2 + 16;
            if (GameEntity.specialGauge < 300 && !inScene) {
                drawSpriteFrame(14, 30, 0L, x, y);
            } else {
                if (isHovered(x - 16, y, 49, 48)) {
                    spriteSheets[14].draw(screenGraphics, 15, 0, x, y, 0, 0, 0);
                } else {
                    drawSpriteFrame(14, 15, tickCounter, x, y);
                }

                if (isClicked(x - 16, y, 49, 48)) {
                    // 48 is the MIDP KEY_NUM0 code.
                    instance.keyPressed(48);
                    instance.keyReleased(48);
                    lastIndex = -1;
                    pressedKeyAlt = -1;
                    return;
                }
            }
        }
    }

    private static void releaseResources() {
        mapData = null;
        entityOffsets = null;
        actorFlags = null;
        boundsBuffer = null;
        animFrames = null;
        actors = null;
        hitFlags = null;
        levelPositions = null;
        levelInfo = null;
        mapOffsetX = 0;
        actorCount = 0;
        playerSlotA = 0;
        lastSpecialIndex = 0;
        pickupCount = 0;
        stageIndex = 0;
        counter = 0;
        frameCount = 0;
        savedCamZ = 0;
        poolStart = 0;
        poolEnd = 0;
        bulletCount = 0;
        reserveLives = 0;
        enemyCount = 0;
        lastSelected = -1;
        lastHovered = -1;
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
        Font.clearFontCache(3);
        Font.clearFontCache(1);
        backBuffer = null;
        backBufferGraphics = null;
        imageData = null;
        hudSheet = null;
        iconSheet = null;
        GameEntity.frameData = null;
        GameEntity.buffer = null;
        actorLists = null;
        player = null;
        cursorSprite = null;
        activeEntity = null;
        bossController = null;
        tickCounter = 0L;
        loaded = false;
        dirtyFlag = false;
        int i;
        // The slot arrays keep their length and only their entries are cleared.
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

        font = null;
        SaveData.reset();
        GameEntity.idleCounter = 0;
        System.gc();
        Thread.yield();
    }

    /**
     * The slot ends up null whether or not it held a sheet, so repeated calls are harmless.
     */
    private static void unloadSprite(int number) {
        if (spriteSheets[number] != null) {
            spriteSheets[number].dispose();
        }

        spriteSheets[number] = null;
    }

    private static void loadCoreSprites() {
        if (transitionSprite == null) {
            try {
                transitionSprite = new Font();
                openFile("/S.bs");
                transitionSprite.load(dataStream);
                transitionSprite.setFrame(0, 0, -1, -1, false);
                transitionSprite.setFrame(1, 0, -1, -1, false);
                transitionSprite.setFrame(2, 0, -1, -1, true);
                closeFile();
            } catch (Exception e) {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 1, 1);
            }
        }

        // Sheets 3 and 14 are built only when their slot is empty, so repeated calls reuse them.
        // They are also the sheets that releaseResources keeps.
        if (spriteSheets[3] == null) {
            spriteSheets[3] = new Font(3);
            Font.registerFont(spriteSheets[3]);
            spriteSheets[3].setStyle(0);
            Font.setMetrics(0, 20);
            spriteSheets[3].setFrame(2, 0, -1, -1, false);
            spriteSheets[3].setFrame(0, 0, -1, -1, false);
            spriteSheets[3].setFrame(1, 0, -1, -1, true);
        }

        if (spriteSheets[14] == null) {
            spriteSheets[14] = new Font(14);
            spriteSheets[14].setFrame(2, 0, -1, -1, false);
            Font.registerFont(spriteSheets[14]);
            spriteSheets[14].setFrame(0, 0, -1, -1, false);
            spriteSheets[14].setFrame(1, 0, -1, -1, true);
        }

        saveManager.setState(-2);
    }

    /**
     * Only levels 1, 3, 6 and 8 have their own sheets to drop. Any other level unloads nothing
     * here, but memory is still collected.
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
        int slot;
        if (!resume) {
            savedCamY = GameEntity.camY;
            savedLevel = level;
            savedLives = lives;
            // The old lists are dropped and collected before the new ones are allocated, so both
            // sets never have to fit in memory together. There are seven lists: six of 100 ints
            // and the last of 300.
            actorLists = null;
            System.gc();
            Thread.yield();
            actorLists = new int[7][];

            for (int i = 0; i < 7; ++i) {
                if (i == 6) {
                    actorLists[i] = new int[300];
                } else {
                    actorLists[i] = new int[100];
                }
            }

            slot = GameEntity.levelIndex;
            bossController.targetX = levelPositions[slot * 2];
            bossController.targetY = levelPositions[slot * 2 + 1];
            // 46336 = 181 * 256 and 69120 = 270 * 256. Subtracting them puts the target near the
            // middle of the 360x540 screen.
            cameraOffsetX = bossController.targetX - 46336;
            cameraOffsetY = bossController.targetY - 69120;
            // levelInfo holds nine ints per level. Entries 6 and 7 give viewY and viewZ after
            // dividing by 8, and entry 8 carries the layer flag in bit 16. This read and the one
            // at line 780 must use the same slot layout.
            GameEntity.viewZ = levelInfo[slot * 9 + 8 - 1] / 8;
            GameEntity.viewY = levelInfo[slot * 9 + 7 - 1] / 8;
            GameEntity.savedLevel = GameEntity.levelIndex;
            GameEntity.savedViewY = GameEntity.viewY;
            GameEntity.savedViewZ = GameEntity.viewZ;
            player.setMirrored(false);
            player.visible = false;
            player.active = true;
            player.animId = menuIcons[playerType];
            player.updateState();
            GameEntity.savedCamY = GameEntity.camY;
            // The two companion actors take the two player types not chosen. For example,
            // playerType 2 gives types 0 and 1. This relies on playerType being 0..2.
            actors[playerSlotA].setAnimation((playerType + 1) % 3);
            actors[lastSpecialIndex].setAnimation((playerType + 2) % 3);
            bonusCount = 0;
            maxLife = 0;
            spawnTimer = 0;
            frozen = false;
        } else {
            slot = GameEntity.levelIndex = GameEntity.savedLevel;
            bossController.targetX = levelPositions[slot * 2];
            bossController.targetY = levelPositions[slot * 2 + 1];
            cameraOffsetX = bossController.targetX - 46336;
            cameraOffsetY = bossController.targetY - 69120;
            GameEntity.viewY = GameEntity.savedViewY;
            GameEntity.viewZ = GameEntity.savedViewZ;
            maxLife = bonusCount;
            player.spriteData = GameData.buttonCoords[5];
            GameEntity.camY = GameEntity.savedCamY;
            actors[playerSlotA].targetSlot = -1;
            actors[lastSpecialIndex].targetSlot = -1;
            actors[1].cachedFlag = false;

            int i;
            for (i = 0; i < entityCount; ++i) {
                // On resume, only the low four bits of each actor flag are cleared and the high
                // four are kept. Hit flags are zeroed completely.
                actorFlags[i] &= 0xf0;
            }

            for (i = 0; i < hitFlags.length; ++i) {
                hitFlags[i] = 0;
            }

            frozen = true;
        }

        actorCount = actors.length;
        levelReady = true;
        savedTime = level;
        pauseFlag = false;
        levelTicks = 0;
        levelScore = 0;
        GameEntity.paused = false;
        // actorCount must already equal actors.length before the pool is set up.
        setupPool();
        GameEntity.refresh();
        GameEntity.hasLayerFlag = (levelInfo[slot * 9 + 9 - 1] & 16) != 0;
    }

    /**
     * Each entity owns four ints in boundsBuffer. Index 0 and 2 are compared as its left and right
     * edges and 1 and 3 as its top and bottom. The test uses strict comparisons, so a box that
     * only touches the view edge still counts as visible.
     */
    private static boolean isInView(int entity) {
        if (cameraOffsetY > boundsBuffer[(entity << 2) + 3]) {
            return false;
        } else if (cameraOffsetY + 138240 < boundsBuffer[(entity << 2) + 1]) {
            return false;
        } else if (cameraOffsetX > boundsBuffer[(entity << 2) + 2]) {
            return false;
        } else if (cameraOffsetX + 92160 < boundsBuffer[entity << 2]) {
            return false;
        } else {
            return true;
        }
    }

}
