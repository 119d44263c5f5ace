import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {

	private static byte screenState;

	private static int mode;

	private static int clipRegionA;

	private static int clipRegionB;

	private static int bonusCount;

	private static int score;

	private static int bonusPoints;

	private static int bestChain;

	private static int dropDelay;

	private static Player[][] board;

	private static Player[] nextTiles;

	private static Player activeSlot;

	private static Player fallingB;

	private static int lastSeed;

	private static int timeLeft;

	private static int garbageRows;

	private static int selectedIndex2;

	private static int[] columnCounts;

	private static boolean running;

	private static ImageBank fontNormal;

	private static ImageBank bannerSprite;

	private static ImageBank cursorSprite;

	private static ImageBank borderSprite;

	private static ImageBank fontBold;

	private static ImageBank boardFrame;

	private static ImageBank fontLarge;

	private static ImageBank activeSprite;

	private static ImageBank backgroundSprite;

	private static ImageBank cloudSheet;

	private static byte phase;

	private static int pendingScore;

	private static int lineBonus;

	private int hitCount;

	private int missCount;

	private int extraCount;

	private static Random random;

	private int tickCount;

	private int blinkPhase;

	private static ImageBank bannerSprite2;

	private static Sprite animMarkerA;

	private static Sprite animMarkerB;

	private static Sprite bonusCounter;

	private static Sprite leftGauge;

	private static Sprite rightGauge;

	private static Sprite scoreMarkerC;

	private static Sprite panelMarkerA;

	private static Sprite continueButton;

	private static Sprite bonusAnimator;

	private static Sprite columnMarkerA;

	private static Sprite columnMarkerB;

	private static boolean dialogOpen;

	private static boolean animating2;

	private static int[] highScores;

	private static int[] menuOptionsD;

	private static boolean showHint;

	private static boolean checkedFlag;

	private static boolean needsInit;

	static boolean debugFlag;

	private static int panelHeight2;

	private static int barWidth;

	private static int barFill;

	private static boolean boardVisible;

	public static ImageBank[] sprites;

	private static String basePath;

	public static Graphics screenGraphics = null;

	static int screenWidth = 176;

	static int frameDelta;

	private void drawStatsPanel() {
		// rows are laid out 14 px apart
		int pixelOffset = 14;
		// In mode 2 the pendingScore row is not drawn and the offset starts at 0, so the first
		// label sits at y 55 instead of 69.
		if (mode == 2) {
			pixelOffset = 0;
		} else {
			bannerSprite.setMode(0);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(110), 76, 41, 158, 4, 0, 30, 20);
			cursorSprite.drawString(screenGraphics, new StringBuffer().append("").append(formatNumber(pendingScore)).toString(), 140, 58, 8);
		}
		pixelOffset += 14;
		drawWrappedText(bannerSprite, screenGraphics, decodeString(113), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		// Each value is drawn 3 px below its row offset, on the row after its label.
		cursorSprite.drawString(screenGraphics, new StringBuffer().append("").append(formatNumber(lineBonus)).toString(), 140, pixelOffset + 41 + 3, 8);
		pixelOffset += 14;
		drawWrappedText(bannerSprite, screenGraphics, decodeString(114), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		cursorSprite.drawString(screenGraphics, new StringBuffer().append("").append(formatNumber(hitCount)).toString(), 140, pixelOffset + 41 + 3, 8);
		pixelOffset += 14;
		drawWrappedText(bannerSprite, screenGraphics, decodeString(115), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		cursorSprite.drawString(screenGraphics, new StringBuffer().append("").append(formatNumber(bonusPoints)).toString(), 140, pixelOffset + 41 + 3, 8);
		pixelOffset += 14;
		drawWrappedText(bannerSprite, screenGraphics, decodeString(116), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		cursorSprite.drawString(screenGraphics, new StringBuffer().append("").append(formatNumber(missCount)).toString(), 140, pixelOffset + 41 + 3, 8);
	}

	private void drawScreen() {
		drawBackground();
		switch (screenState) {
		case 9:
			if (mode == 2) {
				// Mode 2 always forces this position, overriding any earlier clipRegionB.
				clipRegionB = 44;
			}
			drawFrameSprite(screenGraphics, clipRegionB, 165, 0, true);
			fontLarge.draw(screenGraphics, 2, 73, 36, 0, 0, 0);
			drawStatsPanel();
			return;

		case 10:
			drawBorderedBox(73, 36, 166, 102);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(113), 76, 41, 142, 4, 0, 30, 20);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(lineBonus).toString(), 142, 41 + bannerSprite.getLineHeight(), 8);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(114), 76, 41 + (bannerSprite.getLineHeight() << 1), 142, 4, 0, 30, 20);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(hitCount).toString(), 166, 41 + bannerSprite.getLineHeight() * 3, 8);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(116), 76, 41 + (bannerSprite.getLineHeight() << 2), 142, 4, 0, 30, 20);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(missCount).toString(), 166, 41 + bannerSprite.getLineHeight() * 5, 8);
			drawFrameSprite(screenGraphics, clipRegionB, 165, 0, true);
			return;

		case 11:
			drawBorderedBox(73, 36, 166, 126);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(116), 76, 41, 142, 4, 0, 30, 20);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(score).toString(), 166, 41 + bannerSprite.getLineHeight(), 8);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(117), 76, 41 + (bannerSprite.getLineHeight() << 1), 142, 4, 0, 30, 20);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(bestChain).toString(), 166, 41 + bannerSprite.getLineHeight() * 3, 8);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(118), 76, 41 + (bannerSprite.getLineHeight() << 2), 142, 4, 0, 30, 20);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(bonusCount).toString(), 166, 41 + bannerSprite.getLineHeight() * 5, 8);
			drawWrappedText(bannerSprite, screenGraphics, decodeString(119), 76, 41 + bannerSprite.getLineHeight() * 6, 142, 4, 0, 30, 20);
			// The clip is reset to the full 176x220 screen before the eighth row is drawn.
			setClipRect(screenGraphics, 0, 0, 176, 220);
			bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(extraCount).toString(), 166, 41 + bannerSprite.getLineHeight() * 7, 8);
			// This frame is drawn 20 px left of clipRegionB.
			drawFrameSprite(screenGraphics, clipRegionB - 20, 165, 0, true);
			return;

		case 12:
			if (mode == 2) {
				clipRegionB = 88;
			}
			drawFrameSprite(screenGraphics, clipRegionB, 165, 0, true);
			if (mode != 2) {
				animMarkerB.setFrame(22, -1);
				animMarkerB.x = 113;
				animMarkerB.y = 140;
				animMarkerB.update();
			}
			activeSprite = sprites[47];
			activeSprite.draw(
				screenGraphics,
				31,
				0,
				194,
				0,
				0,
				0
			);
			drawTextLine(
				fontNormal,
				screenGraphics,
				decodeString(100 + (lastSeed - 1)),
				88,
				180,
				160,
				3,
				bannerSprite.getLineHeight()
			);
			// The button is set up only when its frame is not 1, so the animation is not restarted
			// on every frame.
			if (continueButton.frame != 1) {
				continueButton.setFrame(1, -1);
				continueButton.x = 22;
				continueButton.y = 30;
			}
			continueButton.update();
			// The button advances until its last frame and then holds it.
			if (!isAtEnd(continueButton)) {
				continueButton.advance(frameDelta);
			}
			break;

		default:
			break;
		}
	}

	private static void playEffect(int soundId) {
		queueSound(1, soundId, false);
	}

	private static void startEffect(int soundId, boolean looping) {
		// Channel 0 is stopped first so a new sound replaces the previous one.
		stopSound(0);
		queueSound(0, soundId, looping);
	}

	/**
	 * Nothing plays while showHint is false. Channel 0 carries looping sounds and channel 1
	 * one-shot effects.
	 */
	private static void queueSound(int offset, int soundId, boolean looping) {
		if (showHint) {
			Sprite.play(offset, soundId, looping ? 0 : 1, 100, 0);
		}
	}

	/**
	 * Stopping is skipped too while showHint is false.
	 */
	private static void stopSound(int offset) {
		if (showHint) {
			Sprite.stop(offset);
		}
	}

	private static void stopAllSounds() {
		stopSound(0);
		stopSound(1);
	}

	private void drawFrame() {
		drawBackground();
		if (screenState == 1) {
			if ((mode == 0) || (mode == 1) || (mode == 3)) {
				// Two frames sit at a quarter and three quarters of the 176 px width: 44 and 132.
				clipRegionB = 44;
				drawFrameSprite(screenGraphics, clipRegionB, 174, 0, true);
				clipRegionA = 132;
				drawFrameSprite(screenGraphics, clipRegionA, 174, 0, false);
				fontNormal.drawString(
					screenGraphics,
					Updatable.playerNames[lastSeed - 1],
					44,
					42,
					1
				);
				fontNormal.drawString(
					screenGraphics,
					Updatable.playerNames[columnCounts[selectedIndex2] - 1],
					132,
					42,
					1
				);
				panelMarkerA.update();
				// blink: the text shows every other 512 ms
				if (checkedFlag && ((System.currentTimeMillis() & 0x200L) != 0L)) {
					drawSpriteText(
						52,
						0,
						decodeString(153),
						screenWidth >> 1,
						LayoutConstants.BOTTOM_BAR_Y,
						3
					);
				}
			}
			if (mode == 2) {
				needsInit = true;
				// A single frame is centred at 88, half of 176.
				clipRegionB = 88;
				drawFrameSprite(screenGraphics, clipRegionB, 174, 0, true);
				fontNormal.drawString(screenGraphics, Updatable.playerNames[lastSeed - 1], 88, 42, 1);
				if (checkedFlag && ((System.currentTimeMillis() & 0x200L) != 0L)) {
					drawSpriteText(
						52,
						0,
						decodeString(153),
						screenWidth >> 1,
						LayoutConstants.BOTTOM_BAR_Y,
						3
					);
				}
			}
			return;
		}
		// When boardVisible is false only the background is drawn.
		if (!boardVisible) {
			return;
		}
		// lastSeed is 1-based: frame, name and string indexes all use lastSeed - 1, so it must be
		// at least 1.
		int boardWidth = boardFrame.getWidth(lastSeed - 1);
		int boardHeight = boardFrame.getHeight(lastSeed - 1);
		// Right-aligns the frame against the 176 px screen width.
		int boardX = 176 - boardWidth;
		boardFrame.draw(
			screenGraphics,
			lastSeed - 1,
			boardX,
			0,
			0,
			0,
			0
		);
		if ((mode == 0) || (mode == 1) || (mode == 3)) {
			if (boardFrame != null) {
				columnMarkerA.update();
				columnMarkerB.update();
				// The second frame is drawn only while selectedIndex2 is below 10.
				if (selectedIndex2 < 10) {
					boardFrame.draw(
						screenGraphics,
						columnCounts[selectedIndex2] - 1,
						boardX,
						220 - boardHeight,
						0,
						0,
						0
					);
				}
			}
		} else if ((mode == 2) && (boardFrame != null)) {
			columnMarkerB.update();
		}
		// The clamp writes back to the field, so score never exceeds seven digits once a board
		// frame is drawn.
		if (score > 9999999) {
			score = 9999999;
		}
		int scoreX = fontBold.getWidth(0) - 10;
		fontBold.draw(
			screenGraphics,
			0,
			0,
			0,
			0,
			0,
			0
		);
		String scoreStr = new StringBuffer().append(formatNumber(score)).append("").toString();
		sprites[54].setDelay(4);
		sprites[54].drawString(
			screenGraphics,
			scoreStr,
			scoreX,
			6,
			24
		);
		// bonusPoints copies score after the clamp, so the stats panel shows the capped value.
		bonusPoints = score;
		if (animMarkerA != null) {
			animMarkerA.update();
		}
		if (animMarkerB != null) {
			animMarkerB.update();
		}
		drawBoard();
		if ((screenState == 5) || (screenState == 6) || (screenState == 14)) {
			panelMarkerA.update();
		}
		// needsInit is set on every mode 2 frame of screenState 1 and consumed here once, so the
		// preview tiles are set up and placed only on the first board frame after it.
		if ((mode == 2) && needsInit) {
			if (nextTiles[0].kind == 0) {
				// nextInt() % 5 lies in -4..4, so after abs and +1 the kind is always 1..5. Only a
				// kind of 0 is replaced; a preset kind is kept.
				nextTiles[0].kind = (byte)(1 + Math.abs(random.nextInt() % 5));
			}
			if (nextTiles[1].kind == 0) {
				nextTiles[1].kind = (byte)(1 + Math.abs(random.nextInt() % 5));
			}
			nextTiles[0].setup(false);
			nextTiles[1].setup(false);
			nextTiles[0].setPosition(106, 7);
			nextTiles[1].setPosition(106, 20);
			needsInit = false;
		}
		if (nextTiles[0] != null) {
			nextTiles[0].updateSprite();
		}
		if (nextTiles[1] != null) {
			nextTiles[1].updateSprite();
		}
		if ((fallingB != null) && (activeSlot != null)) {
			// Falling pieces use the same 81x172 well clip at (1,16) as drawBoard, so they never
			// draw outside the well. The clip is restored at once.
			saveClip(screenGraphics);
			setClipRect(screenGraphics, 1, 16, 81, 172);
			fallingB.updateSprite();
			activeSlot.updateSprite();
			restoreClip(screenGraphics);
		}
		screenGraphics.setColor(16777215);
		drawRectangle(screenGraphics, 3, 16, 39, 14);
		drawRectangle(screenGraphics, 55, 16, 26, 14);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, 4, 17, 37, 12);
		drawRectangle(screenGraphics, 56, 17, 24, 12);
		if (garbageRows > 0) {
			bonusCounter.update();
			drawSpriteText(54, 0, new StringBuffer().append("").append(garbageRows).toString(), 68, 24, 3);
		}
		if ((mode == 0) || (mode == 1) || (mode == 3)) {
			saveClip(screenGraphics);
			scoreMarkerC.update();
			int pixelOffset = 1;
			// Adds one pixel so a gauge stays visible while time runs, except when both timeLeft
			// and barFill are 0 or barFill passes half of selectorFrameD. Example: barFill 0 with
			// timeLeft 5 gives a clip 1 px wide.
			if (((timeLeft == 0) && (barFill == 0)) || (barFill > (LayoutConstants.selectorFrameD / 2))) {
				pixelOffset = 0;
			}
			// each gauge is drawn clipped to its filled width
			int width = barFill + pixelOffset;
			// The clip's right edge is fixed at selectorFrameD, so the gauge grows leftward; it is
			// centred vertically on selectorFrameE.
			setClipRect(
				screenGraphics,
				LayoutConstants.selectorFrameD - width,
				LayoutConstants.selectorFrameE - panelHeight2 / 2,
				width,
				panelHeight2
			);
			leftGauge.update();
			setClipRect(
				screenGraphics,
				LayoutConstants.selectorFrameD - barWidth,
				LayoutConstants.selectorFrameE - panelHeight2 / 2,
				barWidth,
				panelHeight2
			);
			rightGauge.update();
			restoreClip(screenGraphics);
		}
		if (screenState == 5) {
			if (mode != 2) {
				if (((System.currentTimeMillis() & 0x200L) != 0L)
				&& isAtEnd(panelMarkerA)
				&& (panelMarkerA.frame == 10)) {
					drawSpriteText(
						52,
						0,
						decodeString(153),
						screenWidth >> 1,
						LayoutConstants.buttonY,
						3
					);
				}
			} else if (((System.currentTimeMillis() & 0x200L) != 0L)
			&& isAtEnd(panelMarkerA)) {
				drawSpriteText(
					52,
					0,
					decodeString(153),
					screenWidth >> 1,
					LayoutConstants.buttonY,
					3
				);
			}
		} else if (screenState == 6) {
			if (((System.currentTimeMillis() & 0x200L) != 0L)
			&& isAtEnd(panelMarkerA)
			&& (panelMarkerA.frame == 8)) {
				drawSpriteText(
					52,
					0,
					decodeString(153),
					screenWidth >> 1,
					LayoutConstants.buttonY,
					3
				);
			}
		} else {
			screenGraphics.setColor(16513024);
			bonusAnimator.update();
			bonusAnimator.advance(frameDelta);
			if (tickCount >= 5) {
				// find the first occupied cell of column 3
				dropDelay = 28;
				// dropDelay stays 28 when column 3 holds no tile. This scan runs only once
				// tickCount reaches 5, which it then resets.
				for (int i = 0; i < 28; i++) {
					if (board[3][i] == null) {
						continue;
					}
					if (dropDelay > i) {
						dropDelay = i;
					}
					break;
				}
				tickCount = 0;
			}
			// blinkPhase alternates 0, 1, 0, ...
			blinkPhase++;
			if (blinkPhase > 1) {
				blinkPhase = 0;
			}
		}
	}

	private static void drawBoard() {
		createColorImage(-1442840576);
		fillAlphaRect(screenGraphics, 1, 16, 81, 172);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, 2, 15, 79, 173);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, 0, 15, 83, 175);
		screenGraphics.setColor(16777215);
		drawRectangle(screenGraphics, 1, 15, 81, 174);
		createColorImage(-1442840576);
		fillAlphaRect(screenGraphics, 103, 4, 19, 32);
		screenGraphics.setColor(16777215);
		drawRectangle(screenGraphics, 104, 5, 16, 29);
		saveClip(screenGraphics);
		setClipRect(screenGraphics, 1, 16, 81, 172);
		// board must be at least 6 columns by 28 rows; empty cells are null and skipped.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 28; j++) {
				if (board[i][j] != null) {
					board[i][j].updateSprite();
				}
			}
		}
		restoreClip(screenGraphics);
	}

	private static void drawFrameSprite(Graphics dest, int x, int y, int angle, boolean solid) {
		if (solid) {
			backgroundSprite.draw(
				dest,
				0,
				x,
				y,
				0,
				0,
				0
			);
			return;
		}
		cloudSheet.draw(
			dest,
			0,
			x,
			y,
			0,
			0,
			0
		);
	}

	private static void drawBorderedBox(int x, int y, int w, int h) {
		screenGraphics.setColor(1646127);
		fillRectangle(screenGraphics, x, y, w, h);
		screenGraphics.setColor(16777215);
		// The outer ring is inset 1 px at size w-3 by h-3, and the inner ring inset 2 px at w-5 by
		// h-5. Example: w 166 gives rings 163 and 161 wide.
		drawRectangle(screenGraphics, x + 1, y + 1, w - 2 - 1, h - 2 - 1);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, x + 3 - 1, y + 3 - 1, w - 6 + 1, h - 6 + 1);
	}
}
