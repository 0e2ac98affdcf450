import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's one sound class: a thread that plays the sound ids the game asks for through
 * javax.microedition.media.
 *
 * <p>Sound id n is the class-path resource "/s" + n + ".wav": a plain RIFF/WAVE file (PCM),
 * not packed in the LZMA container of the other resources. It is read once into memory and
 * each play gets a fresh Player from Manager.createPlayer(stream, "audio/x-wav"). One sound
 * plays at a time: play(id) replaces the sound that is playing, except that asking again for
 * the sound that is still playing changes nothing (the countdown asks for its tick every
 * frame). Sound 18 (menu music) starts again when it ends; 0 (the in-game loop) is started
 * again by the game itself whenever isBusy(0) is false. 0 and 18 are the tracks worth
 * resuming after an interruption (canResume).
 *
 * <p>A sound counts as ended at its end-of-media event or, where the host sends none, when its
 * length (from the WAV header) has passed. A missing resource, a host without audio or any
 * other media failure only makes the sound silent: every such error is caught here.
 */
public class SoundPlayer implements Runnable, PlayerListener {

    /** Volume (0..100) used when the sound is switched on; 0 means off. */
    public static final int defaultVolume = 100;

    /** The player thread runs while this is true; the game clears it on exit. */
    public static volatile boolean running;

    /** Id of the sound playing now (also while it is being started), -1 for none. */
    public static int currentSound = -1;

    /** Id asked for by play and not yet taken by the thread, -1 for none. */
    public static int pendingSound = -1;

    /** Sound the thread is to read into memory ahead of use (loadSlot), -1 for none. */
    private static int preloadSound = -1;

    private static final Object lock = new Object();
    /** WAV bytes by id (Integer -> byte[]; an empty array for a missing resource). */
    private static final Hashtable cache = new Hashtable();
    /** Sound ids whose failure was already printed. */
    private static final Hashtable reported = new Hashtable();

    private static volatile Player player;
    private static int playerSound = -1;
    private static long startedAt;
    private static long lengthMs;
    private static volatile boolean ended;
    /** Counts stop/replace requests, so that a start overtaken by one is dropped. */
    private static int generation;

    private Thread thread;

    public SoundPlayer() {
    }

    /** Starts the player thread. */
    public void start() {
        running = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // ---------------------------------------------------------------- requests (static)

    /** Asks for sound id (ignored for id < 0, and while that sound is already playing). */
    public static void play(int id) {
        if (id < 0) {
            return;
        }
        synchronized (lock) {
            if (id == currentSound && pendingSound < 0) {
                return;
            }
            pendingSound = id;
            lock.notifyAll();
        }
    }

    /** True while sound id is asked for or playing. */
    public static boolean isBusy(int id) {
        return id >= 0 && (pendingSound == id || currentSound == id);
    }

    /** True for the tracks worth resuming after an interruption: 0 and 18. */
    public static boolean canResume(int id) {
        return id == 0 || id == 18;
    }

    /** Stops sound id if it is the one asked for or playing. */
    public static void release(int id) {
        if (id < 0) {
            return;
        }
        synchronized (lock) {
            if (pendingSound == id) {
                pendingSound = -1;
            }
            if (currentSound == id) {
                stopPlayer();
            }
        }
    }

    /** Stops everything and frees the players and the sound data read so far. */
    public static void reset() {
        synchronized (lock) {
            pendingSound = -1;
            preloadSound = -1;
            stopPlayer();
            cache.clear();
        }
    }

    /** This player keeps no per-theme sets: every set counts as present. */
    public static boolean hasImageSet(int set) {
        return true;
    }

    // ---------------------------------------------------------------- requests (instance)

    /** Stops the sound that plays and drops the one asked for. */
    public void stop() {
        synchronized (lock) {
            pendingSound = -1;
            stopPlayer();
        }
    }

    /** True while a sound plays. */
    public boolean isPlaying() {
        return currentSound >= 0;
    }

    /** Asks the thread to read sound id into memory ahead of its first play. */
    public void loadSlot(int id) {
        setState(id);
    }

    /** Preload request: id >= 0 reads that sound ahead of use, a negative value cancels. */
    public void setState(int id) {
        synchronized (lock) {
            preloadSound = id >= 0 ? id : -1;
            lock.notifyAll();
        }
    }

    /** True when no preload is waiting. */
    public boolean isReady() {
        return preloadSound < 0;
    }

    /** Called every loading step: wakes the thread so a waiting preload is done. */
    public void update() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // ---------------------------------------------------------------- the thread

    public void run() {
        while (running) {
            int id;
            int gen;
            int preload;
            synchronized (lock) {
                if (pendingSound < 0 && preloadSound < 0) {
                    try {
                        lock.wait(50);
                    } catch (InterruptedException e) {
                    }
                }
                id = pendingSound;
                pendingSound = -1;
                preload = preloadSound;
                if (id >= 0) {
                    stopPlayer();
                    currentSound = id;
                    GameCanvas.currentMusic = id;
                }
                gen = generation;
            }
            if (!running) {
                break;
            }
            if (id >= 0) {
                startSound(id, gen);
            }
            if (preload >= 0) {
                loadWav(preload);
                synchronized (lock) {
                    if (preloadSound == preload) {
                        preloadSound = -1;
                    }
                }
            }
            checkEnd();
        }
        synchronized (lock) {
            pendingSound = -1;
            stopPlayer();
        }
    }

    /** Creates and starts a player for sound id unless a stop came in meanwhile. */
    private void startSound(int id, int gen) {
        byte[] wav = loadWav(id);
        long length = wavLength(wav);
        Player p = null;
        if (GameCanvas.volume != 0 && wav.length > 0) {
            try {
                p = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
                if (p != null) {
                    p.addPlayerListener(this);
                    p.realize();
                    p.prefetch();
                    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(GameCanvas.volume);
                    }
                }
            } catch (Throwable t) {
                report(id, "not played", t);
                close(p);
                p = null;
            }
        }
        synchronized (lock) {
            if (gen != generation || currentSound != id) {
                close(p);
                return;
            }
            player = p;
            playerSound = id;
            lengthMs = length;
            ended = false;
            startedAt = System.currentTimeMillis();
            if (p != null) {
                try {
                    p.start();
                } catch (Throwable t) {
                    report(id, "not started", t);
                }
            }
        }
    }

    /** Ends the current sound when the host says so or its length has passed; loops 18. */
    private void checkEnd() {
        int again = -1;
        synchronized (lock) {
            if (playerSound < 0 || currentSound != playerSound) {
                return;
            }
            if (!ended && System.currentTimeMillis() - startedAt < lengthMs + 500) {
                return;
            }
            int id = playerSound;
            stopPlayer();
            if (id == 18 && pendingSound < 0) {
                again = id;
            }
        }
        if (again >= 0) {
            play(again);
        }
    }

    /** PlayerListener: a sound ended or its player closed. */
    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
            // No lock here: the host may call this from inside its own stop or close.
            if (p == player) {
                ended = true;
            }
        }
    }

    /** Stops and closes the current player; no sound is current afterwards. Holds the lock. */
    private static void stopPlayer() {
        generation++;
        Player p = player;
        player = null;
        playerSound = -1;
        if (currentSound >= 0 && GameCanvas.currentMusic == currentSound) {
            GameCanvas.currentMusic = -1;
        }
        currentSound = -1;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable t) {
            }
            close(p);
        }
    }

    /** Prints a host audio failure, once per sound id, and goes on without that sound. */
    private static void report(int id, String what, Throwable t) {
        Integer key = new Integer(id);
        if (reported.get(key) == null) {
            reported.put(key, what);
            System.out.println("Sound " + id + " " + what + ": " + t);
        }
    }

    private static void close(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    /** The WAV bytes of sound id, read once; empty when the resource is missing or unreadable. */
    private static byte[] loadWav(int id) {
        Integer key = new Integer(id);
        byte[] wav = (byte[]) cache.get(key);
        if (wav == null) {
            wav = new byte[0];
            InputStream in = null;
            try {
                in = SoundPlayer.class.getResourceAsStream("/s" + id + ".wav");
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    wav = out.toByteArray();
                }
            } catch (Throwable t) {
                report(id, "not read", t);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable t) {
                    }
                }
            }
            cache.put(key, wav);
        }
        return wav;
    }

    /** Play time in ms from a RIFF/WAVE header (data size / byte rate), 0 if unreadable. */
    private static long wavLength(byte[] wav) {
        if (wav.length < 12 || wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F') {
            return 0;
        }
        long byteRate = 0;
        long dataSize = 0;
        int at = 12;
        while (at + 8 <= wav.length) {
            int size = le32(wav, at + 4);
            if (wav[at] == 'f' && wav[at + 1] == 'm' && wav[at + 2] == 't' && at + 20 <= wav.length) {
                byteRate = le32(wav, at + 8 + 8) & 0xFFFFFFFFL;
            } else if (wav[at] == 'd' && wav[at + 1] == 'a' && wav[at + 2] == 't' && wav[at + 3] == 'a') {
                dataSize = size & 0xFFFFFFFFL;
                break;
            }
            if (size < 0) {
                break;
            }
            at += 8 + size + (size & 1);
        }
        return byteRate > 0 ? dataSize * 1000L / byteRate : 0;
    }

    private static int le32(byte[] b, int at) {
        if (at + 4 > b.length) {
            return 0;
        }
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
    }
}
