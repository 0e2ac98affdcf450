import javax.microedition.lcdui.Graphics;

/**
 * An actor of the game: the player, its companions, the camera controller, level entities,
 * bullets and effects, and the planes shown in the menus and the tutorial.
 *
 * Positions are 8.8 fixed point (pixels << 8). Level entities use world coordinates; the player
 * and the entities made with {@code new GameEntity()} for menus and the tutorial use screen
 * coordinates.
 */
final class GameEntity {

    // ---- Position ----
    int posX;
    int posY;
    /** Spawn position relative to the camera (or to a parent), 8.8. */
    int offsetX;
    int offsetY;
    /** Waypoint position, 8.8 (GameCanvas.startLevel sets it on the controller). */
    int targetX;
    int targetY;

    // ---- Boxes and tables ----
    /** Visibility box left, top, right, bottom in pixels, relative to the position. */
    int[] params = new int[4];
    /** Box left, top, right, bottom relative to the position, 8.8. */
    int[] bounds = new int[4];
    int[] extras = new int[4];
    /** Per-record values (record ids, later pool slots); -1 = none. */
    int[] shortTable;
    int[] spriteData;

    // ---- Identity and links ----
    int type;
    int subtype;
    /** The value initEntity was given (projectiles and effects). */
    int spawnArg;
    /** Own index in GameCanvas.actors. */
    int slot;
    /** Level record this entity was loaded from; -1 = none. */
    int parentSlot = -1;
    /** Linked record or slot (next waypoint, linked entity, next member of a chain); -1 = none. */
    int childSlot = -1;
    GameEntity parent;
    GameEntity prevEntity;
    boolean linked;
    int linkIndex = -1;
    int linkParam = -1;
    int targetSlot = -1;

    // ---- State ----
    int state;
    int subState;
    int counter;
    int timer;
    int health;
    /** Draw list in GameCanvas.actorLists, 0..6; -1 = none. */
    int layer;
    int valueA = -1;
    int valueB;
    int valueC;
    int valueD;
    int valueE;
    int spawnStage;

    // ---- Animation ----
    /** Sprite sheet id. */
    int animId = -1;
    int frameIndex = -1;
    boolean animDone;

    // ---- Flags ----
    boolean removed;
    boolean persistent;
    boolean awake;
    boolean removeOffscreen = true;
    boolean onScreen;
    boolean active;
    boolean fromSpawn;
    boolean hasChildren;
    boolean visible = true;
    boolean finished;
    boolean cachedFlag;
    boolean dirty;
    boolean flagF;
    boolean flagH;
    boolean flagI;
    boolean flagJ;
    boolean flagK;
    boolean flagL;
    boolean flagM;
    boolean flagN;

    // ---- Shared state ----
    /** Weapon upgrade stage, 0..3; carried from level to level. */
    static int stage;
    static int savedCamY;
    /** Current waypoint index into GameCanvas.levelPositions / levelInfo. */
    static int levelIndex;
    static int savedLevel;
    static int viewY;
    static int viewZ;
    static int savedViewY;
    static int savedViewZ;
    /** Special weapon gauge, 0..300 (300 = full). */
    static int specialGauge;
    static int playerState;
    static int actionKey;
    static int actionState;
    static int comboCount;
    /** First waypoint record. */
    static int startIndex;
    static int idleCounter;
    static int targetId = -1;
    static int pendingId = -1;
    static int lastTarget = -1;
    static int nextTarget = -1;
    static int selectedEntity = -1;
    static boolean hasLayerFlag;
    static boolean paused;
    static boolean wasAutoFired;
    static boolean lockedInput;
    static boolean frozenFlag;
    static boolean hasPending;
    static boolean scriptDone = true;
    static boolean alertVisible;
    static boolean mapShifted;
    static boolean flipped;
    /** The entity GameCanvas.initEntity made last. */
    static GameEntity lastSpawned;
    static byte[][] frameData;
    static byte[] buffer;
    static GameEntity[] poolSlots;
    static GameEntity[] effectSlots;
    static GameEntity[] iconSlots;

    /**
     * Loads level record k of data. The record starts at GameCanvas.entityPointers[k] with a
     * length byte L, followed by L / 2 big-endian signed 16-bit values:
     * type, flags, state, subtype, x, y (px), box left, top, right, bottom (px), link, layer,
     * health, then shortTable[0..9]. Values past the end of the record read as 0 for the first
     * ten and -1 from the link on.
     * Flags: 1 active, 2 fromSpawn, 4 hasChildren, 8 mirrored, 16 persistent,
     * 32 kept off screen, 64 flagJ.
     */
    void load(int k, byte[] data) {
        int off = GameCanvas.entityPointers[k];
        int count = data[off] >> 1;
        int[] v = new int[23];
        for (int i = 0; i < 23; ++i) {
            if (i < count) {
                v[i] = GameCanvas.readShortAt(data, off + 1 + (i << 1));
            } else {
                v[i] = i < 10 ? 0 : -1;
            }
        }

        type = v[0];
        int flags = v[1];
        state = v[2];
        subtype = v[3];
        posX = offsetX = v[4] << 8;
        posY = offsetY = v[5] << 8;
        if (params == null || params.length < 4) {
            params = new int[4];
        }
        params[0] = v[6];
        params[1] = v[7];
        params[2] = v[8];
        params[3] = v[9];
        childSlot = v[10];
        layer = v[11];
        health = v[12];
        if (shortTable == null || shortTable.length < 10) {
            shortTable = new int[10];
        }
        for (int i = 0; i < shortTable.length; ++i) {
            shortTable[i] = i < 10 ? v[13 + i] : -1;
        }
        parentSlot = k;
        animId = type;

        active = (flags & 1) != 0;
        fromSpawn = (flags & 2) != 0;
        hasChildren = (flags & 4) != 0;
        setMirrored((flags & 8) != 0);
        persistent = (flags & 16) != 0;
        removeOffscreen = (flags & 32) == 0;
        flagJ = (flags & 64) != 0;

        removed = false;
        awake = false;
        linked = false;
        prevEntity = null;
        parent = null;
        onScreen = false;
        animDone = false;
        dirty = false;
        finished = false;
        visible = true;
        frameIndex = -1;
        timer = 0;
        counter = 0;
        subState = 0;
        valueA = -1;
        valueB = 0;
        valueC = 0;
        valueD = 0;
        valueE = 0;
        flagF = false;
        flagH = false;
        flagI = false;
        flagK = true;
        flagL = false;
        flagM = false;
        flagN = false;

        if (type == 0 && childSlot >= 0) {
            startIndex = childSlot;
        }
    }

    /**
     * Makes GameCanvas.actors[slot] the next member of this entity's chain: a copy of this
     * entity's record data, linked back to this one, with no children of its own.
     */
    GameEntity createChild(int slot) {
        GameEntity child = GameCanvas.actors[slot];

        child.type = type;
        child.subtype = subtype;
        child.state = state;
        child.layer = layer;
        child.health = health;
        child.animId = animId;
        child.offsetX = offsetX;
        child.offsetY = offsetY;
        if (child.params == null || child.params.length < 4) {
            child.params = new int[4];
        }
        System.arraycopy(params, 0, child.params, 0, 4);
        if (child.shortTable == null || child.shortTable.length != shortTable.length) {
            child.shortTable = new int[shortTable.length];
        }
        System.arraycopy(shortTable, 0, child.shortTable, 0, shortTable.length);
        child.parentSlot = parentSlot;
        child.linkIndex = linkIndex;
        child.active = active;
        child.fromSpawn = fromSpawn;
        child.persistent = persistent;
        child.removeOffscreen = removeOffscreen;
        child.flagJ = flagJ;

        child.removed = false;
        child.awake = false;
        child.parent = null;
        child.onScreen = false;
        child.animDone = false;
        child.dirty = false;
        child.finished = false;
        child.visible = true;
        child.frameIndex = -1;
        child.timer = 0;
        child.counter = 0;
        child.subState = 0;
        child.valueA = -1;
        child.valueB = 0;
        child.valueC = 0;
        child.valueD = 0;
        child.valueE = 0;
        child.flagF = false;
        child.flagH = false;
        child.flagI = false;
        child.flagK = true;
        child.flagL = false;
        child.flagM = false;
        child.flagN = false;

        linked = true;
        child.linked = true;
        child.prevEntity = this;
        child.childSlot = -1;
        child.hasChildren = false;
        return child;
    }

    void update() {
    }

    void draw(Graphics g, boolean animate) {
    }

    void updateScript() {
    }

    void updateState() {
    }

    void activate() {
    }

    /** Wakes the entity. */
    void activate(boolean scripted) {
        awake = true;
    }

    void refresh(boolean b) {
    }

    void setAnimation(int anim) {
    }

    int stepAnimation(boolean b) {
        return 0;
    }

    /** Sets the state and restarts its sub-state. */
    void setState(int s) {
        state = s;
        subState = 0;
    }

    void setFlag(int flag) {
    }

    void setMirrored(boolean mirrored) {
    }

    static void refresh() {
    }

    static void stepScript() {
    }

    static void endScript() {
    }

    static void reset() {
    }

    /** True while any key of mask is held (GameCanvas.keysCurrent). */
    static boolean isKeyDown(int mask) {
        return (GameCanvas.keysCurrent & mask) != 0;
    }
}
