import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas. Runs on its own thread and drives the game screens.
 */
public final class GameCanvas extends Canvas
        implements LayoutConstants, Updatable, Runnable {

    private static byte screenState;
    private static int counter;
    private static int mode;
    private static boolean paused;
    private static int menuIndex;
    private static int[] bestBonuses;
    private static int[] boardBuffer;
    private static Player[][] board;
    private static int lastSeed;
    private static int secondPieceIndex;
    private static int selectedIndex2;
    private static int[] columnCounts;
    private static boolean running;
    private static ImageBank fontNormal;
    private static ImageBank fontMedium;
    private static ImageBank borderSprite;
    private static ImageBank panelSheet;
    private static ImageBank boardFrame;
    private static ImageBank barSheet;
    private static ImageBank fontLarge;
    private static ImageBank backgroundSprite;
    private static ImageBank cloudSheet;
    private static ImageBank avatarSheet;
    private boolean boardDirty;
    private boolean pendingExit;
    private int cursorCol;
    private int cursorRow;
    private static int randomDigit;
    private static Random random;
    private static boolean shuffling;
    private static int cursorX;
    private static int colOffset;
    private static int cursorDx;
    private static int cursorDy;
    private int tickCount;
    private int blinkPhase;
    private static ImageBank bannerSprite2;
    private static Sprite[] buttons;
    private static int particleRange;
    private static int[] menuTargets;
    private static Sprite animMarkerA;
    private static Sprite animMarkerB;
    private static Sprite effectMarkerA;
    private static Sprite defaultPage;
    private static int lastFocus;
    private static int initialFocus;
    private static int nextScreen;
    private static boolean soundOn;
    private static boolean enterPending;
    private static int scrollX;
    private static int elapsed;
    private static int[] chapterScript;
    private static int[] loseSequence;
    private static int[] introSequence;
    private static int[] activeScript;
    private static int nextScene;
    private static boolean animating2;
    private static int[] listItems;
    private static int[] itemFlags;
    private static int animPhase;
    private static boolean active;
    private static boolean confirmed;
    private static int lastKey;
    private static int choice;
    private static boolean resetChoice;
    private static boolean showHint;
    private static boolean boardLocked;
    private static boolean gameOver;
    private static boolean isLocked;
    private static boolean fastMode;
    private static int[] codeC;
    private String copyrightText;
    private static boolean hintShown;
    private Sprite[] optionButtons;
    private static boolean inGameList;
    private static boolean extraLevels;
    private static boolean hardMode;
    private static boolean extraLevelsFlag;
    private Sprite[] extraAnims;
    private static boolean boardChanged;
    private static int[] flagCounts;
    private static int lastMoved;
    private static int levelCheckpoint;
    private static boolean isDragging;
    private static boolean invalidMove;
    private static Sprite[] lineAnims;
    private static Image[] images;
    public static ImageBank[] sprites;
    private static String basePath;
    private static int introStep;
    private static int introSub;
    private static short[] wrappedLines;
    public static Graphics screenGraphics = null;
    static boolean stopped;
    static int exitCode;
    private static long nowMillis;
    private static boolean dirtyFlag;
    static int screenWidth = 176;
    static int screenHeight = 220;
    static Display display;
    private static boolean firstRun2;
    private static MIDlet midlet;
    private long frameStart;
    static int frameDelta;
    private static long lastPaintTime;
    static GameCanvas instance;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static Hashtable digitKeyMap;
    private static Hashtable keyDefaults;
    private static int keyCount = 24;
    private static Random random2;

    /**
     * Initializes a new instance of the <code>GameCanvas</code> class.
     */
    GameCanvas(Object midletArg, Object displayArg) {
        super();
        instance = this;
        exitCode = -1;
        firstRun2 = true;
        midlet = (MIDlet) midletArg;
        display = null;
        setFullScreen();
        keyDefaults = new Hashtable();
        digitKeyMap = new Hashtable();
        // The keys are MIDP key codes: 48..57 are the digit keys, 35 is '#' and 42 is '*'. The
        // values are the internal key ids that isKeyReleased tests. Ids 1..4 are used as the
        // directions and 5 as confirm.
        digitKeyMap.put(new Integer(48), new Integer(6));
        digitKeyMap.put(new Integer(49), new Integer(7));
        digitKeyMap.put(new Integer(50), new Integer(1));
        digitKeyMap.put(new Integer(51), new Integer(9));
        digitKeyMap.put(new Integer(52), new Integer(3));
        digitKeyMap.put(new Integer(53), new Integer(5));
        digitKeyMap.put(new Integer(54), new Integer(4));
        digitKeyMap.put(new Integer(55), new Integer(13));
        digitKeyMap.put(new Integer(56), new Integer(2));
        digitKeyMap.put(new Integer(57), new Integer(15));
        digitKeyMap.put(new Integer(35), new Integer(17));
        digitKeyMap.put(new Integer(42), new Integer(16));
        digitKeyMap.put(new Integer(-6), new Integer(18));
        digitKeyMap.put(new Integer(-7), new Integer(19));
        keyDefaults.put(new Integer(-5), new Integer(5));
        keyDefaults.put(new Integer(-1), new Integer(1));
        keyDefaults.put(new Integer(-2), new Integer(2));
        keyDefaults.put(new Integer(-3), new Integer(3));
        keyDefaults.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        frameStart = lastPaintTime;
        boardDirty = false;
        pendingExit = false;
        tickCount = 0;
        blinkPhase = 0;
        copyrightText = null;
        optionButtons = new Sprite[2];
        extraAnims = new Sprite[2];
        // The digits 2, 4, 6, 8 and 5 are also tied to ids 8, 10, 12, 14 and 11. The selection
        // screen accepts these ids alongside the main direction and confirm ids.
        setKeyOverride(false, 50, 8);
        setKeyOverride(false, 52, 10);
        setKeyOverride(false, 54, 12);
        setKeyOverride(false, 56, 14);
        setKeyOverride(false, 53, 11);
        initialFocus = 1;
        lastFocus = -1;
        nextScreen = -1;
        soundOn = false;
        enterPending = true;
        scrollX = 0;
        elapsed = 0;
    }

    /**
     * Handles the <code>hideNotify</code> event.
     */
    public final void hideNotify() {
        pauseSound();
        dispatchMessage(5);
    }

    /**
     * Handles the <code>showNotify</code> event.
     */
    public final void showNotify() {
        GameCanvas self = this;
        resumeGame();
        // The game is resumed before message 4 is sent, 50 ms later. An interrupted sleep is only
        // logged.
        resetChoice = true;
        try {
            Thread.sleep(50L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dispatchMessage(4);
    }

    /**
     * Handles the <code>sizeChanged</code> event.
     *
     * @param width New width of the canvas
     * @param height New height of the canvas
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Starts the engine on a separate thread, if the game is not already started.
     */
    protected final void startGame() {
        // exitCode is -1 until the first start and 0 after it. A second call therefore starts no
        // second thread.
        if (exitCode >= 0) {
            return;
        }
        // This resets the size to 176x220 and overwrites any size that sizeChanged reported
        // earlier.
        screenWidth = 176;
        screenHeight = 220;
        bufferA = new byte[keyCount];
        bufferB = new byte[keyCount];
        // The second generator is reseeded from the clock on every start, so each run gets a new
        // sequence.
        long currentTimeMillis = System.currentTimeMillis();
        if (random2 == null) {
            random2 = new Random(currentTimeMillis);
        } else {
            random2.setSeed(currentTimeMillis);
        }
        exitCode = 0;
        new Thread(this).start();
    }

    /**
     * Pauses execution of the engine.
     */
    protected static void pauseSound() {
        // The stopped flag makes repeated pauses harmless. Sounds are paused only once.
        if (!stopped) {
            stopped = true;
            Sprite.pauseAll();
        }
    }

    /**
     * Restarts execution of the engine.
     */
    protected final void resumeGame() {
        if (stopped) {
            long currentTimeMillis;
            // All time bases restart at the resume moment. Otherwise the first frame delta after a
            // pause would include the whole time spent paused.
            nowMillis = currentTimeMillis = System.currentTimeMillis();
            lastPaintTime = currentTimeMillis;
            frameStart = currentTimeMillis;
            stopped = false;
            setFullScreen();
            dirtyFlag = true;
            // Skipped on the first run, when nothing has been painted yet.
            if (!firstRun2) {
                repaint();
            }
            // Keys held or released while paused are dropped so they do not fire after resuming.
            clearKeyStates();
        }
    }

    /**
     * Handles one phase of the character selection screen: 0 sets it up,
     * 1 processes input, 2 draws it and 3 shuffles the opponent order.
     *
     * @param state Current phase index
     */
    private void updateState(int state) {
        if (state == 0) {
            advanceLayer(true);
            isDragging = false;
            if (mode == 1) {
                advanceLayer(false);
                moveLayer(1, 28, 85, true);
                moveLayer(12, 148, 85, false);
            } else {
                moveLayer(1, 28, 85, true);
            }
            resetEnemies();
            invalidMove = false;
            queueIcons(1, 3, false);
        }
        if (state == 1) {
            if (!Sprite.isPlaying(0)) {
                startEffect(1, true);
            }
            GameCanvas self = this;
            int moved = 0;
            // Screen state 13 is an overlay that any of the confirm or back keys dismisses. No
            // cursor input is handled until it is gone.
            if (screenState == 13) {
                if (isKeyReleased(18) || isKeyReleased(5) || isKeyReleased(19) || isKeyReleased(11)) {
                    screenState = 0;
                    int phase = 1;
                    int queue = 3;
                    queueIcons(queue, phase, false);
                }
            } else {
                int nextSeed = lastSeed;
                int nextX = cursorX;
                int nextY = colOffset;
                if (mode == 1 && counter == 1) {
                    nextSeed = secondPieceIndex;
                    nextX = cursorDx;
                    nextY = cursorDy;
                }
                if (isKeyReleased(19)) {
                    isDragging = false;
                    invalidMove = false;
                    // In mode 1 with the second player choosing, Back returns to the first
                    // player's turn and resets the second cursor. Any other Back leaves for scene
                    // 6 through the intro sequence.
                    if (mode == 1 && counter == 1) {
                        if (lastSeed == 1) {
                            nextSeed = 2;
                            secondPieceIndex = 2;
                            cursorDx = 1;
                            cursorDy = 0;
                        } else {
                            nextSeed = 1;
                            secondPieceIndex = 1;
                            cursorDx = 0;
                            cursorDy = 0;
                        }
                        counter = 0;
                        advanceLayer(false);
                        setActiveSprites(lastSeed - 1, true);
                        if (mode == 1) {
                            moveLayer(1, 28, 85, true);
                            moveLayer(12, 148, 85, false);
                        }
                    } else {
                        animPhase = 0;
                        activeScript = introSequence;
                        nextScene = 6;
                        setPhase(4);
                    }
                } else if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
                    if (!isKeyReleased(1) && !isKeyReleased(8)) {
                        if (!isKeyReleased(2) && !isKeyReleased(14)) {
                            if (!isKeyReleased(3) && !isKeyReleased(10)) {
                                if (isKeyReleased(4) || isKeyReleased(12)) {
                                    // The grid holds picks 1..9 as seed = 3*row + col + 1, with
                                    // cursorX as the column and colOffset as the row. Moving right
                                    // from column 2 wraps to column 0 by subtracting 2. Pick 9 is
                                    // reachable only once extraLevels is set; otherwise landing on
                                    // it bends the move to another cell. For example, stepping
                                    // right from 8 gives 7 instead of 9.
                                    if (nextX != 2) {
                                        nextX++;
                                        nextSeed++;
                                        if (!extraLevels && nextSeed == 9) {
                                            nextX -= 2;
                                            nextSeed -= 2;
                                        }
                                    } else {
                                        nextX -= 2;
                                        nextSeed -= 2;
                                    }
                                    // While the second player picks, a move that lands on the
                                    // first player's pick is repeated once, so both players never
                                    // hover the same cell.
                                    if (isDragging && nextSeed == lastSeed) {
                                        if (nextX != 2) {
                                            nextX++;
                                            nextSeed++;
                                            if (!extraLevels && nextSeed == 9) {
                                                nextX -= 2;
                                                nextSeed -= 2;
                                            }
                                        } else {
                                            nextX -= 2;
                                            nextSeed -= 2;
                                        }
                                    }
                                    moved = 1;
                                }
                            } else {
                                // Moving left from column 0 wraps to column 2 by adding 2. If that
                                // lands on a locked 9, the cursor backs up one cell to 8.
                                if (nextX != 0) {
                                    nextX--;
                                    nextSeed--;
                                } else {
                                    nextX += 2;
                                    nextSeed += 2;
                                    if (!extraLevels && nextSeed == 9) {
                                        nextX--;
                                        nextSeed--;
                                    }
                                }
                                if (isDragging && nextSeed == lastSeed) {
                                    if (nextX != 0) {
                                        nextX--;
                                        nextSeed--;
                                    } else {
                                        nextX += 2;
                                        nextSeed += 2;
                                        if (!extraLevels && nextSeed == 9) {
                                            nextX--;
                                            nextSeed--;
                                        }
                                    }
                                }
                                moved = 1;
                            }
                        } else {
                            // Moving down adds 3 to the pick. Wrapping from row 2 to row 0
                            // subtracts 6. A locked 9 is replaced by the top of the same column,
                            // so from 6 the result is 3.
                            if (nextY != 2) {
                                nextY++;
                                nextSeed += 3;
                                if (!extraLevels && nextSeed == 9) {
                                    nextY -= 2;
                                    nextSeed -= 6;
                                }
                            } else {
                                nextY -= 2;
                                nextSeed -= 6;
                            }
                            if (isDragging && nextSeed == lastSeed) {
                                if (nextY != 2) {
                                    nextY++;
                                    nextSeed += 3;
                                    if (!extraLevels && nextSeed == 9) {
                                        nextY -= 2;
                                        nextSeed -= 6;
                                    }
                                } else {
                                    nextY -= 2;
                                    nextSeed -= 6;
                                }
                            }
                            moved = 1;
                        }
                    } else {
                        // Moving up from row 0 wraps to row 2 by adding 6. A locked 9 is pulled
                        // back one row to 6.
                        if (nextY != 0) {
                            nextY--;
                            nextSeed -= 3;
                        } else {
                            nextY += 2;
                            nextSeed += 6;
                            if (!extraLevels && nextSeed == 9) {
                                nextY--;
                                nextSeed -= 3;
                            }
                        }
                        if (isDragging && nextSeed == lastSeed) {
                            if (nextY != 0) {
                                nextY--;
                                nextSeed -= 3;
                            } else {
                                nextY += 2;
                                nextSeed += 6;
                                if (!extraLevels && nextSeed == 9) {
                                    nextY--;
                                    nextSeed -= 3;
                                }
                            }
                        }
                        moved = 1;
                    }
                } else if (mode == 1 && counter == 0) {
                    self.cursorCol = nextX;
                    self.cursorRow = nextY;
                    levelCheckpoint = lastSeed;
                    counter = 1;
                    isDragging = true;
                    if (lastSeed == 1) {
                        nextSeed = 2;
                        secondPieceIndex = 2;
                        cursorDx = 1;
                        cursorDy = 0;
                    } else {
                        nextSeed = 1;
                        secondPieceIndex = 1;
                        cursorDx = 0;
                        cursorDy = 0;
                    }
                    setActiveSprite(nextSeed - 1, false);
                    advanceLayer(false);
                    if (mode == 1) {
                        moveLayer(1, 28, 85, true);
                        moveLayer(12, 148, 85, false);
                    }
                    animMarkerA.setState(2, 1);
                    effectMarkerA.setState(0, 1);
                    queueSound(1, 14, false);
                } else {
                    // A confirm in mode 1 here is the second player's. Setting invalidMove stops
                    // any further cursor moves from being applied.
                    if (mode == 1) {
                        invalidMove = true;
                        animMarkerB.setState(13, 1);
                        defaultPage.setState(1, 1);
                        queueSound(1, 14, false);
                    } else {
                        animMarkerA.setState(2, 1);
                        effectMarkerA.setState(0, 1);
                        queueSound(1, 14, false);
                    }
                    // In mode 0 the pick is confirmed at once and the records are saved with
                    // menuIndex reset to 0.
                    if (mode == 0) {
                        levelCheckpoint = lastSeed;
                        menuIndex = 0;
                        saveRecords();
                    }
                }
                // A move is applied to the second player's cursor during that turn, and to the
                // first player's otherwise. The marker is highlighted only when it rests on the
                // first player's pick.
                if (moved != 0 && !invalidMove) {
                    queueSound(1, 13, false);
                    if (mode == 1 && counter == 1) {
                        secondPieceIndex = nextSeed;
                        cursorDx = nextX;
                        cursorDy = nextY;
                    } else {
                        lastSeed = nextSeed;
                        cursorX = nextX;
                        colOffset = nextY;
                    }
                    setActiveSprite(nextSeed - 1, lastSeed == nextSeed);
                    advanceLayer(lastSeed == nextSeed);
                    setActiveSprites(nextSeed - 1, true);
                    int targetLayer;
                    int targetX;
                    int targetY;
                    boolean highlight;
                    if (mode == 1) {
                        moveLayer(1, 28, 85, true);
                        targetLayer = 12;
                        targetX = 148;
                        targetY = 85;
                        highlight = false;
                    } else {
                        targetLayer = 1;
                        targetX = 28;
                        targetY = 85;
                        if (lastSeed == nextSeed) {
                            highlight = true;
                        } else {
                            highlight = false;
                        }
                    }
                    moveLayer(targetLayer, targetX, targetY, highlight);
                }
            }
            updateCursor(true);
            Sprite animA;
            // When marker A's one-shot animation ends, it switches to its looping state. In
            // single-pick modes, this also ends the screen.
            if ((animA = animMarkerA).state != 1 && isAtEnd(animMarkerA)) {
                animMarkerA.setState(1, -1);
                if (mode != 1) {
                    boardChanged = true;
                }
            }
            if (mode != 1) {
                for (int i = 0; i < flagCounts.length; i++) {
                    if (flagCounts[i] == 1) {
                        boardChanged = true;
                        break;
                    }
                }
            }
            if (mode == 1 && counter == 1) {
                updateCursor(false);
                Sprite animB;
                if ((animB = animMarkerB).state != 12 && isAtEnd(animMarkerB)) {
                    animMarkerB.setState(12, -1);
                    boardChanged = true;
                }
            }
            effectMarkerA.advance(frameDelta);
            defaultPage.advance(frameDelta);
            Sprite effA;
            if ((effA = effectMarkerA).state != 2 && isAtEnd(effectMarkerA)) {
                effectMarkerA.setState(2, -1);
                // Each finished pick effect sets a flag in the 0-based slot of its pick. In modes
                // other than 1, any set flag moves on to the next scene. lastSeed and
                // secondPieceIndex must be in 1..9 here.
                flagCounts[lastSeed - 1] = 1;
            }
            Sprite defA;
            if ((defA = defaultPage).state != 3 && isAtEnd(defaultPage)) {
                defaultPage.setState(3, -1);
                flagCounts[secondPieceIndex - 1] = 1;
                lastMoved = secondPieceIndex;
            }
            // While the first player of mode 1 is still choosing, the flags are cleared every
            // frame. Finished effects therefore cannot end the screen before the second pick.
            if (mode == 1 && counter == 0) {
                effectMarkerA.setState(2, -1);
                flagCounts[lastSeed - 1] = 0;
                defaultPage.setState(3, -1);
                flagCounts[lastMoved - 1] = 0;
            }
            // The screen moves to scene 15 through the chapter script, or through the lose
            // sequence in mode 2. With two players, the second pick is stored in columnCounts[1].
            if (boardChanged) {
                boardChanged = false;
                animPhase = 1;
                nextScene = 15;
                activeScript = chapterScript;
                if (counter == 1) {
                    selectedIndex2 = 1;
                    columnCounts[selectedIndex2] = secondPieceIndex;
                }
                if (mode == 2) {
                    activeScript = loseSequence;
                }
                setPhase(4);
            }
        }
        if (state == 2) {
            GameCanvas self = this;
            drawPlayfield();
            if (!isDragging) {
                ImageBank mBank = backgroundSprite;
                Graphics gfx = screenGraphics;
                mBank.drawRegion(gfx, 0, 117, 123, 0, 0, 0);
            }
            drawBoard(cursorX, colOffset);
            if (screenState == 13) {
                self.drawTitle();
            }
            fontNormal.drawText(screenGraphics, Updatable.icons[lastSeed - 1], 28, 20, 20);
            if (mode == 1 && counter == 1) {
                fontNormal.drawText(screenGraphics, Updatable.icons[secondPieceIndex - 1], 108, 20, 20);
            }
            if (mode == 0) {
                fontNormal.drawText(screenGraphics, decodeString(68), 88, 10, 3);
            } else if (mode == 1) {
                fontNormal.drawText(screenGraphics, decodeString(69), 88, 10, 3);
            } else if (mode == 2) {
                fontNormal.drawText(screenGraphics, decodeString(72), 88, 10, 3);
            }
            if (mode == 1 && counter == 1) {
                clearLayer(false);
            }
            clearLayer(true);
        }
        if (state == 4 && !Sprite.isPlaying(0)) {
            startEffect(1, true);
        }
        if (state == 5) {
            stopAllSounds();
        }
        if (state == 3) {
            if (mode != 1) {
                // Fill slots 1..8 with distinct random values in 0..8
                for (int i = 1; i < 9; i++) {
                    // Rejection sampling: the last slot may need many tries, since only one unused
                    // value remains by then.
                    shuffling = true;
                    while (shuffling) {
                        shuffling = false;
                        // Java's % keeps the sign of the dividend, so nextInt() % 9 lies in -8..8;
                        // negating folds it into 0..8. Because the inner check starts at slot 0,
                        // slot 0's value is also excluded. The loop retries until a value not yet
                        // used turns up.
                        if ((randomDigit = random.nextInt() % 9) < 0) {
                            randomDigit = -randomDigit;
                        }
                        for (int j = 0; j < i; j++) {
                            if (columnCounts[j] == randomDigit) {
                                shuffling = true;
                                break;
                            }
                        }
                    }
                    columnCounts[i] = randomDigit;
                }
                // Slot 9 is always 9. Slots 1..8 hold the shuffled values and selectedIndex2 walks
                // from slot 1.
                columnCounts[9] = 9;
                selectedIndex2 = 1;
                // This skips slot 1 when it equals the player's own pick. Only one skip is made.
                if (lastSeed == columnCounts[selectedIndex2]) {
                    selectedIndex2++;
                }
            }
            stopSound(0);
        }
    }

    /**
     * Draws the playfield with the floating particles and the selected character's name.
     */
    private void paintParticles() {
        drawPlayfield();
        for (int i = 0; i < 10; i++) {
            // All ten particles share one bank, so each particle's frame must be set on the bank
            // just before it is drawn.
            bannerSprite2.setFrame(menuTargets[i]);
            buttons[i].reset();
        }
        ImageBank mBank = backgroundSprite;
        Graphics gfx = screenGraphics;
        mBank.drawRegion(gfx, 0, 88, 169, 0, 0, 0);
        drawTextLine(sprites[52], screenGraphics, decodeString(157), 88, 10, 88, 1, 0);
        fontNormal.drawText(screenGraphics, Updatable.icons[lastSeed - 1], 88, 185, 1);
    }

    /**
     * Updates the particle screen: unlocks the extra character, leaves on a
     * confirm key and respawns finished particles at random positions.
     */
    private static void updateParticles() {
        // Reaching this screen unlocks pick 9 on the selection grid, and it does so again on every
        // update.
        extraLevels = true;
        hardMode = false;
        extraLevelsFlag = true;
        if (isKeyReleased(5) || isKeyReleased(11) || isKeyReleased(18)) {
            setPhase(17);
        }
        for (int i = 0; i < 10; i++) {
            if (buttons[i].isFinished()) {
                // Taking abs after % keeps each value non-negative. Particles respawn at x 20..219
                // and y 20..289. particleRange must be above 0, or % throws ArithmeticException.
                int horizontal = Math.abs(random.nextInt() % 200);
                int vertical = Math.abs(random.nextInt() % 270);
                int frame = Math.abs(random.nextInt() % particleRange);
                int anim = Math.abs(random.nextInt() % 3);
                Sprite particle = buttons[i];
                particle.x = horizontal + 20;
                particle.y = vertical + 20;
                buttons[i].setState(anim, 1);
                menuTargets[i] = frame;
            } else {
                buttons[i].advance(frameDelta);
            }
        }
    }

    /**
     * Picks the image banks that belong to the selected character.
     */
    private static void selectCharacterBanks() {
        // Banks are indexed by the 0-based pick. Picks 1..9 use sprites 5..13, 14..22 and 32..40.
        fontMedium = sprites[5 + (lastSeed - 1)];
        bannerSprite2 = sprites[49];
        backgroundSprite = sprites[32 + (lastSeed - 1)];
        borderSprite = sprites[14 + (lastSeed - 1)];
    }

    /**
     * Creates the ten particles at random positions with random frames and animations.
     */
    private static void initParticles() {
        // particleRange is the frame count of the particle bank and is the modulus for the frame
        // picks below. A bank with no frames makes this throw.
        particleRange = bannerSprite2.frameCount;
        menuTargets = new int[10];
        buttons = new Sprite[10];
        for (int i = 0; i < 10; i++) {
            int horizontal = Math.abs(random.nextInt()) % 200;
            int vertical = Math.abs(random.nextInt()) % 270;
            int frame = Math.abs(random.nextInt()) % particleRange;
            int anim = Math.abs(random.nextInt()) % 3;
            buttons[i] = new Sprite(bannerSprite2, 0, 0);
            Sprite particle = buttons[i];
            particle.x = horizontal + 20;
            particle.y = vertical + 20;
            buttons[i].setState(anim, 1);
            menuTargets[i] = frame;
        }
    }

    /**
     * Handles one phase of the intro screen: 0 sets it up, 1 processes input, 2 draws it.
     *
     * @param state Current phase index
     */
    private void updateIntro(int state) {
        if (state == 0) {
            lineAnims[0] = new Sprite(sprites[4], 0, 0);
            lineAnims[1] = new Sprite(sprites[4], 0, 0);
            setMessageCode(9, 0, false);
            active = true;
            introStep = 1;
            introSub = 0;
        }
        if (state == 1) {
            // Only the answer to message 9 is handled. Choice 1 turns the hint on and plays a
            // sound. Screen 5 follows on the first input update whether or not an answer came.
            if (confirmed) {
                confirmed = false;
                if (lastKey == 9) {
                    if (choice == 1) {
                        showHint = true;
                        queueSound(1, 14, false);
                    } else {
                        showHint = false;
                    }
                }
            }
            setPhase(5);
        }
        if (state == 2) {
            Image image = images[0];
            drawImageSafe(screenGraphics, image, 0, 0, 20);
        }
    }

    /**
     * Restarts both line animations and places them, the second one
     * {@code length} pixels to the right of the first.
     *
     * @param x x position of the first line
     * @param y y position of the lines
     * @param length distance between the two lines
     */
    private static void setLineAnims(int x, int y, int length) {
        lineAnims[0].setState(0, -1);
        Sprite first = lineAnims[0];
        first.x = x;
        first.y = y;
        lineAnims[1].setState(0, -1);
        Sprite second = lineAnims[1];
        // For example, x 10 and length 50 put the lines at 10 and 60, both at height y.
        second.x = x + length;
        second.y = y;
    }

    /**
     * Advances both line animations.
     */
    private static void updateLineAnims() {
        lineAnims[0].advance(frameDelta);
        lineAnims[1].advance(frameDelta);
    }

    /**
     * Draws both line animations.
     */
    private static void paintLineAnims() {
        lineAnims[0].reset();
        lineAnims[1].reset();
    }

    /**
     * Handles one phase of the text menu screen.
     *
     * @param state Current phase index
     */
    private static void updateMenu(int state) {
        boolean ready;
        int key;
        int code;
        if (state == 0) {
            stopAllSounds();
            queueIcons(-1, -1, false);
            ImageUtil.showText(decodeString(17), 0);
        }
        if (state == 1) {
            // Each direction, confirm or back key becomes a menu code; any other key gives code 0.
            // The screen leaves only when prepareSound accepts the code.
            key = findPressedKey();
            code = 0;
            switch (key) {
                case 1:
                case 8:
                    code = 21;
                    break;
                case 2:
                case 14:
                    code = 32;
                    break;
                case 3:
                case 10:
                    code = 23;
                    break;
                case 4:
                case 12:
                    code = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    code = 25;
                    break;
                case 19:
                    code = 26;
                    break;
                default:
                    break;
            }
            if (ready = ImageUtil.prepareSound(code)) {
                // When opened from inside the game list, the menu clears that flag and returns to
                // scene 6 through the intro sequence. Otherwise it goes to screen 6.
                if (!inGameList) {
                    setPhase(6);
                } else {
                    inGameList = false;
                    animPhase = 0;
                    nextScene = 6;
                    activeScript = introSequence;
                    setPhase(4);
                }
            }
        }
        if (state == 2) {
            ImageUtil.paint(screenGraphics);
        }
        if (state == 4) {
            ImageUtil.setActive(false);
        }
        if (state == 5) {
            ImageUtil.setActive(true);
        }
    }

    /**
     * Handles one phase of the help text screen.
     *
     * @param state Current phase index
     */
    private static void updateHelp(int state) {
        if (state == 0) {
            queueIcons(-1, 2, false);
            basePath = decodeString(159);
            ImageBank lb = sprites[51];
            String text = basePath;
            // Text is wrapped to the screen width minus 20 pixels, leaving a 10-pixel margin on
            // each side.
            int width = screenWidth - 20;
            wrappedLines = lb.wrapText(text, width, false);
        }
        int key;
        // Confirm or back keys save the records with menuIndex 0 before leaving for screen 22.
        if (state == 1 && ((key = findPressedKey()) == 18 || key == 5 || key == 11)) {
            menuIndex = 0;
            saveRecords();
            setPhase(22);
        }
        if (state == 2) {
            setClipRect(screenGraphics, 0, 0, 176, 220);
            drawGrid(screenGraphics);
            sprites[51].setFrame(1);
            ImageBank lb = sprites[51];
            // Line spacing is the normal font height plus 2 pixels. The text is centred at 88,110,
            // the middle of 176x220.
            int spacing = fontNormal.getFontHeight() + 2;
            lb.spacing = spacing;
            drawTextLine(sprites[51], screenGraphics, basePath, 88, 110, 160, 3, sprites[51].getHeight());
            sprites[51].paint();
        }
        if (state == 4) {
            startEffect(0, true);
        }
        if (state == 5) {
            stopAllSounds();
        }
    }

    /**
     * Set the display to full screen mode.
     */
    private void setFullScreen() {
        setFullScreenMode(true);
        // The Display is switched only when one is known and this canvas is not already shown. The
        // constructor leaves display null, so the call from there only sets full screen mode.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

}
