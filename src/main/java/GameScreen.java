import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int chunkLength;
    private static boolean flipped;
    private static int barHeight;
    private static int angleSeed;
    private static int randomSeed;
    private static int value1 = 0;
    private static int value2 = 0;
    private static boolean dirty = false;
    private static int value3;
    private static int value4;
    private static Font largeFont1 = Font.getFont(64, 1, 16);
    private static Font largeFont2 = Font.getFont(64, 1, 16);
    private static Font largeFont3 = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int value5;
    private static int value6 = -1;
    private static int value7 = -1;
    private static Graphics canvasGraphics = null;
    private static int value8;
    private static int value9;
    private static int value10;
    private static int value11;
    private static int value12;
    private static int value13;
    private static int value14;
    private static int value15;
    private static boolean flagState1;
    private static int value16;
    private static boolean flagState2;
    private static int value17;
    private static int value18;
    private static int value19;
    private static int value20;
    private static int value21;
    private static int[] intTable1 = new int[4];
    private static byte[] flags2;
    private static byte[] configBytes;
    private static short[] dataTable;
    private static int[] config;
    private static boolean flagState3;
    private static byte byteValue1;
    private static boolean flagState4;
    private static int value22;
    private static int value23;
    private static int value24;
    private static int value25;
    private static int value26;
    private static boolean flagState5;
    private static DataInputStream dataStream;
    private static byte[] byteTable1;
    private static int value27 = -1;
    private static String[] texts1 = new String[207];
    private static boolean flagState6 = false;
    private static boolean flagState7;
    private static int value28;
    private static int[] intTable2 = new int[20];
    private static boolean[] flagTable1 = new boolean[132];
    private static boolean[] flagTable2 = new boolean[20];
    private static int value29 = 0;
    private static boolean flagState8;
    private static Graphics graphics;
    private static boolean flagState9 = false;
    private static boolean flagState10;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean flagState11;
    private static boolean flagState12;
    private static boolean flagState13;
    public static boolean isDone;
    private static boolean flagState14;
    private static boolean flagState15;
    private static Controller controller;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int value30;
    private static Object lock = new Object();
    private static boolean flagState16;
    private static boolean flagState17;
    private static boolean flagState18;
    private static boolean flagState19;
    private static boolean flagState20;
    private static boolean flagState21;
    private static int value31;
    private static String text1;
    private static int[] intTable3 = new int[5];
    private static int[] intTable4 = new int[5];
    private static int[] intTable5 = new int[21];
    private static int value32;
    private static int value33;
    private static int value34;
    private static int value35;
    private static int value36;
    private static int value37;
    private static int value38;
    private static int value39;
    private static int value40;
    private static int value41;
    private static int value42;
    private static int value43;
    private static int value44;
    private static String text2;
    private static short[] shortTable1 = new short[720];
    private static short[] shortTable2 = new short[120];
    private static short[] shortTable3 = new short[80];
    private static short[] shortTable4 = new short[120];
    private static int value45;
    private static int value46;
    private static int value47;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static int value53;
    private static int value54;
    private static int value55;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static int value60;
    private static String text3;
    private static boolean flagState22;
    private static int value61;
    private static int value62;
    private static int value63;
    private static int value64;
    private static int value65;
    private static int value66;
    private static int value67;
    private static int value68;
    private static int value69;
    private static boolean flagState23;
    private static boolean flagState24 = false;
    private static Command command;
    private static short[][] shortGrid1;
    private static int[] intTable6 = new int[12];
    private static int value70;
    private static short[] shortTable5;
    private static short[] shortTable6;
    private static Random random;
    private static int value71;
    private static int value72;
    private static String[] texts2;
    private static int[] intTable7;
    private static int[] intTable8;
    private static int[] intTable9;
    private static int[] intTable10;
    private static int[] intTable11;
    private static int value73;
    private static int[] intTable12;
    private static int[] intTable13;
    private static int[] intTable14;
    private static int[] intTable15;
    private static int value74;
    private static int value75;
    private static int value76;
    private static boolean flagState25;
    private static boolean flagState26;
    private static int value77;
    private static int value78;
    private static int value79;
    private static int value80;
    private static byte[] byteTable2;
    private static int value81;
    private static int[] intTable16;
    private static byte[] byteTable3;
    private static byte byteValue2;
    private static int value82;
    private static int[] intTable17;
    private static byte[] byteTable4;
    private static int value83;
    private static int value84;
    private static int value85;
    private static boolean flagState27;
    private static boolean flagState28;
    private static int value86;
    private static int value87;
    private static boolean flagState29;
    private static boolean flagState30;
    private static int value88;
    private static int value89;
    private static boolean flagState31;
    private static int value90;
    private static int value91;
    private static int[] intTable18;
    private static int[] intTable19;
    private static int[] intTable20;
    private static int value92;
    private static int value93;
    private static int value94;
    private static int value95;
    private static boolean flagState32;
    private static int value96;
    private static boolean flagState33;
    private static boolean flagState34;
    private static int value97;
    private static int value98;
    private static boolean flagState35;
    private static boolean flagState36;
    private static int value99;
    private static int value100;
    private static int value101;
    private static int value102;
    private static int[] intTable21;
    private static short[] shortTable7;
    private static Entry[] entries;
    private static boolean flagState37;
    private static int value103;
    private static short[] shortTable8;
    private static short[] shortTable9;
    private static int value104;
    private static int value105;
    private static int value106;
    private static int value107;
    private static int value108;
    private static boolean flagState38;
    private static boolean flagState39;
    private static int[] intTable22;
    private static String[] texts3;
    private static boolean flagState40;
    private static int value109;
    private static int value110;
    private static int value111;
    private static int value112;
    private static int value113;
    private static int value114;
    private static int value115;
    private static int value116;
    private static boolean flagState41;
    private static String text4;
    private static String text5;
    private static int value117;
    private static int value118;
    private static int value119;
    private static int value120;
    private static int value121;
    private static boolean flagState42;
    private static int value122;
    private static int value123;
    private static int value124;
    private static int[] intTable23;
    private static int value125;
    private static boolean flagState43;
    private static boolean flagState44;
    private static int[] intTable24;
    private static int value126;
    private static int value127;
    private static Actor[] actors;
    private static Node node;
    private static Block[] blocks;
    private static Node[] nodes;
    private static int[] intTable25;
    private static int[] intTable26;
    private static int[] intTable27;
    private static int[] intTable28;
    private static int[] intTable29;
    private static int[] intTable30;
    private static int[] intTable31;
    private static int[] intTable32;
    private static int[] intTable33;
    private static int[] intTable34;
    private static int[] intTable35;
    private static int value128;
    private static int value129;
    private static int value130;
    private static int value131;
    private static int value132;
    private static int value133;
    private static int value134;
    private static int value135;
    private static boolean flagState45;
    private static int value136;
    private static int value137;
    private static int value138;
    private static int value139;
    private static int value140;
    private static int value141;
    private static short[] shortTable10;
    private static int value142;
    private static int value143;
    private static int value144;
    private static int value145;
    private static int value146;
    private static int value147;
    private static int value148;
    private static int value149;
    private static int[] intTable36;
    private static int value150;
    private static short[] shortTable11;
    private static int value151;
    private static int value152;
    private static int value153;
    private static int value154;
    private static int value155;
    private static int value156;
    private static int[] intTable37;
    private static int value157;
    private static Element[] elements;
    private static short[][] shortGrid2;
    private static short[][] shortGrid3;
    private static int value158;
    private static int value159;
    private static int value160;
    private static int value161;
    private static int value162;
    private static int value163;
    private static short[] shortTable12;
    private static boolean flagState46;
    private static int value164;
    private static int value165;
    private static int value166;

    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static int hashSeed;
    private static boolean loaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[21430];
    private static short[][] palettes;
    private static byte[] frameBuf = new byte[21430];
    private static int crc;


    /**
     * Builds the 256-entry table for the reflected CRC-32 used by PNG chunks on first use, then
     * folds len bytes of data into the running crc field; callers must reset crc to -1 before the
     * first call for a chunk.
     */
    private static void updateCrc(byte[] data, int len) {
        if (palette == null) {
            palette = new int[256];
            for (int i = 0; i < 256; i++) {
                int v2 = i;
                for (int i2 = 0; i2 < 8; i2++) {
                    if ((v2 & 1) != 0) {
                        // Reflected polynomial step: shift right and XOR with the constant
                        // whenever the low bit was set.
                        v2 = ((v2 >>> 1) ^ -306674912);
                    } else {
                        v2 >>>= 1;
                    }
                }
                palette[i] = v2;
            }
        }
        int i = 0;
        while (i < len) {
            // Table-driven update, one byte per step; the & 255 masks the sign-extended byte so
            // negative bytes still index 0..255.
            crc = palette[(crc ^ data[i]) & 255] ^ (crc >>> 8);
            i++;
        }
    }


    private static int[] palette;
    /**
     * Writes val big-endian into readBuffer at pos..pos+3; PNG stores all multi-byte integers most
     * significant byte first.
     */
    private static void measureText(int pos, int val) {
        readBuffer[pos] = (byte) (val >> 24);
        readBuffer[pos + 1] = (byte) (val >>> 16);
        readBuffer[pos + 2] = (byte) (val >>> 8);
        readBuffer[pos + 3] = (byte) val;
    }


    /**
     * Appends len bytes to inflateBuffer at the running frameTicks write position, which is
     * advanced past them.
     */
    private static void appendBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            byte[] bArr = inflateBuffer;
            int i2 = frameTicks;
            frameTicks = i2 + 1;
            bArr[i2] = data[i];
        }
    }

    /**
     * Appends val as four big-endian bytes at frameTicks, advancing it by 4.
     */
    private static void appendInt(int val) {
        byte[] bArr = inflateBuffer;
        int i = frameTicks;
        frameTicks = i + 1;
        bArr[i] = (byte) (val >> 24);
        byte[] bArr2 = inflateBuffer;
        int i2 = frameTicks;
        frameTicks = i2 + 1;
        bArr2[i2] = (byte) (val >>> 16);
        byte[] bArr3 = inflateBuffer;
        int i3 = frameTicks;
        frameTicks = i3 + 1;
        bArr3[i3] = (byte) (val >>> 8);
        byte[] bArr4 = inflateBuffer;
        int i4 = frameTicks;
        frameTicks = i4 + 1;
        bArr4[i4] = (byte) val;
    }


    /**
     * Emits one PNG chunk from the first len bytes of readBuffer: length, type, data, then CRC
     * over type and data only (the length field is excluded, as PNG requires). The CRC is started
     * at -1 and inverted at the end.
     */
    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(readBuffer, len);
        updateCrc(type, 4);
        updateCrc(readBuffer, len);
        appendInt(~crc);
    }


    private static int curCount;


    private static int frameTicks;


    // Wraps the indexed pixels at startPos into a PNG whose image data uses stored (uncompressed) deflate blocks.
    private static int encodeFrameToPng(int startPos) {
        // The PNG is assembled from offset 0 of inflateBuffer, while the source pixels sit near
        // its end (see decodeSpriteFrame); the output must never grow past startPos or it
        // overwrites pixels not yet read.
        frameTicks = 0;

        byte[] byteArray;
        // The fixed eight-byte PNG signature.
        appendBytes(byteArray = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // When flipped is set by a rotation, width and height trade places so the header matches
        // the transposed pixels.
        int i = flipped ? angleSeed : barHeight;
        int sh = flipped ? barHeight : angleSeed;
        int i2 = chunkLength;
        measureText(0, i);
        measureText(4, sh);
        // IHDR body: 8-bit depth, colour type 3 (indexed palette), then default compression,
        // filter and interlace methods.
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(chunkIhdr, 13);
        // Entry 0 is never read from the stream and its RGB bytes in readBuffer are left as they
        // are; entries from 1 on expand RGB565 to 8-bit channels by repeating the top bits, e.g.
        // red 31 -> (31<<3)+(31>>2) = 248+7 = 255 and green 63 -> 252+3 = 255.
        for (int i3 = 1; i3 < palettes[i2].length; i3++) {
            short[] sArr = palettes[i2];
            int c = sArr[i3];
            int n = ((c >> 11) & 31);
            readBuffer[i3 * 3] = (byte) ((n << 3) + (n >> 2));
            int n2 = ((c >> 5) & 63);
            readBuffer[(i3 * 3) + 1] = (byte) ((n2 << 2) + (n2 >> 4));
            int n3 = (c & 31);
            readBuffer[(i3 * 3) + 2] = (byte) ((n3 << 3) + (n3 >> 2));
        }
        // The length counts one more entry than the palette holds (palette length + 1 entries of 3
        // bytes); changing either count alters the chunk size that the image decoder will see.
        writeChunk(chunkPlte, (palettes[i2].length * 3) + 3);
        // One transparency byte taken from readBuffer[0], which is palette index 0's red byte at
        // this point, so only index 0 gets an alpha value and all other indices stay opaque.
        writeChunk(chunkTrns, 1);
        // hashSeed records where the pixels start relative to randomSeed; copyFrameMirrored and
        // copyFrameRotated depend on this offset.
        hashSeed = startPos - randomSeed;
        // zlib header 0x78 0xDA, sent as its own IDAT chunk; the deflate stream that follows is
        // split over later IDAT chunks.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatChunkType, 2);
        // Each row holds a filter byte plus width pixels, so a 10x4 image needs (10+1)*4 = 44
        // bytes of data.
        int count = (i + 1) * sh;
        int i5 = 0;
        int i6 = 1;
        int i7 = 0;
        while (true) {
            int min = count;
            // Each stored block is capped at 4087 bytes so that the 5-byte block header plus the
            // data fit in the 4096-byte readBuffer.
            if (count > 4087) {
                min = 4087;
            }
            count -= min;
            for (int i8 = 0; i8 < min; i8++) {
                // each row starts with a filter byte of 0
                int i10 = 0;
                // The first byte of every row stays 0 (filter type None); every other byte is
                // taken from the pixel source.
                if (i7 % (i + 1) != 0) {
                    byte[] bArr = inflateBuffer;
                    int i9 = startPos;
                    startPos++;
                    i10 = bArr[i9];
                }
                i7++;
                readBuffer[i8 + 5] = (byte) i10;
                // Java bytes are signed, so the value is lifted back into 0..255 before it goes
                // into the Adler-32 sums.
                if (i10 < 0) {
                    i10 += 256;
                }
                // Running Adler-32 over the uncompressed stream: i6 is the byte sum starting at 1,
                // i5 is the sum of sums, both modulo 65521.
                int i11 = i6 + i10;
                int i12 = i5 + i11;
                i6 = i11 % 65521;
                i5 = i12 % 65521;
            }
            // BFINAL is set only on the block that uses up the remaining count; BTYPE 0 marks a
            // stored block.
            if (count == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            // LEN is written little-endian, followed by its one's complement NLEN, as stored
            // deflate blocks require.
            readBuffer[1] = (byte) min;
            readBuffer[2] = (byte) (min >>> 8);
            readBuffer[3] = (byte) (65535 - min);
            readBuffer[4] = (byte) ((65535 - min) >>> 8);
            writeChunk(idatChunkType, 5 + min);
            if (count <= 0) {
                // The Adler-32 trailer is written big-endian as (s2<<16)+s1 in its own IDAT chunk,
                // followed by the empty IEND chunk.
                measureText(0, (i5 << 16) + i6);
                writeChunk(idatChunkType, 4);
                writeChunk(endChunkType, 0);
                // curCount holds the total PNG length for the loadImage call; the return value is
                // the source position just after the last pixel read.
                curCount = frameTicks;
                return startPos;
            }
        }
    }


    /**
     * Only data and length are used; the PNG always starts at index 0, so offset is ignored.
     */
    private static Image loadImage(byte[] data, int offset, int length) {
        Image image;
        return (image = Image.createImage(data, 0, length));
    }


    /**
     * Copies the saved frameBuf pixels back into the source area in flipped order. horiz reverses
     * each row by starting at its end and stepping -1; vert starts at the last row. The per-row
     * adjustment v undoes the row step so that each row begins where it should.
     */
    private static void copyFrameMirrored(boolean horiz, boolean vert) {
        flipped = false;
        int v = 0;
        int v2 = 1;
        int m = randomSeed + hashSeed;
        int dstOff = hashSeed;
        if (horiz) {
            v2 = -1;
            m += barHeight - 1;
            if (!vert) {
                v = barHeight << 1;
            }
        }
        if (vert) {
            m += (((angleSeed - 1) * barHeight));
            if (!horiz) {
                v = ((-barHeight) << 1);
            }
        }
        for (int y = 0; y < angleSeed; y++) {
            for (int x = 0; x < barHeight; x++) {
                inflateBuffer[m] = frameBuf[dstOff++];
                m += v2;
            }
            m += v;
        }
    }


    /**
     * Copies frameBuf transposed into the source area and sets flipped so the PNG header swaps
     * width and height. v2 is the step between destination pixels within one source row (one
     * destination row apart), and m moves back to the next column.
     */
    private static void copyFrameRotated(boolean horiz, boolean vert) {
        flipped = true;
        int v2 = angleSeed;
        int v = -barHeight * angleSeed;
        int m = v + 1;
        int m3 = randomSeed + hashSeed;
        int m2 = hashSeed;
        if (horiz && vert) {
            v2 = -angleSeed;
            m = (barHeight * angleSeed) - 1;
            m3 += (barHeight * angleSeed) - 1;
        } else if (horiz) {
            m = (-angleSeed * barHeight) - 1;
            m3 += angleSeed - 1;
        } else if (vert) {
            m = (angleSeed * barHeight) + 1;
            v2 = -angleSeed;
            m3 += (angleSeed * (barHeight - 1));
        }
        for (int y = 0; y < angleSeed; y++) {
            for (int x = 0; x < barHeight; x++) {
                inflateBuffer[m3] = frameBuf[m2++];
                m3 += v2;
            }
            m3 += m;
        }
    }


    /**
     * Returns the first image slot of sheet i, or when i2 is nonzero, the slot just after the
     * first frame whose transform code equals i2. The scan stops at the 15 marker; if there is no
     * match the base slot is returned.
     */
    private static int findFrameIndex(int i, int i2) {
        int s = dataTable[i + 84];
        if (i2 != 0) {
            int i3;
            while ((i3 = frameFlags[s]) != 15) {
                s++;
                if (i3 == i2) {
                    return s;
                }
            }
        }
        return s;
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
        int frameStart = dataTable[spriteIdx + 74];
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
            for (int i = frameStart; i < dataTable[75 + spriteIdx]; i = decodeSpriteFrame(i)) {
                tickGame(2, i);
            }
            closeResourceStream();
        } catch (Exception e) {
        }
    }


    /**
     * Reads one frame record: width, height and palette index, where 255 means four bytes per
     * pixel. Pixels are read into the tail of inflateBuffer, one byte short of the end, so the PNG
     * can be built in the same buffer from the front.
     */
    private static int decodeSpriteFrame(int dstIdx) {
        try {
            barHeight = dataStream.readUnsignedShort();
            angleSeed = dataStream.readUnsignedShort();
            chunkLength = dataStream.readUnsignedByte();
            int len = angleSeed * (chunkLength == 255 ? barHeight << 2 : barHeight);
            int tmpPos = 21430 - len - 1;
            readFully(tmpPos, len, inflateBuffer);
            flipped = false;
            randomSeed = tmpPos;
            // frameBuf keeps an untouched copy of the pixels because each transform overwrites the
            // source area.
            System.arraycopy(inflateBuffer, randomSeed, frameBuf, 0, len);
            encodeFrameToPng(randomSeed);
            images[dstIdx] = loadImage(inflateBuffer, 0, curCount);
            byte animFlags;
            int animCount = (animFlags = dataStream.readByte()) & 15;
            if (animCount > 0) {
                int[] animTypes = new int[animCount];
                for (int i = 0; i < animCount; i++) {
                    animTypes[i] = dataStream.readByte();
                }
                // each listed transform adds one more frame right after the base image
                for (int i = 0; i < animCount; i++) {
                    int animType = animTypes[i];
                    // Restores the original pixels before each transform, so every variant is made
                    // from the base frame and not from the previous variant.
                    System.arraycopy(frameBuf, 0, inflateBuffer, randomSeed, hashSeed);
                    switch (animType) {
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
                    encodeFrameToPng(randomSeed);
                    images[dstIdx + 1] = loadImage(inflateBuffer, 0, curCount);
                    // Each variant's transform code is stored in the slot before its image so that
                    // findFrameIndex can match it; the slot after the last variant gets the end
                    // marker 15.
                    frameFlags[dstIdx] = animTypes[i];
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


    private static void drawSpriteFrame(int assetId, int x, int y, int anchor, int animMetas) {
        int w = getImageWidth(assetId);
        int h = getImageHeight(assetId);
        // Codes 1, 3, 6 and 7 are the rotated variants, so the base sheet's width and height are
        // swapped before the anchor offset is applied.
        if (animMetas == 1 || animMetas == 3 || animMetas == 6 || animMetas == 7) {
            int t = w;
            w = h;
            h = t;
        }
        int x2 = x - scaleByAnchorX(anchor, w);
        int y2 = y - scaleByAnchorY(anchor, h);
        int imgIdx = findFrameIndex(assetId, animMetas);
        graphics.drawImage(images[imgIdx], x2, y2, 0);
    }


    private static String mimeTypeFor(int animId) {
        switch (animId) {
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


    private static void setVolume(int volume) {
        if (!dirty) {
            initSound();
        }
        int okVol;
        // Scales the 0..64 input to percent (64 -> 100) and then clamps it to 0..100.
        if ((okVol = (((volume * 100) >> 6) << 8) >> 8) > 100) {
            okVol = 100;
        } else if (okVol < 0) {
            okVol = 0;
        }
        speed = okVol;
        // Only slots that hold a Player get the level; raw byte buffers are skipped, and a missing
        // VolumeControl is ignored.
        for (int src = 0; src < 15; ++src) {
            if (eventQueue[src] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) eventQueue[src]).getControl("VolumeControl")).setLevel(speed);
                } catch (Exception err) {
                }
            }
        }
        if (bgmPlayer instanceof Player) {
            try {
                ((VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl")).setLevel(speed);
            } catch (Exception e) {
            }
        }
    }

    private static Player bgmPlayer;
    private static int speed = 100;
    private static byte[] levelData2;
    private static Object[] eventQueue;

    /**
     * Resets every slot's load state to 0 (not requested) and sets aside 15 sound slots.
     */
    private static void initSound() {
        levelData2 = new byte[7];
        eventQueue = new Object[15];
        for (int i = 0; i < 7; i++) {
            levelData2[i] = 0;
        }
        dirty = true;
    }


    private static void loadSounds() {
        if (!dirty) {
            initSound();
        }
        // Slots marked 1 (requested) are loaded and then marked 2 (loaded), so each slot loads
        // only once.
        for (int lvl = 0; lvl < 7; ++lvl) {
            if (levelData2[lvl] == 1) {
                short soundStart = dataTable[lvl + 389];
                short numSounds = dataTable[lvl + 382];
                openResource("s", config[soundStart + 4]);
                System.gc();
                for (int idx = soundStart; idx < soundStart + numSounds; ++idx) {
                    byte soundType;
                    tickGame(3, idx);
                    // Type 0 entries are skipped without reading, so the stream does not move past
                    // their data; types other than 3 keep the raw bytes and only type 3 becomes a
                    // prefetched Player.
                    if ((soundType = configBytes[idx + 0]) != 0) {
                        int dataLen = config[idx + 42];
                        short bufferIdx = (dataTable[idx + 396]);
                        try {
                            byte[] buffer = new byte[dataLen];
                            readFully(0, dataLen, buffer);
                            try {
                                if (soundType == 0) {
                                    eventQueue[bufferIdx] = null;
                                    continue;
                                }
                                if (soundType != 3) {
                                    eventQueue[bufferIdx] = buffer;
                                    continue;
                                }
                                eventQueue[bufferIdx] = Manager.createPlayer(new ByteArrayInputStream(buffer), mimeTypeFor(soundType));
                                ((Player) eventQueue[bufferIdx]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) eventQueue[bufferIdx]).getControl("VolumeControl")).setLevel(speed);
                                } catch (Exception err) {
                                }
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                levelData2[lvl] = 2;
            }
        }
    }


    private static void playSound(int slot) {
        if (!dirty) {
            initSound();
        }
        // A slot that is already requested or loaded is left alone; loading is deferred while
        // flags2[0] is 0.
        if (levelData2[slot] > 0) {
            return;
        }
        levelData2[slot] = 1;
        if (flags2[0] != 0) {
            loadSounds();
        }
    }


    private static void restartSound(int slot) {
        if (!dirty) {
            return;
        }
        stopSounds(slot);
    }
}
