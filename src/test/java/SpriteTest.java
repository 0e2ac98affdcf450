import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Sprite's loader and text layout, on sheets built here in the format Sprite.load reads. */
public class SpriteTest {
    @BeforeClass
    public static void device() {
        // MicroEmulator's device, which Image needs; no MIDlet is started.
        Headless.main(new String[] {"--resizableDevice", "360", "640"});
    }

    /** One palette of one colour; every module w x 11 solid; one frame and one anim per module. */
    private static byte[] sheet(int modules, int w) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0xFFFFFFFF);
        out.writeShort(modules);
        for (int m = 0; m < modules; m++) {
            out.writeShort(w);
            out.writeShort(11);
            out.writeByte(0);
            out.writeByte(0);
        }
        out.writeShort(modules);
        for (int m = 0; m < modules; m++) {
            out.writeByte(1);
            out.writeShort(m);
            out.writeShort(-w / 2);
            out.writeShort(0);
        }
        out.writeShort(modules);
        for (int m = 0; m < modules; m++) {
            out.writeByte(1);
            out.writeShort(m);
        }
        return bytes.toByteArray();
    }

    private static Sprite font() throws Exception {
        GameCanvas.screenGraphics = Image.createImage(360, 540).getGraphics();
        return new Sprite(new DataInputStream(new ByteArrayInputStream(sheet(128, 6))));
    }

    @Test
    public void loadConsumesExactlyItsRecord() throws Exception {
        byte[] record = sheet(3, 4);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(record);
        stream.write(0x7E);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
        Sprite sprite = new Sprite(in);
        assertEquals(0x7E, in.readByte());
        assertEquals(3, sprite.frameCount);
        assertEquals(4, sprite.getFrameWidth(2, 0));
    }

    @Test
    public void drawStringAnchorsBreaksAndReturnValue() throws Exception {
        Sprite font = font();
        int lineHeight = GameCanvas.fontHeight;
        // left (4): the line starts at x; the low half is the right end, the high half the bottom
        assertEquals((20 + lineHeight) << 16 | (10 + 12), font.drawString("ab", 10, 20, 100, 4, false, 0));
        // centre (1) within [x, x + w]
        assertEquals((20 + lineHeight) << 16 | (10 + 44 + 12), font.drawString("ab", 10, 20, 100, 1, false, 0));
        // right (8): the line ends at x + w
        assertEquals((20 + lineHeight) << 16 | 110, font.drawString("ab", 10, 20, 100, 8, false, 0));
        // '^' breaks the line: two lines, the right end is the widest line's
        assertEquals((20 + 2 * lineHeight) << 16 | (10 + 18), font.drawString("ab^cde", 10, 20, 100, 4, false, 0));
        // scrolled fully off to the left: negative
        assertEquals(-1, font.drawString("ab", -40, 20, 65535, 4, false, 0));
        font.measureText("ab^cdef");
        assertEquals(24, Sprite.textWidth);
    }
}
