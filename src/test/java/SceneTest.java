/*
 * Starts each test at the main menu and jumps straight into a level with startLevel, then follows
 * the level script through screenState and activeEntity. A null activeEntity with state 5 marks
 * the script's end; state 10 is its dialog. The last test calls reachWaypoint on the running
 * game's GameEntity class and waits for the fade to finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 0's opening script and dialog, and the blurred scene transition of level 1. */
public class SceneTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = Game.start().toMainMenu();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void theScriptOpensItsDialogPagesItAndHandsBackControl() throws Exception {
        game.startLevel(0);
        game.until("dialog", () -> game.i("screenState") == 10);
        assertEquals(3, game.i("lineCount"));
        // At most 20 taps are sent, so a dialog that never closes makes the until below fail
        // instead of looping forever.
        for (int n = 0; n < 20 && game.i("screenState") == 10; n++) {
            game.tap(180, 300);
        }
        game.until("play", () -> game.i("screenState") == 5 && game.get("activeEntity") == null);
        assertTrue((Boolean) game.entity("scriptDone"));
    }

    @Test
    public void theRightSoftKeySkipsTheScriptWithNoDialog() throws Exception {
        game.startLevel(0);
        game.until("script", () -> game.i("screenState") == 5 && game.get("activeEntity") != null);
        // Key -7 during the script clears activeEntity while screenState stays 5; the 15 frames
        // after show that no dialog opens later.
        game.key(-7);
        assertEquals(5, game.i("screenState"));
        assertNull(game.get("activeEntity"));
        game.frames(15);
        assertEquals(5, game.i("screenState"));
    }

    @Test
    public void aWaypointTransitionRunsToItsEndWithThePlayerBackInPlay() throws Exception {
        game.startLevel(1);
        game.until("script over", () -> {
            if (game.i("screenState") == 10) {
                game.tap(180, 300);
            }
            return game.i("screenState") == 5 && game.get("activeEntity") == null;
        });
        // GameEntity is loaded through the same class loader as game.canvas, so the call reaches
        // the running game's statics; a class loaded by another loader would have its own copy.
        Method reach = game.canvas.getClassLoader().loadClass("GameEntity").getDeclaredMethod("reachWaypoint", int.class);
        reach.setAccessible(true);
        reach.invoke(null, 2);
        assertTrue((Boolean) game.get("fading"));
        game.until("transition over", () -> !(Boolean) game.get("fading"));
        Object player = game.get("player");
        assertTrue(Game.field(player, "health") > 0);
        int state = game.i("screenState");
        assertTrue("in play (or a script's dialog)", state == 5 || state == 10);
    }
}
