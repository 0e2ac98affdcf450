/*
 * Checks computeScore's life percent, rank frame and best score, and insertHighScore's table, by
 * setting GameCanvas's statics directly with no game started. Private fields and the readIntAt and
 * writeInt helpers are reached by reflection. clean zeroes nodeFlags, highScores, difficulty and
 * currentLevel before each test, so scores and table rows from one test do not carry into the
 * next. score sets life and base score and zeroes combo, formations, stock and gauge before each
 * computeScore call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The tally's score rules and the high-score table, on GameCanvas's own statics. */
public class ScoreTest {
    private static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * readIntAt and writeInt are private, so both are reached by reflection; offset 20 of
     * nodeFlags is where the best score is kept.
     */
    private static int readInt(byte[] bytes, int offset) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod("readIntAt", byte[].class, int.class);
        method.setAccessible(true);
        return (Integer) method.invoke(null, bytes, offset);
    }

    private static void writeInt(byte[] bytes, int offset, int value) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod("writeInt", byte[].class, int.class, int.class);
        method.setAccessible(true);
        method.invoke(null, bytes, offset, value);
    }

    /**
     * Zeroes the combo, formation, stock and gauge inputs so that only life and the base score
     * change the result.
     */
    private static void score(int life, int maxLife, int base) throws Exception {
        GameCanvas.lifePercent = life;
        GameCanvas.maxLife = maxLife;
        GameCanvas.baseScore = base;
        GameCanvas.comboCount = 0;
        GameCanvas.formationsWiped = 0;
        set("stockLeft", 0);
        GameEntity.specialGauge = 0;
        GameCanvas.computeScore();
    }

    @Before
    public void clean() throws Exception {
        java.util.Arrays.fill((byte[]) field("nodeFlags"), (byte) 0);
        java.util.Arrays.fill((byte[]) field("highScores"), (byte) 0);
        GameCanvas.difficulty = 0;
        GameCanvas.currentLevel = 0;
    }

    @Test
    public void lifePercentRoundsDownButNotToZero() throws Exception {
        // 2 of 300 is below 1 percent and rounds down to 0 but is raised to 1; 150 of 300 gives
        // 50; 400 of 300 is capped at 100.
        score(2, 300, 0);
        assertEquals(1, GameCanvas.lifePercent);
        score(150, 300, 0);
        assertEquals(50, GameCanvas.lifePercent);
        score(400, 300, 0);
        assertEquals(100, GameCanvas.lifePercent);
    }

    @Test
    public void thresholdsGiveTheMedalAndTheBestScoreIsOnlyRaised() throws Exception {
        int[] t = GameData.levelThresholds;
        int full = GameData.scoreTable[0];
        // With life 1 of 1 the score adds scoreTable[0], so each base is set to land one below
        // t[0], then exactly on t[1] and on t[2].
        score(1, 1, t[0] - full - 1);
        assertEquals(14, GameCanvas.rankFrame);
        score(1, 1, t[1] - full);
        assertEquals(12, GameCanvas.rankFrame);
        score(1, 1, t[2] - full);
        assertEquals(11, GameCanvas.rankFrame);
        byte[] nodes = (byte[]) field("nodeFlags");
        assertEquals(t[2], readInt(nodes, 20));
        // A lower run leaves the best score at offset 20 at t[2], and totalScore still reads t[2].
        score(1, 1, 0);
        assertEquals(t[2], readInt(nodes, 20));
        assertEquals(t[2], GameCanvas.totalScore);
    }

    @Test
    public void highScoresPlaceTiesAboveAndDropTheTenth() throws Exception {
        byte[] nodes = (byte[]) field("nodeFlags");
        byte[] table = (byte[]) field("highScores");
        writeInt(nodes, 20, 500);
        // empty table: first place
        assertTrue(GameCanvas.insertHighScore(true));
        assertEquals(1, field("placement"));
        // a tie goes above the existing entry
        nodes[14] = 'B';
        assertTrue(GameCanvas.insertHighScore(true));
        assertEquals(1, field("placement"));
        assertEquals('B', table[2]);
        // a lower score takes the first free row below the used ones
        writeInt(nodes, 20, 400);
        assertTrue(GameCanvas.insertHighScore(false));
        assertEquals(3, field("placement"));
        // eight higher scores, each on top, fill the ten rows
        for (int score = 600; score <= 1300; score += 100) {
            writeInt(nodes, 20, score);
            assertTrue(GameCanvas.insertHighScore(true));
            assertEquals(1, field("placement"));
        }
        // below all ten: no place
        writeInt(nodes, 20, 1);
        assertFalse(GameCanvas.insertHighScore(false));
        assertEquals(11, field("placement"));
        // 550 goes ninth, above the two 500s, and the last of them drops off
        writeInt(nodes, 20, 550);
        // 550 takes row index 8, which pushes 'B' 500 to the last row, index 9, and drops the
        // other 500.
        assertTrue(GameCanvas.insertHighScore(true));
        assertEquals(9, field("placement"));
        assertEquals(500, readInt(table, 9 * 12 + 8));
        assertEquals('B', table[9 * 12 + 2]);
    }
}
