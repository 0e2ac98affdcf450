import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real MIDlet started in MicroEmulator's headless mode, with its default MIDlet
 * class loader. GameCanvas's statics are reached through that loader.
 */
final class Game {
    final Class<?> canvas;
    final Object instance;

    private Game(Class<?> canvas, Object instance) {
        this.canvas = canvas;
        this.instance = instance;
    }

    static Game start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "360", "640", "GloftHAWX"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                Class<?> canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
                Field field = canvas.getDeclaredField("instance");
                field.setAccessible(true);
                Object instance = field.get(null);
                if (instance != null) {
                    return new Game(canvas, instance);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static int field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }

    Object get(String name) throws Exception {
        Field field = canvas.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field field = canvas.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method method : canvas.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(instance, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A key pressed and released within one frame, as MicroEmulator sends it. */
    void key(int code) throws Exception {
        call("keyPressed", code);
        call("keyReleased", code);
        frames(2);
    }

    void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        call("pointerReleased", x, y);
        frames(2);
    }

    /** Waits for n more frames (tickCounter counts them; loading a level resets it to 0). */
    void frames(int n) throws Exception {
        long last = ((Number) get("tickCounter")).longValue();
        long end = System.currentTimeMillis() + 10000 + n * 200L;
        while (n > 0) {
            long now = ((Number) get("tickCounter")).longValue();
            if (now != last) {
                n--;
                last = now;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            } else {
                Thread.sleep(2);
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void until(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached: " + what + " (screenState " + i("screenState") + ", introPhase " + i("screenPhase") + ")");
            }
            frames(1);
        }
    }

    /** Through the splash, "no" at the sound prompt and the title, to the main menu's rows. */
    Game toMainMenu() throws Exception {
        until("sound prompt", () -> i("screenState") == 2 && i("screenPhase") == 0);
        key(-5);
        key(-5);
        until("main menu", () -> i("screenState") == 3);
        key(-5);
        until("menu rows", () -> i("transitionPhase") != 0);
        return this;
    }

    /** A static of GameEntity, as the running game sees it. */
    Object entity(String name) throws Exception {
        Field field = canvas.getClassLoader().loadClass("GameEntity").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    void setEntity(String name, Object value) throws Exception {
        Field field = canvas.getClassLoader().loadClass("GameEntity").getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * From the main menu, "continue" with a saved run of three lives (plane 0, level 0) to level
     * select, then level 0 loaded and played; an opening dialog is paged through.
     */
    Game toPlay() throws Exception {
        return toPlay(0);
    }

    /** The same for any level, levels 0 to it unlocked in the saved run. */
    Game toPlay(int level) throws Exception {
        startLevel(level);
        until("play after the opening script", () -> {
            if (i("screenState") == 10) {
                key(-5);
            }
            // and the plane has flown in: pausing is refused until then
            return i("screenState") == 5 && get("activeEntity") == null && (Boolean) get("allowTransition");
        });
        return this;
    }

    /** Continue to level select, the level loaded and started: its first frame of play. */
    void startLevel(int level) throws Exception {
        byte[] nodes = (byte[]) get("nodeFlags");
        for (int row = 0; row <= level; row++) {
            nodes[row] |= 0x20;
        }
        nodes[11] = 3;
        set("lives", 3);
        frames(1);
        key(-1);
        key(-5);
        until("level select", () -> i("screenPhase") == 6 && i("flashTimer") <= 0);
        set("currentLevel", level);
        key(-5);
        until("level loaded", () -> i("screenState") == 4 && i("screenPhase") >= 100);
        key(-5);
        until("play", () -> i("screenState") == 5 || i("screenState") == 10);
    }

    /** Moves the cursor down to the row and confirms it with fire. */
    void choose(int row) throws Exception {
        for (int n = 0; n < 10 && i("cursorIndex") != row; n++) {
            key(-2);
        }
        key(-5);
    }

    void stop() throws Exception {
        set("running", false);
    }
}
