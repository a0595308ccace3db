import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Filled lazily before use and shared by every instance, like all the other static state here.
     */
    private static int[] crcTable;
    private static byte[] plteChunkType = "PLTE".getBytes();
    private static byte[] iendChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    /**
     * Static buffers are shared by every instance and sized for the largest resource they hold;
     * nothing here grows them.
     */
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[21430];
    private static int imageLength;
    private static boolean imageReady;
    private static int paletteSize;
    private static byte[] imageBufferCopy = new byte[21430];
    private static int imageSize;
    private static int[] packedData = new int[1060];
    private static int readPosition = 0;
    private static int writePosition = 0;
    private static int volume = 100;
    private static Object[] resources;
    private static int screenWidth;
    private static int screenHeight;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int paintState;
    private static int paintMarker = -1;
    private static int selectedIndex = -1;
    private static Graphics bufferGraphics = null;
    private static int offsetX;
    private static int offsetY;
    private static int viewX;
    private static int viewY;
    private static int tickCount;
    private static int gameTime;
    private static int frameDelta;
    private static boolean menuChanged;
    private static int menuChangeTick;
    private static int startTick;
    private static int idleTicks;
    private static int frameRate;
    private static int startTime;
    private static byte[] options;
    private static byte[] headerBytes;
    private static short[] gameData;
    private static int[] gameInts;
    private static boolean initialized;
    private static byte savedOption;
    private static boolean overlayLoading;
    private static int loadingDots;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerEvent;
    private static DataInputStream dataStream;
    private static String[] texts = new String[207];
    private static boolean pointerPending = false;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean repaintRequested;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean showLoading;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean clearScreen;
    private static GameMIDlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object sleepLock = new Object();
    private static boolean idle;
    private static boolean startRequested;
    private static boolean splashActive;
    private static boolean scrollViewActive;
    private static boolean splashReady;
    private static boolean tabsEnabled;
    private static int menuDepth;
    private static String statusText;
    private static int[] tabTypes = new int[5];
    private static int[] menuItems = new int[21];
    private static int currentTab;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuMode;
    private static int selectedSlot;
    private static int menuScroll;
    private static int pendingAction;
    private static int highlightedItem;
    private static int listPosition;
    private static int visibleItemCount;
    private static int focusedItem;
    private static int scrollPosition;
    private static int pageCount;
    private static int marginX;
    private static int marginY;
    private static int messageX;
    private static int scrollItemCount;
    private static int listMax;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static boolean messageFlag;
    private static int pageIndex;
    private static Command waitCommand;
    private static short[][] levelData;
    private static int currentActorIndex;
    private static int playerIndex;
    private static String[] labels;
    private static int[] particleType;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleTime;
    private static int[] particleState;
    private static int particleCount;
    private static int pendingResult;
    private static int startDelay;
    private static int freezeTime;
    private static boolean followCamera;
    private static int gameState;
    private static int inputState;
    private static int[] routeData;
    private static int[] routeX;
    private static int[] routeY;
    private static int stateStartTime;
    private static int outroPhase;
    private static int outroValue;
    private static int outroFrom;
    private static int outroBlendStart;
    private static boolean bonusActive;
    private static int splashFrame;
    private static boolean splashShown;
    private static String playerName;
    private static int score;
    private static SceneObject[] sceneObjects;
    private static Actor[] actors;
    private static int[] actorTypeData;
    private static int[] actorTypes;
    private static int actorCommand;
    private static int targetX;
    private static int targetY;
    private static int loadingTick;
    private static int[] checkpoints;
    private static int checkpointIndex;
    private static int pendingTicks;
    private static int elapsedTicks;
    private static int stepTicks;
    private static int readyCount;
    private static short[] sineTable;
    private static boolean gameOver;
    private static int tickRemainder;

    /**
     * Drains the key queue once per frame, on the game thread. Presses go to the menu or game
     * handlers, releases to the tab and pointer handlers. The queue length is reset at the end, so
     * events queued while the loop runs are dropped.
     */
    private static void processKeys() {
        // The pointer flag is latched for exactly one frame, so each touch is acted on once.
        if (pointerPending) {
            pointerPending = false;
            pointerEvent = true;
        } else {
            pointerEvent = false;
        }
        for (int idx = 0; idx < keyQueueLength; idx++) {
            int key = keyQueue[idx];
            if (keyQueuePressed[idx]) {
                // Released keys are processed only when keyDown is still set, so a release without
                // a matching press is ignored.
                keyDown[key] = true;
                if (!inGame) {
                    if (!startRequested) {
                        if (scrollViewActive) {
                            if (keyMatches(key, 524329)) {
                                selectMenuItem(13, 1);
                            }
                            if (keyMatches(key, 131121)) {
                                selectMenuItem(14, 1);
                            }
                            // The cursor stops at 0 and at scrollItemCount - 1 instead of
                            // wrapping.
                            if (keyMatches(key, 262177) && --scrollPosition < 0) {
                                scrollPosition = 0;
                            }
                            if (keyMatches(key, 262181) && ++scrollPosition >= scrollItemCount - 1) {
                                scrollPosition = scrollItemCount - 1;
                            }
                        } else if (splashActive) {
                            if (splashReady && keyMatches(key, 524339)) {
                                splashActive = false;
                                playSound(1);
                                refreshScreen();
                                resetFrameTimer();
                            }
                        } else {
                            switch (menuMode) {
                                case 0:
                                    {
                                        int step = 0;
                                        if (keyMatches(key, 262177)) {
                                            step = -1;
                                        }
                                        if (keyMatches(key, 262181)) {
                                            step = 1;
                                        }
                                        // Move the selection, wrapping around, until an item with a zero flag is reached
                                        while (step != 0) {
                                            menuChanged = true;
                                            menuChangeTick = tickCount;
                                            if ((menuSelection += step) < 0) {
                                                menuSelection = menuItemCount - 1;
                                            }
                                            if (menuSelection >= menuItemCount) {
                                                menuSelection = 0;
                                            }
                                            // Each menu item owns four shorts starting at
                                            // gameData[510]; the third one is the flag tested
                                            // here. For example, item 3 reads gameData[510 + 14].
                                            if (gameData[510 + ((menuItems[menuSelection] << 2) + 2)] == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = menuItems[menuSelection];
                                        // Only the accept keys select an item; any other key
                                        // leaves the moved selection as it is.
                                        if (!keyMatches(key, 524329) && !keyMatches(key, 262203) && !keyMatches(key, 262207)) {
                                            break;
                                        }
                                        int action = 1;
                                        if (!keyMatches(key, 524329)) {
                                            if (keyMatches(key, 262203)) {
                                                action = 2;
                                            } else if (keyMatches(key, 262207)) {
                                                action = 3;
                                            }
                                        }
                                        selectMenuItem(item, action);
                                        break;
                                    }
                                case 1:
                                    {
                                        // With tabs disabled or no current tab, the type falls
                                        // back to 0, which takes the list-cursor branch below.
                                        int tabType = tabsEnabled && currentTab >= 0 ? tabTypes[currentTab] : 0;
                                        boolean handled;
                                        if (tabType == 5) {
                                            if (keyMatches(key, 262181)) {
                                                if (pageIndex < pageCount - 1) {
                                                    changePage(2);
                                                }
                                            } else if (keyMatches(key, 262177)) {
                                                if (pageIndex > 0) {
                                                    changePage(4);
                                                }
                                            } else if (keyMatches(key, 131121)) {
                                                closePage();
                                            } else if (keyMatches(key, 524329)) {
                                                // This check always holds inside the tabType == 5
                                                // branch, so exitApp is never reached from here.
                                                if (tabType == 5) {
                                                    confirmPage();
                                                } else {
                                                    exitApp();
                                                }
                                            }
                                            handled = true;
                                        } else {
                                            handled = false;
                                        }
                                        if (!handled) {
                                            if (keyMatches(key, 262181)) {
                                                // moveListCursor works on pageIndex, so listPosition
                                                // is copied in and out around the call.
                                                pageIndex = listPosition;
                                                moveListCursor(1);
                                                listPosition = pageIndex;
                                            }
                                            if (keyMatches(key, 262177)) {
                                                pageIndex = listPosition;
                                                moveListCursor(3);
                                                listPosition = pageIndex;
                                            }
                                            // The result is clamped to 0..listMax, whatever step
                                            // moveListCursor took.
                                            if (listPosition > listMax) {
                                                listPosition = listMax;
                                            }
                                            if (listPosition < 0) {
                                                listPosition = 0;
                                            }
                                            break;
                                        }
                                        // A paged tab consumes the key here; the back key is not
                                        // handled below for it.
                                        continue;
                                    }
                                case 2:
                                    if (currentTab >= 0) {
                                        handleTabKeyPress(key, tabTypes[currentTab]);
                                    }
                                    if (!keyMatches(key, 262177) && !keyMatches(key, 262181)) {
                                        continue;
                                    }
                                    menuChanged = true;
                                    menuChangeTick = tickCount;
                                    continue;
                                default:
                                    break;
                            }
                            // The back key goes up a level: from tab 0 to item 10 or 5 depending
                            // on whether a game is running, and from any other tab to item 12.
                            if (keyMatches(key, 131121)) {
                                if (currentTab == 0) {
                                    if (gameStarted) {
                                        selectMenuItem(10, 1);
                                    } else {
                                        selectMenuItem(5, 1);
                                    }
                                } else {
                                    selectMenuItem(12, 1);
                                }
                            }
                        }
                    }
                } else {
                    handleGameKey(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!inGame) {
                    if (menuMode == 2 && !keyMatches(key, 131121) && currentTab >= 0) {
                        handleTabKeyRelease(key, tabTypes[currentTab]);
                    }
                    // A pointer release turns into synthetic key presses. A tap in the bottom
                    // strip maps left or right of the centre and onto softkeys. The ±scale(1024)
                    // dead zone in the middle gives neither direction.
                    if (keyMatches(key, 57)) {
                        if (pointerY > screenHeight - 1 - scale(1024) && (!handlePointerMenu() || scrollViewActive)) {
                            if (pointerX < (screenWidth >> 1) - scale(1024)) {
                                instance.keyPressed(62);
                            } else if (pointerX > (screenWidth >> 1) + scale(1024)) {
                                instance.keyPressed(63);
                            }
                            if (pointerInSoftkey(1)) {
                                instance.keyPressed(61);
                            }
                            if (pointerInSoftkey(0)) {
                                instance.keyPressed(60);
                            }
                            if (pointerInSoftkey(2)) {
                                instance.keyPressed(58);
                            }
                            if (pointerInSoftkey(3)) {
                                instance.keyPressed(59);
                            }
                        } else if (pointerInSoftkey(1)) {
                            instance.keyPressed(61);
                        } else if (pointerInSoftkey(0)) {
                            instance.keyPressed(60);
                        } else if (!scrollViewActive && menuMode == 0 && handlePointerMenu()) {
                            // A tap on a menu item sends the key code in gameData[41] minus 10,
                            // and skips the menuMode 4 check below.
                            instance.keyPressed(gameData[41] - 10);
                            continue;
                        }
                        if (menuMode == 4) {
                            instance.keyPressed(gameData[41] - 10);
                        }
                    }
                }
            }
        }
        keyQueueLength = 0;
    }

    // A spec below 65536 is a single key code; otherwise the high 16 bits give a count
    // and the low 16 bits an offset into gameData of the key codes to accept.
    private static boolean keyMatches(int key, int spec) {
        // Single codes are compared directly. For example, 131121 holds count 2 at offset 49, so
        // it accepts gameData[49] or gameData[50].
        if (spec < 65536) {
            if (key == spec) {
                return true;
            }
            return false;
        }
        for (int n = 0; n < spec >> 16; n++) {
            if (gameData[(spec & 0xffff) + n] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks until the platform has run paint. paintPending stops a system-triggered paint from
     * drawing on its own.
     */
    private void repaintNow() {
        paintDone = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Any paint not asked for by repaintNow returns at once and leaves the screen as it is.
        paintMarker = -1;
        if (!paintPending) {
            return;
        }
        paintPending = false;
        graphics = g;
        if (clearScreen) {
            clearArea(0, 0, screenWidth, screenHeight);
        }
        if (showLoading) {
            if (overlayLoading) {
                String text = texts[19];
                // One to three dots cycle on each overlay repaint.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = text + ".";
                }
                loadingDots++;
                int textWidth;
                // The box width comes from the text with all three dots plus a quarter of that, so
                // the box does not change size as the dots cycle.
                int boxWidth = (textWidth = stringWidth(0, texts[19] + "...")) + (textWidth >> 2);
                int height = titleFont.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                graphics.setColor(0);
                // This is a one-pixel black shadow, two pixels lower, under the grey box.
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, text, (screenWidth >> 1) - (stringWidth(0, texts[19] + "...") >> 1), screenHeight >> 1,
                        36);
                overlayLoading = false;
            } else {
                graphics.setColor(16728334);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                paintState = 0;
                graphics.setColor(16777215);
                int centerY = screenHeight >> 1;
                drawText(1024, texts[19], screenWidth >> 1, centerY, 33);
                int textWidth = stringWidth(1024, texts[19]);
                int left = (screenWidth >> 1) - textWidth / 2;
                int offset;
                // The marker moves across the text and back again
                if ((offset = loadingTick % (textWidth / 4 + 1) << 3) > textWidth) {
                    offset = (textWidth << 1) - offset;
                }
                graphics.setColor(0);
                graphics.fillRect(left + offset - 1, centerY + 6 - 1, 8, 8);
                graphics.setColor(16777215);
                graphics.fillRect(left + offset, centerY + 6, 6, 6);
            }
        } else if (!inGame) {
            paintMenu();
        } else {
            paintGame();
        }
        // paintDone is set only after a paint that actually draws. The busy-waits in run and
        // showLoadingScreen depend on it.
        paintDone = true;
    }

    private static void showLoadingScreen() {
        // This does nothing while a previous paint is still in progress.
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        showLoading = true;
        instance.repaintNow();
        // Spins until this paint finishes, so the loading screen is on display before the caller's
        // slow work begins.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        showLoading = false;
        clearScreen = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMIDlet app) {
        super(false);
        midlet = app;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        initialized = false;
        paintDone = true;
        try {
            // Any read failure here is swallowed, which leaves gameData or texts partly filled.
            openResource("i", 0L);
            headerBytes = new byte[19];
            readBytes(0, 19, headerBytes);
            gameData = new short[630];
            for (int n = 0; n < 630; n++) {
                gameData[n] = dataStream.readShort();
            }
            gameInts = new int[175];
            for (int n = 0; n < 175; n++) {
                gameInts[n] = dataStream.readInt();
            }
            loadStrings();
        } catch (Exception ex) {}
        gameStarted = false;
        inGame = false;
        showLoading = false;
        needsRepaint = false;
        clearScreen = true;
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            tickCount = 0;
            startTick = 0;
            idleTicks = 0;
            freeResources();
            // A missing or wrong-length options record is replaced with defaults.
            if ((options = loadRecord("ropt")) == null || options.length != 20) {
                options = new byte[20];
                for (int n = 0; n < 20; n++) {
                    options[n] = 0;
                }
                options[0] = 1;
                options[1] = 1;
                options[2] = 0;
            }
            // Option 2 is stashed in savedOption and cleared; options 0 and 2 always start at 0.
            options[0] = 0;
            savedOption = options[2];
            options[2] = 0;
            loadGraphics(0);
            splashActive = true;
            pendingAction = -1;
            splashReady = false;
            tabsEnabled = false;
            selectedSlot = -1;
            highlightedItem = -1;
            focusedItem = -1;
            scrollViewActive = false;
            playerIndex = 0;
            score = 0;
            bonusActive = false;
            int first = 1;
            int count = 10;
            // Build a 512-entry sine table scaled to 1024 by recurrence
            short[] table = new short[512];
            long prev = 1073741824L;
            long cur = 1073660973L;
            table[128] = 1024;
            table[129] = 1023;
            for (int n = 2; n < 128; n++) {
                long next = (cur * 2147321946L >> 30) - prev;
                table[n + 128 & 0x1ff] = (short) (int) (next >> 20);
                prev = cur;
                cur = next;
            }
            // This mirrors the first half-period around index 128. The next loop negates it to
            // fill the second half.
            for (int n = 127; n >= 0; n--) {
                table[384 - n & 0x1ff] = (short) -table[n + 128 & 0x1ff];
            }
            for (int n = 255; n > 0; n--) {
                table[n + 384 & 0x1ff] = (short) -table[n + 128 & 0x1ff];
            }
            sineTable = table;
            freezeTime = -1;
            routeX = null;
            routeY = null;
            routeData = null;
            sceneObjects = null;
            resetWorld();
            pendingResult = -1;
            if (particleType == null) {
                particleCount = 0;
                particleType = new int[40];
                particleX = new int[40];
                particleY = new int[40];
                particleTime = new int[40];
                particleState = new int[40];
                resetParticles();
            }
            initAudio(0);
            initialized = true;
            playMusic(0);
        }
        gameStarted = false;
        inGame = false;
        showLoading = false;
        needsRepaint = false;
        clearScreen = true;
        overlayLoading = false;
        paused = false;
        refreshScreen();
        resetFrameTimer();
        while (gameThread != null) {
            idle = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            pollInput();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                boolean stillRunning;
                if (gameOver) {
                    stillRunning = false;
                } else {
                    // 900/1024 ticks are accumulated per unit of frameDelta, and the fractional
                    // remainder carries over to later frames. A step is capped at 150 ticks so a
                    // long stall does not cause a burst of catch-up updates.
                    stepTicks = (tickRemainder += frameDelta * 900) >> 10;
                    tickRemainder -= stepTicks << 10;
                    if (stepTicks > 150) {
                        stepTicks = 150;
                    }
                    if (gameState == 5) {
                        // After freezeTime, the world runs on the raw step. Before it, ticks are
                        // banked and consumed in 30-tick slices below.
                        if (freezeTime != -1 && gameTime >= freezeTime) {
                            advanceWorld(stepTicks << 10, false);
                            if (followCamera) {
                                updateCamera(stepTicks << 10);
                            }
                        } else {
                            pendingTicks += stepTicks;
                        }
                        // Every actor replays the same banked ticks and command. Only the last
                        // pass, the player's, leaves pendingTicks at its final value.
                        int savedTicks = pendingTicks;
                        int savedCommand = actorCommand;
                        // Run every actor, then the player, in fixed steps of 30 ticks
                        for (int actor = 0; actor <= playerIndex; actor++) {
                            pendingTicks = savedTicks;
                            actorCommand = savedCommand;
                            currentActorIndex = actor;
                            // A non-player actor waits until the start delay has passed, unless
                            // input or a ready count allows it earlier.
                            while (pendingTicks >= 30 && (actor >= playerIndex || inputState != 0 || readyCount > 1 || elapsedTicks >= startDelay)) {
                                if (actor != playerIndex) {
                                    // A command of -1 means the actor has run out of commands. It
                                    // is switched to state 5 and respawned from its 14-int type
                                    // record.
                                    if ((actorCommand = nextActorCommand(actor)) == -1 && actorTypes[currentActorIndex] != 5) {
                                        setActorState(5);
                                        spawnActor(actors[currentActorIndex], actorTypeData[actorTypes[currentActorIndex] * 14 + 2],
                                                actorTypeData[actorTypes[currentActorIndex] * 14 + 3],
                                                actorTypeData[actorTypes[currentActorIndex] * 14 + 4],
                                                actorTypeData[actorTypes[currentActorIndex] * 14 + 5],
                                                actorTypeParam(actorTypes[currentActorIndex]));
                                    }
                                } else {
                                    applyActorCommand((byte) actorCommand);
                                    elapsedTicks += 30;
                                }
                                updateActors(30);
                                if (actor == playerIndex && checkGameOver()) {
                                    pendingTicks = 0;
                                    break;
                                }
                                // 30720 is 30 ticks shifted by 10, the same fixed-point scale as
                                // stepTicks << 10.
                                updateCamera(30720);
                                if (actor == playerIndex) {
                                    updatePlayer();
                                }
                                updateParticles(30);
                                actorCommand = 0;
                                if (actor == playerIndex && gameState <= 5) {
                                    followActor(actors[playerIndex]);
                                    advanceWorld(30720, true);
                                }
                                pendingTicks -= 30;
                            }
                        }
                    } else if (gameState == 11) {
                        elapsedTicks += stepTicks;
                        int elapsed = gameTime - stateStartTime;
                        int target = checkpoints[(checkpointIndex << 2) + 2];
                        // The value blends toward the checkpoint target over 512 ms, then holds at
                        // the target.
                        if (gameTime - outroBlendStart < 512) {
                            outroValue = interpolate(outroFrom, target, gameTime - outroBlendStart >> 1);
                        } else {
                            outroValue = target;
                        }
                        // Each phase falls through to the next once its time is reached
                        switch (outroPhase) {
                            case 0:
                                if (elapsed < 2000) {
                                    break;
                                }
                                outroPhase = 1;
                            case 1:
                                if (elapsed < 4000) {
                                    break;
                                }
                                outroPhase = 2;
                            case 2:
                                if (elapsed < 6000) {
                                    for (int n = 0; n < 40; n++) {
                                        if (particleType[n] == 2 && particleState[n] == 0
                                                && elapsed - 4000 > (hash(n * n * 8837 + 927) & 0x3ff)) {
                                            particleState[n] = 1;
                                            particleTime[n] = 0;
                                        }
                                    }
                                    updateParticles(stepTicks);
                                    break;
                                }
                                outroPhase = 3;
                                for (int n = 0; n < 4; n++) {
                                    spawnParticle();
                                }
                            case 3:
                                if (elapsed < 9000) {
                                    updateParticles(stepTicks);
                                    setEffectOrigin(53248 - (screenWidth >> 1 << 10) / 32,
                                            lerp(8192 - (screenHeight << 10) / 32, -((screenHeight << 10) / 32), elapsed - 6000, 3000));
                                    break;
                                }
                                outroPhase = 4;
                                setEffectOrigin(53248 - (screenWidth >> 1 << 10) / 32, -((screenHeight << 10) / 32));
                            default:
                                elapsed -= 9000;
                                // After 9 s, another 4 to 7 particles burst every 5 s.
                                if (elapsed / 5000 > outroPhase - 4) {
                                    outroPhase++;
                                    int burst = 4 + nextRandom() % 4;
                                    for (int n = 0; n < burst; n++) {
                                        spawnParticle();
                                    }
                                }
                                updateParticles(stepTicks);
                        }
                        updateCamera(stepTicks << 10);
                    } else if (gameState < 5 || gameState > 5) {
                        advanceWorld(stepTicks << 10, false);
                        if (followCamera) {
                            updateCamera(stepTicks << 10);
                        }
                    }
                    needsRepaint = true;
                    stillRunning = true;
                }
                if (!stillRunning) {
                    if (gameThread == null) {
                        return;
                    }
                    playSound(pendingResult);
                    pendingResult = -1;
                    loadGraphics(2);
                    targetX = -1;
                    targetY = -1;
                    // Only the level's second data slot is dropped when returning to the menus.
                    levelData[1] = null;
                    freeResources();
                    gameStarted = false;
                    inGame = false;
                    clearScreen = true;
                    needsRepaint = false;
                    refreshScreen();
                    resetFrameTimer();
                }
            } else {
                boolean stayInMenu;
                if (splashActive) {
                    if (!scrollViewActive) {
                        if (!splashReady) {
                            playMusic(2);
                            splashFrame = -1;
                            startEffect(4, 128, 1);
                            loadGraphics(1);
                            splashShown = false;
                            splashReady = true;
                        }
                        updateSplash();
                    }
                    needsRepaint = true;
                    stayInMenu = true;
                } else if (startRequested) {
                    stayInMenu = false;
                } else {
                    if (pointerEvent) {
                        handlePointerMenu();
                    }
                    updateMenuInput();
                    // This keeps menuSelection inside the window of visibleItemCount rows that
                    // starts at menuScroll.
                    while (menuScroll > menuSelection) {
                        menuScroll--;
                    }
                    while (menuScroll + visibleItemCount <= menuSelection) {
                        menuScroll++;
                    }
                    updateMenu();
                    needsRepaint = true;
                    stayInMenu = true;
                }
                if (!stayInMenu) {
                    if (gameThread == null) {
                        return;
                    }
                    needsRepaint = false;
                    clearScreen = true;
                    inGame = true;
                    if (!gameStarted) {
                        statusText = null;
                        freeResources();
                        gameStarted = true;
                        startGame();
                    } else if (messageText != null) {
                        showMessage(messageX, messageY, messageText, messageWidth, messageHeight, false, messageFlag);
                    }
                    resetFrameTimer();
                }
            }
            if (gameThread == null) {
                return;
            }
            if (needsRepaint) {
                instance.repaintNow();
                // The loop repeats if a repaint is requested during the wait, so the latest state
                // is always drawn before the next tick.
                do {
                    repaintRequested = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintDone || repaintRequested);
                needsRepaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {}
            }
            // Sleep while idle in the menus until woken
            if (!inGame & idle & lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (sleepLock) {
                    try {
                        sleepLock.wait(10000L);
                    } catch (Exception ex) {
                        lastWakeTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing gameThread is the stop signal; run checks it at each blocking point and
        // returns.
        gameThread = null;
        stopAllSounds();
        closeResources();
    }

    private static void exitApp() {
        midlet.destroyApp(false);
    }

    private static void leaveGame() {
        int flag = 1;
        stopAllSounds();
        inGame = false;
        clearScreen = true;
        refreshScreen();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == waitCommand) {
            // This wakes any thread waiting on waitCommand. Other commands are ignored.
            synchronized (waitCommand) {
                waitCommand.notifyAll();
            }
            return;
        }
    }
}
