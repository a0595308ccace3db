/*
 * Drives the game through the emulator to the end of stages and checks what follows: the result
 * popup, the name box for a new record, the stored records and unlock bits, and the pause menu's
 * restart, retry and quit items. Every test starts from the main menu and reaches play through
 * play(), which steps the level and sub-stage cursors one press at a time; the goal is then
 * reached by riding right or by moving the rider straight to tile 30. State is read and written
 * through Game by field name. Records sit in accessions, two per sub-stage with times stored
 * negated, and progress sits in the options bytes from index 8, one byte per level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Test;

/**
 * Results, records and names, records pages, unlocking, restart/retry/leave, collect and challenge
 * stages, the ending.
 */
public class ResultsTest {
    // actions of res/make_resources.py
    private static final int RIDE = 123, AIR = 125, KICKFLIP = 48;

    @After
    public void stopGame() throws Exception {
        Game.stop();
    }

    /**
     * Looks a text up by id in the game's strings array, so assertions compare with whatever the
     * resources hold rather than with fixed wording.
     */
    private static String text(int id) {
        return ((String[]) Game.get("strings"))[id];
    }

    private static String title() {
        return text(Game.getInt("popupTitleId"));
    }

    private static String shown() {
        return (String) Game.get("caption");
    }

    private static int state() {
        return Game.getInt("gameState");
    }

    /**
     * Waits for play in the given state with its popup up, then settles so caption and title are
     * complete before they are read; 2 is a single run's goal popup, 3 a party's, 7 the result and
     * 9 the unlock notice.
     */
    private static void popup(int mode) {
        Game.waitFor("the popup of mode " + mode, () -> Game.is("inGame") && state() == mode && Game.popupUp());
        Game.settle();
    }

    private static void menu(int menu) {
        Game.waitFor("menu " + menu, () -> !Game.is("inGame") && Game.menu() == menu);
    }

    /**
     * Presses once, then waits for the field to change before checking again; without that wait a
     * stale read could send extra presses and overshoot. From the first sub-stage, a target of 4
     * takes four presses.
     */
    private static void step(int key, String field, int target) {
        while (Game.getInt(field) != target) {
            int before = Game.getInt(field);
            Game.press(key);
            Game.waitFor(field, () -> Game.getInt(field) != before);
        }
    }

    /** From the main menu (single) or the party list: level map, sub-stage, popup, play. */
    private static void play(int level, int sub, boolean single) {
        Game.press(Game.FIRE);
        // Only a single run passes the rider choice, menu 6; a party comes from the player list,
        // so the level map is awaited on partyConfirmed instead of difficultyChosen.
        if (single) {
            Game.waitFor("the rider choice", () -> Game.menu() == 6);
            Game.press(Game.FIRE);
        }
        Game.waitFor("the level map", () -> Game.is(single ? "difficultyChosen" : "partyConfirmed"));
        step(Game.RIGHT, "selectedLevel", level);
        Game.press(Game.FIRE);
        Game.waitFor("the sub-stages", () -> Game.getInt("mapView") == 2);
        step(Game.RIGHT, "selectedSubLevel", sub);
        Game.press(Game.FIRE);
        popup(single ? 2 : 3);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> state() == 5);
    }

    /** Puts the rider at tile x, in play, until the condition holds. */
    private static void moveTo(int tileX, Game.Condition until) {
        // Positions are in 1024ths of a tile, so tile 30 is 30 << 10 = 30720; the rider set is the
        // player's, found through playerIndex, not the ghost's.
        Game.setUntil(() -> Game.setMember("riders", Game.getInt("playerIndex"), "x", tileX << 10), until);
    }

    private static void toGoal(int mode) {
        // Tile 30 lies past the flag, so play leaves state 5 and the popup of the given mode
        // follows.
        moveTo(30, () -> state() != 5);
        popup(mode);
    }

    private static void rideRightUntilTheStageEnds() {
        // Presses RIGHT for at most a minute of wall time, so a stage that never ends fails in the
        // popup wait that follows instead of hanging the test.
        long end = System.currentTimeMillis() + 60000;
        while (state() == 5 && System.currentTimeMillis() < end) {
            Game.press(Game.RIGHT);
        }
    }

    private static void waitForAction(int action) {
        Game.waitFor("action " + action, () -> Game.at("currentAction", Game.getInt("playerIndex")) == action);
    }

    /** A jump and a kickflip in the air, landed. */
    private static void kickflip() {
        // Each wait puts the next key in the right phase: UP is sent while riding, so it jumps,
        // and DOWN while in the air, so it flips; the last wait for RIDE is the landing, where the
        // flip is scored.
        waitForAction(RIDE);
        Game.press(Game.UP);
        waitForAction(AIR);
        Game.press(Game.DOWN);
        waitForAction(KICKFLIP);
        waitForAction(RIDE);
    }

    /** Answers the name TextBox once it is up; returns the name it offered. */
    private static String enterName(String name) {
        // While the TextBox is current the game canvas counts as hidden, so both are awaited
        // before the box is read.
        Game.waitFor("the name box", () -> Game.current() instanceof TextBox && Game.is("hidden"));
        TextBox box = (TextBox) Game.current();
        String offered = box.getString();
        box.setString(name);
        // Fires the game's own OK command at the box, as its soft key would, which hands the name
        // back and shows the game again.
        Game.display().commandAction((Command) Game.get("okCommand"), box);
        Game.waitFor("the game shown again", () -> !Game.is("hidden"));
        return offered;
    }

    /** Pauses with the pause key, '?' (key code 63). */
    private static void pause() {
        // Key code 63 is what the emulator sends for '?'; the pause menu is menu 2.
        Game.press(63);
        menu(2);
    }

    /** Picks a pause menu item and answers Yes. */
    private static void pauseItem(int item) {
        // Steps the cursor down, waiting on selectedIndex after each press, until the item id
        // under it matches; 11, 18 and 21 are item ids, not positions.
        while (Game.selectedItem() != item) {
            int before = Game.getInt("selectedIndex");
            Game.press(Game.DOWN);
            Game.waitFor("the cursor", () -> Game.getInt("selectedIndex") != before);
        }
        // The first FIRE picks the item and raises a Yes/No question; the second, once
        // confirmShown holds, answers Yes.
        Game.press(Game.FIRE);
        Game.waitFor("the question", () -> Game.is("confirmShown"));
        Game.press(Game.FIRE);
    }

    private static void presetBits(int... bytes) {
        // Writes the bytes over options from index 8, one per level, and saves them so they
        // survive a restart; bit n marks sub-stage n done, so presetBits(1) marks only sub-stage 0
        // of level 1.
        byte[] options = (byte[]) Game.get("options");
        for (int n = 0; n < bytes.length; n++) {
            options[8 + n] = (byte) bytes[n];
        }
        Game.call("saveOptions");
    }

    @Test
    public void aClearedRunShowsItsResultAndANewRecordIsKeptUnderTheNameEnteredWhichIsOfferedNextTime() throws Exception {
        Game.startToMainMenu();
        play(0, 4, true);
        // "Beat the clock": ride right to the flag
        rideRightUntilTheStageEnds();
        popup(7);
        // Entry 5 of levelStats is the run's time in milliseconds, shown through clock and kept
        // negated as the time record.
        int time = Game.at("levelStats", 5);
        assertTrue(time > 0);
        assertEquals(text(183), title());
        assertTrue(shown().contains("Time: " + Game.clock(time)));
        assertTrue(shown().contains("Score: 0"));

        Game.press(Game.FIRE);
        // On a first record the box offers the default name, string 35.
        assertEquals(text(35), enterName("Zed"));
        menu(6);
        assertEquals(2, Game.getInt("mapView"));

        // Stopping and starting again shows the record reached storage, not only memory.
        Game.stop();
        Game.restart();
        Game.toMainMenu();
        // Level 1, sub-stage 4 keeps its best score at accessions 8 and best time at 9; with times
        // negated, a larger value is better for both.
        assertEquals("Zed", Game.member("accessions", 9, "name"));
        assertEquals(-time, Game.member("accessions", 9, "value"));

        // a run that beats the best score only: that record alone is replaced
        Game.setMember("accessions", 8, "value", -1);
        Game.setMember("accessions", 9, "value", -1);
        Game.setMember("accessions", 9, "name", "Fast");
        play(0, 4, true);
        toGoal(7);
        assertEquals(text(183), title());
        Game.press(Game.FIRE);
        // The box now offers the name entered last.
        assertEquals("Zed", enterName("Bo"));
        assertEquals(text(200), title());
        menu(6);
        assertEquals("Bo", Game.member("accessions", 8, "name"));
        assertEquals(0, Game.member("accessions", 8, "value"));
        assertEquals("Fast", Game.member("accessions", 9, "name"));
        assertEquals(-1, Game.member("accessions", 9, "value"));
    }

    @Test
    public void theRecordsPagesListTheBestScoresAndTimesOfEachLevel() {
        Game.startToMainMenu();
        // Seeds level 1, sub-stage 4 directly: a score of 1234 and a time of 8550 ms, which the
        // times page shows as 0:08.55.
        Game.setMember("accessions", 8, "name", "Zed");
        Game.setMember("accessions", 8, "value", 1234);
        Game.setMember("accessions", 9, "name", "Amy");
        Game.setMember("accessions", 9, "value", -8550);
        // The third main menu item opens the records menu, 9; its first item leads to the scores
        // pages, 14, and the next to the times pages, 15.
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        menu(9);
        Game.press(Game.FIRE);
        menu(14);
        // level 1: the three record stages with their holders, not the two lessons
        assertTrue(shown().contains(text(124) + "\u00151234\n\u0014\u00192: Zed"));
        assertFalse(shown().contains(text(126)));
        Game.press(Game.LEFT);
        Game.press(Game.RIGHT);
        Game.waitFor("page 2", () -> Game.getInt("infoPage") == 1);
        // The second page shows none of level 1's holders.
        assertFalse(shown().contains("Zed"));
        Game.press(Game.RIGHT_SOFT);
        menu(9);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        menu(15);
        assertEquals(0, Game.getInt("infoPage"));
        assertTrue(shown().contains(text(124) + "\u00150:08.55\n\u0014\u00192: Amy"));
        // A time record never set shows 10:00.00, the default -600000 negated.
        assertTrue(shown().contains("10:00.00"));
    }

    @Test
    public void quittingAPartyFromThePauseMenuGoesBackToThePlayerList() {
        Game.startToMainMenu();
        // The second main menu item leads to the player list, menu 7, from which play() starts a
        // party.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        menu(7);
        play(0, 4, false);
        pause();
        // Quitting, item 11, returns to the player list rather than the level map, and gameStarted
        // is cleared.
        pauseItem(11);
        menu(7);
        assertFalse(Game.is("gameStarted"));
    }

    @Test
    public void completingEnoughStagesUnlocksTheNextLevelAndThisIsKept() throws Exception {
        Game.startToMainMenu();
        // one stage done: level 2 opens at two
        presetBits(1);
        play(0, 4, true);
        toGoal(7);
        Game.press(Game.FIRE);
        enterName("Zed");
        // The unlock notice names the opened level, string 99, in place of %1.
        popup(9);
        assertEquals(text(165), title());
        assertEquals(text(166).replace("%1", text(99)), shown());
        Game.press(Game.FIRE);
        menu(6);
        assertEquals(17, ((byte[]) Game.call("loadRecord", "ropt"))[8]);

        Game.stop();
        Game.restart();
        Game.toMainMenu();
        assertEquals(17, ((byte[]) Game.get("options"))[8]);
        play(1, 2, true);
        assertEquals(1, Game.getInt("currentLevel"));
    }

    @Test
    public void restartRetryAndGiveUpDoWhatTheirItemsSay() {
        Game.startToMainMenu();
        play(0, 4, true);
        // Lets the clock pass one second so its reset to 0 after Restart shows.
        Game.waitFor("some play", () -> Game.getInt("elapsedTime") > 1000);
        pause();
        // Restart, item 21, returns to the goal popup with playTime already at popupDueTime, so
        // the popup is up at once.
        pauseItem(21);
        // the stage starts again from its goal popup, shown at once
        Game.waitFor("the goal popup", () -> Game.is("inGame") && state() == 2 && Game.getInt("popupDueTime") != -1);
        Game.settle();
        assertTrue(Game.getInt("playTime") >= Game.getInt("popupDueTime"));
        assertEquals(0, Game.getInt("elapsedTime"));
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> state() == 5);

        // no record: Retry on the right soft key starts the stage again
        Game.setMember("accessions", 8, "value", 1);
        Game.setMember("accessions", 9, "value", -1);
        toGoal(7);
        assertEquals(text(182), title());
        assertTrue(Game.is("popupOffersRetry"));
        Game.press(Game.RIGHT_SOFT);
        popup(2);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> state() == 5);

        pause();
        // Give up, item 18, goes back to the level map, menu 6, and gameStarted is cleared.
        pauseItem(18);
        menu(6);
        assertFalse(Game.is("gameStarted"));
    }

    @Test
    public void runningOutOfTimeFailsWithoutRecordOrCompletion() {
        Game.startToMainMenu();
        play(0, 4, true);
        // Holds the clock at 300000 ms until play leaves state 5.
        Game.setUntil(() -> Game.set("elapsedTime", 300000), () -> state() != 5);
        popup(7);
        assertEquals(text(184), title());
        assertTrue(Game.is("popupOffersRetry"));
        // A failed run beats no record, sets no bit in options[8] and leaves the time record at
        // its default.
        assertEquals(0, Game.getInt("recordsBeaten"));
        assertEquals(0, ((byte[]) Game.get("options"))[8]);
        assertEquals(-600000, Game.member("accessions", 9, "value"));
        // OK by touch: its release on the level map does not start the stage again
        Game.tap(10, 212);
        menu(6);
        Game.settle();
        assertFalse(Game.is("startRequested") || Game.is("inGame"));
    }

    @Test
    public void aCollectStageEndsWithItsFifthItemAndItsTimeAndScoreAreRecorded() {
        Game.startToMainMenu();
        play(0, 3, true);
        // Sub-stage 3 of level 1 is goal type 1, the collect stage; the kickflip first gives the
        // run a score of 100 to record.
        assertEquals(1, Game.getInt("goalType"));
        kickflip();
        Game.waitFor("the flip scored", () -> (Integer) Game.member("combos", 0, "score") == 100);
        // the five items lie on the way to the right
        rideRightUntilTheStageEnds();
        popup(7);
        assertEquals(0, Game.getInt("itemsLeft"));
        int time = Game.at("levelStats", 5);
        assertEquals(text(183), title());
        assertTrue(shown().contains("Time: " + Game.clock(time) + "\nScore: 100"));
        Game.press(Game.FIRE);
        enterName("Cy");
        assertEquals(text(202), title());
        menu(6);
        // level 1, stage 4: best score, then best time
        assertEquals("Cy", Game.member("accessions", 6, "name"));
        assertEquals(100, Game.member("accessions", 6, "value"));
        assertEquals("Cy", Game.member("accessions", 7, "name"));
        assertEquals(-time, Game.member("accessions", 7, "value"));
        assertEquals(1 << 3, ((byte[]) Game.call("loadRecord", "ropt"))[8]);
    }

    @Test
    public void aChallengeFailsWithItsReasonAndIsClearedOnceItsMoveIsDone() {
        Game.startToMainMenu();
        // eight stages done: level 4 opens at six; its first stage is a challenge: a kickflip,
        // the item behind the start, the flag
        presetBits(31, 7);
        // Level index 3, sub-stage 0 is goal type 3, the challenge.
        play(3, 0, true);
        assertEquals(3, Game.getInt("goalType"));
        // Tile 1 is behind the start, where the item lies; without the kickflip the run fails at
        // the flag with string 203 as its caption and sets no bit.
        moveTo(1, () -> Game.getInt("itemsLeft") == 0);
        toGoal(7);
        assertEquals(text(203), shown());
        Game.press(Game.FIRE);
        menu(6);
        assertEquals(0, ((byte[]) Game.get("options"))[8 + 3]);

        Game.press(Game.FIRE);
        popup(2);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> state() == 5);
        // This time the kickflip comes first, so the same route clears the stage and sets bit 0.
        kickflip();
        moveTo(1, () -> Game.getInt("itemsLeft") == 0);
        toGoal(7);
        assertEquals(text(182), title());
        Game.press(Game.FIRE);
        enterName("Di");
        menu(6);
        assertEquals(1, ((byte[]) Game.call("loadRecord", "ropt"))[8 + 3]);
    }

    @Test
    public void theLastStageEndsInTheEndingOnceAndItCanBeWatchedAgain() {
        Game.startToMainMenu();
        // Presets all twelve level bytes so that level index 11 opens; its sub-stage 3 leads into
        // the ending.
        presetBits(31, 7, 15, 15, 7, 15, 15, 7, 15, 7, 15, 7);
        play(11, 3, true);
        toGoal(7);
        Game.press(Game.FIRE);
        enterName("Zed");
        // The ending is game state 11; its text is checked once finalePhase reaches 3, which may
        // take up to 20 seconds.
        Game.waitFor("the ending", () -> Game.is("inGame") && state() == 11 && Game.getInt("finalePhase") >= 3, 20000);
        assertEquals(text(163), shown());
        // Either firework slot leaving -1 means a firework has started.
        Game.waitFor("fireworks", () -> Game.at("fireworkStart", 0) != -1 || Game.at("fireworkStart", 1) != -1);
        Game.press(Game.FIRE);
        menu(6);
        assertTrue(Game.is("allLevelsDone"));

        // another cleared stage does not bring it back
        Game.press(Game.FIRE);
        Game.waitFor("the sub-stages", () -> Game.getInt("mapView") == 2);
        Game.press(Game.FIRE);
        popup(2);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> state() == 5);
        // The records of level index 11, sub-stage 3 sit at 11 * 10 + 3 * 2 = 116 and 117; set out
        // of reach, this clear asks no name and, with allLevelsDone set, brings no ending.
        Game.setMember("accessions", 116, "value", 1);
        Game.setMember("accessions", 117, "value", -1);
        toGoal(7);
        Game.press(Game.FIRE);
        menu(6);

        // Records > Watch ending
        Game.press(Game.RIGHT_SOFT, 3);
        // Three backs on the right soft key lead from the level map to the main menu, menu 0.
        menu(0);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        menu(9);
        Game.press(Game.DOWN, 2);
        // Item 28, Watch ending, is two down in the records menu; it plays state 11 again and FIRE
        // leaves it for the main menu.
        Game.waitFor("item 28", () -> Game.selectedItem() == 28);
        Game.press(Game.FIRE);
        Game.waitFor("the ending again", () -> Game.is("inGame") && state() == 11);
        Game.settle();
        Game.press(Game.FIRE);
        menu(0);
    }
}
