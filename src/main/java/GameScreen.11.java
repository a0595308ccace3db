import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int tick;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean redraw;
    private static int cursor;
    private static int selection;
    private static byte[] buffer;
    private static boolean soundEnabled;
    private static boolean vibraEnabled = false;
    private static boolean running;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static short[] trackData;
    private static int currentRider;
    private static int currentCombo;
    private static int stage;
    private static int meter;
    private static int meterFlash;
    private static Voice[] combos;
    private static Mover spareContact;
    private static Sprite[] riders;
    private static Mover[] contacts;
    private static int[] table256;
    private static int[] table968;
    private static int[] surfaceMaterials;
    private static int[] materialFriction;
    private static int[] materialSpeedLimits;
    private static int[] speedDamping;
    private static int[] surfaceSlopes;
    private static int[] table108;
    private static int[] stateTable;
    private static int[] riderStates;
    private static int[] riderStepTimes;
    private static int inputBits;
    private static int levelLength;
    private static int startTileX;
    private static int startTileY;
    private static short[] groundHeights;
    private static int gameTime;
    private static int gameMode;

    private static void updateCombo() {
        if (combos[currentCombo].pendingPoints > 0) {
            if (riderStates[currentRider] != combos[currentCombo].trickState) {
                commitCombo();
            } else if (stateTable[riderStates[currentRider] * 14 + 12] != 5 || riders[currentRider].velocityY < 0) {
                // The slot at index trickCount is the trick still being built, so finished tricks
                // occupy slots 0 to trickCount-1.
                combos[currentCombo].trickPoints[combos[currentCombo].trickCount] += combos[currentCombo].pendingPoints;
                combos[currentCombo].score += combos[currentCombo].pendingPoints * combos[currentCombo].multiplier;
                // A startTime of -1 means no combo is running. The first banked points start the
                // two-second window.
                if (combos[currentCombo].startTime == -1) {
                    combos[currentCombo].startTime = gameTime;
                }
            }
        } else if (combos[currentCombo].meterPoints > 0) {
            // The gain doubles meterPoints (shift left 11, right 10), and the meter is fixed point
            // with 1024 per unit. Example: 300 points give a gain of 600.
            int gain = combos[currentCombo].meterPoints << 11 >> 10;
            // the meter has crossed into a new whole unit
            if (meter + gain >> 10 > meter >> 10) {
                addEffect(196611, screenWidth - 5 - 21 - 20, 36, 0);
                meterFlash = 400;
            }
            // The meter is capped at 5120, which is five whole units of 1024.
            if ((meter += gain) > 5120) {
                meter = 5120;
            }
            onMeterChanged();
            combos[currentCombo].score += combos[currentCombo].meterPoints * combos[currentCombo].multiplier;
            combos[currentCombo].meterPoints = 0;
        }
        // a combo closes two seconds after it started once nothing is pending
        if (combos[currentCombo].startTime != -1 && gameTime - combos[currentCombo].startTime >= 2000 && combos[currentCombo].pendingPoints == 0) {
            commitCombo();
            // bonus is zeroed before it is added to the score, so this step adds nothing to the
            // score.
            combos[currentCombo].bonus = 0;
            for (int trick = 0; trick < combos[currentCombo].trickCount; trick++) {
                combos[currentCombo].trickPoints[trick] = 0;
            }
            combos[currentCombo].score += combos[currentCombo].bonus;
            combos[currentCombo].trickCount = 0;
            combos[currentCombo].pendingPoints = 0;
            // Putting startTime back to -1 stops the close from firing again until new points
            // arrive.
            combos[currentCombo].startTime = -1;
            combos[currentCombo].meterPoints = 0;
            onComboCleared();
        }
    }

    private static void drawScore(int comboIndex) {
        drawText(new StringBuffer().append("").append(combos[comboIndex].score).toString(), screenWidth - 5, 5, 24);
        for (int popup = 0; popup < 8; popup++) {
            int remaining;
            int popupY;
            // popups holds eight pairs of (expiry time, value). A popup is drawn while its expiry
            // is still ahead and it has not risen to y 25 or above. It starts about a quarter of
            // the screen down and climbs roughly 3/8 of the screen height over three seconds.
            if ((remaining = combos[comboIndex].popups[popup << 1] - gameTime) > 0 && (popupY = (screenHeight >> 2) - ((3000 - remaining) * screenHeight * 3 >> 13)) > 25) {
                drawText(new StringBuffer().append("").append(combos[comboIndex].popups[(popup << 1) + 1]).toString(), screenWidth >> 1, popupY, 17);
            }
        }
        if (combos[comboIndex].startTime != -1 && (combos[comboIndex].trickCount > 0 || combos[comboIndex].pendingPoints > 0)) {
            // While points are pending, show the trick being built. Otherwise show the last
            // finished one. The condition above ensures trickCount is at least 1 in the second
            // case.
            int points = combos[comboIndex].trickPoints[combos[comboIndex].trickCount];
            if (combos[comboIndex].pendingPoints == 0) {
                points = combos[comboIndex].trickPoints[combos[comboIndex].trickCount - 1];
            }
            int textY;
            // The text starts 20 pixels below the quarter line and drifts up one screen height
            // every 1024 ms, then stops at the quarter line.
            if ((textY = (screenHeight >> 2) + 20 - ((gameTime - combos[comboIndex].startTime) * screenHeight >> 10)) < screenHeight >> 2) {
                textY = screenHeight >> 2;
            }
            drawText(new StringBuffer().append("").append(points).toString(), screenWidth >> 1, textY, 17);
        }
    }

    private static void initRiders() {
        // The lookup tables are loaded once, on the first call, and kept for later calls.
        if (speedDamping == null) {
            speedDamping = loadTable(1, 10674, 48, (int[]) null);
            table256 = loadTable(1, 10722, 256, (int[]) null);
            table968 = loadTable(1, 10978, 968, (int[]) null);
            surfaceSlopes = loadTable(1, 11946, 72, (int[]) null);
            surfaceMaterials = loadTable(1, 12018, 72, (int[]) null);
            materialFriction = loadTable(1, 12090, 16, (int[]) null);
            materialSpeedLimits = loadTable(1, 12106, 32, (int[]) null);
            table108 = loadTable(1, 12138, 108, (int[]) null);
        }
        // Ten riders share one flat contacts array. Rider r owns slots 3r, 3r+1 and 3r+2.
        if (riders == null) {
            riders = new Sprite[10];
            contacts = new Mover[30];
        }
        // each rider owns three contact probes
        for (int rider = 0; rider < 10; rider++) {
            if (riders[rider] == null) {
                riders[rider] = new Sprite();
                contacts[rider * 3] = new Mover();
                contacts[rider * 3 + 1] = new Mover();
                contacts[rider * 3 + 2] = new Mover();
            }
            // resetRider reads currentRider, so it must be set before the call. After the loop it
            // is left at 9.
            currentRider = rider;
            resetRider();
        }
        if (spareContact == null) {
            spareContact = new Mover();
        }
    }

    /**
     * Resets the rider at currentRider. Only contact 0 is enabled, and all three contacts are
     * cleared.
     */
    private static void resetRider() {
        riders[currentRider].contactIndex = 0;
        contacts[3 * currentRider + 2].hit = false;
        contacts[3 * currentRider + 2].enabled = false;
        contacts[3 * currentRider + 2].surface = 0;
        contacts[3 * currentRider + 1].hit = false;
        contacts[3 * currentRider + 1].enabled = false;
        contacts[3 * currentRider + 1].surface = 0;
        contacts[3 * currentRider].hit = false;
        contacts[3 * currentRider].enabled = true;
        contacts[3 * currentRider].surface = 0;
        riders[currentRider].timeAccum = 0;
        riders[currentRider].phase = 0;
        riders[currentRider].gravity = 8800;
        riders[currentRider].locked = false;
        riders[currentRider].offsetDx = 0;
        riders[currentRider].offsetDy = 0;
        riders[currentRider].offsetX = 0;
        // Positions are fixed point with 1024 per tile. The body offset starts 1.5 tiles above the
        // rider point.
        riders[currentRider].offsetY = -1536;
        riders[currentRider].x = startTileX << 10;
        // The rider spawns one tile below the top of the start tile.
        riders[currentRider].y = (startTileY << 10) + 1024;
        riders[currentRider].drawX = riders[currentRider].x;
        riders[currentRider].drawY = riders[currentRider].y;
        riders[currentRider].drawOffsetX = riders[currentRider].offsetX;
        riders[currentRider].drawOffsetY = riders[currentRider].offsetY;
        riders[currentRider].dx = 0;
        riders[currentRider].dy = 0;
        riders[currentRider].velocityX = 0;
        riders[currentRider].velocityY = 0;
        riders[currentRider].spin = 0;
        riders[currentRider].groundSpeed = 0;
        riders[currentRider].prevVelocityX = 0;
        riders[currentRider].prevVelocityY = 0;
        // A start in the second half of the level (at or past levelLength/2 tiles) faces left,
        // unless gameMode is 2 and stage is 3.
        if (riders[currentRider].x >= levelLength << 9 && (gameMode != 2 || stage != 3)) {
            riders[currentRider].facingRight = false;
        } else {
            riders[currentRider].facingRight = true;
        }
        riders[currentRider].useFeetContact = false;
        riders[currentRider].animation = 0;
        riders[currentRider].effect = 0;
        riders[currentRider].armAngle = 0;
        riders[currentRider].legAngle = 0;
        riders[currentRider].headAngle = 0;
        riders[currentRider].boardAngle = 0;
        riders[currentRider].boardTilt = 0;
        riders[currentRider].lean = 0;
        riders[currentRider].crouch = 0;
        riders[currentRider].twist = 0;
        riders[currentRider].flipAngle = 0;
        riders[currentRider].flipSpeed = 0;
        riders[currentRider].landTimer = 0;
        riders[currentRider].accelX = 0;
        riders[currentRider].accelY = 0;
        riders[currentRider].stability = 65536;
        riders[currentRider].control = 65536;
        riders[currentRider].lockFacing = false;
        riders[currentRider].inputMask = 0;
        riders[currentRider].trickId = 0;
        riders[currentRider].rotationSpeed = 0;
        riders[currentRider].rotation = 0;
    }

    /**
     * Advances the rider at currentRider by one 30 ms frame and always returns 30. If stepping
     * ends up in a state that left the rider airborne, the temporary airborne flag is set.
     */
    private static int updateRider(int elapsed) {
        int airborne = 0;
        riders[currentRider].inputMask |= inputBits;
        riders[currentRider].prevVelocityX = riders[currentRider].velocityX;
        riders[currentRider].prevVelocityY = riders[currentRider].velocityY;
        // Time is added in 30 ms steps, so once the accumulator passes 30 a full step runs. A full
        // step moves the rider and resets the per-step deltas. A partial step only interpolates
        // the drawn position.
        riders[currentRider].timeAccum += 30;
        int step;
        int fullStep;
        if (riders[currentRider].timeAccum >= 30) {
            step = 30;
            riders[currentRider].timeAccum -= 30;
            fullStep = 1;
        } else {
            step = 0 + riders[currentRider].timeAccum;
            fullStep = 0;
        }
        advanceRider(riders[currentRider], step);
        int freeMove = 0;
        int prevX = riders[currentRider].x;
        int prevY = riders[currentRider].y;
        // No probe hit anything this step. A grounded rider is slid along the slope of the surface
        // under the feet contact (probe 0) or the board contact (probe 2).
        if (!contacts[3 * currentRider].hit && !contacts[3 * currentRider + 1].hit && !contacts[3 * currentRider + 2].hit) {
            if (fullStep != 0 && !riders[currentRider].locked && isOnGround(riders[currentRider])) {
                int slope = surfaceSlopes[riders[currentRider].useFeetContact ? contacts[3 * currentRider].surface : contacts[3 * currentRider + 2].surface];
                int contactX = riders[currentRider].useFeetContact ? contacts[3 * currentRider].x + contacts[3 * currentRider].offsetX - riders[currentRider].offsetX - riders[currentRider].offsetDx
                        : contacts[3 * currentRider + 2].x + contacts[3 * currentRider + 2].offsetX;
                int contactY = riders[currentRider].useFeetContact ? contacts[3 * currentRider].y + contacts[3 * currentRider].offsetY - riders[currentRider].offsetY - riders[currentRider].offsetDy
                        : contacts[3 * currentRider + 2].y + contacts[3 * currentRider + 2].offsetY;
                // Surfaces 8, 9, 11 and 12 move the rider vertically with x pinned to the contact.
                // All other surfaces move x and derive y from the slope, which is fixed point with
                // 1024 as 1.
                if (riders[currentRider].useFeetContact && (contacts[3 * currentRider + riders[currentRider].contactIndex].surface == 11 || contacts[3 * currentRider + riders[currentRider].contactIndex].surface == 12
                        || contacts[3 * currentRider].surface == 8 || contacts[3 * currentRider].surface == 9)) {
                    riders[currentRider].y += riders[currentRider].dy + riders[currentRider].velocityY * 30 / 1024;
                    riders[currentRider].x = contactX;
                } else {
                    riders[currentRider].x += riders[currentRider].dx + riders[currentRider].velocityX * 30 / 1024;
                    riders[currentRider].y = slope * (riders[currentRider].x - contactX) / 1024 + contactY;
                }
                riders[currentRider].offsetX += riders[currentRider].offsetDx;
                riders[currentRider].offsetY += riders[currentRider].offsetDy;
                riders[currentRider].contactIndex = riders[currentRider].useFeetContact ? 0 : 2;
            } else if (fullStep != 0) {
                freeMove = 1;
            }
        } else {
            int applyContact = 1;
            // The feet probe wins when the board probe missed or is farther away. On a tie it wins
            // only when feet contact is off.
            if (contacts[3 * currentRider].hit && (!contacts[3 * currentRider + 2].hit || contacts[3 * currentRider].distance < contacts[3 * currentRider + 2].distance
                    || !riders[currentRider].useFeetContact && contacts[3 * currentRider].distance == contacts[3 * currentRider + 2].distance)) {
                if (contacts[3 * currentRider].surface != 0) {
                    // Surfaces 15 and 16 snap the rider to the feet probe but skip the velocity
                    // projection below.
                    if (contacts[3 * currentRider].surface != 15 && contacts[3 * currentRider].surface != 16) {
                        riders[currentRider].contactIndex = 0;
                        riders[currentRider].x = contacts[3 * currentRider + riders[currentRider].contactIndex].x + contacts[3 * currentRider + riders[currentRider].contactIndex].offsetX - riders[currentRider].offsetX;
                        riders[currentRider].y = contacts[3 * currentRider + riders[currentRider].contactIndex].y + contacts[3 * currentRider + riders[currentRider].contactIndex].offsetY - riders[currentRider].offsetY;
                        contacts[3 * currentRider + 2].surface = 0;
                    } else {
                        riders[currentRider].x = contacts[3 * currentRider].x + contacts[3 * currentRider].offsetX - riders[currentRider].offsetX;
                        riders[currentRider].y = contacts[3 * currentRider].y + contacts[3 * currentRider].offsetY - riders[currentRider].offsetY;
                        applyContact = 0;
                    }
                } else {
                    freeMove = 1;
                    applyContact = 0;
                }
            } else if (contacts[3 * currentRider + 2].hit
                    && (isOnGround(riders[currentRider]) && (!contacts[3 * currentRider + 1].hit || contacts[3 * currentRider + 2].distance < contacts[3 * currentRider + 1].distance) || !isOnGround(riders[currentRider]))) {
                if (contacts[3 * currentRider + 2].surface != 0) {
                    riders[currentRider].contactIndex = 2;
                    riders[currentRider].x = contacts[3 * currentRider + riders[currentRider].contactIndex].x + contacts[3 * currentRider + riders[currentRider].contactIndex].offsetX;
                    riders[currentRider].y = contacts[3 * currentRider + riders[currentRider].contactIndex].y + contacts[3 * currentRider + riders[currentRider].contactIndex].offsetY;
                    contacts[3 * currentRider].surface = 0;
                } else {
                    freeMove = 1;
                    applyContact = 0;
                }
            } else {
                // Probe 1 is the fallback. It snaps the rider using half of the body offset.
                riders[currentRider].contactIndex = 1;
                riders[currentRider].x = contacts[3 * currentRider + riders[currentRider].contactIndex].x + contacts[3 * currentRider + riders[currentRider].contactIndex].offsetX - riders[currentRider].offsetX / 2;
                riders[currentRider].y = contacts[3 * currentRider + riders[currentRider].contactIndex].y + contacts[3 * currentRider + riders[currentRider].contactIndex].offsetY - riders[currentRider].offsetY / 2;
                contacts[3 * currentRider + 2].surface = 0;
                contacts[3 * currentRider].surface = 0;
            }
            if (applyContact != 0) {
                // On most surfaces the velocity is rebuilt from groundSpeed along the tangent
                // (-normalY, normalX). On surfaces 8, 9, 11, 12, 14 and 17 the existing velocity
                // is instead projected onto the tangent, and groundSpeed is negated.
                if (contacts[3 * currentRider + riders[currentRider].contactIndex].surface != 17 && contacts[3 * currentRider + riders[currentRider].contactIndex].surface != 14
                        && contacts[3 * currentRider + riders[currentRider].contactIndex].surface != 9 && contacts[3 * currentRider + riders[currentRider].contactIndex].surface != 8
                        && contacts[3 * currentRider + riders[currentRider].contactIndex].surface != 12 && contacts[3 * currentRider + riders[currentRider].contactIndex].surface != 11) {
                    // follow the surface tangent with the ground speed
                    riders[currentRider].velocityX = (riders[currentRider].groundSpeed * -contacts[3 * currentRider + riders[currentRider].contactIndex].normalY + 0 * contacts[3 * currentRider + riders[currentRider].contactIndex].normalX) / 1024;
                    riders[currentRider].velocityY = (0 * -contacts[3 * currentRider + riders[currentRider].contactIndex].normalY + riders[currentRider].groundSpeed * contacts[3 * currentRider + riders[currentRider].contactIndex].normalX) / 1024;
                } else {
                    int tangentSpeed = (riders[currentRider].velocityX * -contacts[3 * currentRider + riders[currentRider].contactIndex].normalY + riders[currentRider].velocityY * contacts[3 * currentRider + riders[currentRider].contactIndex].normalX)
                            / 1024;
                    riders[currentRider].velocityX = -tangentSpeed * contacts[3 * currentRider + riders[currentRider].contactIndex].normalY / 1024;
                    riders[currentRider].velocityY = tangentSpeed * contacts[3 * currentRider + riders[currentRider].contactIndex].normalX / 1024;
                    riders[currentRider].groundSpeed = -riders[currentRider].groundSpeed;
                }
            }
            // Any probe hit forces a full step, so the deltas are cleared below.
            fullStep = 1;
        }
        if (freeMove != 0) {
            riders[currentRider].x += riders[currentRider].dx + riders[currentRider].velocityX * step / 1024;
            riders[currentRider].y += riders[currentRider].dy + riders[currentRider].velocityY * step / 1024;
            riders[currentRider].offsetX += riders[currentRider].offsetDx;
            riders[currentRider].offsetY += riders[currentRider].offsetDy;
        }
        if (fullStep != 0) {
            // A locked rider keeps its body point still. The position change is taken back out of
            // the offset.
            if (riders[currentRider].locked) {
                riders[currentRider].offsetX -= riders[currentRider].x - prevX;
                riders[currentRider].offsetY -= riders[currentRider].y - prevY;
            }
            riders[currentRider].dx = 0;
            riders[currentRider].dy = 0;
            riders[currentRider].offsetDx = 0;
            riders[currentRider].offsetDy = 0;
        }
        if (isOnGround(riders[currentRider])) {
            riders[currentRider].control = 65536;
        }
        int stateFlags = stateTable[riderStates[currentRider] * 14 + 8];
        // Step times that are 0, or 30 or more, are clamped to a single 30 ms frame.
        int stepTime = riderStepTimes[currentRider] > 0 && riderStepTimes[currentRider] < 30 ? riderStepTimes[currentRider] : 30;
        // keep stepping while the rider passes through immediate states
        do {
            if (advanceState(stepTime)) {
                stateFlags = stateTable[riderStates[currentRider] * 14 + 8];
                // When the new state lacks flag 0x800, a facing lock carried over from the
                // previous state flips the rider once as it leaves.
                if (riders[currentRider].lockFacing && (stateFlags & 0x800) == 0) {
                    riders[currentRider].facingRight = !riders[currentRider].facingRight;
                }
                riders[currentRider].lockFacing = (stateTable[riderStates[currentRider] * 14 + 8] & 0x10) != 0;
                riders[currentRider].inputMask = (stateTable[riderStates[currentRider] * 14 + 8] & 0x40) != 0 ? riders[currentRider].inputMask : 0;
                setPose(riders[currentRider], stateTable[riderStates[currentRider] * 14 + 9]);
                setMotion(riders[currentRider], stateTable[riderStates[currentRider] * 14 + 2], stateTable[riderStates[currentRider] * 14 + 3], stateTable[riderStates[currentRider] * 14 + 4], stateTable[riderStates[currentRider] * 14 + 5],
                        stateMode(riderStates[currentRider]));
                riders[currentRider].useFeetContact = (stateTable[riderStates[currentRider] * 14 + 8] & 1) != 0;
                fullStep = 1;
            }
            riders[currentRider].stability += 600;
            if (riders[currentRider].stability > 65536) {
                riders[currentRider].stability = 65536;
            }
            riders[currentRider].control += 330;
            if (riders[currentRider].control > 65536) {
                riders[currentRider].control = 65536;
            }
            if (riderStepTimes[currentRider] == 0 || fullStep != 0) {
                updatePose(riders[currentRider], riders[currentRider].animation, 30);
                updateEffect(riders[currentRider], riders[currentRider].effect, 30, 30);
                updateBody(riders[currentRider], 30);
                // (stateFlags & 4) can only be 0 or 4, never 1. So this test reduces to: flag 2 is
                // set, or the rider is off the ground.
                if ((stateFlags & 2) != 0 || (stateFlags & 4) != 1 && !isOnGround(riders[currentRider])) {
                    contacts[3 * currentRider].surface = 0;
                    contacts[3 * currentRider + 2].surface = 0;
                    airborne = 1;
                }
                int baseAccelX = riders[currentRider].accelX;
                int wasAirborne = airborne;
                int accelX = baseAccelX;
                // Gravity is applied only while airborne. Example: a gravity of 8800 adds
                // 8800*30/1024, which is 257 to velocityY per frame.
                int accelY = riders[currentRider].accelY + (airborne != 0 ? riders[currentRider].gravity * 30 / 1024 : 0);
                if (isOnGround(riders[currentRider])) {
                    int speed = vectorLength(riders[currentRider].velocityX, riders[currentRider].velocityY);
                    // The speed limit comes from a pair per material: even entries for moving
                    // downward, odd entries otherwise. It is scaled by 3400/1024.
                    int speedLimit = materialSpeedLimits[surfaceMaterials[contacts[3 * currentRider + riders[currentRider].contactIndex].surface] + (riders[currentRider].velocityY > 0 ? 0 : 1)] * 3400 / 1024;
                    // accelerating along the current direction of travel
                    if ((riders[currentRider].velocityX * riders[currentRider].accelX + riders[currentRider].velocityY * riders[currentRider].accelY) / 1024 > 0) {
                        if (speed > speedLimit) {
                            // Over the limit, friction opposes the velocity direction. speed is
                            // over the limit here, so it is nonzero.
                            int friction = materialFriction[surfaceMaterials[contacts[3 * currentRider + riders[currentRider].contactIndex].surface] >> 1];
                            accelX -= friction * riders[currentRider].velocityX / speed;
                            accelY -= friction * riders[currentRider].velocityY / speed;
                        } else {
                            // Under the limit, thrust is scaled from one of 12 damping steps by
                            // speed. Example: with a limit of 1200 and a speed of 450, the index
                            // is 450/100, which is 4. A limit below 12 makes the divisor zero.
                            int dampIndex = min(speed / (speedLimit / 12), 11);
                            accelX = accelX * speedDamping[dampIndex] / 1024;
                            accelY = accelY * speedDamping[dampIndex] / 1024;
                        }
                    }
                }
                riders[currentRider].velocityX += accelX;
                riders[currentRider].velocityY += accelY;
                if (isOnGround(riders[currentRider])) {
                    // Ground speed caps are 3400 on flat ground (normalY of -1024), 5250 on
                    // vertical walls, and 4000 on other slopes. Airborne fall speed is capped at
                    // 17300.
                    int maxSpeed = contacts[3 * currentRider + riders[currentRider].contactIndex].normalY == -1024 ? 3400
                            : abs(contacts[3 * currentRider + riders[currentRider].contactIndex].normalX) == 1024 ? 5250 : 4000;
                    int speedSquared;
                    // The squared speeds are compared to avoid a square root unless the cap
                    // applies. The values must stay small enough that the square fits in an int.
                    if ((speedSquared = riders[currentRider].velocityX * riders[currentRider].velocityX + riders[currentRider].velocityY * riders[currentRider].velocityY) > maxSpeed * maxSpeed) {
                        int speedLength = isqrt(speedSquared);
                        riders[currentRider].velocityX = riders[currentRider].velocityX * maxSpeed / speedLength;
                        riders[currentRider].velocityY = riders[currentRider].velocityY * maxSpeed / speedLength;
                    }
                } else if (riders[currentRider].velocityY > 17300) {
                    riders[currentRider].velocityY = 17300;
                }
                riders[currentRider].groundSpeed = riders[currentRider].velocityX;
                if (!riders[currentRider].lockFacing) {
                    Sprite rider = riders[currentRider];
                    boolean facing;
                    if (!riders[currentRider].locked) {
                        if (riders[currentRider].velocityX > 0) {
                            facing = true;
                        } else if (riders[currentRider].velocityX < 0) {
                            facing = false;
                        } else {
                            facing = riders[currentRider].facingRight;
                        }
                    } else {
                        facing = riders[currentRider].facingRight;
                    }
                    rider.facingRight = facing;
                }
                if ((stateFlags & 0x800) != 0 && !riders[currentRider].lockFacing) {
                    riders[currentRider].facingRight = !riders[currentRider].facingRight;
                }
            }
            // A full step draws at the true position. A partial step extrapolates by step/30 of
            // the deltas plus the velocity scaled by step/1024.
            if (fullStep != 0) {
                riders[currentRider].drawOffsetX = riders[currentRider].offsetX;
                riders[currentRider].drawOffsetY = riders[currentRider].offsetY;
                riders[currentRider].drawX = riders[currentRider].x;
                riders[currentRider].drawY = riders[currentRider].y;
            } else {
                riders[currentRider].drawOffsetX = riders[currentRider].offsetX + riders[currentRider].offsetDx * step / 30;
                riders[currentRider].drawOffsetY = riders[currentRider].offsetY + riders[currentRider].offsetDy * step / 30;
                riders[currentRider].drawX = riders[currentRider].x + riders[currentRider].dx * step / 30 + riders[currentRider].velocityX * step / 1024;
                riders[currentRider].drawY = riders[currentRider].y + riders[currentRider].dy * step / 30 + riders[currentRider].velocityY * step / 1024;
            }
            // groundHeights is indexed by tile column. A rider drawn more than two tiles below the
            // ground is pulled back to two tiles above it, and event 11 fires.
            int groundY = groundHeights[riders[currentRider].drawX >> 10] << 10;
            if (riders[currentRider].drawY + riders[currentRider].drawOffsetY > groundY + 2048) {
                riders[currentRider].y = groundY - 2048;
                riders[currentRider].drawY = groundY - 2048;
                triggerEvent(11);
            }
        } while (stateMode(riderStates[currentRider]) == 0 && stateTable[riderStates[currentRider] * 14 + 1] != -1);
        return 30;
    }
}
