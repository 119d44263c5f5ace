import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all of the state is static, so it is shared by every instance. The class keeps one canvas
 * reference in instance and expects only one to be in use.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {
    private static byte currentState;
    private static int menuIndex;
    private static int menuCount;
    private static int centerX;
    private static int titleY;
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean firstFrame;
    private static int cursorX;
    private static int cursorY;
    private static int totalScore;
    private static int score;
    private static int bonusScore;
    private static int bonusCount;
    private static int comboCount;
    private static int moveCount;
    private static int timeLeft;
    private static int timeLimit;
    private static int targetScore;
    private static int starCount;
    private static int lineCount;
    private static int[] rewardSlots;
    private static int[] earnedRewards;
    private static int pulseValue;
    private static int pulseDir;
    private static Player[][] board;
    private static Player[] activePlayers;
    private static Player currentPlayer;
    private static Player nextPlayer;
    private static int boardOffset;
    private static int columns;
    private static int level;
    private static int maxLevel;
    private static int selectedLevel;
    private static int levelPage;
    private static int dropRow;
    private static int dropColumn;
    private static int fallSpeed;
    private static int[] digitBuffer;
    private static boolean soundEnabled;
    private static ImageBank fontDefault;
    private static ImageBank fontBig;
    private static ImageBank fontSmall;
    private static ImageBank fontTitle;
    private static ImageBank fontMenu;
    private static ImageBank fontButton;
    private static ImageBank fontHud;
    private static ImageBank fontScore;
    private static ImageBank fontDialog;
    private static ImageBank fontHint;
    private static ImageBank fontInfo;
    private static ImageBank fontLabel;
    private static ImageBank fontList;
    private static ImageBank fontTimer;
    private static ImageBank fontBonus;
    private int frameCount;
    private boolean shaking;
    private boolean fading;
    private static int clock;
    private static byte spinnerIndex;
    private static int[][] highScores;
    private int fadeAlpha;
    private int overlayType;
    private static int overlayTicks;
    private static int lockTimer;
    private int shakeX;
    private int shakeY;
    private int shakeTicks;
    private static int idleTicks;
    private static Random random;
    private static boolean rewardWarningAllowed;
    private static int selectedReward;
    private static int rewardScroll;
    private static int rewardTicks;
    private static int rewardCount;
    private int touchX;
    private int touchY;
    private static int hintTicks;
    private static int hintDelay;
    private static ImageBank fontPopup;
    private static Sprite[] sprites;
    private static int spriteCount;
    private static int[] spriteFrames;
    private static Sprite sprMenuBar;
    private static Sprite sprDialog;
    private static Sprite sprBonusHeader;
    private static Sprite sprEndButton;
    private static Sprite sprEndButtonLong;
    private static Sprite sprLineCounter;
    private static Sprite sprBlueArrowFront;
    private static Sprite sprBlueArrowTop;
    private static Sprite sprOverlay;
    private static Sprite sprPlayNextLevelButton;
    private static Sprite sprPopUpGameOver;
    private static Sprite sprBlueArrowBack;
    private static Sprite sprMain;
    private static Sprite sprClosePopUp;
    private static Sprite sprYellowArrowFront;
    private static boolean recordsDirty;
    private static boolean settingsDirty;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int nextScreen;
    private static boolean soundOn;
    private static boolean transitionActive;
    private static int transitionTicks;
    private static int transitionStep;
    private static int pressedKey;
    private static int releasedKey;
    private static boolean keyRepeat;
    private static int[] currentScript;
    private static int[] mainMenuScript;
    private static int[] pauseMenuScript;
    private static int[] optionsScript;
    private static int[] settingsScript;
    private static int[] activeOptionsScript;
    private static int[] soundScript;
    private static int[] confirmScript;
    private static int[] ingameMenuScript;
    private static int[] helpScript;
    private static int scriptIndex;
    private static int scriptLength;
    private static int scriptSelection;
    private static int scriptTop;
    private static boolean scriptChanged;
    private static boolean scriptLocked;
    private static boolean scriptWrapped;
    private static int itemHeight;
    private static int itemCount;
    private static int itemScroll;
    private static int itemOffset;
    private static int itemTicks;
    private static int[] itemIds;
    private static short[] textOffsets;
    private static int[][] fillColumns;
    private static int[][] emptyColumns;
    private static byte[] levelData;
    private static int[] soundIds;
    private static int[] menuSoundIds;
    private static int[] effectIds;
    private static int[] arrowIds;
    private static int[] bonusIds;
    private static int[] defaultIds;
    private static int[] keyStates;
    private static int[] chainDelays;
    private static int[] chainCounts;
    private static int animStep;
    private static int animCount;
    private static int animRow;
    private static int animColumn;
    private static int animDelay;
    private static boolean burstAnim;
    private static boolean leftAnim;
    private static int enemyType;
    private static int liveCount;
    private static String playerName;
    private static int introTicks;
    private static boolean introDone;
    private static int rewardIncrement;
    private static int queueSize;
    private static boolean queueFull;
    private static int bonusType;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    private static boolean hintsEnabled;
    static boolean allLevelsVisible;
    private static int unlockedLevels;
    private static int completedLevels;
    private static int totalStars;
    private static boolean tutorialPending;
    private static int lastLevel;
    private static int lastMode;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTicks;
    private static int popupType;
    static boolean advanceOnSelection;
    private static long startTime;
    private static long pauseTime;
    private static boolean timerRunning;
    private static int[] softKeyLabels;
    private static int[] menuWidths;
    private static int[] pauseWidths;
    private static int[] optionWidths;
    private static int[] settingWidths;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int listScroll;
    private String statusText;
    private static boolean paused;
    private static boolean suspended;
    private static boolean resumed;
    private static int pauseTicks;
    private Sprite[] buttonSprites;
    private static boolean buttonPressed;
    private static boolean buttonHeld;
    private static boolean buttonReleased;
    private static boolean dragging;
    private static boolean newRecord;
    private Sprite[] iconSprites;
    private static int dragOffset;
    private static boolean scrolling;
    private static int[] animLoops;
    private static int chainCount;
    private static int chainTicks;
    private static boolean chainActive;
    private static boolean chainFinished;
    private static Sprite[] arrowSprites;
    private static int arrowFrame;
    private static Image[] images;
    public static ImageBank[] fonts;
    private static String versionText;
    private static int textWidth;
    private static int textHeight;
    private static short[] lineBreaks;
    private static boolean repaintPending;
    private static boolean serviceRepaints;
    private static long lastPaintTime;
    public static Graphics graphics = null;
    private static Graphics screenGraphics = null;
    static boolean running;
    static int frameTime;
    private static long frameStart;
    private static boolean threadStarted;
    /**
     * The screen size starts at 176 by 220. centerX is derived from this width when the class
     * loads.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    static Display display;
    private static boolean shown;
    private static MIDlet midlet;
    private static int frameDelay = 62;
    private long lastTick;
    private static int pendingKeyCode = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean fullRedraw = true;
    static int keyState;
    private static long keyTime;
    private static int keyRepeatCount;
    private static int lastKey;
    static GameCanvas instance;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    /**
     * loadedResource starts at -9999, a value distinct from 0.
     */
    private static int loadedResource = -9999;
    private static int resourceOffset;
    private static Hashtable imageCache;
    private static Hashtable textCache;
    /**
     * The cache limit starts at 24 entries.
     */
    private static int cacheLimit = 24;
    private static int paletteSize = 256;
    private static Random effectRandom;
    private static int readBufferSize = 256;
    private static int headerSize = 804;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static byte[] readBuffer;
    private static int readLength;
    private static int readOffset;
    private static short soundCount;
    private static int[] soundOffsets;
    private static short stringCount;
    private static short[] stringOffsets;
    private static int currentSound;
    static int volume;
    private static boolean soundPlaying;
    private static byte[] soundData;
    private static byte[][] soundBanks;
    private static byte[] musicData;
    private static int musicLength;
    private static long soundStart;
    private static long soundDuration;
    private static byte[] textData;
    private static int textLength;
    private static short[] textIndex;
    /**
     * languageIndex starts at 0, the first language.
     */
    private static int languageIndex = 0;
    private static int languageCount;
    /**
     * Text encoding defaults to UTF-8.
     */
    private static String encoding = "UTF-8";
    private static byte[] languageData;
    private static int[] languageOffsets;
    private static String[] languageCodes;
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String langCz = "CZ";
    private static String langNl = "NL";
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] settings;
    private static Image splashImage;
    /**
     * firstLaunch starts true.
     */
    private static boolean firstLaunch = true;
    static final boolean doubleBuffered;
    private static boolean debugMode;
    static int softKeyMode;
    static int[][] touchAreas;
    static boolean touchEnabled;
    static int pointerX;
    /**
     * pointerX and pointerY are package-visible so code outside this class can read the last
     * pointer position.
     */
    static int pointerY;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static int overlayWidth;
    private static int overlayHeight;

    static {
        // As a static final field, doubleBuffered must be assigned exactly once, and that happens
        // here.
        doubleBuffered = true;
        debugMode = false;
        softKeyMode = 0;
        touchAreas = null;
        overlayImage = null;
        overlayGraphics = null;
        overlayWidth = 0;
        overlayHeight = 0;
        menuIndex = 0;
        // 88 is half of the default 176-pixel screenWidth, the horizontal centre of the screen.
        centerX = 88;
        titleY = 17;
        scrollOffset = 0;
        firstFrame = true;
        // rewardSlots and earnedRewards both have four entries, so indices 0 to 3 are valid.
        rewardSlots = new int[4];
        earnedRewards = new int[4];
        // activePlayers holds at most two players.
        activePlayers = new Player[2];
        boardOffset = 0;
        digitBuffer = new int[10];
        fontTitle = null;
        fontMenu = null;
        fontButton = null;
        fontHud = null;
        fontScore = null;
        fontHint = null;
        fontInfo = null;
        fontLabel = null;
        clock = 0;
        spinnerIndex = 0;
        // highScores stays null until the records are loaded, and checkHighScore indexes it
        // directly.
        highScores = null;
        idleTicks = 0;
        random = new Random();
        selectedReward = 0;
        rewardScroll = 0;
        rewardTicks = 0;
        rewardCount = 0;
        hintTicks = 0;
        // hintDelay starts at 1500, while hintTicks starts at 0.
        hintDelay = 1500;
        sprites = null;
        spriteCount = 0;
        sprMenuBar = null;
        sprDialog = null;
        sprBonusHeader = null;
        sprEndButton = null;
        sprEndButtonLong = null;
        sprLineCounter = null;
        sprBlueArrowFront = null;
        sprBlueArrowTop = null;
        sprOverlay = null;
        sprPlayNextLevelButton = null;
        sprPopUpGameOver = null;
        sprBlueArrowBack = null;
        sprMain = null;
        sprClosePopUp = null;
        sprYellowArrowFront = null;
        recordsDirty = false;
        settingsDirty = false;
        // pressedKey and releasedKey start at -1, not at a key code.
        pressedKey = -1;
        releasedKey = -1;
        keyRepeat = false;
        currentScript = null;
        // These script arrays are shared static data; any change to one is seen by every menu that
        // uses it.
        mainMenuScript = new int[]{35, 38, 30, 1, 31, 32, 0, 33, 36, 95, 100, 37, 140, 0, 39, 141, 0, 94, 34, 126, 126};
        pauseMenuScript = new int[]{93, 118, 45, 46, 47, 90, 49, 89, 48, 140, 51, 141, 94, 97, 108, 140, 0, 2, 40, 140, 0, 94, 43};
        optionsScript = new int[]{93, 44, 89, 48, 114, 140, 94, 52, 49, 141, 94, 41, 141, 0, 94, 97, 102, 140, 0, 94, 96, 101,
                140, 0, 94, 98, 103, 104, 140, 0, 94, 2, 111, 140, 0, 94, 42, 109};
        int[] altOptionsScript = {93, 90, 140, 52, 41, 141, 94, 98, 103, 140, 0, 94, 2, 111, 140, 0, 94, 116, 115, 140, 42, 91, 94};
        int[] altSettingsScript = {93, 44, 89, 48, 140, 94, 97, 102, 140, 0, 94, 2, 111, 140, 0, 94, 96, 101, 140, 0, 94, 98, 104,
                140, 0, 94, 42, 109};
        settingsScript = new int[]{93, 44, 89, 48, 140, 41, 141, 94, 97, 102, 140, 0, 94, 96, 101, 140, 0, 94, 98, 103, 104, 140,
                0, 94, 2, 111, 140, 0, 94, 109, 42, 110};
        // This is the same array as optionsScript, not a copy. A change made through either name
        // shows in both.
        activeOptionsScript = optionsScript;
        // soundScript holds four entries that also appear at the end of settingsScript.
        soundScript = new int[]{44, 109, 42, 110};
        confirmScript = new int[]{93, 45, 47, 89, 140, 46, 49, 141, 94, 95, 37, 140, 0, 94};
        ingameMenuScript = new int[]{93, 45, 47, 89, 140, 46, 94, 49, 141, 94, 97, 108, 140, 0, 94, 2, 40, 140, 0, 94, 43};
        helpScript = new int[]{93, 47, 90, 98, 105, 140, 0, 96, 107, 140, 0, 97, 106, 140, 0, 51, 141, 94, 94, 142, 143};
        itemScroll = 0;
        itemOffset = 0;
        itemTicks = 0;
        soundIds = new int[]{68, 69, 72, 39, 42, 73, 74, 75, 76, 77};
        menuSoundIds = new int[]{30, 31, 32};
        effectIds = new int[]{55, 10, 78, 75, 36, 77};
        arrowIds = new int[]{15, 16};
        int[] spareIds = {6, 7};
        bonusIds = new int[]{10, 45};
        defaultIds = new int[]{0};
        keyStates = new int[4];
        // chainCounts is sized for 20 entries, so indices 0 to 19 are valid.
        chainCounts = new int[20];
        // bonusType starts at -1, and lastLevel and lastMode also start at -1.
        bonusType = -1;
        levelComplete = false;
        musicEnabled = true;
        vibrationEnabled = false;
        hintsEnabled = true;
        // allLevelsVisible is package-visible and starts false.
        allLevelsVisible = false;
        unlockedLevels = 0;
        completedLevels = 0;
        totalStars = 0;
        // tutorialPending starts true, so the tutorial flag is set from the first launch.
        tutorialPending = true;
        lastLevel = -1;
        lastMode = -1;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupTicks = 0;
        popupType = 0;
        // advanceOnSelection is package-visible and starts false.
        advanceOnSelection = false;
        startTime = 0L;
        pauseTime = 0L;
        // timerRunning starts true even though startTime and pauseTime start at 0.
        timerRunning = true;
        // softKeyLabels holds four entries, all starting at 0.
        softKeyLabels = new int[4];
        // Each width table has one entry per item of its menu, so menuWidths covers six items and
        // pauseWidths five.
        menuWidths = new int[]{8, 14, 13, 14, 9, 9};
        pauseWidths = new int[]{12, 8, 10, 10, 8};
        // optionWidths and settingWidths differ only in their last entry.
        optionWidths = new int[]{7, 15, 14, 12};
        settingWidths = new int[]{7, 15, 14, 11};
        listScroll = 0;
        paused = false;
        suspended = false;
        resumed = false;
        pauseTicks = 0;
        buttonPressed = false;
        dragging = false;
        dragOffset = 0;
        scrolling = false;
        // animLoops has nine entries, one for each index 0 to 8.
        animLoops = new int[9];
        // chainCount starts at 1, unlike the other chain counters, which start at 0 or false.
        chainCount = 1;
        chainTicks = 0;
        chainActive = false;
        chainFinished = false;
        // Both arrow sprite slots start empty and must be filled before they are drawn.
        arrowSprites = new Sprite[2];
    }

    // Stores the score as a new best for the current level when it beats the saved one.
    // Mode 0 adds the score to the running total and compares the total instead.
    private static boolean checkHighScore(int mode) {
        // In any mode other than 0, only the latest score is compared with the saved best.
        int value = score;
        if (mode == 0) {
            // The compound assignment permanently adds score to totalScore on every mode-0 call,
            // whether or not a record follows. Calling this twice for the same result counts that
            // score twice.
            value = totalScore += score;
        }
        // The comparison is strict, so equalling the saved best is not a new record. level is
        // 1-based, so level 0 would index -1 and throw. highScores starts null and must be loaded
        // before this runs.
        if (value > highScores[mode][level - 1]) {
            highScores[mode][level - 1] = value;
            recordsDirty = true;
            // newRecord stays true after this returns, because this method never clears it.
            newRecord = true;
            // The dirty and new-record flags are set first, then the records are saved immediately
            // instead of being left for a later flush.
            saveRecords();
            return true;
        }
        return false;
    }

    // Draws a single line; text wider than maxWidth scrolls horizontally by the given offset.
    private static void drawScrollingText(ImageBank font, Graphics g, String text, int x, int y, int maxWidth, int height,
                                          int scroll, int color, int anchor) {
        // measure() reports its result through the static ImageBank.lastWidth. That field must be
        // read right after this call, before any other measurement overwrites it.
        font.measure(text, null);
        int width;
        if ((width = ImageBank.lastWidth) >= maxWidth) {
            // A non-positive scroll draws the text once without moving it. The modulo below
            // therefore only ever sees positive values and never yields a negative remainder.
            if (scroll <= 0) {
                // Anchor 4 is passed through to drawString unchanged for every drawing path in
                // this method.
                font.drawString(g, text, 96, y, 4);
                return;
            }
            // Each copy is followed by a 30-pixel gap before the next one starts. For example, a
            // 150-pixel line gives a period of 180.
            int period = width + 30;
            // Two copies keep the strip filled while the first one slides off to the left. With
            // width 150 and scroll 200, 200 % 180 is 20, so the copies start at 76 and 256.
            for (int copy = 0; copy < 2; copy++) {
                // Each copy's x shifts left by scroll modulo period, so the text wraps around
                // seamlessly every period pixels.
                font.drawString(g, text, 96 - scroll % period + copy * period, y, 4);
            }
        } else {
            // Text narrower than maxWidth is drawn once, at a fixed position, and ignores scroll.
            font.drawString(g, text, 76, y, 4);
        }
    }

    /**
     * Draws text split into lines that fit maxWidth, centred horizontally on x = 88.
     */
    private static void drawWrappedText(ImageBank font, Graphics g, String text, int x, int y, int maxWidth, int maxLines,
                                        int anchor) {
        // wrap() returns the break positions that drawWrappedText then uses to split the lines.
        // Only up to maxLines of them are drawn.
        short[] breaks = font.wrap(text, maxWidth, false);
        // The 0, 5 and -1 arguments are passed unchanged to ImageBank.drawWrapped.
        font.drawWrapped(g, text, breaks, 88, y, 0, 5, maxLines, -1);
    }

    /**
     * Adds the row's base offset to the variant's extra offset for the same column.
     */
    private static int combinedOffset(int row, int column, int variant) {
        // Only columns 0 to 2 have offsets; anything higher returns -1 instead of indexing the
        // tables. Negative columns are not checked here.
        if (column > 2) {
            return -1;
        }
        // Both tables are indexed by column, so the row and the variant must each be valid for
        // their own table.
        return Updatable.BASE_OFFSETS[row][column] + Updatable.EXTRA_OFFSETS[variant][column];
    }

    /**
     * Only records the target screen and turns soundOn on. The actual change happens wherever
     * nextScreen is read later.
     */
    private static void setPhase(int screen) {
        nextScreen = screen;
        soundOn = true;
    }
}
