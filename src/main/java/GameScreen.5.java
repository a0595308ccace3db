import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable,
		CommandListener {
	private static int[] pngData;
	private static int pngWidth;
	private static int pngHeight;
	private static byte[] trnsChunkType = "tRNS".getBytes();
	private static byte[] idatChunkType = "IDAT".getBytes();
	private static int pngOffset;
	private static int frameTick = 0;
	private static boolean initialized = false;
	private static int screenWidth;
	private static int screenHeight;
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static int fontColor;
	private static int stateTimer;
	private static int animTick;
	private static int delayTicks;
	private static boolean alwaysShowArrows;
	private static byte[] flags2;
	private static short[] dataTable;
	private static byte pendingKey;
	private static boolean crashed;
	private static String[] strings = new String[207];
	private static boolean[] flags = new boolean[20];
	private static Graphics graphics;
	private static boolean gameStarted;
	private static boolean gameVisible;
	private static boolean menuNeedsInitialization;
	private static boolean introDone;
	private static boolean inGame;
	private static int[] highScores = new int[5];
	private static int[] itemIds = new int[21];
	private static int currentPage;
	private static int cursorIndex;
	private static int focusIndex;
	private static int drawMode;
	private static int firstItemIndex;
	private static int brakeLevel;
	private static int endX;
	private static int goalY;
	private static String caption;
	// 文字段: 起始, 长度, x, y, 宽, 高; 负数为字体/颜色标记
	private static short[] textRuns = new short[720];
	// 每行的 y 坐标
	private static short[] enemyData = new short[120];
	// 图片段: 编号, x, y, 高
	private static short[] imageRuns = new short[80];
	// 高亮段: 行号, y, 高
	private static short[] highlightRuns = new short[120];
	private static int textRunCount;
	private static int imageRunCount;
	private static int scrollLineCount;
	private static int highlightCount;
	private static int rowCount;
	private static int ammo;
	private static int textHeight;
	private static int currentLayoutId;
	private static int anchorX;
	private static int linesPerPage;
	private static int totalLines;
	private static int gravity;
	private static int maxIndex;
	private static int anchorY;
	private static int anchorWidth;
	private static int anchorHeight;
	private static String anchorText;
	private static boolean anchorIsSet;
	private static int maxLineWidth;
	private static int colCount;
	private static boolean layoutDone; // 包含折行后的text布局完成
	private static int blinkTimer;
	private static boolean canPlay;
	private static short[] imgGoal;
	private static int animState;
	private static short[] animTable;
	private static int spriteOffsetX;
	private static int spriteOffsetY;
	private static int currentIndex;
	private static int colIndex;
	private static String statusText;
	private static short[] sineTable;

	/**
	 * 绘制当前帧
	 */
	private static void renderFrame() {
		setClip(0, 0, screenWidth, screenHeight);

		if (inGame) {
			paintBackground();
			int contentHeight = totalLines * getFontHeight(1024);
			int k = (screenHeight >> 4) + 4 + getFontHeight(1);
			// Text shorter than the area between header and soft keys is centred vertically in
			// that area.
			if (contentHeight < screenHeight - 1 - getFontHeight(0)
					- ((screenHeight >> 4) + 4 + getFontHeight(1))) {
				k = (screenHeight >> 4) + 4 + getFontHeight(1)
						+ (screenHeight - 1 - getFontHeight(0)
								- ((screenHeight >> 4) + 4 + getFontHeight(1)) >> 1)
						- (contentHeight >> 1);
			}

			graphics.setColor(16777215);
			drawLayout(1024, screenWidth >> 5, k, goalY * linesPerPage);
			drawArrows(goalY > 0, goalY < gravity - 1);
			drawSoftKeys(2, 3);
			return;
		}

		if (introDone) {
			drawIntroAnimation();
			drawSoftKeys(140, -1);
			return;
		}

		menuNeedsInitialization = true;

		paintBackground();

		int k = (screenHeight >> 4) + 4 + getFontHeight(1);
		int softKeyLeft = -1;
		boolean scrollUp = false;
		boolean scrollDown = false;
		int softKeyRight;
		if (currentPage > 0) {
			softKeyRight = 6;
		} else if (gameStarted) {
			softKeyRight = 9;
		} else {
			softKeyRight = 8;
		}

		switch (drawMode) {
		case 0: {
			int i1;
			if ((i1 = focusIndex * getFontHeight(1024)) < screenHeight - 1
					- getFontHeight(0)
					- ((screenHeight >> 4) + 4 + getFontHeight(1))) {
				k = (screenHeight >> 4) + 4 + getFontHeight(1)
						+ (screenHeight - 1 - getFontHeight(0)
								- ((screenHeight >> 4) + 4 + getFontHeight(1)) >> 1)
						- (i1 >> 1);
			}
			for (int menuItemIndex = firstItemIndex; menuItemIndex < focusIndex
					&& menuItemIndex - firstItemIndex < endX; menuItemIndex++) {
				// Each menu entry is four shorts at offset 510: type, setting index, disabled
				// flag, string id.
				int entry = itemIds[menuItemIndex] << 2;
				short menuItemType = dataTable[entry + 510];
				short settingIndex = dataTable[510 + (entry + 1)];
				short menuItemDisabled = dataTable[510 + (entry + 2)];
				short stringTableId = dataTable[510 + (entry + 3)];

				String s = strings[stringTableId];
				int textColor = 16777215;

				if (menuItemType == 4) {
					String label = new StringBuffer().append(s).append(" : ")
							.toString();
					if (flags2[settingIndex] == 1) {
						s = new StringBuffer().append(label)
								.append(strings[10]).toString();
					} else
						s = new StringBuffer().append(label)
								.append(strings[11]).toString();
				}

				int menuTextX = screenWidth >> 1;
				if (menuItemType == 5) {
					s = new StringBuffer().append(s).append(" : ").toString();
					int labelWidth;
					final int rowWidth = (labelWidth = measureString(1024, s))
							+ (screenWidth >> 2);
					int barX;
					menuTextX = (barX = (screenWidth >> 1) - (rowWidth >> 1)
							+ labelWidth)
							- (labelWidth >> 1);
					// Setting index 0 shows the sound level kept in flags2[2] instead of
					// flags2[0].
					if (settingIndex == 0) {
						drawBar(barX, k, screenWidth >> 2, getFontHeight(1024),
								flags2[2]);
					} else {
						drawBar(barX, k, screenWidth >> 2, getFontHeight(1024),
								flags2[settingIndex]);
					}
				}

				if (menuItemDisabled == 1) {
					textColor = 9510656;
				} else if (menuItemIndex == cursorIndex) {
					textColor = 16728334;
					if (menuItemType == 4) {
						softKeyLeft = 7;
					} else if (menuItemType == 5) {
						if (settingIndex == 0) {
							softKeyLeft = flags2[2] != 0 ? 11 : 10;
						} else {
							softKeyLeft = flags2[settingIndex] != 0 ? 11 : 10;
						}
					} else {
						softKeyLeft = 5;
					}
				}

				fontColor = 0;
				graphics.setColor(textColor);
				measureAndDrawText(1024, s, menuTextX, k, 17);

				if ((menuItemType == 5 || menuItemType == 6)
						&& menuItemIndex == cursorIndex) {
					// 菜单项两侧的左右箭头
					int rowWidth = measureString(1024, new StringBuffer()
							.append(strings[dataTable[510 + ((entry >> 2 << 2) + 3)]])
							.append(menuItemType == 5 ? " : " : "").toString())
							+ (menuItemType == 5 ? screenWidth >> 2 : 1) + 2
							+ (screenWidth >> 6);
					if (!crashed) {
						int arrowY = k + (getFontHeight(1024) >> 1);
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
						// unless alwaysShowArrows is set.
						if (!clamped || alwaysShowArrows) {
							graphics.setColor(isKeyPressed(0) ? 16728334
									: 16777215);
							fillTriangle(leftX - 1, arrowY - arrowHalf, leftX
									- arrowWidth, arrowY, leftX - 1, arrowY
									+ arrowHalf);
							graphics.setColor(isKeyPressed(1) ? 16728334
									: 16777215);
							fillTriangle(rightX + 1, arrowY - arrowHalf, rightX
									+ arrowWidth, arrowY, rightX + 1, arrowY
									+ arrowHalf);
						}
					}
				}
				k += getFontHeight(1024);
			}
			if (firstItemIndex > 0) {
				scrollUp = true;
			}
			if (firstItemIndex < focusIndex - endX) {
				scrollDown = true;
			}
			drawArrows(scrollUp, scrollDown);
			drawSoftKeys(softKeyLeft, softKeyRight);
			return;
		}
		case 1:
			graphics.setColor(0xffffff);

			drawLayout(1024, screenWidth >> 5, (screenHeight >> 4) + 4
					+ getFontHeight(1), brakeLevel);
			if (brakeLevel > 0)
				scrollUp = true;
			if (brakeLevel < maxIndex) {
				scrollDown = true;
			}
			drawArrows(scrollUp, scrollDown);
			drawSoftKeys(-1, softKeyRight);
			return;
		case 2:
			drawStateScreen(highScores[currentPage]);
			break;
		default:
			break;
		}
	}

	/**
	 * Changes sound level in steps of 8 from 0 to 64, wrapping at both ends; delta 100 toggles
	 * between off and full. flags2[0] follows whether the level is non-zero.
	 */
	private static void toggleSound(int option, int delta) {
		if (option == 0) {
			if (delta == 100) {
				if (flags2[2] > 0) {
					flags2[2] = 0;
				} else
					flags2[2] = 64;
			} else if (delta > 0) {
				if ((flags2[2] += 8) > 64) {
					flags2[2] = 0;
				}
			} else if (delta < 0 && (flags2[2] -= 8) < 0) {
				flags2[2] = 64;
			}
			if (flags2[2] == 0) {
				flags2[0] = 0;
			} else {
				flags2[0] = 1;
				loadSounds();
			}
			setVolume(flags2[2]);

		}
	}

	/**
	 * Draws eight segments; a level of 0-64 lights level*8/64 of them, e.g. 40 lights 5.
	 */
	private static void drawBar(int x, int y, int width, int height, int level) {
		// Segment width is kept in 8.8 fixed point so rounding does not pile up across segments.
		int uSkip = ((width << 8) / 8);
		for (int i = 0; i < 8; i++) {
			if (level << 3 >> 6 > i) {
				graphics.setColor(-1);
			} else {
				graphics.setColor(-12303292);
			}
			graphics.fillRect(x + i * (uSkip >> 8), y + 1, (uSkip >> 8) - 1,
					height - 2);
		}
	}

	/**
	 * Lays out text and splits it into pages: a new page starts at the line before the one whose y
	 * exceeds the page start by the list height.
	 */
	private static void setText(int fontSize, String text, int width,
			int height, boolean saveState) {
		layoutText(-1, fontSize, text, width - 2, height, saveState, true);
		// At least one line per page so paging never divides by zero or stalls.
		linesPerPage = (height / getFontHeight(fontSize));
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		totalLines = rowCount;
		gravity = 1;
		for (int line = 1; line < rowCount; line++) {
			if (enemyData[line] - enemyData[colCount] >= ammo) {
				colCount = line - 1;
				gravity++;
			}
		}

		maxIndex = scrollLineCount - 1;
	}

	/**
	 * Lays text out into textRuns, imageRuns, highlightRuns and per-line y values in enemyData.
	 * Inline codes: 10 newline, 19 font, 20-22 alignment, 24 highlight toggle, 25 inline image, 27
	 * colour, 28 floating image; numeric tags are digits ended by ':'.
	 */
	private static void layoutText(int layoutId, int fontSize, String text,
			int listWidth, int listHeight, boolean saveState, boolean centered) {
		colCount = 0;
		rowCount = 0;
		int lastYield = (int) System.currentTimeMillis();
		layoutDone = false;

		if (saveState) {
			anchorX = layoutId;
			anchorY = fontSize;
			anchorWidth = listWidth;
			anchorHeight = listHeight;
			anchorText = text;
			anchorIsSet = centered;
		}

		currentLayoutId = layoutId;
		caption = null;
		caption = text;
		ammo = listHeight;
		textRunCount = 0;
		scrollLineCount = 0;
		maxLineWidth = 0;

		int textRunEnd = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontHeight = getFontHeight(fontSize);
		int spaceWidth = measureString(fontSize, " ");
		int lineHeight = 0;
		int alignMode = centered ? 2 : 0;
		enemyData[0] = 0;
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
			if ((!gameStarted || !gameVisible && gameStarted)
					&& (int) (System.currentTimeMillis() - lastYield) > 250) {
				markRedraw();
				lastYield = (int) System.currentTimeMillis();
			}

			char c1 = text.charAt(pos);
			pos++;
			boolean lineBreak = false;
			boolean hardBreak = false;

			switch (c1) {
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
				if (c1 != 25 && c1 != 28) {
					if (c1 == 27) {
						// Colour markers are stored below -16383 so drawLayout can tell them from
						// font markers, e.g. colour 3 becomes -16387 and font 3 becomes -4.
						textRuns[textRunEnd++] = (short) -(value + 1 + 16383);
						break;
					}
					textRuns[textRunEnd++] = (short) -(value + 1);
					spaceWidth = measureString(fontSize = modeScale(value), " ");
					fontHeight = getFontHeight(fontSize);
					// A font change at the start of a segment resets the line height to the new
					// font, so a smaller font does not keep the previous taller height.
					if (cursorX == segmentStart) {
						lineHeight = fontHeight;
					}
					break;
				}
				int imageSize = getImageSize(value);
				int imageWidth = imageSize >> 16 & 0xffff;
				int imageHeight = imageSize & 0xffff;
				if (c1 == 25) {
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
							enemyData[lineIndex] = (short) (lineY + offset);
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
				nextAlign = c1 - 20;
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
						if ((measured = measureString(fontSize,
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
							int fitWidth = partWidth = measureString(fontSize,
									text.substring(wordStart, pos));
							for (; partWidth < available; partWidth = measureString(
									fontSize, text.substring(wordStart, pos))) {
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
								wordWidth = measureString(fontSize,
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
							wordWidth = pos > wordStart ? measureString(fontSize,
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
				enemyData[lineIndex] = (short) lineY;
				lineIndex++;
			}
		}

		// Extra lines are added so the text height covers any float still hanging below the last
		// line.
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			enemyData[lineIndex] = (short) lineY;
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
			if (enemyData[rowCount - 1] - enemyData[lineIndex - 1] > listHeight) {
				lineIndex++;
				break;
			}
		}

		scrollLineCount = lineIndex;
		layoutDone = true;
		crashed = false;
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
		short word2 = enemyData[startLine];

		while (i < textRunCount) {
			if (textRuns[i] >= 0) {
				int j;
				if ((j = textRuns[i + 3] - word2) >= 0
						&& j <= ammo - textRuns[i + 5]) {
					int drawY = j + y;
					int drawX = x + textRuns[i + 2];
					short start = textRuns[i];
					measureAndDrawText(fontId, caption.substring(start, start
							+ textRuns[i + 1]), drawX, drawY, 20);
				} else if (j >= 0) {
					break;
				}
				i += 6;
				continue;
			}

			int k;
			if ((k = -textRuns[i] - 1) < 16383) {
				// Font marker 0 restores the font the call started with.
				fontId = k == 0 ? initialFont : modeScale(k);
			} else {
				k -= 16383;
				int color;
				// Colour marker 0 restores the colour that was set before drawing.
				if (k == 0) {
					color = lastColor;
				} else {
					switch (k) {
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
			int j;
			// Images partly above the top (down to minus their height) are still drawn so they can
			// scroll in smoothly.
			if ((j = imageRuns[k + 2] - word2) >= -imageRuns[k + 3] && j < ammo) {
				int imageX = x + imageRuns[k + 1];
				short imageId = imageRuns[k];
				int imageY = j + y;

				if (imageId == 13) {
					if (canPlay) {
						drawSpriteFrame(getFrameIndex(currentIndex, colIndex,
								blinkTimer >= 2000 || (animTick >> 8 & 1) == 0),
								imageX + 2, imageY + 2, 20, 0);
					}
				} else {
					if (imageId == 16) {
						if (isFlagSet(currentIndex, colIndex)) {
							drawSpriteFrame(123 + (animTick >> 7) % 3,
									imageX + 2, imageY + 2, 20, 0);
						} else {
							drawSpriteFrame(126, imageX + 2, imageY + 2, 20, 0);
						}
					}

					if (imageId == 1) {
						int frameBase = animTable[animState * 3] + 1;
						short frameCount = animTable[animState * 3 + 1];
						int frame = animTick >> 7;
						int bob = 0;
						if (animState == 17) {
							// The sine table is indexed modulo 512 and scaled by 48/32768, giving
							// a bob of roughly up to ±48 pixels scaled by the table amplitude.
							bob += (sineTable[animTick << 1 & 0x1ff] * 48 >> 15);
						}

						drawRotatedSprite(0, imgGoal[frameBase + frame % frameCount],
								imgGoal[frameBase + (frame + 1) % frameCount],
								animTick << 16 >> 7 & 0xffff,
								imageX - spriteOffsetX + (getSpriteOffsetX(0) >> 1),
								imageY - spriteOffsetY + (getSpriteOffsetY(0) >> 1)
										+ bob, 3, 0);
					} else if (imageId >= 2 && imageId < 12) {
						drawSpriteFrame(getIconOffset(imageId - 2), imageX,
								imageY, 20, 0);
					}
				}
			} else if (j >= 0) {
				break;
			}
		}

		graphics.setColor(lastColor);
	}
}
