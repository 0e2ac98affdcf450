/*
 * Builds a level's entity records in memory, installs them in GameCanvas's private statics by
 * reflection and runs loadEntities, then checks which actor slot each record lands in, the
 * waypoint chain in levelPositions, the values copied into levelInfo and each record's flag bits.
 * The second test passes a stream that returns at most three bytes per bulk read to readByteTables
 * and checks that each length-prefixed table still arrives whole in frameData. PoolTest reuses
 * record to build its own entity data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** A level's entity block as loadEntities reads it through GameEntity.load. */
public class LevelDataTest {
    /**
     * Writes one record as a byte count (two bytes per value) followed by each value as a
     * big-endian short, so 13 values give a length byte of 26 and then 26 bytes.
     */
    static void record(DataOutputStream out, int... values) throws Exception {
        out.writeByte(values.length * 2);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /**
     * Passing null to get works only because the named field is static; an instance field would
     * throw here.
     */
    private static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void fixedSlotsAndTheWaypointChain() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading short is the record count and must match the eight records written below.
        out.writeShort(8);
        // type, flags, state, subtype, x, y, box l t r b, link, layer, health, shortTable...
        record(out, 1, 1, 0, 0, 181, 1650, 0, 0, 0, 0, 1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 2048, 0);
        // Only this second waypoint carries 1024 and 16, so the levelInfo asserts show its
        // trailing values, not the first waypoint's 2048, 2048 and 0, end up in level info.
        record(out, 1, 1, 0, 0, 181, 1200, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1024, 1024, 16);
        // This type-0 record's link 0 starts the chain at record 0, whose link 1 leads to record
        // 1, whose -1 ends it: two x,y pairs, then the -1, -1 terminator.
        record(out, 0, 1, 0, 0, 181, 1650, 0, 0, 0, 0, 0, -1, 0);
        record(out, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0);
        record(out, 5, 1, 0, 0, 181, 430, -8, -10, 8, 10, -1, 5, 3);
        record(out, 9, 2, 0, 0, 0, 0, -2, -2, 2, 2, -1, 6, 1);
        record(out, 12, 1, 0, 0, 125, 466, -6, -6, 6, 6, -1, 5, 1);
        record(out, 12, 1, 0, 0, 237, 466, -6, -6, 6, 6, -1, 5, 1);
        // dataBuffer must be set before loadEntities runs, since the loader reads the records from
        // it.
        Field data = GameCanvas.class.getDeclaredField("dataBuffer");
        data.setAccessible(true);
        data.set(null, bytes.toByteArray());
        Method load = GameCanvas.class.getDeclaredMethod("loadEntities");
        load.setAccessible(true);
        load.invoke(null);

        // The two type-1 waypoints take no actor slot; the other six fill slots 0 to 5 in the
        // order they were written.
        GameEntity[] actors = GameCanvas.actors;
        assertEquals(0, actors[0].type);
        assertSame(actors[0], field("cameraController"));
        assertEquals(3, actors[1].type);
        assertEquals(5, actors[2].type);
        assertSame(actors[2], GameCanvas.player);
        assertEquals(9, actors[3].type);
        // The record wrote subtype 0 for type 9, so the -1 expected here is set during the load.
        assertEquals(-1, actors[3].subtype);
        assertEquals(12, actors[4].type);
        assertEquals(12, actors[5].type);
        // Positions are kept with eight fraction bits (237 << 8 is 60672); checking x also tells
        // the two type-12 records apart, so their order is checked too.
        assertEquals(237 << 8, actors[5].posX);
        // the chain from the controller's link: two waypoints, then -1, -1
        assertArrayEquals(new int[] {181 << 8, 1650 << 8, 181 << 8, 1200 << 8, -1, -1}, GameCanvas.levelPositions);
        assertEquals(1024, GameCanvas.levelInfo[9 + 6]);
        assertEquals(16, GameCanvas.levelInfo[9 + 8]);
        // every record is placed (active) or spawned by a parent (fromSpawn): none waits for the view
        byte[] flags = GameCanvas.actorFlags;
        // 0xA0 tests two bits at once, so each of the eight records, waypoints included, needs at
        // least one of them set.
        for (int k = 0; k < 8; k++) {
            assertTrue((flags[k] & 0xA0) != 0);
        }
    }

    @Test
    public void frameTablesAreReadWholeFromAStreamThatHandsOutFewBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two tables follow, each a short length and then that many bytes.
        out.writeShort(2);
        out.writeShort(5);
        out.write(new byte[] {1, 2, 3, 4, 5});
        out.writeShort(2);
        out.write(new byte[] {6, 7});
        // Capping each bulk read at three bytes splits the five-byte table over at least two
        // reads, so a reader that took one read as the whole table would keep only 1, 2, 3.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        Method read = GameCanvas.class.getDeclaredMethod("readByteTables", DataInputStream.class);
        read.setAccessible(true);
        read.invoke(null, new DataInputStream(trickle));
        byte[][] tables = (byte[][]) field("frameData");
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, tables[0]);
        assertArrayEquals(new byte[] {6, 7}, tables[1]);
    }
}
