import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas once and hands the host's life-cycle
 * calls on to it.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    private static GameScreen canvas;
    private static boolean destroyed;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new GameScreen();
        } else if (GameScreen.paused) {
            // Back from pauseApp (MicroEmulator's window does this on restore): the canvas takes
            // it as being shown again, unless the host already said so.
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        // The host does not hide the canvas when it pauses the MIDlet (MicroEmulator's window
        // only calls pauseApp on minimise): the canvas takes it as being hidden.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameScreen.stopAllPlayers();
        GameScreen.quitRequested = true;
        notifyDestroyed();
    }
}
