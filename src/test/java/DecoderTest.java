/*
 * Round-trips byte arrays through org.tukaani.xz's LZMAOutputStream and GameCanvas's private
 * static decompress. The result is read back from the static decodedData field, which decompress
 * fills instead of returning it. Each test compares the decoded bytes with its input.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** GameCanvas's LZMA decoder gives back what org.tukaani.xz encoded (known size, no end marker). */
public class DecoderTest {
    private static byte[] encode(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing data.length as the size writes a header with a known uncompressed length and no
        // end marker, which is the form this decoder is checked on.
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lzma.write(data);
        lzma.close();
        return out.toByteArray();
    }

    private static byte[] decode(byte[] lzma) throws Exception {
        Method decompress = GameCanvas.class.getDeclaredMethod("decompress", byte[].class);
        decompress.setAccessible(true);
        // The cast to Object passes the array as one argument rather than spreading it as varargs,
        // and the return value is ignored.
        decompress.invoke(null, (Object) lzma);
        Field output = GameCanvas.class.getDeclaredField("decodedData");
        output.setAccessible(true);
        // decodedData is shared static state, so it has to be read right after the decompress call
        // that filled it.
        return (byte[]) output.get(null);
    }

    private static void assertRoundTrip(byte[] data) throws Exception {
        assertArrayEquals(data, decode(encode(data)));
    }

    @Test
    public void emptyInput() throws Exception {
        // A zero-length input checks that the decoder stops at once and leaves an empty array.
        assertRoundTrip(new byte[0]);
    }

    @Test
    public void shortText() throws Exception {
        assertRoundTrip("a short text for the range decoder".getBytes("UTF-8"));
    }

    @Test
    public void mixedDataWithRepeatsAndLongMatches() throws Exception {
        // The fixed seed 7 makes the same data on every run, so a failure can be repeated.
        Random random = new Random(7);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] block = new byte[700];
        random.nextBytes(block);
        for (int i = 0; i < 12; i++) {
            byte[] noise = new byte[random.nextInt(300)];
            random.nextBytes(noise);
            data.write(noise);
            // This writes a prefix of 200 to 699 bytes of the same 700-byte block, which repeats
            // earlier output at varying distances.
            data.write(block, 0, 200 + random.nextInt(500));
            // 40 equal bytes per round, 'A' through 'L', give long matches at distance 1.
            for (int j = 0; j < 40; j++) {
                data.write('A' + i);
            }
        }
        assertRoundTrip(data.toByteArray());
    }
}
