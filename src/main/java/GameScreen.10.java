import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixelData;
    private static int pixelWidth;
    private static int pixelHeight;
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static int tickCounter;
    private static int frameTick;
    private static int keyCode = 0;
    private static boolean drawing = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static int cursorX2;
    private static int scrollOffset;
    private static int scrollMax;
    private static int bgmPos;
    private static int animTick;
    private static int bgmIndex;
    private static boolean revealPending;
    private static int[] touchState = new int[4];
    private static byte[] resourceData;
    private static short[] dataTable;
    private static int[] config;
    private static boolean fastMode;
    private static boolean bgmOn;
    private static String[] strings = new String[207];
    private static boolean allCompleted = false;
    private static int loadStep = 0;
    private static Graphics graphics;
    private static DataOutputStream dataOut;
    private static boolean soundBusy;
    private static boolean soundOverride;
    private static GameScreen instance;
    private static int bgmTempo;
    private static boolean inMenu;
    private static int bgmTime;
    private static int bgmOffset;
    private static int bgmStartPos;
    private static String dialogText;
    private static short[] depthMap = new short[120];
    private static int rowCount;
    private static int boxY;
    private static int boxHeight;
    private static int cursorLeft;
    private static int ammoCount;
    private static int cursorX;
    private static int coinCount;
    private static int currentSprite;
    private static int playerIndex;
    private static int flashCounter;
    private static boolean endFlag;
    private static boolean fadeIn;
    private static short[] levelRectIndex;
    private static boolean drawingShadow;
    private static int animState;
    private static short[] levelInfo;
    private static short[] rectTable;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static int hitCount;
    private static boolean freezeMode;
    private static boolean gameMode2;
    private static int[] itemOffsets;
    private static String[] entryNames;
    private static boolean cancelPending;
    private static int hintTimer;
    private static int marqueeStart;
    private static int hintX;
    private static int columnIndex;
    private static int hintWidth;
    private static int currentIndex;
    private static int colIndex;
    private static int inputY;
    private static boolean inputActive;
    private static String headerText;
    private static String bonusText;
    private static int caretPos;
    private static int iconSize;
    private static int listWidth;
    private static int buttonHeight;
    private static int valueWidth;
    private static boolean pendingAction;
    private static int dropIndex;
    private static int entryCount;
    private static int confirmRow;
    private static int[] entryValues;
    private static int difficulty;
    private static boolean chosenNow;
    private static boolean dragging;
    private static int[] levelData;
    private static int elapsedTime;
    private static short[] sineTable;

    private static void drawLevelInfo() {
        // Start the bounding box from a large sentinel so the first rectangle always replaces it;
        // with zero rectangles the box keeps the sentinel and zero values.
        minY = 715517;
        minX = 715517;
        maxY = 0;
        maxX = 0;
        // bounding box of all rectangles that belong to the current level
        for (int i = 1; i <= levelInfo[animState * 3 + 1]; i++) {
            short rect = levelRectIndex[levelInfo[animState * 3] + i];
            // rectTable stores four shorts per rectangle: left, top, right, bottom.
            if (rectTable[rect << 2] < minX) minX = rectTable[rect << 2];
            if (rectTable[(rect << 2) + 1] < minY) minY = rectTable[(rect << 2) + 1];
            if (rectTable[(rect << 2) + 2] > maxX) maxX = rectTable[(rect << 2) + 2];
            if (rectTable[(rect << 2) + 3] > maxY) maxY = rectTable[(rect << 2) + 3];
        }
        int top = getContentTop() + getContentOffset();
        // The title shows the level as n/20, one-based.
        String title = "\u001b24:\u0015" + (animState + 1) + "/" + 20 + "\n";
        setupTextArea(0, title + strings[levelInfo[animState * 3 + 2]], 0, top, screenWidth, screenHeight - top - getFontHeight(1024), 4, 4, 8, true);
        setScrollFlags(true, true);
    }

    private static void drawLoadingScreen() {
        graphics.setColor(12102307);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = drawHeader(strings[91]);
        y = y + drawRow(y, strings[37 + animState], false, false, true);
        setClip(0, y, screenWidth, screenHeight - y);
        drawLayout(cursorX, cursorLeft, ammoCount, coinCount);
        setClip(0, 0, screenWidth, screenHeight);
        drawArrows(coinCount > 0, coinCount < rowCount - 1);
        drawSoftKeys(-1, 6);
    }

    private static void checkAutoAdvance() {
        // Sounds stop at 13 seconds, matching the moment the intro forces a key press; the
        // one-shot sound at 7 seconds is guarded by freezeMode so it fires once.
        if (animTick - hitCount >= 13000 && freezeMode) stopAllSounds();
        if (hitCount != -1 && animTick - hitCount > 7000 && !freezeMode) {
            stopAllSounds();
            playSound(5, 128, 1);
            freezeMode = true;
        }
    }

    private static void drawIntroAnimation() {
        // hitCount of -1 marks the intro as not started; the first draw records the start tick so
        // all timings below are relative.
        if (hitCount < 0) hitCount = animTick;
        int anim = animTick - hitCount;
        int col = 16728334;
        // After 13 seconds the intro ends itself by feeding a synthetic key press; the key value
        // comes from the data table minus 10.
        if (anim >= 13000) instance.keyPressed(dataTable[0x29] - 10);
        // Fade from white back to the base colour over 512 ms; the weight (anim - 7000) / 2 runs
        // 0..255.
        if (anim >= 7000 && anim < 7512) col = blendColor(0xffffff, col, (anim - 7000) / 2);
        graphics.setColor(col);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int headY = screenHeight;
        // The head rises with an ease-out: 115 * (250000 - d*d) / 250000 with d = anim - 250, so
        // offset is 115 at 250 ms, about 86 at 500 ms (d = 250, 115*187500/250000) and 0 at 750
        // ms.
        if (anim < 250) headY += 115; else if (anim < 750) headY += 115 * (250000 - (anim - 250) * (anim - 250)) / 250000;
        drawSpriteFrame(0x8c, screenWidth, headY, 40, 0);
        if (anim >= 1000) if (anim < 2500) {
            int guyX = screenWidth >> 1;
            if (anim >= 2000) {
                int tf1 = anim - 2000;
                // Exit curve tf/3 * (1000 - 5*tf) / 250000 over 0..500 ms: at tf = 500 the factor
                // is 166*(-1500)/250000, about -1, so the figure travels one half-width plus 53 to
                // the left, first dipping right while 5*tf < 1000.
                guyX += ((screenWidth >> 1) + 53) * tf1 / 3 * (tf1 * -5 + 1000) / 250000;
            }
            drawSpriteFrame(0x8a, guyX, screenHeight >> 1, 3, 0);
        }
        if (anim >= 3500 && anim < 5000) {
            int guyX = screenWidth >> 1;
            if (anim >= 4500) {
                int tf2 = anim - 4500;
                guyX += ((screenWidth >> 1) + 53) * tf2 / 3 * (tf2 * -5 + 1000) / 250000;
            }
            drawSpriteFrame(0x89, guyX, screenHeight >> 1, 3, 0);
        }
        if (anim >= 2500 && anim < 12512) {
            int sx = 0;
            int sy = 0;
            int fx = 0;
            int fy = 0;
            int hx = 0;
            int hy = 0;
            int hideP = 0;
            int appearL = 1;
            int appearF = 1;
            int appearH = 1;
            if (anim <= 7000) {
                // the pieces shake and flicker less as the time runs out
                int tf1 = 7000 - anim;
                int chaos = tf1 / 300;
                // chaos = (7000 - anim) / 300 widens each jitter range by (chaos + 1); at anim
                // 2500 chaos is 15, giving 16 times the base span, and it reaches 0 from 6701 on.
                // Subtracting half the span centres the offset on zero as long as hashInt returns
                // a non-negative value.
                sx = hashInt((animTick >> 6) + 0x35) % ((screenWidth >> 3) * (chaos + 1)) - ((screenWidth >> 3) * (chaos + 1)) / 2;
                sy = hashInt((animTick >> 6) + 0x79) % ((screenHeight >> 4) * (chaos + 1)) - ((screenHeight >> 4) * (chaos + 1)) / 2;
                fx = hashInt((animTick >> 6) + 0x2b) % ((screenWidth >> 2) * (chaos + 1)) - ((screenWidth >> 2) * (chaos + 1)) / 2;
                fy = hashInt((animTick >> 6) + 0xc2) % ((screenHeight >> 4) * (chaos + 1)) - ((screenHeight >> 4) * (chaos + 1)) / 2;
                hx = hashInt((animTick >> 6) + 75) % ((screenWidth >> 2) * (chaos + 1)) - ((screenWidth >> 2) * (chaos + 1)) / 2;
                hy = hashInt((animTick >> 6) + 23) % ((screenHeight >> 4) * (chaos + 1)) - ((screenHeight >> 4) * (chaos + 1)) / 2;
                // Each piece is shown only when the hash modulo (chaos + 5) is zero, so early on
                // about one tick in twenty shows a piece and near 7000 about one in five.
                appearL = hashInt((animTick >> 7) + 0x49) / 2 % (chaos + 5) == 0 ? 1 : 0;
                appearF = hashInt((animTick >> 7) + 0x21) / 2 % (chaos + 5) == 0 ? 1 : 0;
                appearH = hashInt((animTick >> 7) + 0x17) / 2 % (chaos + 5) == 0 ? 1 : 0;
            }
            if (anim >= 12000) {
                int tf2 = 12000;
                int tf1 = anim - tf2;
                // Pieces fly apart quadratically after 12000: over = tf*tf/512, so at 12512 over
                // is 512 and each offset reaches a full screen width or height, after which the
                // block stops drawing.
                int over = tf1 * tf1 / 512;
                sx -= over * screenWidth / 512;
                fx += over * screenWidth / 512;
                hy -= over * screenHeight / 512;
                hideP += over * screenHeight / 512;
            }
            int centerY = screenHeight >> 1;
            int lx = (screenWidth >> 1) - 41 - 20;
            if (appearL != 0) drawSpriteFrame(0x8f, sx + lx, centerY + sy - 23 + 4, 33, 0);
            int fxx = (screenWidth >> 1) - 64 + 32;
            if (appearF != 0) drawSpriteFrame(0x8d, fx + fxx, centerY + fy, 3, 0);
            int hxx = (screenWidth >> 1) - 16 + 43;
            if (appearH != 0) drawSpriteFrame(0x8e, hx + hxx, centerY + hy + 23 - 7, 17, 0);
            if (anim >= 7000) drawSpriteFrame(0x91, (screenWidth >> 1) + sx - 37 - 24, (screenHeight >> 1) + 21 + 21 + 46, 33, 0);
            if (anim >= 7000) drawSpriteFrame(0x90, (screenWidth >> 1) + 33 + 16, (screenHeight >> 1) + hideP + 21, 33, 0);
        }
    }

    private static void handleMenuAction(int prevMenu) {
        flashCounter = 0;
        if (prevMenu == 0) {
            dataTable[0x224] = 0;
            dataTable[0x268] = 0;
        }
        if (prevMenu == 2) {
            dataTable[0x224] = 2;
            dataTable[0x268] = 2;
        }
        if (prevMenu == 0) fadeIn = false;
        if (dragging && (soundOverride || !soundBusy)) playSound(6, 0, 0);
        if (prevMenu == 12) {
            currentSprite = 0;
            playerIndex = 0;
            elapsedTime = 0;
            drawingShadow = false;
            endFlag = false;
        }
        if (prevMenu == 0 && pendingAction) {
            pendingAction = false;
            if (endFlag) menuPush(7); else {
                menuPush(6);
                inputActive = true;
                if (chosenNow) {
                    // Entries form a grid of three columns; idx is the flat index and levelData
                    // keeps 28 ints per entry, with slot 2 the number of sub-levels and slot 3 a
                    // packed 4-bit string selector per sub-level.
                    int idx = inputY * 3 + columnIndex;
                    int numLevels = levelData[idx * 28 + 2];
                    if (colIndex < numLevels - 1 && !isFlagSet(idx, colIndex + 1)) {
                        colIndex++;
                        caretPos = animTick + 2000;
                        chosenNow = false;
                        // Select the 4-bit field for this sub-level: colIndex 2 shifts by 8 bits.
                        bonusText = strings[0x7a + (levelData[currentIndex * 28 + 3] >> (colIndex << 2) & 15)];
                        setScrollFlags(colIndex > 0, colIndex < levelData[currentIndex * 28 + 2] - 1);
                    }
                    if (isComplete(idx)) {
                        // skip ahead to the first entry that is not complete yet
                        while (isComplete(idx) && idx < 11) idx++;
                        inputY = idx / 3;
                        columnIndex = idx % 3;
                        colIndex = 0;
                        // hintWidth keeps the previous entry so the view can slide from it to the
                        // new one.
                        hintWidth = currentIndex;
                        currentIndex = idx;
                        headerText = "" + (currentIndex + 1) + ". " + strings[0x62 + currentIndex];
                        bonusText = strings[0x7a + (levelData[currentIndex * 28 + 3] >> (colIndex << 2) & 15)];
                        selectItem(0, false, true);
                        beginScroll(1);
                        gameMode2 = true;
                        dragging = false;
                        // Return early so dragging is cleared here rather than by the generic
                        // reset below.
                        return;
                    }
                }
                gameMode2 = true;
            }
        }
        if (prevMenu == 0 || prevMenu == 6 || prevMenu == 7) dragging = false;
    }

    private static void resetProgress(boolean fullReset) {
        if (fullReset) {
            difficulty = 0;
            gameMode2 = false;
        }
        hintX = 0;
        inputY = 0;
        columnIndex = 0;
        hintWidth = 0;
        currentIndex = 0;
        colIndex = 0;
        // The header is one-based: entry 0 reads "1. " followed by its name.
        headerText = "" + (currentIndex + 1) + ". " + strings[0x62 + currentIndex];
        bonusText = "";
        inputActive = true;
        hintTimer = 0;
        marqueeStart = 0;
        setScrollFlags(false, true);
        cancelPending = false;
    }

    private static int getScrollOffset2() {
        if (entryCount > 1) {
            // The first entry skips two leading sub-levels and four-sub-level entries past index 7
            // skip one, but only when more than one entry exists.
            if (currentIndex == 0 || currentIndex > 7 && levelData[currentIndex * 28 + 2] == 4) return entryCount > 1 ? currentIndex == 0 ? 2 : 1 : 0;
        }
        return 0;
    }

    private static void drawEntryList(int entryIndex, int activeIndex, int y, int centerX) {
        int skip = getScrollOffset2();
        int numEntries = levelData[entryIndex * 28 + 2] - skip;
        int totalWidth = numEntries * 30;
        int entryW = 30;
        int posY = y;
        for (int i = 0; i < numEntries; i++) {
            boolean lit = isFlagSet(entryIndex, i + skip);
            // The entry just passed stays unlit until the caret reveal time runs out, so its
            // light-up can be shown afterwards.
            if (i + skip == activeIndex - 1 && caretPos - animTick > 0 && revealPending) lit = false;
            int spriteId = getFrameIndex(entryIndex, i + skip, lit);
            // the active entry bobs up and down
            if (i + skip == activeIndex) posY -= (sineTable[animTick / 3 << 1 & 511] << 5 >> 10) / 7; else posY = y;
            // Entries are 30 pixels wide and centred on centerX: with 4 entries the first centre
            // is centerX - 45.
            int posX = centerX - totalWidth / 2 + entryW * i + entryW / 2;
            drawSpriteFrame(spriteId, posX, posY, 17, 0);
        }
    }

    private static void drawHighlightBox(int x, int y, int w, int h, boolean border, int borderColor, int fillColor) {
        graphics.setColor(borderColor);
        graphics.fillRect(0 - 1, y - 1, w + 2, h + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, w, h);
    }

    private static void drawMainMenu() {
        setScrollFlags(true, true);
        int y = drawHeader(strings[0x88]);
        y += drawRow(y, difficulty == 0 ? strings[0x84] : strings[0x85], false, true, true);
        y += 35 + 10;
        int sprA, sprB;
        sprA = 147;
        sprB = 146;
        int sprAY = 0;
        int offX2 = (screenWidth >> 1) - 44;
        // Keep both option sprites at least 37 and 33 pixels inside the screen edges on narrow
        // displays.
        if (offX2 < 37) offX2 = 37;
        if (difficulty == 0) {
            sprA = 145;
            sprAY = 51;
        }
        drawSpriteFrame(sprA, offX2, y, 3, 0);
        offX2 = (screenWidth >> 1) + 39;
        if (offX2 > screenWidth - 33) offX2 = screenWidth - 33;
        if (difficulty == 1) {
            sprB = 144;
            sprAY = 54;
        }
        drawSpriteFrame(sprB, offX2, y, 3, 0);
        // Advance by one and a quarter times the height of the selected option sprite: 51 gives
        // 63, 54 gives 67.
        y += sprAY * 5 / 4;
        if (inputActive) {
            int h = screenHeight - (y + (getFontHeight(1024) + 4));
            String s = difficulty == 0 ? strings[0x86] : strings[0x87];
            setupTextArea(1024, s, 0, y, screenWidth, h, 1, 1, 8, true);
            // Text area is built once per selection change; inputActive is set again when it must
            // be rebuilt.
            inputActive = false;
            drawArrows(coinCount > 0, coinCount < rowCount - 1);
        } else {
            graphics.setColor(0xffffff);
            cursorX2 = 0;
            drawLayout(cursorX, cursorLeft, ammoCount, coinCount);
            drawArrows(coinCount > 0, coinCount < rowCount - 1);
        }
    }

    private static void drawStateScreen(int menu) {
        inMenu = false;
        int lx = 5, rx = 6;
        if (menu == 6 && !gameMode2) {
            drawMainMenu();
            drawSoftKeys(5, 6);
            return;
        }
        if (menu == 12) {
            drawLoadingScreen();
            return;
        }
        if (menu >= 13 && menu <= 15) drawListScreen(menu);
        if (menu == 7 && !cancelPending) {
            drawHeader(strings[0x1a]);
            graphics.setColor(9510656);
            boolean canScrollUp = false, canScrollDown = false;
            int itemH = buttonHeight;
            int itemSpacing3 = getFontHeight(0) * 3;
            int h = screenHeight - itemH - (getFontHeight(1024) + 4 + 2 + itemSpacing3);
            // Number of list rows that fit between the header lines and the soft-key bar.
            int numItems = h / itemH;
            for (int i = 0; i < 10; i++) {
                int cx = (screenWidth >> 1) - listWidth / 2;
                int y = 2 + itemH * i + getFontHeight(0);
                // Once the selection passes the visible rows, rows after the two fixed ones shift
                // up so the selected row stays on screen.
                if (entryCount > numItems && i > 1 && dropIndex - 2 >= numItems) y -= itemH * (dropIndex - 1 - numItems);
                if (entryCount > numItems && dropIndex <= entryCount) canScrollDown = true;
                if (dropIndex > numItems + 1) canScrollUp = true;
                boolean drawItem = true;
                if (y + iconSize / 4 < 2 + itemSpacing3) drawItem = false;
                if (y > screenHeight - (getFontHeight(1024) + 4) - itemH) drawItem = false;
                if (dropIndex == 1) lx = -1; else if (dropIndex > 0) lx = 7;
                if (i == dropIndex && confirmRow == -1) {
                    if (i > 0) drawHighlightBox(0, y, screenWidth, itemH - iconSize / 2, false, 0xffffff, 7430492); else drawHighlightBox(0, y, screenWidth, itemH - iconSize / 2, false, 0xffffff, 2758677);
                }
                if (i - 1 > entryCount) graphics.setColor(7430492); else {
                    graphics.setColor(0xffffff);
                    cursorX2 = 0;
                }
                // Row 0 is a title and row 1 shows the count; from row 2 the rows map to
                // entryNames and entryValues at i - 2.
                if (i == 0) drawOutlinedText(1024, strings[0x1f], screenWidth >> 1, y + iconSize / 4, 17); else if (i == 1) {
                    setScrollFlags(entryCount > 2, entryCount < 8);
                    setScrollBounds(y + itemH / 2 - iconSize / 4, screenWidth >> 1, screenWidth >> 1);
                    drawOutlinedText(1024, replacePlaceholder(strings[0x99], "" + entryCount, 1), screenWidth >> 1, y + iconSize / 4, 17);
                } else if (drawItem) {
                    if (drawItem) {
                        if (i - 1 > entryCount) drawOutlinedText(0, entryNames[i - 2], cx, y + iconSize / 4, 20); else drawOutlinedText(1024, entryNames[i - 2], cx, y + iconSize / 4, 20);
                    }
                    int opt = entryValues[i - 2];
                    int iconX = cx + listWidth - valueWidth / 2;
                    int iconY = y + 2;
                    if (i - 2 < entryCount) drawSpriteFrame(getIconOffset(opt), iconX, iconY, 17, 0);
                    if (i - 2 < entryCount) {
                        // Each value runs from 0 to 9, so the arrows hide at either end.
                        setScrollFlags(opt > 0, opt < 9);
                        setScrollBounds(y + itemH / 2 - iconSize / 4, iconX, 24 + 15);
                    }
                }
            }
            if (confirmRow != -1) {
                lx = 29;
                rx = 32;
            }
            drawSoftKeys(lx, rx);
            drawArrows(canScrollUp, canScrollDown);
        }
        if (menu == 6 || menu == 7 && cancelPending) {
            String s = strings[0];
            lx = 5;
            int h = 0;
            if (hintX == 0) s = strings[0x60]; else if (hintX == 1) s = strings[0x60]; else if (hintX == 2) {
                s = strings[0x61];
                lx = 4 + 147;
                drawArrows(coinCount > 0, coinCount < rowCount - 1);
            }
            // Slide progress in 1/65536 units: 256 ms reaches 65536, then it is clamped.
            int t = (animTick - hintTimer) << 8;
            if (hintX != 2) {
                if (hintX == 1) selectItem(1, true, false);
                int zx0 = itemOffsets[currentIndex << 1];
                int sy = itemOffsets[(currentIndex << 1) + 1];
                int zx1 = itemOffsets[hintWidth << 1];
                int sy0 = itemOffsets[(hintWidth << 1) + 1];
                if (t > 65536) t = 65536;
                if (t < 0) t = 0;
                // view position slides from the previous entry to the current one
                int ox = zx0 * t + zx1 * (65536 - t) >> 16;
                int oy = sy * t + sy0 * (65536 - t) >> 16;
                for (int i = 0; i < 12; i++) {
                    int zx2 = itemOffsets[i << 1];
                    int zy2 = itemOffsets[(i << 1) + 1];
                    int img = i + 150;
                    // Locked entries all use image 149 instead of their own 150 + i.
                    if (!isUnlocked(i)) img = 149;
                    int sw = getImageWidth(img), sh = getImageHeight(img);
                    if (i == currentIndex) h = sh;
                    int currentX = zx2 + ((screenWidth >> 1) - ox);
                    // Frames are offset down by one frame width plus margin and 25 pixels so they
                    // sit below the header.
                    int frameY = zy2 - oy + (sw + sw / 16 + 1) + 25;
                    int frameX = currentX - sw / 2;
                    graphics.setColor(10066329);
                    graphics.fillRect(frameX - sw / 16 - 1, frameY - sh / 16 - 1, sw + sw / 8 + 3, sh + sh / 3 + 3);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(frameX - sw / 16, frameY - sh / 16, sw + sw / 8, sh + sh / 3);
                    graphics.setColor(10066329);
                    graphics.fillRect(frameX - 1, frameY - 1, sw + 2, sh + 2);
                    drawSpriteFrame(img, frameX, frameY, 20, 0);
                }
            }
            int y = 0;
            y += drawHeader(s);
            if (hintX == 0) y += drawRow(y, headerText, false, true, true); else {
                y += drawRow(y, headerText, true, false, false);
            }
            if (hintX == 2) {
                graphics.setColor(0xffffff);
                y += drawRow(y, bonusText, false, true, true);
                if (!isUnlocked(currentIndex)) replacePlaceholder(strings[0x8a], "" + (levelData[currentIndex * 28 + 8] - sumProgress()), 1);
                graphics.setColor(0xffffff);
                drawLayout(cursorX, cursorLeft, ammoCount, coinCount);
                graphics.setColor(9510656);
                drawArrows(coinCount > 0, coinCount < rowCount - 1);
            }
            if (hintX == 0) {
                // getScrollOffset is in 1/256 of the screen width and is clamped to
                // 0..screenWidth, so the list slides in from the side given by the scroll
                // direction.
                int offX = getScrollOffset() * screenWidth >> 8;
                if (offX > screenWidth) offX = screenWidth;
                if (offX < 0) offX = 0;
                int b = screenWidth - offX;
                y += 6;
                drawEntryList(currentIndex, -1, y, getScrollDirection() < 0 ? (screenWidth >> 1) - b : (screenWidth >> 1) + b);
                y += 62;
                y += h;
            } else if (hintX == 2) {
                y += 6;
                drawEntryList(currentIndex, colIndex, y, screenWidth >> 1);
                y += 62;
                y -= getFontHeight(0) + 2;
            }
            if (hintX == 0 && t >= 65536 || hintX == 2) {
                graphics.setColor(0xffffff);
                String s0;
                // A locked entry shows how much more progress is needed: slot 8 of its levelData
                // minus the summed progress.
                if (isUnlocked(currentIndex)) s0 = strings[0x6e + currentIndex]; else s0 = replacePlaceholder(strings[0x8a], "" + (levelData[currentIndex * 28 + 8] - sumProgress()), 1);
                if (hintX == 0 && inputActive && t >= 65536) {
                    int itemX = 0;
                    int w = screenWidth;
                    int h2 = screenHeight - (y + (getFontHeight(1024) + 4));
                    // When less than a line of space is left, the text area is moved up to keep at
                    // least one title line visible.
                    if (h2 < titleFont.getHeight()) {
                        y -= titleFont.getHeight() - h2;
                        h2 = titleFont.getHeight();
                    }
                    setupTextArea(1024, s0, itemX, y, w, h2, 0, 0, 8, true);
                    inputActive = false;
                } else {
                    if (inputActive) drawHelpText(y);
                    if (hintX == 2) {
                        int n = levelData[currentIndex * 28 + 2];
                        // Entry 0 has no caption for its first two sub-levels because those are
                        // skipped in the list; four-sub-level entries use one caption more than
                        // three-sub-level ones.
                        if (currentIndex == 0) {
                            if (colIndex < 2) s0 = ""; else {
                                if (colIndex == 2) s0 = strings[0x5d];
                                if (colIndex == 3) s0 = strings[0x5e];
                                if (colIndex == 4) s0 = strings[0x5f];
                            }
                        } else {
                            if (n == 4) {
                                if (colIndex == 0) s0 = strings[0x5c];
                                if (colIndex == 1) s0 = strings[0x5d];
                                if (colIndex == 2) s0 = strings[0x5e];
                                if (colIndex == 3) s0 = strings[0x5f];
                            } else {
                                if (colIndex == 0) s0 = strings[0x5d];
                                if (colIndex == 1) s0 = strings[0x5e];
                                if (colIndex == 2) s0 = strings[0x5f];
                            }
                        }
                    }
                }
                if (hintX != 0) {
                    // text scrolls from right to left as a ticker
                    int w = textWidth(1024, s0);
                    int h2 = boxY + y;
                    int ty = h2 + (screenHeight - (h2 + (getFontHeight(1024) + 4))) / 2;
                    // Keep the ticker above the soft-key bar.
                    if (ty > screenHeight - (getFontHeight(1024) + 4)) ty = screenHeight - (getFontHeight(1024) + 4);
                    graphics.setColor(4864053);
                    // Ticker position cycles every w + screenWidth pixels, moving one pixel per 16
                    // ms, so text fully leaves left before reappearing at the right.
                    drawOutlinedText(0, s0, screenWidth - (animTick - marqueeStart >> 4) % (w + screenWidth), ty, 24 + 12);
                } else {
                    graphics.setColor(0xffffff);
                    setClip(0, boxY, screenWidth, boxHeight);
                    drawLayout(cursorX, cursorLeft, ammoCount, coinCount);
                    setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(9510656);
                    drawArrows(coinCount > 0, coinCount < rowCount - 1);
                }
            }
            drawSoftKeys(lx, rx);
        }
    }

}
