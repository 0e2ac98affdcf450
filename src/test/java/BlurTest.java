/*
 * Runs GameCanvas's private static boxBlur by reflection on small ARGB arrays and compares each
 * whole output array with the expected one.
 */
import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The transition's box blur: one pass over rows of a small image, writing them transposed. */
public class BlurTest {
    private static int[] blur(int[] src, int width, int rows, int radius) throws Exception {
        Method boxBlur = GameCanvas.class.getDeclaredMethod("boxBlur", int[].class, int[].class, int.class, int.class, int.class, int.class);
        boxBlur.setAccessible(true);
        int[] dest = new int[src.length];
        // The receiver is null because boxBlur is static, and dest is a fresh array of the same
        // length for it to fill.
        boxBlur.invoke(null, src, dest, width, 0, rows, radius);
        return dest;
    }

    @Test
    public void uniformStaysUniform() throws Exception {
        int[] image = new int[12];
        Arrays.fill(image, 0xFF806040);
        // When every pixel is equal, each averaged window gives that pixel back, and transposing 6
        // by 2 into 2 by 6 leaves the array unchanged.
        assertArrayEquals(image, blur(image, 6, 2, 2));
    }

    @Test
    public void aBrightPixelSpreadsOverTwiceTheRadiusPlusOne() throws Exception {
        int[] row = new int[9];
        row[4] = 0x000000FF;
        // With radius 1 the window is 3 pixels, so 0xFF / 3 = 85 lands on indices 3, 4 and 5. A
        // single row keeps its order when transposed.
        int third = 0xFF / 3;
        assertArrayEquals(new int[] {0, 0, 0, third, third, third, 0, 0, 0}, blur(row, 9, 1, 1));
    }
}
