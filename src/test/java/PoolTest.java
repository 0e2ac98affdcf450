import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The actor pool's rules: the view test's edges, projectiles from the top, formation chains. */
public class PoolTest {
    private static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void pool() throws Exception {
        GameCanvas.actors = new GameEntity[10];
        for (int i = 0; i < 10; i++) {
            GameCanvas.actors[i] = new GameEntity();
            GameCanvas.actors[i].slot = i;
        }
        set("poolEnd", 5);
        GameCanvas.actorCount = 7;
        GameCanvas.cameraOffsetX = 0;
        GameCanvas.cameraOffsetY = 0;
    }

    @Test
    public void theViewTestIncludesItsEdges() {
        GameEntity e = new GameEntity();
        e.params = new int[] {-5, -30, 5, 30};
        e.posX = 100 << 8;
        e.posY = -30 << 8;   // bottom edge exactly at the top of the view
        assertTrue(GameCanvas.isOnScreen(e));
        e.posY = (-30 << 8) - 1;
        assertFalse(GameCanvas.isOnScreen(e));
        e.posY = (540 + 30) << 8;   // top edge exactly at the bottom of the view
        assertTrue(GameCanvas.isOnScreen(e));
        e.posX = (-5 << 8) - 1;   // right edge just left of the view
        assertFalse(GameCanvas.isOnScreen(e));
    }

    @Test
    public void projectilesComeFromTheTopAndTheLastSlotIsReused() throws Exception {
        Method init = GameCanvas.class.getDeclaredMethod("initEntity", int.class, int.class);
        init.setAccessible(true);
        GameCanvas.actors[2].type = 33;
        init.invoke(null, 2, 0);
        assertSame(GameCanvas.actors[6], GameEntity.lastSpawned);
        assertEquals(9, GameEntity.lastSpawned.type);
        init.invoke(null, 2, 0x10000);
        assertSame(GameCanvas.actors[5], GameEntity.lastSpawned);
        assertEquals(28, GameEntity.lastSpawned.type);
        assertEquals(6, GameEntity.lastSpawned.subtype);
        // the top region is used up: slot 5 is handed out again
        init.invoke(null, 2, 0);
        assertSame(GameCanvas.actors[5], GameEntity.lastSpawned);
        assertEquals(5, GameCanvas.actorCount);
    }

    @Test
    public void aType29LinksEntityIdsAbove255() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] at = new int[301];
        // type, flags, state, subtype, x, y, box l t r b, link, layer, health, shortTable...
        LevelDataTest.record(out, 29, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 1, -1, -1, -1, -1, 300);
        // entity 300, and 44, where the id cut to eight bits would lead
        at[300] = at[44] = out.size();
        LevelDataTest.record(out, 12, 1, 0, 0, 0, 0, -6, -6, 6, 6, -1, 5, 1);
        set("dataBuffer", bytes.toByteArray());
        set("actorStates", new byte[10]);
        set("poolStart", 0);
        GameCanvas.entityPointers = at;
        GameCanvas.actorFlags = new byte[301];
        int slot = GameCanvas.spawnEntity(0);
        assertEquals(300, GameCanvas.actors[GameCanvas.actors[slot].shortTable[4]].parentSlot);
    }

    @Test
    public void createChildLinksAChain() {
        GameEntity leader = GameCanvas.actors[6];
        leader.type = 8;
        leader.health = 3;
        leader.shortTable = new int[] {2, 20, 0, -1, -1, -1, -1, -1, -1, -1};
        GameEntity second = leader.createChild(7);
        GameEntity third = second.createChild(8);
        assertSame(GameCanvas.actors[7], second);
        assertSame(leader, second.prevEntity);
        assertSame(second, third.prevEntity);
        assertTrue(leader.linked && second.linked && third.linked);
        assertEquals(8, third.type);
        assertEquals(3, third.health);
        assertEquals(-1, third.childSlot);
    }
}
