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
    int[] hitBox;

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
    boolean spawnMidScreen;
    boolean flagK;
    boolean flagL;
    boolean flagM;
    boolean flagN;

    // ---- Shared state ----
    /** Weapon upgrade stage, 0..3; carried from level to level. */
    static int stage;
    static int checkpointStage;
    /** Current waypoint index into GameCanvas.levelPositions / levelInfo. */
    static int levelIndex;
    static int checkpointWaypoint;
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
    static boolean atCheckpoint;
    static boolean paused;
    static boolean wasAutoFired;
    static boolean lockedInput;
    static boolean frozenFlag;
    static boolean hasPending;
    static boolean scriptDone = true;
    static boolean alertVisible;
    static boolean mapShifted;
    static boolean invulnerable;
    /** The entity GameCanvas.initEntity made last. */
    static GameEntity lastSpawned;
    static byte[][] frameData;
    static byte[] buffer;
    static GameEntity[] poolSlots;
    static GameEntity[] effectSlots;
    static GameEntity[] iconSlots;

    /**
     * Loads level record id of data. The record starts at GameCanvas.entityPointers[id] with a
     * length byte L, followed by L / 2 big-endian signed 16-bit values:
     * type, flags, state, subtype, x, y (px), box left, top, right, bottom (px), link, layer,
     * health, then shortTable[0..9]. Values past the end of the record read as 0 for the first
     * ten and -1 from the link on.
     * Flags: 1 active, 2 fromSpawn, 4 hasChildren, 8 mirrored, 16 persistent,
     * 32 kept off screen, 64 spawnMidScreen.
     */
    void load(int id, byte[] data) {
        int off = GameCanvas.entityPointers[id];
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
        parentSlot = id;
        animId = type;

        active = (flags & 1) != 0;
        fromSpawn = (flags & 2) != 0;
        hasChildren = (flags & 4) != 0;
        setMirrored((flags & 8) != 0);
        persistent = (flags & 16) != 0;
        removeOffscreen = (flags & 32) == 0;
        spawnMidScreen = (flags & 64) != 0;

        clearRuntime();
        linkIndex = 0;
        // The player and its companions fly in screen space; level entities in world space.
        screenSpace = type == 5 || type == 12;

        if (type == 0) {
            // Only loadEntities loads the controller: a new level starts at its first waypoint.
            levelIndex = 0;
            checkpointWaypoint = 0;
            if (childSlot >= 0) {
                startIndex = childSlot;
            }
        }
    }

    /** Clears the state a life in play leaves on an entity; load and createChild start here. */
    private void clearRuntime() {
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
        flags = 0;
        frame = 0;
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
        child.spawnMidScreen = spawnMidScreen;
        child.screenSpace = screenSpace;
        child.mirrored = mirrored;
        child.clearRuntime();

        linked = true;
        child.linked = true;
        child.prevEntity = this;
        child.childSlot = -1;
        child.hasChildren = false;
        return child;
    }

    // ---- Behaviour ----
    // Sheet anims used here: planes 0 level flight, 1 bank left, 2 bank right (9 is the
    // transition pose GameCanvas sets); enemy sheets anim 0; sheet 9 (effects) 0 player shot,
    // 1 enemy shot, 10 explosion, 11 large explosion, 73 the '*' effect; sheet 28 0 missile,
    // 62 the special weapon (73 and 62 as in GameCanvas.updateIntroScene).

    /** spawnArg kinds of the type 9 effects (low 16 bits) and the enemy missile (type 28). */
    static final int SHOT = 1;
    static final int ENEMY_SHOT = 2;
    static final int BLAST = 3;
    static final int SPECIAL = 4;
    /** GameCanvas pins a type 9 with this spawnArg to the player during scripts. */
    static final int SHIELD = 21;
    static final int MISSILE = 0x01000000 | 5;

    /** Player speed in 8.8 px per frame. */
    static final int PLAYER_SPEED = 6 << 8;
    /** Frames between two volleys of the player's guns. */
    static final int FIRE_PERIOD = 3;
    /** The special weapon's gauge when full. */
    static final int GAUGE_FULL = 300;
    /** Frames the '*' shield lasts. */
    static final int SHIELD_TIME = 48;
    /** Frames of blinking invulnerability after a hit. */
    static final int HIT_TIME = 24;
    /** Frames a kill keeps the combo going. */
    static final int COMBO_TIME = 24;
    /** The player's hit box in px when hitBox is not set. */
    static final int[] PLAYER_BOX = { -8, -10, 8, 10 };
    static final int[] SHOT_BOX = { -3, -6, 3, 6 };

    /** Animation step shown next. */
    int frame;
    /** Flags set by setFlag (2097152: weapon upgraded). */
    int flags;
    boolean mirrored;
    /** Position in screen space (player, companions, menu and tutorial planes, the shield). */
    boolean screenSpace = true;

    /** Raw score, longest kill chain, formations wiped and kills of this level. */
    static int score;
    static int bestCombo;
    static int formations;
    static int kills;
    /** GameCanvas.stock when the level was started; a retry gives it back. */
    static int startStock;

    /** Per-type behaviour, called once a frame for each entry of GameCanvas's update list. */
    void update() {
        switch (type) {
            case 0:
                updateController(true);
                break;
            case 5:
                updatePlayer();
                break;
            case 12:
                updateCompanion();
                break;
            case 2:
                updateSpawner();
                break;
            case 1:
            case 3:
            case 4:
                break;
            case 9:
            case 28:
                if (slot >= GameCanvas.fixedDrawCount) {
                    updateProjectile();
                }
                break;
            default:
                updateEnemy();
                break;
        }
    }

    /**
     * Draws the current animation at the position (screen space, or world space less the
     * camera). animate advances the animation and sets animDone once its last step was shown.
     */
    void draw(Graphics g, boolean animate) {
        if (!visible || removed) {
            return;
        }
        int id = animId >= 0 ? animId : type;
        if (id < 0 || id >= GameCanvas.spriteSheets.length) {
            return;
        }
        Sprite sheet = GameCanvas.spriteSheets[id];
        if (sheet == null) {
            return;
        }
        if (frameIndex < 0) {
            setAnimation(0);
        }
        int x = posX;
        int y = posY;
        if (!screenSpace) {
            x -= GameCanvas.cameraOffsetX;
            y -= GameCanvas.cameraOffsetY;
        }
        // Blinks while invulnerable after a hit or after a weapon upgrade.
        boolean blink = (this == GameCanvas.player && (valueC > 0 || (flags & 2097152) != 0))
                && (GameCanvas.tickCounter & 1) != 0;
        if (!blink) {
            sheet.drawLayer(g, frameIndex, frame, x >> 8, y >> 8, mirrored ? 1 : 0, 0, 0);
        }
        if (animate) {
            if (++frame >= sheet.getFrameCount(frameIndex)) {
                frame = 0;
                animDone = true;
            }
        }
    }

    /** The controller during a script: the camera holds still. */
    void updateScript() {
        updateController(false);
    }

    /** The player's set-up at a level start (GameCanvas.startLevel, after animId is set). */
    void updateState() {
        spawnStage = GameData.stageTable[GameCanvas.selectedIndex][stage];
        hitBox = GameData.hitBoxes[type];
        health = GameCanvas.stock + 1;
        frameIndex = -1;
        setAnimation(0);
        setState(12);
    }

    /** Starts the script of a type 4 record: shortTable[0] first string id, [1] line count. */
    void activate() {
        scriptDone = false;
        subState = 0;
        timer = 0;
        if (shortTable[2] > 0) {
            // shortTable[2]: a countdown (frames) with its bar and tick
            GameCanvas.countdown = GameCanvas.countdownMax = shortTable[2];
        }
    }

    /**
     * Wakes the entity when it first shows (scripted is false), or keeps a missile going during
     * a script (scripted is true: nothing to do, it is drawn where it is).
     */
    void activate(boolean scripted) {
        if (scripted || awake) {
            return;
        }
        awake = true;
        if (isBoss(type)) {
            alertVisible = true;
            alertTimer = ALERT_FRAMES;
        }
        valueD = health;
        valueE = 0;
        if (parent != null) {
            // Parts and launched entities keep their offset from the parent while it lives.
            valueA = parent.parentSlot;
            extras[0] = posX - parent.posX;
            extras[1] = posY - parent.posY;
            extras[2] = parent.type;
        }
        if (frameIndex < 0) {
            setAnimation(0);
        }
        if (timer <= 0) {
            timer = firePeriod() / 2 + GameCanvas.randomRange(0, 15);
        }
    }

    /** Called once a spawned entity has been placed: it sleeps until it shows. */
    void refresh(boolean b) {
        awake = false;
        removed = false;
        frameIndex = -1;
        frame = 0;
        subState = 0;
        counter = 0;
        valueB = 0;
        valueC = 0;
    }

    /** Starts animation anim unless it is the current one, and takes its box as bounds. */
    void setAnimation(int anim) {
        if (anim == frameIndex) {
            return;
        }
        frameIndex = anim;
        frame = 0;
        animDone = false;
        int id = animId >= 0 ? animId : type;
        if (id >= 0 && id < GameCanvas.spriteSheets.length && GameCanvas.spriteSheets[id] != null) {
            int w = GameCanvas.spriteSheets[id].getFrameWidth(anim, 0);
            int h = GameCanvas.spriteSheets[id].getFrameHeight(anim, 0);
            if (w > 0 && h > 0) {
                // The frames are centred on the position.
                bounds[0] = -(w >> 1) << 8;
                bounds[1] = -(h >> 1) << 8;
                bounds[2] = (w - (w >> 1)) << 8;
                bounds[3] = (h - (h >> 1)) << 8;
            }
        }
    }

    /**
     * Moves the plane by the held direction keys (and, in play, toward a touch in the play
     * area) when move is true, and returns the animation to show: 0 level, 1 bank left, 2 bank
     * right.
     */
    int stepAnimation(boolean move) {
        int dx = 0;
        int dy = 0;
        if (isKeyDown(4100)) {
            dx--;
        }
        if (isKeyDown(16392)) {
            dx++;
        }
        if (isKeyDown(1025)) {
            dy--;
        }
        if (isKeyDown(65538)) {
            dy++;
        }
        int vx = dx * PLAYER_SPEED;
        int vy = dy * PLAYER_SPEED;
        if (dx == 0 && dy == 0 && GameCanvas.screenState == 5
                && GameCanvas.touchX >= 0 && GameCanvas.touchY >= 0 && GameCanvas.touchY < 500) {
            vx = clamp((GameCanvas.touchX << 8) - posX, -PLAYER_SPEED, PLAYER_SPEED);
            vy = clamp((GameCanvas.touchY << 8) - posY, -PLAYER_SPEED, PLAYER_SPEED);
            dx = vx < -256 ? -1 : vx > 256 ? 1 : 0;
        }
        if (move) {
            posX += vx;
            posY += vy;
        }
        return dx < 0 ? 1 : dx > 0 ? 2 : 0;
    }

    /** Sets the state and restarts its sub-state; setting the current state changes nothing. */
    void setState(int s) {
        if (state == s) {
            return;
        }
        state = s;
        subState = 0;
    }

    void setFlag(int flag) {
        flags |= flag;
        if ((flag & 2097152) != 0) {
            valueE = 16;
        }
    }

    void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    // ---- Controller (type 0, slot 0) ----

    /**
     * Moves along the waypoints of GameCanvas.levelPositions (viewZ px/256 a frame across,
     * viewY down or up), sets the camera so that this position is at (181, 270) on the screen,
     * passes waypoints (a waypoint with the levelInfo flag 16 is a checkpoint) and, at the end
     * of the path with no boss left, finishes the level. move is false during scripts.
     */
    void updateController(boolean move) {
        int oldX = posX;
        int oldY = posY;
        int[] path = GameCanvas.levelPositions;
        if (move && path != null && state == 0) {
            int next = (levelIndex + 1) << 1;
            if (next + 1 >= path.length || (path[next] == -1 && path[next + 1] == -1)) {
                state = 1;
            } else {
                int sx = viewZ > 0 ? viewZ : 256;
                int sy = viewY > 0 ? viewY : 256;
                posX += clamp(path[next] - posX, -sx, sx);
                posY += clamp(path[next + 1] - posY, -sy, sy);
                if (posX == path[next] && posY == path[next + 1]) {
                    reachWaypoint(levelIndex + 1);
                }
            }
        }
        valueB = posX - oldX;
        valueC = posY - oldY;
        targetX = posX;
        targetY = posY;
        GameCanvas.cameraOffsetX = posX - 46336;
        GameCanvas.cameraOffsetY = posY - 69120;
        if (alertVisible && --alertTimer <= 0) {
            alertVisible = false;
        }
        GameEntity p = GameCanvas.player;
        if (move && state == 1 && p != null && p.state == 0 && !p.finished && !bossLeft()) {
            p.finished = true;
            p.setState(11);
        }
    }

    static void reachWaypoint(int index) {
        levelIndex = index;
        int[] info = GameCanvas.levelInfo;
        if (info == null || index * 9 + 8 >= info.length) {
            return;
        }
        viewY = info[index * 9 + 6] / 8;
        viewZ = info[index * 9 + 7] / 8;
        atCheckpoint = (info[index * 9 + 8] & 16) != 0;
        if (info[index * 9] >= 2) {
            GameCanvas.startTransition(info[index * 9]);
        }
        if (atCheckpoint) {
            checkpointWaypoint = levelIndex;
            savedViewY = viewY;
            savedViewZ = viewZ;
            checkpointStage = stage;
        }
    }

    /** True while a boss (types 33, 46, 50) is in play. */
    static boolean bossLeft() {
        for (int i = GameCanvas.fixedDrawCount; i < GameCanvas.activeDrawCount; ++i) {
            GameEntity e = GameCanvas.actors[GameCanvas.drawOrder[i]];
            if (!e.removed && isBoss(e.type)) {
                return true;
            }
        }
        return false;
    }

    static boolean isBoss(int t) {
        return t == 33 || t == 46 || t == 50;
    }

    // ---- Player (type 5, slot 2): state 12 flies in, 0 plays, 10 explodes, 11 flies out ----

    void updatePlayer() {
        switch (state) {
            case 12:
                visible = true;
                setAnimation(0);
                posY -= 8 << 8;
                if (posY <= 430 << 8) {
                    posY = 430 << 8;
                    setState(0);
                    // Pausing is refused from a new start (startLevel) until the plane is in.
                    GameCanvas.allowTransition = true;
                }
                break;
            case 10:
                if (subState == 0) {
                    visible = false;
                    effect(BLAST, 9, 11, GameCanvas.cameraOffsetX + posX, GameCanvas.cameraOffsetY + posY, 0, 0, 16);
                    GameCanvas.shakeTimer = 8;
                }
                if (++subState >= 24) {
                    if (--GameCanvas.lives == 0) {
                        // The run ends here: a ranking total opens the name entry of state 6.
                        GameCanvas.hasChanged = GameCanvas.insertHighScore(false);
                    }
                    removed = true;
                    GameCanvas.screenPhase = 0;
                    GameCanvas.screenState = 6;
                }
                break;
            case 11:
                setAnimation(0);
                posY -= 10 << 8;
                if (++subState >= 48) {
                    visible = false;
                    GameCanvas.lifePercent = health;
                    GameCanvas.maxLife = startStock + 1;
                    GameCanvas.comboCount = bestCombo;
                    GameCanvas.formationsWiped = formations;
                    GameCanvas.baseScore = score;
                    GameCanvas.screenPhase = 0;
                    GameCanvas.screenState = 6;
                }
                break;
            default:
                playerControls();
                break;
        }
        if (idleCounter > 0 && --idleCounter == 0) {
            comboCount = 0;
        }
    }

    void playerControls() {
        setAnimation(stepAnimation(true));
        posX = clamp(posX, -bounds[0], (360 << 8) - bounds[2]);
        posY = clamp(posY, (30 << 8) - bounds[1], (505 << 8) - bounds[3]);
        if (valueC > 0) {
            --valueC;
        }
        if (valueE > 0 && --valueE == 0) {
            flags &= ~2097152;
        }
        if (valueD > 0) {
            --valueD;
        }
        if (specialGauge < GAUGE_FULL) {
            ++specialGauge;
        }

        // The guns fire by themselves: 1 + spawnStage shots, 10 px apart.
        wasAutoFired = false;
        if (--valueB <= 0) {
            valueB = FIRE_PERIOD;
            wasAutoFired = true;
            int n = 1 + clamp(spawnStage, 0, 3);
            int x = GameCanvas.cameraOffsetX + posX;
            int y = GameCanvas.cameraOffsetY + posY + bounds[1];
            for (int i = 0; i < n; ++i) {
                effect(SHOT, 9, 0, x + (i * 10 - (n - 1) * 5 << 8), y, 0, -16 << 8, 40);
            }
        }

        // The special weapon ('0' or its touch button) when the gauge is full.
        if (GameCanvas.isInputHeld(256) && specialGauge >= GAUGE_FULL) {
            specialGauge = 0;
            GameCanvas.flashCounter = 6;
            effect(SPECIAL, 28, 62, GameCanvas.cameraOffsetX + 46336, GameCanvas.cameraOffsetY + 69120, 0, 0, 16);
            for (int i = GameCanvas.fixedDrawCount; i < GameCanvas.drawCount; ++i) {
                GameEntity e = GameCanvas.actors[GameCanvas.drawOrder[i]];
                if (e.isTarget()) {
                    e.hit(20);
                } else if (e.isEnemyShot()) {
                    e.removed = true;
                }
            }
        }

        // The '*' action (or its touch button) once GameCanvas.shieldCharge has reached 3.
        if (GameCanvas.isInputHeld(262144) && GameCanvas.shieldCharge >= 3) {
            GameCanvas.shieldCharge = 0;
            valueD = SHIELD_TIME;
            GameEntity s = effect(SHIELD, 9, 73, posX, posY, 0, 0, 0);
            s.screenSpace = true;
            s.persistent = true;
        }
    }

    /** A hit on the player: one stock icon (GameCanvas.stock) less; none left destroys it. */
    void hurt() {
        if (state != 0 || valueC > 0 || valueD > 0 || invulnerable) {
            return;
        }
        --GameCanvas.stock;
        health = GameCanvas.stock + 1;
        valueC = HIT_TIME;
        GameCanvas.shakeTimer = 6;
        if (health <= 0) {
            health = 0;
            setState(10);
        }
    }

    /** The player's box (hitBox, px) touches the box of an entity at world (x, y). */
    static boolean touchesPlayer(int x, int y, int[] box) {
        GameEntity p = GameCanvas.player;
        int[] pb = p.hitBox != null && p.hitBox.length >= 4 && p.hitBox[2] > p.hitBox[0]
                ? p.hitBox : PLAYER_BOX;
        return overlaps(GameCanvas.cameraOffsetX + p.posX, GameCanvas.cameraOffsetY + p.posY, pb, x, y, box);
    }

    // ---- Companions (type 12, slots 4 and 5) ----

    /** Follows the player on its left (slot 4) or right (slot 5), fires, and adds itself to the draw list. */
    void updateCompanion() {
        GameEntity p = GameCanvas.player;
        if (p == null) {
            return;
        }
        int side = slot == 4 ? -1 : 1;
        int tx = p.posX + side * (56 << 8);
        int ty = p.posY + (36 << 8);
        if (p.state == 11) {
            ty = p.posY + (20 << 8);
        }
        posX += (tx - posX) / 4;
        posY += (ty - posY) / 4;
        visible = p.state != 10 && !p.removed;
        if (p.state == 0 && wasAutoFired && (GameCanvas.tickCounter & 1) == 0) {
            effect(SHOT, 9, 0, GameCanvas.cameraOffsetX + posX, GameCanvas.cameraOffsetY + posY - (12 << 8), 0, -16 << 8, 40);
        }
        int list = layer >= 0 && layer < GameCanvas.actorLists.length ? layer : 4;
        if (GameCanvas.actorListSizes[list] < GameCanvas.actorLists[list].length) {
            GameCanvas.actorLists[list][GameCanvas.actorListSizes[list]++] = slot;
        }
    }

    // ---- Spawner (type 2) ----

    /**
     * Spawns the records of shortTable[0..3] when spawnLinked did not (flagH: on a retry;
     * spawnMidScreen: deferred until it reaches the middle of the screen), then goes.
     */
    void updateSpawner() {
        if (spawnMidScreen && posY - GameCanvas.cameraOffsetY < 69120) {
            return;
        }
        if (flagH || spawnMidScreen) {
            for (int i = 0; i < 4; ++i) {
                if (shortTable[i] != -1) {
                    GameCanvas.spawnEntity(shortTable[i] & 0xFFFF);
                }
            }
        }
        flagH = false;
        spawnMidScreen = false;
        removed = true;
    }

    // ---- Enemies ----

    /**
     * Level entities that can be shot (health > 0 in the record). Bosses (33, 46, 50) come down
     * to the upper part of the screen and stay, swaying; shooters (34 on their own, 18, 29) stop
     * for a while and then leave downwards; ground objects (23) stay where they are; the others
     * fly down the screen. Parts and launched entities (parent set) move with their parent.
     */
    void updateEnemy() {
        if (!awake) {
            activate(false);
        }
        if (dirty) {
            removed = true;
            return;
        }
        GameEntity c = GameCanvas.cameraController;
        int camVX = c != null ? c.valueB : 0;
        int camVY = c != null ? c.valueC : 0;
        int screenY = posY - GameCanvas.cameraOffsetY;
        ++valueE;

        if (parent != null && valueA != -1) {
            if (parent.parentSlot == valueA && !parent.removed && parent.health > 0) {
                posX = parent.posX + extras[0];
                posY = parent.posY + extras[1];
            } else if (isBoss(extras[2])) {
                destroy();
                return;
            } else {
                parent = null;
                valueA = -1;
            }
        } else {
            switch (type) {
                case 23:
                    valueB = 0;
                    valueC = 0;
                    break;
                case 33:
                case 46:
                case 50:
                    valueB = camVX + ((valueE >> 5 & 1) == 0 ? 256 : -256);
                    valueC = screenY < 120 << 8 ? camVY + 512 : camVY;
                    break;
                case 18:
                case 29:
                case 34:
                    if (subState == 0) {
                        valueB = camVX;
                        valueC = screenY < 100 << 8 ? camVY + 512 : camVY;
                        if (screenY >= 100 << 8 && ++counter >= 64) {
                            subState = 1;
                        }
                    } else {
                        valueB = 0;
                        valueC = camVY + (3 << 8);
                    }
                    break;
                case 54:
                    valueB = camVX + ((valueE >> 4 & 1) == 0 ? 256 : -256);
                    valueC = camVY + (3 << 8);
                    break;
                default:
                    valueB = camVX;
                    valueC = camVY + (3 << 8);
                    break;
            }
            posX += valueB;
            posY += valueC;
        }

        if (type == 46 && (valueE & 63) == 32 && counter < 3 && shortTable[0] != -1) {
            // The carrier launches its child record next to itself (GameCanvas mode 10).
            ++counter;
            GameCanvas.spawnChild(shortTable[0] & 0xFFFF, 10, this);
        }

        if (linkIndex >= 0 && type != 23 && type != 29 && type != 46 && --timer <= 0) {
            timer = firePeriod();
            if (type == 8 || type == 54) {
                timer <<= 1;
            }
            fire();
        }

        GameEntity p = GameCanvas.player;
        if (p.state == 0 && touchesPlayer(posX, posY, params)) {
            p.hurt();
            if (!isBoss(type) && type != 23) {
                hit(5);
            }
        }
    }

    /** Frames between two shots, scaled by GameData.spawnScale (percent) of the difficulty. */
    static int firePeriod() {
        int scale = GameData.spawnScale[GameCanvas.difficulty];
        return 4800 / (scale > 0 ? scale : 100);
    }

    /** Fires at the player: bosses and their parts fire missiles (type 28), the others bullets. */
    void fire() {
        GameEntity p = GameCanvas.player;
        if (p == null || p.state != 0) {
            return;
        }
        int dx = GameCanvas.cameraOffsetX + p.posX - posX;
        int dy = GameCanvas.cameraOffsetY + p.posY - posY;
        if (dy <= 0) {
            return;
        }
        boolean missile = isBoss(type) || parent != null && isBoss(extras[2]);
        int speed = missile ? 3 << 8 : 4 << 8;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy;
        int len = (ax > ay ? ax + (ay >> 1) : ay + (ax >> 1)) >> 8;
        if (len <= 0) {
            len = 1;
        }
        int vx = dx / len * speed >> 8;
        int vy = dy / len * speed >> 8;
        GameCanvas.initEntity(slot, missile ? MISSILE : ENEMY_SHOT);
        setupProjectile(GameEntity.lastSpawned, missile ? 28 : 9, missile ? 0 : 1, posX, posY, vx, vy, 160);
    }

    /** Can be shot: a woken level entity with health left. */
    boolean isTarget() {
        return !removed && awake && health > 0 && !screenSpace
                && type != 0 && type != 1 && type != 2 && type != 3 && type != 4 && type != 9 && type != 28;
    }

    boolean isEnemyShot() {
        return !removed && (type == 28 || type == 9 && (spawnArg & 0xFFFF) == ENEMY_SHOT);
    }

    /** Takes damage; at 0 health the entity is destroyed. */
    void hit(int damage) {
        if (removed || health <= 0) {
            return;
        }
        health -= damage;
        if (health <= 0) {
            destroy();
        }
    }

    /**
     * Destroyed: explosion, score (10 per point of its starting health), the kill chain, the
     * special gauge, the '*' charge (one step every 5 kills) and a wiped formation.
     */
    void destroy() {
        health = 0;
        removed = true;
        boolean big = isBoss(type);
        effect(BLAST, 9, big ? 11 : 10, posX, posY, 0, 0, big ? 16 : 8);
        if (big) {
            GameCanvas.shakeTimer = 8;
        }
        score += 10 * (valueD > 0 ? valueD : 1);
        comboCount = idleCounter > 0 ? comboCount + 1 : 1;
        idleCounter = COMBO_TIME;
        if (comboCount > 1 && comboCount > bestCombo) {
            bestCombo = comboCount;
        }
        specialGauge = Math.min(GAUGE_FULL, specialGauge + 20);
        if (++kills % 5 == 0 && GameCanvas.shieldCharge < 3) {
            ++GameCanvas.shieldCharge;
        }
        if (linked && parentSlot >= 0 && (GameCanvas.actorFlags[parentSlot] & 8) != 0) {
            boolean last = true;
            for (GameEntity e = prevEntity; e != null && last; e = e.prevEntity) {
                last = e.removed || e.health <= 0;
            }
            for (int s = childSlot; s != -1 && last; s = GameCanvas.actors[s].childSlot) {
                last = GameCanvas.actors[s].removed || GameCanvas.actors[s].health <= 0;
            }
            if (last) {
                ++formations;
            }
        }
    }

    // ---- Projectiles and effects (types 9 and 28 from GameCanvas.initEntity) ----

    /**
     * Makes a type 9 effect with GameCanvas.initEntity (the kind goes to spawnArg) at world
     * (x, y): sheet id, animation anim, velocity (vx, vy) and lifetime in frames.
     */
    static GameEntity effect(int kind, int id, int anim, int x, int y, int vx, int vy, int life) {
        GameCanvas.initEntity(GameCanvas.playerSlot, kind);
        GameEntity e = GameEntity.lastSpawned;
        setupProjectile(e, id, anim, x, y, vx, vy, life);
        return e;
    }

    static void setupProjectile(GameEntity e, int id, int anim, int x, int y, int vx, int vy, int life) {
        e.removed = false;
        e.persistent = false;
        e.awake = true;
        e.linked = false;
        e.prevEntity = null;
        e.dirty = false;
        e.visible = true;
        e.removeOffscreen = true;
        e.screenSpace = false;
        e.mirrored = false;
        e.finished = false;
        e.layer = 6;
        e.health = 1;
        e.animId = id;
        e.frameIndex = -1;
        e.setAnimation(anim);
        e.posX = x;
        e.posY = y;
        e.valueB = vx;
        e.valueC = vy;
        e.timer = life;
    }

    void updateProjectile() {
        if (dirty) {
            removed = true;
            return;
        }
        GameEntity p = GameCanvas.player;
        int kind = spawnArg & 0xFFFF;
        if (kind == SHIELD) {
            posX = p.posX;
            posY = p.posY;
            if (p.valueD <= 0 || p.state != 0) {
                removed = true;
            }
            return;
        }
        posX += valueB;
        posY += valueC;
        if (--timer < 0 && (kind != BLAST && kind != SPECIAL || animDone)) {
            removed = true;
            return;
        }
        if (kind == SHOT) {
            for (int i = GameCanvas.fixedDrawCount; i < GameCanvas.activeDrawCount; ++i) {
                GameEntity e = GameCanvas.actors[GameCanvas.drawOrder[i]];
                if (e.isTarget() && overlaps(posX, posY, SHOT_BOX, e.posX, e.posY, e.params)) {
                    e.hit(1);
                    removed = true;
                    return;
                }
            }
        } else if (isEnemyShot() && p.state == 0) {
            if (p.valueD > 0 && overlaps(posX, posY, SHOT_BOX,
                    GameCanvas.cameraOffsetX + p.posX, GameCanvas.cameraOffsetY + p.posY, SHIELD_BOX)) {
                removed = true;
            } else if (touchesPlayer(posX, posY, SHOT_BOX)) {
                p.hurt();
                removed = true;
            }
        }
    }

    static final int[] SHIELD_BOX = { -32, -32, 32, 32 };

    // ---- Level start, scripts, debug ----

    /**
     * The last step of GameCanvas.startLevel, for a new start and for a retry from the
     * checkpoint: the player revived (a retry gives back the stock the level began with, at
     * least 2) and flying in, the companions with it, the controller at its waypoint, the
     * counters reset (the score, chain, formations and kills only on a new start).
     */
    static void refresh() {
        GameEntity p = GameCanvas.player;
        boolean retry = p.health <= 0 || p.removed;
        if (retry || GameCanvas.stock < 0) {
            // A lost life gives back the stock the level began with, and at least a new game's.
            GameCanvas.stock = Math.max(startStock, 2);
        }
        if (!retry) {
            startStock = GameCanvas.stock;
            score = 0;
            bestCombo = 0;
            formations = 0;
            kills = 0;
        }
        comboCount = 0;
        idleCounter = 0;
        specialGauge = 0;
        GameCanvas.shieldCharge = 0;
        GameCanvas.flashCounter = -1;
        GameCanvas.shakeTimer = -1;
        GameCanvas.loaded = true;
        alertVisible = false;
        scriptDone = true;

        p.health = GameCanvas.stock + 1;
        p.removed = false;
        p.finished = false;
        p.visible = true;
        p.awake = true;
        p.screenSpace = true;
        if (p.layer < 0 || p.layer >= GameCanvas.actorLists.length) {
            p.layer = 5;
        }
        p.posX = 46336;
        p.posY = 600 << 8;
        p.valueB = 0;
        p.valueC = 0;
        p.valueD = 0;
        p.valueE = 0;
        p.flags = 0;
        p.state = 12;
        p.subState = 0;
        p.frameIndex = -1;
        p.setAnimation(0);
        for (int i = 4; i <= 5; ++i) {
            GameEntity w = GameCanvas.actors[i];
            w.posX = p.posX + (i == 4 ? -56 << 8 : 56 << 8);
            w.posY = p.posY + (36 << 8);
            w.removed = false;
            w.visible = true;
            w.screenSpace = true;
        }
        GameEntity c = GameCanvas.cameraController;
        c.posX = c.targetX;
        c.posY = c.targetY;
        c.state = 0;
        c.valueB = 0;
        c.valueC = 0;
    }

    /** Frames the warning banners show when a boss appears. */
    static final int ALERT_FRAMES = 48;
    static int alertTimer;

    /** Frames a script runs (the letterbox grows) before its dialog opens. */
    static final int SCRIPT_FRAMES = 10;

    /**
     * One step of GameCanvas.activeEntity's script: SCRIPT_FRAMES frames, then its dialog
     * (strings shortTable[0] on, shortTable[1] lines) in screen state 10, then done. When the
     * script is skipped (GameCanvas.allowTransition is true) it ends without the dialog.
     */
    static void stepScript() {
        GameEntity s = GameCanvas.activeEntity;
        if (s == null || s.subState > SCRIPT_FRAMES || GameCanvas.allowTransition) {
            scriptDone = true;
            return;
        }
        if (++s.subState <= SCRIPT_FRAMES) {
            return;
        }
        int first = s.shortTable[0];
        int count = s.shortTable[1];
        if (first < 0 || count <= 0) {
            scriptDone = true;
            return;
        }
        GameCanvas.stringBaseIndex = first;
        GameCanvas.lineCount = count;
        GameCanvas.lineIndex = 0;
        GameCanvas.portraitX = 360;
        GameCanvas.dialogTimer = 0;
        GameCanvas.textStart = 0;
        GameCanvas.textEnd = 0;
        GameCanvas.textAdvance = false;
        GameCanvas.dialogActive = true;
        GameCanvas.dialogFinished = false;
        GameCanvas.screenState = 10;
    }

    /** After a script: the player flies on from where it is. */
    static void endScript() {
        scriptDone = true;
        GameEntity p = GameCanvas.player;
        if (p != null && p.state == 0) {
            p.visible = true;
        }
    }

    /** Debug (toggle 2): full stock, gauge and '*' charge. */
    static void reset() {
        GameCanvas.stock = 5;
        if (GameCanvas.player != null && GameCanvas.player.health > 0) {
            GameCanvas.player.health = 6;
        }
        specialGauge = GAUGE_FULL;
        GameCanvas.shieldCharge = 3;
    }

    static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** Boxes (px, relative) at 8.8 positions overlap. */
    static boolean overlaps(int ax, int ay, int[] a, int bx, int by, int[] b) {
        return ax + (a[0] << 8) < bx + (b[2] << 8) && bx + (b[0] << 8) < ax + (a[2] << 8)
                && ay + (a[1] << 8) < by + (b[3] << 8) && by + (b[1] << 8) < ay + (a[3] << 8);
    }

    /** True while any key of mask is held (GameCanvas.keysCurrent). */
    static boolean isKeyDown(int mask) {
        return (GameCanvas.keysCurrent & mask) != 0;
    }
}
