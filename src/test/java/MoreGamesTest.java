/*
 * Checks that the main menu gains an item when the emulator loads the properties of
 * more-games.jad, and that choosing it hands a URL to the platform and closes the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void moreGamesShowsWithTheUrlPropertyAndClosesTheGame() {
        Game.start("--propertiesjad", "more-games.jad");
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the intro", () -> Game.is("splashReady"));
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.menu() == 0 && !Game.is("splashActive"));
        assertEquals(8, Game.getInt("itemCount"));
        // Up twice from row 0 wraps to row 6, one above the last of the 8 rows.
        Game.press(Game.UP, 2);
        assertEquals(15, Game.selectedItem());
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // The URL request shows up on standard output, which is captured while the item is chosen
        // and restored in finally even if the wait fails.
        System.setOut(new java.io.PrintStream(log, true));
        try {
            Game.press(Game.FIRE);
            Game.waitFor("the game to close", () -> Game.get("gameThread") == null);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("handle the following URL: http://localhost:8080/"));
    }
}
