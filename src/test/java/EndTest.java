/*
 * Plays two endings of a run in the running MIDlet. In one, the last life is lost with a score
 * that ranks first, initials are typed on the on-screen keyboard, and they are saved to the record
 * store. In the other, the final level is finished, name entry is reached and confirmed, and the
 * game returns to the main menu. Each test starts its own Game, and stop() clears running
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The end of a run: game over with a ranking score, and the end of the campaign. */
public class EndTest {
    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * Unlike Game.key, this waits two frames between press and release, so the game sees the key
     * held down.
     */
    private void key(int code) throws Exception {
        game.call("keyPressed", code);
        game.frames(2);
        game.call("keyReleased", code);
        game.frames(2);
    }

    @Test
    public void gameOverWithARankingScoreTakesInitials() throws Exception {
        game = Game.start().toMainMenu().toPlay();
        // Writes 5000 at offset 20 of nodeFlags before the hit, and the test later expects
        // placement 1 for it.
        game.call("writeInt", game.get("nodeFlags"), 20, 5000);
        // With one life, a single call to hurt ends the run.
        game.set("lives", 1);
        Object player = game.get("player");
        // Hurting the player only counts once its state is 0. The check on screenState 6 also
        // covers the case where game over was already reached.
        game.until("player in play", () -> Game.field(player, "state") == 0 || game.i("screenState") == 6);
        game.set("stock", 0);
        java.lang.reflect.Method hurt = player.getClass().getDeclaredMethod("hurt");
        hurt.setAccessible(true);
        hurt.invoke(player);
        game.until("name entry", () -> game.i("screenState") == 6 && (Boolean) game.get("hasChanged"));
        assertEquals(1, game.i("placement"));
        // keyboard: B, delete it (right soft key), C, confirm (left soft key)
        game.tap(95, 132);
        assertEquals('B', ((char[]) game.get("initials"))[3]);
        key(-7);
        // The right soft key clears slot 3 and leaves the cursor on it, so the next letter goes
        // into the same slot.
        assertEquals(0, ((char[]) game.get("initials"))[3]);
        assertEquals(3, game.i("initialsCursor"));
        game.tap(121, 132);
        key(-6);
        assertFalse((Boolean) game.get("hasChanged"));
        RecordStore store = RecordStore.openRecordStore("/hawx", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The initials start at byte 58 of record 1 as four one-byte characters. The three
        // untouched slots keep 'A'.
        assertEquals("AAAC", new String(record, 56 + 2, 4, "ISO-8859-1"));
        game.until("main menu", () -> game.i("screenState") == 3);
    }

    @Test
    public void finishingTheLastLevelOffersTheNameEntryOnce() throws Exception {
        game = Game.start().toMainMenu().toPlay(8);
        game.setEntity("invulnerable", true);   // the debug toggle that keeps the player from harm
        byte[] nodes = (byte[]) game.get("nodeFlags");
        for (int row = 0; row < 8; row++) {
            nodes[row] |= 1;   // levels 0..7 completed
        }
        int[] path = (int[]) game.get("levelPositions");
        // levelPositions holds two ints per entry, so this sets levelIndex to the second-to-last
        // entry.
        game.setEntity("levelIndex", path.length / 2 - 2);
        game.until("tally", () -> game.i("screenState") == 8);
        // Fire is pressed on every check, which pages through the tally until screenState reaches
        // 19.
        game.until("name entry", () -> {
            game.key(-5);
            return game.i("screenState") == 19;
        });
        assertTrue((Boolean) game.get("hasStarted"));
        // Byte 179 of progressData must already be 1 when name entry opens.
        assertEquals(1, ((byte[]) game.get("progressData"))[179]);
        key(-6);
        game.until("main menu", () -> game.i("screenState") == 3);
        // After confirming, the first byte of highScores must be 1.
        assertEquals(1, ((byte[]) game.get("highScores"))[0]);
    }
}
