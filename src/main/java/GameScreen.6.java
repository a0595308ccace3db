import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] intTable;
    private static int tableSize;
    private static int tablePosition;
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static int inputPosition;
    private static int inputBits;
    private static int inputBitCount;
    private static int progressMax = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int cursorX3;
    private static int clipOriginY;
    private static int menuScroll;
    private static int tickCounter;

    private static byte currentByte;
    private static DataInputStream dataStream;
    private static String[] strings = new String[207];

    private static boolean[] flags = new boolean[20];

    private static Graphics graphics;
    private static GameScreen instance;

    private static short[] enemyData = new short[120];

    private static int cursorIndex;
    private static int ammo;
    private static int finalY;
    private static int gravity;
    private static int maxIndex;
    private static int boxX2;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int cursorLeft;
    private static int ammoCount;
    private static int cursorX;
    private static int coinCount;

    private static boolean inMenu = false;
    private static Command backCommand;

    private static short[][] levelLayers;
    private static int[] animFrames = new int[12];
    private static int animIndex;
    private static short[] hitMap;
    private static short[] shortTable;
    private static Random random;
    private static int currentSprite;
    private static int playerIndex;
    private static int gameMode;
    private static boolean endFlag;
    private static boolean drawingShadow;
    private static int[] buttonX;
    private static int difficulty;
    private static int[] levelData;

    private static int currentLevel;




    private static void setupTextArea(int index, String text, int x, int y, int width, int height, int paddingX, int paddingY, int color1, boolean center)
    {
        // Text is laid out for the box minus padding on both sides; the box fields are then
        // widened back to include the padding.
        setText(index, text, width - (paddingX << 1), height - (paddingY << 1), true);
        boxX2 = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        cursorLeft = boxX2;
        ammoCount = boxY;
        int cursorY = finalY;
        if (cursorY < boxHeight)
        {
            // Text shorter than the box is centred vertically; e.g. box 100, text 60 moves the
            // start down by 20.
            ammoCount += boxHeight - cursorY >> 1;
        }
        // With gravity 1 the text stays at the top and the box shrinks to the text height.
        if (gravity == 1)
        {
            ammoCount = boxY;
            boxHeight = cursorY;
        }
        boxX2 -= paddingX;
        boxY -= paddingY;
        boxWidth += paddingX << 1;
        boxHeight += paddingY << 1;
        cursorX = index;
        coinCount = 0;
    }

    /**
     * Direction 2 moves forward and 4 back; the index is clamped to 0..maxIndex and false reports
     * hitting an end.
     */
    private static boolean stepItem(int direction) {
        if (direction == 2)
        {
            if (++coinCount > maxIndex)
            {
                coinCount = maxIndex;
                return false;
            }
        }
        else if (direction == 4)
        {
            if (--coinCount < 0)
            {
                coinCount = 0;
                return false;
            }
        }
        return true;
    }

    private static boolean jumpToItem(int direction)
    {
        int i;
        if (direction == 1)
        {
            for (i = coinCount + 1; i < cursorIndex; i++) {
                // Moves forward by one page: stops on the last entry whose position lies within
                // ammo of the current one, stepping at least one entry.
                if (enemyData[i] - enemyData[coinCount] > ammo) {
                    i--;
                    if (coinCount != i) {
                        coinCount = i;
                    } else {
                        coinCount++;
                    }
                    return true;
                }
            }
        }
        // Moves back by one page in the same way, stepping at least one entry, and stops at zero.
        if (direction == 3)
        {
            if (coinCount == 0)
            {
                return false;
            }
            i = coinCount;
            while (coinCount > 0)
            {
                coinCount--;
                if (enemyData[i] - enemyData[coinCount] > ammo)
                {
                    coinCount++;
                    if (i == coinCount)
                    {
                        coinCount--;
                    }
                    return true;
                }
            }
            coinCount = 0;
            return true;
        }
        return false;
    }


    private static String promptForText(String title, String text, int maxSize, int constraints)
    {
        inMenu = true;
        // The maxSize and constraints arguments are not applied; the box always allows 8
        // characters with no constraints.
        TextBox box = new TextBox(title, text, 8, 0);
        backCommand = new Command(GameScreen.strings[29], Command.OK, 0);
        box.addCommand(backCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try
        {
            // Blocks until the command listener notifies the command
            synchronized (backCommand)
            {
                // Waits until the command listener notifies backCommand; an interrupt returns an
                // empty string and leaves the text box shown.
                backCommand.wait();
            }
        }
        catch (InterruptedException ie)
        {
            inMenu = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        backCommand = null;
        inMenu = false;
        resetInput();
        return box.getString();
    }


    private static void loadSpriteBank(int index, int length)
    {
        try
        {
            if (levelLayers == null)
            {
                levelLayers = new short[14][];
            }

            // A bank already loaded is kept, so a later call with another length has no effect.
            if (levelLayers[index] != null)
            {
                return;
            }
            // One extra slot is allocated beyond the values read from resource "k" + index; any
            // read failure leaves the bank partly filled and still marks it loaded.
            levelLayers[index] = new short[length + 1];
            openResource("k" + index, 0L);
            for (int i = 0; i < length; i++)
            {
                levelLayers[index][i] = dataStream.readShort();
            }
            closeResourceStream();
            return;
        }
        catch (Exception ex)
        {
        }
    }

    private static short getSpriteOffsetX(int index) {
        // Sprite indices keep the bank in the bits above 11 and the sprite number in the low 11;
        // the table entry points to its header, whose fields 3 and 4 are offsets.
        int i = index >>> 11;
        return levelLayers[i][3 + levelLayers[i][(index & 0x7FF) + 1]];
    }

    private static short getSpriteOffsetY(int index) {
        int i = index >>> 11;
        return levelLayers[i][4 + levelLayers[i][(index & 0x7FF) + 1]];
    }


    private static void drawSprite(int index, int frame, int x_pos,
                                   int y_pos, int anchor, int transform)
    {
        drawSpriteFrame(index, 0, frame, 65536, x_pos, y_pos, anchor, 0);
    }

    // Draws a sprite interpolated between two keyframes; interpolator is a 16.16 fraction.
    private static void drawSpriteFrame(int index, int frameA, int frameB,
                                int interpolator, int x_pos, int y_pos,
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
        short[] sprite = levelLayers[index >>> 11];
        int offset = sprite[(index & 0x7FF) + 1];
        short frameCount = sprite[offset++];

        int var17;
        int var18;

        if (anchor != 1024)
        {
        	var17 = x_pos - scaleByAnchorX(anchor, getSpriteOffsetX(index));
            var18 = y_pos - scaleByAnchorY(anchor, getSpriteOffsetY(index));
        }
        else
        {
            if (transform != 4){
                var17 = x_pos - (int) sprite[offset];
            } else {
                var17 = x_pos - (sprite[offset + 2] - sprite[offset]);
            }

            var18 = y_pos - sprite[offset + 1];
        }

        if (var17 >= GameScreen.screenWidth || var18 >= GameScreen.screenHeight || var17 + sprite[offset + 2] <= 0 || var18 + sprite[offset + 3] <= 0)
        {
            return;
        }
        short[] var28 = null;
        int var33 = 0;
        if (animIndex == (index + 1))
        {
            // Collect the command offsets of the visible 320x320 cells into a min-heap
            var28 = hitMap;
            // Cell counts round up, so a 650-wide sprite spans three 320-pixel columns; only the
            // 3x3 block of cells starting at the screen origin is scanned.
            int var36 = (sprite[offset + 2] + 320 - 1) / 320;
            int var37 = (sprite[offset + 3] + 320 - 1) / 320;
            int var38 = -var18 / 320;
            for (int var39 = var38 + 3; var38 < var39; var38++)
            {
                int var24 = -var17 / 320;
                for (int var22 = var24 + 3; var24 < var22; var24++)
                {
                    if (var24 >= 0 && var38 >= 0 && var24 < var36 && var38 < var37)
                    {
                        int idx = var38 * var36 + var24;
                        // hitMap holds per-cell start offsets; cell idx lists command offsets from
                        // hitMap[idx] up to hitMap[idx + 1].
                        for (int k = var28[idx]; k < var28[idx + 1]; k++)
                        {
                            int q = var33++;
                            short f = var28[k];
                            // Sift-up into a binary min-heap in shortTable so commands are drawn
                            // in ascending offset order across cells.
                            while (q > 0)
                            {
                                int i2 = q - 1 >> 1;
                                short g = shortTable[i2];

                                if (g <= f) {
                                    break;
                                }
                                shortTable[q] = g;
                                q = i2;
                            }
                            shortTable[q] = f;
                        }
                    }
                }
            }
            // Short.MAX_VALUE is the sentinel marking an empty heap slot and ends drawing once it
            // reaches the root.
            shortTable[var33] = Short.MAX_VALUE;
        }
        offset += 4;
        while (true)
        {
            if (var28 != null)
            {
                // The heap is empty
                if ((offset = shortTable[0]) == Short.MAX_VALUE)
                {
                    return;
                }

                int i2;
                int k;
                do
                {
                    // Pops the root by pulling the smaller child up each level; the loop repeats
                    // while the new root equals the offset just taken, so an offset listed by
                    // several cells is drawn once.
                    for (i2 = 0; (k = (i2 << 1) + 1) < var33; i2 = k)
                    {
                        short g;
                        short f;
                        if ((g = shortTable[k]) > (f = shortTable[k + 1]))
                        {
                            k++;
                            g = f;
                        }
                        shortTable[i2] = g;
                    }
                    shortTable[i2] = Short.MAX_VALUE;
                } while (shortTable[0] == offset);
            }

            short var34;
            // A zero command word ends the sprite's command list.
            if ((var34 = sprite[offset++]) == 0)
            {
               return;
            }
            // The mask word exists only when the sprite has more than one keyframe; each set bit
            // marks a value stored per keyframe instead of once.
            short var35 = frameCount > 1 ? sprite[offset++] : (short) 0;

           int var25 = var34 & 255;
           int var26 = var35;
           // Read the command values; masked ones have a value per keyframe
           for (int var30 = 0; var30 < var25; var30++)
           {
               if ((var26 & 1) == 0)
               {
                   // Unmasked values are copied into both halves so the later interpolation leaves
                   // them unchanged.
                   animFrames[var30 + 6] = animFrames[var30] = sprite[offset++];
               }
               else
               {
                   animFrames[var30] = sprite[offset + frameA];
                   animFrames[var30 + 6] = sprite[offset + frameB];
                   offset += frameCount;
               }
               var26 >>= 1;
            }

            // Blend the two RGB565 colours and expand to RGB888
            int color1 = animFrames[2];
            int color2 = animFrames[8];
            // Each channel is weighted in 16.16 and shifted down, then multiplied by 33 or 65 to
            // widen 5 or 6 bits to 8; a full red of 31 gives 31*33 = 1023, whose top byte 0xFF
            // survives the mask.
            graphics.setColor(((color1 & 0xF800) * (65536 - interpolator) + (color2 & 0xF800) * interpolator >>> 13) * 33 & 0xFF0000
                    | ((color1 & 0x7E0) * (65536 - interpolator) + (color2 & 0x7E0) * interpolator >>> 17) * 65 & 0xFF00
                    | ((color1 & 0x1F) * (65536 - interpolator) + (color2 & 0x1F) * interpolator) * 33 >>> 18 & 0xFF);

            if ((var34 & 16384) != 16384)
            {
                boolean var41 = (var34 & 0x8000) == 32768;
                // Bit 15 marks an image whose index may be remapped; bits 8 to 13 give the command
                // kind and the low byte the value count.
                int var23 = var34 & 16383;
                for (int var30 = 0; var30 < 6; var30++)
                {
                    int var37 = animFrames[var30 + 6] - animFrames[var30];
                    // The second half is overwritten with the first keyframe value, so
                    // animFrames[8] afterwards holds the uninterpolated image index of frameA.
                    animFrames[var30 + 6] = animFrames[var30];
                    // Interpolates each of the six values with rounding; the +0x8000 rounds the
                    // 16.16 product to the nearest integer.
                    animFrames[var30] += var37 * interpolator + 0x8000 >> 16;
                }

                if (var41)
                {
                    if (playerIndex == currentSprite || !endFlag)
                    {
                        int[] palette = animFrames;
                        if (var23 >> 8 == 1)
                        {
                            int var47;
                            // Image words pack the image number above bit 3 and a 3-bit transform
                            // below it.
                            int var49 = (var47 = palette[8]) >> 3;
                            int var48 = var47 & 7;

                            // The factor picks which image range replaces the default ones; zero
                            // or less leaves the image unchanged.
                            int difficultyFactor = 1 - GameScreen.difficulty;
                            if (gameMode == 11) {
                                if (drawingShadow) {
                                    difficultyFactor = 0;
                                } else {
                                    difficultyFactor = 1;
                                }
                            } else if (endFlag) {
                                difficultyFactor = GameScreen.buttonX[playerIndex];
                            } else if (currentSprite != playerIndex || drawingShadow) {
                                difficultyFactor = GameScreen.levelData[currentLevel * 28 + 12];
                            }


                            if (difficultyFactor > 0) {
                                difficultyFactor--;
                                if (var49 >= 25 && var49 <= 29) {
                                    palette[8] = ((68 + (difficultyFactor * 5)) + (var49 - 25)) << 3 |
                                                 var48;
                                }

                                if (difficultyFactor == 0 || difficultyFactor == 1 || difficultyFactor == 3 || difficultyFactor == 6 || difficultyFactor == 8) {
                                    if (var49 >= 34 && var49 <= 38) {
                                        palette[8] = (113 + (var49 - 34)) << 3 | var48;
                                    }

                                    if (var49 >= 57 && var49 <= 61) {
                                        palette[8] = (118 + (var49 - 57)) << 3 | var48;
                                    }
                                }

                                if (var49 >= 13 && var49 <= 16) {
                                    // -1 marks the image as not drawn; both the mirroring and the
                                    // image case test for it.
                                    palette[8] = -1;
                                }
                            }
                        }

                    }
                    else
                    {
                        if (animFrames[8] >> 3 >= 13 && animFrames[8] >> 3 <= 16)
                        {
                            animFrames[8] = -1;
                        }
                        else
                        {
                            // Outside the selected sprite in end mode, every image except the
                            // 13..16 range is replaced by image 66.
                            animFrames[8] = 66 << 3;
                        }
                    }
                }


                int surf_offset1 = animFrames[0];
                int surf_offset2 = animFrames[1];

                // Horizontal mirroring
                if (transform == 4)
                {
                    switch (var23 >> 8)
                    {
                        case 0:
                            surf_offset1 = -surf_offset1 - animFrames[3];
                            break;
                        case 1:
                            if (animFrames[8] != -1)
                            {
                                int surfaceWidth = getImageWidth(animFrames[8] >> 3);
                                // Bits 0xCA select the transforms 1, 3, 6 and 7, which rotate the
                                // image so width and height swap.
                                if ((1 << (animFrames[8] & 7) & 0xCA) != 0)
                                {
                                    surfaceWidth = getImageHeight(animFrames[8] >> 3);
                                }
                                surf_offset1 = -surf_offset1 - (surfaceWidth & 1);
                                // Mirroring the image flips its transform; whether 7 or 4 is XORed
                                // depends on bit 1 of the transform minus one.
                                animFrames[8] ^= (animFrames[8] - 1 & 2) == 0 ? 7 : 4;
                                break;
                            }
                            // A hidden image under mirroring skips the rest of this command,
                            // including drawing.
                            continue;
                        case 2:
                            surf_offset1 = -surf_offset1 - getSpriteOffsetX(animFrames[2]);
                            break;
                        default:
                            break;
                    }
                    // Mirrored offsets are measured from the sprite's right edge, so the sprite's
                    // x offset is added back.
                    surf_offset1 += getSpriteOffsetX(index);
                }

                int var59 = surf_offset1 + var17;
                int var60 = surf_offset2 + var18;
                switch (var23 >> 8)
                {
                    case 3: // tiled image
                            int var50 = getImageHeight(animFrames[2] >> 3);
                            int var51 = getImageWidth(animFrames[2] >> 3);
                            if ((1 << (animFrames[2] & 7) & 0xCA) != 0)
                            {
                                int swap = var51;
                                var51 = var50;
                                var50 = swap;
                            }

                            int var74 = animFrames[3];
                            int var79 = animFrames[4];
                            int var81 = var59;
                            int var82 = var60;
                            int var87 = var81 + var74;
                            int var92 = var82 + var79;
                            if (var81 < cursorX3)
                            {
                                var81 = cursorX3;
                            }

                            if (var82 < clipOriginY)
                            {
                                var82 = clipOriginY;
                            }
                            if (var87 > cursorX3 + menuScroll)
                            {
                                var87 = cursorX3 + menuScroll;
                            }

                            if (var92 > clipOriginY + tickCounter)
                            {
                                var92 = clipOriginY + tickCounter;
                            }
                            graphics.setClip(var81, var82, var87 - var81, var92 - var82);

                            int var105 = var59 + animFrames[3];
                            int var106 = var60 + animFrames[4];
                            // Shifts a negative start forward by whole tiles so tiling begins just
                            // left of the screen without iterating from far off.
                            if (var59 < 0) var59 -= var59 / var51 * var51;
                            if (var60 < 0) var60 -= var60 / var50 * var50;
                            if (var105 > GameScreen.screenWidth) var105 = GameScreen.screenWidth;
                            if (var106 > GameScreen.screenHeight) var106 = GameScreen.screenHeight;
                            for (int var100 = var60; var100 < var106; var100 += var50)
                            {
                                for (int var101 = var59; var101 < var105; var101 += var51)
                                {
                                    drawImage(animFrames[2] >> 3, var101, var100, 0, animFrames[2] & 7);
                                }
                            }

                            // The clip narrowed for tiling is put back after the tiles are drawn.
                            applyClip();
                        break;

                    case 0: // filled rectangle
                        graphics.fillRect(var59, var60, animFrames[3], animFrames[4]);
                        break;

                    case 1: // image
                        if (animFrames[8] != -1)
                        {
                            drawImage(animFrames[8] >> 3, var59, var60, 3, animFrames[8] & 7);
                        }
                        break;

                    case 2: // nested sprite
                        drawSprite(animFrames[2], 0, var59, var60, 20, 0);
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

    private static int countBits(int var14)
    {
        // Parallel bit count; e.g. 0xF0 gives 4 by summing pairs, nibbles and then bytes through
        // the multiply by 0x01010101.
        int var15 = var14 - (var14 >> 1 & 0x55555555);
        int var16 = (var15 & 0x33333333) + (var15 >> 2 & 0x33333333);
        return (var16 + (var16 >> 4) & 0x0F0F0F0F) * 16843009 >> 24;
    }

    // Blends two RGB colours; var7 is the weight of the second one (0..256)
    private static int blendColor(int var5, int var6, int var7)
    {
    // Red and blue are blended together in one multiply since their 8-bit gaps leave room for the
    // 16-bit products; green is handled apart to avoid overlap.
    int var8 = (var5 & 0xFF00FF) * (256 - var7) + (var6 & 0xFF00FF) * var7;
    int var9 = (var5 & 0xFF00) * (256 - var7) + (var6 & 0xFF00) * var7;
    return (var8 & ~0xFF00FF | var9 & 0xFF0000) >> 8;
    }

   // Draws digits and a few symbols from the image font
   private static void drawText(String text, int palette1, int palette2, int palette3)
   {
   // Glyphs are 20 pixels tall; the baseline sits 20 below the given y, moved up for bottom or
   // vertical centre anchors.
   int boxY2 = palette2 + 20;
   int width = 0;

   int x;
   for (x = 0; x < text.length(); ++x)
   {
   int chr;
   boolean isSpace = (chr = text.charAt(x)) == 32;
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
   if (!isSpace && x < text.length() - 1)
   {
   width -= 2;
   }
   }

   int var9 = width;
   if ((palette3 & Graphics.RIGHT) != 0)
   {
   palette1 -= var9;
   }
   else if ((palette3 & Graphics.HCENTER) != 0)
   {
   palette1 -= var9 >> 1;
   }

   if ((palette3 & Graphics.BOTTOM) != 0)
   {
   boxY2 -= 20;
   }
   else if ((palette3 & Graphics.VCENTER) != 0)
   {
   boxY2 -= 10;
   }

   for (x = 0; x < text.length(); ++x)
   {
   int font2 = -1;
   int var11 = -1;
   int chr2;
   if ((chr2 = text.charAt(x)) >= 48 && chr2 <= 57)
   {
   var11 = getImageWidth(font2 = 180 + (chr2 - 48));
   }
   else if (chr2 == 32)
   {
   palette1 += 4;
   }
   else if (chr2 == 46)
   {
   font2 = 197;
   var11 = 12;
   }
   else if (chr2 == 58)
   {
   font2 = 190;
   var11 = 12;
   }
   else if (chr2 == 42)
   {
   font2 = 196;
   var11 = 18;
   }
   else if (chr2 == 45)
   {
   font2 = 191;
   var11 = 16;
   }
   else if (chr2 == 47)
   {
   font2 = 195;
   var11 = 18;
   }

   if (font2 != -1)
   {
   drawImage(font2, palette1, boxY2, 36, 0);
   palette1 += var11 - 2;
   }
   }
   return;
   }


}
