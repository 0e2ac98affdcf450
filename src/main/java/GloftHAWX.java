import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the one GameCanvas, whose constructor shows it and starts the
 * sound and game threads. At exit the game thread calls destroyApp and then notifyDestroyed
 * itself, so destroyApp does not call notifyDestroyed.
 */
public class GloftHAWX extends MIDlet {

    /**
     * Appended after string 1147 in the help text: the MIDlet-Version of the application
     * descriptor or manifest, "" when it has none.
     */
    public static String appVersion = "";

    private GameCanvas canvas;

    public GloftHAWX() {
    }

    protected void startApp() {
        if (canvas == null) {
            String version = getAppProperty("MIDlet-Version");
            appVersion = version != null ? version : "";
            canvas = new GameCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.running = false;
        SoundPlayer.reset();
    }
}
