/*
 * Starts each test in level 0 play through toMainMenu().toPlay() and keeps the player entity read
 * once from the canvas. The tests then drive play to a score, a death and retry, the end of the
 * level's path and tally, or the pause menu, and read the results back from the canvas's statics
 * and the player's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Playing level 0: guns, death and retry, the level's end and tally, pause. */
public class PlayTest {
    private Game game;
    private Object player;

    @Before
    public void start() throws Exception {
        game = Game.start().toMainMenu().toPlay();
        player = game.get("player");
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * getDeclaredMethod looks only at the entity's own class, so a method inherited from a
     * superclass would not be found.
     */
    private void call(Object entity, String method, int arg) throws Exception {
        java.lang.reflect.Method m = entity.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(entity, arg);
    }

    @Test
    public void theGunsDestroyAnEnemyAndScore() throws Exception {
        // Any dialog that a script opens on the way is closed with -5 so play can go on until the
        // score rises.
        game.until("an enemy destroyed", () -> {
            if (game.i("screenState") == 10) {
                game.key(-5);   // a script's dialog on the way
            }
            return ((Integer) game.entity("score")) > 0;
        });
        assertTrue((Integer) game.entity("kills") > 0);
    }

    @Test
    public void deathThenRetryResumesWithHealth() throws Exception {
        // the last hit point goes (unless an enemy took it already)
        game.until("player in play", () -> Game.field(player, "state") == 0 || game.i("screenState") == 6);
        // If no enemy has already ended the run, stock is set to 0 and hurt is called once.
        if (game.i("screenState") != 6) {
            game.set("stock", 0);
            java.lang.reflect.Method hurt = player.getClass().getDeclaredMethod("hurt");
            hurt.setAccessible(true);
            hurt.invoke(player);
        }
        game.until("retry prompt", () -> game.i("screenState") == 6);
        // One death takes lives from the 3 seen after quitting to 2; two -1 presses then move the
        // cursor to row 0.
        assertEquals(2, game.i("lives"));
        game.key(-1);
        game.key(-1);
        assertEquals(0, game.i("cursorIndex"));
        game.key(-5);
        game.until("play again", () -> game.i("screenState") == 5);
        assertTrue(Game.field(player, "health") > 0);
    }

    @Test
    public void theEndOfThePathEndsTheLevelAndUnlocksTheNext() throws Exception {
        game.setEntity("invulnerable", true);   // the debug toggle that keeps the player from harm
        int[] path = (int[]) game.get("levelPositions");
        // levelPositions holds x,y pairs ending in -1, -1, so length / 2 - 2 is the last real
        // waypoint; for LevelDataTest's six-int chain that gives 1.
        game.setEntity("levelIndex", path.length / 2 - 2);
        game.until("tally", () -> game.i("screenState") == 8);
        // Key -5 is pressed each frame through the tally until screenState reaches 16.
        game.until("next level offered", () -> {
            game.key(-5);
            return game.i("screenState") == 16;
        });
        // Bit 0x20 of node 1 marks the next level, and offset 20 of nodeFlags holds the best score
        // that ScoreTest checks.
        assertEquals(0x20, ((byte[]) game.get("nodeFlags"))[1] & 0x20);
        assertTrue(((Integer) game.call("readIntAt", game.get("nodeFlags"), 20)) > 0);
    }

    @Test
    public void pauseAndResume() throws Exception {
        // Key -6 opens screenState 3 with screenIndex 16, not the main menu's 3; key -5 resumes
        // play.
        game.key(-6);
        assertEquals(3, game.i("screenState"));
        assertEquals(16, game.i("screenIndex"));
        game.key(-5);
        game.until("play", () -> game.i("screenState") == 5);
    }

    @Test
    public void pauseAndQuitToTheMainMenu() throws Exception {
        // Row 3 of the pause menu opens the prompt in state 7; -1 and the tap at (180, 345) answer
        // it, and lives are 3 again on the main menu.
        game.key(-6);
        game.choose(3);
        assertEquals(7, game.i("screenState"));
        game.key(-1);
        game.tap(180, 345);
        game.until("main menu", () -> game.i("screenState") == 3 && game.i("screenIndex") == 3);
        assertEquals(3, game.i("lives"));
    }
}
