/*
 * Drives the game through the emulator to check the first-run sound question, the intro, menu
 * moves by key and tap, text pages, the options and their storage, the two reset items, the menu
 * tune and exit. Tests of storage save, stop and restart the MIDlet, which keeps the record
 * stores, then read what the game loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/** The sound question, the intro, the menus, the options, reset and exit. */
public class MenuTest {
    // main menu items: single player, party, records, options, help, about, exit
    private static final int OPTIONS = 3, HELP = 4, ABOUT = 5, EXIT = 6;

    @After
    public void stopGame() throws Exception {
        // stop returns at once when the test already ended the MIDlet, as the exit test does.
        Game.stop();
    }

    /** The middle of list row n, the way the menu centres a short list. */
    private static int rowY(int row) {
        // top is a sixteenth of the screen height plus 21, and the area runs from there to 18
        // pixels above the bottom; the list of 17-pixel rows is centred in it. With 7 items, row 3
        // gives top + area/2 - 59 + 51 + 8, the exact centre.
        int top = (Game.getInt("screenHeight") >> 4) + 4 + 17;
        int area = Game.getInt("screenHeight") - 1 - 17 - top;
        return top + (area >> 1) - (Game.getInt("itemCount") * 17 >> 1) + row * 17 + 8;
    }

    private static void openMainMenuItem(int row) {
        // Up wraps, so from cursor s with n items, s + n - row presses land on the row; adding n
        // keeps the count from going negative. With 7 items, cursor 0 and row 3: four presses, 0,
        // 6, 5, 4, 3.
        Game.press(Game.UP, Game.getInt("selectedIndex") + Game.getInt("itemCount") - row);
        Game.press(Game.FIRE);
    }

    /** Options, the item on the given row: it asks first, and No is answered. */
    private static void askAndAnswerNo(int row, int item) {
        openMainMenuItem(OPTIONS);
        // Options opens with the cursor on row 0, and the selectedItem check fails early if the
        // row holds another item.
        Game.press(Game.DOWN, row);
        assertEquals(item, Game.selectedItem());
        Game.press(Game.FIRE);
        assertTrue(Game.is("confirmShown"));
        Game.press(Game.RIGHT_SOFT);
    }

    /**
     * Reads the options as stored, not the live array, so a saved change can be told from an
     * unsaved one.
     */
    private static byte[] storedOptions() {
        return (byte[]) Game.call("loadRecord", "ropt");
    }

    @Test
    public void theSoundQuestionTurnsSoundOnOnlyOnYes() throws Exception {
        Game.start();
        assertTrue(Game.is("confirmShown"));
        // Select answers Yes: sound goes on and the volume byte holds 32.
        Game.press(Game.FIRE);
        assertFalse(Game.is("confirmShown"));
        byte[] options = (byte[]) Game.get("options");
        assertEquals(1, options[0]);
        assertEquals(32, options[2]);

        // The volume is changed and saved so the restart shows whether it survives.
        options[2] = 48;
        Game.call("saveOptions");
        Game.stop();
        Game.restart();
        // The sound flag reads 0 again until the question is answered; Yes then keeps the stored
        // 48 rather than putting back 32.
        assertEquals(0, ((byte[]) Game.get("options"))[0]);
        Game.press(Game.FIRE);
        assertEquals(48, ((byte[]) Game.get("options"))[2]);

        Game.stop();
        Game.restart();
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.is("confirmShown"));
        assertEquals(0, ((byte[]) Game.get("options"))[0]);
    }

    /** How long the intro has run on the game's clock. */
    private static int introTime() {
        // introStartTime is -1 until the intro starts, which toIntro waits for; before that the
        // difference means nothing.
        return Game.getInt("currentTime") - Game.getInt("introStartTime");
    }

    private static void toIntro() {
        Game.start();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the intro", () -> Game.is("splashReady") && Game.getInt("introStartTime") != -1);
    }

    @Test
    public void theIntroEndsByItselfOrOnAKey() throws Exception {
        toIntro();
        // Left alone, the intro is still up after 2 s and hands over to the main menu only after
        // 13 s on its own clock; a key ends it sooner.
        Game.waitFor("2 s of intro", () -> introTime() >= 2000);
        assertTrue(Game.is("splashActive"));
        Game.waitFor("the intro to end", () -> Game.menu() == 0 && !Game.is("splashActive"));
        assertTrue(introTime() >= 13000);

        Game.stop();
        toIntro();
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.menu() == 0 && !Game.is("splashActive"));
        assertTrue(introTime() < 13000);
    }

    @Test
    public void theCursorWrapsAndSkipsTheHiddenItem() {
        Game.startToMainMenu();
        assertEquals(0, Game.getInt("selectedIndex"));
        Game.press(Game.UP);
        // Up from row 0 wraps to the last row, and down wraps back to row 0.
        assertEquals(5, Game.selectedItem());
        Game.press(Game.DOWN);
        assertEquals(0, Game.getInt("selectedIndex"));
        // the hidden "more games" item after "about" is not in the list
        Game.press(Game.DOWN, 5);
        // Item ids are not row numbers: row 5 holds id 3, and the last row holds id 5.
        assertEquals(3, Game.selectedItem());
        Game.press(Game.DOWN);
        assertEquals(5, Game.selectedItem());
    }

    @Test
    public void selectOpensBackClosesAndAtTheTopAsksToExit() {
        Game.startToMainMenu();
        openMainMenuItem(OPTIONS);
        assertEquals(1, Game.menu());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menu());
        // Back on the main menu, the bottom of the stack, asks to exit instead of closing; No
        // leaves the menu and the game thread running.
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.is("confirmShown"));
        assertEquals(5, Game.getInt("confirmItem"));
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.is("confirmShown"));
        assertEquals(0, Game.menu());
        assertTrue(Game.get("gameThread") != null);
    }

    @Test
    public void tapsDoWhatTheKeysDo() {
        Game.startToMainMenu();
        // A tap on a list row acts as select on that row.
        Game.tap(88, rowY(OPTIONS));
        assertEquals(1, Game.menu());
        // the right soft key is back
        Game.tap(166, 212);
        assertEquals(0, Game.menu());
        // the upper half of the arrow square moves up, the left soft key selects
        Game.tap(88, 205);
        assertEquals(OPTIONS - 1, Game.getInt("selectedIndex"));
        Game.tap(10, 212);
        assertEquals(9, Game.menu());
    }

    @Test
    public void textPagesWrapScrollByKeyAndDragAndGoBack() {
        Game.startToMainMenu();
        openMainMenuItem(ABOUT);
        assertEquals(3, Game.menu());
        // About is a text page with scroll room; one down press scrolls by some amount and up
        // returns to 0.
        assertEquals(1, Game.getInt("menuType"));
        assertTrue(Game.getInt("maxIndex") > 0);
        Game.press(Game.DOWN);
        int page = Game.getInt("textScroll");
        assertTrue(page > 0);
        Game.press(Game.UP);
        assertEquals(0, Game.getInt("textScroll"));
        // Dragging the pointer up 50 pixels scrolls the text down as the down key does.
        Game.drag(88, 150, 88, 100);
        assertTrue(Game.getInt("textScroll") > 0);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menu());

        // the paged text of help, "how to play": up and down page, select closes
        openMainMenuItem(HELP);
        // In help the first item opens the paged text, where textScroll counts pages one at a time
        // and select goes back to help.
        Game.press(Game.FIRE);
        assertEquals(5, Game.menu());
        Game.press(Game.DOWN, 2);
        assertEquals(2, Game.getInt("textScroll"));
        Game.press(Game.UP);
        assertEquals(1, Game.getInt("textScroll"));
        Game.press(Game.FIRE);
        assertEquals(4, Game.menu());
    }

    @Test
    public void optionsChangeTheGameAndAreSavedAtOnce() throws Exception {
        Game.startToMainMenu();
        openMainMenuItem(OPTIONS);
        // The live array shows each change at once, and storedOptions shows it was also written.
        byte[] options = (byte[]) Game.get("options");
        // sound on / off
        Game.press(Game.FIRE);
        assertEquals(1, options[0]);
        assertEquals(1, storedOptions()[0]);
        Game.press(Game.FIRE);
        assertEquals(0, options[0]);
        // volume: right and left step by 8, select switches between 0 and full
        Game.press(Game.DOWN);
        // Raising the volume from 0 turns sound on too; the volume is scaled from 0..64 to 0..100,
        // so 16 gives 16 * 100 >> 6 = 25.
        Game.press(Game.RIGHT, 2);
        assertEquals(16, options[2]);
        assertEquals(1, options[0]);
        assertEquals(16 * 100 >> 6, Game.getInt("volume"));
        Game.press(Game.LEFT);
        assertEquals(8, storedOptions()[2]);
        // Select on a non-zero volume sets 0 and turns sound off; select again sets the full 64.
        Game.press(Game.FIRE);
        assertEquals(0, options[2]);
        assertEquals(0, options[0]);
        Game.press(Game.FIRE);
        assertEquals(64, options[2]);
        // a tap at the start of the bar sets the lowest step
        int label = (Integer) Game.call("measureString", 1024, "Volume : ");
        // Label and 44-pixel bar are centred on x 88 together, so the bar starts label pixels
        // after that left edge: a 50-pixel label gives 88 - 47 + 50 = 91.
        int barX = 88 - (label + 44 >> 1) + label;
        Game.tap(barX + 1, rowY(1));
        assertEquals(8, options[2]);
        // vibration
        Game.press(Game.DOWN);
        assertEquals(1, options[1]);
        Game.press(Game.FIRE);
        assertEquals(0, options[1]);
        assertEquals(0, storedOptions()[1]);

        Game.stop();
        Game.restart();
        // The restart loads vibration off from the store.
        assertEquals(0, ((byte[]) Game.get("options"))[1]);
        assertEquals(8, Game.getInt("savedOption"));
    }

    @Test
    public void resetProgressAsksFirstAndThenClearsProgressNamesAndRecords() throws Exception {
        Game.startToMainMenu();
        byte[] options = (byte[]) Game.get("options");
        // Progress bytes, a stored player name, the entry names and a record are changed and saved
        // first, so the reset has something to clear in each store.
        options[8] = 31;
        options[9] = 3;
        Game.call("saveOptions");
        Game.call("setSavedString", 1, "Zed");
        Game.set("entryNames", new String[] {"Zed", "b", "c", "d", "e", "f", "g", "h"});
        Game.setMember("accessions", 4, "value", 999);
        Game.call("saveAccessions");

        // Row 3 of options holds id 9; No must leave the stored byte and the cached name
        // unchanged.
        askAndAnswerNo(3, 9);
        assertEquals(31, storedOptions()[8]);
        assertEquals("Zed", ((String[]) Game.get("cachedStrings"))[1]);

        // The cursor is still on the reset row: the first select asks again, the second answers
        // Yes.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertFalse(Game.is("confirmShown"));
        // Yes zeroes bytes 8 to 19 of the stored options, deletes the string store, puts "Player
        // 1" back and changes record 4.
        assertArrayEquals(new byte[12], java.util.Arrays.copyOfRange(storedOptions(), 8, 20));
        assertEquals("Player 1", ((String[]) Game.get("cachedStrings"))[1]);
        assertNull(Game.call("loadRecord", "str"));
        assertNotEquals(999, Game.member("accessions", 4, "value"));
        Game.stop();
        Game.restart();
        assertEquals(0, ((byte[]) Game.get("options"))[8]);
    }

    @Test
    public void resetRecordsAsksFirstAndPutsTheDefaultRecordsBackKeepingTheProgress() throws Exception {
        Game.startToMainMenu();
        byte[] options = (byte[]) Game.get("options");
        options[8] = 31;
        Game.call("saveOptions");
        // Record 8 is given a name and value unlike the defaults so their return can be seen.
        Game.setMember("accessions", 8, "name", "Zed");
        Game.setMember("accessions", 8, "value", 1234);
        Game.call("saveAccessions");

        // Row 4 of options holds id 26; No keeps the record.
        askAndAnswerNo(4, 26);
        assertEquals(1234, Game.member("accessions", 8, "value"));

        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertFalse(Game.is("confirmShown"));
        // The record is checked after a restart, so it comes from the store, and progress byte 8
        // stays 31.
        Game.stop();
        Game.restart();
        Game.toMainMenu();
        // level 1, stage 5: the best score of the level table, held by the first default name
        assertEquals("Ann", Game.member("accessions", 8, "name"));
        assertEquals(0, Game.member("accessions", 8, "value"));
        assertEquals(31, ((byte[]) Game.get("options"))[8]);
    }

    private static Player tune() {
        // A change of tune gives a new player object, so comparing references tells the old tune
        // from the new one.
        return (Player) Game.get("currentPlayer");
    }

    private static int loopCount(Player player) throws Exception {
        // Reads the emulator player's private loop count, where -1 is endless looping as in
        // setLoopCount.
        java.lang.reflect.Field field = player.getClass().getDeclaredField("iLoopCount");
        field.setAccessible(true);
        return field.getInt(player);
    }

    @Test
    public void withSoundOnTheMenusTuneLoopsAndTheSoundItemStopsAndStartsIt() throws Exception {
        Game.start();
        // Yes to the sound question, so the intro tune plays.
        Game.press(Game.FIRE);
        Game.waitFor("the intro", () -> Game.is("splashReady"));
        Player intro = tune();
        assertEquals(Player.STARTED, intro.getState());
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> !Game.is("splashActive") && Game.menu() == 0);
        Player menus = tune();
        assertNotSame(intro, menus);
        // The intro's player is closed once the menu tune starts, which loops endlessly.
        assertEquals(Player.CLOSED, intro.getState());
        assertEquals(Player.STARTED, menus.getState());
        assertEquals(-1, loopCount(menus));

        openMainMenuItem(OPTIONS);
        // Options opens on the sound item: off closes the player, and on starts a new endless one.
        assertEquals(27, Game.selectedItem());
        Game.press(Game.FIRE);
        assertEquals(0, ((byte[]) Game.get("options"))[0]);
        assertEquals(Player.CLOSED, menus.getState());
        Game.press(Game.FIRE);
        assertEquals(Player.STARTED, tune().getState());
        assertNotSame(menus, tune());
        assertEquals(-1, loopCount(tune()));
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Game.startToMainMenu();
        // Exit asks first; after No, select asks again and the second select answers Yes.
        openMainMenuItem(EXIT);
        assertTrue(Game.is("confirmShown"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menu());
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Yes ends the game thread, after which the emulator no longer runs GameMidlet.
        Game.waitFor("the MIDlet to end", () -> Game.get("gameThread") == null);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    }
}
