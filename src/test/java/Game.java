import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator the way its Headless runner does, drives it with the
 * emulator's own key and pointer events and reads GameScreen's state. The emulator loads the
 * game through its own class loader, so the state is read by reflection.
 */
final class Game {
    /**
     * Key codes as the emulator sends them: the arrows, select and the left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Headless.main runs once per JVM; later launches start the MIDlet again inside the running
     * emulator.
     */
    private static boolean running;
    private static Object midlet;
    private static Class<?> screen;

    private Game() {
    }

    /** Starts the MIDlet with no record stores, as on a phone the game has not run on. */
    static void start(String... options) {
        // The emulator's store manager outlives each MIDlet, so stores left by an earlier test are
        // deleted here.
        if (running) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        launch(options);
    }

    /** Starts the MIDlet again after stop(), with the record stores it left. */
    static void restart() {
        launch();
    }

    private static void launch(String... options) {
        // Kept to tell the new MIDlet instance from the one that ran before.
        Object previous = midlet;
        if (!running) {
            // The MIDlet class name goes after all emulator options.
            String[] args = java.util.Arrays.copyOf(options, options.length + 1);
            args[options.length] = "GameMidlet";
            Headless.main(args);
            running = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The MIDlet starts on another thread, so wait until a new GameMidlet instance is current.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        try {
            // Loaded through the MIDlet's class loader: GameScreen from the test class path would
            // be another class with its own statics.
            screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Ready when the thread exists, initialization is done and either the sound question or a
        // menu is up; reads that throw before then are retried by waitFor.
        waitFor("the game thread to start", () -> get("gameThread") != null && is("initialized")
                && (is("confirmShown") || is("menuInitialized")));
    }

    /** Ends the MIDlet as the platform does, if it still runs. */
    static void stop() throws Exception {
        // A null thread means the MIDlet has already ended, as after the exit test.
        if (get("gameThread") == null) {
            return;
        }
        // destroyApp goes through the emulator as the platform would call it; the game clears
        // gameThread once its loop ends.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitFor("the game thread to end", () -> get("gameThread") == null);
    }

    /** Starts the game, answers the sound question with No and skips the intro. */
    static void startToMainMenu() {
        start();
        toMainMenu();
    }

    /** Answers the sound question with No and skips the intro. */
    static void toMainMenu() {
        // The right soft key answers No to the sound question.
        press(RIGHT_SOFT);
        waitFor("the intro", () -> is("splashReady"));
        press(FIRE);
        // Menu 0 is the main menu.
        waitFor("the main menu", () -> !is("splashActive") && menu() == 0);
    }

    /** Whether a popup is up: one is set and its time has come. */
    static boolean popupUp() {
        int due = getInt("popupDueTime");
        // A due time of -1 means no popup; otherwise it shows once playTime reaches it.
        return due != -1 && getInt("playTime") >= due;
    }

    /** A time as the results show it, m:ss.hh. */
    static String clock(int ms) {
        // 83456 ms gives 1:23.45; hundredths are cut off, not rounded.
        return String.format("%d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms / 10 % 100);
    }

    static Class<?> screenClass() {
        return screen;
    }

    /**
     * GameScreen keeps its state in static fields, hence the null target.
     */
    static Object get(String name) {
        try {
            Field field = screenClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static int at(String name, int index) {
        // Reads an int element from any numeric array field.
        return ((Number) Array.get(get(name), index)).intValue();
    }

    static Object member(String array, int index, String name) {
        try {
            Object element = Array.get(get(array), index);
            Field field = element.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(element);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setMember(String array, int index, String name, Object value) {
        try {
            Object element = Array.get(get(array), index);
            Field field = element.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(element, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = screenClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a GameScreen method by name on the test's thread. */
    static Object call(String name, Object... args) {
        for (Method method : screenClass().getDeclaredMethods()) {
            // Only name and argument count are matched, so overloads with the same count are not
            // told apart.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    // a method handle: core reflection would make an accessor class after some
                    // calls, which the emulator's class loader does not let in
                    return MethodHandles.lookup().unreflect(method).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The menu on top of the menu stack. */
    static int menu() {
        // menuStack holds a menu per depth; menuDepth indexes the top one.
        return at("menuStack", getInt("menuDepth"));
    }

    /** The item under the menu cursor. */
    static int selectedItem() {
        // Rows and item ids differ: visibleItems maps a row of the shown list to its item id.
        return at("visibleItems", getInt("selectedIndex"));
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key press and release, then time for the game thread to act on it. */
    static void press(int key) {
        // The game takes keys from its own queue, so the release can follow at once; settle waits
        // for the queue.
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    /** Writes a field that the game thread writes too, in play, until the game reacts. */
    static void setUntil(Runnable write, Condition until) {
        waitFor("the game to react", () -> {
            // Written only in play, state 5, and again on every poll, as the game thread may
            // overwrite the value before it acts on it.
            if (getInt("gameState") == 5) {
                write.run();
            }
            return until.holds();
        });
    }

    static void press(int key, int times) {
        for (int n = 0; n < times; n++) {
            press(key);
        }
    }

    static void tap(int x, int y) {
        // Settling between press and release makes the game see them in separate frames.
        display().pointerPressed(x, y);
        settle();
        display().pointerReleased(x, y);
        settle();
    }

    static void drag(int x, int y, int toX, int toY) {
        display().pointerPressed(x, y);
        settle();
        // A midpoint step makes a drag over several frames rather than one jump.
        display().pointerDragged((x + toX) / 2, (y + toY) / 2);
        settle();
        display().pointerDragged(toX, toY);
        settle();
        display().pointerReleased(toX, toY);
        settle();
    }

    /** Waits until the game loop has taken the queued keys and run a few more frames. */
    static void settle() {
        // A 3 s cap for the whole settle: a stalled game slows the test but does not hang it.
        long end = System.currentTimeMillis() + 3000;
        sleep(30);
        while (getInt("keyQueueLength") > 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // Three changes of currentTime: three frames run after the queue is empty.
        for (int frames = 0; frames < 3 && System.currentTimeMillis() < end; frames++) {
            int time = getInt("currentTime");
            while (getInt("currentTime") == time && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // 20 s is enough for the intro and the game's own waits.
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // The condition is tried before the deadline is checked, so the last poll still
                // counts.
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the state is not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }
}
