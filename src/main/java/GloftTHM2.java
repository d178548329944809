import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows GameCanvas, runs its loop on a thread, and ends with it.
 */
public final class GloftTHM2 extends MIDlet {

    static GloftTHM2 instance;
    static Object midlet;
    private Thread thread;

    public GloftTHM2() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
            GameCanvas.instance.setFullScreenMode(true);
            // The first scene loads the background from "/1".
            GameCanvas.gameState2 = 15;
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        if (thread == null) {
            thread = new Thread(GameCanvas.instance);
            thread.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.instance.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.gameState2 = 6;
        notifyDestroyed();
    }
}
