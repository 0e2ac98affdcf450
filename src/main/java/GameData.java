/**
 * Fixed game tables. The values are plain placeholders that keep every reader working.
 */
final class GameData {

    /** Lives at the start of a game, per difficulty 0..3; -1 = unlimited. */
    static final int[] startLives = { 3, 3, 3, 3 };

    /**
     * Seven entries per difficulty 0..3: score at full life, points per life percent, points per
     * combo, per formation wiped, per GameCanvas.stockLeft (stock + 1), bonus when the special
     * gauge is full at the end, and the percentage scale of the base score and of the level
     * thresholds.
     */
    static final int[] scoreTable = {
        1000, 10, 50, 200, 100, 500, 100,
        1000, 10, 50, 200, 100, 500, 100,
        1000, 10, 50, 200, 100, 500, 100,
        1000, 10, 50, 200, 100, 500, 100,
    };

    /** Three ascending score thresholds per level 0..8. */
    static final int[] levelThresholds = {
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
        1500, 2000, 2500,
    };

    /** Player weapon value per plane 0..4 and upgrade stage 0..3: the guns fire 1 + value shots. */
    static final int[][] stageTable = {
        { 0, 1, 2, 3 },
        { 0, 1, 2, 3 },
        { 0, 1, 2, 3 },
        { 0, 1, 2, 3 },
        { 0, 1, 2, 3 },
    };

    /**
     * Percentage per difficulty 0..3; GameCanvas gives launcher children timer = 4 * value / 100,
     * and enemies fire every 4800 / value frames.
     */
    static final int[] spawnScale = { 100, 100, 100, 100 };

    /** Per difficulty 0..3: 0 = every formation member keeps linkIndex, n = every (n+1)th. */
    static final int[] spawnLimit = { 0, 0, 0, 0 };

    /** Per entity type 0..62: where count, dx, dy of a formation sit in shortTable. */
    static final int[] childIndex = new int[63];

    /** Bottom edge in pixels of a type 23 entity, by its shortTable[2]. */
    static final int[] offsetTable = { 40 };

    /**
     * Per entity type 0..5: the row the player's hitBox is set to (row 5): the box
     * left, top, right, bottom in pixels.
     */
    static final int[][] hitBoxes = {
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { -8, -10, 8, 10 },
    };
}
