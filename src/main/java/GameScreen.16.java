import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** Main canvas and game state machine. */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int chunkStart;
    private static int chunkEnd;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[21430];
    private static int imageOffset;
    private static int imageWidth;
    private static int imageHeight;
    private static int loadProgress = 0;
    private static int loadTotal = 100;
    private static Object[] resources;
    private static boolean paused = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(64, 1, 16);
    private static int textOffset;
    private static int animTick;
    private static int clock;
    private static int keysHeld;
    private static int keysPressed;
    private static short[] keyCodes;
    private static int pointerState;
    private static int pointerX;
    private static int pointerY;
    private static int pointerTime;
    private static DataInputStream dataStream;
    private static String[] strings = new String[207];
    private static int selectedItem;
    private static Graphics graphics;
    private static boolean fullRedraw;
    private static int menuScroll;
    private static int menuCursor;
    private static int menuOffset;
    private static int menuHeight;
    private static int menuItemCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int menuTop;
    private static int menuBottom;
    private static int menuStart;
    private static int menuSelection;
    private static short[] frameData;
    private static int actorIndex;
    private static int currentActor;
    private static int[] fireworkX;
    private static int[] fireworkDrift;
    private static int[] fireworkStart;
    private static int[] fireworkEnd;
    private static byte[] recordBuffer;
    private static int recordLength;
    private static byte recordState;
    private static int recordPos;
    private static int endTime;
    private static int gameState;
    private static int levelType;
    private static int stageStep;
    private static int finaleSkyColor;
    private static int flashColor;
    private static int flashTime;
    private static int pageIndex;
    private static short[] animData;
    private static boolean overlayPass;
    private static Actor[] actors;
    private static int moveFlags;
    private static int cameraX;
    private static int cameraY;
    private static int activeMarkers;
    private static int lastMarker;
    private static int bounceState;
    private static int parallaxDivisor;
    private static int goalX;
    private static int goalY;
    private static int animX;
    private static int animY;
    private static int[] markerPositions;
    private static int markerCount;
    private static int mapId;
    private static int mapFrameA;
    private static int mapFrameB;
    private static int[] themeColors;
    private static int theme;
    private static int hitCount;
    private static int missCount;
    private static int bounceSpeed;
    private static int mapVariant;
    private static int levelIndex;
    private static short[] sineTable;
    private static int touchOriginX;
    private static int touchOriginY;

    private static void handleInput(int key) {
        // Touches on the soft key areas are turned into their key codes
        while (hasInput(key, 57)) {
            if (pointerY > screenHeight - 1 - scaled(1024) && pointerX < (screenWidth >> 1) - (scaled(1024) << 1)) {
                resetPointer();
                key = keyCodes[41];
                continue;
            }
            if (!isPointerOnRightKey()) {
                break;
            }
            resetPointer();
            key = keyCodes[49];
        }
        if (gameState == 11) {
            if (hasInput(key, 458772)) {
                resetInput();
                returnToMenu();
                return;
            }
            if (stageStep >= 6) {
                boolean up = hasInput(key, 327680);
                boolean down = hasInput(key, 327685);
                if (hasInput(key, 57)) {
                    up |= isButtonTouched(2);
                    down |= isButtonTouched(3);
                }
                if (up) {
                    moveSelection(4);
                }
                if (down) {
                    moveSelection(2);
                }
            }
        }
        // Computed before the switch, because handling input in the switch can change the state
        // that the later pass-on check relies on.
        boolean ended = endTime != -1 && clock >= endTime;
        // After the end time only input that handleFinishedInput accepts goes further.
        if (endTime != -1 && clock >= endTime && !handleFinishedInput(key)) {
            return;
        }
        boolean passOn;
        switch (gameState) {
            case 1:
                {
                    if (!hasInput(key, 458772) && !hasInput(key, 57)) {
                        passOn = true;
                        break;
                    }
                    int page = pageIndex;
                    int lastPage;
                    // Only states below 5 reach this branch here, so the else part is never used
                    // from case 1.
                    if (gameState < 5) {
                        switch (levelType) {
                            case 4:
                                lastPage = 2;
                                break;
                            case 5:
                                lastPage = 2;
                                break;
                            default:
                                lastPage = 1;
                                break;
                        }
                    } else if (levelType == 5) {
                        lastPage = 2;
                    } else {
                        lastPage = 1;
                    }
                    if (page < lastPage) {
                        pageIndex++;
                        showNextPage();
                        passOn = true;
                        break;
                    }
                    closeDialog();
                    passOn = true;
                    break;
                }
            case 5:
                if (endTime != -1 && clock >= endTime) {
                    passOn = true;
                    break;
                }
                if (hasInput(key, 57)) {
                    // Steer by the larger component of the drag from the touch origin
                    int dx = pointerX - touchOriginX;
                    int dy = pointerY - touchOriginY;
                    // A 16-pixel dead zone on the vertical drag keeps small jitter from counting
                    // as up or down; the horizontal drag has no dead zone, so a tie goes to
                    // horizontal.
                    if (dy < -16) {
                        dy += 16;
                    } else if (dy > 16) {
                        dy -= 16;
                    } else {
                        dy = 0;
                    }
                    if (abs(dx) < abs(dy)) {
                        if (dy < 0) {
                            moveFlags |= 1;
                        } else {
                            moveFlags |= 2;
                        }
                    } else if (dx < 0) {
                        // Horizontal moves also set a facing bit, 16 or 32, chosen by whether the
                        // actor is flipped, so left and right stay relative to the actor's facing.
                        moveFlags |= 8 + (actors[currentActor].flipped ? 32 : 16);
                    } else {
                        moveFlags |= 4 + (actors[currentActor].flipped ? 16 : 32);
                    }
                }
                if (hasInput(key, 327680)) {
                    moveFlags |= 1;
                }
                if (hasInput(key, 327685)) {
                    moveFlags |= 2;
                }
                if (hasInput(key, 327695)) {
                    moveFlags |= 4 + (actors[currentActor].flipped ? 16 : 32);
                }
                if (hasInput(key, 327690)) {
                    moveFlags |= 8 + (actors[currentActor].flipped ? 32 : 16);
                }
                passOn = true;
                break;
            default:
                if (!hasInput(key, 458772) && !hasInput(key, 57)) {
                    passOn = true;
                    break;
                }
                closeDialog();
                // Closing a dialog uses up the key so it does not also act on the game.
                passOn = false;
                break;
        }
        if (passOn && !ended) {
            handleGameInput(key);
        }
    }

    private static void drawPlayfield() {
        // The horizon moves at 1/16 of the camera's vertical speed divided by parallaxDivisor;
        // parallaxDivisor must not be zero.
        int horizonY = (screenHeight >> 1) + 100 - (cameraY / parallaxDivisor >> 4);
        if (theme == 3) {
            horizonY -= 32;
        }
        if (gameState == 11) {
            horizonY -= cameraY / parallaxDivisor >> 2;
        }
        int width = screenWidth;
        int topColor = gameState != 11 ? themeColors[(theme << 2) + 2] : finaleSkyColor;
        int bottomColor = themeColors[(theme << 2) + 1];
        int gradientTop = horizonY - 100;
        // Sky gradient in 12 bands above the horizon
        if (screenWidth > 0 && width >= 0 && gradientTop < screenHeight && gradientTop + 100 >= 0 && width >= 0) {
            int topR = topColor >> 16 & 0xff;
            int topG = topColor >> 8 & 0xff;
            int topB = topColor & 0xff;
            // Colour channels are kept in 8.8 fixed point, so a full 0-to-255 change divided over
            // 12 bands still steps smoothly; the difference is shifted before dividing to keep the
            // fraction.
            int stepR = ((bottomColor >> 16 & 0xff) - topR << 8) / 12;
            int stepG = ((bottomColor >> 8 & 0xff) - topG << 8) / 12;
            int stepB = ((bottomColor & 0xff) - topB << 8) / 12;
            int red = topR << 8;
            int green = topG << 8;
            int blue = topB << 8;
            // Each band advances 2133/256, about 8.33 pixels, so 12 bands cover the 100-pixel
            // gradient; the 9-pixel fill height overlaps neighbouring bands so no gaps show from
            // rounding.
            for (int y = gradientTop << 8; y < gradientTop + 100 << 8 && y >> 8 < screenHeight; y += 2133) {
                // Red is shifted up 8 and blue down 8 to move each 8.8 channel's integer part into
                // its RGB byte; green's integer part already sits in the middle byte.
                graphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
                graphics.fillRect(0, y >> 8, width, 9);
                red += stepR;
                green += stepG;
                blue += stepB;
            }
        }
        graphics.setColor(themeColors[theme << 2]);
        graphics.fillRect(0, horizonY, screenWidth, screenHeight - horizonY);
        if (horizonY - 100 > 0) {
            graphics.setColor(gameState != 11 ? themeColors[(theme << 2) + 2] : finaleSkyColor);
            graphics.fillRect(0, 0, screenWidth, horizonY - 100);
        }
        for (int x = -(cameraX * screenWidth >> 16) % 200; x < screenWidth; x += 200) {
            drawImage(themeColors[(theme << 2) + 3], x, horizonY, 36, 0);
        }
        if (gameState == 11) {
            for (int i = 0; i < 8; i++) {
                if (fireworkStart[i] != -1) {
                    // Each firework gets a speed factor from 16/16 to 23/16, taken from a hash of
                    // its end time, so shells started together still rise apart.
                    int t = (clock - fireworkStart[i]) * (16 + (hash(fireworkEnd[i]) >> 1 & 7)) >> 4;
                    // Rise eases out toward its peak of 4000 at t = 4000, e.g. t = 2000 gives 4000
                    // - 2000*2000/4000 = 3000.
                    int rise = 4000 - (4000 - t) * (4000 - t) / 4000;
                    int fx = (screenWidth >> 1) + (fireworkX[i] + 32 * fireworkDrift[i] * (rise * rise / 1000) / 100000);
                    int fy = screenHeight - (rise << 5) / 620 + (abs(fireworkDrift[i]) + 7) * rise * rise / 4000000;
                    // At the end time the shell bursts: an effect is spawned, the slot is freed
                    // with -1 and a screen flash of a random colour starts.
                    if (clock >= fireworkEnd[i]) {
                        spawnEffect(65541, fx, fy, 0);
                        fireworkStart[i] = -1;
                        flashTime = clock;
                        switch (random() % 3) {
                            case 0:
                                flashColor = 10027134;
                                break;
                            case 1:
                                flashColor = 37544;
                                break;
                            case 2:
                                flashColor = 1216769;
                                break;
                            default:
                                break;
                        }
                    } else {
                        drawImage(165, fx, fy, 3, 0);
                    }
                }
            }
        }
        // Hills scroll at twice the speed of the far layer (shift 15 against 16) for a parallax
        // effect; both repeat every 200 pixels.
        int hillX = -(cameraX * screenWidth >> 15) % 200;
        int hillY = (screenHeight >> 1) + 100 + 50 - (cameraY / parallaxDivisor >> 4) - (cameraY / parallaxDivisor >> 5);
        if (theme == 3) {
            hillY -= 32;
        }
        if (gameState == 11) {
            hillY -= cameraY / parallaxDivisor >> 2;
        }
        for (; hillX < screenWidth; hillX += 200) {
            drawImage(themeColors[(theme << 2) + 3] + 1, hillX, hillY, 36, 0);
        }
        if (levelType != 4 && levelType != 5 && (levelType != 3 || mapVariant != 2 && mapVariant != 3 && mapVariant != 5 && mapVariant != 6)) {
            int flags = 0;
            if (mapVariant != 0 && mapVariant != 2 && mapVariant != 3 && mapVariant != 6) {
                if (mapVariant == 5) {
                    flags = 2;
                }
            } else {
                flags = 4;
            }
            drawMap(mapId, flags, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
        } else {
            int blend = abs(sineTable[animTick >> 2 & 0x1ff] << 6);
            drawMapBlended(mapId, mapFrameA, mapFrameB, blend, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
        }
        for (int i = 0; i < markerCount; i++) {
            int markerX = (markerPositions[i << 1] << 10) - cameraX << 5 >> 10;
            int markerY = (markerPositions[(i << 1) + 1] << 10) - cameraY << 5 >> 10;
            int lift = 0;
            if (bounceState >> 8 > 0 && (bounceState & 1 << i) != 0) {
                // The sine index runs from 128 as the timer falls, giving a hop up to 96 pixels
                // that settles as the bounce ends; the & 0x1ff wraps into the 512-entry table.
                lift = sineTable[(bounceState >> 8 << 7) / 500 + 128 & 0x1ff] * 96 >> 10;
            }
            // While a bounce runs the frame cycles four times faster, still over the same 3
            // frames.
            int frame = (animTick >> 7) * (bounceState >> 8 > 0 ? 4 : 1) % 3;
            if (levelType == 0 && ((activeMarkers & 1 << i) != 0 || (bounceState & 1 << i) != 0)) {
                int image = 126;
                // In level type 0 the plain image 126 is used for a marker inside a run of active
                // markers; the first marker, the start of a run, and bouncing markers animate
                // instead.
                if (i == 0 || ((activeMarkers & 1 << i - 1) != 0) != ((activeMarkers & 1 << i) != 0)
                        || (bounceState & 1 << i) != 0) {
                    image = frame + 123;
                }
                drawImage(image, markerX + 16, markerY + 16 - lift, 3, 0);
            } else if ((activeMarkers & 1 << i) != 0 || (bounceState & 1 << i) != 0) {
                drawImage(frame + 123, markerX + 16, markerY + 16 - lift, 3, 0);
            }
        }
        // Upper bits hold the bounce timer, the low byte the marker mask
        bounceState = (bounceState >> 8) - bounceSpeed << 8 | bounceState & 0xff;
        if (bounceState >> 8 <= 0) {
            bounceState = 0;
        }
        if (goalX != -1) {
            drawImage(177, ((goalX << 10) - cameraX << 5 >> 10) + 16, ((goalY << 10) - cameraY << 5 >> 10) + 16, 3, 0);
        }
        drawOverlay(0);
        if (animX != -1 && (levelType != 0 || gameState == 11)) {
            short frameCount = animData[483];
            // Phase is held at zero until the end time is reached, so the animation stays on its
            // first frame during play.
            int phase = animTick % 5000 << 10;
            if (endTime == -1 || clock < endTime) {
                phase = 0;
            }
            // The frame index and a 0-255 blend weight between it and the next frame come from the
            // same 22.10 phase, so the blend fades smoothly across each frame.
            int frame = phase * frameCount / 5000 >> 10;
            int blend = phase * frameCount / 5000 >> 2 & 0xff;
            short frameA = animData[frame % frameCount + 484];
            short frameB = animData[(frame + 1) % frameCount + 484];
            int drawX = animX + 512;
            int drawY = animY + 1024;
            // overlayPass stays set only for this blended draw; it is cleared afterwards so later
            // map draws are unaffected.
            overlayPass = true;
            drawMapBlended(0, frameA, frameB, blend << 8, drawX - cameraX << 5 >> 10, drawY - cameraY << 5 >> 10, 1024, 0);
            overlayPass = false;
        }
        // Actors are drawn in index order up to the current one, so later actors appear on top.
        for (int i = 0; i <= currentActor; i++) {
            actorIndex = i;
            drawActor();
        }
        if (endTime != -1 && clock >= endTime) {
            drawEndScreen();
        } else {
            drawImage(198, screenWidth - 1 - 1, screenHeight - 1 - 1, 40, 0);
            if (gameState != 11) {
                drawHud();
                drawOverlay(131072);
            } else {
                graphics.setColor(16777215);
                textOffset = 0;
                if (stageStep >= 5) {
                    drawText(1024, strings[164], screenWidth >> 1, screenHeight / 20 + 30, 33);
                }
                if (stageStep >= 6) {
                    drawList(menuStart, menuTop, menuBottom, menuSelection);
                    drawScrollArrows(menuSelection > 0, menuSelection < menuItemCount - 1);
                }
                drawSoftKeys(29, -1);
            }
        }
        // Clearing this after each frame means a full redraw happens only once per request.
        fullRedraw = false;
    }

    private static void resetLevel() {
        hitCount = 0;
        missCount = 0;
        for (int i = 0; i < 10; i++) {
            actorIndex = i;
            resetActor();
        }
        resetMarkers();
        resetGoal();
        lastMarker = -1;
        // -1 sets every marker bit, so all markers start active.
        activeMarkers = -1;
        // The camera is centred on the current actor; screen half-sizes are moved to the world's
        // 10-bit fixed point and divided by the 32x scale used in drawing.
        jumpView(actors[currentActor].x - (screenWidth >> 1 << 10) / 32, actors[currentActor].y - (screenHeight >> 1 << 10) / 32);
        clearEffects();
        startLevel(levelType, levelIndex);
        mapFrameA = 0;
        mapFrameB = 1;
        recordLength = 0;
        // Filling with -1 marks every slot of the 2048-byte record buffer as empty before
        // recording starts again.
        for (int i = 0; i < 2048; i++) {
            recordBuffer[i] = -1;
        }
        recordState = 0;
        recordPos = 0;
        if (levelType == 0 && levelIndex <= 1) {
            showTutorial();
        }
    }
}
