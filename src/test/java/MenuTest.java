/*
 * Drives the running game through the Game helper: each test starts at the main menu and stops the
 * game afterwards. A test picks a main-menu row with choose, presses keys or taps, and checks the
 * canvas's state fields read by name, such as screenState, screenIndex and cursorIndex. Most tests
 * return through back, which waits for the main-menu pair of state and index. The options test
 * also reads the saved volume back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu's entries, by keys and taps, through the real MIDlet. */
public class MenuTest {
    // main-menu rows of the menu table: 0 continue, 1 new game, 2 more games, 3 options,
    // 4 help, 5 high scores, 6 about, 7 exit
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
     * Sends key -7 and waits until screenState and screenIndex are both 3, the pair these tests
     * and PlayTest treat as the main menu.
     */
    private void back() throws Exception {
        game.key(-7);
        game.until("main menu", () -> game.i("screenState") == 3 && game.i("screenIndex") == 3);
    }

    @Test
    public void optionsSwitchSoundOnAndSaveIt() throws Exception {
        game.choose(3);
        assertEquals(12, game.i("screenIndex"));
        game.key(-5);
        assertEquals(100, game.i("volume"));
        // With false the store is only opened, never created, so a missing save fails the test
        // here; byte 181 of record 1 must hold the new volume of 100.
        RecordStore store = RecordStore.openRecordStore("/hawx", false);
        assertEquals(100, store.getRecord(1)[181]);
        store.closeRecordStore();
        // Key -2 moves to the next row; the 1 - toggle check holds only while toggleOption is 0 or
        // 1.
        game.key(-2);
        int toggle = game.i("toggleOption");
        game.key(-5);
        assertEquals(1 - toggle, game.i("toggleOption"));
        back();
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        game.choose(4);
        assertEquals(13, game.i("screenState"));
        game.frames(10);
        assertTrue(game.get("scrollText") != null);
        back();
    }

    @Test
    public void aboutPagesByKeyAndArrowTap() throws Exception {
        game.choose(6);
        assertEquals(12, game.i("screenState"));
        // Key -4 moves the about page from 0 to 1, and the tap at (350, 265) moves it back to 0.
        game.key(-4);
        assertEquals(1, game.i("submenuIndex"));
        game.tap(350, 265);
        assertEquals(0, game.i("submenuIndex"));
        back();
    }

    @Test
    public void highScoresSlideInAndAnyKeyEndsTheSlide() throws Exception {
        game.choose(5);
        assertEquals(14, game.i("screenState"));
        game.key(-2);
        // A single key jumps screenPhase to 205, the value this test takes as the slide's end.
        assertEquals(205, game.i("screenPhase"));
        back();
    }

    @Test
    public void moreGamesShowsTheBoxAndFireClosesIt() throws Exception {
        game.choose(2);
        assertEquals(15, game.i("screenState"));
        // Byte 177 of progressData is expected to be 0 while the box is shown.
        assertEquals(0, ((byte[]) game.get("progressData"))[177]);
        game.key(-5);
        game.until("main menu", () -> game.i("screenState") == 3);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        // The first exit prompt is dismissed with -2 then -5 and returns to the menu; the second
        // is answered by the tap at (180, 300).
        game.choose(7);
        assertEquals(7, game.i("screenState"));
        game.key(-2);
        game.key(-5);
        assertEquals(3, game.i("screenState"));
        game.choose(7);
        game.call("pointerPressed", 180, 300);
        game.call("pointerReleased", 180, 300);
        // Polls every 20 ms for up to five seconds, because the midlet field is not expected to be
        // cleared by the time the tap calls return.
        long end = System.currentTimeMillis() + 5000;
        while (game.get("midlet") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse((Boolean) game.get("running"));
        assertEquals(null, game.get("midlet"));
    }

    @Test
    public void hiddenRowsAreSkippedBothWays() throws Exception {
        // no saved game: "continue" (row 0) is hidden, so up from row 1 wraps to exit
        assertEquals(1, game.i("cursorIndex"));
        game.key(-1);
        assertEquals(7, game.i("cursorIndex"));
        game.key(-2);
        assertEquals(1, game.i("cursorIndex"));
    }

    @Test
    public void hashCodeUnlocksAllLevels() throws Exception {
        // a first '#' ends the keys typed so far; then "37#" is the code
        game.call("keyPressed", (int) '#');
        game.call("keyReleased", (int) '#');
        game.frames(2);
        for (int code : new int[] {'3', '7', '#'}) {
            game.call("keyPressed", code);
            game.call("keyReleased", code);
        }
        game.frames(3);
        byte[] nodes = (byte[]) game.get("nodeFlags");
        // Only levels 1 to 8 are checked for bit 0x20; node 0 is left out of the check.
        for (int level = 1; level < 9; level++) {
            assertEquals(0x20, nodes[level] & 0x20);
        }
    }
}
