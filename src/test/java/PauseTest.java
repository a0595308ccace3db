import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Pause and resume, the moves list, touch in a level and on the level map, screen size changes. */
public class PauseTest {
    // the key the emulator window delivers for '?' (shift + /): raw 63, stored 73, the pause key
    private static final int QUESTION = 63;

    /**
     * Runs after every test, passed or failed, so each test starts from its own fresh game.
     */
    @After
    public void stopGame() throws Exception {
        Game.stop();
    }

    /** From the main menu through the rider choice and the level map into stage 1 of level 1. */
    private static void toLevel() {
        // The first FIRE picks "Single player" and the second takes the rider on the rider choice.
        Game.startToMainMenu();
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the level map", () -> Game.is("difficultyChosen"));
        Game.press(Game.FIRE);
        // A mapView of 2 is the stage choice of the selected level.
        Game.waitFor("the stage choice", () -> Game.getInt("mapView") == 2);
        Game.press(Game.FIRE);
        // A gameState of 1 is the stage's opening messages, before play.
        Game.waitFor("the stage messages", () -> Game.is("inGame") && Game.getInt("gameState") == 1);
    }

    private static void toPlay() {
        toLevel();
        // Three FIREs page through the three opening messages, and the last one starts play
        // (gameState 5).
        Game.press(Game.FIRE, 3);
        Game.waitFor("play", () -> Game.getInt("gameState") == 5);
    }

    /** The game thread can lag behind the events, so results are awaited. */
    private static void until(String what, Game.Condition condition) {
        Game.waitFor(what, condition);
    }

    private static void until(String field, int value) {
        // The description reads as the field and its value, for example "infoPage 19".
        until(field + " " + value, () -> Game.getInt(field) == value);
    }

    private static void paused() {
        // Paused means the game is out of its level and showing menu 2, the pause menu.
        Game.waitFor("the pause menu", () -> !Game.is("inGame") && Game.menu() == 2);
    }

    private static void openMoves() {
        // If the cursor wraps around itemCount items, moving up selectedIndex + itemCount - 4
        // times lands on index 4 from any start. For example, from 0 of 6 items it takes two
        // presses, 0 to 5 to 4. Adding itemCount keeps the count positive when the cursor is below
        // 4.
        Game.press(Game.UP, Game.getInt("selectedIndex") + Game.getInt("itemCount") - 4);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        // Help is menu 4, and its second item opens the moves list, menu 12.
        Game.press(Game.FIRE);
        until("the moves list", () -> Game.menu() == 12);
    }

    private static int rider(String field) {
        return (Integer) Game.member("riders", 0, field);
    }

    /** A tap on the left or right arrow of the row drawn on the rider choice and the level map. */
    private static void tapArrow(boolean right) {
        // The tap lands 3 pixels inside the arrow's outer x, so it hits the arrow and not its
        // edge.
        Game.tap(right ? Game.getInt("rightArrowX") - 3 : Game.getInt("leftArrowX") + 3, Game.getInt("arrowY"));
    }

    /** What the emulator does when its resizable display changes size. */
    private static void resize(int w, int h) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        // Only the new rectangle and then sizeChanged make the game see a new size; settle gives
        // its thread time to lay the screen out again.
        Game.display().sizeChanged();
        Game.settle();
    }

    @Test
    public void theCornerIconOrTheQuestionKeyPausesAndResumeGoesOnWhereItWas() {
        toPlay();
        // This is near the bottom-right corner of the 176×220 screen the tests run at.
        Game.tap(170, 214);
        paused();
        int time = Game.getInt("elapsedTime");
        int x = rider("x");
        // Frames and the tap's release pass here before the checks that nothing moved.
        Game.settle();
        // the release of the tap does not resume; the clock and the rider stand still
        assertFalse(Game.is("inGame"));
        assertEquals(time, Game.getInt("elapsedTime"));
        assertEquals(x, rider("x"));
        // The cursor starts on item 10, which the FIRE below takes to resume.
        assertEquals(10, Game.selectedItem());
        long resumed = System.currentTimeMillis();
        Game.press(Game.FIRE);
        // A growing elapsedTime shows the clock runs again, not only that the level is back.
        Game.waitFor("the level", () -> Game.is("inGame") && Game.getInt("elapsedTime") > time);
        assertEquals(5, Game.getInt("gameState"));
        // the clock goes on from where it stood: it has counted no more than the time since resume
        // (and one step of 30 ms)
        assertTrue(Game.getInt("elapsedTime") - time <= System.currentTimeMillis() - resumed + 30);

        Game.press(QUESTION);
        paused();
        // back resumes too
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the level", () -> Game.is("inGame"));
    }

    @Test
    public void minimisingOrAnotherScreenPausesAndShowingTheGameAgainWorks() throws Exception {
        toPlay();
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        // the emulator window minimised and restored
        app.pauseApp();
        paused();
        assertTrue(Game.is("hidden"));
        app.startApp();
        Game.waitFor("the screen", () -> !Game.is("hidden"));
        // The screen must stay shown after a settle, not only flicker back.
        Game.settle();
        assertFalse(Game.is("hidden"));
        // The cursor still answers after the restore; UP returns it to the resume item before
        // FIRE.
        Game.press(Game.DOWN);
        until("the cursor", () -> Game.selectedItem() == 21);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the level", () -> Game.is("inGame"));

        // another screen shown over the game, then the game again
        Displayable game = Game.current();
        Game.display().setCurrent(new Form("call"));
        Game.waitFor("the game hidden", () -> Game.is("hidden"));
        paused();
        Game.display().setCurrent(game);
        Game.waitFor("the game shown", () -> !Game.is("hidden"));
        Game.press(Game.FIRE);
        Game.waitFor("the level", () -> Game.is("inGame"));
    }

    @Test
    public void theMovesListPagesBothWaysShowsTheRiderAndGoesBack() {
        Game.startToMainMenu();
        openMoves();
        assertEquals(0, Game.getInt("infoPage"));
        // the text starts with the animated rider, inline image 1
        assertEquals(1, Game.at("imageRuns", 0));
        Game.press(Game.RIGHT);
        until("infoPage", 1);
        // From page 1, two presses left reach 19, so the 20 pages wrap at both ends.
        Game.press(Game.LEFT, 2);
        until("infoPage", 19);
        assertEquals(1, Game.at("imageRuns", 0));
        tapArrow(true);
        until("infoPage", 0);
        tapArrow(false);
        until("infoPage", 19);
        Game.press(Game.RIGHT_SOFT);
        until("help", () -> Game.menu() == 4);
        // it opens again on the first page
        Game.press(Game.FIRE);
        until("the moves list", () -> Game.menu() == 12);
        assertEquals(0, Game.getInt("infoPage"));
    }

    @Test
    public void inALevelTapsPageTheMessagesAndSteerTheRider() {
        toLevel();
        for (int page = 1; page <= 3; page++) {
            Game.waitFor("the message", Game::popupUp);
            Game.tap(88, 100);
            // This is an effectively final copy of the loop variable for the lambda.
            int next = page;
            // The tap on the last message starts play instead of showing another page.
            Game.waitFor("the next message", () -> Game.getInt("dialogPage") == next || Game.getInt("gameState") == 5);
        }
        Game.waitFor("play", () -> Game.getInt("gameState") == 5);
        assertTrue((Boolean) Game.member("riders", 0, "facingRight"));
        // in front of the rider: push
        Game.tap(Game.getInt("spriteScreenX") + 40, Game.getInt("spriteScreenY"));
        Game.waitFor("a push", () -> rider("velocityX") > 0);
    }

    @Test
    public void tapsOnTheRowArrowsChangeRiderLevelAndStage() {
        Game.startToMainMenu();
        Game.press(Game.FIRE);
        until("the rider choice", () -> Game.menu() == 6);
        tapArrow(false);
        until("difficulty", 1);
        tapArrow(true);
        until("difficulty", 0);
        Game.press(Game.FIRE);
        Game.waitFor("the level map", () -> Game.is("difficultyChosen"));
        tapArrow(true);
        until("selectedLevel", 1);
        tapArrow(false);
        until("selectedLevel", 0);
        Game.press(Game.FIRE);
        Game.waitFor("the stage choice", () -> Game.getInt("mapView") == 2);
        tapArrow(true);
        until("selectedSubLevel", 1);
        tapArrow(false);
        until("selectedSubLevel", 0);
    }

    @Test
    public void aNewScreenSizeLaysTheCurrentScreenOutAgain() {
        Game.startToMainMenu();
        // The finally restores 176×220 even when an assertion fails, since later tests tap at
        // fixed points for that size.
        try {
            int rows = Game.getInt("visibleRows");
            resize(240, 320);
            assertEquals(240, Game.getInt("screenWidth"));
            assertEquals(320, Game.getInt("screenHeight"));
            assertTrue(Game.getInt("visibleRows") > rows);
            // the right soft key now sits in the new corner
            Game.press(Game.DOWN, 3);
            Game.press(Game.FIRE);
            until("the options", () -> Game.menu() == 1);
            // This is the bottom-right corner of the 240×320 screen, where the right soft key now
            // sits.
            Game.tap(235, 315);
            until("the main menu", () -> Game.menu() == 0);

            // an open Yes/No prompt is opened again at the new size
            Game.press(Game.RIGHT_SOFT);
            until("the exit prompt", () -> Game.is("confirmShown"));
            resize(176, 220);
            assertTrue(Game.is("confirmShown"));
            assertEquals(5, Game.getInt("confirmItem"));
            Game.press(Game.RIGHT_SOFT);
            until("no prompt", () -> !Game.is("confirmShown"));

            // the moves list keeps its page, and on a small screen its text scrolls
            openMoves();
            Game.press(Game.RIGHT, 4);
            until("infoPage", 4);
            // At 128×128 the page no longer fits, so it needs more than one scroll line.
            resize(128, 128);
            assertEquals(4, Game.getInt("infoPage"));
            assertTrue(Game.getInt("scrollLineCount") > 1);
            Game.press(Game.DOWN);
            until("textTopLine", 1);
            Game.press(Game.UP);
            until("textTopLine", 0);
        } finally {
            resize(176, 220);
        }
    }
}
