/*
 * The game's data tool: writes every resource file the game reads into the directory given as
 * the only argument (the build runs it in generate-resources with target/classes, see pom.xml):
 *
 *     java -classpath <org.tukaani:xz> tools/MakeData.java target/classes
 *
 * Everything here is placeholder data: plain rectangles of the sizes the code needs (a few
 * colours per palette so things can be told apart), a font whose glyphs are drawn from a
 * system font, strings that only name their id ("T224"), silent sounds and small levels.
 *
 * Container (GameCanvas.openCompressedResource): 4-byte big-endian length, then an .lzma file
 * with the exact uncompressed size in its header (no end marker). The sounds are plain WAV
 * files (SoundPlayer reads /s<id>.wav directly). Sheets use the byte layout documented at the
 * top of Sprite.java. Level records use the layout documented at GameEntity.load.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class MakeData {

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        writeCm();
        writeCm2();
        put("/S.bs", backgrounds().bytes());
        put("/H.bs", portrait().bytes());
        writeSprPack();
        for (int n = 0; n < 9; n++) {
            writeLevel(n);
        }
        for (int i = 0; i < THEMES.length; i++) {
            put(THEMES[i] + "g", groundTiles(i).bytes());
            put(THEMES[i] + "o", overlayTiles().bytes());
        }
        int[] sounds = {0, 17, 18, 19};
        for (int id : sounds) {
            raw("/s" + id + ".wav", silentWav(id == 0 || id == 18 ? 8000 : 800));
        }
    }

    // =================================================================== output helpers

    /** Writes a file in the game's container: BE length + .lzma with the exact size. */
    static void put(String name, byte[] data) throws IOException {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        LZMAOutputStream lz = new LZMAOutputStream(z, new LZMA2Options(), data.length);
        lz.write(data);
        lz.close();
        DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(out, name.substring(1))));
        f.writeInt(z.size());
        z.writeTo(f);
        f.close();
    }

    static void raw(String name, byte[] data) throws IOException {
        OutputStream f = new FileOutputStream(new File(out, name.substring(1)));
        f.write(data);
        f.close();
    }

    /** A byte buffer with DataOutputStream's big-endian writers. */
    static final class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void shortLE(int v) throws IOException {
            write(v & 0xFF);
            write((v >> 8) & 0xFF);
        }

        /** A /cm or /spr record: s8 id, s32 size, the sheet. */
        void sheet(int id, Sheet s) throws IOException {
            byte[] b = s.bytes();
            writeByte(id);
            writeInt(b.length);
            write(b);
        }
    }

    // =================================================================== sprite sheets

    /**
     * One sheet in Sprite.java's layout. Palette p, colour i is base[(i + p) % C], so every
     * palette holds the same colours in another order and palettes can be told apart.
     */
    static final class Sheet {
        final int[][] pals;
        final Buf mods = new Buf();
        int modules;
        final Map<String, Integer> rects = new HashMap<String, Integer>();
        final List<int[]> frames = new ArrayList<int[]>();
        final List<int[]> anims = new ArrayList<int[]>();

        Sheet(int palettes, int... base) {
            pals = new int[palettes][base.length];
            for (int p = 0; p < palettes; p++) {
                for (int i = 0; i < base.length; i++) {
                    pals[p][i] = base[(i + p) % base.length];
                }
            }
        }

        Sheet(int[][] palettes) {
            pals = palettes;
        }

        /** A module: kind 0 (solid, body null) or 1 (1-bit mask body), colour index col. */
        int module(int w, int h, int kind, int col, byte[] body) {
            try {
                mods.writeShort(w);
                mods.writeShort(h);
                mods.writeByte(kind);
                mods.writeByte(col);
                if (body != null) {
                    mods.write(body);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return modules++;
        }

        /** A solid w*h module in colour col (shared by equal requests). */
        int rect(int w, int h, int col) {
            String key = w + "x" + h + "c" + col;
            Integer m = rects.get(key);
            if (m == null) {
                m = module(w, h, 0, col, null);
                rects.put(key, m);
            }
            return m;
        }

        /** Part list: a filled box at (x,y) from the anchor. */
        int[] fill(int x, int y, int w, int h, int col) {
            return new int[] {rect(w, h, col), x, y};
        }

        /** Part list: a one-pixel outline. */
        int[] edge(int x, int y, int w, int h, int col) {
            if (w < 3 || h < 3) {
                return fill(x, y, w, h, col);
            }
            return cat(fill(x, y, w, 1, col), fill(x, y + h - 1, w, 1, col),
                    fill(x, y + 1, 1, h - 2, col), fill(x + w - 1, y + 1, 1, h - 2, col));
        }

        /** Part list: a filled box with an outline. */
        int[] box(int x, int y, int w, int h, int fillCol, int edgeCol) {
            return cat(fill(x, y, w, h, fillCol), edge(x, y, w, h, edgeCol));
        }

        /** Part list: a box centred on the anchor. */
        int[] cbox(int w, int h, int fillCol, int edgeCol) {
            return box(-w / 2, -h / 2, w, h, fillCol, edgeCol);
        }

        /** Part list: a horizontal gauge at (x,y), step k of n (k = n-1 is full). */
        int[] gauge(int x, int y, int w, int h, int k, int n, int col) {
            int fw = n > 1 ? (w - 2) * k / (n - 1) : w - 2;
            int[] e = edge(x, y, w, h, GREY);
            return fw > 0 ? cat(e, fill(x + 1, y + 1, fw, h - 2, col)) : e;
        }

        int frame(int[]... parts) {
            frames.add(cat(parts));
            return frames.size() - 1;
        }

        /** Sets anim i to these frames (anims between the last one and i get a marker frame). */
        void anim(int i, int... f) {
            while (anims.size() <= i) {
                anims.add(null);
            }
            anims.set(i, f);
        }

        /** Sets anim i to one new frame per part list. */
        void animOf(int i, int[]... perFrame) {
            int[] f = new int[perFrame.length];
            for (int k = 0; k < f.length; k++) {
                f[k] = frame(perFrame[k]);
            }
            anim(i, f);
        }

        /** The sheet's bytes (Sprite.load reads exactly these). */
        byte[] bytes() {
            try {
                int marker = -1;
                for (int i = 0; i < anims.size(); i++) {
                    if (anims.get(i) == null) {
                        if (marker < 0) {
                            marker = frame(edge(-4, -4, 8, 8, 0));
                        }
                        anims.set(i, new int[] {marker});
                    }
                }
                Buf b = new Buf();
                b.writeByte(pals.length);
                b.writeByte(pals[0].length);
                for (int[] p : pals) {
                    for (int c : p) {
                        b.writeInt(c);
                    }
                }
                b.writeShort(modules);
                b.write(mods.bytes());
                b.writeShort(frames.size());
                for (int[] f : frames) {
                    b.writeByte(f.length / 3);
                    for (int k = 0; k < f.length; k += 3) {
                        b.writeShort(f[k]);
                        b.writeShort(f[k + 1]);
                        b.writeShort(f[k + 2]);
                    }
                }
                b.writeShort(anims.size());
                for (int[] a : anims) {
                    b.writeByte(a.length);
                    for (int f : a) {
                        b.writeShort(f);
                    }
                }
                return b.bytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    // Colour indices of the menu/HUD palette (UI).
    static final int WHITE = 0, GREY = 1, SHADE = 2, BLUE = 3, RED = 4, GREEN = 5, YELLOW = 6,
            CYAN = 7, SELECT = 8, BROWN = 9, SLATE = 10;
    static final int[] UI = {0xFFE8E8E8, 0xFF909090, 0xB0181828, 0xFF3070E0, 0xFFE04040,
        0xFF40C040, 0xFFE0C020, 0xFF20C0C0, 0xC0204880, 0xFFB06020, 0xFF404050};

    /** Three colours for entity sheet `id`: a hue of its own, a dark edge, white. */
    static int[] hue(int id) {
        int c = java.awt.Color.HSBtoRGB((id * 0.618034f) % 1f, 0.65f, 0.95f);
        int d = java.awt.Color.HSBtoRGB((id * 0.618034f) % 1f, 0.8f, 0.45f);
        return new int[] {0xFF000000 | c, 0xFF000000 | d, 0xFFF0F0F0};
    }

    // ------------------------------------------------------------------- /cm sheets

    /** Tag 1, the splash logo: frame 0 at the screen centre on white, 1 and 2 at (180,430). */
    static Sheet logo() {
        Sheet s = new Sheet(1, 0xFF2050A0, 0xFF101010, 0xFFE0A020, 0xFF40A060);
        s.animOf(0, cat(s.cbox(160, 80, 0, 1), s.cbox(120, 40, 2, 1)),
                s.cbox(140, 36, 2, 0), s.cbox(140, 36, 3, 0));
        return s;
    }

    /**
     * Text colours, one palette per style: 0 normal, 1 highlight, 2 titles, 4 labels are
     * mid-bright (readable on dark and on white); 3 (prompts, values, the dialog text on its
     * light cyan box) is pale yellow.
     */
    static final int[] STYLES = {0xFF4A90FF, 0xFFFF5050, 0xFFE08000, 0xFFFFF070, 0xFFC050C0};

    /**
     * Tag 20, the font: module c is the glyph of character c, 11 px high (GameCanvas.fontHeight),
     * drawn from a system font; 293/294 are the empty/full rating stars.
     */
    static Sheet font() {
        int[][] pals = new int[STYLES.length][];
        for (int i = 0; i < pals.length; i++) {
            pals[i] = new int[] {STYLES[i]};
        }
        Sheet s = new Sheet(pals);
        java.awt.image.BufferedImage img = null;
        java.awt.Graphics2D g = null;
        try {
            img = new java.awt.image.BufferedImage(32, 11, java.awt.image.BufferedImage.TYPE_INT_RGB);
            g = img.createGraphics();
            g.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                    java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.drawString("W", 0, 9);
            g.getFontMetrics().charWidth('W');
        } catch (Throwable t) {
            System.out.println("MakeData: no system font (" + t + "), box glyphs instead");
            g = null;
        }
        for (int c = 0; c < 295; c++) {
            boolean printable = (c >= 32 && c < 127) || (c >= 160 && c < 256);
            if (c == 293 || c == 294) {
                s.module(11, 11, 1, 0, bits(11, 11, star(c == 294)));
            } else if (!printable) {
                s.module(0, 11, 1, 0, new byte[0]);
            } else if (g != null) {
                int w = Math.min(Math.max(g.getFontMetrics().charWidth(c), 1), 32);
                g.setColor(java.awt.Color.BLACK);
                g.fillRect(0, 0, 32, 11);
                g.setColor(java.awt.Color.WHITE);
                g.drawString(String.valueOf((char) c), 0, 9);
                boolean[] on = new boolean[w * 11];
                for (int i = 0; i < on.length; i++) {
                    on[i] = (img.getRGB(i % w, i / w) & 0xFF) > 127;
                }
                s.module(w, 11, 1, 0, bits(w, 11, on));
            } else {
                boolean[] on = new boolean[6 * 11];
                for (int i = 0; i < on.length; i++) {
                    int x = i % 6, y = i / 6;
                    on[i] = c != ' ' && x < 5 && y >= 2 && y < 10 && (x == 0 || x == 4 || y == 2 || y == 9);
                }
                s.module(6, 11, 1, 0, bits(6, 11, on));
            }
        }
        return s;
    }

    /** An 11x11 diamond, filled or as an outline. */
    static boolean[] star(boolean full) {
        boolean[] on = new boolean[121];
        for (int i = 0; i < 121; i++) {
            int d = Math.abs(i % 11 - 5) + Math.abs(i / 11 - 5);
            on[i] = full ? d <= 5 : d == 5 || d == 4;
        }
        return on;
    }

    /** Packs a w*h mask row-major, most significant bit first. */
    static byte[] bits(int w, int h, boolean[] on) {
        byte[] b = new byte[(w * h + 7) >> 3];
        for (int i = 0; i < w * h; i++) {
            if (on[i]) {
                b[i >> 3] |= 0x80 >> (i & 7);
            }
        }
        return b;
    }

    /**
     * Sheet 37, the menus: 0 cursor, 1 highlight, 2/3 row box (centred: the hit test is
     * ((360-w)/2, y-h/2, w, h)), 4..6 main-menu panel for 6..8 rows (4 is also the pause and
     * prompt panel), 7 options head, 8 plane head, 9/25 right arrow (25 pressed), 10/26 left
     * arrow, 11..14 rank medals, 15 "new" badge, 16 plane marker, 17..21 plane names, 22 locked
     * slot, 24 tutorial panel.
     */
    static Sheet menu() {
        Sheet s = new Sheet(2, UI);
        s.animOf(0, s.fill(46, -6, 10, 12, YELLOW));
        s.animOf(1, s.edge(-124, -15, 248, 30, YELLOW), s.edge(-124, -15, 248, 30, WHITE));
        s.animOf(2, s.cbox(240, 26, SHADE, GREY));
        s.animOf(3, s.cbox(240, 26, SELECT, YELLOW));
        for (int rows = 6; rows <= 8; rows++) {
            s.animOf(rows - 2, s.edge(-140, -16, 280, rows * 41 + 8, GREY));
        }
        s.animOf(7, s.fill(-120, 0, 240, 2, CYAN));
        s.animOf(8, s.fill(0, 0, 360, 2, CYAN));
        s.animOf(9, s.box(0, -12, 12, 24, SLATE, GREY));
        s.animOf(10, s.box(0, -12, 12, 24, SLATE, GREY));
        s.animOf(25, s.box(0, -12, 12, 24, YELLOW, WHITE));
        s.animOf(26, s.box(0, -12, 12, 24, YELLOW, WHITE));
        int[] medal = {YELLOW, WHITE, BROWN, GREY};
        for (int i = 0; i < 4; i++) {
            s.animOf(11 + i, s.cbox(30, 30, medal[i], SLATE));
        }
        s.animOf(15, s.fill(0, 0, 22, 11, RED));
        s.animOf(16, s.edge(-32, -4, 64, 48, YELLOW), s.edge(-32, -4, 64, 48, WHITE));
        int[] plane = {BLUE, RED, GREEN, CYAN, YELLOW};
        for (int i = 0; i < 5; i++) {
            s.animOf(17 + i, s.box(0, 0, 120, 14, plane[i], WHITE));
        }
        s.animOf(22, s.box(-28, 0, 56, 40, SHADE, GREY));
        s.animOf(24, s.cbox(300, 160, SHADE, GREY));
        return s;
    }

    /** A sheet of `count` anims, each `steps` frames of a centred w*h box (frames alternate). */
    static Sheet units(int id, int palettes, int count, int steps, int w, int h) {
        Sheet s = new Sheet(palettes, hue(id));
        int a = s.frame(s.cbox(w, h, 0, 1));
        int b = s.frame(s.cbox(w, h, 1, 2));
        int[] f = new int[steps];
        for (int k = 0; k < steps; k++) {
            f[k] = k % 2 == 0 ? a : b;
        }
        for (int i = 0; i < count; i++) {
            s.anim(i, f);
        }
        return s;
    }

    /**
     * Tag 9, bullets and effects, anims 0..79: 0..9 bullets, 10..19 blasts (3 growing frames),
     * 73 the shield ring (64x64), the rest 3-frame markers (36,37,38,48,50 are drawn on the
     * plane-select screen).
     */
    static Sheet effects() {
        Sheet s = new Sheet(2, hue(9));
        for (int i = 0; i < 80; i++) {
            int[][] f = new int[3][];
            for (int k = 0; k < 3; k++) {
                if (i < 10) {
                    f[k] = s.cbox(4 + (i & 1) * 2, 10, k % 2, 2);
                } else if (i == 73) {
                    f[k] = cat(s.edge(-32, -32, 64, 64, k % 2 * 2), s.edge(-31, -31, 62, 62, 0));
                } else {
                    int size = (i < 20 ? 16 : 12) + 8 * k;
                    f[k] = s.edge(-size / 2, -size / 2, size, size, k % 3);
                }
            }
            s.animOf(i, f);
        }
        return s;
    }

    /** Tag 28, missiles (anims 0..61, 2 frames) and anim 62, the special weapon's blast. */
    static Sheet missiles() {
        Sheet s = units(28, 2, 62, 2, 6, 16);
        s.animOf(62, s.edge(-40, -40, 80, 80, 2), s.edge(-80, -80, 160, 160, 0),
                s.edge(-120, -120, 240, 240, 2), s.edge(-170, -170, 340, 340, 0));
        return s;
    }

    // ------------------------------------------------------------------- file sheets

    /** /S.bs: full-screen backgrounds drawn at (0,0): 0 title, 1 menus, 2 intro, 3 level select. */
    static Sheet backgrounds() {
        Sheet s = new Sheet(3, 0xFF101828, 0xFF141414, 0xFF102010, 0xFF201010, 0xFF404858);
        for (int i = 0; i < 4; i++) {
            s.animOf(i, cat(s.fill(0, 0, 360, 540, i), s.edge(2, 2, 356, 536, 4)));
        }
        return s;
    }

    /** /H.bs: anim 0 the dialog portrait, top-left at (x, box top + 5). */
    static Sheet portrait() {
        Sheet s = new Sheet(1, 0xFF506070, 0xFFE0E0E0, 0xFFC09070);
        s.animOf(0, cat(s.box(0, 0, 50, 64, 0, 1), s.box(13, 8, 24, 28, 2, 1)));
        return s;
    }

    /**
     * Sheet 3, level select and loading: 0 map panel (area 30..330 x 207..414 from (180,95)),
     * 1 ticker frame at (180,460), 2 completed node, 3 pulse on the current node, 4 loading
     * gauge at (180,513), 5 selection marker, 6 node, 7 locked node, 8/10 arrows and 9 title
     * box (top-left, as their touch boxes), 11/12 arrows greyed.
     */
    static Sheet levelSelect() {
        Sheet s = new Sheet(3, UI);
        s.animOf(0, s.box(-150, 112, 300, 207, SHADE, GREEN));
        s.animOf(1, s.edge(-180, -26, 360, 54, GREY));
        s.animOf(2, s.cbox(10, 10, GREY, WHITE));
        s.animOf(3, s.edge(-5, -5, 10, 10, YELLOW), s.edge(-7, -7, 14, 14, YELLOW),
                s.edge(-9, -9, 18, 18, YELLOW), s.edge(-11, -11, 22, 22, YELLOW));
        int[][] g = new int[20][];
        for (int k = 0; k < g.length; k++) {
            g[k] = s.gauge(-150, -4, 300, 8, k, g.length, CYAN);
        }
        s.animOf(4, g);
        s.animOf(5, s.edge(-8, -8, 16, 16, RED));
        s.animOf(6, s.cbox(10, 10, GREEN, WHITE));
        s.animOf(7, s.cbox(10, 10, GREY, SLATE));
        s.animOf(8, s.box(0, 0, 42, 34, SLATE, GREY), s.box(0, 0, 42, 34, SELECT, YELLOW));
        s.animOf(9, s.box(0, 0, 183, 34, SHADE, GREY), s.box(0, 0, 183, 34, SELECT, YELLOW));
        s.animOf(10, s.box(0, 0, 42, 34, SLATE, GREY), s.box(0, 0, 42, 34, SELECT, YELLOW));
        s.animOf(11, s.box(0, 0, 42, 34, SHADE, SLATE));
        s.animOf(12, s.box(0, 0, 42, 34, SHADE, SLATE));
        return s;
    }

    /**
     * Sheet 14, the HUD: 0 line under the top bar, 1 stock icon, 2 stock gained/lost, 4/5
     * special gauge at (195,525) and full, 6/7 second gauge at (60,525) and full, 8/9 countdown
     * icon and bar at (270,45), 10 pause key at (5,519), 11/12/13 soft-key icons, 14/15 and
     * 29/30 action buttons (49x48, 15 and 30 start 16 px left of their x), 17/19/20/21 the
     * pad keys (top-left, 32 high), 26/27/28 the soft-key bar pieces (5 px wide).
     */
    static Sheet hud() {
        Sheet s = new Sheet(3, UI);
        s.animOf(0, s.fill(0, 28, 360, 1, GREY));
        s.animOf(1, s.cbox(14, 14, GREEN, WHITE));
        int[][] grow = new int[10][];
        for (int k = 0; k < grow.length; k++) {
            grow[k] = s.edge(-4 - k, -4 - k, 8 + 2 * k, 8 + 2 * k, YELLOW);
        }
        s.animOf(2, grow);
        int[][] g = new int[10][];
        for (int k = 0; k < g.length; k++) {
            g[k] = s.gauge(0, -5, 100, 10, k, g.length, RED);
        }
        s.animOf(4, g);
        s.animOf(5, s.box(0, -5, 100, 10, YELLOW, GREY), s.box(0, -5, 100, 10, WHITE, GREY));
        s.animOf(6, s.gauge(0, -5, 60, 10, 0, 3, CYAN), s.gauge(0, -5, 60, 10, 1, 3, CYAN),
                s.gauge(0, -5, 60, 10, 2, 3, CYAN));
        s.animOf(7, s.box(-6, -5, 60, 10, CYAN, GREY), s.box(-6, -5, 60, 10, WHITE, GREY));
        s.animOf(8, s.cbox(16, 16, RED, WHITE), s.cbox(16, 16, YELLOW, WHITE));
        int[][] c = new int[10][];
        for (int k = 0; k < c.length; k++) {
            c[k] = s.gauge(-40, 12, 80, 6, k, c.length, YELLOW);
        }
        s.animOf(9, c);
        s.animOf(10, s.box(0, 0, 40, 20, SLATE, GREY), s.box(0, 0, 40, 20, SELECT, YELLOW));
        s.animOf(11, s.box(0, 0, 16, 16, RED, GREY), s.box(0, 0, 16, 16, RED, YELLOW));
        s.animOf(12, s.box(0, 0, 16, 16, GREEN, GREY), s.box(0, 0, 16, 16, GREEN, YELLOW));
        s.animOf(13, s.box(0, 0, 16, 16, BLUE, GREY), s.box(0, 0, 16, 16, BLUE, YELLOW));
        s.animOf(14, s.box(0, 0, 49, 48, BLUE, WHITE), s.box(0, 0, 49, 48, BLUE, YELLOW));
        s.animOf(15, s.box(-16, 0, 49, 48, RED, WHITE), s.box(-16, 0, 49, 48, RED, YELLOW));
        s.animOf(29, s.box(0, 0, 49, 48, SHADE, GREY));
        s.animOf(30, s.box(-16, 0, 49, 48, SHADE, GREY));
        int[][] mark = {{21, 2}, null, {4, 12}, {21, 22}, {38, 12}};  // up, -, left, down, right
        for (int i = 17; i <= 21; i++) {
            if (i == 18) {
                continue;
            }
            int[] m = mark[i - 17];
            int[] dot = s.fill(m[0], m[1], 8, 8, WHITE);
            s.animOf(i, cat(s.box(0, 0, 50, 32, SLATE, GREY), dot), cat(s.box(0, 0, 50, 32, SELECT, YELLOW), dot));
        }
        s.animOf(26, s.fill(0, 0, 5, 21, SLATE));
        s.animOf(27, s.fill(0, 0, 5, 21, SLATE));
        s.animOf(28, s.fill(0, 0, 5, 21, SLATE));
        return s;
    }

    /** A plane sheet: anims 0..11 centred boxes; anim 7 the select icon (top-centre, 2 frames). */
    static Sheet plane(int id) {
        Sheet s = units(id, 2, 12, 2, 40, 44);
        s.animOf(7, s.box(-28, 0, 56, 40, 0, 2), s.box(-28, 0, 56, 40, 1, 2));
        return s;
    }

    /** Sheet 25: the alert banners, anim 3 at (120,0) and anim 4 above (120,540). */
    static Sheet alerts() {
        Sheet s = units(25, 1, 5, 2, 20, 20);
        s.animOf(3, s.fill(0, 0, 120, 16, 0), s.fill(0, 0, 120, 16, 2));
        s.animOf(4, s.fill(0, -16, 120, 16, 0), s.fill(0, -16, 120, 16, 2));
        return s;
    }

    /** Tile sheet names: the theme prefixes GameCanvas.loadLevelImageSet tests. */
    static final String[] THEMES = {"/D_", "/A_", "/J_", "/M_", "/CT_", "/C_"};
    static final int[] LEVEL_THEME = {0, 1, 2, 3, 4, 5, 0, 2, 4};

    /** Layer-0 tiles: 8 frames, a 24x16 ground colour with a darker mark. 2 palettes. */
    static Sheet groundTiles(int theme) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            int rgb = java.awt.Color.HSBtoRGB(0.1f + theme * 0.15f + i * 0.03f, 0.5f, 0.25f + 0.06f * (i % 3));
            c[i] = 0xFF000000 | rgb;
        }
        Sheet s = new Sheet(2, c);
        for (int t = 0; t < 8; t++) {
            s.frame(s.fill(0, 0, 24, 16, t % 4), s.fill(2 + 2 * t, 2 + t % 3 * 4, 4, 4, 4 + t % 2));
        }
        return s;
    }

    /** Layer-1 tiles: 4 outline shapes (transparent inside), off-centre so flips show. */
    static Sheet overlayTiles() {
        Sheet s = new Sheet(2, 0xFFC0C0C0, 0xFF606060, 0xFFC08040);
        s.frame(s.edge(0, 0, 24, 16, 0));
        s.frame(s.edge(2, 2, 12, 8, 2), s.fill(16, 10, 6, 4, 1));
        s.frame(s.fill(0, 0, 24, 3, 1), s.fill(0, 3, 3, 13, 1));
        s.frame(s.box(4, 4, 16, 8, 1, 0));
        return s;
    }

    // =================================================================== /cm and /cm2

    /** Menu table rows: {row, c0, c2, c3, c4, c5, c6}; every other byte is 0. */
    static final int[][] MENU = {
        {3, 0, 0, 0, 0, 8, 0},       // header: main menu (screenState 3), 8 rows
        {4, 0, 2, 255, 2, 7, 0},     // continue (hidden without a save) -> level select
        {5, 1, 2, 255, 2, 1, 0},     // new game (row 5 also sets currentLevel = 0)
        {6, 2, 2, 255, 2, 6, 0},     // MessageBox (hidden unless ready)
        {7, 4, 2, 255, 1, 12, 0},    // options -> screen 12
        {8, 6, 2, 255, 2, 4, 0},     // help
        {9, 5, 2, 255, 2, 5, 0},     // high scores
        {10, 3, 2, 255, 2, 3, 0},    // about
        {11, 7, 2, 255, 2, 2, 0},    // exit (confirm)
        {12, 0, 0, 0, 0, 2, 0},      // header: options, 2 rows; also the value count (2) of its rows
        {13, 8, 2, 255, 3, 12, 0},   // sound on/off (row 13), values 0..1
        {14, 9, 2, 255, 3, 12, 0},   // the toggle option (row 14), values 0..1
        {16, 0, 0, 0, 0, 4, 0},      // header: pause menu, 4 rows
        {17, 11, 2, 255, 2, 8, 0},   // resume (action 8 does nothing; row 17 resumes)
        {18, 4, 2, 255, 1, 12, 0},   // options -> screen 12
        {19, 3, 2, 255, 2, 3, 0},    // about
        {20, 12, 2, 255, 2, 0, 0},   // quit to the main menu (confirm)
    };

    /**
     * Strings: ids 0..STRINGS-1 (the code reads up to 241; ids 1000+ mean id-1000); the
     * scripts' dialog lines are DIALOG_A..+2 and DIALOG_B..+1.
     */
    static final int STRINGS = 250, DIALOG_A = 242, DIALOG_B = 245;

    /**
     * /cm: the menu table (u16 rows, 7 bytes each: loadStateTable), then one record per
     * loading frame: tag 1 the logo (s32 ignored), tags 20/37/9/28 sheets (s32 > 0), -1, then
     * the strings (readStrings: s16 LE count, readUTF each).
     */
    static void writeCm() throws IOException {
        Buf b = new Buf();
        byte[] table = new byte[21 * 7];
        for (int[] r : MENU) {
            int at = r[0] * 7;
            table[at] = (byte) r[1];
            table[at + 2] = (byte) r[2];
            table[at + 3] = (byte) r[3];
            table[at + 4] = (byte) r[4];
            table[at + 5] = (byte) r[5];
            table[at + 6] = (byte) r[6];
        }
        b.writeShort(21);
        b.write(table);
        b.sheet(1, logo());
        b.sheet(20, font());
        b.sheet(37, menu());
        b.sheet(9, effects());
        b.sheet(28, missiles());
        b.writeByte(-1);
        // readStrings stores file entry b > 235 at b - 1 (entry 235 is lost): string id k is
        // file entry k for k < 235 and k + 1 above, so the file holds STRINGS + 1 entries.
        b.shortLE(STRINGS + 1);
        for (int f = 0; f <= STRINGS; f++) {
            b.writeUTF("T" + (f > 235 ? f - 1 : f));
        }
        put("/cm", b.bytes());
    }

    /**
     * /cm2: three blocks, each after an s32 the reader skips, at the least their readers take:
     * loadLevelData (u16 0, then 111 empty levels), readCompressedData (u16 0 chunks),
     * readByteTables (s16 0 tables).
     */
    static void writeCm2() throws IOException {
        Buf b = new Buf();
        b.writeInt(2 + 111);
        b.writeShort(0);
        b.write(new byte[111]);
        b.writeInt(2);
        b.writeShort(0);
        b.writeInt(2);
        b.writeShort(0);
        put("/cm2", b.bytes());
    }

    // =================================================================== /spr pack

    /**
     * The /spr chain (one record per loading phase, at most 68 records in all): s8 id, s32 size,
     * the sheet; -2 goes on in /spr2; -1 ends. /spr holds the sheets fetched by id
     * (Sprite(int): 37, 3, 14 and the planes), /spr2 the sheets of the level entity types and
     * the ones always loaded (14, 15, 34, 52 and 26).
     */
    static void writeSprPack() throws IOException {
        Buf a = new Buf();
        a.sheet(37, menu());
        a.sheet(3, levelSelect());
        a.sheet(14, hud());
        int[] planes = {5, 6, 58, 7, 41};
        for (int id : planes) {
            a.sheet(id, plane(id));
        }
        a.writeByte(-2);
        put("/spr", a.bytes());

        Buf b = new Buf();
        int[][] types = {   // id, width, height (anims 0..11, 2 frames)
            {0, 8, 8}, {1, 8, 8}, {2, 8, 8}, {4, 8, 8}, {8, 32, 28}, {12, 30, 30},
            {15, 20, 20}, {16, 24, 24}, {18, 28, 28}, {23, 40, 80}, {26, 20, 20}, {29, 36, 36},
            {33, 120, 80}, {34, 30, 30}, {35, 28, 28}, {46, 80, 60}, {50, 90, 60}, {51, 32, 32},
            {52, 20, 20}, {54, 32, 28}};
        for (int[] t : types) {
            b.sheet(t[0], units(t[0], 2, 12, 2, t[1], t[2]));
        }
        b.sheet(25, alerts());
        b.writeByte(-1);
        put("/spr2", b.bytes());
    }

    // =================================================================== levels

    // Record flags (GameEntity.load).
    static final int ACTIVE = 1, FROM_SPAWN = 2, CHILDREN = 4, PERSISTENT = 16, DEFERRED = 64;

    /** Map size in 24x16 cells: 15 columns fill the 360 px view; the camera climbs 1920 px. */
    static final int MAP_W = 15, MAP_H = 120;

    /** Level records, each a list of s16 values in GameEntity.load's order. */
    static final class Level {
        final List<int[]> recs = new ArrayList<int[]>();

        /**
         * Adds a record: type, flags, state, subtype, x, y (px), box l,t,r,b (px), link, layer,
         * health, then shortTable[0..] (entries left out read as -1). Returns its id.
         */
        int add(int type, int flags, int x, int y, int[] box, int link, int layer, int health, int... table) {
            return addState(type, flags, 0, x, y, box, link, layer, health, table);
        }

        int addState(int type, int flags, int state, int x, int y, int[] box, int link, int layer, int health, int... table) {
            int[] v = cat(new int[] {type, flags, state, 0, x, y, box[0], box[1], box[2], box[3], link, layer, health}, table);
            recs.add(v);
            return recs.size() - 1;
        }

        /** Sets value i of record r (for links to records added later). */
        void set(int r, int i, int v) {
            int[] rec = recs.get(r);
            if (i >= rec.length) {
                int[] grown = new int[i + 1];
                java.util.Arrays.fill(grown, -1);
                System.arraycopy(rec, 0, grown, 0, rec.length);
                recs.set(r, rec = grown);
            }
            rec[i] = v;
        }

        /** The entity block: u16 count, then per record u8 length + s16 values. */
        byte[] bytes() throws IOException {
            Buf b = new Buf();
            b.writeShort(recs.size());
            for (int[] v : recs) {
                b.writeByte(v.length * 2);
                for (int x : v) {
                    b.writeShort(x);
                }
            }
            return b.bytes();
        }
    }

    static int[] box(int w, int h) {
        return new int[] {-w / 2, -h / 2, w / 2, h / 2};
    }

    static final int[] NONE = {0, 0, 0, 0};
    /** Index of a record's value: link and shortTable[0]. */
    static final int LINK = 10, TABLE = 13;

    /**
     * /lvN: s32, u16, u16, u16 W, u16 H, W*H cells of 3 bytes (flags, layer-0 tile, layer-1 tile);
     * s32, u16 length, the entity block; UTF layer-0 sheet name, UTF layer-1 sheet name.
     */
    static void writeLevel(int n) throws IOException {
        Buf b = new Buf();
        b.writeInt(8 + MAP_W * MAP_H * 3);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(MAP_W);
        b.writeShort(MAP_H);
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                int h = (x * 7 + y * 13 + n * 5) % 23;
                int flags = 0, top = 255;
                if (h < 3) {             // an overlay tile, sometimes flipped or solid
                    top = h + (y % 2);
                    flags = (h == 0 ? 0x20 : 0) | (y % 3 == 0 ? 0x10 : 0) | (h == 2 ? 1 : 0);
                }
                if ((x + y) % 11 == 0) {
                    flags |= 0x80 | 0x40;  // layer-0 flips
                }
                b.writeByte(flags);
                b.writeByte((x / 3 + y / 4 + n) % 8);
                b.writeByte(top);
            }
        }
        byte[] block = level(n).bytes();
        b.writeInt(2 + block.length);
        b.writeShort(block.length);
        b.write(block);
        String theme = THEMES[LEVEL_THEME[n]];
        b.writeUTF(theme + "g");
        b.writeUTF(theme + "o");
        put("/lv" + n, b.bytes());
    }

    /**
     * The records of level n. Waypoints (type 1) come first, chained by link and started from
     * the controller's link; then the six fixed slots; then the enemies, most of them in the
     * first view (world y 1380..1920) and some further up the path.
     * Placement: a view-spawned record's x,y is its world position; an ACTIVE record spawned by
     * a spawner or launcher appears at camera + (x,y), so (x,y) lies on the screen; parts and
     * linked records that spawnLinked loads are not moved, so their x,y is a world position
     * next to their parent. An entity that is off screen when it is spawned is removed by
     * GameCanvas in the same frame (unless flag 32). Scripts are PERSISTENT so their slot is
     * kept while they run.
     */
    static Level level(int n) throws IOException {
        Level lv = new Level();
        int bottom = MAP_H * 16;
        int[] path = {bottom - 270, bottom - 720, 700, 270};
        for (int i = 0; i < path.length; i++) {
            // shortTable[1..9] become levelInfo: [7] viewY*8, [8] viewZ*8, [9] & 16 a checkpoint;
            // [1] a transition (>= 2) that starts when the controller reaches the waypoint.
            int transition = n == 1 && i == 2 ? 2 : 0;
            lv.add(1, ACTIVE, 181, path[i], NONE, i + 1 < path.length ? i + 1 : -1, -1, 0,
                    0, transition, 0, 0, 0, 0, 0, 256 * 8, 256 * 8, i == 1 ? 16 : 0);
        }
        lv.add(0, ACTIVE | PERSISTENT, 181, path[0], NONE, 0, -1, 0);   // controller, link = first waypoint
        lv.add(3, ACTIVE | PERSISTENT, 0, 0, NONE, -1, -1, 0);
        lv.add(5, ACTIVE | PERSISTENT, 181, 430, box(36, 40), -1, 5, 100);  // player (screen space)
        lv.add(9, FROM_SPAWN, 0, 0, box(8, 8), -1, 6, 0);
        lv.add(12, ACTIVE | PERSISTENT, 130, 470, box(30, 30), -1, 4, 100);
        lv.add(12, ACTIVE | PERSISTENT, 232, 470, box(30, 30), -1, 4, 100);

        int y0 = bottom - 540;     // top of the first view
        int[] s30 = box(30, 30);
        int r, launcher;
        switch (n) {
            case 0:
                lv.add(8, CHILDREN, 100, y0 + 120, box(32, 28), -1, 3, 3, 3, 40, 0);  // 3 more, 40 px apart
                lv.add(34, 0, 260, y0 + 200, s30, -1, 3, 3);
                lv.add(34, 0, 120, 1100, s30, -1, 3, 3);
                lv.add(23, 0, 60, y0 + 260, new int[] {-20, -40, 20, 40}, -1, 2, 5, -1, -1, -1);
                // a spawner in the first view starting the script (type 4, state 1): its
                // dialog lines are strings DIALOG_A.. (shortTable[0] first id, [1] line count)
                r = lv.add(2, 0, 180, y0 + 60, new int[] {-180, -10, 180, 10}, -1, -1, 0);
                lv.set(r, TABLE, lv.addState(4, ACTIVE | PERSISTENT, 1, 0, 0, NONE, -1, -1, 0, DIALOG_A, 3));
                r = lv.add(2, 0, 180, 900, new int[] {-180, -10, 180, 10}, -1, -1, 0);
                lv.set(r, TABLE, lv.add(54, ACTIVE | CHILDREN, 180, 20, box(32, 28), -1, 3, 3, 2, -40, 0));
                break;
            case 1:
                lv.add(54, CHILDREN, 180, y0 + 100, box(32, 28), -1, 3, 3, 4, 0, -30);
                // type 18 is placed at camera + (x,y) and view-tested at (x,y): the two agree
                // only where the camera is at 0, at the last waypoint
                lv.add(18, 0, 200, 150, box(28, 28), -1, 3, 2);
                r = lv.add(35, 0, 90, y0 + 200, box(28, 28), -1, 3, 3);
                lv.set(r, LINK, lv.add(34, FROM_SPAWN, 90, y0 + 160, s30, -1, 3, 3));
                r = lv.add(16, 0, 270, y0 + 260, box(24, 24), -1, 3, 3);
                lv.set(r, LINK, lv.add(34, 0, 270, y0 + 200, s30, -1, 3, 3));   // a later record: spawned by 16
                lv.add(34, 0, 180, 800, s30, -1, 3, 3);
                break;
            case 2:
                r = lv.add(33, 0, 180, y0 + 150, new int[] {-60, -40, 60, 40}, -1, 2, 50);
                for (int i = 1; i <= 4; i++) {
                    lv.set(r, TABLE + i, lv.add(34, FROM_SPAWN, 180 - 75 + i * 30, y0 + 190, s30, -1, 3, 5));
                }
                r = lv.add(2, 0, 180, y0 + 300, new int[] {-180, -10, 180, 10}, -1, -1, 0);
                launcher = lv.add(29, ACTIVE, 60, 60, box(36, 36), -1, 3, 5);
                lv.set(r, TABLE, launcher);
                for (int i = 0; i < 3; i++) {
                    lv.set(launcher, TABLE + 4 + i, lv.add(34, FROM_SPAWN, 60 + 40 * i, y0 + 100, s30, -1, 3, 3));
                }
                lv.add(8, CHILDREN, 80, 1000, box(32, 28), -1, 3, 3, 2, 40, 20);
                break;
            case 3:
                // the carrier's child: shortTable[0] of the carrier; the child's
                // shortTable[3..4] are half its offset from the carrier (spawnChild mode 10)
                r = lv.add(46, 0, 180, y0 + 120, new int[] {-40, -30, 40, 30}, -1, 2, 20);
                lv.set(r, TABLE, lv.add(34, ACTIVE, 0, 0, s30, -1, 3, 3, -1, -1, -1, -20, 15));
                r = lv.add(50, 0, 100, y0 + 250, new int[] {-45, -30, 45, 30}, -1, 2, 20);
                for (int i = 3; i <= 5; i++) {
                    lv.set(r, TABLE + i, lv.add(34, FROM_SPAWN, 60 + 20 * i, y0 + 290, s30, -1, 3, 3));
                }
                lv.add(51, 0, 260, y0 + 200, box(32, 32), -1, 3, 3);
                lv.add(54, CHILDREN, 180, 900, box(32, 28), -1, 3, 3, 3, 30, 0);
                break;
            case 4:
                lv.add(8, CHILDREN, 60, y0 + 100, box(32, 28), -1, 3, 3, 3, 50, 10);
                lv.add(54, CHILDREN, 300, y0 + 180, box(32, 28), -1, 3, 3, 2, -50, 10);
                lv.add(23, 0, 300, y0 + 300, new int[] {-20, -40, 20, 40}, -1, 2, 5, -1, -1, 0);
                lv.add(34, 0, 180, y0 + 240, s30, -1, 3, 3);
                break;
            case 5:
                lv.add(8, CHILDREN, 100, y0 + 100, box(32, 28), -1, 3, 3, 2, 40, 0);
                lv.add(18, 0, 60, 180, box(28, 28), -1, 3, 2);
                lv.add(34, 0, 260, y0 + 220, s30, -1, 3, 3);
                // a deferred spawner (spawnMidScreen): its target is left to GameEntity
                r = lv.add(2, DEFERRED, 180, y0 + 300, new int[] {-180, -10, 180, 10}, -1, -1, 0);
                lv.set(r, TABLE, lv.add(34, ACTIVE, 180, 20, s30, -1, 3, 3));
                break;
            case 6:
                r = lv.add(33, 0, 180, y0 + 120, new int[] {-60, -40, 60, 40}, -1, 2, 60);
                lv.set(r, TABLE + 1, lv.add(34, FROM_SPAWN, 180, y0 + 170, s30, -1, 3, 5));
                r = lv.add(35, 0, 300, y0 + 260, box(28, 28), -1, 3, 3);
                lv.set(r, LINK, lv.add(8, FROM_SPAWN, 300, y0 + 220, box(32, 28), -1, 3, 3));
                break;
            case 7:
                int linked = lv.add(34, 0, 280, y0 + 150, s30, -1, 3, 3);   // in view, before 16:
                lv.add(16, 0, 80, y0 + 250, box(24, 24), linked, 3, 3);  // found in the pool
                r = lv.add(46, 0, 180, y0 + 330, new int[] {-40, -30, 40, 30}, -1, 2, 20);
                lv.set(r, TABLE, lv.add(54, ACTIVE, 0, 0, box(32, 28), -1, 3, 3, -1, -1, -1, 20, 15));
                r = lv.add(2, 0, 180, 1000, new int[] {-180, -10, 180, 10}, -1, -1, 0);
                launcher = lv.add(29, ACTIVE, 300, 60, box(36, 36), -1, 3, 5);
                lv.set(r, TABLE, launcher);
                lv.set(launcher, TABLE + 4, lv.add(34, FROM_SPAWN, 300, 1110, s30, -1, 3, 3));
                break;
            default:
                r = lv.add(50, 0, 180, y0 + 140, new int[] {-45, -30, 45, 30}, -1, 2, 20);
                lv.set(r, TABLE + 4, lv.add(34, FROM_SPAWN, 180, y0 + 180, s30, -1, 3, 3));
                lv.add(51, 0, 80, y0 + 260, box(32, 32), -1, 3, 3);
                r = lv.add(2, 0, 180, 700, new int[] {-180, -10, 180, 10}, -1, -1, 0);
                // [2]: a countdown of 48 frames that the script starts
                lv.set(r, TABLE, lv.addState(4, ACTIVE | PERSISTENT, 1, 0, 0, NONE, -1, -1, 0, DIALOG_B, 2, 48));
                r = lv.add(33, 0, 180, 400, new int[] {-60, -40, 60, 40}, -1, 2, 80);
                for (int i = 2; i <= 3; i++) {
                    lv.set(r, TABLE + i, lv.add(34, FROM_SPAWN, 120 + 40 * i, 440, s30, -1, 3, 5));
                }
                break;
        }
        return lv;
    }

    // =================================================================== sounds

    /** A silent 8 kHz 8-bit mono PCM WAV of n samples. */
    static byte[] silentWav(int n) throws IOException {
        Buf b = new Buf();
        b.writeBytes("RIFF");
        b.write(le(36 + n, 4));
        b.writeBytes("WAVEfmt ");
        b.write(le(16, 4));
        b.write(le(1, 2));       // PCM
        b.write(le(1, 2));       // mono
        b.write(le(8000, 4));    // sample rate
        b.write(le(8000, 4));    // byte rate
        b.write(le(1, 2));       // block align
        b.write(le(8, 2));       // bits
        b.writeBytes("data");
        b.write(le(n, 4));
        for (int i = 0; i < n; i++) {
            b.write(0x80);
        }
        return b.bytes();
    }

    static byte[] le(int v, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (v >> (8 * i));
        }
        return r;
    }
}
