import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] palette;
	private static int frameTicks;
	private static int curCount;
	private static byte[] endChunkType = "IEND".getBytes();
	private static byte[] idatChunkType = "IDAT".getBytes();
	private static byte[] inflateBuffer = new byte[21430];
	private static int barHeight;
	private static int angleSeed;
	private static byte[] levelData2;
	private static int speed = 100;
	private static Object[] eventQueue;
	private static boolean dirty = false;
	private static int screenWidth;
	private static int screenHeight;
	private static Font titleFont = Font.getFont(64, 1, 16);
	private static Font bodyFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int cursorX2;
	private static int selectedIndex = -1;
	private static int hoverIndex = -1;
	private static int animTick;
	private static int bannerHeight;
	private static int boxHeight2;
	private static boolean gameOver;
	private static int bonus;
	private static int averageDelta;
	private static int bonus2;
	private static int[] frameTimes = new int[4];
	private static byte[] flags2;
	private static int[] config;
	private static int boxX;
	private static int pointerX;
	private static int pointerY;
	private static int boxH;
	private static DataInputStream dataStream; 
	private static String[] strings = new String[207];
	private static int[] itemCounts = new int[20];
	private static Graphics graphics;
	private static ByteArrayOutputStream accessionOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	public static boolean isDone;
	private static int[] highScores = new int[5];
	private static int endX;
	private static String caption;
	private static short[] frameData = new short[720];
	private static short[] enemyData = new short[120];
	private static short[] depthMap = new short[120];
	private static int rowCount;
	private static int finalY;
	private static int boxX2;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int cursorLeft;
	private static int ammoCount;
	private static int cursorX;
	private static int coinCount;
	private static short[] hitMap;
	private static int currentSprite;
	private static int playerIndex;
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] bulletVx;
	private static int[] bulletVy;
	private static int flashCounter;
	private static int pendingDelta;
	private static boolean hasUpArrow;
	private static boolean hasDownArrow; // 是否显示上下箭头
	private static int gridWidth;
	private static int downArrowX;
	private static int arrowY;
	private static byte[] chunkBuffer2;
	private static int bufferPos;
	private static int[] chunkSizes;
	private static byte[] colorData;
	private static byte difficulty2;
	private static int pendingInput;
	private static int[] chunkPos;
	private static byte[] blockData;
	private static int laneLimit;
	private static int deadlineTick;
	private static int playerScore;
	private static boolean bossAlive;
	
	private static boolean bossEnraged;
	private static int bossX;
	private static int bossY;
	private static boolean forceRedraw;
	private static boolean cancelled;
	private static int shieldTimer;
	private static int gameMode;
	private static boolean endFlag;
	private static int currentEffect;
	private static int[] levelStats;
	private static int[] objState;
	private static int[] objTimer;
	private static int collectCount;
	private static int actionType;
	private static int actionParam;
	private static int chains;
	private static boolean bossSpawned;
	private static int flashTimer;
	private static int inputY;
	private static int[] levelData;
	private static int boostEnergy;
	private static Voice[] voices;
	private static Sprite[] sprites2;
	private static int[] actionHistory;
	private static int[] actionTimers;
	private static int fpsValue;
	private static int fpsTimer;
	private static boolean cameraLocked;
	private static int activeBits;
	private static int hintMask;
	private static int mapWidth;
	private static int mapHeight;
	private static int bgOffsetX;
	private static int bgOffsetY;
	private static int[] pathCells;
	private static int budget;
	private static int elapsedTime;
	private static int currentLevel;
	private static int currentSubStage;
	private static int difficulty3;
	
	/**
	 * Arrays are allocated once; every call marks all 8 slots free again.
	 */
	private static void initSparks() {
		if (bulletX == null) {
			bulletX = new int[8];
			bulletY = new int[8];
			bulletVx = new int[8];
			bulletVy = new int[8];
		}
		for (int i = 0; i < 8; ++i) {
			bulletVx[i] = -1;
		}
	}
	
	/**
	 * A free slot is marked by bulletVx == -1. When all 8 are in use, the spark is dropped without
	 * any notice.
	 */
	private static void spawnSpark() {
		for (int i = 0; i < 8; ++i) {
			if (bulletVx[i] == -1) {
				bulletX[i] = nextRandom() % 64 - 32;
				bulletY[i] = nextRandom() % (19) - 9;
				bulletVx[i] = bannerHeight;
				bulletVy[i] = bannerHeight + 3500 + nextRandom() % 1000;
				return;
			}
		}
	}
	private static void cycleOption(boolean advance) {
		if (currentEffect != 4 && currentEffect != 5) {
			int optCnt = (4 + inputY);
			if (advance) {
				// Each option cycles through 0, 1, 2, and the sound played depends on the new
				// value.
				flags2[optCnt] = (byte) (((flags2[optCnt] + 1) % 3));
			}
			int ret = 7 + inputY * 3 + (flags2[optCnt] + 2) % 3;
			stopAllSounds();
			playSound(ret, 200, 0);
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
		int converttime = abs(timeTick); 
		int seconds = converttime / 1000;
		int minute = seconds / 60;
		String ms = new StringBuffer().append(converttime / 10 % 100).toString();
		if (ms.length() == 1) {
			ms = new StringBuffer().append("0").append(ms).toString();
		}
		String s = new StringBuffer().append(seconds % 60).toString();
		if (s.length() == 1) {
			s = new StringBuffer().append("0").append(s).toString();
		}
		String m = new StringBuffer().append(minute).toString();
		String ret = new StringBuffer().append(m).append(":").append(s).append(".").append(ms).toString();
		return ret;
	}
	
	/**
	 * Returns 0 when the segment does not cross the line; this also prevents division by zero.
	 * When it does cross, y0 and y2 lie on opposite sides, so y2 - y0 is never 0.
	 */
	private static int interpolateX(int y, int x, int y0, int x2, int y2) {
		if ((y0 < y && y2 < y) || (y0 >= y && y2 >= y)) {
			return 0;
		}
		return x + (y - y0) * (x2 - x) / (y2 - y0);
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
	
	private static int rowScore(int t, int m) {
		if (m == 0) {
			return 0;
		}
		if (t == 0) {
			return 10;
		}
		return 7 - t;
	}
	
	private static int drawHeader(String title) {
		int h = getFontHeight(0) + 2;
		graphics.setColor(0x2A1815);
		graphics.drawRect(-1, -1, screenWidth + 1, h + 1);
		graphics.setColor(0xFF410E);
		graphics.fillRect(0, 0, screenWidth, h);
		graphics.setColor(0x911F00);
		drawOutlinedText(0, title, screenWidth >> 1, 1, 17);
		return (h + 1);
	}
	
	/**
	 * Must stay equal to the value drawHeader returns, so layout can be computed without drawing.
	 */
	private static int headerHeight() {
		int h = getFontHeight(0) + 2;
		return (h + 1);
	}
	
	private static void setScrollBounds(int position, int centerX, int halfWidth) {
		if (hasUpArrow) {
			drawSpriteFrame(148, centerX - halfWidth + 6, position, 6, 4);
		}
		if (hasDownArrow) {
			drawSpriteFrame(148, centerX + halfWidth - 6, position, 10, 0);
		}
		gridWidth = centerX - halfWidth + 6;
		downArrowX = centerX + halfWidth - 6;
		arrowY = position;
	}
	
	private static void setScrollFlags(boolean hasUp, boolean hasDown) {
		hasUpArrow = hasUp;
		hasDownArrow = hasDown;
	}
	
	/**
	 * Rows are at least 16 pixels tall, plus a 1-pixel gap in the return value. getRowHeight must
	 * keep the same rule.
	 */
	private static int drawRow(int row, String label, boolean selected, boolean tooLong, boolean scrolling) {
		int h = getFontHeight(0) + 2;
		if (h < 16) {
			h = 16;
		}
		if (!selected) {
			graphics.setColor(0xFFFFFF);
		} else {
			graphics.setColor(0x2A1815);
		}
		graphics.drawRect(-1, row - 1, screenWidth + 1, h + 1);
		if (!selected) {
			if (tooLong) {
				graphics.setColor(0x2A1815);
			} else {
				graphics.setColor(0x71615C);
			}
		} else {
			graphics.setColor(0xFF410E);
		}
		graphics.fillRect(0, row, screenWidth, h);
		if (scrolling) {
			setScrollBounds(h / 2 + row, screenWidth / 2, screenWidth / 2);
		}
		if (label != null) {
			int clip = 0;
			if (scrolling) {
				// 滚动进度(0..256)换算成文字的水平偏移
				int clamped = getScrollOffset() * screenWidth >> 8;
				if (clamped >= screenWidth) {
					clamped = screenWidth;
				}
				clip = screenWidth - (clamped < 0 ? 0 : clamped);
			}
			graphics.setColor(0xFFFFFF);
			// The sign of pendingDelta decides which side the text slides in from.
			drawOutlinedText(0, label, pendingDelta < 0 ? screenWidth / 2 - clip : screenWidth / 2 + clip, row + 1, 17);
		}
		return (h + 1);
	}
	
	private static int getScrollOffset() {
		// Before flashCounter is reached, progress stays at 0 rather than going negative.
		if (animTick - flashCounter < 0) {
			return 0;
		}
		return animTick - flashCounter;
	}
	
	private static int getScrollDirection() {
		return pendingDelta;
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
	private static int getFrameIndex(int slot, int frame, boolean alt) {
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
		if (bufferPos + 5 > chunkBuffer2.length) {
			byte[] buf = new byte[chunkBuffer2.length];
			for (int i = 0; i < chunkBuffer2.length; ++i) {
				buf[i] = chunkBuffer2[i];
			}
			chunkBuffer2 = null;
			chunkBuffer2 = new byte[buf.length + 2048];
			for (int i = 0; i < chunkBuffer2.length; ++i) {
				if (i < buf.length) {
					chunkBuffer2[i] = buf[i];
				} else {
					chunkBuffer2[i] = -1;
				}
			}
		}
	}
	
	/**
	 * Big-endian; readInt reverses this byte order.
	 */
	private static void writeInt(int val) {
		chunkBuffer2[bufferPos++] = (byte) (val >>> 24);
		chunkBuffer2[bufferPos++] = (byte) (val >> 16);
		chunkBuffer2[bufferPos++] = (byte) (val >> 8);
		chunkBuffer2[bufferPos++] = (byte) (val);
	}
	
	private static int readInt() {
		int val = chunkBuffer2[bufferPos] & 0xff;
		val <<= 8;
		val |= chunkBuffer2[bufferPos + 1] & 0xff;
		val <<= 8;
		val |= chunkBuffer2[bufferPos + 2] & 0xff;
		val <<= 8;
		val |= chunkBuffer2[bufferPos + 3] & 0xff;
		bufferPos += 4;
		return val;
	}
	
	/**
	 * Each slot's header is copied from colorData into chunkBuffer2 and read in exactly the order
	 * saveState writes it. Changing one side without the other shifts every later field.
	 */
	private static void loadLevelData() {
		for (int i = 0; i < playerIndex; ++i) {
			currentSprite = i;
			for (int s = 0; s < chunkSizes[i << 1]; ++s) {
				chunkBuffer2[s] = (byte) colorData[getChunkOffset(i) + s];
			}
			bufferPos = 0;
			budget = readInt();
			sprites2[currentSprite].type = readInt();
			actionHistory[currentSprite] = readInt();
			actionTimers[currentSprite] = readInt();
			sprites2[currentSprite].x = readInt();
			sprites2[currentSprite].y = readInt();
			sprites2[currentSprite].startX = sprites2[currentSprite].x;
			sprites2[currentSprite].startY = sprites2[currentSprite].y;
			sprites2[currentSprite].dx = readInt();
			sprites2[currentSprite].dy = readInt();
			sprites2[currentSprite].speed = readInt();
			sprites2[currentSprite].angle = readInt();
			sprites2[currentSprite].targetAngle = readInt();
			sprites2[currentSprite].turn = readInt();
			sprites2[currentSprite].accel = readInt();
			sprites2[currentSprite].frame = readInt();
			sprites2[currentSprite].frameTime = readInt();
			sprites2[currentSprite].state = readInt();
			sprites2[currentSprite].stateTime = readInt();
			sprites2[currentSprite].jumpHeight = readInt();
			sprites2[currentSprite].jumpSpeed = readInt();
			sprites2[currentSprite].lastX = readInt();
			sprites2[currentSprite].lastY = readInt();
			sprites2[currentSprite].groundY = readInt();
			sprites2[currentSprite].health = readInt();
			sprites2[currentSprite].power = readInt();
			sprites2[currentSprite].energy = readInt();
			sprites2[currentSprite].combo = readInt();
			sprites2[currentSprite].timer = readInt();
			sprites2[currentSprite].cooldown = readInt();
			sprites2[currentSprite].flipped = (chunkBuffer2[bufferPos++] == 1);
			sprites2[currentSprite].grounded = (chunkBuffer2[bufferPos++] == 1);
			// Skips the 4-byte elapsedTime field, which loadTrack reads directly.
			readInt();
			// The consumed count and the run end both start at 0, so the first nextRunByte call
			// loads a run.
			chunkPos[currentSprite << 1] = 0;
			chunkPos[(currentSprite << 1) + 1] = 0;
			blockData[currentSprite] = 0;
			difficulty2 = 0;
			pendingInput = 0;
			// Points the slot's read cursor just past its 118-byte header, so nextRunByte starts
			// at the first run record.
			chunkSizes[(i << 1) + 1] = getChunkOffset(i) + bufferPos;
		}
	}
	
	private static void loadTrack() {
		int v = levelData[currentLevel * 28 + 6];
		if (v != -1) {
			chunkBuffer2 = null;
			chunkBuffer2 = readChunk(config[61 + v * 3], config[61 + v * 3 + 1], config[61 + v * 3 + 2], (byte[]) null);
			// Bytes 114..117 of a recording hold the elapsedTime that flushChunk wrote there,
			// big-endian; laneLimit is added on top of it.
			laneLimit = levelData[currentLevel * 28 + 7];
			// 第114字节起存放记录时写入的 elapsedTime
			actionParam = ((chunkBuffer2[114] & 0xff) << 24 | (chunkBuffer2[115] & 0xff) << 16
					| (chunkBuffer2[116] & 0xff) << 8 | chunkBuffer2[117] & 0xff) + laneLimit;
			// Putting bufferPos at the end of the buffer makes growBuffer enlarge it, so
			// flushChunk appends its run records after the loaded data.
			bufferPos = chunkBuffer2.length;
			flushChunk(0);
			// The loaded recording takes slot 0, so the live player moves to the next slot and
			// loadLevelData replays every slot below it.
			playerIndex++;
			loadLevelData();
			initSprite(0);
		}
	}
	
	// 游程编码: 值变化时写出上一段的长度和值
	private static void writeRun(byte val) {
		if (val != difficulty2) {
			growBuffer(5);
			writeInt(pendingInput);
			chunkBuffer2[bufferPos++] = difficulty2;
			pendingInput = 1;
			difficulty2 = val;
		} else {
			++pendingInput;
		}
	}
	
	// 游程解码: 取出指定记录的下一个字节, 结束时返回 -1
	private static byte nextRunByte(int slot) {
		// chunkPos[slot*2] counts the bytes handed out so far, and chunkPos[slot*2+1] is where the
		// current run ends. When the two are equal, the next 5-byte run record is read.
		int absSlot = (slot << 1) + 1;
		if (chunkPos[slot << 1] == chunkPos[absSlot]) {
			// Once the cursor reaches the end of this slot's record, the slot returns -1 from then
			// on.
			if (chunkSizes[absSlot] >= chunkSizes[absSlot - 1] + getChunkOffset(slot)) {
				blockData[slot] = -1;
			} else {
				blockData[slot] = colorData[chunkSizes[absSlot] + 4];
				int runLen = colorData[chunkSizes[absSlot]] & 0xff;
				runLen <<= 24;
				runLen |= (colorData[chunkSizes[absSlot] + 1] & 0xff) << 16;
				runLen |= (colorData[chunkSizes[absSlot] + 2] & 0xff) << 8;
				runLen |= colorData[chunkSizes[absSlot] + 3] & 0xff; 
				chunkSizes[absSlot] += 5;
				chunkPos[absSlot] += runLen;
				// A zero-length run is also treated as the end of the data.
				if (runLen == 0) {
					blockData[slot] = -1;
				}
			}
		}
		chunkPos[slot << 1]++;
		return blockData[slot];
	}
	
	
	/**
	 * Slot records sit back to back in colorData, so a slot's offset is the sum of the lengths of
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
	 * whole buffer to colorData. Even entries of chunkSizes hold each slot's length. Odd entries
	 * hold the absolute read cursor into colorData.
	 */
	private static void flushChunk(int slot) {
		growBuffer(5);
		writeInt(pendingInput);
		chunkBuffer2[bufferPos++] = difficulty2;
		writeRun((byte) -1);
		int trackLen = bufferPos;
		// This jumps back into the header. trackLen is saved first, so this write does not shorten
		// the stored length.
		bufferPos = 114;
		writeInt(elapsedTime);
		if (colorData == null) {
			colorData = new byte[trackLen];
		} else {
			byte[] buf = new byte[colorData.length];
			for (int i = 0; i < buf.length; ++i) {
				buf[i] = colorData[i];
			}
			colorData = null;
			colorData = new byte[buf.length + trackLen];
			for (int i = 0; i < buf.length; ++i) {
				colorData[i] = buf[i];
			}
		}
		int j = 0;
		// The new record always goes at the tail, so getChunkOffset(slot) matches its position
		// only when slots are flushed in order.
		for (int i = colorData.length - trackLen; i < colorData.length; ++i) {
			colorData[i] = chunkBuffer2[j++];
		}
		chunkSizes[slot << 1] = trackLen;
		chunkSizes[(slot << 1) + 1] = getChunkOffset(slot);
	}
	
	private static void showDialog(int titleIdx, String bodyText, int duration, boolean bossFlag, boolean enrageFlag) {
		int timePad = 4;
		int boxW = screenWidth - 8;
		int boxH2 = screenHeight - 8 - 6 * 12;
		if (titleIdx != -1) {
			shieldTimer = titleIdx;
			timePad = 4 + (titleFont.getHeight() + 8);
		}
		int nonTextPad = 4;
		setupTextArea(0, bodyText, 4, timePad, boxW, boxH2, nonTextPad, nonTextPad, 8, true);
		deadlineTick = bannerHeight + duration;
		bossEnraged = enrageFlag;
		bossAlive = bossFlag;
		bossY = 0;
		bossX = 0;
		forceRedraw = false;
		cancelled = false;
		// A bgOffsetX of -1 means there is no focus point, so the camera and the facing direction
		// stay as they are.
		if (bossAlive && bgOffsetX != -1) {
			setViewTarget(bgOffsetX - (8 << 6), bgOffsetY - ((screenHeight << 10) / 32) + (3 << 9));
			if (sprites2[playerIndex].x < (bgOffsetX >> 1)) {
				sprites2[playerIndex].flipped = true;
			} else {
				sprites2[playerIndex].flipped = false;
			}
			initSprite(playerIndex);
		}
		playerScore = 0;
	}
	
	private static void showMessage(int titleIdx, String bodyText, int duration, boolean forceShow, boolean enrageFlag, boolean showArrow) {
		showDialog(titleIdx, bodyText, 0, false, false);
		forceRedraw = true;
	}
	
	/**
	 * Key 57 is mapped to the action for the region that was hit, and the loop repeats so the new
	 * action is tested again. When forceRedraw is set, the reset key is checked first.
	 */
	private static boolean handleInput(int action) {
		while (true) {
			if (forceRedraw && isKeyHeld(action, 131121)) {
				resetLevel();
				return true;
			}
			if (isKeyHeld(action, 57)) {
				if (isRegionHit(2)) {
					action = 327680;
					continue;
				}
				if (isRegionHit(3)) {
					action = 327685;
					continue;
				}
				action = 458772;
				continue;
			}
			break;
		}
		if (isKeyHeld(action, 458772)) {
			// Advancing past the last item ends the dialog by clearing the deadline.
			if (coinCount >= rowCount - 1) {
				deadlineTick = -1;
				return true;
			}
			jumpToItem(1);
			++bossY;
		} else if (isKeyHeld(action, 327685) && coinCount < rowCount - 1) {
			jumpToItem(1);
			++bossY;
		} else if (isKeyHeld(action, 327680) && coinCount > 0) {
			jumpToItem(3);
			--bossY;
		} else {
			handleKey(action);
		}
		return false;
	}
	
	private static void drawPopup() {
		int timePad = titleFont.getHeight() + 8;
		int x = boxX2;
		int y = boxY;
		int w = boxWidth;
		int h = boxHeight;
		// With bossX at 0 there is no title bar, so the box is not extended upward.
		if (bossX == 0) {
			timePad = 0;
		}
		graphics.setColor(0xDCD4D0);
		graphics.fillRect(x, y - timePad, w, h + timePad);
		graphics.setColor(0x000000);
		graphics.drawRect(x, y - timePad, w, h + timePad);
		if (bossX > 0 && bossY == 0) {
			int pad = y + 1;
			graphics.setColor(bossX == 1 ? 0x911F00 : 0xFF410E);
			graphics.fillRect(x + 1, pad - timePad, w - 1, timePad);
			graphics.setColor(0x911F00);
			graphics.fillRect(x + 1, pad + timePad - timePad, w - 1, 1);
			graphics.setColor(0xFFFFFF);
			drawOutlinedText(0, strings[shieldTimer], screenWidth / 2, pad - timePad + 4, 17);
			graphics.setColor(0x911F00);
		}
		if (bossAlive) {
			drawSpriteFrame(169, x + (w / 8), y + h, 20, 0);
		}
		drawLayout(cursorX, cursorLeft, ammoCount, coinCount);
		drawArrows(coinCount > 0, coinCount < rowCount - 1);
		int btn = 29;
		int leftBtn = -1;
		if (cancelled) {
			leftBtn = 32;
		}
		if (coinCount < rowCount - 1) {
			btn = 28;
		}
		if (forceRedraw) {
			leftBtn = 27;
		}
		drawSoftKeys(btn, leftBtn);
		playerScore += boxHeight2;
		// The corner indicator is drawn only when there is no left soft key.
		if (leftBtn == -1) {
			drawSpriteFrame(198, screenWidth - 1 - 1, screenHeight - 1 - 1, 40, 0);
		}
	}
	
	/**
	 * Type 1 compares against the player's elapsed time. Types 0 and 2 compare against the fifth
	 * stat of the current sprite. Any other type always allows advancing.
	 */
	private static boolean canAdvance() {
		switch (actionType) {
		case 1:
			return actionParam <= voices[playerIndex].time;
		case 0:
		case 2:
			return actionParam >= levelStats[currentSprite * 6 + 5];
		default:
			return true;
		}
	}
	
	/**
	 * The arrays are created only once. Only the first 2 entries of levelStats are cleared here.
	 */
	private static void startLevel(int levelIdx, int variant) {
		if (levelStats == null) {
			levelStats = new int[8 * 6];
		}
		if (objState == null) {
			objState = new int[8];
		}
		if (objTimer == null) {
			objTimer = new int[8];
		}
		for (int i = 0; i < 2; ++i) {
			levelStats[i] = 0;
		}
		// endFlag is true only for variants above 1.
		endFlag = variant > 1;
		currentSprite = 0;
		playerIndex = 0;
		currentEffect = levelIdx;
		collectCount = 0;
		chains = 5;
		difficulty3 = variant;
		bossSpawned = false;
		gameMode = -1;
		setState(0);
	}
	
	
	private static void showStageMessage() {
		int base = 0;
		switch (gameMode) {
		case 6:
			base = currentEffect == 4 ? 175 : 179 + flashTimer;
			toggleFlag(currentLevel, currentSubStage);
			showDialog(-1, strings[base], 0, true, true);
			break;
		case 1:
			base = (currentEffect == 4 ? 172 : 176) + flashTimer;
			showDialog(-1, strings[base], flashTimer == 1 ? 2000 : 0, true, true);
			if (flashTimer == 1) {
				cameraLocked = false;
				// Converts the path cell into a camera position in 1/1024 units, centred on screen
				// and clamped to the map. The vertical value has only an upper limit.
				fpsValue = clamp((pathCells[0] << 10) - ((screenWidth >> 1) << 10) / 32, 0, (mapWidth << 10) - ((screenWidth << 10) / 32));
				fpsTimer = (pathCells[1] << 10) - ((screenHeight >> 1) << 10) / 32 > (mapHeight << 10) - ((screenHeight << 10) / 32)
						? (mapHeight << 10) - ((screenHeight << 10) / 32) : (pathCells[1] << 10) - ((screenHeight >> 1) << 10) / 32;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Writes the player's starting state in the same field order loadLevelData reads: 28 ints (112
	 * bytes) and 2 flag bytes make 114 bytes, and then 4 bytes are reserved for elapsedTime, 118
	 * bytes in all.
	 */
	private static void saveState() {
		for (int i = 0; i <= playerIndex; ++i) {
			currentSprite = i;
			resetBody();
			if (i == playerIndex) {
				voices[playerIndex].time = 0;
				voices[playerIndex].lap = 1;
				voices[playerIndex].checkpoint = 0;
				voices[playerIndex].distance = 0;
				voices[playerIndex].target = -1;
				voices[playerIndex].rank = 1;
				voices[playerIndex].penalty = 0;
			}
			boostEnergy = 0;
		}
		loadLevelData();
		hintMask = -1;
		activeBits = -1;
		currentSprite = playerIndex;
		// Filling with -1 keeps stale bytes from an earlier recording out of the new one.
		for (int i = 0; i < chunkBuffer2.length; ++i) {
			chunkBuffer2[i] = -1;
		}
		bufferPos = 0;
		writeInt(budget);
		writeInt(sprites2[currentSprite].type);
		writeInt(actionHistory[currentSprite]);
		writeInt(actionTimers[currentSprite]);
		writeInt(sprites2[currentSprite].x);
		writeInt(sprites2[currentSprite].y);
		writeInt(sprites2[currentSprite].dx);
		writeInt(sprites2[currentSprite].dy);
		writeInt(sprites2[currentSprite].speed);
		writeInt(sprites2[currentSprite].angle);
		writeInt(sprites2[currentSprite].targetAngle);
		writeInt(sprites2[currentSprite].turn);
		writeInt(sprites2[currentSprite].accel);
		writeInt(sprites2[currentSprite].frame);
		writeInt(sprites2[currentSprite].frameTime);
		writeInt(sprites2[currentSprite].state);
		writeInt(sprites2[currentSprite].stateTime);
		writeInt(sprites2[currentSprite].jumpHeight);
		writeInt(sprites2[currentSprite].jumpSpeed);
		writeInt(sprites2[currentSprite].lastX);
		writeInt(sprites2[currentSprite].lastY);
		writeInt(sprites2[currentSprite].groundY);
		writeInt(sprites2[currentSprite].health);
		writeInt(sprites2[currentSprite].power);
		writeInt(sprites2[currentSprite].energy);
		writeInt(sprites2[currentSprite].combo);
		writeInt(sprites2[currentSprite].timer);
		writeInt(sprites2[currentSprite].cooldown);
		chunkBuffer2[bufferPos++] = (byte) (sprites2[currentSprite].flipped ? 1 : 0);
		chunkBuffer2[bufferPos++] = (byte) (sprites2[currentSprite].grounded ? 1 : 0);
		// This is a placeholder at offset 114; flushChunk overwrites it with elapsedTime.
		writeInt(0);
		// Resetting the run state means the first writeRun call starts a fresh run instead of
		// extending one from an earlier recording.
		difficulty2 = 0;
		pendingInput = 0;
	}
}
