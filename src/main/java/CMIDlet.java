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
        } else {
            canvas.showDisplay();
        }
    }

    protected void pauseApp() {
        canvas.requestPause();
    }

    protected void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (GameScreen.players != null) {
            GameScreen.stopAllPlayers();
        }
        GameScreen.loaded = true;
        notifyDestroyed();
    }
}
