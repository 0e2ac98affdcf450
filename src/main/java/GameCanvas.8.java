import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean actionLatched = false;
    private static int toggleOption = 0;
    static int exitButtonX = -1;
    static int rightButtonWidth = -1;
    static int middleButtonWidth = -1;
    private static Font mainSheet;
    private static byte[] rawData;
    private static long lastTime;
    public static int screenState;
    public static Graphics screenGraphics;
    private static Font extraSheet;
    private static boolean paused = false;
    public static long tickCounter;
    private static int keyState;
    public static int viewX;
    public static int viewY;
    public static int[] intBuffer;
    public static Entity[] entities;
    public static int[][] grid;
    public static int worldX;
    public static int worldY;
    public static int worldWidth;
    public static int worldHeight;
    public static boolean soundEnabled = true;
    public static int difficulty;
    public static Font[] spriteSheets = new Font[63];
    public static int difficulty2;
    private static GameCanvas instance;
    static int introPhase = -2;
    public static boolean introDone;
    static int difficulty3;
    private static byte[] menuIcons = { 5, 6, 58, 7, 41 };
    private static int menuScrollX;
    private static int menuOffsetY;
    private static Font fontSheet;
    private static Image backBuffer;
    private static Graphics bufferImageGraphics;
    private static byte[] stateTable;
    private static int screenIndex;
    private static int cursorIndex;
    private static int transitionPhase;
    private static boolean inMenuMode;
    private static int lastCursor;
    private static int swayOffset;
    private static int swayDirection;
    private static int blinkCounter;
    private static boolean inputEnabled;
    private static int pendingAction;
    private static boolean showAltMenu;
    private static boolean menuFlag;
    private static int[] pixelBuffer;
    private static String dialogText;
    private static int fadeLevel;
    private static int timer;
    private static int textY;
    private static int helpTextHeight;
    private static boolean skipRequested;
    public static int fontHeight;
    static byte[] progressData;
    private static byte[] nodeFlags;
    private static SaveData saveManager;
    private static boolean hasSave;
    private static int pendingSaveSlot;
    public static int currentLevel;


    /**
     * Draws and drives one frame of the menu. It covers the title prompt, the rows, touch
     * handling, key navigation and the resulting actions.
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
            setMenuActive(false);
            refreshHud();
            drawOverlay(1);
            clipTo(screenGraphics, 0, 0, 360, 540);
        }
        beginFrame();
        int i = lastCursor;
        clipTo(screenGraphics, 0, 0, 360, 540);
        if(transitionPhase == 0)
        {
            if(fontSheet != null)
            {
                fontSheet.drawLayer(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                // The prompt blinks 5 frames on and 5 frames off.
                if(blinkCounter++ % 10 < 5)
                    drawText(getString(1061), 0, 280, 360, 1, false, 1);
                drawTitle();
            }
        } else
        {
            int k = 153;
            int i1 = 41;
            int highlight;
            int j;
            if(inMenuMode)
            {
                j = getStateField(screenIndex, 5);
                // This centres the rows vertically at a 41 px pitch; with 5 rows, the first row
                // starts at 167.
                k = (540 - j * i1) / 2;
                drawAnimated(37, 4, tickCounter, 180, 163);
            } else
            if(!inMenuMode && getStateField(screenIndex + 1, 4) == 3)
            {
                i1 = 45;
                j = getStateField(screenIndex, 5);
                // This centres j rows at a 45 px pitch in a 200 px band starting at y=186. With
                // j=3 and fontHeight=20, the rows take 110 px and the first row starts at 231.
                k = 186 + (200 - j * fontHeight - (j - 1) * (45 - fontHeight)) / 2;
                drawText(getString(228), 0, 170, 360, 1, false, 2);
                drawAnimated(37, 7, 0L, 180, 215);
            }
            if(screenIndex == 3)
            {
                int l = 6;
                if(nodeFlags[11] == 0)
                    l--;
                if(!MessageBox.isReady())
                    l--;
                drawAnimated(37, l, tickCounter, 180, k);
            }
            j = getStateField(screenIndex, 5);
            for(int l = 0; l < j; l++)
            {
                int l2;
                int i3;
                int j3;
                i3 = getStateField(l2 = screenIndex + 1 + l, 0);
                j3 = getStateField(l2, 4);
                highlight = 0;
                // These hide rules must match the ones used by cursor navigation below, or the
                // cursor can land on a row that is not drawn.
                if(i3 + 8 == 8 && nodeFlags[11] == 0)
                    continue;
                if(i3 + 8 == 18)
                    continue;
                // The label id is the entry type plus 224; for example, type 3 reads string 227.
                String s = getString((i3 + 216) + 8);
                if(i3 == 9)
                    s = getString(1063);
                int k2;
                if((k2 = MessageBox.pollChoice()) != -1 && i3 + 8 == 10)
                    if(k2 == 1)
                        s = getString((i3 + 216 + 24 - 10) + 8);
                    else
                    if(k2 == 2)
                        s = getString((i3 + 216 + 25 - 10) + 8);
                if(j3 == 3)
                    if(i3 + 8 == 17)
                    {
                        s = s + " : " + getString(toggleOption != 0 ? 1065 : 1064);
                        if(cursorIndex == l)
                        {
                            String s1 = getString(toggleOption != 0 ? 1067 : 1066);
                            int j2;
                            // scrolling hint text restarts from the right edge once it has left the screen
                            if((j2 = drawText(s1, menuScrollX, 502, 65535, 4, false, 0)) >= 0)
                                menuScrollX -= 2;
                            else
                                menuScrollX = 360;
                        }
                    } else
                    if(i3 + 8 == 16)
                    {
                        String s2;
                        if(difficulty == 0)
                            s2 = getString(1217);
                        else
                            s2 = getString(1216);
                        s = s + ": " + s2;
                    }
                if(i3 + 8 == 10 && !MessageBox.isReady())
                    continue;
                if(cursorIndex == l)
                {
                    highlight = tickCounter % 10L < 5L ? 1 : 0;
                    i = k + fontHeight / 2 - 1;
                }
                drawAnimated(37, cursorIndex != l ? 2 : 3, tickCounter, 180, k + fontHeight / 2 - 1);
                if(j3 == 3 || j3 == 2)
                {
                    spriteSheets[20].setText(s);
                    // Labels 160 px wide or wider are cut to 15 characters plus "..." unless they
                    // are selected.
                    if(Font.textWidth < 160)
                        drawText(s, 0, k, 360, 1, false, highlight);
                    else
                    if(cursorIndex != l)
                    {
                        String s3;
                        int length;
                        if((length = s.length()) < 15)
                            s3 = s.substring(0, length);
                        else
                            s3 = s.substring(0, 15) + "...";
                        drawText(s3, 0, k, 360, 1, false, highlight);
                    } else
                    {
                        // selected long entry sways back and forth inside a clipped box
                        screenGraphics.setClip(110, k - 4, 160, 20);
                        // The sway amplitude is the overflow beyond 160 px, at least 10, so the
                        // text swings between -j3 and +j3.
                        j3 = Font.textWidth - 160;
                        if(j3 < 10)
                            j3 = 10;
                        if((swayOffset += swayDirection) >= j3)
                            swayDirection = -1;
                        else
                        if(swayOffset <= -j3)
                            swayDirection = 1;
                        drawText(s, swayOffset, k, 360, 1, false, highlight);
                        // Restore the full clip, or every later draw this frame would be confined
                        // to the sway box.
                        screenGraphics.setClip(0, 0, 360, 540);
                    }
                } else
                {
                    drawText(s, 0, k, 360, 1, false, highlight);
                }
                if(cursorIndex == l)
                    drawAnimated(37, 1, tickCounter, 180, k + fontHeight / 2 - 1);
                if(i3 + 8 == 10)
                {
                    if(!MessageBox.isReady())
                        continue;
                    if(progressData[177] == 1)
                        drawAnimated(37, 15, tickCounter, 247, k);
                }
                i3 = spriteSheets[37].getFrameWidth(cursorIndex != l ? 2 : 3, 0);
                j3 = spriteSheets[37].getFrameHeight(cursorIndex != l ? 2 : 3, 0);
                int k3 = (360 - i3) / 2;
                int l3 = k + fontHeight / 2 - 1 - j3 / 2;
                if(isHovered(k3, l3, i3, j3))
                    cursorIndex = l;
                if(isClicked(k3, l3, i3, j3) || actionLatched)
                {
                    actionLatched = true;
                    // A tap latches the action across frames and only fires once the highlighted
                    // row sits where it did last frame. A tap that first moves the cursor
                    // therefore activates one frame later, through KEY_NUM5.
                    if(i == lastCursor)
                    {
                        instance.keyPressed(53);
                        instance.keyReleased(53);
                        actionLatched = false;
                    }
                }
                k += i1;
            }

            lastCursor = i;
            drawAnimated(37, 0, tickCounter, 0, lastCursor);
            drawCommandBar(false, 255, 255);
        }
        if(transitionPhase == 0)
        {
            // Any key or tap on the title leaves phase 0; the rows appear from the next frame.
            if(keyState != 0 || isClicked(0, 0, 360, 540))
                transitionPhase = 1;
            return;
        }
        int j = getStateField(screenIndex, 5);
        int j1;
        int k1 = getStateField(j1 = screenIndex + cursorIndex + 1, 4);
        if(inputEnabled)
        {
            if(isInputHeld(65538))
            {
                // Adding j before the modulo keeps the index in 0..j-1. j must be non-zero.
                cursorIndex = (cursorIndex + 1 + j) % j;
                // Each check steps at most once and they run in a fixed order (type 0, then 10,
                // then 2), so hidden rows are passed only when they come in that order.
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 8 && nodeFlags[11] == 0)
                    cursorIndex = (cursorIndex + 1 + j) % j;
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 18)
                    cursorIndex = (cursorIndex + 1 + j) % j;
                if(!MessageBox.isReady() && getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 10)
                    cursorIndex = (cursorIndex + 1 + j) % j;
                // Any navigation restarts the hint scroll from the right edge.
                menuScrollX = 360;
            }
            if(isInputHeld(1025))
            {
                cursorIndex = (cursorIndex - 1 + j) % j;
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 8 && nodeFlags[11] == 0)
                    cursorIndex = (cursorIndex - 1 + j) % j;
                if(getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 18)
                    cursorIndex = (cursorIndex - 1 + j) % j;
                if(!MessageBox.isReady() && getStateField(screenIndex + cursorIndex + 1, 0) + 8 == 10)
                    cursorIndex = (cursorIndex - 1 + j) % j;
                menuScrollX = 360;
            }
            if(isInputHeld(8208))
            {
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
            switch(k1)
            {
            case 1:
                // Column 3 of the target screen records the screen to return to, which the back
                // action reads.
                setStateField(j1 = getStateField(j1, 5), 3, screenIndex);
                setStateField(j1, 4, cursorIndex);
                enterScreen(j1, 0);
                handleSelect(false);
                break;

            case 2:
                switch(j1 = getStateField(j1, 5))
                {
                case 0:
                    screenState = 7;
                    cursorIndex = 1;
                    introPhase = 1;
                    break;

                case 1:
                    screenState = 16;
                    showAltMenu = false;
                    difficulty2 = 1;
                    if(nodeFlags[11] != 0)
                        introPhase = 0;
                    else
                        introPhase = 1;
                    menuFlag = false;
                    difficulty2 = 1;
                    handleSelect(false);
                    break;

                case 2:
                    screenState = 7;
                    cursorIndex = 1;
                    introPhase = 0;
                    break;

                case 3:
                    screenState = 12;
                    break;

                case 4:
                    screenState = 13;
                    introPhase = 0;
                    break;

                case 5:
                    screenState = 14;
                    introPhase = -140;
                    break;

                case 6:
                    fontSheet = null;
                    saveManager.clear();
                    MessageBox.show(getString(1056), 0);
                    screenState = 15;
                    progressData[177] = 0;
                    syncRecordStore(true);
                    break;

                case 7:
                    screenState = 16;
                    introPhase = 6;
                    menuOffsetY = 486;
                    showAltMenu = true;
                    break;
                }
                handleSelect(true);
                break;

            case 3:
                // cycle the option value stored in column 6 of the entry
                int i2 = getStateField(j1, 6);
                int k4 = getStateField(getStateField(j1, 5), 5);
                // This wraps the value inside the count held in column 5 of the linked row; with a
                // count of 3, value 2 becomes 0.
                setStateField(j1, 6, (i2 + 1 + k4) % k4);
                handleSelect(true);
                resetScrollPhase();
                break;
            }
        }
        if(pendingAction == 1048576)
        {
            pendingAction = 0;
            handleSelect(false);
            // Back only leaves when the stored parent is above 0, so screen 0 can never be
            // returned to this way.
            if((j1 = stateTable[screenIndex * 7 + 3]) > 0)
                enterScreen(j1, 0);
        }
    }

    private static void enterScreen(int i, int j)
    {
        screenIndex = i;
        cursorIndex = 0;
        if(i == 3)
        {
            unloadSprite(menuIcons[difficulty3]);
            inMenuMode = false;
            // Row 0 is hidden while nodeFlags[11] is 0, so the cursor starts on row 1.
            cursorIndex = nodeFlags[11] != 0 ? 0 : 1;
        } else
        if(i == 16)
            inMenuMode = true;
        lastCursor = 0;
    }

    // each entry of the state table spans 7 bytes
    private static void setStateField(int i, int j, int k)
    {
        stateTable[i * 7 + j] = (byte)k;
    }

    /**
     * Masking returns 0..255, so a stored 0xff reads back as 255, not -1.
     */
    private static int getStateField(int i, int j)
    {
        return stateTable[i * 7 + j] & 0xff;
    }

    private static void drawOverlay(int i)
    {
        clipTo(screenGraphics, 0, 0, 360, 540);
        if(i == 0 && transitionPhase != 0)
            if(fontSheet != null)
            {
                boolean flag = introPhase == 6 || introPhase == 5 || introPhase == 3 || screenState == 4;
                if(screenState != 8 && flag)
                    fontSheet.drawLayer(screenGraphics, 3, 0, 0, 0, 0, 0, 0);
                else
                    fontSheet.drawLayer(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
            } else
            if(backBuffer != null)
            {
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
            }
        if(i == 0)
        {
            // Mode 0 draws only the bottom bar; mode 1 also draws the 25 px top bar with a title.
            fillBox(0, -1, 0, 519, 360, 21);
            return;
        }
        fillBox(0, -1, 0, 0, 360, 25);
        fillBox(0, -1, 0, 519, 360, 21);
        if(inMenuMode)
        {
            if(screenState == 12)
            {
                // This centres the title vertically in the 25 px top bar.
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
     * become k*40/100+1, and 2..6 become 1.
     */
    private static int scaleDelta(int i)
    {
        int j;
        if(i > 0)
            j = 1;
        else
        if(i == 0)
            j = 0;
        else
            j = -1;
        int k;
        // For example, 50 gives 20, 30 gives 14, 10 gives 5, 5 gives 1 and -30 gives -14.
        if((k = i * j) > 40)
            k = 20;
        else
        if(k >= 20)
            k = 14;
        else
        if(k >= 7)
            k = k * 40 / 100 + 1;
        else
        if(k > 1)
            k = 1;
        return k * j;
    }

    private static void drawCommandBar(boolean useDefaults, int leftIcon, int rightIcon)
    {
        // Alpha is switched on only for this bar and must be reset at the end.
        spriteSheets[20].setAlpha(1);
        int state;
        if(!useDefaults)
        {
            leftIcon = getStateField(screenIndex + 1 + cursorIndex, 2);
            rightIcon = getStateField(screenIndex + 1 + cursorIndex, 3);
            // Types 2 and 3 both show icon 12.
            if(leftIcon == 2)
                leftIcon = 12;
            if(leftIcon == 3)
                leftIcon = 12;
            if(rightIcon != 0xff)
                rightIcon = 0xff;
        }
        if(leftIcon != 0xff)
            if(leftIcon == 100)
            {
                state = 1;
                spriteSheets[20].setText(getString(1013));
                rightButtonWidth = Font.textWidth;
                // The button is at least 34 px wide, and its hover area extends 10 px beyond it.
                if(rightButtonWidth < 34)
                    rightButtonWidth = 34;
                if(isHovered((360 - rightButtonWidth) - 10, 518, rightButtonWidth + 10, 21))
                {
                    state = 3;
                }
                drawButtonBg((360 - rightButtonWidth) - 5, rightButtonWidth);
                drawText(getString(1013), (360 - rightButtonWidth) - 5, 525, rightButtonWidth, 1, false, state);
            } else
            {
                state = 0;
                rightButtonWidth = 34;
                if(isHovered((360 - rightButtonWidth) - 10, 518, rightButtonWidth + 10, 21))
                    state = 1;
                drawButtonBg((360 - rightButtonWidth) - 5, rightButtonWidth);
                spriteSheets[14].drawLayer(screenGraphics, leftIcon, state, (360 - rightButtonWidth / 2) - 8 - 5, 521, 0, 0, 0);
            }
        if(rightIcon != 0xff)
        {
            state = 0;
            exitButtonX = 34;
            if(isHovered(0, 518, exitButtonX + 10 + 20, 21))
                state = 1;
            drawButtonBg(5, exitButtonX);
            spriteSheets[14].drawLayer(screenGraphics, rightIcon, state, 14, 521, 0, 0, 0);
        }
        spriteSheets[20].setAlpha(0);
    }


    private static void handleSelect(boolean select)
    {
        int i;
        i = screenIndex + 1 + cursorIndex;
        if(select)
        {
            switch(i)
            {
            case 5:
                currentLevel = 0;
                return;

            case 13:
                if(difficulty == 0)
                    difficulty = SaveData.lastIndex;
                else
                    difficulty = 0;
                saveManager.clear();
                playEffect(19);
                syncRecordStore(true);
                break;

            case 14:
                // This flips between 0 and 1.
                toggleOption = 1 - toggleOption;
                syncRecordStore(true);
                return;

            case 17:
                screenState = 5;
                inMenuMode = false;
                // A pending slot is restored once and then marked as used with -1.
                if(hasSave && pendingSaveSlot >= 0)
                {
                    saveManager.restoreSlot(pendingSaveSlot);
                    pendingSaveSlot = -1;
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
            if(pendingSaveSlot >= 0)
            {
                saveManager.restoreSlot(pendingSaveSlot);
                pendingSaveSlot = -1;
            }
            inMenuMode = false;
        }
    }

    public static boolean isInputHeld(int mask)
    {
        if((keyState & mask) != 0)
            return true;
        return false;
    }

    private static void drawFadedImage(int alpha)
    {
        int[] pixels = pixelBuffer;
        // Two integer steps scale 0..256 to 0..255: 128 gives 50 then 127, and 255 gives 99 then
        // 252, so the image never reaches full opacity.
        int alpha100 = (alpha * 100) / 256;
        int[] buf = pixels;
        int alpha255 = (alpha100 * 255) / 100;
        int len = buf.length;
        // keep the transparent key colours untouched, apply the alpha to the rest
        for(int k = 0; k < len; k++)
        {
            // The buffer is faded in place on every frame, so the old alpha bits are cleared
            // first; without this the OR could only raise alpha and a fade-out would never show.
            buf[k] &= 0xffffff;
            // 16711935 is the colour the intro fills the off-screen image with before drawing
            // text, so background pixels keep alpha 0 and never cover what lies beneath.
            if(buf[k] != 16711935 && buf[k] != 16253176)
                buf[k] |= alpha255 << 24;
        }

        screenGraphics.drawRGB(pixelBuffer, 0, 360, 0, 76, 360, 224, true);
    }

    /**
     * Intro sequence: 0 renders the first text off-screen, 1, 4 and 7 fade in, 2 and 5 hold it, 3
     * and 6 fade out and render the next text, 8 holds briefly and builds the help text, 9 scrolls
     * it, 10 waits for the player.
     */
    private static void updateIntro()
    {
        switch(introPhase)
        {
        case 1:
        case 4:
        case 7:
            break;

        // Text is drawn onto the key colour in an off-screen 360x224 image and copied into
        // pixelBuffer, which drawFadedImage then fades.
        case 0:
            if(fontSheet.cellIndices[1] != null)
            {
                for(int i = 0; i < fontSheet.cellIndices[1].length; i++)
                    fontSheet.cellIndices[1][i] = null;

                fontSheet.cellIndices[1] = null;
            }
            if(backBuffer == null)
                backBuffer = Image.createImage(360, 224);
            // Draw calls go through screenGraphics, so it is pointed at the off-screen image and
            // must be restored afterwards.
            bufferImageGraphics = screenGraphics;
            screenGraphics = backBuffer.getGraphics();
            screenGraphics.setColor(16711935);
            screenGraphics.fillRect(0, 0, 360, 224);
            drawText(getString(1000), 0, 5, 360, 1, false, 1);
            pixelBuffer = new int[360 * 224];
            backBuffer.getRGB(pixelBuffer, 0, 360, 0, 0, 360, 224);
            screenGraphics = bufferImageGraphics;
            introPhase++;
            fadeLevel = 0;
            timer = 0;
            skipRequested = false;
            break;

        case 2:
        case 5:
        case 8:
            timer++;
            if(isInputHeld(1048576))
                skipRequested = true;
            // 99999 ends any hold on this tick. skipRequested stays set, so one press also cuts
            // short the fade-out that follows.
            if(skipRequested)
                timer = 99999;
            // Phase 8 holds for only 30 ticks and then builds the help text that phase 9 scrolls.
            if(introPhase != 2 && introPhase != 5)
            {
                if(timer >= 30)
                {
                    timer = 0;
                    introPhase++;
                    dialogText = null;
                    dialogText = getString(1001) + "^^^^^^^^";
                    for(int i = 0; i < 6; i++)
                    {
                        dialogText = dialogText + getString(i + 1148);
                        dialogText = dialogText + "^";
                    }

                    if(MessageBox.isReady())
                    {
                        dialogText = dialogText + "^";
                        dialogText = dialogText + getString(1042);
                    } else
                    {
                        dialogText = dialogText + "^^^";
                    }
                    // The height measured at 360 px is the distance phase 9 scrolls.
                    helpTextHeight = spriteSheets[20].measureText(dialogText, 360);
                }
            } else
            if(timer >= 220)
            {
                timer = 0;
                introPhase++;
            }
            if(fontSheet != null)
                fontSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            drawFadedImage(fadeLevel);
            drawCommandBar(true, 100, 255);
            return;

        case 3:
        case 6:
            if(fontSheet != null)
                fontSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            drawFadedImage(fadeLevel);
            // At 6 per tick, a fade-out from 255 takes 43 ticks.
            fadeLevel -= 6;
            if(isInputHeld(1048576))
                skipRequested = true;
            if(skipRequested)
            {
                // -1 ends the fade-out on this tick and consumes the skip.
                fadeLevel = -1;
                skipRequested = false;
            }
            if(fadeLevel < 0)
            {
                bufferImageGraphics = screenGraphics;
                screenGraphics = backBuffer.getGraphics();
                screenGraphics.setColor(16711935);
                screenGraphics.fillRect(0, 0, 360, 224);
                if(introPhase == 3)
                    drawText(getString(1071), 0, 55, 360, 1, false, 1);
                else
                    drawText(getString(1001), 0, 55, 360, 1, false, 1);
                pixelBuffer = new int[360 * 224];
                backBuffer.getRGB(pixelBuffer, 0, 360, 0, 0, 360, 224);
                screenGraphics = bufferImageGraphics;
                fadeLevel = 0;
                timer = 0;
                introPhase++;
            }
            drawCommandBar(true, 100, 255);
            return;

        case 10:
            if(!MessageBox.isReady())
            {
                // With no message box ready, the intro ends directly at the main menu.
                introPhase = 0;
                dialogText = null;
                screenState = 3;
                fontSheet = null;
                resetHud();
                enterScreen(3, 0);
                playEffect(18);
                return;
            }
            if(fontSheet != null)
                fontSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            screenGraphics.setClip(0, 76, 360, 224);
            drawText(dialogText, 0, textY, 360, 1, false, 1);
            screenGraphics.setClip(0, 0, 360, 540);
            timer++;
            // The timer cycles through 1..6, and the prompt shows on 4 of every 6 ticks.
            if(timer > 5)
                timer = 0;
            else
            if(timer >= 2)
                drawText(getString(1061), 0, 226, 360, 1, false, 1);
            if(isInputHeld(8208) || isClicked(0, 0, 360, 540))
            {
                dialogText = null;
                introPhase = 0;
                fontSheet = null;
                saveManager.clear();
                MessageBox.show(getString(1056), 0);
                screenState = 15;
            }
            return;

        case 9:
            screenGraphics.setClip(0, 0, 360, 540);
            if(fontSheet != null)
                fontSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            screenGraphics.setClip(0, 76, 360, 224);
            // The text rises 2 px per tick from y=131 inside the 224 px window.
            drawText(dialogText, 0, 131 - timer, 360, 1, false, 1);
            timer += 2;
            if(timer > helpTextHeight)
            {
                // Step back one tick so textY freezes on the last drawn position, then release the
                // off-screen buffers.
                timer -= 2;
                textY = 131 - timer;
                backBuffer = null;
                bufferImageGraphics = null;
                pixelBuffer = null;
                timer = 0;
                introPhase++;
                screenGraphics.setClip(0, 0, 360, 540);
                return;
            }
            return;

        default:
            return;
        }
        // fade the prepared text image in
        if(fontSheet != null)
            fontSheet.drawLayer(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        drawFadedImage(fadeLevel);
        // At 6 per tick, a fade-in from 0 passes 255 after 43 ticks and is then clamped.
        fadeLevel += 6;
        if(isInputHeld(1048576))
        {
            // 256 forces the clamp below on this tick.
            fadeLevel = 256;
            skipRequested = true;
        }
        if(fadeLevel > 255)
        {
            fadeLevel = 255;
            timer = 0;
            introPhase++;
        }
        drawCommandBar(true, 100, 255);
    }


}
