import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] rgbData;
    private static int pngReadPos;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] decodeBuffer = new byte[4096];
    private static byte[] resourceBufferA = new byte[21430];
    private static int bufferOffset;
    private static boolean decodeFlag;
    private static int bufferLength;
    private static byte[] resourceBufferB = new byte[21430];
    private static int bufferPos;
    private static int[] workTable = new int[1060];
    private static int loadIndex = 0;
    private static int loadCount = 0;
    private static Player player;
    private static boolean playerActive = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font FONT_LARGE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font FONT_CAPITALS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int pressedSoftKey;
    private static int keyPressedCode = -1;
    private static int keyReleasedCode = -1;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragLastX;
    private static int dragLastY;
    private static int tickCount;
    private static int frameCount;
    private static int lastTime;
    private static int keyStates;
    private static byte[] settings;
    private static short[] menuData;
    private static byte savedVolume;
    private static boolean exiting;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerPressed;
    private static String[] texts = new String[207];
    private static boolean dragging;
    private static int dragDeltaY;
    private static boolean[] featureFlags = new boolean[132];
    private static int loadStep = 0;
    private static Graphics graphics;
    private static boolean gameStarted;
    private static GameMidlet midlet;
    private static boolean menuDirty;
    private static boolean resumeRequested;
    private static boolean confirmShown;
    private static boolean initialized;
    private static int confirmItem;
    private static String confirmText;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[21];
    private static int menuDepth;
    private static int selectedIndex;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int scrollTop;
    private static int pendingMenu;
    private static int returnMenu;
    private static int textScroll;
    private static int visibleRows;
    private static int cursorY;
    private static int confirmScroll;
    private static int textScrollStart;
    private static int titleX;
    private static int titleY;
    private static int titleWidth;
    private static int titleHeight;
    private static int menuTimer;
    private static int maxTextScroll;
    private static int selectedActor;
    private static int selectedRecord;
    private static String[] extraTexts;
    private static int gameState;
    private static int subState;
    private static int[] actorRecords;
    private static boolean gameOverFlag;
    private static boolean restartFlag;
    private static boolean allLevelsDone;
    private static short[] spriteFrames;
    private static Sprite[] sprites;
    private static int levelPage;
    private static short[] levelIndex;
    private static short[] levelData;
    private static boolean scoresLoaded;
    private static int[] iconLayout;
    private static String[] slotNames;
    private static boolean inputConfirmed;
    private static boolean inputActive;
    private static int iconScroll;
    private static int inputPadding;
    private static int inputWidth;
    private static int inputHeight;
    private static int inputButtonWidth;
    private static int inputCursor;
    private static int entryMode;
    private static int inputSelection;
    private static int[] slotOrder;
    private static boolean slotsChanged;
    private static int[] levelTable;
    private static Actor[] actors;
    private static int nextState;

    private static void openMainMenu() {
        // A resume request reloads resource set 1 and goes straight to item 7 with music flagged
        // off, bypassing the menu stack entirely.
        if (resumeRequested) {
            loadResources(1);
            prepareScreen(1);
            loadImages(1);
            settings[0] = 0;
            confirmIfNeeded(7);
            return;
        }
        menuDirty = false;
        menuDepth = -1;
        // Once a game has started, the menu reopens on the remembered return menu if one was set,
        // otherwise on menu 2; returnMenu is consumed so it applies only once.
        if (gameStarted) {
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(2);
            }
            updateMusic();
            return;
        }
        loadResources(2);
        prepareScreen(2);
        if (!initialized) {
            try {
                String url;
                // With no more-games URL property, or an empty one, item 15 is marked hidden
                // (state 2) so buildMenu skips it; any failure reading the property is treated the
                // same way.
                if ((url = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("")) {
                    menuData[572] = 2;
                }
            } catch (Exception ex) {
                menuData[572] = 2;
            }
            // Insert item 15 into the main menu in front of the entry that follows item 3
            int position = findMenuItem(0, 3);
            short mainMenu = menuData[493];
            short followingItem = menuData[418 + (mainMenu + 4 + position)];
            int insertAt = findMenuItem(0, followingItem);
            short menuBase = menuData[0 + 493];
            // Shift the tail of the main menu's item list up by one slot, walking from the end so
            // no entry is overwritten before it is copied; the last entry is dropped, since the
            // item count is not raised.
            for (int k = menuData[418 + (menuBase + 2)] - 1; k > insertAt; k--) {
                menuData[418 + (menuBase + k + 3)] = menuData[418 + (menuBase + k + 2)];
            }
            // Item 15 takes the freed slot; if item 3 is not in the main menu, position is -1 and
            // the lookup reads the menu header instead of an item.
            menuData[418 + (menuBase + insertAt + 3)] = (short) 15;
            // This check repeats the outer one, so the one-time setup below runs only on the first
            // entry into the main menu.
            if (!initialized) {
                openResource(0, 26437);
                readTextBlock();
                if (spriteFrames == null) {
                    spriteFrames = readShorts(1, 9464, 1210, (short[]) null);
                    sprites = new Sprite[10];
                    for (int k = 0; k < 10; k++) {
                        sprites[k] = new Sprite();
                        sprites[k].speed = 1;
                        sprites[k].posX = 0;
                        sprites[k].posY = 0;
                        sprites[k].frame = 0;
                        sprites[k].direction = 1;
                        sprites[k].target = -1;
                        sprites[k].timer = 0;
                        sprites[k].active = false;
                        sprites[k].offsetX = 0;
                        sprites[k].offsetY = 0;
                        sprites[k].flipped = false;
                        sprites[k].finished = false;
                        sprites[k].delay = 0;
                    }
                }
                loadImages(2);
                levelTable = readInts(2, 16906, 1344, (int[]) null);
                initLevelData();
                updateMusic();
                changeScreen(6, 0, 0);
                entryMode = 0;
                slotsChanged = false;
                restartFlag = false;
                gameOverFlag = false;
                // The flag stays true only if all 12 levels are completed; it then swaps the
                // hidden state of items 28 and 29 so exactly one of them shows.
                allLevelsDone = true;
                for (int k = 0; k < 12; k++) {
                    if (!isLevelCompleted(k)) {
                        allLevelsDone = false;
                        break;
                    }
                }
                menuData[624] = (short) (allLevelsDone ? 0 : 2);
                menuData[628] = (short) (allLevelsDone ? 2 : 0);
                slotOrder = new int[8];
                for (int k = 0; k < 8; k++) {
                    slotOrder[k] = k;
                }
                slotNames = new String[8];
                for (int k = 0; k < 8; k++) {
                    slotNames[k] = extraTexts[k + 1];
                }
                iconLayout = new int[24];
                for (int k = 0; k < 12; k++) {
                    iconLayout[k << 1] = k << 7;
                    // Icons are spaced 128 apart horizontally; the vertical offset alternates
                    // between 0 and 64 every three icons plus a jitter in 0..20, for example k = 3
                    // gives 64 + jitter.
                    iconLayout[(k << 1) + 1] = (k / 3 % 2 << 6) + (randomValue(k * 431) >> 1) % 21;
                }
                iconScroll = 0;
                loadScores(true);
                initialized = true;
            }
        }
        // The main menu is always the bottom of the stack; a pending menu is pushed on top of it
        // and consumed, so Back returns to the main menu.
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean handlePointerOnMenu() {
        int x = pointerX;
        int y = pointerY;
        // Only touches inside the list area count: below the title band ((screenHeight >> 4) + 4 +
        // title line) and above the soft key line.
        if (x >= 0 && x < screenWidth && y >= (screenHeight >> 4) + 4 + lineHeight(1)
                && y < screenHeight - 1 - lineHeight(0)) {
            int rowHeight = lineHeight(1024);
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < screenHeight - 1 - lineHeight(0)
                    - ((screenHeight >> 4) + 4 + lineHeight(1))) {
                // A list shorter than the area is drawn vertically centred, so the pointer is
                // shifted by the same amount before mapping it to a row; updateCursorY applies the
                // matching offset.
                y -= (screenHeight - 1 - lineHeight(0) - ((screenHeight >> 4) + 4 + lineHeight(1)) >> 1)
                        - (listHeight >> 1);
            }
            int row;
            if ((row = (y - ((screenHeight >> 4) + 4 + lineHeight(1))) / rowHeight + scrollTop) >= scrollTop
                    && row < visibleRows + scrollTop && row < itemCount
                    && y - ((screenHeight >> 4) + 4 + lineHeight(1)) > 0
                    && menuData[510 + ((visibleItems[row] << 2) + 2)] == 0) {
                selectedIndex = row;
                if (menuData[510 + (visibleItems[row] << 2)] == 5 && visibleItems[row] == 6) {
                    // Volume slider: map the pointer position onto the volume value
                    if (featureFlags[57]) {
                        int labelWidth;
                        int totalWidth = (labelWidth = stringWidth(1024,
                                new StringBuffer().append(texts[menuData[510 + ((visibleItems[row] << 2) + 3)]])
                                .append(" : ").toString())) + (screenWidth >> 2);
                        int barX = (screenWidth >> 1) - (totalWidth >> 1) + labelWidth;
                        byte oldVolume;
                        int volume = oldVolume = settings[2];
                        // A touch on the label sets volume 0; a touch on the bar, which is a
                        // quarter of the screen wide, maps to steps of 8 from 8 to 64. For
                        // example, on a 240-wide screen the bar is 60 px, and a touch 30 px in
                        // gives (240 / 60 + 1) << 3 = 40.
                        if (pointerX >= barX - labelWidth && pointerX < barX) {
                            volume = 0;
                        } else if (pointerX >= barX && pointerX < barX + (screenWidth >> 2)) {
                            volume = ((pointerX - barX << 3) / (screenWidth >> 2) + 1) << 3;
                        }
                        if (volume != oldVolume) {
                            settings[2] = (byte) volume;
                            adjustSetting(0, 0);
                        }
                    }
                    // The slider consumes the touch itself, so false stops the caller from also
                    // activating the item.
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static void updateTextDrag() {
        if (!dragging) {
            textScrollStart = textScroll;
            return;
        }
        if (menuType == 1) {
            // The drag distance is converted to whole text rows and applied relative to the scroll
            // at drag start, clamped to 0..maxTextScroll; the start is clamped as well so a
            // reversed drag responds at once.
            int rows = dragDeltaY / lineHeight(1024);
            if ((textScroll = textScrollStart + rows) < 0) {
                textScroll = 0;
                textScrollStart = 0;
            }
            if (textScroll > maxTextScroll) {
                textScroll = maxTextScroll;
                textScrollStart = maxTextScroll;
            }
        }
    }

    // Returns true when the item may run now; items that need confirmation open a prompt first
    private static boolean confirmIfNeeded(int item) {
        short param = menuData[510 + ((item << 2) + 1)];
        // Only items whose parameter is 1 ask first, and only while no prompt is open; once item
        // 13 (yes) replays confirmItem with confirmShown still true, the item runs instead of
        // prompting again.
        if (!confirmShown && param == 1) {
            confirmShown = true;
            confirmItem = item;
            // Token 1 in prompt text 4 is replaced with the item's own label.
            confirmText = replaceToken(texts[4], texts[menuData[510 + ((item << 2) + 3)]], 1);
            wrapText(1024, confirmText, screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - lineHeight(0) - ((screenHeight >> 4) + 4 + lineHeight(1)), false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateMenuItem(int item, int action) {
        short kind = menuData[510 + (item << 2)];
        short param = menuData[510 + ((item << 2) + 1)];
        if (action == 1 && item == 15) {
            openMoreGames();
        }
        if (kind == 1 && action == 1) {
            pushMenu(param);
        }
        if (kind == 4 && action == 1) {
            // Toggles flip settings[param] between 0 and 1; param 0 restarts or stops music, and
            // param 1 vibrates briefly as feedback when it is turned on.
            settings[param] = (byte) (1 - settings[param]);
            saveSettings();
            if (param == 0) {
                updateMusic();
            }
            if (param == 1 && settings[1] != 0) {
                vibrate(300);
            }
        }
        if (kind == 5) {
            // For sliders, action 1 adds 100, action 2 adds 1 and action 3 subtracts 1;
            // adjustSetting is left to clamp the result.
            if (action == 1) {
                adjustSetting(param, 100);
            }
            if (action == 2) {
                adjustSetting(param, 1);
            }
            if (action == 3) {
                adjustSetting(param, -1);
            }
            if (param == 0 && settings[param] == 0) {
                updateMusic();
            }
            saveSettings();
        }
        if (kind == 2 && action == 1) {
            if (confirmIfNeeded(item)) {
                if (item == 10) {
                    menuDirty = true;
                }
                if (item == 5) {
                    exitGame();
                }
                if (item == 12) {
                    popMenu();
                }
                if (item == 13) {
                    // Yes replays the stored item before the prompt is cleared, which relies on
                    // confirmShown still being true so the replayed item is not prompted a second
                    // time.
                    if (confirmItem != -1) {
                        activateMenuItem(confirmItem, 1);
                    }
                    confirmShown = false;
                }
                if (item == 14) {
                    confirmShown = false;
                }
                if (item == 9) {
                    openExitScreen();
                }
                if (item == 7) {
                    settings[2] = savedVolume;
                    if (settings[2] == 0) {
                        // When the saved volume is 0, the volume falls back to 32 so turning sound
                        // on is never silent.
                        settings[2] = 32;
                    }
                    settings[0] = 1;
                    setVolume(settings[2]);
                    playMenuMusic();
                }
            }
        }
        if (kind == 3 && action == 1) {
            if (confirmIfNeeded(item)) {
                if (item == 1) {
                    menuDirty = true;
                }
                if (item == 11 || entryMode == 0 && item == 18) {
                    if (gameState == 11) {
                        updateMusic();
                    }
                    menuDirty = true;
                    resumeGame();
                }
                if (item == 18 && entryMode > 0) {
                    // In an entry mode, item 18 deactivates the selected actor and clears field 5
                    // of its six-int record.
                    actors[selectedActor].state = 0;
                    actorRecords[6 * selectedRecord + 5] = 0;
                    setGameState(10);
                    menuDirty = true;
                }
                if (item == 28) {
                    restartFlag = true;
                    nextState = 11;
                    subState = 3;
                    menuDirty = true;
                }
                if (item == 21) {
                    restartLevel();
                    menuDirty = true;
                }
                if (item == 26) {
                    exiting = true;
                    stopGame();
                    saveProgress();
                    saveSlotData();
                }
                if (item == 9) {
                    // Reset all progress and reload the texts
                    exiting = true;
                    stopGame();
                    extraTexts = null;
                    extraTexts = null;
                    loadTextFile("str");
                    readTextBlock();
                    // Progress lives in settings[8..19], one byte per level; it must be cleared
                    // before saveProgress so the cleared values are what gets written.
                    for (int k = 0; k < 12; k++) {
                        settings[k + 8] = 0;
                    }
                    saveProgress();
                    saveSlotData();
                    // After a reset, not all levels are complete, so item 28 is hidden again and
                    // item 29 is shown.
                    menuData[624] = 2;
                    menuData[628] = 0;
                    allLevelsDone = false;
                    saveSettings();
                }
                if (item == 10) {
                    startGame(false);
                    menuDirty = true;
                }
            }
        }
    }

    // Menu table: menuData[493 + menu] points into the block at 418 holding
    // {type, title, item count, items...}; each item has four shorts at 510 + item * 4:
    // {kind, parameter, state (0 enabled, 2 hidden), text index}
    private static void buildMenu() {
        int menu = menuStack[menuDepth];
        short menuOffset = menuData[menu + 493];
        // The top bit of the type word is a flag and is masked off.
        menuType = (short) (menuData[418 + menuOffset] & ~0x8000);
        menuTitle = menuData[418 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        int rowHeight = lineHeight(1024);
        visibleRows = (screenHeight - 1 - lineHeight(0) - ((screenHeight >> 4) + 4 + lineHeight(1))) / rowHeight;
        // scrollTop has just been set to 0, so only the second loop can move it: it scrolls
        // forward until the restored selection fits in visibleRows rows.
        while (scrollTop > selectedIndex) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            scrollTop++;
        }
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int k = 3; k < menuData[418 + (menuOffset + 2)] + 3; k++) {
                short item;
                if ((item = menuData[418 + (menuOffset + k)]) != -1 && menuData[510 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && menuData[510 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // When the remembered selection now points at a disabled item, the selection moves to
            // the first enabled one; if none exists, it is left as it was.
            if (menuData[510 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedIndex = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short textType = menuData[418 + (menuOffset + 2)];
            short textId = menuData[418 + (menuOffset + 3)];
            switch (textType) {
                case 1:
                    text = texts[textId];
                    if (menu == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[143]).toString();
                    }
                    break;
                default:
                    break;
            }
            wrapText(1024, text, screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - lineHeight(0) - ((screenHeight >> 4) + 4 + lineHeight(1)), false);
            textScroll = 0;
            // A text page counts as one item so navigation code sees a non-empty menu.
            itemCount++;
        } else if (menuType == 2) {
            if (menu == 12) {
                // Level tables are read on first use and kept for later visits.
                if (levelIndex == null) {
                    levelIndex = readShorts(0, 0, 120, (short[]) null);
                    levelData = readShorts(0, 120, 3704, (short[]) null);
                }
                levelPage = 0;
                initLevelSelect();
            }
            if (menu == 7) {
                inputCursor = 0;
                // A name entry opened without a mode defaults to mode 2; the field is sized to fit
                // eight of the widest characters, whether upper or lower case, plus a 57 px
                // button.
                if (entryMode == 0) {
                    entryMode = 2;
                }
                inputSelection = -1;
                inputConfirmed = false;
                inputPadding = 4;
                int upperWidth = stringWidth(0, "WWWWWWWW");
                int lowerWidth = stringWidth(0, "wwwwwwww");
                inputWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
                inputHeight = lineHeight(0) + inputPadding;
                inputButtonWidth = 57;
                inputWidth += inputButtonWidth;
                inputActive = true;
            } else if (menu == 6) {
                entryMode = 0;
                inputActive = true;
                if (!scoresLoaded) {
                    loadScores(false);
                }
            }
            if (menu >= 13 && menu <= 15) {
                prepareInfoPage(menu);
            }
        }
        onMenuBuilt(menu);
        updateCursorY();
    }

    private static void pushMenu(int menu) {
        // selectionStack[i] holds the selection of menuStack[i], so popMenu can restore it; depth
        // is limited to 5 by the arrays.
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selectedIndex;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedIndex = 0;
        buildMenu();
    }

    private static void popMenu() {
        // Must not run at depth 0, or selectionStack would be read at index -1.
        menuDepth--;
        selectedIndex = selectionStack[menuDepth];
        buildMenu();
    }

    private static int findMenuItem(int menu, int item) {
        short menuOffset = menuData[menu + 493];
        for (int k = 0; k < menuData[418 + (menuOffset + 2)]; k++) {
            if (menuData[418 + (menuOffset + 3 + k)] == item) {
                return k;
            }
        }
        // Returns the position within the item list, not an item id, or -1 when absent.
        return -1;
    }

    // 0 = left arrow, 1 = right arrow, 2 = up arrow, 3 = down arrow
    private static boolean isArrowTouched(int arrow) {
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        if (menuTitle != -1) {
            int item = visibleItems[selectedIndex];
            short kind = menuData[510 + (item << 2)];
            // Left and right arrows only apply to slider (5) and kind 6 items, and lie just
            // outside the item's text on each side, each half a row wide.
            if (pointerY <= screenHeight - 1 - lineHeight(1024) && (kind == 5 || kind == 6)) {
                int halfWidth = stringWidth(1024,
                        new StringBuffer().append(texts[menuData[510 + ((item << 2) + 3)]]).append(kind == 5 ? " : " : "")
                        .toString()) + (kind == 5 ? screenWidth >> 2 : 1) + 2 + (screenWidth >> 6) >> 1;
                int x;
                left = (x = pointerX) >= (screenWidth >> 1) - halfWidth && x >= lineHeight(1024) + 1 >> 1
                        || x < (screenWidth >> 1) - halfWidth - (lineHeight(1024) + 1 >> 1) ? 0 : 1;
                right = x <= (screenWidth >> 1) + halfWidth && x <= screenWidth - (lineHeight(1024) + 1 >> 1)
                        || x > (screenWidth >> 1) + halfWidth + (lineHeight(1024) + 1 >> 1) ? 0 : 1;
            }
        }
        // Up and down share a square the height of a row at the bottom centre; the upper half
        // scrolls up and the lower half down, and the exact midline counts as neither.
        if (pointerY > screenHeight - 1 - lineHeight(1024) && pointerX > (screenWidth >> 1) - (lineHeight(1024) >> 1)
                && pointerX < (screenWidth >> 1) + (lineHeight(1024) >> 1)) {
            if (pointerY < screenHeight - 1 - lineHeight(1024) + (lineHeight(1024) >> 1)) {
                up = 1;
            }
            if (pointerY > screenHeight - 1 - lineHeight(1024) + (lineHeight(1024) >> 1)) {
                down = 1;
            }
        }
        if (arrow == 0 && left != 0) {
            return true;
        }
        if (arrow == 1 && right != 0) {
            return true;
        }
        if (arrow == 2 && up != 0) {
            return true;
        }
        if (arrow == 3 && down != 0) {
            return true;
        }
        return false;
    }

    private static void openMoreGames() {
        // The application exits only when openUrl reports success.
        if (openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            exitGame();
        }
    }

    private static void updateCursorY() {
        if (menuType == 0) {
            int rowHeight = lineHeight(1024);
            cursorY = (screenHeight >> 4) + 4 + lineHeight(1) + (selectedIndex - scrollTop) * rowHeight;
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < screenHeight - 1 - lineHeight(0)
                    - ((screenHeight >> 4) + 4 + lineHeight(1))) {
                // Same centring offset as in handlePointerOnMenu, so the drawn cursor and touch
                // hit-testing agree.
                cursorY += screenHeight - 1 - lineHeight(0) - ((screenHeight >> 4) + 4 + lineHeight(1)) - listHeight >> 1;
            }
        } else {
            // -1 means no cursor is drawn; a confirmation prompt always hides it.
            cursorY = -1;
        }
        if (confirmShown) {
            cursorY = -1;
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (exiting) {
            return;
        }
        // Half the height of the soft key band below the last text row.
        int size = screenHeight - (screenHeight - 1 - lineHeight(1024)) >> 1;
        int centerY = screenHeight - size;
        int centerX = screenWidth >> 1;
        // Each triangle is drawn filled, then outlined in black on top; a touched arrow is filled
        // in the highlight colour.
        centerX++;
        centerY--;
        boolean upTouched = isArrowTouched(2);
        boolean downTouched = isArrowTouched(3);
        if (upTouched) {
            graphics.setColor(16728334);
        } else {
            graphics.setColor(16777215);
        }
        if (showUp) {
            fillTriangle(centerX - size, centerY - 1, centerX, centerY - size - 1, centerX + size, centerY - 1);
        }
        if (downTouched) {
            graphics.setColor(16728334);
        } else {
            graphics.setColor(16777215);
        }
        if (showDown) {
            fillTriangle(centerX - size, centerY + 1, centerX, centerY + size + 1, centerX + size, centerY + 1);
        }
        graphics.setColor(0);
        if (showUp) {
            drawTriangle(centerX - size, centerY - 1, centerX, centerY - size - 1, centerX + size, centerY - 1);
        }
        if (showDown) {
            drawTriangle(centerX - size, centerY + 1, centerX, centerY + size + 1, centerX + size, centerY + 1);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (exiting) {
            return;
        }
        // Touches within one row height of the centre hit neither soft key.
        pressedSoftKey = 0;
        int leftTouched = 0;
        int rightTouched = 0;
        if (pointerY > screenHeight - 1 - lineHeight(1024) && pointerY < screenHeight) {
            if (pointerX < (screenWidth >> 1) - lineHeight(1024)) {
                leftTouched = 1;
            } else if (pointerX > (screenWidth >> 1) + lineHeight(1024)) {
                rightTouched = 1;
            }
        }
        graphics.setColor(16777215);
        if (leftTouched != 0) {
            graphics.setColor(16728334);
        }
        if (leftText != -1) {
            // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, inset by screenWidth >> 6 from each
            // edge.
            drawText(1024, texts[leftText], screenWidth >> 6, screenHeight - 1 - lineHeight(1024), 20);
        }
        graphics.setColor(16777215);
        if (rightTouched != 0) {
            graphics.setColor(16728334);
        }
        if (rightText != -1) {
            drawText(1024, texts[rightText], screenWidth - (screenWidth >> 6), screenHeight - 1 - lineHeight(1024), 24);
        }
    }
}
