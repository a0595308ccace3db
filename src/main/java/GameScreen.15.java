import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] palette;
	private static int pngOffset;
	private static int pngLength;
	private static byte[] plteTag = "PLTE".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] inflateBuffer = new byte[21430];
	private static int inflatePos;
	private static int inflateLength;
	private static byte[] outputBuffer = new byte[21430];
	private static int outputPos;
	private static int outputLength;
	private static int tickTotal = 0;
	private static int tickRate = 100;
	private static Object[] eventQueue;
	private static int screenWidth;
	private static int screenHeight;
	private static int gameState;
	private static int animTick;
	private static int speed;
	private static int nextState;
	private static int stateTimer;
	private static int menuIndex;
	private static int menuCount;
	private static int menuTop;
	private static byte[] flags2;
	private static short[] dataTable;
	private static int[] config;
	private static byte lastKey;
	private static int keyState;
	private static boolean paused;
	private static String[] strings = new String[207];
	private static boolean soundOn = false;
	private static boolean[] keyFlags = new boolean[20];
	private static Graphics graphics;
	private static ByteArrayOutputStream accessionOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	private static boolean introDone;
	private static boolean gameMode2;
	private static boolean dirtyFlag;
	private static int mouseY;
	private static int mouseX2;
	private static int cursorY;
	private static int goalY;
	private static int scrollStart;
	private static int dragStart;
	private static int pageStart;
	private static int animatingStart;
	private static int animatingEnd;
	private static int animatingStep;
	private static short[][] levelLayers;
	private static int[] opArgs = new int[12];
	private static int nextImage;
	private static short[] cellIndex;
	private static short[] drawBuffer;
	private static int playerIndex;
	private static int musicIndex;
	private static byte[] tileMarks;
	private static int markCount;
	private static int[] chunkSizes;
	private static byte[] colorData;
	private static byte difficulty2;
	private static int effectCount;
	private static int[] counters;
	private static byte[] blockData;
	private static boolean endFlag;
	private static int currentEffect;
	private static int deathTimer;
	private static int collectCount;
	private static int actionParam;
	private static boolean fadeIn;
	private static short[] shapeTable;
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	private static int bonusLevel;
	private static String statusText;
	private static boolean pendingAction;
	private static int stageNumber;
	private static boolean chosenNow;
	private static boolean levelActive;
	private static int[] levelData;
	private static int boostEnergy;
	private static int boostFlash;
	private static Voice[] voices;
	private static Actor[] actors;
	private static int[] spawnTable;
	private static int[] actionTable;
	private static int[] actionHistory;
	private static int activeBits;
	private static int selectedBit;
	private static int pendingInput;
	private static short[] tileGrid;
	private static int mapWidth;
	private static int mapHeight;
	private static int startX;
	private static int startY;
	private static int goalTileX;
	private static int goalTileY;
	private static int bgOffsetX;
	private static int bgOffsetY;
	private static int[] pathCells;
	private static int pathLength;
	private static short[] columnTops;
	private static int backgroundBank;
	private static int backgroundImage;
	private static int scrollStep;
	private static int alphaLevel;
	private static int[] bandColors;
	private static int greenCount;
	private static Accession[] accessions;
	private static short[][] layerTiles;
	private static short[][] layerMasks;
	private static int tickCount;
	private static int elapsedTime;
	private static int currentLevel;
	private static int difficulty3;
	private static short[] sineTable;
	private static boolean layerVisible;
	private static int frameCounter;

	private static void drawStatusBar() {
		switch (currentEffect) {
		case 0: {
			int remaining = levelData[currentLevel * 28 + 5] - elapsedTime;
			// Near the end the timer blinks: with 10 s or less left it is hidden during the last
			// 250 ms of each second.
			if (!endFlag || remaining > 10000 || remaining % 1000 < 750) {
				drawText(new StringBuffer().append("").append(formatTime(elapsedTime, false)).toString(), 5, 5, 4 | 16);
			}
			drawCollected(collectCount);
			break;
		}
		case 1: {
			int remaining;
			// A passed deadline shows as zero, never a negative time.
			if ((remaining = actionParam - elapsedTime) < 0) {
				remaining = 0;
			}
			if (remaining <= 10000 && remaining % 1000 >= 750) {
				break;
			}
			drawText(formatTime(remaining, false), 5, 5, 4 | 16);
			break;
		}
		case 2: {
			int remaining;
			if ((remaining = levelData[currentLevel * 28 + 4] - elapsedTime) < 0) {
				remaining = 0;
			}
			if (remaining > 10000 || remaining % 1000 < 750) {
				drawText(new StringBuffer().append("").append(formatTime(remaining, false)).toString(), 5, 5, 4 | 16);
			}
			drawCollected(collectCount);
			break;
		}
		case 3:
			if (actionParam > 0) {
				int remaining;
				if ((remaining = actionParam - elapsedTime) < 0) {
					remaining = 0;
				}
				if (remaining <= 10000 && remaining % 1000 >= 750) {
					break;
				}
				drawText(formatTime(remaining, false), 5, 5, 4 | 16);
				break;
			}
			// With no deadline the raw value is shown, 5 px lower.
			drawText(formatTime(actionParam, false), 5, 10, 4 | 16);
			break;
		default:
			break;
		}
		for (int i = 0; i < pathLength; i++) {
			// Each path slot uses frame 178 when its bit in activeBits is set and 179 otherwise,
			// spaced 11 px apart.
			drawSpriteFrame(
					178 + ((activeBits & 1 << i) != 0 ? 0 : 1), 5 + i * 11, 30, 20,
					0);
		}
		drawVoiceInfo(playerIndex);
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
			barY = 25 + hashInt(animTick >> 6) % 11;
		} else {
			// While the flash counts down the bar slides sideways along the sine table; 400 flash
			// units span half the 512-entry table.
			offsetX = sineTable[(boostFlash << 8) / 400 & 511] * (imgWidth + 5 + (imgWidth >> 2)) >> 10;
			barX += offsetX;
		}
		// At the top level the bar shows as full and pulses between the first and last colour.
		if (level > 4) {
			fraction = 1023;
			graphics.setColor(blendColor(colors[0], colors[4], abs(sineTable[animTick >> 2 & 511]) >> 2));
		} else {
			graphics.setColor(colors[level]);
		}
		// The fill is scaled to the 38 px bar, so 512 gives 19 px.
		int width = fraction * 38 / 1024;
		graphics.fillRect(barX - 42 + 2, barY + 3, width, 18);
		graphics.setColor(12369084);
		graphics.fillRect(barX - 42 + 2 + width, barY + 3, 38 - width, 18);
		drawSpriteFrame(170, barX, barY, 24, 0);
		drawSpriteFrame(levelFrame, screenWidth - 5 + offsetX, barY + (imgWidth >> 3), 24, 0);
		// Negative flash values count up and positive ones down, both stopping at 0.
		if (boostFlash < 0) {
			if ((boostFlash += speed) > 0) {
				boostFlash = 0;
				return;
			}
		} else if ((boostFlash -= speed) < 0) {
			boostFlash = 0;
		}
	}

	private static int modeScale(int mode) {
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
	private static int encodeRegion(int region) {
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
		if ((record = readRecord("accession")) == null) {
			initAccessions();
			return;
		}
		try {
			byteIn = new ByteArrayInputStream(record);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < 120; i++) {
				accessions[i] = new Accession();
				accessions[i].label = dataIn.readUTF();
				accessions[i].price = dataIn.readInt();
				accessions[i].delta = dataIn.readInt();
			}
			byteIn = null;
			dataIn = null;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void initAccessions() {
		for (int i = 0; i < 120; i++) {
			Accession entry = accessions[i];
			int index = i;
			int i4;
			// Each group of five entries takes one label string, so entries 0 to 19 share
			// strings[77].
			entry.label = (i4 = i / 5) <= 3 ? strings[77] : i4 <= 5 ? strings[78] : i4 <= 9 ? strings[79]
					: i4 <= 11 ? strings[80] : i4 <= 15 ? strings[81] : i4 <= 17 ? strings[82] : i4 <= 21 ? strings[83] : strings[84];
			accessions[i].price = levelData[i / 2 / 5 * 28 + 12];
			Accession entry1 = accessions[i];
			// Even entries get a positive delta and odd entries a negative one, both taken from
			// the same (i / 2) slot of the level table.
			int index2 = i, sign = (i & 1) == 0 ? 1 : 0, half = index2 / 2;
			entry1.delta = sign != 0 ? levelData[half / 5 * 28 + 13 + half % 5 * 3 + 2]
					: -levelData[half / 5 * 28 + 13 + half % 5 * 3 + 1];
		}
	}

	private static void saveAccessions() {
		try {
			accessionOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(accessionOut);
			for (int i = 0; i < 120; i++) {
				dataOut.writeUTF(accessions[i].label);
				dataOut.writeInt(accessions[i].price);
				dataOut.writeInt(accessions[i].delta);
			}
			byte[] b = accessionOut.toByteArray();
			accessionOut = null;
			dataOut = null;
			writeRecord("accession", b);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void toggleFlag(int index, int bit) {
		byte before;
		// The bit is only ever set, never cleared.
		byte after = (byte) ((before = flags2[index + 8]) | 1 << bit);
		flags2[index + 8] = after;
		loadOptions();
		int countBefore = countBits(before), countAfter = countBits(after);
		chosenNow = false;
		// Only a newly set bit updates deathTimer: it becomes the level whose unlock threshold
		// equals the new total, or -1 if none does.
		if (countBefore != countAfter) {
			chosenNow = true;
			int t = sumProgress();
			int i = 0;
			int found;
			while (true) {
				if (i >= 12) {
					found = -1;
					break;
				}
				if (levelData[i * 28 + 8] == t) {
					found = i;
					break;
				}
				i++;
			}
			deathTimer = found;
			return;
		}
	}

	private static boolean isFlagSet(int index, int bit) {
		if ((flags2[index + 8] & 1 << bit) != 0) {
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
			// Progress bytes for the 12 levels sit at flags2 offsets 8 to 19.
			total += countBits(flags2[i + 8]);
		}
		return total;
	}

	private static boolean isUnlocked(int index) {
		int total;
		if ((total = sumProgress()) >= levelData[index * 28 + 8]) {
			return true;
		}
		return false;
	}

	private static void loadLevel() {
		loadStringTable(3);
		loadSprite(3);
		restartSound(2);
		if (currentEffect != 4 && currentEffect != 5) {
			musicIndex = 3 + bonusLevel;
		} else {
			musicIndex = 2;
		}
		playSound(musicIndex);
		loadSpriteBank(1, 1500);
		loadSprite(8);

		layerTiles = new short[12][];
		layerMasks = new short[12][];
		for (int i = 0; i < 12; i++) {
			layerTiles[i] = readShortArray(config[61 + levelData[i * 28 + 1] * 3],
					config[61 + (levelData[i * 28 + 1] * 3 + 1)], config[61 + (levelData[i * 28 + 1] * 3 + 2)],
					(short[]) null);
			layerMasks[i] = new short[layerTiles[i][0] * layerTiles[i][1]];
		}
		int level = currentLevel;
		int effect = currentEffect;
		int index = level;

		short[] layer;
		mapWidth = (layer = layerTiles[index])[0];
		mapHeight = layer[1];
		pathCells = new int[32];
		tileGrid = layerMasks[index];
		// run-length encoded tiles: (run - 1, value) pairs
		int i = 2;
		int x = 0;
		do {
			int run = layer[i++] + 1;
			short value = layer[i++];
			while (--run >= 0) {
				tileGrid[x++] = value;
			}
		} while (x < mapWidth * mapHeight);
		int pos = i;
		// skip the start data of the other modes, each terminated by -1
		while (effect > 0) {
			if (layer[pos++] == -1) {
				effect--;
			}
		}
		startX = layer[pos++];
		startY = layer[pos++];
		goalTileX = -1;
		goalTileY = -1;
		// A -2 marks an absent goal; the goal stays at -1 and only the marker is consumed.
		if (layer[pos] != -2) {
			goalTileX = layer[pos++];
			goalTileY = layer[pos++];
		} else {
			pos++;
		}

		bgOffsetX = -1;
		bgOffsetY = -1;
		if (layer[pos] != -2) {
			// Background offsets are kept shifted left by 10, so a stored 3 becomes 3072.
			bgOffsetX = layer[pos++] << 10;
			bgOffsetY = layer[pos++] << 10;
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
		pathLength = cellCount >> 1;
		pendingInput = 0;
		columnTops = new short[mapWidth];
		// Rows run bottom to top and a row only replaces a larger one, so columnTops ends up
		// holding the lowest row index of a solid tile in each column, or 0 where there is none.
		for (int row = mapHeight - 1; row >= 0; row--) {
			for (int col = 0; col < mapWidth; col++) {
				short cell;
				switch (cell = tileGrid[row * mapWidth + col]) {
				case 1:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
					if (row > columnTops[col]) {
						columnTops[col] = (short) row;
					}
					break;
				default:
					break;
				}
			}
		}
		greenCount = currentLevel / 3;
		bandColors = readIntArray(1, 12246, 64, (int[]) null);
		loadSprite(4 + greenCount);
		int levelIndex = currentLevel;
		loadSpriteBank(1, 1500);
		scrollStep = 0;
		alphaLevel = 1;
		loadSpriteBank(backgroundBank = levelData[levelIndex * 28 + 9], levelData[levelIndex * 28 + 10]);
		int image = backgroundImage = levelData[levelIndex * 28 + 11];
		short[] shapes = levelLayers[image >>> 11];
		short[] grid = null;
		drawBuffer = new short[2000];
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
				int start = p;
				p++;
				int shape = start;
				int kind;
				if ((kind = shapes[start] & 16383) == 0) {
					break;
				}
				for (int frame = 0; frame < frames; frame++) {
					p = shape + 1;
					// With several frames, set bits of the mask mark arguments stored once per
					// frame; clear bits mark one shared value.
					int mask = frames > 1 ? (int) shapes[p++] : 0;
					int argCount = kind & 255;
					int arg = 0;
					while (arg < argCount) {
						if ((mask & 1) == 0) {
							opArgs[arg] = shapes[p];
							p++;
						} else {
							opArgs[arg] = shapes[p + frame];
							p += frames;
						}
						arg++;
						mask >>= 1;
					}
					int left = opArgs[0];
					int top = opArgs[1];
					int width;
					int height;
					switch (kind >> 8) {
					case 0:
					case 3:
						width = opArgs[3];
						height = opArgs[4];
						break;
					case 1:
						if (opArgs[2] != -1) {
							width = getImageWidth(opArgs[2] >> 3);
							height = getImageHeight(opArgs[2] >> 3);
							// rotated transforms swap width and height
							if ((1 << (opArgs[2] & 7) & 202) != 0) {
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
						width = getShapeWidth(opArgs[2]);
						height = getShapeHeight(opArgs[2]);
						break;
					default:
						left = 0;
						top = 0;
						width = cols * 320;
						height = rows * 320;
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
		nextImage = image + 1;
		cellIndex = grid;
		if (actionTable != null) {
			resetActionState();
		} else {
			actionTable = new int[10];
			actionHistory = new int[10];
			resetActionState();
		}
		spawnTable = readIntArray(1, 0, 9464, (int[]) null);
		initTrackData();
		if (voices == null) {
			voices = new Voice[8];
			for (int v = 0; v < 8; v++) {
				voices[v] = new Voice();
				voices[v].values = new int[8];
				if (voices[v].history == null) {
					voices[v].history = new int[16];
					for (int n = 0; n < 16; n++) {
						voices[v].history[n] = 0;
					}
				}
				voices[v].index = 0;
			}
		}
		initActors();
		boostFlash = 0;
		selectedBit = -1;
		activeBits = -1;
		boostEnergy = 0;
		// The view is centred on the player; screen half sizes are shifted by 10 and divided by 32
		// to match actor coordinates.
		jumpView(actors[playerIndex].x - (screenWidth >> 1 << 10) / 32, actors[playerIndex].y - (screenHeight >> 1 << 10) / 32);
		if (stageNumber > 1) {
			dataTable[556] = 0;
		} else {
			dataTable[556] = 2;
		}
		if (fadeIn) {
			dataTable[596] = 2;
			dataTable[556] = 0;
			dataTable[584] = 2;
		} else {
			dataTable[596] = 0;
			dataTable[584] = 0;
		}
		tileMarks = new byte[2048];
		markCount = 0;
		for (int n = 0; n < 2048; n++) {
			// -1 marks a tile with no mark set.
			tileMarks[n] = -1;
		}
		chunkSizes = new int[20];
		colorData = null;
		difficulty2 = 0;
		effectCount = 0;
		counters = new int[20];
		blockData = new byte[10];
		tickCount = 0;
		elapsedTime = 0;
		frameCounter = 0;
		resetTimers();
		resetEffects();
		resetHud();
		layerVisible = false;
		dirtyFlag = true;
		levelActive = true;
		startLevel(currentEffect, difficulty3);
		// The track is loaded only in mode 0 at difficulty 1 or lower.
		if (currentEffect == 0 && difficulty3 <= 1) {
			loadTrack();
		}
	}

	private static void markDirty() {
		layerVisible = true;
		pendingAction = !fadeIn;
	}

	private static void handleKey(int keyCode) {
		if (isKeyHeld(keyCode, 73)) {
			resetGame();
		}
	}
}
