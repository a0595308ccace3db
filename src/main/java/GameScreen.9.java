import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] accessionRanks;
	private static byte[] endChunkType = "IEND".getBytes();
	private static byte[] idatChunkType = "IDAT".getBytes();
	private static int barHeight;
	private static int angleSeed;
	private static int lastState = 0;
	private static int screenWidth, screenHeight;
	private static int cursorX2;
	private static int selectedIndex = -1, hoverIndex = -1;
	private static int cursorX3;
	private static int bannerHeight;
	private static int bonus;
	private static short[] dataTable;
	private static int pointerY;
	private static int boxH;
	private static int menuCursor;
	private static boolean allCompleted;
	private static int lastKey = -1;
	private static String[] strings = new String[206 + 1];
	private static int dragDelta;
	private static int[] itemCounts = new int[5 * 4];
	private static boolean keyDown[] = new boolean[128 + 4];
	private static Graphics graphics;
	private static GameMidlet midlet;
	public static Thread gameThread;
	private static Object lock = new Object();
	private static int hudY;
	private static int endX;
	private static short[] enemyData = new short[24 * 5];
	private static int rowCount;
	private static int cursorIndex;
	private static int currentSprite;
	private static int playerIndex;
	private static int deadlineTick;
	private static int bossX;
	private static boolean cancelled;
	private static int gameMode;
	private static boolean endFlag;
	private static int currentEffect;
	private static int deathTimer;
	private static int[] levelStats;
	private static int[] objState;
	private static int[] objTimer;
	private static int collectCount;
	private static int actionType, actionParam;
	private static int chains;
	private static boolean bossSpawned;
	private static int comboStreak;
	private static boolean canPlay;
	private static boolean allUnlocked;
	private static int prevMode;
	private static int bestTime;
	private static boolean bossX2;
	private static boolean achievementsDone;
	private static int baseTime;
	private static int flashTimer;

	private static int[] rankOrder;

	private static short[] frameTable2;
	private static ChannelState[] sprites;
	private static String[] entryNames;
	private static int difficulty;
	private static int[] levelData;
	private static Voice[] voices;
	private static Sprite[] sprites2;

	private static int[] actionTable, actionHistory;

	private static int frameTime;
	private static int cameraX2, cameraY;
	private static boolean cameraLocked;
	private static int cameraStop;
	private static int activeBits;
	private static int hintMask;
	private static int startX, startY;
	private static int bgOffsetX, bgOffsetY;
	private static int backgroundX;
	private static int alphaLevel;
	private static Accession[] accessions;
	private static int budget;
	private static int elapsedTime;
	private static int currentLevel, currentSubStage;
	private static int difficulty3;
	private static int drawX, drawY;

	/**
	 * Entry point for every mode change. It clears flashTimer before the switch, so case 6 always
	 * reads strings[179] here. Modes 0 and 8 call advanceState() from inside, so one call can
	 * chain through several modes before it returns.
	 */
	private static void setState(int mode) {
		gameMode = mode;
		flashTimer = 0;

		switch (mode) {
			case 0:
				advanceState();
				break;
			case 1:
				showStageMessage();
				break;
			case 2:
				String stageMsg = "";
				if (currentEffect == 0) stageMsg = strings[185];
				else if (currentEffect == 1) stageMsg = strings[186];
				else if (currentEffect == 2) stageMsg = replacePlaceholder(strings[187], "" + actionParam, 1);
				else if (currentEffect == 3) {
					if (currentLevel == 2) stageMsg = strings[188];
					if (currentLevel == 3) stageMsg = strings[189];
					if (currentLevel == 5) stageMsg = strings[190];
					if (currentLevel == 6) stageMsg = strings[191];
					if (currentLevel == 8) stageMsg = strings[192];
					if (currentLevel == 10) stageMsg = strings[193];
					if (currentLevel == 11) stageMsg = strings[194];
				}
				showDialog(-1, stageMsg, 0, currentEffect == 0, true);
				if (currentEffect == 0) initSprite(1);
				initSprite(playerIndex);
				break;
			case 3:
				saveState();
				String whoMsg = replacePlaceholder(strings[167], entryNames[playerIndex], 1);
				String statsMsg;
				if (currentEffect == 0) {
					// levelData rows are 28 ints per level, and column 5 holds the time shown
					// here.
					statsMsg = replacePlaceholder(whoMsg, replacePlaceholder(strings[197], formatTime(levelData[currentLevel * 28 + 5], false), 1), 2);
				} else {
					statsMsg = replacePlaceholder(whoMsg, "", 2);
				}
				backgroundX = 0;
				alphaLevel = 1;

				showDialog(-1, statsMsg, 0, false, true);
				initSprite(playerIndex);
				saveState();
				break;
			case 4:
				cameraLocked = true;
				cameraStop = 1;
				startPan(1);
				break;
			case 5:
				saveState();
				cycleOption(true);
				// These counters restart for each attempt. chains depends only on the effect and
				// level: 5 outside effect 3, 1 for levels 2, 3, 5 and 6 under effect 3, and 0 for
				// the rest.
				budget = elapsedTime = collectCount = 0;
				if (currentEffect == 3)
				{
					switch (currentLevel) {
						case 2:
						case 3:
						case 5:
						case 6:
							chains = 1;
							break;
						default:
							chains = 0;
							break;
					}
				} else {
					chains = 5;
				}
				break;
			case 6:
				toggleFlag(currentLevel, currentSubStage);
				if (currentEffect == 4)
				{
					showDialog(-1, strings[175], 0, true, true);
				} else if (currentEffect == 5)
				{
					showDialog(-1, strings[179 + flashTimer], 0, true, true);
				}
				break;
			case 7:
				String msg = strings[195];
				int msgType = -1;
				deathTimer = -1;
				if (!bossSpawned) {
					int maxS = voices[playerIndex].score;
					int minT = levelStats[currentSprite * 6 + 5];
					int idx = currentLevel * 5 + currentSubStage;
					// Bit 1 means the score beats the stored best and bit 2 means the time does.
					// Best times are kept negated, so the same "stored < new" test rewards a
					// shorter time. For example, a stored 4500 is held as -4500, and a new 4000
					// gives -4000, which is greater.
					comboStreak = (accessions[idx * 2/*best score*/].value < maxS ? 1 : 0) + (accessions[idx * 2 + 1/*best time*/].value < -minT ? 2 : 0);
				}
				boolean canPlay_ = false;
				int eventType_ = 1;
				if (currentEffect == 3) {
					switch (currentLevel) {
						case 2:
						case 3:
						case 5:
						case 6:
							// Under effect 3, levels 2, 3, 5 and 6 need specific frameTime bits
							// set: bit 2 on level 3, bits 4, 8 and 16 on level 5, and bits 32 and
							// 64 on level 6. A missing bit ends the case with its own message and
							// eventType_ 0.
							if (actionParam - elapsedTime <= 0 && actionParam > 0) {
								msgType = 64 * 2 + 56;
								break;
							}
							if (currentLevel == 3 && !((frameTime & 2) != 0)) {
								msg = strings[203];
								eventType_ = 0;
								break;
							}
							if (currentLevel == 5 && (!((frameTime & 4) != 0) || !((frameTime & 8) != 0) || !((frameTime & 16) != 0))) {
								msg = strings[204];
								eventType_ = 0;
								break;
							}
							if (currentLevel == 6 && (!((frameTime & 32) != 0) || !((frameTime & 64) != 0))) {
								msg = strings[205];
								eventType_ = 0;
								break;
							}
							toggleFlag(currentLevel, currentSubStage);
							msgType = 64 * 2 + 54;
							canPlay_ = true;
							eventType_ = 2;
							break;
						case 8:
						case 10:
						case 11:
							// Score needed to clear levels 8, 10 and 11 under effect 3.
							int scoreCut = 2000;
							if (currentLevel == 10) scoreCut = 3200;
							if (currentLevel == 11) scoreCut = 5000;
							if (voices[playerIndex].score < scoreCut) {
								msg = strings[206];
								eventType_ = 0;
								break;
							}
							toggleFlag(currentLevel, currentSubStage);
							msg = replacePlaceholder(msg, strings[182], 1);
							eventType_ = 0;
							canPlay_ = true;
							break;
					}
				} else {
					if (bossSpawned) {
						msgType = 64 * 2 + 56;
					} else if (comboStreak > 0 && canAdvance()) {
						toggleFlag(currentLevel, currentSubStage);
						msgType = 64 * 2 + 55;
						eventType_ = 2;
						canPlay_ = true;
					} else if (canAdvance()) {
						toggleFlag(currentLevel, currentSubStage);
						msgType = 64 * 2 + 54;
						eventType_ = 2;
						canPlay_ = true;
					} else {
						msgType = 64 * 2 + 53;
					}
				}

				canPlay = canPlay_;
				// A record only counts on a cleared run. Clearing comboStreak here makes
				// advanceState skip the name-entry mode 8.
				if (!canPlay_) comboStreak = 0;
				if (!achievementsDone) {
					boolean can_ = true;
					// The unlock is tested once, after all 12 entries report complete.
					// achievementsDone stops the test from running again.
					for (int t = 0; t < 12; t++) {
						if (!isComplete(t)) {
							can_ = false;
							break;
						}
					}
					if (can_) {
						achievementsDone = true;
						dataTable[624] = 0;
						dataTable[628] = 2;
						allUnlocked = true;
					}
				}
				String extra = "";
				switch (actionType) {
					case 0:
						extra = replacePlaceholder(strings[197], formatTime(actionParam, false), 1);
						break;
					case 1:
						extra = replacePlaceholder(strings[198], actionParam + "", 1);
						break;
					case 2:
						extra = replacePlaceholder(strings[196], formatTime(actionParam, false), 1);
						break;
				}

				msg = replacePlaceholder(msg, extra, 1);
				msg = replacePlaceholder(msg, formatTime(levelStats[currentSprite * 6 + 5], false), 2);
				msg = replacePlaceholder(msg, voices[playerIndex].score + "", 3);
				if (comboStreak == 0)
					showMessage(msgType, msg, 0, false, false, false);
				else showDialog(msgType, msg, 0, false, false);
				// bossX keeps the outcome of this result screen: 0, 1 or 2.
				bossX = eventType_;
				break;
			case 8:
				// comboStreak is 1 to 3 here, so the dialog id falls between 200 and 202.
				showDialog(200 + comboStreak - 1, strings[199], 0, false, false);
				bossX = 2;
				cancelled = true;
				String output = promptForText(strings[34], getString(0), 29, 8);
				setString(0, output);
				cancelled = false;
				deadlineTick = -1;
				int sc = voices[playerIndex].score;
				int mn = levelStats[currentSprite * 6 + 5];
				String jikanha = output;
				// The stored difficulty is the inverse of the current one, 1 - difficulty.
				int sabun = 1 - difficulty;
				int idx = currentLevel * 5 + currentSubStage;
				if (accessions[idx * 2/*best score*/].value < sc) {
					accessions[idx * 2/*best score*/].name = jikanha;
					accessions[idx * 2/*best score*/].value = sc;
					accessions[idx * 2/*best score*/].difficulty = sabun;
				}
				// Same negated-time rule as in mode 7: -mn is greater when the time is shorter.
				if (accessions[idx * 2 + 1/*best time*/].value < -mn) {
					accessions[idx * 2 + 1/*best time*/].name = jikanha;
					accessions[idx * 2 + 1/*best time*/].value = -mn;
					accessions[idx * 2 + 1/*best time*/].difficulty = sabun;
				}
				saveAccessions();
				comboStreak = 0;
				advanceState();
				break;
			case 9:
				String paramMsg = replacePlaceholder(strings[166], strings[98 + deathTimer], 1);
				deathTimer = -1;
				showMessage(165, paramMsg, 0, false, false, false);
				bossX = 2;
				break;
			case 10:
				msg = strings[168];
				if (levelStats[playerIndex * 6 + 5] == 0) {
					msg = strings[169];
				} else {
					msg = replacePlaceholder(msg, voices[playerIndex].score + "", 2);
					msg = replacePlaceholder(msg, formatTime(levelStats[playerIndex * 6 + 5], false), 3);
				}
				msg = replacePlaceholder(msg, entryNames[playerIndex], 1);
				showDialog(-1, msg, 0, false, false);
				break;
			case 11:
				prevMode = bannerHeight;
				bestTime = 0;
				baseTime = -10000;
				startX = 50 + 3;
				startY = 3 + 1;
				bgOffsetX = 51 * 1024;
				bgOffsetY = 4 * 1024;
				resetBody();
				initSprite(playerIndex);
				// The camera works in 1/1024 units, and one screen pixel is 32 of them. Half the
				// screen width in pixels times 1024/32 centres the view on startX.
				jumpView(startX * 1024 - (screenWidth >> 1) * 1024 / 32, 8192 - screenHeight * 1024 / 32);
				setupTextArea(1024, strings[163],
						screenWidth / 20, screenHeight / 20 + 60,
						screenWidth - screenWidth / 10, screenHeight - 1 - getFontHeight(1024) - 60 - screenHeight / 10,
						screenWidth / 20, screenHeight / 20,
						8, true);
				deadlineTick = -1;
				// These slots are written as byte offsets halved into the short table. Each value
				// is packed as flag * 2 + bit.
				dataTable[1192 / 2] = 1 * 2 + 0;
				dataTable[1112 / 2] = 0 * 2 + 0;
				dataTable[1168 / 2] = 1 * 2 + 0;
				allUnlocked = false;
				stopAllSounds();
				playSound(4, 127 + 1, 1);
				break;
			case 12:
				break;
			case 13:
				markDirty();
				break;
		}
	}

	/**
	 * Decides the next mode from the mode just finished. It recurses through setState, so every
	 * path must reach a mode that does not call back, such as 13, or a mode that waits for input.
	 */
	private static void advanceState() {
		switch (gameMode) {
			case 0:
				if (bossX2) {
					setState(11);
					return;
				}
				if (currentEffect != 4 && currentEffect != 5) {

					if (endFlag) {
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
				if (currentEffect == 0) {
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
				if (currentEffect != 4 && currentEffect != 5) {
					if (endFlag) {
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
				if (comboStreak > 0) {
					setState(8);
					return;
				}
				// falls through to the checks shared with state 8
			case 8:
				if (deathTimer != -1) {
					setState(9);
					break;
				} else if (allUnlocked) {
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
				// difficulty3 the walk ends in mode 13 with hudY set to 13.
				flushChunk(playerIndex);
				playerIndex++;
				if (playerIndex == difficulty3) {
					hudY = 13;
					setState(13);
					return;
				}
				hintMask = -1;
				activeBits = -1;
				centerViewOn(sprites2[playerIndex]);
				setState(3);
				break;
			case 13:
				break;
		}
	}

	/**
	 * Bubble-sorts the player indices in descending order of their combined time and score row
	 * values. rankOrder has a fixed size of 8, so difficulty3 must not exceed 8. The same array is
	 * reused and returned on every call, so callers must not keep it across calls.
	 */
	private static int[] computeRankOrder() {
		int k, l, m;

		if (rankOrder == null) {
			rankOrder = new int[8];
		}
		int[] v8 = rankOrder;
		for (k = 0; k < difficulty3; ++k) {
			v8[k] = k;
		}
		for (k = difficulty3 - 1; k > 0; --k) {
			for (l = 0; l < k; ++l) {
				if (rowScore(findRankPosition(v8[l], true),
						levelStats[v8[l] * 6 + 5]) + rowScore(findRankPosition(v8[l], false),
				levelStats[v8[l] * 6 + 5]) < rowScore(findRankPosition(v8[l + 1], true),
						levelStats[v8[l + 1] * 6 + 5]) + rowScore(findRankPosition(v8[l + 1], false),
						levelStats[v8[l + 1] * 6 + 5])) {
					m = v8[l];
					v8[l] = v8[l + 1];
					v8[l + 1] = m;
				}
			}
		}
		return v8;
	}

	/**
	 * Returns the slot of entry in the time order (state true) or the score order (state false),
	 * or -1 when it is not within the first difficulty3 slots.
	 */
	private static int findRankPosition(int entry, boolean state) {
		int i;
		int rankIdx;

		for (i = 0; i < difficulty3; ++i) {
			rankIdx = objState[i];
			if (!state) {
				rankIdx = objTimer[i];
			}
			if (entry == rankIdx) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * objState is ordered by time ascending and objTimer by score descending. In both orders, a
	 * player whose time column is 0 sinks to the end. All 8 slots are reset first, so slots past
	 * difficulty3 keep identity order.
	 */
	private static void sortRanks() {
		int i, j, k;

		for (i = 0; i < 8; ++i) {
			objState[i] = i;
			objTimer[i] = i;
		}
		for (i = difficulty3 - 1; i > 0; --i) {
			for (j = 0; j < i; ++j) {
				if ((levelStats[objState[j] * 6 + 5] > levelStats[objState[j + 1] * 6 + 5] && levelStats[objState[j + 1] * 6 + 5] > 0)
						|| levelStats[objState[j] * 6 + 5] == 0) {
					k = objState[j];
					objState[j] = objState[j + 1];
					objState[j + 1] = k;
				}
				if ((voices[objTimer[j]].score < voices[objTimer[j + 1]].score && levelStats[objTimer[j + 1] * 6 + 5] > 0)
						|| levelStats[objTimer[j] * 6 + 5] == 0) {
					k = objTimer[j];
					objTimer[j] = objTimer[j + 1];
					objTimer[j + 1] = k;
				}
			}
		}
	}

	/**
	 * setupSprite works on currentSprite, so the index is swapped in and then restored. Callers
	 * keep their own current sprite.
	 */
	private static void initSprite(int i) {
		int oldCurrentSprite = currentSprite;

		currentSprite = i;
		setupSprite(228, 0, 3);
		sprites[currentSprite].prevFrame = -1;
		ChannelState state = sprites[currentSprite];
		sprites[currentSprite].prevShifted = false;
		state.shifted = false;
		currentSprite = oldCurrentSprite;
	}

	/**
	 * The frame tables store a count at baseFrame, and the frames follow it at baseFrame + 1.
	 */
	private static void setupSprite(int baseFrame, int totalTicks, int animType) {
		sprites[currentSprite].animType = animType;
		sprites[currentSprite].totalTicks = totalTicks;
		sprites[currentSprite].frameCount = frameTable2[baseFrame];
		sprites[currentSprite].baseFrame = baseFrame + 1;

		// Types 0, 5 and 6 keep their running frame and tick. Every other type restarts from 0.
		if ((sprites[currentSprite].animType != 0) && (sprites[currentSprite].animType != 5) && (sprites[currentSprite].animType != 6)) {
			sprites[currentSprite].frame =
					sprites[currentSprite].tick =
					0;
			sprites[currentSprite].startFacing = !sprites2[currentSprite].facing;
		}
		if ((sprites[currentSprite].animType == 1) || (sprites[currentSprite].animType == 2) || (sprites[currentSprite].animType == 9)) {
			if ((sprites[currentSprite].animType != 9) && (sprites[currentSprite].animType != 10)) {
				sprites[currentSprite].blend = 0;
			}
			// The blend start point is captured only when the shift state has not changed yet.
			if (sprites[currentSprite].shifted == sprites2[currentSprite].shifted) {
				sprites[currentSprite].prevX = sprites2[currentSprite].x + (sprites[currentSprite].shifted ? sprites2[currentSprite].width : 0);
				sprites[currentSprite].prevY = sprites2[currentSprite].y + (sprites[currentSprite].shifted ? sprites2[currentSprite].height : 0);
			}
		}
		if ((sprites[currentSprite].animType == 2) || (sprites[currentSprite].animType == 10)) {
			sprites[currentSprite].frame = (sprites[currentSprite].frameCount << 10) - 1;
		}
		// column 8 of the 14-int action row holds the action's flag bits
		sprites[currentSprite].shifted = (actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 0)) != 0;
		if ((actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 13)) != 0) {
			sprites[currentSprite].prevFrame = -1;
		}
		if ((actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 14)) != 0) {
			if (sprites[currentSprite].shifted != sprites[currentSprite].prevShifted) {
				sprites[currentSprite].prevFrame = -1;
			}
		}
	}

	/**
	 * tick and frame use 10 fractional bits. For example, with speed 13 and tick 102400, 102400 *
	 * 13 / 1000 = 1331, which gives frame 1331 >> 10 = 1 and blend (1331 >> 2) & 0xff = 76.
	 */
	private static void updateSprite(int timeDelta) {
		int oldFrameTick;

		oldFrameTick = sprites[currentSprite].frame;
		if ((sprites[currentSprite].animType == 0) || (sprites[currentSprite].animType == 1) || (sprites[currentSprite].animType == 9) || (sprites[currentSprite].animType == 2) || (sprites[currentSprite].animType == 10)) {
			;
		} else if (sprites[currentSprite].animType == 6) {
			sprites[currentSprite].tick -= timeDelta;
		} else if (sprites[currentSprite].animType == 8 && sprites2 != null) {
			// Type 8 advances with velocity. At velocity 0 the factor is 1700 / 3400, which is
			// half speed.
			sprites[currentSprite].tick += timeDelta * (abs(sprites2[currentSprite].velocity * 500 >> 10) + 1700) / 3400;
		} else {
			sprites[currentSprite].tick += timeDelta;
		}
		if ((sprites[currentSprite].animType == 4) || (sprites[currentSprite].animType == 7)) {
			sprites[currentSprite].frame = (sprites[currentSprite].tick * sprites[currentSprite].frameCount / sprites[currentSprite].totalTicks) >>
					10;
			if (sprites[currentSprite].animType == 7) {
				sprites[currentSprite].frame = sprites[currentSprite].frameCount - sprites[currentSprite].frame - 1;
			}
			sprites[currentSprite].blend = (sprites[currentSprite].tick * sprites[currentSprite].frameCount / sprites[currentSprite].totalTicks >> 2) & 0xff;
		} else if ((sprites[currentSprite].animType == 3) || (sprites[currentSprite].animType == 5) ||
				(sprites[currentSprite].animType == 6) ||
				(sprites[currentSprite].animType == 8)) {
			// frames per 1000 ticks, depending on the frame set and action flags
			int speed = 13;
			if (sprites[currentSprite].baseFrame == 229) {
				speed = 4;
			} else if ((actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 9)) != 0) {
				speed = 15;
			} else if ((actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 10)) != 0) {
				speed = 10;
			}
			sprites[currentSprite].frame = (sprites[currentSprite].tick * speed / 1000) >>
					10;
			sprites[currentSprite].blend = ((sprites[currentSprite].tick * speed / 1000) >> 2) & 0xff;
			if (sprites[currentSprite].animType == 6) {
				sprites[currentSprite].blend = 255 - sprites[currentSprite].blend;
			}
		} else if ((sprites[currentSprite].animType == 1) || (sprites[currentSprite].animType == 2) || (sprites[currentSprite].animType == 9) || (sprites[currentSprite].animType == 0) || (sprites[currentSprite].animType == 10)) {
			// Blend-only types finish their crossfade once blend passes 255. A prevFrame of -1
			// means there is no previous frame to mix.
			sprites[currentSprite].blend += timeDelta >> 10;
			if (sprites[currentSprite].blend > 255) {
				sprites[currentSprite].prevFrame = -1;
			}
		}
		// Type 4 plays once and holds on its last frame. Types 3 and 8 loop, and types 5 and 6
		// loop in both directions. The frameCount > 0 guards avoid a modulo by zero.
		if ((sprites[currentSprite].animType == 4) &&
				(sprites[currentSprite].frame >= sprites[currentSprite].frameCount)) {
			sprites[currentSprite].frame = sprites[currentSprite].frameCount - 1;
			sprites[currentSprite].prevFrame = sprites[currentSprite].frame;
		} else if ((sprites[currentSprite].animType == 3) || (sprites[currentSprite].animType == 8)) {
			if (sprites[currentSprite].frameCount > 0) {
				sprites[currentSprite].frame %= sprites[currentSprite].frameCount;
			}
		} else if ((sprites[currentSprite].animType == 5) || (sprites[currentSprite].animType == 6)) {
			while (sprites[currentSprite].frame < 0) {
				sprites[currentSprite].frame += sprites[currentSprite].frameCount;
			}
			if (sprites[currentSprite].frameCount > 0) {
				sprites[currentSprite].frame %= sprites[currentSprite].frameCount;
			}
		} else if ((sprites[currentSprite].animType == 7) && (sprites[currentSprite].frame < 0)) {
			sprites[currentSprite].frame = 0;
			sprites[currentSprite].prevFrame = 0;
		}

		// When the frame changes, the old frame and its set become the fade source, and the
		// current position becomes the blend start.
		if (sprites[currentSprite].frame != oldFrameTick) {
			sprites[currentSprite].prevFrame = oldFrameTick;
			sprites[currentSprite].prevBaseFrame = sprites[currentSprite].baseFrame;
			sprites[currentSprite].prevFrameCount = sprites[currentSprite].frameCount;
			if ((sprites[currentSprite].animType == 4) || (sprites[currentSprite].animType == 7) || (sprites[currentSprite].animType == 3) || (sprites[currentSprite].animType == 8)) {
				sprites[currentSprite].prevX = sprites2[currentSprite].x + (sprites[currentSprite].shifted ? sprites2[currentSprite].width : 0);
				sprites[currentSprite].prevY = sprites2[currentSprite].y + (sprites[currentSprite].shifted ? sprites2[currentSprite].height : 0);
			}
			sprites[currentSprite].prevShifted = sprites[currentSprite].shifted;
			sprites[currentSprite].shifted = sprites2[currentSprite].shifted;
		}

		// When the facing flips, some frame sets map the fade source to their mirrored set. Every
		// set except 310 then drops the crossfade and re-arms startFacing.
		if (sprites2[currentSprite].facing == sprites[currentSprite].startFacing) {
			if (sprites[currentSprite].prevBaseFrame == 459) {
				sprites[currentSprite].prevBaseFrame = 470;
			} else if (sprites[currentSprite].prevBaseFrame == 472) {
				sprites[currentSprite].prevBaseFrame = 482;
			} else if (sprites[currentSprite].prevBaseFrame == 287) {
				sprites[currentSprite].prevBaseFrame = 296;
			} else if (sprites[currentSprite].prevBaseFrame == 539) {
				sprites[currentSprite].prevBaseFrame = 550;
			} else if (sprites[currentSprite].prevBaseFrame == 144) {
				sprites[currentSprite].prevBaseFrame = 158;
			} else if (sprites[currentSprite].prevBaseFrame == 331) {
				sprites[currentSprite].prevBaseFrame = 331;
			} else if (sprites[currentSprite].prevBaseFrame == 103) {
				sprites[currentSprite].prevBaseFrame = 482;
			}
			if (sprites[currentSprite].prevBaseFrame != 310) {
				sprites[currentSprite].prevFrame = 0;
				sprites[currentSprite].prevFrameCount = 1;
				sprites[currentSprite].startFacing = !sprites2[currentSprite].facing;
			}
		}

		// Type 6 counts down, so tick is clamped at 0.
		if (sprites[currentSprite].tick < 0) {
			sprites[currentSprite].tick = 0;
		}
	}

	private static void drawSprite() {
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

		x = sprites2[currentSprite].x;
		y = sprites2[currentSprite].y;
		if (sprites2[currentSprite].shifted) {
			x += sprites2[currentSprite].width;
			y += sprites2[currentSprite].height;
		}

		flip = sprites2[currentSprite].facing;
		if (!((actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 12)) == 0)) {
			if (sprites2[currentSprite].facing != sprites[currentSprite].startFacing) {
				flip = !flip;
			}
		}
		// With no previous frame, or with action flag bit 5 set, the sprite draws at full weight
		// 65535. Otherwise the weight is blend scaled to 16 bits.
		alpha = ((sprites[currentSprite].prevFrame != -1) && ((actionTable[actionHistory[currentSprite] * 14 + 14 - 6] & (1 << 5)) == 0));
		frame1 = frameTable2[sprites[currentSprite].prevFrame % sprites[currentSprite].prevFrameCount +
				sprites[currentSprite].prevBaseFrame];
		frame2 = frameTable2[sprites[currentSprite].frame % sprites[currentSprite].frameCount +
				sprites[currentSprite].baseFrame];
		// blend the position between the previous and the current offset
		if (alpha && sprites[currentSprite].shifted != sprites[currentSprite].prevShifted) {
			x = ((x * sprites[currentSprite].blend + sprites[currentSprite].prevX * (256 - sprites[currentSprite].blend)) >>
					8);
			y = ((y * sprites[currentSprite].blend + sprites[currentSprite].prevY * (256 - sprites[currentSprite].blend)) >>
					8);
		}
		// The subtraction binds before the shifts, so (world - camera) << 5 >> 10 divides by 32.
		// For example, a difference of 3200 gives 100 pixels.
		drawSpriteFrame(0, frame1, frame2, alpha ? sprites[currentSprite].blend << 8 : 65535,
				x - cameraX2 << 5 >> 10,
				y - cameraY << 5 >> 10,
				1024,
				flip ? 0 : 4);
		// drawX and drawY keep the on-screen centre of the sprite's box for later drawing.
		offsetX = sprites2[currentSprite].width >> 1;
		offsetY = sprites2[currentSprite].height >> 1;
		baseOffsetX = sprites2[currentSprite].x + offsetX;
		baseOffsetY = sprites2[currentSprite].y + offsetY;
		drawX = baseOffsetX - cameraX2 << 5 >> 10;
		drawY = baseOffsetY - cameraY << 5 >> 10;
	}
}
