import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Test;

/** The party game: the player list (menu 7), the turns with ghosts, giving up, the ranking (13). */
public class PartyTest {
    // game modes: a player's turn, play, a player's result; pause menu items: restart, give up
    private static final int TURN = 3, PLAY = 5, RESULT = 10, RESTART = 21, GIVE_UP = 18;

    @After
    public void stopGame() throws Exception {
        Game.stop();
    }

    /** A key press and what it should change. */
    private static void key(int key, Game.Condition until) {
        Game.press(key);
        // press only settles a few frames; some effects take longer to show.
        Game.waitFor("the effect of key " + key, until);
    }

    /** Closes the popup of a turn or a result once it is up. */
    private static void closePopup(Game.Condition until) {
        // The closing key is sent only once the popup is up.
        Game.waitFor("the popup", Game::popupUp);
        key(Game.FIRE, until);
    }

    private static int cursor() {
        return Game.getInt("partyCursor");
    }

    private static int count() {
        return Game.getInt("playerCount");
    }

    private static int mode() {
        return Game.getInt("gameState");
    }

    private static int player() {
        return Game.getInt("playerIndex");
    }

    private static int riderX(int rider) {
        // x is in 1/1024 of a tile: 30 << 10 is tile 30.
        return (Integer) Game.member("riders", rider, "x");
    }

    private static String text() {
        return (String) Game.get("messageText");
    }

    private static String name(int player) {
        return ((String[]) Game.get("entryNames"))[player];
    }

    /** Player 1's name in the record store "str" (slot 0 is the records' name). */
    private static String storedName() {
        // The record holds strings written as UTF; the first one is skipped.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) Game.call("loadRecord", "str")));
        try {
            in.readUTF();
            return in.readUTF();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void openParty() {
        Game.startToMainMenu();
        // Party is row 1 of the main menu.
        key(Game.DOWN, () -> Game.getInt("selectedIndex") == 1);
        key(Game.FIRE, () -> Game.menu() == 7);
    }

    /** A party of the given size on level 1, sub-stage "beat the clock" (ride right to the flag). */
    private static void startParty(int players) {
        openParty();
        // Row 1 is the player count; Right adds a player.
        key(Game.DOWN, () -> cursor() == 1);
        while (count() < players) {
            int count = count();
            key(Game.RIGHT, () -> count() == count + 1);
        }
        key(Game.UP, () -> cursor() == 0);
        key(Game.FIRE, () -> Game.is("partyConfirmed"));
        // Select on the map opens the stage view; it starts at sub-level 2, so two Rights reach 4.
        key(Game.FIRE, () -> Game.getInt("mapView") == 2);
        key(Game.RIGHT, () -> Game.getInt("selectedSubLevel") == 3);
        key(Game.RIGHT, () -> Game.getInt("selectedSubLevel") == 4);
        key(Game.FIRE, () -> Game.is("inGame") && mode() == TURN);
        // Goal 2 is the flag against the clock.
        assertEquals(2, Game.getInt("goalType"));
    }

    /**
     * Closes the turn dialog, waits until the stage clock shows the given time, then rides right
     * until the flag ends the turn.
     */
    private static void rideToTheFlag(int notBefore) {
        closePopup(() -> mode() == PLAY);
        Game.waitFor("the stage clock", () -> Game.getInt("elapsedTime") >= notBefore);
        // A 30 s cap, so a rider that never reaches the flag fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (mode() == PLAY && System.currentTimeMillis() < end) {
            // Short Right presses until play ends.
            Game.display().keyPressed(Game.RIGHT);
            Game.sleep(100);
            Game.display().keyReleased(Game.RIGHT);
        }
        assertEquals(RESULT, mode());
    }

    /** Hides the game (another screen comes up), which opens the pause menu, and picks an item. */
    private static void pauseAndChoose(int item) {
        Displayable canvas = Game.current();
        // Showing another screen hides the canvas, and the game pauses into menu 2.
        Game.display().setCurrent(new Form("call"));
        Game.waitFor("the pause menu", () -> !Game.is("inGame") && Game.menu() == 2);
        Game.display().setCurrent(canvas);
        Game.waitFor("the game shown again", () -> !Game.is("hidden"));
        // Step down row by row until the cursor is on the wanted item id.
        while (Game.selectedItem() != item) {
            int row = Game.getInt("selectedIndex");
            key(Game.DOWN, () -> Game.getInt("selectedIndex") == row + 1);
        }
        // The item asks first; Yes goes back into the game.
        key(Game.FIRE, () -> Game.is("confirmShown"));
        key(Game.FIRE, () -> Game.is("inGame"));
    }

    @Test
    public void thePartyListSetsPlayersOutfitsAndNamesThenOpensTheMap() {
        openParty();
        assertEquals(2, count());
        key(Game.DOWN, () -> cursor() == 1);
        key(Game.RIGHT, () -> count() == 3);
        key(Game.DOWN, () -> cursor() == 2);
        // Row 2 is player 1's outfit.
        int outfit = Game.at("playerSkins", 0);
        key(Game.RIGHT, () -> Game.at("playerSkins", 0) == outfit + 1);

        // accept on a player row edits the name in the system text box
        Game.press(Game.FIRE);
        // The text box hides the canvas.
        Game.waitFor("the text box", () -> Game.current() instanceof TextBox && Game.is("hidden"));
        // confirmRow is the row being edited, and -1 once done.
        assertEquals(2, Game.getInt("confirmRow"));
        TextBox box = (TextBox) Game.current();
        box.setString("Ann");
        // The emulator runs the OK command as if it had been pressed.
        Game.display().commandAction((Command) Game.get("okCommand"), box);
        // The name is stored as slot 1 of "str".
        Game.waitFor("the list, the name stored", () -> !Game.is("hidden") && "Ann".equals(storedName()));
        assertEquals("Ann", name(0));
        assertEquals(-1, Game.getInt("confirmRow"));

        // "Start" opens the level map; the party map skips the two lessons of level 1
        key(Game.UP, () -> cursor() == 1);
        key(Game.UP, () -> cursor() == 0);
        key(Game.FIRE, () -> Game.is("partyConfirmed"));
        assertEquals(0, Game.getInt("mapView"));
        key(Game.FIRE, () -> Game.getInt("mapView") == 2);
        // Left must not go below sub-level 2: the next Right reaches 3.
        assertEquals(2, Game.getInt("selectedSubLevel"));
        Game.press(Game.LEFT);
        key(Game.RIGHT, () -> Game.getInt("selectedSubLevel") == 3);
    }

    @Test
    public void eachPlayerHasATurnWithTheEarlierOnesAsGhostsThenTheRanking() {
        startParty(3);
        // player 1: announced, rides to the flag, time and score shown
        assertEquals(0, player());
        assertTrue(text().startsWith(name(0) + "'s turn"));
        rideToTheFlag(0);
        // levelStats has 6 ints per player; 6 * p + 5 is player p's time: 5, 11, 17.
        int time1 = Game.at("levelStats", 5);
        assertTrue(time1 > 0);
        assertEquals(name(0) + ": 0 points, " + Game.clock(time1), text());

        // player 2: player 1's ride is replayed beside an idle rider, then player 2 gives up
        closePopup(() -> mode() == TURN && player() == 1);
        assertTrue(text().startsWith(name(1) + "'s turn"));
        closePopup(() -> mode() == PLAY);
        int start = riderX(1);
        // Player 1's ghost is rider 0; player 2 is rider 1 and stays put.
        Game.waitFor("the ghost to ride a tile", () -> riderX(0) > start + 1024);
        assertEquals(start, riderX(1));
        pauseAndChoose(GIVE_UP);
        Game.waitFor("player 2's result", () -> mode() == RESULT);
        // Giving up records a time of 0.
        assertEquals(0, Game.at("levelStats", 11));
        assertEquals(name(1) + ": did not finish", text());

        // player 3 waits until player 1's time has passed, then rides to the flag
        closePopup(() -> mode() == TURN && player() == 2);
        // Waiting past player 1's time makes player 3 slower, so the ranking order is fixed.
        rideToTheFlag(time1);
        int time3 = Game.at("levelStats", 17);
        assertTrue(time3 > time1);

        // ranking: 10/6 points for the time rank plus 10/6 for the score rank; a player who gave
        // up is last with none
        closePopup(() -> !Game.is("inGame") && Game.menu() == 13);
        String ranking = text();
        int first = ranking.indexOf("1. "), second = ranking.indexOf("2. "), third = ranking.indexOf("3. ");
        assertTrue(first >= 0 && first < second && second < third);
        // First in time and in score gives 10 + 10 = 20; second in both gives 6 + 6 = 12.
        assertTrue(ranking.substring(first, second).contains("20 pts\n\u0014" + name(0) + ": "));
        assertTrue(ranking.substring(second, third).contains("12 pts\n\u0014" + name(2) + ": "));
        assertTrue(ranking.substring(third).contains("0 pts\n\u0014" + name(1) + ": did not finish"));
        // back returns to the player list, the party kept
        key(Game.RIGHT_SOFT, () -> Game.menu() == 7);
        // Back clears the confirmation but keeps the party.
        assertFalse(Game.is("partyConfirmed"));
        assertEquals(3, count());
    }

    @Test
    public void thePlayerListStaysWithinItsLimitsAndBackStepsOut() {
        // each key that must not act is followed by one whose effect shows it was handled
        openParty();
        // Up on row 0 must not wrap: the next Down reaches row 1.
        Game.press(Game.UP);
        key(Game.DOWN, () -> cursor() == 1);
        // Left at 2 players does nothing, the least; Right then gives 3.
        Game.press(Game.LEFT);
        key(Game.RIGHT, () -> count() == 3);
        while (count() < 8) {
            int players = count();
            key(Game.RIGHT, () -> count() == players + 1);
        }
        // Right at 8 players does nothing.
        Game.press(Game.RIGHT);
        key(Game.DOWN, () -> cursor() == 2);
        assertEquals(8, count());
        // outfits run from 0 to 9 (player 1 starts at 0, player 8 at 7)
        Game.press(Game.LEFT);
        for (int row = 3; row <= 9; row++) {
            int next = row;
            key(Game.DOWN, () -> cursor() == next);
        }
        assertEquals(0, Game.at("playerSkins", 0));
        key(Game.RIGHT, () -> Game.at("playerSkins", 7) == 8);
        key(Game.RIGHT, () -> Game.at("playerSkins", 7) == 9);
        // Right at outfit 9 does nothing.
        Game.press(Game.RIGHT);
        // the cursor stops at the last player
        Game.press(Game.DOWN);
        key(Game.UP, () -> cursor() == 8);
        assertEquals(9, Game.at("playerSkins", 7));
        // back: from the map to the list, from the list to the main menu
        while (cursor() > 0) {
            int row = cursor();
            key(Game.UP, () -> cursor() == row - 1);
        }
        key(Game.FIRE, () -> Game.is("partyConfirmed"));
        // Back from the map clears partyConfirmed and stays on the list.
        key(Game.RIGHT_SOFT, () -> !Game.is("partyConfirmed"));
        assertEquals(7, Game.menu());
        key(Game.RIGHT_SOFT, () -> Game.menu() == 0);
    }

    @Test
    public void inAPartyRunningOutOfTimeIsNoFinishAndRanksLast() {
        startParty(2);
        closePopup(() -> mode() == PLAY);
        // the clock of "beat the clock" (300 s) runs out: single play would count the limit
        Game.setUntil(() -> Game.set("elapsedTime", 300000), () -> mode() == RESULT);
        // Out of time counts as no finish, time 0.
        assertEquals(0, Game.at("levelStats", 5));
        assertEquals(name(0) + ": did not finish", text());

        closePopup(() -> mode() == TURN && player() == 1);
        closePopup(() -> mode() == PLAY);
        // player 2 is put at the flag
        Game.setUntil(() -> Game.setMember("riders", 1, "x", 30 << 10), () -> mode() == RESULT);
        assertTrue(Game.at("levelStats", 11) > 0);
        closePopup(() -> !Game.is("inGame") && Game.menu() == 13);
        String ranking = text();
        // The finisher's 20 points come before the non-finisher's 0.
        assertTrue(ranking.indexOf("20 pts\n\u0014" + name(1)) < ranking.indexOf("0 pts\n\u0014" + name(0) + ": did not"));
    }

    @Test
    public void afterARestartTheGhostIsTheNewRide() {
        startParty(2);
        closePopup(() -> mode() == PLAY);
        pauseAndChoose(GIVE_UP);
        Game.waitFor("player 1's result", () -> mode() == RESULT);
        closePopup(() -> mode() == TURN && player() == 1);
        closePopup(() -> mode() == PLAY);
        // restart: the party starts again with player 1, who now rides to the flag
        pauseAndChoose(RESTART);
        Game.waitFor("player 1's turn", () -> mode() == TURN && player() == 0);
        rideToTheFlag(0);
        closePopup(() -> mode() == TURN && player() == 1);
        closePopup(() -> mode() == PLAY);
        // player 2 waits: the ghost replays the ride to the flag, not the first attempt
        Game.waitFor("the end of the ghost's ride", () -> Game.at("slotRunValues", 0) == -1, 20000);
        // The ghost reached tile 29 or beyond; the idle rider did not.
        assertTrue(riderX(0) >> 10 >= 29);
        assertFalse(riderX(1) >> 10 >= 29);
    }
}
