/*
 * Plays single-player stages of level 1 through the emulator and checks the game's fields along
 * the way: the rider choice, locked levels and the sub-stage cursor, the goal popup and camera
 * preview, the rider's moves and scoring against a ghost, and a lesson's pages and hints.
 * toLevelMap and startStage bring each test to a stage, and the small readers turn field names
 * into values of the player's rider and combo, found through playerIndex. Results are awaited with
 * Game.waitFor because the game thread acts on keys after they are sent; key() sends a press and
 * release at once where two events must come back to back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Single player: the rider choice, the level map, a stage's start, play and the lessons. */
public class SinglePlayerTest {
    // actions of res/make_resources.py
    private static final int RIDE = 123, AIR = 125, BAIL = 10, KICKFLIP = 48, PUSH = 67, BRAKE = 69, MANUAL = 82;

    @After
    public void stopGame() throws Exception {
        Game.stop();
    }

    /** Main menu, "Single player", rider 1: the level view of level 1, with no progress. */
    private static void toLevelMap() {
        // Two FIREs pick Single player and the first rider; nothing is awaited here, so callers
        // wait on the field they need.
        Game.startToMainMenu();
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
    }

    private static void startStage(int subStage) {
        // The cursor starts on the first sub-stage not done, so the RIGHT count is the distance
        // from there; gameState above 0 means the stage has begun.
        Game.press(Game.FIRE);
        Game.waitFor("the sub-stages", () -> Game.getInt("mapView") == 2);
        Game.press(Game.RIGHT, subStage - Game.getInt("selectedSubLevel"));
        Game.press(Game.FIRE);
        Game.waitFor("the stage", () -> Game.is("inGame") && Game.getInt("gameState") > 0);
    }

    private static void key(int code) {
        // Goes to the display directly, with no wait between press and release.
        Game.display().keyPressed(code);
        Game.display().keyReleased(code);
    }

    private static void waitForAction(int action) {
        Game.waitFor("action " + action, () -> action() == action);
    }

    private static void expect(int value, String field) {
        Game.waitFor(field + " " + value, () -> Game.getInt(field) == value);
    }

    private static void expectText(int id) {
        Game.waitFor("text " + id, () -> text(id).equals(text()));
    }

    private static String text() {
        return (String) Game.get("messageText");
    }

    private static String text(int id) {
        return ((String[]) Game.get("strings"))[id];
    }

    private static int player(String member) {
        // With a ghost racing, rider 0 is the ghost and playerIndex is 1.
        return rider(Game.getInt("playerIndex"), member);
    }

    private static int rider(int index, String member) {
        return ((Number) Game.member("riders", index, member)).intValue();
    }

    private static int combo(String member) {
        return ((Number) Game.member("combos", Game.getInt("playerIndex"), member)).intValue();
    }

    private static int action() {
        return Game.at("currentAction", Game.getInt("playerIndex"));
    }

    private static void rideUntilTheStageEnds() {
        // At most 200 presses, so a stage that does not end fails at the next check.
        for (int n = 0; n < 200 && Game.getInt("gameState") == 5; n++) {
            Game.press(Game.RIGHT);
        }
    }

    @Test
    public void leftAndRightChooseTheRider() {
        Game.startToMainMenu();
        Game.press(Game.FIRE);
        Game.waitFor("menu 6", () -> Game.menu() == 6);
        assertFalse(Game.is("difficultyChosen"));
        expect(0, "difficulty");
        Game.press(Game.RIGHT);
        expect(1, "difficulty");
        Game.waitFor("rider 2's text", () -> text(135).equals(text()));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("menu 0", () -> Game.menu() == 0);
        Game.press(Game.FIRE);
        expect(1, "difficulty");
        Game.press(Game.LEFT);
        expect(0, "difficulty");
        Game.press(Game.FIRE);
        assertTrue(Game.is("difficultyChosen"));
        expect(0, "mapView");
    }

    @Test
    public void lockedLevelsTellWhatIsMissingAndOpenOnesStartTheChosenSubStage() {
        toLevelMap();
        ((byte[]) Game.get("options"))[8] = 1;
        Game.press(Game.RIGHT);
        expect(1, "selectedLevel");
        Game.waitFor("the stages still needed", () -> "1 more stages needed".equals(text()));
        Game.press(Game.FIRE);
        // FIRE on a locked level leaves the map on its level view, mapView 0.
        assertEquals(0, Game.getInt("mapView"));
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor("the sub-stages", () -> Game.getInt("mapView") == 2);
        // the cursor starts on the first sub-stage not done; its medal is the only lit one
        expect(1, "selectedSubLevel");
        // goalTypeName names the type of the sub-stage under the cursor: string 127 for sub-stage
        // 1, string 123 two along for sub-stage 3.
        Game.waitFor("sub-stage 127", () -> text(127).equals(Game.get("goalTypeName")));
        Game.press(Game.RIGHT, 2);
        Game.waitFor("sub-stage 123", () -> text(123).equals(Game.get("goalTypeName")));
        Game.press(Game.RIGHT_SOFT);
        expect(0, "mapView");
        // Sub-stage 3 is goal type 1 with a target of 300000; its goal popup shows string 186.
        startStage(3);
        expect(0, "currentLevel");
        expect(3, "currentSubStage");
        expect(1, "goalType");
        expect(300000, "targetValue");
        Game.waitFor("the goal", Game::popupUp);
        expectText(186);
    }

    @Test
    public void theGoalPopupIsUpAtOnceAndThePreviewPansToTheFlagUntilSkipped() {
        toLevelMap();
        Game.press(Game.FIRE);
        Game.waitFor("the sub-stages", () -> Game.getInt("mapView") == 2);
        Game.press(Game.RIGHT, 2);
        // fire on "Play" and at once again: the second one closes the goal popup
        key(Game.FIRE);
        Game.waitFor("the stage", () -> Game.is("inGame"));
        // Sent while the goal popup is up, it closes it and leaves state 4, the preview, with
        // popupDueTime at -1 and the pan running.
        key(Game.FIRE);
        expect(4, "gameState");
        expectText(185);
        expect(-1, "popupDueTime");
        assertTrue(Game.is("cameraPanning"));
        int startX = Game.getInt("cameraX");
        // The pan stops at each checkpoint marker and then at the flag, so the last stop is
        // checkpointCount + 1; 20 * 1024 is twenty tiles in x units.
        int goal = Game.getInt("checkpointCount") + 1;
        Game.waitFor("the pan over the markers to the flag", () -> Game.getInt("cameraStop") == goal, 20000);
        assertTrue(Game.getInt("cameraX") > startX + 20 * 1024);
        // FIRE cuts the preview short into play, state 5, and the camera goes back to the rider.
        Game.press(Game.FIRE);
        expect(5, "gameState");
        Game.waitFor("the camera on the rider", () -> !Game.is("cameraPanning"));
    }

    @Test
    public void theRiderPushesBrakesJumpsDoesTricksBailsAndRacesTheGhostToTheFlag() {
        toLevelMap();
        startStage(2);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        expect(5, "gameState");
        // Sub-stage 2 has a ghost as rider 0, so the player is rider 1.
        expect(1, "playerIndex");
        waitForAction(RIDE);
        int ghostX = rider(0, "x");
        // right is toward the facing side (push), left away from it (brake)
        key(Game.RIGHT);
        waitForAction(PUSH);
        Game.waitFor("the push", () -> player("velocityX") > 0);
        int speed = player("velocityX");
        assertTrue(speed > 0);
        key(Game.LEFT);
        waitForAction(BRAKE);
        // One brake takes at least 500 off the speed.
        assertTrue(player("velocityX") <= speed - 500);
        // a tap above the rider jumps; down in the air flips; landing after it scores the flip
        Game.tap(Game.getInt("spriteScreenX"), Game.getInt("spriteScreenY") - 50);
        waitForAction(AIR);
        key(Game.DOWN);
        waitForAction(KICKFLIP);
        waitForAction(RIDE);
        Game.waitFor("the flip scored", () -> combo("score") == 100);
        assertTrue(Game.getInt("boostEnergy") > 0);
        // lastTrickTime holds the elapsed time of the combo's last trick and returns to -1 when
        // the combo closes, at least 2000 ms later.
        int comboStart = combo("lastTrickTime");
        Game.waitFor("the combo to close", () -> combo("lastTrickTime") == -1);
        assertTrue(Game.getInt("elapsedTime") - comboStart >= 2000);
        // landing during a grab is a bail: the combo and the meter are lost
        key(Game.UP);
        Game.waitFor("the fall", () -> player("velocityY") > 0);
        // The second UP, in the air, starts the grab, so the landing that follows is the bail.
        key(Game.UP);
        waitForAction(BAIL);
        assertTrue(combo("score") < 100);
        assertEquals(0, combo("trickCount"));
        assertEquals(-1, combo("lastTrickTime"));
        expect(0, "boostEnergy");
        // down on the ground: a manual, which scores while it lasts
        waitForAction(RIDE);
        int score = combo("score");
        key(Game.DOWN);
        waitForAction(MANUAL);
        Game.waitFor("manual points", () -> combo("score") > score);
        // the camera keeps the rider in the middle half; the clock counts up; the ghost rides
        int screenX = player("x") - Game.getInt("cameraX") >> 5;
        assertTrue(screenX >= 44 && screenX <= 132);
        assertTrue(Game.getInt("elapsedTime") > 3000);
        // 4096 is four tiles past where the ghost started.
        assertTrue(rider(0, "x") > ghostX + 4096);
        rideUntilTheStageEnds();
        expect(7, "gameState");
        // State 7 is the result; collectCount 5 and the target time of 14 s in messageText show
        // the stage's outcome.
        expect(5, "collectCount");
        assertTrue(text().startsWith("Target time: 0:14.00\nTime: "));
    }

    @Test
    public void aLessonPagesItsIntroShowsItsHintsAndIsDoneAtTheFlag() {
        toLevelMap();
        startStage(1);
        // Sub-stage 1 is a lesson, goal type 5, opening on its intro pages in state 1.
        expect(5, "goalType");
        expect(1, "gameState");
        Game.waitFor("page 1", Game::popupUp);
        expectText(176);
        // page 2 waits while the camera shows the marker
        Game.press(Game.FIRE);
        expectText(177);
        // Between pages the popup is down while the camera shows the marker; a tap inside the
        // popup then pages like FIRE.
        assertFalse(Game.popupUp());
        Game.waitFor("page 2", Game::popupUp);
        Game.tap(88, 110);
        expectText(178);
        Game.press(Game.FIRE);
        expect(5, "gameState");
        waitForAction(RIDE);
        // the first jump and the first manual bring a hint; the stage waits under it
        Game.press(Game.UP);
        Game.waitFor("the jump hint", Game::popupUp);
        expectText(170);
        // The clock stands still under a hint: elapsedTime is the same after settle.
        int time = Game.getInt("elapsedTime");
        Game.settle();
        assertEquals(time, Game.getInt("elapsedTime"));
        Game.press(Game.FIRE);
        waitForAction(RIDE);
        Game.press(Game.DOWN);
        Game.waitFor("the manual hint", Game::popupUp);
        expectText(171);
        Game.press(Game.FIRE);
        rideUntilTheStageEnds();
        expect(6, "gameState");
        expectText(179);
        // Finishing the lesson, state 6, sets bit 1 of level 1's byte, which gives 2.
        assertEquals(2, ((byte[]) Game.get("options"))[8]);
        Game.press(Game.FIRE);
        Game.waitFor("the level map", () -> !Game.is("inGame") && Game.menu() == 6);
        // the cursor has moved on to the next sub-stage not played
        expect(2, "mapView");
        // The cursor moves on to sub-stage 2, the next one not done.
        expect(2, "selectedSubLevel");
    }
}
