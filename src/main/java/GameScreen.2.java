import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intValues;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean pngLoaded = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pngInput = new byte[21430];
    private static int pngSize;
    private static byte[] pngOutput = new byte[21430];
    private static Image[] images = new Image[1060];
    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static byte[] channelTypes;
    private static Player currentPlayer;
    private static int volume = 100;
    private static Object[] soundData;
    private static boolean soundOn = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int currentTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int lastFrameTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageFrameTime;
    private static int timeBase;
    private static int[] frameTimes = new int[4];
    private static byte[] options;
    private static byte[] soundTypes;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean showLoading;
    private static boolean forceRepaint;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static DataInputStream resourceStream;
    private static byte[] bankData;
    private static int loadedBank = -1;
    private static String[] texts = new String[207];
    private static boolean pointerEvent = false;
    private static boolean dragging;
    private static int dragDistance;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyStates = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEvent;
    private static Graphics graphics;
    private static boolean gameActive;
    public static boolean hidden;
    private static boolean shown;
    private static boolean needsRepaint;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean keyOnVisibilityChange;
    private static boolean sizeChangePending;
    private static int pendingState;
    private static boolean pauseDisabled = false;
    private static int lastLoadingPaint;
    private static int loadingSteps;

    private static void playSound(int i, int v8, int control) {
        byte v11 = soundTypes[i + 0];
        if (options[0] == 0 || v11 == 0) {
            return;
        }
        // Type 3 sounds skip the priority check. Any other sound is dropped while a sound of
        // higher priority is still within its end time.
        if (v11 != 3 && v8 < soundPriority && currentTime < soundEndTime) {
            return;
        }
        if (v11 != 3) {
            // A control of 0 loops forever, so the end time never passes. Otherwise the sound
            // holds priority for its length times the repeat count, e.g. 500 ms × 3 = 1500 ms
            // after now.
            soundEndTime = control == 0 ? Integer.MAX_VALUE : currentTime + intTable[i + 23] * control;
            soundPriority = v8;
        }
        short v0 = shortTable[i + 396];
        // Only these types are played through a Player; other non-zero types only update the
        // priority state above.
        if (v11 == 1 || v11 == 4 || v11 == 3 || v11 == 9 || v11 == 16 || v11 == 15) {
          try {
            // A prepared Player is reused by rewinding and restarting it, with no new player
            // created.
            if (soundData[v0] instanceof Player) {
              // A control of 1 means play once, which is the Player's default loop count.
              if (control != 1) {
                try {
                  ((Player)soundData[v0]).setLoopCount((control == 0) ? -1 : control);
                } catch (Exception e) {}
              } 
              ((Player)soundData[v0]).setMediaTime(0L);
              ((Player)soundData[v0]).start();
              return;
            } 
            // Only one stream-created player is kept, so the previous one is closed before it is
            // replaced.
            if (currentPlayer != null)
              currentPlayer.close(); 
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[])soundData[v0]), mimeTypeFor(v11));
            currentPlayer.realize();
            // Not every device offers a volume control; the sound then plays at the device volume.
            try {
              ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl"))
                .setLevel(volume);
            } catch (Exception e2) {}
            // Prefetching before start keeps the start delay short.
            currentPlayer.prefetch();
            if (control != 1) {
              currentPlayer.setLoopCount((control == 0) ? -1 : control);
            }
            currentPlayer.setMediaTime(0L);
            currentPlayer.start();
          } catch (Exception e) {}
        } 
    }

    private static void stopSounds(int i) {
        short v1;
        // Only channels of type 2 own a range of sounds: the first index comes from one table
        // entry and the count from another.
        if (channelTypes[i] == 2) {
            v1 = shortTable[i + 389];
            short v3 = shortTable[i + 382];
            int v2;
            for (v2 = v1; v2 < v1 + v3; ++v2) {
                short v4 = shortTable[v2 + 396];
                int v6 = soundTypes[v2 + 0];
                // Nothing is stopped when sound is off or the type is not one played through a
                // Player.
                if (!soundOn || v6 != 1 && v6 != 4 && v6 != 3 && v6 != 9 && v6 != 16 && v6 != 15) {
                    continue;
                }
                if (v6 != 3) {
                    // Clearing the end time lets the next sound of any priority play at once.
                    soundEndTime = -2147483647;
                }
                try {
                    if (soundData[v4] instanceof Player) {
                      ((Player)soundData[v4]).stop();
                    } else if (currentPlayer != null) {
                      currentPlayer.close();
                    } 
                  } catch (Exception e) {}
            }
        }
    }

    private static void stopAllSounds() {
        if (soundOn) {
            // Stops every one of the seven channels.
            for (int channel = 0; channel < 7; channel++) {
                stopSounds(channel);
            }
        }
    }

    // Horizontal offset for the HCENTER (1) and RIGHT (8) anchors
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical offset for the VCENTER (2) and BOTTOM (0x20) anchors
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * The font lookup is skipped when the graphics, the frame and the font are the same as in the
     * last call.
     */
    private static void drawOutlinedText(int style, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        Graphics target = graphics;
        int fontId = style & 0x7f;
        // the font is set again only when the graphics, the frame or the font changed
        if (cachedFontGraphics != target || cachedFontFrame != frameCount || cachedFontId != fontId) {
            cachedFontGraphics = target;
            cachedFontFrame = frameCount;
            cachedFontId = fontId;
            target.setFont(getFontById(fontId));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Style bit 0x400 draws a black outline: the text is drawn four times, one pixel off in
        // each direction, before the text itself is drawn in the caller's color.
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        // The caller's color is restored, so the outline does not change later drawing.
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int measureString(int v2, String p) {
        Font v0 = getFontById(v2);
        return v0.stringWidth(p);
    }

    /**
     * Only the low seven bits pick the font, so style flags such as 0x400 can be passed in.
     * Unknown ids give null.
     */
    private static Font getFontById(int id) {
        switch (id & 127) {
        case 0: {
            return titleFont;
        }
        case 1: {
            return menuFont;
        }
        case 2: {
            return textFont;
        }
        case 16: {
            return smallFont;
        }
        }

        return null;
    }

    /**
     * Unknown ids give -1.
     */
    private static int getFontHeight(int id) {
        switch (id & 127) {
        case 0: {
            return titleFont.getHeight();
        }
        case 1: {
            return menuFont.getHeight();
        }
        case 2: {
            return textFont.getHeight();
        }
        case 16: {
            return smallFont.getHeight();
        }
        }

        return -1;
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX = 0;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHorizontalLine(int x1, int y, int x2) {
        // Either end may come first. The width is x2 − x1, so the right end pixel is not filled
        // and equal ends draw nothing.
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * The triangle is split at the middle corner: one run of rows is filled from y1 up to y2, the
     * other from y2 up to y3. The row y3 itself is not drawn.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // A triangle wholly above or below the screen is skipped.
        if (y3 >= 0 && y1 <= screenHeight) {
            int upperHeight = y2 - y1;
            int fullHeight = y3 - y1;
            int lowerHeight = y3 - y2;
            int upperSlope = 0;
            int longSlope = 0;
            int lowerSlope = 0;
            // slopes in 8.8 fixed point
            if (upperHeight != 0) {
                // For example, a 10 pixel offset over 4 rows gives 2560 / 4 = 640, which is 2.5
                // pixels per row.
                upperSlope = (x2 - x1 << 8) / upperHeight;
            }
            if (fullHeight != 0) {
                longSlope = (x3 - x1 << 8) / fullHeight;
            }
            if (lowerHeight != 0) {
                lowerSlope = (x3 - x2 << 8) / lowerHeight;
            }
            int upperStep = 0;
            int longStep = 0;
            for (int y = y1; y < y2; y++) {
                drawHorizontalLine(x1 + (upperStep >> 8), y, x1 + (longStep >> 8));
                upperStep += upperSlope;
                longStep += longSlope;
            }
            int lowerStep = 0;
            for (int y = y2; y < y3; y++) {
                // longStep keeps the value it reached in the first loop, so the long edge runs on
                // without a break at y2.
                drawHorizontalLine(x2 + (lowerStep >> 8), y, x1 + (longStep >> 8));
                lowerStep += lowerSlope;
                longStep += longSlope;
            }
            return;
        }
    }

    private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerFlag = false;
        currentTime = (int) System.currentTimeMillis() - timeBase;
        for (int index = 0; index < 4; index++) {
            frameTimes[index] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        previousTime = currentTime;
        // elapsed is the raw clock step, kept apart from the smoothed time to catch jumps.
        int elapsed = (lastFrameTime = (int) System.currentTimeMillis() - timeBase) - previousTime;
        for (int index = 0; index < 3; index++) {
            frameTimes[index] = frameTimes[index + 1];
        }
        frameTimes[3] = lastFrameTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // The average covers up to the last four samples. With times 100, 130, 160 and 190 it
            // is (190 − 100) / 3 = 30 ms.
            averageFrameTime = (lastFrameTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        // advance by the average frame time, then pull a quarter of the way towards the real time
        frameDelta = currentTime;
        currentTime += averageFrameTime;
        // The time is pulled a quarter of the way towards the real time. From 1000 + 30 = 1030,
        // with a real time of 1070, the result is 1030 + 10 = 1040.
        currentTime = currentTime + (lastFrameTime - currentTime >> 2);
        frameDelta = currentTime - frameDelta;
        // A clock jump of more than a second counts as a 10 ms frame, so game time does not leap.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        // Game time never runs backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // Play time only grows while a game is active.
        if (gameActive) {
            playTime += frameDelta;
        }
        // The blink flag flips every 300 ms or more.
        if (currentTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        needsRepaint = true;
        // Outside a game the layout is redone at once.
        if (!gameActive) {
            layout();
        }
        // A state change waiting for the new screen size is carried out now.
        if (sizeChangePending) {
            sizeChangePending = false;
            enterState(pendingState);
        }
    }

    // repaints at most every 100 ms while loading
    private static void updateLoading(int step, int value) {
        if (!showLoading) {
            return;
        }
        updateTimer();
        // If the clock went back, the last paint time is moved a second before now so that a
        // repaint happens at once.
        if (lastLoadingPaint > currentTime) {
            lastLoadingPaint = currentTime - 1000;
        }
        if (currentTime - lastLoadingPaint > 100) {
            repaintScreen();
            lastLoadingPaint = currentTime;
            loadingSteps++;
        }
        needsRepaint = true;
    }

    private static void requestRepaint() {
        forceRepaint = true;
        repaintScreen();
    }

    public final void hideNotify() {
        if (keyOnVisibilityChange && !sizeChangePending) {
            // A key is queued when the canvas is hidden, unless the hide comes from a pending size
            // change.
            instance.keyPressed(shortTable[41] - 10);
        }
        needsRepaint = true;
        stopAllSounds();
        // An active game is paused when the canvas is hidden, unless pausing is turned off.
        if (gameActive && !pauseDisabled) {
            pauseGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Keys held while hidden would otherwise stay down, so all key state is cleared.
        clearKeys();
        needsRepaint = true;
        shown = true;
        if (keyOnVisibilityChange && !sizeChangePending) {
            instance.keyPressed(shortTable[41] - 10);
        }
        hidden = false;
    }

    private static boolean isPointerAtRightSoftKey() {
        // Checks the right soft key area: a strip one font height high at the bottom, right of the
        // centre plus two font heights.
        if (pointerY > screenHeight - 1 - getFontHeight(1024) && pointerX > (screenWidth >> 1) + (getFontHeight(1024) << 1)) {
            return true;
        }
        return false;
    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Only record 1 is used. A missing store or record leaves null.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return saved;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void deleteAllStores() {
        String[] names = RecordStore.listRecordStores();
        for (int index = 0; index < names.length; index++) {
            try {
                RecordStore.deleteRecordStore(names[index]);
            } catch (Exception e) {}
        }
        // Once the stores are gone, the in-memory data is reset to match.
        resetData();
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            updateLoading(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so it is called until the whole offset is
            // passed.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void readBytes(int offset, int length, byte[] target) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it loops until length bytes have arrived.
        for (; length > 0; length -= read) {
            read = resourceStream.read(target, offset, length);
            offset += read;
        }
    }

    private static byte[] readBankBytes(int bank, int offset, int length, byte[] unused) {
        byte[] result = new byte[length];
        try {
            short bankSize = shortTable[bank + 415];
            // the whole bank file is kept in memory until another bank is read
            if (loadedBank != bank) {
                bankData = null;
                bankData = new byte[bankSize];
                openResource(new StringBuffer().append("b").append(bank).toString(), 0L);
                try {
                    resourceStream.readFully(bankData);
                } catch (Exception e) {}
                closeResource();
                loadedBank = bank;
            }
            // A stream over the bank held in memory, starting at offset, takes the place of the
            // resource stream.
            resourceStream = new DataInputStream(new ByteArrayInputStream(bankData, offset, bankSize - offset));
            readBytes(0, length, result);
            closeResource();
        } catch (Exception e) {}
        return result;
    }

    private static int[] readBankInts(int bank, int offset, int length, int[] unused) {
        int[] result = new int[length >> 2];
        byte[] bytes = readBankBytes(bank, offset, length, null);
        for (int index = 0; index < length; index += 4) {
            // Values are read big-endian, four bytes each; length is taken as a multiple of 4.
            result[index >> 2] = ((bytes[index] & 0xff) << 24) + ((bytes[index + 1] & 0xff) << 16) + ((bytes[index + 2] & 0xff) << 8)
                    + (bytes[index + 3] & 0xff);
        }
        return result;
    }

    private static short[] readBankShorts(int bank, int offset, int length, short[] unused) {
        short[] result = new short[length >> 1];
        byte[] bytes = readBankBytes(bank, offset, length, null);
        for (int index = 0; index < length; index += 2) {
            // Values are read big-endian, two bytes each.
            result[index >> 1] = (short) (((bytes[index] & 0xff) << 8) + (bytes[index + 1] & 0xff));
        }
        return result;
    }

    private static void vibrate(int duration) {
        // Vibration only happens when the option is on.
        if (options[1] != 0) {
            MainMidlet.display.vibrate(duration);
        }
    }

    private static void loadTexts(int id) {
        // All 207 texts are loaded together, so one entry already being loaded means all are.
        if (texts[shortTable[id + 69]] != null) {
            return;
        }
        try {
            // The texts start at the offset held in intTable[0] within the resource.
            openResource("l", intTable[0]);
            for (int index = 0; index < 207; index++) {
                texts[index] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // replaces the placeholder "%<index>" in the text
    private static String replaceParam(String text, String value, int index) {
        String placeholder = new StringBuffer().append("%").append(index).toString();
        int indexOf;
        // Only the first placeholder is replaced; text without one is returned unchanged.
        if ((indexOf = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + placeholder.length(), text.length())).toString();
    }

    public final void pointerDragged(int x, int y) {
        dragging = true;
        // The distance is positive when the pointer moves up from where it was pressed.
        dragDistance = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerEvent = true;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            // A press on the screen is queued as key code 47, so touch input goes through the key
            // queue.
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
        dragging = false;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void clearKeys() {
        keyQueueLength = 0;
        for (int index = 0; index < 132; index++) {
            keyStates[index] = false;
        }
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (keyLock) {
            // Wakes any thread waiting for a key.
            keyLock.notifyAll();
            // Only codes −10 to 121 fit the 132 entry tables after the shift of 10.
            outOfRange = keyCode + 10 >= 132 || keyCode < -10;
        }
        if (outOfRange) {
            return;
        }
        keyEvent = true;
        // Once the queue is almost full, it is emptied and all key state is cleared.
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        // key codes are stored shifted by 10 so that negative codes fit
        keyCode += 10;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 10 >= 132 || keyCode < -10) {
            return;
        }
        keyEvent = true;
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 10;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }
}
