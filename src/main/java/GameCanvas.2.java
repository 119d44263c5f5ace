import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {
	private static byte screenState;

	private static int counter;

	private static int mode;

	private static boolean paused;

	private static int menuIndex;

	private static int[] bestBonuses;

	private static int[] boardBuffer;

	private static Player[][] board;
	private static Player activeSlot;
	private static Player fallingB;
	private static int lastSeed;
	private static int currentLevel;

	private static int selectedIndex2;

	private static int[] columnCounts;

	private static boolean running;

	private static ImageBank fontNormal;
	private static ImageBank bannerSprite;
	private static ImageBank fontMedium;
	private static ImageBank borderSprite;
	private static ImageBank panelSheet;
	private static ImageBank boardFrame;
	private static ImageBank barSheet;
	private static ImageBank fontLarge;
	private static ImageBank activeSprite;
	private static ImageBank backgroundSprite;
	private static ImageBank cloudSheet;
	private static ImageBank avatarSheet;

	private static byte phase;

	private static int[][] bestScores;

	private int cursorCol;

	private int cursorRow;

	private static Random random;

	private static int scrollPos;

	private static int threshold;

	private static ImageBank bannerSprite2;

	private static int[] menuTargets;

	private static Sprite animMarkerA;

	private static Sprite effectMarkerA;

	private static Sprite panelMarkerA;

	private static Sprite continueButton;
	private static Sprite dialogSprite;
	private static Sprite pointerSprite;

	private static boolean firstVisit;

	private static boolean replayPending;

	private static int savedLevel;

	private static int lastFocus;

	private static int initialFocus;

	private static int elapsed;

	private static int[] introScript;
	private static int[] mapScript;
	private static int[] chapterScript;
	private static int[] stageScript;
	private static int[] bonusScript;
	private static int[] introSequence;
	private static int[] battleScript;
	private static int[] endingScript;

	private static int[] activeScript;

	private static int nextScene;
	private static int lastLevel;

	private static int scriptPos;
	private static int scriptLength;

	private static boolean pendingScene;

	private static boolean dialogOpen;
	private static boolean animating2;
	private static int frameIndex;

	private static int frameCount;
	private static int[] spriteFlags;

	private static short[] glyphWidths;
	private static int[][] frameTable;

	private static int[][] frameData;

	private static byte[] byteBuffer;

	private static int[] menuOptionsA;
	private static int[] menuOptionsB;
	private static int[] highScores;
	private static int[] menuOptionsD;
	private static int[] menuOptionsE;

	private static int[] cache1;
	private static int[] cache2;

	private static int[] listItems;

	private static int[] itemFlags;

	private static int selectedIndex;
	private static int animPhase;

	private static boolean active;

	private static boolean confirmed;

	private static int lastKey;

	private static int choice;

	private static boolean showHint;
	private static boolean checkedFlag;
	private static boolean boardLocked;
	private static boolean gameOver;

	static boolean debugFlag;

	private static int barFill;

	static boolean exitRequested;

	private static int[] codeA;
	private static int[] codeB;
	private static int[] codeC;
	private static int codeAIndex;
	private static int codeBIndex;
	private static int codeCIndex;
	private static int barWidth2;

	private String copyrightText;

	private static boolean inputDirty;

	private static boolean hintShown;

	private static boolean firstRun;

	private static int savedSelection;

	private Sprite[] optionButtons;

	private static boolean inGameList;

	private static boolean extraLevels;

	private static boolean hardMode;

	private static boolean hasProgress;

	private Sprite[] extraAnims;

	private static int levelIndex;

	private static int levelCheckpoint;

	private static int baseScroll;

	private static Image[] images;

	public static ImageBank[] sprites;

	private static String basePath;

	private static int introStep;

	private static int introSub;
	private static short[] wrappedLines;

	private static boolean needsPaint;
	private static boolean animating;

	public static Graphics screenGraphics = null;

	static int exitCode;

	private static boolean dirtyFlag;
	/**
	 * Many draw calls use 176, 220 and 88 as literals, so changing these defaults does not move
	 * those calls.
	 */
	static int screenWidth = 176;
	static int screenHeight = 220;
	private static MIDlet midlet;

	/**
	 * This is -1 while no loading scene runs; state 4 sets it to 1.
	 */
	private static int activeSceneId = -1;

	static int frameDelta;

	private static String charsetName = "UTF-8";

	/**
	 * Runs the state machine for initialFocus. Message 0 sets a state up, 1 advances it, 2 draws
	 * it and 3 releases what it loaded; 4 and 5 restart or stop sounds in most states. Any
	 * exception is printed and swallowed, so one failing message does not stop the caller.
	 */
	private void dispatchMessage(int messageId) {
		try {
			switch (initialFocus) {
			case 1:
				{
					if (messageId == 0) {
						charsetName = "UTF-8";
						images = new Image[2];
						// The 57 slots are shared by sprites, spriteFlags, glyphWidths, frameTable
						// and frameData, all indexed alike.
						sprites = new ImageBank[57];
						spriteFlags = new int[57];
						glyphWidths = new short[57];
						frameTable = new int[57][];
						frameData = new int[57][];
						byteBuffer = new byte[24];
						showHint = false;
						baseScroll = 0;
						menuIndex = 0;
						// bestScores is allocated once and zeroed each time this state starts. Its
						// 3 rows of 9 match levelIndex and the nine grid levels.
						if (bestScores == null) {
							bestScores = new int[3][9];
						}

						for (int row = 0; row < 3; row++) {
							for (int col = 0; col < 9; col++) {
								bestScores[row][col] = 0;
							}
						}
					}

					if (messageId == 1) {
						setPhase(2);
					}
					return;
				}
			case 2:
				{
					if (messageId == 0) {
						openResourcePack("/4");
						sprites[50] = loadImageBank(0, 1, true, true);
						sprites[56] = loadImageBank(2, 1, true, true);
						sprites[55] = loadImageBank(1, 1, true, true);
						sprites[51] = loadImageBank(4, 1, true, false);
						short[] glyphs = (short[]) loadResourceData(3);
						sprites[51].setGlyphTable(glyphs);
						InputStream stream = openResource("/Copyright.txt");
						byte[] data = new byte[stream.available()];
						stream.read(data);
						this.copyrightText = new String(data);
						closeResourcePack();
						needsPaint = true;
						barWidth2 = sprites[56].getFrameWidth(0);
						sprites[56].getFrameHeight(0);
						// barWidth2 is the width of the bar image. Centering uses (screenWidth -
						// barWidth2) >> 1, which is 38 for a 100-pixel bar on a 176-pixel screen.
						dialogSprite = new Sprite(sprites[56], (screenWidth - barWidth2) >> 1, LayoutConstants.loadingBarY);
						pointerSprite = new Sprite(sprites[56], 0, 0);
					}

					// The splash stays until elapsed exceeds 4000, then the loading screen runs
					// introScript.
					if (messageId == 1 && elapsed > 4000) {
						activeScript = introScript;
						setPhase(4);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						screenGraphics.setColor(0);
						fillSolidRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						sprites[50].draw(screenGraphics, 0, (screenWidth - sprites[50].getFrameWidth(0)) >> 1,
								(screenHeight - sprites[50].getFrameHeight(0)) >> 1, 0, 0, 0);
						short[] lines = sprites[51].layoutText(this.copyrightText, screenWidth - 20, false);
						sprites[51].drawText(screenGraphics, this.copyrightText, lines, screenWidth >> 1, screenHeight - 45, 0, 4, 1, -1);
						needsPaint = false;
					}

					// Only the logo and its font are released here; sprites[55] and sprites[56]
					// are drawn again by the loading screen in state 4.
					if (messageId == 3) {
						sprites[50] = null;
						sprites[51] = null;
						this.copyrightText = null;
					}
					return;
				}
			case 3:
				handleState3(messageId);
				return;
			case 4:
				{
					if (messageId == 0) {
						queueIcons(-1, -1, false);
						dialogOpen = false;
						pendingScene = true;
						scriptPos = 0;
						// The bar shows (scriptPos + 1) / scriptLength of its width, so the first
						// step already shows a share.
						scriptLength = activeScript.length;
						animating2 = false;
						activeSceneId = 1;
						openResourcePack("/9");
						// nextInt can be negative, so the remainder lies between -(n-1) and n-1
						// and is folded positive below. With n 8 the avatar resource is 9 to 16;
						// with extraLevels it is 9 to 17.
						int pick = random.nextInt() % (extraLevels ? 9 : 8);
						avatarSheet = loadImageBank((pick < 0 ? -pick : pick) + 9, 1, false, false);
						closeResourcePack();
						pointerSprite.setSequence(1, -1);
						dialogSprite.setSequence(0, 1);
						stopAllSounds();
					}

					if (messageId == 3) {
						activeSceneId = -1;
						avatarSheet = null;
						activeScript = null;
					}

					if (messageId == 1) {
						updateFrame();
						dialogSprite.advance(frameDelta);
						pointerSprite.advance(frameDelta);
						// All four conditions must hold. Clearing pendingScene and nextScene
						// afterwards makes the switch fire only once.
						if (pendingScene && dialogOpen && pointerSprite.sequence == 2 && isSequenceDone(pointerSprite)) {
							setPhase(nextScene);
							pendingScene = false;
							nextScene = -1;
						}
					}

					if (messageId == 2) {
						_setClipRect(screenGraphics, 0, 0, 176, 220);
						screenGraphics.setColor(0);
						fillSolidRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						fontLarge = sprites[55];
						fontLarge.setFrame(0);
						fontLarge.draw(screenGraphics, 1, 0, 0, 0, 0, 0);
						avatarSheet.draw(screenGraphics, 0, 88, 147, 0, 0, 0);
						// Width of the filled part of the loading bar
						int progress;
						// Worked example with barWidth2 100, scriptLength 4, scriptPos 0 and
						// frameCount 5: start is 25, nextStep is 2 so end is 50, stepWidth is 5,
						// and each frame adds 5 until the clamp at 50. scriptLength must not be
						// zero here, so activeScript must be non-empty before this state starts.
						if (animating2 && frameCount > 0) {
							int nextStep = scriptPos + 2 < scriptLength ? scriptPos + 2 : scriptLength;
							int start = barWidth2 * (scriptPos + 1) / scriptLength;
							int end = barWidth2 * nextStep / scriptLength;
							int stepWidth = (end - start) / frameCount;
							if ((progress = barWidth2 * (scriptPos + 1) / scriptLength + stepWidth * (frameIndex + 1)) > end) {
								progress = end;
							}
						} else {
							progress = barWidth2 * (scriptPos + 1) / scriptLength;
						}

						if (progress > barWidth2) {
							progress = barWidth2;
						}

						// Reaching the full width switches the pointer to sequence 2, and the
						// update step waits for that sequence to finish before leaving for
						// nextScene.
						if (progress == barWidth2) {
							pointerSprite.setSequence(2, 1);
						}

						// Clipping to the progress width draws only the filled share of the bar
						// image. The full clip is restored before the sprites are drawn.
						_setClipRect(screenGraphics, (screenWidth - barWidth2) >> 1, 0, progress, screenHeight);
						sprites[56].draw(screenGraphics, 0, (screenWidth - barWidth2) >> 1, LayoutConstants.loadingBarY, 0, 0, 0);
						_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						dialogSprite.draw();
						if (isSequenceDone(dialogSprite)) {
							// The pointer follows the filled edge of the bar, offset 11 pixels to
							// its left.
							pointerSprite.x = ((screenWidth - barWidth2) >> 1) - 11 + progress;
							pointerSprite.y = LayoutConstants.loadingBarY;
							pointerSprite.draw();
							return;
						}
					}
					return;
				}
			case 5:
				{
					if (messageId == 0) {
						queueIcons(-1, -1, false);
						introStep = 1;
						introSub = 0;
						startEffect(0, false);
					}

					int key;
					if (messageId == 1 && ((key = findPressedKey()) == 5 || key == 11)) {
						setPhase(6);
					}

					if (messageId == 2) {
						drawImage(screenGraphics, images[0], 0, 0, 20);
						drawBankString(52, 0, decodeString(124), screenWidth >> 1, LayoutConstants.titleTextY, 33);
						// Blinking prompt
						if ((System.currentTimeMillis() & 0x200L) != 0L) {
							_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
							drawBankString(52, 0, decodeString(19), screenWidth >> 1, screenHeight - 85, 3);
						}
					}

					if (messageId == 4) {
						startEffect(0, false);
					}

					if (messageId == 5) {
						stopAllSounds();
					}

					if (messageId == 3) {
						images[0] = null;
					}
					return;
				}
			case 6:
				{
					if (messageId == 0) {
						setListItems(0, menuOptionsA, 5);
						queueIcons(-1, 3, false);
						introStep = 1;
						introSub = 0;
						needsPaint = true;
						switch (ImageUtil.pollInput()) {
						case -1:
							removeListItem(39, true);
							break;
						case 0:
							// The low 28 bits of these values are 39, 41 and 40, which the select
							// handler below groups together. A result of -1 drops the item.
							replaceListItem(39, 1610612775);
							break;
						case 1:
							replaceListItem(39, 1610612777);
							break;
						case 2:
							replaceListItem(39, 1610612776);
							break;
						default:
							break;
						}

						if (!ImageUtil.isReady()) {
							removeListItem(42, true);
						} else {
							// The low 28 bits here give 42, the id on which the select handler
							// starts ImageUtil.
							replaceListItem(42, 536870954);
						}
					}

					if (messageId == 3) {
						// The main menu row is stored in cache2[0]. State 9 keeps its row in
						// cache2[1], which the select handlers clear before opening it.
						cache2[0] = selectedIndex;
					}

					if (messageId == 1) {
						if (!Sprite.isDone(0)) {
							startEffect(0, true);
						}

						if (confirmed) {
							confirmed = false;
							introSub = 0;
							introStep = 1;
							// lastKey holds the message code of the dialog just answered and
							// choice holds the answer. break leaves the switch, so
							// updateTransition is skipped for this frame.
							if (lastKey == 21 && choice == 1) {
								exitCode = -1;
								break;
							}
						} else {
							// Secret key sequences
							secretCodes: {
								int pressed;
								if ((pressed = findPressedKey()) == codeA[codeAIndex]) {
									if (++codeAIndex == codeA.length) {
										codeAIndex = 0;
										animPhase = 2;
										setMessage(decodeString(50));
										break secretCodes;
									}
								} else if (pressed != -1) {
									codeAIndex = 0;
								}

								if (pressed == codeB[codeBIndex]) {
									if (++codeBIndex == codeB.length) {
										codeBIndex = 0;
										animPhase = 2;
										setMessage(decodeString(51));
										break secretCodes;
									}
								} else if (pressed != -1) {
									codeBIndex = 0;
								}

								if (pressed == codeC[codeCIndex]) {
									if (++codeCIndex == codeC.length) {
										codeCIndex = 0;
										extraLevels = true;
										animPhase = 2;
										setMessage(decodeString(51));
									}
								} else if (pressed != -1) {
									codeCIndex = 0;
								}
							}

							moveSelection();
							if (inputDirty) {
								ImageUtil.reset(0);
							}

							int key;
							if ((key = findPressedKey()) == 18 || key == 5 || key == 11) {
								playEffect(14);
								// The low 28 bits of an item's flags hold its text id
								if ((itemFlags[selectedIndex] & 0xfffffff) == 68) {
									// With hardMode set and selectedIndex2 below 10, the play item
									// first goes through the dialog in state 8; otherwise it opens
									// state 7. Both paths reset levelIndex and cache2[1].
									if (hardMode && selectedIndex2 < 10) {
										animPhase = 4;
										nextScene = 8;
										cache2[1] = 0;
										mode = 0;
										levelIndex = 0;
									} else {
										animPhase = 4;
										nextScene = 7;
										cache2[1] = 0;
										mode = 0;
										levelIndex = 0;
									}
								} else if ((itemFlags[selectedIndex] & 0xfffffff) == 69) {
									mode = 1;
									counter = 0;
									animPhase = 1;
									nextScene = 23;
									activeScript = mapScript;
									setPhase(4);
								}

								if ((itemFlags[selectedIndex] & 0xfffffff) == 72) {
									animPhase = 1;
									nextScene = 23;
									activeScript = mapScript;
									mode = 2;
									selectedIndex2 = 0;
									setPhase(4);
								} else if ((itemFlags[selectedIndex] & 0xfffffff) != 39 && (itemFlags[selectedIndex] & 0xfffffff) != 40
										&& (itemFlags[selectedIndex] & 0xfffffff) != 41) {
									if ((itemFlags[selectedIndex] & 0xfffffff) == 42) {
										ImageUtil.start();
										inputDirty = true;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 73) {
										animPhase = 4;
										nextScene = 9;
										cache2[1] = 0;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 74) {
										animPhase = 1;
										nextScene = 21;
										activeScript = battleScript;
										setPhase(4);
										cache2[1] = 0;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 75) {
										queueIcons(-1, -1, false);
										animPhase = 4;
										nextScene = 16;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 76) {
										queueIcons(-1, -1, false);
										animPhase = 4;
										nextScene = 17;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 77) {
										animPhase = 2;
										setMessageCode(21, 0, true);
									}
								} else {
									animPhase = 4;
									nextScene = 22;
								}
							}
						}

						updateTransition(true);
					}

					if (messageId == 2) {
						// When animating is set, it forces one full repaint.
						if (animating) {
							needsPaint = true;
							animating = false;
						}

						// While ImageUtil runs after the item 42 select, it is drawn on every
						// paint and reset on every update.
						if (inputDirty) {
							ImageUtil.render(screenGraphics);
						}

						if (needsPaint || dirtyFlag) {
							drawBackground(screenGraphics);
							if (!active) {
								sprites[1].draw(screenGraphics, 0, screenWidth >> 1, 41, 0, 0, 0);
								drawTransitionBar(-805305048, -16711936, LayoutConstants.panelTop, LayoutConstants.panelHeight);
								drawList(LayoutConstants.panelHeight + (LayoutConstants.panelTop >> 1));
								_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
							}

							needsPaint = false;
						}
					}

					if (messageId == 4) {
						needsPaint = true;
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 7:
				{
					if (messageId == 0) {
						setListItems(-1, menuOptionsB, 5);
						queueIcons(1, 3, false);
						introStep = 1;
						introSub = 0;
						animPhase = 0;
						needsPaint = true;
					}

					if (messageId == 1) {
						moveSelection();
						int key;
						if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
							if (key == 19) {
								animPhase = 4;
								nextScene = 6;
							}
						} else if ((itemFlags[selectedIndex] & 0xfffffff) == 30) {
							threshold = 2000;
							animPhase = 1;
							nextScene = 23;
							activeScript = mapScript;
							setPhase(4);
						} else if ((itemFlags[selectedIndex] & 0xfffffff) == 31) {
							threshold = 1500;
							animPhase = 1;
							nextScene = 23;
							activeScript = mapScript;
							setPhase(4);
						} else if ((itemFlags[selectedIndex] & 0xfffffff) == 32) {
							threshold = 830;
							animPhase = 1;
							nextScene = 23;
							activeScript = mapScript;
							setPhase(4);
						}

						updateTransition(true);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						fontNormal.drawString(screenGraphics, decodeString(158), 88, 10, 3);
						if (!active) {
							drawTransitionBar(-805305048, -16711936, 120, LayoutConstants.dialogX);
							drawList(LayoutConstants.dialogX + 60);
							_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						needsPaint = false;
					}

					if (messageId == 4) {
						needsPaint = true;
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 8:
				{
					if (messageId == 0) {
						setMessageCode(20, 1, true);
						active = true;
						introStep = 1;
						introSub = 0;
					}

					if (messageId == 1) {
						if (confirmed) {
							confirmed = false;
							// Dialog 20 answered yes continues the chapter; with selectedIndex2 at
							// 10 or more, it instead clears hardMode and goes to state 7. Answered
							// no, it also clears hardMode.
							if (lastKey == 20 && choice == 1) {
								animPhase = 1;
								activeScript = chapterScript;
								runScriptStep();
								lastSeed = currentLevel;
								if (selectedIndex2 < 10) {
									nextScene = 15;
									setPhase(4);
								} else {
									hardMode = false;
									saveRecords();
									setPhase(7);
								}
							} else if (lastKey == 20 && choice == 0) {
								hardMode = false;
								saveRecords();
								setPhase(7);
							}
						}

						// A choice of 2 goes back to the main menu.
						if (choice == 2) {
							setPhase(6);
						}
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						needsPaint = false;
					}

					if (messageId == 4) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 9:
				{
					if (messageId == 0) {
						setListItems(1, menuOptionsE, 5);
						queueIcons(1, 3, false);
						introStep = 1;
						introSub = 0;
						needsPaint = true;
					}

					if (messageId == 3) {
						cache2[1] = selectedIndex;
					}

					if (messageId == 1) {
						if (confirmed) {
							confirmed = false;
							introSub = 0;
							introStep = 1;
							if (lastKey == 48 && choice == 1) {
								hardMode = false;
								extraLevels = false;
								resetProgress();
								saveRecords();
								hasProgress = false;
								selectedIndex = 0;
								setMessage(decodeString(49));
								active = true;
								hintShown = true;
							}
						} else {
							moveSelection();
							int key;
							if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
								if (key == 19) {
									animPhase = 4;
									nextScene = 6;
								}
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 45) {
								// lastSeed 0 would index -1, so it is mapped to column 0.
								// bestScores is 3 by 9, and levelIndex picks the row.
								bestScores[levelIndex][lastSeed - 1 == -1 ? 0 : lastSeed - 1] = 0;
								animPhase = 2;
								setMessageCode(48, 0, true);
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 10) {
								stopAllSounds();
								// The assignment toggles showHint, and the effect plays only when
								// showHint becomes true.
								if (showHint = !showHint) {
									playEffect(14);
								}

								saveRecords();
								needsPaint = true;
							}
						}

						updateTransition(true);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						fontNormal.drawString(screenGraphics, decodeString(73), 88, 10, 3);
						if (!active) {
							drawTransitionBar(-805305048, -16711936, 100, LayoutConstants.menuX);
							drawList(LayoutConstants.menuX + 50);
							_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						needsPaint = false;
					}

					if (messageId == 4) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 11:
				{
					if (messageId == 0) {
						setListItems(-1, menuOptionsD, 5);
						// The starting row is 0 when showHint is on and 1 otherwise.
						selectedIndex = showHint ? 0 : 1;
						queueIcons(1, 3, false);
						introStep = 1;
						introSub = 0;
						needsPaint = true;
					}

					if (messageId == 1) {
						moveSelection();
						int key;
						if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
							if (key == 19) {
								animPhase = 4;
								nextScene = 9;
							}
						} else {
							animPhase = 4;
							nextScene = 9;
						}

						updateTransition(true);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						drawTransitionBar(-805305048, -16711936, 100, LayoutConstants.menuX);
						drawList(LayoutConstants.menuX + 50);
						_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						needsPaint = false;
					}
					return;
				}
			case 12:
				{
					if (messageId == 0) {
						setListItems(2, highScores, 6);
						queueIcons(1, 3, false);
						introStep = 1;
						introSub = 0;
						animPhase = 0;
						needsPaint = true;
						firstRun = true;
						// Entering from state 15 starts at the top row. Returning from state 16
						// restores the row saved when state 16 was opened.
						if (lastFocus == 15) {
							selectedIndex = 0;
						} else if (lastFocus == 16) {
							selectedIndex = savedSelection;
						}

						stopAllSounds();
					}

					if (messageId == 1) {
						if (confirmed) {
							confirmed = false;
							introSub = 0;
							introStep = 1;
							if (lastKey == 57 && choice == 1) {
								activeScript = introSequence;
								nextScene = 6;
								setPhase(4);
								break;
							}

							if (lastKey == 60 && choice == 1) {
								animPhase = 1;
								activeScript = stageScript;
								nextScene = 15;
								setPhase(4);
								if (mode == 2) {
									activeScript = bonusScript;
								}
							}

							if (lastKey == 21 && choice == 1) {
								exitCode = -1;
								break;
							}
						} else {
							moveSelection();
							int key;
							if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
								if (key == 19) {
									animPhase = 4;
									nextScene = 15;
								}
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 55) {
								animPhase = 4;
								nextScene = 15;
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 10) {
								if (showHint = !showHint) {
									playEffect(14);
								} else {
									stopAllSounds();
								}

								saveRecords();
								needsPaint = true;
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 78) {
								animPhase = 2;
								setMessageCode(60, 0, true);
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 75) {
								queueIcons(-1, -1, false);
								animPhase = 4;
								nextScene = 16;
								// This row is saved so state 12 can restore it on return.
								savedSelection = selectedIndex;
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 36) {
								animPhase = 2;
								setMessageCode(57, 0, true);
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 77) {
								animPhase = 2;
								setMessageCode(21, 0, true);
							}

							updateTransition(true);
						}
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawScreen2();
						if (!active) {
							drawTransitionBar(-805305048, -16711936, 120, LayoutConstants.dialogX);
							drawList(LayoutConstants.dialogX + 60);
							_setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						needsPaint = false;
					}

					if (messageId == 4) {
						needsPaint = true;
					}
					return;
				}
			case 15:
				{
					if (messageId == 0) {
						gameOver = true;
						exitRequested = false;
						// barFill is cleared for modes 0, 1 and 3 only; mode 2 keeps it.
						if (mode == 0 || mode == 1 || mode == 3) {
							barFill = 0;
						}
					}

					if (messageId == 1) {
						tick();
					}

					if (messageId == 2) {
						drawScreen2();
					}

					// Message 4 moves to state 12 unless screenState is 1, 5 or 6.
					if (messageId == 4 && screenState != 1 && screenState != 5 && screenState != 6) {
						setPhase(12);
					}
					return;
				}
			case 16:
				{
					if (messageId == 0) {
						this.optionButtons[0] = new Sprite(sprites[3], 0, 0);
						this.optionButtons[0].setSequence(4, -1);
						this.optionButtons[0].x = 56;
						this.optionButtons[0].y = 210;
						this.optionButtons[1] = new Sprite(sprites[3], 0, 0);
						this.optionButtons[1].setSequence(5, -1);
						this.optionButtons[1].x = 120;
						this.optionButtons[1].y = 210;
						queueIcons(1, -1, false);
						scrollPos = 126;
						basePath = decodeString(126);
						wrappedLines = sprites[51].layoutText(basePath, screenWidth - 20, false);
					}

					if (messageId == 1) {
						boolean updateView = false;
						int key;
						if ((key = findPressedKey()) == 19) {
							// lastFocus is compared with state ids. Back returns to the main menu
							// when this screen was opened from there, otherwise to state 12.
							if (lastFocus == 6) {
								setPhase(6);
							} else {
								setPhase(12);
							}
						}

						if (key == 3 || key == 10) {
							updateView = true;
							// scrollPos walks string ids 126 to 146, which is 21 pages; the page
							// number is scrollPos minus 125.
							if (scrollPos > 126) {
								scrollPos--;
							}

							if (scrollPos < 126) {
								scrollPos = 146;
							}
						}

						if (key == 4 || key == 12) {
							updateView = true;
							if (scrollPos < 146) {
								scrollPos++;
							}
						}

						if (updateView) {
							basePath = decodeString(scrollPos);
							wrappedLines = sprites[51].layoutText(basePath, 156, false);
						}

						this.optionButtons[0].advance(frameDelta);
						this.optionButtons[1].advance(frameDelta);
					}

					if (messageId == 2) {
						drawBackground(screenGraphics);
						setFillColor(-805305048);
						fillRectangle(screenGraphics, LayoutConstants.labelY, LayoutConstants.labelSpacing, LayoutConstants.contentLeft, LayoutConstants.contentPadding);
						screenGraphics.setColor(-16711936);
						drawRectangle(screenGraphics, LayoutConstants.labelY, LayoutConstants.labelSpacing, LayoutConstants.contentLeft, LayoutConstants.contentPadding);
						fontNormal.drawString(screenGraphics, decodeString(75), 88, 10, 3);
						int page = scrollPos - 126 + 1;
						fontNormal.drawString(screenGraphics, new StringBuffer().append(page).append("/").append(21).toString(), 88, 212, 3);
						// optionButtons[1] sits at x 120 and optionButtons[0] at x 56, so the
						// first page shows only the right marker and the last page only the left
						// one.
						if (scrollPos == 126) {
							this.optionButtons[1].draw();
						} else if (scrollPos == 146) {
							this.optionButtons[0].draw();
						} else {
							this.optionButtons[0].draw();
							this.optionButtons[1].draw();
						}

						sprites[51].setFrame(1);
						if (page == 4) {
							sprites[51].drawText(screenGraphics, basePath, wrappedLines, screenWidth >> 1, screenHeight >> 1, 0, 25, 3, -1);
						} else if (page == 6) {
							sprites[51].drawText(screenGraphics, basePath, wrappedLines, screenWidth >> 1, screenHeight >> 1, 0, 25, 3, -1);
						} else {
							sprites[51].drawText(screenGraphics, basePath, wrappedLines, screenWidth >> 1, screenHeight >> 1, 0, 25, 3, -1);
						}
					}

					// When coming from state 12, the effect is not restarted.
					if (messageId == 4 && lastFocus != 12) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 17:
				{
					if (messageId == 0) {
						if (!inGameList) {
							queueIcons(1, -1, false);
						} else {
							queueIcons(-1, 2, false);
						}

						if (inGameList) {
							startEffect(0, true);
						}

						String template = decodeString(123);
						basePath = template;
						// The MIDlet-Version application property fills the template's
						// placeholder.
						String version = midlet.getAppProperty("MIDlet-Version");
						basePath = formatString(template, new String[]{version});
						wrappedLines = sprites[51].layoutText(basePath, screenWidth - 20, false);
						// scriptPos is reused here as the text's y position, starting inside the
						// clip from 40 to 230.
						scriptPos = 190;
					}

					if (messageId == 1) {
						int key = findPressedKey();
						// The credits move up 2 pixels per update, or 4 while key 2 or 14 is held.
						int direction = 2;
						if (isKeyDown(2) || isKeyDown(14)) {
							direction = 4;
						}

						if (!inGameList) {
							if (key == 19) {
								setPhase(6);
								needsPaint = true;
							}
						} else if (key == 18 || key == 5 || key == 11) {
							// After the ending, when state 25 has set inGameList, confirm goes to
							// state 27 if ImageUtil.isActive. Otherwise it goes to the level grid
							// on the first visit, or to the main menu after that.
							if (ImageUtil.isActive()) {
								setPhase(27);
							} else {
								inGameList = false;
								if (firstVisit) {
									animPhase = 0;
									nextScene = 21;
									activeScript = battleScript;
									menuIndex = 0;
									saveRecords();
									firstVisit = false;
									setPhase(4);
								} else {
									menuIndex = 0;
									saveRecords();
									animPhase = 0;
									nextScene = 6;
									activeScript = introSequence;
									setPhase(4);
								}
							}
						}

						if (direction > 0) {
							// wrappedLines[0] is multiplied by the line height plus spacing,
							// giving the text's height. Once the top of the text passes 40 minus
							// that height, the whole text is above the clip, and it restarts at
							// 220, the bottom edge.
							if (scriptPos > 40 - wrappedLines[0] * (sprites[51].getHeight() + sprites[51].getSpacing())) {
								scriptPos -= direction;
							} else {
								scriptPos = 220;
							}
						} else if (direction < 0) {
							if (scriptPos < 220) {
								scriptPos -= direction;
							} else {
								scriptPos = 40 - wrappedLines[0] * (sprites[51].getHeight() + sprites[51].getSpacing());
							}
						}
					}

					if (messageId == 2) {
						drawBackground(screenGraphics);
						fontNormal.drawString(screenGraphics, decodeString(76), 88, 10, 3);
						_setClipRect(screenGraphics, 0, 40, 176, 190);
						sprites[51].setFrame(1);
						sprites[51].drawText(screenGraphics, basePath, wrappedLines, screenWidth >> 1, scriptPos, 0, -1, 17, -1);
					}

					if (messageId == 4) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 21:
				{
					if (messageId == 0) {
						runScriptStep();
						// lastLevel 26 marks a return from a results screen, which stored the
						// level in savedLevel. It is reset to 21 so a later visit starts at level
						// 1. A non-zero levelCheckpoint overrides both.
						if (lastLevel == 26) {
							lastSeed = savedLevel;
							lastLevel = 21;
						} else {
							lastSeed = 1;
						}

						if (levelCheckpoint != 0) {
							lastSeed = levelCheckpoint;
						}

						// lastSeed is a 1-based level on a 3 by 3 grid. Level 5 gives column 1,
						// row 1, and level 9 gives column 2, row 2.
						this.cursorCol = (lastSeed - 1) % 3;
						this.cursorRow = (lastSeed - 1) / 3;
						boardFrame = sprites[41];
						setActiveSprite(lastSeed - 1, true);
						resetLayer(true);
						if (lastLevel == 26) {
							moveLayer(lastSeed, 35, 80, true);
						} else {
							moveLayer(1, 35, 80, true);
						}

						resetEnemies();
						this.extraAnims[0] = new Sprite(sprites[3], 0, 0);
						this.extraAnims[0].setSequence(2, -1);
						this.extraAnims[0].x = 23;
						this.extraAnims[0].y = 15;
						this.extraAnims[1] = new Sprite(sprites[3], 0, 0);
						this.extraAnims[1].setSequence(3, -1);
						this.extraAnims[1].x = 153;
						this.extraAnims[1].y = 15;
						queueIcons(1, -1, false);
					}

					if (messageId == 1) {
						boolean moved = false;
						// Screen state 13 is an overlay that takes all input until confirm or back
						// is released. Grid moves and the arrow animations pause meanwhile.
						if (screenState == 13) {
							if (isKeyReleased(18) || isKeyReleased(5) || isKeyReleased(19) || isKeyReleased(11)) {
								screenState = 0;
								queueIcon(3, 1);
							}
						} else {
							// Move the cursor over the 3x3 level grid; level 9 needs the unlocked levels
							if (isKeyReleased(19)) {
								animPhase = 0;
								nextScene = 6;
								activeScript = introSequence;
								setPhase(4);
							} else if (isKeyReleased(1) || isKeyReleased(8)) {
								if (this.cursorRow != 0) {
									this.cursorRow--;
									lastSeed -= 3;
								} else {
									// Up from the top row wraps to the bottom, 6 levels on.
									// Without extraLevels, up from level 3 lands on 9 and is
									// pushed back to 6.
									this.cursorRow += 2;
									lastSeed += 6;
									if (!extraLevels && lastSeed == 9) {
										this.cursorRow--;
										lastSeed -= 3;
									}
								}
								moved = true;
							} else if (isKeyReleased(2) || isKeyReleased(14)) {
								if (this.cursorRow != 2) {
									this.cursorRow++;
									lastSeed += 3;
									// Down from level 6 into a locked 9 jumps two rows up to level
									// 3, as if wrapping past the locked cell.
									if (!extraLevels && lastSeed == 9) {
										this.cursorRow -= 2;
										lastSeed -= 6;
									}
								} else {
									this.cursorRow -= 2;
									lastSeed -= 6;
								}
								moved = true;
							} else if (isKeyReleased(3) || isKeyReleased(10)) {
								if (this.cursorCol != 0) {
									this.cursorCol--;
									lastSeed--;
								} else {
									this.cursorCol += 2;
									lastSeed += 2;
									// Left from level 7 wraps to 9, and when that is locked it
									// steps back to 8.
									if (!extraLevels && lastSeed == 9) {
										this.cursorCol--;
										lastSeed--;
									}
								}
								moved = true;
							} else if (isKeyReleased(4) || isKeyReleased(12)) {
								if (this.cursorCol != 2) {
									this.cursorCol++;
									lastSeed++;
									// Right from level 8 into a locked 9 wraps to level 7.
									if (!extraLevels && lastSeed == 9) {
										this.cursorCol -= 2;
										lastSeed -= 2;
									}
								} else {
									this.cursorCol -= 2;
									lastSeed -= 2;
								}
								moved = true;
							} else if (isKeyReleased(17)) {
								// levelIndex cycles through 0, 1 and 2 in both directions.
								levelIndex = (levelIndex + 1) % 3;
							} else if (isKeyReleased(16)) {
								levelIndex = --levelIndex < 0 ? 2 : levelIndex;
							}

							// A changed level reloads its sprite and restarts the layer at 1. Only
							// on entry from results does the layer start at the stored level.
							if (moved) {
								setActiveSprite(lastSeed - 1, true);
								resetLayer(true);
								moveLayer(1, 35, 80, true);
							}

							this.extraAnims[0].advance(frameDelta);
							this.extraAnims[1].advance(frameDelta);
						}

						advanceLayer(true);
					}

					if (messageId == 2) {
						drawScreen();
						fontNormal.drawString(screenGraphics, decodeString(74), 88, 10, 3);
						// levelIndex 2 uses text 72 rather than 70.
						if (levelIndex == 2) {
							fontNormal.drawString(screenGraphics, decodeString(72), 88, 10 + fontNormal.getLineHeight(), 3);
						} else {
							fontNormal.drawString(screenGraphics, decodeString(68 + levelIndex), 88, 10 + fontNormal.getLineHeight(), 3);
						}

						fontNormal.drawString(screenGraphics, new StringBuffer().append("").append(formatNumber(bestScores[levelIndex][lastSeed - 1])).toString(), 80, 45,
								0);
						fontNormal.drawString(screenGraphics, Updatable.levelNames[lastSeed - 1], 80, 60, 20);
						drawLevelGrid(this.cursorCol, this.cursorRow);
						this.extraAnims[0].draw();
						this.extraAnims[1].draw();
						if (screenState == 13) {
							drawOverlay();
						}

						drawSoftKeys(true);
					}

					if (messageId == 3) {
						stopSound(0);
					}

					if (messageId == 4) {
						startEffect(1, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 22:
				handleState22(messageId);
				return;
			case 23:
				handleState23(messageId);
				return;
			case 24:
				{
					if (messageId == 0) {
						computeScoreWithStage();
						recordScore(mode);
						queueIcon(-1, 2);
						screenState = 9;
					}

					if (messageId == 1) {
						// Screen states 9 to 12 step forward on release of key 5, 11 or 18. State
						// 9 jumps straight to 12 and starts effect 11.
						switch (screenState) {
						case 9:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							screenState = 12;
							startEffect(11, false);
							break;
						case 10:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							screenState = 11;
							break;
						case 11:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							screenState = 12;
							break;
						case 12:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							// Mode 1 returns to the level grid with lastLevel 26 and savedLevel
							// set, so state 21 reopens on the level just played. Otherwise,
							// selectedIndex2 below 10 continues the chapter and anything else
							// plays the ending.
							if (mode == 1) {
								animPhase = 0;
								recordScore(mode);
								levelIndex = 1;
								lastLevel = 26;
								savedLevel = lastSeed;
								animPhase = 1;
								nextScene = 21;
								activeScript = battleScript;
								setPhase(4);
								break;
							}

							if (selectedIndex2 < 10) {
								animPhase = 1;
								nextScene = 15;
								activeScript = chapterScript;
								setPhase(4);
								break;
							}

							animPhase = 1;
							nextScene = 25;
							activeScript = endingScript;
							setPhase(4);
							break;
						default:
							break;
						}
					}

					if (messageId == 2) {
						drawResults();
					}

					if (messageId == 3) {
						stopSound(0);
					}
					return;
				}
			case 25:
				{
					if (messageId == 0) {
						queueIcon(-1, 2);
						initParticles();
						loadSprites();
						startEffect(1, false);
						inGameList = true;
					}

					if (messageId == 1) {
						resetParticles();
					}

					if (messageId == 2) {
						drawPlayfield();
					}
					return;
				}
			case 26:
				{
					if (messageId == 0) {
						startEffect(12, false);
						if (lastFocus == 15) {
							screenState = 7;
						}

						prepareResults();
						queueIcon(-1, 2);
						animMarkerA.x = 88;
						animMarkerA.y = 169;
						animMarkerA.setSequence(6, 1);
						panelMarkerA.setSequence(11, -1);
						panelMarkerA.setFrame(0);
						panelMarkerA.x = 50;
						panelMarkerA.y = 151;
						animPhase = 0;
						introStep = 1;
						introSub = 0;
						needsPaint = true;
						replayPending = false;
					}

					update: {
						if (messageId == 1) {
							advanceLayer(true);
							// Until the replay dialog is opened, screenState is forced to 8 on
							// every update.
							if (!replayPending) {
								screenState = 8;
							}

							if (confirmed) {
								confirmed = false;
								introSub = 0;
								introStep = 1;
								// Dialog 156 answered yes replays through stageScript, or
								// bonusScript in mode 2. Answered no, it returns to the main menu,
								// or in mode 2 to the level grid on levelIndex 2 with
								// levelCheckpoint cleared. Breaking out of update skips the key
								// check after a scene change.
								if (lastKey == 156 && choice == 1) {
									animPhase = 1;
									activeScript = stageScript;
									nextScene = 15;
									setPhase(4);
									if (mode == 2) {
										recordScore(mode);
										activeScript = bonusScript;
									}
									break update;
								}

								if (lastKey == 156 && choice == 0) {
									animPhase = 0;
									activeScript = introSequence;
									nextScene = 6;
									if (mode == 2) {
										recordScore(mode);
										levelIndex = 2;
										lastLevel = 26;
										savedLevel = lastSeed;
										levelCheckpoint = 0;
										nextScene = 21;
										activeScript = battleScript;
									}

									setPhase(4);
									break update;
								}
							} else {
								updateTransition(true);
							}

							// Only in screenState 8 does confirm open dialog 156. replayPending
							// then stops the forced state above.
							if ((isKeyReleased(5) || isKeyReleased(11) || isKeyReleased(18)) && screenState == 8) {
								animPhase = 2;
								setMessageCode(156, 1, false);
								replayPending = true;
								checkedFlag = false;
							}
						}
					}

					if (messageId == 2) {
						drawScreen();
						_setClipRect(screenGraphics, 0, 0, 176, 220);
						if (screenState != 7 && screenState == 8) {
							if (mode != 0 && mode != 1 && mode != 3) {
								if (mode == 2) {
									animMarkerA.setSequence(6, -1);
									animMarkerA.x = 33;
									animMarkerA.y = 140;
									animMarkerA.draw();
									fontLarge.draw(screenGraphics, 2, 73, 36, 0, 0, 0);
									drawRank();
								}
							} else {
								drawFrameSprite(screenGraphics, 45, 150, 0, false);
								activeSprite = sprites[47];
								activeSprite.draw(screenGraphics, 31, 0, 194, 0, 0, 0);
								drawWrappedString(fontNormal, screenGraphics, decodeString(100 + (columnCounts[selectedIndex2] - 1)), 88, 180, 160, 3, bannerSprite.getLineHeight());
								if (continueButton.sequence != 2) {
									continueButton.setSequence(2, -1);
									continueButton.x = 30;
									continueButton.y = 30;
								}

								continueButton.draw();
								if (!isSequenceDone(continueButton)) {
									continueButton.advance(frameDelta);
								}

								animMarkerA.setSequence(6, -1);
								animMarkerA.x = 113;
								animMarkerA.y = 140;
								animMarkerA.draw();
							}
						}
					}

					if (messageId == 3) {
						stopSound(0);
					}
					return;
				}
			case 27:
				handleState27(messageId);
				return;
			default:
				new StringBuffer().append("State [").append(initialFocus).append("] is undefined. Message sent was: ")
						.append(messageId);
				break;
			}
			return;
		} catch (Exception ex) {
			new StringBuffer().append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[")
					.append(initialFocus).append("]");
			ex.printStackTrace();
			return;
		}
	}
}
