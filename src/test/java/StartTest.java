/*
 * Drives the game from launch through the splash and sound prompt to the main menu, checking the
 * save record, volume and menu state after each answer. The setup runs the game until the sound
 * prompt (screenState 2, phase 0), so every test starts there, and the teardown stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** From the MIDlet's start through the splash and the sound prompt to the main menu. */
public class StartTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = Game.start();
        game.until("sound prompt", () -> game.i("screenState") == 2 && game.i("screenPhase") == 0);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void reachesTheMainMenuWithSound() throws Exception {
        // Opening with create set to false fails unless the game already wrote "/hawx" before the
        // prompt; its record 1 must hold 184 bytes.
        RecordStore store = RecordStore.openRecordStore("/hawx", false);
        assertEquals(184, store.getRecordSize(1));
        store.closeRecordStore();
        game.tap(180, 330);
        game.until("main menu", () -> game.i("screenState") == 3);
        assertEquals(100, game.i("volume"));
        assertEquals(0, game.i("transitionPhase"));
        game.key(-5);
        game.until("menu rows", () -> game.i("transitionPhase") != 0);
        assertEquals(3, game.i("screenIndex"));
        int rows = (Integer) game.call("getStateField", 3, 5);
        assertTrue(rows > 0);
        // Ids from 1000 up read string id-1000, so 1225 gives entry 225, named "T225".
        assertEquals("T225", game.call("getString", 1225));
    }

    @Test
    public void answeringNoLeavesTheVolumeOff() throws Exception {
        // Two key presses here take the no answer instead of the tap, so progress byte 181 must
        // stay 0.
        game.key(-5);
        game.key(-5);
        game.until("main menu", () -> game.i("screenState") == 3);
        assertEquals(0, game.i("volume"));
        assertEquals(0, ((byte[]) game.get("progressData"))[181]);
    }
}
