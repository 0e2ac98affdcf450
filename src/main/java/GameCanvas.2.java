import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int inputMode;
    private static int touchCapture = 0;
    static int leftSoftkeyWidth = -1;
    static int rightSoftkeyWidth = -1;
    private static int lastTapX = -1;
    private static int lastTapY = -1;
    private static int tapX = -1;
    private static int tapY = -1;
    static int prevPointerX = -1;
    static int prevPointerY = -1;
    static int pointerX = -1;
    static int pointerY = -1;
    private static boolean pointerReleased = false;
    private static Font font;
    static public byte[] compressedData;
    static public int compressedLength;
    private static long range;
    private static long code;
    private static byte[] decodedData;
    private static int decodeOffset;
    private static short[] probabilities;
    private static int[] buttonBounds = new int[] {
        210, 300, 225, 295, 130, 330, 132, 340, 115, 385, 110, 278, 105, 295, 85, 295, 75, 285
    };
    static public GloftHAWX midlet=null;
    static public int screenState;
    static public Graphics screenGraphics;
    private static boolean running;
    private static long frameStartTime;
    private static long frameDuration;
    public static long paintCount;
    private static boolean throttleFrames = true;
    public static int keysHeld;
    private static int keysPressed;
    public static int keysCurrent;
    private static int keysReleased;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int keyHoldFrames;
    public static int loopCount;
    public static int[][] dataTables;
    public static GameEntity player;
    public static int selection = -1;
    public static Font[] spriteSheets=new Font[63];
    public static boolean canPause = true;
    private static boolean suspended;
    private static Display display=null;
    private static GameCanvas instance;
    private static boolean wrongOrientation = false;
    private static boolean orientationReady = false;
    private static long lastPaintTime;
    static int subState = -2;
    private static boolean fastMode;
    private static int bottomAreaMode = 1;
    public static boolean stateFlag;
    private static int resumeCounter;
    public static GameEntity focusEntity;
    private static int pendingInputMode;
    private static boolean inSubMenu;
    public static int currentMusic;
    private static SoundPlayer soundPlayer;
    private static boolean fullRedraw;
    private static int resumeMusic;
    private static int transitionLength;
    private static int blurRadius;
    private static Image transitionImage;
    private static int[] transitionPixels;
    private static int[] blurBuffer;
    private static Graphics transitionGraphics;
    private static int transitionFrame;
    public static boolean transitionActive;
    private static int transitionTop;
    private static int transitionHeight;
    private static int transitionOffset;
    private static boolean transitionSwapped;

    /** Unpacks an LZMA-compressed block (13-byte header) into decodedData */
    private static void decompress(byte[] data) {
        // Header layout: byte 0 is the properties byte, bytes 5 to 8 hold the low four bytes of
        // the little-endian output size, and the rest of the header is not used here.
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
        // The properties byte is (pb * 5 + lp) * 9 + lc. For example, 93 gives pb = 2, lp = 0 and
        // lc = 3.
        for (; propByte >= 45; propByte -= 45) {
            pb++;
        }
        int lp = 0;
        for (; propByte >= 9; propByte -= 9) {
            lp++;
        }
        int lc = propByte;
        // The shift binds looser than the addition, so this is 768 << (lc + lp). For lc = 3 and lp
        // = 0 that is 1846 + 6144 = 7990 probabilities.
        int numProbs = 1846 + (768 << lc + lp);
        decodedData = new byte[outSize];
        probabilities = new short[numProbs];
        int probBytes = numProbs << 1;
        int compLen = compressed.length;
        int requiredProbs = 1846 + (768 << lc + lp);
        short[] probs = probabilities;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int pos = 0;
        int posStateMask = (1 << pb) - 1;
        int litPosMask = (1 << lp) - 1;
        if (probBytes >= requiredProbs << 1) {
            for (int i = 0; i < requiredProbs; i++) {
                // 1024 is half of the 11-bit probability scale, so every context starts with no
                // bias.
                probs[i] = 1024;
            }
            compressedData = compressed;
            compressedLength = compLen;
            decodeOffset = 0;
            code = 0L;
            range = 4294967295L;
            for (int i = 0; i < 5; i++) {
                // The stream begins with a zero byte, so five bytes still leave code within 32
                // bits.
                code = code << 8 | nextByte();
            }
            // Main decoder loop
            while (pos < outSize) {
                int posState = pos & posStateMask;
                // Table offsets: 0 isMatch, 192 isRep, 204/216/228 rep choices, 240 isRep0Long,
                // 432 distance slots, 688 and 802 distance bits, 818 and 1332 lengths, 1846
                // literals.
                if (readBit(0 + (state << 4) + posState) == 0) {
                    // Each literal context has 768 entries, chosen by the low lp bits of pos and
                    // the top lc bits of the previous byte. With lc = 3, lp = 0 and prevByte 0xE0,
                    // it uses context 7.
                    int literalProbs = 1846 + 768 * (((pos & litPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                    // State transition after a literal: states 0 to 3 go to 0, 4 to 9 drop by 3,
                    // and 10 and 11 drop by 6.
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }
                    // The first literal after a match is decoded against the byte at distance
                    // rep0. The offset (matchBit + 1) << 8 picks 0x100 or 0x200, and after the
                    // first mismatching bit the plain literal tree takes over.
                    if (prevWasMatch != 0) {
                        byte matchByte = decodedData[pos - rep0];
                        int symbol = 1;
                        do {
                            int matchBit = matchByte >> 7 & 1;
                            matchByte <<= 1;
                            int bit = readBit(literalProbs + (matchBit + 1 << 8) + symbol);
                            symbol = symbol << 1 | bit;
                            if (matchBit != bit) {
                                for (; symbol < 256; symbol = symbol << 1 | readBit(literalProbs + symbol)) {}
                                break;
                            }
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                        prevWasMatch = 0;
                    } else {
                        int symbol = 1;
                        while ((symbol = symbol << 1 | readBit(literalProbs + symbol)) < 256) {}
                        prevByte = symbol & 0xff;
                    }
                    decodedData[pos++] = (byte) prevByte;
                    continue;
                }
                prevWasMatch = 1;
                int len;
                // A 1 here means the match reuses one of the four recent distances. A 0 means a
                // new distance follows.
                if (readBit(state + 192) == 1) {
                    if (readBit(state + 204) == 0) {
                        if (readBit(240 + (state << 4) + posState) == 0) {
                            // Short rep: a single byte at rep0
                            state = state < 7 ? 9 : 11;
                            // Short rep copies exactly one byte and reads no length.
                            prevByte = decodedData[pos - rep0] & 0xff;
                            decodedData[pos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        int dist;
                        // The chosen recent distance moves to rep0 and the ones before it shift
                        // down one place, so no distance is lost.
                        if (readBit(state + 216) == 0) {
                            dist = rep1;
                        } else {
                            if (readBit(state + 228) == 0) {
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
                    len = decodeSymbol(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    // A new distance pushes the history down, and the old rep3 is dropped.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    len = decodeSymbol(818, posState);
                    int slot;
                    // The slot tree is picked by length, with lengths of 3 and more sharing the
                    // last of four 64-entry trees.
                    if ((slot = decodeTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                        // Example: slot 9 gives shiftBits 3 and baseDist 24, so the distance lies
                        // in 24 to 31 before the final increment.
                        int shiftBits = (slot >> 1) - 1;
                        int baseDist = (2 | slot & 1) << shiftBits;
                        if (slot < 14) {
                            rep0 = baseDist + decodeBits(baseDist + 688 - slot - 1, shiftBits);
                        } else {
                            // Direct bits, read without probabilities
                            int directCount = shiftBits - 4;
                            long rangeNow = range;
                            long codeNow = code;
                            int result = 0;
                            for (int z = directCount; z > 0; z--) {
                                rangeNow >>= 1;
                                result <<= 1;
                                if (codeNow >= rangeNow) {
                                    codeNow -= rangeNow;
                                    result |= 1;
                                }
                                // Normalise whenever range falls below 2^24, matching the range
                                // coder's refill rule.
                                if (rangeNow < 16777216L) {
                                    rangeNow <<= 8;
                                    codeNow = codeNow << 8 | nextByte();
                                }
                            }
                            range = rangeNow;
                            code = codeNow;
                            rep0 = baseDist + (result << 4) + decodeBits(802, 4);
                        }
                    } else {
                        rep0 = slot;
                    }
                    // Distances are coded minus one. rep0 holds the real distance, which is why
                    // the rep values start at 1.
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
        probabilities = null;
        compressedData = null;
        System.gc();
    }

    /** Read and unpack a compressed resource via Class.getResourceAsStream */
    private static InputStream openCompressedResource(String path){

        try
        {
            // This is resolved through String's class, so a relative path is looked up under
            // java/lang. Absolute names starting with '/' are unaffected. A missing resource fails
            // below and makes the method return null.
            InputStream classStream=path.getClass().getResourceAsStream(path);

            //Read size
            DataInputStream dis1=new DataInputStream(classStream);

            // The resource starts with a big-endian 4-byte length, followed by that many
            // compressed bytes.
            byte[] buffer = new byte[dis1.readInt()];

            //Read data
            dis1.readFully(buffer);

            //Close stream
            dis1.close();

            decompress( buffer);

            //Open output stream
            ByteArrayInputStream s=new ByteArrayInputStream(GameCanvas.decodedData);
            // The static reference is cleared so it does not outlive this stream. The stream still
            // holds the array.
            GameCanvas.decodedData=null;

            return s;
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public GameCanvas(GloftHAWX owner) {
        setFullScreenMode(true);
        midlet = owner;
        running = true;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        (soundPlayer = new SoundPlayer()).start();
        new Thread(this).start();
        instance = this;
        orientationReady = false;
        // Any width other than 360 is treated as the wrong orientation.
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

    protected final void sizeChanged(int w, int h) {
        if (w == 360) {
            wrongOrientation = false;
            return;
        }
        wrongOrientation = true;
    }

    public final void run() {
        try {
            while (running) {
                frameStartTime = System.currentTimeMillis();
                // Any release restarts the hold counter.
                if (pendingReleased != 0) {
                    keyHoldFrames = 0;
                }
                keysPressed = pendingPressed;
                keysReleased = pendingReleased;
                // If a key is pressed and released within one frame, release wins here.
                // keysCurrent below still reports it for that frame.
                keysHeld = (keysHeld | keysPressed) & ~keysReleased;
                pendingPressed = 0;
                pendingReleased = 0;
                loopCount++;
                keysCurrent = keysHeld | keysPressed;
                prevPointerX = pointerX;
                prevPointerY = pointerY;
                if (pointerReleased) {
                    // A released pointer is kept only in state 5 with no capture and above y 540.
                    // Otherwise the position is cleared.
                    if (touchCapture != 0 || screenState != 5 || pointerY >= 540) {
                        pointerX = -1;
                        pointerY = -1;
                    }
                    pointerReleased = false;
                }
                // A tap stays visible for exactly one frame.
                lastTapX = tapX;
                lastTapY = tapY;
                tapX = -1;
                tapY = -1;
                // Touch areas of the soft keys
                if (isPointerInRect(0, 507, leftSoftkeyWidth + 10, 41) && screenState != 3 && subState != 1 && subState != 3) {
                    keyPressed(6);
                    keyReleased(6);
                }
                if (isPointerInRect(360 - rightSoftkeyWidth - 10, 518, rightSoftkeyWidth + 10, 21)) {
                    keyPressed(7);
                    keyReleased(7);
                }
                if (isShown() && !suspended) {
                    repaint();
                    serviceRepaints();
                    frameDuration = System.currentTimeMillis() - frameStartTime;
                    // Frames are held to at least 62 ms, about 16 per second. Fast mode with a
                    // focus entity skips this.
                    if (focusEntity == null || !fastMode) {
                        long now;
                        do {
                            Thread.yield();
                            Math.abs(frameStartTime + 62 - System.currentTimeMillis());
                            now = System.currentTimeMillis();
                        } while (now < frameStartTime + 62);
                    }
                    paintCount += 1L;
                    continue;
                }
                // While hidden or suspended, the loop keeps running but skips painting.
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

    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        // The rotate message is drawn only after sprite sheet 20 is loaded. Until then, normal
        // painting goes on.
        if (wrongOrientation && orientationReady && spriteSheets[20] != null) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            drawText(getString(1062), 0, (getHeight() >> 1) - 20, getWidth(), 1, false, 1);
            return;
        }
        // The band from y 540 to 652 is scene-painted in mode 0 and filled white in mode 1 or
        // black in mode 2.
        if (bottomAreaMode == 0 && screenState != 15) {
            paintScene(screenGraphics);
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
        // A pending full redraw clears the 360x540 play area once.
        if (fullRedraw && screenState >= 1) {
            resetState();
            fullRedraw = false;
            screenGraphics.setClip(0, 0, 360, 540);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 360, 540);
        }
        try {
            // Blurred scene transition
            if (transitionActive && screenState == 5) {
                // The first 15 frames scroll in and ease the player toward -13824. Frame 15 swaps
                // the scene, and the last 15 frames ease back toward 69120.
                if (transitionFrame < 15) {
                    transitionOffset += transitionTop / 15;
                    player.y += transitionFrame * (-13824 - player.y) / 15;
                } else if (transitionFrame == 15) {
                    switchScene();
                    transitionSwapped = false;
                    player.setAnimation(9);
                } else if (transitionFrame > transitionLength - 15) {
                    transitionOffset -= transitionTop / 15;
                    player.y += (transitionFrame - (transitionLength - 15)) * (69120 - player.y) / 15;
                    player.x = 46336;
                } else {
                    if (transitionFrame == transitionLength / 2) {
                        switchScene();
                        player.setAnimation(9);
                        player.x = 46336;
                        player.y = 138240;
                        transitionSwapped = true;
                    }
                    transitionOffset = transitionTop;
                    if (transitionFrame < transitionLength / 2) {
                        // The blur grows from 1 to 25 at the midpoint and then shrinks. With
                        // length 60, frame 10 gives radius 9.
                        blurRadius = 1 + 24 * transitionFrame / (transitionLength / 2);
                        player.y -= 3072;
                    } else {
                        blurRadius = 1 + 24 * (transitionLength - transitionFrame) / (transitionLength / 2);
                    }
                    // This needs transitionLength of at least 2, otherwise the divisions above
                    // fail. The two passes swap the dimensions and end back in transitionPixels.
                    transitionImage.getRGB(transitionPixels, 0, 360, 0, transitionTop, 360, transitionHeight);
                    blurPass(transitionPixels, blurBuffer, 360, 0, transitionHeight, blurRadius);
                    blurPass(blurBuffer, transitionPixels, transitionHeight, 0, 360, blurRadius);
                }
                // The last frame releases the buffers and allows pausing again.
                if (++transitionFrame >= transitionLength) {
                    transitionGraphics = null;
                    transitionPixels = null;
                    blurBuffer = null;
                    transitionImage = null;
                    transitionFrame = 0;
                    transitionActive = false;
                    transitionSwapped = false;
                    canPause = true;
                }
            }
            drawFrame();
            long elapsed = System.currentTimeMillis() - lastPaintTime;
            lastPaintTime = System.currentTimeMillis();
            // A long gap between paints means the application was interrupted
            if (elapsed > 3000L && lastPaintTime != 0L) {
                resetState();
                if (!suspended) {
                    fullRedraw = true;
                    suspended = true;
                    if (currentMusic == -1 && SoundPlayer.currentSound == -1) {
                        resumeMusic = -1;
                    } else {
                        // Music resumes later only if it was playing and the player says it can
                        // resume.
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
                if (suspended) {
                    sleep(10);
                    suspended = false;
                    frameStartTime = System.currentTimeMillis();
                    System.currentTimeMillis();
                    System.currentTimeMillis();
                    // All key state is dropped so keys held before the interruption do not stick.
                    keysPressed = 0;
                    keysReleased = 0;
                    keysHeld = 0;
                    pendingPressed = 0;
                    pendingReleased = 0;
                    // Input mode is forced to 1 or 0 only for these states. Otherwise the previous
                    // pending mode stays.
                    if (screenState != 2 && screenState != 7 && (screenState != 16 || subState != 0)) {
                        if (screenState == 6 || screenState == 16 && subState == 4) {
                            pendingInputMode = 0;
                        }
                    } else {
                        pendingInputMode = 1;
                    }
                    inputMode = pendingInputMode;
                    pointerX = -1;
                    pointerY = -1;
                    if (screenState == 4) {
                        resumeCounter = 5;
                    }
                    // During play, an interruption opens the pause menu instead of resuming music.
                    if (screenState == 5 && canPause) {
                        screenState = 3;
                        showMenu(16, 0);
                        soundPlayer.stop();
                    } else if (fullRedraw) {
                        if (screenState == 3 && inSubMenu || screenState == 12 || screenState == 4 || screenState == 15 || screenState == 6 || screenState == 8 || screenState == 7) {
                            soundPlayer.stop();
                        } else if (resumeMusic >= 0) {
                            SoundPlayer.play(resumeMusic);
                        }
                    }
                    // The next paint clears the play area.
                    fullRedraw = true;
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
}
