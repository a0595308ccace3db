import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] rgbData;
    private static int rgbWidth;
    private static int rgbHeight;
    // Byte equivalents of PNG chunk names.
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[21430];
    private static int loadProgress = 0;
    private static int loadTarget = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean anyKeyDown;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int lastKeyCode;
    private static boolean paused;
    private static int gameState;
    private static int nextState = -1;
    private static String[] texts = new String[207];
    private static boolean initialized = false;
    private static boolean soundOn;
    private static ByteArrayOutputStream byteOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static Object lock = new Object();
    private static String messageText;
    private static int[] optionValues = new int[21];
    private static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTop;
    private static short[] animFrames = new short[720];
    private static short[] animOffsets = new short[80];
    private static String statusText;
    private static short[][] levelLayers;
    // Index of the sprite whose action is currently being processed.
    private static int activeSprite;
    // Index of the sprite controlled by the player.
    private static int playerIndex;
    private static String[] menuItems;
    private static boolean timeLimited;
    private static int goalType;
    // Six result values per sprite.
    private static int[] results;
    private static int collectedCount;
    private static int timeLimit;
    private static int itemsLeft;
    private static boolean timeUp;
    private static String levelName;
    // Level configuration, 28 values per level.
    private static int[] levelTable;
    private static int energy;
    private static int energyFlash;
    private static ComboState[] combos;
    private static Sprite[] sprites;
    private static int[] tileFlags;
    // Action definitions, 14 values per action.
    private static int[] actionTable;
    private static int[] currentAction;
    private static int[] actionTimer;
    private static int lastEventFlags;
    private static int eventFlags;
    // Camera position, anchor and velocity in 1/1024 tile units.
    private static int cameraX;
    private static int cameraY;
    private static int cameraAnchorX;
    private static int cameraAnchorY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static boolean cameraPanning;
    private static int cameraStop;
    private static int panTime;
    private static int panDuration;
    private static int collectibleMask;
    private static int hintMask;
    private static int collectFlash;
    private static short[] tileMap;
    private static int mapWidth;
    private static int mapHeight;
    private static int startTileX;
    private static int startTileY;
    private static int goalTileX;
    private static int goalTileY;
    // Checkpoint tile coordinates stored as x, y pairs.
    private static int[] checkpoints;
    private static int checkpointCount;
    private static int pickupEffect;
    private static int pickupEffectTimer;
    private static int levelTime;
    private static int levelIndex;

    // Integer square root.
    private static int isqrt(int value) {
        // Bit-by-bit root: the trial bit starts at 4^14 and drops by two bit positions each step,
        // so inputs up to Integer.MAX_VALUE give the floor of the root, e.g. isqrt(50) is 7.
        int root = 0;
        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int trial = root + bit;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
        }
        return root;
    }

    // Whether the tile stops movement in the direction of the given velocity.
    private static boolean blocksMovement(int velocity, int tile) {
        // Tiles 2, 5, 17 block only positive velocity, tiles 4, 6, 18 only negative, 13 and 14 any
        // non-zero velocity; zero velocity never blocks.
        switch (tile) {
            case 2:
            case 5:
            case 17:
                if (velocity > 0) {
                    return true;
                }
                return false;
            case 4:
            case 6:
            case 18:
                if (velocity < 0) {
                    return true;
                }
                return false;
            case 13:
            case 14:
                if (velocity != 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static boolean hasTileFlag(int tile, int mask) {
        int flags;
        if (tile >= 0 && tile < tileFlags.length) {
            flags = tileFlags[tile];
        } else {
            // Tile ids outside the flag table count as having flag 1, so off-map tiles (-1) behave
            // like flag-1 tiles.
            flags = 1;
        }
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isBitSet(int bit, int mask) {
        if ((1 << bit & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void resetActions() {
        for (int i = 0; i < 10; i++) {
            currentAction[i] = 0;
            actionTimer[i] = 0;
        }
        lastEventFlags = 0;
        eventFlags = 0;
    }

    private static int actionDuration(int action) {
        int duration;
        // A negative stored duration means the action lasts 100 plus one eighth of the sprite's
        // current speed.
        if ((duration = actionTable[action * 14]) >= 0) {
            return duration;
        }
        return 100 + (sprites[activeSprite].currentSpeed >> 3);
    }

    private static void setAction(int action) {
        if (playerIndex == activeSprite) {
            // Leaving a trick action records its points in the combo.
            switch (actionTable[currentAction[activeSprite] * 14 + 12]) {
                case 1:
                case 3:
                    {
                        int points = actionTable[currentAction[activeSprite] * 14 + 13];
                        int raisesMultiplier = actionTable[currentAction[activeSprite] * 14 + 12] == 3 ? 1 : 0;
                        int trickPoints = points;
                        if (combos[playerIndex].pendingTrick != 0) {
                            announceTrick(combos[playerIndex].tricks[combos[playerIndex].trickCount]);
                        } else if (combos[playerIndex].trickCount > 0) {
                            announceTrick(combos[playerIndex].tricks[combos[playerIndex].trickCount - 1]);
                        }
                        if (combos[playerIndex].pendingTrick != 0) {
                            resolvePendingTrick();
                        }
                        combos[playerIndex].lastTrickTime = levelTime;
                        // Points are scaled by the multiplier in effect before a type-3 trick
                        // raises it, so the raise applies from the next trick.
                        combos[playerIndex].tricks[combos[playerIndex].trickCount++] = trickPoints * combos[playerIndex].multiplier;
                        // The list holds eight entries; when full it keeps only the newest in slot
                        // 0, so older tricks drop out of later bail penalties.
                        if (combos[playerIndex].trickCount == 8) {
                            combos[playerIndex].trickCount = 1;
                            combos[playerIndex].tricks[0] = combos[playerIndex].tricks[7];
                            for (int i = 1; i < 8; i++) {
                                combos[playerIndex].tricks[i] = 0;
                            }
                        }
                        if (raisesMultiplier != 0) {
                            combos[playerIndex].multiplier++;
                        }
                        // The running total adds unscaled points, unlike the list entries.
                        combos[playerIndex].trickTotal += trickPoints;
                        break;
                    }
                default:
                    break;
            }
        }
        switch (action) {
            case 20:
                eventFlags |= 1;
                break;
            case 24:
            case 25:
            case 29:
            case 41:
            case 54:
            case 76:
            case 82:
            case 89:
                spawnEffect(1, sprites[activeSprite].x, sprites[activeSprite].y, 0);
                break;
            case 48:
                eventFlags |= 2;
                break;
            case 62:
                eventFlags |= 8;
                break;
            case 67:
                eventFlags |= 4;
                break;
            case 69:
                eventFlags |= 0x10;
                break;
            case 123:
                eventFlags |= 0x20;
                break;
            case 125:
                eventFlags |= 0x40;
                break;
            default:
                break;
        }
        currentAction[activeSprite] = action;
        actionTimer[activeSprite] = actionDuration(action);
        if ((actionTable[currentAction[activeSprite] * 14 + 8] & 0x8000) != 0) {
            sprites[activeSprite].currentSpeed = sprites[activeSprite].baseSpeed;
        }
        if (actionTable[currentAction[activeSprite] * 14 + 6] != -1) {
            playAnimation(actionTable[currentAction[activeSprite] * 14 + 6], actionTimer[activeSprite], actionTable[currentAction[activeSprite] * 14 + 7]);
        }
        if (activeSprite == playerIndex && actionTable[currentAction[activeSprite] * 14 + 12] != -1) {
            switch (actionTable[currentAction[activeSprite] * 14 + 12]) {
                case 0:
                    // Bail: the combo's tricks count against the score and energy drops.
                    vibrate(100);
                    combos[playerIndex].score = 0;
                    for (int i = 0; i < combos[playerIndex].trickCount; i++) {
                        combos[playerIndex].score -= combos[playerIndex].tricks[i] * combos[playerIndex].penaltyFactor;
                        combos[playerIndex].tricks[i] = 0;
                    }
                    combos[playerIndex].trickCount = 0;
                    combos[playerIndex].pendingTrick = 0;
                    combos[playerIndex].lastTrickTime = -1;
                    combos[playerIndex].trickTotal = 0;
                    updateScoreDisplay();
                    // The energy-loss effect shows only when losing 2048 crosses a multiple of
                    // 1024.
                    if (energy >> 10 > energy - 2048 >> 10) {
                        spawnEffect(196612, screenWidth - 5 - 21 - 20, 36, 0);
                        energyFlash = -400;
                    }
                    // Energy is clamped at zero instead of going negative.
                    if ((energy -= 2048) < 0) {
                        energy = 0;
                    }
                    updateEnergyDisplay();
                    return;
                case 2:
                case 5:
                    {
                        int points = actionTable[currentAction[activeSprite] * 14 + 13];
                        int pendingAction = currentAction[activeSprite];
                        int trickPoints = points;
                        // Types 2 and 5 only store the trick as pending; it is scored when a later
                        // type-1 or type-3 action starts.
                        if (combos[playerIndex].trickCount > 0 && combos[playerIndex].pendingTrick == 0 && trickPoints > 0) {
                            announceTrick(combos[playerIndex].tricks[combos[playerIndex].trickCount - 1]);
                        }
                        combos[playerIndex].pendingTrick = trickPoints;
                        combos[playerIndex].pendingAction = pendingAction;
                        break;
                    }
                case 4:
                    break;
                default:
                    // Actions with any other trick type leave the score display untouched.
                    return;
            }
            updateScoreDisplay();
        }
    }

    private static boolean updateAction(int elapsed) {
        int fallback;
        // Transitions are searched on the current action, then each fallback action in turn, until
        // a fallback of -1.
        for (int action = currentAction[activeSprite]; action != -1; action = fallback) {
            fallback = actionTable[action * 14 + 10];
            int transitions;
            if ((transitions = actionTable[action * 14 + 11]) != -1) {
                // The transition list starts with its count, followed by a condition word and a
                // target action per entry.
                int count = actionTable[transitions];
                for (int t = 0; t < count; t++) {
                    // Up to four input conditions packed one per byte; all of them must hold.
                    int conditions;
                    int rest1;
                    int rest2;
                    int rest3;
                    // A zero byte ends the condition list, so the first condition is always tested
                    // and later ones only when present.
                    if (isInputActive((conditions = actionTable[transitions + (t << 1) + 1]) & 0xff) && ((rest1 = conditions >> 8) == 0 || isInputActive(rest1 & 0xff)
                            && ((rest2 = rest1 >> 8) == 0 || isInputActive(rest2 & 0xff) && ((rest3 = rest2 >> 8) == 0 || isInputActive(rest3 & 0xff))))) {
                        setAction(actionTable[transitions + (t << 1) + 2]);
                        return true;
                    }
                }
            }
        }
        if (actionTimer[activeSprite] != -1) {
            // -2 marks an expired timer; -1 means the action never times out and is skipped above.
            actionTimer[activeSprite] = actionTimer[activeSprite] - elapsed >= 0 ? actionTimer[activeSprite] - elapsed : -2;
            // On expiry the timeout action at offset 1 starts, unless it is -1, in which case the
            // action stays in its expired state.
            if (actionTimer[activeSprite] == -2 && actionTable[currentAction[activeSprite] * 14 + 1] != -1) {
                setAction(actionTable[currentAction[activeSprite] * 14 + 1]);
                return true;
            }
        }
        return false;
    }

    private static void focusCameraOn(Sprite sprite) {
        cameraPanning = false;
        int halfWidth = (screenWidth >> 1 << 10) / 32;
        int halfHeight = (screenHeight >> 1 << 10) / 32;
        // Horizontal lead grows with velocity; a velocity of 4143 leads by a full half screen, and
        // larger ones are clamped.
        int leadX = sprite.velX * halfWidth / 4143;
        int leadY = sprite.velY * halfHeight / 4143;
        halfHeight += 768;
        // The vertical range shifts with how far down the map the sprite is, and is widened by
        // three quarters of a tile beforehand.
        int rangeY = halfHeight + (sprite.anchorY * ((screenHeight << 10) / 32) / (mapHeight << 10) - (screenHeight >> 1 << 10) / 32 << 8 >> 10);
        int offsetX = clamp(leadX, -halfWidth, halfWidth);
        int offsetY = clamp(leadY, -rangeY, rangeY);
        int direction = sprite.velX > 0 ? 1 : -1;
        // No horizontal lead when a wall is just ahead.
        for (int i = 0; i < 4; i++) {
            // Both the tile at the sprite's row and the one above must block, so a single low step
            // still allows lead.
            if (blocksMovement(sprite.velX, tileAt((sprite.anchorX >> 10) + i * direction, sprite.anchorY >> 10))
                    && blocksMovement(sprite.velX, tileAt((sprite.anchorX >> 10) + i * direction, (sprite.anchorY >> 10) - 1))) {
                offsetX = 0;
            }
        }
        setCameraTarget(sprite.anchorX - halfWidth + offsetX, sprite.anchorY - rangeY + offsetY);
    }

    private static void setCamera(int x, int y) {
        cameraPanning = false;
        cameraAnchorX = x;
        cameraX = x;
        cameraAnchorY = y;
        cameraY = y;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - (screenWidth << 10) / 32);
        // Only the bottom edge is clamped here, so a target above the map top keeps its negative
        // Y.
        cameraY = cameraY > (mapHeight << 10) - (screenHeight << 10) / 32 ? (mapHeight << 10) - (screenHeight << 10) / 32 : cameraY;
    }

    private static void setCameraTarget(int x, int y) {
        cameraPanning = false;
        cameraAnchorX = clamp(x, 0, (mapWidth << 10) - (screenWidth << 10) / 32);
        cameraAnchorY = y > (mapHeight << 10) - (screenHeight << 10) / 32 ? (mapHeight << 10) - (screenHeight << 10) / 32 : y;
    }

    // Stop 0 is the start tile, stop checkpointCount + 1 the goal, the rest are checkpoints.
    private static void startCameraPan(int stop) {
        cameraStop = stop;
        panTime = 0;
        int targetX;
        int targetY;
        if (stop == 0) {
            targetX = (startTileX << 10) - (screenWidth >> 1 << 10) / 32;
            targetY = (startTileY << 10) - (screenHeight >> 1 << 10) / 32;
        } else if (stop == checkpointCount + 1) {
            targetX = (goalTileX << 10) - (screenWidth >> 1 << 10) / 32;
            targetY = (goalTileY << 10) - (screenHeight >> 1 << 10) / 32;
        } else {
            // Checkpoints are aimed at their tile centre (plus 512), while start and goal use the
            // tile corner.
            targetX = (checkpoints[cameraStop - 1 << 1] << 10) + 512 - (screenWidth >> 1 << 10) / 32;
            targetY = (checkpoints[(cameraStop - 1 << 1) + 1] << 10) + 512 - (screenHeight >> 1 << 10) / 32;
        }
        cameraAnchorX = cameraX;
        cameraAnchorY = cameraY;
        int dx = (targetX >> 8) - (cameraX >> 8);
        int dy = (targetY >> 8) - (cameraY >> 8);
        int distanceSquared;
        int guess = distanceSquared = dx * dx + dy * dy;
        // Newton iteration for the pan distance; the duration grows with it.
        while (true) {
            // A zero squared distance would divide by zero in the next step, so the guess is
            // raised to 1.
            if (guess == 0) {
                guess = 1;
            }
            // Works in 1/256 units: squared distance times 256 over a root in 1/16 units keeps the
            // halving step in 1/16 units, so the loop stops when two guesses differ by under 256.
            int next = guess + (distanceSquared << 8) / guess >> 1;
            if (guess - next < 256 && next - guess < 256) {
                // The duration is half of (root + 1) * 32 plus 20000, so a zero-length pan still
                // lasts 10016 and longer pans take proportionally longer.
                panDuration = (panDuration = next + 1 << 5) + 20000 >> 1;
                return;
            }
            guess = next;
        }
    }

    private static int easeBetween(int from, int to, int time, int duration) {
        int scale = duration;
        int elapsed = time;
        int total = duration;
        int progress;
        // A negative or past-the-end time is clamped so the curve never runs beyond its endpoints;
        // a zero duration divides by zero.
        if ((progress = (elapsed << 14) / total) < 0) {
            progress = 0;
        }
        if (progress > 32768) {
            progress = 32768;
        }
        // Smoothstep-shaped curve on a 2^14 scale: (24576 - p) * p^2 gives 0 at p = 0 and 16384 at
        // p = 16384, rising slowly at both ends.
        return interpolate(from, to, (((24576 - progress) * progress >> 13) * progress >> 14) * scale >> 14, duration);
    }

    private static void updateCamera(int elapsed, boolean followPlayer) {
        if (cameraPanning) {
            // Once the pan time passes its duration the camera moves on to the next stop, wrapping
            // from the goal back to the start tile.
            if ((panTime += elapsed >> 6) > panDuration) {
                startCameraPan((cameraStop + 1) % (checkpointCount + 2));
            }
            int targetX;
            int targetY;
            if (cameraStop == 0) {
                targetX = (startTileX << 10) - (screenWidth >> 1 << 10) / 32;
                targetY = (startTileY << 10) - (screenHeight >> 1 << 10) / 32;
            } else if (cameraStop == checkpointCount + 1) {
                targetX = (goalTileX << 10) - (screenWidth >> 1 << 10) / 32;
                targetY = (goalTileY << 10) - (screenHeight >> 1 << 10) / 32;
            } else {
                targetX = (checkpoints[cameraStop - 1 << 1] << 10) + 512 - (screenWidth >> 1 << 10) / 32;
                targetY = (checkpoints[(cameraStop - 1 << 1) + 1] << 10) + 512 - (screenHeight >> 1 << 10) / 32;
            }
            cameraX = easeBetween(cameraAnchorX, targetX, panTime >> 4, panDuration >> 4);
            cameraY = easeBetween(cameraAnchorY, targetY, panTime >> 4, panDuration >> 4);
            cameraX = clamp(cameraX, 0, (mapWidth << 10) - (screenWidth << 10) / 32);
            cameraY = cameraY > (mapHeight << 10) - (screenHeight << 10) / 32 ? (mapHeight << 10) - (screenHeight << 10) / 32 : cameraY;
            return;
        }
        int dx = cameraAnchorX - cameraX;
        int dy = cameraAnchorY - cameraY;
        // The per-frame speed limit is proportional to the remaining distance, so the camera slows
        // as it nears the anchor.
        int maxStepX = (dx >> 3) * elapsed >> 15;
        int maxStepY = (dy >> 3) * elapsed >> 15;
        int signX = dx < 0 ? -1 : 1;
        int signY = dy < 0 ? -1 : 1;
        cameraVelX = clamp(cameraVelX + (dx * 200 >> 16), -maxStepX * signX, maxStepX * signX);
        // Vertical speed is held to half the horizontal limit while gaining a little more
        // acceleration per unit distance.
        cameraVelY = clamp(cameraVelY + (dy * 240 >> 16), -maxStepY * signY >> 1, maxStepY * signY >> 1);
        cameraX += cameraVelX;
        cameraY += cameraVelY;
        if (followPlayer) {
            // Keep the player inside the middle half of the screen.
            int marginX = ((screenWidth >> 1) - (screenWidth >> 1 >> 1) << 10) / 32;
            int marginY = ((screenHeight >> 1) - (screenHeight >> 1 >> 1) << 10) / 32;
            cameraX = clamp(cameraX, sprites[playerIndex].x - (screenWidth >> 1 << 10) / 32 - marginX, sprites[playerIndex].x - (screenWidth >> 1 << 10) / 32 + marginX);
            // The vertical window is offset by half a tile (512) so the player is framed slightly
            // above their feet.
            cameraY = clamp(cameraY, sprites[playerIndex].y - (screenHeight >> 1 << 10) / 32 - 512 - marginY, sprites[playerIndex].y - (screenHeight >> 1 << 10) / 32 - 512 + marginY);
        }
        // The camera is clamped so it never shows past the right or bottom map edge; only X is
        // kept at or above zero.
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - (screenWidth << 10) / 32);
        cameraY = cameraY > (mapHeight << 10) - (screenHeight << 10) / 32 ? (mapHeight << 10) - (screenHeight << 10) / 32 : cameraY;
    }

    // Handles pickups and the level's goal condition; returns true once the level ends.
    private static boolean checkGoal() {
        int centerX = sprites[playerIndex].x + (sprites[playerIndex].stepX >> 1) >> 10;
        int centerY = sprites[playerIndex].y + (sprites[playerIndex].stepY >> 1) >> 10;
        int tileX = sprites[playerIndex].x >> 10;
        int tileY = sprites[playerIndex].y >> 10;
        // Items occupy tile ids from 49 up, so subtracting 49 gives the item's bit in the
        // collectible mask; other tiles give a negative value.
        int centerItem = tileAt(centerX, centerY) - 49;
        int tileItem = tileAt(tileX, tileY) - 49;
        int item = centerItem;
        // The tile under the sprite's origin takes priority over the one at its centre when both
        // hold an item.
        if (tileItem >= 0) {
            item = tileItem;
        }
        switch (goalType) {
            case 0:
                // The goal counts only after bit 4 of the collectible mask is cleared, and on the
                // goal tile or the one above it.
                if (centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1) && (collectibleMask & 0x10) == 0) {
                    results[6 * playerIndex + 5] = levelTime;
                    saveLevelResult();
                    finishLevel();
                    return true;
                }
                // Items must be collected in order.
                if (item >= 0 && (collectibleMask & 1 << item) != 0 && (item == 0 || (collectibleMask & 1 << item - 1) == 0)) {
                    collectibleMask ^= 1 << item;
                    collectFlash = 0x1f400 | 1 << item;
                    if (goalType == 0) {
                        // Collection times fill result slots 0 to 4; slot 5 holds the finish time,
                        // so more than five ordered items would overwrite it.
                        results[6 * playerIndex + collectedCount] = levelTime;
                        collectedCount++;
                    }
                }
                if (timeLimited && levelTime >= levelTable[levelIndex * 28 + 5]) {
                    results[6 * playerIndex + 5] = 0;
                    saveLevelResult();
                    finishLevel();
                    return true;
                }
                break;
            case 1:
                if (item >= 0 && (collectibleMask & 1 << item) != 0) {
                    collectibleMask ^= 1 << item;
                    collectFlash = 0x1f400 | 1 << item;
                    if (--itemsLeft == 0) {
                        results[6 * playerIndex + 5] = levelTime;
                        saveLevelResult();
                        finishLevel();
                        return true;
                    }
                }
                if (timeLimited && levelTime >= timeLimit) {
                    results[6 * playerIndex + 5] = 0;
                    saveLevelResult();
                    finishLevel();
                    return true;
                }
                break;
            case 2:
                if (centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1)) {
                    results[6 * playerIndex + 5] = levelTime;
                    saveLevelResult();
                    finishLevel();
                    return true;
                }
                if (levelTable[levelIndex * 28 + 4] - levelTime < 0) {
                    timeUp = true;
                    // Running out of time finishes the level with the full time allowance, or zero
                    // when the level is time-limited.
                    results[6 * playerIndex + 5] = timeLimited ? 0 : levelTable[levelIndex * 28 + 4];
                    saveLevelResult();
                    finishLevel();
                    return true;
                }
                break;
            case 3:
                if (item >= 0 && (collectibleMask & 1 << item) != 0) {
                    if (levelIndex == 2 || levelIndex == 3 || levelIndex == 6) {
                        pickupEffect = 2;
                        pickupEffectTimer = 3;
                    }
                    collectibleMask ^= 1 << item;
                    collectFlash = 0x1f400 | 1 << item;
                    itemsLeft--;
                }
                // Ends when a positive time limit runs out, or on reaching the goal with every
                // item taken.
                if (timeLimit > 0 && timeLimit - levelTime <= 0 || centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1) && itemsLeft == 0) {
                    results[6 * playerIndex + 5] = levelTime;
                    saveLevelResult();
                    finishLevel();
                    return true;
                }
                break;
            case 4:
            case 5:
                if (item >= 0 && (collectibleMask & 1 << item) != 0) {
                    pickupEffect = 2;
                    pickupEffectTimer = 3;
                    collectibleMask ^= 1 << item;
                    collectFlash = 0x1f400 | 1 << item;
                }
                // One-time hints shown on the first use of these actions.
                if (currentAction[activeSprite] == 40 && (hintMask & 2) != 0) {
                    hintMask ^= 2;
                    showMessage(-1, texts[170], 1000, false, false);
                } else if ((currentAction[activeSprite] == 86 || currentAction[activeSprite] == 82) && (hintMask & 4) != 0) {
                    hintMask ^= 4;
                    showMessage(-1, texts[171], 1000, false, false);
                }
                // Reaching the goal here needs only item 0 collected, and the player is placed
                // just below the goal tile row moving upward.
                if (centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1) && (collectibleMask & 1) == 0) {
                    Sprite sprite = sprites[activeSprite];
                    sprites[activeSprite].fallSpeed = -1536;
                    sprite.stepY = -1536;
                    sprites[activeSprite].y = sprites[activeSprite].anchorY = (goalTileY + 1 << 10) - 1;
                    sprites[activeSprite].onGround = false;
                    finishLevel();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Replaces marker tile 63 with a spawned object.
    private static void spawnMarkedTiles() {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (tileMap[row * mapWidth + col] == 63) {
                    // The object is placed at the tile's horizontal centre and bottom edge; the
                    // marker is then cleared so it spawns once.
                    spawnEffect(2, (col << 10) + 512, (row << 10) + 1024, 0);
                    tileMap[row * mapWidth + col] = 0;
                }
            }
        }
    }

    private static int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return tileMap[y * mapWidth + x];
        }
        return -1;
    }

    // Draws an arrow at the screen edge pointing toward an off-screen checkpoint or the goal.
    private static void drawTargetIndicator(int checkpoint) {
        int spriteX = sprites[activeSprite].anchorX - cameraX << 5 >> 10;
        int spriteY = sprites[activeSprite].anchorY - cameraY << 5 >> 10;
        int targetX;
        int targetY;
        // Indices below the checkpoint count pick a checkpoint; any other value points at the
        // goal.
        if (checkpoint < checkpointCount) {
            targetX = (checkpoints[checkpoint << 1] << 10) - cameraX << 5 >> 10;
            targetY = (checkpoints[(checkpoint << 1) + 1] << 10) - cameraY << 5 >> 10;
        } else {
            targetX = (goalTileX << 10) - cameraX << 5 >> 10;
            targetY = (goalTileY << 10) - cameraY << 5 >> 10;
        }
        int right = screenWidth - 5;
        int bottom = screenHeight - 5;
        int transform = 0;
        int offScreen = 0;
        // Each edge test moves the target onto the screen border along the line from the sprite,
        // so the arrow stays on the sprite-to-target direction; later edges override the transform
        // chosen earlier.
        if (targetX > right) {
            targetY = lineYAtX(right, spriteX, spriteY, targetX, targetY);
            targetX = right;
            offScreen = 1;
        }
        if (targetY > bottom) {
            targetX = lineXAtY(bottom, spriteX, spriteY, targetX, targetY);
            targetY = bottom;
            transform = 1;
            offScreen = 1;
        }
        if (targetX < 5) {
            targetY = lineYAtX(5, spriteX, spriteY, targetX, targetY);
            targetX = 5;
            transform = 4;
            offScreen = 1;
        }
        if (targetY < 5) {
            targetX = lineXAtY(5, spriteX, spriteY, targetX, targetY);
            targetY = 5;
            transform = 3;
            offScreen = 1;
        }
        if (offScreen != 0) {
            // Nothing is drawn when the target is already on screen.
            drawImage(168, targetX, targetY, 3, transform);
        }
    }
}
