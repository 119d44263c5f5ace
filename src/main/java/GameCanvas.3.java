import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {
	private static byte screenState;
	private static int counter;
	private static int mode;
	private static int clipRegionX;
	private static int clipRegionY;
	private static int comboCount;
	private static int bonusCount;
	private static int roundBonus;
	private static int score;
	private static int attack;
	private static int bonusPoints;
	private static int chainCount;
	private static int bestChain;
	private static int pendingBonus;
	private static int[] bestBonuses;
	private static int blankRounds;
	private static int firstDelayTimer;
	private static Player[][] board;
	private static Player[] nextTiles;
	private static Player activeSlot;
	private static Player fallingB;
	private static int animPhase2;
	private static int speedLevel;
	private static int lastSeed;
	private static int animation2indexb;
	private static int timeLeft;
	private static int bonusTimer;
	private static int garbageRows;
	private static int selectedIndex2;
	private static int[] columnCounts;
	private static boolean running;
	private static ImageBank fontNormal;
	private static ImageBank bannerSprite;
	private static ImageBank fontSmall;
	private static ImageBank fontMedium;
	private static ImageBank activeSprite;
	private static ImageBank fontBold;
	private static ImageBank activeCursorSprite;
	private static ImageBank panelSheet;
	private static ImageBank boardFrame;
	private static ImageBank barSheet;
	private static ImageBank titleBigSprite;
	private static ImageBank backgroundSprite;
	private static ImageBank cursorSprite;
	private static ImageBank cloudSheet;
	private static int residentLayer;
	private static byte phase;
	private static int pendingScore;
	private static int lineBonus;
	private int hitCount;
	private int missCount;
	private int extraCount;
	private static Random random;
	private static int cursorX;
	private static int colOffset;
	private static int cursorDx;
	private static int cursorDy;
	private static Sprite animMarkerA;
	private static Sprite animMarkerB;
	private static Sprite effectMarkerA;
	private static Sprite defaultPage;
	private static Sprite bonusCounter;
	private static Sprite leftGauge;
	private static Sprite rightGauge;
	private static Sprite scoreMarkerC;
	private static Sprite panelMarkerA;
	private static Sprite continueButton;
	private static Sprite dialogSprite;
	private static Sprite bonusAnimator;
	private static Sprite columnMarkerA;
	private static Sprite columnMarkerB;
	private static int pendingIconA;
	private static int pendingIconB;
	private static boolean pendingIconsHidden;
	private static int[] activeScript;
	private static int nextScene;
	private static int scriptPos;
	private static int scriptLength;
	private static boolean dialogOpen;
	private static boolean animating2;
	private static int frameIndex;
	private static int frameCount;
	private static int activeColumnOffset;
	private static int lastColumn;
	private static int lastSlot;
	private static int[] spriteFlags;
	private static int[][] frameTable;
	private static int[][] frameData;
	private static int[] cache2;
	private static boolean checkedFlag;
	private static boolean boardLocked;
	private static boolean gameOver;
	private static int phaseA;
	private static int phaseB;
	private static int maxWidth;
	private static int panelHeight2;
	private static int animProgress;
	private static int animPhase3;
	private static long holdStartTime;
	private static boolean firstRun;
	private static boolean hardMode;
	private static boolean boardVisible;
	private static boolean hasProgress;
	private static int[] flagCounts;
	private static int baseScroll;
	private static Image[] images;
	public static ImageBank[] sprites;
	public static Graphics screenGraphics = null;
	static int screenWidth = 176;
	static int screenHeight = 220;
	static GameCanvas instance;
	private static InputStream dataStream;
	private static boolean compressed;
	private static String englishCode = "EN";
	private static String germanCode = "DE";
	private static String frenchCode = "FR";
	private static String italianCode = "IT";
	private static String localeCodeES = "ES";
	private static String brazilCode = "BR";
	private static String localeCodePT = "PT";
	private static String japaneseCode = "JP";
	private static String chineseCode = "CN";
	private static String koreanCode = "KR";
	private static String localeCodeRU = "RU";
	private static String localeCodeTR = "TR";
	private static String localeCodePL = "PL";
	private static String czechCode = "CZ";
	private static String dutchCode = "NL";

	/**
	 * The right icon comes first in the argument list and the left icon second.
	 */
	private static void queueIcons(int iconB, int iconA, boolean hidden) {
		pendingIconA = iconA;
		pendingIconB = iconB;
		pendingIconsHidden = hidden;
	}

	private static void queueIcon(int iconB, int iconA) {
		queueIcons(iconB, iconA, false);
	}

	private static void drawPendingIcons() {
		// Icons are skipped until script step 31 has created bank 52. A value of -1 leaves that
		// side empty. A is drawn on the left (x 1) and B on the right (x 157), both at y 201.
		if (sprites == null || sprites[52] == null) {
			return;
		}
		sprites[52].setPalette(0);
		if (pendingIconA != -1) {
			sprites[0].paintFrame(screenGraphics, pendingIconA, 1, 201, 0, 0, 0);
		}
		if (pendingIconB != -1) {
			sprites[0].paintFrame(screenGraphics, pendingIconB, 157, 201, 0, 0, 0);
		}
	}

	// Runs one command of the active loading script once the dialog animation has finished.
	private static void runScriptStep() {
		// Nothing runs until dialogSprite has finished. Once dialogOpen is set after the last
		// command, later calls do nothing.
		if (!isAtEnd(dialogSprite)) {
			return;
		}
		// An exception from a command is printed, then control falls through to the step advance
		// below. The command is not retried unless animating2 is still set.
		try {
			if (dialogOpen) {
				return;
			}
			switch (activeScript[scriptPos]) {
				case 0 :
					releaseBuffers();
					break;
				case 1 :
					loadData("/" + 2);
					break;
				case 2 :
					loadData("/" + 10);
					break;
				case 20 :
					for (int i = 0; i < 50; i++) {
						// Only sprites with neither bit 0x04 nor bit 0x40 set get this state.
						// Every queued sprite is then loaded in one pass.
						if ((spriteFlags[i] & 0x44) == 0) {
							setSpriteState(i, 65535, 1, 0);
						}
					}
					for (int i = findNextActiveSprite(0); i != -1; i = findNextActiveSprite(i)) {
						loadSpriteIfNeeded(i);
					}
					break;
				case 30 :
					String languageCode;
					// baseScroll 0 to 14 picks the code in the order of the fields above, and the
					// data path is "/" followed by that code.
					switch (baseScroll) {
						case 0 :
							languageCode = englishCode;
							break;
						case 1 :
							languageCode = germanCode;
							break;
						case 2 :
							languageCode = frenchCode;
							break;
						case 3 :
							languageCode = italianCode;
							break;
						case 4 :
							languageCode = localeCodeES;
							break;
						case 5 :
							languageCode = brazilCode;
							break;
						case 6 :
							languageCode = localeCodePT;
							break;
						case 7 :
							languageCode = japaneseCode;
							break;
						case 8 :
							languageCode = chineseCode;
							break;
						case 9 :
							languageCode = koreanCode;
							break;
						case 10 :
							languageCode = localeCodeRU;
							break;
						case 11 :
							languageCode = localeCodeTR;
							break;
						case 12 :
							languageCode = localeCodePL;
							break;
						case 13 :
							languageCode = czechCode;
							break;
						case 14 :
							languageCode = dutchCode;
							break;
						default :
							languageCode = null;
							break;
					}
					String path = new StringBuffer().append("/").append(
						languageCode).toString();
					// The old strings are dropped before loading. The cache is rebuilt only after
					// the new data has been read and the buffers released.
					clearStringCache();
					loadData(path);
					seekBlock(0);
					// Compressed data is expanded from block 0 into memory. Otherwise the strings
					// are read straight from the stream after it is positioned at block 0.
					if (compressed) {
						byte[] data = decompressBlock(0);
						loadStringData(new ByteArrayInputStream(data));
					} else {
						loadStringData(dataStream);
					}
					releaseBuffers();
					buildStringCache();
					break;
				case 31 :
					// Step 32 sets char maps on these three banks, so this step must run first.
					// Mask 3 caches palettes 0 and 1, mask 7 palettes 0 to 2, and mask 1 palette 0
					// only.
					sprites[51] = createSpriteSimple(1, 3, true, false);
					sprites[52] = createSpriteSimple(0, 7, true, false);
					sprites[54] = createSpriteSimple(2, 1, true, false);
					fontNormal = sprites[52];
					bannerSprite = sprites[51];
					fontSmall = sprites[54];
					break;
				case 32 :
					short res_a[] = (short[]) readObject(4);
					short res_b[] = (short[]) readObject(3);
					// Banks 51 and 52 share the map read as object 4, while bank 54 uses object 3.
					sprites[51].setCharMap(res_a);
					sprites[52].setCharMap(res_a);
					sprites[54].setCharMap(res_b);
					break;
				case 33 :
					loadData("/" + 5);
					byte imgs_0[] = decompressBlock(0);
					images[0] = Image.createImage(imgs_0, 0, imgs_0.length);
					byte imgs_1[] = decompressBlock(1);
					images[1] = Image.createImage(imgs_1, 0, imgs_1.length);
					break;
				case 34 :
					ImageUtil.initialize(GloftSUPU.instance, instance, screenWidth, screenHeight);
					break;
				case 36 :
					nextScene = 5;
					nextScene = 3;
					break;
				case 37 :
					setSpriteState(1, 1, 0, 24);
					break;
				case 38 :
					loadRecords();
					break;
				case 39 :
					loadStringTable("/" + 0);
					Sprite.setFrameDelay(24);
					Sprite.setTimeScale(100);
					setRecordState(0, 0);
					setRecordState(13, 0);
					setRecordState(14, 0);
					break;
				case 40 :
					setSpriteState(41, 3, 0, 24);
					break;
				case 41 :
					loadStringTable("/" + 0);
					// In mode 2 lastSeed picks the record, otherwise the chosen column count does;
					// with the +2 offset a count of 3 gives record 4. lastSlot keeps the value so
					// step 49 releases the same record.
					lastColumn = (mode == 2 ? lastSeed - 1 : columnCounts[selectedIndex2] - 1) + 2;
					lastSlot = lastColumn;
					setRecordState(lastColumn, 0);
					setRecordState(11, 0);
					setRecordState(12, 0);
					setRecordState(15, 0);
					setRecordState(16, 0);
					setRecordState(19, 0);
					setRecordState(21, 0);
					setRecordState(22, 0);
					setRecordState(17, 0);
					setRecordState(20, 0);
					setRecordState(23, 0);
					break;
				case 42 :
					initStage();
					break;
				case 43 :
					cursorX = 0;
					colOffset = 0;
					cursorDx = 0;
					cursorDy = 0;
					lastSeed = 1;
					animation2indexb = 1;
					effectMarkerA = new Sprite(sprites[41], 0, 0);
					effectMarkerA.setAnimation(2, -1);
					defaultPage = new Sprite(sprites[41], 0, 0);
					defaultPage.setAnimation(3, -1);
					setActiveSprites(lastSeed - 1, true);
					setActiveSprites(animation2indexb - 1, false);
					break;
				case 44 :
					// Only mode 0 sets hardMode and hasProgress and writes the records.
					if (mode == 0) {
						hardMode = true;
						hasProgress = true;
						saveRecords();
					}
					firstRun = false;
					break;
				case 45 :
					animMarkerA = null;
					animMarkerB = null;
					activeCursorSprite = null;
					panelSheet = null;
					break;
				case 46 :
					fontMedium = null;
					activeSprite = null;
					fontBold = null;
					activeCursorSprite = null;
					panelSheet = null;
					boardFrame = null;
					barSheet = null;
					bonusCounter = null;
					panelMarkerA = null;
					bonusAnimator = null;
					leftGauge = null;
					scoreMarkerC = null;
					rightGauge = null;
					board = null;
					nextTiles[0] = null;
					nextTiles[1] = null;
					activeSlot = null;
					fallingB = null;
					// The references are cleared first so the collector can reclaim the stage
					// banks, sprites and board.
					System.gc();
					break;
				case 47 :
					setSpriteState(43, 65535, 1, 0);
					setSpriteState(45, 65535, 1, 0);
					setSpriteState(46, 65535, 1, 0);
					setSpriteState(48, 65535, 1, 0);
					setSpriteState(49, 65535, 1, 0);
					setSpriteState(42, 65535, 1, 0);
					setSpriteState(44, 65535, 1, 0);
					setSpriteState(41, 65535, 1, 0);
					setSpriteState(14 + activeColumnOffset, 65535, 1, 0);
					setSpriteState(5 + activeColumnOffset, 65535, 1, 0);
					setSpriteState(47, 65535, 1, 0);
					break;
				case 48 :
					setSpriteState(1, 65535, 1, 0);
					break;
				case 49 :
					if (lastSlot > 0) {
						setRecordState(lastSlot, 1);
					}
					setRecordState(11, 1);
					setRecordState(12, 1);
					setRecordState(15, 1);
					setRecordState(16, 1);
					setRecordState(21, 1);
					setRecordState(22, 1);
					setRecordState(17, 1);
					setRecordState(20, 1);
					setRecordState(23, 1);
					setRecordState(19, 1);
					break;
				case 51 :
					loadStringTable("/" + 0);
					setRecordState(1, 0);
					break;
				case 52 :
					setRecordState(1, 1);
					break;
				case 89 :
					for (int i = 0; i <= 8; i++) {
						setSpriteState(i + 32, 65535, 1, 0);
						setSpriteState(i + 23, 65535, 1, 0);
					}
					setSpriteState(41, 65535, 1, 0);
					break;
				case 94 :
					System.gc();
					break;
				case 95 :
					loadData("/" + 7);
					break;
				case 96 :
					loadData("/" + 8);
					break;
				case 97 :
					loadData("/" + 9);
					break;
				case 98 :
					loadData("/" + 11);
					break;
				case 100 :
					setSpriteState(0, 1, 0, 24);
					setSpriteState(2, 1, 0, 24);
					setSpriteState(3, 1, 0, 24);
					setSpriteState(4, 1, 0, 24);
					break;
				case 101 :
					// The offset picks banks 5 + offset and 14 + offset. Steps 47, 109 and 114 use
					// the same offset, so it must not change between them.
					activeColumnOffset = (mode == 4 || mode == 2
							? lastSeed - 1 : columnCounts[selectedIndex2] - 1);
					int x5 = 5 + activeColumnOffset;
					setSpriteState(x5, 1, 0, 24);
					x5 = 14 + activeColumnOffset;
					setSpriteState(x5, 1, 0, 24);
					break;
				case 102 :
					// Banks 23 to 31 and 32 to 40 form groups of nine, indexed by lastSeed - 1 or
					// a column count - 1, and setActiveSprites reads the same groups.
					x5 = 23 + (lastSeed - 1);
					setSpriteState(x5, 1, 0, 24);
					x5 = 23 + (columnCounts[selectedIndex2] - 1);
					setSpriteState(x5, 1, 0, 24);
					x5 = 32 + (lastSeed - 1);
					setSpriteState(x5, 1, 0, 24);
					x5 = 32 + (columnCounts[selectedIndex2] - 1);
					setSpriteState(x5, 1, 0, 24);
					break;
				case 103 :
					setSpriteState(43, 1, 0, 24);
					setSpriteState(45, 1, 0, 24);
					setSpriteState(48, 1, 0, 24);
					setSpriteState(42, 1, 0, 24);
					setSpriteState(44, 1, 0, 24);
					break;
				case 104 :
					setSpriteState(46, 1, 0, 24);
					setSpriteState(47, 1, 0, 24);
					break;
				case 105 :
					setSpriteState(49, 31, 0, 24);
					break;
				case 106 :
					x5 = 32 + (lastSeed - 1);
					setSpriteState(x5, 1, 0, 24);
					break;
				case 107 :
					x5 = 5 + (lastSeed - 1);
					setSpriteState(x5, 1, 0, 24);
					x5 = 14 + (lastSeed - 1);
					setSpriteState(x5, 1, 0, 24);
					break;
				case 108 :
					// Each of banks 23 to 31 gets its own {1, 2} frame list before its request is
					// made with flags 152.
					for (int j = 0; j <= 8; j++) {
						x5 = j + 32;
						setSpriteState(x5, 1, 0, 24);
						int[] anim = { 1,
								2 };
						frameTable[j + 23] = anim;
						setSpriteState(j + 23, 1, 0, 152);
					}
					break;
				case 109 :
					checkedFlag = true;
					boardVisible = false;
					firstDelayTimer = 28;
					screenState = 1;
					activeSprite = sprites[14 + activeColumnOffset];
					fontMedium = sprites[5 + activeColumnOffset];
					setActiveSprites(lastSeed - 1, true);
					if (mode == 0 || mode == 1 || mode == 3
							|| mode == 2) {
						setActiveSprites(columnCounts[selectedIndex2] - 1,
								false);
					}
					resetLayer(true);
					panelMarkerA = new Sprite(sprites[46], 88, 110);
					continueButton = new Sprite(sprites[47], 88, 110);
					if (mode == 0 || mode == 1 || mode == 3) {
						resetLayer(false);
						panelMarkerA.setAnimation(2, 1);
					} else {
						panelMarkerA.x = 88;
						panelMarkerA.y = 110;
						panelMarkerA.setAnimation(0, 1);
					}
					animMarkerA.setAnimation(0, 1);
					animMarkerA.x = 87;
					animMarkerA.y = 173;
					// animMarkerB can be null, so it is positioned only when present.
					if (animMarkerB != null) {
						animMarkerB.setAnimation(11, 1);
						animMarkerB.x = 176;
						animMarkerB.y = 173;
					}
					phaseA = 0;
					phaseB = 0;
					break;
				case 110 :
					screenState = 1;
					initIntro();
					break;
				case 111 :
					// frameData[41] is filled before bank 41 is requested with flags 1048.
					int auxT[] = { lastSeed - 1,
							columnCounts[selectedIndex2] - 1 };
					frameData[41] = auxT;
					x5 = 41;
					setSpriteState(x5, 1, 0, 1048);
					break;
				case 114 :
					int x4 = 5 + activeColumnOffset;
					setSpriteState(x4, 65535, 1, 0);
					x4 = 14 + activeColumnOffset;
					setSpriteState(x4, 65535, 1, 0);
					break;
				case 140 :
					// The first call counts the pending requests. The command then repeats until
					// nothing is left, which holds scriptPos at this step.
					if (!animating2) {
						animating2 = true;
						frameCount = countActiveSprites();
						new StringBuffer().append("[0/").append(frameCount).append(
							"] - EXECUTE SPRITE REQUESTS");
					}
					animating2 = hasActiveSlot();
					break;
				case 141 :
					if (!animating2) {
						animating2 = true;
						frameCount = countLoadedRecords();
						new StringBuffer().append("[0/").append(frameCount).append(
							"] - EXECUTE SOUND REQUESTS");
					}
					animating2 = hasPendingRecords();
					break;
				case 142 :
					loadSprites();
					break;
				case 143 :
					initParticles();
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!dialogOpen) {
			// A command that is still working repeats on the next call.
			if (animating2) {
				frameIndex++;
				return;
			}
			scriptPos++;
			frameIndex = 0;
			if (scriptPos >= scriptLength) {
				dialogOpen = true;
			}
		}
	}

	private static ImageBank createSpriteSimple(int dir_number, int anim_id,
			boolean slay, boolean loop) {
		return createSprite(dir_number, anim_id, 0, 0, slay, loop, false);
	}

	private static ImageBank createSprite(int dir_number, int anim_id, int posX,
			int posY, boolean enfrenar, boolean loop, boolean end_anim) {
		// anim_id must not be negative, because its sign bit keeps anim_id >> i nonzero for every
		// i. For anim_id 7 the loop caches palettes 0, 1 and 2, and for 3 it caches palettes 0 and
		// 1.
		ImageBank fs = new ImageBank();
		fs.load(decompressBlock(dir_number), 0);
		if (end_anim)
			fs.setCacheFlag(true);
		// Each set bit of anim_id selects a palette to cache.
		for (int i = 0; anim_id >> i != 0; i++) {
			if (((anim_id >> i) & 1) != 0)
				if (enfrenar)
					fs.buildCache(i, 0, -1, -1);
		}
		if (enfrenar && loop)
			fs.finishCache(true);
		return fs;
	}

	private static ImageBank createSpriteWithFrames(int dir_number,
			int[] trameyes, boolean animation, int[] tramepack) {
		ImageBank fs = new ImageBank();
		fs.load(decompressBlock(dir_number), 0);
		// The shift loop runs once, with i = 0, so only palette 0 is cached. Only the array chosen
		// by animation is read, so the other may be null.
		for (int i = 0; 1 >> i != 0; i++) {
			if (((1 >> i) & 1) != 0)
				if (animation) {
					for (int j = 0; j < tramepack.length; j++)
						fs.buildAnimCache(i, tramepack[j], -1);
				} else {
					for (int j = 0; j < trameyes.length; j++)
						fs.buildFrameCache(i, trameyes[j], -1);
				}
		}
		fs.finishCache(true);
		return fs;
	}

	private static void setActiveSprite(int i, boolean p1) {
		if (p1) {
			activeCursorSprite = sprites[i + 23];
		} else {
			panelSheet = sprites[i + 23];
		}
	}

	/**
	 * i indexes into the banks starting at 23 and at 32. true sets the cursor pair, and false sets
	 * the panel pair.
	 */
	private static void setActiveSprites(int i, boolean p1) {
		if (p1) {
			activeCursorSprite = sprites[i + 23];
			cursorSprite = sprites[i + 32];
		} else {
			panelSheet = sprites[i + 23];
			cloudSheet = sprites[i + 32];
		}
	}

	private static void initStage() {
		score = 0;
		bonusCount = 0;
		fontBold = sprites[42];
		bonusAnimator = new Sprite(sprites[44], 0, 110);
		leftGauge = new Sprite(sprites[45], 0, 0);
		rightGauge = new Sprite(sprites[45], 0, 0);
		scoreMarkerC = new Sprite(sprites[45], 0, 0);
		scoreMarkerC.setAnimation(2, -1);
		leftGauge.setAnimation(1, -1);
		maxWidth = leftGauge.bank.getFrameWidth(0);
		panelHeight2 = leftGauge.bank.getFrameHeight(0);
		// All three gauges share the left edge selectorFrameD minus the frame width, so their
		// right edge sits at selectorFrameD.
		leftGauge.x = LayoutConstants.selectorFrameD - maxWidth;
		leftGauge.y = LayoutConstants.selectorFrameE;
		rightGauge.x = LayoutConstants.selectorFrameD - maxWidth;
		rightGauge.y = LayoutConstants.selectorFrameE;
		scoreMarkerC.x = LayoutConstants.selectorFrameD - maxWidth;
		scoreMarkerC.y = LayoutConstants.selectorFrameE;
		animPhase3 = animProgress = 0;
		columnMarkerA = new Sprite(sprites[48], LayoutConstants.selectorFrameA, LayoutConstants.selectorFrameB);
		columnMarkerA.setAnimation(0 + (columnCounts[selectedIndex2] - 1), -1);
		columnMarkerB = new Sprite(sprites[48], LayoutConstants.selectorFrameC, 41);
		columnMarkerB.setAnimation(0 + (lastSeed - 1), -1);
		roundBonus = 0;
		phase = 0;
		pendingScore = 0;
		residentLayer = 1;
		resetEnemies();
		// board has 6 rows by 28 columns and is indexed board[row][column].
		board = new Player[6][28];
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 28; column++) {
				board[row][column] = null;
			}
		}
		activeSprite = sprites[14 + activeColumnOffset];
		fontMedium = sprites[5 + activeColumnOffset];
		firstDelayTimer = 28;
		speedLevel = 0;
		for (int i = 0; i < 4; i++) {
			bestBonuses[i] = 0;
		}
		nextTiles[0] = new Player();
		nextTiles[1] = new Player();
		chainCount = bestChain = pendingBonus = blankRounds = 0;
		running = false;
		attack = 0;
		garbageRows = 0;
		comboCount = 0;
		animPhase2 = 0;
		timeLeft = 1200;
		bonusTimer = 0;
		if (mode == 2) {
			// In mode 2 an empty kind (0) becomes 1 to 5. The remainder lies in -4..4, so its
			// absolute value lies in 0..4.
			if (nextTiles[0].kind == 0) {
				nextTiles[0].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
			if (nextTiles[1].kind == 0) {
				nextTiles[1].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
		}
		// The preview pair becomes the active pair, and fresh preview tiles take its place.
		activeSlot = nextTiles[0];
		fallingB = nextTiles[1];
		activeSlot.row = 15;
		fallingB.setup(true);
		activeSlot.setup(true);
		nextTiles[0] = new Player();
		nextTiles[1] = new Player();
		nextTiles[0].setPosition(106, 7);
		nextTiles[1].setPosition(106, 20);
		// Two kind 7 tiles are never left together in the preview. The second is cleared to 0, and
		// in mode 2 it is refilled below.
		if (nextTiles[0].kind == 7
				&& nextTiles[1].kind == 7) {
			nextTiles[1].kind = 0;
			nextTiles[1].setup(false);
		}
		if (mode == 2) {
			if (nextTiles[0].kind == 0) {
				nextTiles[0].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
			if (nextTiles[1].kind == 0) {
				nextTiles[1].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
		}
		screenState = 14;
	}

	private static void resetEnemies() {
		boardFrame = sprites[41];
		for (int i = 0; i < flagCounts.length; i++) {
			flagCounts[i] = 0;
		}
	}

	private void computeScore() {
		// score is replaced, not added to. For example, bestChain 3, a highest bestBonuses of 4
		// and bonusPoints 200 give 1500 + 400 + 200 = 2100.
		score = 0;
		extraCount = 0;
		for (int i = 0; i < 4; i++) {
			if (bestBonuses[i] > extraCount)
				extraCount = bestBonuses[i];
		}
		lineBonus = bestChain * 500;
		hitCount = extraCount * 100;
		missCount = lineBonus + hitCount + bonusPoints;
		score += missCount;
	}

	private void computeScoreWithStage() {
		score = 0;
		// roundBonus is added to bonusCount on every call, so a second call adds it again. On top
		// of the computeScore sum, a selectedIndex2 of 1 adds 3000.
		bonusCount += roundBonus;
		pendingScore = (selectedIndex2 + 2) * 1000;
		extraCount = 0;
		for (int i = 0; i < 4; i++) {
			if (bestBonuses[i] > extraCount)
				extraCount = bestBonuses[i];
		}
		lineBonus = bestChain * 500;
		hitCount = extraCount * 100;
		missCount = pendingScore + lineBonus + hitCount + bonusPoints;
		score += missCount;
	}

	// Loads queued sprites until one is not ready; true while requests remain.
	private static boolean hasActiveSlot() {
		int temp = findNextActiveSprite(0);
		boolean havelink = temp == -1;
		// The scan stops at the first sprite that loadSpriteIfNeeded reports as not loaded. By
		// then temp has already moved on to the next queued index, so the result is true only if
		// another request follows the one that stopped the scan.
		while (!havelink) {
			havelink = havelink || !loadSpriteIfNeeded(temp);
			temp = findNextActiveSprite(temp + 1);
			havelink = havelink || temp == -1;
		}
		return temp >= 0;
	}

}
