import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {

    private static int[] pixelBuffer;

    private static int bufferLength;

    private static byte[] idatChunkType = "IDAT".getBytes();

    private static int chunkOffset;

    private static int chunkLength;

    private static int loadProgress = 0;

    private static int loadProgressMax = 100;

    private static boolean soundOn;

    private static int screenWidth;

    private static int screenHeight;

    private static int halfWidth;

    private static byte[] mapData;

    private static String[] strings = new String[207];

    private static boolean[] eventFlags = new boolean[132];

    private static Graphics graphics;

    private static ByteArrayOutputStream accessionOut;

    private static DataOutputStream dataOut;

    private static ByteArrayInputStream byteIn;

    private static DataInputStream dataIn;

    private static GameScreen instance;

    private static int[] stageValues = new int[5];

    private static short[] ruleData = new short[80];

    private static String playerName;

    private static short[] scriptData;

    private static int currentMover;

    private static int playerIndex;

    private static String[] cachedStrings;

    private static int[] effectTypes;

    private static int[] effectX;

    private static int[] effectY;

    private static int[] effectTimers;

    private static int[] effectStates;

    private static int effectCursor;

    private static int gameState;

    private static Contact targetContact;

    private static Mover[] movers;

    // three contact slots per mover
    private static Contact[] contacts;

    private static int[] actionHistory;

    private static int[] actionTimers;

    private static int keyState;

    private static int cameraX;

    private static int cameraY;

    private static int mapWidth;

    private static int mapHeight;

    private static int tickCount;

    private static short[] sineTable;

    // Evaluates a scripted condition code for the current mover.
    private static boolean checkCondition(int condition) {
        // Cases that read targetContact (68) need it to be set before the call. Cases that read
        // actionTimers or actionHistory need those arrays sized for every mover index.
        switch (condition) {
            case 0:
                return true;
            case 1:
                return isOnGround(movers[currentMover]);
            case 2:
                // Each mover owns three consecutive contact slots starting at 3 * currentMover.
                // Slot 0 and slot 2 are read directly, and cases using movers[currentMover].slot
                // pick one of the three. That slot value must stay within 0..2, or the lookup
                // reads another mover's contacts.
                if (contacts[3 * currentMover + 2].active && isOnGround(movers[currentMover])) {
                    return true;
                }
                return false;
            case 3:
                if (contacts[3 * currentMover].active && (contacts[3 * currentMover].shape == 1 || contacts[3 * currentMover].shape == 21)) {
                    return true;
                }
                return false;
            case 4:
                return contacts[3 * currentMover].active;
            case 5:
                if (!contacts[3 * currentMover + 2].active) {
                    return true;
                }
                return false;
            case 6:
                if ((keyState & 0x20) != 0) {
                    return true;
                }
                return false;
            case 7:
                if ((keyState & 0x10) != 0) {
                    return true;
                }
                return false;
            case 8:
                if ((keyState & 1) != 0) {
                    return true;
                }
                return false;
            case 9:
                if ((keyState & 2) != 0) {
                    return true;
                }
                return false;
            case 10:
                return isKeyPressed(32);
            case 11:
                return isKeyPressed(16);
            case 12:
                return isKeyPressed(1);
            case 13:
                return isKeyPressed(2);
            case 14:
                if (matchesTileMask(probeTile(0), 1) && matchesTileMask(probeTile(32), 3)) {
                    return true;
                }
                return false;
            case 15:
                // Cases 15 to 18 swap the 64 and 128 masks when the mover is mirrored, so the same
                // script code tests the facing side in either direction.
                return matchesTileMask(probeTile(0), movers[currentMover].mirrored ? 128 : 64);
            case 16:
                if (!matchesTileMask(probeTile(0), movers[currentMover].mirrored ? 128 : 64)) {
                    return true;
                }
                return false;
            case 17:
                return matchesTileMask(probeTile(0), movers[currentMover].mirrored ? 64 : 128);
            case 18:
                if (!matchesTileMask(probeTile(0), movers[currentMover].mirrored ? 64 : 128)) {
                    return true;
                }
                return false;
            case 19:
                return matchesTileMask(probeTile(0), 252);
            case 20:
                if (contacts[3 * currentMover + 2].active && !matchesKindMask(contacts[3 * currentMover + 2].kind, 1) || contacts[3 * currentMover].active && !matchesKindMask(contacts[3 * currentMover].kind, 1)) {
                    return true;
                }
                return false;
            case 21:
                if (contacts[3 * currentMover + 2].active && !matchesKindMask(contacts[3 * currentMover + 2].kind, 98305)
                        || contacts[3 * currentMover].active && !matchesKindMask(contacts[3 * currentMover].kind, 98305)) {
                    return true;
                }
                return false;
            case 22:
                if (probeTile(32) != 5 && probeTile(32) != 6 && probeTile(32) != 23 && probeTile(32) != 13 && probeTile(32) != 14
                        || (movers[currentMover].offsetY + movers[currentMover].y) % 1024 >= 2 && (movers[currentMover].offsetY + movers[currentMover].y) % 1024 <= 1022) {
                    return false;
                }
                return true;
            case 23:
                if (!matchesTileMask(probeTile(160), movers[currentMover].mirrored ? 2304 : 4608)) {
                    return true;
                }
                return false;
            case 24:
                if (probeTile(160) != 17 && probeTile(160) != 18 && matchesTileMask(probeTile(160), movers[currentMover].mirrored ? 2304 : 4608)) {
                    return false;
                }
                return true;
            case 25:
                if (contacts[3 * currentMover].active && (!movers[currentMover].mirrored && contacts[3 * currentMover].kind == 12
                        && (contacts[3 * currentMover].shape == 6 || contacts[3 * currentMover].shape == 23)
                        || movers[currentMover].mirrored && contacts[3 * currentMover].kind == 11 && (contacts[3 * currentMover].shape == 5 || contacts[3 * currentMover].shape == 23))) {
                    return true;
                }
                return false;
            case 26:
                if (contacts[3 * currentMover].active && (!movers[currentMover].mirrored && contacts[3 * currentMover].kind == 12 && contacts[3 * currentMover].shape == 14
                        || movers[currentMover].mirrored && contacts[3 * currentMover].kind == 11 && contacts[3 * currentMover].shape == 13)) {
                    return true;
                }
                return false;
            case 27:
                if (contacts[3 * currentMover].active && (!movers[currentMover].mirrored && contacts[3 * currentMover].kind == 12 && contacts[3 * currentMover].shape == 13
                        || movers[currentMover].mirrored && contacts[3 * currentMover].kind == 11 && contacts[3 * currentMover].shape == 14)) {
                    return true;
                }
                return false;
            case 28:
                if (contacts[3 * currentMover].active && (!movers[currentMover].mirrored && contacts[3 * currentMover].kind == 12
                        && (contacts[3 * currentMover].shape == 6 || contacts[3 * currentMover].shape == 23)
                        || movers[currentMover].mirrored && contacts[3 * currentMover].kind == 11 && (contacts[3 * currentMover].shape == 5 || contacts[3 * currentMover].shape == 23))) {
                    return false;
                }
                return true;
            case 29:
                if (contacts[3 * currentMover + 2].active && (movers[currentMover].mirrored ? contacts[3 * currentMover + 2].shape == 17 && (probeTile(32) == 17 || probeTile(32) == 5)
                        : contacts[3 * currentMover + 2].shape == 18 && (probeTile(32) == 18 || probeTile(32) == 6))) {
                    return true;
                }
                return false;
            case 30:
                if (probeTile(33) == (movers[currentMover].mirrored ? 17 : 18)) {
                    return true;
                }
                return false;
            case 31:
                if (contacts[3 * currentMover].active && (movers[currentMover].mirrored && contacts[3 * currentMover].shape == 17 || !movers[currentMover].mirrored && contacts[3 * currentMover].shape == 18)) {
                    return true;
                }
                return false;
            case 32:
                if (contacts[3 * currentMover + movers[currentMover].slot].active && matchesKindMask(contacts[3 * currentMover + movers[currentMover].slot].kind, movers[currentMover].mirrored ? 2304 : 4608)) {
                    return true;
                }
                return false;
            case 33:
                if (contacts[3 * currentMover + movers[currentMover].slot].active && matchesKindMask(contacts[3 * currentMover + movers[currentMover].slot].kind, 6912)) {
                    return true;
                }
                return false;
            case 34:
                if (contacts[3 * currentMover + movers[currentMover].slot].kind == 1 && (probeTile(0) == 15 || probeTile(0) == 16)) {
                    return true;
                }
                return false;
            case 35:
                if (!movers[currentMover].mirrored && probeTile(0) == 5 || movers[currentMover].mirrored && probeTile(0) == 6) {
                    return true;
                }
                return false;
            case 36:
                return contacts[3 * currentMover + 2].active;
            case 37:
                if (contacts[3 * currentMover].active && (contacts[3 * currentMover].kind == 1 || contacts[3 * currentMover].kind == 2 || contacts[3 * currentMover].kind == 3
                        || contacts[3 * currentMover].kind == 4 || contacts[3 * currentMover].kind == 5 || contacts[3 * currentMover].kind == 6 || contacts[3 * currentMover].kind == 7)) {
                    return true;
                }
                return false;
            case 38:
                if (!contacts[3 * currentMover + movers[currentMover].slot].blocked && isOnGround(movers[currentMover])) {
                    return true;
                }
                return false;
            case 39:
                if (movers[currentMover].mirrored) {
                    // x & 0x3ff is the position within the current 1024-unit cell. When mirrored,
                    // the test accepts 175..1022; otherwise it accepts 1..849.
                    if ((movers[currentMover].x & 0x3ff) > 174 && (movers[currentMover].x & 0x3ff) < 1023) {
                        return true;
                    }
                    return false;
                }
                if ((movers[currentMover].x & 0x3ff) < 850 && (movers[currentMover].x & 0x3ff) > 0) {
                    return true;
                }
                return false;
            case 40:
                if (probeTile(16) != 17 && probeTile(16) != 18) {
                    return true;
                }
                return false;
            case 41:
                if (probeTile(16) != 17 && probeTile(16) != 18) {
                    return false;
                }
                return true;
            case 42:
                if (probeTile(32) != 17 && probeTile(32) != 18) {
                    return false;
                }
                return true;
            case 43:
                if (probeTile(0) != 17 && probeTile(0) != 5 && probeTile(0) != 18 && probeTile(0) != 6) {
                    return true;
                }
                return false;
            case 44:
                if (probeTile(0) != 5 && probeTile(0) != 6 && probeTile(0) != 17 && probeTile(0) != 18 && (probeTile(9) == 5 || probeTile(9) == 6)) {
                    return true;
                }
                return false;
            case 45:
                if (isNearTarget(movers[currentMover], 2000, 400)) {
                    return true;
                }
                return false;
            case 46:
                return contacts[3 * currentMover + movers[currentMover].slot].active;
            case 47:
                if (contacts[3 * currentMover + 2].active && contacts[3 * currentMover + 2].shape == 20) {
                    return true;
                }
                return false;
            case 48:
                if (probeTile(0) == 20) {
                    return true;
                }
                return false;
            case 49:
                if (!contacts[3 * currentMover + movers[currentMover].slot].blocked && isOnGround(movers[currentMover]) && probeTile(0) != 20) {
                    return true;
                }
                return false;
            case 50:
                if (contacts[3 * currentMover].active && contacts[3 * currentMover].shape == 19) {
                    return true;
                }
                return false;
            case 51:
                if (probeTile(32) != 19) {
                    return true;
                }
                return false;
            case 52:
                if (abs(movers[currentMover].impactX) > 2560) {
                    return true;
                }
                return false;
            case 53:
                if (actionTimers[currentMover] < 300) {
                    return true;
                }
                return false;
            case 54:
                if (actionTimers[currentMover] > 325 && actionHistory[currentMover] == 56) {
                    return true;
                }
                return false;
            case 55:
                if (probeTile(290) == 1) {
                    return true;
                }
                return false;
            case 56:
                if (abs(movers[currentMover].impactY) > 6750) {
                    return true;
                }
                return false;
            case 57:
                if (abs(movers[currentMover].impactY) > 10200) {
                    return true;
                }
                return false;
            case 58:
                if (abs(movers[currentMover].impactY) > 9500) {
                    return true;
                }
                return false;
            case 59:
                if (abs(movers[currentMover].impactY) > 15000) {
                    return true;
                }
                return false;
            case 60:
                if (abs(movers[currentMover].impactY) > 6400) {
                    return true;
                }
                return false;
            case 61:
                if (probeTile(0) != 22 && probeTile(1) != 22) {
                    return true;
                }
                return false;
            case 62:
                if (probeTile(1) != 22
                        && (probeTile(0) != 22 || (movers[currentMover].mirrored ? (movers[currentMover].x & 0x3ff) > 512 : (movers[currentMover].x & 0x3ff) <= 512))) {
                    return false;
                }
                return true;
            case 63:
                if (contacts[3 * currentMover].active && (contacts[3 * currentMover].kind == 15 || contacts[3 * currentMover].kind == 16)) {
                    return true;
                }
                return false;
            case 64:
                if (contacts[3 * currentMover + movers[currentMover].slot].shape != 13 && contacts[3 * currentMover + movers[currentMover].slot].shape != 14) {
                    return false;
                }
                return true;
            case 65:
                if (!matchesTileMask(probeTile(1), 2) && !matchesTileMask(probeTile(5), 2)) {
                    return true;
                }
                return false;
            case 66:
                if (contacts[3 * currentMover + 2].active && (contacts[3 * currentMover + 2].kind == (movers[currentMover].mirrored ? 8 : 9) || contacts[3 * currentMover + 2].kind == 21)
                        && matchesTileMask(probeTile(128), 98305) && matchesTileMask(probeTile(129), 98305)) {
                    return true;
                }
                return false;
            case 67:
                if (probeTile(0) != 13 && probeTile(0) != 14 && probeTile(0) != 25 && probeTile(0) != 26) {
                    return false;
                }
                return true;
            case 68:
                // The reach passed to isNearTarget grows with vertical speed. For example, speedY
                // 2048 gives 2048 * 400 / 1024 = 800.
                if (isNearTarget(movers[currentMover], movers[currentMover].speedY * 400 / 1024, 400) && matchesKindMask(targetContact.kind, 6912)
                        && matchesTileMask(probeTile(192), movers[currentMover].mirrored ? 2304 : 4608) || contacts[3 * currentMover + movers[currentMover].slot].active
                        && matchesKindMask(contacts[3 * currentMover + movers[currentMover].slot].kind, movers[currentMover].mirrored ? 2304 : 4608)
                        && (matchesTileMask(probeTile(128), movers[currentMover].mirrored ? 2304 : 4608) || matchesTileMask(probeTile(129), movers[currentMover].mirrored ? 2304 : 4608))) {
                    return true;
                }
                return false;
            case 69:
                if (contacts[3 * currentMover + movers[currentMover].slot].active
                        && (contacts[3 * currentMover + movers[currentMover].slot].kind == 8 || contacts[3 * currentMover + movers[currentMover].slot].kind == 9)
                        && !matchesTileMask(probeTile(129), movers[currentMover].mirrored ? 2304 : 4608) && !matchesTileMask(probeTile(128), movers[currentMover].mirrored ? 2304 : 4608)) {
                    return true;
                }
                return false;
            case 70:
                if (movers[currentMover].speedY > 1250) {
                    return true;
                }
                return false;
            case 71:
                if (abs(movers[currentMover].speedX) > 1750) {
                    return true;
                }
                return false;
            case 72:
                if (matchesTileMask(probeTile(528), movers[currentMover].mirrored ? 2304 : 4608) && !matchesTileMask(probeTile(528), 6144)) {
                    return true;
                }
                return false;
            case 73:
                return matchesTileMask(probeTile(544), movers[currentMover].mirrored ? 2304 : 4608);
            case 74:
                if (!matchesTileMask(probeTile(129), movers[currentMover].mirrored ? 2304 : 4608) && !matchesTileMask(probeTile(2049), movers[currentMover].mirrored ? 2304 : 4608)) {
                    return false;
                }
                return true;
            case 75:
                if (matchesTileMask(probeTile(1), 1) && matchesTileMask(probeTile(129), 1)) {
                    return true;
                }
                return false;
            case 76:
                return matchesTileMask(probeTile(288), 1);
            case 77:
                // Addition binds tighter than >>, so both sides are tile columns: position >> 10.
                // The condition is true when this frame's speedX would carry the mover into
                // another column. For example, 1020 + 10 moves from column 0 to column 1.
                if (movers[currentMover].x + movers[currentMover].offsetX + movers[currentMover].speedX >> 10 != movers[currentMover].x + movers[currentMover].offsetX >> 10) {
                    return true;
                }
                return false;
            case 78:
                // Code 78 is always false, and so is any code outside 0..80.
                return false;
            case 79:
                if (movers[currentMover].speedY > 0) {
                    return true;
                }
                return false;
            case 80:
                if (movers[currentMover].speedX != 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void releaseSavedStrings() {
        cachedStrings = null;
    }

    private static void loadSavedStrings() {
        // Strings are loaded once and kept until releaseSavedStrings is called. getSavedString and
        // setSavedString need this cache to exist first.
        if (cachedStrings != null) {
            return;
        }
        cachedStrings = new String[9];
        byte[] data;
        // Without a stored "str" record, entry 0 comes from strings[35]. Entries 1..8 come from
        // strings[36] formatted with the numbers 1 to 8.
        if ((data = readRecord("str")) == null) {
            // no stored record: fall back to the default texts
            cachedStrings[0] = strings[35];
            for (int i = 0; i < 8; i++) {
                cachedStrings[i + 1] = formatText(strings[36], new StringBuffer().append("").append(i + 1).toString(), 1);
            }
            return;
        }
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            for (int i = 0; i < 9; i++) {
                cachedStrings[i] = dataIn.readUTF();
            }
            byteIn = null;
            dataIn = null;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static String getSavedString(int index) {
        // There is no bounds check: index must be within 0..8.
        return cachedStrings[index];
    }

    /**
     * The in-memory value changes first, and then all nine entries are written back as one record.
     * If a write fails, for example writeUTF on a null entry, the cache keeps the new value but
     * the stored record is left unchanged.
     */
    private static void setSavedString(int index, String value) {
        cachedStrings[index] = value;
        try {
            accessionOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(accessionOut);
            for (int i = 0; i < 9; i++) {
                dataOut.writeUTF(cachedStrings[i]);
            }
            // The streams are dropped after use so the static fields do not keep the buffer
            // reachable.
            byte[] data = accessionOut.toByteArray();
            accessionOut = null;
            dataOut = null;
            writeRecord("str", data);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void clearEffects() {
        // Only the type is cleared, because type 0 marks a free slot. Positions, timers and states
        // are left as they are and get overwritten by addEffect.
        for (int i = 0; i < 40; i++) {
            effectTypes[i] = 0;
        }
    }

    // Stores an effect in the ring buffer of 40 slots.
    private static void addEffect(int type, int x, int y, int extra) {
        // The slot is taken before the cursor wraps, so it always stays within 0..39. When all 40
        // slots are in use, the oldest entry is overwritten without any check.
        int slot = effectCursor++;
        effectTypes[slot] = type;
        if (effectCursor >= 40) {
            effectCursor = 0;
        }
        effectX[slot] = x;
        effectY[slot] = y;
        effectStates[slot] = 0;
        // The low byte selects the effect kind. The higher bits are flags that drawEffects reads:
        // 0x10000 marks screen coordinates and 0x20000 marks the layer.
        switch (type & 0xff) {
            case 1:
                effectTimers[slot] = 400;
                return;
            case 2:
                effectTimers[slot] = 0;
                return;
            case 3:
                effectTimers[slot] = 1800;
                return;
            case 4:
                effectTimers[slot] = 1400;
                return;
            case 5:
                effectTimers[slot] = 1800;
                break;
            default:
                break;
        }
    }

    private static void updateEffects(int delta) {
        for (int i = 0; i < 40; i++) {
            // Type 2 is the only kind whose timer counts up. It never expires by time; it is
            // removed only when it leaves the map bounds below.
            if (effectTypes[i] == 2) {
                effectTimers[i] += delta;
                // A state 0 effect of type 2 waits until the player comes within 2000 units. It
                // then switches to state 1 and its timer restarts at 0. This check is skipped
                // while gameState is 11.
                if (effectStates[i] == 0 && gameState != 11) {
                    int distanceToPlayer;
                    if ((distanceToPlayer = distance(movers[playerIndex].x - effectX[i], movers[playerIndex].y - effectY[i])) < 2000) {
                        effectStates[i] = 1;
                        effectTimers[i] = 0;
                    }
                } else if (effectStates[i] == 1) {
                    // ((i & 1) << 1) - 1 gives -1 for even slots and +1 for odd ones, so
                    // neighbouring effects drift in opposite directions. The drift is delta * 300
                    // >> 8; for delta 256 that is 300 units.
                    effectX[i] += (((i & 1) << 1) - 1) * (delta * 300 >> 8);
                    // The sine index is masked with 0x1ff, so sineTable must hold at least 512
                    // entries. The timer is divided by 8 first, so one full wave takes 4096 timer
                    // units.
                    effectY[i] -= (delta * 300 >> 8) + (sineTable[effectTimers[i] >> 3 & 0x1ff] * delta / 30 * 300 >> 14);
                }
                // 1024 world units make up one map cell, so the map width in cells is shifted left
                // by 10 to give the bound in world units.
                if (effectX[i] < 0 || effectX[i] > mapWidth << 10) {
                    effectTypes[i] = 0;
                }
                // While gameState is 11, the vertical bound is not enforced, so an effect can move
                // above or below the map and stay alive.
                if (gameState != 11 && (effectY[i] < 0 || effectY[i] > mapHeight << 10)) {
                    effectTypes[i] = 0;
                }
            } else if (effectTypes[i] != 0) {
                // Every other kind counts down from the value set in addEffect. It is freed once
                // its timer goes below zero, not when it reaches zero.
                effectTimers[i] -= delta;
                if (effectTimers[i] < 0) {
                    effectTypes[i] = 0;
                }
            }
        }
    }

    private static void drawEffects(int layer) {
        for (int i = 0; i < 40; i++) {
            int type;
            // Only bit 0x20000 of the type is compared, so the layer must be passed as 0 or
            // 0x20000. Any other value matches no effect.
            if (((type = effectTypes[i]) & 0x20000) == layer) {
                int x = effectX[i];
                int y = effectY[i];
                int timer = effectTimers[i];
                // without this flag the position is in world coordinates
                if ((type & 0x10000) == 0) {
                    // The shift order matters: the camera-relative offset is shifted left by 5 and
                    // then right by 10, so 1024 world units become 32 drawn units. For example, an
                    // offset of 2048 draws 64 units from the camera origin.
                    x = x - cameraX << 5 >> 10;
                    y = y - cameraY << 5 >> 10;
                }
                switch (type & 0xff) {
                    case 1:
                        {
                            int age = 400 - timer;
                            for (int n = 0; n < 4; n++) {
                                int rise = interpolate(0, age, age, 48);
                                // Every random value is seeded from the particle and slot numbers,
                                // so each particle follows the same path on every frame instead of
                                // flickering.
                                int offsetX = pseudoRandom(n * 533 + i * 2342 + 5332) % 48 - 24;
                                int offsetY = -(pseudoRandom(n * 745 + i * 2341 + 3453) % 48);
                                int px = x + interpolate(0, offsetX, age, 400);
                                int py = y
                                        + interpolate(0, offsetY * 200 + rise, age, 400 + pseudoRandom(n * 232 + 422) % 200 - 100) / 200;
                                // The frame steps from 164 down to 162 as age goes from 0 to 400.
                                drawFrame(164 - (age << 1) / 400, px, py, 3, 0);
                            }
                            break;
                        }
                    case 2:
                        if (effectStates[i] == 0) {
                            drawFrame(280, x, y, 33, 0);
                            break;
                        }
                        // After it is triggered, the effect alternates between frames 281 and 282
                        // every 128 ticks. The last argument depends on slot parity, matching the
                        // drift direction set in updateEffects.
                        drawFrame((tickCount >> 7 & 1) + 281, x, y, 33, (i & 1) == 1 ? 0 : 4);
                        break;
                    case 3:
                        {
                            int age = 1800 - timer;
                            for (int n = 0; n < 15; n++) {
                                int baseX = (pseudoRandom(n * 2342 + 241) & 0x1fff) - 4095;
                                int baseY = (pseudoRandom(n * 6543 + 645) & 0x1fff) - 4095;
                                int spreadX = (pseudoRandom(n * 7653 + 4654) & 0x1fff) - 4095;
                                int spreadY = (pseudoRandom(n * 2343 + 8753) & 0x1fff) - 4095;
                                int dirX = baseX + (spreadX * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                int dirY = baseY + (spreadY * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                // The spread is scaled by age >> 15 and then by 42 >> 8, roughly
                                // 0.16, which keeps bursts near the origin. For example, dir 4096
                                // at age 1600 gives 200, then 32.
                                int px = x + ((dirX * age >> 15) * 42 >> 8);
                                // The age * age term adds a curve that grows with time on top of
                                // the straight spread.
                                int py = y + ((dirY * age + (age * -614 * age >> 8) >> 15) * 42 >> 8);
                                int frame;
                                // The frame rises 0, 1, 2 with age, then counts back down via 4 -
                                // frame. It is clamped at 0, so it never goes negative. For
                                // example, age 1800 with a random offset of 0 gives 5, so 4 - 5 =
                                // -1, which is clamped to 0.
                                if ((frame = (age - (pseudoRandom(n) & 0x3ff)) * 5 / 1800) > 2) {
                                    frame = 4 - frame;
                                }
                                if (frame < 0) {
                                    frame = 0;
                                }
                                drawFrame(frame + 165, px, py, 3, 0);
                            }
                            break;
                        }
                    case 4:
                        {
                            int age = 1400 - timer;
                            // The particle count falls linearly from 15 at age 0 to none at age
                            // 1400.
                            for (int n = 0; n < 15 - age * 15 / 1400; n++) {
                                int jitter = pseudoRandom(n * 523 + 234) % 62 - 31;
                                int spreadX = (pseudoRandom(n * 7653 + 4654) & 0x7ff) - 1023;
                                int spreadY = (pseudoRandom(n * 2343 + 8753) & 0x7ff) - 1023;
                                int dirX = spreadX * sineTable[(age >> 4) + 127 & 0x1ff] >> 11;
                                int dirY = spreadY * sineTable[(age >> 4) + 127 & 0x1ff] >> 11;
                                int px = x + (dirX * age >> 15) + jitter;
                                int py = y + (dirY * age + (age * 300 * age >> 8) >> 15);
                                graphics.setColor(0);
                                graphics.fillRect(px, py, 2, 2);
                            }
                            break;
                        }
                    case 5:
                        {
                            int age = 3400 - timer;
                            for (int n = 0; n < 25; n++) {
                                // Each particle has its own cut-off age between 2550 and 3399 that
                                // depends on the random value, so the burst thins out gradually.
                                if (age <= 2550 + (pseudoRandom(n * 3787 + 671) >> 1) % 850) {
                                    int baseX = (pseudoRandom(n * 2342 + 241) & 0x1fff) - 4095;
                                    int baseY = -4000 + (pseudoRandom(n * 6543 + 645) & 0x1fff) - 4095;
                                    int spreadX = (pseudoRandom(n * 7653 + 4654) & 0x1fff) - 4095;
                                    int spreadY = (pseudoRandom(n * 2343 + 8753) & 0x1fff) - 4095;
                                    int dirX = baseX + (spreadX * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                    int dirY = baseY + (spreadY * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                    int px = x + ((dirX * age >> 15) * 42 >> 8);
                                    int py = y + ((dirY * age + (age * 293 >> 8) * age >> 15) * 42 >> 8);
                                    int frame;
                                    if ((frame = (age - (pseudoRandom(n) & 0x3ff)) * 5 / 3400) > 2) {
                                        frame = 4 - frame;
                                    }
                                    if (frame < 0) {
                                        frame = 0;
                                    }
                                    // The frame order is reversed compared with case 3, running
                                    // from 167 down to 165.
                                    drawFrame(2 - frame + 165, px, py, 3, 0);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }
}
