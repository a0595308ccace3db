// The MIDlet: it shows GameScreen and starts its thread once; pause, resume and exit go to the screen.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /**
     * Static so the rest of the game can reach it; set only in the first startApp.
     */
    static Display display;
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again on each resume, and a Thread can be started only once, so only the
        // first call builds the screen and starts the thread.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
