import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void theGameLoadsItsDataAndReachesTheMainMenu() {
        Game.start();
        // the loading screen's text and the sound question are there before the menus
        assertEquals("Loading", ((String[]) Game.get("strings"))[19]);
        assertEquals(7, Game.getInt("confirmItem"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the intro", () -> Game.is("splashReady"));
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> !Game.is("splashActive") && Game.menu() == 0);
        assertEquals(7, Game.getInt("itemCount"));
        assertEquals(16, Game.selectedItem());
        for (String table : new String[] {"levelData", "frameLists", "accessions", "levelLayers"}) {
            assertNotNull(table, Game.get(table));
        }
    }
}
