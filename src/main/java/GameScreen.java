import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int paletteIndex;
    private static boolean frameTransposed;
    private static int frameWidth;
    private static int frameHeight;
    private static int pixelStart;
    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static boolean soundInitialized = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int fontColor;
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
    private static byte[] headerBytes;
    private static short[] gameData;
    private static int[] config;
    private static boolean initialized;
    private static byte savedOption;
    private static boolean overlayLoading;
    private static int loadingDots;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerEvent;
    private static DataInputStream dataStream;
    private static byte[] bankData;
    private static int loadedBank = -1;
    private static String[] strings = new String[207];
    private static boolean pointerPending = false;
    private static boolean dragging;
    private static int dragDistance;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEvent;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean showLoading;
    public static boolean hidden;
    private static boolean needsRepaint;
    private static boolean clearScreen;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object lock = new Object();
    private static boolean idle;
    private static boolean startRequested;
    private static boolean splashActive;
    private static boolean confirmShown;
    private static boolean splashReady;
    private static boolean menuInitialized;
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
    private static String caption;
    private static short[] textRuns = new short[720];
    private static short[] lineTops = new short[120];
    private static short[] imageRuns = new short[80];
    private static short[] highlightRuns = new short[120];
    private static int textRunCount;
    private static int imageRunCount;
    private static int scrollLineCount;
    private static int highlightCount;
    private static int rowCount;
    private static int layoutHeight;
    private static int textHeight;
    private static int currentLayoutId;
    private static int messageLayoutId;
    private static int linesPerPage;
    private static int totalLines;
    private static int pageCount;
    private static int maxIndex;
    private static int messageFontId;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static boolean messageCentered;
    private static int maxLineWidth;
    private static int dialogX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textAreaX;
    private static int textAreaY;
    private static int textAreaFont;
    private static int textTopLine;
    private static boolean layoutDone;
    private static boolean textPromptOpen = false;
    private static Command okCommand;
    private static short[][] spriteBanks;
    private static int[] commandValues = new int[12];
    private static int cellGridSprite;
    private static short[] cellGrid;
    private static short[] offsetHeap;
    private static Random random;
    private static int currentActorIndex;
    private static int playerIndex;
    private static String[] cachedStrings;
    private static int[] effectTypes;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimers;
    private static int[] effectStates;
    private static int effectCursor;
    private static int[] fireworkX;
    private static int[] fireworkDrift;
    private static int[] fireworkStart;
    private static int[] fireworkEnd;
    private static int unused178;
    private static int slideStart;
    private static int slideDirection;
    private static boolean hasLeftArrow;
    private static boolean hasRightArrow;
    private static int musicIndex;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int arrowY;
    private static byte[] recordingBuffer;
    private static int bufferPos;
    private static int[] chunkSizes;
    private static byte[] recordingData;
    private static byte runValue;
    private static int runLength;
    private static int[] chunkPos;
    private static byte[] slotRunValues;
    private static int ghostStartDelay;
    private static int popupDueTime;
    private static int popupShownTime;
    private static boolean popupShowsFigure;
    private static boolean animateDuringPopup;
    private static int popupTitleStyle;
    private static int popupPage;
    private static boolean popupOffersRetry;
    private static boolean nameEntryActive;
    private static int popupTitleId;
    private static int gameState;
    private static boolean partyMode;
    private static int goalType;
    private static int unlockedLevel;
    private static int[] levelStats;
    private static int[] timeRanking;
    private static int[] scoreRanking;
    private static int collectCount;
    private static int targetType;
    private static int targetValue;
    private static int itemsLeft;
    private static boolean levelFailed;
    private static int recordsBeaten;
    private static boolean stageCleared;
    private static boolean finalePending;
    private static int finaleStartTime;
    private static int finalePhase;
    private static boolean endingReplay;
    private static boolean allLevelsDone;
    private static int finaleSkyColor;
    private static int skyFlashColor;
    private static int skyFlashTime;
    private static int dialogPage;
    private static int[] rankOrder;
    private static short[] frameLists;
    private static ChannelState[] sprites;
    private static boolean drawingGoalFigure;
    private static int infoPage;
    private static short[] infoPageTable;
    private static short[] rectTable;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static int introStartTime;
    private static boolean introSoundPlayed;
    private static boolean difficultyChosen;
    private static int[] levelIconPositions;
    private static String[] entryNames;
    private static boolean partyConfirmed;
    private static int mapSlideStart;
    private static int marqueeStart;
    private static int mapView;
    private static int columnIndex;
    private static int previousEntry;
    private static int selectedLevel;
    private static int selectedSubLevel;
    private static int levelRow;
    private static boolean textNeedsLayout;
    private static String headerText;
    private static String goalTypeName;
    private static int revealEndTime;
    private static int partyRowPadding;
    private static int partyListWidth;
    private static int partyRowHeight;
    private static int partyValueWidth;
    private static boolean reopenLevelSelect;
    private static int partyCursor;
    private static int playerCount;
    private static int confirmRow;
    private static int[] playerSkins;
    private static int difficulty;
    private static boolean firstClear;
    private static boolean menuMusicPending;
    private static int[] levelData;
    private static int boostEnergy;
    private static int boostFlash;
    private static ComboState[] combos;
    private static Contact probe;
    private static Sprite[] riders;
    private static Contact[] contacts;
    private static int[] tileShapeIndex;
    private static int[] shapeData;
    private static int[] surfaceMaterials;
    private static int[] materialFriction;
    private static int[] materialSpeedLimits;
    private static int[] speedDamping;
    private static int[] surfaceSlopes;
    private static int[] tileFlags;
    private static int[] actionTable;
    private static int[] currentAction;
    private static int[] actionTimer;
    private static int inputBits;
    private static int eventFlags;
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
    private static int bounceState;
    private static short[] tileGrid;
    private static int mapWidth;
    private static int mapHeight;
    private static int startTileX;
    private static int startTileY;
    private static int goalTileX;
    private static int goalTileY;
    private static int figureX;
    private static int figureY;
    private static int[] pathCells;
    private static int checkpointCount;
    private static short[] columnBottoms;
    private static int pickupEffect;
    private static int pickupEffectTimer;
    private static int backgroundBank;
    private static int backgroundImage;
    private static int mapFrameA;
    private static int mapFrameB;
    private static int lastLoadingPaint;
    private static int loadingSteps;
    private static int[] themeColors;
    private static int theme;
    private static Accession[] accessions;
    private static short[][] levelMaps;
    private static short[][] levelTileGrids;
    private static int pendingTicks;
    private static int elapsedTime;
    private static int stepTicks;
    private static int currentLevel;
    private static int currentSubStage;
    private static int playersInGame;
    private static short[] sineTable;
    private static boolean levelExitPending;
    private static int tickRemainder;
    private static int spriteScreenX;
    private static int spriteScreenY;

    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static int pixelOffset;
    private static boolean loaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] pngBuffer = new byte[21430];
    private static short[][] palettes;
    private static byte[] frameBuf = new byte[21430];
    private static int crc;


    /**
     * Builds the 256-entry table for the reflected CRC-32 used by PNG chunks on first use, then
     * folds len bytes of data into the running crc field; callers must reset crc to -1 before the
     * first call for a chunk.
     */
    private static void updateCrc(byte[] data, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int entry = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((entry & 1) != 0) {
                        // Reflected polynomial step: shift right and XOR with the constant
                        // whenever the low bit was set.
                        entry = ((entry >>> 1) ^ -306674912);
                    } else {
                        entry >>>= 1;
                    }
                }
                crcTable[i] = entry;
            }
        }
        int i = 0;
        while (i < len) {
            // Table-driven update, one byte per step; the & 255 masks the sign-extended byte so
            // negative bytes still index 0..255.
            crc = crcTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
            i++;
        }
    }


    private static int[] crcTable;
    /**
     * Writes val big-endian into chunkData at pos..pos+3; PNG stores all multi-byte integers most
     * significant byte first.
     */
    private static void putInt(int pos, int val) {
        chunkData[pos] = (byte) (val >> 24);
        chunkData[pos + 1] = (byte) (val >>> 16);
        chunkData[pos + 2] = (byte) (val >>> 8);
        chunkData[pos + 3] = (byte) val;
    }


    /**
     * Appends len bytes to pngBuffer at the running pngWritePos write position, which is
     * advanced past them.
     */
    private static void appendBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            pngBuffer[pngWritePos++] = data[i];
        }
    }

    /**
     * Appends val as four big-endian bytes at pngWritePos, advancing it by 4.
     */
    private static void appendInt(int val) {
        pngBuffer[pngWritePos++] = (byte) (val >> 24);
        pngBuffer[pngWritePos++] = (byte) (val >>> 16);
        pngBuffer[pngWritePos++] = (byte) (val >>> 8);
        pngBuffer[pngWritePos++] = (byte) val;
    }


    /**
     * Emits one PNG chunk from the first len bytes of chunkData: length, type, data, then CRC
     * over type and data only (the length field is excluded, as PNG requires). The CRC is started
     * at -1 and inverted at the end.
     */
    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunkData, len);
        updateCrc(type, 4);
        updateCrc(chunkData, len);
        appendInt(~crc);
    }


    private static int pngLength;


    private static int pngWritePos;


    // Wraps the indexed pixels at startPos into a PNG whose image data uses stored (uncompressed) deflate blocks.
    private static int encodeFrameToPng(int startPos) {
        // The PNG is assembled from offset 0 of pngBuffer, while the source pixels sit near
        // its end (see decodeSpriteFrame); the output must never grow past startPos or it
        // overwrites pixels not yet read.
        pngWritePos = 0;

        // The fixed eight-byte PNG signature.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // When frameTransposed is set by a rotation, width and height trade places so the header matches
        // the transposed pixels.
        int width = frameTransposed ? frameHeight : frameWidth;
        int height = frameTransposed ? frameWidth : frameHeight;
        int paletteIdx = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR body: 8-bit depth, colour type 3 (indexed palette), then default compression,
        // filter and interlace methods.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        // Entry 0 is never read from the stream and its RGB bytes in chunkData are left as they
        // are; entries from 1 on expand RGB565 to 8-bit channels by repeating the top bits, e.g.
        // red 31 -> (31<<3)+(31>>2) = 248+7 = 255 and green 63 -> 252+3 = 255.
        for (int entry = 1; entry < palettes[paletteIdx].length; entry++) {
            int c = palettes[paletteIdx][entry];
            int red = ((c >> 11) & 31);
            chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = ((c >> 5) & 63);
            chunkData[(entry * 3) + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = (c & 31);
            chunkData[(entry * 3) + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        // The length counts one more entry than the palette holds (palette length + 1 entries of 3
        // bytes); changing either count alters the chunk size that the image decoder will see.
        writeChunk(chunkPlte, (palettes[paletteIdx].length * 3) + 3);
        // One transparency byte taken from chunkData[0], which is palette index 0's red byte at
        // this point, so only index 0 gets an alpha value and all other indices stay opaque.
        writeChunk(chunkTrns, 1);
        // pixelOffset records where the pixels start relative to pixelStart; copyFrameMirrored and
        // copyFrameRotated depend on this offset.
        pixelOffset = startPos - pixelStart;
        // zlib header 0x78 0xDA, sent as its own IDAT chunk; the deflate stream that follows is
        // split over later IDAT chunks.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatChunkType, 2);
        // Each row holds a filter byte plus width pixels, so a 10x4 image needs (10+1)*4 = 44
        // bytes of data.
        int count = (width + 1) * height;
        int sum2 = 0;
        int sum1 = 1;
        int dataPos = 0;
        while (true) {
            int blockLen = count;
            // Each stored block is capped at 4087 bytes so that the 5-byte block header plus the
            // data fit in the 4096-byte chunkData.
            if (count > 4087) {
                blockLen = 4087;
            }
            count -= blockLen;
            for (int j = 0; j < blockLen; j++) {
                // each row starts with a filter byte of 0
                int value = 0;
                // The first byte of every row stays 0 (filter type None); every other byte is
                // taken from the pixel source.
                if (dataPos % (width + 1) != 0) {
                    value = pngBuffer[startPos++];
                }
                dataPos++;
                chunkData[j + 5] = (byte) value;
                // Java bytes are signed, so the value is lifted back into 0..255 before it goes
                // into the Adler-32 sums.
                if (value < 0) {
                    value += 256;
                }
                // Running Adler-32 over the uncompressed stream: sum1 is the byte sum starting at 1,
                // sum2 is the sum of sums, both modulo 65521.
                int newSum1 = sum1 + value;
                int newSum2 = sum2 + newSum1;
                sum1 = newSum1 % 65521;
                sum2 = newSum2 % 65521;
            }
            // BFINAL is set only on the block that uses up the remaining count; BTYPE 0 marks a
            // stored block.
            if (count == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is written little-endian, followed by its one's complement NLEN, as stored
            // deflate blocks require.
            chunkData[1] = (byte) blockLen;
            chunkData[2] = (byte) (blockLen >>> 8);
            chunkData[3] = (byte) (65535 - blockLen);
            chunkData[4] = (byte) ((65535 - blockLen) >>> 8);
            writeChunk(idatChunkType, 5 + blockLen);
            if (count <= 0) {
                // The Adler-32 trailer is written big-endian as (sum2<<16)+sum1 in its own IDAT chunk,
                // followed by the empty IEND chunk.
                putInt(0, (sum2 << 16) + sum1);
                writeChunk(idatChunkType, 4);
                writeChunk(endChunkType, 0);
                // pngLength holds the total PNG length for the loadImage call; the return value is
                // the source position just after the last pixel read.
                pngLength = pngWritePos;
                return startPos;
            }
        }
    }


    /**
     * Only data and length are used; the PNG always starts at index 0, so offset is ignored.
     */
    private static Image loadImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }


    /**
     * Copies the saved frameBuf pixels back into the source area in flipped order. horiz reverses
     * each row by starting at its end and stepping -1; vert starts at the last row. The per-row
     * adjustment rowStep undoes the row step so that each row begins where it should.
     */
    private static void copyFrameMirrored(boolean horiz, boolean vert) {
        frameTransposed = false;
        int rowStep = 0;
        int pixelStep = 1;
        int dstPos = pixelStart + pixelOffset;
        int srcPos = pixelOffset;
        if (horiz) {
            pixelStep = -1;
            dstPos += frameWidth - 1;
            if (!vert) {
                rowStep = frameWidth << 1;
            }
        }
        if (vert) {
            dstPos += (((frameHeight - 1) * frameWidth));
            if (!horiz) {
                rowStep = ((-frameWidth) << 1);
            }
        }
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                pngBuffer[dstPos] = frameBuf[srcPos++];
                dstPos += pixelStep;
            }
            dstPos += rowStep;
        }
    }


    /**
     * Copies frameBuf transposed into the source area and sets frameTransposed so the PNG header swaps
     * width and height. pixelStep is the step between destination pixels within one source row
     * (one destination row apart), and rowStep moves back to the next column.
     */
    private static void copyFrameRotated(boolean horiz, boolean vert) {
        frameTransposed = true;
        int pixelStep = frameHeight;
        int rowStep = -frameWidth * frameHeight + 1;
        int dstPos = pixelStart + pixelOffset;
        int srcPos = pixelOffset;
        if (horiz && vert) {
            pixelStep = -frameHeight;
            rowStep = (frameWidth * frameHeight) - 1;
            dstPos += (frameWidth * frameHeight) - 1;
        } else if (horiz) {
            rowStep = (-frameHeight * frameWidth) - 1;
            dstPos += frameHeight - 1;
        } else if (vert) {
            rowStep = (frameHeight * frameWidth) + 1;
            pixelStep = -frameHeight;
            dstPos += (frameHeight * (frameWidth - 1));
        }
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                pngBuffer[dstPos] = frameBuf[srcPos++];
                dstPos += pixelStep;
            }
            dstPos += rowStep;
        }
    }


    /**
     * Returns the first image slot of the sheet, or when transform is nonzero, the slot just after
     * the first frame whose transform code equals transform. The scan stops at the 15 marker; if there is no
     * match the base slot is returned.
     */
    private static int findFrameIndex(int sheet, int transform) {
        int slot = gameData[sheet + 84];
        if (transform != 0) {
            int code;
            while ((code = frameFlags[slot]) != 15) {
                slot++;
                if (code == transform) {
                    return slot;
                }
            }
        }
        return slot;
    }


    private static int getImageHeight(int sheetIdx) {
        int frameIdx = findFrameIndex(sheetIdx, 0);
        return images[frameIdx].getHeight();
    }

    private static Image[] images = new Image[1060];
    private static int[] frameFlags = new int[1060];


    private static int getImageWidth(int sheetIdx) {
        int frameIdx = findFrameIndex(sheetIdx, 0);
        return images[frameIdx].getWidth();
    }


    /**
     * The palette file is read once and kept for all sprites; if that read fails, loaded stays
     * false and the next call tries again. A sprite whose first slot already holds an image is not
     * decoded a second time.
     */
    private static void loadSprite(int spriteIdx) {
        int frameStart = gameData[spriteIdx + 74];
        if (!loaded) {
            try {
                openResource("p", 0L);
                palettes = new short[dataStream.readUnsignedByte()][];
                for (int i = 0; i < palettes.length; i++) {
                    int numColors = dataStream.readUnsignedByte();
                    palettes[i] = new short[numColors];
                    for (int c = 1; c < numColors; c++) {
                        palettes[i][c] = dataStream.readShort();
                    }
                }
                loaded = true;
            } catch (Exception e) {
            }
        }
        if (images[frameStart] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(spriteIdx).toString(), 0L);
            // decodeSpriteFrame returns the next free slot, so each record together with its
            // transformed copies takes up consecutive slots until the sprite's end index.
            for (int i = frameStart; i < gameData[75 + spriteIdx]; i = decodeSpriteFrame(i)) {
                updateLoading(2, i);
            }
            closeResource();
        } catch (Exception e) {
        }
    }


    /**
     * Reads one frame record: width, height and palette index, where 255 means four bytes per
     * pixel. Pixels are read into the tail of pngBuffer, one byte short of the end, so the PNG
     * can be built in the same buffer from the front.
     */
    private static int decodeSpriteFrame(int dstIdx) {
        try {
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            paletteIndex = dataStream.readUnsignedByte();
            int len = frameHeight * (paletteIndex == 255 ? frameWidth << 2 : frameWidth);
            int tmpPos = 21430 - len - 1;
            readBytes(tmpPos, len, pngBuffer);
            frameTransposed = false;
            pixelStart = tmpPos;
            // frameBuf keeps an untouched copy of the pixels because each transform overwrites the
            // source area.
            System.arraycopy(pngBuffer, pixelStart, frameBuf, 0, len);
            encodeFrameToPng(pixelStart);
            images[dstIdx] = loadImage(pngBuffer, 0, pngLength);
            int transformCount = dataStream.readByte() & 15;
            if (transformCount > 0) {
                int[] transforms = new int[transformCount];
                for (int i = 0; i < transformCount; i++) {
                    transforms[i] = dataStream.readByte();
                }
                // each listed transform adds one more frame right after the base image
                for (int i = 0; i < transformCount; i++) {
                    int transform = transforms[i];
                    // Restores the original pixels before each transform, so every variant is made
                    // from the base frame and not from the previous variant.
                    System.arraycopy(frameBuf, 0, pngBuffer, pixelStart, pixelOffset);
                    switch (transform) {
                        case 1:
                            copyFrameRotated(true, false);
                            break;
                        case 2:
                            copyFrameMirrored(true, true);
                            break;
                        case 3:
                            copyFrameRotated(false, true);
                            break;
                        case 4:
                            copyFrameMirrored(true, false);
                            break;
                        case 5:
                            copyFrameMirrored(false, true);
                            break;
                        case 6:
                            copyFrameRotated(false, false);
                            break;
                        case 7:
                            copyFrameRotated(true, true);
                            break;
                    }
                    encodeFrameToPng(pixelStart);
                    images[dstIdx + 1] = loadImage(pngBuffer, 0, pngLength);
                    // Each variant's transform code is stored in the slot before its image so that
                    // findFrameIndex can match it; the slot after the last variant gets the end
                    // marker 15.
                    frameFlags[dstIdx] = transforms[i];
                    dstIdx++;
                }
                frameFlags[dstIdx] = 15;
            }
        } catch (Exception e) {
        }
        // Returns the slot after the last image written; any exception is swallowed, so a bad
        // record still moves on by one slot.
        return dstIdx + 1;
    }


    private static void drawSpriteFrame(int assetId, int x, int y, int anchor, int transform) {
        int w = getImageWidth(assetId);
        int h = getImageHeight(assetId);
        // Codes 1, 3, 6 and 7 are the rotated variants, so the base sheet's width and height are
        // swapped before the anchor offset is applied.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int t = w;
            w = h;
            h = t;
        }
        int left = x - anchorOffsetX(anchor, w);
        int top = y - anchorOffsetY(anchor, h);
        int imgIdx = findFrameIndex(assetId, transform);
        graphics.drawImage(images[imgIdx], left, top, 0);
    }


    private static String mimeTypeFor(int soundType) {
        switch (soundType) {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
            default:
                return null;
        }
    }


    private static void setVolume(int level) {
        if (!soundInitialized) {
            initSound();
        }
        int percent;
        // Scales the 0..64 input to percent (64 -> 100) and then clamps it to 0..100.
        if ((percent = (((level * 100) >> 6) << 8) >> 8) > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }
        volume = percent;
        // Only slots that hold a Player get the level; raw byte buffers are skipped, and a missing
        // VolumeControl is ignored.
        for (int slot = 0; slot < 15; ++slot) {
            if (soundData[slot] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) soundData[slot]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception err) {
                }
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
            }
        }
    }

    private static Player currentPlayer;
    private static int volume = 100;
    private static byte[] soundBankStates;
    private static Object[] soundData;

    /**
     * Resets every slot's load state to 0 (not requested) and sets aside 15 sound slots.
     */
    private static void initSound() {
        soundBankStates = new byte[7];
        soundData = new Object[15];
        for (int i = 0; i < 7; i++) {
            soundBankStates[i] = 0;
        }
        soundInitialized = true;
    }


    private static void loadSounds() {
        if (!soundInitialized) {
            initSound();
        }
        // Slots marked 1 (requested) are loaded and then marked 2 (loaded), so each slot loads
        // only once.
        for (int lvl = 0; lvl < 7; ++lvl) {
            if (soundBankStates[lvl] == 1) {
                short soundStart = gameData[lvl + 389];
                short numSounds = gameData[lvl + 382];
                openResource("s", config[soundStart + 4]);
                System.gc();
                for (int idx = soundStart; idx < soundStart + numSounds; ++idx) {
                    byte soundType;
                    updateLoading(3, idx);
                    // Type 0 entries are skipped without reading, so the stream does not move past
                    // their data; types other than 3 keep the raw bytes and only type 3 becomes a
                    // prefetched Player.
                    if ((soundType = headerBytes[idx]) != 0) {
                        int dataLen = config[idx + 42];
                        short bufferIdx = gameData[idx + 396];
                        try {
                            byte[] buffer = new byte[dataLen];
                            readBytes(0, dataLen, buffer);
                            try {
                                if (soundType == 0) {
                                    soundData[bufferIdx] = null;
                                    continue;
                                }
                                if (soundType != 3) {
                                    soundData[bufferIdx] = buffer;
                                    continue;
                                }
                                soundData[bufferIdx] = Manager.createPlayer(new ByteArrayInputStream(buffer), mimeTypeFor(soundType));
                                ((Player) soundData[bufferIdx]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) soundData[bufferIdx]).getControl("VolumeControl")).setLevel(volume);
                                } catch (Exception err) {
                                }
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                soundBankStates[lvl] = 2;
            }
        }
    }


    private static void requestSoundBank(int slot) {
        if (!soundInitialized) {
            initSound();
        }
        // A slot that is already requested or loaded is left alone; loading is deferred while
        // options[0] is 0.
        if (soundBankStates[slot] > 0) {
            return;
        }
        soundBankStates[slot] = 1;
        if (options[0] != 0) {
            loadSounds();
        }
    }


    private static void stopSoundsIfInitialized(int bank) {
        if (!soundInitialized) {
            return;
        }
        stopSounds(bank);
    }

    private static void playSound(int sound, int priority, int loopCount) {
        byte type = headerBytes[sound];
        if (options[0] == 0 || type == 0) {
            return;
        }
        // Type 3 sounds skip the priority check. Any other sound is dropped while a sound of
        // higher priority is still within its end time.
        if (type != 3 && priority < soundPriority && currentTime < soundEndTime) {
            return;
        }
        if (type != 3) {
            // A loopCount of 0 loops forever, so the end time never passes. Otherwise the sound
            // holds priority for its length times the repeat count, e.g. 500 ms × 3 = 1500 ms
            // after now.
            soundEndTime = loopCount == 0 ? Integer.MAX_VALUE : currentTime + config[sound + 23] * loopCount;
            soundPriority = priority;
        }
        short slot = gameData[sound + 396];
        // Only these types are played through a Player; other non-zero types only update the
        // priority state above.
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
          try {
            // A prepared Player is reused by rewinding and restarting it, with no new player
            // created.
            if (soundData[slot] instanceof Player) {
              // A loopCount of 1 means play once, which is the Player's default loop count.
              if (loopCount != 1) {
                try {
                  ((Player)soundData[slot]).setLoopCount((loopCount == 0) ? -1 : loopCount);
                } catch (Exception e) {}
              } 
              ((Player)soundData[slot]).setMediaTime(0L);
              ((Player)soundData[slot]).start();
              return;
            } 
            // Only one stream-created player is kept, so the previous one is closed before it is
            // replaced.
            if (currentPlayer != null)
              currentPlayer.close(); 
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[])soundData[slot]), mimeTypeFor(type));
            currentPlayer.realize();
            // Not every device offers a volume control; the sound then plays at the device volume.
            try {
              ((VolumeControl)currentPlayer.getControl("VolumeControl"))
                .setLevel(volume);
            } catch (Exception e) {}
            // Prefetching before start keeps the start delay short.
            currentPlayer.prefetch();
            if (loopCount != 1) {
              currentPlayer.setLoopCount((loopCount == 0) ? -1 : loopCount);
            }
            currentPlayer.setMediaTime(0L);
            currentPlayer.start();
          } catch (Exception e) {}
        } 
    }

    private static void stopSounds(int bank) {
        short first;
        // Only loaded banks (state 2) own a range of sounds: the first index comes from one table
        // entry and the count from another.
        if (soundBankStates[bank] == 2) {
            first = gameData[bank + 389];
            short count = gameData[bank + 382];
            int sound;
            for (sound = first; sound < first + count; ++sound) {
                short slot = gameData[sound + 396];
                int type = headerBytes[sound];
                // Nothing is stopped when sound is not initialized or the type is not one played
                // through a Player.
                if (!soundInitialized || type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
                    continue;
                }
                if (type != 3) {
                    // Clearing the end time lets the next sound of any priority play at once.
                    soundEndTime = -2147483647;
                }
                try {
                    if (soundData[slot] instanceof Player) {
                      ((Player)soundData[slot]).stop();
                    } else if (currentPlayer != null) {
                      currentPlayer.close();
                    } 
                  } catch (Exception e) {}
            }
        }
    }

    private static void stopAllSounds() {
        if (soundInitialized) {
            // Stops every one of the seven sound banks.
            for (int bank = 0; bank < 7; bank++) {
                stopSounds(bank);
            }
        }
    }

    /**
     * Stops the sounds; with sound on, loads the banks requested meanwhile and starts the menus'
     * tune again outside a game (a game's tune comes back through cycleLevelTune(false) on resume).
     */
    private static void updateMusic() {
        stopAllSounds();
        if (options[0] != 0) {
            loadSounds();
            if (!gameStarted) {
                playSound(6, 0, 0);
            }
        }
    }

    // Horizontal offset for the HCENTER (1) and RIGHT (8) anchors
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical offset for the VCENTER (2) and BOTTOM (0x20) anchors
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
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

    private static int measureString(int fontId, String text) {
        return getFontById(fontId).stringWidth(text);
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
        clipX = x;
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

    // playTime is not reset here: it is the game clock that stands still in the menus, and the
    // popup deadlines and the ending's timeline taken from it must hold when a game is resumed.
    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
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
        if (inGame) {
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
        clearScreen = true;
        // Outside a game the layout is redone at once.
        if (!inGame) {
            buildMenu();
        }
        // A state change waiting for the new screen size is carried out now.
        if (confirmShown) {
            confirmShown = false;
            confirmIfNeeded(confirmItem);
        }
    }

    // repaints at most every 100 ms while loading
    private static void updateLoading(int step, int value) {
        if (!initialized) {
            return;
        }
        updateTimer();
        // If the clock went back, the last paint time is moved a second before now so that a
        // repaint happens at once.
        if (lastLoadingPaint > currentTime) {
            lastLoadingPaint = currentTime - 1000;
        }
        if (currentTime - lastLoadingPaint > 100) {
            showLoadingScreen();
            lastLoadingPaint = currentTime;
            loadingSteps++;
        }
        clearScreen = true;
    }

    private static void showLoadingOverlay() {
        overlayLoading = true;
        showLoadingScreen();
    }

    public final void hideNotify() {
        if (splashActive && !confirmShown) {
            // A key is queued when the canvas is hidden, unless the hide comes from a pending size
            // change.
            instance.keyPressed(gameData[41] - 10);
        }
        clearScreen = true;
        stopAllSounds();
        // An active game is paused when the canvas is hidden, unless the text prompt hides it.
        if (inGame && !textPromptOpen) {
            leaveGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Keys held while hidden would otherwise stay down, so all key state is cleared.
        clearKeys();
        clearScreen = true;
        needsRepaint = true;
        if (splashActive && !confirmShown) {
            instance.keyPressed(gameData[41] - 10);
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
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {}
            dataStream = null;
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
            dataStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void readBytes(int offset, int length, byte[] target) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it loops until length bytes have arrived.
        for (; length > 0; length -= read) {
            read = dataStream.read(target, offset, length);
            offset += read;
        }
    }

    private static byte[] readBankBytes(int bank, int offset, int length, byte[] unused) {
        byte[] result = new byte[length];
        try {
            short bankSize = gameData[bank + 415];
            // the whole bank file is kept in memory until another bank is read
            if (loadedBank != bank) {
                bankData = null;
                bankData = new byte[bankSize];
                openResource(new StringBuffer().append("b").append(bank).toString(), 0L);
                try {
                    dataStream.readFully(bankData);
                } catch (Exception e) {}
                closeResource();
                loadedBank = bank;
            }
            // A stream over the bank held in memory, starting at offset, takes the place of the
            // resource stream.
            dataStream = new DataInputStream(new ByteArrayInputStream(bankData, offset, bankSize - offset));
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
            GameMidlet.display.vibrate(duration);
        }
    }

    private static void loadTexts(int id) {
        // All 207 texts are loaded together, so one entry already being loaded means all are.
        if (strings[gameData[id + 69]] != null) {
            return;
        }
        try {
            // The texts start at the offset held in config[0] within the resource.
            openResource("l", config[0]);
            for (int index = 0; index < 207; index++) {
                strings[index] = dataStream.readUTF();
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
        int pos;
        // Only the first placeholder is replaced; text without one is returned unchanged.
        if ((pos = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, pos)).append(value)
                .append(text.substring(pos + placeholder.length(), text.length())).toString();
    }

    public final void pointerDragged(int x, int y) {
        dragging = true;
        // The distance is positive when the pointer moves up from where it was pressed.
        dragDistance = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerPending = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerPending = true;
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
        pointerPending = true;
        dragging = false;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void clearKeys() {
        keyQueueLength = 0;
        for (int index = 0; index < 132; index++) {
            keyDown[index] = false;
        }
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    public final void keyPressed(int keyCode) {
        lastWakeTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (lock) {
            // Wakes any thread waiting for a key.
            lock.notifyAll();
            // Only codes −10 to 121 fit the 132 entry tables after the shift of 10.
            outOfRange = keyCode + 10 >= 132 || keyCode < -10;
        }
        if (outOfRange) {
            return;
        }
        keyEvent = true;
        // The queue is written under the lock that processKeys takes to remove what it handled.
        synchronized (lock) {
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
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 10 >= 132 || keyCode < -10) {
            return;
        }
        keyEvent = true;
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 10;
            keyQueue[keyQueueLength] = keyCode;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    /**
     * Drains the key queue once per frame, on the game thread. Presses go to the menu or game
     * handlers, releases to the tab and pointer handlers. The handled events are then removed, so
     * an event queued after the loop's last test is handled next frame.
     */
    private static void processKeys() {
        // The pointer flag is latched for exactly one frame, so each touch is acted on once.
        if (pointerPending) {
            pointerPending = false;
            pointerEvent = true;
        } else {
            pointerEvent = false;
        }
        int idx;
        for (idx = 0; idx < keyQueueLength; idx++) {
            int key = keyQueue[idx];
            if (keyQueuePressed[idx]) {
                // Released keys are processed only when keyDown is still set, so a release without
                // a matching press is ignored.
                keyDown[key] = true;
                if (!inGame) {
                    if (!startRequested) {
                        if (confirmShown) {
                            if (keyMatches(key, 524329)) {
                                activateMenuItem(13, 1);
                            }
                            if (keyMatches(key, 131121)) {
                                activateMenuItem(14, 1);
                            }
                            // The cursor stops at 0 and at pageCount - 1 instead of
                            // wrapping.
                            if (keyMatches(key, 262177) && --confirmScroll < 0) {
                                confirmScroll = 0;
                            }
                            if (keyMatches(key, 262181) && ++confirmScroll >= pageCount - 1) {
                                confirmScroll = pageCount - 1;
                            }
                        } else if (splashActive) {
                            if (splashReady && keyMatches(key, 524339)) {
                                splashActive = false;
                                stopSoundsIfInitialized(1);
                                openMainMenu();
                                resetTimer();
                            }
                        } else {
                            switch (menuType) {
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
                                            blinkOn = true;
                                            lastBlinkTime = currentTime;
                                            if ((selectedIndex += step) < 0) {
                                                selectedIndex = itemCount - 1;
                                            }
                                            if (selectedIndex >= itemCount) {
                                                selectedIndex = 0;
                                            }
                                            // Each menu item owns four shorts starting at
                                            // gameData[510]; the third one is the flag tested
                                            // here. For example, item 3 reads gameData[510 + 14].
                                            if (gameData[510 + ((visibleItems[selectedIndex] << 2) + 2)] == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = visibleItems[selectedIndex];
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
                                        activateMenuItem(item, action);
                                        break;
                                    }
                                case 1:
                                    {
                                        // With tabs disabled or no current tab, the type falls
                                        // back to 0, which takes the list-cursor branch below.
                                        int tabType = menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
                                        boolean handled;
                                        if (tabType == 5) {
                                            textTopLine = textScroll;
                                            if (keyMatches(key, 262181)) {
                                                if (textTopLine < scrollLineCount - 1) {
                                                    scrollLine(2);
                                                }
                                            } else if (keyMatches(key, 262177)) {
                                                if (textTopLine > 0) {
                                                    scrollLine(4);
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
                                            textScroll = textTopLine;
                                            handled = true;
                                        } else {
                                            handled = false;
                                        }
                                        if (!handled) {
                                            if (keyMatches(key, 262181)) {
                                                // scrollPage works on textTopLine, so textScroll
                                                // is copied in and out around the call.
                                                textTopLine = textScroll;
                                                scrollPage(1);
                                                textScroll = textTopLine;
                                            }
                                            if (keyMatches(key, 262177)) {
                                                textTopLine = textScroll;
                                                scrollPage(3);
                                                textScroll = textTopLine;
                                            }
                                            // The result is clamped to 0..maxIndex, whatever step
                                            // scrollPage took.
                                            if (textScroll > maxIndex) {
                                                textScroll = maxIndex;
                                            }
                                            if (textScroll < 0) {
                                                textScroll = 0;
                                            }
                                            break;
                                        }
                                        // A paged tab consumes the key here; the back key is not
                                        // handled below for it.
                                        continue;
                                    }
                                case 2:
                                    if (menuDepth >= 0) {
                                        handleTabKeyPress(key, menuStack[menuDepth]);
                                    }
                                    if (!keyMatches(key, 262177) && !keyMatches(key, 262181)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    lastBlinkTime = currentTime;
                                    continue;
                                default:
                                    break;
                            }
                            // The back key goes up a level: from tab 0 to item 10 or 5 depending
                            // on whether a game is running, and from any other tab to item 12.
                            if (keyMatches(key, 131121)) {
                                if (menuDepth == 0) {
                                    if (gameStarted) {
                                        activateMenuItem(10, 1);
                                    } else {
                                        activateMenuItem(5, 1);
                                    }
                                } else {
                                    activateMenuItem(12, 1);
                                }
                            }
                        }
                    }
                } else {
                    handleInput(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!inGame) {
                    if (menuType == 2 && !keyMatches(key, 131121) && menuDepth >= 0) {
                        handleTabKeyRelease(key, menuStack[menuDepth]);
                    }
                    // A pointer release turns into synthetic key presses. A tap in the bottom
                    // strip maps left or right of the centre and onto softkeys. The ±getFontHeight(1024)
                    // dead zone in the middle gives neither direction.
                    if (keyMatches(key, 57)) {
                        if (pointerY > screenHeight - 1 - getFontHeight(1024) && (!handlePointerOnMenu() || confirmShown)) {
                            if (pointerX < (screenWidth >> 1) - getFontHeight(1024)) {
                                instance.keyPressed(62);
                            } else if (pointerX > (screenWidth >> 1) + getFontHeight(1024)) {
                                instance.keyPressed(63);
                            }
                            if (isArrowTouched(1)) {
                                instance.keyPressed(61);
                            }
                            if (isArrowTouched(0)) {
                                instance.keyPressed(60);
                            }
                            if (isArrowTouched(2)) {
                                instance.keyPressed(58);
                            }
                            if (isArrowTouched(3)) {
                                instance.keyPressed(59);
                            }
                        } else if (isArrowTouched(1)) {
                            instance.keyPressed(61);
                        } else if (isArrowTouched(0)) {
                            instance.keyPressed(60);
                        } else if (!confirmShown && menuType == 0 && handlePointerOnMenu()) {
                            // A tap on a menu item sends the key code in gameData[41] minus 10,
                            // and skips the menuType 4 check below.
                            instance.keyPressed(gameData[41] - 10);
                            continue;
                        }
                        if (menuType == 4) {
                            instance.keyPressed(gameData[41] - 10);
                        }
                    }
                }
            }
        }
        synchronized (lock) {
            int left = keyQueueLength - idx;
            for (int n = 0; n < left; n++) {
                keyQueue[n] = keyQueue[idx + n];
                keyQueuePressed[n] = keyQueuePressed[idx + n];
            }
            keyQueueLength = left > 0 ? left : 0;
        }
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
        cachedFontId = -1;
        if (!paintPending) {
            return;
        }
        paintPending = false;
        graphics = g;
        if (clearScreen) {
            setClip(0, 0, screenWidth, screenHeight);
        }
        if (showLoading) {
            if (overlayLoading) {
                String text = strings[19];
                // One to three dots cycle on each overlay repaint.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = text + ".";
                }
                loadingDots++;
                int textWidth;
                // The box width comes from the text with all three dots plus a quarter of that, so
                // the box does not change size as the dots cycle.
                int boxWidth = (textWidth = measureString(0, strings[19] + "...")) + (textWidth >> 2);
                int height = titleFont.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                graphics.setColor(0);
                // This is a one-pixel black shadow, two pixels lower, under the grey box.
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawOutlinedText(0, text, (screenWidth >> 1) - (measureString(0, strings[19] + "...") >> 1), screenHeight >> 1,
                        Graphics.BOTTOM | Graphics.LEFT);
                overlayLoading = false;
            } else {
                graphics.setColor(16728334);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                fontColor = 0;
                graphics.setColor(16777215);
                int centerY = screenHeight >> 1;
                drawOutlinedText(1024, strings[19], screenWidth >> 1, centerY, Graphics.BOTTOM | Graphics.HCENTER);
                int textWidth = measureString(1024, strings[19]);
                int left = (screenWidth >> 1) - textWidth / 2;
                int offset;
                // The marker moves across the text and back again
                if ((offset = loadingSteps % (textWidth / 4 + 1) << 3) > textWidth) {
                    offset = (textWidth << 1) - offset;
                }
                graphics.setColor(0);
                graphics.fillRect(left + offset - 1, centerY + 6 - 1, 8, 8);
                graphics.setColor(16777215);
                graphics.fillRect(left + offset, centerY + 6, 6, 6);
            }
        } else if (!inGame) {
            renderFrame();
        } else {
            drawPlayfield();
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
        // slow work begins, or until a stop.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone && gameThread != null);
        showLoading = false;
        clearScreen = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet app) {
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
            config = new int[175];
            for (int n = 0; n < 175; n++) {
                config[n] = dataStream.readInt();
            }
            loadTexts(0);
        } catch (Exception ex) {}
        gameStarted = false;
        inGame = false;
        showLoading = false;
        needsRepaint = false;
        clearScreen = true;
        if (!initialized) {
            timeBase = (int) System.currentTimeMillis();
            currentTime = 0;
            previousTime = 0;
            sampleCount = 0;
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
            loadSprite(0);
            splashActive = true;
            pendingMenu = -1;
            splashReady = false;
            menuInitialized = false;
            menuTitle = -1;
            returnMenu = -1;
            cursorY = -1;
            confirmShown = false;
            playerIndex = 0;
            boostFlash = 0;
            drawingGoalFigure = false;
            // Build a 512-entry sine table scaled to 1024 by recurrence
            short[] table = new short[512];
            long prev = 1073741824L;
            long cur = 1073660973L;
            table[128] = 1024;
            table[129] = 1023;
            for (int n = 2; n < 128; n++) {
                long next = (cur * 2147321946L >> 30) - prev;
                table[n + 128 & 0x1ff] = (short) (next >> 20);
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
            popupDueTime = -1;
            timeRanking = null;
            scoreRanking = null;
            levelStats = null;
            combos = null;
            initSparks();
            musicIndex = -1;
            if (effectTypes == null) {
                effectCursor = 0;
                effectTypes = new int[40];
                effectX = new int[40];
                effectY = new int[40];
                effectTimers = new int[40];
                effectStates = new int[40];
                clearEffects();
            }
            setVolume(0);
            initialized = true;
            requestSoundBank(0);
        }
        gameStarted = false;
        inGame = false;
        showLoading = false;
        needsRepaint = false;
        clearScreen = true;
        overlayLoading = false;
        hidden = false;
        openMainMenu();
        resetTimer();
        while (gameThread != null) {
            idle = false;
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                boolean stillRunning;
                if (levelExitPending) {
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
                        // After popupDueTime, the world runs on the raw step. Before it, ticks are
                        // banked and consumed in 30-tick slices below.
                        if (popupDueTime != -1 && playTime >= popupDueTime) {
                            updateCamera(stepTicks << 10, false);
                            if (animateDuringPopup) {
                                updateSprite(stepTicks << 10);
                            }
                        } else {
                            pendingTicks += stepTicks;
                        }
                        // Every actor replays the same banked ticks and command. Only the last
                        // pass, the player's, leaves pendingTicks at its final value.
                        int savedTicks = pendingTicks;
                        int savedCommand = inputBits;
                        // Run every actor, then the player, in fixed steps of 30 ticks
                        for (int actor = 0; actor <= playerIndex; actor++) {
                            pendingTicks = savedTicks;
                            inputBits = savedCommand;
                            currentActorIndex = actor;
                            // A non-player actor waits until the start delay has passed, unless
                            // input or a ready count allows it earlier.
                            while (pendingTicks >= 30 && (actor >= playerIndex || goalType != 0 || playersInGame > 1 || elapsedTime >= ghostStartDelay)) {
                                if (actor != playerIndex) {
                                    // A command of -1 means the actor has run out of commands. It
                                    // is switched to state 5 and respawned from its 14-int type
                                    // record.
                                    if ((inputBits = nextRunByte(actor)) == -1 && currentAction[currentActorIndex] != 5) {
                                        setAction(5);
                                        startMove(riders[currentActorIndex], actionTable[currentAction[currentActorIndex] * 14 + 2],
                                                actionTable[currentAction[currentActorIndex] * 14 + 3],
                                                actionTable[currentAction[currentActorIndex] * 14 + 4],
                                                actionTable[currentAction[currentActorIndex] * 14 + 5],
                                                actionDuration(currentAction[currentActorIndex]));
                                    }
                                } else {
                                    writeRun((byte) inputBits);
                                    elapsedTime += 30;
                                }
                                updateRider(30);
                                if (actor == playerIndex && checkGoal()) {
                                    pendingTicks = 0;
                                    break;
                                }
                                // 30720 is 30 ticks shifted by 10, the same fixed-point scale as
                                // stepTicks << 10.
                                updateSprite(30720);
                                if (actor == playerIndex) {
                                    updateCombo();
                                }
                                updateEffects(30);
                                inputBits = 0;
                                if (actor == playerIndex && gameState <= 5) {
                                    focusCameraOn(riders[playerIndex]);
                                    updateCamera(30720, true);
                                }
                                pendingTicks -= 30;
                            }
                        }
                    } else if (gameState == 11) {
                        elapsedTime += stepTicks;
                        int elapsed = playTime - finaleStartTime;
                        int target = themeColors[(theme << 2) + 2];
                        // The value blends toward the checkpoint target over 512 ms, then holds at
                        // the target.
                        if (playTime - skyFlashTime < 512) {
                            finaleSkyColor = blendColor(skyFlashColor, target, playTime - skyFlashTime >> 1);
                        } else {
                            finaleSkyColor = target;
                        }
                        // Each phase falls through to the next once its time is reached
                        switch (finalePhase) {
                            case 0:
                                if (elapsed < 2000) {
                                    break;
                                }
                                finalePhase = 1;
                            case 1:
                                if (elapsed < 4000) {
                                    break;
                                }
                                finalePhase = 2;
                            case 2:
                                if (elapsed < 6000) {
                                    for (int n = 0; n < 40; n++) {
                                        if (effectTypes[n] == 2 && effectStates[n] == 0
                                                && elapsed - 4000 > (hashInt(n * n * 8837 + 927) & 0x3ff)) {
                                            effectStates[n] = 1;
                                            effectTimers[n] = 0;
                                        }
                                    }
                                    updateEffects(stepTicks);
                                    break;
                                }
                                finalePhase = 3;
                                for (int n = 0; n < 4; n++) {
                                    spawnSpark();
                                }
                            case 3:
                                if (elapsed < 9000) {
                                    updateEffects(stepTicks);
                                    setCamera(53248 - (screenWidth >> 1 << 10) / 32,
                                            lerp(8192 - (screenHeight << 10) / 32, -((screenHeight << 10) / 32), elapsed - 6000, 3000));
                                    break;
                                }
                                finalePhase = 4;
                                setCamera(53248 - (screenWidth >> 1 << 10) / 32, -((screenHeight << 10) / 32));
                            default:
                                elapsed -= 9000;
                                // After 9 s, another 4 to 7 particles burst every 5 s.
                                if (elapsed / 5000 > finalePhase - 4) {
                                    finalePhase++;
                                    int burst = 4 + nextRandom() % 4;
                                    for (int n = 0; n < burst; n++) {
                                        spawnSpark();
                                    }
                                }
                                updateEffects(stepTicks);
                        }
                        updateSprite(stepTicks << 10);
                    } else if (gameState < 5 || gameState > 5) {
                        updateCamera(stepTicks << 10, false);
                        if (animateDuringPopup) {
                            updateSprite(stepTicks << 10);
                        }
                    }
                    needsRepaint = true;
                    stillRunning = true;
                }
                if (!stillRunning) {
                    if (gameThread == null) {
                        return;
                    }
                    stopSoundsIfInitialized(musicIndex);
                    musicIndex = -1;
                    loadSprite(2);
                    backgroundBank = -1;
                    backgroundImage = -1;
                    // Only the level's second data slot is dropped when returning to the menus.
                    spriteBanks[1] = null;
                    freeResources();
                    gameStarted = false;
                    inGame = false;
                    clearScreen = true;
                    needsRepaint = false;
                    openMainMenu();
                    resetTimer();
                }
            } else {
                boolean stayInMenu;
                if (splashActive) {
                    if (!confirmShown) {
                        if (!splashReady) {
                            requestSoundBank(2);
                            introStartTime = -1;
                            playSound(4, 128, 1);
                            loadSprite(1);
                            introSoundPlayed = false;
                            splashReady = true;
                        }
                        updateIntroSound();
                    }
                    needsRepaint = true;
                    stayInMenu = true;
                } else if (startRequested) {
                    stayInMenu = false;
                } else {
                    if (pointerEvent) {
                        handlePointerOnMenu();
                    }
                    updateTextDrag();
                    // This keeps selectedIndex inside the window of visibleRows rows that
                    // starts at scrollTop.
                    while (scrollTop > selectedIndex) {
                        scrollTop--;
                    }
                    while (scrollTop + visibleRows <= selectedIndex) {
                        scrollTop++;
                    }
                    updateCursorY();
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
                        confirmText = null;
                        freeResources();
                        gameStarted = true;
                        loadLevel();
                    } else if (messageText != null) {
                        layoutText(messageLayoutId, messageFontId, messageText, messageWidth, messageHeight, false, messageCentered);
                    }
                    resetTimer();
                }
            }
            if (gameThread == null) {
                return;
            }
            if (needsRepaint) {
                instance.repaintNow();
                // The loop repeats if a repaint is requested during the wait, so the latest state
                // is always drawn before the next tick; a stop ends the wait, as nothing paints
                // after it.
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while ((!paintDone || keyEvent) && gameThread != null);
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
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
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
        closeResource();
    }

    private static void exitApp() {
        midlet.destroyApp(false);
    }

    private static void leaveGame() {
        stopAllSounds();
        inGame = false;
        clearScreen = true;
        openMainMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // This wakes any thread waiting on okCommand. Other commands are ignored.
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
            return;
        }
    }

    private static void openMainMenu() {
        // A resume request reloads resource set 1 and goes straight to item 7 with music flagged
        // off, bypassing the menu stack entirely.
        if (splashActive) {
            loadTexts(1);
            loadSprite(1);
            requestSoundBank(1);
            options[0] = 0;
            confirmIfNeeded(7);
            return;
        }
        startRequested = false;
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
        loadTexts(2);
        loadSprite(2);
        if (!menuInitialized) {
            try {
                String url;
                // With no more-games URL property, or an empty one, item 15 is marked hidden
                // (state 2) so buildMenu skips it; any failure reading the property is treated the
                // same way.
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("")) {
                    gameData[572] = 2;
                }
            } catch (Exception ex) {
                gameData[572] = 2;
            }
            // Insert item 15 into the main menu in front of the entry that follows item 3
            int position = findMenuItem(0, 3);
            short mainMenu = gameData[493];
            short followingItem = gameData[418 + (mainMenu + 4 + position)];
            int insertAt = findMenuItem(0, followingItem);
            short menuBase = gameData[493];
            // Shift the tail of the main menu's item list up by one slot, walking from the end so
            // no entry is overwritten before it is copied; the last entry is dropped, since the
            // item count is not raised.
            for (int k = gameData[418 + (menuBase + 2)] - 1; k > insertAt; k--) {
                gameData[418 + (menuBase + k + 3)] = gameData[418 + (menuBase + k + 2)];
            }
            // Item 15 takes the freed slot; if item 3 is not in the main menu, position is -1 and
            // the lookup reads the menu header instead of an item.
            gameData[418 + (menuBase + insertAt + 3)] = 15;
            // This check repeats the outer one, so the one-time setup below runs only on the first
            // entry into the main menu.
            if (!menuInitialized) {
                loadSpriteBank(0, 26437);
                loadSavedStrings();
                if (frameLists == null) {
                    frameLists = readBankShorts(1, 9464, 1210, null);
                    sprites = new ChannelState[10];
                    for (int k = 0; k < 10; k++) {
                        sprites[k] = new ChannelState();
                        sprites[k].frameCount = 1;
                        sprites[k].baseFrame = 0;
                        sprites[k].tick = 0;
                        sprites[k].frame = 0;
                        sprites[k].prevFrameCount = 1;
                        sprites[k].prevFrame = -1;
                        sprites[k].prevBaseFrame = 0;
                        sprites[k].shifted = false;
                        sprites[k].prevX = 0;
                        sprites[k].prevY = 0;
                        sprites[k].prevShifted = false;
                        sprites[k].startFacing = false;
                        sprites[k].blend = 0;
                    }
                }
                requestSoundBank(2);
                levelData = readBankInts(2, 16906, 1344, null);
                loadAccessions();
                stopAllSounds();
                playSound(6, 0, 0);
                playerCount = 0;
                menuMusicPending = false;
                endingReplay = false;
                finalePending = false;
                // The flag stays true only if all 12 levels are completed; it then swaps the
                // hidden state of items 28 and 29 so exactly one of them shows.
                allLevelsDone = true;
                for (int k = 0; k < 12; k++) {
                    if (!isComplete(k)) {
                        allLevelsDone = false;
                        break;
                    }
                }
                gameData[624] = (short) (allLevelsDone ? 0 : 2);
                gameData[628] = (short) (allLevelsDone ? 2 : 0);
                playerSkins = new int[8];
                for (int k = 0; k < 8; k++) {
                    playerSkins[k] = k;
                }
                entryNames = new String[8];
                for (int k = 0; k < 8; k++) {
                    entryNames[k] = cachedStrings[k + 1];
                }
                levelIconPositions = new int[24];
                for (int k = 0; k < 12; k++) {
                    levelIconPositions[k << 1] = k << 7;
                    // Icons are spaced 128 apart horizontally; the vertical offset alternates
                    // between 0 and 64 every three icons plus a jitter in 0..20, for example k = 3
                    // gives 64 + jitter.
                    levelIconPositions[(k << 1) + 1] = (k / 3 % 2 << 6) + (hashInt(k * 431) >> 1) % 21;
                }
                revealEndTime = 0;
                resetProgress(true);
                menuInitialized = true;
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
        if (x >= 0 && x < screenWidth && y >= (screenHeight >> 4) + 4 + getFontHeight(1)
                && y < screenHeight - 1 - getFontHeight(0)) {
            int rowHeight = getFontHeight(1024);
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < screenHeight - 1 - getFontHeight(0)
                    - ((screenHeight >> 4) + 4 + getFontHeight(1))) {
                // A list shorter than the area is drawn vertically centred, so the pointer is
                // shifted by the same amount before mapping it to a row; updateCursorY applies the
                // matching offset.
                y -= (screenHeight - 1 - getFontHeight(0) - ((screenHeight >> 4) + 4 + getFontHeight(1)) >> 1)
                        - (listHeight >> 1);
            }
            int row;
            if ((row = (y - ((screenHeight >> 4) + 4 + getFontHeight(1))) / rowHeight + scrollTop) >= scrollTop
                    && row < visibleRows + scrollTop && row < itemCount
                    && y - ((screenHeight >> 4) + 4 + getFontHeight(1)) > 0
                    && gameData[510 + ((visibleItems[row] << 2) + 2)] == 0) {
                selectedIndex = row;
                if (gameData[510 + (visibleItems[row] << 2)] == 5 && visibleItems[row] == 6) {
                    // Volume slider: map the pointer position onto the volume value
                    if (keyDown[57]) {
                        int labelWidth;
                        int totalWidth = (labelWidth = measureString(1024,
                                new StringBuffer().append(strings[gameData[510 + ((visibleItems[row] << 2) + 3)]])
                                .append(" : ").toString())) + (screenWidth >> 2);
                        int barX = (screenWidth >> 1) - (totalWidth >> 1) + labelWidth;
                        byte oldVolume;
                        int volume = oldVolume = options[2];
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
                            options[2] = (byte) volume;
                            adjustVolume(0, 0);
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
            // at drag start, clamped to 0..maxIndex; the start is clamped as well so a
            // reversed drag responds at once.
            int rows = dragDistance / getFontHeight(1024);
            if ((textScroll = textScrollStart + rows) < 0) {
                textScroll = 0;
                textScrollStart = 0;
            }
            if (textScroll > maxIndex) {
                textScroll = maxIndex;
                textScrollStart = maxIndex;
            }
        }
    }

    // Returns true when the item may run now; items that need confirmation open a prompt first
    private static boolean confirmIfNeeded(int item) {
        short param = gameData[510 + ((item << 2) + 1)];
        // Only items whose parameter is 1 ask first, and only while no prompt is open; once item
        // 13 (yes) replays confirmItem with confirmShown still true, the item runs instead of
        // prompting again.
        if (!confirmShown && param == 1) {
            confirmShown = true;
            confirmItem = item;
            // Token 1 in prompt text 4 is replaced with the item's own label.
            confirmText = replaceParam(strings[4], strings[gameData[510 + ((item << 2) + 3)]], 1);
            setText(1024, confirmText, screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - getFontHeight(0) - ((screenHeight >> 4) + 4 + getFontHeight(1)), false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateMenuItem(int item, int action) {
        short kind = gameData[510 + (item << 2)];
        short param = gameData[510 + ((item << 2) + 1)];
        if (action == 1 && item == 15) {
            openMoreGames();
        }
        if (kind == 1 && action == 1) {
            pushMenu(param);
        }
        if (kind == 4 && action == 1) {
            // Toggles flip options[param] between 0 and 1; param 0 restarts or stops music, and
            // param 1 vibrates briefly as feedback when it is turned on.
            options[param] = (byte) (1 - options[param]);
            saveOptions();
            if (param == 0) {
                updateMusic();
            }
            if (param == 1 && options[1] != 0) {
                vibrate(300);
            }
        }
        if (kind == 5) {
            // For sliders, action 1 adds 100, action 2 adds 1 and action 3 subtracts 1;
            // adjustVolume is left to clamp the result.
            if (action == 1) {
                adjustVolume(param, 100);
            }
            if (action == 2) {
                adjustVolume(param, 1);
            }
            if (action == 3) {
                adjustVolume(param, -1);
            }
            if (param == 0 && options[param] == 0) {
                updateMusic();
            }
            saveOptions();
        }
        if (kind == 2 && action == 1) {
            if (confirmIfNeeded(item)) {
                if (item == 10) {
                    startRequested = true;
                }
                if (item == 5) {
                    exitApp();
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
                    deleteAllStores();
                }
                if (item == 7) {
                    options[2] = savedOption;
                    if (options[2] == 0) {
                        // When the saved volume is 0, the volume falls back to 32 so turning sound
                        // on is never silent.
                        options[2] = 32;
                    }
                    options[0] = 1;
                    setVolume(options[2]);
                    loadSounds();
                }
            }
        }
        if (kind == 3 && action == 1) {
            if (confirmIfNeeded(item)) {
                if (item == 1) {
                    startRequested = true;
                }
                if (item == 11 || playerCount == 0 && item == 18) {
                    if (gameState == 11) {
                        updateMusic();
                    }
                    startRequested = true;
                    requestLevelExit();
                }
                if (item == 18 && playerCount > 0) {
                    // In an entry mode, item 18 deactivates the selected actor and clears field 5
                    // of its six-int record.
                    combos[currentActorIndex].score = 0;
                    levelStats[6 * playerIndex + 5] = 0;
                    setState(10);
                    startRequested = true;
                }
                if (item == 28) {
                    endingReplay = true;
                    currentLevel = 11;
                    goalType = 3;
                    startRequested = true;
                }
                if (item == 21) {
                    resetLevel();
                    startRequested = true;
                }
                if (item == 26) {
                    overlayLoading = true;
                    showLoadingScreen();
                    initAccessions();
                    saveAccessions();
                }
                if (item == 9) {
                    // Reset all progress and reload the texts
                    overlayLoading = true;
                    showLoadingScreen();
                    cachedStrings = null;
                    cachedStrings = null;
                    deleteRecord("str");
                    loadSavedStrings();
                    // Progress lives in options[8..19], one byte per level; it must be cleared
                    // before saveOptions so the cleared values are what gets written.
                    for (int k = 0; k < 12; k++) {
                        options[k + 8] = 0;
                    }
                    initAccessions();
                    saveAccessions();
                    // After a reset, not all levels are complete, so item 28 is hidden again and
                    // item 29 is shown.
                    gameData[624] = 2;
                    gameData[628] = 0;
                    allLevelsDone = false;
                    saveOptions();
                }
                if (item == 10) {
                    cycleLevelTune(false);
                    startRequested = true;
                }
            }
        }
    }

    // Menu table: gameData[493 + menu] points into the block at 418 holding
    // {type, title, item count, items...}; each item has four shorts at 510 + item * 4:
    // {kind, parameter, state (0 enabled, 2 hidden), text index}
    private static void buildMenu() {
        int menu = menuStack[menuDepth];
        short menuOffset = gameData[menu + 493];
        // The top bit of the type word is a flag and is masked off.
        menuType = (short) (gameData[418 + menuOffset] & ~0x8000);
        menuTitle = gameData[418 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        int rowHeight = getFontHeight(1024);
        visibleRows = (screenHeight - 1 - getFontHeight(0) - ((screenHeight >> 4) + 4 + getFontHeight(1))) / rowHeight;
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
            for (int k = 3; k < gameData[418 + (menuOffset + 2)] + 3; k++) {
                short item;
                if ((item = gameData[418 + (menuOffset + k)]) != -1 && gameData[510 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && gameData[510 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // When the remembered selection now points at a disabled item, the selection moves to
            // the first enabled one; if none exists, it is left as it was.
            if (gameData[510 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedIndex = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short textType = gameData[418 + (menuOffset + 2)];
            short textId = gameData[418 + (menuOffset + 3)];
            switch (textType) {
                case 1:
                    text = strings[textId];
                    if (menu == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[143]).toString();
                    }
                    break;
                default:
                    break;
            }
            setText(1024, text, screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - getFontHeight(0) - ((screenHeight >> 4) + 4 + getFontHeight(1)), false);
            textScroll = 0;
            // A text page counts as one item so navigation code sees a non-empty menu.
            itemCount++;
        } else if (menuType == 2) {
            if (menu == 12) {
                // Level tables are read on first use and kept for later visits.
                if (infoPageTable == null) {
                    infoPageTable = readBankShorts(0, 0, 120, null);
                    rectTable = readBankShorts(0, 120, 3704, null);
                }
                layoutMovePage();
            }
            if (menu == 7) {
                partyCursor = 0;
                // A name entry opened without a mode defaults to mode 2; the field is sized to fit
                // eight of the widest characters, whether upper or lower case, plus a 57 px
                // button.
                if (playerCount == 0) {
                    playerCount = 2;
                }
                confirmRow = -1;
                partyConfirmed = false;
                partyRowPadding = 4;
                int upperWidth = measureString(0, "WWWWWWWW");
                int lowerWidth = measureString(0, "wwwwwwww");
                partyListWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
                partyRowHeight = getFontHeight(0) + partyRowPadding;
                partyValueWidth = 57;
                partyListWidth += partyValueWidth;
                textNeedsLayout = true;
            } else if (menu == 6) {
                playerCount = 0;
                textNeedsLayout = true;
                if (!difficultyChosen) {
                    resetProgress(false);
                }
            }
            if (menu >= 13 && menu <= 15) {
                prepareInfoPage(menu);
            }
        }
        onMenuOpened(menu);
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
        short menuOffset = gameData[menu + 493];
        for (int k = 0; k < gameData[418 + (menuOffset + 2)]; k++) {
            if (gameData[418 + (menuOffset + 3 + k)] == item) {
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
            short kind = gameData[510 + (item << 2)];
            // Left and right arrows only apply to slider (5) and kind 6 items, and lie just
            // outside the item's text on each side, each half a row wide.
            if (pointerY <= screenHeight - 1 - getFontHeight(1024) && (kind == 5 || kind == 6)) {
                int halfWidth = measureString(1024,
                        new StringBuffer().append(strings[gameData[510 + ((item << 2) + 3)]]).append(kind == 5 ? " : " : "")
                        .toString()) + (kind == 5 ? screenWidth >> 2 : 1) + 2 + (screenWidth >> 6) >> 1;
                int x;
                left = (x = pointerX) >= (screenWidth >> 1) - halfWidth && x >= getFontHeight(1024) + 1 >> 1
                        || x < (screenWidth >> 1) - halfWidth - (getFontHeight(1024) + 1 >> 1) ? 0 : 1;
                right = x <= (screenWidth >> 1) + halfWidth && x <= screenWidth - (getFontHeight(1024) + 1 >> 1)
                        || x > (screenWidth >> 1) + halfWidth + (getFontHeight(1024) + 1 >> 1) ? 0 : 1;
            }
        }
        // Up and down share a square the height of a row at the bottom centre; the upper half
        // scrolls up and the lower half down, and the exact midline counts as neither.
        if (pointerY > screenHeight - 1 - getFontHeight(1024) && pointerX > (screenWidth >> 1) - (getFontHeight(1024) >> 1)
                && pointerX < (screenWidth >> 1) + (getFontHeight(1024) >> 1)) {
            if (pointerY < screenHeight - 1 - getFontHeight(1024) + (getFontHeight(1024) >> 1)) {
                up = 1;
            }
            if (pointerY > screenHeight - 1 - getFontHeight(1024) + (getFontHeight(1024) >> 1)) {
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
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    private static void updateCursorY() {
        if (menuType == 0) {
            int rowHeight = getFontHeight(1024);
            cursorY = (screenHeight >> 4) + 4 + getFontHeight(1) + (selectedIndex - scrollTop) * rowHeight;
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < screenHeight - 1 - getFontHeight(0)
                    - ((screenHeight >> 4) + 4 + getFontHeight(1))) {
                // Same centring offset as in handlePointerOnMenu, so the drawn cursor and touch
                // hit-testing agree.
                cursorY += screenHeight - 1 - getFontHeight(0) - ((screenHeight >> 4) + 4 + getFontHeight(1)) - listHeight >> 1;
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
        if (overlayLoading) {
            return;
        }
        // Half the height of the soft key band below the last text row.
        int size = screenHeight - (screenHeight - 1 - getFontHeight(1024)) >> 1;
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
        if (overlayLoading) {
            return;
        }
        // Touches within one row height of the centre hit neither soft key.
        fontColor = 0;
        int leftTouched = 0;
        int rightTouched = 0;
        if (pointerY > screenHeight - 1 - getFontHeight(1024) && pointerY < screenHeight) {
            if (pointerX < (screenWidth >> 1) - getFontHeight(1024)) {
                leftTouched = 1;
            } else if (pointerX > (screenWidth >> 1) + getFontHeight(1024)) {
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
            drawOutlinedText(1024, strings[leftText], screenWidth >> 6, screenHeight - 1 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16777215);
        if (rightTouched != 0) {
            graphics.setColor(16728334);
        }
        if (rightText != -1) {
            drawOutlinedText(1024, strings[rightText], screenWidth - (screenWidth >> 6), screenHeight - 1 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
        }
    }

	/**
	 * 绘制当前帧
	 */
	private static void renderFrame() {
		setClip(0, 0, screenWidth, screenHeight);

		if (confirmShown) {
			paintBackground();
			int contentHeight = totalLines * getFontHeight(1024);
			int y = (screenHeight >> 4) + 4 + getFontHeight(1);
			// Text shorter than the area between header and soft keys is centred vertically in
			// that area.
			if (contentHeight < screenHeight - 1 - getFontHeight(0)
					- ((screenHeight >> 4) + 4 + getFontHeight(1))) {
				y = (screenHeight >> 4) + 4 + getFontHeight(1)
						+ (screenHeight - 1 - getFontHeight(0)
								- ((screenHeight >> 4) + 4 + getFontHeight(1)) >> 1)
						- (contentHeight >> 1);
			}

			graphics.setColor(16777215);
			drawLayout(1024, screenWidth >> 5, y, confirmScroll * linesPerPage);
			drawScrollArrows(confirmScroll > 0, confirmScroll < pageCount - 1);
			drawSoftKeys(2, 3);
			return;
		}

		if (splashActive) {
			drawIntroAnimation();
			drawSoftKeys(140, -1);
			return;
		}

		idle = true;

		paintBackground();

		int y = (screenHeight >> 4) + 4 + getFontHeight(1);
		int softKeyLeft = -1;
		boolean scrollUp = false;
		boolean scrollDown = false;
		int softKeyRight;
		if (menuDepth > 0) {
			softKeyRight = 6;
		} else if (gameStarted) {
			softKeyRight = 9;
		} else {
			softKeyRight = 8;
		}

		switch (menuType) {
		case 0: {
			int listHeight;
			if ((listHeight = itemCount * getFontHeight(1024)) < screenHeight - 1
					- getFontHeight(0)
					- ((screenHeight >> 4) + 4 + getFontHeight(1))) {
				y = (screenHeight >> 4) + 4 + getFontHeight(1)
						+ (screenHeight - 1 - getFontHeight(0)
								- ((screenHeight >> 4) + 4 + getFontHeight(1)) >> 1)
						- (listHeight >> 1);
			}
			for (int menuItemIndex = scrollTop; menuItemIndex < itemCount
					&& menuItemIndex - scrollTop < visibleRows; menuItemIndex++) {
				// Each menu entry is four shorts at offset 510: type, setting index, disabled
				// flag, string id.
				int entry = visibleItems[menuItemIndex] << 2;
				short menuItemType = gameData[entry + 510];
				short settingIndex = gameData[510 + (entry + 1)];
				short menuItemDisabled = gameData[510 + (entry + 2)];
				short stringTableId = gameData[510 + (entry + 3)];

				String text = strings[stringTableId];
				int textColor = 16777215;

				if (menuItemType == 4) {
					String label = new StringBuffer().append(text).append(" : ")
							.toString();
					if (options[settingIndex] == 1) {
						text = new StringBuffer().append(label)
								.append(strings[10]).toString();
					} else
						text = new StringBuffer().append(label)
								.append(strings[11]).toString();
				}

				int menuTextX = screenWidth >> 1;
				if (menuItemType == 5) {
					text = new StringBuffer().append(text).append(" : ").toString();
					int labelWidth;
					final int rowWidth = (labelWidth = measureString(1024, text))
							+ (screenWidth >> 2);
					int barX;
					menuTextX = (barX = (screenWidth >> 1) - (rowWidth >> 1)
							+ labelWidth)
							- (labelWidth >> 1);
					// Setting index 0 shows the sound level kept in options[2] instead of
					// options[0].
					if (settingIndex == 0) {
						drawBar(barX, y, screenWidth >> 2, getFontHeight(1024),
								options[2]);
					} else {
						drawBar(barX, y, screenWidth >> 2, getFontHeight(1024),
								options[settingIndex]);
					}
				}

				if (menuItemDisabled == 1) {
					textColor = 9510656;
				} else if (menuItemIndex == selectedIndex) {
					textColor = 16728334;
					if (menuItemType == 4) {
						softKeyLeft = 7;
					} else if (menuItemType == 5) {
						if (settingIndex == 0) {
							softKeyLeft = options[2] != 0 ? 11 : 10;
						} else {
							softKeyLeft = options[settingIndex] != 0 ? 11 : 10;
						}
					} else {
						softKeyLeft = 5;
					}
				}

				fontColor = 0;
				graphics.setColor(textColor);
				drawOutlinedText(1024, text, menuTextX, y, Graphics.TOP | Graphics.HCENTER);

				if ((menuItemType == 5 || menuItemType == 6)
						&& menuItemIndex == selectedIndex) {
					// 菜单项两侧的左右箭头
					int rowWidth = measureString(1024, new StringBuffer()
							.append(strings[gameData[510 + ((entry >> 2 << 2) + 3)]])
							.append(menuItemType == 5 ? " : " : "").toString())
							+ (menuItemType == 5 ? screenWidth >> 2 : 1) + 2
							+ (screenWidth >> 6);
					if (!overlayLoading) {
						int arrowY = y + (getFontHeight(1024) >> 1);
						int arrowHalf = getFontHeight(1024) >> 1;
						int halfWidth = rowWidth >> 1;
						int leftX = (screenWidth >> 1) - halfWidth;
						int rightX = (screenWidth >> 1) + halfWidth;
						// Arrow width is forced odd so the triangle tip sits on a whole pixel.
						int arrowWidth = (arrowHalf & 1) != 0 ? arrowHalf
								: arrowHalf + 1;
						boolean clamped = false;
						if (leftX - arrowWidth < 0) {
							leftX = arrowWidth;
							clamped = true;
						}
						if (rightX + arrowWidth >= screenWidth) {
							rightX = screenWidth - arrowWidth;
							clamped = true;
						}
						// If either arrow had to be pulled onto the screen the arrows are hidden
						// unless blinkOn is set.
						if (!clamped || blinkOn) {
							graphics.setColor(isArrowTouched(0) ? 16728334
									: 16777215);
							fillTriangle(leftX - 1, arrowY - arrowHalf, leftX
									- arrowWidth, arrowY, leftX - 1, arrowY
									+ arrowHalf);
							graphics.setColor(isArrowTouched(1) ? 16728334
									: 16777215);
							fillTriangle(rightX + 1, arrowY - arrowHalf, rightX
									+ arrowWidth, arrowY, rightX + 1, arrowY
									+ arrowHalf);
						}
					}
				}
				y += getFontHeight(1024);
			}
			if (scrollTop > 0) {
				scrollUp = true;
			}
			if (scrollTop < itemCount - visibleRows) {
				scrollDown = true;
			}
			drawScrollArrows(scrollUp, scrollDown);
			drawSoftKeys(softKeyLeft, softKeyRight);
			return;
		}
		case 1:
			graphics.setColor(0xffffff);

			drawLayout(1024, screenWidth >> 5, (screenHeight >> 4) + 4
					+ getFontHeight(1), textScroll);
			if (textScroll > 0)
				scrollUp = true;
			if (textScroll < maxIndex) {
				scrollDown = true;
			}
			drawScrollArrows(scrollUp, scrollDown);
			drawSoftKeys(-1, softKeyRight);
			return;
		case 2:
			drawCustomMenu(menuStack[menuDepth]);
			break;
		default:
			break;
		}
	}

	/**
	 * Changes sound level in steps of 8 from 0 to 64, wrapping at both ends; delta 100 toggles
	 * between off and full. options[0] follows whether the level is non-zero.
	 */
	private static void adjustVolume(int option, int delta) {
		if (option == 0) {
			if (delta == 100) {
				if (options[2] > 0) {
					options[2] = 0;
				} else
					options[2] = 64;
			} else if (delta > 0) {
				if ((options[2] += 8) > 64) {
					options[2] = 0;
				}
			} else if (delta < 0 && (options[2] -= 8) < 0) {
				options[2] = 64;
			}
			if (options[2] == 0) {
				options[0] = 0;
			} else {
				options[0] = 1;
				loadSounds();
			}
			setVolume(options[2]);

		}
	}

	/**
	 * Draws eight segments; a level of 0-64 lights level*8/64 of them, e.g. 40 lights 5.
	 */
	private static void drawBar(int x, int y, int width, int height, int level) {
		// Segment width is kept in 8.8 fixed point so rounding does not pile up across segments.
		int segmentWidth = ((width << 8) / 8);
		for (int i = 0; i < 8; i++) {
			if (level << 3 >> 6 > i) {
				graphics.setColor(-1);
			} else {
				graphics.setColor(-12303292);
			}
			graphics.fillRect(x + (i * segmentWidth >> 8), y + 1, ((i + 1) * segmentWidth >> 8) - (i * segmentWidth >> 8) - 1,
					height - 2);
		}
	}

	/**
	 * Lays out text and splits it into pages: a new page starts at the line before the one whose y
	 * exceeds the page start by the list height.
	 */
	private static void setText(int fontId, String text, int width,
			int height, boolean saveState) {
		layoutText(-1, fontId, text, width - 2, height, saveState, true);
		// At least one line per page so paging never divides by zero or stalls.
		linesPerPage = (height / getFontHeight(fontId));
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		totalLines = rowCount;
		pageCount = 1;
		for (int line = 1; line < rowCount; line++) {
			if (lineTops[line] - lineTops[textTopLine] >= layoutHeight) {
				textTopLine = line - 1;
				pageCount++;
			}
		}

		maxIndex = scrollLineCount - 1;
	}

	/**
	 * Lays text out into textRuns, imageRuns, highlightRuns and per-line y values in lineTops.
	 * Inline codes: 10 newline, 19 font, 20-22 alignment, 24 highlight toggle, 25 inline image, 27
	 * colour, 28 floating image; numeric tags are digits ended by ':'.
	 */
	private static void layoutText(int layoutId, int fontId, String text,
			int listWidth, int listHeight, boolean saveState, boolean centered) {
		textTopLine = 0;
		rowCount = 0;
		int lastYield = (int) System.currentTimeMillis();
		layoutDone = false;

		if (saveState) {
			messageLayoutId = layoutId;
			messageFontId = fontId;
			messageWidth = listWidth;
			messageHeight = listHeight;
			messageText = text;
			messageCentered = centered;
		}

		currentLayoutId = layoutId;
		caption = null;
		caption = text;
		layoutHeight = listHeight;
		textRunCount = 0;
		scrollLineCount = 0;
		maxLineWidth = 0;

		int textRunEnd = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontHeight = getFontHeight(fontId);
		int spaceWidth = measureString(fontId, " ");
		int lineHeight = 0;
		int alignMode = centered ? 2 : 0;
		lineTops[0] = 0;
		int lineIndex = 1;
		int cursorX = 0;
		int rightLimit = listWidth;
		int imageRunEnd = 0;
		int floatLeft = 0; // 左侧浮动图片占用的宽度
		int floatRight = listWidth; // 右侧浮动图片的左边界
		int floatBottom = -1; // 浮动图片的底部
		int vAlignImageStart = 0;
		int hAlignImageStart = 0;
		int wordWidth = 0;
		int vAlignRunStart = 0;
		boolean alignChanged = false;
		int hAlignRunStart = 0;
		int segmentStart = 0;
		int segmentEnd = 0;
		int nextAlign = alignMode;
		int length = text.length();
		highlightCount = 0;
		boolean inHighlight = false;
		short highlightLine = 0;
		short highlightY = 0;

		while (pos < length) {
			// 排版耗时过长时先刷新画面
			if ((!gameStarted || !inGame && gameStarted)
					&& (int) (System.currentTimeMillis() - lastYield) > 250) {
				showLoadingOverlay();
				lastYield = (int) System.currentTimeMillis();
			}

			char c = text.charAt(pos);
			pos++;
			boolean lineBreak = false;
			boolean hardBreak = false;

			switch (c) {
			case 10: // '\n'
				if (lineY < floatBottom - lineHeight) {
					lineY = floatBottom - lineHeight;
				}
				floatBottom = -1;
				lineBreak = true;
				hardBreak = true;
				break;

			case 19: // 字体
			case 25: // 行内图片
			case 27: // 颜色
			case 28: { // 浮动图片
				int tagStart = pos - 1;
				int value = 0;
				// Tag digits are read until ':'; a tag missing its ':' runs past the end of the
				// string and throws.
				for (; text.charAt(pos) != ':'; pos++) {
					value = value * 10 + (text.charAt(pos) - 48);
				}
				pos++;
				if (c != 25 && c != 28) {
					if (c == 27) {
						// Colour markers are stored below -16383 so drawLayout can tell them from
						// font markers, e.g. colour 3 becomes -16387 and font 3 becomes -4.
						textRuns[textRunEnd++] = (short) -(value + 1 + 16383);
						break;
					}
					textRuns[textRunEnd++] = (short) -(value + 1);
					spaceWidth = measureString(fontId = markerFont(value), " ");
					fontHeight = getFontHeight(fontId);
					// A font change at the start of a segment resets the line height to the new
					// font, so a smaller font does not keep the previous taller height.
					if (cursorX == segmentStart) {
						lineHeight = fontHeight;
					}
					break;
				}
				int imageSize = inlineImageSize(value);
				int imageWidth = imageSize >> 16 & 0xffff;
				int imageHeight = imageSize & 0xffff;
				if (c == 25) {
					itemX = cursorX;
					// An inline image that overflows goes to the next line by rewinding to the
					// tag, unless it is wider than the whole list, in which case it is placed
					// anyway to avoid looping forever.
					if ((cursorX += imageWidth) > rightLimit
							&& listWidth >= imageWidth) {
						pos = tagStart;
						lineBreak = true;
						break;
					}
					imageRuns[imageRunEnd++] = (short) value;
					imageRuns[imageRunEnd++] = (short) itemX;
					imageRuns[imageRunEnd++] = (short) lineY;
					imageRuns[imageRunEnd++] = (short) imageHeight;
					if (lineHeight < imageHeight) {
						lineHeight = imageHeight;
					}
					segmentEnd = cursorX;
					if (pos == length) {
						lineBreak = true;
					}
					break;
				}
				// A floating image is only placed at the start of a line; otherwise the line is
				// broken and the tag is read again on the next one.
				if (cursorX == 0) {
					switch (alignMode) {
					case 0:
						itemX = 0;
						floatLeft = imageWidth;
						cursorX = imageWidth;
						break;
					case 1: {
						int left = listWidth - imageWidth;
						itemX = left;
						floatRight = left;
						rightLimit = left;
						break;
					}
					// A centred float takes its own lines; one y entry is added per font height it
					// covers, e.g. a 40px image with a 12px font adds entries at +12, +24 and +36.
					case 2:
						itemX = (listWidth - imageWidth) / 2;
						lineHeight = imageHeight;
						lineBreak = true;
						hardBreak = true;
						for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
							lineTops[lineIndex] = (short) (lineY + offset);
							lineIndex++;
						}
						break;
					default:
						break;
					}
					segmentStart = cursorX;
					floatBottom = lineY + imageHeight + 2;
					imageRuns[imageRunEnd++] = (short) value;
					imageRuns[imageRunEnd++] = (short) itemX;
					imageRuns[imageRunEnd++] = (short) lineY;
					imageRuns[imageRunEnd++] = (short) imageHeight;
					vAlignImageStart = imageRunEnd;
					hAlignImageStart = imageRunEnd;
					break;
				}
				lineBreak = true;
				hardBreak = true;
				pos = tagStart;
				break;
			}

			case 20: // 对齐方式
			case 21:
			case 22:
				alignChanged = true;
				nextAlign = c - 20;
				// Switching from right to left alignment mid-line in centred mode, or out of
				// centred alignment, closes the current segment on its own line.
				if (centered && alignMode == 1 && nextAlign == 0
						&& cursorX > segmentStart) {
					lineBreak = true;
				}
				if (alignMode == 2 && nextAlign != 2 && cursorX > segmentStart) {
					lineBreak = true;
				}
				break;

			case 24: // 高亮开始/结束
				if (inHighlight) {
					highlightRuns[highlightCount++] = highlightLine;
					highlightRuns[highlightCount++] = highlightY;
					highlightRuns[highlightCount++] = (short) (lineY
							- highlightY + lineHeight + 2);
					inHighlight = false;
					break;
				}
				// A highlight records the line it began on, its y, and later a height from start y
				// to the end of the current line plus 2.
				highlightLine = (short) (lineIndex - 1);
				highlightY = (short) lineY;
				inHighlight = true;
				break;

			case 32: // ' '
				// A space only adds width once a segment has content, so leading spaces on a line
				// take no room.
				if (cursorX > segmentStart)
					cursorX += spaceWidth;

				for (; pos < length && text.charAt(pos) == ' '; pos++) {
					;
				}
				break;

			default: {
				pos--;
				int wordStart = pos;
				int lastFit = -1;
				int available = rightLimit - cursorX;
				boolean endsLine = false;
				int floatSpace = floatRight - floatLeft;

				// Scans word boundaries up to and including the end of text (pos == length stands
				// for -1), keeping the last boundary that still fits.
				for (; pos <= length; pos++) {
					int ch;
					if ((ch = pos == length ? -1 : (int) text.charAt(pos)) == 32
							|| ch == 10 || ch == 9 || ch >= 19 && ch <= 28
							|| ch == -1) {
						int measured;
						if ((measured = measureString(fontId,
								text.substring(wordStart, pos))) > available) {
							if (lastFit >= 0) {
								pos = lastFit;
								// A trailing space after a wrapped word ends the line early only
								// when the overflow would fit in the float-free width.
								if (ch == 32 && measured - wordWidth < floatSpace) {
									endsLine = true;
								}
								break;
							}
							// A word that would fit on a full-width line moves to the next line
							// instead of being split.
							if (available < floatSpace && measured < floatSpace) {
								pos = wordStart;
								lineBreak = true;
								break;
							}
							// 单词过长，按字符截断
							pos = wordStart + 1;
							int partWidth;
							int fitWidth = partWidth = measureString(fontId,
									text.substring(wordStart, pos));
							for (; partWidth < available; partWidth = measureString(
									fontId, text.substring(wordStart, pos))) {
								pos++;
								fitWidth = partWidth;
							}
							wordWidth = fitWidth;
							if (wordStart == --pos) {
								if (partWidth < floatSpace) {
									lineBreak = true;
									break;
								}
								pos++;
								wordWidth = measureString(fontId,
										text.substring(wordStart, pos));
							}
							break;
						}
						lastFit = pos;
						wordWidth = measured;
						if (ch != 32) {
							// At a non-space boundary, trailing spaces are trimmed from the run so
							// they are not measured or drawn.
							for (; text.charAt(pos - 1) == ' '; pos--) {
								;
							}
							wordWidth = pos > wordStart ? measureString(fontId,
									text.substring(wordStart, pos)) : 0;
							break;
						}
					}
				}

				if (!lineBreak) {
					itemX = cursorX;
					segmentEnd = cursorX += wordWidth;
					textRuns[textRunEnd++] = (short) wordStart;
					textRuns[textRunEnd++] = (short) (pos - wordStart);
					textRuns[textRunEnd++] = (short) itemX;
					textRuns[textRunEnd++] = (short) lineY;
					textRuns[textRunEnd++] = (short) wordWidth;
					textRuns[textRunEnd++] = (short) fontHeight;
					if (endsLine) {
						lineBreak = true;
					}
					if (lineHeight < fontHeight) {
						lineHeight = fontHeight;
					}
				}
				break;
			}
			}

			if (pos == length) {
				lineBreak = true;
			}

			if (alignChanged || lineBreak) {
				if (maxLineWidth < cursorX) {
					maxLineWidth = cursorX;
				}
				if (alignMode != 0) {
					// 右对齐或居中时整体平移本段
					int shift = rightLimit - segmentEnd;
					if (alignMode == 2) {
						shift = (shift + 1) / 2;
					}
					// Marker entries take one slot and text runs six, so the walk steps by 1 or 6
					// depending on sign.
					while (hAlignRunStart < textRunEnd) {
						if (textRuns[hAlignRunStart] >= 0) {
							textRuns[hAlignRunStart + 2] += shift;
							hAlignRunStart += 6;
							continue;
						}
						hAlignRunStart++;
					}
					for (; hAlignImageStart < imageRunEnd; hAlignImageStart += 4) {
						imageRuns[hAlignImageStart + 1] += shift;
					}
					if (alignMode == 1) {
						maxLineWidth = rightLimit;
						cursorX = segmentStart;
						// After a right-aligned segment the remaining space is to its left, so the
						// right limit moves to where the segment now starts.
						rightLimit = segmentStart + shift;
					} else if (nextAlign == 1) {
						cursorX = segmentEnd;
					} else {
						cursorX = segmentStart;
						rightLimit -= segmentEnd;
					}
				} else {
					hAlignRunStart = textRunEnd;
					hAlignImageStart = imageRunEnd;
				}
				segmentStart = cursorX;
				alignChanged = false;
				alignMode = nextAlign;
			}

			if (lineBreak) {
				// 行内元素垂直居中
				while (vAlignRunStart < textRunEnd) {
					if (textRuns[vAlignRunStart] >= 0) {
						textRuns[vAlignRunStart + 3] += (lineHeight - textRuns[vAlignRunStart + 5]) / 2;
						vAlignRunStart += 6;
						continue;
					}
					vAlignRunStart++;
				}
				for (; vAlignImageStart < imageRunEnd; vAlignImageStart += 4) {
					imageRuns[vAlignImageStart + 2] += (lineHeight - imageRuns[vAlignImageStart + 3]) / 2;
				}
				lineY += lineHeight;
				lineHeight = fontHeight;
				// Once the line passes a float's bottom the full width returns; until then lines
				// stay indented by it.
				if (lineY > floatBottom) {
					cursorX = 0;
					rightLimit = listWidth;
					floatLeft = 0;
					floatRight = listWidth;
				} else {
					cursorX = floatLeft;
					rightLimit = floatRight;
				}
				segmentStart = cursorX;
				segmentEnd = cursorX;
				lineTops[lineIndex] = (short) lineY;
				lineIndex++;
			}
		}

		// Extra lines are added so the text height covers any float still hanging below the last
		// line.
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			lineTops[lineIndex] = (short) lineY;
			lineIndex++;
		}

		textHeight = lineY;
		textRunCount = textRunEnd;
		imageRunCount = imageRunEnd;
		rowCount = lineIndex;

		// Finds the first line from which the rest of the text fits in listHeight; that index is
		// how many scroll positions exist.
		while (lineIndex > 1) {
			lineIndex--;
			if (lineTops[rowCount - 1] - lineTops[lineIndex - 1] > listHeight) {
				lineIndex++;
				break;
			}
		}

		scrollLineCount = lineIndex;
		layoutDone = true;
		overlayLoading = false;
	}

	/**
	 * Draws runs whose y, relative to startLine's y, lies inside the visible height; runs are in y
	 * order, so the first run below the area ends the loop.
	 */
	private static void drawLayout(int fontId, int x, int y, int startLine) {
		if (!layoutDone) {
			return;
		}

		final int lastColor = graphics.getColor();
		int initialFont = fontId;
		int i = 0;
		short startY = lineTops[startLine];

		while (i < textRunCount) {
			if (textRuns[i] >= 0) {
				int relativeY;
				if ((relativeY = textRuns[i + 3] - startY) >= 0
						&& relativeY <= layoutHeight - textRuns[i + 5]) {
					int drawY = relativeY + y;
					int drawX = x + textRuns[i + 2];
					short start = textRuns[i];
					drawOutlinedText(fontId, caption.substring(start, start
							+ textRuns[i + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (relativeY >= 0) {
					break;
				}
				i += 6;
				continue;
			}

			int marker;
			if ((marker = -textRuns[i] - 1) < 16383) {
				// Font marker 0 restores the font the call started with.
				fontId = marker == 0 ? initialFont : markerFont(marker);
			} else {
				marker -= 16383;
				int color;
				// Colour marker 0 restores the colour that was set before drawing.
				if (marker == 0) {
					color = lastColor;
				} else {
					switch (marker) {
					case 2:
						color = 4864053;
						break;
					case 3:
					case 7:
					case 8:
						color = 16777215;
						break;
					case 4:
					case 20:
						color = 16777215;
						break;
					case 5:
						color = 0;
						break;
					case 6:
						color = 9510656;
						break;
					case 21:
						color = 16728334;
						break;
					case 22:
						color = 9510656;
						break;
					case 23:
						color = 9510656;
						break;
					case 24:
						color = 7430492;
						break;
					case 30:
						color = 16728334;
						break;
					default:
						color = 4864053;
						break;
					}
				}
				graphics.setColor(color);
			}
			i++;
		}

		for (int k = 0; k < imageRunCount; k += 4) {
			int relativeY;
			// Images partly above the top (down to minus their height) are still drawn so they can
			// scroll in smoothly.
			if ((relativeY = imageRuns[k + 2] - startY) >= -imageRuns[k + 3] && relativeY < layoutHeight) {
				int imageX = x + imageRuns[k + 1];
				short imageId = imageRuns[k];
				int imageY = relativeY + y;

				if (imageId == 13) {
					if (stageCleared) {
						drawSpriteFrame(getSubLevelIcon(selectedLevel, selectedSubLevel,
								popupShownTime >= 2000 || (currentTime >> 8 & 1) == 0),
								imageX + 2, imageY + 2, Graphics.TOP | Graphics.LEFT, 0);
					}
				} else {
					if (imageId == 16) {
						if (isFlagSet(selectedLevel, selectedSubLevel)) {
							drawSpriteFrame(123 + (currentTime >> 7) % 3,
									imageX + 2, imageY + 2, Graphics.TOP | Graphics.LEFT, 0);
						} else {
							drawSpriteFrame(126, imageX + 2, imageY + 2, Graphics.TOP | Graphics.LEFT, 0);
						}
					}

					if (imageId == 1) {
						int frameBase = infoPageTable[infoPage * 3] + 1;
						short loopLength = infoPageTable[infoPage * 3 + 1];
						int frame = currentTime >> 7;
						int bob = 0;
						if (infoPage == 17) {
							// The sine table is indexed modulo 512 and scaled by 48/32768, giving
							// a bob of roughly up to ±48 pixels scaled by the table amplitude.
							bob += (sineTable[currentTime << 1 & 0x1ff] * 48 >> 15);
						}

						drawVectorSprite(0, frameLists[frameBase + frame % loopLength],
								frameLists[frameBase + (frame + 1) % loopLength],
								currentTime << 16 >> 7 & 0xffff,
								imageX - minX + (getSpriteWidth(0) >> 1),
								imageY - minY + (getSpriteHeight(0) >> 1)
										+ bob, 3, 0);
					} else if (imageId >= 2 && imageId < 12) {
						drawSpriteFrame(getOutfitImage(imageId - 2), imageX,
								imageY, Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			} else if (relativeY >= 0) {
				break;
			}
		}

		graphics.setColor(lastColor);
	}

    private static void setupTextArea(int fontId, String text, int x, int y, int width, int height, int paddingX, int paddingY, int color1, boolean center)
    {
        // Text is laid out for the box minus padding on both sides; the box fields are then
        // widened back to include the padding.
        setText(fontId, text, width - (paddingX << 1), height - (paddingY << 1), true);
        dialogX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        textAreaX = dialogX;
        textAreaY = boxY;
        int contentHeight = textHeight;
        if (contentHeight < boxHeight)
        {
            // Text shorter than the box is centred vertically; e.g. box 100, text 60 moves the
            // start down by 20.
            textAreaY += boxHeight - contentHeight >> 1;
        }
        // With gravity 1 the text stays at the top and the box shrinks to the text height.
        if (pageCount == 1)
        {
            textAreaY = boxY;
            boxHeight = contentHeight;
        }
        dialogX -= paddingX;
        boxY -= paddingY;
        boxWidth += paddingX << 1;
        boxHeight += paddingY << 1;
        textAreaFont = fontId;
        textTopLine = 0;
    }

    /**
     * Direction 2 moves forward and 4 back; the index is clamped to 0..maxIndex and false reports
     * hitting an end.
     */
    private static boolean scrollLine(int direction) {
        if (direction == 2)
        {
            if (++textTopLine > maxIndex)
            {
                textTopLine = maxIndex;
                return false;
            }
        }
        else if (direction == 4)
        {
            if (--textTopLine < 0)
            {
                textTopLine = 0;
                return false;
            }
        }
        return true;
    }

    private static boolean scrollPage(int direction)
    {
        int i;
        if (direction == 1)
        {
            for (i = textTopLine + 1; i < rowCount; i++) {
                // Moves forward by one page: stops on the last entry whose position lies within
                // layoutHeight of the current one, stepping at least one entry.
                if (lineTops[i] - lineTops[textTopLine] > layoutHeight) {
                    i--;
                    if (textTopLine != i) {
                        textTopLine = i;
                    } else {
                        textTopLine++;
                    }
                    return true;
                }
            }
        }
        // Moves back by one page in the same way, stepping at least one entry, and stops at zero.
        if (direction == 3)
        {
            if (textTopLine == 0)
            {
                return false;
            }
            i = textTopLine;
            while (textTopLine > 0)
            {
                textTopLine--;
                if (lineTops[i] - lineTops[textTopLine] > layoutHeight)
                {
                    textTopLine++;
                    if (i == textTopLine)
                    {
                        textTopLine--;
                    }
                    return true;
                }
            }
            textTopLine = 0;
            return true;
        }
        return false;
    }

    private static String promptForText(String title, String text, int maxSize, int constraints)
    {
        textPromptOpen = true;
        // The maxSize and constraints arguments are not applied; the box always allows 8
        // characters with no constraints.
        TextBox box = new TextBox(title, text, 8, 0);
        okCommand = new Command(GameScreen.strings[29], Command.OK, 0);
        box.addCommand(okCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try
        {
            // Blocks until the command listener notifies the command
            synchronized (okCommand)
            {
                // Waits until the command listener notifies okCommand; an interrupt returns an
                // empty string and leaves the text box shown.
                okCommand.wait();
            }
        }
        catch (InterruptedException ie)
        {
            textPromptOpen = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        textPromptOpen = false;
        clearKeys();
        return box.getString();
    }

    private static void loadSpriteBank(int index, int length)
    {
        try
        {
            if (spriteBanks == null)
            {
                spriteBanks = new short[14][];
            }

            // A bank already loaded is kept, so a later call with another length has no effect.
            if (spriteBanks[index] != null)
            {
                return;
            }
            // One extra slot is allocated beyond the values read from resource "k" + index; any
            // read failure leaves the bank partly filled and still marks it loaded.
            spriteBanks[index] = new short[length + 1];
            openResource("k" + index, 0L);
            for (int i = 0; i < length; i++)
            {
                spriteBanks[index][i] = dataStream.readShort();
            }
            closeResource();
            return;
        }
        catch (Exception ex)
        {
        }
    }

    private static short getSpriteWidth(int index) {
        // Sprite indices keep the bank in the bits above 11 and the sprite number in the low 11;
        // the table entry points to its header, whose fields 3 and 4 are offsets.
        int bank = index >>> 11;
        return spriteBanks[bank][3 + spriteBanks[bank][(index & 0x7FF) + 1]];
    }

    private static short getSpriteHeight(int index) {
        int bank = index >>> 11;
        return spriteBanks[bank][4 + spriteBanks[bank][(index & 0x7FF) + 1]];
    }

    private static void drawSprite(int index, int frame, int x,
                                   int y, int anchor, int transform)
    {
        drawVectorSprite(index, 0, frame, 65536, x, y, anchor, 0);
    }

    // Draws a sprite interpolated between two keyframes; interpolator is a 16.16 fraction.
    private static void drawVectorSprite(int index, int frameA, int frameB,
                                int interpolator, int x, int y,
                                int anchor, int transform)
    {
        // Frames are swapped so the interpolator stays at or below one half; e.g. 0xC000 (0.75)
        // becomes 0x4000 toward the other keyframe, keeping the weight of frameA the larger one.
        if (interpolator > 32767)
        {
            int swap = frameA;
            frameA = frameB;
            frameB = swap;
            interpolator = 65536 - interpolator;
        }

        // The upper bits select the bank, the lower 11 bits the sprite within it
        short[] sprite = spriteBanks[index >>> 11];
        int offset = sprite[(index & 0x7FF) + 1];
        short keyframeCount = sprite[offset++];

        int left;
        int top;

        if (anchor != 1024)
        {
        	left = x - anchorOffsetX(anchor, getSpriteWidth(index));
            top = y - anchorOffsetY(anchor, getSpriteHeight(index));
        }
        else
        {
            if (transform != 4){
                left = x - sprite[offset];
            } else {
                left = x - (sprite[offset + 2] - sprite[offset]);
            }

            top = y - sprite[offset + 1];
        }

        if (left >= GameScreen.screenWidth || top >= GameScreen.screenHeight || left + sprite[offset + 2] <= 0 || top + sprite[offset + 3] <= 0)
        {
            return;
        }
        short[] cellOffsets = null;
        int heapSize = 0;
        if (cellGridSprite == (index + 1))
        {
            // Collect the command offsets of the visible 320x320 cells into a min-heap
            cellOffsets = cellGrid;
            // Cell counts round up, so a 650-wide sprite spans three 320-pixel columns; only the
            // 3x3 block of cells starting at the screen origin is scanned.
            int columns = (sprite[offset + 2] + 320 - 1) / 320;
            int rows = (sprite[offset + 3] + 320 - 1) / 320;
            int row = -top / 320;
            for (int rowEnd = row + 3; row < rowEnd; row++)
            {
                int column = -left / 320;
                for (int columnEnd = column + 3; column < columnEnd; column++)
                {
                    if (column >= 0 && row >= 0 && column < columns && row < rows)
                    {
                        int idx = row * columns + column;
                        // cellGrid holds per-cell start offsets; cell idx lists command offsets from
                        // cellGrid[idx] up to cellGrid[idx + 1].
                        for (int k = cellOffsets[idx]; k < cellOffsets[idx + 1]; k++)
                        {
                            int pos = heapSize++;
                            short value = cellOffsets[k];
                            // Sift-up into a binary min-heap in offsetHeap so commands are drawn
                            // in ascending offset order across cells.
                            while (pos > 0)
                            {
                                int parent = pos - 1 >> 1;
                                short parentValue = offsetHeap[parent];

                                if (parentValue <= value) {
                                    break;
                                }
                                offsetHeap[pos] = parentValue;
                                pos = parent;
                            }
                            offsetHeap[pos] = value;
                        }
                    }
                }
            }
            // Short.MAX_VALUE is the sentinel marking an empty heap slot and ends drawing once it
            // reaches the root.
            offsetHeap[heapSize] = Short.MAX_VALUE;
        }
        offset += 4;
        while (true)
        {
            if (cellOffsets != null)
            {
                // The heap is empty
                if ((offset = offsetHeap[0]) == Short.MAX_VALUE)
                {
                    return;
                }

                int pos;
                int child;
                do
                {
                    // Pops the root by pulling the smaller child up each level; the loop repeats
                    // while the new root equals the offset just taken, so an offset listed by
                    // several cells is drawn once.
                    for (pos = 0; (child = (pos << 1) + 1) < heapSize; pos = child)
                    {
                        short smaller;
                        short rightValue;
                        if ((smaller = offsetHeap[child]) > (rightValue = offsetHeap[child + 1]))
                        {
                            child++;
                            smaller = rightValue;
                        }
                        offsetHeap[pos] = smaller;
                    }
                    offsetHeap[pos] = Short.MAX_VALUE;
                } while (offsetHeap[0] == offset);
            }

            short command;
            // A zero command word ends the sprite's command list.
            if ((command = sprite[offset++]) == 0)
            {
               return;
            }
            // The mask word exists only when the sprite has more than one keyframe; each set bit
            // marks a value stored per keyframe instead of once.
            int mask = keyframeCount > 1 ? sprite[offset++] : 0;

           int valueCount = command & 255;
           // Read the command values; masked ones have a value per keyframe
           for (int i = 0; i < valueCount; i++)
           {
               if ((mask & 1) == 0)
               {
                   // Unmasked values are copied into both halves so the later interpolation leaves
                   // them unchanged.
                   commandValues[i + 6] = commandValues[i] = sprite[offset++];
               }
               else
               {
                   commandValues[i] = sprite[offset + frameA];
                   commandValues[i + 6] = sprite[offset + frameB];
                   offset += keyframeCount;
               }
               mask >>= 1;
            }

            // Blend the two RGB565 colours and expand to RGB888
            int color1 = commandValues[2];
            int color2 = commandValues[8];
            // Each channel is weighted in 16.16 and shifted down, then multiplied by 33 or 65 to
            // widen 5 or 6 bits to 8; a full red of 31 gives 31*33 = 1023, whose top byte 0xFF
            // survives the mask.
            graphics.setColor(((color1 & 0xF800) * (65536 - interpolator) + (color2 & 0xF800) * interpolator >>> 13) * 33 & 0xFF0000
                    | ((color1 & 0x7E0) * (65536 - interpolator) + (color2 & 0x7E0) * interpolator >>> 17) * 65 & 0xFF00
                    | ((color1 & 0x1F) * (65536 - interpolator) + (color2 & 0x1F) * interpolator) * 33 >>> 18 & 0xFF);

            if ((command & 16384) != 16384)
            {
                boolean remappable = (command & 0x8000) == 32768;
                // Bit 15 marks an image whose index may be remapped; bits 8 to 13 give the command
                // kind and the low byte the value count.
                int kindAndCount = command & 16383;
                for (int i = 0; i < 6; i++)
                {
                    int delta = commandValues[i + 6] - commandValues[i];
                    // The second half is overwritten with the first keyframe value, so
                    // commandValues[8] afterwards holds the uninterpolated image index of frameA.
                    commandValues[i + 6] = commandValues[i];
                    // Interpolates each of the six values with rounding; the +0x8000 rounds the
                    // 16.16 product to the nearest integer.
                    commandValues[i] += delta * interpolator + 0x8000 >> 16;
                }

                if (remappable)
                {
                    if (playerIndex == currentActorIndex || !partyMode)
                    {
                        if (kindAndCount >> 8 == 1)
                        {
                            int imageWord;
                            // Image words pack the image number above bit 3 and a 3-bit transform
                            // below it.
                            int image = (imageWord = commandValues[8]) >> 3;
                            int imageTransform = imageWord & 7;

                            // The skin picks which image range replaces the default ones; zero
                            // or less leaves the image unchanged.
                            int skin = 1 - GameScreen.difficulty;
                            if (gameState == 11) {
                                if (drawingGoalFigure) {
                                    skin = 0;
                                } else {
                                    skin = 1;
                                }
                            } else if (partyMode) {
                                skin = GameScreen.playerSkins[playerIndex];
                            } else if (currentActorIndex != playerIndex || drawingGoalFigure) {
                                skin = GameScreen.levelData[currentLevel * 28 + 12];
                            }


                            if (skin > 0) {
                                skin--;
                                if (image >= 25 && image <= 29) {
                                    commandValues[8] = ((68 + (skin * 5)) + (image - 25)) << 3 |
                                                 imageTransform;
                                }

                                if (skin == 0 || skin == 1 || skin == 3 || skin == 6 || skin == 8) {
                                    if (image >= 34 && image <= 38) {
                                        commandValues[8] = (113 + (image - 34)) << 3 | imageTransform;
                                    }

                                    if (image >= 57 && image <= 61) {
                                        commandValues[8] = (118 + (image - 57)) << 3 | imageTransform;
                                    }
                                }

                                if (image >= 13 && image <= 16) {
                                    // -1 marks the image as not drawn; both the mirroring and the
                                    // image case test for it.
                                    commandValues[8] = -1;
                                }
                            }
                        }

                    }
                    else
                    {
                        if (commandValues[8] >> 3 >= 13 && commandValues[8] >> 3 <= 16)
                        {
                            commandValues[8] = -1;
                        }
                        else
                        {
                            // Outside the selected sprite in end mode, every image except the
                            // 13..16 range is replaced by image 66.
                            commandValues[8] = 66 << 3;
                        }
                    }
                }


                int offsetX = commandValues[0];
                int offsetY = commandValues[1];

                // Horizontal mirroring
                if (transform == 4)
                {
                    switch (kindAndCount >> 8)
                    {
                        case 0:
                            offsetX = -offsetX - commandValues[3];
                            break;
                        case 1:
                            if (commandValues[8] != -1)
                            {
                                int imageWidth = getImageWidth(commandValues[8] >> 3);
                                // Bits 0xCA select the transforms 1, 3, 6 and 7, which rotate the
                                // image so width and height swap.
                                if ((1 << (commandValues[8] & 7) & 0xCA) != 0)
                                {
                                    imageWidth = getImageHeight(commandValues[8] >> 3);
                                }
                                offsetX = -offsetX - (imageWidth & 1);
                                // Mirroring the image flips its transform; whether 7 or 4 is XORed
                                // depends on bit 1 of the transform minus one.
                                commandValues[8] ^= (commandValues[8] - 1 & 2) == 0 ? 7 : 4;
                                break;
                            }
                            // A hidden image under mirroring skips the rest of this command,
                            // including drawing.
                            continue;
                        case 2:
                            offsetX = -offsetX - getSpriteWidth(commandValues[2]);
                            break;
                        default:
                            break;
                    }
                    // Mirrored offsets are measured from the sprite's right edge, so the sprite's
                    // x offset is added back.
                    offsetX += getSpriteWidth(index);
                }

                int drawX = offsetX + left;
                int drawY = offsetY + top;
                switch (kindAndCount >> 8)
                {
                    case 3: // tiled image
                            int tileHeight = getImageHeight(commandValues[2] >> 3);
                            int tileWidth = getImageWidth(commandValues[2] >> 3);
                            if ((1 << (commandValues[2] & 7) & 0xCA) != 0)
                            {
                                int swap = tileWidth;
                                tileWidth = tileHeight;
                                tileHeight = swap;
                            }

                            int clipLeft = drawX;
                            int clipTop = drawY;
                            int clipRight = clipLeft + commandValues[3];
                            int clipBottom = clipTop + commandValues[4];
                            if (clipLeft < clipX)
                            {
                                clipLeft = clipX;
                            }

                            if (clipTop < clipY)
                            {
                                clipTop = clipY;
                            }
                            if (clipRight > clipX + clipWidth)
                            {
                                clipRight = clipX + clipWidth;
                            }

                            if (clipBottom > clipY + clipHeight)
                            {
                                clipBottom = clipY + clipHeight;
                            }
                            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

                            int endX = drawX + commandValues[3];
                            int endY = drawY + commandValues[4];
                            // Shifts a negative start forward by whole tiles so tiling begins just
                            // left of the screen without iterating from far off.
                            if (drawX < 0) drawX -= drawX / tileWidth * tileWidth;
                            if (drawY < 0) drawY -= drawY / tileHeight * tileHeight;
                            if (endX > GameScreen.screenWidth) endX = GameScreen.screenWidth;
                            if (endY > GameScreen.screenHeight) endY = GameScreen.screenHeight;
                            for (int tileY = drawY; tileY < endY; tileY += tileHeight)
                            {
                                for (int tileX = drawX; tileX < endX; tileX += tileWidth)
                                {
                                    drawSpriteFrame(commandValues[2] >> 3, tileX, tileY, 0, commandValues[2] & 7);
                                }
                            }

                            // The clip narrowed for tiling is put back after the tiles are drawn.
                            applyClip();
                        break;

                    case 0: // filled rectangle
                        graphics.fillRect(drawX, drawY, commandValues[3], commandValues[4]);
                        break;

                    case 1: // image
                        if (commandValues[8] != -1)
                        {
                            drawSpriteFrame(commandValues[8] >> 3, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER, commandValues[8] & 7);
                        }
                        break;

                    case 2: // nested sprite
                        drawSprite(commandValues[2], 0, drawX, drawY, 20, 0);
                        break;

                    default:
                        break;
                    }
                }
            }

    }

    private static int abs(int x)
    {
        return x < 0 ? -x : x;
    }

    private static int nextRandom()
    {
        if (random == null)
        {
            random = new Random();
        }

        // Masking the sign bit keeps results non-negative.
        return random.nextInt() & Integer.MAX_VALUE;
    }

    private static int hashInt(int x)
    {
        x = (x << 13) ^ x;
        // Integer hash noise; overflow wraps, and the mask keeps the result non-negative.
        return (x * (x * x * 15731 + 789221) + 1376312589 & Integer.MAX_VALUE);
    }

    private static int countBits(int value)
    {
        // Parallel bit count; e.g. 0xF0 gives 4 by summing pairs, nibbles and then bytes through
        // the multiply by 0x01010101.
        int pairs = value - (value >> 1 & 0x55555555);
        int nibbles = (pairs & 0x33333333) + (pairs >> 2 & 0x33333333);
        return (nibbles + (nibbles >> 4) & 0x0F0F0F0F) * 16843009 >> 24;
    }

    // Blends two RGB colours; weight is the share of the second one (0..256)
    private static int blendColor(int color1, int color2, int weight)
    {
    // Red and blue are blended together in one multiply since their 8-bit gaps leave room for the
    // 16-bit products; green is handled apart to avoid overlap.
    int redBlue = (color1 & 0xFF00FF) * (256 - weight) + (color2 & 0xFF00FF) * weight;
    int green = (color1 & 0xFF00) * (256 - weight) + (color2 & 0xFF00) * weight;
    return (redBlue & ~0xFF00FF | green & 0xFF0000) >> 8;
    }

   // Draws digits and a few symbols from the image font
   private static void drawText(String text, int x, int y, int anchor)
   {
   // Glyphs are 20 pixels tall; the baseline sits 20 below the given y, moved up for bottom or
   // vertical centre anchors.
   int baseY = y + 20;
   int width = 0;

   int i;
   for (i = 0; i < text.length(); ++i)
   {
   int chr;
   boolean isSpace = (chr = text.charAt(i)) == 32;
   // Digit images are 180..189; other symbols use fixed widths, and characters not listed add
   // nothing.
   if (chr >= 48 && chr <= 57)
   {
   width += getImageWidth(180 + (chr - 48));
   }
   else if (chr == 46)
   {
   width += 12;
   }
   else if (chr == 58)
   {
   width += 12;
   }
   else if (chr == 45)
   {
   width += 16;
   }
   else if (chr == 47)
   {
   width += 18;
   }
   else if (chr == 42)
   {
   width += 18;
   }
   else if (isSpace)
   {
   width += 4;
   }

   // Neighbouring glyphs overlap by 2 pixels, matching the "- 2" applied when drawing.
   if (!isSpace && i < text.length() - 1)
   {
   width -= 2;
   }
   }

   if ((anchor & Graphics.RIGHT) != 0)
   {
   x -= width;
   }
   else if ((anchor & Graphics.HCENTER) != 0)
   {
   x -= width >> 1;
   }

   if ((anchor & Graphics.BOTTOM) != 0)
   {
   baseY -= 20;
   }
   else if ((anchor & Graphics.VCENTER) != 0)
   {
   baseY -= 10;
   }

   for (i = 0; i < text.length(); ++i)
   {
   int glyph = -1;
   int glyphWidth = -1;
   int chr;
   if ((chr = text.charAt(i)) >= 48 && chr <= 57)
   {
   glyphWidth = getImageWidth(glyph = 180 + (chr - 48));
   }
   else if (chr == 32)
   {
   x += 4;
   }
   else if (chr == 46)
   {
   glyph = 197;
   glyphWidth = 12;
   }
   else if (chr == 58)
   {
   glyph = 190;
   glyphWidth = 12;
   }
   else if (chr == 42)
   {
   glyph = 196;
   glyphWidth = 18;
   }
   else if (chr == 45)
   {
   glyph = 191;
   glyphWidth = 16;
   }
   else if (chr == 47)
   {
   glyph = 195;
   glyphWidth = 18;
   }

   if (glyph != -1)
   {
   drawSpriteFrame(glyph, x, baseY, Graphics.BOTTOM | Graphics.LEFT, 0);
   x += glyphWidth - 2;
   }
   }
   return;
   }

    // Evaluates a scripted condition code for the current rider.
    private static boolean checkCondition(int condition) {
        // Cases that read probe (68) need it to be set before the call. Cases that read
        // actionTimer or currentAction need those arrays sized for every rider index.
        switch (condition) {
            case 0:
                return true;
            case 1:
                return isOnSurface(riders[currentActorIndex]);
            case 2:
                // Each rider owns three consecutive contact slots starting at 3 * currentActorIndex.
                // Slot 0 and slot 2 are read directly, and cases using riders[currentActorIndex].contactIndex
                // pick one of the three. That slot value must stay within 0..2, or the lookup
                // reads another rider's contacts.
                if (contacts[3 * currentActorIndex + 2].hit && isOnSurface(riders[currentActorIndex])) {
                    return true;
                }
                return false;
            case 3:
                if (contacts[3 * currentActorIndex].hit && (contacts[3 * currentActorIndex].tileId == 1 || contacts[3 * currentActorIndex].tileId == 21)) {
                    return true;
                }
                return false;
            case 4:
                return contacts[3 * currentActorIndex].hit;
            case 5:
                if (!contacts[3 * currentActorIndex + 2].hit) {
                    return true;
                }
                return false;
            case 6:
                if ((inputBits & 0x20) != 0) {
                    return true;
                }
                return false;
            case 7:
                if ((inputBits & 0x10) != 0) {
                    return true;
                }
                return false;
            case 8:
                if ((inputBits & 1) != 0) {
                    return true;
                }
                return false;
            case 9:
                if ((inputBits & 2) != 0) {
                    return true;
                }
                return false;
            case 10:
                return isKeyDown(32);
            case 11:
                return isKeyDown(16);
            case 12:
                return isKeyDown(1);
            case 13:
                return isKeyDown(2);
            case 14:
                if (hasTileFlag(probeTile(0), 1) && hasTileFlag(probeTile(32), 3)) {
                    return true;
                }
                return false;
            case 15:
                // Cases 15 to 18 swap the 64 and 128 masks when the rider is mirrored, so the same
                // script code tests the facing side in either direction.
                return hasTileFlag(probeTile(0), riders[currentActorIndex].facingRight ? 128 : 64);
            case 16:
                if (!hasTileFlag(probeTile(0), riders[currentActorIndex].facingRight ? 128 : 64)) {
                    return true;
                }
                return false;
            case 17:
                return hasTileFlag(probeTile(0), riders[currentActorIndex].facingRight ? 64 : 128);
            case 18:
                if (!hasTileFlag(probeTile(0), riders[currentActorIndex].facingRight ? 64 : 128)) {
                    return true;
                }
                return false;
            case 19:
                return hasTileFlag(probeTile(0), 252);
            case 20:
                if (contacts[3 * currentActorIndex + 2].hit && !isBitSet(contacts[3 * currentActorIndex + 2].surface, 1) || contacts[3 * currentActorIndex].hit && !isBitSet(contacts[3 * currentActorIndex].surface, 1)) {
                    return true;
                }
                return false;
            case 21:
                if (contacts[3 * currentActorIndex + 2].hit && !isBitSet(contacts[3 * currentActorIndex + 2].surface, 98305)
                        || contacts[3 * currentActorIndex].hit && !isBitSet(contacts[3 * currentActorIndex].surface, 98305)) {
                    return true;
                }
                return false;
            case 22:
                if (probeTile(32) != 5 && probeTile(32) != 6 && probeTile(32) != 23 && probeTile(32) != 13 && probeTile(32) != 14
                        || (riders[currentActorIndex].offsetY + riders[currentActorIndex].y) % 1024 >= 2 && (riders[currentActorIndex].offsetY + riders[currentActorIndex].y) % 1024 <= 1022) {
                    return false;
                }
                return true;
            case 23:
                if (!hasTileFlag(probeTile(160), riders[currentActorIndex].facingRight ? 2304 : 4608)) {
                    return true;
                }
                return false;
            case 24:
                if (probeTile(160) != 17 && probeTile(160) != 18 && hasTileFlag(probeTile(160), riders[currentActorIndex].facingRight ? 2304 : 4608)) {
                    return false;
                }
                return true;
            case 25:
                if (contacts[3 * currentActorIndex].hit && (!riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 12
                        && (contacts[3 * currentActorIndex].tileId == 6 || contacts[3 * currentActorIndex].tileId == 23)
                        || riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 11 && (contacts[3 * currentActorIndex].tileId == 5 || contacts[3 * currentActorIndex].tileId == 23))) {
                    return true;
                }
                return false;
            case 26:
                if (contacts[3 * currentActorIndex].hit && (!riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 12 && contacts[3 * currentActorIndex].tileId == 14
                        || riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 11 && contacts[3 * currentActorIndex].tileId == 13)) {
                    return true;
                }
                return false;
            case 27:
                if (contacts[3 * currentActorIndex].hit && (!riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 12 && contacts[3 * currentActorIndex].tileId == 13
                        || riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 11 && contacts[3 * currentActorIndex].tileId == 14)) {
                    return true;
                }
                return false;
            case 28:
                if (contacts[3 * currentActorIndex].hit && (!riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 12
                        && (contacts[3 * currentActorIndex].tileId == 6 || contacts[3 * currentActorIndex].tileId == 23)
                        || riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].surface == 11 && (contacts[3 * currentActorIndex].tileId == 5 || contacts[3 * currentActorIndex].tileId == 23))) {
                    return false;
                }
                return true;
            case 29:
                if (contacts[3 * currentActorIndex + 2].hit && (riders[currentActorIndex].facingRight ? contacts[3 * currentActorIndex + 2].tileId == 17 && (probeTile(32) == 17 || probeTile(32) == 5)
                        : contacts[3 * currentActorIndex + 2].tileId == 18 && (probeTile(32) == 18 || probeTile(32) == 6))) {
                    return true;
                }
                return false;
            case 30:
                if (probeTile(33) == (riders[currentActorIndex].facingRight ? 17 : 18)) {
                    return true;
                }
                return false;
            case 31:
                if (contacts[3 * currentActorIndex].hit && (riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].tileId == 17 || !riders[currentActorIndex].facingRight && contacts[3 * currentActorIndex].tileId == 18)) {
                    return true;
                }
                return false;
            case 32:
                if (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hit && isBitSet(contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface, riders[currentActorIndex].facingRight ? 2304 : 4608)) {
                    return true;
                }
                return false;
            case 33:
                if (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hit && isBitSet(contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface, 6912)) {
                    return true;
                }
                return false;
            case 34:
                if (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface == 1 && (probeTile(0) == 15 || probeTile(0) == 16)) {
                    return true;
                }
                return false;
            case 35:
                if (!riders[currentActorIndex].facingRight && probeTile(0) == 5 || riders[currentActorIndex].facingRight && probeTile(0) == 6) {
                    return true;
                }
                return false;
            case 36:
                return contacts[3 * currentActorIndex + 2].hit;
            case 37:
                if (contacts[3 * currentActorIndex].hit && (contacts[3 * currentActorIndex].surface == 1 || contacts[3 * currentActorIndex].surface == 2 || contacts[3 * currentActorIndex].surface == 3
                        || contacts[3 * currentActorIndex].surface == 4 || contacts[3 * currentActorIndex].surface == 5 || contacts[3 * currentActorIndex].surface == 6 || contacts[3 * currentActorIndex].surface == 7)) {
                    return true;
                }
                return false;
            case 38:
                if (!contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].isTip && isOnSurface(riders[currentActorIndex])) {
                    return true;
                }
                return false;
            case 39:
                if (riders[currentActorIndex].facingRight) {
                    // x & 0x3ff is the position within the current 1024-unit cell. When mirrored,
                    // the test accepts 175..1022; otherwise it accepts 1..849.
                    if ((riders[currentActorIndex].x & 0x3ff) > 174 && (riders[currentActorIndex].x & 0x3ff) < 1023) {
                        return true;
                    }
                    return false;
                }
                if ((riders[currentActorIndex].x & 0x3ff) < 850 && (riders[currentActorIndex].x & 0x3ff) > 0) {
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
                if (sweepActor(riders[currentActorIndex], 2000, 400)) {
                    return true;
                }
                return false;
            case 46:
                return contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hit;
            case 47:
                if (contacts[3 * currentActorIndex + 2].hit && contacts[3 * currentActorIndex + 2].tileId == 20) {
                    return true;
                }
                return false;
            case 48:
                if (probeTile(0) == 20) {
                    return true;
                }
                return false;
            case 49:
                if (!contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].isTip && isOnSurface(riders[currentActorIndex]) && probeTile(0) != 20) {
                    return true;
                }
                return false;
            case 50:
                if (contacts[3 * currentActorIndex].hit && contacts[3 * currentActorIndex].tileId == 19) {
                    return true;
                }
                return false;
            case 51:
                if (probeTile(32) != 19) {
                    return true;
                }
                return false;
            case 52:
                if (abs(riders[currentActorIndex].prevVelocityX) > 2560) {
                    return true;
                }
                return false;
            case 53:
                if (actionTimer[currentActorIndex] < 300) {
                    return true;
                }
                return false;
            case 54:
                if (actionTimer[currentActorIndex] > 325 && currentAction[currentActorIndex] == 56) {
                    return true;
                }
                return false;
            case 55:
                if (probeTile(290) == 1) {
                    return true;
                }
                return false;
            case 56:
                if (abs(riders[currentActorIndex].prevVelocityY) > 6750) {
                    return true;
                }
                return false;
            case 57:
                if (abs(riders[currentActorIndex].prevVelocityY) > 10200) {
                    return true;
                }
                return false;
            case 58:
                if (abs(riders[currentActorIndex].prevVelocityY) > 9500) {
                    return true;
                }
                return false;
            case 59:
                if (abs(riders[currentActorIndex].prevVelocityY) > 15000) {
                    return true;
                }
                return false;
            case 60:
                if (abs(riders[currentActorIndex].prevVelocityY) > 6400) {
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
                        && (probeTile(0) != 22 || (riders[currentActorIndex].facingRight ? (riders[currentActorIndex].x & 0x3ff) > 512 : (riders[currentActorIndex].x & 0x3ff) <= 512))) {
                    return false;
                }
                return true;
            case 63:
                if (contacts[3 * currentActorIndex].hit && (contacts[3 * currentActorIndex].surface == 15 || contacts[3 * currentActorIndex].surface == 16)) {
                    return true;
                }
                return false;
            case 64:
                if (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].tileId != 13 && contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].tileId != 14) {
                    return false;
                }
                return true;
            case 65:
                if (!hasTileFlag(probeTile(1), 2) && !hasTileFlag(probeTile(5), 2)) {
                    return true;
                }
                return false;
            case 66:
                if (contacts[3 * currentActorIndex + 2].hit && (contacts[3 * currentActorIndex + 2].surface == (riders[currentActorIndex].facingRight ? 8 : 9) || contacts[3 * currentActorIndex + 2].surface == 21)
                        && hasTileFlag(probeTile(128), 98305) && hasTileFlag(probeTile(129), 98305)) {
                    return true;
                }
                return false;
            case 67:
                if (probeTile(0) != 13 && probeTile(0) != 14 && probeTile(0) != 25 && probeTile(0) != 26) {
                    return false;
                }
                return true;
            case 68:
                // The reach passed to sweepActor grows with vertical speed. For example, velocityY
                // 2048 gives 2048 * 400 / 1024 = 800.
                if (sweepActor(riders[currentActorIndex], riders[currentActorIndex].velocityY * 400 / 1024, 400) && isBitSet(probe.surface, 6912)
                        && hasTileFlag(probeTile(192), riders[currentActorIndex].facingRight ? 2304 : 4608) || contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hit
                        && isBitSet(contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface, riders[currentActorIndex].facingRight ? 2304 : 4608)
                        && (hasTileFlag(probeTile(128), riders[currentActorIndex].facingRight ? 2304 : 4608) || hasTileFlag(probeTile(129), riders[currentActorIndex].facingRight ? 2304 : 4608))) {
                    return true;
                }
                return false;
            case 69:
                if (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hit
                        && (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface == 8 || contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface == 9)
                        && !hasTileFlag(probeTile(129), riders[currentActorIndex].facingRight ? 2304 : 4608) && !hasTileFlag(probeTile(128), riders[currentActorIndex].facingRight ? 2304 : 4608)) {
                    return true;
                }
                return false;
            case 70:
                if (riders[currentActorIndex].velocityY > 1250) {
                    return true;
                }
                return false;
            case 71:
                if (abs(riders[currentActorIndex].velocityX) > 1750) {
                    return true;
                }
                return false;
            case 72:
                if (hasTileFlag(probeTile(528), riders[currentActorIndex].facingRight ? 2304 : 4608) && !hasTileFlag(probeTile(528), 6144)) {
                    return true;
                }
                return false;
            case 73:
                return hasTileFlag(probeTile(544), riders[currentActorIndex].facingRight ? 2304 : 4608);
            case 74:
                if (!hasTileFlag(probeTile(129), riders[currentActorIndex].facingRight ? 2304 : 4608) && !hasTileFlag(probeTile(2049), riders[currentActorIndex].facingRight ? 2304 : 4608)) {
                    return false;
                }
                return true;
            case 75:
                if (hasTileFlag(probeTile(1), 1) && hasTileFlag(probeTile(129), 1)) {
                    return true;
                }
                return false;
            case 76:
                return hasTileFlag(probeTile(288), 1);
            case 77:
                // Addition binds tighter than >>, so both sides are tile columns: position >> 10.
                // The condition is true when this frame's velocityX would carry the rider into
                // another column. For example, 1020 + 10 moves from column 0 to column 1.
                if (riders[currentActorIndex].x + riders[currentActorIndex].offsetX + riders[currentActorIndex].velocityX >> 10 != riders[currentActorIndex].x + riders[currentActorIndex].offsetX >> 10) {
                    return true;
                }
                return false;
            case 78:
                // Code 78 is always false, and so is any code outside 0..80.
                return false;
            case 79:
                if (riders[currentActorIndex].velocityY > 0) {
                    return true;
                }
                return false;
            case 80:
                if (riders[currentActorIndex].velocityX != 0) {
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
        if ((data = loadRecord("str")) == null) {
            // no stored record: fall back to the default texts
            cachedStrings[0] = strings[35];
            for (int i = 0; i < 8; i++) {
                cachedStrings[i + 1] = replaceParam(strings[36], new StringBuffer().append("").append(i + 1).toString(), 1);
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
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < 9; i++) {
                dataOut.writeUTF(cachedStrings[i]);
            }
            // The streams are dropped after use so the static fields do not keep the buffer
            // reachable.
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saveRecord("str", data);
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
                    if (approxDistance(riders[playerIndex].x - effectX[i], riders[playerIndex].y - effectY[i]) < 2000) {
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
                                int rise = lerp(0, age, age, 48);
                                // Every random value is seeded from the particle and slot numbers,
                                // so each particle follows the same path on every frame instead of
                                // flickering.
                                int offsetX = hashInt(n * 533 + i * 2342 + 5332) % 48 - 24;
                                int offsetY = -(hashInt(n * 745 + i * 2341 + 3453) % 48);
                                int px = x + lerp(0, offsetX, age, 400);
                                int py = y
                                        + lerp(0, offsetY * 200 + rise, age, 400 + hashInt(n * 232 + 422) % 200 - 100) / 200;
                                // The frame steps from 164 down to 162 as age goes from 0 to 400.
                                drawSpriteFrame(164 - (age << 1) / 400, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                            break;
                        }
                    case 2:
                        if (effectStates[i] == 0) {
                            drawSpriteFrame(280, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
                            break;
                        }
                        // After it is triggered, the effect alternates between frames 281 and 282
                        // every 128 ticks. The last argument depends on slot parity, matching the
                        // drift direction set in updateEffects.
                        drawSpriteFrame((elapsedTime >> 7 & 1) + 281, x, y, Graphics.BOTTOM | Graphics.HCENTER, (i & 1) == 1 ? 0 : 4);
                        break;
                    case 3:
                        {
                            int age = 1800 - timer;
                            for (int n = 0; n < 15; n++) {
                                int baseX = (hashInt(n * 2342 + 241) & 0x1fff) - 4095;
                                int baseY = (hashInt(n * 6543 + 645) & 0x1fff) - 4095;
                                int spreadX = (hashInt(n * 7653 + 4654) & 0x1fff) - 4095;
                                int spreadY = (hashInt(n * 2343 + 8753) & 0x1fff) - 4095;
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
                                if ((frame = (age - (hashInt(n) & 0x3ff)) * 5 / 1800) > 2) {
                                    frame = 4 - frame;
                                }
                                if (frame < 0) {
                                    frame = 0;
                                }
                                drawSpriteFrame(frame + 165, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                            break;
                        }
                    case 4:
                        {
                            int age = 1400 - timer;
                            // The particle count falls linearly from 15 at age 0 to none at age
                            // 1400.
                            for (int n = 0; n < 15 - age * 15 / 1400; n++) {
                                int jitter = hashInt(n * 523 + 234) % 62 - 31;
                                int spreadX = (hashInt(n * 7653 + 4654) & 0x7ff) - 1023;
                                int spreadY = (hashInt(n * 2343 + 8753) & 0x7ff) - 1023;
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
                                if (age <= 2550 + (hashInt(n * 3787 + 671) >> 1) % 850) {
                                    int baseX = (hashInt(n * 2342 + 241) & 0x1fff) - 4095;
                                    int baseY = -4000 + (hashInt(n * 6543 + 645) & 0x1fff) - 4095;
                                    int spreadX = (hashInt(n * 7653 + 4654) & 0x1fff) - 4095;
                                    int spreadY = (hashInt(n * 2343 + 8753) & 0x1fff) - 4095;
                                    int dirX = baseX + (spreadX * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                    int dirY = baseY + (spreadY * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                    int px = x + ((dirX * age >> 15) * 42 >> 8);
                                    int py = y + ((dirY * age + (age * 293 >> 8) * age >> 15) * 42 >> 8);
                                    int frame;
                                    if ((frame = (age - (hashInt(n) & 0x3ff)) * 5 / 3400) > 2) {
                                        frame = 4 - frame;
                                    }
                                    if (frame < 0) {
                                        frame = 0;
                                    }
                                    // The frame order is reversed compared with case 3, running
                                    // from 167 down to 165.
                                    drawSpriteFrame(2 - frame + 165, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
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

	
	/**
	 * Arrays are allocated once; every call marks all 8 slots free again.
	 */
	private static void initSparks() {
		if (fireworkX == null) {
			fireworkX = new int[8];
			fireworkDrift = new int[8];
			fireworkStart = new int[8];
			fireworkEnd = new int[8];
		}
		for (int i = 0; i < 8; ++i) {
			fireworkStart[i] = -1;
		}
	}

	
	/**
	 * A free slot is marked by fireworkStart == -1. When all 8 are in use, the spark is dropped without
	 * any notice.
	 */
	private static void spawnSpark() {
		for (int i = 0; i < 8; ++i) {
			if (fireworkStart[i] == -1) {
				fireworkX[i] = nextRandom() % 64 - 32;
				fireworkDrift[i] = nextRandom() % (19) - 9;
				fireworkStart[i] = playTime;
				fireworkEnd[i] = playTime + 3500 + nextRandom() % 1000;
				return;
			}
		}
	}

	private static void cycleLevelTune(boolean advance) {
		if (goalType != 4 && goalType != 5) {
			int optionIndex = (4 + levelRow);
			if (advance) {
				// Each option cycles through 0, 1, 2, and the sound played depends on the new
				// value.
				options[optionIndex] = (byte) (((options[optionIndex] + 1) % 3));
			}
			int sound = 7 + levelRow * 3 + (options[optionIndex] + 2) % 3;
			stopAllSounds();
			playSound(sound, 200, 0);
		} else {
			stopAllSounds();
			playSound(6, 200, 0);
		}
	}

	
	/**
	 * Example: 83456 ms gives 83 s and minute 1, and the hundredths field is 8345 % 100 = 45, so
	 * the result is "1:23.45". A negative time is formatted from its absolute value, with no sign.
	 * fourDigit is not used.
	 */
	private static String formatTime(int timeTick, boolean fourDigit) {
		int absTime = abs(timeTick); 
		int seconds = absTime / 1000;
		int minute = seconds / 60;
		String hundredths = new StringBuffer().append(absTime / 10 % 100).toString();
		if (hundredths.length() == 1) {
			hundredths = new StringBuffer().append("0").append(hundredths).toString();
		}
		String secondsText = new StringBuffer().append(seconds % 60).toString();
		if (secondsText.length() == 1) {
			secondsText = new StringBuffer().append("0").append(secondsText).toString();
		}
		String minutesText = new StringBuffer().append(minute).toString();
		return new StringBuffer().append(minutesText).append(":").append(secondsText).append(".").append(hundredths).toString();
	}

	
	/**
	 * Returns 0 when the segment does not cross the line; this also prevents division by zero.
	 * When it does cross, y1 and y2 lie on opposite sides, so y2 - y1 is never 0.
	 */
	private static int interpolateX(int y, int x1, int y1, int x2, int y2) {
		if ((y1 < y && y2 < y) || (y1 >= y && y2 >= y)) {
			return 0;
		}
		return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
	}

	
	/**
	 * Returns 0 when the segment does not cross x, which also keeps x2 - x1 from being 0 in the
	 * division.
	 */
	private static int interpolateY(int x, int x1, int y1, int x2, int y2) {
		if ((x1 < x && x2 < x) || (x1 >= x && x2 >= x)) {
			return 0;
		}
		return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
	}

	
	private static int rankPoints(int rank, int time) {
		if (time == 0) {
			return 0;
		}
		if (rank == 0) {
			return 10;
		}
		return 7 - rank;
	}

	
	private static int drawHeader(String title) {
		int h = getFontHeight(0) + 2;
		graphics.setColor(0x2A1815);
		graphics.drawRect(-1, -1, screenWidth + 1, h + 1);
		graphics.setColor(0xFF410E);
		graphics.fillRect(0, 0, screenWidth, h);
		graphics.setColor(0x911F00);
		drawOutlinedText(0, title, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
		return (h + 1);
	}

	
	/**
	 * Must stay equal to the value drawHeader returns, so layout can be computed without drawing.
	 */
	private static int headerHeight() {
		int h = getFontHeight(0) + 2;
		return (h + 1);
	}

	
	private static void drawRowArrows(int y, int centerX, int halfWidth) {
		if (hasLeftArrow) {
			drawSpriteFrame(148, centerX - halfWidth + 6, y, Graphics.VCENTER | Graphics.LEFT, 4);
		}
		if (hasRightArrow) {
			drawSpriteFrame(148, centerX + halfWidth - 6, y, Graphics.VCENTER | Graphics.RIGHT, 0);
		}
		leftArrowX = centerX - halfWidth + 6;
		rightArrowX = centerX + halfWidth - 6;
		arrowY = y;
	}

	
	private static void setRowArrows(boolean hasUp, boolean hasDown) {
		hasLeftArrow = hasUp;
		hasRightArrow = hasDown;
	}

	
	/**
	 * Rows are at least 16 pixels tall, plus a 1-pixel gap in the return value. getRowHeight must
	 * keep the same rule.
	 */
	private static int drawRow(int y, String label, boolean selected, boolean dark, boolean scrolling) {
		int h = getFontHeight(0) + 2;
		if (h < 16) {
			h = 16;
		}
		if (!selected) {
			graphics.setColor(0xFFFFFF);
		} else {
			graphics.setColor(0x2A1815);
		}
		graphics.drawRect(-1, y - 1, screenWidth + 1, h + 1);
		if (!selected) {
			if (dark) {
				graphics.setColor(0x2A1815);
			} else {
				graphics.setColor(0x71615C);
			}
		} else {
			graphics.setColor(0xFF410E);
		}
		graphics.fillRect(0, y, screenWidth, h);
		if (scrolling) {
			drawRowArrows(h / 2 + y, screenWidth / 2, screenWidth / 2);
		}
		if (label != null) {
			int slideOffset = 0;
			if (scrolling) {
				// 滚动进度(0..256)换算成文字的水平偏移
				int clamped = getSlideTime() * screenWidth >> 8;
				if (clamped >= screenWidth) {
					clamped = screenWidth;
				}
				slideOffset = screenWidth - (clamped < 0 ? 0 : clamped);
			}
			graphics.setColor(0xFFFFFF);
			// The sign of slideDirection decides which side the text slides in from.
			drawOutlinedText(0, label, slideDirection < 0 ? screenWidth / 2 - slideOffset : screenWidth / 2 + slideOffset, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
		return (h + 1);
	}

	
	private static int getSlideTime() {
		// Before slideStart is reached, progress stays at 0 rather than going negative.
		if (currentTime - slideStart < 0) {
			return 0;
		}
		return currentTime - slideStart;
	}

	
	private static int getSlideDirection() {
		return slideDirection;
	}

	
	private static int getRowHeight() {
		int h = getFontHeight(0) + 2;
		if (h < 16) {
			h = 16;
		}
		return (h + 1);
	}

	
	/**
	 * For slot 0, frames 0 and 1 share frame 127/128. Higher frames are offset by 2, so they line
	 * up with other slots' numbering. The alt version is always the next index.
	 */
	private static int getSubLevelIcon(int slot, int frame, boolean alt) {
		if (slot == 0) {
			if (frame < 2) {
				if (alt) {
					return 128;
				}
				return 127;
			}
			if (alt) {
				return 132 + ((frame - 2) << 1);
			}
			return 131 + ((frame - 2) << 1);
		} else {
			if (levelData[slot * 28 + 2] == 4) {
				if (alt) {
					return 130 + (frame << 1);
				}
				return 129 + (frame << 1);
			}
			if (alt) {
				return 132 + (frame << 1);
			}
			return 131 + (frame << 1);
		}
	}

	
	private static int clamp(int value, int lo, int hi) {
		if (value < lo) {
			return lo;
		}
		if (value > hi) {
			return hi;
		}
		return value;
	}

	
	private static int min(int a, int b) {
		return a < b ? a : b;
	}

	
	/**
	 * range must not be 0. step = 0 gives from, and step = range gives to.
	 */
	private static int lerp(int from, int to, int step, int range) {
		return ((range - step) * from + step * to) / range;
	}

	
	/**
	 * The argument is not used. The fixed 5 covers one run record or one int. The buffer grows by
	 * 2048 bytes, and the new tail is filled with -1.
	 */
	private static void growBuffer(int bytesNeeded) {
		if (bufferPos + 5 > recordingBuffer.length) {
			byte[] buf = new byte[recordingBuffer.length];
			for (int i = 0; i < recordingBuffer.length; ++i) {
				buf[i] = recordingBuffer[i];
			}
			recordingBuffer = null;
			recordingBuffer = new byte[buf.length + 2048];
			for (int i = 0; i < recordingBuffer.length; ++i) {
				if (i < buf.length) {
					recordingBuffer[i] = buf[i];
				} else {
					recordingBuffer[i] = -1;
				}
			}
		}
	}

	
	/**
	 * Big-endian; readInt reverses this byte order.
	 */
	private static void writeInt(int val) {
		recordingBuffer[bufferPos++] = (byte) (val >>> 24);
		recordingBuffer[bufferPos++] = (byte) (val >> 16);
		recordingBuffer[bufferPos++] = (byte) (val >> 8);
		recordingBuffer[bufferPos++] = (byte) (val);
	}

	
	private static int readInt() {
		int val = recordingBuffer[bufferPos] & 0xff;
		val <<= 8;
		val |= recordingBuffer[bufferPos + 1] & 0xff;
		val <<= 8;
		val |= recordingBuffer[bufferPos + 2] & 0xff;
		val <<= 8;
		val |= recordingBuffer[bufferPos + 3] & 0xff;
		bufferPos += 4;
		return val;
	}

	
	/**
	 * Each slot's header is copied from recordingData into recordingBuffer and read in exactly the order
	 * saveState writes it. Changing one side without the other shifts every later field.
	 */
	private static void loadRecordingHeaders() {
		for (int i = 0; i < playerIndex; ++i) {
			currentActorIndex = i;
			for (int s = 0; s < chunkSizes[i << 1]; ++s) {
				recordingBuffer[s] = recordingData[getChunkOffset(i) + s];
			}
			bufferPos = 0;
			pendingTicks = readInt();
			riders[currentActorIndex].contactIndex = readInt();
			currentAction[currentActorIndex] = readInt();
			actionTimer[currentActorIndex] = readInt();
			riders[currentActorIndex].x = readInt();
			riders[currentActorIndex].y = readInt();
			riders[currentActorIndex].drawX = riders[currentActorIndex].x;
			riders[currentActorIndex].drawY = riders[currentActorIndex].y;
			riders[currentActorIndex].offsetX = readInt();
			riders[currentActorIndex].offsetY = readInt();
			riders[currentActorIndex].velocityX = readInt();
			riders[currentActorIndex].velocityY = readInt();
			riders[currentActorIndex].groundSpeed = readInt();
			riders[currentActorIndex].timeAccum = readInt();
			riders[currentActorIndex].gravity = readInt();
			riders[currentActorIndex].pose = readInt();
			riders[currentActorIndex].anchorY = readInt();
			riders[currentActorIndex].moveKind = readInt();
			riders[currentActorIndex].amount = readInt();
			riders[currentActorIndex].value = readInt();
			riders[currentActorIndex].variant = readInt();
			riders[currentActorIndex].duration = readInt();
			riders[currentActorIndex].elapsed = readInt();
			riders[currentActorIndex].target = readInt();
			riders[currentActorIndex].step = readInt();
			riders[currentActorIndex].power = readInt();
			riders[currentActorIndex].fade = readInt();
			riders[currentActorIndex].start = readInt();
			riders[currentActorIndex].inputMask = readInt();
			riders[currentActorIndex].spin = readInt();
			riders[currentActorIndex].facingRight = (recordingBuffer[bufferPos++] == 1);
			riders[currentActorIndex].hanging = (recordingBuffer[bufferPos++] == 1);
			// Skips the 4-byte elapsedTime field, which loadTrack reads directly.
			readInt();
			// The consumed count and the run end both start at 0, so the first nextRunByte call
			// loads a run.
			chunkPos[currentActorIndex << 1] = 0;
			chunkPos[(currentActorIndex << 1) + 1] = 0;
			slotRunValues[currentActorIndex] = 0;
			runValue = 0;
			runLength = 0;
			// Points the slot's read cursor just past its 118-byte header, so nextRunByte starts
			// at the first run record.
			chunkSizes[(i << 1) + 1] = getChunkOffset(i) + bufferPos;
		}
	}

	
	private static void loadTrack() {
		int trackIndex = levelData[currentLevel * 28 + 6];
		if (trackIndex != -1) {
			recordingBuffer = null;
			recordingBuffer = readBankBytes(config[61 + trackIndex * 3], config[61 + trackIndex * 3 + 1], config[61 + trackIndex * 3 + 2], null);
			// Bytes 114..117 of a recording hold the elapsedTime that flushChunk wrote there,
			// big-endian; ghostStartDelay is added on top of it.
			ghostStartDelay = levelData[currentLevel * 28 + 7];
			// 第114字节起存放记录时写入的 elapsedTime
			targetValue = ((recordingBuffer[114] & 0xff) << 24 | (recordingBuffer[115] & 0xff) << 16
					| (recordingBuffer[116] & 0xff) << 8 | recordingBuffer[117] & 0xff) + ghostStartDelay;
			// Putting bufferPos at the end of the buffer makes growBuffer enlarge it, so
			// flushChunk appends its run records after the loaded data.
			bufferPos = recordingBuffer.length;
			flushChunk(0);
			// The loaded recording takes slot 0, so the live player moves to the next slot and
			// loadRecordingHeaders replays every slot below it.
			playerIndex++;
			loadRecordingHeaders();
			initSprite(0);
		}
	}

	
	// 游程编码: 值变化时写出上一段的长度和值
	private static void writeRun(byte val) {
		if (val != runValue) {
			growBuffer(5);
			writeInt(runLength);
			recordingBuffer[bufferPos++] = runValue;
			runLength = 1;
			runValue = val;
		} else {
			++runLength;
		}
	}

	
	// 游程解码: 取出指定记录的下一个字节, 结束时返回 -1
	private static byte nextRunByte(int slot) {
		// chunkPos[slot*2] counts the bytes handed out so far, and chunkPos[slot*2+1] is where the
		// current run ends. When the two are equal, the next 5-byte run record is read.
		int cursorIndex = (slot << 1) + 1;
		if (chunkPos[slot << 1] == chunkPos[cursorIndex]) {
			// Once the cursor reaches the end of this slot's record, the slot returns -1 from then
			// on.
			if (chunkSizes[cursorIndex] >= chunkSizes[cursorIndex - 1] + getChunkOffset(slot)) {
				slotRunValues[slot] = -1;
			} else {
				slotRunValues[slot] = recordingData[chunkSizes[cursorIndex] + 4];
				int runLen = recordingData[chunkSizes[cursorIndex]] & 0xff;
				runLen <<= 24;
				runLen |= (recordingData[chunkSizes[cursorIndex] + 1] & 0xff) << 16;
				runLen |= (recordingData[chunkSizes[cursorIndex] + 2] & 0xff) << 8;
				runLen |= recordingData[chunkSizes[cursorIndex] + 3] & 0xff; 
				chunkSizes[cursorIndex] += 5;
				chunkPos[cursorIndex] += runLen;
				// A zero-length run is also treated as the end of the data.
				if (runLen == 0) {
					slotRunValues[slot] = -1;
				}
			}
		}
		chunkPos[slot << 1]++;
		return slotRunValues[slot];
	}

	
	
	/**
	 * Slot records sit back to back in recordingData, so a slot's offset is the sum of the lengths of
	 * all earlier slots.
	 */
	private static int getChunkOffset(int slot) {
		int offset = 0;
		for (int i = 0; i < slot; ++i) {
			offset += chunkSizes[i << 1];
		}
		return offset;
	}

	
	
	/**
	 * Writes out the run still open, then patches elapsedTime into offset 114 and appends the
	 * whole buffer to recordingData. Even entries of chunkSizes hold each slot's length. Odd entries
	 * hold the absolute read cursor into recordingData.
	 */
	private static void flushChunk(int slot) {
		growBuffer(5);
		writeInt(runLength);
		recordingBuffer[bufferPos++] = runValue;
		writeRun((byte) -1);
		int trackLen = bufferPos;
		// This jumps back into the header. trackLen is saved first, so this write does not shorten
		// the stored length.
		bufferPos = 114;
		writeInt(elapsedTime);
		if (recordingData == null) {
			recordingData = new byte[trackLen];
		} else {
			byte[] buf = new byte[recordingData.length];
			for (int i = 0; i < buf.length; ++i) {
				buf[i] = recordingData[i];
			}
			recordingData = null;
			recordingData = new byte[buf.length + trackLen];
			for (int i = 0; i < buf.length; ++i) {
				recordingData[i] = buf[i];
			}
		}
		int j = 0;
		// The new record always goes at the tail, so getChunkOffset(slot) matches its position
		// only when slots are flushed in order.
		for (int i = recordingData.length - trackLen; i < recordingData.length; ++i) {
			recordingData[i] = recordingBuffer[j++];
		}
		chunkSizes[slot << 1] = trackLen;
		chunkSizes[(slot << 1) + 1] = getChunkOffset(slot);
	}

	
	private static void showDialog(int titleIdx, String bodyText, int duration, boolean showFigure, boolean animatePlayer) {
		int areaY = 4;
		int areaWidth = screenWidth - 8;
		int areaHeight = screenHeight - 8 - 6 * 12;
		if (titleIdx != -1) {
			popupTitleId = titleIdx;
			areaY = 4 + (titleFont.getHeight() + 8);
		}
		int padding = 4;
		setupTextArea(0, bodyText, 4, areaY, areaWidth, areaHeight, padding, padding, 8, true);
		popupDueTime = playTime + duration;
		animateDuringPopup = animatePlayer;
		popupShowsFigure = showFigure;
		popupPage = 0;
		popupTitleStyle = 0;
		popupOffersRetry = false;
		nameEntryActive = false;
		// A figureX of -1 means there is no focus point, so the camera and the facing direction
		// stay as they are.
		if (popupShowsFigure && figureX != -1) {
			setCameraTarget(figureX - (8 << 6), figureY - ((screenHeight << 10) / 32) + (3 << 9));
			if (riders[playerIndex].x < (figureX >> 1)) {
				riders[playerIndex].facingRight = true;
			} else {
				riders[playerIndex].facingRight = false;
			}
			initSprite(playerIndex);
		}
		popupShownTime = 0;
	}

	
	private static void showMessage(int titleIdx, String bodyText, int duration, boolean forceShow, boolean animatePlayer, boolean showArrow) {
		showDialog(titleIdx, bodyText, 0, false, false);
		popupOffersRetry = true;
	}

	
	/**
	 * Key 57 is mapped to the action for the region that was hit, and the loop repeats so the new
	 * action is tested again. When popupOffersRetry is set, the reset key is checked first.
	 */
	private static boolean handleDialogInput(int action) {
		while (true) {
			if (popupOffersRetry && keyMatches(action, 131121)) {
				resetLevel();
				return true;
			}
			// A tap becomes the first key of the list it stands for: up, down or next page.
			if (keyMatches(action, 57)) {
				if (isArrowTouched(2)) {
					action = gameData[0];
					continue;
				}
				if (isArrowTouched(3)) {
					action = gameData[5];
					continue;
				}
				action = gameData[20];
				continue;
			}
			break;
		}
		if (keyMatches(action, 458772)) {
			// Advancing past the last item ends the dialog by clearing the deadline.
			if (textTopLine >= scrollLineCount - 1) {
				popupDueTime = -1;
				return true;
			}
			scrollPage(1);
			++popupPage;
		} else if (keyMatches(action, 327685) && textTopLine < scrollLineCount - 1) {
			scrollPage(1);
			++popupPage;
		} else if (keyMatches(action, 327680) && textTopLine > 0) {
			scrollPage(3);
			--popupPage;
		} else {
			handleKey(action);
		}
		return false;
	}

	
	private static void drawPopup() {
		int titleBarHeight = titleFont.getHeight() + 8;
		int x = dialogX;
		int y = boxY;
		int w = boxWidth;
		int h = boxHeight;
		// With popupTitleStyle at 0 there is no title bar, so the box is not extended upward.
		if (popupTitleStyle == 0) {
			titleBarHeight = 0;
		}
		graphics.setColor(0xDCD4D0);
		graphics.fillRect(x, y - titleBarHeight, w, h + titleBarHeight);
		graphics.setColor(0x000000);
		graphics.drawRect(x, y - titleBarHeight, w, h + titleBarHeight);
		if (popupTitleStyle > 0 && popupPage == 0) {
			int barBottom = y + 1;
			graphics.setColor(popupTitleStyle == 1 ? 0x911F00 : 0xFF410E);
			graphics.fillRect(x + 1, barBottom - titleBarHeight, w - 1, titleBarHeight);
			graphics.setColor(0x911F00);
			graphics.fillRect(x + 1, barBottom + titleBarHeight - titleBarHeight, w - 1, 1);
			graphics.setColor(0xFFFFFF);
			drawOutlinedText(0, strings[popupTitleId], screenWidth / 2, barBottom - titleBarHeight + 4, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0x911F00);
		}
		if (popupShowsFigure) {
			drawSpriteFrame(169, x + (w / 8), y + h, Graphics.TOP | Graphics.LEFT, 0);
		}
		drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
		drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
		int leftKey = 29;
		int rightKey = -1;
		if (nameEntryActive) {
			rightKey = 32;
		}
		if (textTopLine < scrollLineCount - 1) {
			leftKey = 28;
		}
		if (popupOffersRetry) {
			rightKey = 27;
		}
		drawSoftKeys(leftKey, rightKey);
		popupShownTime += frameDelta;
		// The corner indicator is drawn only when there is no right soft key.
		if (rightKey == -1) {
			drawSpriteFrame(198, screenWidth - 1 - 1, screenHeight - 1 - 1, Graphics.BOTTOM | Graphics.RIGHT, 0);
		}
	}

	
	/**
	 * Type 1 compares targetValue against the player's score. Types 0 and 2 compare it against the
	 * fifth stat of the current sprite, its time. Any other type always allows advancing.
	 */
	private static boolean canAdvance() {
		switch (targetType) {
		case 1:
			return targetValue <= combos[playerIndex].score;
		case 0:
		case 2:
			return targetValue >= levelStats[currentActorIndex * 6 + 5];
		default:
			return true;
		}
	}

	
	/**
	 * The arrays are created only once. Only the first 2 entries of levelStats are cleared here.
	 */
	private static void startLevel(int goal, int players) {
		if (levelStats == null) {
			levelStats = new int[8 * 6];
		}
		if (timeRanking == null) {
			timeRanking = new int[8];
		}
		if (scoreRanking == null) {
			scoreRanking = new int[8];
		}
		for (int i = 0; i < 2; ++i) {
			levelStats[i] = 0;
		}
		// partyMode is true only when players is above 1.
		partyMode = players > 1;
		currentActorIndex = 0;
		playerIndex = 0;
		goalType = goal;
		collectCount = 0;
		itemsLeft = 5;
		playersInGame = players;
		levelFailed = false;
		gameState = -1;
		setState(0);
	}

	
	
	private static void showStageMessage() {
		int messageIndex = 0;
		switch (gameState) {
		case 6:
			messageIndex = goalType == 4 ? 175 : 179 + dialogPage;
			setFlag(currentLevel, currentSubStage);
			showDialog(-1, strings[messageIndex], 0, true, true);
			break;
		case 1:
			messageIndex = (goalType == 4 ? 172 : 176) + dialogPage;
			showDialog(-1, strings[messageIndex], dialogPage == 1 ? 2000 : 0, true, true);
			if (dialogPage == 1) {
				cameraPanning = false;
				// Converts the path cell into a camera position in 1/1024 units, centred on screen
				// and clamped to the map. The vertical value has only an upper limit.
				cameraX = clamp((pathCells[0] << 10) - ((screenWidth >> 1) << 10) / 32, 0, (mapWidth << 10) - ((screenWidth << 10) / 32));
				cameraY = (pathCells[1] << 10) - ((screenHeight >> 1) << 10) / 32 > (mapHeight << 10) - ((screenHeight << 10) / 32)
						? (mapHeight << 10) - ((screenHeight << 10) / 32) : (pathCells[1] << 10) - ((screenHeight >> 1) << 10) / 32;
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Writes the player's starting state in the same field order loadRecordingHeaders reads: 28 ints (112
	 * bytes) and 2 flag bytes make 114 bytes, and then 4 bytes are reserved for elapsedTime, 118
	 * bytes in all.
	 */
	private static void beginRecording() {
		for (int i = 0; i <= playerIndex; ++i) {
			currentActorIndex = i;
			resetRider();
			if (i == playerIndex) {
				combos[playerIndex].score = 0;
				combos[playerIndex].multiplier = 1;
				combos[playerIndex].trickCount = 0;
				combos[playerIndex].pendingPoints = 0;
				combos[playerIndex].lastTrickTime = -1;
				combos[playerIndex].penaltyFactor = 1;
				combos[playerIndex].trickTotal = 0;
			}
			boostEnergy = 0;
		}
		loadRecordingHeaders();
		hintMask = -1;
		collectibleMask = -1;
		currentActorIndex = playerIndex;
		// Filling with -1 keeps stale bytes from an earlier recording out of the new one.
		for (int i = 0; i < recordingBuffer.length; ++i) {
			recordingBuffer[i] = -1;
		}
		bufferPos = 0;
		writeInt(pendingTicks);
		writeInt(riders[currentActorIndex].contactIndex);
		writeInt(currentAction[currentActorIndex]);
		writeInt(actionTimer[currentActorIndex]);
		writeInt(riders[currentActorIndex].x);
		writeInt(riders[currentActorIndex].y);
		writeInt(riders[currentActorIndex].offsetX);
		writeInt(riders[currentActorIndex].offsetY);
		writeInt(riders[currentActorIndex].velocityX);
		writeInt(riders[currentActorIndex].velocityY);
		writeInt(riders[currentActorIndex].groundSpeed);
		writeInt(riders[currentActorIndex].timeAccum);
		writeInt(riders[currentActorIndex].gravity);
		writeInt(riders[currentActorIndex].pose);
		writeInt(riders[currentActorIndex].anchorY);
		writeInt(riders[currentActorIndex].moveKind);
		writeInt(riders[currentActorIndex].amount);
		writeInt(riders[currentActorIndex].value);
		writeInt(riders[currentActorIndex].variant);
		writeInt(riders[currentActorIndex].duration);
		writeInt(riders[currentActorIndex].elapsed);
		writeInt(riders[currentActorIndex].target);
		writeInt(riders[currentActorIndex].step);
		writeInt(riders[currentActorIndex].power);
		writeInt(riders[currentActorIndex].fade);
		writeInt(riders[currentActorIndex].start);
		writeInt(riders[currentActorIndex].inputMask);
		writeInt(riders[currentActorIndex].spin);
		recordingBuffer[bufferPos++] = (byte) (riders[currentActorIndex].facingRight ? 1 : 0);
		recordingBuffer[bufferPos++] = (byte) (riders[currentActorIndex].hanging ? 1 : 0);
		// This is a placeholder at offset 114; flushChunk overwrites it with elapsedTime.
		writeInt(0);
		// Resetting the run state means the first writeRun call starts a fresh run instead of
		// extending one from an earlier recording.
		runValue = 0;
		runLength = 0;
	}

	/**
	 * Entry point for every mode change. It clears dialogPage before the switch, so case 6 always
	 * reads strings[179] here. Modes 0 and 8 call advanceState() from inside, so one call can
	 * chain through several modes before it returns.
	 */
	private static void setState(int mode) {
		gameState = mode;
		dialogPage = 0;

		switch (mode) {
			case 0:
				advanceState();
				break;
			case 1:
				showStageMessage();
				break;
			case 2:
				String stageMsg = "";
				if (goalType == 0) stageMsg = strings[185];
				else if (goalType == 1) stageMsg = strings[186];
				else if (goalType == 2) stageMsg = replaceParam(strings[187], "" + targetValue, 1);
				else if (goalType == 3) {
					if (currentLevel == 2) stageMsg = strings[188];
					if (currentLevel == 3) stageMsg = strings[189];
					if (currentLevel == 5) stageMsg = strings[190];
					if (currentLevel == 6) stageMsg = strings[191];
					if (currentLevel == 8) stageMsg = strings[192];
					if (currentLevel == 10) stageMsg = strings[193];
					if (currentLevel == 11) stageMsg = strings[194];
				}
				showDialog(-1, stageMsg, 0, goalType == 0, true);
				if (goalType == 0) initSprite(1);
				initSprite(playerIndex);
				break;
			case 3:
				beginRecording();
				String whoMsg = replaceParam(strings[167], entryNames[playerIndex], 1);
				String statsMsg;
				if (goalType == 0) {
					// levelData rows are 28 ints per level, and column 5 holds the time shown
					// here.
					statsMsg = replaceParam(whoMsg, replaceParam(strings[197], formatTime(levelData[currentLevel * 28 + 5], false), 1), 2);
				} else {
					statsMsg = replaceParam(whoMsg, "", 2);
				}
				mapFrameA = 0;
				mapFrameB = 1;

				showDialog(-1, statsMsg, 0, false, true);
				initSprite(playerIndex);
				beginRecording();
				break;
			case 4:
				cameraPanning = true;
				cameraStop = 1;
				startCameraPan(1);
				break;
			case 5:
				beginRecording();
				cycleLevelTune(true);
				// These counters restart for each attempt. itemsLeft depends only on goalType and
				// level: 5 outside goal type 3, 1 for levels 2, 3, 5 and 6 under goal type 3, and 0 for
				// the rest.
				pendingTicks = elapsedTime = collectCount = 0;
				if (goalType == 3)
				{
					switch (currentLevel) {
						case 2:
						case 3:
						case 5:
						case 6:
							itemsLeft = 1;
							break;
						default:
							itemsLeft = 0;
							break;
					}
				} else {
					itemsLeft = 5;
				}
				break;
			case 6:
				setFlag(currentLevel, currentSubStage);
				if (goalType == 4)
				{
					showDialog(-1, strings[175], 0, true, true);
				} else if (goalType == 5)
				{
					showDialog(-1, strings[179 + dialogPage], 0, true, true);
				}
				break;
			case 7:
				String msg = strings[195];
				int titleIndex = -1;
				unlockedLevel = -1;
				if (!levelFailed) {
					int score = combos[playerIndex].score;
					int time = levelStats[currentActorIndex * 6 + 5];
					int stageIndex = currentLevel * 5 + currentSubStage;
					// Bit 1 means the score beats the stored best and bit 2 means the time does.
					// Best times are kept negated, so the same "stored < new" test rewards a
					// shorter time. For example, a stored 4500 is held as -4500, and a new 4000
					// gives -4000, which is greater.
					recordsBeaten = (accessions[stageIndex * 2/*best score*/].value < score ? 1 : 0) + (accessions[stageIndex * 2 + 1/*best time*/].value < -time ? 2 : 0);
				}
				boolean cleared = false;
				int outcome = 1;
				if (goalType == 3) {
					switch (currentLevel) {
						case 2:
						case 3:
						case 5:
						case 6:
							// Under goal type 3, levels 2, 3, 5 and 6 need specific eventFlags bits
							// set: bit 2 on level 3, bits 4, 8 and 16 on level 5, and bits 32 and
							// 64 on level 6. A missing bit ends the case with its own message and
							// outcome 0.
							if (targetValue - elapsedTime <= 0 && targetValue > 0) {
								titleIndex = 64 * 2 + 56;
								break;
							}
							if (currentLevel == 3 && !((eventFlags & 2) != 0)) {
								msg = strings[203];
								outcome = 0;
								break;
							}
							if (currentLevel == 5 && (!((eventFlags & 4) != 0) || !((eventFlags & 8) != 0) || !((eventFlags & 16) != 0))) {
								msg = strings[204];
								outcome = 0;
								break;
							}
							if (currentLevel == 6 && (!((eventFlags & 32) != 0) || !((eventFlags & 64) != 0))) {
								msg = strings[205];
								outcome = 0;
								break;
							}
							setFlag(currentLevel, currentSubStage);
							titleIndex = 64 * 2 + 54;
							cleared = true;
							outcome = 2;
							break;
						case 8:
						case 10:
						case 11:
							// Score needed to clear levels 8, 10 and 11 under goal type 3.
							int scoreCut = 2000;
							if (currentLevel == 10) scoreCut = 3200;
							if (currentLevel == 11) scoreCut = 5000;
							if (combos[playerIndex].score < scoreCut) {
								msg = strings[206];
								outcome = 0;
								break;
							}
							setFlag(currentLevel, currentSubStage);
							msg = replaceParam(msg, strings[182], 1);
							outcome = 0;
							cleared = true;
							break;
					}
				} else {
					if (levelFailed) {
						titleIndex = 64 * 2 + 56;
					} else if (recordsBeaten > 0 && canAdvance()) {
						setFlag(currentLevel, currentSubStage);
						titleIndex = 64 * 2 + 55;
						outcome = 2;
						cleared = true;
					} else if (canAdvance()) {
						setFlag(currentLevel, currentSubStage);
						titleIndex = 64 * 2 + 54;
						outcome = 2;
						cleared = true;
					} else {
						titleIndex = 64 * 2 + 53;
					}
				}

				stageCleared = cleared;
				// A record only counts on a cleared run. Clearing recordsBeaten here makes
				// advanceState skip the name-entry mode 8.
				if (!cleared) recordsBeaten = 0;
				if (!allLevelsDone) {
					boolean allComplete = true;
					// The unlock is tested once, after all 12 entries report complete.
					// allLevelsDone stops the test from running again.
					for (int t = 0; t < 12; t++) {
						if (!isComplete(t)) {
							allComplete = false;
							break;
						}
					}
					if (allComplete) {
						allLevelsDone = true;
						gameData[624] = 0;
						gameData[628] = 2;
						finalePending = true;
					}
				}
				String extra = "";
				switch (targetType) {
					case 0:
						extra = replaceParam(strings[197], formatTime(targetValue, false), 1);
						break;
					case 1:
						extra = replaceParam(strings[198], targetValue + "", 1);
						break;
					case 2:
						extra = replaceParam(strings[196], formatTime(targetValue, false), 1);
						break;
				}

				msg = replaceParam(msg, extra, 1);
				msg = replaceParam(msg, formatTime(levelStats[currentActorIndex * 6 + 5], false), 2);
				msg = replaceParam(msg, combos[playerIndex].score + "", 3);
				if (recordsBeaten == 0)
					showMessage(titleIndex, msg, 0, false, false, false);
				else showDialog(titleIndex, msg, 0, false, false);
				// popupTitleStyle keeps the outcome of this result screen: 0, 1 or 2.
				popupTitleStyle = outcome;
				break;
			case 8:
				// recordsBeaten is 1 to 3 here, so the dialog id falls between 200 and 202.
				showDialog(200 + recordsBeaten - 1, strings[199], 0, false, false);
				popupTitleStyle = 2;
				nameEntryActive = true;
				String enteredName = promptForText(strings[34], getSavedString(0), 29, 8);
				setSavedString(0, enteredName);
				nameEntryActive = false;
				popupDueTime = -1;
				int score = combos[playerIndex].score;
				int time = levelStats[currentActorIndex * 6 + 5];
				// The stored difficulty is the inverse of the current one, 1 - difficulty.
				int storedDifficulty = 1 - difficulty;
				int stageIndex = currentLevel * 5 + currentSubStage;
				if (accessions[stageIndex * 2/*best score*/].value < score) {
					accessions[stageIndex * 2/*best score*/].name = enteredName;
					accessions[stageIndex * 2/*best score*/].value = score;
					accessions[stageIndex * 2/*best score*/].difficulty = storedDifficulty;
				}
				// Same negated-time rule as in mode 7: -time is greater when the time is shorter.
				if (accessions[stageIndex * 2 + 1/*best time*/].value < -time) {
					accessions[stageIndex * 2 + 1/*best time*/].name = enteredName;
					accessions[stageIndex * 2 + 1/*best time*/].value = -time;
					accessions[stageIndex * 2 + 1/*best time*/].difficulty = storedDifficulty;
				}
				saveAccessions();
				recordsBeaten = 0;
				advanceState();
				break;
			case 9:
				String paramMsg = replaceParam(strings[166], strings[98 + unlockedLevel], 1);
				unlockedLevel = -1;
				showMessage(165, paramMsg, 0, false, false, false);
				popupTitleStyle = 2;
				break;
			case 10:
				msg = strings[168];
				if (levelStats[playerIndex * 6 + 5] == 0) {
					msg = strings[169];
				} else {
					msg = replaceParam(msg, combos[playerIndex].score + "", 2);
					msg = replaceParam(msg, formatTime(levelStats[playerIndex * 6 + 5], false), 3);
				}
				msg = replaceParam(msg, entryNames[playerIndex], 1);
				showDialog(-1, msg, 0, false, false);
				break;
			case 11:
				finaleStartTime = playTime;
				finalePhase = 0;
				skyFlashTime = -10000;
				startTileX = 50 + 3;
				startTileY = 3 + 1;
				figureX = 51 * 1024;
				figureY = 4 * 1024;
				resetRider();
				initSprite(playerIndex);
				// The camera works in 1/1024 units, and one screen pixel is 32 of them. Half the
				// screen width in pixels times 1024/32 centres the view on startTileX.
				setCamera(startTileX * 1024 - (screenWidth >> 1) * 1024 / 32, 8192 - screenHeight * 1024 / 32);
				setupTextArea(1024, strings[163],
						screenWidth / 20, screenHeight / 20 + 60,
						screenWidth - screenWidth / 10, screenHeight - 1 - getFontHeight(1024) - 60 - screenHeight / 10,
						screenWidth / 20, screenHeight / 20,
						8, true);
				popupDueTime = -1;
				// These slots are written as byte offsets halved into the short table. Each value
				// is packed as flag * 2 + bit.
				gameData[1192 / 2] = 1 * 2 + 0;
				gameData[1112 / 2] = 0 * 2 + 0;
				gameData[1168 / 2] = 1 * 2 + 0;
				finalePending = false;
				stopAllSounds();
				playSound(4, 127 + 1, 1);
				break;
			case 12:
				break;
			case 13:
				requestLevelExit();
				break;
		}
	}

	/**
	 * Decides the next mode from the mode just finished. It recurses through setState, so every
	 * path must reach a mode that does not call back, such as 13, or a mode that waits for input.
	 */
	private static void advanceState() {
		switch (gameState) {
			case 0:
				if (endingReplay) {
					setState(11);
					return;
				}
				if (goalType != 4 && goalType != 5) {

					if (partyMode) {
						setState(3);
						return;
					}
				} else {
					setState(1);
					return;
				}
				setState(2);
				break;
			case 3:
			case 2:
			case 1:
				if (goalType == 0) {
					setState(4);
					return;
				} else {
					setState(5);
					return;
				}
			case 4:
				setState(5);
				break;
			case 5:
				if (goalType != 4 && goalType != 5) {
					if (partyMode) {
						setState(10);
						return;
					}
				} else {
					setState(6);
					return;
				}
				setState(7);
				break;
			case 6:
				setState(13);
				return;
			case 7:
				if (recordsBeaten > 0) {
					setState(8);
					return;
				}
				// falls through to the checks shared with state 8
			case 8:
				if (unlockedLevel != -1) {
					setState(9);
					break;
				} else if (finalePending) {
					setState(11);
					return;
				} else {
					setState(13);
					break;
				}
			case 9:
				setState(13);
				break;
			case 12:
				setState(0);
				break;
			case 10:
				// Mode 10 walks through the players one at a time. Once playerIndex reaches
				// playersInGame the walk ends in mode 13 with pendingMenu set to 13.
				flushChunk(playerIndex);
				playerIndex++;
				if (playerIndex == playersInGame) {
					pendingMenu = 13;
					setState(13);
					return;
				}
				hintMask = -1;
				collectibleMask = -1;
				focusCameraOn(riders[playerIndex]);
				setState(3);
				break;
			case 13:
				break;
		}
	}

	/**
	 * Bubble-sorts the player indices in descending order of their combined time and score row
	 * values. rankOrder has a fixed size of 8, so playersInGame must not exceed 8. The same array is
	 * reused and returned on every call, so callers must not keep it across calls.
	 */
	private static int[] computeRankOrder() {
		int k, l, swap;

		if (rankOrder == null) {
			rankOrder = new int[8];
		}
		int[] order = rankOrder;
		for (k = 0; k < playersInGame; ++k) {
			order[k] = k;
		}
		for (k = playersInGame - 1; k > 0; --k) {
			for (l = 0; l < k; ++l) {
				if (rankPoints(findRankPosition(order[l], true),
						levelStats[order[l] * 6 + 5]) + rankPoints(findRankPosition(order[l], false),
				levelStats[order[l] * 6 + 5]) < rankPoints(findRankPosition(order[l + 1], true),
						levelStats[order[l + 1] * 6 + 5]) + rankPoints(findRankPosition(order[l + 1], false),
						levelStats[order[l + 1] * 6 + 5])) {
					swap = order[l];
					order[l] = order[l + 1];
					order[l + 1] = swap;
				}
			}
		}
		return order;
	}

	/**
	 * Returns the slot of entry in the time order (byTime true) or the score order (byTime false),
	 * or -1 when it is not within the first playersInGame slots.
	 */
	private static int findRankPosition(int entry, boolean byTime) {
		int i;
		int rankIdx;

		for (i = 0; i < playersInGame; ++i) {
			rankIdx = timeRanking[i];
			if (!byTime) {
				rankIdx = scoreRanking[i];
			}
			if (entry == rankIdx) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * timeRanking is ordered by time ascending and scoreRanking by score descending. In both orders, a
	 * player whose time column is 0 sinks to the end. All 8 slots are reset first, so slots past
	 * playersInGame keep identity order.
	 */
	private static void sortRanks() {
		int i, j, swap;

		for (i = 0; i < 8; ++i) {
			timeRanking[i] = i;
			scoreRanking[i] = i;
		}
		for (i = playersInGame - 1; i > 0; --i) {
			for (j = 0; j < i; ++j) {
				if ((levelStats[timeRanking[j] * 6 + 5] > levelStats[timeRanking[j + 1] * 6 + 5] && levelStats[timeRanking[j + 1] * 6 + 5] > 0)
						|| levelStats[timeRanking[j] * 6 + 5] == 0) {
					swap = timeRanking[j];
					timeRanking[j] = timeRanking[j + 1];
					timeRanking[j + 1] = swap;
				}
				if ((combos[scoreRanking[j]].score < combos[scoreRanking[j + 1]].score && levelStats[scoreRanking[j + 1] * 6 + 5] > 0)
						|| levelStats[scoreRanking[j] * 6 + 5] == 0) {
					swap = scoreRanking[j];
					scoreRanking[j] = scoreRanking[j + 1];
					scoreRanking[j + 1] = swap;
				}
			}
		}
	}

	/**
	 * setupSprite works on currentActorIndex, so the index is swapped in and then restored. Callers
	 * keep their own current sprite.
	 */
	private static void initSprite(int actor) {
		int savedActor = currentActorIndex;

		currentActorIndex = actor;
		setupSprite(228, 0, 3);
		sprites[currentActorIndex].prevFrame = -1;
		sprites[currentActorIndex].prevShifted = false;
		sprites[currentActorIndex].shifted = false;
		currentActorIndex = savedActor;
	}

	/**
	 * The frame tables store a count at baseFrame, and the frames follow it at baseFrame + 1.
	 */
	private static void setupSprite(int baseFrame, int totalTicks, int animType) {
		sprites[currentActorIndex].animType = animType;
		sprites[currentActorIndex].totalTicks = totalTicks;
		sprites[currentActorIndex].frameCount = frameLists[baseFrame];
		sprites[currentActorIndex].baseFrame = baseFrame + 1;

		// Types 0, 5 and 6 keep their running frame and tick. Every other type restarts from 0.
		if ((sprites[currentActorIndex].animType != 0) && (sprites[currentActorIndex].animType != 5) && (sprites[currentActorIndex].animType != 6)) {
			sprites[currentActorIndex].frame =
					sprites[currentActorIndex].tick =
					0;
			sprites[currentActorIndex].startFacing = !riders[currentActorIndex].facingRight;
		}
		if ((sprites[currentActorIndex].animType == 1) || (sprites[currentActorIndex].animType == 2) || (sprites[currentActorIndex].animType == 9)) {
			if ((sprites[currentActorIndex].animType != 9) && (sprites[currentActorIndex].animType != 10)) {
				sprites[currentActorIndex].blend = 0;
			}
			// The blend start point is captured only when the shift state has not changed yet.
			if (sprites[currentActorIndex].shifted == riders[currentActorIndex].hanging) {
				sprites[currentActorIndex].prevX = riders[currentActorIndex].x + (sprites[currentActorIndex].shifted ? riders[currentActorIndex].offsetX : 0);
				sprites[currentActorIndex].prevY = riders[currentActorIndex].y + (sprites[currentActorIndex].shifted ? riders[currentActorIndex].offsetY : 0);
			}
		}
		if ((sprites[currentActorIndex].animType == 2) || (sprites[currentActorIndex].animType == 10)) {
			sprites[currentActorIndex].frame = (sprites[currentActorIndex].frameCount << 10) - 1;
		}
		// column 8 of the 14-int action row holds the action's flag bits
		sprites[currentActorIndex].shifted = (actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 0)) != 0;
		if ((actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 13)) != 0) {
			sprites[currentActorIndex].prevFrame = -1;
		}
		if ((actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 14)) != 0) {
			if (sprites[currentActorIndex].shifted != sprites[currentActorIndex].prevShifted) {
				sprites[currentActorIndex].prevFrame = -1;
			}
		}
	}

	/**
	 * tick and frame use 10 fractional bits. For example, with speed 13 and tick 102400, 102400 *
	 * 13 / 1000 = 1331, which gives frame 1331 >> 10 = 1 and blend (1331 >> 2) & 0xff = 76.
	 */
	private static void updateSprite(int timeDelta) {
		int oldFrame;

		oldFrame = sprites[currentActorIndex].frame;
		if ((sprites[currentActorIndex].animType == 0) || (sprites[currentActorIndex].animType == 1) || (sprites[currentActorIndex].animType == 9) || (sprites[currentActorIndex].animType == 2) || (sprites[currentActorIndex].animType == 10)) {
			;
		} else if (sprites[currentActorIndex].animType == 6) {
			sprites[currentActorIndex].tick -= timeDelta;
		} else if (sprites[currentActorIndex].animType == 8 && riders != null) {
			// Type 8 advances with velocity. At velocity 0 the factor is 1700 / 3400, which is
			// half speed.
			sprites[currentActorIndex].tick += timeDelta * (abs(riders[currentActorIndex].groundSpeed * 500 >> 10) + 1700) / 3400;
		} else {
			sprites[currentActorIndex].tick += timeDelta;
		}
		if ((sprites[currentActorIndex].animType == 4) || (sprites[currentActorIndex].animType == 7)) {
			sprites[currentActorIndex].frame = (sprites[currentActorIndex].tick * sprites[currentActorIndex].frameCount / sprites[currentActorIndex].totalTicks) >>
					10;
			if (sprites[currentActorIndex].animType == 7) {
				sprites[currentActorIndex].frame = sprites[currentActorIndex].frameCount - sprites[currentActorIndex].frame - 1;
			}
			sprites[currentActorIndex].blend = (sprites[currentActorIndex].tick * sprites[currentActorIndex].frameCount / sprites[currentActorIndex].totalTicks >> 2) & 0xff;
		} else if ((sprites[currentActorIndex].animType == 3) || (sprites[currentActorIndex].animType == 5) ||
				(sprites[currentActorIndex].animType == 6) ||
				(sprites[currentActorIndex].animType == 8)) {
			// frames per 1000 ticks, depending on the frame set and action flags
			int speed = 13;
			if (sprites[currentActorIndex].baseFrame == 229) {
				speed = 4;
			} else if ((actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 9)) != 0) {
				speed = 15;
			} else if ((actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 10)) != 0) {
				speed = 10;
			}
			sprites[currentActorIndex].frame = (sprites[currentActorIndex].tick * speed / 1000) >>
					10;
			sprites[currentActorIndex].blend = ((sprites[currentActorIndex].tick * speed / 1000) >> 2) & 0xff;
			if (sprites[currentActorIndex].animType == 6) {
				sprites[currentActorIndex].blend = 255 - sprites[currentActorIndex].blend;
			}
		} else if ((sprites[currentActorIndex].animType == 1) || (sprites[currentActorIndex].animType == 2) || (sprites[currentActorIndex].animType == 9) || (sprites[currentActorIndex].animType == 0) || (sprites[currentActorIndex].animType == 10)) {
			// Blend-only types finish their crossfade once blend passes 255. A prevFrame of -1
			// means there is no previous frame to mix.
			sprites[currentActorIndex].blend += timeDelta >> 10;
			if (sprites[currentActorIndex].blend > 255) {
				sprites[currentActorIndex].prevFrame = -1;
			}
		}
		// Type 4 plays once and holds on its last frame. Types 3 and 8 loop, and types 5 and 6
		// loop in both directions. The frameCount > 0 guards avoid a modulo by zero.
		if ((sprites[currentActorIndex].animType == 4) &&
				(sprites[currentActorIndex].frame >= sprites[currentActorIndex].frameCount)) {
			sprites[currentActorIndex].frame = sprites[currentActorIndex].frameCount - 1;
			sprites[currentActorIndex].prevFrame = sprites[currentActorIndex].frame;
		} else if ((sprites[currentActorIndex].animType == 3) || (sprites[currentActorIndex].animType == 8)) {
			if (sprites[currentActorIndex].frameCount > 0) {
				sprites[currentActorIndex].frame %= sprites[currentActorIndex].frameCount;
			}
		} else if ((sprites[currentActorIndex].animType == 5) || (sprites[currentActorIndex].animType == 6)) {
			while (sprites[currentActorIndex].frame < 0) {
				sprites[currentActorIndex].frame += sprites[currentActorIndex].frameCount;
			}
			if (sprites[currentActorIndex].frameCount > 0) {
				sprites[currentActorIndex].frame %= sprites[currentActorIndex].frameCount;
			}
		} else if ((sprites[currentActorIndex].animType == 7) && (sprites[currentActorIndex].frame < 0)) {
			sprites[currentActorIndex].frame = 0;
			sprites[currentActorIndex].prevFrame = 0;
		}

		// When the frame changes, the old frame and its set become the fade source, and the
		// current position becomes the blend start.
		if (sprites[currentActorIndex].frame != oldFrame) {
			sprites[currentActorIndex].prevFrame = oldFrame;
			sprites[currentActorIndex].prevBaseFrame = sprites[currentActorIndex].baseFrame;
			sprites[currentActorIndex].prevFrameCount = sprites[currentActorIndex].frameCount;
			if ((sprites[currentActorIndex].animType == 4) || (sprites[currentActorIndex].animType == 7) || (sprites[currentActorIndex].animType == 3) || (sprites[currentActorIndex].animType == 8)) {
				sprites[currentActorIndex].prevX = riders[currentActorIndex].x + (sprites[currentActorIndex].shifted ? riders[currentActorIndex].offsetX : 0);
				sprites[currentActorIndex].prevY = riders[currentActorIndex].y + (sprites[currentActorIndex].shifted ? riders[currentActorIndex].offsetY : 0);
			}
			sprites[currentActorIndex].prevShifted = sprites[currentActorIndex].shifted;
			sprites[currentActorIndex].shifted = riders[currentActorIndex].hanging;
		}

		// When the facing flips, some frame sets map the fade source to their mirrored set. Every
		// set except 310 then drops the crossfade and re-arms startFacing.
		if (riders[currentActorIndex].facingRight == sprites[currentActorIndex].startFacing) {
			if (sprites[currentActorIndex].prevBaseFrame == 459) {
				sprites[currentActorIndex].prevBaseFrame = 470;
			} else if (sprites[currentActorIndex].prevBaseFrame == 472) {
				sprites[currentActorIndex].prevBaseFrame = 482;
			} else if (sprites[currentActorIndex].prevBaseFrame == 287) {
				sprites[currentActorIndex].prevBaseFrame = 296;
			} else if (sprites[currentActorIndex].prevBaseFrame == 539) {
				sprites[currentActorIndex].prevBaseFrame = 550;
			} else if (sprites[currentActorIndex].prevBaseFrame == 144) {
				sprites[currentActorIndex].prevBaseFrame = 158;
			} else if (sprites[currentActorIndex].prevBaseFrame == 331) {
				sprites[currentActorIndex].prevBaseFrame = 331;
			} else if (sprites[currentActorIndex].prevBaseFrame == 103) {
				sprites[currentActorIndex].prevBaseFrame = 482;
			}
			if (sprites[currentActorIndex].prevBaseFrame != 310) {
				sprites[currentActorIndex].prevFrame = 0;
				sprites[currentActorIndex].prevFrameCount = 1;
				sprites[currentActorIndex].startFacing = !riders[currentActorIndex].facingRight;
			}
		}

		// Type 6 counts down, so tick is clamped at 0.
		if (sprites[currentActorIndex].tick < 0) {
			sprites[currentActorIndex].tick = 0;
		}
	}

	private static void drawActor() {
		int x;
		int y;
		int offsetX;
		int offsetY;
		int baseOffsetX;
		int baseOffsetY;
		boolean flip;
		boolean alpha;
		short frame1;
		short frame2;

		x = riders[currentActorIndex].x;
		y = riders[currentActorIndex].y;
		if (riders[currentActorIndex].hanging) {
			x += riders[currentActorIndex].offsetX;
			y += riders[currentActorIndex].offsetY;
		}

		flip = riders[currentActorIndex].facingRight;
		if (!((actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 12)) == 0)) {
			if (riders[currentActorIndex].facingRight != sprites[currentActorIndex].startFacing) {
				flip = !flip;
			}
		}
		// With no previous frame, or with action flag bit 5 set, the sprite draws at full weight
		// 65535. Otherwise the weight is blend scaled to 16 bits.
		alpha = ((sprites[currentActorIndex].prevFrame != -1) && ((actionTable[currentAction[currentActorIndex] * 14 + 14 - 6] & (1 << 5)) == 0));
		frame1 = frameLists[sprites[currentActorIndex].prevFrame % sprites[currentActorIndex].prevFrameCount +
				sprites[currentActorIndex].prevBaseFrame];
		frame2 = frameLists[sprites[currentActorIndex].frame % sprites[currentActorIndex].frameCount +
				sprites[currentActorIndex].baseFrame];
		// blend the position between the previous and the current offset
		if (alpha && sprites[currentActorIndex].shifted != sprites[currentActorIndex].prevShifted) {
			x = ((x * sprites[currentActorIndex].blend + sprites[currentActorIndex].prevX * (256 - sprites[currentActorIndex].blend)) >>
					8);
			y = ((y * sprites[currentActorIndex].blend + sprites[currentActorIndex].prevY * (256 - sprites[currentActorIndex].blend)) >>
					8);
		}
		// The subtraction binds before the shifts, so (world - camera) << 5 >> 10 divides by 32.
		// For example, a difference of 3200 gives 100 pixels.
		drawVectorSprite(0, frame1, frame2, alpha ? sprites[currentActorIndex].blend << 8 : 65535,
				x - cameraX << 5 >> 10,
				y - cameraY << 5 >> 10,
				1024,
				flip ? 0 : 4);
		// spriteScreenX and spriteScreenY keep the on-screen centre of the sprite's box for later drawing.
		offsetX = riders[currentActorIndex].offsetX >> 1;
		offsetY = riders[currentActorIndex].offsetY >> 1;
		baseOffsetX = riders[currentActorIndex].x + offsetX;
		baseOffsetY = riders[currentActorIndex].y + offsetY;
		spriteScreenX = baseOffsetX - cameraX << 5 >> 10;
		spriteScreenY = baseOffsetY - cameraY << 5 >> 10;
	}

    private static void layoutMovePage() {
        // Start the bounding box from a large sentinel so the first rectangle always replaces it;
        // with zero rectangles the box keeps the sentinel and zero values.
        minY = 715517;
        minX = 715517;
        maxY = 0;
        maxX = 0;
        // bounding box of all rectangles that belong to the current page
        for (int i = 1; i <= infoPageTable[infoPage * 3 + 1]; i++) {
            short rect = frameLists[infoPageTable[infoPage * 3] + i];
            // rectTable stores four shorts per rectangle: left, top, right, bottom.
            if (rectTable[rect << 2] < minX) minX = rectTable[rect << 2];
            if (rectTable[(rect << 2) + 1] < minY) minY = rectTable[(rect << 2) + 1];
            if (rectTable[(rect << 2) + 2] > maxX) maxX = rectTable[(rect << 2) + 2];
            if (rectTable[(rect << 2) + 3] > maxY) maxY = rectTable[(rect << 2) + 3];
        }
        int top = headerHeight() + getRowHeight();
        // The title shows the page as n/20, one-based.
        String title = "\u001b24:\u0015" + (infoPage + 1) + "/" + 20 + "\n";
        setupTextArea(0, title + strings[infoPageTable[infoPage * 3 + 2]], 0, top, screenWidth, screenHeight - top - getFontHeight(1024), 4, 4, 8, true);
        setRowArrows(true, true);
    }

    private static void drawMovePage() {
        graphics.setColor(12102307);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = drawHeader(strings[91]);
        y = y + drawRow(y, strings[37 + infoPage], false, false, true);
        setClip(0, y, screenWidth, screenHeight - y);
        drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
        setClip(0, 0, screenWidth, screenHeight);
        drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
        drawSoftKeys(-1, 6);
    }

    private static void updateIntroSound() {
        // Sounds stop at 13 seconds, matching the moment the intro forces a key press; the
        // one-shot sound at 7 seconds is guarded by introSoundPlayed so it fires once.
        if (currentTime - introStartTime >= 13000 && introSoundPlayed) stopAllSounds();
        if (introStartTime != -1 && currentTime - introStartTime > 7000 && !introSoundPlayed) {
            stopAllSounds();
            playSound(5, 128, 1);
            introSoundPlayed = true;
        }
    }

    private static void drawIntroAnimation() {
        // introStartTime of -1 marks the intro as not started; the first draw records the start tick so
        // all timings below are relative.
        if (introStartTime < 0) introStartTime = currentTime;
        int anim = currentTime - introStartTime;
        int color = 16728334;
        // After 13 seconds the intro ends itself by feeding a synthetic key press; the key value
        // comes from the data table minus 10.
        if (anim >= 13000) instance.keyPressed(gameData[0x29] - 10);
        // Fade from white back to the base colour over 512 ms; the weight (anim - 7000) / 2 runs
        // 0..255.
        if (anim >= 7000 && anim < 7512) color = blendColor(0xffffff, color, (anim - 7000) / 2);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int headY = screenHeight;
        // The head rises with an ease-out: 115 * (250000 - d*d) / 250000 with d = anim - 250, so
        // offset is 115 at 250 ms, about 86 at 500 ms (d = 250, 115*187500/250000) and 0 at 750
        // ms.
        if (anim < 250) headY += 115; else if (anim < 750) headY += 115 * (250000 - (anim - 250) * (anim - 250)) / 250000;
        drawSpriteFrame(0x8c, screenWidth, headY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        if (anim >= 1000) if (anim < 2500) {
            int guyX = screenWidth >> 1;
            if (anim >= 2000) {
                int t = anim - 2000;
                // Exit curve t/3 * (1000 - 5*t) / 250000 over 0..500 ms: at t = 500 the factor
                // is 166*(-1500)/250000, about -1, so the figure travels one half-width plus 53 to
                // the left, first dipping right while 5*t < 1000.
                guyX += ((screenWidth >> 1) + 53) * t / 3 * (t * -5 + 1000) / 250000;
            }
            drawSpriteFrame(0x8a, guyX, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (anim >= 3500 && anim < 5000) {
            int guyX = screenWidth >> 1;
            if (anim >= 4500) {
                int t = anim - 4500;
                guyX += ((screenWidth >> 1) + 53) * t / 3 * (t * -5 + 1000) / 250000;
            }
            drawSpriteFrame(0x89, guyX, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (anim >= 2500 && anim < 12512) {
            int sx = 0;
            int sy = 0;
            int fx = 0;
            int fy = 0;
            int hx = 0;
            int hy = 0;
            int dropY = 0;
            int appearL = 1;
            int appearF = 1;
            int appearH = 1;
            if (anim <= 7000) {
                // the pieces shake and flicker less as the time runs out
                int chaos = (7000 - anim) / 300;
                // chaos = (7000 - anim) / 300 widens each jitter range by (chaos + 1); at anim
                // 2500 chaos is 15, giving 16 times the base span, and it reaches 0 from 6701 on.
                // Subtracting half the span centres the offset on zero as long as hashInt returns
                // a non-negative value.
                sx = hashInt((currentTime >> 6) + 0x35) % ((screenWidth >> 3) * (chaos + 1)) - ((screenWidth >> 3) * (chaos + 1)) / 2;
                sy = hashInt((currentTime >> 6) + 0x79) % ((screenHeight >> 4) * (chaos + 1)) - ((screenHeight >> 4) * (chaos + 1)) / 2;
                fx = hashInt((currentTime >> 6) + 0x2b) % ((screenWidth >> 2) * (chaos + 1)) - ((screenWidth >> 2) * (chaos + 1)) / 2;
                fy = hashInt((currentTime >> 6) + 0xc2) % ((screenHeight >> 4) * (chaos + 1)) - ((screenHeight >> 4) * (chaos + 1)) / 2;
                hx = hashInt((currentTime >> 6) + 75) % ((screenWidth >> 2) * (chaos + 1)) - ((screenWidth >> 2) * (chaos + 1)) / 2;
                hy = hashInt((currentTime >> 6) + 23) % ((screenHeight >> 4) * (chaos + 1)) - ((screenHeight >> 4) * (chaos + 1)) / 2;
                // Each piece is shown only when the hash modulo (chaos + 5) is zero, so early on
                // about one tick in twenty shows a piece and near 7000 about one in five.
                appearL = hashInt((currentTime >> 7) + 0x49) / 2 % (chaos + 5) == 0 ? 1 : 0;
                appearF = hashInt((currentTime >> 7) + 0x21) / 2 % (chaos + 5) == 0 ? 1 : 0;
                appearH = hashInt((currentTime >> 7) + 0x17) / 2 % (chaos + 5) == 0 ? 1 : 0;
            }
            if (anim >= 12000) {
                int t = anim - 12000;
                // Pieces fly apart quadratically after 12000: over = t*t/512, so at 12512 over
                // is 512 and each offset reaches a full screen width or height, after which the
                // block stops drawing.
                int over = t * t / 512;
                sx -= over * screenWidth / 512;
                fx += over * screenWidth / 512;
                hy -= over * screenHeight / 512;
                dropY += over * screenHeight / 512;
            }
            int centerY = screenHeight >> 1;
            int lPieceX = (screenWidth >> 1) - 41 - 20;
            if (appearL != 0) drawSpriteFrame(0x8f, sx + lPieceX, centerY + sy - 23 + 4, Graphics.BOTTOM | Graphics.HCENTER, 0);
            int fPieceX = (screenWidth >> 1) - 64 + 32;
            if (appearF != 0) drawSpriteFrame(0x8d, fx + fPieceX, centerY + fy, Graphics.VCENTER | Graphics.HCENTER, 0);
            int hPieceX = (screenWidth >> 1) - 16 + 43;
            if (appearH != 0) drawSpriteFrame(0x8e, hx + hPieceX, centerY + hy + 23 - 7, Graphics.TOP | Graphics.HCENTER, 0);
            if (anim >= 7000) drawSpriteFrame(0x91, (screenWidth >> 1) + sx - 37 - 24, (screenHeight >> 1) + 21 + 21 + 46, Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (anim >= 7000) drawSpriteFrame(0x90, (screenWidth >> 1) + 33 + 16, (screenHeight >> 1) + dropY + 21, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    private static void onMenuOpened(int menu) {
        slideStart = 0;
        if (menu == 0) {
            gameData[0x224] = 0;
            gameData[0x268] = 0;
        }
        if (menu == 2) {
            gameData[0x224] = 2;
            gameData[0x268] = 2;
        }
        if (menu == 0) endingReplay = false;
        if (menuMusicPending && (inGame || !gameStarted)) playSound(6, 0, 0);
        if (menu == 12) {
            currentActorIndex = 0;
            playerIndex = 0;
            elapsedTime = 0;
            drawingGoalFigure = false;
            partyMode = false;
        }
        if (menu == 0 && reopenLevelSelect) {
            reopenLevelSelect = false;
            if (partyMode) pushMenu(7); else {
                pushMenu(6);
                textNeedsLayout = true;
                if (firstClear) {
                    // Entries form a grid of three columns; idx is the flat index and levelData
                    // keeps 28 ints per entry, with slot 2 the number of sub-levels and slot 3 a
                    // packed 4-bit string selector per sub-level.
                    int idx = levelRow * 3 + columnIndex;
                    int subLevelCount = levelData[idx * 28 + 2];
                    if (selectedSubLevel < subLevelCount - 1 && !isFlagSet(idx, selectedSubLevel + 1)) {
                        selectedSubLevel++;
                        revealEndTime = currentTime + 2000;
                        firstClear = false;
                        // Select the 4-bit field for this sub-level: selectedSubLevel 2 shifts by 8 bits.
                        goalTypeName = strings[0x7a + (levelData[selectedLevel * 28 + 3] >> (selectedSubLevel << 2) & 15)];
                        setRowArrows(selectedSubLevel > 0, selectedSubLevel < levelData[selectedLevel * 28 + 2] - 1);
                    }
                    if (isComplete(idx)) {
                        // skip ahead to the first entry that is not complete yet
                        while (isComplete(idx) && idx < 11) idx++;
                        levelRow = idx / 3;
                        columnIndex = idx % 3;
                        selectedSubLevel = 0;
                        // previousEntry keeps the previous entry so the view can slide from it to the
                        // new one.
                        previousEntry = selectedLevel;
                        selectedLevel = idx;
                        headerText = "" + (selectedLevel + 1) + ". " + strings[0x62 + selectedLevel];
                        goalTypeName = strings[0x7a + (levelData[selectedLevel * 28 + 3] >> (selectedSubLevel << 2) & 15)];
                        setMapView(0, false, true);
                        startSlide(1);
                        difficultyChosen = true;
                        menuMusicPending = false;
                        // Return early so dragging is cleared here rather than by the generic
                        // reset below.
                        return;
                    }
                }
                difficultyChosen = true;
            }
        }
        if (menu == 0 || menu == 6 || menu == 7) menuMusicPending = false;
    }

    private static void resetProgress(boolean fullReset) {
        if (fullReset) {
            difficulty = 0;
            difficultyChosen = false;
        }
        mapView = 0;
        levelRow = 0;
        columnIndex = 0;
        previousEntry = 0;
        selectedLevel = 0;
        selectedSubLevel = 0;
        // The header is one-based: entry 0 reads "1. " followed by its name.
        headerText = "" + (selectedLevel + 1) + ". " + strings[0x62 + selectedLevel];
        goalTypeName = "";
        textNeedsLayout = true;
        mapSlideStart = 0;
        marqueeStart = 0;
        setRowArrows(false, true);
        partyConfirmed = false;
    }

    private static int skippedSubLevels() {
        if (playerCount > 1) {
            // The first entry skips two leading sub-levels and four-sub-level entries past index 7
            // skip one, but only when more than one entry exists.
            if (selectedLevel == 0 || selectedLevel > 7 && levelData[selectedLevel * 28 + 2] == 4) return playerCount > 1 ? selectedLevel == 0 ? 2 : 1 : 0;
        }
        return 0;
    }

    private static void drawEntryList(int entryIndex, int activeIndex, int y, int centerX) {
        int skip = skippedSubLevels();
        int numEntries = levelData[entryIndex * 28 + 2] - skip;
        int totalWidth = numEntries * 30;
        int entryW = 30;
        int posY = y;
        for (int i = 0; i < numEntries; i++) {
            boolean lit = isFlagSet(entryIndex, i + skip);
            // The entry just passed stays unlit until the caret reveal time runs out, so its
            // light-up can be shown afterwards.
            if (i + skip == activeIndex - 1 && revealEndTime - currentTime > 0 && blinkOn) lit = false;
            int spriteId = getSubLevelIcon(entryIndex, i + skip, lit);
            // the active entry bobs up and down
            if (i + skip == activeIndex) posY -= (sineTable[currentTime / 3 << 1 & 511] << 5 >> 10) / 7; else posY = y;
            // Entries are 30 pixels wide and centred on centerX: with 4 entries the first centre
            // is centerX - 45.
            int posX = centerX - totalWidth / 2 + entryW * i + entryW / 2;
            drawSpriteFrame(spriteId, posX, posY, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    private static void drawHighlightBox(int x, int y, int w, int h, boolean border, int borderColor, int fillColor) {
        graphics.setColor(borderColor);
        graphics.fillRect(0 - 1, y - 1, w + 2, h + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, w, h);
    }

    private static void drawDifficultyChoice() {
        setRowArrows(true, true);
        int y = drawHeader(strings[0x88]);
        y += drawRow(y, difficulty == 0 ? strings[0x84] : strings[0x85], false, true, true);
        y += 35 + 10;
        int sprA, sprB;
        sprA = 147;
        sprB = 146;
        int selectedHeight = 0;
        int spriteX = (screenWidth >> 1) - 44;
        // Keep both option sprites at least 37 and 33 pixels inside the screen edges on narrow
        // displays.
        if (spriteX < 37) spriteX = 37;
        if (difficulty == 0) {
            sprA = 145;
            selectedHeight = 51;
        }
        drawSpriteFrame(sprA, spriteX, y, Graphics.VCENTER | Graphics.HCENTER, 0);
        spriteX = (screenWidth >> 1) + 39;
        if (spriteX > screenWidth - 33) spriteX = screenWidth - 33;
        if (difficulty == 1) {
            sprB = 144;
            selectedHeight = 54;
        }
        drawSpriteFrame(sprB, spriteX, y, Graphics.VCENTER | Graphics.HCENTER, 0);
        // Advance by one and a quarter times the height of the selected option sprite: 51 gives
        // 63, 54 gives 67.
        y += selectedHeight * 5 / 4;
        if (textNeedsLayout) {
            int h = screenHeight - (y + (getFontHeight(1024) + 4));
            String s = difficulty == 0 ? strings[0x86] : strings[0x87];
            setupTextArea(1024, s, 0, y, screenWidth, h, 1, 1, 8, true);
            // Text area is built once per selection change; textNeedsLayout is set again when it must
            // be rebuilt.
            textNeedsLayout = false;
            drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
        } else {
            graphics.setColor(0xffffff);
            fontColor = 0;
            drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
            drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
        }
    }

    private static void drawCustomMenu(int menu) {
        idle = false;
        int leftKey = 5, rightKey = 6;
        if (menu == 6 && !difficultyChosen) {
            drawDifficultyChoice();
            drawSoftKeys(5, 6);
            return;
        }
        if (menu == 12) {
            drawMovePage();
            return;
        }
        if (menu >= 13 && menu <= 15) drawListScreen(menu);
        if (menu == 7 && !partyConfirmed) {
            drawHeader(strings[0x1a]);
            graphics.setColor(9510656);
            boolean canScrollUp = false, canScrollDown = false;
            int itemH = partyRowHeight;
            int threeLineHeight = getFontHeight(0) * 3;
            int h = screenHeight - itemH - (getFontHeight(1024) + 4 + 2 + threeLineHeight);
            // Number of list rows that fit between the header lines and the soft-key bar.
            int numItems = h / itemH;
            for (int i = 0; i < 10; i++) {
                int listX = (screenWidth >> 1) - partyListWidth / 2;
                int y = 2 + itemH * i + getFontHeight(0);
                // Once the selection passes the visible rows, rows after the two fixed ones shift
                // up so the selected row stays on screen.
                if (playerCount > numItems && i > 1 && partyCursor - 2 >= numItems) y -= itemH * (partyCursor - 1 - numItems);
                if (playerCount > numItems && partyCursor <= playerCount) canScrollDown = true;
                if (partyCursor > numItems + 1) canScrollUp = true;
                boolean drawItem = true;
                if (y + partyRowPadding / 4 < 2 + threeLineHeight) drawItem = false;
                if (y > screenHeight - (getFontHeight(1024) + 4) - itemH) drawItem = false;
                if (partyCursor == 1) leftKey = -1; else if (partyCursor > 0) leftKey = 7;
                if (i == partyCursor && confirmRow == -1) {
                    if (i > 0) drawHighlightBox(0, y, screenWidth, itemH - partyRowPadding / 2, false, 0xffffff, 7430492); else drawHighlightBox(0, y, screenWidth, itemH - partyRowPadding / 2, false, 0xffffff, 2758677);
                }
                if (i - 1 > playerCount) graphics.setColor(7430492); else {
                    graphics.setColor(0xffffff);
                    fontColor = 0;
                }
                // Row 0 is a title and row 1 shows the count; from row 2 the rows map to
                // entryNames and playerSkins at i - 2.
                if (i == 0) drawOutlinedText(1024, strings[0x1f], screenWidth >> 1, y + partyRowPadding / 4, Graphics.TOP | Graphics.HCENTER); else if (i == 1) {
                    setRowArrows(playerCount > 2, playerCount < 8);
                    drawRowArrows(y + itemH / 2 - partyRowPadding / 4, screenWidth >> 1, screenWidth >> 1);
                    drawOutlinedText(1024, replaceParam(strings[0x99], "" + playerCount, 1), screenWidth >> 1, y + partyRowPadding / 4, Graphics.TOP | Graphics.HCENTER);
                } else if (drawItem) {
                    if (drawItem) {
                        if (i - 1 > playerCount) drawOutlinedText(0, entryNames[i - 2], listX, y + partyRowPadding / 4, Graphics.TOP | Graphics.LEFT); else drawOutlinedText(1024, entryNames[i - 2], listX, y + partyRowPadding / 4, Graphics.TOP | Graphics.LEFT);
                    }
                    int skin = playerSkins[i - 2];
                    int iconX = listX + partyListWidth - partyValueWidth / 2;
                    int iconY = y + 2;
                    if (i - 2 < playerCount) drawSpriteFrame(getOutfitImage(skin), iconX, iconY, Graphics.TOP | Graphics.HCENTER, 0);
                    if (i - 2 < playerCount) {
                        // Each value runs from 0 to 9, so the arrows hide at either end.
                        setRowArrows(skin > 0, skin < 9);
                        drawRowArrows(y + itemH / 2 - partyRowPadding / 4, iconX, 24 + 15);
                    }
                }
            }
            if (confirmRow != -1) {
                leftKey = 29;
                rightKey = 32;
            }
            drawSoftKeys(leftKey, rightKey);
            drawScrollArrows(canScrollUp, canScrollDown);
        }
        if (menu == 6 || menu == 7 && partyConfirmed) {
            String title = strings[0];
            leftKey = 5;
            int h = 0;
            if (mapView == 0) title = strings[0x60]; else if (mapView == 1) title = strings[0x60]; else if (mapView == 2) {
                title = strings[0x61];
                leftKey = 4 + 147;
                drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
            }
            // Slide progress in 1/65536 units: 256 ms reaches 65536, then it is clamped.
            int progress = (currentTime - mapSlideStart) << 8;
            if (mapView != 2) {
                if (mapView == 1) setMapView(1, true, false);
                int toX = levelIconPositions[selectedLevel << 1];
                int toY = levelIconPositions[(selectedLevel << 1) + 1];
                int fromX = levelIconPositions[previousEntry << 1];
                int fromY = levelIconPositions[(previousEntry << 1) + 1];
                if (progress > 65536) progress = 65536;
                if (progress < 0) progress = 0;
                // view position slides from the previous entry to the current one
                int viewX = toX * progress + fromX * (65536 - progress) >> 16;
                int viewY = toY * progress + fromY * (65536 - progress) >> 16;
                for (int i = 0; i < 12; i++) {
                    int posX = levelIconPositions[i << 1];
                    int posY = levelIconPositions[(i << 1) + 1];
                    int img = i + 150;
                    // Locked entries all use image 149 instead of their own 150 + i.
                    if (!isUnlocked(i)) img = 149;
                    int imageW = getImageWidth(img), imageH = getImageHeight(img);
                    if (i == selectedLevel) h = imageH;
                    int currentX = posX + ((screenWidth >> 1) - viewX);
                    // Frames are offset down by one frame width plus margin and 25 pixels so they
                    // sit below the header.
                    int frameY = posY - viewY + (imageW + imageW / 16 + 1) + 25;
                    int frameX = currentX - imageW / 2;
                    graphics.setColor(10066329);
                    graphics.fillRect(frameX - imageW / 16 - 1, frameY - imageH / 16 - 1, imageW + imageW / 8 + 3, imageH + imageH / 3 + 3);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(frameX - imageW / 16, frameY - imageH / 16, imageW + imageW / 8, imageH + imageH / 3);
                    graphics.setColor(10066329);
                    graphics.fillRect(frameX - 1, frameY - 1, imageW + 2, imageH + 2);
                    drawSpriteFrame(img, frameX, frameY, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
            int y = 0;
            y += drawHeader(title);
            if (mapView == 0) y += drawRow(y, headerText, false, true, true); else {
                y += drawRow(y, headerText, true, false, false);
            }
            if (mapView == 2) {
                graphics.setColor(0xffffff);
                y += drawRow(y, goalTypeName, false, true, true);
                if (!isUnlocked(selectedLevel)) replaceParam(strings[0x8a], "" + (levelData[selectedLevel * 28 + 8] - sumProgress()), 1);
                graphics.setColor(0xffffff);
                drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
                graphics.setColor(9510656);
                drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
            }
            if (mapView == 0) {
                // Each ms of getSlideTime is 1/256 of the screen width; the offset is clamped to
                // 0..screenWidth, so the list slides in from the side given by the scroll
                // direction.
                int offX = getSlideTime() * screenWidth >> 8;
                if (offX > screenWidth) offX = screenWidth;
                if (offX < 0) offX = 0;
                int shift = screenWidth - offX;
                y += 6;
                drawEntryList(selectedLevel, -1, y, getSlideDirection() < 0 ? (screenWidth >> 1) - shift : (screenWidth >> 1) + shift);
                y += 62;
                y += h;
            } else if (mapView == 2) {
                y += 6;
                drawEntryList(selectedLevel, selectedSubLevel, y, screenWidth >> 1);
                y += 62;
                y -= getFontHeight(0) + 2;
            }
            if (mapView == 0 && progress >= 65536 || mapView == 2) {
                graphics.setColor(0xffffff);
                String infoText;
                // A locked entry shows how much more progress is needed: slot 8 of its levelData
                // minus the summed progress.
                if (isUnlocked(selectedLevel)) infoText = strings[0x6e + selectedLevel]; else infoText = replaceParam(strings[0x8a], "" + (levelData[selectedLevel * 28 + 8] - sumProgress()), 1);
                if (mapView == 0 && textNeedsLayout && progress >= 65536) {
                    int areaHeight = screenHeight - (y + (getFontHeight(1024) + 4));
                    // When less than a line of space is left, the text area is moved up to keep at
                    // least one title line visible.
                    if (areaHeight < titleFont.getHeight()) {
                        y -= titleFont.getHeight() - areaHeight;
                        areaHeight = titleFont.getHeight();
                    }
                    setupTextArea(1024, infoText, 0, y, screenWidth, areaHeight, 0, 0, 8, true);
                    textNeedsLayout = false;
                } else {
                    if (textNeedsLayout) layoutLevelText(y);
                    if (mapView == 2) {
                        int subLevelCount = levelData[selectedLevel * 28 + 2];
                        // Entry 0 has no caption for its first two sub-levels because those are
                        // skipped in the list; four-sub-level entries use one caption more than
                        // three-sub-level ones.
                        if (selectedLevel == 0) {
                            if (selectedSubLevel < 2) infoText = ""; else {
                                if (selectedSubLevel == 2) infoText = strings[0x5d];
                                if (selectedSubLevel == 3) infoText = strings[0x5e];
                                if (selectedSubLevel == 4) infoText = strings[0x5f];
                            }
                        } else {
                            if (subLevelCount == 4) {
                                if (selectedSubLevel == 0) infoText = strings[0x5c];
                                if (selectedSubLevel == 1) infoText = strings[0x5d];
                                if (selectedSubLevel == 2) infoText = strings[0x5e];
                                if (selectedSubLevel == 3) infoText = strings[0x5f];
                            } else {
                                if (selectedSubLevel == 0) infoText = strings[0x5d];
                                if (selectedSubLevel == 1) infoText = strings[0x5e];
                                if (selectedSubLevel == 2) infoText = strings[0x5f];
                            }
                        }
                    }
                }
                if (mapView != 0) {
                    // text scrolls from right to left as a ticker
                    int textWidth = measureString(1024, infoText);
                    int textTop = boxY + y;
                    int ty = textTop + (screenHeight - (textTop + (getFontHeight(1024) + 4))) / 2;
                    // Keep the ticker above the soft-key bar.
                    if (ty > screenHeight - (getFontHeight(1024) + 4)) ty = screenHeight - (getFontHeight(1024) + 4);
                    graphics.setColor(4864053);
                    // Ticker position cycles every textWidth + screenWidth pixels, moving one pixel per 16
                    // ms, so text fully leaves left before reappearing at the right.
                    drawOutlinedText(0, infoText, screenWidth - (currentTime - marqueeStart >> 4) % (textWidth + screenWidth), ty, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.setColor(0xffffff);
                    setClip(0, boxY, screenWidth, boxHeight);
                    drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
                    setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(9510656);
                    drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
                }
            }
            drawSoftKeys(leftKey, rightKey);
        }
    }

    private static void updateCombo() {
        if (combos[playerIndex].pendingPoints > 0) {
            if (currentAction[currentActorIndex] != combos[playerIndex].pendingAction) {
                resolvePendingTrick();
            } else if (actionTable[currentAction[currentActorIndex] * 14 + 12] != 5 || riders[currentActorIndex].velocityY < 0) {
                // The slot at index trickCount is the trick still being built, so finished tricks
                // occupy slots 0 to trickCount-1.
                combos[playerIndex].trickPoints[combos[playerIndex].trickCount] += combos[playerIndex].pendingPoints;
                combos[playerIndex].score += combos[playerIndex].pendingPoints * combos[playerIndex].multiplier;
                // A lastTrickTime of -1 means no combo is running. The first banked points start the
                // two-second window.
                if (combos[playerIndex].lastTrickTime == -1) {
                    combos[playerIndex].lastTrickTime = elapsedTime;
                }
            }
        } else if (combos[playerIndex].trickTotal > 0) {
            // The gain doubles trickTotal (shift left 11, right 10), and the meter is fixed point
            // with 1024 per unit. Example: 300 points give a gain of 600.
            int gain = combos[playerIndex].trickTotal << 11 >> 10;
            // the meter has crossed into a new whole unit
            if (boostEnergy + gain >> 10 > boostEnergy >> 10) {
                addEffect(196611, screenWidth - 5 - 21 - 20, 36, 0);
                boostFlash = 400;
            }
            // The meter is capped at 5120, which is five whole units of 1024.
            if ((boostEnergy += gain) > 5120) {
                boostEnergy = 5120;
            }
            updateEnergyDisplay();
            combos[playerIndex].score += combos[playerIndex].trickTotal * combos[playerIndex].multiplier;
            combos[playerIndex].trickTotal = 0;
        }
        // a combo closes two seconds after it started once nothing is pending
        if (combos[playerIndex].lastTrickTime != -1 && elapsedTime - combos[playerIndex].lastTrickTime >= 2000 && combos[playerIndex].pendingPoints == 0) {
            resolvePendingTrick();
            // bonus is zeroed before it is added to the score, so this step adds nothing to the
            // score.
            combos[playerIndex].bonus = 0;
            for (int trick = 0; trick < combos[playerIndex].trickCount; trick++) {
                combos[playerIndex].trickPoints[trick] = 0;
            }
            combos[playerIndex].score += combos[playerIndex].bonus;
            combos[playerIndex].trickCount = 0;
            combos[playerIndex].pendingPoints = 0;
            // Putting lastTrickTime back to -1 stops the close from firing again until new points
            // arrive.
            combos[playerIndex].lastTrickTime = -1;
            combos[playerIndex].trickTotal = 0;
            updateScoreDisplay();
        }
    }

    private static void drawScore(int comboIndex) {
        drawText(new StringBuffer().append("").append(combos[comboIndex].score).toString(), screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
        for (int popup = 0; popup < 8; popup++) {
            int remaining;
            int popupY;
            // popups holds eight pairs of (expiry time, value). A popup is drawn while its expiry
            // is still ahead and it has not risen to y 25 or above. It starts about a quarter of
            // the screen down and climbs roughly 3/8 of the screen height over three seconds.
            if ((remaining = combos[comboIndex].popups[popup << 1] - elapsedTime) > 0 && (popupY = (screenHeight >> 2) - ((3000 - remaining) * screenHeight * 3 >> 13)) > 25) {
                drawText(new StringBuffer().append("").append(combos[comboIndex].popups[(popup << 1) + 1]).toString(), screenWidth >> 1, popupY, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (combos[comboIndex].lastTrickTime != -1 && (combos[comboIndex].trickCount > 0 || combos[comboIndex].pendingPoints > 0)) {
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
            if ((textY = (screenHeight >> 2) + 20 - ((elapsedTime - combos[comboIndex].lastTrickTime) * screenHeight >> 10)) < screenHeight >> 2) {
                textY = screenHeight >> 2;
            }
            drawText(new StringBuffer().append("").append(points).toString(), screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void initRiders() {
        // The lookup tables are loaded once, on the first call, and kept for later calls.
        if (speedDamping == null) {
            speedDamping = readBankInts(1, 10674, 48, null);
            tileShapeIndex = readBankInts(1, 10722, 256, null);
            shapeData = readBankInts(1, 10978, 968, null);
            surfaceSlopes = readBankInts(1, 11946, 72, null);
            surfaceMaterials = readBankInts(1, 12018, 72, null);
            materialFriction = readBankInts(1, 12090, 16, null);
            materialSpeedLimits = readBankInts(1, 12106, 32, null);
            tileFlags = readBankInts(1, 12138, 108, null);
        }
        // Ten riders share one flat contacts array. Rider r owns slots 3r, 3r+1 and 3r+2.
        if (riders == null) {
            riders = new Sprite[10];
            contacts = new Contact[30];
        }
        // each rider owns three contact probes
        for (int rider = 0; rider < 10; rider++) {
            if (riders[rider] == null) {
                riders[rider] = new Sprite();
                contacts[rider * 3] = new Contact();
                contacts[rider * 3 + 1] = new Contact();
                contacts[rider * 3 + 2] = new Contact();
            }
            // resetRider reads currentActorIndex, so it must be set before the call. After the loop it
            // is left at 9.
            currentActorIndex = rider;
            resetRider();
        }
        if (probe == null) {
            probe = new Contact();
        }
    }

    /**
     * Resets the rider at currentActorIndex. Only contact 0 is the tip, and all three contacts are
     * cleared.
     */
    private static void resetRider() {
        riders[currentActorIndex].contactIndex = 0;
        contacts[3 * currentActorIndex + 2].hit = false;
        contacts[3 * currentActorIndex + 2].isTip = false;
        contacts[3 * currentActorIndex + 2].surface = 0;
        contacts[3 * currentActorIndex + 1].hit = false;
        contacts[3 * currentActorIndex + 1].isTip = false;
        contacts[3 * currentActorIndex + 1].surface = 0;
        contacts[3 * currentActorIndex].hit = false;
        contacts[3 * currentActorIndex].isTip = true;
        contacts[3 * currentActorIndex].surface = 0;
        riders[currentActorIndex].timeAccum = 0;
        riders[currentActorIndex].phase = 0;
        riders[currentActorIndex].gravity = 8800;
        riders[currentActorIndex].attached = false;
        riders[currentActorIndex].offsetDx = 0;
        riders[currentActorIndex].offsetDy = 0;
        riders[currentActorIndex].offsetX = 0;
        // Positions are fixed point with 1024 per tile. The body offset starts 1.5 tiles above the
        // rider point.
        riders[currentActorIndex].offsetY = -1536;
        riders[currentActorIndex].x = startTileX << 10;
        // The rider spawns one tile below the top of the start tile.
        riders[currentActorIndex].y = (startTileY << 10) + 1024;
        riders[currentActorIndex].drawX = riders[currentActorIndex].x;
        riders[currentActorIndex].drawY = riders[currentActorIndex].y;
        riders[currentActorIndex].drawOffsetX = riders[currentActorIndex].offsetX;
        riders[currentActorIndex].drawOffsetY = riders[currentActorIndex].offsetY;
        riders[currentActorIndex].dx = 0;
        riders[currentActorIndex].dy = 0;
        riders[currentActorIndex].velocityX = 0;
        riders[currentActorIndex].velocityY = 0;
        riders[currentActorIndex].spin = 0;
        riders[currentActorIndex].groundSpeed = 0;
        riders[currentActorIndex].prevVelocityX = 0;
        riders[currentActorIndex].prevVelocityY = 0;
        // A start in the second half of the level (at or past mapWidth/2 tiles) faces left,
        // unless currentLevel is 2 and goalType is 3.
        if (riders[currentActorIndex].x >= mapWidth << 9 && (currentLevel != 2 || goalType != 3)) {
            riders[currentActorIndex].facingRight = false;
        } else {
            riders[currentActorIndex].facingRight = true;
        }
        riders[currentActorIndex].hanging = false;
        riders[currentActorIndex].pose = 0;
        riders[currentActorIndex].moveKind = 0;
        riders[currentActorIndex].anchorY = 0;
        riders[currentActorIndex].amount = 0;
        riders[currentActorIndex].value = 0;
        riders[currentActorIndex].variant = 0;
        riders[currentActorIndex].duration = 0;
        riders[currentActorIndex].elapsed = 0;
        riders[currentActorIndex].target = 0;
        riders[currentActorIndex].step = 0;
        riders[currentActorIndex].start = 0;
        riders[currentActorIndex].deltaX = 0;
        riders[currentActorIndex].deltaY = 0;
        riders[currentActorIndex].accelX = 0;
        riders[currentActorIndex].accelY = 0;
        riders[currentActorIndex].power = 65536;
        riders[currentActorIndex].fade = 65536;
        riders[currentActorIndex].lockFacing = false;
        riders[currentActorIndex].inputMask = 0;
        riders[currentActorIndex].trickId = 0;
        riders[currentActorIndex].rotationSpeed = 0;
        riders[currentActorIndex].rotation = 0;
    }

    /**
     * Advances the rider at currentActorIndex by one 30 ms frame and always returns 30. If stepping
     * ends up in a state that left the rider airborne, the temporary airborne flag is set.
     */
    private static int updateRider(int elapsed) {
        int airborne = 0;
        riders[currentActorIndex].inputMask |= inputBits;
        riders[currentActorIndex].prevVelocityX = riders[currentActorIndex].velocityX;
        riders[currentActorIndex].prevVelocityY = riders[currentActorIndex].velocityY;
        // Time is added in 30 ms steps, so once the accumulator passes 30 a full step runs. A full
        // step moves the rider and resets the per-step deltas. A partial step only interpolates
        // the drawn position.
        riders[currentActorIndex].timeAccum += 30;
        int step;
        int fullStep;
        if (riders[currentActorIndex].timeAccum >= 30) {
            step = 30;
            riders[currentActorIndex].timeAccum -= 30;
            fullStep = 1;
        } else {
            step = 0 + riders[currentActorIndex].timeAccum;
            fullStep = 0;
        }
        traceProbes(riders[currentActorIndex], step);
        int freeMove = 0;
        int prevX = riders[currentActorIndex].x;
        int prevY = riders[currentActorIndex].y;
        // No probe hit anything this step. A grounded rider is slid along the slope of the surface
        // under the feet contact (probe 0) or the board contact (probe 2).
        if (!contacts[3 * currentActorIndex].hit && !contacts[3 * currentActorIndex + 1].hit && !contacts[3 * currentActorIndex + 2].hit) {
            if (fullStep != 0 && !riders[currentActorIndex].attached && isOnSurface(riders[currentActorIndex])) {
                int slope = surfaceSlopes[riders[currentActorIndex].hanging ? contacts[3 * currentActorIndex].surface : contacts[3 * currentActorIndex + 2].surface];
                int contactX = riders[currentActorIndex].hanging ? contacts[3 * currentActorIndex].hitX + contacts[3 * currentActorIndex].offsetX - riders[currentActorIndex].offsetX - riders[currentActorIndex].offsetDx
                        : contacts[3 * currentActorIndex + 2].hitX + contacts[3 * currentActorIndex + 2].offsetX;
                int contactY = riders[currentActorIndex].hanging ? contacts[3 * currentActorIndex].hitY + contacts[3 * currentActorIndex].offsetY - riders[currentActorIndex].offsetY - riders[currentActorIndex].offsetDy
                        : contacts[3 * currentActorIndex + 2].hitY + contacts[3 * currentActorIndex + 2].offsetY;
                // Surfaces 8, 9, 11 and 12 move the rider vertically with x pinned to the contact.
                // All other surfaces move x and derive y from the slope, which is fixed point with
                // 1024 as 1.
                if (riders[currentActorIndex].hanging && (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface == 11 || contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface == 12
                        || contacts[3 * currentActorIndex].surface == 8 || contacts[3 * currentActorIndex].surface == 9)) {
                    riders[currentActorIndex].y += riders[currentActorIndex].dy + riders[currentActorIndex].velocityY * 30 / 1024;
                    riders[currentActorIndex].x = contactX;
                } else {
                    riders[currentActorIndex].x += riders[currentActorIndex].dx + riders[currentActorIndex].velocityX * 30 / 1024;
                    riders[currentActorIndex].y = slope * (riders[currentActorIndex].x - contactX) / 1024 + contactY;
                }
                riders[currentActorIndex].offsetX += riders[currentActorIndex].offsetDx;
                riders[currentActorIndex].offsetY += riders[currentActorIndex].offsetDy;
                riders[currentActorIndex].contactIndex = riders[currentActorIndex].hanging ? 0 : 2;
            } else if (fullStep != 0) {
                freeMove = 1;
            }
        } else {
            int applyContact = 1;
            // The feet probe wins when the board probe missed or is farther away. On a tie it wins
            // only when feet contact is off.
            if (contacts[3 * currentActorIndex].hit && (!contacts[3 * currentActorIndex + 2].hit || contacts[3 * currentActorIndex].distSq < contacts[3 * currentActorIndex + 2].distSq
                    || !riders[currentActorIndex].hanging && contacts[3 * currentActorIndex].distSq == contacts[3 * currentActorIndex + 2].distSq)) {
                if (contacts[3 * currentActorIndex].surface != 0) {
                    // Surfaces 15 and 16 snap the rider to the feet probe but skip the velocity
                    // projection below.
                    if (contacts[3 * currentActorIndex].surface != 15 && contacts[3 * currentActorIndex].surface != 16) {
                        riders[currentActorIndex].contactIndex = 0;
                        riders[currentActorIndex].x = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hitX + contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].offsetX - riders[currentActorIndex].offsetX;
                        riders[currentActorIndex].y = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hitY + contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].offsetY - riders[currentActorIndex].offsetY;
                        contacts[3 * currentActorIndex + 2].surface = 0;
                    } else {
                        riders[currentActorIndex].x = contacts[3 * currentActorIndex].hitX + contacts[3 * currentActorIndex].offsetX - riders[currentActorIndex].offsetX;
                        riders[currentActorIndex].y = contacts[3 * currentActorIndex].hitY + contacts[3 * currentActorIndex].offsetY - riders[currentActorIndex].offsetY;
                        applyContact = 0;
                    }
                } else {
                    freeMove = 1;
                    applyContact = 0;
                }
            } else if (contacts[3 * currentActorIndex + 2].hit
                    && (isOnSurface(riders[currentActorIndex]) && (!contacts[3 * currentActorIndex + 1].hit || contacts[3 * currentActorIndex + 2].distSq < contacts[3 * currentActorIndex + 1].distSq) || !isOnSurface(riders[currentActorIndex]))) {
                if (contacts[3 * currentActorIndex + 2].surface != 0) {
                    riders[currentActorIndex].contactIndex = 2;
                    riders[currentActorIndex].x = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hitX + contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].offsetX;
                    riders[currentActorIndex].y = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hitY + contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].offsetY;
                    contacts[3 * currentActorIndex].surface = 0;
                } else {
                    freeMove = 1;
                    applyContact = 0;
                }
            } else {
                // Probe 1 is the fallback. It snaps the rider using half of the body offset.
                riders[currentActorIndex].contactIndex = 1;
                riders[currentActorIndex].x = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hitX + contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].offsetX - riders[currentActorIndex].offsetX / 2;
                riders[currentActorIndex].y = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].hitY + contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].offsetY - riders[currentActorIndex].offsetY / 2;
                contacts[3 * currentActorIndex + 2].surface = 0;
                contacts[3 * currentActorIndex].surface = 0;
            }
            if (applyContact != 0) {
                // On most surfaces the velocity is rebuilt from groundSpeed along the tangent
                // (-normalY, normalX). On surfaces 8, 9, 11, 12, 14 and 17 the existing velocity
                // is instead projected onto the tangent, and groundSpeed is negated.
                if (contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface != 17 && contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface != 14
                        && contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface != 9 && contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface != 8
                        && contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface != 12 && contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface != 11) {
                    // follow the surface tangent with the ground speed
                    riders[currentActorIndex].velocityX = (riders[currentActorIndex].groundSpeed * -contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalY + 0 * contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalX) / 1024;
                    riders[currentActorIndex].velocityY = (0 * -contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalY + riders[currentActorIndex].groundSpeed * contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalX) / 1024;
                } else {
                    int tangentSpeed = (riders[currentActorIndex].velocityX * -contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalY + riders[currentActorIndex].velocityY * contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalX)
                            / 1024;
                    riders[currentActorIndex].velocityX = -tangentSpeed * contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalY / 1024;
                    riders[currentActorIndex].velocityY = tangentSpeed * contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalX / 1024;
                    riders[currentActorIndex].groundSpeed = -riders[currentActorIndex].groundSpeed;
                }
            }
            // Any probe hit forces a full step, so the deltas are cleared below.
            fullStep = 1;
        }
        if (freeMove != 0) {
            riders[currentActorIndex].x += riders[currentActorIndex].dx + riders[currentActorIndex].velocityX * step / 1024;
            riders[currentActorIndex].y += riders[currentActorIndex].dy + riders[currentActorIndex].velocityY * step / 1024;
            riders[currentActorIndex].offsetX += riders[currentActorIndex].offsetDx;
            riders[currentActorIndex].offsetY += riders[currentActorIndex].offsetDy;
        }
        if (fullStep != 0) {
            // A locked rider keeps its body point still. The position change is taken back out of
            // the offset.
            if (riders[currentActorIndex].attached) {
                riders[currentActorIndex].offsetX -= riders[currentActorIndex].x - prevX;
                riders[currentActorIndex].offsetY -= riders[currentActorIndex].y - prevY;
            }
            riders[currentActorIndex].dx = 0;
            riders[currentActorIndex].dy = 0;
            riders[currentActorIndex].offsetDx = 0;
            riders[currentActorIndex].offsetDy = 0;
        }
        if (isOnSurface(riders[currentActorIndex])) {
            riders[currentActorIndex].fade = 65536;
        }
        int stateFlags = actionTable[currentAction[currentActorIndex] * 14 + 8];
        // Step times that are 0, or 30 or more, are clamped to a single 30 ms frame.
        int stepTime = actionTimer[currentActorIndex] > 0 && actionTimer[currentActorIndex] < 30 ? actionTimer[currentActorIndex] : 30;
        // keep stepping while the rider passes through immediate states
        do {
            if (updateAction(stepTime)) {
                stateFlags = actionTable[currentAction[currentActorIndex] * 14 + 8];
                // When the new state lacks flag 0x800, a facing lock carried over from the
                // previous state flips the rider once as it leaves.
                if (riders[currentActorIndex].lockFacing && (stateFlags & 0x800) == 0) {
                    riders[currentActorIndex].facingRight = !riders[currentActorIndex].facingRight;
                }
                riders[currentActorIndex].lockFacing = (actionTable[currentAction[currentActorIndex] * 14 + 8] & 0x10) != 0;
                riders[currentActorIndex].inputMask = (actionTable[currentAction[currentActorIndex] * 14 + 8] & 0x40) != 0 ? riders[currentActorIndex].inputMask : 0;
                startPose(riders[currentActorIndex], actionTable[currentAction[currentActorIndex] * 14 + 9]);
                startMove(riders[currentActorIndex], actionTable[currentAction[currentActorIndex] * 14 + 2], actionTable[currentAction[currentActorIndex] * 14 + 3], actionTable[currentAction[currentActorIndex] * 14 + 4], actionTable[currentAction[currentActorIndex] * 14 + 5],
                        actionDuration(currentAction[currentActorIndex]));
                riders[currentActorIndex].hanging = (actionTable[currentAction[currentActorIndex] * 14 + 8] & 1) != 0;
                fullStep = 1;
            }
            riders[currentActorIndex].power += 600;
            if (riders[currentActorIndex].power > 65536) {
                riders[currentActorIndex].power = 65536;
            }
            riders[currentActorIndex].fade += 330;
            if (riders[currentActorIndex].fade > 65536) {
                riders[currentActorIndex].fade = 65536;
            }
            if (actionTimer[currentActorIndex] == 0 || fullStep != 0) {
                applyTimedPhase(riders[currentActorIndex], riders[currentActorIndex].pose, 30);
                computeVelocity(riders[currentActorIndex], riders[currentActorIndex].moveKind, 30, 30);
                advanceTimer(riders[currentActorIndex], 30);
                // (stateFlags & 4) can only be 0 or 4, never 1. So this test reduces to: flag 2 is
                // set, or the rider is off the ground.
                if ((stateFlags & 2) != 0 || (stateFlags & 4) != 1 && !isOnSurface(riders[currentActorIndex])) {
                    contacts[3 * currentActorIndex].surface = 0;
                    contacts[3 * currentActorIndex + 2].surface = 0;
                    airborne = 1;
                }
                int accelX = riders[currentActorIndex].accelX;
                // Gravity is applied only while airborne. Example: a gravity of 8800 adds
                // 8800*30/1024, which is 257 to velocityY per frame.
                int accelY = riders[currentActorIndex].accelY + (airborne != 0 ? riders[currentActorIndex].gravity * 30 / 1024 : 0);
                if (isOnSurface(riders[currentActorIndex])) {
                    int speed = approxDistance(riders[currentActorIndex].velocityX, riders[currentActorIndex].velocityY);
                    // The speed limit comes from a pair per material: even entries for moving
                    // downward, odd entries otherwise. It is scaled by 3400/1024.
                    int speedLimit = materialSpeedLimits[surfaceMaterials[contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface] + (riders[currentActorIndex].velocityY > 0 ? 0 : 1)] * 3400 / 1024;
                    // accelerating along the current direction of travel
                    if ((riders[currentActorIndex].velocityX * riders[currentActorIndex].accelX + riders[currentActorIndex].velocityY * riders[currentActorIndex].accelY) / 1024 > 0) {
                        if (speed > speedLimit) {
                            // Over the limit, friction opposes the velocity direction. speed is
                            // over the limit here, so it is nonzero.
                            int friction = materialFriction[surfaceMaterials[contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].surface] >> 1];
                            accelX -= friction * riders[currentActorIndex].velocityX / speed;
                            accelY -= friction * riders[currentActorIndex].velocityY / speed;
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
                riders[currentActorIndex].velocityX += accelX;
                riders[currentActorIndex].velocityY += accelY;
                if (isOnSurface(riders[currentActorIndex])) {
                    // Ground speed caps are 3400 on flat ground (normalY of -1024), 5250 on
                    // vertical walls, and 4000 on other slopes. Airborne fall speed is capped at
                    // 17300.
                    int maxSpeed = contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalY == -1024 ? 3400
                            : abs(contacts[3 * currentActorIndex + riders[currentActorIndex].contactIndex].normalX) == 1024 ? 5250 : 4000;
                    int speedSquared;
                    // The squared speeds are compared to avoid a square root unless the cap
                    // applies. The values must stay small enough that the square fits in an int.
                    if ((speedSquared = riders[currentActorIndex].velocityX * riders[currentActorIndex].velocityX + riders[currentActorIndex].velocityY * riders[currentActorIndex].velocityY) > maxSpeed * maxSpeed) {
                        int speedLength = isqrt(speedSquared);
                        riders[currentActorIndex].velocityX = riders[currentActorIndex].velocityX * maxSpeed / speedLength;
                        riders[currentActorIndex].velocityY = riders[currentActorIndex].velocityY * maxSpeed / speedLength;
                    }
                } else if (riders[currentActorIndex].velocityY > 17300) {
                    riders[currentActorIndex].velocityY = 17300;
                }
                riders[currentActorIndex].groundSpeed = riders[currentActorIndex].velocityX;
                if (!riders[currentActorIndex].lockFacing) {
                    boolean facing;
                    if (!riders[currentActorIndex].attached) {
                        if (riders[currentActorIndex].velocityX > 0) {
                            facing = true;
                        } else if (riders[currentActorIndex].velocityX < 0) {
                            facing = false;
                        } else {
                            facing = riders[currentActorIndex].facingRight;
                        }
                    } else {
                        facing = riders[currentActorIndex].facingRight;
                    }
                    riders[currentActorIndex].facingRight = facing;
                }
                if ((stateFlags & 0x800) != 0 && !riders[currentActorIndex].lockFacing) {
                    riders[currentActorIndex].facingRight = !riders[currentActorIndex].facingRight;
                }
            }
            // A full step draws at the true position. A partial step extrapolates by step/30 of
            // the deltas plus the velocity scaled by step/1024.
            if (fullStep != 0) {
                riders[currentActorIndex].drawOffsetX = riders[currentActorIndex].offsetX;
                riders[currentActorIndex].drawOffsetY = riders[currentActorIndex].offsetY;
                riders[currentActorIndex].drawX = riders[currentActorIndex].x;
                riders[currentActorIndex].drawY = riders[currentActorIndex].y;
            } else {
                riders[currentActorIndex].drawOffsetX = riders[currentActorIndex].offsetX + riders[currentActorIndex].offsetDx * step / 30;
                riders[currentActorIndex].drawOffsetY = riders[currentActorIndex].offsetY + riders[currentActorIndex].offsetDy * step / 30;
                riders[currentActorIndex].drawX = riders[currentActorIndex].x + riders[currentActorIndex].dx * step / 30 + riders[currentActorIndex].velocityX * step / 1024;
                riders[currentActorIndex].drawY = riders[currentActorIndex].y + riders[currentActorIndex].dy * step / 30 + riders[currentActorIndex].velocityY * step / 1024;
            }
            // columnBottoms is indexed by tile column. A rider drawn more than two tiles below the
            // ground is pulled back to two tiles above it, and event 11 fires.
            int groundY = columnBottoms[riders[currentActorIndex].drawX >> 10] << 10;
            if (riders[currentActorIndex].drawY + riders[currentActorIndex].drawOffsetY > groundY + 2048) {
                riders[currentActorIndex].y = groundY - 2048;
                riders[currentActorIndex].drawY = groundY - 2048;
                setAction(11);
            }
        } while (actionDuration(currentAction[currentActorIndex]) == 0 && actionTable[currentAction[currentActorIndex] * 14 + 1] != -1);
        return 30;
    }

	// Starts an action: snaps the sprite to the tile grid and sets up its extent and probes
	private static void startPose(Sprite sprite, int action)
	{
		sprite.pose = action;
		sprite.anchorY = 0;
		sprite.dx = 0;
		sprite.dy = 0;
		sprite.offsetDx = 0;
		sprite.offsetDy = 0;
		// The probe that decides the start edge is the one selected by contactIndex; when it is
		// the tip probe the edge is taken from the far end of the extent instead of x/y.
		boolean fromTip = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].isTip;
		int edgeX = sprite.x + (fromTip ? sprite.offsetX : 0);
		int edgeY = sprite.y + (fromTip ? sprite.offsetY : 0);
		// If the probe at that end (index 2 when not fromTip, index 0 when fromTip) is in contact,
		// its stored offset is pulled back out of the edge before snapping.
		if ((fromTip ? contacts[currentActorIndex * 3].surface : contacts[currentActorIndex * 3 + 2].surface) != 0)
		{
			edgeX -= fromTip ? contacts[currentActorIndex * 3].offsetX : contacts[currentActorIndex * 3 + 2].offsetX;
			edgeY -= fromTip ? contacts[currentActorIndex * 3].offsetY : contacts[currentActorIndex * 3 + 2].offsetY;
		}
		if (action == 25)
		{
			edgeX += sprite.offsetX;
			edgeY += sprite.offsetY;
		}
		// Positions are fixed point with 1024 units per tile, so shifting by 10 gives the tile
		// index; for example y 5500 lies in tile 5 and snaps to 5120.
		int tileX = cellOf(edgeX, 10, !sprite.facingRight);
		int tileY = edgeY >> 10;
		// Actions 2 and 23 step one tile toward the facing side, 2 also one tile down; 27 steps
		// only when facing right, and 25 only steps down.
		if (action == 2)
		{
			tileX += sprite.facingRight ? 1 : -1;
			tileY++;
		}
		else if (action == 23)
		{
			tileX += sprite.facingRight ? 1 : -1;
		}
		else if (action == 27)
		{
			tileX += sprite.facingRight ? 1 : 0;
		}
		else if (action == 25)
		{
			tileY++;
		}
		int snapX = tileX << 10;
		int snapY = tileY << 10;
		switch (action)
		{
			case 0: // '\0'
			case 4: // '\004'
			case 25: // '\031'
				sprite.attached = true;
				if (action == 0)
				{
					// Places the body one unit outside the snapped tile on the facing side, so the
					// tip ends up just past the tile edge rather than inside it.
					sprite.offsetX = sprite.facingRight ? (snapX - 1) - sprite.x
							  : ((snapX + 1024) + 1) - sprite.x;
					sprite.offsetY = (snapY + 1) - sprite.y;
				}
				else
				{
					sprite.offsetX = 0;
					// An extent of (0, -1536) means the tip sits 1.5 tiles straight above
					// x/y; the +1 on y keeps the base one unit below that span.
					sprite.offsetY = -1536;
					sprite.x = sprite.facingRight ? (snapX - 1)
							  : (snapX + 1024) + 1;
					sprite.y = (snapY + 1536) + 1;
				}
				snapToWall(sprite.facingRight, snapX, snapY);
				return;

			case 1: // '\001'
				// A small 3-unit drop, and both end probes lose contact so the next trace starts
				// from scratch.
				sprite.y += 3;
				contacts[currentActorIndex * 3 + 2].surface = 0;
				contacts[currentActorIndex * 3].surface = 0;
				return;

			case 2: // '\002'
			case 5: // '\005'
				sprite.attached = true;
				sprite.offsetX = 0;
				sprite.offsetY = -1536;
				sprite.x = sprite.facingRight ? snapX - 1
						  : (snapX + 1024) + 1;
				sprite.y = (snapY + 1536) + 1;
				snapToWall(sprite.facingRight, snapX, snapY);
				return;

			case 3: // '\003'
				sprite.attached = true;
				return;

			case 6: // '\006'
				sprite.x += sprite.offsetX;
				sprite.y += sprite.offsetY;
				sprite.offsetX = 0;
				sprite.offsetY = -10;
				return;

			case 7: // '\007'
				sprite.offsetX = 0;
				sprite.offsetY = -10;
				return;

			case 8: // '\b'
				// anchorY is recorded here so applyTimedPhase can place the sprite relative to it
				// when action 8 reaches its duration.
				sprite.anchorY = sprite.y;
				sprite.attached = true;
				return;

			case 9: // '\t'
				sprite.attached = true;
				sprite.offsetX = 0;
				sprite.offsetY = -1536;
				// Hangs a quarter tile in from the tile edge (768 or 256 of 1024), mirrored by
				// facing.
				sprite.x = sprite.facingRight ? (snapX + 768) - 1
						  : (snapX + 256) + 1;
				sprite.y = (snapY + 1536) + 1;
				return;

			case 10: // '\n'
			case 16: // '\020'
			case 17: // '\021'
				return;

			case 11: // '\013'
				sprite.x += sprite.offsetX;
				sprite.y += sprite.offsetY + 1536;
				sprite.offsetX = 0;
				sprite.offsetY = -1536;
				return;

			case 13: // '\r'
				sprite.y -= 384;
				sprite.offsetY += 384;
				return;

			case 14: // '\016'
				sprite.dx = sprite.facingRight ? 192 : -192;
				sprite.dy = 96;
				sprite.offsetX -= sprite.facingRight ? 192 : -192;
				sprite.offsetY -= 96;
				return;

			case 15: // '\017'
				snapToWall(sprite.facingRight, snapX, snapY);
				return;

			case 18: // '\022'
				sprite.attached = true;
				sprite.offsetX = 0;
				sprite.offsetY = -1536;
				sprite.x = sprite.facingRight ? snapX - 1
						  : (snapX + 1024) + 1;
				// Unlike cases 2 and 5, y has no +1 here, so the base sits exactly 1.5 tiles
				// below the snapped row.
				sprite.y = snapY + 1536;
				snapToWall(sprite.facingRight, snapX, snapY);
				return;

			case 19: // '\023'
				sprite.y -= 64;
				return;

			case 20: // '\024'
			{
				sprite.attached = true;
				sprite.offsetX = 0;
				int subX;
				// Only when x is more than 32 units from either tile edge is the hookup point
				// moved by a quarter or three-quarter tile; near an edge the plain snap is used.
				if ((subX = sprite.x & 0x3ff) > 32 && subX < 992)
				{
					int shift = 768;
					if (subX >= 512)
					{
						shift = 256;
					}
					if (subX < 512 && !sprite.facingRight)
					{
						// Facing left in the left half turns the 768 shift into -256, so the
						// hookup moves right of the snap instead of left.
						shift = -(1024 - shift);
					}
					snapToWall(sprite.facingRight, snapX - shift, snapY);
					return;
				}
				snapToWall(sprite.facingRight, snapX, snapY);
				return;
			}

			case 21: // '\025'
			case 22: // '\026'
			{
				sprite.attached = true;
				sprite.offsetX = 0;
				if (action == 21)
				{
					sprite.y += 512;
				}
				else if (action == 22)
				{
					sprite.y = snapY + 1536;
				}
				int dir = sprite.facingRight ?
						  1 : -1;
				// Sets the tip probe to travel along the facing direction at one tile per unit
				// (normalX ±1024) with state 8 for right and 9 for left.
				contacts[currentActorIndex * 3].hitX = sprite.x;
				contacts[currentActorIndex * 3].hitY = sprite.offsetY;
				contacts[currentActorIndex * 3].offsetX = 0;
				contacts[currentActorIndex * 3].normalX = dir * 1024;
				contacts[currentActorIndex * 3].normalY = 0;
				contacts[currentActorIndex * 3].surface = sprite.facingRight ? 8 : 9;
				return;
			}

			case 23: // '\027'
				sprite.attached = true;
				sprite.offsetX = 0;
				sprite.x = sprite.facingRight ? snapX - 1
						  : (snapX + 1024) + 1;
				snapToWall(sprite.facingRight, snapX, snapY);
				return;

			case 24: // '\030'
				sprite.offsetY = -1536;
				sprite.y = snapY + 1536;
				// Nudges x by one unit when it sits exactly on the snap or a full tile away, so
				// it never lies on a tile boundary.
				if (abs(sprite.x - snapX) >= 1024 || abs(sprite.x - snapX) == 0)
				{
					sprite.x += sprite.facingRight ? 1 : -1;
				}
				hitHorizontal(contacts[currentActorIndex * 3], snapX, snapY, 0, 1024, 0, 0, false);
				contacts[currentActorIndex * 3 + 2].surface = 0;
				return;

			case 26: // '\032'
				break;

			case 27: // '\033'
				sprite.x = snapX;
				break;

			case 29: // '\035'
				sprite.offsetY = -1536;
				sprite.y += 1536;
				sprite.x += sprite.facingRight ? 1024 : -1024;
				sprite.attached = false;
				contacts[currentActorIndex * 3 + 2].surface = 0;
				contacts[currentActorIndex * 3].surface = 0;
				return;

			case 30: // '\036'
				// Keeps x one unit inside the tile on the facing side and two units above the
				// snapped row.
				sprite.x = snapX + (sprite.facingRight ? 1 : 1023);
				sprite.attached = false;
				sprite.y = (snapY - 2);
				hitHorizontal(contacts[currentActorIndex * 3 + 2], sprite.x, snapY - 2, 0, 0, 1024, 0, true);
				contacts[currentActorIndex * 3].surface = 0;
				return;

			default:
				sprite.offsetX = 0;
				sprite.offsetY = -1536;
				sprite.attached = false;
				return;
		}
		// actions 26 and 27 settle on the floor probe
		sprite.attached = false;
		sprite.y = snapY;
		hitHorizontal(contacts[currentActorIndex * 3 + 2], snapX, snapY, 0, 0, 1024, 0, true);
		contacts[currentActorIndex * 3].surface = 0;
	}

	// Applies the timed adjustments of an action while it runs
	private static void applyTimedPhase(Sprite sprite, int kind, int time)
	{
		// Each update spans 30 time units, so midway is 1 only on the single frame whose window
		// contains half the duration.
		int midway = sprite.elapsed <= sprite.duration / 2
				&& sprite.elapsed + 30 > sprite.duration / 2 ? 1 : 0;
		switch (kind)
		{
			case 8: // '\b'
				if (sprite.elapsed == sprite.duration)
				{
					sprite.y = sprite.anchorY - 1536 - 1;
					return;
				}
				break;

			case 12: // '\f'
				if (midway != 0)
				{
					sprite.dy = -160;
					sprite.offsetY += 160;
				}
				break;

			case 16: // '\020'
			case 17: // '\021'
				if (sprite.elapsed < sprite.duration)
				{
					// Kind 16 walks the table from 0 to 128 over the duration and kind 17 from 128
					// to 256; indexes wrap at 512 and the +128 lookup gives the second axis.
					int angle = kind == 16 ? 128 * sprite.elapsed / sprite.duration
							  : 128 + (128 * sprite.elapsed) / sprite.duration;
					// The correction cancels the stored extent and replaces it with a 1536-long
					// reach rotated by the table value, mirrored in X by facing.
					sprite.offsetDx = -sprite.offsetX + (sprite.facingRight ? 1 : -1) * ((1536 * sineTable[angle & 0x1FF]) >> 10);
					sprite.offsetDy = -sprite.offsetY - ((1536 * sineTable[(angle + 128) & 0x1FF]) >> 10);
					return;
				}
				break;

			default:
				break;
		}
	}

	// Action start
	private static void startMove(Sprite sprite, int kind, int amount, int value, int variant, int duration)
	{
		sprite.moveKind = kind;
		sprite.amount = amount;
		sprite.value = value;
		sprite.variant = variant;
		sprite.duration = duration;
		sprite.elapsed = 0;
		sprite.target = 0;
		switch (kind)
		{
			case 1: // '\001'
				sprite.target = sprite.facingRight ? 100 : -100;
				// The step is stored scaled by 1024 so the ramp from velocityX to ±100 keeps its
				// fraction; duration must be non-zero here.
				sprite.step = ((sprite.target - sprite.velocityX) << 10) / sprite.duration;
				sprite.start = sprite.velocityX;
				return;

			case 4: // '\004'
			case 12: // '\f'
				// Positive values are negated and non-positive ones become 0, so value is never
				// positive afterwards.
				sprite.value = sprite.value <= 0 ? 0 : -sprite.value;
				return;

			case 5: // '\005'
				sprite.step = 1536;
				return;

			case 13: // '\r'
				sprite.step = sprite.velocityX;
				sprite.start = sprite.velocityY;
				break;

			case 19: // '\023'
				// Kind 19 ignores the given duration; computeVelocity drains elapsed in 100-unit
				// steps instead.
				sprite.duration = 1000;
				return;

			default:
				break;
		}
	}

	// Per-frame velocity of the current move, turned along the active probe's surface where needed
	private static void computeVelocity(Sprite sprite, int kind, int argX, int argY)
	{
		boolean handled = false;
		sprite.deltaX = 0;
		sprite.accelX = 0;
		sprite.deltaY = 0;
		sprite.accelY = 0;
		boolean triggered = false;
		switch (kind)
		{
			case 4: // '\004'
			case 9: // '\t'
			case 10: // '\n'
			case 20: // '\024'
			case 21: // '\025'
				triggered = sprite.elapsed == 0;
				break;

			case 11: // '\013'
			case 12: // '\f'
			case 13: // '\r'
				// Fires only on the 30-unit frame whose window covers the variant time.
				triggered = sprite.elapsed <= sprite.variant && sprite.elapsed + 30 > sprite.variant;
				break;

			default:
				break;
		}
		switch (kind)
		{
			case 0: // '\0'
			case 15: // '\017'
				if (sprite.elapsed == 0)
				{
					int speedSq = kind != 15 ?
							  sprite.velocityX * sprite.velocityX + sprite.velocityY * sprite.velocityY : 1505536;
					int minSpeed = sprite.amount;
					int scale = sprite.value;
					int speed;
					if ((speed = (isqrt(speedSq) * scale) >> 10) < minSpeed)
					{
						speed = minSpeed;
					}
					// power and fade are 16.16 style factors; fade drops by 9050 on each kind 15
					// launch, so repeated launches weaken.
					int launch = (kind != 15) ? (speed * sprite.power) >> 16 : (speed * sprite.fade) >> 16;
					if (kind == 15)
					{
						sprite.fade -= 9050;
					}
					if (kind == 0 && sprite.power < 35000)
					{
						sprite.power = 35000;
					}
					if (sprite.variant == 1)
					{
						// The two variants split the launch into a steep angle (265, 989) or a
						// shallower one (658, 784), each pair about a unit vector times 1024.
						sprite.deltaX = ((launch * 265) >> 10) * (sprite.facingRight ? 1 : -1);
						sprite.deltaY = -((launch * 989) >> 10);
					}
					else
					{
						sprite.deltaX = ((launch * 658) >> 10) * (sprite.facingRight ? 1 : -1);
						sprite.deltaY = -((launch * 784) >> 10);
					}
					if (kind == 15 && sprite.velocityY > 0)
					{
						sprite.deltaY += (sprite.velocityY * 500) >> 10;
						sprite.deltaY -= 100;
					}
					sprite.velocityX = 0;
					sprite.velocityY = 0;
				}
				break;

			case 1: // '\001'
				if (sprite.elapsed < sprite.duration)
				{
					int startPos = sprite.start + sprite.step * (sprite.elapsed);
					// Uses the ramp position one 30-unit frame ahead, capped at the duration, and
					// divides out the 1024 scale.
					int endPos = sprite.start + sprite.step * (min(sprite.elapsed + 30, sprite.duration));
					sprite.deltaX = (endPos - startPos) / 1024;
				}
				else
				{
					sprite.accelX = -sprite.velocityX;
					sprite.accelY = -sprite.velocityY;
					handled = true;
				}
				break;

			case 2: // '\002'
				if (sprite.elapsed == 0)
				{
					sprite.velocityY = 0;
					sprite.velocityX = 0;
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
				}
				break;

			case 3: // '\003'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = (sprite.offsetX << 10) / sprite.duration;
					sprite.deltaY = ((sprite.offsetY + 1536) << 10) / sprite.duration;
				}
				else if (sprite.elapsed == sprite.duration)
				{
					sprite.deltaX = -sprite.velocityX;
					sprite.deltaY = -sprite.velocityY;
					sprite.x += sprite.offsetX;
					sprite.y += 1536 + sprite.offsetY;
					sprite.offsetX = 0;
					sprite.offsetY = -1536;
				}
				break;

			case 12: // '\f'
				if (sprite.elapsed < sprite.variant)
				{
					sprite.deltaY = -riders[currentActorIndex].gravity * 30 / 1024;
				}
				// fall through
			case 4: // '\004'
				if (triggered)
				{
					int vy = sprite.velocityY;
					// Solves for the upward speed that reaches the requested height; value was
					// made non-positive in startMove, so energy never exceeds vy squared in that
					// term.
					int energy = sprite.velocityY * sprite.velocityY / 1024 + 17600 * sprite.value;
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = -vy - isqrt(vy * vy - energy);
				}
				break;

			case 5: // '\005'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = (((sprite.facingRight ? 1 : -1) * sprite.amount) << 10) / sprite.duration;
					sprite.deltaY = (-sprite.step << 10) / sprite.duration;
				}
				else if (sprite.elapsed == sprite.duration)
				{
					sprite.deltaX = -sprite.velocityX;
					sprite.deltaY = -sprite.velocityY;
				}
				break;

			case 6: // '\006'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = -sprite.velocityX;
					sprite.deltaY = -sprite.velocityY;
				}
				break;

			case 7: // '\007'
				sprite.deltaX = -sprite.velocityX + (sprite.velocityX * sprite.amount) / 1024;
				break;

			case 8: // '\b'
				sprite.deltaX = (abs(sprite.velocityX) - sprite.amount) * (sprite.facingRight ? -1 : 1);
				break;

			case 9: // '\t'
			case 20: // '\024'
				if (triggered)
				{
					if (kind == 9)
					{
						sprite.velocityY = 0;
					}
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = sprite.value;
				}
				break;

			case 10: // '\n'
			case 11: // '\013'
				if (triggered)
				{
					sprite.deltaX = (sprite.facingRight ? sprite.amount : -sprite.amount) - sprite.velocityX;
					sprite.deltaY = sprite.value - sprite.velocityY;
				}
				break;

			case 13: // '\r'
				if (sprite.elapsed < sprite.variant && !triggered)
				{
					sprite.deltaX = -sprite.velocityX;
					sprite.deltaY = -sprite.velocityY - riders[currentActorIndex].gravity * 30 / 1024;
				}
				else if (triggered)
				{
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = sprite.value;
				}
				break;

			case 14: // '\016'
				if (sprite.elapsed == 0)
				{
					// Halves the gap between the current speed and the target amount, both in X
					// and Y.
					sprite.deltaX = (abs(sprite.velocityX) - (abs(sprite.velocityX) + sprite.amount >> 1)) * (sprite.facingRight ? -1 : 1);
					sprite.deltaY = abs(sprite.velocityY) - (abs(sprite.velocityY) + sprite.value >> 1);
				}
				break;

			case 16: // '\020'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = (sprite.facingRight ? 1 : -1) << 8;
					sprite.deltaY = 0;
				}
				break;

			case 17: // '\021'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = -sprite.velocityX;
				}
				if (sprite.velocityY > sprite.value)
				{
					sprite.deltaY = sprite.value - sprite.velocityY;
					if (sprite.deltaY < -sprite.amount)
					{
						sprite.deltaY = -sprite.amount;
					}
				}
				break;

			case 18: // '\022'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = -sprite.velocityX;
				}
				break;

			case 19: // '\023'
				if (sprite.elapsed > 100)
				{
					int steps = sprite.elapsed / 100;
					sprite.deltaX = steps * (sprite.facingRight ? sprite.amount : -sprite.amount);
					// Moves amount once per full 100 units elapsed and keeps the remainder, so no
					// time is lost between frames.
					sprite.elapsed -= steps * 100;
				}
				break;

			case 21: // '\025'
				if (triggered)
				{
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = sprite.value;

					// Rotates the move into the frame of the active probe: normalX/normalY act as the
					// surface normal scaled by 1024, X runs along it and Y up from it.
					int alongX = -contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalY * sprite.deltaX / 1024;
					int alongY = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalX * sprite.deltaX / 1024;
					int upX = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalX * sprite.deltaY / 1024;
					int upY = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalY * sprite.deltaY / 1024;
					sprite.accelX = alongX + upX - sprite.velocityX;
					sprite.accelY = alongY + upY - sprite.velocityY;
					handled = true;
				}
				break;

			default:
				break;
		}
		if (!handled)
		{
			// Kinds 19 and above move along the probe surface only while it has contact; without
			// contact they produce no move at all.
			if (contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].surface != 0 && kind >= 19)
			{
				int alongX = -contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalY * sprite.deltaX / 1024;
				int alongY = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalX * sprite.deltaX / 1024;
				int upX = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalX * sprite.deltaY / 1024;
				int upY = contacts[currentActorIndex * 3 + riders[currentActorIndex].contactIndex].normalY * sprite.deltaY / 1024;
				sprite.accelX = alongX + upX;
				sprite.accelY = alongY + upY;
			}
			else if (kind < 19)
			{
				sprite.accelX = sprite.deltaX;
				sprite.accelY = sprite.deltaY;
			}
		}
	}

	// Advances the action timer by one 30-unit frame, capped at its duration
	private static void advanceTimer(Sprite sprite, int ticks)
	{
		// The ticks argument is not used; each call adds a fixed 30.
		sprite.elapsed = sprite.elapsed + 30 <= sprite.duration ? sprite.elapsed + 30 : sprite.duration;
	}

	// Whether the current probe contact allows interaction in the sprite's posture
	private static boolean isOnSurface(Sprite sprite)
	{
		if (sprite.hanging)
		{
			// While hanging, only tip-probe states 8, 9, 11, 12 and 17 allow interaction.
			if (contacts[currentActorIndex * 3].surface != 12 && contacts[currentActorIndex * 3].surface != 11 &&
					  contacts[currentActorIndex * 3].surface != 9 && contacts[currentActorIndex * 3].surface != 8 && contacts[currentActorIndex * 3].surface != 17)
			{
				return false;
			}
			return true;
		}
		// On foot the base probe must be in contact and not in state 8, 9 or 17.
		return (contacts[currentActorIndex * 3 + 2].surface != 0 && contacts[currentActorIndex * 3 + 2].surface != 17 &&
				  contacts[currentActorIndex * 3 + 2].surface != 9 && contacts[currentActorIndex * 3 + 2].surface != 8);
	}

	// Traces the three probes (base, middle, tip) along the movement and stores hit distances
	private static void traceProbes(Sprite sprite, int step)
	{
		int endX = sprite.x + sprite.dx + (sprite.velocityX * step) / 1024;
		int endY = sprite.y + sprite.dy + (sprite.velocityY * step) / 1024;
		// Flag 8 in the action table entry turns off all probe tracing for this kind.
		if ((actionTable[currentAction[currentActorIndex] * 14 + 8] & 8) == 0)
		{
			int reachX = sprite.offsetX + sprite.offsetDx;
			int reachY = sprite.offsetY + sprite.offsetDy;
			int halfX = reachX / 2;
			int halfY = reachY / 2;
			boolean tipTraced = true;
			// Flag 0x80 limits tracing to one probe: the tip when hanging, the base otherwise.
			if ((actionTable[currentAction[currentActorIndex] * 14 + 8] & 0x80) == 0)
			{
				contacts[currentActorIndex * 3 + 2].hit = traceMove(contacts[currentActorIndex * 3 + 2], sprite.x, sprite.y, endX, endY, !sprite.hanging, true, false, sprite.facingRight);
				contacts[currentActorIndex * 3 + 1].hit = traceMove(contacts[currentActorIndex * 3 + 1], sprite.x + sprite.offsetX / 2, sprite.y + sprite.offsetY / 2, endX + halfX, endY + halfY, false, false, true, sprite.facingRight);
				// An attached tip is not traced and counts as no hit.
				contacts[currentActorIndex * 3].hit = !sprite.attached
						&& traceMove(contacts[currentActorIndex * 3], sprite.x + sprite.offsetX, sprite.y + sprite.offsetY, endX + reachX, endY + reachY, sprite.hanging, false, false, sprite.facingRight);
			}
			else if (sprite.hanging)
			{
				contacts[currentActorIndex * 3 + 2].hit = false;
				contacts[currentActorIndex * 3 + 1].hit = false;
				contacts[currentActorIndex * 3].hit = !sprite.attached
						&& traceMove(contacts[currentActorIndex * 3], sprite.x + sprite.offsetX, sprite.y + sprite.offsetY, endX + reachX, endY + reachY, true, false, false, sprite.facingRight);
			}
			else
			{
				contacts[currentActorIndex * 3 + 2].hit = traceMove(contacts[currentActorIndex * 3 + 2], sprite.x, sprite.y, endX, endY, true, true, false, sprite.facingRight);
				contacts[currentActorIndex * 3 + 1].hit = false;
				contacts[currentActorIndex * 3].hit = false;
				tipTraced = false;
			}
			// retry the tip probe slightly further ahead
			if ((actionTable[currentAction[currentActorIndex] * 14 + 8] & 0x100) != 0 && !contacts[currentActorIndex * 3].hit && !sprite.attached && tipTraced)
			{
				contacts[currentActorIndex * 3].hit = traceMove(contacts[currentActorIndex * 3], sprite.x + sprite.offsetX, sprite.y + sprite.offsetY, (endX + reachX) + (sprite.facingRight ? 32 : -32), endY + reachY, sprite.hanging, false, false, sprite.facingRight);
				if (contacts[currentActorIndex * 3].hit && contacts[currentActorIndex * 3].surface != 11 && contacts[currentActorIndex * 3].surface != 12 || contacts[currentActorIndex * 3].tileId == 1)
				{
					contacts[currentActorIndex * 3].hit = false;
				}
			}
		}
		else
		{
			contacts[currentActorIndex * 3 + 2].hit = false;
			contacts[currentActorIndex * 3 + 1].hit = false;
			contacts[currentActorIndex * 3].hit = false;
		}
		if (contacts[currentActorIndex * 3 + 2].hit)
		{
			// distSq is measured from each probe's start point; large coordinates can overflow the
			// int square.
			int dx = sprite.x - contacts[currentActorIndex * 3 + 2].hitX;
			int dy = sprite.y - contacts[currentActorIndex * 3 + 2].hitY;
			contacts[currentActorIndex * 3 + 2].distSq = dx * dx + dy * dy;
		}
		if (contacts[currentActorIndex * 3 + 1].hit)
		{
			int dx = sprite.x + sprite.offsetX / 2 - contacts[currentActorIndex * 3 + 1].hitX;
			int dy = sprite.y + sprite.offsetY / 2 - contacts[currentActorIndex * 3 + 1].hitY;
			contacts[currentActorIndex * 3 + 1].distSq = dx * dx + dy * dy;
		}
		if (contacts[currentActorIndex * 3].hit)
		{
			int dx = sprite.x + sprite.offsetX - contacts[currentActorIndex * 3].hitX;
			int dy = sprite.y + sprite.offsetY - contacts[currentActorIndex * 3].hitY;
			contacts[currentActorIndex * 3].distSq = dx * dx + dy * dy;
		}
	}

    // 沿线段逐格扫描，检测与地形的碰撞（坐标为1024定点）
    private static boolean traceMove(Contact contact, int fromX, int fromY, int toX, int toY, boolean checkSolid,
            boolean altMode, boolean skipSpecial, boolean facingRight) {
        int curX = fromX;
        int curY = fromY;
        int rowX = fromX;
        int rowY = fromY;
        int colX = fromX;
        int colY = fromY;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int stepX = dx >= 0 ? 1024 : -1024;
        int stepY = dy >= 0 ? 1024 : -1024;
        // lastCol lets the surface-following branch run once per new column instead of once per
        // crossing, except on tiles 13 and 14, which are re-checked at every crossing.
        int lastCol = cellOf(fromX, 10, dx > 0);
        // A purely vertical or purely horizontal move has no crossing of the other kind; those
        // positions stay at the start point and are never chosen, because the two crossing tests
        // in the loop check dx == 0 and dy == 0 first.
        if (dy != 0) {
            rowY = alignToGrid(fromY, 10, dy > 0);
            rowX = dx * (rowY - fromY) / dy + fromX;
        }
        if (dx != 0) {
            colX = alignToGrid(fromX, 10, dx > 0);
            colY = dy * (colX - fromX) / dx + fromY;
        }
        while (curX != toX || curY != toY) {
            int crossRow = 0;
            int crossCol = 0;
            int prevX = curX;
            int prevY = curY;
            // Take whichever crossing lies nearer the start. When both are equally near (the
            // segment passes exactly through a cell corner) both flags are set, the second test overwrites
            // the position with the column crossing, and both trackers advance together.
            if (dx == 0 || dy != 0 && abs(fromX - rowX) <= abs(fromX - colX) && abs(fromY - rowY) <= abs(fromY - colY)) {
                curX = rowX;
                curY = rowY;
                crossRow = 1;
            }
            if (dy == 0 || dx != 0 && abs(fromX - rowX) >= abs(fromX - colX) && abs(fromY - rowY) >= abs(fromY - colY)) {
                curX = colX;
                curY = colY;
                crossCol = 1;
            }
            rowY = crossRow != 0 ? rowY + stepY : rowY;
            rowX = crossRow != 0 ? dx * (rowY - fromY) / dy + fromX : rowX;
            colX = crossCol != 0 ? colX + stepX : colX;
            colY = crossCol != 0 ? dy * (colX - fromX) / dx + fromY : colY;
            // The next crossing can lie beyond the end point; clamping to the target makes the
            // loop condition reach equality and end.
            if (abs(curX - fromX) > abs(dx) || abs(curY - fromY) > abs(dy)) {
                curX = toX;
                curY = toY;
            }
            // At a corner crossing the column change is first tested against the previous row, and
            // the inner terrain loop then retries at the current row. Testing the diagonal
            // cell directly could skip a wall in the cell beside it.
            int testY = crossRow != 0 && crossCol != 0 ? prevY : curY;
            int hitTile = 0;
            int hitSurface = 0;
            int col = cellOf(curX, 10, dx > 0);
            int row = cellOf(curY, 10, dy > 0);
            int colLeft = col << 10;
            // Surface following only runs while a surface is already held (surface != 0). In alt
            // mode it is further limited to new columns or the tiles 13 and 14.
            if (checkSolid && (altMode && (col != lastCol || contact.tileId == 13 || contact.tileId == 14) || !altMode)
                    && contact.surface != 0) {
                int offsetX = curX - colLeft;
                // Alt mode follows the held surface into the next column; the other mode only
                // checks whether a wall or ceiling hold has been lost.
                if (altMode) {
                    // 沿当前表面继续行走
                    int shapeBase = contact.surface != 0 && contact.surface != 17 && contact.surface != 11
                            && contact.surface != 12 && contact.surface != 13 && contact.surface != 14
                            && contact.surface != 15 && contact.surface != 16 ? 22 * contact.surface : 0;
                    int tileHere = tileAt(col, row);
                    int tileBelow = tileAt(col, row + 1);
                    int upperTile = tileHere < 0 ? 0 : tileHere;
                    int lowerTile = tileBelow < 0 ? 0 : tileBelow;
                    int upperFlags = shapeData[shapeBase + tileShapeIndex[upperTile]];
                    int lowerFlags = shapeData[shapeBase + tileShapeIndex[lowerTile]];
                    // The flag bit depends on the move direction: 1 or 4 lets the surface continue
                    // into the cell at this row, 2 or 8 lets it continue into the cell below, for
                    // rightward and leftward moves respectively.
                    int upperSurface = (upperFlags & (dx > 0 ? 1 : 4)) != 0
                            ? shapeData[shapeBase + tileShapeIndex[upperTile] + 1] : 0;
                    int lowerSurface = (lowerFlags & (dx > 0 ? 2 : 8)) != 0
                            ? shapeData[shapeBase + tileShapeIndex[lowerTile] + 1] : 0;
                    int nextSurface;
                    int nextTile;
                    // The upper cell wins if it turns into a wall facing the move (8 right, 9
                    // left) or if nothing continues below; otherwise the walker steps down one
                    // row.
                    if (dx > 0 && upperSurface == 8 || dx < 0 && upperSurface == 9 || lowerSurface == 0) {
                        nextSurface = upperSurface;
                        nextTile = upperTile;
                    } else {
                        nextSurface = lowerSurface;
                        nextTile = lowerTile;
                        row++;
                    }
                    // On tiles 13, 14 and 26, standing within 256 units of the outer edge drops
                    // the contact to a flat floor at the bottom of that cell, with surface 1.
                    if ((nextTile == 14 || nextTile == 26) && offsetX > 768
                            || (nextTile == 13 || nextTile == 26) && offsetX < 256) {
                        contact.hitX = (col << 10) + offsetX;
                        contact.hitY = (row << 10) + 1024;
                        contact.offsetX = 0;
                        contact.offsetY = -1;
                        contact.normalX = 0;
                        contact.normalY = -1024;
                        contact.surface = 1;
                        contact.tileId = nextTile;
                        contact.tileCol = col;
                        contact.tileRow = row;
                        hitSurface = 1;
                    } else if (contact.surface != nextSurface || upperFlags != 0 && lowerFlags != 0) {
                        int tileX = col << 10;
                        int tileY = row << 10;
                        // The slope is sampled 4 units ahead in the move direction, so the contact
                        // lands on the part of the slope being entered.
                        int nudge = dx > 0 ? 4 : -4;
                        switch (nextSurface) {
                            case 0:
                                contact.surface = 0;
                                break;
                            case 1:
                                {
                                    hitHorizontal(contact, tileX, tileY, offsetX, 0, 1024, 0, true);
                                    break;
                                }
                            case 6:
                                {
                                    hitSlope(contact, tileX, tileY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, false);
                                    break;
                                }
                            case 7:
                                {
                                    hitSlope(contact, tileX, tileY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, true);
                                    break;
                                }
                            case 10:
                                {
                                    hitHorizontal(contact, tileX, tileY, offsetX, 0, 1024, 512, true);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Reaching a wall (8 or 9) ends following with no hit reported, so the
                        // loop goes on to test the terrain for that wall.
                        if (nextSurface != 8 && nextSurface != 9) {
                            contact.tileId = nextTile;
                            contact.tileCol = col;
                            contact.tileRow = row;
                            hitSurface = 1;
                        } else {
                            hitSurface = 0;
                        }
                    } else {
                        hitSurface = 0;
                    }
                } else {
                    // 检查是否离开墙面或梯子
                    int sideTile = 0;
                    int sideTileBelow = 0;
                    // A wall hold looks at the cell beside the actor in its facing direction, and
                    // the cell below that. A ceiling hold (17) looks at the current cell.
                    if (contact.surface != 8 && contact.surface != 9) {
                        if (contact.surface == 17) {
                            sideTile = tileAt(col, row);
                        }
                    } else {
                        sideTile = tileAt(col + (facingRight ? 1 : -1), row);
                        sideTileBelow = tileAt(col + (facingRight ? 1 : -1), row + 1);
                    }
                    // The hold is kept while: a left wall (8) still has tile 17, or tile 5 above
                    // 17; a right wall (9) still has 18, or 6 above 18; a ceiling (17) still has
                    // tile 19. Otherwise the surface is cleared and the change is reported as a
                    // hit.
                    if (((sideTile != 5 || sideTileBelow != 17) && sideTile != 17 || contact.surface != 8)
                            && ((sideTile != 6 || sideTileBelow != 18) && sideTile != 18 || contact.surface != 9)
                            && (sideTile != 19 || contact.surface != 17)) {
                        contact.surface = 0;
                        hitSurface = 1;
                    } else {
                        hitSurface = 0;
                    }
                }
            }
            // Terrain is tested when the surface step reported nothing, or when it just dropped
            // the surface.
            if (hitSurface == 0 || contact.surface == 0) {
                while (true) {
                    col = cellOf(curX, 10, dx > 0);
                    int testRow = cellOf(testY, 10, dy > 0);
                    int cellX = col << 10;
                    int cellY = testRow << 10;
                    int tile = tileAt(col, testRow);
                    if (testTile(contact, cellX, cellY, prevX - cellX, prevY - cellY, curX - cellX, testY - cellY, tile,
                            checkSolid, altMode, skipSpecial)) {
                        contact.tileId = tile;
                        contact.tileCol = col;
                        contact.tileRow = testRow;
                        hitTile = 1;
                    }
                    // Leave the inner loop after a hit, or once the current row has been tested.
                    // At a corner this runs at most twice.
                    if (hitTile == 1 || testY == curY) {
                        break;
                    }
                    testY = curY;
                }
            }
            if (hitTile != 0 || hitSurface != 0) {
                return true;
            }
            lastCol = col;
        }
        return false;
    }

    // 按图块类型检测格内线段的碰撞（坐标相对于图块左上角）
    private static boolean testTile(Contact contact, int tileX, int tileY, int startX, int startY, int endX, int endY,
            int tile, boolean checkSolid, boolean altMode, boolean skipSpecial) {
        switch (tile) {
            case 1:
                if (!hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        && !hitHorizontal(contact, tileX, tileY, startX, startY, endY, 1024, false)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    break;
                }
                return true;
            case 2:
                if (!checkSolid && !skipSpecial || !hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)) {
                    break;
                }
                return true;
            case 3:
                if (!checkSolid && !altMode || !hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)) {
                    break;
                }
                return true;
            case 4:
                if (!checkSolid && !skipSpecial || !hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    break;
                }
                return true;
            case 5:
                if (checkSolid && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        || !altMode && !skipSpecial
                                && hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 512, 511, false)
                        || checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)) {
                    return true;
                }
                break;
            case 6:
                if (checkSolid && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        || !altMode && !skipSpecial
                                && hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 512, 511, true)
                        || checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    return true;
                }
                break;
            case 7:
                if (checkSolid && hitSlope(contact, tileX, tileY, startX, startY, endX, endY, 1024, false)) {
                    return true;
                }
                break;
            case 8:
                if (checkSolid && hitSlope(contact, tileX, tileY, startX, startY, endX, endY, 1024, true)) {
                    return true;
                }
                break;
            case 13:
                if (!altMode && !skipSpecial
                        && (hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, false)
                                || hitInnerLedge(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, 768, true))) {
                    return true;
                }
                if (!hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 256, false)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 0, true)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 0, false)) {
                    break;
                }
                return true;
            case 14:
                if (!altMode && !skipSpecial
                        && (hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, true)
                                || hitInnerLedge(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, 768, false))) {
                    return true;
                }
                if (!hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 768, true)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 768, true)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 768, false)) {
                    break;
                }
                return true;
            case 17:
                if (checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)) {
                    return true;
                }
                break;
            case 18:
                if (checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    return true;
                }
                break;
            case 19:
                if (!altMode && !skipSpecial && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, false)
                        || !altMode && !skipSpecial && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        || checkSolid && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)) {
                    return true;
                }
                break;
            case 20:
                if (checkSolid && altMode && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)) {
                    return true;
                }
                break;
            case 21:
                if (!hitHorizontal(contact, tileX, tileY, startX, startY, endY, 256, false)
                        && !hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        && !hitLowWall(contact, tileX, tileY, startX, startY, endX, 256, true)
                        && !hitLowWall(contact, tileX, tileY, startX, startY, endX, 256, false)) {
                    break;
                }
                return true;
            case 22:
                if (!altMode && !skipSpecial) {
                    // 穿过图块中线
                    int result;
                    if (startX <= 512 && endX >= 512) {
                        contact.hitX = tileX + 512;
                        contact.hitY = tileY + (startY + endY) / 2;
                        contact.offsetX = 1;
                        contact.offsetY = 0;
                        contact.normalX = -1024;
                        contact.normalY = 0;
                        contact.surface = 15;
                        result = 1;
                    } else if (startX >= 512 && endX <= 512) {
                        contact.hitX = tileX + 512;
                        contact.hitY = tileY + (startY + endY) / 2;
                        contact.offsetX = -1;
                        contact.offsetY = 0;
                        contact.normalX = 1024;
                        contact.normalY = 0;
                        contact.surface = 16;
                        result = 1;
                    } else {
                        result = 0;
                    }
                    if (result != 0) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    // 水平线碰撞（地面或天花板）
    private static boolean hitHorizontal(Contact contact, int tileX, int tileY, int startX, int startY, int endY,
            int lineY, boolean fromAbove) {
        int dir = fromAbove ? 1 : -1;
        // A segment that starts and ends exactly on the top edge is resting on it, not landing, so
        // it does not count.
        if (startY == endY && endY == lineY && lineY == 0 && fromAbove) {
            return false;
        }
        if (startY != endY && dir * startY <= dir * lineY && dir * endY >= dir * lineY) {
            contact.hitX = tileX + startX;
            contact.hitY = tileY + lineY;
            contact.offsetX = 0;
            contact.offsetY = -dir;
            contact.normalX = 0;
            contact.normalY = -dir << 10;
            // Surface codes: 1 is a floor on the top edge, 10 a floor at any other height, and 17
            // a ceiling hit from below.
            contact.surface = fromAbove ? lineY == 0 ? 1 : 10 : 17;
            return true;
        }
        return false;
    }

    // 竖直线碰撞（墙面）
    private static boolean hitVertical(Contact contact, int tileX, int tileY, int startX, int startY, int endX,
            int lineX, boolean fromLeft) {
        int dir = fromLeft ? 1 : -1;
        // Only a segment that actually moves in x and reaches or passes lineX counts. Surface 8 is
        // a wall met moving right, 9 one met moving left.
        if (startX != endX && dir * startX <= dir * lineX && dir * endX >= dir * lineX) {
            contact.hitX = tileX + lineX;
            contact.hitY = tileY + startY;
            contact.offsetX = -dir;
            contact.offsetY = 0;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = fromLeft ? 8 : 9;
            return true;
        }
        return false;
    }

    // 45度斜坡碰撞
    private static boolean hitSlope(Contact contact, int tileX, int tileY, int startX, int startY, int endX, int endY,
            int size, boolean rising) {
        int dir = rising ? -1 : 1;
        int baseX = rising ? 1024 : 0;
        // The diagonal runs from (baseX, 1024) to the opposite top corner. A segment counts if it
        // starts on or behind the diagonal and ends on or past it, or leaves through the bottom of
        // the cell.
        if (startY <= 1024 && dir * startX <= dir * baseX + (1024 - startY)
                && (endY >= 1024 || dir * endX >= dir * baseX + (1024 - endY))) {
            contact.hitX = tileX + (endX + startX) / 2;
            contact.hitY = tileY - (endX + startX) / 2 * dir - (baseX - 1024);
            contact.offsetX = 0;
            contact.offsetY = -2;
            // The normal has length about 1024 at 45 degrees. 102400/141 is 726, and 726 is also
            // used for y, since 1024/sqrt(2) is about 724.
            contact.normalX = dir * -102400 / 141;
            contact.normalY = -726;
            contact.surface = rising ? 7 : 6;
            return true;
        }
        return false;
    }

    // 图块边缘的攀爬点
    private static boolean hitLedgeCorner(Contact contact, int tileX, int tileY, int startX, int startY, int endX,
            int endY, int edgeWidth, int limit, boolean rightSide) {
        int dir = rightSide ? -1 : 1;
        // The first case is a horizontal move starting exactly on the cell's outer side, in the
        // upper half (y < 511). The second is a vertical move starting on the top edge within
        // edgeWidth of that side.
        if (startY < 511 && startX != endX && (!rightSide && startX == 0 || rightSide && startX == 1024)) {
            contact.hitX = tileX + (rightSide ? 1024 : 0);
            contact.hitY = tileY + startY;
            contact.offsetX = -dir;
            contact.offsetY = -1;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        if (startY == 0 && startY != endY && (!rightSide && startX < edgeWidth || rightSide && startX > 1024 - edgeWidth)) {
            contact.hitX = tileX + (rightSide ? 1024 : 0);
            contact.hitY = tileY;
            contact.offsetX = -dir;
            contact.offsetY = -1;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        return false;
    }

    // 窄平台上下表面
    private static boolean hitPlatformSegment(Contact contact, int tileX, int tileY, int startX, int startY, int endY,
            int segWidth, int segStart, boolean fromAbove) {
        int dir = fromAbove ? 1 : -1;
        int lineY = fromAbove ? 0 : 1024;
        // Only the 256-unit strip starting at segStart takes part. Top hits give surface 13 and
        // bottom hits give surface 14.
        if (startY != endY && dir * startY <= dir * lineY && dir * endY >= dir * lineY && startX >= segStart
                && startX <= segStart + 256) {
            contact.hitX = tileX + startX;
            contact.hitY = tileY + lineY;
            contact.offsetX = 0;
            contact.offsetY = -dir;
            contact.normalX = 0;
            contact.normalY = -dir << 10;
            contact.surface = fromAbove ? 13 : 14;
            return true;
        }
        return false;
    }

    // 矮墙碰撞
    private static boolean hitLowWall(Contact contact, int tileX, int tileY, int startX, int startY, int endX,
            int height, boolean fromLeft) {
        int dir = fromLeft ? 1 : -1;
        int lineX = fromLeft ? 0 : 1024;
        // Only the top 256 units of the cell's outer side block the move.
        if (startY <= 256 && startX != endX && dir * startX <= dir * lineX && dir * endX >= dir * lineX) {
            contact.hitX = tileX + lineX;
            contact.hitY = tileY + startY;
            contact.offsetX = -dir;
            contact.offsetY = 0;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = fromLeft ? 8 : 9;
            return true;
        }
        return false;
    }

    // 图块内侧的攀爬点
    private static boolean hitInnerLedge(Contact contact, int tileX, int tileY, int startX, int startY, int endX,
            int endY, int edgeWidth, int limit, int innerX, boolean rightSide) {
        int dir = rightSide ? -1 : 1;
        // A segment starting on the top edge within the 256 units next to the inner edge at 768
        // (or at 256 when rightSide) grabs that edge.
        if (startY == 0 && (!rightSide && startX >= 768 && startX < 1024 || rightSide && startX > 0 && startX <= 256)) {
            contact.hitX = tileX + (rightSide ? 256 : 768);
            contact.hitY = tileY + 1;
            contact.offsetX = -dir;
            contact.offsetY = 0;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        int crossY;
        // The y of the crossing of the inner edge must be in the upper half (< 511).
        if ((!rightSide && startX <= 768 && endX >= 768 || rightSide && startX >= 256 && endX <= 256)
                && (crossY = startX == endX ? startY
                        : (endY - startY) / (endX - startX) * (rightSide ? 256 - startX : 768 - startX) + startY) < 511) {
            contact.hitX = tileX + (rightSide ? 256 : 768);
            contact.hitY = tileY + startY + (startY < 1024 ? 1 : 0);
            contact.offsetX = -dir;
            contact.offsetY = 0;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        return false;
    }

    // 对齐到下一条网格线
    private static int alignToGrid(int value, int shift, boolean upward) {
        // A value already on a grid line stays there: 2048 gives 2048 either way. Rounding up
        // gives 2049 to 3072, rounding down gives 2049 to 2048. The shift is arithmetic, so
        // negative values round toward negative infinity.
        if (upward) {
            return (value - 1 >> 10) + 1 << 10;
        }
        return value >> 10 << 10;
    }

    // 坐标所在的格子
    private static int cellOf(int value, int shift, boolean upward) {
        // Moving in the positive direction, a point exactly on a grid line belongs to the cell it
        // is leaving. With 2048, upward gives cell 1 and downward gives cell 2.
        if (upward) {
            return value - 1 >> 10;
        }
        return value >> 10;
    }

    // 按标志位查询当前角色附近的图块
    private static int probeTile(int flags) {
        int ignoreHanging = (flags & 0x10) != 0 ? 1 : 0;
        int forceTip = (flags & 0x20) != 0 ? 1 : 0;
        int fromContact = (flags & 0x40) != 0 ? 1 : 0;
        int px = riders[currentActorIndex].x + (riders[currentActorIndex].hanging && ignoreHanging == 0 || forceTip != 0
                ? riders[currentActorIndex].offsetX : 0);
        int py = riders[currentActorIndex].y + (riders[currentActorIndex].hanging && ignoreHanging == 0 || forceTip != 0
                ? riders[currentActorIndex].offsetY : 0);
        if ((flags & 0x200) != 0) {
            px += 5 * (riders[currentActorIndex].facingRight ? 1 : -1);
        }
        if ((flags & 0x400) != 0) {
            px += 512 * (riders[currentActorIndex].facingRight ? 1 : -1);
        }
        int dirX = (flags & 1) == 0 ? (flags & 2) == 0 ? 0 : -1 : 1;
        int dirY = (flags & 4) == 0 ? (flags & 8) == 0 ? 0 : -1 : 1;
        // Row offsets are mirrored when gravity is not positive, so "below" follows gravity.
        int offsetY = riders[currentActorIndex].gravity > 0 ? dirY : -dirY;
        if ((flags & 0x80) != 0) {
            offsetY = -1;
        } else if ((flags & 0x100) != 0) {
            offsetY = 1;
        } else if ((flags & 0x800) != 0) {
            offsetY -= 2;
        }
        if (fromContact != 0) {
            int mapCol = probe.tileCol + dirX;
            int mapRow = probe.tileRow + offsetY;
            if (mapCol >= 0 && mapRow >= 0 && mapCol < mapWidth && mapRow < mapHeight) {
                short tile;
                // Tile ids above 26 read as empty (0).
                if ((tile = tileGrid[mapRow * mapWidth + mapCol]) <= 26) {
                    return tile;
                }
                return 0;
            }
            return -1;
        }
        // Subtracting the held surface's unit normal moves the point one unit into the touched
        // surface, so the lookup lands on that tile rather than on the empty cell beside it.
        if ((riders[currentActorIndex].hanging ? contacts[3 * currentActorIndex].surface
                : contacts[3 * currentActorIndex + 2].surface) != 0) {
            px -= riders[currentActorIndex].hanging ? contacts[3 * currentActorIndex].offsetX
                    : contacts[3 * currentActorIndex + 2].offsetX;
            py -= riders[currentActorIndex].hanging ? contacts[3 * currentActorIndex].offsetY
                    : contacts[3 * currentActorIndex + 2].offsetY;
        }
        // Rounding follows facing and gravity: a point on a grid line belongs to the cell the
        // actor faces, and to the cell above it when gravity is positive.
        int col = cellOf(px, 10, !riders[currentActorIndex].facingRight) + (riders[currentActorIndex].facingRight ? dirX : -dirX);
        int row = cellOf(py, 10, riders[currentActorIndex].gravity > 0) + offsetY;
        if (col >= 0 && col <= mapWidth && row >= 0 && row <= mapHeight) {
            return tileAt(col, row);
        }
        return -1;
    }

    // 用探测对象扫描角色的移动
    private static boolean sweepActor(Sprite actor, int moveY, int mode) {
        // Cleared first, so a contact left from an earlier sweep cannot start surface following in
        // traceMove.
        probe.surface = 0;
        int startX = actor.x;
        int startY = actor.y;
        // Horizontal speed is scaled by 400/1024 per sweep; a velocityX of 1024 moves 400 units.
        int endX = startX + actor.velocityX * 400 / 1024;
        int endY = startY + moveY;
        if (actor.hanging) {
            startX += actor.offsetX;
            startY += actor.offsetY;
            endX += actor.offsetX;
            endY += actor.offsetY;
        }
        return traceMove(probe, startX, startY, endX, endY, true, actor.hanging, false, actor.facingRight);
    }

    private static boolean isKeyDown(int mask) {
        boolean pressed = (riders[currentActorIndex].inputMask & mask) != 0;
        // While bounceState is nonzero, every key reads as released.
        if (bounceState == 0) {
            return pressed;
        }
        return false;
    }

    // 让当前角色贴到图块左侧或右侧的墙上
    private static void snapToWall(boolean leftSide, int tileX, int tileY) {
        if (leftSide) {
            hitVertical(contacts[3 * currentActorIndex], tileX, tileY, 0, 0, 1024, 0, true);
        } else {
            hitVertical(contacts[3 * currentActorIndex], tileX, tileY, 1024, 0, 0, 1024, false);
        }
        contacts[3 * currentActorIndex + 2].surface = 0;
    }

    // 近似计算向量长度
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        int result = small * 441 + large * 1007;
        if (large < small << 4) {
            result -= large * 40;
        }
        return result >> 10;
    }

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
        inputBits = 0;
        eventFlags = 0;
    }

    private static int actionDuration(int action) {
        int duration;
        // A negative stored duration means the action lasts 100 plus one eighth of the sprite's
        // current speed.
        if ((duration = actionTable[action * 14]) >= 0) {
            return duration;
        }
        return 100 + (riders[currentActorIndex].groundSpeed >> 3);
    }

    private static void setAction(int action) {
        if (playerIndex == currentActorIndex) {
            // Leaving a trick action records its points in the combo.
            switch (actionTable[currentAction[currentActorIndex] * 14 + 12]) {
                case 1:
                case 3:
                    {
                        int trickPoints = actionTable[currentAction[currentActorIndex] * 14 + 13];
                        int raisesMultiplier = actionTable[currentAction[currentActorIndex] * 14 + 12] == 3 ? 1 : 0;
                        if (combos[playerIndex].pendingPoints != 0) {
                            announceTrick(combos[playerIndex].trickPoints[combos[playerIndex].trickCount]);
                        } else if (combos[playerIndex].trickCount > 0) {
                            announceTrick(combos[playerIndex].trickPoints[combos[playerIndex].trickCount - 1]);
                        }
                        if (combos[playerIndex].pendingPoints != 0) {
                            resolvePendingTrick();
                        }
                        combos[playerIndex].lastTrickTime = elapsedTime;
                        // Points are scaled by the multiplier in effect before a type-3 trick
                        // raises it, so the raise applies from the next trick.
                        combos[playerIndex].trickPoints[combos[playerIndex].trickCount++] = trickPoints * combos[playerIndex].multiplier;
                        // The list holds eight entries; when full it keeps only the newest in slot
                        // 0, so older tricks drop out of later bail penalties.
                        if (combos[playerIndex].trickCount == 8) {
                            combos[playerIndex].trickCount = 1;
                            combos[playerIndex].trickPoints[0] = combos[playerIndex].trickPoints[7];
                            for (int i = 1; i < 8; i++) {
                                combos[playerIndex].trickPoints[i] = 0;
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
                addEffect(1, riders[currentActorIndex].x, riders[currentActorIndex].y, 0);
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
        currentAction[currentActorIndex] = action;
        actionTimer[currentActorIndex] = actionDuration(action);
        if ((actionTable[currentAction[currentActorIndex] * 14 + 8] & 0x8000) != 0) {
            riders[currentActorIndex].groundSpeed = riders[currentActorIndex].spin;
        }
        if (actionTable[currentAction[currentActorIndex] * 14 + 6] != -1) {
            setupSprite(actionTable[currentAction[currentActorIndex] * 14 + 6], actionTimer[currentActorIndex], actionTable[currentAction[currentActorIndex] * 14 + 7]);
        }
        if (currentActorIndex == playerIndex && actionTable[currentAction[currentActorIndex] * 14 + 12] != -1) {
            switch (actionTable[currentAction[currentActorIndex] * 14 + 12]) {
                case 0:
                    // Bail: the combo's tricks count against the score and energy drops.
                    vibrate(100);
                    combos[playerIndex].score = 0;
                    for (int i = 0; i < combos[playerIndex].trickCount; i++) {
                        combos[playerIndex].score -= combos[playerIndex].trickPoints[i] * combos[playerIndex].penaltyFactor;
                        combos[playerIndex].trickPoints[i] = 0;
                    }
                    combos[playerIndex].trickCount = 0;
                    combos[playerIndex].pendingPoints = 0;
                    combos[playerIndex].lastTrickTime = -1;
                    combos[playerIndex].trickTotal = 0;
                    updateScoreDisplay();
                    // The energy-loss effect shows only when losing 2048 crosses a multiple of
                    // 1024.
                    if (boostEnergy >> 10 > boostEnergy - 2048 >> 10) {
                        addEffect(196612, screenWidth - 5 - 21 - 20, 36, 0);
                        boostFlash = -400;
                    }
                    // Energy is clamped at zero instead of going negative.
                    if ((boostEnergy -= 2048) < 0) {
                        boostEnergy = 0;
                    }
                    updateEnergyDisplay();
                    return;
                case 2:
                case 5:
                    {
                        int trickPoints = actionTable[currentAction[currentActorIndex] * 14 + 13];
                        int pendingAction = currentAction[currentActorIndex];
                        // Types 2 and 5 only store the trick as pending; it is scored when a later
                        // type-1 or type-3 action starts.
                        if (combos[playerIndex].trickCount > 0 && combos[playerIndex].pendingPoints == 0 && trickPoints > 0) {
                            announceTrick(combos[playerIndex].trickPoints[combos[playerIndex].trickCount - 1]);
                        }
                        combos[playerIndex].pendingPoints = trickPoints;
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
        for (int action = currentAction[currentActorIndex]; action != -1; action = fallback) {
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
                    if (checkCondition((conditions = actionTable[transitions + (t << 1) + 1]) & 0xff) && ((rest1 = conditions >> 8) == 0 || checkCondition(rest1 & 0xff)
                            && ((rest2 = rest1 >> 8) == 0 || checkCondition(rest2 & 0xff) && ((rest3 = rest2 >> 8) == 0 || checkCondition(rest3 & 0xff))))) {
                        setAction(actionTable[transitions + (t << 1) + 2]);
                        return true;
                    }
                }
            }
        }
        if (actionTimer[currentActorIndex] != -1) {
            // -2 marks an expired timer; -1 means the action never times out and is skipped above.
            actionTimer[currentActorIndex] = actionTimer[currentActorIndex] - elapsed >= 0 ? actionTimer[currentActorIndex] - elapsed : -2;
            // On expiry the timeout action at offset 1 starts, unless it is -1, in which case the
            // action stays in its expired state.
            if (actionTimer[currentActorIndex] == -2 && actionTable[currentAction[currentActorIndex] * 14 + 1] != -1) {
                setAction(actionTable[currentAction[currentActorIndex] * 14 + 1]);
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
        int leadX = sprite.velocityX * halfWidth / 4143;
        int leadY = sprite.velocityY * halfHeight / 4143;
        halfHeight += 768;
        // The vertical range shifts with how far down the map the sprite is, and is widened by
        // three quarters of a tile beforehand.
        int rangeY = halfHeight + (sprite.drawY * ((screenHeight << 10) / 32) / (mapHeight << 10) - (screenHeight >> 1 << 10) / 32 << 8 >> 10);
        int offsetX = clamp(leadX, -halfWidth, halfWidth);
        int offsetY = clamp(leadY, -rangeY, rangeY);
        int direction = sprite.velocityX > 0 ? 1 : -1;
        // No horizontal lead when a wall is just ahead.
        for (int i = 0; i < 4; i++) {
            // Both the tile at the sprite's row and the one above must block, so a single low step
            // still allows lead.
            if (blocksMovement(sprite.velocityX, tileAt((sprite.drawX >> 10) + i * direction, sprite.drawY >> 10))
                    && blocksMovement(sprite.velocityX, tileAt((sprite.drawX >> 10) + i * direction, (sprite.drawY >> 10) - 1))) {
                offsetX = 0;
            }
        }
        setCameraTarget(sprite.drawX - halfWidth + offsetX, sprite.drawY - rangeY + offsetY);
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
            targetX = (pathCells[cameraStop - 1 << 1] << 10) + 512 - (screenWidth >> 1 << 10) / 32;
            targetY = (pathCells[(cameraStop - 1 << 1) + 1] << 10) + 512 - (screenHeight >> 1 << 10) / 32;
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
        int progress;
        // A negative or past-the-end time is clamped so the curve never runs beyond its endpoints;
        // a zero duration divides by zero.
        if ((progress = (time << 14) / duration) < 0) {
            progress = 0;
        }
        if (progress > 32768) {
            progress = 32768;
        }
        // Smoothstep-shaped curve on a 2^14 scale: (24576 - p) * p^2 gives 0 at p = 0 and 16384 at
        // p = 16384, rising slowly at both ends.
        return lerp(from, to, (((24576 - progress) * progress >> 13) * progress >> 14) * duration >> 14, duration);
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
                targetX = (pathCells[cameraStop - 1 << 1] << 10) + 512 - (screenWidth >> 1 << 10) / 32;
                targetY = (pathCells[(cameraStop - 1 << 1) + 1] << 10) + 512 - (screenHeight >> 1 << 10) / 32;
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
            cameraX = clamp(cameraX, riders[playerIndex].x - (screenWidth >> 1 << 10) / 32 - marginX, riders[playerIndex].x - (screenWidth >> 1 << 10) / 32 + marginX);
            // The vertical window is offset by half a tile (512) so the player is framed slightly
            // above their feet.
            cameraY = clamp(cameraY, riders[playerIndex].y - (screenHeight >> 1 << 10) / 32 - 512 - marginY, riders[playerIndex].y - (screenHeight >> 1 << 10) / 32 - 512 + marginY);
        }
        // The camera is clamped so it never shows past the right or bottom map edge; only X is
        // kept at or above zero.
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - (screenWidth << 10) / 32);
        cameraY = cameraY > (mapHeight << 10) - (screenHeight << 10) / 32 ? (mapHeight << 10) - (screenHeight << 10) / 32 : cameraY;
    }

    // Handles pickups and the level's goal condition; returns true once the level ends.
    private static boolean checkGoal() {
        int centerX = riders[playerIndex].x + (riders[playerIndex].offsetX >> 1) >> 10;
        int centerY = riders[playerIndex].y + (riders[playerIndex].offsetY >> 1) >> 10;
        int tileX = riders[playerIndex].x >> 10;
        int tileY = riders[playerIndex].y >> 10;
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
                    levelStats[6 * playerIndex + 5] = elapsedTime;
                    sortRanks();
                    advanceState();
                    return true;
                }
                // Items must be collected in order.
                if (item >= 0 && (collectibleMask & 1 << item) != 0 && (item == 0 || (collectibleMask & 1 << item - 1) == 0)) {
                    collectibleMask ^= 1 << item;
                    bounceState = 0x1f400 | 1 << item;
                    if (goalType == 0) {
                        // Collection times fill result slots 0 to 4; slot 5 holds the finish time,
                        // so more than five ordered items would overwrite it.
                        levelStats[6 * playerIndex + collectCount] = elapsedTime;
                        collectCount++;
                    }
                }
                if (partyMode && elapsedTime >= levelData[currentLevel * 28 + 5]) {
                    levelStats[6 * playerIndex + 5] = 0;
                    sortRanks();
                    advanceState();
                    return true;
                }
                break;
            case 1:
                if (item >= 0 && (collectibleMask & 1 << item) != 0) {
                    collectibleMask ^= 1 << item;
                    bounceState = 0x1f400 | 1 << item;
                    if (--itemsLeft == 0) {
                        levelStats[6 * playerIndex + 5] = elapsedTime;
                        sortRanks();
                        advanceState();
                        return true;
                    }
                }
                if (partyMode && elapsedTime >= targetValue) {
                    levelStats[6 * playerIndex + 5] = 0;
                    sortRanks();
                    advanceState();
                    return true;
                }
                break;
            case 2:
                if (centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1)) {
                    levelStats[6 * playerIndex + 5] = elapsedTime;
                    sortRanks();
                    advanceState();
                    return true;
                }
                if (levelData[currentLevel * 28 + 4] - elapsedTime < 0) {
                    levelFailed = true;
                    // Running out of time finishes the level with the full time allowance, or zero
                    // when the level is time-limited.
                    levelStats[6 * playerIndex + 5] = partyMode ? 0 : levelData[currentLevel * 28 + 4];
                    sortRanks();
                    advanceState();
                    return true;
                }
                break;
            case 3:
                if (item >= 0 && (collectibleMask & 1 << item) != 0) {
                    if (currentLevel == 2 || currentLevel == 3 || currentLevel == 6) {
                        pickupEffect = 2;
                        pickupEffectTimer = 3;
                    }
                    collectibleMask ^= 1 << item;
                    bounceState = 0x1f400 | 1 << item;
                    itemsLeft--;
                }
                // Ends when a positive time limit runs out, or on reaching the goal with every
                // item taken.
                if (targetValue > 0 && targetValue - elapsedTime <= 0 || centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1) && itemsLeft == 0) {
                    levelStats[6 * playerIndex + 5] = elapsedTime;
                    sortRanks();
                    advanceState();
                    return true;
                }
                break;
            case 4:
            case 5:
                if (item >= 0 && (collectibleMask & 1 << item) != 0) {
                    pickupEffect = 2;
                    pickupEffectTimer = 3;
                    collectibleMask ^= 1 << item;
                    bounceState = 0x1f400 | 1 << item;
                }
                // One-time hints shown on the first use of these actions.
                if (currentAction[currentActorIndex] == 40 && (hintMask & 2) != 0) {
                    hintMask ^= 2;
                    showDialog(-1, strings[170], 1000, false, false);
                } else if ((currentAction[currentActorIndex] == 86 || currentAction[currentActorIndex] == 82) && (hintMask & 4) != 0) {
                    hintMask ^= 4;
                    showDialog(-1, strings[171], 1000, false, false);
                }
                // Reaching the goal here needs only item 0 collected, and the player is placed
                // just below the goal tile row moving upward.
                if (centerX == goalTileX && (centerY == goalTileY || centerY == goalTileY - 1) && (collectibleMask & 1) == 0) {
                    riders[currentActorIndex].drawOffsetY = -1536;
                    riders[currentActorIndex].offsetY = -1536;
                    riders[currentActorIndex].y = riders[currentActorIndex].drawY = (goalTileY + 1 << 10) - 1;
                    riders[currentActorIndex].attached = false;
                    advanceState();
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
                if (tileGrid[row * mapWidth + col] == 63) {
                    // The object is placed at the tile's horizontal centre and bottom edge; the
                    // marker is then cleared so it spawns once.
                    addEffect(2, (col << 10) + 512, (row << 10) + 1024, 0);
                    tileGrid[row * mapWidth + col] = 0;
                }
            }
        }
    }

    private static int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return tileGrid[y * mapWidth + x];
        }
        return -1;
    }

    // Draws an arrow at the screen edge pointing toward an off-screen checkpoint or the goal.
    private static void drawTargetIndicator(int checkpoint) {
        int spriteX = riders[currentActorIndex].drawX - cameraX << 5 >> 10;
        int spriteY = riders[currentActorIndex].drawY - cameraY << 5 >> 10;
        int targetX;
        int targetY;
        // Indices below the checkpoint count pick a checkpoint; any other value points at the
        // goal.
        if (checkpoint < checkpointCount) {
            targetX = (pathCells[checkpoint << 1] << 10) - cameraX << 5 >> 10;
            targetY = (pathCells[(checkpoint << 1) + 1] << 10) - cameraY << 5 >> 10;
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
            targetY = interpolateY(right, spriteX, spriteY, targetX, targetY);
            targetX = right;
            offScreen = 1;
        }
        if (targetY > bottom) {
            targetX = interpolateX(bottom, spriteX, spriteY, targetX, targetY);
            targetY = bottom;
            transform = 1;
            offScreen = 1;
        }
        if (targetX < 5) {
            targetY = interpolateY(5, spriteX, spriteY, targetX, targetY);
            targetX = 5;
            transform = 4;
            offScreen = 1;
        }
        if (targetY < 5) {
            targetX = interpolateX(5, spriteX, spriteY, targetX, targetY);
            targetY = 5;
            transform = 3;
            offScreen = 1;
        }
        if (offScreen != 0) {
            // Nothing is drawn when the target is already on screen.
            drawSpriteFrame(168, targetX, targetY, Graphics.VCENTER | Graphics.HCENTER, transform);
        }
    }

	private static void drawStatusBar() {
		switch (goalType) {
		case 0: {
			int remaining = levelData[currentLevel * 28 + 5] - elapsedTime;
			// Near the end the timer blinks: with 10 s or less left it is hidden during the last
			// 250 ms of each second.
			if (!partyMode || remaining > 10000 || remaining % 1000 < 750) {
				drawText(new StringBuffer().append("").append(formatTime(elapsedTime, false)).toString(), 5, 5, Graphics.TOP | Graphics.LEFT);
			}
			drawTargetIndicator(collectCount);
			break;
		}
		case 1: {
			int remaining;
			// A passed deadline shows as zero, never a negative time.
			if ((remaining = targetValue - elapsedTime) < 0) {
				remaining = 0;
			}
			if (remaining <= 10000 && remaining % 1000 >= 750) {
				break;
			}
			drawText(formatTime(remaining, false), 5, 5, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 2: {
			int remaining;
			if ((remaining = levelData[currentLevel * 28 + 4] - elapsedTime) < 0) {
				remaining = 0;
			}
			if (remaining > 10000 || remaining % 1000 < 750) {
				drawText(new StringBuffer().append("").append(formatTime(remaining, false)).toString(), 5, 5, Graphics.TOP | Graphics.LEFT);
			}
			drawTargetIndicator(collectCount);
			break;
		}
		case 3:
			if (targetValue > 0) {
				int remaining;
				if ((remaining = targetValue - elapsedTime) < 0) {
					remaining = 0;
				}
				if (remaining <= 10000 && remaining % 1000 >= 750) {
					break;
				}
				drawText(formatTime(remaining, false), 5, 5, Graphics.TOP | Graphics.LEFT);
				break;
			}
			// With no deadline the raw value is shown, 5 px lower.
			drawText(formatTime(targetValue, false), 5, 10, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		for (int i = 0; i < checkpointCount; i++) {
			// Each path slot uses frame 178 when its bit in collectibleMask is set and 179 otherwise,
			// spaced 11 px apart.
			drawSpriteFrame(
					178 + ((collectibleMask & 1 << i) != 0 ? 0 : 1), 5 + i * 11, 30, Graphics.TOP | Graphics.LEFT,
					0);
		}
		drawScore(playerIndex);
		int[] colors = new int[]
				{16776960, 15975436, 16751617, 16730112, 16451330};
		// boostEnergy holds a level in the bits above 10 and a fill of 0..1023 below; 2600 gives
		// level 2 at fill 552.
		int level = boostEnergy >> 10, fraction = boostEnergy & 1023;
		if (level > 5) {
			level = 5;
		}
		int barY = 25;
		int levelFrame;
		int imgWidth = getImageWidth(levelFrame = level + 171);
		int barX = screenWidth - 5 - imgWidth + (imgWidth >> 2);
		int offsetX = 0;
		if (boostFlash < 0) {
			// shake the bar vertically while the flash counts up
			barY = 25 + hashInt(currentTime >> 6) % 11;
		} else {
			// While the flash counts down the bar slides sideways along the sine table; 400 flash
			// units span half the 512-entry table.
			offsetX = sineTable[(boostFlash << 8) / 400 & 511] * (imgWidth + 5 + (imgWidth >> 2)) >> 10;
			barX += offsetX;
		}
		// At the top level the bar shows as full and pulses between the first and last colour.
		if (level > 4) {
			fraction = 1023;
			graphics.setColor(blendColor(colors[0], colors[4], abs(sineTable[currentTime >> 2 & 511]) >> 2));
		} else {
			graphics.setColor(colors[level]);
		}
		// The fill is scaled to the 38 px bar, so 512 gives 19 px.
		int width = fraction * 38 / 1024;
		graphics.fillRect(barX - 42 + 2, barY + 3, width, 18);
		graphics.setColor(12369084);
		graphics.fillRect(barX - 42 + 2 + width, barY + 3, 38 - width, 18);
		drawSpriteFrame(170, barX, barY, Graphics.TOP | Graphics.RIGHT, 0);
		drawSpriteFrame(levelFrame, screenWidth - 5 + offsetX, barY + (imgWidth >> 3), Graphics.TOP | Graphics.RIGHT, 0);
		// Negative flash values count up and positive ones down, both stopping at 0.
		if (boostFlash < 0) {
			if ((boostFlash += frameDelta) > 0) {
				boostFlash = 0;
				return;
			}
		} else if ((boostFlash -= frameDelta) < 0) {
			boostFlash = 0;
		}
	}

	private static int markerFont(int mode) {
		switch (mode) {
		case 1:
			return 1024;
		case 2:
			return 0;
		default:
			return 0;
		}
	}

	// returns a packed size, width in the high 16 bits and height in the low 16 bits
	private static int inlineImageSize(int region) {
		if (region == 13) {
			return 2162713;
		}
		if (region == 14) {
			return getImageWidth(0) << 16 | getImageHeight(0);
		}
		if (region == 15) {
			return getImageWidth(0) << 16 | getImageHeight(0);
		}
		if (region == 16) {
			// The shift binds after the subtraction, so 24 is taken off both width and height.
			return getImageWidth(123) - 24 << 16 | getImageHeight(123) - 24;
		}
		if (region == 1) {
			return maxX - minX << 16 | maxY - minY;
		}
		if (region >= 2 && region < 12) {
			return 1376277;
		}
		return 0;
	}

	private static void loadAccessions() {
		accessions = new Accession[120];
		for (int i = 0; i < 120; i++) {
			accessions[i] = new Accession();
		}
		byte[] record;
		// With no stored record the defaults are built from the level table.
		if ((record = loadRecord("accession")) == null) {
			initAccessions();
			return;
		}
		try {
			byteIn = new ByteArrayInputStream(record);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < 120; i++) {
				accessions[i] = new Accession();
				accessions[i].name = dataIn.readUTF();
				accessions[i].difficulty = dataIn.readInt();
				accessions[i].value = dataIn.readInt();
			}
			byteIn = null;
			dataIn = null;
			return;
		} catch (Exception ex) {
			// A record that cannot be read whole is replaced by the defaults.
			initAccessions();
			return;
		}
	}

	private static void initAccessions() {
		for (int i = 0; i < 120; i++) {
			int group;
			// Each group of five entries takes one label string, so entries 0 to 19 share
			// strings[77].
			accessions[i].name = (group = i / 5) <= 3 ? strings[77] : group <= 5 ? strings[78] : group <= 9 ? strings[79]
					: group <= 11 ? strings[80] : group <= 15 ? strings[81] : group <= 17 ? strings[82] : group <= 21 ? strings[83] : strings[84];
			accessions[i].difficulty = levelData[i / 2 / 5 * 28 + 12];
			// Even entries get a positive delta and odd entries a negative one, both taken from
			// the same (i / 2) slot of the level table.
			int sign = (i & 1) == 0 ? 1 : 0, half = i / 2;
			accessions[i].value = sign != 0 ? levelData[half / 5 * 28 + 13 + half % 5 * 3 + 2]
					: -levelData[half / 5 * 28 + 13 + half % 5 * 3 + 1];
		}
	}

	private static void saveAccessions() {
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < 120; i++) {
				dataOut.writeUTF(accessions[i].name);
				dataOut.writeInt(accessions[i].difficulty);
				dataOut.writeInt(accessions[i].value);
			}
			byte[] record = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			saveRecord("accession", record);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void setFlag(int index, int bit) {
		byte before;
		// The bit is only ever set, never cleared.
		byte after = (byte) ((before = options[index + 8]) | 1 << bit);
		options[index + 8] = after;
		saveOptions();
		int countBefore = countBits(before), countAfter = countBits(after);
		firstClear = false;
		// Only a newly set bit updates unlockedLevel: it becomes the level whose unlock threshold
		// equals the new total, or -1 if none does.
		if (countBefore != countAfter) {
			firstClear = true;
			int total = sumProgress();
			int i = 0;
			int found;
			while (true) {
				if (i >= 12) {
					found = -1;
					break;
				}
				if (levelData[i * 28 + 8] == total) {
					found = i;
					break;
				}
				i++;
			}
			unlockedLevel = found;
			return;
		}
	}

	private static boolean isFlagSet(int index, int bit) {
		if ((options[index + 8] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isComplete(int index) {
		// A level is complete once every one of its first levelData[index * 28 + 2] bits is set.
		for (int i = 0; i < levelData[index * 28 + 2]; i++) {
			if (!isFlagSet(index, i)) {
				return false;
			}
		}
		return true;
	}

	private static int sumProgress() {
		int total = 0;
		for (int i = 0; i < 12; i++) {
			// Progress bytes for the 12 levels sit at options offsets 8 to 19.
			total += countBits(options[i + 8]);
		}
		return total;
	}

	private static boolean isUnlocked(int index) {
		if (sumProgress() >= levelData[index * 28 + 8]) {
			return true;
		}
		return false;
	}

	private static void loadLevel() {
		loadTexts(3);
		loadSprite(3);
		stopSoundsIfInitialized(2);
		if (goalType != 4 && goalType != 5) {
			musicIndex = 3 + levelRow;
		} else {
			musicIndex = 2;
		}
		requestSoundBank(musicIndex);
		loadSpriteBank(1, 1500);
		loadSprite(8);

		levelMaps = new short[12][];
		levelTileGrids = new short[12][];
		for (int i = 0; i < 12; i++) {
			levelMaps[i] = readBankShorts(config[61 + levelData[i * 28 + 1] * 3],
					config[61 + (levelData[i * 28 + 1] * 3 + 1)], config[61 + (levelData[i * 28 + 1] * 3 + 2)],
					null);
			levelTileGrids[i] = new short[levelMaps[i][0] * levelMaps[i][1]];
		}
		int level = currentLevel;
		int modesToSkip = goalType;

		short[] layer;
		mapWidth = (layer = levelMaps[level])[0];
		mapHeight = layer[1];
		pathCells = new int[32];
		tileGrid = levelTileGrids[level];
		// run-length encoded tiles: (run - 1, value) pairs
		int pos = 2;
		int x = 0;
		do {
			int run = layer[pos++] + 1;
			short value = layer[pos++];
			while (--run >= 0) {
				tileGrid[x++] = value;
			}
		} while (x < mapWidth * mapHeight);
		// skip the start data of the other modes, each terminated by -1
		while (modesToSkip > 0) {
			if (layer[pos++] == -1) {
				modesToSkip--;
			}
		}
		startTileX = layer[pos++];
		startTileY = layer[pos++];
		goalTileX = -1;
		goalTileY = -1;
		// A -2 marks an absent goal; the goal stays at -1 and only the marker is consumed.
		if (layer[pos] != -2) {
			goalTileX = layer[pos++];
			goalTileY = layer[pos++];
		} else {
			pos++;
		}

		figureX = -1;
		figureY = -1;
		if (layer[pos] != -2) {
			// Background offsets are kept shifted left by 10, so a stored 3 becomes 3072.
			figureX = layer[pos++] << 10;
			figureY = layer[pos++] << 10;
		} else {
			pos++;
		}
		int cellCount = 0;
		// Path cells are (x, y) pairs ended by -1; pathCells holds 32 ints, so at most 16 pairs
		// fit.
		while (layer[pos] != -1) {
			short posX = layer[pos++];
			short posY = layer[pos++];
			pathCells[cellCount++] = posX;
			pathCells[cellCount++] = posY;
			// The cell and the one above it get 48 plus the 1-based pair number, so the third pair
			// writes 51.
			tileGrid[posY * mapWidth + posX] = (short) (48 + (cellCount >> 1));
			tileGrid[(posY - 1) * mapWidth + posX] = (short) (48 + (cellCount >> 1));
		}
		checkpointCount = cellCount >> 1;
		bounceState = 0;
		columnBottoms = new short[mapWidth];
		// Rows run bottom to top and a row only replaces a smaller one, so columnBottoms ends up
		// holding the largest row index (the lowest solid tile) in each column, or 0 where there is none.
		for (int row = mapHeight - 1; row >= 0; row--) {
			for (int col = 0; col < mapWidth; col++) {
				switch (tileGrid[row * mapWidth + col]) {
				case 1:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
					if (row > columnBottoms[col]) {
						columnBottoms[col] = (short) row;
					}
					break;
				default:
					break;
				}
			}
		}
		theme = currentLevel / 3;
		themeColors = readBankInts(1, 12246, 64, null);
		loadSprite(4 + theme);
		int levelIndex = currentLevel;
		loadSpriteBank(1, 1500);
		mapFrameA = 0;
		mapFrameB = 1;
		loadSpriteBank(backgroundBank = levelData[levelIndex * 28 + 9], levelData[levelIndex * 28 + 10]);
		int image = backgroundImage = levelData[levelIndex * 28 + 11];
		short[] shapes = spriteBanks[image >>> 11];
		short[] grid = null;
		offsetHeap = new short[2000];
		// two passes build a grid of 320x320 cells listing the shapes that touch each cell:
		// the first counts, the second fills
		for (int pass = 0; pass < 2; pass++) {
			int p = shapes[1 + (image & 2047)];
			short frames = shapes[p++];
			p += 2;
			int cols = (shapes[p++] + 320 - 1) / 320;
			int rows = (shapes[p++] + 320 - 1) / 320;
			if (pass == 0) {
				grid = new short[cols * rows];
			} else {
				// Counts from the first pass become start offsets past a header of cols * rows + 1
				// entries; for counts {2, 0, 1} the offsets are 4, 6, 6 and the total is 7.
				int offset = cols * rows + 1;
				for (int n = 0; n < cols * rows; n++) {
					short count = grid[n];
					grid[n] = (short) offset;
					offset += count;
				}
				short[] packed;
				(packed = new short[offset])[0] = grid[0];
				for (int n = 0; n < cols * rows; n++) {
					packed[n + 1] = grid[n];
				}
				grid = packed;
			}
			// Shape records end at one whose low 14 bits are 0.
			while (true) {
				int shape = p++;
				int kind;
				if ((kind = shapes[shape] & 16383) == 0) {
					break;
				}
				for (int frame = 0; frame < frames; frame++) {
					p = shape + 1;
					// With several frames, set bits of the mask mark arguments stored once per
					// frame; clear bits mark one shared value.
					int mask = frames > 1 ? shapes[p++] : 0;
					int argCount = kind & 255;
					int arg = 0;
					while (arg < argCount) {
						if ((mask & 1) == 0) {
							commandValues[arg] = shapes[p];
							p++;
						} else {
							commandValues[arg] = shapes[p + frame];
							p += frames;
						}
						arg++;
						mask >>= 1;
					}
					int left = commandValues[0];
					int top = commandValues[1];
					int width;
					int height;
					switch (kind >> 8) {
					case 0:
					case 3:
						width = commandValues[3];
						height = commandValues[4];
						break;
					case 1:
						if (commandValues[2] != -1) {
							width = getImageWidth(commandValues[2] >> 3);
							height = getImageHeight(commandValues[2] >> 3);
							// rotated transforms swap width and height
							if ((1 << (commandValues[2] & 7) & 202) != 0) {
								int swap = width;
								width = height;
								height = swap;
							}
							left -= width >> 1;
							top -= height >> 1;
							break;
						}
						// An image index of -1 draws nothing, so the frame adds nothing to the
						// grid.
						continue;
					case 2:
						width = getSpriteWidth(commandValues[2]);
						height = getSpriteHeight(commandValues[2]);
						break;
					default:
						left = 0;
						top = 0;
						width = getSpriteWidth(image);
						height = getSpriteHeight(image);
						break;
					}
					int right = left + width;
					int bottom = top + height;
					// Shapes reaching outside the image bounds are left out of the grid.
					if (left >= 0 && top >= 0 && right <= shapes[shapes[1 + (image & 2047)] + 3]
							&& bottom <= shapes[shapes[1 + (image & 2047)] + 4]) {
						int col0 = left / 320;
						int row0 = top / 320;
						int col1 = (right + 320 - 1) / 320;
						int row1 = (bottom + 320 - 1) / 320;
						for (int row = row0; row < row1; row++) {
							// Only every third row and column plus the last are marked, so a shape
							// spanning several cells is listed in a sparse subset of them.
							if ((row - row0) % 3 == 0 || row == row1 - 1) {
								for (int col = col0; col < col1; col++) {
									if ((col - col0) % 3 == 0 || col == col1 - 1) {
										if (pass == 0) {
											grid[row * cols + col]++;
										} else {
											// On the second pass the cursor in packed[cell + 1] is
											// used and then advanced, appending the shape's start
											// offset to that cell's list.
											grid[grid[row * cols + col + 1]++] = (short) shape;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		cellGridSprite = image + 1;
		cellGrid = grid;
		if (currentAction != null) {
			resetActions();
		} else {
			currentAction = new int[10];
			actionTimer = new int[10];
			resetActions();
		}
		actionTable = readBankInts(1, 0, 9464, null);
		initTrackData();
		if (combos == null) {
			combos = new ComboState[8];
			for (int v = 0; v < 8; v++) {
				combos[v] = new ComboState();
				combos[v].trickPoints = new int[8];
				if (combos[v].popups == null) {
					combos[v].popups = new int[16];
					for (int n = 0; n < 16; n++) {
						combos[v].popups[n] = 0;
					}
				}
				combos[v].popupIndex = 0;
			}
		}
		initRiders();
		boostFlash = 0;
		hintMask = -1;
		collectibleMask = -1;
		boostEnergy = 0;
		// The view is centred on the player; screen half sizes are shifted by 10 and divided by 32
		// to match actor coordinates.
		setCamera(riders[playerIndex].x - (screenWidth >> 1 << 10) / 32, riders[playerIndex].y - (screenHeight >> 1 << 10) / 32);
		if (playerCount > 1) {
			gameData[556] = 0;
		} else {
			gameData[556] = 2;
		}
		if (endingReplay) {
			gameData[596] = 2;
			gameData[556] = 0;
			gameData[584] = 2;
		} else {
			gameData[596] = 0;
			gameData[584] = 0;
		}
		recordingBuffer = new byte[2048];
		bufferPos = 0;
		for (int n = 0; n < 2048; n++) {
			// -1 marks a tile with no mark set.
			recordingBuffer[n] = -1;
		}
		chunkSizes = new int[20];
		recordingData = null;
		runValue = 0;
		runLength = 0;
		chunkPos = new int[20];
		slotRunValues = new byte[10];
		pendingTicks = 0;
		elapsedTime = 0;
		tickRemainder = 0;
		resetTimers();
		initSparks();
		resetCombos();
		levelExitPending = false;
		needsRepaint = true;
		menuMusicPending = true;
		startLevel(goalType, playersInGame);
		// The track is loaded only in mode 0 at difficulty 1 or lower.
		if (goalType == 0 && playersInGame <= 1) {
			loadTrack();
		}
	}

	private static void requestLevelExit() {
		levelExitPending = true;
		reopenLevelSelect = !endingReplay;
	}

	private static void handleKey(int keyCode) {
		if (keyMatches(keyCode, 73)) {
			leaveGame();
		}
	}

    private static void handleInput(int key) {
        // Touches on the soft key areas are turned into their key codes
        while (keyMatches(key, 57)) {
            if (pointerY > screenHeight - 1 - getFontHeight(1024) && pointerX < (screenWidth >> 1) - (getFontHeight(1024) << 1)) {
                resetPointer();
                key = gameData[41];
                continue;
            }
            if (!isPointerAtRightSoftKey()) {
                break;
            }
            resetPointer();
            key = gameData[49];
        }
        if (gameState == 11) {
            if (keyMatches(key, 458772)) {
                clearKeys();
                requestLevelExit();
                return;
            }
            if (finalePhase >= 6) {
                boolean up = keyMatches(key, 327680);
                boolean down = keyMatches(key, 327685);
                if (keyMatches(key, 57)) {
                    up |= isArrowTouched(2);
                    down |= isArrowTouched(3);
                }
                if (up) {
                    scrollLine(4);
                }
                if (down) {
                    scrollLine(2);
                }
            }
        }
        // Computed before the switch, because handling input in the switch can change the state
        // that the later pass-on check relies on.
        boolean ended = popupDueTime != -1 && playTime >= popupDueTime;
        // After the end time only input that handleDialogInput accepts goes further.
        if (popupDueTime != -1 && playTime >= popupDueTime && !handleDialogInput(key)) {
            return;
        }
        boolean passOn;
        switch (gameState) {
            case 1:
                {
                    if (!keyMatches(key, 458772) && !keyMatches(key, 57)) {
                        passOn = true;
                        break;
                    }
                    int lastPage;
                    // Only states below 5 reach this branch here, so the else part is never used
                    // from case 1.
                    if (gameState < 5) {
                        switch (goalType) {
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
                    } else if (goalType == 5) {
                        lastPage = 2;
                    } else {
                        lastPage = 1;
                    }
                    if (dialogPage < lastPage) {
                        dialogPage++;
                        showStageMessage();
                        passOn = true;
                        break;
                    }
                    advanceState();
                    passOn = true;
                    break;
                }
            case 5:
                if (popupDueTime != -1 && playTime >= popupDueTime) {
                    passOn = true;
                    break;
                }
                if (keyMatches(key, 57)) {
                    // Steer by the larger component of the drag from the touch origin
                    int dx = pointerX - spriteScreenX;
                    int dy = pointerY - spriteScreenY;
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
                            inputBits |= 1;
                        } else {
                            inputBits |= 2;
                        }
                    } else if (dx < 0) {
                        // Horizontal moves also set a facing bit, 16 or 32, chosen by whether the
                        // actor is flipped, so left and right stay relative to the actor's facing.
                        inputBits |= 8 + (riders[playerIndex].facingRight ? 32 : 16);
                    } else {
                        inputBits |= 4 + (riders[playerIndex].facingRight ? 16 : 32);
                    }
                }
                if (keyMatches(key, 327680)) {
                    inputBits |= 1;
                }
                if (keyMatches(key, 327685)) {
                    inputBits |= 2;
                }
                if (keyMatches(key, 327695)) {
                    inputBits |= 4 + (riders[playerIndex].facingRight ? 16 : 32);
                }
                if (keyMatches(key, 327690)) {
                    inputBits |= 8 + (riders[playerIndex].facingRight ? 32 : 16);
                }
                passOn = true;
                break;
            default:
                if (!keyMatches(key, 458772) && !keyMatches(key, 57)) {
                    passOn = true;
                    break;
                }
                advanceState();
                // Closing a dialog uses up the key so it does not also act on the game.
                passOn = false;
                break;
        }
        if (passOn && !ended) {
            handleKey(key);
        }
    }

    private static void drawPlayfield() {
        // The horizon moves by 1/16 of the camera's vertical position divided by mapHeight;
        // mapHeight must not be zero.
        int horizonY = (screenHeight >> 1) + 100 - (cameraY / mapHeight >> 4);
        if (theme == 3) {
            horizonY -= 32;
        }
        if (gameState == 11) {
            horizonY -= cameraY / mapHeight >> 2;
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
            drawSpriteFrame(themeColors[(theme << 2) + 3], x, horizonY, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        if (gameState == 11) {
            for (int i = 0; i < 8; i++) {
                if (fireworkStart[i] != -1) {
                    // Each firework gets a speed factor from 16/16 to 23/16, taken from a hash of
                    // its end time, so shells started together still rise apart.
                    int t = (playTime - fireworkStart[i]) * (16 + (hashInt(fireworkEnd[i]) >> 1 & 7)) >> 4;
                    // Rise eases out toward its peak of 4000 at t = 4000, e.g. t = 2000 gives 4000
                    // - 2000*2000/4000 = 3000.
                    int rise = 4000 - (4000 - t) * (4000 - t) / 4000;
                    int fx = (screenWidth >> 1) + (fireworkX[i] + 32 * fireworkDrift[i] * (rise * rise / 1000) / 100000);
                    int fy = screenHeight - (rise << 5) / 620 + (abs(fireworkDrift[i]) + 7) * rise * rise / 4000000;
                    // At the end time the shell bursts: an effect is spawned, the slot is freed
                    // with -1 and a screen flash of a random colour starts.
                    if (playTime >= fireworkEnd[i]) {
                        addEffect(65541, fx, fy, 0);
                        fireworkStart[i] = -1;
                        skyFlashTime = playTime;
                        switch (nextRandom() % 3) {
                            case 0:
                                skyFlashColor = 10027134;
                                break;
                            case 1:
                                skyFlashColor = 37544;
                                break;
                            case 2:
                                skyFlashColor = 1216769;
                                break;
                            default:
                                break;
                        }
                    } else {
                        drawSpriteFrame(165, fx, fy, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                }
            }
        }
        // Hills scroll at twice the speed of the far layer (shift 15 against 16) for a parallax
        // effect; both repeat every 200 pixels.
        int hillX = -(cameraX * screenWidth >> 15) % 200;
        int hillY = (screenHeight >> 1) + 100 + 50 - (cameraY / mapHeight >> 4) - (cameraY / mapHeight >> 5);
        if (theme == 3) {
            hillY -= 32;
        }
        if (gameState == 11) {
            hillY -= cameraY / mapHeight >> 2;
        }
        for (; hillX < screenWidth; hillX += 200) {
            drawSpriteFrame(themeColors[(theme << 2) + 3] + 1, hillX, hillY, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        if (goalType != 4 && goalType != 5 && (goalType != 3 || currentLevel != 2 && currentLevel != 3 && currentLevel != 5 && currentLevel != 6)) {
            int flags = 0;
            if (currentLevel != 0 && currentLevel != 2 && currentLevel != 3 && currentLevel != 6) {
                if (currentLevel == 5) {
                    flags = 2;
                }
            } else {
                flags = 4;
            }
            drawSprite(backgroundImage, flags, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
        } else {
            int blend = abs(sineTable[currentTime >> 2 & 0x1ff] << 6);
            drawVectorSprite(backgroundImage, mapFrameA, mapFrameB, blend, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
        }
        for (int i = 0; i < checkpointCount; i++) {
            int markerX = (pathCells[i << 1] << 10) - cameraX << 5 >> 10;
            int markerY = (pathCells[(i << 1) + 1] << 10) - cameraY << 5 >> 10;
            int lift = 0;
            if (bounceState >> 8 > 0 && (bounceState & 1 << i) != 0) {
                // The sine index runs from 128 as the timer falls, giving a hop up to 96 pixels
                // that settles as the bounce ends; the & 0x1ff wraps into the 512-entry table.
                lift = sineTable[(bounceState >> 8 << 7) / 500 + 128 & 0x1ff] * 96 >> 10;
            }
            // While a bounce runs the frame cycles four times faster, still over the same 3
            // frames.
            int frame = (currentTime >> 7) * (bounceState >> 8 > 0 ? 4 : 1) % 3;
            if (goalType == 0 && ((collectibleMask & 1 << i) != 0 || (bounceState & 1 << i) != 0)) {
                int image = 126;
                // In level type 0 the plain image 126 is used for a marker inside a run of active
                // markers; the first marker, the start of a run, and bouncing markers animate
                // instead.
                if (i == 0 || ((collectibleMask & 1 << i - 1) != 0) != ((collectibleMask & 1 << i) != 0)
                        || (bounceState & 1 << i) != 0) {
                    image = frame + 123;
                }
                drawSpriteFrame(image, markerX + 16, markerY + 16 - lift, Graphics.VCENTER | Graphics.HCENTER, 0);
            } else if ((collectibleMask & 1 << i) != 0 || (bounceState & 1 << i) != 0) {
                drawSpriteFrame(frame + 123, markerX + 16, markerY + 16 - lift, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
        // Upper bits hold the bounce timer, the low byte the marker mask
        bounceState = (bounceState >> 8) - stepTicks << 8 | bounceState & 0xff;
        if (bounceState >> 8 <= 0) {
            bounceState = 0;
        }
        if (goalTileX != -1) {
            drawSpriteFrame(177, ((goalTileX << 10) - cameraX << 5 >> 10) + 16, ((goalTileY << 10) - cameraY << 5 >> 10) + 16, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        drawEffects(0);
        if (figureX != -1 && (goalType != 0 || gameState == 11)) {
            short figureFrames = frameLists[483];
            // Phase is held at zero until the end time is reached, so the animation stays on its
            // first frame during play.
            int phase = currentTime % 5000 << 10;
            if (popupDueTime == -1 || playTime < popupDueTime) {
                phase = 0;
            }
            // The frame index and a 0-255 blend weight between it and the next frame come from the
            // same 22.10 phase, so the blend fades smoothly across each frame.
            int frame = phase * figureFrames / 5000 >> 10;
            int blend = phase * figureFrames / 5000 >> 2 & 0xff;
            short frameA = frameLists[frame % figureFrames + 484];
            short frameB = frameLists[(frame + 1) % figureFrames + 484];
            int drawX = figureX + 512;
            int drawY = figureY + 1024;
            // drawingGoalFigure stays set only for this blended draw; it is cleared afterwards so later
            // map draws are unaffected.
            drawingGoalFigure = true;
            drawVectorSprite(0, frameA, frameB, blend << 8, drawX - cameraX << 5 >> 10, drawY - cameraY << 5 >> 10, 1024, 0);
            drawingGoalFigure = false;
        }
        // Actors are drawn in index order up to the current one, so later actors appear on top.
        for (int i = 0; i <= playerIndex; i++) {
            currentActorIndex = i;
            drawActor();
        }
        if (popupDueTime != -1 && playTime >= popupDueTime) {
            drawPopup();
        } else {
            drawSpriteFrame(198, screenWidth - 1 - 1, screenHeight - 1 - 1, Graphics.BOTTOM | Graphics.RIGHT, 0);
            if (gameState != 11) {
                drawStatusBar();
                drawEffects(131072);
            } else {
                graphics.setColor(16777215);
                fontColor = 0;
                if (finalePhase >= 5) {
                    drawOutlinedText(1024, strings[164], screenWidth >> 1, screenHeight / 20 + 30, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (finalePhase >= 6) {
                    drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
                    drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
                }
                drawSoftKeys(29, -1);
            }
        }
        // Clearing this after each frame means a full redraw happens only once per request.
        idle = false;
    }

    private static void resetLevel() {
        pendingTicks = 0;
        elapsedTime = 0;
        for (int i = 0; i < 10; i++) {
            currentActorIndex = i;
            resetRider();
        }
        resetMarkers();
        resetActions();
        hintMask = -1;
        // -1 sets every marker bit, so all markers start active.
        collectibleMask = -1;
        // The camera is centred on the current actor; screen half-sizes are moved to the world's
        // 10-bit fixed point and divided by the 32x scale used in drawing.
        setCamera(riders[playerIndex].x - (screenWidth >> 1 << 10) / 32, riders[playerIndex].y - (screenHeight >> 1 << 10) / 32);
        clearEffects();
        startLevel(goalType, playersInGame);
        mapFrameA = 0;
        mapFrameB = 1;
        bufferPos = 0;
        // Filling with -1 marks every slot of the 2048-byte record buffer as empty before
        // recording starts again.
        for (int i = 0; i < 2048; i++) {
            recordingBuffer[i] = -1;
        }
        runValue = 0;
        runLength = 0;
        // The recordings of the attempt left behind go, as in loadLevel: flushChunk appends each
        // new one and loadRecordingHeaders reads slot k from the sum of the earlier slots' lengths.
        chunkSizes = new int[20];
        recordingData = null;
        if (goalType == 0 && playersInGame <= 1) {
            loadTrack();
        }
    }

    // Asks for a garbage collection; run() calls it after dropping references (start-up, game end, before loadLevel).
    private static void freeResources() {
        System.gc();
    }

    // After deleteAllStores: rebuilds the in-memory names, progress bits and records as item 9 does, but writes no store.
    private static void resetData() {
        releaseSavedStrings();
        loadSavedStrings();
        for (int k = 0; k < 12; k++) {
            options[k + 8] = 0;
        }
        initAccessions();
        gameData[624] = 2;
        gameData[628] = 0;
        allLevelsDone = false;
    }

    // Starts a rising score pop-up for the player: the next of the eight (expiry, value) pairs
    // that drawScore draws while elapsedTime is before the expiry (3000 ms of rise).
    private static void announceTrick(int points) {
        ComboState combo = combos[playerIndex];
        combo.popups[combo.popupIndex << 1] = elapsedTime + 3000;
        combo.popups[(combo.popupIndex << 1) + 1] = points;
        // popupIndex is the write position; the pairs are reused oldest first.
        combo.popupIndex = combo.popupIndex + 1 & 7;
    }

    // Closes the trick being built in trickPoints[trickCount] from pending (type 2/5) points.
    // Its points are already in score (updateCombo banks them step by step), so only the slot
    // is closed, keeping the list at eight entries the way setAction does.
    private static void resolvePendingTrick() {
        ComboState combo = combos[playerIndex];
        combo.pendingPoints = 0;
        if (++combo.trickCount == 8) {
            combo.trickCount = 1;
            combo.trickPoints[0] = combo.trickPoints[7];
            for (int i = 1; i < 8; i++) {
                combo.trickPoints[i] = 0;
            }
        }
    }

    // The boost bar is drawn from boostEnergy and boostFlash every frame (drawStatusBar), so a
    // change only needs the next paint.
    private static void updateEnergyDisplay() {
        needsRepaint = true;
    }

    // The score, pop-ups and current trick are drawn from combos[playerIndex] every frame
    // (drawScore), so a change only needs the next paint.
    private static void updateScoreDisplay() {
        needsRepaint = true;
    }

    // loadLevel, right after the tile grid (with its path-cell tiles) and the action table are
    // loaded: turns the spawn marks (tile 63) into the resting objects (effect type 2) that fly off
    // when the player comes near and that the finale launches (run, finalePhase 2). Type 2 effects
    // never expire by time, so the previous level's are dropped first, as resetLevel does on a
    // retry.
    private static void initTrackData() {
        clearEffects();
        spawnMarkedTiles();
    }

    // loadLevel, after pendingTicks, elapsedTime and tickRemainder are zeroed. The only
    // per-level timers not reset elsewhere are the pickup effect pair that checkGoal sets
    // (types 3/4/5); popup, camera, bounce, boost and finale timers are set by showDialog,
    // setCamera, the map parse, loadLevel and setState(11).
    private static void resetTimers() {
        pickupEffect = 0;
        pickupEffectTimer = 0;
    }

    // loadLevel, after the combos exist (created once, kept across levels). drawScore draws
    // popups[2k] > elapsedTime and trickPoints[trickCount]; elapsedTime has just been set to 0 and
    // updateCombo adds onto trickPoints[trickCount], so values of the previous level would show
    // again. The score state is cleared too, because the HUD (drawStatusBar -> drawScore) is drawn
    // in modes 2..4, before setState(5) -> saveState resets the player's combo.
    private static void resetCombos() {
        for (int v = 0; v < 8; v++) {
            for (int n = 0; n < 16; n++) {
                combos[v].popups[n] = 0;
            }
            for (int n = 0; n < 8; n++) {
                combos[v].trickPoints[n] = 0;
            }
            combos[v].popupIndex = 0;
            combos[v].score = 0;
            combos[v].trickCount = 0;
            combos[v].pendingPoints = 0;
            combos[v].lastTrickTime = -1;
        }
    }

    // resetLevel (retry). pathCells/checkpointCount do not change in play and the caller sets
    // collectibleMask/hintMask to -1; what is left is the pickup bounce, as the map parse of
    // loadLevel does (bounceState = 0).
    private static void resetMarkers() {
        bounceState = 0;
    }

    // handleInput, after a tap in a soft-key strip was turned into gameData[41] / gameData[49]:
    // the touch is used up, so later hit tests (isArrowTouched, drawScrollArrows highlight) do not
    // see it, and its release (which may come once the menus are up) is not taken as a new tap.
    // Only the touch: clearKeys would also empty the key queue that processKeys
    // is walking.
    private static void resetPointer() {
        pointerX = -1;
        pointerY = -1;
        keyDown[57] = false;
    }

    // Keys of the type-2 screens (6 rider choice + level map, 7 party list + level map, 12 moves,
    // 13 ranking, 14/15 records). processKeys does no back handling for them, so BACK is done here.
    private static void handleTabKeyPress(int key, int menu) {
        boolean up = keyMatches(key, 262177);
        boolean down = keyMatches(key, 262181);
        boolean accept = keyMatches(key, 524329);
        boolean back = keyMatches(key, 131121);
        int step = 0;
        if (keyMatches(key, 262203)) {
            step = 1;
        }
        if (keyMatches(key, 262207)) {
            step = -1;
        }
        if (menu == 7 && !partyConfirmed) {
            // Party list: row 0 goes on to the level map, row 1 is the number of players (2..8),
            // rows 2.. are the players (name, outfit 0..9); the arrows drawCustomMenu shows match
            // these limits.
            if (up && partyCursor > 0) {
                partyCursor--;
            }
            if (down && partyCursor < playerCount + 1) {
                partyCursor++;
            }
            if (step != 0 && partyCursor == 1 && playerCount + step >= 2 && playerCount + step <= 8) {
                playerCount += step;
            }
            if (step != 0 && partyCursor > 1 && playerSkins[partyCursor - 2] + step >= 0
                    && playerSkins[partyCursor - 2] + step <= 9) {
                playerSkins[partyCursor - 2] += step;
            }
            if (accept && partyCursor == 0) {
                partyConfirmed = true;
                setMapView(0, false, true);
                startSlide(1);
            }
            if (accept && partyCursor > 1) {
                // As the record name entry does (setState 8 with nameEntryActive), confirmRow marks
                // the row whose name the system text box is editing; the soft keys then read
                // OK/Cancel and the row highlight is off. Slot k+1 of "str" is entryNames[k].
                confirmRow = partyCursor;
                String name = promptForText(strings[34], entryNames[partyCursor - 2], 8, 0);
                confirmRow = -1;
                entryNames[partyCursor - 2] = name;
                setSavedString(partyCursor - 1, name);
            }
            if (back) {
                activateMenuItem(12, 1);
            }
            return;
        }
        // Every other screen scrolls its text area line by line, as the arrows drawn with
        // textTopLine and scrollLineCount show.
        if (down && textTopLine < scrollLineCount - 1) {
            scrollLine(2);
        }
        if (up && textTopLine > 0) {
            scrollLine(4);
        }
        if (menu >= 12 && menu <= 15) {
            if (menu == 12 && step != 0) {
                // 20 move pages; both arrows are always shown (layoutMovePage), so the page wraps.
                infoPage = (infoPage + 20 + step) % 20;
                layoutMovePage();
                startSlide(step);
            }
            if ((menu == 14 || menu == 15) && step != 0 && infoPage + step >= 0 && infoPage + step < 12) {
                // one records page per level
                infoPage += step;
                prepareInfoPage(menu);
                startSlide(step);
            }
            if (back) {
                // the next paged screen opens on its first page
                infoPage = 0;
                activateMenuItem(12, 1);
            }
            return;
        }
        if (menu == 6 && !difficultyChosen) {
            // Rider choice: LEFT/RIGHT swap the rider, ACCEPT goes on to the level map.
            if (step != 0) {
                difficulty = 1 - difficulty;
                textNeedsLayout = true;
                startSlide(step);
            }
            if (accept) {
                difficultyChosen = true;
                setMapView(0, false, true);
                startSlide(1);
            }
            if (back) {
                activateMenuItem(12, 1);
            }
            return;
        }
        // Level map of menu 6 (rider chosen) or menu 7 (party confirmed).
        if (mapView == 0) {
            if (step != 0 && selectedLevel + step >= 0 && selectedLevel + step < 12) {
                // the same steps onMenuOpened takes when it moves to the next level
                previousEntry = selectedLevel;
                selectedLevel += step;
                levelRow = selectedLevel / 3;
                columnIndex = selectedLevel % 3;
                selectedSubLevel = 0;
                headerText = "" + (selectedLevel + 1) + ". " + strings[0x62 + selectedLevel];
                setMapView(0, false, true);
                startSlide(step);
            }
            if (accept && isUnlocked(selectedLevel)) {
                setMapView(1, false, false);
            }
            if (back) {
                if (menu == 6) {
                    difficultyChosen = false;
                    textNeedsLayout = true;
                    startSlide(-1);
                } else {
                    partyConfirmed = false;
                }
            }
        } else if (mapView == 2) {
            int skip = skippedSubLevels();
            int count = levelData[selectedLevel * 28 + 2];
            if (step != 0 && selectedSubLevel + step >= skip && selectedSubLevel + step < count) {
                selectedSubLevel += step;
                goalTypeName = strings[0x7a + (levelData[selectedLevel * 28 + 3] >> (selectedSubLevel << 2) & 15)];
                setRowArrows(selectedSubLevel > skip, selectedSubLevel < count - 1);
                marqueeStart = currentTime;
                startSlide(step);
            }
            if (accept) {
                // What loadLevel and startLevel read: the level, the sub-stage and its goal type
                // (the sub-stage's 4-bit type, whose name goalTypeName shows), the number of players.
                currentLevel = selectedLevel;
                currentSubStage = selectedSubLevel;
                goalType = levelData[selectedLevel * 28 + 3] >> (selectedSubLevel << 2) & 15;
                // The sub-stage's target (level column 13 + 3s): the time to beat for goal types
                // 0 and 1, the score for type 2, the deadline (0 = none) for type 3; canAdvance
                // and the result text compare times for action types 0/2 and a score for 1.
                targetValue = levelData[selectedLevel * 28 + 13 + 3 * selectedSubLevel];
                targetType = goalType == 1 ? 2 : goalType == 2 ? 1 : goalType;
                playersInGame = playerCount > 1 ? playerCount : 1;
                playerIndex = 0;
                currentActorIndex = 0;
                // item 1 (kind 3) sets startRequested; run then calls loadLevel
                activateMenuItem(1, 1);
            }
            if (back) {
                setMapView(0, false, false);
                startSlide(-1);
            }
        }
    }

    // Taps on the type-2 screens (the release of the touch key 57). The soft-key strip is turned
    // into soft-key and up/down arrow presses by processKeys, so only taps above it are handled.
    private static void handleTabKeyRelease(int key, int menu) {
        if (!keyMatches(key, 57) || pointerY > screenHeight - 1 - getFontHeight(1024)) {
            return;
        }
        if (menu == 7 && !partyConfirmed) {
            // Party list: the row layout of drawCustomMenu. A tap on another row selects it; a tap
            // on the selected row acts on it: row 0 accept, row 1 left/right half, a player row:
            // name = accept (edit), left/right of the outfit icon = previous/next outfit.
            int itemH = partyRowHeight;
            int numItems = (screenHeight - itemH - (getFontHeight(1024) + 4 + 2 + getFontHeight(0) * 3)) / itemH;
            for (int i = 0; i <= playerCount + 1; i++) {
                int y = 2 + itemH * i + getFontHeight(0);
                if (playerCount > numItems && i > 1 && partyCursor - 2 >= numItems) {
                    y -= itemH * (partyCursor - 1 - numItems);
                }
                if (pointerY < y || pointerY >= y + itemH) {
                    continue;
                }
                if (i != partyCursor) {
                    partyCursor = i;
                    return;
                }
                int iconX = i == 1 ? screenWidth >> 1
                        : (screenWidth >> 1) - partyListWidth / 2 + partyListWidth - partyValueWidth / 2;
                if (i == 0 || i > 1 && pointerX < iconX - (partyValueWidth >> 1)) {
                    instance.keyPressed(gameData[41] - 10);
                } else if (pointerX < iconX) {
                    instance.keyPressed(60);
                } else {
                    instance.keyPressed(61);
                }
                return;
            }
            return;
        }
        // The left/right arrows (image 148) of the row drawn last: drawRowArrows keeps their x
        // (leftArrowX, rightArrowX) and y (arrowY); hasLeftArrow/hasRightArrow say whether they show.
        // Synthetic codes 60/61 are the ones processKeys sends for the menu arrows.
        int w = getImageWidth(148);
        if (pointerY < arrowY - (getRowHeight() >> 1) || pointerY > arrowY + (getRowHeight() >> 1)) {
            return;
        }
        if (hasLeftArrow && pointerX < leftArrowX + (w << 1)) {
            instance.keyPressed(60);
        } else if (hasRightArrow && pointerX > rightArrowX - (w << 1)) {
            instance.keyPressed(61);
        }
    }

    // Back on the paged text screen (menu 5): one menu level up, as item 12 does.
    private static void closePage() {
        activateMenuItem(12, 1);
    }

    // Accept on the paged text screen (menu 5): the page has no left soft key and nothing to
    // confirm in this game, so accept closes it like back.
    private static void confirmPage() {
        closePage();
    }

    // Builds the text of the list screens: 13 = ranking of the party stage just played (the
    // player order of computeRankOrder, 10/6/5/.. points per time rank and per score rank),
    // 14/15 = best scores / best times of level infoPage from the "accession" records.
    private static void prepareInfoPage(int menu) {
        String text = "\u001b2:";
        if (menu == 13) {
            sortRanks();
            int[] order = computeRankOrder();
            for (int k = 0; k < playersInGame; k++) {
                int p = order[k];
                int time = levelStats[p * 6 + 5];
                int points = rankPoints(findRankPosition(p, true), time) + rankPoints(findRankPosition(p, false), time);
                // the same result line as the player's own result dialog (setState 10)
                String result = strings[168];
                if (time == 0) {
                    result = strings[169];
                } else {
                    result = replaceParam(result, combos[p].score + "", 2);
                    result = replaceParam(result, formatTime(time, false), 3);
                }
                result = replaceParam(result, entryNames[p], 1);
                text = text + "\u0014" + (k + 1) + ". \u0019" + (2 + playerSkins[p]) + ":\u0015"
                        + replaceParam(strings[146], "" + points, 1) + "\n\u0014" + result + "\n";
            }
        } else {
            int count = levelData[infoPage * 28 + 2];
            for (int s = 0; s < count; s++) {
                int type = levelData[infoPage * 28 + 3] >> (s << 2) & 15;
                // tutorial stages (types 4/5) end in mode 6 and never set a record
                if (type >= 4) {
                    continue;
                }
                Accession record = accessions[(infoPage * 5 + s) * 2 + (menu == 15 ? 1 : 0)];
                // best times are stored negated; formatTime prints the absolute value
                String value = menu == 15 ? formatTime(record.value, false) : "" + record.value;
                text = text + "\u0014" + strings[0x7a + type] + "\u0015" + value + "\n\u0014\u0019"
                        + (2 + record.difficulty) + ": " + record.name + "\n";
            }
        }
        int top = headerHeight() + getRowHeight();
        setupTextArea(0, text, 0, top, screenWidth, screenHeight - top - getFontHeight(1024), 4, 4, 8, true);
        setRowArrows(menu != 13 && infoPage > 0, menu != 13 && infoPage < 11);
    }

    // Draws the list screens 13..15 laid out by prepareInfoPage, in the style of the moves list
    // (drawMovePage): header, a row naming the move (with page arrows on 14/15), the text.
    private static void drawListScreen(int menu) {
        graphics.setColor(12102307);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = drawHeader(strings[menu == 13 ? 145 : menu == 14 ? 85 : 89]);
        int level = menu == 13 ? currentLevel : infoPage;
        y = y + drawRow(y, "" + (level + 1) + ". " + strings[0x62 + level], false, false, menu != 13);
        setClip(0, y, screenWidth, screenHeight - y);
        drawLayout(textAreaFont, textAreaX, textAreaY, textTopLine);
        setClip(0, 0, screenWidth, screenHeight);
        drawScrollArrows(textTopLine > 0, textTopLine < scrollLineCount - 1);
        drawSoftKeys(-1, 6);
    }

    // Menu background, and the title band the list and text menus start below
    // ((screenHeight >> 4) + 4 + title font height); no band when the menu has no title (-1).
    private static void paintBackground() {
        graphics.setColor(12102307);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (menuTitle != -1) {
            int band = (screenHeight >> 4) + 2 + getFontHeight(1);
            graphics.setColor(0x2A1815);
            graphics.fillRect(0, band, screenWidth, 1);
            graphics.setColor(0xFF410E);
            graphics.fillRect(0, 0, screenWidth, band);
            graphics.setColor(0xFFFFFF);
            fontColor = 0;
            drawOutlinedText(1 | 1024, strings[menuTitle], screenWidth >> 1, (screenHeight >> 5) + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Image of outfit icon 0..9 (21x21, inlineImageSize 2..11): image ids 199..208.
    private static int getOutfitImage(int icon) {
        return 199 + icon;
    }

    // Level map view: view 0 = level choice, 1 = transition, 2 = sub-stage choice. restartSlide
    // starts the 256 ms map slide (mapSlideStart). With subStages the sub-stage choice opens once the
    // map has stopped (drawCustomMenu calls setMapView(1, true, false) every frame of view 1).
    private static void setMapView(int view, boolean subStages, boolean restartSlide) {
        if (restartSlide) {
            mapSlideStart = currentTime;
        }
        mapView = view;
        textNeedsLayout = true;
        if (!subStages) {
            setRowArrows(selectedLevel > 0, selectedLevel < 11);
            return;
        }
        if (currentTime - mapSlideStart < 256) {
            return;
        }
        // the first sub-stage that is shown (skippedSubLevels) and not yet completed
        int skip = skippedSubLevels();
        int count = levelData[selectedLevel * 28 + 2];
        selectedSubLevel = skip;
        while (selectedSubLevel < count - 1 && isFlagSet(selectedLevel, selectedSubLevel)) {
            selectedSubLevel++;
        }
        mapView = 2;
        goalTypeName = strings[0x7a + (levelData[selectedLevel * 28 + 3] >> (selectedSubLevel << 2) & 15)];
        setRowArrows(selectedSubLevel > skip, selectedSubLevel < count - 1);
        marqueeStart = currentTime;
        startSlide(1);
    }

    // Starts the 256 ms slide-in of the row text (drawRow) and of the medal row (drawCustomMenu)
    // from the side given by the sign of direction.
    private static void startSlide(int direction) {
        slideStart = currentTime;
        slideDirection = direction;
    }

    // Sub-stage view (mapView == 2) while textNeedsLayout: lays out the level's description (the text
    // the level view shows, strings[110 + level]) below the medals, ending above the ticker line
    // that drawCustomMenu places at boxY + y.. (boxY == y after this call).
    private static void layoutLevelText(int y) {
        int ty = y + (screenHeight - (getFontHeight(1024) + 4)) / 2;
        if (ty > screenHeight - (getFontHeight(1024) + 4)) {
            ty = screenHeight - (getFontHeight(1024) + 4);
        }
        int h = ty - getFontHeight(0) - y;
        if (h < titleFont.getHeight()) {
            h = titleFont.getHeight();
        }
        setupTextArea(1024, strings[0x6e + selectedLevel], 0, y, screenWidth, h, 0, 0, 8, true);
        textNeedsLayout = false;
    }
}
