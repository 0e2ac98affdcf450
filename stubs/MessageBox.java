// Stand-in for an online promotion screen of the game's maker, which the game opened from its
// main menu (screen state 15). That screen is not part of this project: this plain box only
// shows the text it is given and closes on fire or back, so the menu row and state 15 work.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Plain message box: static members only, as the game calls them. */
public final class MessageBox {

    /** Key codes handleKey gets from the game: fire and back close the box. */
    private static final int KEY_FIRE = 25;
    private static final int KEY_BACK = 26;

    private static boolean ready;
    private static int width = 360;
    private static int height = 540;
    private static String text = "";
    private static boolean shown;

    private MessageBox() {
    }

    /** Called once, on the first splash frame, with the area the box may use. */
    public static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        if (w > 0) {
            width = w;
        }
        if (h > 0) {
            height = h;
        }
        ready = true;
    }

    /** True once init has run: the menu then offers the box. */
    public static boolean isReady() {
        return ready;
    }

    /** Pointer events from the canvas; they may come before init. The box ignores them. */
    public static void onPress(int x, int y) {
    }

    public static void onRelease(int x, int y) {
    }

    public static void onDrag(int x, int y) {
    }

    /** No choice is ever made here. */
    public static int pollChoice() {
        return -1;
    }

    /** Opens the box with this text (mode is not used). */
    public static void show(String message, int mode) {
        text = message != null ? message : "";
        shown = true;
    }

    /** One key code a frame (0 for none); true when the box closes: on fire (25) or back (26). */
    public static boolean handleKey(int key) {
        if (key == KEY_FIRE || key == KEY_BACK) {
            shown = false;
            return true;
        }
        return false;
    }

    /** Draws the box: a framed panel with the text centred, broken into lines that fit. */
    public static void paint(Graphics g) {
        if (g == null || !shown) {
            return;
        }
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        int boxW = width - 40;
        int textW = boxW - 20;
        int lineH = font.getHeight() + 2;

        // Break the text into lines no wider than textW: at '^' (the game's line break), and at
        // spaces where possible.
        String[] lines = new String[32];
        int count = 0;
        String rest = text;
        while (rest.length() > 0 && count < lines.length) {
            int caret = rest.indexOf('^');
            if (caret == 0) {
                rest = rest.substring(1);
                continue;
            }
            String line = caret > 0 ? rest.substring(0, caret) : rest;
            if (font.stringWidth(line) <= textW) {
                lines[count++] = line;
                rest = caret > 0 ? rest.substring(caret + 1) : "";
                continue;
            }
            int end = line.length();
            while (end > 1 && font.substringWidth(rest, 0, end) > textW) {
                int space = rest.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            lines[count++] = rest.substring(0, end);
            rest = rest.substring(end).trim();
        }

        int boxH = count * lineH + 20;
        if (boxH < 60) {
            boxH = 60;
        }
        int boxX = (width - boxW) / 2;
        int boxY = (height - boxH) / 2;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x303030);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(0xFFFFFF);
        g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        g.setFont(font);
        int y = boxY + (boxH - count * lineH) / 2;
        for (int i = 0; i < count; i++) {
            g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineH;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
