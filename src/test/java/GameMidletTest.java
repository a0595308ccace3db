/*
 * Checks the MIDlet's lifecycle in the emulator: start runs the game thread and shows the game
 * screen, pause and resume keep the same thread and screen, and destroy ends the thread.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMidletTest {
    @Test
    public void startAppRunsTheGameThreadAndResumeKeepsIt() throws Exception {
        Game.start();
        Thread thread = (Thread) Game.get("gameThread");
        assertTrue(thread.isAlive());
        Object screen = Game.get("instance");
        assertSame(screen, Game.current());
        int time = Game.getInt("currentTime");
        Game.waitFor("the game loop to run", () -> Game.getInt("currentTime") > time);

        // pauseApp reaches the screen's hideNotify, seen here as the hidden flag; startApp on a
        // MIDlet that has a screen only resumes it.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Game.is("hidden"));
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor("the game to go on", () -> !Game.is("hidden"));
        assertSame(thread, Game.get("gameThread"));
        assertSame(screen, Game.get("instance"));

        Game.stop();
        thread.join(15000);
        assertFalse(thread.isAlive());
    }
}
