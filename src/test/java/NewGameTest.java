/*
 * Runs new game and continue through the game's own screens, starting each test at the main menu.
 * toPlaneSelect is the shared start of both new-game paths: the menu row, one key press, and a
 * wait for phase 3. From there the tests press keys and wait on screenPhase, screenState and
 * timers until the level is loaded or the tutorial's first step runs. The continue test edits
 * nodeFlags in place to fake a saved run before it picks row 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game and continue, through the game's own screens to a loaded level. */
public class NewGameTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = Game.start().toMainMenu();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * Row 1 opens screenState 16 at phase 1; one key -5 then moves it, after some frames, to phase
     * 3.
     */
    private void toPlaneSelect() throws Exception {
        game.choose(1);
        assertEquals(16, game.i("screenState"));
        assertEquals(1, game.i("screenPhase"));
        game.key(-5);
        game.until("plane select", () -> game.i("screenPhase") == 3);
    }

    @Test
    public void newGameLoadsLevelZeroAndStartsPlay() throws Exception {
        toPlaneSelect();
        // Phase goes 3 to 4 on one press, then two more presses reach 6.
        game.key(-5);
        assertEquals(4, game.i("screenPhase"));
        game.key(-5);
        game.key(-5);
        assertEquals(6, game.i("screenPhase"));
        game.until("level select ready", () -> game.i("flashTimer") <= 0);
        game.key(-5);
        assertEquals(4, game.i("screenState"));
        // A screenPhase of 100 or more is what this test takes as a finished load.
        game.until("level loaded", () -> game.i("screenPhase") >= 100);
        Object[] sheets = (Object[]) game.get("spriteSheets");
        assertNotNull(sheets[14]);   // asked for by the loader, in /spr
        assertNotNull(sheets[52]);   // asked for by the loader, in /spr2 after the -2 switch
        assertNull(sheets[58]);      // a plane that was not chosen is skipped by its size
        game.key(-5);
        // play (5), or the level's opening script dialog (10) on its first frame
        game.until("play", () -> game.i("screenState") == 5 || game.i("screenState") == 10);
        Object[] actors = (Object[]) game.get("actors");
        // Slots 0 to 5 are the fixed slots LevelDataTest checks; slot 2 holds the player.
        for (int slot = 0; slot < 6; slot++) {
            assertNotNull("fixed slot " + slot, actors[slot]);
        }
        assertEquals(actors[2], game.get("player"));
    }

    @Test
    public void tutorialFirstStepCountsDirectionKeys() throws Exception {
        toPlaneSelect();
        game.key(-5);
        game.key(-5);
        // The -1 before the last -5 changes the choice, so phase 5 is reached here where the first
        // test reaches 6.
        game.key(-1);
        game.key(-5);
        assertEquals(5, game.i("screenPhase"));
        game.until("first step", () -> game.i("sceneStep") == 1);
        Object player = game.get("player");
        // posX is sampled before key -4 is held for five frames; the test needs both stepCounter
        // and posX to rise.
        int x = Game.field(player, "posX");
        game.call("keyPressed", -4);
        game.frames(5);
        game.call("keyReleased", -4);
        game.frames(1);
        assertTrue(game.i("stepCounter") > 0);
        assertTrue(Game.field(player, "posX") > x);
    }

    @Test
    public void continueGoesToLevelSelectWithTheSavedRun() throws Exception {
        byte[] nodes = (byte[]) game.get("nodeFlags");
        // nodes[11] = 3 and bit 0x20 on nodes 0 to 2 fake a saved run; the frame lets the menu
        // show the continue row, so -1 from row 1 now stops on row 0 instead of wrapping to 7.
        nodes[11] = 3;
        nodes[0] |= 0x20;
        nodes[1] |= 0x20;
        nodes[2] |= 0x20;
        game.frames(1);
        game.key(-1);
        assertEquals(0, game.i("cursorIndex"));
        game.key(-5);
        assertEquals(16, game.i("screenState"));
        game.until("level select", () -> game.i("screenPhase") == 6);
        game.frames(2);
        // 2 is the highest of the three nodes given bit 0x20 above.
        assertEquals(2, game.i("lastUnlockedLevel"));
    }
}
