import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one sprite sheet and bitmap-font class. A sheet holds modules (pixel rectangles),
 * frames (modules placed around an anchor point), anims (lists of frames) and palettes (colour
 * sets). The images of each palette are built with Image.createRGBImage, on request (cacheImage)
 * or on first draw.
 * The font (sheet 20) is an ordinary sheet: the glyph of character code c is module c, the
 * advance of c is that module's width, and text style s draws with palette s.
 *
 * <h3>Byte layout (one sprite; all numbers big-endian; it delimits itself)</h3>
 * <pre>
 * u8   P                  palettes (= imageCount)
 * u8   C                  colours in each palette
 * P*C  s32 ARGB           colour c of palette p is entry p*C+c; alpha 0 = transparent
 * u16  M                  modules
 * M *  { u16 w ; u16 h ; u8 kind ; body }
 *        kind 0: u8 colour                          solid w*h rectangle in that colour
 *        kind 1: u8 colour ; ceil(w*h/8) bytes     1-bit mask, row-major, most significant
 *                                                   bit first: 1 = colour, 0 = transparent
 *        kind 2: w*h bytes                          one colour index per pixel, row-major;
 *                                                   an index >= C is transparent
 * u16  F                  frames (= frameCount)
 * F *  { u8 n ; n * (u16 module ; s16 dx ; s16 dy) }   each module drawn with its top-left
 *                                                   corner at anchor + (dx,dy); the frame's
 *                                                   box is the union of its modules
 * u16  A                  anims
 * A *  { u8 n ; n * u16 frame }                     the steps of the anim (getFrameCount = n)
 * </pre>
 * load(in) reads exactly these bytes and nothing after them, so a sheet can sit inside a
 * larger stream (the /cm records, the /spr pack, whose size field must equal this length).
 * Length = 2 + 4*P*C + 2 + sum over modules (5 + body: kind 0 1, kind 1 1+ceil(w*h/8),
 * kind 2 w*h) + 2 + sum over frames (1 + 6n) + 2 + sum over anims (1 + 2n).
 *
 * <p>Text: a line of drawString is GameCanvas.fontHeight pixels high and each glyph is drawn
 * with its top-left corner at the pen position on the line's top, so glyph modules should be
 * fontHeight (11) pixels high; the font needs one palette per text style (0..4) and modules
 * up to 294 (293 and 294 are the rating stars drawModule draws).
 *
 * <p>Flip flags (paintFrame and drawLayer): bit 0 mirrors the frame left-right, bit 1 top-bottom,
 * both inside the frame's own box (a centred frame therefore flips about its anchor, and a map
 * tile stays in its cell).
 */
public class Sprite {

    // ---------------------------------------------------------------- sheet data

    /** Number of palettes; cacheImage builds the images of palettes 0..imageCount-1. */
    public int imageCount;

    /** Number of frames; paintFrame draws frames 0..frameCount-1. */
    public int frameCount;

    /**
     * Image cache: imageCache[palette][module]. Never null and at least 2 long. A caller may
     * null a palette's array (or its entries) to free memory: the images are built again from
     * the kept pixel data when that palette is next drawn.
     */
    public Image[][] imageCache = new Image[2][];

    private int colourCount;
    private int[] colours = new int[0];
    /** Palette whose colours build each cache slot (cacheImage's srcPal, else the slot itself). */
    private int[] paletteSource = new int[2];

    private int moduleCount;
    private int[] moduleW = new int[0];
    private int[] moduleH = new int[0];
    private byte[] moduleKind = new byte[0];
    private int[] moduleColour = new int[0];
    private byte[][] modulePixels = new byte[0][];

    /** Per frame: module, dx, dy repeated. */
    private int[][] frameParts = new int[0][];
    private int[] frameX = new int[0];
    private int[] frameY = new int[0];
    private int[] frameW = new int[0];
    private int[] frameH = new int[0];

    private int[][] animSteps = new int[0][];

    /** Palette used by drawLayer, paintFrame and drawModule (setVariant). */
    private int variant;

    /** Set around the soft-key texts (setAlpha). Images always keep their alpha, so it is only kept. */
    private int alphaMode;

    /** Image-cache bank of this sheet (setBank), -1 for none. */
    private int bank = -1;

    // ---------------------------------------------------------------- banks (static)

    /** Sheets that were registered or put in a bank. */
    private static final Vector sheets = new Vector();
    /** Sizes given to the banks by configurePool (kept: images here are built on demand). */
    private static int[] poolSizes = new int[4];
    /** Bank chosen by selectBank. */
    private static int currentBank;

    // ---------------------------------------------------------------- text state (static)

    /** Pixel width of the widest line of the text given to the last measureText. */
    public static int textWidth;

    /** Height in px of one page of wrapped text: drawString draws the lines that fit in it. */
    private static final int PAGE_HEIGHT = 71;

    private static int[] lineStarts = new int[16];
    private static int[] lineEnds = new int[16];
    private static int lineCount;

    // ---------------------------------------------------------------- construction

    /** An empty sheet; load fills it. */
    public Sprite() {
    }

    /** A sheet read from the stream (the /spr pack records). */
    public Sprite(DataInputStream in) throws IOException {
        load(in);
    }

    /**
     * The sheet with this id from the /spr pack chain: records of s8 id; id >= 0: s32 size and
     * size bytes (the sheet); id <= -2: go on in "/spr" + (-id); -1: end. The pack is opened
     * through GameCanvas.openFile while the stream GameCanvas is reading is set aside and put
     * back afterwards, so a caller's open stream is left as it was. When the id is not found,
     * or the pack cannot be read, the sheet stays empty.
     */
    public Sprite(int id) {
        DataInputStream saved = GameCanvas.dataStream;
        DataInputStream in = null;
        try {
            GameCanvas.dataStream = null;
            GameCanvas.openFile("/spr");
            in = GameCanvas.dataStream;
            GameCanvas.dataStream = null;
            int switches = 0;
            boolean found = false;
            while (in != null && !found) {
                int recordId = in.readByte();
                if (recordId >= 0) {
                    int size = in.readInt();
                    if (size > 0) {
                        if (recordId == id) {
                            load(in);
                            found = true;
                            break;
                        }
                        in.skipBytes(size);
                    }
                } else if (recordId <= -2 && ++switches <= 64) {
                    in.close();
                    in = null;
                    GameCanvas.openFile("/spr" + (-recordId));
                    in = GameCanvas.dataStream;
                    GameCanvas.dataStream = null;
                } else {
                    break;
                }
            }
            if (!found) {
                System.out.println("Sprite " + id + " is not in the /spr pack");
            }
        } catch (Throwable t) {
            System.out.println("Sprite " + id + " not loaded: " + t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
            GameCanvas.dataStream = saved;
        }
    }

    /** Reads one sheet (see the byte layout above), replacing what this sheet held. */
    public void load(DataInputStream in) throws IOException {
        int p = in.readUnsignedByte();
        int c = in.readUnsignedByte();
        int[] cols = new int[p * c];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = in.readInt();
        }

        int m = in.readUnsignedShort();
        int[] mw = new int[m];
        int[] mh = new int[m];
        byte[] kind = new byte[m];
        int[] mc = new int[m];
        byte[][] pix = new byte[m][];
        for (int i = 0; i < m; i++) {
            mw[i] = in.readUnsignedShort();
            mh[i] = in.readUnsignedShort();
            kind[i] = in.readByte();
            int area = mw[i] * mh[i];
            if (kind[i] == 0) {
                mc[i] = in.readUnsignedByte();
            } else if (kind[i] == 1) {
                mc[i] = in.readUnsignedByte();
                pix[i] = new byte[(area + 7) >> 3];
                in.readFully(pix[i]);
            } else if (kind[i] == 2) {
                pix[i] = new byte[area];
                in.readFully(pix[i]);
            } else {
                throw new IOException("sprite: module " + i + " has kind " + kind[i]);
            }
        }

        int f = in.readUnsignedShort();
        int[][] parts = new int[f][];
        int[] fx = new int[f];
        int[] fy = new int[f];
        int[] fw = new int[f];
        int[] fh = new int[f];
        for (int i = 0; i < f; i++) {
            int n = in.readUnsignedByte();
            int[] part = new int[n * 3];
            int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
            boolean any = false;
            for (int k = 0; k < n; k++) {
                int mod = in.readUnsignedShort();
                int dx = in.readShort();
                int dy = in.readShort();
                part[k * 3] = mod;
                part[k * 3 + 1] = dx;
                part[k * 3 + 2] = dy;
                if (mod < m && mw[mod] > 0 && mh[mod] > 0) {
                    if (!any || dx < x0) x0 = dx;
                    if (!any || dy < y0) y0 = dy;
                    if (!any || dx + mw[mod] > x1) x1 = dx + mw[mod];
                    if (!any || dy + mh[mod] > y1) y1 = dy + mh[mod];
                    any = true;
                }
            }
            parts[i] = part;
            fx[i] = x0;
            fy[i] = y0;
            fw[i] = x1 - x0;
            fh[i] = y1 - y0;
        }

        int a = in.readUnsignedShort();
        int[][] steps = new int[a][];
        for (int i = 0; i < a; i++) {
            int n = in.readUnsignedByte();
            steps[i] = new int[n];
            for (int k = 0; k < n; k++) {
                steps[i][k] = in.readUnsignedShort();
            }
        }

        imageCount = p;
        colourCount = c;
        colours = cols;
        moduleCount = m;
        moduleW = mw;
        moduleH = mh;
        moduleKind = kind;
        moduleColour = mc;
        modulePixels = pix;
        frameCount = f;
        frameParts = parts;
        frameX = fx;
        frameY = fy;
        frameW = fw;
        frameH = fh;
        animSteps = steps;
        int slots = p < 2 ? 2 : p;
        imageCache = new Image[slots][];
        paletteSource = new int[slots];
        for (int i = 0; i < slots; i++) {
            paletteSource[i] = i;
        }
        variant = 0;
    }

    // ---------------------------------------------------------------- images

    /**
     * Builds the images of palette slot pal for modules m0..m1 (m1 = -1: to the last module),
     * with the colours of palette srcPal (-1: of pal itself). `last` says no more palettes will
     * be built; the pixel data is kept all the same, so freed images can be built again.
     */
    public void cacheImage(int pal, int m0, int m1, int srcPal, boolean last) {
        if (pal < 0 || pal >= imageCount) {
            return;
        }
        int source = (srcPal >= 0 && srcPal < imageCount) ? srcPal : pal;
        if (paletteSource[pal] != source) {
            paletteSource[pal] = source;
            imageCache[pal] = null;
        }
        if (m1 < 0 || m1 >= moduleCount) {
            m1 = moduleCount - 1;
        }
        if (m0 < 0) {
            m0 = 0;
        }
        for (int m = m0; m <= m1; m++) {
            moduleImage(pal, m);
        }
    }

    /** The image of module m in palette slot pal, built if it is not cached; null if empty. */
    private Image moduleImage(int pal, int m) {
        if (pal < 0 || pal >= imageCount || m < 0 || m >= moduleCount) {
            return null;
        }
        Image[] row = imageCache[pal];
        if (row == null || row.length != moduleCount) {
            row = new Image[moduleCount];
            imageCache[pal] = row;
        }
        Image img = row[m];
        if (img == null) {
            int w = moduleW[m];
            int h = moduleH[m];
            if (w <= 0 || h <= 0) {
                return null;
            }
            int src = paletteSource[pal];
            int n = w * h;
            int[] argb = new int[n];
            byte kind = moduleKind[m];
            if (kind == 0) {
                int col = colour(src, moduleColour[m]);
                for (int i = 0; i < n; i++) {
                    argb[i] = col;
                }
            } else if (kind == 1) {
                int col = colour(src, moduleColour[m]);
                byte[] bits = modulePixels[m];
                for (int i = 0; i < n; i++) {
                    if (((bits[i >> 3] >> (7 - (i & 7))) & 1) != 0) {
                        argb[i] = col;
                    }
                }
            } else {
                byte[] idx = modulePixels[m];
                for (int i = 0; i < n; i++) {
                    argb[i] = colour(src, idx[i] & 0xFF);
                }
            }
            img = Image.createRGBImage(argb, w, h, true);
            row[m] = img;
        }
        return img;
    }

    private int colour(int pal, int index) {
        if (index >= colourCount) {
            return 0;
        }
        int at = pal * colourCount + index;
        return (at >= 0 && at < colours.length) ? colours[at] : 0;
    }

    /** Drops every cached image (they are built again on the next draw). */
    private void freeImages() {
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
    }

    /** Frees the sheet: images and data. The sheet draws nothing afterwards. */
    public void dispose() {
        freeImages();
        imageCount = 0;
        colourCount = 0;
        colours = new int[0];
        moduleCount = 0;
        modulePixels = new byte[0][];
        frameCount = 0;
        frameParts = new int[0][];
        animSteps = new int[0][];
        sheets.removeElement(this);
    }

    /** Palette used by the draw calls (tile sheets: 1 on level index 5, else 0). */
    public void setVariant(int pal) {
        variant = pal;
    }

    /** Sets the alpha of every visible colour of palette pal to value (0..255). */
    public void setPaletteAlpha(int pal, int value) {
        if (pal < 0 || pal >= imageCount) {
            return;
        }
        for (int c = 0; c < colourCount; c++) {
            int at = pal * colourCount + c;
            if ((colours[at] >>> 24) != 0) {
                colours[at] = (colours[at] & 0xFFFFFF) | ((value & 0xFF) << 24);
            }
        }
        for (int i = 0; i < imageCache.length; i++) {
            if (paletteSource[i] == pal) {
                imageCache[i] = null;
            }
        }
    }

    /** Glyph alpha mode, 1 around the soft-key texts and 0 after. */
    public void setAlpha(int on) {
        alphaMode = on;
    }

    // ---------------------------------------------------------------- banks

    /** Puts this sheet in image-cache bank `bankId` (clearBank(bankId) flushes it). */
    public void setBank(int bankId) {
        bank = bankId;
        register(this);
    }

    /** Registers a sheet with the bank list. */
    public static void register(Sprite sheet) {
        if (sheet != null && !sheets.contains(sheet)) {
            sheets.addElement(sheet);
        }
    }

    /** Sets the size of bank `bankId`. */
    public static void configurePool(int bankId, int size) {
        if (bankId < 0) {
            return;
        }
        if (bankId >= poolSizes.length) {
            int[] grown = new int[bankId + 1];
            System.arraycopy(poolSizes, 0, grown, 0, poolSizes.length);
            poolSizes = grown;
        }
        poolSizes[bankId] = size;
    }

    /** Frees the images of every sheet in bank `bankId` and takes them out of the list. */
    public static void clearBank(int bankId) {
        for (int i = sheets.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) sheets.elementAt(i);
            if (s.bank == bankId) {
                s.freeImages();
                sheets.removeElementAt(i);
            }
        }
    }

    /** Makes `bankId` the current bank. */
    public static void selectBank(int bankId) {
        currentBank = bankId;
    }

    // ---------------------------------------------------------------- sizes

    /** Number of steps of the anim, at least 1 so that `time % count` is always safe. */
    public int getFrameCount(int anim) {
        if (anim < 0 || anim >= animSteps.length || animSteps[anim].length == 0) {
            return 1;
        }
        return animSteps[anim].length;
    }

    /** Width of the box of the anim's frame at that step (0 if there is none). */
    public int getFrameWidth(int anim, int step) {
        int f = frameOf(anim, step);
        return f < 0 ? 0 : frameW[f];
    }

    /** Height of the box of the anim's frame at that step (0 if there is none). */
    public int getFrameHeight(int anim, int step) {
        int f = frameOf(anim, step);
        return f < 0 ? 0 : frameH[f];
    }

    /** The frame shown at a step of an anim (step clamped to the anim), or -1. */
    private int frameOf(int anim, int step) {
        if (anim < 0 || anim >= animSteps.length) {
            return -1;
        }
        int[] steps = animSteps[anim];
        if (steps.length == 0) {
            return -1;
        }
        if (step < 0) {
            step = 0;
        } else if (step >= steps.length) {
            step = steps.length - 1;
        }
        int f = steps[step];
        return f < frameCount ? f : -1;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws step `step` of anim `anim` with its anchor at (x,y). flags: bit 0 flip left-right,
     * bit 1 flip top-bottom; (dx,dy) is added to the position (the callers pass 0).
     */
    public void drawLayer(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        int f = frameOf(anim, step);
        if (f >= 0) {
            drawFrameAt(g, f, x + dx, y + dy, flags);
        }
    }

    /** Draws frame `frame` with its anchor at (x,y); flags as in drawLayer. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame >= 0 && frame < frameCount) {
            drawFrameAt(g, frame, x, y, flags);
        }
    }

    private void drawFrameAt(Graphics g, int f, int x, int y, int flags) {
        int[] part = frameParts[f];
        boolean flipX = (flags & 1) != 0;
        boolean flipY = (flags & 2) != 0;
        int transform = 0;
        if (flipX && flipY) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        } else if (flipX) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if (flipY) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        for (int k = 0; k < part.length; k += 3) {
            int m = part[k];
            Image img = moduleImage(variant, m);
            if (img == null) {
                continue;
            }
            int w = moduleW[m];
            int h = moduleH[m];
            int px = part[k + 1];
            int py = part[k + 2];
            if (flipX) {
                px = 2 * frameX[f] + frameW[f] - px - w;
            }
            if (flipY) {
                py = 2 * frameY[f] + frameH[f] - py - h;
            }
            if (transform == 0) {
                g.drawImage(img, x + px, y + py, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(img, 0, 0, w, h, transform, x + px, y + py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws one module at (x,y) with a Graphics anchor (0 = top-left). */
    public void drawModule(Graphics g, int module, int x, int y, int anchor) {
        Image img = moduleImage(variant, module);
        if (img == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= moduleW[module] >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= moduleW[module];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= moduleH[module] >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= moduleH[module];
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- text

    /** Advance of one character: the width of its glyph module (a space's if it has none). */
    public int charWidth(int ch) {
        if (ch >= 0 && ch < moduleCount) {
            return moduleW[ch];
        }
        return (' ' < moduleCount) ? moduleW[' '] : 0;
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    private static int lineHeight() {
        return GameCanvas.fontHeight > 0 ? GameCanvas.fontHeight : 1;
    }

    private static void addLine(int start, int end) {
        if (lineCount == lineStarts.length) {
            int[] s = new int[lineCount * 2];
            int[] e = new int[lineCount * 2];
            System.arraycopy(lineStarts, 0, s, 0, lineCount);
            System.arraycopy(lineEnds, 0, e, 0, lineCount);
            lineStarts = s;
            lineEnds = e;
        }
        lineStarts[lineCount] = start;
        lineEnds[lineCount] = end;
        lineCount++;
    }

    /**
     * Splits s from index `from` into lines: every '^' ends a line; with wrap, a line wider than
     * w is also broken, at the last space that fits (or, for one long word, at the last character
     * that fits). The spaces at a wrap point belong to no line. Result in lineStarts/lineEnds.
     */
    private void layout(String s, int from, int w, boolean wrap) {
        lineCount = 0;
        int len = s.length();
        int i = from;
        while (true) {
            int segEnd = s.indexOf('^', i);
            if (segEnd < 0) {
                segEnd = len;
            }
            if (!wrap || i >= segEnd) {
                addLine(i, segEnd);
            } else {
                int start = i;
                while (start < segEnd) {
                    int end = fit(s, start, segEnd, w);
                    addLine(start, end);
                    start = end;
                    while (start < segEnd && s.charAt(start) == ' ') {
                        start++;
                    }
                }
            }
            if (segEnd >= len) {
                break;
            }
            i = segEnd + 1;
        }
    }

    /** End index of the line that starts at `start` and must fit in w (at least one char). */
    private int fit(String s, int start, int segEnd, int w) {
        int used = 0;
        int lastSpace = -1;
        for (int k = start; k < segEnd; k++) {
            char c = s.charAt(k);
            if (c == ' ') {
                lastSpace = k;
            }
            used += charWidth(c);
            if (used > w && k > start) {
                if (c == ' ') {
                    return k;
                }
                if (lastSpace > start) {
                    return lastSpace;
                }
                return k;
            }
        }
        return segEnd;
    }

    /**
     * Draws s into GameCanvas.screenGraphics (the callers point it at an off-screen image when
     * they need to), in the box [x, x+w] with its first line's top at y and GameCanvas.fontHeight
     * between lines. anchor: 1 centres each line in the box, 8 ends it at x+w, otherwise (4) it
     * starts at x. style picks the palette. '^' breaks a line. With wrap, the text is also
     * broken at w and drawn from GameCanvas.textStart: the lines that fit in one 71-px page;
     * GameCanvas.textEnd is set to the first character not drawn and GameCanvas.textAdvance to
     * whether the text is drawn to its end.
     *
     * @return -1 when the right end of the widest line is left of 0 (text scrolled off to the
     *         left), else (bottom of the last line << 16) | (that right end & 0xFFFF)
     */
    public int drawString(String s, int x, int y, int w, int anchor, boolean wrap, int style) {
        if (s == null) {
            s = "";
        }
        int lineH = lineHeight();
        int len = s.length();
        int lines;
        if (wrap) {
            int from = GameCanvas.textStart;
            if (from < 0 || from > len) {
                from = 0;
            }
            layout(s, from, w, true);
            int page = PAGE_HEIGHT / lineH;
            if (page < 1) {
                page = 1;
            }
            if (lineCount > page) {
                lines = page;
                GameCanvas.textEnd = lineStarts[page];
                GameCanvas.textAdvance = false;
            } else {
                lines = lineCount;
                GameCanvas.textEnd = len;
                GameCanvas.textAdvance = true;
            }
        } else {
            layout(s, 0, w, false);
            lines = lineCount;
        }

        Graphics g = GameCanvas.screenGraphics;
        int pal = (style >= 0 && style < imageCount) ? style : 0;
        int right = x;
        boolean anyLine = false;
        int ly = y;
        for (int l = 0; l < lines; l++) {
            int start = lineStarts[l];
            int end = lineEnds[l];
            int lw = width(s, start, end);
            int lx;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx = x + ((w - lw) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx = x + w - lw;
            } else {
                lx = x;
            }
            if (!anyLine || lx + lw > right) {
                right = lx + lw;
                anyLine = true;
            }
            int cx = lx;
            for (int k = start; k < end; k++) {
                char c = s.charAt(k);
                Image img = moduleImage(pal, c);
                if (img != null && g != null) {
                    g.drawImage(img, cx, ly, Graphics.TOP | Graphics.LEFT);
                }
                cx += charWidth(c);
            }
            ly += lineH;
        }
        if (right < 0) {
            return -1;
        }
        return ((y + lines * lineH) << 16) | (right & 0xFFFF);
    }

    /** Measures s (widest line, '^' breaks, no wrap) into the static textWidth. */
    public void measureText(String s) {
        if (s == null) {
            s = "";
        }
        layout(s, 0, 0, false);
        int widest = 0;
        for (int l = 0; l < lineCount; l++) {
            int lw = width(s, lineStarts[l], lineEnds[l]);
            if (lw > widest) {
                widest = lw;
            }
        }
        textWidth = widest;
    }

    /** Height in pixels of s laid out at width w, with '^' breaks and word wrap. */
    public int measureHeight(String s, int w) {
        if (s == null) {
            s = "";
        }
        layout(s, 0, w, true);
        return lineCount * lineHeight();
    }
}
